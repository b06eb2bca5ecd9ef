package com.miroren.gate;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import configserver.ConfigServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GateTest {
    private static final Uri PROVIDER = Uri.parse("content://com.miroren.gate.provider");
    private static final String BLOCKED = "{\"enabled\": false, \"message\": \"Closed for now\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void reset() throws Exception {
        // One sandbox serves the whole fork, so Gate's statics outlive each test.
        field("state").setInt(null, 0);
        field("current").set(null, null);
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    // The provider, created from the manifest, starts the gate against stubs/launcher.json.
    // This is also the README's start: the block screen shows on a plain activity.
    @Test
    public void startsFromManifestAndBlocksTheHostScreen() throws Exception {
        serve(Paths.get("stubs/launcher.json"), "/launcher.json");
        ContentResolver resolver = app.getContentResolver();
        assertNull(resolver.query(PROVIDER, null, null, null, null));
        assertNull(resolver.getType(PROVIDER));
        assertNull(resolver.insert(PROVIDER, new ContentValues()));
        assertEquals(0, resolver.delete(PROVIDER, null, null));
        assertEquals(0, resolver.update(PROVIDER, new ContentValues(), null, null));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith("com.miroren.gate"));
        awaitFetch();

        Activity host = resume();
        assertNotNull(text(dialogOf(host),
            "Stand-in config: the launcher is closed.\nThis text comes from stubs/launcher.json."));
    }

    // The first message is shown, with a literal \n as a new line.
    @Test
    public void disabledConfigBlocksWithItsFirstMessage() throws Exception {
        start("{\"enabled\" :false, \"message\": \"Line one\\nline two\", \"message\": \"second\"}");
        assertNotNull(text(dialogOf(resume()), "Line one\nline two"));
    }

    @Test
    public void otherBodiesAndFailedFetchesNeverBlock() throws Exception {
        start("{\"enabled\": true, \"message\": \"Closed for now\"}");
        serve(config(BLOCKED), "/missing");
        Gate.check(app);
        awaitFetch();
        pointAtClosedPort();
        Gate.check(app);
        awaitFetch();
        resume();
        assertEquals(List.of(), ShadowDialog.getShownDialogs());
    }

    @Test
    public void blockSurvivesAFailedRecheck() throws Exception {
        start(BLOCKED);
        pointAtClosedPort();
        Gate.check(app);
        awaitFetch();
        assertNotNull(text(dialogOf(resume()), "Closed for now"));
    }

    @Test
    public void emptyMessageGivesTheDefaultText() throws Exception {
        start("{\"enabled\": false, \"message\": \"\"}");
        assertNotNull(text(dialogOf(resume()), (String) field("DEFAULT_MESSAGE").get(null)));
    }

    // The screen waits for a live activity and holds every part; Back and a second block
    // change nothing; the Telegram button opens the channel and exit ends the process.
    @Test
    public void blockScreenHoldsEveryPartAndOnlyExitLeaves() throws Exception {
        start(BLOCKED);
        Activity act = Robolectric.buildActivity(Activity.class).create().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(800));
        Dialog dlg = dialogOf(act);
        dlg.onBackPressed();
        assertTrue(dlg.isShowing());
        assertNotNull(find(dlg, v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null));
        for (String s : new String[] {"RUNE RUSSIA", "Closed for now", "t.me/example_channel"}) {
            assertNotNull(s, text(dlg, s));
        }
        Gate.check(app);
        awaitFetch();
        assertSame(dlg, dialogOf(act));

        text(dlg, "НАШ TELEGRAM").performClick();
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://t.me/example_channel"), view.getData());
        assertExits(() -> text(dlg, "Выйти").performClick());
    }

    // A resumed activity is blocked again, also after the one holding the dialog is gone,
    // and an activity that still shows its dialog gets no second one.
    @Test
    public void resumedActivityIsBlockedAgainAfterTheDialogsActivityGoes() throws Exception {
        start(BLOCKED);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(getMainLooper()).idle();
        Dialog held = dialogOf(first.get());
        first.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertSame(held, dialogOf(first.get()));

        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        first.pause().stop().destroy();
        shadowOf(getMainLooper()).idle();
        assertNotNull(text(dialogOf(next), "Closed for now"));
    }

    // A background crash writes both files, shows the trace, and closing ends the process.
    @Test
    public void backgroundCrashShowsAndWritesTheTrace() throws Exception {
        start("{\"enabled\": true}");
        Thread.UncaughtExceptionHandler guard = Thread.getDefaultUncaughtExceptionHandler();
        Gate.check(app);
        awaitFetch();
        assertSame(guard, Thread.getDefaultUncaughtExceptionHandler());
        resume();

        Thread worker = new Thread(() -> { throw new IllegalStateException("boom" + "!".repeat(6000)); }, "worker");
        worker.start();
        worker.join();
        shadowOf(getMainLooper()).idle();
        String trace = Files.readString(new File(app.getExternalFilesDir(null), "rune_crash.txt").toPath());
        assertTrue(trace.startsWith("Thread: worker\njava.lang.IllegalStateException: boom!"));
        assertEquals(5000, trace.length());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals(trace, Files.readString(new File(downloads, "rune_crash.txt").toPath()));

        AlertDialog crash = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(find(crash, v -> v instanceof TextView && ((TextView) v).getText().toString().endsWith(trace)));
        assertExits(() -> {
            crash.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
        });
    }

    @Test
    public void mainThreadCrashHandsOnToThePreviousHandler() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // A proxy's class lies outside com.miroren.gate, so the guard wraps it as a host's handler.
        Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {Thread.UncaughtExceptionHandler.class},
            (proxy, method, args) -> handedOn.add((Throwable) args[1])));
        try {
            start("{\"enabled\": true}");
            resume();
            Throwable boom = new IllegalStateException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertEquals(List.of(boom), handedOn);
            assertEquals(List.of(), ShadowDialog.getShownDialogs());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** Serves body as the config, then starts the gate as the host does: the provider from the manifest. */
    private void start(String body) throws Exception {
        serve(config(body), "/launcher.json");
        assertNull(app.getContentResolver().query(PROVIDER, null, null, null, null));
        awaitFetch();
    }

    private static Path config(String body) throws Exception {
        Path file = Files.createTempFile("launcher", ".json");
        Files.write(file, body.getBytes(UTF_8));
        return file;
    }

    private void serve(Path config, String path) throws Exception {
        if (server != null) server.stop(0);
        server = ConfigServer.start(config, 0);
        System.setProperty("gate.url", "http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    private static void pointAtClosedPort() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("gate.url", "http://127.0.0.1:" + closed.getLocalPort() + "/launcher.json");
        }
    }

    /** Waits for the running config fetches, then runs what they posted to the main thread. */
    private static void awaitFetch() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("gate-check")) t.join(15000);
        }
        shadowOf(getMainLooper()).idle();
    }

    private static Activity resume() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return act;
    }

    /** The one dialog that shows on act; a themed dialog's context wraps its activity. */
    private static Dialog dialogOf(Activity act) {
        List<Dialog> shown = ShadowDialog.getShownDialogs().stream()
            .filter(d -> ((ContextWrapper) d.getContext()).getBaseContext() == act && d.isShowing())
            .collect(Collectors.toList());
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    private static TextView text(Dialog dlg, String s) {
        return (TextView) find(dlg, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(s));
    }

    private static View find(Dialog dlg, Predicate<View> match) {
        ArrayDeque<View> views = new ArrayDeque<>(List.of(dlg.getWindow().getDecorView()));
        while (!views.isEmpty()) {
            View v = views.pop();
            if (match.test(v)) return v;
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views.push(((ViewGroup) v).getChildAt(i));
            }
        }
        return null;
    }

    /** ShadowProcess.killProcess only records, so a SecurityManager stops the System.exit after it. */
    private static void assertExits(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            action.run();
            fail("the process did not end");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(before);
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f = Gate.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
