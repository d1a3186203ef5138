/*
 * Test data made in code: a flight-log CSV of a drone that waits 45 s on the ground, climbs 30 m,
 * spirals slowly (4 m/s, radius 40 m) round an antenna whose three sectors are PCI 101/102/103,
 * then leaves at 12 m/s and comes down. One row a second from 2026-08-01 10:00:00.
 */
package com.zz.drone3d;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

final class Flight {
    static final String HEAD = "时间,纬度,经度,海拔_m,速度_kmh,定位精度_m,PCI,卡槽,RSRP_dBm";

    /** loops: turns of the spiral; rsrpShift: added to every RSRP; dual: each row again from slot 2, PCI+100, 5 dB stronger */
    static String csv(int loops, double rsrpShift, boolean dual) {
        StringBuilder sb = new StringBuilder(HEAD).append('\n');
        int t = 0;
        for (int i = 0; i < 45; i++) row(sb, t++, 0, -40, 50, 0, 101, -70 + rsrpShift, dual);
        for (int i = 1; i <= 10; i++) row(sb, t++, 0, -40, 50 + 3 * i, 0, 101, -70 + rsrpShift, dual);
        int n = loops * 63;
        for (int i = 0; i < n; i++) {
            double az = (180 + Math.toDegrees(0.1 * i)) % 360, z = 30 + 10.0 * i / n;
            double d = (az % 120 - 60) / 60;
            double rsrp = -62 - 12 * d * d - 0.2 * Math.abs(z - 35) + rsrpShift;
            row(sb, t++, 40 * Math.sin(Math.toRadians(az)), 40 * Math.cos(Math.toRadians(az)), 50 + z, 4,
                    101 + (int) (az / 120), rsrp, dual);
        }
        for (int i = 1; i <= 5; i++) row(sb, t++, 0, 40 + 12 * i, 90, 12, 101, -75 + rsrpShift, dual);
        for (int i = 1; i <= 5; i++) row(sb, t++, 0, 100, 90 - 8 * i, 0, 101, -75 + rsrpShift, dual);
        return sb.toString();
    }

    static String time(int t) {
        return String.format(Locale.US, "2026-08-01 10:%02d:%02d", t / 60, t % 60);
    }

    private static void row(StringBuilder sb, int t, double x, double y, double alt, double spd, int pci,
                            double rsrp, boolean dual) {
        for (int slot = 1; slot <= (dual ? 2 : 1); slot++)
            sb.append(String.format(Locale.US, "%s,%.7f,%.7f,%.1f,%.1f,5,%d,%d,%.1f\n", time(t),
                    30 + y / 111320.0, 120 + x / (111320.0 * Math.cos(Math.toRadians(30))), alt,
                    spd * 3.6, pci + (slot - 1) * 100, slot, rsrp + (slot - 1) * 5));
    }

    static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
