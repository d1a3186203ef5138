/*
 * Loads a CSV of timed samples, picks a time segment of them and replays that segment in a 3D
 * view, with a seek bar and a one-line HUD under the title. A file is read on a worker thread,
 * parsed by CsvLoader.load on the UI thread, and then doAuto chooses the segment. applySeg resets
 * all per-segment state and pushes the inclusive index range segS..segE into Scene3DView. During
 * playback a Handler on the main thread reposts a Runnable that derives curT from elapsed uptime,
 * and applyTime keeps the view, seek bar and HUD in step. Sector lobes are built lazily on a
 * worker thread and dropped whenever the segment changes.
 */
package com.zz.drone3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** 网优3D · 立体场强回放。 */
public class MainActivity extends Activity {

    private Scene3DView view;
    private TextView tvTitle, tvInfo, tvHud;
    private TextView btnPlay, btnSpeed, btnAuto, btnManual;
    private TextView btnView, btnColor, btnPci, btnSlot;
    private SeekBar seek;

    /**
     * Replaced on every parse, even one that yields fewer than two points, so a non-null value
     * does not by itself mean a segment is shown.
     */
    private CsvLoader.Result data;
    /**
     * Lobes built from the current segment, or null when not yet built; applySeg clears it because
     * lobes from an older segment no longer match the points.
     */
    private ArrayList<LobeBuilder.Lobe> lobes;
    /**
     * Set while a lobe build runs on a worker thread, so a second tap does not start another
     * build.
     */
    private boolean lobeBusy = false;
    /**
     * 0 shows the point cloud and 1 shows the lobes; toggleView switches between them and applySeg
     * returns to 0.
     */
    private int viewMode = 0;
    /**
     * Cycled between 0 and 1 by toggleColor, in step with the button labels, and passed straight
     * to the view.
     */
    private int colorBy = 0;
    /**
     * -1 means every cell; any other value is a PCI taken from data.pciList.
     */
    private int pciSel = -1;

    private CsvLoader.SegParams params = new CsvLoader.SegParams();
    /**
     * Inclusive indices into data.pts. segE stays -1 until the first segment is applied, and
     * updateHud uses that to skip work.
     */
    private int segS = 0, segE = -1;
    /**
     * Sample.t values at the segment ends, and the time currently shown; curT always starts at
     * tEnd, so a new segment appears in full.
     */
    private float tStart = 0, tEnd = 0, curT = 0;
    private boolean playing = false;
    private float speedMul = 4f;
    /**
     * playWall is the uptime at which playback last started; tick measures elapsed time from it.
     */
    private long lastTick = 0, playWall = 0;
    /**
     * Value of curT when playback started. Each tick adds the elapsed time to it, so jitter in the
     * ticks never adds up.
     */
    private float playStartT = 0;
    /**
     * 0 lets the loader choose; 1 and 2 ask for that slot. It is applied only when a file is
     * parsed again.
     */
    private int prefSlot = 0;
    private boolean segManual = false;
    /**
     * Kept so cycleSlot can re-read the same document without opening the picker again.
     */
    private Uri lastUri;

    /**
     * Created while the activity is built on the main thread, so posted runnables can touch views.
     */
    private final Handler h = new Handler();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!playing) return;
            long now = SystemClock.uptimeMillis();
            // Advances by speedMul units of t per wall-clock second. With playStartT=10,
            // speedMul=4 and 2500 ms elapsed, curT is 10 + 2.5*4 = 20.
            curT = playStartT + (now - playWall) / 1000f * speedMul;
            // Clamps to the end and stops. applyTime below still draws that last frame, and the
            // repost that follows returns at once because playing is now false.
            if (curT >= tEnd) {
                curT = tEnd;
                setPlaying(false);
            }
            applyTime();
            // About 30 ticks per second.
            h.postDelayed(this, 33);
        }
    };

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        buildUi();
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    private GradientDrawable bg(int fill, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(14f));
        // Stroke width never drops below one pixel on low-density screens; a stroke of 0 means no
        // border.
        if (stroke != 0) g.setStroke((int) Math.max(1, dp(0.7f)), stroke);
        return g;
    }

    private TextView button(String t, View.OnClickListener l) {
        TextView b = new TextView(this);
        b.setText(t);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        b.setTextColor(0xff185fa5);
        b.setGravity(Gravity.CENTER);
        b.setPadding((int) dp(4), (int) dp(9), (int) dp(4), (int) dp(9));
        b.setBackground(bg(0xffedf3fa, 0xffd5e2f0));
        b.setOnClickListener(l);
        // Zero width with weight 1 makes the buttons in a row share its width equally.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins((int) dp(3), 0, (int) dp(3), 0);
        b.setLayoutParams(lp);
        b.setClickable(true);
        return b;
    }

    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xffffffff);

        view = new Scene3DView(this);
        // The 3D view fills the root, and the top and bottom panels are laid over it.
        root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // 顶部
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setBackground(bg(0xf2ffffff, 0xffe3e6ea));
        top.setPadding((int) dp(12), (int) dp(9), (int) dp(12), (int) dp(9));

        tvTitle = new TextView(this);
        tvTitle.setText("网优3D · 立体场强回放");
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        tvTitle.setTextColor(0xff1f2328);
        tvTitle.setTypeface(null, Typeface.BOLD);

        tvInfo = new TextView(this);
        tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        tvInfo.setTextColor(0xff5f6368);
        tvInfo.setPadding(0, (int) dp(3), 0, 0);
        tvInfo.setText("点右下角「选择文件」，导入网优大师导出的 CSV");

        tvHud = new TextView(this);
        tvHud.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        tvHud.setTextColor(0xff185fa5);
        tvHud.setPadding(0, (int) dp(2), 0, 0);
        tvHud.setText("");

        top.addView(tvTitle);
        top.addView(tvInfo);
        top.addView(tvHud);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        tp.setMargins((int) dp(10), (int) dp(10), (int) dp(10), 0);
        root.addView(top, tp);

        // 底部条
        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setBackground(bg(0xf2ffffff, 0xffe3e6ea));
        bottom.setPadding((int) dp(8), (int) dp(6), (int) dp(8), (int) dp(9));

        seek = new SeekBar(this);
        // 1000 steps across the segment. It starts at the end to match curT = tEnd.
        seek.setMax(1000);
        seek.setProgress(1000);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean f) {
                // Only user drags move the time. applyTime sets the progress itself, and without
                // this check that would feed back into curT. Example: p=250, tStart=100, tEnd=300
                // gives curT=150.
                if (!f) return;
                curT = tStart + (tEnd - tStart) * p / 1000f;
                applyTime();
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
                // Grabbing the bar stops playback, so the tick does not fight the drag.
                setPlaying(false);
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
            }
        });

        LinearLayout r1 = new LinearLayout(this);
        r1.setOrientation(LinearLayout.HORIZONTAL);
        r1.setPadding(0, (int) dp(2), 0, 0);
        btnPlay = button("▶ 播放", new View.OnClickListener() {
            public void onClick(View v) {
                togglePlay();
            }
        });
        btnSpeed = button("4x", new View.OnClickListener() {
            public void onClick(View v) {
                cycleSpeed();
            }
        });
        btnAuto = button("自动分段", new View.OnClickListener() {
            public void onClick(View v) {
                doAuto();
            }
        });
        btnManual = button("手动时间", new View.OnClickListener() {
            public void onClick(View v) {
                showManual();
            }
        });
        r1.addView(btnPlay);
        r1.addView(btnSpeed);
        r1.addView(btnAuto);
        r1.addView(btnManual);

        LinearLayout r2 = new LinearLayout(this);
        r2.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams r2lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        r2lp.setMargins(0, (int) dp(6), 0, 0);
        r2.setLayoutParams(r2lp);
        TextView b1 = button("选择文件", new View.OnClickListener() {
            public void onClick(View v) {
                pickFile();
            }
        });
        // A long press loads the sample file, the same as the sample button.
        b1.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                loadSample();
                return true;
            }
        });
        r2.addView(b1);
        btnView = button("视图:点云", new View.OnClickListener() {
            public void onClick(View v) {
                toggleView();
            }
        });
        r2.addView(btnView);
        btnColor = button("着色:场强", new View.OnClickListener() {
            public void onClick(View v) {
                toggleColor();
            }
        });
        r2.addView(btnColor);
        btnPci = button("小区:全部", new View.OnClickListener() {
            public void onClick(View v) {
                cyclePci();
            }
        });
        r2.addView(btnPci);

        LinearLayout r3 = new LinearLayout(this);
        r3.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams r3lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        r3lp.setMargins(0, (int) dp(6), 0, 0);
        r3.setLayoutParams(r3lp);
        TextView bs = button("样本", new View.OnClickListener() {
            public void onClick(View v) {
                loadSample();
            }
        });
        r3.addView(bs);
        btnSlot = button("卡槽:自动", new View.OnClickListener() {
            public void onClick(View v) {
                cycleSlot();
            }
        });
        r3.addView(btnSlot);
        TextView bv = button("视角", new View.OnClickListener() {
            public void onClick(View v) {
                view.resetView();
            }
        });
        r3.addView(bv);

        bottom.addView(seek);
        bottom.addView(r1);
        bottom.addView(r2);
        bottom.addView(r3);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        bp.setMargins((int) dp(10), 0, (int) dp(10), (int) dp(10));
        root.addView(bottom, bp);

        setContentView(root);
    }

    // === 文件 ===
    private void pickFile() {
        // Offers any type, but the MIME list lets the picker favour CSV-like files.
        Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        it.addCategory(Intent.CATEGORY_OPENABLE);
        it.setType("*/*");
        it.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "text/csv", "text/comma-separated-values", "text/plain",
                "application/octet-stream", "application/vnd.ms-excel"});
        try {
            // The request code must match the one checked in onActivityResult.
            startActivityForResult(it, 1001);
        } catch (Exception e) {
            toast("打不开文件选择器：" + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == 1001 && res == RESULT_OK && data != null && data.getData() != null) {
            lastUri = data.getData();
            try {
                // A failure to keep the permission is ignored; the URI is still stored for reloads
                // while the app runs.
                getContentResolver().takePersistableUriPermission(lastUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {
            }
            String name = lastUri.getLastPathSegment();
            loadFromUri(lastUri, name);
        }
    }

    private void loadSample() {
        try {
            File dir = getExternalFilesDir(null);
            if (dir == null) {
                toast("没有外部存储目录");
                return;
            }
            File f = new File(dir, "sample.csv");
            if (!f.exists()) {
                toast("把 CSV 放到：\n" + dir.getAbsolutePath() + "/sample.csv\n（可用 adb push）");
                return;
            }
            // Unlike loadFromUri, this reads the file on the UI thread.
            parse(CsvLoader.readAll(new FileInputStream(f)), "sample.csv");
        } catch (Exception e) {
            toast("读样本失败：" + e.getMessage());
        }
    }

    private void loadFromUri(final Uri uri, final String name) {
        tvInfo.setText("读取中… " + name);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The read runs off the UI thread, and parse is posted back because it updates
                    // views.
                    byte[] b = CsvLoader.readAll(getContentResolver().openInputStream(uri));
                    runOnUiThread(new Runnable() {
                        public void run() {
                            parse(b, name);
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            tvInfo.setText("读取失败：" + e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    private void parse(byte[] b, String name) {
        // The chosen slot is passed in, so changing it takes effect only through a new parse.
        data = CsvLoader.load(b, name, prefSlot);
        // Fewer than two points cannot form a segment, so the earlier segment stays on screen
        // while data already holds the failed result.
        if (data.pts.size() < 2) {
            tvInfo.setText("解析失败：" + data.warn);
            toast("解析失败：" + data.warn);
            return;
        }
        // A new file always starts with automatic segmentation and drops any manual range.
        segManual = false;
        doAuto();
    }

    private void refreshInfo() {
        if (data == null) return;
        StringBuilder sb = new StringBuilder();
        sb.append(data.file).append("  ·  ").append(data.pts.size()).append(" 点");
        // Merge count and slot appear only when positive.
        if (data.merged > 0) sb.append("  ·  合并双卡 ").append(data.merged);
        if (data.slotUsed > 0) sb.append("  ·  卡槽").append(data.slotUsed);
        sb.append("\n高度 ").append(String.format(Locale.US, "%.0f", data.minAlt)).append(" ~ ")
                .append(String.format(Locale.US, "%.0f", data.maxAlt)).append(" m  ·  PCI ");
        for (int i = 0; i < data.pciList.length; i++) {
            if (i > 0) sb.append("/");
            sb.append(data.pciList[i]);
        }
        if (data.warn != null && data.warn.length() > 0) sb.append("\n").append(data.warn);
        tvInfo.setText(sb.toString());
    }

    private void doAuto() {
        if (data == null) {
            toast("先选文件");
            return;
        }
        CsvLoader.SegResult sg = CsvLoader.autoSegment(data.pts, params);
        // When no segment is found it falls back to the whole file, so something is always shown.
        if (!sg.ok()) {
            segS = 0;
            segE = data.pts.size() - 1;
            applySeg();
            refreshInfo();
            tvInfo.append("\n自动分段未命中：" + sg.why + "\n已显示全部数据，可用「手动时间」");
            return;
        }
        segS = sg.s;
        segE = sg.e;
        segManual = false;
        applySeg();
        refreshInfo();
        String a = hms(data.pts.get(sg.s).tMillis);
        String c = hms(data.pts.get(sg.e).tMillis);
        tvInfo.append("\n有效段 " + a + " ~ " + c + "  （" + sg.why + "）");
    }

    private void applySeg() {
        // Does nothing when the range covers fewer than two samples, so all earlier state stays.
        if (segE <= segS) return;
        // The cached lobes, the PCI filter and the view mode all belong to the old segment and are
        // reset here.
        lobes = null;
        lobeBusy = false;
        pciSel = -1;
        viewMode = 0;
        if (btnPci != null) btnPci.setText("小区:全部");
        if (btnView != null) btnView.setText("视图:点云");
        view.setData(data.pts, segS, segE);
        view.setColorBy(colorBy);
        view.setFilterPci(-1);
        tStart = (float) data.pts.get(segS).t;
        tEnd = (float) data.pts.get(segE).t;
        // Starts at the end of the segment with the seek bar full, so the whole track is drawn
        // until play is pressed.
        curT = tEnd;
        seek.setProgress(1000);
        view.setCurrentTime(curT);
        updateHud();
        btnAuto.setText("自动分段");
        setPlaying(false);
    }

    // === 手动时间 ===
    private void showManual() {
        if (data == null) {
            toast("先选文件");
            return;
        }
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding((int) dp(18), (int) dp(6), (int) dp(18), 0);
        final EditText a = new EditText(this);
        a.setInputType(InputType.TYPE_CLASS_DATETIME);
        // Prefills the current segment bounds; Math.max keeps the index valid before any segment
        // is set.
        a.setText(hms(data.pts.get(Math.max(0, segS)).tMillis));
        final EditText b = new EditText(this);
        b.setInputType(InputType.TYPE_CLASS_DATETIME);
        b.setText(hms(data.pts.get(Math.max(0, segE)).tMillis));
        TextView l1 = new TextView(this);
        l1.setText("起始时间");
        l1.setTextColor(0xff5f6368);
        TextView l2 = new TextView(this);
        l2.setText("结束时间");
        l2.setTextColor(0xff5f6368);
        l2.setPadding(0, (int) dp(8), 0, 0);
        wrap.addView(l1);
        wrap.addView(a);
        wrap.addView(l2);
        wrap.addView(b);
        new AlertDialog.Builder(this).setTitle("手动指定有效区间")
                .setMessage("格式 HH:mm:ss，也可以只输 6 位数字 090000")
                .setView(wrap).setPositiveButton("应用", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Both values are epoch milliseconds, or -1 when they cannot be parsed.
                        long t1 = parseUser(a.getText().toString());
                        long t2 = parseUser(b.getText().toString());
                        if (t1 < 0 || t2 < 0) {
                            toast("时间格式不对");
                            return;
                        }
                        CsvLoader.SegResult sg = CsvLoader.manualSegment(data.pts, t1, t2);
                        if (!sg.ok()) {
                            toast(sg.why);
                            return;
                        }
                        segS = sg.s;
                        segE = sg.e;
                        segManual = true;
                        applySeg();
                        refreshInfo();
                        tvInfo.append("\n手动段 " + hms(data.pts.get(sg.s).tMillis) + " ~ "
                                + hms(data.pts.get(sg.e).tMillis));
                    }
                }).setNegativeButton("取消", null).show();
    }

    private long parseUser(String s) {
        s = s.trim();
        if (s.length() == 0) return -1;
        String[] fmts = new String[]{
                "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss"
        };
        // Any '-' or '/' after the first character means a full date; the formats are tried in
        // order and the first that parses wins.
        if (s.indexOf('-') > 0 || s.indexOf('/') > 0) {
            for (String f : fmts) {
                try {
                    return new SimpleDateFormat(f, Locale.US).parse(s).getTime();
                } catch (Exception ignored) {
                }
            }
            return -1;
        }
        // Otherwise the input is colon-separated, six digits as HHmmss or four digits as mmss. For
        // example "090000" becomes 09, 00, 00 and "1530" becomes minute 15, second 30, hour 0.
        String digits = s.replaceAll("[^0-9]", "");
        String[] p;
        if (s.indexOf(':') >= 0) p = s.split(":");
        else if (digits.length() == 6) p = new String[]{digits.substring(0, 2), digits.substring(2, 4), digits.substring(4, 6)};
        else if (digits.length() == 4) p = new String[]{digits.substring(0, 2), digits.substring(2, 4)};
        else return -1;
        try {
            int hh = 0, mm, sec = 0;
            if (p.length == 3) {
                hh = Integer.parseInt(p[0].trim());
                mm = Integer.parseInt(p[1].trim());
                sec = Integer.parseInt(p[2].trim());
            } else if (p.length == 2) {
                mm = Integer.parseInt(p[0].trim());
                sec = Integer.parseInt(p[1].trim());
            } else return -1;
            // Puts the time of day on the calendar date of the first sample, in the default time
            // zone.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(data.pts.get(0).tMillis);
            c.set(Calendar.HOUR_OF_DAY, hh);
            c.set(Calendar.MINUTE, mm);
            c.set(Calendar.SECOND, sec);
            c.set(Calendar.MILLISECOND, 0);
            long r = c.getTimeInMillis();
            // A result more than an hour before the first sample is taken to be on the next day.
            // With a first sample at 23:50, input 00:10 lands 23h40m earlier, so 24 hours are
            // added.
            if (r < data.pts.get(0).tMillis - 3600000L) {
                r += 24L * 3600 * 1000;
            }
            return r;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Uses the default time zone, the same one parseUser uses, so prefilled values read back
     * unchanged.
     */
    private String hms(long ms) {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(ms));
    }

    // === 播放 ===
    private void togglePlay() {
        if (data == null) {
            toast("先选文件");
            return;
        }
        if (playing) setPlaying(false);
        else {
            // Pressing play at the end, within 0.01, rewinds to the start of the segment first.
            if (curT >= tEnd - 0.01f) {
                curT = tStart;
                applyTime();
            }
            setPlaying(true);
        }
    }

    private void setPlaying(boolean on) {
        playing = on;
        if (on) {
            // Starts a new anchor from the current time, so a speed change or seek before this
            // call takes effect cleanly.
            lastTick = SystemClock.uptimeMillis();
            playWall = lastTick;
            playStartT = curT;
            // Removing first makes sure only one tick loop is ever scheduled.
            h.removeCallbacks(tick);
            h.post(tick);
            btnPlay.setText("❚❚ 暂停");
        } else {
            h.removeCallbacks(tick);
            btnPlay.setText("▶ 播放");
        }
    }

    private void cycleSpeed() {
        // Cycles 1, 2, 4, 8, 16 and back to 1, starting from 4. A speed change during playback
        // applies to the whole run since the last start.
        if (speedMul < 2) speedMul = 2;
        else if (speedMul < 4) speedMul = 4;
        else if (speedMul < 8) speedMul = 8;
        else if (speedMul < 16) speedMul = 16;
        else speedMul = 1;
        btnSpeed.setText((int) speedMul + "x");
    }

    private void applyTime() {
        view.setCurrentTime(curT);
        if (tEnd > tStart) {
            // Maps curT onto 0..1000 and clamps it; skipped for a zero-length segment, where it
            // would divide by zero.
            int p = (int) ((curT - tStart) * 1000f / (tEnd - tStart));
            seek.setProgress(Math.max(0, Math.min(1000, p)));
        }
        updateHud();
    }

    private void updateHud() {
        if (data == null || segE < 0) return;
        Sample cur = null;
        // Takes the last sample at or before curT and stops at the first later one, so it relies
        // on t not decreasing within the segment.
        for (int i = segS; i <= segE; i++) {
            if (data.pts.get(i).t <= curT) cur = data.pts.get(i);
            else break;
        }
        // When curT is before the first sample, the HUD shows the first sample.
        if (cur == null) cur = data.pts.get(segS);
        // A NaN RSRP is shown as a dash.
        String rsrp = Double.isNaN(cur.rsrp) ? "—" : String.format(Locale.US, "%.0f", cur.rsrp);
        tvHud.setText(String.format(Locale.US, "%s  高 %.1fm  %s  PCI %s  %.1fm/s",
                hms(cur.tMillis), cur.z, rsrp.equals("—") ? "RSRP —" : "RSRP " + rsrp,
                cur.pci >= 0 ? String.valueOf(cur.pci) : "—", cur.spdMs));
    }

    // === 卡槽 ===
    private void cycleSlot() {
        // Cycles 0, 1, 2.
        prefSlot = (prefSlot + 1) % 3;
        btnSlot.setText(prefSlot == 0 ? "卡槽:自动" : "卡槽:" + prefSlot);
        // The re-parse runs doAuto again, so any manual range is replaced by the automatic one.
        // Data from the sample file has no URI and cannot be reloaded here.
        if (lastUri != null) loadFromUri(lastUri, lastUri.getLastPathSegment());
        else if (data != null) toast("重新选一次文件后生效");
    }

    // === 视图 ===
    private void toggleView() {
        if (data == null) {
            toast("先选文件");
            return;
        }
        if (viewMode == 0) {
            // Builds the lobes if needed, then switches the view once they exist.
            ensureLobes(new Runnable() {
                public void run() {
                    enterLobe();
                }
            });
        } else {
            // Back in the point cloud the current PCI filter is applied again, since the lobe view
            // does not use it.
            viewMode = 0;
            view.setMode(0);
            view.setFilterPci(pciSel);
            btnView.setText("视图:点云");
        }
    }

    private void enterLobe() {
        LobeBuilder.Lobe b = pickLobe();
        // Null only when the lobe list is empty.
        if (b == null) {
            toast("没有可反演的小区");
            return;
        }
        viewMode = 1;
        view.setLobes(lobes);
        view.setShownPci(pciSel);
        btnView.setText("视图:波瓣");
        setPlaying(false);
        refreshInfo();
        tvInfo.append("\n三个扇区各一张波瓣，由实测点反演 · " + b.note);
    }

    private void toggleColor() {
        colorBy = (colorBy + 1) % 2;
        btnColor.setText(colorBy == 0 ? "着色:场强" : "着色:小区");
        view.setColorBy(colorBy);
    }

    private void cyclePci() {
        if (data == null) {
            toast("先选文件");
            return;
        }
        ArrayList<Integer> arr = new ArrayList<Integer>();
        for (int i = 0; i < data.pciList.length; i++) {
            arr.add(data.pciList[i]);
        }
        if (arr.isEmpty()) {
            toast("数据里没有 PCI");
            return;
        }
        // Cycles all cells, then each PCI in list order, then all again; a selection no longer in
        // the list also goes back to all.
        if (pciSel < 0) pciSel = arr.get(0);
        else {
            int k = arr.indexOf(pciSel);
            if (k >= 0 && k < arr.size() - 1) pciSel = arr.get(k + 1);
            else pciSel = -1;
        }
        btnPci.setText(pciSel < 0 ? "小区:全部" : "小区:" + pciSel);
        if (viewMode == 0) {
            view.setFilterPci(pciSel);
            refreshInfo();
            tvInfo.append("\n" + (pciSel < 0 ? "点云显示全部小区" : "只画 PCI " + pciSel + " 的点"));
        } else {
            view.setShownPci(pciSel);
            LobeBuilder.Lobe b = pickLobe();
            if (b != null) {
                refreshInfo();
                tvInfo.append("\n" + (pciSel < 0 ? "三个扇区全画" : "只画 PCI " + pciSel) + " · " + b.note);
            }
        }
    }

    /**
     * Returns the lobe whose PCI is selected, or the first lobe when none is selected or none
     * matches; used only for its note text.
     */
    private LobeBuilder.Lobe pickLobe() {
        if (lobes == null || lobes.isEmpty()) return null;
        if (pciSel < 0) return lobes.get(0);
        for (int i = 0; i < lobes.size(); i++) {
            if (lobes.get(i).pci == pciSel) return lobes.get(i);
        }
        return lobes.get(0);
    }

    /**
     * Runs after at once when lobes are cached, otherwise after a worker-thread build; a second
     * call during a build only shows a toast.
     */
    private void ensureLobes(final Runnable after) {
        if (lobes != null) {
            after.run();
            return;
        }
        if (lobeBusy) {
            toast("正在反演，稍等");
            return;
        }
        if (data == null) return;
        lobeBusy = true;
        final ArrayList<Sample> pts = data.pts;
        // The segment is captured when the build starts, so the worker does not read fields that
        // the UI thread can change.
        final int s = segS, e = segE;
        new Thread(new Runnable() {
            public void run() {
                final ArrayList<LobeBuilder.Lobe> r = LobeBuilder.build(pts, s, e);
                runOnUiThread(new Runnable() {
                    public void run() {
                        lobeBusy = false;
                        // An empty result is cached too, so later taps skip the rebuild and
                        // enterLobe reports that there is nothing to show.
                        lobes = r;
                        if (r.isEmpty()) {
                            toast("没有可反演的小区（每小区至少 8 个点）");
                            return;
                        }
                        after.run();
                    }
                });
            }
        }).start();
    }

    private void toast(String m) {
        Toast.makeText(this, m, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the tick loop, so no callbacks run while the activity is not in front.
        setPlaying(false);
    }
}
