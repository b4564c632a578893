/*
 * Persists login settings and the last map view in a local SQLite database, copying them between
 * the database and static fields of MyApplication and VehicleDatas. Each table is used as a single
 * row keyed by _id 1: a save deletes that row and inserts a fresh one, and a load reads it back if
 * present. Call open before any load or save, since the database handle is assigned only there,
 * and call close afterwards.
 */
package com.melsaza.besttechtracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class BtDataSource {

    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;
    /**
     * Load reads columns by position in this order, so index 1 is client, 2 is username and 3 is
     * the stored token.
     */
    private String[] settingColumns = {"_id",
        "client", "username", "password"};
    private String[] cacheColumns = {"_id",
        "zoom", "lat", "lng",
        "vehicle_index"};
    public String errorText = "";

    public BtDataSource(Context context) {
        dbHelper = new MySQLiteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * ************************* SETTINGS TABLE ************************
     */
    public void loadSettingData() {

        // Only the row with _id 1 is ever written, so this matches zero or one row.
        Cursor cursor = database.query(MySQLiteHelper.TABLE_SETTING,
                settingColumns, "_id = 1", null, null, null, null);
        //get data
        if (cursor.moveToFirst()) {
            // When no row exists, the static fields keep their current values.
            MyApplication.client = cursor.getString(1);
            MyApplication.username = cursor.getString(2);
            MyApplication.user_token = cursor.getString(3);
        }
        cursor.close();
    }

    public void saveSettingData() {

        // Deleting first and then inserting keeps at most one settings row, so saving twice does
        // not leave two.
        database.delete(MySQLiteHelper.TABLE_SETTING, "_id = 1", null);

        ContentValues values = new ContentValues();
        values.put("_id", "1");
        values.put("client", MyApplication.client);
        values.put("username", MyApplication.username);
        // The token is stored in the column named password, and loadSettingData reads it back into
        // user_token.
        values.put("password", MyApplication.user_token);
        database.insert(MySQLiteHelper.TABLE_SETTING, null, values);
    }

    /**
     * ************************* CACHE TABLE ***************************
     */
    public void loadCache() {
        Cursor cursor = database.query(MySQLiteHelper.TABLE_CACHE,
                cacheColumns, "_id = 1", null, null, null, null);
        //get data
        if (cursor.moveToFirst()) {
            // Null columns map to defaults: zoom -1, and 0 for both coordinates and the vehicle
            // index.
            VehicleDatas.zoom = cursor.isNull(1) ? -1 : cursor.getInt(1);
            VehicleDatas.lat = cursor.isNull(2) ? 0 : cursor.getDouble(2);
            VehicleDatas.lng = cursor.isNull(3) ? 0 : cursor.getDouble(3);
            VehicleDatas.selected = cursor.isNull(4) ? 0 : cursor.getInt(4);
        }
        cursor.close();
    }

    public void saveCache() {
        try {
            // Uses the same delete-then-insert pattern as saveSettingData, but failures here are
            // logged and swallowed instead of propagating.
            database.delete(MySQLiteHelper.TABLE_CACHE, "_id = 1", null);

            ContentValues values = new ContentValues();
            values.put("_id", "1");
            values.put("zoom", VehicleDatas.zoom);
            values.put("lat", VehicleDatas.lat);
            values.put("lng", VehicleDatas.lng);
            values.put("vehicle_index", VehicleDatas.selected);
            database.insert(MySQLiteHelper.TABLE_CACHE, null, values);
        } catch (Exception ex) {
            Log.e(MyApplication.TAG_ERROR, "saveCache => " + ex.toString());
        }
    }
}
