/*
 * Opens the vehicle info screen from the map and checks what it shows and what its buttons do:
 * fields and status colors, the image fetched from the server, stop and cancel-stop commands,
 * phone calls and the history shortcut. Each test starts from openMap in the AppTest harness.
 * openInfo picks a vehicle by index, finds its pin, taps it and presses the info button.
 */
package com.melsaza.besttechtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.longdo.api.Pin;

import org.junit.Test;

public class VehicleInfoTest extends AppTest {

    /**
     * The pin is matched by exact longitude against the vehicle's lng in VehicleDatas. If no pin
     * matches, pin stays null and tap receives null.
     */
    private VehicleInfoActivity openInfo(int vehicle) {
        MainActivity main = openMap();
        Pin pin = null;
        for (Pin p : vehiclePins(main)) if (p.getLocation().getLon() == VehicleDatas.vehicles.optJSONObject(vehicle).optDouble("lng")) pin = p;
        tap(pin);
        click(main.findViewById(R.id.btnVehicleInfo));
        return device.top(VehicleInfoActivity.class);
    }

    private void confirm() {
        click(latestDialog().findViewById(R.id.button_ok));
    }

    @Test
    public void infoFromThePopupShowsAllFieldsAndTheServersImage() {
        MainActivity main = openMap();
        tap(vehiclePins(main).get(0));
        Pin popup = null;
        // Among the VEHICLE pins, the one with a vertical offset of 145 is taken as the popup
        // opened by the first tap; tapping it opens the info screen directly.
        for (Pin p : pins(main, "VEHICLE")) if (p.getOffset().y == 145) popup = p;
        tap(popup);
        VehicleInfoActivity info = device.top(VehicleInfoActivity.class);
        assertEquals("TRK-1001", ((TextView) info.findViewById(R.id.regist_no)).getText().toString());
        assertEquals("Isuzu FRR", ((TextView) info.findViewById(R.id.vehicle_model)).getText().toString());
        assertEquals("Last update 17/12/2569 08:30", ((TextView) info.findViewById(R.id.last_time)).getText().toString());
        // This online vehicle's status is a green background, while the offline test checks red
        // text color instead.
        assertEquals(Color.parseColor("#04B404"), ((ColorDrawable) info.findViewById(R.id.status).getBackground()).getColor());
        assertEquals(View.VISIBLE, info.findViewById(R.id.v_sign).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.descriptionBox).getVisibility());
        ImageView image = info.findViewById(R.id.vehicle_image);
        // The image arrives after the screen opens, so the test waits until the drawable is a
        // bitmap 64 pixels wide, the size of the server's image.
        device.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 64);

        // The home menu item returns to the map.
        shadowOf(info).clickMenuItem(android.R.id.home);
        device.settle();
        assertTrue(device.top() instanceof MainActivity);
    }

    @Test
    public void offlineVehicleShowsRedStatusAndNoPlace() {
        // Vehicle 2 is offline: its status text is red, the address falls back to unknown place,
        // and v_sign is hidden.
        VehicleInfoActivity info = openInfo(2);
        assertEquals(Color.RED, ((TextView) info.findViewById(R.id.status)).getCurrentTextColor());
        assertEquals("unknown place", ((TextView) info.findViewById(R.id.address)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.v_sign).getVisibility());
        info.onBackPressed();
        device.settle();
        assertTrue(device.top() instanceof MainActivity);
    }

    @Test
    public void stopAndCancelStopReachTheServer() throws Exception {
        VehicleInfoActivity info = openInfo(0);
        click(info.findViewById(R.id.btnStopVehicle));
        // confirm presses OK on the latest dialog, which each command button opens before anything
        // is sent.
        confirm();
        device.waitFor(() -> "Command complete".equals(toast()));
        // The server sees vcommand STOP with the vehicle's id 101.
        assertEquals("STOP", device.server.lastRequest.get("Notification_sendSMSCommand").get("vcommand"));
        assertEquals("101", device.server.lastRequest.get("Notification_sendSMSCommand").get("id"));

        // Removing vehicle 0 from the server data means the cancel request is still sent but
        // answered with an unknown-vehicle toast.
        device.server.data.getJSONArray("vehicles").remove(0);
        click(info.findViewById(R.id.btnStopVehicleCancel));
        confirm();
        device.waitFor(() -> "Unknown vehicle".equals(toast()));
        assertEquals("CANCEL_STOP", device.server.lastRequest.get("Notification_sendSMSCommand").get("vcommand"));
    }

    @Test
    public void callDialsTheDriversDigits() {
        VehicleInfoActivity info = openInfo(0);
        click(info.findViewById(R.id.btnCall));
        // The call leaves the app as an ACTION_CALL intent recorded in outsideIntents, with a tel:
        // URI made of the driver's number.
        Intent call = device.outsideIntents.get(0);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0812345678", call.getDataString());
    }

    @Test
    public void callWithoutPhoneAlerts() {
        // Vehicle 1 has no phone, so only a toast appears and no intent leaves the app.
        VehicleInfoActivity info = openInfo(1);
        click(info.findViewById(R.id.btnCall));
        assertEquals("No phone number for this driver", toast());
        assertTrue(device.outsideIntents.isEmpty());
    }

    @Test
    public void historyButtonOpensTheRangeDialogOnTheMap() {
        VehicleInfoActivity info = openInfo(0);
        // History closes the info screen and opens the range dialog on the map, identified here by
        // its popup view.
        click(info.findViewById(R.id.btnHistory));
        assertTrue(device.top() instanceof MainActivity);
        assertTrue(latestDialog().findViewById(R.id.popup) != null);
    }
}
