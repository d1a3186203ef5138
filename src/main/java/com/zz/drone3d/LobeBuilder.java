/*
 * Turns an inclusive index range of trajectory samples into one antenna pattern grid per PCI.
 * build calls siteOf once, so every PCI shares the same estimated antenna position. It then groups
 * the samples by pci and passes each group to buildOne. buildOne converts the points to azimuth,
 * elevation and distance-compensated dB, and groups them into elevation rings. resampleRing puts
 * each ring onto 72 azimuth bins. buildOne then smooths the grid, adds edge rows, fills empty
 * cells by cosine taper and writes a reliability note. maxGap serves both siteOf and buildOne.
 */
package com.zz.drone3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * 把一段航迹里"同一个小区(PCI)"的测量点，反演成这个小区的天线"波瓣包"数据。
 * 这个文件只做一件事——把点云变成包络面的数据，不画任何图。
 *
 * 【反演步骤】
 *   1. 按 PCI 分组
 *   2. 估算天线位置 (ax, ay, aAnt)
 *   3. 按仰角 5° 分层；每层按方位 5° 一格，重采样为 72 个格子
 *   4. 方位向做一遍环形 1-2-1 平滑，仰角向做两遍 1-2-1 平滑
 *   5. 没有实测的格子从同层最近的实测格子按余弦外推，超过 TAPER_DEG 就落到 FLOOR_R 底
 *   6. 输出 R[i] (半径系数)、G[i] (增益) 和 REAL[i] (是否真实测数)
 */
public class LobeBuilder {

    /** 外推落到底时的半径系数 */
    public static final float FLOOR_R = 0.03f;
    /** 方位向外推的最大角度 度，超过就落到底 */
    public static final double TAPER_DEG = 30.0;
    /** 方位分 72 个格子 (5° 一格) */
    public static final int AZ_N = 72;
    /** 仰角分层宽度 度 */
    public static final double BAND_STEP = 5.0;
    /** 方位格子宽度 度 */
    public static final double AZ_STEP = 360.0 / AZ_N;

    /** 天线位置的估算结果 */
    public static class Site {
        /**
         * ax and ay are the horizontal center found by siteOf, in the same x/y frame as Sample;
         * aAnt is in Sample z units.
         */
        public double ax, ay, aAnt;
        public double trajR;           /** 航迹点离天线的最大水平距离 */
        public double azGapDeg;        /** 航迹方位上的最大缺口 度 */
        public String note = "";       /** 说明 */
    }

    /** 一个小区的输出形状: R 与 G 一一对应 */
    public static class Lobe {
        /**
         * Counts every sample grouped under this PCI, including points later dropped for being
         * within 5 m; build sorts on it.
         */
        public int n;                  /** 参与点数 **/
        public int pci;                /** 小区 PCI */
        /**
         * Keeps this sentinel when buildOne returns a lobe early because no bin was ever filled.
         */
        public double gMax = -1e9;     /** 格子里的最大增益 */
        public double ax, ay;          /** 天线水平位置 */
        public double aAnt;            /** 天线高 z */
        public double maxR = 50;       /** 各点到天线距离的中位数，限制在 [10,400] 间 */
        /** 行数 = 仰角层数 + 上下各一行收边: 0=下方收边, rows-1=上方收边 */
        public int rows;
        public double[] rowEl = new double[0];       /** 每行的仰角值 度 */
        /**
         * R, G and REAL are row-major, so the cell at row r and bin j is at index r*AZ_N+j and
         * each array has rows*AZ_N entries.
         */
        public float[] R = new float[0];          /** 每个格子的半径系数，峰值为 1 */
        public float[] G = new float[0];          /** 每个格子的增益 dB */
        public boolean[] REAL = new boolean[0];   /** true=真实测数值 false=外推得到的 */
        public double maxGapDeg;                   /** 方位最大的空缺 度 **/
        public double azCoverDeg;                  /** 采到的方位跨度 = 360 - maxGapDeg */
        public double elCoverDeg;                  /** 采到的仰角跨度 度 */
        public int bands;                          /** 有效仰角层数 **/
        public double[] bandEls = new double[0];    /** 每层仰角值 */
        /**
         * Set false when azimuth cover is under 80°, there are fewer than 3 rings, or fewer than
         * 60 usable points; the site note alone never clears it.
         */
        public boolean reliable;                   /** 方位、仰角覆盖和点数是否足以让推断可信 */
        public String note = "";
    }

    /**
     * 按 PCI 分组反演每个小区的波瓣。from、to 为闭区间下标，结果按点数从多到少排序。
     */
    public static ArrayList<Lobe> build(ArrayList<Sample> samples, int from, int to) {
        ArrayList<Lobe> out = new ArrayList<>();
        // from and to are used directly with samples.get, so both must be valid indices.
        if (samples == null || to <= from) return out;
        // One Site is computed for the whole range and reused for every PCI, so all cells are
        // inverted around the same antenna point.
        Site site = siteOf(samples, from, to);
        if (site == null) return out;
        /** 分组 pci */
        HashMap<Integer, ArrayList<Integer>> by = new HashMap<>();
        for (int i = from; i <= to; i++) {
            Sample s = samples.get(i);
            // Samples that are null, have a negative pci or a NaN rsrp are never grouped.
            if (s == null || s.pci < 0 || Double.isNaN(s.rsrp)) continue;
            ArrayList<Integer> list = by.get(s.pci);
            if (list == null) { list = new ArrayList<>(); by.put(s.pci, list); }
            list.add(i);
        }
        for (Map.Entry<Integer, ArrayList<Integer>> en : by.entrySet()) {
            ArrayList<Integer> ids = en.getValue();
            // Groups under 12 samples are dropped here; buildOne filters again after removing
            // points near the antenna.
            if (ids.size() < 12) continue;
            Lobe lobe = buildOne(samples, ids, en.getKey(), site);
            if (lobe != null) out.add(lobe);
        }
        /** 点数多的排前面 */
        for (int i = 0; i < out.size(); i++)
            for (int j = i + 1; j < out.size(); j++)
                if (out.get(j).n > out.get(i).n) { Lobe t = out.get(i); out.set(i, out.get(j)); out.set(j, t); }
        return out;
    }

    /** 估算天线位置：水平位置取航迹点近似最小包围圆的圆心，高度取强信号点的高度中位数。点不足 12 个返回 null。 */
    public static Site siteOf(ArrayList<Sample> samples, int from, int to) {
        Site s = new Site();
        int N = 0;
        // Null entries are tolerated throughout siteOf; N counts only the non-null samples.
        for (int i = from; i <= to; i++) if (samples.get(i) != null) N++;
        if (N < 12) return null;
        /** 从质心出发 */
        double sx = 0, sy = 0;
        for (int i = from; i <= to; i++) { Sample p = samples.get(i); if (p != null) { sx += p.x; sy += p.y; } }
        double cx = sx / N, cy = sy / N;
        /** 迭代：每次把圆心向最远的点移动 1/(it+2)，逼近最小包围圆 */
        for (int it = 0; it < 300; it++) {
            Sample far = null; double fd = -1;
            for (int i = from; i <= to; i++) {
                Sample p = samples.get(i); if (p == null) continue;
                double d2 = (p.x - cx) * (p.x - cx) + (p.y - cy) * (p.y - cy);
                if (d2 > fd) { fd = d2; far = p; }
            }
            if (far == null) break;
            // The step shrinks as 1/2, 1/3, 1/4 and so on, so the first move goes halfway to the
            // farthest point and later moves settle the center after 300 rounds.
            cx += (far.x - cx) / (it + 2.0);
            cy += (far.y - cy) / (it + 2.0);
        }
        s.ax = cx; s.ay = cy;
        /** 最大水平半径和方位缺口，方位角 北=0°, 顺时针 */
        double R = 0;
        // ang gets one entry per non-null sample, so ai ends equal to N.
        double[] ang = new double[N]; int ai = 0;
        for (int i = from; i <= to; i++) {
            Sample p = samples.get(i); if (p == null) continue;
            double dx = p.x - cx, dy = p.y - cy;
            double r = Math.hypot(dx, dy);
            if (r > R) R = r;
            // atan2(dx, dy) puts +y at 0° and +x at 90°; for example dx=-1, dy=0 gives -90, which
            // the next line turns into 270.
            double a = Math.toDegrees(Math.atan2(dx, dy));
            if (a < 0) a += 360;
            ang[ai++] = a;
        }
        s.trajR = R;
        Arrays.sort(ang, 0, ai);
        s.azGapDeg = maxGap(ang, ai);
        /** 天线高：rsrp 在前 5% 的点的高度中位数 */
        double[] r5 = new double[N]; int k = 0;
        for (int i = from; i <= to; i++) { Sample p = samples.get(i); if (p != null && !Double.isNaN(p.rsrp)) r5[k++] = p.rsrp; }
        if (k == 0) return null;
        double[] s5 = Arrays.copyOf(r5, k); Arrays.sort(s5);
        // The index is floor(k*0.95); with k=100 it is 95, so the five strongest values plus any
        // ties at thr select the heights.
        double thr = s5[(int) (k * 0.95)];
        ArrayList<Double> zs = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            Sample p = samples.get(i); if (p == null || Double.isNaN(p.rsrp)) continue;
            if (p.rsrp >= thr) zs.add(p.z);
        }
        double[] za = new double[zs.size()];
        for (int i = 0; i < za.length; i++) za[i] = zs.get(i);
        Arrays.sort(za);
        // For an even count this takes the upper of the two middle heights.
        s.aAnt = za.length > 0 ? za[za.length / 2] : samples.get(from).z;
        /** 说明 */
        if (R < 8) s.note = "航迹水平跨度只有 " + String.format("%.0f", R) + "m，没有环绕天线，天线位置只能算个估计值";
        else if (s.azGapDeg > 120) s.note = "航迹方位有 " + String.format("%.0f", s.azGapDeg) + "° 缺口，天线位置是估计值";
        return s;
    }

    /** 反演一个小区的波瓣。离天线 5 m 以外的点不足 12 个就返回 null。 */
    private static Lobe buildOne(ArrayList<Sample> samples, ArrayList<Integer> ids, int pci, Site site) {
        Lobe L = new Lobe();
        L.pci = pci;
        L.n = ids.size();
        L.ax = site.ax; L.ay = site.ay; L.aAnt = site.aAnt;
        /**
         * 第 0 步：算每个点相对天线的方位、仰角、距离和补偿了距离损耗的 dB。
         * 离天线不到 5 m 的点不用。
         */
        final int count = ids.size();
        double[] az = new double[count];              /** 方位 度，北=0°，顺时针 */
        double[] el = new double[count];              /** 仰角 度 */
        double[] dbAdj = new double[count];           /** 补偿后的 dB = rsrp + 20 log10 d */
        double[] dist = new double[count];
        int k = 0;
        for (int ii = 0; ii < count; ii++) {
            Sample p = samples.get(ids.get(ii));
            // dz is measured from the estimated antenna height, so elevation is relative to the
            // antenna, not the ground.
            double dx = p.x - site.ax, dy = p.y - site.ay, dz = p.z - site.aAnt;
            double r = Math.hypot(dx, dy);
            double d = Math.sqrt(r * r + dz * dz);
            // k counts only the points that survive, so az, el, dbAdj and dist are filled
            // compactly in their first k slots.
            if (d < 5.0) continue;
            double a = Math.toDegrees(Math.atan2(dx, dy));
            if (a < 0) a += 360;
            az[k] = a;
            // Flooring the horizontal distance at 0.5 keeps points nearly straight above or below
            // short of ±90°; r=0 and dz=5 give about 84.3°.
            el[k] = Math.toDegrees(Math.atan2(dz, Math.max(r, 0.5)));
            // Adding 20·log10(d) removes spreading loss; at d=100 it adds 40, so -80 dBm becomes
            // -40.
            dbAdj[k] = p.rsrp + 20.0 * Math.log10(d);
            dist[k] = d;
            k++;
        }
        // Returning null drops this PCI from the output entirely.
        if (k < 12) return null;
        {
            dist = Arrays.copyOf(dist, k);
            Arrays.sort(dist);
            // Takes the upper median; since d is always at least 5, the lower clamp of 10 matters
            // only for medians between 5 and 10.
            double med = dist[k / 2];
            /* 距离中位数，限制在 10–400 m */
            L.maxR = Math.max(10, Math.min(400, med));
        }
        ArrayList<ArrayList<Integer>> rings = new ArrayList<>();
        ArrayList<Double> ringEl = new ArrayList<>();
        {
            /* 按仰角每 BAND_STEP 度分一层 */
            HashMap<Integer, ArrayList<Integer>> bands = new HashMap<>();
            for (int ii = 0; ii < k; ii++) {
                // The band key is round(el/5); el=7.4 gives 1 (the 5° band) and el=-2.6 gives -1.
                Integer bk = (int) Math.round(el[ii] / BAND_STEP);
                ArrayList<Integer> c = bands.get(bk);
                if (c == null) { c = new ArrayList<>(); bands.put(bk, c); }
                c.add(ii);
            }
            int nb = bands.size();
            int[] keys = new int[nb]; int ki = 0;
            for (Integer bk : bands.keySet()) keys[ki++] = bk;
            // The keys are sorted so rings run from lowest to highest elevation; merging adjacent
            // bands and placing edge rows below and above depend on this order.
            Arrays.sort(keys);
            /* 只留点数不少于 4 的层 */
            ArrayList<Integer> kept = new ArrayList<>();
            for (int bi = 0; bi < keys.length; bi++) {
                ArrayList<Integer> b = bands.get(keys[bi]);
                // Bands with fewer than 4 points are discarded, and their points take no further
                // part.
                if (b == null || b.size() < 4) continue;
                kept.add(keys[bi]);
            }
            /* 各层点数的中位数 */
            int[] bandCount = new int[kept.size()];
            for (int bi = 0; bi < kept.size(); bi++) {
                ArrayList<Integer> b = bands.get(kept.get(bi));
                bandCount[bi] = b.size();
            }
            int typCount;
            if (bandCount.length > 0) {
                int[] bc = Arrays.copyOf(bandCount, bandCount.length); Arrays.sort(bc);
                // typCount is the median kept-band size, at least 1; it is the yardstick for
                // deciding whether a band is too thin.
                typCount = Math.max(1, bc[bc.length / 2]);
            } else typCount = 1;
            for (int bi = 0; bi < kept.size(); bi++) {
                Integer ke = kept.get(bi);
                ArrayList<Integer> b = bands.get(ke);
                if (b == null) continue;
                /* 与上一层相邻且其中一层点数不到中位数的一半：点少的并进点多的 */
                if (!rings.isEmpty() && ke - kept.get(bi - 1) == 1) {
                    int lastN = bands.get(kept.get(bi - 1)).size();
                    int curN = bandCount[bi];
                    if (Math.min(lastN, curN) < typCount * 0.5) {
                        if (lastN <= curN) {
                            /* 这一层并进上一圈 */
                            ArrayList<Integer> loRing = rings.get(rings.size() - 1);
                            loRing.addAll(b);
                            continue;
                        } else {
                            /* 上一圈并进这一层 */
                            b.addAll(rings.remove(rings.size() - 1));
                            ringEl.remove(ringEl.size() - 1);
                        }
                    }
                }
                rings.add(b);
                // 0.0 is a placeholder that the mean-elevation loop replaces.
                ringEl.add(0.0);
            }
        }
        /* 每圈的仰角取圈内各点仰角的平均 */
        for (int bi = 0; bi < rings.size(); bi++) {
            ArrayList<Integer> b = rings.get(bi);
            double sum = 0;
            for (int jj = 0; jj < b.size(); jj++) sum += el[b.get(jj)];
            ringEl.set(bi, sum / b.size());
        }
        // The returned lobe still has empty arrays and rows=0, so callers must check reliable
        // before using the grid.
        if (rings.isEmpty()) { L.note = "每个仰角层点都不足 4 个，连不成一圈"; L.reliable = false; return L; }
        int NE = rings.size();
        // gain[ring][bin] holds NaN wherever resampleRing could not interpolate.
        double[][] gain = new double[NE][AZ_N];   /* = 各环圈插值后的增益 */
        double[] bandEls = new double[NE];
        double gMax = -1e9; double elLo = 1e9, elHi = -1e9;
        // Holds the azimuth of each filled bin across all rings; duplicates are harmless, and
        // NE*AZ_N is the most there can be.
        double[] filledAz = new double[NE * AZ_N]; int nFilled = 0;
        /**
         * 第 1 步：每圈的点按方位排序，重采样到 72 个方位格子上。
         */
        for (int bi = 0; bi < NE; bi++) {
            ArrayList<Integer> b = rings.get(bi);
            double[] ga = gain[bi];
            bandEls[bi] = ringEl.get(bi);
            int nb = b.size();
            double[] azs = new double[nb]; double[] dbv = new double[nb];
            Integer[] ord = new Integer[nb]; for (int bi2 = 0; bi2 < nb; bi2++) ord[bi2] = b.get(bi2);
            Arrays.sort(ord, new Comparator<Integer>() { @Override public int compare(Integer a, Integer c) { return Double.compare(az[a], az[c]); } });
            for (int bi2 = 0; bi2 < nb; bi2++) { azs[bi2] = az[ord[bi2]]; dbv[bi2] = dbAdj[ord[bi2]]; }
            resampleRing(azs, dbv, nb, ga);
            // gMax is taken from the bins before smoothing, so smoothing never raises the peak
            // reference used by rad.
            for (int jj = 0; jj < AZ_N; jj++) { if (Double.isNaN(ga[jj])) continue;
                double vv = ga[jj];
                if (vv > gMax) gMax = vv;
                filledAz[nFilled++] = jj * AZ_STEP; }
            // elLo and elHi track the lowest and highest ring elevations in degrees; they give
            // elCoverDeg.
            double e = bandEls[bi];
            if (e < elLo) elLo = e;
            if (e > elHi) elHi = e;
        }
        // gMax still at its sentinel means every bin in every ring is NaN.
        if (gMax < -1e8) { L.note = "没有一层的方位被填满，反演不出波瓣"; L.reliable = false; return L; }
        L.gMax = gMax;
        L.bands = NE;
        L.bandEls = bandEls;
        L.elCoverDeg = elHi - elLo;
        Arrays.sort(filledAz, 0, nFilled);
        // If filled bins only span 0–90°, the largest gap is 270, so azCoverDeg becomes 90.
        L.maxGapDeg = maxGap(filledAz, nFilled);
        L.azCoverDeg = Math.max(0, 360.0 - L.maxGapDeg);
        /**
         * 第 2 步：方位向环形 1-2-1 平滑，三个格子都有值才平滑。
         */
        for (int bi = 0; bi < NE; bi++) {
            // Each bin is averaged from the unsmoothed copy, and bin 0 wraps to bin 71; neighbours
            // 10, 20, 40 give (10+40+40)/4 = 22.5.
            double[] srcA = gain[bi].clone();
            for (int jj = 0; jj < AZ_N; jj++) {
                double a = srcA[(jj - 1 + AZ_N) % AZ_N];
                double mid = srcA[jj];
                double b = srcA[(jj + 1) % AZ_N];
                // A bin next to an empty neighbour keeps its value, so coverage edges are not
                // pulled toward missing data.
                if (Double.isNaN(a) || Double.isNaN(mid) || Double.isNaN(b)) continue;
                gain[bi][jj] = (a + 2.0 * mid + b) / 4.0;
            }
        }
        {
            /* 仰角向 1-2-1 平滑，原地做两遍 */
            for (int bi = 1; bi + 1 < NE; bi++)
                for (int jj = 0; jj < AZ_N; jj++) {
                    // Works in place, so ring bi sees ring bi-1 already updated; the first and
                    // last rings are never smoothed in elevation.
                    double below = gain[bi - 1][jj];
                    double mid = gain[bi][jj];
                    double above = gain[bi + 1][jj];
                    if (Double.isNaN(below) || Double.isNaN(mid) || Double.isNaN(above)) continue;
                    gain[bi][jj] = (below + 2.0 * mid + above) / 4.0;
                }
            // The second pass runs over the result of the first, which widens the effective
            // kernel.
            for (int bi = 1; bi + 1 < NE; bi++)
                for (int jj = 0; jj < AZ_N; jj++) {
                    double below = gain[bi - 1][jj];
                    double mid = gain[bi][jj];
                    double above = gain[bi + 1][jj];
                    if (Double.isNaN(below) || Double.isNaN(mid) || Double.isNaN(above)) continue;
                    gain[bi][jj] = (below + 2.0 * mid + above) / 4.0;
                }
        }
        /* 第 3 步：上下各加一行收边。没有实测的格子从同一圈最近的实测格子按余弦衰减外推，
         * 超过 TAPER_DEG 或在收边行的格子落到底 (R=FLOOR_R, G=峰值下 30 dB)。 */
        int rc = NE + 2;
        L.rows  = rc;
        L.rowEl = new double[rc];
        L.R     = new float[AZ_N * rc];
        L.G     = new float[AZ_N * rc];
        L.REAL  = new boolean[AZ_N * rc];
        // The edge rows sit one band step outside the outer rings, clamped to ±88°; a lowest ring
        // at -3° gives -8°.
        double eBot = Math.max(-88.0, bandEls[0] - BAND_STEP);
        double eTop = Math.min( 88.0, bandEls[NE - 1] + BAND_STEP);
        L.rowEl[0] = eBot;
        for (int bi = 0; bi < NE; bi++) L.rowEl[bi + 1] = bandEls[bi];
        L.rowEl[rc - 1] = eTop;
        float floorG = (float) (gMax - 30.0);   // 落到底时的增益
        for (int bi = 0; bi < rc; bi++)
        for (int jj = 0; jj < AZ_N; jj++) {
            int ci = bi * AZ_N + jj;
            double gv = Double.NaN;                // NaN = no direct value from this ring
            // Only the middle rows map to a ring, offset by one; edge rows always fall through to
            // the floor.
            if (bi >= 1 && bi <= NE) gv = gain[bi - 1][jj];
            if (!Double.isNaN(gv)) {
                L.R[ci] = (float) rad(gv, gMax);
                L.G[ci] = (float) gv;
                L.REAL[ci] = true;
            } else {
                // 在同一圈向左右两侧找最近的有值格子，最多找 36 格
                double angDist = 1e9;
                if (bi >= 1 && bi <= NE) {
                    // At each distance the left side is checked before the right, so the left wins
                    // ties; 36 bins cover half a circle each way.
                    for (int k2 = 1; k2 <= 36; k2++) {
                        double vl = gain[bi - 1][(jj - k2 + AZ_N) % AZ_N];
                        double vr = gain[bi - 1][(jj + k2)         % AZ_N];
                        if (!Double.isNaN(vl)) {
                            gv = vl; angDist = k2 * AZ_STEP; break;
                        }
                        if (!Double.isNaN(vr)) {
                            gv = vr; angDist = k2 * AZ_STEP; break;
                        }
                    }
                }
                // Distances are multiples of 5°, so the 0.5 tolerance admits 30° but not 35°; an
                // anchor can be at most 6 bins away.
                boolean filled = !Double.isNaN(gv)
                                 && angDist <= TAPER_DEG + 0.5;
                if (filled) {
                    // taper² falls from 1 to 0; at 5° cos 15°² ≈ 0.933, so an anchor R of 0.8
                    // gives 0.03+0.77·0.933 ≈ 0.748.
                    double taper = Math.cos(angDist / TAPER_DEG * (Math.PI / 2.0));
                    double Rt = rad(gv, gMax);  // R at anchor gain
                    double anchorR = Math.max(FLOOR_R,
                                      FLOOR_R + (Rt - FLOOR_R) * taper * taper);
                    // Gain is blended between floorG and the anchor gain with the same taper²
                    // factor, so R and G fade together.
                    double anchorG = floorG + (gv - floorG) * taper * taper;
                    L.R[ci] = (float) anchorR;
                    L.G[ci] = (float) anchorG;
                } else {
                    // Edge rows and cells with no anchor within 30° take the floor values.
                    L.R[ci] = FLOOR_R;
                    L.G[ci] = (float) floorG;
                }
                L.REAL[ci] = false;
            }
        }
        /** 可信说明 */
        StringBuilder sb = new StringBuilder();
        boolean reliable = true;
        if (L.azCoverDeg < 80) { sb.append("方位只有 ").append(String.format("%.0f", L.azCoverDeg)).append("° 有数据"); reliable = false; }
        if (NE < 3) { if (sb.length() > 0) sb.append("；"); sb.append("只飞了 ").append(NE).append(" 个仰角层，画不出垂直面"); reliable = false; }
        if (k < 60) { if (sb.length() > 0) sb.append("；"); sb.append("只有 ").append(k).append(" 点"); reliable = false; }
        // The site note is appended for information but does not change reliable.
        if (site.note.length() > 0) { if (sb.length() > 0) sb.append("；"); sb.append(site.note); }
        L.reliable = reliable;
        // When reliable, sb can only hold the site note, so "覆盖充分" appears only when there is
        // none.
        L.note = !reliable ? sb.toString() : (sb.length() == 0 ? "覆盖充分" : sb.toString());
        return L;
    }

    /** 增益转半径系数：峰值为 1，每低 30 dB 减 1，最小 0.02 */
    private static double rad(double g, double gMax) {
        // gMax-15 gives 0.5, and gMax-30 or lower clamps to 0.02.
        double r = 1 + (g - gMax) / 30;
        if (r < 0.02) r = 0.02;
        if (r > 1) r = 1;
        return r;
    }

    /** 把一圈点按方位线性插值到 72 个方位格子上，
     *  out[72] 里插不到的格子为 NaN。 */
    private static void resampleRing(double[] az, double[] dbv, int nb, double[] ga) {
        for (int jj = 0; jj < AZ_N; jj++) ga[jj] = Double.NaN;
        // With fewer than two points no bin can have neighbours on both sides, so the whole ring
        // stays NaN.
        if (nb < 2) return;
        for (int jj = 0; jj < AZ_N; jj++) {
            double theta = jj * AZ_STEP;
            double dl = 1e9, dr = 1e9; int il = -1, ir = -1;
            for (int bi2 = 0; bi2 < nb; bi2++) {
                // dca is the clockwise offset of the point from the bin center in [0,360); a point
                // at 5° with bin 0 gives 5 (right), and a point at 350° gives 350, which is 10 to
                // the left.
                double dca = ((az[bi2] - theta) % 360 + 360) % 360;
                if (dca == 0) { il = bi2; ir = bi2; dl = 0; dr = 0; break; }
                // Offsets under 180 are candidates on the right, the rest on the left; exactly 180
                // counts as left.
                if (dca < 360 - dca) { if (dca < dr) { dr = dca; ir = bi2; } }
                else { if (360 - dca < dl) { dl = 360 - dca; il = bi2; } }
            }
            if (il < 0 || ir < 0) continue;
            // skip bins whose two nearest ring points are more than (AZ_STEP * 12 = 60) apart
            if (dl + dr > AZ_STEP * 12) continue;
            // The weight on the right point is dl/(dl+dr); with dl=2 and dr=3 the result is
            // 0.6·left + 0.4·right, so the nearer point counts more.
            double f = dl + dr; double r = f > 1e-9 ? dl / f : 0;
            ga[jj] = dbv[il] * (1 - r) + dbv[ir] * r;
        }
    }
    /** 已排序角度里相邻两点的最大间隔（含末尾绕回开头），不足 2 个点返回 360 */
    private static double maxGap(double[] a, int n) {
        if (n <= 1) return 360;
        double mg = 0;
        // Needs ascending angles in [0,360); the last gap wraps as a[0]+360-a[n-1], so {10, 100,
        // 350} gives gaps 90, 250 and 20, and the result is 250.
        for (int i = 0; i < n; i++) { double x2 = a[i]; double x1 = (i + 1 < n) ? a[i + 1] : a[0] + 360; double g = x1 - x2; if (g > mg) mg = g; }
        return mg;
    }
}
