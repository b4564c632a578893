/*
 * Exercises the map screen end to end on a Device with the server's fixed data: three vehicles,
 * one sign pin, two POIs, two warnings and a four-point track history. Tests open the map through
 * openMap and act through taps, clicks, list rows and simulated GPS locations. They then read
 * pins, lines, layers and view state from the Map or from the statics in VehicleDatas and
 * MainActivity. Vehicle pins are matched to VehicleDatas.vehicles by exact longitude, and calendar
 * range buttons by their text.
 */
package com.melsaza.besttechtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.longdo.api.LongdoLayer;
import com.longdo.api.Map;
import com.longdo.api.Pin;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class MapTest extends AppTest {

    private static List<String> layerNames(Map map) {
        List<String> names = new ArrayList<String>();
        for (LongdoLayer layer : map.getLayers()) names.add(layer.getName());
        return names;
    }

    private static int signPins(MainActivity main) {
        int n = 0;
        // Sign pins share the VEHICLE tag with vehicle pins and differ only by "sign/" in the icon
        // URL.
        for (Pin pin : pins(main, "VEHICLE")) if (pin.getIconUrl() != null && pin.getIconUrl().contains("sign/")) n++;
        return n;
    }

    private Pin vehiclePin(MainActivity main, int index) throws Exception {
        double lng = VehicleDatas.vehicles.getJSONObject(index).getDouble("lng");
        // Exact comparison: the pin must carry the very longitude stored for the vehicle, and with
        // two equal longitudes the first pin found wins.
        for (Pin pin : vehiclePins(main)) if (pin.getLocation().getLon() == lng) return pin;
        throw new AssertionError("no pin for vehicle " + index);
    }

    /** The range buttons of the calendar dialog. */
    private Button rangeButton(String text) {
        ViewGroup popup = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.popup);
        // Every child of the popup is cast to Button, so any other child type fails the cast.
        for (int i = 0; i < popup.getChildCount(); i++) {
            if (((Button) popup.getChildAt(i)).getText().toString().equals(text)) return (Button) popup.getChildAt(i);
        }
        throw new AssertionError("no range " + text);
    }

    private MainActivity openHistoryOfFirstVehicle() throws Exception {
        MainActivity main = openMap();
        tap(vehiclePin(main, 0));
        click(main.findViewById(R.id.btnCalendar));
        click(rangeButton("Today"));
        // The detail text becomes visible once the history reply has been handled.
        device.waitFor(() -> main.findViewById(R.id.textDetail).getVisibility() == View.VISIBLE);
        return main;
    }

    @Test
    public void mapShowsVehiclesPoisAndWarningsAndRefreshes() throws Exception {
        // Set before launch; the map is expected to open at this saved view, as the zoom and
        // longitude assertions check.
        VehicleDatas.zoom = 15;
        VehicleDatas.lat = 13.8;
        VehicleDatas.lng = 100.6;
        MainActivity main = openMap();
        Map map = map(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.mapview).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.preloadBar).getVisibility());
        assertEquals("gray", map.getBase().getName());
        assertEquals(15, map.getZoom());
        assertEquals(100.6, map.getLocation().getLon(), 1e-9);
        assertEquals(3, vehiclePins(main).size());
        assertEquals(1, signPins(main));
        assertEquals(2, pins(main, "POI").size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.notifyPanel).getVisibility());
        assertEquals("2 new warnings", ((TextView) main.findViewById(R.id.notif_count)).getText().toString());

        // below zoom 15 the POIs go
        click(main.findViewById(R.id.btnZoomOut));
        assertEquals(14, map.getZoom());
        assertEquals(0, pins(main, "POI").size());

        // a refresh within 60 s, and the view saved to the database
        device.server.lastRequest.clear();
        // MapLocation takes longitude first, so 100.55 is the longitude later read back from the
        // saved view.
        map.setLocation(new com.longdo.api.type.MapLocation(100.55, 13.75), false);
        // 61 s of looper time passes the refresh interval; the reply itself arrives on a real
        // thread, hence the waitFor.
        device.pass(Duration.ofSeconds(61));
        device.waitFor(() -> device.server.lastRequest.containsKey("Track_getCurrentVehicles"));
        loadSavedMapView();
        assertEquals(14, VehicleDatas.zoom);
        assertEquals(100.55, VehicleDatas.lng, 1e-9);
    }

    @Test
    public void leftMenuSwitchesMapTypeAndMarksCurrent() {
        MainActivity main = openMap();
        click(main.findViewById(R.id.btnMapToggle));
        ListView menu = main.findViewById(R.id.rbm_listview);
        // Row 2 is the traffic entry; it sets mapType to that row position and swaps the overlay
        // layers.
        clickRow(menu, 2);
        device.pass(Duration.ofMillis(600));
        assertEquals(2, MainActivity.mapType);
        assertEquals(List.of("trafficoverlayitic"), layerNames(map(main)));

        click(main.findViewById(R.id.btnMapToggle));
        clickRow(menu, 3);
        device.pass(Duration.ofMillis(600));
        // The satellite row replaces the traffic layer with two layers rather than adding to it.
        assertEquals(List.of("thaichote", "iconstransp"), layerNames(map(main)));
        View satellite = menu.getAdapter().getView(3, null, menu);
        View road = menu.getAdapter().getView(1, null, menu);
        // setBackgroundColor leaves a ColorDrawable, which marks the current row; a row that is
        // not current keeps no background at all.
        assertTrue(satellite.getBackground() instanceof ColorDrawable);
        assertNull(road.getBackground());
        // the mode: current vehicles is marked, history is not; the Map header is not enabled
        assertTrue(menu.getAdapter().getView(4, null, menu).getBackground() instanceof ColorDrawable);
        assertNull(menu.getAdapter().getView(5, null, menu).getBackground());
        // Row 0 is a section that is not clickable; row 7 is the logout entry used in AppFlowTest.
        assertFalse(menu.getAdapter().isEnabled(0));
        assertTrue(menu.getAdapter().isEnabled(7));
    }

    @Test
    public void zoomAndCurrentPosition() throws Exception {
        MainActivity main = openMap();
        Map map = map(main);
        int zoom = map.getZoom();
        click(main.findViewById(R.id.btnZoomIn));
        // Each zoom-in click raises the zoom by exactly one level.
        assertEquals(zoom + 1, map.getZoom());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(13.9);
        here.setLongitude(100.7);
        here.setTime(System.currentTimeMillis());
        // A GPS location at 100.7 with nothing selected: the current-position button centres the
        // map on the device.
        shadowOf((LocationManager) device.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        click(main.findViewById(R.id.btnCurrentPosition));
        assertEquals(100.7, map.getLocation().getLon(), 1e-9);

        tap(vehiclePin(main, 1));
        // With vehicle 1 selected, the same button centres on that vehicle instead of the device.
        click(main.findViewById(R.id.btnCurrentPosition));
        assertEquals(VehicleDatas.vehicles.getJSONObject(1).getDouble("lng"), map.getLocation().getLon(), 1e-9);
    }

    @Test
    public void vehicleListFiltersAndSelects() throws Exception {
        MainActivity main = openMap();
        // The options menu item opens the vehicle list panel, and the pass lets its delayed work
        // run.
        shadowOf(main).clickMenuItem(R.id.action_vehicle);
        device.pass(Duration.ofSeconds(1));
        SearchView search = main.findViewById(R.id.searchVehicle);
        // The query "TRK" leaves two of the three vehicles in the list.
        search.setQuery("TRK", false);
        device.settle();
        ListView list = main.findViewById(R.id.listVehicle);
        assertEquals(2, list.getAdapter().getCount());
        ImageView icon = list.getAdapter().getView(0, null, list).findViewById(R.id.item_icon);
        // Row icons load asynchronously, so the wait ends only when a bitmap scaled to 64 px wide
        // is set.
        device.waitFor(() -> icon.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 64);

        // The close button is a framework view, so its id is looked up by name.
        int closeId = main.getResources().getIdentifier("android:id/search_close_btn", null, null);
        click(search.findViewById(closeId));
        assertEquals("", VehicleDatas.search_text);
        assertEquals(3, list.getAdapter().getCount());

        // Clicking row 2 selects vehicle index 2 and, after 1.2 s of looper time, puts its name in
        // the title.
        clickRow(list, 2);
        device.pass(Duration.ofMillis(1200));
        assertEquals(2, VehicleDatas.selected);
        assertEquals("TRK-3003", main.getTitle().toString());
    }

    @Test
    public void selectingVehicleCentresShowsPopupAndWatchDeselects() throws Exception {
        MainActivity main = openMap();
        tap(vehiclePin(main, 0));
        assertEquals(0, VehicleDatas.selected);
        assertEquals("TRK-1001", main.getTitle().toString());
        // The map is centred on the tapped vehicle's longitude.
        assertEquals(100.5018, map(main).getLocation().getLon(), 1e-9);
        Pin popup = null;
        // The info popup is found as the VEHICLE pin with a y offset of 145; its icon is three
        // quarters of the screen width in integer maths, e.g. 360 px on a 480 px screen.
        for (Pin pin : pins(main, "VEHICLE")) if (pin.getOffset().y == 145) popup = pin;
        assertNotNull(popup);
        assertEquals(MyApplication.screenWidth * 3 / 4, popup.getIcon().getWidth());
        for (int id : new int[] {R.id.btnWatchVehicle, R.id.btnVehicleInfo, R.id.btnCalendar}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }

        // Watch clears the selection: the popup pin is removed, the vehicle buttons hide and the
        // title falls back to one ending in the version.
        click(main.findViewById(R.id.btnWatchVehicle));
        assertEquals(-1, VehicleDatas.selected);
        assertFalse(map(main).getPins().contains(popup));
        assertEquals(View.GONE, main.findViewById(R.id.btnVehicleInfo).getVisibility());
        assertTrue(main.getTitle().toString().endsWith(" V1.0"));
    }

    @Test
    public void trackHistoryDrawsTheTrackAndPlaysItBack() throws Exception {
        MainActivity main = openHistoryOfFirstVehicle();
        Map map = map(main);
        assertEquals("History Today", ((TextView) main.findViewById(R.id.textDetail)).getText().toString());
        assertEquals(4, VehicleDatas.vehicleHistory.length());
        assertEquals(1, map.getLines().size());
        assertEquals(4, map.getLines().get(0).getLocations().length);
        // Two VEHICLE pins carry a y offset of -55, alongside the single drawn line of four
        // points.
        assertEquals(2, pins(main, "VEHICLE").stream().filter(p -> p.getOffset().y == -55).count());
        // fitted to the track
        assertEquals((100.45 + 100.5018) / 2, map.getLocation().getLon(), 1e-9);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnSimulate).getVisibility());

        // playback: play, pause, play on to the end
        click(main.findViewById(R.id.btnSimulate));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnSimulateStop).getVisibility());
        // After 510 ms of playback the button pauses it, and a further second leaves the map at
        // the first track longitude, 100.45.
        device.pass(Duration.ofMillis(510));
        click(main.findViewById(R.id.btnSimulate));
        device.pass(Duration.ofSeconds(1));
        assertEquals(100.45, map.getLocation().getLon(), 1e-9);
        click(main.findViewById(R.id.btnSimulate));
        // Three more seconds run playback to the last point at 100.5018, after which the stop
        // button hides.
        device.pass(Duration.ofSeconds(3));
        assertEquals(100.5018, map.getLocation().getLon(), 1e-9);
        assertEquals(View.GONE, main.findViewById(R.id.btnSimulateStop).getVisibility());

        // back to current vehicles from the left menu
        click(main.findViewById(R.id.btnMapToggle));
        // Row 4 is the current-vehicles mode: the track line and detail text go, and the three
        // vehicle pins return.
        clickRow(main.findViewById(R.id.rbm_listview), 4);
        assertEquals(4, MainActivity.selectedMenu);
        assertEquals(0, map.getLines().size());
        assertEquals(3, vehiclePins(main).size());
        assertEquals(View.GONE, main.findViewById(R.id.textDetail).getVisibility());
    }

    @Test
    public void historyNeedsASelectedVehicle() {
        MainActivity main = openMap();
        click(main.findViewById(R.id.btnMapToggle));
        // Row 5, history, only warns when no vehicle is selected.
        clickRow(main.findViewById(R.id.rbm_listview), 5);
        assertEquals("Please select a vehicle first", toast());
    }

    @Test
    public void specificDateAndTimeRequestsThatWindow() throws Exception {
        MainActivity main = openMap();
        tap(vehiclePin(main, 0));
        click(main.findViewById(R.id.btnCalendar));
        click(rangeButton("Specific date and time"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText date = dialog.findViewById(R.id.startHdate);
        // The date field starts filled with a dd/MM date whose year lies in the 2500s.
        assertTrue(date.getText().toString().matches("\\d\\d/\\d\\d/25\\d\\d"));

        // the date field's picker: Buddhist years, and the chosen date written back
        date.setText("15/12/2569");
        click(dialog.findViewById(R.id.startHdateIcon));
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        android.widget.Spinner years = picker.findViewById(R.id.spinnerYear);
        assertEquals("2569", years.getSelectedItem());
        ((android.widget.Spinner) picker.findViewById(R.id.spinnerDay)).setSelection(13);
        device.settle();
        click(picker.findViewById(R.id.button_ok));
        assertEquals("14/12/2569", date.getText().toString());
        date.setText("15/12/2569");
        click(dialog.findViewById(R.id.startHtimeIcon));
        // The time icon opens the platform TimePickerDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.TimePickerDialog);

        ((EditText) dialog.findViewById(R.id.startHtime)).setText("06:15");
        ((EditText) dialog.findViewById(R.id.endHtime)).setText("07:30");
        // The window 06:15 to 07:30 yields two history points, and the first reads 06:30 from
        // index 11 of text_last_time.
        click(dialog.findViewById(R.id.button_ok));
        device.waitFor(() -> main.findViewById(R.id.textDetail).getVisibility() == View.VISIBLE);
        assertEquals(2, VehicleDatas.vehicleHistory.length());
        assertEquals("06:30", VehicleDatas.vehicleHistory.getJSONObject(0).getString("text_last_time").substring(11));
    }

    @Test
    public void gpsLocationReachesMainActivity() {
        MainActivity main = openMap();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(13.71);
        here.setLongitude(100.52);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) device.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // settle delivers the queued location update before the fields are read.
        device.settle();
        assertEquals(13.71, main.currentLat, 1e-9);
        assertEquals(100.52, main.currentLng, 1e-9);

        MainActivity.gps.error_message = "GPS failed";
        // Calling the GPS callback directly with code 6 shows the tracker's error_message as a
        // toast.
        MainActivity.gps.callback.GPSTrackerCallback(6);
        assertEquals("GPS failed", toast());
    }
}
