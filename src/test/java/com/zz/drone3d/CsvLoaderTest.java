/*
 * The rules the jobs rest on in CsvLoader: finding the header, decoding, merging rows of one
 * time, dropping bad rows, heights and speeds, and the two ways of picking a segment.
 */
package com.zz.drone3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;

/**
 * Runs CsvLoader.load on CSV text that Flight builds in memory and checks the parsed samples,
 * counters and warnings, then passes the parsed samples to autoSegment and manualSegment. The
 * segment tests change sample fields in place between calls, so the order of steps inside each
 * test matters.
 */
public class CsvLoaderTest {
    /**
     * Two spiral turns on one slot: 45 ground, 10 climb, 126 spiral, 5 exit and 5 descent rows
     * make 191.
     */
    static final String FLIGHT = Flight.csv(2, 0, false);
    /**
     * Everything after the header line, so a test can put its own header or preamble in front.
     */
    static final String BODY = FLIGHT.substring(FLIGHT.indexOf('\n') + 1);

    static CsvLoader.Result load(String text, int slot) {
        return CsvLoader.load(text.getBytes(StandardCharsets.UTF_8), "f.csv", slot);
    }

    /**
     * Epoch milliseconds of Flight's t-th second, parsed in the JVM's default time zone, for use
     * as manualSegment's bounds.
     */
    static long ms(int t) throws Exception {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(Flight.time(t)).getTime();
    }

    @Test
    public void headerIsFoundByNamesAfterPreambleElseByWidthElseRejected() {
        // Two preamble lines come before the real header.
        CsvLoader.Result r = load("导出工具,v1\n\n时间,纬度(°),经度(°),海拔_m,速度_kmh,定位精度_m,PCI,卡槽,RSRP_dBm\n" + BODY, 0);
        assertEquals(191, r.pts.size());
        assertEquals("", r.warn);
        // Mostly English column names after one preamble line still locate the header.
        r = load("a,b\ntime,latitude,longitude,海拔_m,v,acc,PCI,slot,RSRP_dBm\n" + BODY, 0);
        assertEquals(191, r.pts.size());
        r = load("a,b\nc,d\n", 0);
        assertEquals("找不到表头：文件里没有「时间 + 经纬度」这样的列", r.warn);
        assertTrue(r.pts.isEmpty());
        // Time and longitude without latitude are found as a header but cannot be used.
        r = load("时间,经度,海拔_m,PCI\n" + Flight.time(0) + ",120,50,1\n", 0);
        assertEquals("缺经纬度列，无法做 3D", r.warn);
        assertTrue(r.pts.isEmpty());
    }

    @Test
    public void gb18030AndBomAreDecoded() {
        CsvLoader.Result r = CsvLoader.load(FLIGHT.getBytes(Charset.forName("GB18030")), "f.csv", 0);
        assertEquals(191, r.pts.size());
        assertEquals("自动", r.enc);
        // EF BB BF is the UTF-8 byte-order mark, placed in front of the same text.
        byte[] u = FLIGHT.getBytes(StandardCharsets.UTF_8), b = new byte[u.length + 3];
        b[0] = (byte) 0xEF; b[1] = (byte) 0xBB; b[2] = (byte) 0xBF;
        System.arraycopy(u, 0, b, 3, u.length);
        r = CsvLoader.load(b, "f.csv", 0);
        assertEquals(191, r.pts.size());
        assertEquals("UTF-8(BOM)", r.enc);
    }

    @Test
    public void rowsOfOneTimeMergeToFullestRowWithSlotPreference() {
        String dual = Flight.csv(2, 0, true);
        // With slot 0 the merged rows keep slot 1; asking for slot 2 keeps the slot 2 rows, whose
        // PCIs are 100 higher.
        CsvLoader.Result r = load(dual, 0);
        assertEquals(191, r.merged);
        assertEquals(191, r.pts.size());
        for (Sample p : r.pts) assertEquals(1, p.slot);
        r = load(dual, 2);
        for (Sample p : r.pts) assertEquals(2, p.slot);
        assertEquals(201, r.pciList[0]);
        assertEquals(2, r.slotUsed);
        // an emptier row gives way; of two equal rows the first stays
        r = load("时间,纬度,经度,PCI\n" + Flight.time(0) + ",30,120,\n" + Flight.time(0) + ",30,120,9\n"
                + Flight.time(1) + ",30,120,7\n" + Flight.time(1) + ",30,120,8\n", 0);
        // At second 0 the row with an empty PCI loses to the row with PCI 9; at second 1 both rows
        // are full, so PCI 7 from the first row stays.
        assertEquals(2, r.merged);
        assertEquals(9, r.pts.get(0).pci);
        assertEquals(7, r.pts.get(1).pci);
    }

    @Test
    public void badRowsAreDroppedHeightsAreAboveTakeoffAndSpeedIsDerived() {
        CsvLoader.Result r = load("时间,纬度,经度,海拔_m,PCI\n"
                + "yesterday,30,120,50,1\n" + Flight.time(1) + ",0,0,50,1\n" + Flight.time(2) + ",,120,50,1\n"
                + "a,b\n" + Flight.time(3) + ",30,120,50,1\n" + Flight.time(4) + ",30.0001,120,60,1\n"
                + Flight.time(5) + ",30.0002,120,70,1\n" + Flight.time(6) + ",30.0003,120,,1\n", 0);
        // Eight lines follow the header, yet rawRows is 7 and dropped is 3: the bad time, the 0,0
        // position and the missing latitude are dropped, and the short a,b line is counted in
        // neither.
        assertEquals(7, r.rawRows);
        assertEquals(3, r.dropped);
        assertEquals(4, r.pts.size());
        // the median of 50, 60, 70 is the takeoff; the missing altitude repeats the last one
        assertEquals(60, r.takeoffAlt, 1e-9);
        assertEquals(-10, r.minAlt, 1e-9);
        assertEquals(10, r.maxAlt, 1e-9);
        // The row with no altitude is kept but marked hasFix false.
        assertFalse(r.pts.get(3).hasFix);
        // 0.0001° of latitude in one second is about 11.132 m/s.
        assertEquals(11.132, r.pts.get(1).spdMs, 0.01);
        // t counts seconds from the first kept sample, 10:00:03, so 10:00:06 gives 3.0.
        assertEquals(3.0, r.pts.get(3).t, 1e-9);

        r = load("时间,纬度,经度,海拔_m\n" + Flight.time(0) + ",30,120,\n" + Flight.time(1) + ",30,120,80\n", 0);
        assertEquals("起飞点海拔不可靠（前段无有效高程），已用全程最低点", r.warn);
        assertEquals(0, r.takeoffAlt, 1e-9);

        r = load(FLIGHT, 0);
        // The flight sits at 50 m on the ground and tops out at 90 m, giving a takeoff of 50 and
        // heights from 0 to 40.
        assertEquals(50, r.takeoffAlt, 1e-9);
        assertEquals(0, r.minAlt, 1e-9);
        assertEquals(40, r.maxAlt, 1e-9);
        assertEquals(101, r.pciList[0]);
        // 107 rows of PCI 101: 65 ground, climb, exit and descent rows plus 42 spiral rows.
        assertEquals(107, r.pciCount[0]);
    }

    @Test
    public void autoSegmentTakesLongestStableRunToFastExitOrSaysWhyNot() {
        CsvLoader.SegParams p = new CsvLoader.SegParams();
        ArrayList<Sample> pts = load(FLIGHT, 0).pts;
        CsvLoader.SegResult s = CsvLoader.autoSegment(pts, p);
        // 181 is the first exit row at 12 m/s, and 181 - 56 = 125 gives the 125 s in the reason.
        assertEquals(56, s.s);
        assertEquals(181, s.e);
        assertEquals("稳定 125s，结束于速度>10m/s（36km/h）", s.why);

        assertEquals("点数太少", CsvLoader.autoSegment(new ArrayList<>(pts.subList(0, 9)), p).why);
        // Shifting RSRP by -30 puts every sample below -80.
        s = CsvLoader.autoSegment(load(Flight.csv(2, -30, false), 0).pts, p);
        assertFalse(s.ok());
        assertEquals("没有任何点同时满足：RSRP>-80、高出起飞点 20m、速度<5.0m/s", s.why);

        // a gap of two seconds is bridged, one of three is not
        pts.get(100).rsrp = Double.NaN;
        pts.get(101).rsrp = Double.NaN;
        assertEquals(56, CsvLoader.autoSegment(pts, p).s);
        pts.get(102).rsrp = Double.NaN;
        // Three missing samples split the run, so it restarts at 103, just after the gap.
        assertEquals(103, CsvLoader.autoSegment(pts, p).s);
        // with no fast exit, the segment ends where the stable run ends
        for (int i = 181; i <= 185; i++) pts.get(i).spdMs = 0;
        // Once the exit rows are slowed to 0, the end comes from the stable run instead, at 187.
        assertEquals(187, CsvLoader.autoSegment(pts, p).e);

        // Only samples 110 to 113 keep an RSRP, a run of 3 s.
        for (int i = 0; i < pts.size(); i++) if (i < 110 || i > 113) pts.get(i).rsrp = Double.NaN;
        s = CsvLoader.autoSegment(pts, p);
        assertFalse(s.ok());
        assertEquals("最长稳定段只有 3.0s，短于 5s", s.why);
    }

    @Test
    public void manualSegmentTakesPointsWithinTimesOrSaysWhyNot() throws Exception {
        ArrayList<Sample> pts = load(FLIGHT, 0).pts;
        CsvLoader.SegResult s = CsvLoader.manualSegment(pts, ms(60), ms(120));
        // With one row a second from 10:00:00, 10:01:00 to 10:02:00 covers indices 60 to 120, 61
        // points inclusive.
        assertEquals(60, s.s);
        assertEquals(120, s.e);
        assertEquals("手动区间，61 点", s.why);
        // An hour earlier matches no sample.
        s = CsvLoader.manualSegment(pts, ms(60) - 3600000, ms(30) - 3600000);
        assertFalse(s.ok());
        assertEquals("时间区间内没有点", s.why);
        assertEquals("点数太少", CsvLoader.manualSegment(new ArrayList<>(pts.subList(0, 1)), 0, ms(1)).why);
    }
}
