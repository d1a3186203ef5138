/*
 * The rules the lobe view rests on in LobeBuilder: one lobe a cell with enough points, the grid
 * each lobe carries, and when a lobe is to be trusted.
 */
package com.zz.drone3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;

public class LobeBuilderTest {
    static ArrayList<Sample> flight(int loops) {
        return CsvLoader.load(Flight.csv(loops, 0, false).getBytes(StandardCharsets.UTF_8), "f.csv", 0).pts;
    }

    @Test
    public void oneLobePerCellWithTwelvePointsLargestFirst() {
        ArrayList<Sample> pts = flight(2);
        // eleven points of a fourth cell, and points with no cell or no RSRP, make no lobe
        for (int i = 60; i < 71; i++) pts.get(i).pci = 999;
        for (int i = 71; i < 85; i++) pts.get(i).pci = -1;
        for (int i = 85; i < 100; i++) pts.get(i).rsrp = Double.NaN;
        ArrayList<LobeBuilder.Lobe> lobes = LobeBuilder.build(pts, 56, 181);
        assertEquals(3, lobes.size());
        int[] pcis = new int[3];
        for (int i = 0; i < 3; i++) {
            LobeBuilder.Lobe L = lobes.get(i);
            pcis[i] = L.pci;
            if (i > 0) assertTrue(lobes.get(i - 1).n >= L.n);
            assertEquals(L.rows * LobeBuilder.AZ_N, L.R.length);
            assertEquals(L.rowEl[1] - LobeBuilder.BAND_STEP, L.rowEl[0], 1e-9);
            float max = 0;
            for (int c = 0; c < L.R.length; c++) {
                max = Math.max(max, L.R[c]);
                // the edge rows are never measured
                if (c < LobeBuilder.AZ_N || c >= L.R.length - LobeBuilder.AZ_N) assertFalse(L.REAL[c]);
            }
            // the peak before smoothing is 1; smoothing only lowers it
            assertTrue(max <= 1f && max > 0.9f);
        }
        java.util.Arrays.sort(pcis);
        assertEquals("[101, 102, 103]", java.util.Arrays.toString(pcis));
        assertTrue(LobeBuilder.build(pts, 56, 60).isEmpty());
        assertNull(LobeBuilder.siteOf(pts, 56, 66));
    }

    @Test
    public void lobeIsTrustedOnlyWithEnoughPointsRingsAndAzimuth() {
        ArrayList<Sample> pts = flight(3);
        for (LobeBuilder.Lobe L : LobeBuilder.build(pts, 56, 244)) {
            if (L.pci == 101) {
                assertTrue(L.reliable);
                assertEquals("覆盖充分", L.note);
            } else if (L.pci == 102) {
                assertFalse(L.reliable);
                assertEquals("只飞了 2 个仰角层，画不出垂直面", L.note);
            }
        }
        for (LobeBuilder.Lobe L : LobeBuilder.build(flight(2), 56, 181))
            if (L.pci == 101) assertEquals("只有 43 点", L.note);
        // half a turn: the antenna is a guess, and the site says so
        LobeBuilder.Site s = LobeBuilder.siteOf(pts, 56, 87);
        assertTrue(s.note, s.note.startsWith("航迹方位有 ") && s.note.endsWith("° 缺口，天线位置是估计值"));
        for (LobeBuilder.Lobe L : LobeBuilder.build(pts, 56, 87)) {
            assertFalse(L.reliable);
            assertTrue(L.note, L.note.endsWith(s.note));
        }
    }
}
