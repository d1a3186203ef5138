/*
 * Drives the real MainActivity under Robolectric as a user would: buttons found by their label,
 * the file picker answered with a file URI, the app's worker threads waited for.
 */
package com.zz.drone3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.function.IntPredicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

class Ui {
    final ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity act = ctl.get();

    /** the clickable text view whose text is label, or null */
    TextView find(String label) {
        return find(act.getWindow().getDecorView(), label);
    }

    static TextView find(View v, String label) {
        if (v instanceof TextView && v.isClickable() && label.equals(((TextView) v).getText().toString()))
            return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), label);
                if (t != null) return t;
            }
        return null;
    }

    void click(String label) {
        TextView b = find(label);
        assertNotNull("no button " + label, b);
        b.performClick();
        settle();
    }

    /** answers the app's own ACTION_OPEN_DOCUMENT request with f */
    void pick(File f) {
        click("选择文件");
        ShadowActivity.IntentForResult req = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.getAction());
        assertEquals(1001, req.requestCode);
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        settle();
    }

    /** runs the main looper until no thread of the app's is left running */
    void settle() {
        long end = System.currentTimeMillis() + 30000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        } while (appThreadRunning() && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean appThreadRunning() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
            if (e.getKey() != Thread.currentThread())
                for (StackTraceElement s : e.getValue())
                    if (s.getClassName().startsWith("com.zz.drone3d.MainActivity")) return true;
        return false;
    }

    /** the TextView of the top panel at index i: 0 title, 1 info, 2 HUD */
    String line(int i) {
        ViewGroup root = (ViewGroup) act.findViewById(android.R.id.content);
        ViewGroup top = (ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(1);
        return ((TextView) top.getChildAt(i)).getText().toString();
    }

    SeekBar seek() {
        ViewGroup root = (ViewGroup) act.findViewById(android.R.id.content);
        return (SeekBar) ((ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(2)).getChildAt(0);
    }

    Scene3DView view() {
        ViewGroup root = (ViewGroup) act.findViewById(android.R.id.content);
        return (Scene3DView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
    }

    /** draws v on a transparent bitmap */
    static Bitmap shot(View v) {
        Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        return bm;
    }

    /** how many pixels of the 3D view's drawing pass the test */
    int pixels(IntPredicate test) {
        Bitmap bm = shot(view());
        int[] px = new int[bm.getWidth() * bm.getHeight()];
        bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        int n = 0;
        for (int p : px) if (test.test(p)) n++;
        return n;
    }
}
