/*
 * Draws one segment of samples as a 3D point cloud, or the lobes LobeBuilder inverted from it,
 * with Canvas and Paint. setData fits the scene to pts[s..e] and returns to the point cloud;
 * setCurrentTime hides the samples later than t, so the track grows during playback. The scene
 * is turned by a one-finger drag (yaw about z, pitch about the screen's x axis) and drawn in
 * parallel projection; +x east, +y north, z up, all in metres.
 */
package com.zz.drone3d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fits the view to one segment and draws it either as a growing track or as lobe wireframes.
 * setData fixes the segment, the centre and radius of its bounding box, and the PCI colour order
 * that pciColor reads. project maps a world point to the screen through yaw, pitch and that centre
 * and radius, and writes the result into the shared xy buffer, so each result must be read before
 * the next call. onDraw takes one of two paths by mode: the time-cut track coloured by RSRP or by
 * PCI with a ring on the latest sample, or a faint cloud under the wireframes that drawLobe and
 * line build. setData resets mode to 0, so setLobes must come after it for lobes to show.
 */
public class Scene3DView extends View {

    /** 初始视角 度 */
    private static final float YAW0 = -30f, PITCH0 = 30f;

    private ArrayList<Sample> pts = new ArrayList<Sample>();
    /**
     * Inclusive indices into pts; the starting segE of -1 makes onDraw return at once until
     * setData is called, and a segment with segE <= segS draws nothing.
     */
    private int segS = 0, segE = -1;
    /** 段的中心和半径，setData 时算好 */
    private double cx, cy, cz, radius = 1;
    /**
     * Samples whose t is above this are hidden; Float.MAX_VALUE shows the whole segment.
     */
    private float curT = Float.MAX_VALUE;
    /**
     * colorBy 0 picks the RSRP ramp and any other value the PCI colours; filterPci and shownPci
     * below 0 mean every cell; mode 1 draws lobes and any other value the point cloud.
     */
    private int colorBy = 0, filterPci = -1, mode = 0, shownPci = -1;
    private ArrayList<LobeBuilder.Lobe> lobes = new ArrayList<LobeBuilder.Lobe>();
    /** PCI → 颜色序号，按在段里出现的先后 */
    private final HashMap<Integer, Integer> pciIndex = new HashMap<Integer, Integer>();

    /**
     * Degrees; yaw is unbounded, while onTouchEvent holds pitch in -90..90.
     */
    private float yaw = YAW0, pitch = PITCH0;
    /**
     * Position of the previous touch event, so each MOVE turns by the change since the last event,
     * not since the press.
     */
    private float lastX, lastY;

    /**
     * Fill paint for sample dots and the antenna dot; its colour is set before each draw.
     */
    private final Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stroke paint shared by track lines, lobe wires and the current-sample ring, recoloured
     * before each use.
     */
    private final Paint ln = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** 投影结果：屏幕 x, y */
    private final float[] xy = new float[2];

    public Scene3DView(Context c) {
        super(c);
        pt.setStyle(Paint.Style.FILL);
        ln.setStyle(Paint.Style.STROKE);
        // Keeps lines at least one pixel wide on low-density screens.
        ln.setStrokeWidth(Math.max(1f, dp(1f)));
    }

    /**
     * Converts dp to pixels; at density 2, dp(2.5f) gives 5 px.
     */
    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    /**
     * Expects 0 <= s and e < pts.size(); the list is kept by reference, not copied.
     */
    public void setData(ArrayList<Sample> pts, int s, int e) {
        this.pts = pts;
        segS = s;
        segE = e;
        // Starting at the extremes lets the first sample set every bound.
        double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, z0 = Double.MAX_VALUE;
        double x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
        pciIndex.clear();
        for (int i = s; i <= e; i++) {
            Sample p = pts.get(i);
            x0 = Math.min(x0, p.x); x1 = Math.max(x1, p.x);
            y0 = Math.min(y0, p.y); y1 = Math.max(y1, p.y);
            z0 = Math.min(z0, p.z); z1 = Math.max(z1, p.z);
            // Colour indices follow first appearance: PCIs 102, 101, 102 give 102 → 0 and 101 → 1,
            // so each cell keeps one hue for this segment.
            if (!pciIndex.containsKey(p.pci)) pciIndex.put(p.pci, pciIndex.size());
        }
        cx = (x0 + x1) / 2; cy = (y0 + y1) / 2; cz = (z0 + z1) / 2;
        // 包围盒半对角线，至少 1 m，保证单点或静止段也能画
        radius = Math.max(1, Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0) + (z1 - z0) * (z1 - z0)) / 2);
        // Shows the whole new segment as a point cloud; lobes set earlier stay stored but are not
        // drawn until setLobes or setMode(1) is called.
        curT = Float.MAX_VALUE;
        mode = 0;
        invalidate();
    }

    public void setCurrentTime(float t) {
        curT = t;
        invalidate();
    }

    public void setColorBy(int c) {
        colorBy = c;
        invalidate();
    }

    public void setFilterPci(int pci) {
        filterPci = pci;
        invalidate();
    }

    public void setMode(int m) {
        mode = m;
        invalidate();
    }

    /**
     * Switches to lobe mode; setMode(0) returns to the point cloud without dropping the lobes.
     */
    public void setLobes(ArrayList<LobeBuilder.Lobe> l) {
        lobes = l;
        mode = 1;
        invalidate();
    }

    public void setShownPci(int pci) {
        shownPci = pci;
        invalidate();
    }

    public void resetView() {
        yaw = YAW0;
        pitch = PITCH0;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            // Returning true for DOWN is what makes the view receive the MOVE events that follow.
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // 横拖转方位，竖拖转俯仰；俯仰限制在 ±90°
                yaw += (ev.getX() - lastX) * 0.4f;
                pitch = Math.max(-90f, Math.min(90f, pitch + (ev.getY() - lastY) * 0.4f));
                lastX = ev.getX();
                lastY = ev.getY();
                invalidate();
                return true;
        }
        return super.onTouchEvent(ev);
    }

    /** 世界坐标 (米) → 屏幕坐标，结果放在 xy */
    private void project(double x, double y, double z) {
        double a = Math.toRadians(yaw), b = Math.toRadians(pitch);
        // Centres on the segment, rotates by yaw about z, then tilts by pitch; depth is dropped,
        // so there is no perspective.
        double dx = x - cx, dy = y - cy, dz = z - cz;
        double rx = dx * Math.cos(a) - dy * Math.sin(a);
        double ry = dx * Math.sin(a) + dy * Math.cos(a);
        // pitch 0 = 水平看，90 = 从正上方往下看
        double up = dz * Math.cos(b) + ry * Math.sin(b);
        // The radius fills 0.42 of the shorter side: a 1000 × 800 view with a 50 m radius gives
        // 6.72 px per metre, so the bounding sphere spans 84% of that side.
        double k = 0.42 * Math.min(getWidth(), getHeight()) / radius;
        xy[0] = (float) (getWidth() / 2.0 + rx * k);
        // Subtracted because canvas y grows downwards while up is positive.
        xy[1] = (float) (getHeight() / 2.0 - up * k);
    }

    /** 场强色带：-120 dBm 红 → -70 dBm 绿；NaN 灰 */
    private static int rsrpColor(double rsrp) {
        if (Double.isNaN(rsrp)) return 0xff9aa0a6;
        // -95 dBm gives f = 0.5 and hue 60° (yellow); values outside -120..-70 clamp to the ends.
        float f = (float) Math.max(0, Math.min(1, (rsrp + 120) / 50));
        return Color.HSVToColor(new float[]{ 120f * f, 0.85f, 0.9f });
    }

    /** 每个 PCI 一种颜色：色相按黄金角错开；无 PCI 灰 */
    private int pciColor(int pci) {
        Integer k = pciIndex.get(pci);
        if (pci < 0 || k == null) return 0xff9aa0a6;
        // Index 0 gets hue 210°, 1 gets 347.5° and 2 gets 125°; a PCI not seen in setData's
        // segment is grey, even on a lobe.
        return Color.HSVToColor(new float[]{ (k * 137.5f + 210f) % 360f, 0.8f, 0.85f });
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (segE <= segS || pts == null) return;
        // Dot radius in pixels, never under 1.5.
        float r = Math.max(1.5f, dp(2.5f));
        if (mode == 1) {
            // 波瓣模式：点云淡淡地垫在后面
            pt.setColor(0x33808890);
            // This backdrop shows every sample of the segment and ignores curT and filterPci.
            for (int i = segS; i <= segE; i++) {
                Sample p = pts.get(i);
                project(p.x, p.y, p.z);
                c.drawCircle(xy[0], xy[1], r * 0.7f, pt);
            }
            for (int i = 0; lobes != null && i < lobes.size(); i++) {
                LobeBuilder.Lobe L = lobes.get(i);
                if (shownPci < 0 || L.pci == shownPci) drawLobe(c, L);
            }
            return;
        }
        // cur ends as the last sample not later than curT, even when filterPci hides it, so the
        // ring still marks the playback position.
        Sample cur = null;
        float lx = 0, ly = 0;
        boolean has = false;
        ln.setColor(0x55808890);
        for (int i = segS; i <= segE; i++) {
            Sample p = pts.get(i);
            // The loop stops at the first later sample, so it treats the segment as ordered by
            // time.
            if (p.t > curT) break;
            cur = p;
            // A skipped sample leaves lx and ly untouched, so the track line joins the shown
            // samples on either side of it.
            if (filterPci >= 0 && p.pci != filterPci) continue;
            project(p.x, p.y, p.z);
            // 航迹连线
            if (has) c.drawLine(lx, ly, xy[0], xy[1], ln);
            lx = xy[0]; ly = xy[1]; has = true;
            pt.setColor(colorBy == 0 ? rsrpColor(p.rsrp) : pciColor(p.pci));
            c.drawCircle(xy[0], xy[1], r, pt);
        }
        // 当前点：黑圈标出
        if (cur != null) {
            project(cur.x, cur.y, cur.z);
            ln.setColor(0xff1f2328);
            // A stroke-only ring at 2.6 times the dot radius, so it does not cover the dot.
            c.drawCircle(xy[0], xy[1], r * 2.6f, ln);
        }
    }

    /** 线框：沿每行的方位格和沿每个方位的行各连一遍；外推格子画淡 */
    private void drawLobe(Canvas c, LobeBuilder.Lobe L) {
        int col = pciColor(L.pci);
        int n = LobeBuilder.AZ_N;
        // Screen positions for each grid cell, indexed row * n + j, computed once and shared by
        // the ring and vertical wires.
        float[] sx = new float[L.rows * n], sy = new float[L.rows * n];
        for (int row = 0; row < L.rows; row++)
            for (int j = 0; j < n; j++) {
                int ci = row * n + j;
                // With R = 0.5, maxR = 80, el = 30° and az = 90°, d = 40 m, so the point lies hz ≈
                // 34.6 m east of the antenna and 20 m above aAnt.
                double d = L.R[ci] * L.maxR;
                double el = Math.toRadians(L.rowEl[row]), az = Math.toRadians(j * LobeBuilder.AZ_STEP);
                double hz = d * Math.cos(el);
                // 方位 北=0°，顺时针：x = sin，y = cos
                project(L.ax + hz * Math.sin(az), L.ay + hz * Math.cos(az), L.aAnt + d * Math.sin(el));
                sx[ci] = xy[0];
                sy[ci] = xy[1];
            }
        for (int row = 0; row < L.rows; row++)
            for (int j = 0; j < n; j++) {
                // (j + 1) % n joins the last azimuth back to the first, closing each ring.
                int a = row * n + j, b = row * n + (j + 1) % n;
                line(c, L, col, sx, sy, a, b);
                // Vertical wire to the same azimuth in the next row; the top row has none.
                if (row + 1 < L.rows) line(c, L, col, sx, sy, a, a + n);
            }
        // 天线位置
        project(L.ax, L.ay, L.aAnt);
        pt.setColor(0xff1f2328);
        // Drawn after the wires so the antenna stays visible.
        c.drawCircle(xy[0], xy[1], Math.max(2f, dp(3f)), pt);
    }

    private void line(Canvas c, LobeBuilder.Lobe L, int col, float[] sx, float[] sy, int a, int b) {
        boolean real = L.REAL[a] && L.REAL[b];
        // A wire touching a cell that is not REAL keeps its RGB but takes alpha 0x40: 0xff3366cc
        // becomes 0x403366cc.
        ln.setColor(real ? col : (col & 0x00ffffff) | 0x40000000);
        c.drawLine(sx[a], sy[a], sx[b], sy[b], ln);
    }
}
