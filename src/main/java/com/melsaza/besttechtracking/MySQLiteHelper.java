/*
 * Creates and migrates the local SQLite database named by MyApplication.local_db, with a settings
 * table (client, username, password) and a cache table (zoom, lat, lng, vehicle_index). New
 * installs get both tables in onCreate, while existing databases are brought forward one version
 * at a time in onUpgrade.
 */
package com.melsaza.besttechtracking;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteHelper extends SQLiteOpenHelper {
    public static final String TABLE_SETTING    = "bt_settings";
    public static final String TABLE_CACHE      = "bt_cahce";

    private static final String DATABASE_NAME   = MyApplication.local_db;
    /**
     * Raising this value needs a matching case in onUpgrade, or older databases are left without
     * the new schema.
     */
    private static final int DATABASE_VERSION   = 3;

    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("create table " + TABLE_SETTING 
            + "(_id integer primary key, client text not null, username text not null, password text not null );");
        addTableCache(database);
    }

    /**
     * Shared by onCreate and the version-2 upgrade step, so both produce the same cache table.
     */
    private void addTableCache(SQLiteDatabase database) {
        database.execSQL("create table " + TABLE_CACHE 
            + "(_id integer primary key, zoom integer, lat real, lng real, vehicle_index integer );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each version after the old one runs in order. From 1 to 3, i=2 creates the cache table
        // with vehicle_index already present, and i=3 does nothing because oldVersion is 1. From 2
        // to 3, only i=3 runs, and it adds the column.
        for (int i = oldVersion+1; i<=newVersion; i++){
            switch (i){
                case 2: addTableCache(db); break;
                // addTableCache already gives the current schema, so only a version-2 table needs
                // the column added.
                case 3: if (oldVersion == 2) db.execSQL("ALTER table " + TABLE_CACHE + " ADD COLUMN vehicle_index integer;"); break;
            }
            
        }
    }
}
