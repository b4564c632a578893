/*
 * Keeps a stack of ActivityControllers that mirrors the app's back stack and moves it forward only
 * when told. settle drains the main looper, then starts what the app queued and closes finished
 * activities. pass also advances looper time, and waitFor repeats settle against the wall clock
 * for replies from real network threads. The constructor grants permissions, starts the server,
 * wipes the app's statics and points MyApplication.host at the server, so a Device must exist
 * before launch and be shut down after.
 */
package com.melsaza.besttechtracking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;

import trackingserver.TrackingServer;

/**
 * Plays Android for the app under Robolectric, and no more: install-time permissions of the
 * manifest, the launcher intent, each activity and service the app starts, finished activities
 * closed, and time passing. The app talks to a stand-in server on a loopback port.
 */
public class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    public final TrackingServer server;
    /** Intents for other apps' activities, such as a phone call. */
    public final List<Intent> outsideIntents = new ArrayList<Intent>();
    /**
     * The head is the foreground activity; pushes and pops happen only in start, settle and
     * shutDown.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<ActivityController<? extends Activity>>();

    public Device() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        server = new TrackingServer();
        resetApp();
        // Set only once the server is running, since the URL comes from it.
        MyApplication.host = server.url();
    }

    /** A process start: the app's static state as a fresh process has it. */
    private static void resetApp() {
        // Robolectric runs all tests in one JVM, so without this reset, statics left by an earlier
        // test would leak into this one.
        MyApplication.user_data = null;
        MyApplication.custom_datetime_range = null;
        MyApplication.client = MyApplication.username = MyApplication.user_token = "";
        MyApplication.cmdcode = MyApplication.cmdtype = MyApplication.cmdtitle = MyApplication.cmdmessage = "";
        MyApplication.screen_action = MyApplication.ACTION_NONE;
        MyApplication.gcm_regid = "";
        VehicleDatas.vehicles = VehicleDatas.notifications = VehicleDatas.pois = VehicleDatas.vehicleHistory = null;
        VehicleDatas.lat = VehicleDatas.lng = 0;
        VehicleDatas.zoom = -1;
        VehicleDatas.selected = -1;
        VehicleDatas.search_text = VehicleDatas.search_ntext = "";
        MainActivity.selectedMenu = 4;
        MainActivity.mapType = 1;
        MainActivity.isExit = false;
    }

    /** Saves a login in the app's database, as an earlier login would have. */
    public void storeLogin(String client, String username, String token) {
        MyApplication.client = client;
        MyApplication.username = username;
        MyApplication.user_token = token;
        BtDataSource db = new BtDataSource(app);
        db.open();
        db.saveSettingData();
        db.close();
        // Blanked again so the app can only learn the login by reading the database at launch.
        MyApplication.client = MyApplication.username = MyApplication.user_token = "";
    }

    public void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        // Only a package with this name is registered; no Play services code comes with it.
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    /** Taps the launcher icon and lets the splash time pass. */
    public Activity launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Advances the main looper by five seconds without real waiting.
        pass(Duration.ofSeconds(5));
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    public <T extends Activity> T top(Class<T> type) {
        // Settles first; the cast throws ClassCastException when another activity type is on top.
        settle();
        return type.cast(top());
    }

    private void start(Intent intent) {
        // An intent without an explicit component is recorded as leaving the app, rather than
        // started.
        if (intent.getComponent() == null) {
            outsideIntents.add(intent);
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> below = stack.peek();
            // Android's order: the old activity pauses, setup creates, starts and resumes the new
            // one, then the old one stops.
            if (below != null) below.pause();
            stack.push(Robolectric.buildActivity(type, intent).setup());
            if (below != null) below.stop();
        } catch (ClassNotFoundException ex) {
            throw new AssertionError(ex);
        }
    }

    private void startService(Intent intent) throws Exception {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        if (IntentService.class.isAssignableFrom(type)) {
            // An IntentService handles its intent synchronously here and is destroyed straight
            // after; other services get one onStartCommand with flags 0 and start id 1.
            Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
        } else {
            Robolectric.buildService(type, intent).create().startCommand(0, 1).destroy();
        }
    }

    /** Runs what is due on the main thread, and starts and closes what the app asked for. */
    public void settle() {
        try {
            boolean changed = true;
            // Repeats until a whole pass changes nothing, since each step can post new work or
            // start or finish something; a pass handles at most one activity start, one service
            // and one finish.
            while (changed) {
                shadowOf(Looper.getMainLooper()).idle();
                changed = false;
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null) {
                    start(next);
                    changed = true;
                }
                Intent service = shadowOf(app).getNextStartedService();
                if (service != null) {
                    startService(service);
                    changed = true;
                }
                if (top() != null && top().isFinishing()) {
                    // The finished activity is taken down, and the one below is brought back with
                    // restart and resume.
                    stack.pop().pause().stop().destroy();
                    if (!stack.isEmpty()) stack.peek().restart().resume();
                    changed = true;
                }
            }
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    public void pass(Duration time) {
        // idleFor moves the looper clock forward, running the delayed tasks that fall due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }

    /** Settles until the condition holds, giving server replies up to 10 s to arrive. */
    public void waitFor(Callable<Boolean> condition) {
        // Uses a wall-clock deadline because server replies arrive on real threads that looper
        // time does not advance; between tries the thread sleeps 20 ms.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                settle();
                if (condition.call()) return;
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            // Rethrown as is, so the timeout and any failure from the condition keep their
            // message; other exceptions are wrapped.
            throw e;
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    public void shutDown() {
        while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
        // AppTest calls this after every test; the server stops only after all remaining
        // activities have been destroyed, top first.
        server.stop();
    }
}
