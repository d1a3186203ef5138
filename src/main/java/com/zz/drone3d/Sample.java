/*
 * Mutable trajectory point record; LobeBuilder reads x, y, z, rsrp and pci.
 */
package com.zz.drone3d;

public class Sample {
    public double x, y, z, rsrp, t; public int pci, slot; public boolean hasFix;
    public double lat, lon, alt, spdMs, acc;
    public int rawIndex;
    public long tMillis;
}
