/*
 * Checks rules outside the screen flows: a local database upgrade keeps the stored login and
 * cache, vehicle and notification search filters match exact-case substrings, and the custom date
 * dialog clamps the day to the chosen month. The tests write and read static fields of
 * VehicleDatas and MyApplication directly. Each test therefore sets what it needs, and the search
 * test clears the filters and the notification array when it finishes.
 */
package com.melsaza.besttechtracking;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the old database by hand at the given version: a bt_settings table with one login row
     * and, for version 2 only, the bt_cahce table. It then lets BtDataSource open the file so its
     * upgrade runs. The login must survive, and a cache save followed by a load must round-trip
     * zoom 11 and selection 2. Both fields are reset to -1 in between, so the asserts only pass if
     * loadCache read them back.
     */
    private void upgradeKeepsTheLogin(int version) {
        File path = app.getDatabasePath(MyApplication.local_db);
        // Creates the databases directory first so the raw open below has somewhere to put the
        // file.
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("create table bt_settings(_id integer primary key, client text not null, username text not null, password text not null );");
        old.execSQL("insert into bt_settings values (1, 'demo', 'dispatcher', 'token-demo-1')");
        if (version == 2) old.execSQL("create table bt_cahce(_id integer primary key, zoom integer, lat real, lng real );");
        old.setVersion(version);
        old.close();

        BtDataSource db = new BtDataSource(app);
        db.open();
        db.loadSettingData();
        VehicleDatas.zoom = 11;
        VehicleDatas.selected = 2;
        db.saveCache();
        VehicleDatas.zoom = -1;
        VehicleDatas.selected = -1;
        db.loadCache();
        db.close();
        assertEquals("dispatcher", MyApplication.username);
        assertEquals("token-demo-1", MyApplication.user_token);
        assertEquals(11, VehicleDatas.zoom);
        assertEquals(2, VehicleDatas.selected);
    }

    @Test
    public void upgradeFromVersion1KeepsTheLogin() {
        upgradeKeepsTheLogin(1);
    }

    @Test
    public void upgradeFromVersion2KeepsTheLogin() {
        upgradeKeepsTheLogin(2);
    }

    @Test
    public void searchFiltersAreCaseSensitiveSubstrings() throws Exception {
        // Loads the server data file relative to the working directory, so the counts below follow
        // that file: three vehicles and four notifications.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/trackingserver/server-data.json").toPath()), "UTF-8"));
        VehicleDatas.vehicles = data.getJSONArray("vehicles");
        VehicleDatas.notifications = data.getJSONArray("notifications");

        VehicleDatas.search_text = "TRK";
        assertEquals(2, new VehicleEntryAdapter(app).getCount());
        // indexId maps a vehicle id to its position in the full vehicles array, not in the
        // filtered list: 103 is the second TRK match, yet it maps to 2.
        assertEquals(Integer.valueOf(2), VehicleDatas.indexId.get("103"));
        // Lower-case trk matches nothing, so the match is case-sensitive; an empty filter keeps
        // all three vehicles.
        VehicleDatas.search_text = "trk";
        assertEquals(0, new VehicleEntryAdapter(app).getCount());
        VehicleDatas.search_text = "";
        assertEquals(3, new VehicleEntryAdapter(app).getCount());

        // a vehicle without a registration number drops no later vehicle, and rows still build
        MyApplication.host = "http://127.0.0.1:1/";
        VehicleDatas.vehicles.getJSONObject(1).remove("regist_no");
        VehicleDatas.search_text = "TRK";
        VehicleEntryAdapter adapter = new VehicleEntryAdapter(app);
        assertEquals(2, adapter.getCount());
        assertEquals("TRK-3003", ((TextView) adapter.getView(1, null, null).findViewById(R.id.item_text)).getText().toString());
        VehicleDatas.search_text = "";

        // The notification filter uses its own field, search_ntext; engine matches one of the four
        // entries.
        VehicleDatas.search_ntext = "engine";
        assertEquals(1, new NotificationEntryAdapter(app).getCount());
        VehicleDatas.search_ntext = "";
        assertEquals(4, new NotificationEntryAdapter(app).getCount());
        // Resets static state that later tests in the same run would otherwise see.
        VehicleDatas.notifications = new JSONArray();
    }

    @Test
    public void dateDialogKeepsDaysWithinTheMonth() {
        // The dialog opens on a date with day 31 and a null third argument; the day spinner holds
        // one entry per day of the selected month.
        CustomDateDialogUI dialog = new CustomDateDialogUI();
        dialog.showDialog(app, new GregorianCalendar(2023, Calendar.JANUARY, 31), null);
        Spinner days = dialog.dialog.findViewById(R.id.spinnerDay);

        // setDateUI clamps day 31 to the month's last day: 29 in February 2024, a leap year, 28 in
        // February 2023 and 30 in April, while May keeps 31.
        dialog.setDateUI(2024, Calendar.FEBRUARY, 31);
        assertEquals(29, dialog.customDate.get(Calendar.DAY_OF_MONTH));
        assertEquals(29, days.getAdapter().getCount());
        dialog.setDateUI(2023, Calendar.FEBRUARY, 31);
        assertEquals(28, dialog.customDate.get(Calendar.DAY_OF_MONTH));
        dialog.setDateUI(2023, Calendar.APRIL, 31);
        assertEquals(30, dialog.customDate.get(Calendar.DAY_OF_MONTH));
        dialog.setDateUI(2023, Calendar.MAY, 31);
        assertEquals(31, dialog.customDate.get(Calendar.DAY_OF_MONTH));
        // The year spinner lists years 543 above the calendar year, so 2023 shows as 2566.
        assertEquals("2566", ((Spinner) dialog.dialog.findViewById(R.id.spinnerYear)).getSelectedItem());
    }
}
