/*
 * Gives every app test one BackendServer, started in-process on a free port for the whole test
 * class, and points the app at it through the "read1.server" system property. The helpers that
 * redirect the app's calls to a one-off HttpServer or to an unknown path change that property and
 * always set it back in a finally block. Tests drive the screens through Robolectric. launch
 * builds and sets up an activity, and waitFor pumps the main looper until a condition holds.
 * logIn, startedFrom, open, click, dialog and fingerPull do what a user does and read back what
 * the app did.
 */
package com.cyrano.read1;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** Base of the app's tests: the back-end stand-in runs in-process and the app is pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Shared by every test of the class: set before the first test and stopped after the last, so
     * a test must not stop it itself.
     */
    protected static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so the address is only known afterwards, from
        // getBaseUrl.
        server = BackendServer.start(0);
        // The app reads its server address from this property; every helper below that changes it
        // sets it back to this base URL.
        System.setProperty("read1.server", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Cleared so that a later test class never points at a stopped server.
        System.clearProperty("read1.server");
    }

    /** MediaPlayer is the device's decoder: the host tells it that every source is a playable three-second clip. */
    @Before
    public void registerMedia() {
        // The second MediaInfo argument, 0, is the preparation delay, so prepare completes at once
        // and every clip lasts 3000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        new com.cyrano.zyyd_new.utils.PersonSharedPreferences(RuntimeEnvironment.getApplication()); // PersonUtil's static context: this test's app, not an earlier test's
    }

    /** Runs the main looper until the condition holds (answers of the stand-in arrive there), at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is wall time, because answers come from server threads that the looper's
        // clock does not drive.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Delivers everything already posted to the main thread, such as response callbacks,
            // before the condition is checked.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that holds at the deadline still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // Gives the server and network threads real time to answer and post their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs an action while the app's calls go to a server of its own that answers each with {@code body}, then back to the stand-in. */
    protected static void whileAnswering(String body, Runnable action) {
        whileAnswering(exchange -> {
            byte[] bytes = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            // The length is the byte count, not the character count, because non-ASCII text takes
            // several bytes per character in UTF-8.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        }, action);
    }

    /** Runs an action while the app's calls go to a server of its own whose handler answers each call, each on a thread of its own, then back to the stand-in. */
    protected static void whileAnswering(com.sun.net.httpserver.HttpHandler handler, Runnable action) {
        com.sun.net.httpserver.HttpServer other;
        try {
            // Bound to loopback on port 0, so any free port is used; a backlog of 0 means the
            // system default.
            other = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        // A cached pool lets a handler that blocks leave the app's other requests answered.
        other.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        // The root context matches every request path.
        other.createContext("/", handler);
        other.start();
        // Built from the bound port, since the port was only chosen at bind time.
        System.setProperty("read1.server", "http://127.0.0.1:" + other.getAddress().getPort());
        try {
            action.run();
        } finally {
            // Restored before stopping, so the property never names a stopped server; stop(0) does
            // not wait for exchanges in progress.
            System.setProperty("read1.server", server.getBaseUrl());
            other.stop(0);
        }
    }

    /** Runs an action while every call of the app fails (the stand-in knows no path under /unreachable), then back to the stand-in. */
    protected static void whileUnreachable(Runnable action) {
        // Every request of the app now goes under an extra path prefix; the base URL comes back in
        // finally, even when the action throws.
        System.setProperty("read1.server", server.getBaseUrl() + "/unreachable");
        try {
            action.run();
        } finally {
            System.setProperty("read1.server", server.getBaseUrl());
        }
    }

    /** Runs an action that must end the app with System.exit, refusing the exit so the test run goes on; returns its status. */
    protected static int exitStatusOf(Runnable action) {
        // Kept so that the finally block can reinstall it whatever happens.
        SecurityManager previous = System.getSecurityManager();
        // A one-element array lets the anonymous class write the code; it stays -1 unless
        // checkExit runs.
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            // Allows every other permission, so only the exit itself is refused.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing unwinds out of System.exit, through the action, to the catch below,
                // with the code already recorded.
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
            // Reached only when the action returns normally; an AssertionError is not a
            // SecurityException, so it propagates.
            throw new AssertionError("System.exit was not called");
        } catch (SecurityException expected) {
            // Any SecurityException from the action lands here too; the status is -1 then, unless
            // checkExit ran.
            return status[0];
        } finally {
            System.setSecurityManager(previous);
        }
    }

    /**
     * A null intent builds the activity with its default Intent; setup runs create, start, resume
     * and makes it visible.
     */
    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** Logs in through the app's LoginActivity, as a person types it; returns once the stand-in has accepted it. */
    protected static void logIn(String phone, String password) {
        // A null intent gives LoginActivity its default Intent.
        logIn(null, phone, password);
    }

    /** {@link #logIn(String, String)} on the login screen that the app's own Intent opens (null: none given). */
    protected static void logIn(Intent intent, String phone, String password) {
        com.cyrano.zyyd_new.person.activity.LoginActivity login =
                launch(com.cyrano.zyyd_new.person.activity.LoginActivity.class, intent);
        ((TextView) login.findViewById(R.id.edit_account)).setText(phone);
        ((TextView) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // The screen finishes only once the login is accepted; a refused login leaves it open, and
        // waitFor then fails after ten seconds.
        waitFor(login::isFinishing);
    }

    /** The Intent the app has started from {@code from} (waits for it), checked to be for {@code type}. */
    protected static Intent startedFrom(Activity from, Class<?> type) {
        // peek waits without consuming; getNextStartedActivity then removes the intent, so a later
        // call sees a later start.
        waitFor(() -> org.robolectric.Shadows.shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity();
        // Compares the class names of the component, so the intent must name its target
        // explicitly.
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens, with the app's own Intent, the screen the app has started from {@code from}. */
    protected static <T extends Activity> T open(Activity from, Class<T> type) {
        // Launches with the app's own intent, so its extras reach the new screen as the app set
        // them.
        return launch(type, startedFrom(from, type));
    }

    protected static String text(View root, int id) {
        // findViewById returns null for an id that is absent, so a missing view throws
        // NullPointerException here.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        // Searches the whole window, from the decor view down.
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Clicks the view {@code id} of an activity or of a view. */
    protected static void click(Object root, int id) {
        (root instanceof Activity ? ((Activity) root).getWindow().getDecorView() : (View) root).findViewById(id).performClick();
    }

    /** The message of the latest alert dialog (waits for one). */
    protected static String dialog() {
        // Any alert dialog counts, including one shown earlier in the same test.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The message of the latest dialog, which must be showing; it is then dismissed. */
    protected static String dialogMessage() {
        // Unlike dialog(), this does not wait; the cast fails if the latest dialog is not an
        // AlertDialog.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        org.junit.Assert.assertTrue(dialog.isShowing());
        // Dismissed before the message is read; the shadow still holds the message.
        dialog.dismiss();
        return org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
    }

    /** What a view draws for its state: an image's picture, or a checkbox's box. */
    protected static android.graphics.drawable.Drawable drawn(View view) {
        // getCurrent picks the state's drawable out of a state list, so a test can compare it
        // before and after a change with assertNotSame; other view types throw ClassCastException.
        return (view instanceof android.widget.ImageView ? ((android.widget.ImageView) view).getDrawable()
                : ((android.widget.CompoundButton) view).getButtonDrawable()).getCurrent();
    }

    /** Opens the player from a screen's mini player. */
    protected static com.cyrano.zyyd_new.listen.activity.PlayerActivity openPlayer(Activity screen) {
        // The click only records the start of the player, so open then launches it with the
        // recorded intent.
        click(screen, R.id.bottom_ui);
        return open(screen, com.cyrano.zyyd_new.listen.activity.PlayerActivity.class);
    }

    /** A finger pull on a pull-to-refresh view: down at its top, or up after scrolling its list to the end. */
    protected static void fingerPull(com.handmark.pulltorefresh.library.PullToRefreshBase<?> view, boolean up) {
        View inner = view.getRefreshableView();
        if (up && inner instanceof android.widget.AbsListView) {
            android.widget.AbsListView list = (android.widget.AbsListView) inner;
            // At most 50 half-height scrolls, ending as soon as the last item is visible.
            for (int i = 0; i < 50 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
                list.scrollListBy(list.getHeight() / 2);
            }
        }
        if (up && inner instanceof android.widget.ScrollView) { // at once: fullScroll animates once the clock passes 250 ms
            // Scrolls to the child's full height; the ScrollView clamps this to its largest
            // scroll.
            inner.scrollTo(0, ((android.widget.ScrollView) inner).getChildAt(0).getHeight());
        }
        float x = view.getWidth() / 2f;
        // The finger starts 10 px inside the edge it pulls away from.
        float y = up ? view.getHeight() - 10 : 10;
        // The drag covers the full view height: for a height of 800, a pull up starts at y 790 and
        // ends at -10.
        float dy = (up ? -1 : 1) * view.getHeight();
        // Event times come from uptime, the clock that the view's touch handling compares against.
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            // Twenty moves 10 ms apart, each 1/20 further along: for a height of 800, 40 px per
            // step.
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, x, y + dy * i / 20, 0));
        }
        // The release comes at 220 ms, at the full distance, so the pull has passed the library's
        // threshold when it ends.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 220, android.view.MotionEvent.ACTION_UP, x, y + dy, 0));
        // Runs the refresh work that the release posted.
        ShadowLooper.idleMainLooper();
    }
}
