/*
 * Drives whole user flows of the app on a Device: the splash reading device and stored data,
 * push-token registration, login, logout and exit. Each test arranges state in statics or in the
 * app database through BtDataSource, then launches and lets the looper and the server replies
 * settle before asserting. Statics are often cleared just before launch, so an assertion can only
 * pass if the app itself filled them. Network failures come from pointing MyApplication.host at a
 * loopback port the TrackingServer does not use.
 */
package com.melsaza.besttechtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Test;

import java.security.Permission;
import java.time.Duration;
import java.util.Locale;

public class AppFlowTest extends AppTest {

    /**
     * Clears the in-memory username first, so the result is what the database holds and not what
     * the running app kept.
     */
    private static String storedUsername(Context context) {
        MyApplication.username = null;
        BtDataSource db = new BtDataSource(context);
        db.open();
        db.loadSettingData();
        db.close();
        return MyApplication.username;
    }

    @Test
    public void splashReadsDeviceAndStoredSettingsThenOpensMain() {
        // The splash is expected to copy this device id into MyApplication.uuid.
        shadowOf((TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        device.storeLogin("demo", "dispatcher", "token-demo-1");
        VehicleDatas.zoom = 12;
        BtDataSource db = new BtDataSource(device.app);
        db.open();
        db.saveCache();
        db.close();
        // Reset after saving, so the later zoom of 12 can only come from the launch reading the
        // cache back.
        VehicleDatas.zoom = -1;

        device.launch();
        assertEquals("356938035643809", MyApplication.uuid);
        assertEquals("1.0", MyApplication.app_version_name);
        assertTrue(MyApplication.screenWidth > 0);
        assertEquals("dispatcher", MyApplication.username);
        assertEquals(12, VehicleDatas.zoom);
        assertTrue(device.top(MainActivity.class) != null);
    }

    @Test
    public void splashWithoutPhoneStateStillReadsTheLanguage() {
        // With phone-state access denied, the launch must still get as far as reading the
        // language.
        shadowOf((TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        MyApplication.lang = "";
        device.launch();
        assertEquals(Locale.getDefault().getLanguage(), MyApplication.lang);
    }

    @Test
    public void registrationWithPlayServicesSendsThePushToken() {
        // Makes the Play services package appear installed; the token from
        // MyRegistrationIntentService is then expected as android_token_id in the server's last
        // Device_registerBTTSMDevice request.
        device.installPlayServices();
        MainActivity main = openMap();
        device.waitFor(() -> MyApplication.user_data != null);
        assertFalse(MyApplication.gcm_regid.equals(""));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(device.app).getBoolean(MyApplication.PREF_ABLE_TO_GET_TOKEN, false));
        assertEquals(MyApplication.gcm_regid, device.server.lastRequest.get("Device_registerBTTSMDevice").get("android_token_id"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.mapview).getVisibility());
    }

    @Test
    public void registrationNetworkErrorAlertsAndKeepsTheMap() {
        device.storeLogin("demo", "dispatcher", "token-demo-1");
        // Loopback port 1 normally refuses connections, so MyHttpPoster reports a network error,
        // and the app must still show the map.
        MyApplication.host = "http://127.0.0.1:1/";
        device.launch();
        MainActivity main = device.top(MainActivity.class);
        device.waitFor(() -> main.findViewById(R.id.mapview).getVisibility() == View.VISIBLE);
        assertEquals("Connection problem! Please check your internet connection...", toast());
        assertTrue(device.top() instanceof MainActivity);
    }

    @Test
    public void loginSavesCredentialsAndShowsTheMap() {
        // Zoom 15 is set so that the POIs are drawn and the two POI pins can be waited for;
        // MapTest shows that the POIs vanish below that zoom.
        VehicleDatas.zoom = 15;
        device.launch();
        device.waitFor(() -> device.top() instanceof LoginActivity);
        LoginActivity login = (LoginActivity) device.top();
        ((EditText) login.findViewById(R.id.editClient)).setText("demo");
        ((EditText) login.findViewById(R.id.editUsername)).setText("dispatcher");
        ((EditText) login.findViewById(R.id.editPassword)).setText("wrong");
        click(login.findViewById(R.id.button_ok));
        // The OK button being visible again marks the end of the failed attempt, after which its
        // toast can be read.
        device.waitFor(() -> login.findViewById(R.id.button_ok).getVisibility() == View.VISIBLE);
        assertEquals("Wrong client, username or password", toast());

        ((EditText) login.findViewById(R.id.editPassword)).setText("secret");
        click(login.findViewById(R.id.button_ok));
        device.waitFor(() -> device.top() instanceof MainActivity);
        MainActivity main = (MainActivity) device.top();
        assertEquals("dispatcher", storedUsername(device.app));
        device.waitFor(() -> !vehiclePins(main).isEmpty() && pins(main, "POI").size() == 2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.mapview).getVisibility());
        assertEquals(2, MyApplication.custom_datetime_range.length());
    }

    @Test
    public void loginWithoutNetworkAlerts() {
        device.launch();
        device.waitFor(() -> device.top() instanceof LoginActivity);
        // The host is broken only after the login screen is up, so just the login post fails.
        MyApplication.host = "http://127.0.0.1:1/";
        click(device.top().findViewById(R.id.button_ok));
        device.waitFor(() -> "Please connect to internet...".equals(toast()));
    }

    @Test
    public void logoutClearsTheStoredLoginAndCloses() throws Exception {
        MainActivity main = openMap();
        click(main.findViewById(R.id.btnMapToggle));
        // Row 7 of the left menu is the logout entry here, and the server's copy of the user token
        // must be blanked too.
        clickRow(main.findViewById(R.id.rbm_listview), 7);
        device.waitFor(() -> main.isFinishing() || main.isDestroyed());
        assertEquals("", storedUsername(device.app));
        assertEquals("", device.server.data.getJSONObject("user").optString("user_token"));
    }

    @Test
    public void backClosesAPanelThenConfirmsExitSavingTheView() {
        MainActivity main = openMap();
        View total = main.findViewById(R.id.totallayout);
        // The closed-panel margin of the map container, compared again after the panel is opened
        // and closed.
        int mapMargin = ((FrameLayout.LayoutParams) total.getLayoutParams()).leftMargin;
        click(main.findViewById(R.id.btnMapToggle));
        device.pass(Duration.ofSeconds(1));
        assertEquals(0, ((FrameLayout.LayoutParams) total.getLayoutParams()).leftMargin);
        main.onBackPressed();
        device.pass(Duration.ofSeconds(1));
        assertEquals(mapMargin, ((FrameLayout.LayoutParams) total.getLayoutParams()).leftMargin);

        map(main).setZoom(13);
        // This back press opens the exit confirmation and saves the map view, which
        // loadSavedMapView then reads back.
        main.onBackPressed();
        loadSavedMapView();
        assertEquals(13, VehicleDatas.zoom);

        Dialog confirm = latestDialog();
        final int[] exitStatus = {-1};
        SecurityManager before = System.getSecurityManager();
        // Turns System.exit into a recorded status plus a SecurityException, so the JVM running
        // the tests survives; the empty checkPermission keeps every other check from failing.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            click(confirm.findViewById(R.id.button_ok));
        } finally {
            // Restored in finally so that later tests run without the intercepting manager.
            System.setSecurityManager(before);
        }
        assertTrue(MainActivity.isExit);
        assertTrue(main.isFinishing() || main.isDestroyed());
        assertEquals(0, exitStatus[0]);
    }
}
