/*
 * Holds process-wide static state shared by the app's screens: action codes, intent extra keys,
 * server settings, the logged-in user's profile and two key-value stores. LoginActivity and
 * BtDataSource read and write the client, username and user_token fields directly. awakeMainIntent
 * packs a command into a DISPLAY_MESSAGE_ACTION broadcast using the EXTRA_ keys. The argument
 * stores let one component leave data under an address string for another to pick up.
 */
package com.melsaza.besttechtracking;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyApplication extends Application {
    //CONSTANT ACTION
    public static final int ACTION_NONE = 0;

    public static final int ACT_RESULT_TAKE_PHOTO = 101;
    public static final int ACT_RESULT_CHOOSE_PHOTO = 102;

    public static final int ACT_REFRESH_SCREEN = 888;
    /**
     * Set into screen_action by LoginActivity after a successful login.
     */
    public static final int ACT_TOKEN_OK = 889;
    public static final int ACT_SHOW_HISTORY_DIALOG = 890;
    public static final int ACT_SELECT_VEHICLE_FROM_NOTIFICATION = 891;
    //PUSH NOTFICATION
    public static final String PREF_ABLE_TO_GET_TOKEN = "FLAG_ABLE_TO_GET_TOKEN";
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String TAG = "MyApplication";
    public static final String GCM_REGISTRATION_COMPLETE = "registrationComplete";
    /**
     * Action of the broadcast sent by awakeMainIntent; its extras use the four EXTRA_ keys below.
     */
    public static final String DISPLAY_MESSAGE_ACTION = "com.melsaza.besttechtracking.DISPLAY_MESSAGE";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CMDTYPE = "cmdtype";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_CMDCODE = "cmdcode";
    //LOG TAG
    public static final String TAG_ERROR = "Unexpected";
    //PARAMETR TO CONNECT SERVER
    public static boolean debug = true;
    public static String host = "http://tracking.example/";
    public static String local_db = "bttsm.db";
    public static String operations = "bestgeo_services.php";
    public static String local_path = "Example/Tracker";
    public static String workFolder = "Works";
    public static String passcode = "YOUR_PASS_CODE";
    //PROFILE USER
    public static JSONObject user_data = null;
    public static JSONArray custom_datetime_range = null;
    public static String client = "";
    public static String username = "";
    /**
     * Holds the server-issued token after login; BtDataSource stores it in the settings table's
     * password column.
     */
    public static String user_token = "";
    //SCREEN SIZE
    public static int screenWidth, screenHeight;
    public static String cmdcode = "", cmdtype = "", cmdtitle = "", cmdmessage = "";
    //SCREEN ACTION
    public static int screen_action = MyApplication.ACTION_NONE;
    /**
     * Each address maps to a one- to three-element array, depending on which setArgument overload
     * wrote it.
     */
    private static Map<String, String[]> arguments = new HashMap<String, String[]>();
    private static Map<String, JSONObject> objectArguments = new HashMap<String, JSONObject>();
    //ANDROID PROFILE
    public static String uuid = "";
    public static String gcm_regid = "";
    public static int app_version_code = 0;
    public static String app_version_name = "";
    public static String product_model = "";
    public static String app_url = "";
    public static String lang = "";
    public static String old_version = "";
    public static String need_update = "";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Sends a broadcast to receivers registered for DISPLAY_MESSAGE_ACTION; nothing is stored in
     * the static cmd fields here.
     */
    public static void awakeMainIntent(Context con, String cmdtype, String cmdcode, String title, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_CMDTYPE, cmdtype);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_CMDCODE, cmdcode);
        con.sendBroadcast(intent);
    }

    public static boolean isObjectArgumentFound(String address) {
        return objectArguments.containsKey(address);
    }

    /**
     * Any earlier value under the same address is replaced.
     */
    public static void setObjectArgument(String address, JSONObject values) {
        if (objectArguments.containsKey(address)) {
            objectArguments.remove(address);
        }
        objectArguments.put(address, values);
    }

    public static JSONObject getObjectArgument(String address) {
        return objectArguments.get(address);
    }

    /**
     * Replaces any previous array under the address, so a later one-value call wipes an earlier
     * three-value entry.
     */
    public static void setArgument(String address, String value) {
        if (arguments.containsKey(address)) {
            arguments.remove(address);
        }
        String[] s = {value};
        arguments.put(address, s);
    }

    public static void setArgument(String address, String value1, String value2) {
        if (arguments.containsKey(address)) {
            arguments.remove(address);
        }
        String[] s = {value1, value2};
        arguments.put(address, s);
    }

    public static void setArgument(String address, String value1, String value2, String value3) {
        if (arguments.containsKey(address)) {
            arguments.remove(address);
        }
        String[] s = {value1, value2, value3};
        arguments.put(address, s);
    }

    public static boolean isArgumentFound(String address) {
        return arguments.containsKey(address);
    }

    /**
     * Returns null when nothing is stored under the address.
     */
    public static String[] getArgument(String address) {
        return arguments.get(address);
    }

    /**
     * Throws if the address is absent, since get returns null, or if elementIndex is past the
     * stored count, e.g. index 2 after a two-value setArgument; check isArgumentFound first.
     */
    public static String getArgument(String address, int elementIndex) {
        return arguments.get(address)[elementIndex];
    }

    /**
     * Removing an absent address does nothing.
     */
    public static void removeArgument(String address) {
        arguments.remove(address);
    }
}
