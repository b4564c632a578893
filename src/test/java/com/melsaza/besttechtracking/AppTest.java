/*
 * Base for the app-level Robolectric tests: each test gets a fresh Device, which is shut down
 * afterwards. The helpers act like a user and then call device.settle(), so queued main-thread
 * work and any started activities and services have run before state is read. Map pins are found
 * through the mapview's Map by tag and icon URL.
 */
package com.melsaza.besttechtracking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.longdo.api.Map;
import com.longdo.api.MapGLSurfaceView;
import com.longdo.api.Pin;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Runs the app on a Device against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Device device;

    @Before
    public void startDevice() throws Exception {
        device = new Device();
    }

    @After
    public void stopDevice() {
        device.shutDown();
    }

    /** A start with the stand-in server's user logged in, until vehicles and warnings are in. */
    protected MainActivity openMap() {
        device.storeLogin("demo", "dispatcher", "token-demo-1");
        device.launch();
        final MainActivity main = device.top(MainActivity.class);
        // The map counts as ready once the warnings are loaded and at least one vehicle pin is
        // drawn.
        device.waitFor(() -> VehicleDatas.notifications != null && !vehiclePins(main).isEmpty());
        return main;
    }

    /** Reads the map view saved in the app's database into VehicleDatas. */
    protected void loadSavedMapView() {
        // Cleared first so that a value read afterwards must come from the database.
        VehicleDatas.zoom = -1;
        BtDataSource db = new BtDataSource(device.app);
        db.open();
        db.loadCache();
        db.close();
    }

    protected static Map map(MainActivity main) {
        return ((MapGLSurfaceView) main.findViewById(R.id.mapview)).getMap();
    }

    protected static List<Pin> pins(MainActivity main, String tag) {
        List<Pin> found = new ArrayList<Pin>();
        for (Pin pin : map(main).getPins()) if (tag.equals(pin.getTag())) found.add(pin);
        return found;
    }

    /** The pins drawn from a server image, vehicles and signs. */
    protected static List<Pin> vehiclePins(MainActivity main) {
        List<Pin> found = new ArrayList<Pin>();
        // VEHICLE-tagged pins also include others, such as the sign pins counted in MapTest; only
        // icon URLs containing "images/" count here.
        for (Pin pin : pins(main, "VEHICLE")) if (pin.getIconUrl() != null && pin.getIconUrl().contains("images/")) found.add(pin);
        return found;
    }

    protected void tap(Pin pin) {
        // Calls the pin's listener directly, with no overlapping pins, instead of simulating a
        // touch on the GL view.
        pin.getListener().onPinClick(pin, new Pin[0]);
        device.settle();
    }

    protected void click(View view) {
        view.performClick();
        device.settle();
    }

    protected void clickRow(ListView list, int position) {
        // The list is not laid out under Robolectric, so its rows must be populated before an item
        // click can be performed.
        shadowOf(list).populateItems();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        device.settle();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
