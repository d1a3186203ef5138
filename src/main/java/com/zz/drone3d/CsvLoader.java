/*
 * Turns raw flight-log CSV bytes into a time-ordered list of Sample points, then picks a time
 * window from them. load decodes the text, finds the header and maps the columns by name. It then
 * parses the rows and keeps one row per timestamp. It sorts them by time, projects each to metres
 * around the median position, and makes heights relative to an estimated takeoff altitude.
 * autoSegment and manualSegment take the pts list from load's Result. Each returns a start/end
 * index pair into it, so they need pts sorted by time as load leaves it.
 */
package com.zz.drone3d;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// =====================================================================
// CSV 解析 + 字段映射 + 重复时间合并
// =====================================================================
public class CsvLoader {

    private static final String[] TIME_FORMATS = {
        "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
        "yyyy/M/d H:mm:ss.SSS", "yyyy/M/d H:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSS"
    };

    /**
     * Copies the whole stream into memory and closes it, reading until read returns 0 or less. The
     * buffer starts at 1 MiB, so large files seldom need to grow it.
     */
    public static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1 << 20);
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) bos.write(b, 0, n);
        in.close();
        return bos.toByteArray();
    }

    /** UTF-8 优先，失败回退 GB18030；自动剥 BOM */
    public static String decode(byte[] data) {
        String s;
        try {
            // The decoder is set to REPORT rather than replace bad input, so invalid UTF-8 throws.
            // That exception is what triggers the GB18030 fallback, and the platform default
            // charset is used if GB18030 cannot be loaded.
            CharsetDecoder dec = Charset.forName("UTF-8").newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT);
            s = dec.decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException e) {
            try { s = new String(data, Charset.forName("GB18030")); }
            catch (Exception ee) { s = new String(data); }
        }
        // 剥 BOM
        if (s.length() > 0 && s.charAt(0) == '\uFEFF') s = s.substring(1);
        return s;
    }

    /** 最小 CSV 行切分（支持双引号、,, \t） */
    private static List<String> splitCsv(String line) {
        // Example: the line a,"b,""c""" yields [a, b,"c"]. Commas inside quotes stay in the field,
        // and a doubled quote inside quotes becomes one quote. The final field is always added, so
        // an empty line yields one empty string.
        List<String> out = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        boolean inQ = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (inQ) {
                if (c == '"') {
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') { cur.append('"'); i++; }
                    else inQ = false;
                } else cur.append(c);
            } else {
                if (c == '"') inQ = true;
                else if (c == ',' || c == '\t') { out.add(cur.toString()); cur.setLength(0); }
                else cur.append(c);
            }
        }
        out.add(cur.toString());
        return out;
    }

    /** 按名字在表头里找列索引；精确忽略大小写，失败再做 contains */
    private static int idx(String[] hdr, String... names) {
        // All exact matches are tried before any substring match, and names are tried in the order
        // given. Example: for a header 纬度(°), the name 纬度 fails the exact pass but matches in the
        // contains pass. Returns -1 when nothing matches, and callers treat that as a missing
        // column.
        for (int n = 0; n < names.length; n++)
            for (int i = 0; i < hdr.length; i++)
                if (hdr[i].trim().equalsIgnoreCase(names[n])) return i;
        for (int n = 0; n < names.length; n++)
            for (int i = 0; i < hdr.length; i++) {
                String h = hdr[i].trim();
                if (h.length() > 0 && h.toLowerCase(Locale.US).contains(names[n].toLowerCase(Locale.US)))
                    return i;
            }
        return -1;
    }

    private static double num(List<String> row, int i) {
        // Returns NaN for a missing column (-1), a short row, blank text, placeholder dashes, N/A
        // or unparsable text, so callers only need one NaN check.
        if (i < 0 || i >= row.size()) return Double.NaN;
        String t = row.get(i).trim();
        if (t.length() == 0 || t.equals("-") || t.equals("--") || t.equalsIgnoreCase("N/A")) return Double.NaN;
        try { return Double.parseDouble(t); } catch (Exception e) { return Double.NaN; }
    }

    /**
     * Returns epoch milliseconds from the first format that parses, read in the JVM default time
     * zone, or -1 for null, blank or unparsable text. Non-lenient parsing rejects out-of-range
     * fields instead of rolling them over.
     */
    private static long parseTime(String s) {
        if (s == null) return -1;
        s = s.trim();
        if (s.length() == 0) return -1;
        for (int i = 0; i < TIME_FORMATS.length; i++) {
            try {
                // SimpleDateFormat is not thread-safe, so creating one per attempt keeps this
                // static method free of shared state.
                SimpleDateFormat f = new SimpleDateFormat(TIME_FORMATS[i], Locale.US);
                f.setLenient(false);
                return f.parse(s).getTime();
            } catch (Exception e) {}
        }
        return -1;
    }

    /** 重复行完整度评分：越多越像"真正那一行"，不填空 */
    private static int nonEmpty(List<String> row, int... fields) {
        // Counts how many of the given column indexes hold non-blank text in this row. Indexes of
        // -1 or past the row end are skipped, so missing columns add nothing.
        int n = 0;
        for (int i = 0; i < fields.length; i++) {
            int f = fields[i];
            if (f >= 0 && f < row.size() && row.get(f).trim().length() > 0) n++;
        }
        return n;
    }

    public static class Result {
        public final ArrayList<Sample> pts = new ArrayList<Sample>();
        public String file = "";
        public String enc = "";
        /**
         * rawRows counts data lines with at least 4 fields, dropped counts those lost to a bad
         * time or position, and merged counts rows that shared a timestamp with an earlier row.
         */
        public int rawRows = 0, dropped = 0, merged = 0;
        public double takeoffAlt = 0, minAlt = 0, maxAlt = 0;
        public String warn = "";
        public String headerLine = "";
        public int[] pciList = new int[0];     // 前 6 个 PCI（去重且按出现数降序）
        public int[] pciCount = new int[0];
        public int slotUsed = 0;
    }

    /**
     * slotHint selects which SIM slot wins when rows share a timestamp: 0 mildly prefers slot 1,
     * and a positive value strongly prefers that slot. Every early return leaves pts empty and
     * sets warn.
     */
    public static Result load(byte[] data, String filename, int slotHint) {
        Result R = new Result();
        R.file = filename;
        String text = decode(data);
        // The label only inspects the first raw byte for the UTF-8 BOM lead byte; the BOM itself
        // was already stripped by decode.
        R.enc = (text.length() > 0 && data.length > 2 && (data[0] & 0xff) == 0xEF) ? "UTF-8(BOM)" : "自动";

        String[] lines = text.split("\r?\n");
        int hi = -1;
        // The header must be within the first 30 lines. The first choice is a line naming a time
        // column plus a longitude or latitude column. Failing that, the first line with at least 8
        // comma-separated fields is used.
        for (int i = 0; i < Math.min(30, lines.length); i++) {
            String L = lines[i];
            if ((L.indexOf("时间") >= 0) && (L.indexOf("经度") >= 0 || L.indexOf("纬度") >= 0)) { hi = i; break; }
        }
        if (hi < 0)
            for (int i = 0; i < Math.min(30, lines.length); i++) {
                if (lines[i].split(",").length >= 8) { hi = i; break; }
            }
        if (hi < 0) { R.warn = "找不到表头：文件里没有「时间 + 经纬度」这样的列"; return R; }
        R.headerLine = lines[hi];

        List<String> hdr = splitCsv(lines[hi]);
        String[] H = hdr.toArray(new String[0]);
        for (int i = 0; i < H.length; i++) H[i] = H[i].trim();

        int iTime = idx(H, "时间", "time");
        int iLat  = idx(H, "纬度", "latitude");
        int iLon  = idx(H, "经度", "longitude");
        int iAlt  = idx(H, "海拔_m", "海拔");
        int iSpd  = idx(H, "速度_kmh", "速度");
        int iAcc  = idx(H, "定位精度_m", "定位精度");
        int iPci  = idx(H, "PCI");
        int iSlot = idx(H, "卡槽");
        int iSvc  = idx(H, "服务小区");
        int iMode = idx(H, "制式");
        int iBand = idx(H, "频段");
        int iSSRSRP = idx(H, "NR_SS_RSRP");
        int iRSRP   = idx(H, "RSRP_dBm");

        if (iLat < 0 || iLon < 0) { R.warn = "缺经纬度列，无法做 3D"; return R; }
        // A missing altitude column is only a warning: alt becomes NaN and is later filled from
        // the previous point or 0.
        if (iAlt < 0) R.warn = "缺「海拔_m」列，只能做 2D";

        // 解析 + 重复 time 取最完整行
        LinkedHashMap<Long, Object[]> keep = new LinkedHashMap<Long, Object[]>();
        for (int li = hi + 1; li < lines.length; li++) {
            String L = lines[li];
            if (L == null || L.trim().length() == 0) continue;
            List<String> row = splitCsv(L);
            // Lines with fewer than 4 fields are skipped without being counted in rawRows.
            if (row.size() < 4) continue;
            R.rawRows++;
            // Without a time column, the line index stands in as the key, so no two rows share a
            // key and nothing merges.
            long tt = (iTime >= 0) ? (iTime < row.size() ? parseTime(row.get(iTime)) : -1) : li;
            if (tt < 0) { R.dropped++; continue; }
            double lat = num(row, iLat), lon = num(row, iLon);
            // A position of exactly 0,0 is treated as no fix and dropped.
            if (Double.isNaN(lat) || Double.isNaN(lon) || (lat == 0 && lon == 0)) { R.dropped++; continue; }

            // 卡槽识别：按「卡槽」字段
            int slot = 0;
            if (iSlot >= 0 && iSlot < row.size()) {
                String sv = row.get(iSlot);
                // The check for 2 comes first, so any value containing 2 counts as slot 2 even if
                // it also contains 1.
                if (sv.contains("2")) slot = 2; else if (sv.contains("1")) slot = 1;
            }
            double rsrp = num(row, iSSRSRP);
            if (Double.isNaN(rsrp)) rsrp = num(row, iRSRP);
            // Example: a row with both RSRP columns, position, altitude and PCI filled but no
            // cell, band or mode scores 6. With slotHint 2 and slot 2 it scores 10, enough to beat
            // a slot-1 duplicate scoring up to 9.
            int cnt = nonEmpty(row, iSSRSRP, iRSRP, iLat, iLon, iAlt, iSvc, iBand, iMode, iPci);
            // 偏好 slotHint 加大权重
            if (slotHint > 0 && slot == slotHint) cnt += 4;
            else if (slotHint == 0 && slot == 1) cnt += 1;

            Object[] cur = keep.get(tt);
            // Layout read back later: [time key, row, score, slot, line index, rsrp]. Later code
            // casts these positions directly, so the order must stay in step.
            Object[] val = new Object[]{ tt, row, cnt, slot, li, rsrp };
            if (cur == null) keep.put(tt, val);
            else {
                R.merged++;
                // Strictly greater replaces, so on a tied score the earlier line stays.
                if ((Integer) val[2] > (Integer) cur[2]) keep.put(tt, val);
            }
        }
        if (keep.isEmpty()) { R.warn = "没有解析出任何有效行"; return R; }

        ArrayList<Object[]> rows = new ArrayList<Object[]>(keep.values());
        Collections.sort(rows, new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) {
                long ta = ((Long) a[0]).longValue(), tb = ((Long) b[0]).longValue();
                return ta < tb ? -1 : (ta > tb ? 1 : 0);
            }
        });
        long t0 = ((Long) rows.get(0)[0]).longValue();

        ArrayList<Double> la = new ArrayList<Double>(), lo = new ArrayList<Double>();
        for (int i = 0; i < rows.size(); i++) {
            List<String> row = (List<String>) rows.get(i)[1];
            la.add(Double.valueOf(num(row, iLat))); lo.add(Double.valueOf(num(row, iLon)));
        }
        Collections.sort(la); Collections.sort(lo);
        // Index size/2 is the upper median for even counts. Medians keep a few wild coordinates
        // from shifting the local origin.
        double lat0 = la.get(la.size() / 2).doubleValue();
        double lon0 = lo.get(lo.size() / 2).doubleValue();
        // Equirectangular projection: one degree of latitude is about 111320 m, and longitude
        // shrinks by cos(lat). At lat0 = 30 this gives about 96406 m per degree of longitude.
        double mPerLon = 111320.0 * Math.cos(Math.toRadians(lat0));

        Sample prev = null;
        for (int i = 0; i < rows.size(); i++) {
            Object[] o = rows.get(i);
            List<String> row = (List<String>) o[1];
            Sample p = new Sample();
            p.tMillis = ((Long) o[0]).longValue();
            p.t = (p.tMillis - t0) / 1000.0;
            p.rawIndex = ((Integer) o[4]).intValue();
            p.slot = (Integer) o[3];
            p.lat = num(row, iLat); p.lon = num(row, iLon);
            p.alt = num(row, iAlt); p.acc = num(row, iAcc);
            p.spdMs = num(row, iSpd) / 3.6;
            p.rsrp = (Double) o[5];
            double pci = num(row, iPci);
            p.pci = Double.isNaN(pci) ? -1 : (int) pci;
            p.x = (p.lon - lon0) * mPerLon;
            p.y = (p.lat - lat0) * 111320.0;
            // hasFix is judged before the altitude gap-fill below, so a point whose altitude is
            // copied from its neighbour still has hasFix false.
            p.hasFix = (!Double.isNaN(p.alt)) && (Double.isNaN(p.acc) || p.acc <= 200);
            if ((Double.isNaN(p.spdMs) || p.spdMs <= 0) && prev != null) {
                double dt = p.t - prev.t;
                // Speed is derived only when the reported speed is missing or not positive and the
                // previous point is 0.2 to 10 s earlier. Example: 10 m moved in 2 s gives 5 m/s.
                // Otherwise a missing speed ends up as 0.
                if (dt > 0.2 && dt < 10.0) p.spdMs = Math.hypot(p.x - prev.x, p.y - prev.y) / dt;
            }
            if (Double.isNaN(p.spdMs)) p.spdMs = 0;
            if (Double.isNaN(p.alt)) p.alt = (prev != null) ? prev.alt : 0;
            if (Double.isNaN(p.rsrp)) p.rsrp = Double.NaN;
            p.z = p.alt;     // 后面再扣地面
            R.pts.add(p);
            prev = p;
        }

        // 起飞点海拔：前 80 点 hasFix 的中位数；<3 用最低点兜底
        ArrayList<Double> takeAlt = new ArrayList<Double>();
        int n = R.pts.size();
        for (int i = 0; i < Math.min(80, n); i++) {
            Sample p = R.pts.get(i);
            // Takeoff candidates are the first 80 points with a fix, positive altitude and
            // accuracy missing or at most 40 m. The median of these resists a few bad readings
            // near the start.
            if (p.hasFix && p.alt > 0 && !Double.isNaN(p.alt) && (Double.isNaN(p.acc) || p.acc <= 40)) takeAlt.add(Double.valueOf(p.alt));
        }
        double tz = 0;
        if (takeAlt.size() >= 3) {
            Collections.sort(takeAlt);
            tz = takeAlt.get(takeAlt.size() / 2).doubleValue();
        } else {
            double mn = Double.MAX_VALUE;
            // The fallback minimum includes altitudes filled from neighbours or set to 0, so a
            // missing altitude can pull it to 0.
            for (int i = 0; i < n; i++) if (R.pts.get(i).alt < mn) mn = R.pts.get(i).alt;
            tz = (mn != Double.MAX_VALUE) ? mn : 0;
            R.warn = "起飞点海拔不可靠（前段无有效高程），已用全程最低点";
        }
        R.takeoffAlt = tz;
        double mn2 = Double.MAX_VALUE, mx2 = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            Sample p = R.pts.get(i);
            // From here z is height above the takeoff altitude, which autoSegment compares against
            // its rise threshold.
            p.z = p.alt - tz;
            if (p.z < mn2) mn2 = p.z;
            if (p.z > mx2) mx2 = p.z;
        }
        R.minAlt = mn2; R.maxAlt = mx2;

        // PCI 出现次数
        HashMap<Integer, Integer> cnt = new HashMap<Integer, Integer>();
        for (int i = 0; i < n; i++) {
            int c = R.pts.get(i).pci;
            if (c >= 0) {
                Integer cur = cnt.get(Integer.valueOf(c));
                cnt.put(Integer.valueOf(c), cur == null ? 1 : cur.intValue() + 1);
            }
        }
        ArrayList<int[]> pairs = new ArrayList<int[]>();
        Iterator<Map.Entry<Integer, Integer>> it = cnt.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> e = it.next();
            pairs.add(new int[]{ e.getKey().intValue(), e.getValue().intValue() });
        }
        Collections.sort(pairs, new Comparator<int[]>() {
            // Counts are sorted descending. Ties keep HashMap iteration order, so which of equally
            // frequent PCIs makes the top 6 is not fixed.
            public int compare(int[] a, int[] b) { return b[1] - a[1]; }
        });
        int topN = Math.min(6, pairs.size());
        R.pciList = new int[topN];
        R.pciCount = new int[topN];
        for (int i = 0; i < topN; i++) {
            R.pciList[i] = pairs.get(i)[0];
            R.pciCount[i] = pairs.get(i)[1];
        }
        // pts cannot be empty here, because keep had at least one entry and every kept row becomes
        // a point.
        R.slotUsed = R.pts.get(0).slot;
        return R;
    }

    // =================================================================
    // 自动分段
    // =================================================================
    public static class SegParams {
        public double rsrpMin  = -80;     // 必须大于
        public double rise     = 20;      // 必须高于起飞点
        public double vMaxMs   = 5.0;     // m/s
        public double vzMaxMs  = 0.5;     // m/s
        public double accMax   = 50;      // m
        public double minDurSec= 5.0;
        public double endSpdMs = 10.0;    // 连续 endHoldSec 个点速度都不低于它即结束
        public double endHoldSec = 3.0;
        /**
         * Half-width in points of the window that slope fits vertical speed over.
         */
        public int    slopeHalf = 3;      // ±3 点回归
    }

    public static class SegResult {
        public int s = -1, e = -1;        // pts 下标
        public String why = "";
        public boolean ok() { return s >= 0 && e > s; }
    }

    /**
     * Least-squares slope of altitude against time, in m/s, over points c-half to c+half, clipped
     * at the list ends. Example: half 3 at c = 0 uses points 0..3. Fewer than 3 points, or all
     * equal times, return 0.
     */
    private static double slope(ArrayList<Sample> pts, int c, int half) {
        int i0 = Math.max(0, c - half), i1 = Math.min(pts.size() - 1, c + half);
        int nn = i1 - i0 + 1;
        if (nn < 3) return 0;
        double tc = pts.get(c).t, st=0, sh=0, stt=0, sth=0;
        for (int i = i0; i <= i1; i++) {
            double dt = pts.get(i).t - tc, h = pts.get(i).alt;
            st += dt; sh += h; stt += dt*dt; sth += dt*h;
        }
        double den = nn*stt - st*st;
        if (Math.abs(den) < 1e-9) return 0;
        return (nn*sth - st*sh) / den;
    }

    public static SegResult autoSegment(ArrayList<Sample> pts, SegParams p) {
        SegResult R = new SegResult();
        int n = pts.size();
        if (n < 10) { R.why = "点数太少"; return R; }
        boolean[] slowOk = new boolean[n];
        boolean[] ok     = new boolean[n];
        for (int i = 0; i < n; i++) {
            Sample s = pts.get(i);
            // A point qualifies when it has a fix and acceptable accuracy and a valid RSRP above
            // rsrpMin. It must also sit at least rise metres above takeoff and move no faster than
            // vMaxMs. slowOk is only computed for qualifying points.
            ok[i] = s.hasFix && (Double.isNaN(s.acc) || s.acc <= p.accMax)
                    && !Double.isNaN(s.rsrp) && s.rsrp > p.rsrpMin
                    && s.z >= p.rise && s.spdMs <= p.vMaxMs;
            if (ok[i]) slowOk[i] = Math.abs(slope(pts, i, p.slopeHalf)) <= p.vzMaxMs;
        }
        // 2 s 容差桥接
        int i = 0;
        while (i < n) {
            if (ok[i]) { i++; continue; }
            int a = i;
            while (i < n && !ok[i]) i++;
            // gap 是 [a, i)，前后都要存在 → 隔得够小就桥接
            if (a > 0 && i < n && pts.get(Math.min(i, n-1)).t - pts.get(a).t <= 2.0)
                for (int k = a; k < i; k++) ok[k] = true;
        }
        int bs = -1, bl = -1, ss = -1;
        for (i = 0; i < n; i++) {
            if (ok[i]) {
                if (ss < 0) ss = i;
                // Tracks the longest run of ok points. Strict comparison keeps the earliest run
                // when two are equally long.
                if (bs < 0 || i - ss > bl - bs) { bs = ss; bl = i; }
            } else ss = -1;
        }
        if (bs < 0) { R.why = "没有任何点同时满足：RSRP>" + (int) p.rsrpMin + "、高出起飞点 " + (int) p.rise + "m、速度<" + p.vMaxMs + "m/s"; return R; }
        // 入段慢段：从 bs 起第一个 slowOk
        for (i = bs; i <= bl; i++) if (slowOk[i]) { bs = i; break; }
        double dur = pts.get(bl).t - pts.get(bs).t;
        if (dur < p.minDurSec) { R.why = String.format(Locale.US, "最长稳定段只有 %.1fs，短于 %.0fs", dur, p.minDurSec); return R; }
        // 终点：从 bs 起 endHoldSec+ 内保持速度 ≥ endSpdMs → bt
        int win = Math.max(1, (int) Math.round(p.endHoldSec));
        int i2, bt = bl;
        // The scan may run past bl. The end becomes the first point from bs where win consecutive
        // points all reach endSpdMs.
        for (i2 = bs; i2 + win <= n; i2++) {
            boolean stay = true;
            for (int k = i2; k < i2 + win; k++) if (pts.get(k).spdMs < p.endSpdMs) { stay = false; break; }
            if (stay) break;
        }
        // 没找到结束窗口 → 沿用最长段终点
        if (i2 + win > n) i2 = bl;
        // A window found at bs itself would give an empty segment, so the longest-run end bl is
        // used instead.
        if (i2 > bs) bt = i2; else bt = bl;
        R.s = bs; R.e = bt;
        R.why = String.format(Locale.US, "稳定 %.0fs，结束于速度>%.0fm/s（%.0fkm/h）", pts.get(bt).t - pts.get(bs).t, p.endSpdMs, p.endSpdMs*3.6);
        return R;
    }

    /**
     * tFrom and tTo are epoch milliseconds matched against tMillis. The scan relies on pts being
     * in ascending time order.
     */
    public static SegResult manualSegment(ArrayList<Sample> pts, long tFrom, long tTo) {
        SegResult R = new SegResult();
        int n = pts.size();
        if (n < 2) { R.why = "点数太少"; return R; }
        int s = -1, e = -1;
        for (int i = 0; i < n; i++) {
            long tm = pts.get(i).tMillis;
            // s is the first point at or after tFrom, and e is the last point at or before tTo. If
            // no point reaches tFrom, s stays -1 and the range holds no points.
            if (s < 0 && tm >= tFrom) s = i;
            if (tm <= tTo) e = i;
        }
        // Rejecting e <= s also turns away ranges that cover only a single point.
        if (s < 0 || e <= s) { R.why = "时间区间内没有点"; return R; }
        R.s = s; R.e = e;
        R.why = String.format(Locale.US, "手动区间，%d 点", e - s + 1);
        return R;
    }
}
