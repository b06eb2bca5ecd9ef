package com.miroren.gate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Remote availability gate. It fetches a JSON config, and when the config disables the launcher it
 * covers the current activity with a full-screen dialog that cannot be cancelled. It also installs
 * a process-wide crash handler.
 */
public final class Gate {
    private Gate() {}

    private static final String CHECK_URL = "https://gate.example/launcher.json";
    private static final String TG_URL = "https://t.me/example_channel";
    private static final String DEFAULT_MESSAGE =
        "Лаунчер временно недоступен.\nИдёт подготовка к релизу RUNE RUSSIA.\nСледите за новостями в Telegram!";

    /**
     * Volatile because the gate-check thread writes these and the main thread reads them.
     */
    private static volatile Activity current;
    // 0 = not checked yet, 1 = launcher open, 2 = launcher blocked
    private static volatile int state = 0;
    private static volatile long lastCheck = 0L;
    // The gate's dialog per activity. Weak keys, so a destroyed activity is not kept.
    private static final Map<Activity, Dialog> dialogs = new WeakHashMap<>();
    private static String blockedMsg = DEFAULT_MESSAGE;

    /**
     * Every failure is swallowed, so a gate problem never breaks app startup.
     */
    public static void check(final Context ctx) {
        try {
            final Context app = ctx.getApplicationContext();
            installCrashGuard(app);
            if (app instanceof Application) {
                ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    // Remembers the newest activity, so a later block has a window to attach to.
                    public void onActivityCreated(Activity a, Bundle b) { current = a; }
                    public void onActivityStarted(Activity a) {}
                    // On each resume a blocked launcher is blocked again, because the dialog may
                    // have gone with the previous activity. The config is also refetched at most
                    // once per 20 s.
                    public void onActivityResumed(Activity a) { current = a; maybeRecheck(); }
                    public void onActivityPaused(Activity a) {}
                    public void onActivityStopped(Activity a) {}
                    public void onActivitySaveInstanceState(Activity a, Bundle b) {}
                    // Cleared only if it is still the same activity, so destroying an older
                    // activity does not drop a newer one.
                    public void onActivityDestroyed(Activity a) { if (current == a) current = null; }
                });
            }
            fetchOnce();
        } catch (Throwable ignored) {}
    }

    private static void maybeRecheck() {
        if (state == 2) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() { tryBlock(0); }
            });
        }
        // 20000 ms throttle. lastCheck is set when a fetch starts, so a fetch still in flight
        // counts as recent.
        if (System.currentTimeMillis() - lastCheck > 20000L) fetchOnce();
    }

    private static void fetchOnce() {
        // Stamped before the thread starts, so quick repeated resumes do not start duplicate
        // fetches.
        lastCheck = System.currentTimeMillis();
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                HttpURLConnection con = null;
                try {
                    con = (HttpURLConnection) new URL(System.getProperty("gate.url", CHECK_URL)).openConnection();
                    con.setConnectTimeout(6000);
                    con.setReadTimeout(6000);
                    con.setUseCaches(false);
                    con.setRequestProperty("User-Agent", "RuneLauncher/2.4.6");
                    // Only moves from "not checked" to "open". An unreachable server therefore
                    // never blocks, and an earlier block survives a failed recheck.
                    if (con.getResponseCode() != 200) { if (state == 0) state = 1; return; }
                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder(4096);
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                        // Caps the body near 64 KiB. The check runs after the append, so the body
                        // can overshoot by one line. Lines are joined without newlines.
                        if (sb.length() > 65536) break;
                    }
                    String body = sb.toString();
                    // The launcher is blocked only when the config says "enabled": false
                    boolean blocked = Pattern.compile("\"enabled\"\\s*:\\s*false").matcher(body).find();
                    if (!blocked) {
                        state = 1;
                        return;
                    }
                    // Takes the first quoted "message". [^"]+ stops at any quote, so an escaped
                    // quote truncates the text. An empty message does not match and falls back to
                    // the default. A literal \n becomes a newline.
                    Matcher mm = Pattern.compile("\"message\"\\s*:\\s*\"([^\"]+)\"").matcher(body);
                    blockedMsg = mm.find() ? mm.group(1).replace("\\n", "\n") : DEFAULT_MESSAGE;
                    // The message is stored before the state. The dialog is built through a
                    // main-thread post because views must be created there.
                    state = 2;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override public void run() { tryBlock(0); }
                    });
                } catch (Throwable ignored) {
                    // Network or parse errors are treated like a non-200 response.
                    if (state == 0) state = 1;
                } finally {
                    if (con != null) con.disconnect();
                }
            }
        });
        t.setName("gate-check");
        // Daemon, so a hung request never keeps the process alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Waits for a live activity: the first try plus up to 6 retries 800 ms apart, about 4.8 s in
     * all. After that it gives up until the next resume.
     */
    private static void tryBlock(final int attempt) {
        Activity a = current;
        if (a != null && !a.isFinishing()) { block(a); return; }
        if (attempt < 6) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override public void run() { tryBlock(attempt + 1); }
            }, 800L);
        }
    }

    private static void block(final Activity act) {
        // The fetch and the resume path can both post tryBlock, so an activity that still shows
        // the gate's dialog gets no second one. Any other activity gets its own.
        Dialog up = dialogs.get(act);
        if (up != null && up.isShowing()) return;
        try {
            if (act.isFinishing() || act.isDestroyed()) return;
            final float d = act.getResources().getDisplayMetrics().density;
            Dialog dlg = new Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialogs.put(act, dlg);
            // Back cannot close the dialog. Only "exit" leaves, and it ends the process.
            dlg.setCancelable(false);

            LinearLayout root = new LinearLayout(act);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(Gravity.CENTER);
            root.setBackgroundColor(0xFF0D0D10);
            // dp to px conversion, for example 30 dp at density 2.0 gives 60 px.
            int pad = (int)(30 * d);
            root.setPadding(pad, pad, pad, pad);

            ImageView logo = new ImageView(act);
            String pkg = act.getPackageName();
            // Looked up by name at runtime with a mipmap fallback. If neither is found, the view
            // stays empty but still takes 110 dp.
            int res = act.getResources().getIdentifier("splash_logo", "drawable", pkg);
            if (res == 0) res = act.getResources().getIdentifier("launcher_icon", "mipmap", pkg);
            if (res != 0) logo.setImageResource(res);
            int logoSize = (int)(110 * d);
            LinearLayout.LayoutParams lpLogo = new LinearLayout.LayoutParams(logoSize, logoSize);
            lpLogo.gravity = Gravity.CENTER_HORIZONTAL;
            lpLogo.bottomMargin = (int)(28 * d);
            root.addView(logo, lpLogo);

            TextView title = new TextView(act);
            title.setText("RUNE RUSSIA");
            title.setTextColor(0xFFF5F5F7);
            title.setTextSize(24);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setLetterSpacing(0.18f);
            title.setGravity(Gravity.CENTER);
            root.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView msg = new TextView(act);
            msg.setText(blockedMsg);
            msg.setTextColor(0xFFB9B9C2);
            msg.setTextSize(15);
            msg.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lpMsg = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpMsg.topMargin = (int)(16 * d);
            root.addView(msg, lpMsg);

            TextView tg = new TextView(act);
            tg.setText("НАШ TELEGRAM");
            tg.setTextColor(0xFFFFFFFF);
            tg.setTextSize(15);
            tg.setTypeface(Typeface.DEFAULT_BOLD);
            tg.setLetterSpacing(0.12f);
            tg.setGravity(Gravity.CENTER);
            int tgp = (int)(16 * d);
            tg.setPadding(0, tgp, 0, tgp);
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(0xFFE83226);
            gd.setCornerRadius(14 * d);
            tg.setBackground(gd);
            tg.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Without an app that handles the link, the tap does nothing.
                    try { act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TG_URL))); }
                    catch (ActivityNotFoundException ignored) {}
                }
            });
            LinearLayout.LayoutParams lpTg = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpTg.topMargin = (int)(38 * d);
            root.addView(tg, lpTg);

            TextView exit = new TextView(act);
            exit.setText("Выйти");
            exit.setTextColor(0xFF5A5A66);
            exit.setTextSize(15);
            exit.setGravity(Gravity.CENTER);
            exit.setPadding(0, (int)(14 * d), 0, (int)(10 * d));
            exit.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { kill(); }
            });
            LinearLayout.LayoutParams lpExit = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpExit.topMargin = (int)(12 * d);
            root.addView(exit, lpExit);

            TextView url = new TextView(act);
            url.setText("t.me/example_channel");
            url.setTextColor(0xFF5A5A66);
            url.setTextSize(12);
            url.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lpUrl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpUrl.topMargin = (int)(26 * d);
            root.addView(url, lpUrl);

            dlg.setContentView(root);
            dlg.show();
        } catch (Throwable ignored) {}
    }

    private static void installCrashGuard(final Context app) {
        try {
            final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
            // Skips installation when the current handler comes from this package, so repeated
            // check calls do not wrap it again.
            if (prev != null && prev.getClass().getName().startsWith("com.miroren.gate")) return;
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override public void uncaughtException(Thread t, Throwable e) {
                    String trace;
                    try {
                        StringWriter sw = new StringWriter();
                        e.printStackTrace(new PrintWriter(sw));
                        trace = "Thread: " + t.getName() + "\n" + sw.toString();
                    } catch (Throwable x) { trace = String.valueOf(e); }
                    // The trace is capped at 5000 characters for both the file and the dialog.
                    if (trace.length() > 5000) trace = trace.substring(0, 5000);
                    writeCrash(app, trace);
                    boolean onMain = true;
                    try { onMain = (t == Looper.getMainLooper().getThread()); } catch (Throwable ignored) {}
                    final Activity act = current;
                    final String show = trace;
                    // A crash on a background thread, with an activity present, shows a dialog on
                    // the main thread and returns without chaining. The process then lives until
                    // the user closes the dialog. A main-thread crash cannot show a dialog, so it
                    // falls through.
                    if (!onMain && act != null) {
                        try {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override public void run() { showCrash(act, show); }
                            });
                            return;
                        } catch (Throwable ignored) {}
                    }
                    try { Thread.sleep(900); } catch (Throwable ignored) {}
                    chainAndKill(prev, t, e);
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * A previous handler, usually the platform default, decides how to terminate. Without one, the
     * process is killed directly.
     */
    private static void chainAndKill(Thread.UncaughtExceptionHandler prev, Thread t, Throwable e) {
        if (prev != null) {
            try { prev.uncaughtException(t, e); } catch (Throwable ignored) {}
        } else {
            kill();
        }
    }

    /**
     * Writes two independent copies, to the app's external files dir and to public Downloads. A
     * failure in one does not stop the other, and each crash overwrites the previous file.
     */
    private static void writeCrash(Context ctx, String trace) {
        byte[] data;
        try { data = trace.getBytes(Charset.forName("UTF-8")); }
        catch (Throwable t) { data = trace.getBytes(); }
        try {
            File dir = ctx.getExternalFilesDir(null);
            if (dir != null) {
                dir.mkdirs();
                try (FileOutputStream fos = new FileOutputStream(new File(dir, "rune_crash.txt"))) {
                    fos.write(data);
                }
            }
        } catch (Throwable ignored) {}
        try {
            File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (dl != null) {
                dl.mkdirs();
                try (FileOutputStream fos2 = new FileOutputStream(new File(dl, "rune_crash.txt"))) {
                    fos2.write(data);
                }
            }
        } catch (Throwable ignored) {}
    }

    private static void showCrash(final Activity act, final String trace) {
        try {
            // If the host activity is finishing, no dialog is shown and the process ends.
            if (act.isFinishing()) { kill(); return; }
            int px = (int)(14 * act.getResources().getDisplayMetrics().density);
            TextView tv = new TextView(act);
            tv.setTextIsSelectable(true);
            tv.setTextSize(12);
            tv.setPadding(px, px, px, px);
            tv.setText("Скинь скриншот в Telegram t.me/example_channel:\n\n" + trace);
            ScrollView sv = new ScrollView(act);
            sv.addView(tv);
            new AlertDialog.Builder(act)
                .setTitle("RUNE RUSSIA: ошибка")
                .setView(sv)
                .setCancelable(false)
                .setPositiveButton("Закрыть", (di, w) -> kill())
                .show();
        } catch (Throwable ignored) {
            kill();
        }
    }

    /**
     * System.exit runs only if killProcess returns.
     */
    static void kill() {
        try { android.os.Process.killProcess(android.os.Process.myPid()); } catch (Throwable ignored) {}
        System.exit(0);
    }
}
