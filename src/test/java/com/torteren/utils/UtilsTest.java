/*
 * Robolectric tests for the com.torteren.utils helpers: HTTP posting against an in-process
 * TrackingServer, asset bitmaps, GPSTracker's choice between fixes, and the display, resource,
 * math, string, sound and vibration helpers. Network replies come back as Handler messages, so
 * reply() starts a post and pumps the main looper until catcher() has stored a copy of the
 * message. The sound test reads SoundUtils' static player by reflection and counts the data
 * sources the shadow player is given.
 */
package com.torteren.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;

import com.melsaza.besttechtracking.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * Robolectric's application for the running test; every helper here is handed it as its
     * Context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the post, then up to 500 times idles the main looper and sleeps 20 ms, so it waits
     * about ten seconds for the reply before giving up and returning null; a null then fails the
     * caller at msg.what.
     */
    private static Message reply(Runnable post, final Message[] got) throws Exception {
        post.run();
        for (int i = 0; i < 500 && got[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return got[0];
    }

    /**
     * The no-argument Handler binds to the test thread's looper, which is the main looper that
     * reply() idles. The message is copied with Message.obtain because the looper recycles the
     * original once handleMessage returns.
     */
    private static Handler catcher(final Message[] got) {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                got[0] = Message.obtain(msg);
            }
        };
    }

    /**
     * Expects what 1 carrying the body for any HTTP answer, even a refusal, and what 2 when no
     * connection can be made.
     */
    @Test
    public void postAnswersWhat1WithTheBodyOrWhat2OnNetworkError() throws Exception {
        // The server loads server-data.json, and the ok answer below holds only if its pass_code,
        // client, username and user_token equal the fields sent here, since TrackingServer.answer
        // checks all four before handling Device_registerBTTSMDevice.
        TrackingServer server = new TrackingServer();
        try {
            final HashMap<String, String> fields = new HashMap<String, String>();
            fields.put("info_code", "Device_registerBTTSMDevice");
            fields.put("pass_code", "YOUR_PASS_CODE");
            fields.put("client", "demo");
            fields.put("username", "dispatcher");
            fields.put("user_token", "token-demo-1");
            // A null value must still be sent: the server records it as an empty string, which the
            // uuid assertion checks.
            fields.put("uuid", null);
            final Message[] got = new Message[1];
            Message msg = reply(() -> new MyHttpUrlConnection(server.url() + "bestgeo_services.php").doPost(fields, catcher(got)), got);
            assertEquals(1, msg.what);
            assertEquals("ok", new JSONObject((String) msg.obj).getString("what"));
            assertEquals("", server.lastRequest.get("Device_registerBTTSMDevice").get("uuid"));

            final ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("info_code", "Device_loginBTTSM"));
            final Message[] refused = new Message[1];
            // With no pass_code the server still answers with HTTP 200, carrying what error and
            // Wrong pass code, and the poster reports that as what 1.
            msg = reply(() -> new MyHttpPoster(server.url()).doPost(pairs, catcher(refused)), refused);
            assertEquals(1, msg.what);
            assertEquals("Wrong pass code", new JSONObject((String) msg.obj).getString("result_text"));
        } finally {
            // Stopped in finally so that a failed assertion does not leave the listener running.
            server.stop();
        }
        final Message[] failed = new Message[1];
        // Port 1 on loopback has no listener here, so the connection fails and the poster reports
        // what 2.
        Message msg = reply(() -> new MyHttpPoster("http://127.0.0.1:1/").doPost(new ArrayList<NameValuePair>(), catcher(failed)), failed);
        assertEquals(2, msg.what);
    }

    @Test
    public void assetsDecodeAndScaleToSize() {
        // The fuel icon is expected to be 32 pixels wide as stored; the four-argument overload
        // scales to exactly 10 by 12, and a missing asset gives null instead of throwing.
        Bitmap icon = AssetUtils.getBitmapFromAsset(app, "poi/fuel.png");
        assertEquals(32, icon.getWidth());
        Bitmap scaled = AssetUtils.getBitmapFromAsset(app, "poi/fuel.png", 10, 12);
        assertEquals(10, scaled.getWidth());
        assertEquals(12, scaled.getHeight());
        assertNull(AssetUtils.getBitmapFromAsset(app, "poi/missing.png", 10, 12));
    }

    /**
     * Builds a bare fix with only its time in ms, accuracy in metres and provider set; its
     * coordinates stay zero.
     */
    private static Location fix(long time, float accuracy, String provider) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    /**
     * Against a current fix at 10000 ms with 10 m accuracy: a fix 1.5 s newer wins even at 50 m,
     * and one 1.5 s older loses even at 1 m; a fix 0.5 s older wins only when it is more accurate
     * (5 m, not 10.7 m); a fix 0.5 s newer wins at 25 m from the same provider but not from
     * another, and loses at 40 m.
     */
    @Test
    public void betterLocationRules() {
        // Granted first, so that GPSTracker is built with fine location allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GPSTracker gps = new GPSTracker(app, event -> { });
        Location current = fix(10000, 10, "gps");
        assertTrue(gps.isBetterLocation(current, null));
        assertTrue(gps.isBetterLocation(fix(11500, 50, "gps"), current));
        assertFalse(gps.isBetterLocation(fix(8500, 1, "gps"), current));
        assertTrue(gps.isBetterLocation(fix(9500, 5, "gps"), current));
        assertFalse(gps.isBetterLocation(fix(9500, 10.7f, "gps"), current));
        assertTrue(gps.isBetterLocation(fix(10500, 25, "gps"), current));
        assertFalse(gps.isBetterLocation(fix(10500, 25, "network"), current));
        assertFalse(gps.isBetterLocation(fix(10500, 40, "gps"), current));
        gps.stopUsingGPS();
    }

    @Test
    public void displayResourceMathStringSoundAndDevice() {
        // UIDisplay.context is static and must be set before showAlert, whose toast is read back
        // below.
        UIDisplay.context = app;
        UIDisplay.showAlert("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        float density = app.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: at density 1, 7 + 0.5 truncates to 7; at density 1.5, 10.5
        // + 0.5 gives 11.
        assertEquals((int) (7 * density + 0.5f), UIDisplay.convertDPToPixels(app, 7));
        assertTrue(UIDisplay.textAsBitmap("TRK-1001", 12, 0xFF000000).getWidth() > 10);
        assertEquals(40, UIDisplay.writeTextOnDrawable(R.drawable.vehicle, "7", 40, 40).getWidth());
        assertTrue(UIDisplay.getStatusBarHeight(app) >= 0);

        assertEquals(R.string.no_phone, MyResource.get(app, "no_phone", "string"));
        // An empty name gives -1 rather than 0, while a resource id of 0 gives an empty string and
        // a dimension of 0.
        assertEquals(-1, MyResource.get(app, "", "string"));
        assertEquals("OK", MyResource.getString(app, R.string.text_ok));
        assertEquals("", MyResource.getString(app, 0));
        assertEquals(0f, MyResource.getDimen(app, 0), 0f);

        // 2.675 is stored as a double just below 2.675, so rounding to two places gives 2.67,
        // while 1.25 is exact and rounds half up to 1.3.
        assertEquals(2.67, MathUtils.round(2.675, 2), 0);
        assertEquals(1.3, MathUtils.round(1.25, 1), 0);
        // left and right take the first and last n characters, and they return the whole string
        // when n exceeds its length.
        assertEquals("ab", StringUtils.left("abcdef", 2));
        assertEquals("ef", StringUtils.right("abcdef", 2));
        assertEquals("", StringUtils.right("abc", 0));
        assertEquals("abc", StringUtils.left("abc", 9));

        // Playing a sound asset that does not exist must not throw.
        SoundUtils.playSound(app, "missing.mp3", 50);
        SoundUtils.stop();

        DeviceUtils.vibrate(app, 15);
        // The shadow vibrator records the duration of the last vibration.
        assertEquals(15, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void soundPlaysAnAssetThenTheNextAfterItCompletes() throws Exception {
        final ArrayList<DataSource> played = new ArrayList<DataSource>();
        // Every data source the shadow player is given is recorded and reported as 500 ms long, so
        // that playback can start and later complete.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        // mp is SoundUtils' private static player. It is read before any play, so the test relies
        // on playSound reusing that same instance.
        Field field = SoundUtils.class.getDeclaredField("mp");
        field.setAccessible(true);
        ShadowMediaPlayer player = shadowOf((MediaPlayer) field.get(null));

        // An image asset can serve as the sound here because the shadow player never decodes the
        // data.
        SoundUtils.playSound(app, "sign/warning.png", 75);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // Of the two assets only the first is set at once, bringing the count to 2. Firing the
        // completion listener then sets and starts the second, making 3.
        SoundUtils.playSound(app, "poi/fuel.png", "poi/office.png");
        assertEquals(2, played.size());
        player.invokeCompletionListener();
        assertEquals(3, played.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }
}
