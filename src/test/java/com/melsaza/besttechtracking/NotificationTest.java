/*
 * Drives the notification list and push-message handling through the shared AppTest harness, whose
 * device object runs activities and whose server object holds the JSON data the app reads and
 * writes. The list test opens the list from a vehicle row and from the map's panel. It then checks
 * unread styling, text filtering, the vehicle selected by a tap and the read flag the server
 * records. The push tests hand the GCM listener service a receive intent, then check the posted
 * notification, its tap target and the vehicle chosen on the next map start.
 */
package com.melsaza.besttechtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class NotificationTest extends AppTest {

    private static Intent push(String message) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender").putExtra("message", message);
    }

    private NotificationManager notifications() {
        return (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Scans the server's notifications array in order and returns the first entry whose ref_id
     * matches, or null when none does.
     */
    private static JSONObject serverNotification(Device device, String refId) throws Exception {
        JSONArray all = device.server.data.getJSONArray("notifications");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("ref_id").equals(refId)) return all.getJSONObject(i);
        return null;
    }

    @Test
    public void listMarksUnreadFiltersAndATapSelectsItsVehicle() throws Exception {
        MainActivity main = openMap();
        shadowOf(main).clickMenuItem(R.id.action_vehicle);
        device.pass(Duration.ofSeconds(1));
        ((SearchView) main.findViewById(R.id.searchVehicle)).setQuery("TRK", false);
        device.settle();
        click(main.findViewById(R.id.btnMapToggle));
        // Clicking row 6 of the filtered vehicle list opens the notification list; the test only
        // checks that it does and then backs out.
        clickRow(main.findViewById(R.id.rbm_listview), 6);
        NotificationActivity list = device.top(NotificationActivity.class);
        list.onBackPressed();
        device.settle();

        click(main.findViewById(R.id.notifyPanel));
        list = device.top(NotificationActivity.class);
        ListView rows = list.findViewById(R.id.listNotification);
        // With no filter all four server notifications are listed. Row 0 is unread and gets the
        // white-blue drawable plus dark red text, while row 2 has no background at all.
        assertEquals(4, rows.getAdapter().getCount());
        View unread = rows.getAdapter().getView(0, null, rows);
        assertEquals(R.drawable.button_white_blue, shadowOf(unread.getBackground()).getCreatedFromResId());
        assertEquals(Color.parseColor("#B40404"), ((TextView) unread.findViewById(R.id.item_text)).getCurrentTextColor());
        assertNull(rows.getAdapter().getView(2, null, rows).getBackground());

        ((EditText) list.findViewById(R.id.searchNotification)).setText("TRK-1001");
        // Filtering by registration number leaves two rows. Tapping the first returns to the map
        // with vehicle 0 selected and its registration as the title.
        assertEquals(2, rows.getAdapter().getCount());
        clickRow(rows, 0);
        assertTrue(device.top() instanceof MainActivity);
        assertEquals(0, VehicleDatas.selected);
        assertEquals("TRK-1001", main.getTitle().toString());
        // Notification 9002 is marked read on the server and is polled with waitFor rather than
        // asserted at once; 9001 must keep N.
        device.waitFor(() -> serverNotification(device, "9002").getString("read1").equals("Y"));
        assertEquals("N", serverNotification(device, "9001").getString("read1"));

        // a warning for a vehicle that the vehicle list's filter hides
        click(main.findViewById(R.id.notifyPanel));
        list = device.top(NotificationActivity.class);
        ((EditText) list.findViewById(R.id.searchNotification)).setText("VAN-2002");
        clickRow(list.findViewById(R.id.listNotification), 0);
        // Selection uses the vehicle's position in the full vehicle array, so index 1 is chosen
        // even though the TRK filter set earlier hides this vehicle from the vehicle list.
        assertEquals(1, VehicleDatas.selected);
        assertEquals("VAN-2002", main.getTitle().toString());
    }

    @Test
    public void pushBecomesANotificationAndAWarningSelectsItsVehicle() {
        // The four fields give title Offline and text TRK-3003 offline. The notification's tap
        // intent goes to the splash screen rather than straight to the map.
        Robolectric.buildService(MyGcmListenerService.class, push("WARNING\u001F103\u001FOffline\u001FTRK-3003 offline")).create().startCommand(0, 1);
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Offline", shadowOf(shown).getContentTitle().toString());
        assertEquals("TRK-3003 offline", shadowOf(shown).getContentText().toString());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), tap.getComponent().getClassName());

        // Opening the map afterwards applies the pushed warning: id 103 resolves to vehicle index
        // 2, and cmdcode is empty afterwards.
        openMap();
        assertEquals(2, VehicleDatas.selected);
        assertEquals("", MyApplication.cmdcode);
    }

    @Test
    public void pushWithFewerThanFourFieldsShowsNothing() {
        // With only three fields the service indexes a fourth field that is missing, throws
        // ArrayIndexOutOfBoundsException, and no notification is posted.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> Robolectric.buildService(MyGcmListenerService.class,
                push("WARNING\u001F103\u001FOffline")).create().startCommand(0, 1));
        assertEquals(0, shadowOf(notifications()).size());
    }
}
