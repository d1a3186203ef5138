/*
 * One test a job of the app, each through the real MainActivity: its buttons, its own file-picker
 * request, its worker threads, and what the 3D view then draws.
 */
package com.zz.drone3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.IntPredicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the real MainActivity under Robolectric with native graphics, so drawing produces real
 * pixels. Each test loads a Flight CSV through a temporary file, presses buttons by their labels,
 * and checks the text shown, the toasts and pixel counts. Two predicates do the pixel checks: INK
 * for anything drawn and BLUE for PCI 102's cell colour. Playback is driven by advancing the main
 * looper's clock, so each time shown follows from the 4x default rate and the seconds idled.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * A fresh folder for each test, deleted afterwards, holds the CSVs written by Flight.write.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Any pixel that is not fully transparent, so its count measures how much has been drawn.
     */
    static final IntPredicate INK = p -> Color.alpha(p) > 0;
    /** strong colours of hue 180°–260°: PCI 102's colour, never one of the RSRP ramp's */
    static final IntPredicate BLUE = p -> {
        float[] hsv = new float[3];
        Color.colorToHSV(p, hsv);
        // Alpha above 200 drops the faint backdrop, track lines and wires, and saturation above
        // 0.5 drops the greys. The RSRP ramp only spans hues 0° to 120°. PCI 102 appears first in
        // the segment, so it takes colour index 0 and hue 210°.
        return Color.alpha(p) > 200 && hsv[1] > 0.5f && hsv[0] > 180 && hsv[0] < 260;
    };

    /** the app with a two-turn flight loaded; its auto segment is 10:00:56 ~ 10:03:01 */
    Ui loaded() throws Exception {
        Ui ui = new Ui();
        ui.pick(Flight.write(tmp.newFile("flight.csv"), Flight.csv(2, 0, false)));
        return ui;
    }

    @Test
    public void startShowsTitlePanelsButtonsAndEmptyView() {
        Ui ui = new Ui();
        assertEquals("网优3D · 立体场强回放", ui.line(0));
        assertTrue(ui.line(1).contains("选择文件"));
        assertEquals("", ui.line(2));
        for (String b : new String[]{"▶ 播放", "4x", "自动分段", "手动时间", "选择文件", "视图:点云",
                "着色:场强", "小区:全部", "样本", "卡槽:自动", "视角"})
            assertNotNull(b, ui.find(b));
        // The seek bar starts at its end, 1000.
        assertEquals(1000, ui.seek().getProgress());
        View root = ui.act.findViewById(android.R.id.content);
        assertEquals(root.getWidth(), ui.view().getWidth());
        assertEquals(root.getHeight(), ui.view().getHeight());
        // With no data loaded, the view draws nothing.
        assertEquals(0, ui.pixels(INK));
    }

    @Test
    public void pickedFileIsReadParsedAndShown() throws Exception {
        Ui ui = loaded();
        String info = ui.line(1);
        // Only 101 is checked by position; 102 and 103 are only checked to be present.
        assertTrue(info, info.startsWith("flight.csv  ·  191 点  ·  卡槽1\n高度 0 ~ 40 m  ·  PCI 101/"));
        assertTrue(info, info.contains("102") && info.contains("103"));
        assertTrue(ui.pixels(INK) > 0);

        ui.pick(Flight.write(tmp.newFile("bad.csv"), "hello\nworld\n"));
        // An unreadable file shows the loader's warning after 解析失败：, and the same text appears as
        // a toast.
        assertEquals("解析失败：找不到表头：文件里没有「时间 + 经纬度」这样的列", ui.line(1));
        assertEquals(ui.line(1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sampleButtonAndLongPressLoadSampleCsv() throws Exception {
        Ui ui = new Ui();
        ui.click("样本");
        // Pressing 样本 before any sample file exists shows a toast naming where sample.csv is
        // expected.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(ui.act.getExternalFilesDir(null) + "/sample.csv"));
        Flight.write(new File(ui.act.getExternalFilesDir(null), "sample.csv"), Flight.csv(2, 0, false));
        ui.find("选择文件").performLongClick();
        ui.settle();
        assertTrue(ui.line(1).startsWith("sample.csv  ·  191 点"));
        // a sample has no document to read again with another slot
        ui.click("卡槽:自动");
        assertEquals("重新选一次文件后生效", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoSegmentFindsStableSpiralOrFallsBackToWholeFile() throws Exception {
        Ui ui = new Ui();
        ui.pick(Flight.write(tmp.newFile("weak.csv"), Flight.csv(2, -30, false)));
        // Every RSRP is below -80, so auto segmentation misses and the whole file is shown.
        assertTrue(ui.line(1), ui.line(1).endsWith("\n自动分段未命中：没有任何点同时满足：RSRP>-80、高出起飞点 20m、速度<5.0m/s"
                + "\n已显示全部数据，可用「手动时间」"));
        // 10:03:10 is second 190, the last of 191 rows.
        assertTrue(ui.line(2).startsWith("10:03:10 "));

        ui = loaded();
        ui.click("自动分段");
        assertTrue(ui.line(1), ui.line(1).endsWith("\n有效段 10:00:56 ~ 10:03:01  （稳定 125s，结束于速度>10m/s（36km/h））"));
        // The segment ends on 10:03:01, the first exit row: 40 m up, RSRP -75, 12 m/s.
        assertTrue(ui.line(2).startsWith("10:03:01  高 40.0m  RSRP -75  PCI 101  12.0m/s"));
    }

    @Test
    public void manualTimeTakesClockDigitsOrFullDateAndRejectsBadText() throws Exception {
        Ui ui = loaded();
        EditText[] e = manual(ui);
        // The dialog opens on the current segment's bounds.
        assertEquals("10:00:56", e[0].getText().toString());
        assertEquals("10:03:01", e[1].getText().toString());
        // Six digits are read as HHmmss, so 100100 is 10:01:00.
        apply(ui, "100100", "10:02:00");
        assertTrue(ui.line(1), ui.line(1).endsWith("\n手动段 10:01:00 ~ 10:02:00"));
        assertTrue(ui.line(2).startsWith("10:02:00 "));

        manual(ui);
        // A full date and time is accepted too.
        apply(ui, "2026-08-01 10:01:30", "2026-08-01 10:02:30");
        assertTrue(ui.line(1).endsWith("\n手动段 10:01:30 ~ 10:02:30"));

        manual(ui);
        apply(ui, "abc", "10:02:00");
        assertEquals("时间格式不对", ShadowToast.getTextOfLatestToast());
        manual(ui);
        // Times after the flight, and then times before it, find no points, and the segment set
        // before stays in place.
        apply(ui, "110000", "12:00:00");
        assertEquals("时间区间内没有点", ShadowToast.getTextOfLatestToast());
        manual(ui);
        apply(ui, "090000", "09:30:00");
        assertEquals("时间区间内没有点", ShadowToast.getTextOfLatestToast());
        assertTrue(ui.line(1).endsWith("\n手动段 10:01:30 ~ 10:02:30"));
    }

    /**
     * Opens the manual-time dialog and returns its text fields in view-tree order.
     */
    private static EditText[] manual(Ui ui) {
        ui.click("手动时间");
        ArrayList<EditText> out = new ArrayList<>();
        edits(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), out);
        return out.toArray(new EditText[0]);
    }

    /**
     * Walks the view tree depth-first, collecting EditTexts in order.
     */
    private static void edits(View v, ArrayList<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Fills the first two fields of the latest dialog and presses its positive button.
     */
    private static void apply(Ui ui, String from, String to) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ArrayList<EditText> e = new ArrayList<>();
        edits(d.getWindow().getDecorView(), e);
        e.get(0).setText(from);
        e.get(1).setText(to);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ui.settle();
    }

    @Test
    public void playbackGrowsTrackFollowsSeekAndStopsOnPause() throws Exception {
        Ui ui = loaded();
        int whole = ui.pixels(INK);
        ui.click("▶ 播放");
        assertNotNull(ui.find("❚❚ 暂停"));
        assertTrue(ui.line(2).startsWith("10:00:56 "));
        int first = ui.pixels(INK);
        // Ten seconds of clock at the default 4x cover 40 s of data: 10:00:56 + 40 s = 10:01:36.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10050));
        assertTrue(ui.line(2), ui.line(2).startsWith("10:01:36 "));
        assertEquals(321, ui.seek().getProgress());
        int later = ui.pixels(INK);
        // The track grows with time but stays short of the whole segment.
        assertTrue(first < later && later < whole);

        SeekBar.OnSeekBarChangeListener drag = shadowOf(ui.seek()).getOnSeekBarChangeListener();
        // Touching the seek bar pauses playback.
        drag.onStartTrackingTouch(ui.seek());
        assertNotNull(ui.find("▶ 播放"));
        // Progress 800 of 1000 is 100 s into the 125 s segment: 10:00:56 + 100 s = 10:02:36.
        drag.onProgressChanged(ui.seek(), 800, true);
        assertTrue(ui.line(2).startsWith("10:02:36 "));

        ui.click("▶ 播放");
        ui.ctl.pause();
        assertNotNull(ui.find("▶ 播放"));
        // After the pause, five seconds of clock leave the time unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(ui.line(2).startsWith("10:02:36 "));

        ui.click("▶ 播放");
        // Playback runs to the segment end, stops there, and draws as many pixels as before it
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNotNull(ui.find("▶ 播放"));
        assertTrue(ui.line(2).startsWith("10:03:01 "));
        assertEquals(whole, ui.pixels(INK));
    }

    @Test
    public void speedButtonCyclesAndSetsPlaybackRate() throws Exception {
        Ui ui = loaded();
        // The rate label cycles 4x, 8x, 16x, 1x, 2x and back to 4x.
        for (String s : new String[]{"4x", "8x", "16x", "1x", "2x"}) ui.click(s);
        assertNotNull(ui.find("4x"));
        ui.click("4x");
        ui.click("8x");
        // Three presses from 4x set 1x, so 10 s of clock show 10 s of data, reaching 10:01:06.
        ui.click("16x");
        ui.click("▶ 播放");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10050));
        assertTrue(ui.line(2), ui.line(2).startsWith("10:01:06 "));
    }

    @Test
    public void colourButtonSwitchesRsrpRampAndCellColours() throws Exception {
        Ui ui = loaded();
        assertEquals(0, ui.pixels(BLUE));
        ui.click("着色:场强");
        assertNotNull(ui.find("着色:小区"));
        // Cell colours bring in PCI 102's blue, which the RSRP ramp never produces.
        assertTrue(ui.pixels(BLUE) > 0);
        ui.click("着色:小区");
        assertEquals(0, ui.pixels(BLUE));
    }

    @Test
    public void cellButtonCyclesPciFilterOfPointCloud() throws Exception {
        Ui ui = loaded();
        int all = ui.pixels(INK);
        ui.click("小区:全部");
        assertNotNull(ui.find("小区:101"));
        assertTrue(ui.line(1).endsWith("\n只画 PCI 101 的点"));
        // Only PCI 101's points remain, so fewer pixels are drawn.
        assertTrue(ui.pixels(INK) < all);
        ui.click("小区:101");
        // 102 and 103 may come in either order, so the press uses whichever label is showing.
        ui.click(ui.find("小区:102") != null ? "小区:102" : "小区:103");
        ui.click(ui.find("小区:102") != null ? "小区:102" : "小区:103");
        assertNotNull(ui.find("小区:全部"));
        assertTrue(ui.line(1).endsWith("\n点云显示全部小区"));
        // Returning to all cells draws the same pixel count as before filtering.
        assertEquals(all, ui.pixels(INK));
    }

    @Test
    public void viewButtonBuildsLobesAndFiltersThemByCell() throws Exception {
        Ui ui = loaded();
        ui.click("视图:点云");
        assertNotNull(ui.find("视图:波瓣"));
        assertTrue(ui.line(1), ui.line(1).contains("\n三个扇区各一张波瓣，由实测点反演 · "));
        // the lobes carry the cells' colours although the points are coloured by RSRP
        assertTrue(ui.pixels(BLUE) > 0);
        ui.click("小区:全部");
        assertTrue(ui.line(1), ui.line(1).contains("\n只画 PCI 101 · 只有 43 点"));
        // Showing only PCI 101's lobe removes PCI 102's blue wires.
        assertEquals(0, ui.pixels(BLUE));
        ui.click("视图:波瓣");
        assertNotNull(ui.find("视图:点云"));
        // Leaving lobe view keeps the cell filter at 101.
        assertNotNull(ui.find("小区:101"));
        ui.click("着色:场强");
        // With cell colours on and only PCI 101 drawn, no blue appears.
        assertEquals(0, ui.pixels(BLUE));
    }

    @Test
    public void slotButtonRereadsDocumentPreferringThatSlot() throws Exception {
        Ui ui = new Ui();
        ui.pick(Flight.write(tmp.newFile("dual.csv"), Flight.csv(2, 0, true)));
        // Each second has a row from both slots; 191 are merged, and slot 1 is kept by default.
        assertTrue(ui.line(1), ui.line(1).startsWith("dual.csv  ·  191 点  ·  合并双卡 191  ·  卡槽1\n高度 0 ~ 40 m  ·  PCI 101/"));
        ui.click("卡槽:自动");
        assertTrue(ui.line(1).contains("卡槽1\n") && ui.line(1).contains("PCI 101/"));
        ui.click("卡槽:1");
        assertNotNull(ui.find("卡槽:2"));
        // Slot 2 rows carry PCIs 100 higher, so the list starts at 201.
        assertTrue(ui.line(1), ui.line(1).contains("卡槽2\n") && ui.line(1).contains("PCI 201/"));
        ui.click("卡槽:2");
        assertTrue(ui.line(1).contains("卡槽1\n"));
    }

    @Test
    public void dragTurnsSceneAndAngleButtonResetsIt() throws Exception {
        Ui ui = loaded();
        Bitmap before = Ui.shot(ui.view());
        long t = SystemClock.uptimeMillis();
        ui.view().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // A drag of 60 px right and 40 px down turns yaw by 24° and pitch by 16°.
        ui.view().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 160, 140, 0));
        ui.view().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 160, 140, 0));
        assertFalse(before.sameAs(Ui.shot(ui.view())));
        ui.click("视角");
        // Resetting the angle restores the exact starting image.
        assertTrue(before.sameAs(Ui.shot(ui.view())));
    }
}
