/*
 * Main map screen of a vehicle-tracking client. It registers the device with the server, then
 * fetches points of interest, the user's vehicles and notifications through form POSTs to one
 * operations endpoint, and draws the results as pins and lines on a map view. In showMode 0 it
 * shows every vehicle's current position and refreshes it on a one-second timer; in showMode 1 it
 * shows one vehicle's track history and can replay it step by step. Shared data lives in static
 * fields of VehicleDatas and MyApplication. The usual order is onStart registering (through
 * initGCM or initServerSettings), startMap showing the map, then onMapCreated, getPOIs,
 * getVehicles and getNotification. Two side panels slide in by moving one wide layout that holds
 * the menu, the map and the vehicle list.
 */
package com.melsaza.besttechtracking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.torteren.imagelib.ImageOperations;
import com.torteren.menu.EntryItem;
import com.torteren.menu.Item;
import com.torteren.menu.SectionItem;
import com.torteren.utils.AssetUtils;
import com.torteren.utils.GPSTracker;
import com.torteren.utils.GoogleServices;
import com.torteren.utils.MyCallback;
import com.torteren.utils.MyHttpUrlConnection;
import com.torteren.utils.MyResource;
import com.torteren.utils.UIDisplay;
import com.longdo.api.IMapListener;
import com.longdo.api.IMarker;
import com.longdo.api.IPinListener;
import com.longdo.api.Line;
import com.longdo.api.LongdoLayer;
import com.longdo.api.Map;
import com.longdo.api.MapGLSurfaceView;
import com.longdo.api.Pin;
import com.longdo.api.type.MapLocation;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Handles map callbacks (IMapListener), clicks on its own buttons (View.OnClickListener), and the
 * end of the side-panel slides (AnimationListener), where the final layout margins are set.
 */
public class MainActivity extends Activity
        implements IMapListener, View.OnClickListener,
        Animation.AnimationListener {
    private static final String TAG = "MainActivity";
    /**
     * Set to this activity in onCreate. Listeners, timers and adapters use it, and the timers cast
     * it to Activity to reach runOnUiThread.
     */
    public static Context context;

    /**
     * Replaced each time initGPSObject runs. The GPS timer can rebuild it, and onDestroy stops it
     * and sets it to null.
     */
    public static GPSTracker gps;
    /**
     * Written by the GPS callback on GPS_LOCATION_CHANGED from a copy of gps.location.
     */
    public double currentLat, currentLng;

    private MapGLSurfaceView mapGLSurfaceView;
    /**
     * Posts the delayed map-type change from the menu and the delayed vehicle selection from the
     * vehicle list.
     */
    private static Handler handler = new Handler();
    /**
     * Carries the pending replay step. simulateRoute removes anything queued here before it posts
     * the next step.
     */
    private static Handler handlerSimulate = new Handler();
    private CustomWaitDialogUI waitDialog;

    private Map map;
    private HashMap<String, LongdoLayer> mapLayers;
    /**
     * cPin, cLabel and cSign are the moving replay marker, its info label and its sign.
     * mapInvalidate creates them at the first history record. cursorPin is the info popup above
     * the selected vehicle; drawPopup creates it and selectVehicle removes it.
     */
    private Pin cPin, cSign, cLabel, cursorPin;
    private Bitmap active_pin, end_pin;
    /**
     * countTimer ticks every second and drives the vehicle refresh and the position save.
     * countTimerGPS ticks every 30 seconds and manages the GPS tracker.
     */
    private CountDownTimer countTimer, countTimerGPS;
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * changeShowMode sets this to 4 for current positions and 5 for history, the same positions
     * those entries hold in the menu list built in initMenu. menuAdapter is notified after each
     * change.
     */
    public static int selectedMenu = 4;
    /**
     * Receives the response of the most recent getTrackHistory request.
     */
    private static Handler httpHandler;
    static TextView notifCount;
    /**
     * Unread-warning count taken from the server's "num" field in getNotification.
     */
    static int mNotifCount = 0;
    /**
     * Map style applied by setMapLayer: 2 adds the traffic overlay, 3 adds two satellite layers,
     * and 1 or 0 adds no overlay. Cycling through changeMap(-1) runs through 0 to 3.
     */
    public static int mapType = 1;

    /**
     * Set only by the exit confirmation. onStart then finishes the process, and the GPS timer
     * cancels itself.
     */
    public static boolean isExit = false;

    /**
     * Flips on every timer tick so the watch button alternates between two icons while a vehicle
     * is selected.
     */
    boolean blinkMode = true;
    /**
     * The GPS timer rebuilds the tracker only while this is false.
     */
    public boolean startWork = false;
    /**
     * Set at the start of onClick and cleared at its end. While it is set, a click only shows the
     * please-wait alert.
     */
    private boolean processing = false;

    RelativeLayout totalLayout;
    FrameLayout.LayoutParams totallayoutParams;

    /**
     * Widths in pixels. The total is the screen plus two menu widths, one for each side panel.
     * Example: a 1080 screen gives a menu of round(810.0) = 810 and a total of 1080 + 1620 = 2700.
     */
    int ActualLayoutWidth;
    int MenuLayoutWidth;
    int TotalLayoutWidth;

    RelativeLayout actualLayout;
    RelativeLayout.LayoutParams actualLayoutParams;

    LinearLayout menuLayout, menuLayoutRight;
    RelativeLayout.LayoutParams menuLayoutParams, menuLayoutRightParams;

    TranslateAnimation TransLeftAnim, TransRightAnim;

    public static boolean soundOn = false;

    ArrayList<Item> menuitems;
    MenuEntryAdapter menuAdapter;
    static MenuItem actionAcountView;

    /**
     * Which part of the wide layout is visible: 0 the map, 1 the left menu, 2 the right vehicle
     * list. onAnimationEnd turns it into a left margin.
     */
    private int menuMode = 0;

    /**
     * Stays true until a registration reply carries user_data. While it is true, each onStart
     * registers again.
     */
    private boolean check_server = true;

    /**
     * Seconds between vehicle fetches. The tick compares the whole seconds left on the timer
     * against this value.
     */
    private int refreshTime = 60;
    /**
     * Cleared in onPause so the timer stops fetching. onResume fetches once and sets it again.
     */
    private boolean keepRealtime = true;

    /**
     * 0 shows current vehicles, 1 shows track history. changeShowMode is the only place that
     * changes it.
     */
    private int showMode = 0;

    /**
     * isSimulate runs or pauses the replay, and currentSimulate is the next history index to show.
     * Each step waits simulateInterval / simulateMultiply ms, so 500 ms normally and 500 / 10 = 50
     * ms after a record whose vehicle_state is OFF.
     */
    private boolean isSimulate = false;
    private int currentSimulate = 0;
    private int simulateInterval = 500;
    private int simulateMultiply = 1;

    /**
     * Records whether the last redraw included POI pins. postZoom uses it to redraw only when zoom
     * crosses level 15.
     */
    private boolean poiShown = false;

    /**
     * context is set before initMenu and initGPS use it. initMenu creates menuAdapter, which
     * changeMap notifies, before startMap can run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        context = this;

        // Pin bitmaps are decoded from resources before any map drawing happens.
        active_pin = ImageOperations.loadResImage(getResources(), R.drawable.active_pin, 24, 24);
        end_pin = ImageOperations.loadResImage(getResources(), R.drawable.end_pin, 24, 24);

        setTitle(getString(R.string.app_name) + " V" + MyApplication.app_version_name);

        // initUI wires the buttons and search box before initMenu lays out the panels that contain
        // them.
        initUI();
        initMenu();

        // initGPS
        initGPS();

        // Only starts the refresh timer. Registration and map display begin in onStart.
        startApp();
    }

    /**
     * Runs on the UI thread after a successful or network-failed registration. It swaps the
     * progress bar for the map view and applies mapType. If the map is not created yet, changeMap
     * skips the layers and onMapCreated applies them later.
     */
    private void startMap() {
        try {
            findViewById(R.id.preloadBar).setVisibility(View.GONE);
            findViewById(R.id.mapview).setVisibility(View.VISIBLE);

            changeMap(mapType);
        } catch (Exception ex) {
            Log.e("Unexpected", "startMap => " + ex.toString());
        }
    }

    /**
     * The timer runs for 100,000,000 ms, about 27.8 hours, ticks every second, and restarts itself
     * in onFinish, so it runs until onDestroy cancels it. The work is posted to the UI thread
     * because it touches views and the map.
     */
    private void startApp() {
        try {
            countTimer = new CountDownTimer(100000000, 1000) {
                public void onTick(long millisUntilFinished) {
                    try {
                        blinkMode = !blinkMode;

                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if(showMode == 0) {
                                        if(keepRealtime) {
                                            // Integer seconds left, modulo refreshTime, picks the
                                            // fetch ticks. Example: 99,960,400 ms gives 99960 s,
                                            // and 99960 % 60 is 0, so vehicles are fetched. The
                                            // next tick at 99959 s gives 59 and fetches nothing.
                                            if (Math.floor(millisUntilFinished / 1000) % refreshTime == 0) getVehicles();
                                            // The watch button blinks only while a vehicle is
                                            // selected, alternating the two icons as blinkMode
                                            // flips.
                                            if (VehicleDatas.selected >= 0) {
                                                if(blinkMode) ((ImageButton) findViewById(R.id.btnWatchVehicle)).setImageResource(R.drawable.vehicle3);
                                                else ((ImageButton) findViewById(R.id.btnWatchVehicle)).setImageResource(R.drawable.vehicle2);
                                            }
                                        }
                                    }else if(showMode == 1){

                                    }

                                    // Save the map position every 60 seconds
                                    if(Math.floor(millisUntilFinished / 1000) % 60 == 0 && map != null) {
                                        // The zoom and centre are copied to VehicleDatas and
                                        // written through saveCache. onMapCreated reads them back
                                        // to restore the view.
                                        VehicleDatas.zoom = map.getZoom(); VehicleDatas.lat = map.getLocation().getLat(); VehicleDatas.lng = map.getLocation().getLon();
                                        BtDataSource db = new BtDataSource(context); db.open(); db.saveCache(); db.close();
                                    }
                                } catch (Exception ex) {
                                    Log.e("Unexpected", "countTimer => " + ex.toString());
                                }
                            }
                        });
                    } catch (Exception ex) {
                        Log.e("Unexpected", "countTimer => " + ex.toString());
                    }
                }

                // Restarting the same timer keeps the one-second loop going after the total time
                // runs out.
                public void onFinish() {
                    try {
                        countTimer.start();
                    } catch (Exception ex) {
                        Log.e("Unexpected", "countTimer onFinish => " + ex.toString());
                    }
                }
            };
            countTimer.start();
        } catch (Exception ex) {
            Log.e("Unexpected", "startApp => " + ex.toString());
        }
    }

    /**
     * Only GPS_LOCATION_CHANGED, which copies gps.location into currentLat/currentLng, and
     * GPS_UNEXPECTED_ERROR, which shows gps.error_message, have an effect. The other codes are
     * received and ignored.
     */
    private void initGPSObject(){
        // The callback runs on every tracker event. Errors inside it are logged with the event
        // code so one bad event does not stop later ones.
        gps = new GPSTracker(context, new MyCallback() {
            @Override
            public void GPSTrackerCallback(int message) {
                try {
                    if(message == MyCallback.GPS_EVENT_STATUS){
                        if(gps.hasGPSFix) {
                            if(gps.location == null){

                            }
                        }
                    }else if(message == MyCallback.GPS_EVENT_STOPPED){

                    }else if(message == MyCallback.GPS_OUT_OF_SERVICE){

                    }else if(message == MyCallback.GPS_TEMPORARILY_UNAVAILABLE){

                    }else if(message == MyCallback.GPS_UNEXPECTED_ERROR){

                        UIDisplay.showAlert(gps.error_message);
                    }else if(message == MyCallback.GPS_LOCATION_CHANGED){
                        if(gps.location != null){
                            // The fix is copied into a new Location before its coordinates are
                            // read.
                            Location loc = new Location(gps.location);
                            currentLng = loc.getLongitude(); currentLat = loc.getLatitude();
                        }
                    }
                } catch (Exception ex) {
                    Log.e("GPS Callback", message + " => " + ex.toString());
                }
            }
        });
    }

    /**
     * Builds the first tracker, then checks every 30 seconds for 300,000,000 ms. The timer has no
     * restart, so the checks end when that time runs out.
     */
    private void initGPS() {
        initGPSObject();

        countTimerGPS = new CountDownTimer(300000000, 30000) {
            public void onTick(long millisUntilFinished) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Runnable has no cancel method, so this cancel stops the enclosing
                            // GPS CountDownTimer once the user has chosen to exit.
                            if (isExit) { cancel(); }
                            else if (gps.checkGPSSetting() == true && startWork == false) {
                                // The old tracker is stopped and dropped before initGPSObject
                                // assigns a new one to gps.
                                if (gps != null) { gps.stopUsingGPS(); gps = null; }
                                initGPSObject();
                            }
                        } catch (Exception ex) {
                            Log.e("Unexpected", "initGPS => " + ex.toString());
                        }
                    }
                });
            }
            public void onFinish() {}
        }.start();
    }

    private void initUI(){
        // The activity listens to the map view, so onMapCreated and the other IMapListener
        // callbacks arrive here.
        mapGLSurfaceView = (MapGLSurfaceView) findViewById(R.id.mapview);
        mapGLSurfaceView.setListener(this);

        findViewById(R.id.btnMapToggle).setOnClickListener(this);
        findViewById(R.id.btnZoomIn).setOnClickListener(this);
        findViewById(R.id.btnZoomOut).setOnClickListener(this);
        findViewById(R.id.btnCurrentPosition).setOnClickListener(this);
        findViewById(R.id.btnWatchVehicle).setOnClickListener(this);
        findViewById(R.id.btnVehicleInfo).setOnClickListener(this);
        findViewById(R.id.btnCalendar).setOnClickListener(this);
        findViewById(R.id.btnSimulate).setOnClickListener(this);
        findViewById(R.id.btnSimulateStop).setOnClickListener(this);
        findViewById(R.id.notifyPanel).setOnClickListener(this);

        // The SearchView's inner text field is found through the platform id
        // android:id/search_src_text, so its text colour, size and hint can be restyled.
        final int id = findViewById(R.id.searchVehicle).getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textSearchView = (TextView) findViewById(R.id.searchVehicle).findViewById(id);
        textSearchView.setTextColor(Color.WHITE);
        textSearchView.setTextSize(13);
        textSearchView.setHintTextColor(Color.DKGRAY);
        textSearchView.setHint(getString(R.string.search_vehicle_text));

        ((SearchView) findViewById(R.id.searchVehicle)).setIconified(true);
        // A tap anywhere on the collapsed search view expands it into an editable field.
        findViewById(R.id.searchVehicle).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    ((SearchView) findViewById(R.id.searchVehicle)).setIconified(false);
                }catch (Exception ex){ Log.e("Unexpected", "SearchView setOnClickListener => " + ex.toString()); }
            }
        });
        ((SearchView) findViewById(R.id.searchVehicle)).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                try {
                    // search_text is stored before the new VehicleEntryAdapter is built, and the
                    // list gets that new adapter. Returning true marks the submit as handled.
                    VehicleDatas.search_text = text;
                    VehicleDatas.vAdapter = new VehicleEntryAdapter(context);
                    ((ListView) findViewById(R.id.listVehicle)).setAdapter(VehicleDatas.vAdapter);
                    VehicleDatas.vAdapter.notifyDataSetChanged();

                    findViewById(R.id.searchVehicle).clearFocus();
                }catch (Exception ex){ Log.e("Unexpected", "SearchView onQueryTextSubmit => " + ex.toString()); }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                try {
                    // The list is rebuilt the same way on every keystroke. Returning false leaves
                    // the SearchView's default handling in place.
                    VehicleDatas.search_text = text;
                    VehicleDatas.vAdapter = new VehicleEntryAdapter(context);
                    ((ListView) findViewById(R.id.listVehicle)).setAdapter(VehicleDatas.vAdapter);
                    VehicleDatas.vAdapter.notifyDataSetChanged();
                }catch (Exception ex){ Log.e("Unexpected", "SearchView onQueryTextChange => " + ex.toString()); }
                return false;
            }
        });
        // The close button is found through the platform id android:id/search_close_btn. Setting
        // its click listener replaces the SearchView's own close handling with the one below.
        int searchCloseButtonId = findViewById(R.id.searchVehicle).getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButton = (ImageView) findViewById(R.id.searchVehicle).findViewById(searchCloseButtonId);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ((SearchView) findViewById(R.id.searchVehicle)).setQuery("", false);
                    VehicleDatas.search_text = "";
                    VehicleDatas.vAdapter = new VehicleEntryAdapter(context);
                    ((ListView) findViewById(R.id.listVehicle)).setAdapter(VehicleDatas.vAdapter);
                    VehicleDatas.vAdapter.notifyDataSetChanged();

                    findViewById(R.id.searchVehicle).clearFocus();
                }catch (Exception ex){ Log.e("Unexpected", "SearchView setOnCloseListener => " + ex.toString()); }
            }
        });
    }

    /**
     * Sizes three side-by-side panels inside totalLayout and builds the left menu list and its
     * click actions. It must run before the animations or menuAdapter are used.
     */
    private void initMenu() {
        ActualLayoutWidth = MyApplication.screenWidth;
        MenuLayoutWidth = Math.round(MyApplication.screenWidth * 0.75f);
        TotalLayoutWidth = ActualLayoutWidth + (MenuLayoutWidth * 2);

        menuLayout = (LinearLayout) findViewById(R.id.menu_layout);
        menuLayoutRight = (LinearLayout) findViewById(R.id.menu_layoutRight);
        actualLayout = (RelativeLayout) findViewById(R.id.actuallayout);
        totalLayout = (RelativeLayout) findViewById(R.id.totallayout);

        totallayoutParams = new FrameLayout.LayoutParams(TotalLayoutWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT);
        // The negative margin of one menu width hides the left menu off screen, so the map shows
        // first. Example: a 1080 screen gives a margin of -810.
        totallayoutParams.setMargins(-MenuLayoutWidth, 0, 0, 0);
        totalLayout.setLayoutParams(totallayoutParams);

        menuLayoutParams = new RelativeLayout.LayoutParams(MenuLayoutWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        menuLayout.setLayoutParams(menuLayoutParams);

        actualLayoutParams = new RelativeLayout.LayoutParams(ActualLayoutWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        // Panels are chained left to right: left menu, map (RIGHT_OF the menu), then the vehicle
        // list (RIGHT_OF the map).
        actualLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.menu_layout);
        actualLayout.setLayoutParams(actualLayoutParams);

        menuLayoutRightParams = new RelativeLayout.LayoutParams(MenuLayoutWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        menuLayoutRightParams.addRule(RelativeLayout.RIGHT_OF, R.id.actuallayout);
        menuLayoutRight.setLayoutParams(menuLayoutRightParams);

        // TransLeftAnim moves the content one menu width left and TransRightAnim one width right.
        // Both run for 350 ms and keep their end position (setFillAfter) until onAnimationEnd
        // replaces it with real margins.
        TransLeftAnim = new TranslateAnimation(0, -MenuLayoutWidth, 0, 0);
        TransLeftAnim.setAnimationListener(this);
        TransLeftAnim.setFillAfter(true);
        TransLeftAnim.setDuration(350);

        TransRightAnim = new TranslateAnimation(0, MenuLayoutWidth, 0, 0);
        TransRightAnim.setFillAfter(true);
        TransRightAnim.setAnimationListener(this);
        TransRightAnim.setDuration(350);

        ListView menuListView = (ListView) findViewById(R.id.rbm_listview);
        // menuitems is null on the first call, so clear only matters if the menu is built again.
        if (menuitems != null) menuitems.clear();
        menuitems = new ArrayList<Item>();

        // List positions: 0 map header, 1 to 3 map types, 4 current position, 5 history, 6
        // notifications, 7 logout. The click handler depends on this order.
        menuitems.add(new SectionItem(getString(R.string.map), R.drawable.ic_action_map));
        menuitems.add(new EntryItem("map_road", getString(R.string.map_road), "map"));
        menuitems.add(new EntryItem("map_traffic", getString(R.string.map_traffic), "map"));
        menuitems.add(new EntryItem("map_satts", getString(R.string.map_satts), "map"));
        menuitems.add(new SectionItem(getString(R.string.current_position), R.drawable.locator, true));
        menuitems.add(new SectionItem(getString(R.string.label_history), R.drawable.track, true));
        menuitems.add(new SectionItem(getString(R.string.notification), R.drawable.notification, true));
        menuitems.add(new SectionItem(getString(R.string.logout), R.drawable.logout, true));

        menuAdapter = new MenuEntryAdapter(MainActivity.context, menuitems);
        menuListView.setAdapter(menuAdapter);
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                try {
                    // Positions 1 to 3 are passed straight to changeMap as mapType (1 road, 2
                    // traffic, 3 satellite), 500 ms later on handler.
                    if (position >= 1 && position <= 3) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    changeMap(position);
                                }catch (OutOfMemoryError e) { Log.e("Unexpected", "Menu Change Map => Out of memory"); }
                                catch (Exception ex){ Log.e("Unexpected", "Menu Change Map => " + ex.toString()); }
                            }
                        }, 500);
                    } else if (position == 4) {
                        // Centres on the selected vehicle if there is one, then returns to
                        // current-vehicle mode. If the mode was history, the map is redrawn.
                        if (VehicleDatas.selected >= 0) selectVehicle(VehicleDatas.selected);
                        changeShowMode(0);
                    } else if (position == 5) {
                        // History needs a selected vehicle because getTrackHistory reads the id of
                        // vehicles[selected].
                        if(VehicleDatas.selected >= 0) showCalendarDialog();
                        else UIDisplay.showAlert(getString(R.string.please_specify_vehicle));
                    } else  if (position == 6) {
                        startActivity(new Intent(MainActivity.context, NotificationActivity.class));
                    }else if (position == 7) {
                        try {
                            findViewById(R.id.preloadBar).setVisibility(View.VISIBLE);

                            // Logout posts Device_logoutBTTSM with the session fields. The handler
                            // treats what 1 as a reply body and what 2 as a network error.
                            final MyHttpUrlConnection post = new MyHttpUrlConnection(MyApplication.host + MyApplication.operations);
                            HashMap<String, String> p = new HashMap<String, String>();
                            p.put("info_code", "Device_logoutBTTSM");
                            p.put("pass_code", MyApplication.passcode);

                            p.put("uuid", MyApplication.uuid);
                            p.put("client", MyApplication.client);
                            p.put("username", MyApplication.username);
                            p.put("user_token", MyApplication.user_token);

                            post.doPost(p, new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    try {
                                        switch (msg.what) {
                                            case 1:
                                                JSONObject json = new JSONObject(((String) msg.obj));
                                                // On "ok", the client, user name, token and user
                                                // data are cleared and saved before the activity
                                                // finishes. Any other reply changes nothing.
                                                if (json.getString("what").equalsIgnoreCase("ok")) {
                                                    MyApplication.client = "";
                                                    MyApplication.username = "";
                                                    MyApplication.user_token = "";

                                                    MyApplication.user_data = null;

                                                    BtDataSource db = new BtDataSource(context);
                                                    db.open();
                                                    db.saveSettingData();
                                                    db.close();

                                                    MainActivity.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                findViewById(R.id.preloadBar).setVisibility(View.GONE);
                                                            } catch (OutOfMemoryError e) {
                                                                Log.e("Unexpected", "Logout => Out of memory");
                                                            } catch (Exception ex) {
                                                                Log.e("Unexpected", "Logout => " + ex.toString());
                                                            }
                                                        }
                                                    });
                                                    MainActivity.this.finish();
                                                }
                                                break;
                                            case 2:
                                                Log.e("Unexpected", "Logout doPost => Network Error");
                                                break;
                                        }
                                    } catch (Exception ex) {
                                        Log.e("Unexpected", "Logout doPost => " + ex.toString());
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            Log.e("Unexpected", "Logout => " + ex.toString());
                        }
                    }

                    // Each menu click, logout included, slides the content left, back from the
                    // left menu to the map.
                    totalLayout.setAnimation(TransLeftAnim);
                    totalLayout.startAnimation(TransLeftAnim);
                    menuMode = 0;
                } catch (Exception ex) {
                    Log.e("Unexpected", "Menu Click => " + ex.toString());
                }
            }
        });
    }

    /**
     * Builds the receiver that onResume registers for GCM_REGISTRATION_COMPLETE. It returns true
     * only when Play Services is available and the registration service has started. onStart
     * registers directly when this returns false; otherwise registration waits for the broadcast.
     */
    private boolean initGCM(){
        try {
            mRegistrationBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        // A false token flag is only logged. Registration still runs with whatever
                        // gcm_regid holds.
                        boolean getToken = sharedPreferences.getBoolean(MyApplication.PREF_ABLE_TO_GET_TOKEN, false);
                        if (!getToken) Log.i("MyApplication", "Error on getting token");

                        initServerSettings();
                    } catch (Exception ex) {
                        Log.e("Unexpected", "mRegistrationBroadcastReceiver => " + ex.toString());
                    }
                }
            };

            if(GoogleServices.checkPlayServices(this) == true){
                Intent intent = new Intent(this, MyRegistrationIntentService.class);
                startService(intent);
                return true;
            }
        } catch (Exception ex) {
            Log.e("Unexpected", "initGCM => " + ex.toString());
        }
        return false;
    }

    /**
     * Posts Device_registerBTTSMDevice with the device model, uuid, push token, version code,
     * language and login. A reply of "ok" with user_data, or a network error, leads to startMap.
     * Any other outcome opens LoginActivity: a not-ok reply, "ok" without user_data, a parse error
     * or an unexpected what.
     */
    private void initServerSettings() {
        try {
            // Set before the request, so only a reply carrying user_data stops the next onStart
            // from registering again.
            check_server = true;

            MyHttpUrlConnection post = new MyHttpUrlConnection(MyApplication.host + MyApplication.operations);
            HashMap<String, String> p = new HashMap<String, String>();
            p.put("info_code", "Device_registerBTTSMDevice");
            p.put("pass_code", MyApplication.passcode);

            p.put("product_model", MyApplication.product_model);
            p.put("uuid", MyApplication.uuid);
            p.put("android_token_id", MyApplication.gcm_regid);
            p.put("version_code", String.valueOf(MyApplication.app_version_code));

            p.put("lang", MyApplication.lang);

            p.put("client", MyApplication.client);
            p.put("username", MyApplication.username);
            p.put("user_token", MyApplication.user_token);

            post.doPost(p, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    boolean user_ok = false;
                    try {
                        switch (msg.what) {
                            case 1:
                                JSONObject json = new JSONObject(((String) msg.obj));
                                if (json.getString("what").equalsIgnoreCase("ok")) {
                                    if (json.has("user_data")) {
                                        MyApplication.user_data = json.getJSONObject("user_data");
                                        // The ranges saved here become the buttons in
                                        // showCalendarDialog.
                                        MyApplication.custom_datetime_range = json.getJSONArray("custom_datetime_range");

                                        check_server = false;
                                        user_ok = true;
                                    }
                                }else{
                                    Log.e("Unexpected", json.getString("result_text"));
                                }
                                break;
                            case 2:
                                // On a network error the map still starts and the user sees an
                                // alert, rather than being sent to login.
                                user_ok = true;
                                UIDisplay.showAlert("Connection problem! Please check your internet connection...");
                                Log.e("Unexpected", "initServerSettings doPost => Network Error");
                                break;
                        }
                    } catch (Exception ex) {
                        UIDisplay.showAlert("Connection to server failed! If you still got this message please contact us");
                        Log.e("Unexpected", "initServerSettings doPost => " + ex.toString());
                    }

                    if (user_ok == false) {
                        startActivity(new Intent(context, LoginActivity.class));
                    }else {
                        // startMap touches views, so it runs on the UI thread.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    startMap();
                                } catch (Exception ex) {
                                }
                            }
                        });
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("Unexpected", "initServerSettings => " + ex.toString());
        }
    }

    /**
     * A mapMode of -1 advances mapType and wraps after 3. Example: from 3, the increment gives 4,
     * which is above 3, so mapType becomes 0. Any other value is taken as is. Layers change only
     * when the map exists, but the redraw and the menu refresh run every time.
     */
    private void changeMap(int mapMode) {
        try {
            if (mapMode == -1) {
                mapType++;
                if (mapType > 3) mapType = 0;
            }else {
                mapType = mapMode;
            }

            if (map != null) setMapLayer();
            mapInvalidate(false);
            menuAdapter.notifyDataSetChanged();
        }catch (OutOfMemoryError e) {
            Log.e("Unexpected", "changeMapLayer => Out of Memory");
        }catch (Exception ex){
            Log.e("Unexpected", "changeMapLayer => " + ex.toString());
        }
    }

    /**
     * The first call creates all seven layers once and sets the gray base. Later calls remove the
     * three overlays and clear the map cache before the overlay for the current mapType is added,
     * so layers do not stack.
     */
    private void setMapLayer(){
        try {
            if (mapLayers == null) {
                mapLayers = new HashMap<String, LongdoLayer>();
                mapLayers.put("icons", new LongdoLayer(this, "icons", 10, 1, 20));
                mapLayers.put("POI", new LongdoLayer(this, "POI", 10, 1, 20));
                mapLayers.put("google", new LongdoLayer(this, "google", 10, 1, 20));
                mapLayers.put("thaichote", new LongdoLayer(this, "thaichote", 10, 1, 16));
                mapLayers.put("iconstransp", new LongdoLayer(this, "iconstransp", 0, 7, 16));
                mapLayers.get("iconstransp").setTransparent(true);
                mapLayers.put("gray", new LongdoLayer(this, "gray", 10, 1, 20));
                mapLayers.put("trafficoverlayitic", new LongdoLayer(this, "trafficoverlayitic", 0, 1, 20));
                mapLayers.get("trafficoverlayitic").setTransparent(true);

                map.setBase(mapLayers.get("gray"));
            } else {
                map.removeLayer("trafficoverlayitic");
                map.removeLayer("thaichote");
                map.removeLayer("iconstransp");
                map.clearMapCache((short) 0);
            }

            // mapType 1 (and 0) adds nothing over the gray base, 2 adds the traffic overlay, and 3
            // adds the satellite layer with the transparent icon layer on top.
            if(mapType == 1){// map_road
            } else if (mapType == 2) {// map_traffic
                map.addLayer(mapLayers.get("trafficoverlayitic"));
            } else if (mapType == 3) {// map_satts
                map.addLayer(mapLayers.get("thaichote"));
                map.addLayer(mapLayers.get("iconstransp"));
            }
        }catch (OutOfMemoryError e) {
            Log.e("Unexpected", "setMapLayer => Out of Memory");
        }catch (Exception ex){
            Log.e("Unexpected", "setMapLayer => " + ex.toString());
        }
    }

    /**
     * Clears every pin and line, then rebuilds from VehicleDatas: POIs first (when zoomed in),
     * then vehicles in mode 0 or the history track in mode 1. bound is used only in mode 1, to fit
     * the view to the track. Anything drawn elsewhere, such as the popup, must be redrawn here.
     */
    private void mapInvalidate(boolean bound){
        try {
            Log.i("MyApplication", "mapInvalidate => " + mapType);
            if(map != null) {
                map.clearLine(); map.clearPin();
                toggleShowPOI();

                if(showMode == 0) {
                    // Vehicle
                    if (VehicleDatas.vehicles.length() > 0) {
                        // Each vehicle gets an icon pin at anchor (0,0), a registration label
                        // offset (0,40), and a sign pin at (-25,-25) when v_sign is not empty. All
                        // are tagged VEHICLE.
                        for (int i = 0; i < VehicleDatas.vehicles.length(); i++) {
                            JSONObject vehicle = VehicleDatas.vehicles.getJSONObject(i);
                            MapLocation loc = new MapLocation(vehicle.getDouble("lng"), vehicle.getDouble("lat"));

                            Pin pin = new Pin(loc, MyApplication.host + vehicle.getString("vehicle_img"), new PointF(0, 0));

                            String pointText = vehicle.getString("regist_no");
                            final Pin label = new Pin(loc, UIDisplay.textAsBitmap(pointText, 12, Color.BLACK), new PointF(0, 40));

                            // The loop index is copied into a final local so each pin's listener
                            // selects its own vehicle.
                            final int pinIndex = i;
                            pin.setListener(new IPinListener() {
                                @Override
                                public boolean onPinClick(Pin bestChoosedPin, Pin[] otherPin) {
                                    selectVehicle(pinIndex);
                                    changeShowMode(0);

                                    return false;
                                }

                                @Override
                                public boolean onLongClickPin(Pin bestChoosedPin, Pin[] otherPin) { return false; }

                                @Override
                                public boolean onPinDoubleClick(Pin bestChoosedPin, Pin[] otherPin) { return false; }
                            });
                            pin.setTag("VEHICLE"); label.setTag("VEHICLE");
                            map.pushPin(pin); map.pushPin(label);

                            if (!vehicle.getString("v_sign").equals("")) {
                                Pin vSign = new Pin(loc, MyApplication.host + vehicle.getString("v_sign"), new PointF(-25, -25));
                                vSign.setTag("VEHICLE");
                                map.pushPin(vSign);
                            }
                        }

                        // clearPin removed the popup above, so it is drawn again for the selected
                        // vehicle.
                        if (VehicleDatas.selected >= 0) drawPopup();
                    }

                    // In satellite mode the zoom is capped at 16, the last argument passed to the
                    // satellite and icon layers in setMapLayer.
                    if(mapType == 3 && map.getZoom() > 16) map.setZoom(16);
                }else if(showMode == 1){
                    // Vehicle history
                    if(VehicleDatas.vehicleHistory.length() > 0) {
                        // Every record becomes a point of the line. The first record also gets the
                        // moving trio (cPin, cLabel, cSign) plus a fixed start marker, and the
                        // last record gets a fixed end marker. With one record, both markers land
                        // on the same spot.
                        MapLocation[] lineLocations = new MapLocation[VehicleDatas.vehicleHistory.length()];
                        for (int i = 0; i < VehicleDatas.vehicleHistory.length(); i++) {
                            JSONObject record = VehicleDatas.vehicleHistory.getJSONObject(i);
                            MapLocation loc = new MapLocation(record.getDouble("lng"), record.getDouble("lat"));
                            lineLocations[i] = loc;

                            if(i == 0) {
                                cPin = new Pin(loc, MyApplication.host + record.getString("vehicle_img"), new PointF(0, 0));
                                cLabel = new Pin(loc, VehicleDatas.popupBitmapHistory(context, i), new PointF(0, 40));
                                // The sign starts as the blank.png asset, so simulateRoute can
                                // change its icon to a real sign later.
                                cSign = new Pin(loc, AssetUtils.getBitmapFromAsset(context, "blank.png"), new PointF(-25, -25));

                                map.pushPin(cPin); map.pushPin(cLabel); map.pushPin(cSign);

                                cPin.setTag("VEHICLE"); cLabel.setTag("VEHICLE"); cSign.setTag("VEHICLE");

                                if (!record.getString("v_sign").equals("")) cSign.setIcon(MyApplication.host + record.getString("v_sign"));

                                // Start and end point[markers]
                                Pin vPin = new Pin(loc, MyApplication.host + record.getString("vehicle_img"), new PointF(0, 0));
                                vPin.setTag("VEHICLE");
                                map.pushPin(vPin);

                                // The start label sits above the marker at (0,-55) in green, with
                                // the start text and the record's time on two lines.
                                Pin startLabel = new Pin(loc, UIDisplay.textAsBitmap(getString(R.string.start_point) + "\n" + record.getString("text_last_time"), 12, Color.parseColor("#31B404")), new PointF(0, -55));
                                startLabel.setTag("VEHICLE");
                                map.pushPin(startLabel);
                            }

                            if(i == VehicleDatas.vehicleHistory.length()-1){
                                // Start and end point[markers]
                                Pin vPin = new Pin(loc, MyApplication.host + record.getString("vehicle_img"), new PointF(0, 0));
                                vPin.setTag("VEHICLE");
                                map.pushPin(vPin);

                                // The end label uses the same offset in red with the last record's
                                // time.
                                Pin endLabel = new Pin(loc, UIDisplay.textAsBitmap(getString(R.string.end_point) + "\n" + record.getString("text_last_time"), 12, Color.RED), new PointF(0, -55));
                                endLabel.setTag("VEHICLE");
                                map.pushPin(endLabel);
                            }
                        }

                        // A line needs at least two points, so a single-record history gets
                        // markers only.
                        if(VehicleDatas.vehicleHistory.length() > 1) {
                            Line line = new Line(lineLocations);
                            line.setWidth(7); line.setColor(new float[]{.1f, .1f, .9f, 1});
                            map.addLine(line);
                        }

                        // change region to fit bounding box.
                        if(bound) {
                            // getBound scans all records for the min and max longitude and
                            // latitude and returns the four corners. Example: points (100.5, 13.7)
                            // and (100.6, 13.9) give (100.5, 13.7), (100.5, 13.9), (100.6, 13.9)
                            // and (100.6, 13.7). The ±10000 starting values lie outside any
                            // coordinate, so the first record replaces them.
                            List<IMarker> bList = new ArrayList<IMarker>();
                            bList.add(new IMarker() {
                                public MapLocation[] getBound() {
                                    MapLocation[] bounds = new MapLocation[4];
                                    double minLng = 10000.0, minLat = 10000.0, maxLng = -10000.0, maxLat = -10000.0;
                                    try {
                                        for (int i = 0; i < VehicleDatas.vehicleHistory.length(); i++) {
                                            double lng = VehicleDatas.vehicleHistory.getJSONObject(i).getDouble("lng");
                                            double lat = VehicleDatas.vehicleHistory.getJSONObject(i).getDouble("lat");

                                            if (lng > maxLng) maxLng = lng;
                                            if (lat > maxLat) maxLat = lat;
                                            if (lng < minLng) minLng = lng;
                                            if (lat < minLat) minLat = lat;
                                        }

                                        bounds[0] = new MapLocation(minLng, minLat);
                                        bounds[1] = new MapLocation(minLng, maxLat);
                                        bounds[2] = new MapLocation(maxLng, maxLat);
                                        bounds[3] = new MapLocation(maxLng, minLat);
                                    }catch (Exception ex){ Log.e("Unexpected", "mapInvalidate bound => " + ex.toString()); }
                                    return bounds;
                                }
                            });
                            map.bound(bList);
                        }
                    }
                }
            }
        }catch (Exception ex){
            Log.e("Unexpected", "mapInvalidate => " + ex.toString());
        }
    }

    /**
     * Called only from mapInvalidate, right after the pins are cleared. At zoom 15 or more it
     * pushes an icon and a coloured name label for each POI; below that it only records that POIs
     * are gone, since clearPin already removed them.
     */
    private void toggleShowPOI(){
        try {
            if (map.getZoom() >= 15){
                for(int i = 0; i < VehicleDatas.pois.length(); i++){
                    JSONObject poi = VehicleDatas.pois.getJSONObject(i);
                    MapLocation loc = new MapLocation(poi.getDouble("pos_long"), poi.getDouble("pos_lat"));

                    // The POI icon is loaded from assets by the file name in poi_image_src at 32
                    // by 37 and anchored at (0,-18).
                    Pin pin = new Pin(loc, AssetUtils.getBitmapFromAsset(context, poi.getString("poi_image_src"), 32, 37), new PointF(0, -18));

                    // Colour names green, blue, orange and red map to fixed colours; any other
                    // value keeps the label black.
                    int color = Color.BLACK;
                    if(poi.getString("color").equals("green")) color = Color.parseColor("#04B404");
                    else if(poi.getString("color").equals("blue")) color = Color.parseColor("#045FB4");
                    else if(poi.getString("color").equals("orange")) color = Color.parseColor("#FFBF00");
                    else if(poi.getString("color").equals("red")) color = Color.parseColor("#DF0101");
                    Pin label = new Pin(loc, UIDisplay.textAsBitmap(poi.getString("poi_name"), 10, color), new PointF(0, 20));

                    pin.setTag("POI"); label.setTag("POI_Label");
                    map.pushPin(pin); map.pushPin(label);
                }
                poiShown = true;
            }else if(poiShown){
                poiShown = false;
                Log.e("Unexpected", "Clear POI");
            }
        }catch (Exception ex){
            Log.e("Unexpected", "toggleShowPOI => " + ex.toString());
        }
    }

    /**
     * Removes the old popup if a vehicle was already selected, stores the new index, pans with
     * animation to the vehicle and shows its registration number as the title. It draws no popup;
     * changeShowMode or mapInvalidate does that.
     */
    private void selectVehicle(int position){
        try {
            if (VehicleDatas.selected >= 0) map.removePin(cursorPin);

            VehicleDatas.selected = position;
            map.setLocation(new MapLocation(VehicleDatas.vehicles.getJSONObject(VehicleDatas.selected).getDouble("lng"), VehicleDatas.vehicles.getJSONObject(VehicleDatas.selected).getDouble("lat")), true);
            setTitle(VehicleDatas.vehicles.getJSONObject(VehicleDatas.selected).getString("regist_no"));
        }catch (Exception ex){
            Log.e("Unexpected", "selectVehicle => " + ex.toString());
        }
    }

    /**
     * Builds the popup bitmap for the selected vehicle, anchors it at (0,145) over the vehicle and
     * pushes it. The caller must have set VehicleDatas.selected to a valid index. Tapping the
     * popup opens VehicleInfoActivity.
     */
    public void drawPopup(){
        try {
            JSONObject vSelected = VehicleDatas.vehicles.getJSONObject(VehicleDatas.selected);
            MapLocation loc2 = new MapLocation(vSelected.getDouble("lng"), vSelected.getDouble("lat"));
            cursorPin = new Pin(loc2, VehicleDatas.popupBitmapVehicle(context, VehicleDatas.selected), new PointF(0, 145));
            cursorPin.setListener(new IPinListener() {
                @Override
                public boolean onPinClick(Pin bestChoosedPin, Pin[] otherPin) {
                    try{
                        startActivity(new Intent(MainActivity.context, VehicleInfoActivity.class));
                    } catch (Exception ex) {
                        Log.e("Unexpected", "Pin Popup Clicked => " + ex.toString());
                    }
                    return false;
                }

                @Override
                public boolean onLongClickPin(Pin bestChoosedPin, Pin[] otherPin) { return false; }

                @Override
                public boolean onPinDoubleClick(Pin bestChoosedPin, Pin[] otherPin) { return false; }
            });
            cursorPin.setTag("VEHICLE");
            map.pushPin(cursorPin);
        }catch (Exception ex){
            Log.e("Unexpected", "drawPopup => " + ex.toString());
        }
    }

    /**
     * Posts Track_getCurrentVehicles. On "ok" it replaces the vehicle array, rebuilds the
     * right-hand list and its click handling, applies a pending warning command, reselects and
     * redraws, then fetches notifications. getNotification runs only after a successful vehicle
     * fetch.
     */
    public void getVehicles(){
        try {
            final MyHttpUrlConnection post = new MyHttpUrlConnection(MyApplication.host + MyApplication.operations);
            HashMap<String, String> p = new HashMap<String, String>();
            p.put("info_code", "Track_getCurrentVehicles");

            p.put("pass_code", MyApplication.passcode);

            p.put("uuid", MyApplication.uuid);
            p.put("client", MyApplication.client);
            p.put("username", MyApplication.username);
            p.put("user_token", MyApplication.user_token);

            p.put("vehicle_view_by", "regist_no");
            p.put("get_basic", "Y");
            p.put("get_data", "Y");
            post.doPost(p, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        switch (msg.what) {
                            case 1:
                                JSONObject json = new JSONObject(((String) msg.obj));
                                if (json.getString("what").equalsIgnoreCase("ok")) {
                                    VehicleDatas.vehicles = json.getJSONArray("vehicles");

                                    VehicleDatas.vAdapter = new VehicleEntryAdapter(MainActivity.context);
                                    ((ListView) findViewById(R.id.listVehicle)).setAdapter(VehicleDatas.vAdapter);
                                    ((ListView) findViewById(R.id.listVehicle)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                            try {
                                                // The list lives in the right panel, so the click
                                                // slides right back to the map.
                                                totalLayout.setAnimation(TransRightAnim);
                                                totalLayout.startAnimation(TransRightAnim);
                                                menuMode = 0;

                                                handler.postDelayed(new Runnable() {
                                                    public void run() {
                                                        // The clicked row's id is mapped through indexId to
                                                        // its index in VehicleDatas.vehicles, because list
                                                        // positions may differ from array positions. This
                                                        // runs 1100 ms after the click.
                                                        selectVehicle(VehicleDatas.indexId.get(VehicleDatas.vAdapter.items.get(position).id));
                                                        changeShowMode(0);
                                                    }
                                                }, 1100);
                                            }catch (Exception ex){ Log.e("Unexpected", "Menu Click => " + ex.toString()); }
                                        }
                                    });

                                    // A pending WARNING command selects the vehicle whose id
                                    // matches cmdcode, if indexId has it. All four command fields
                                    // are cleared either way, so the command applies once.
                                    if(!MyApplication.cmdcode.equals("") && MyApplication.cmdtype.equals("WARNING")){
                                        if(VehicleDatas.indexId.containsKey(MyApplication.cmdcode)){
                                            VehicleDatas.selected = VehicleDatas.indexId.get(MyApplication.cmdcode);
                                        }

                                        MyApplication.cmdcode = "";
                                        MyApplication.cmdtype = "";
                                        MyApplication.cmdtitle = "";
                                        MyApplication.cmdmessage = "";
                                    }

                                    // Selection is reapplied against the fresh array.
                                    // changeShowMode(0, false) refreshes the buttons without a
                                    // redraw, then mapInvalidate redraws everything.
                                    if (VehicleDatas.selected >= 0 && map != null) {
                                        selectVehicle(VehicleDatas.selected);
                                        if(showMode == 0) changeShowMode(0, false);
                                    }
                                    mapInvalidate(false);

                                    getNotification();
                                }
                                break;
                            case 2:
                                Log.e("Unexpected", "getVehicles doPost => Network Error");
                                break;
                        }
                    } catch (Exception ex) {
                        Log.e("Unexpected", "getVehicles doPost => " + ex.toString());
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("Unexpected", "getVehicles => " + ex.toString());
        }
    }

    /**
     * Shows a cancellable wait dialog and posts HData_getTrackHistory for the selected vehicle. It
     * sends skip_time_on_stop from user_data and either a named range or explicit dates and times;
     * named ranges pass empty strings. The caller must ensure a vehicle is selected and user_data
     * is loaded.
     */
    public void getTrackHistory(String cdt, String startHdate, String endHdate, String startHtime, String endHtime){
        try {
            waitDialog = new CustomWaitDialogUI();
            waitDialog.showDialog(context, getString(R.string.app_name), getString(R.string.please_wait), getString(R.string.text_cancel));

            final MyHttpUrlConnection post = new MyHttpUrlConnection(MyApplication.host + MyApplication.operations);
            HashMap<String, String> p = new HashMap<String, String>();
            p.put("info_code", "HData_getTrackHistory");

            p.put("pass_code", MyApplication.passcode);

            p.put("uuid", MyApplication.uuid);
            p.put("client", MyApplication.client);
            p.put("username", MyApplication.username);
            p.put("user_token", MyApplication.user_token);

            p.put("vehicle_id", VehicleDatas.vehicles.getJSONObject(VehicleDatas.selected).getString("id"));
            p.put("skip_run_exceed", "N");
            p.put("skip_time_on_stop", MyApplication.user_data.getString("skip_time_on_stop"));
            p.put("get_all", "Y");
            p.put("custom_datetime_range", cdt);
            p.put("startHdate", startHdate);
            p.put("startHtime", startHtime);
            p.put("endHdate", endHdate);
            p.put("endHtime", endHtime);

            httpHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        waitDialog.dismiss();
                        // A reply that arrives after the user cancelled is dropped once the dialog
                        // is dismissed.
                        if (!waitDialog.isCancelled) {
                            switch (msg.what) {
                                case 1:
                                    JSONObject json = new JSONObject(((String) msg.obj));

                                    if (json.getString("what").equalsIgnoreCase("ok")) {
                                        ((TextView) findViewById(R.id.textDetail)).setText(getString(R.string.label_history) + " " + json.getString("filter_text"));

                                        VehicleDatas.vehicleHistory = json.getJSONArray("records");

                                        // Passing true forces a redraw even when already in
                                        // history mode, and mapInvalidate(true) fits the view to
                                        // the new track.
                                        changeShowMode(1, true);
                                    }
                                    break;
                                case 2:
                                    Log.e("Unexpected", "getTrackHistory doPost => Network Error");
                                    break;
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("Unexpected", "getTrackHistory doPost => " + ex.toString());
                    }
                }
            };
            post.doPost(p, httpHandler);
        } catch (Exception ex) {
            Log.e("Unexpected", "getTrackHistory => " + ex.toString());
        }
    }

    /**
     * Posts Geometry_getPOIList. On "ok" it stores the POIs and starts getVehicles, so the first
     * map load runs POIs, then vehicles, then notifications. On failure, vehicles wait for the
     * timer's next refresh.
     */
    public void getPOIs(){
        try {
            final MyHttpUrlConnection post = new MyHttpUrlConnection(MyApplication.host + MyApplication.operations);
            HashMap<String, String> p = new HashMap<String, String>();
            p.put("info_code", "Geometry_getPOIList");

            p.put("pass_code", MyApplication.passcode);

            p.put("uuid", MyApplication.uuid);
            p.put("client", MyApplication.client);
            p.put("username", MyApplication.username);
            p.put("user_token", MyApplication.user_token);

            post.doPost(p, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        switch (msg.what) {
                            case 1:
                                JSONObject json = new JSONObject(((String) msg.obj));
                                if (json.getString("what").equalsIgnoreCase("ok")) {
                                    VehicleDatas.pois = json.getJSONArray("pois");
                                    getVehicles();
                                }
                                break;
                            case 2:
                                Log.e("Unexpected", "getPOIs doPost => Network Error");
                                break;
                        }
                    } catch (Exception ex) {
                        Log.e("Unexpected", "getPOIs doPost => " + ex.toString());
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("Unexpected", "getPOIs => " + ex.toString());
        }
    }

    public void getNotification(){
        try {
            final MyHttpUrlConnection poster = new MyHttpUrlConnection(MyApplication.host + MyApplication.operations);
            HashMap<String, String> p = new HashMap<String, String>();
            p.put("info_code", "Notification_getLast");

            p.put("pass_code", MyApplication.passcode);

            p.put("uuid", MyApplication.uuid);
            p.put("client", MyApplication.client);
            p.put("username", MyApplication.username);
            p.put("user_token", MyApplication.user_token);

            // The request sends num as "2000".
            p.put("num", "2000");

            poster.doPost(p, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        switch (msg.what) {
                            case 1:
                                JSONObject json = new JSONObject(((String) msg.obj));

                                if (json.getString("what").equalsIgnoreCase("ok")) {
                                    VehicleDatas.notifications = json.getJSONArray("records");

                                    // The count comes from "num", not from the length of records.
                                    // Counts above 99 show as "99+"; example: 150 gives "99+"
                                    // followed by the warning text. A count of 0 hides the panel.
                                    mNotifCount = json.getInt("num");

                                    ((TextView) findViewById(R.id.notif_count)).setText((mNotifCount > 99 ? "99+" : String.valueOf(mNotifCount)) + " " + getString(R.string.new_warning));

                                    if (mNotifCount > 0) findViewById(R.id.notifyPanel).setVisibility(View.VISIBLE);
                                    else findViewById(R.id.notifyPanel).setVisibility(View.GONE);
                                }else{
                                    Log.e("Unexpected", json.getString("result_text"));
                                }
                                break;
                            case 2:
                                Log.e("Unexpected", "loadNotification doPost => Network Error");
                                break;
                        }
                    } catch (Exception ex) {
                        Log.e("Unexpected", "loadNotification doPost => " + ex.toString());
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("Unexpected", "loadNotification => " + ex.toString());
        }
    }

    /**
     * Posts Notification_read with the five fields that identify one notification. Only a not-ok
     * reply is logged, and nothing on screen changes.
     */
    public void readNotification(String vehicle_id, String notification_type, String ref_id, String start_recorded_time, String notify_time){
        try {
            final MyHttpUrlConnection poster = new MyHttpUrlConnection(MyApplication.host + MyApplication.operations);
            HashMap<String, String> p = new HashMap<String, String>();
            p.put("info_code", "Notification_read");

            p.put("pass_code", MyApplication.passcode);

            p.put("uuid", MyApplication.uuid);
            p.put("client", MyApplication.client);
            p.put("username", MyApplication.username);
            p.put("user_token", MyApplication.user_token);

            p.put("vehicle_id", vehicle_id);
            p.put("notification_type", notification_type);
            p.put("ref_id", ref_id);
            p.put("start_recorded_time", start_recorded_time);
            p.put("notify_time", notify_time);

            poster.doPost(p, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        switch (msg.what) {
                            case 1:
                                JSONObject json = new JSONObject(((String) msg.obj));

                                if (!json.getString("what").equalsIgnoreCase("ok")) {
                                    Log.e("Unexpected", json.getString("result_text"));
                                }
                                break;
                            case 2:
                                Log.e("Unexpected", "readNotification doPost => Network Error");
                                break;
                        }
                    } catch (Exception ex) {
                        Log.e("Unexpected", "readNotification doPost => " + ex.toString());
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("Unexpected", "readNotification => " + ex.toString());
        }
    }

    /**
     * A redraw is requested only when the mode changes. Example: tapping a vehicle pin while in
     * mode 0 only draws the popup instead of rebuilding every pin.
     */
    public void changeShowMode(final int toMode){
        boolean invalidate = false;
        if(showMode != toMode) invalidate = true;

        changeShowMode(toMode, invalidate);
    }

    /**
     * All six mode-dependent controls are hidden first, then the new mode shows its own. This
     * order keeps a control from one mode from staying visible in the other.
     */
    public void changeShowMode(final int toMode, boolean invalidate){
        try {
            showMode = toMode;

            MainActivity.this.findViewById(R.id.btnWatchVehicle).setVisibility(View.GONE);
            MainActivity.this.findViewById(R.id.btnVehicleInfo).setVisibility(View.GONE);
            MainActivity.this.findViewById(R.id.btnCalendar).setVisibility(View.GONE);

            MainActivity.this.findViewById(R.id.textDetail).setVisibility(View.GONE);
            MainActivity.this.findViewById(R.id.btnSimulate).setVisibility(View.GONE);
            MainActivity.this.findViewById(R.id.btnSimulateStop).setVisibility(View.GONE);

            if(showMode == 0) {// 0 = Current Vehicles Mode
                // Leaving history stops any replay; a step still pending sees isSimulate false and
                // ends the chain.
                isSimulate = false;

                if (VehicleDatas.selected >= 0) {
                    MainActivity.this.findViewById(R.id.btnWatchVehicle).setVisibility(View.VISIBLE);
                    MainActivity.this.findViewById(R.id.btnVehicleInfo).setVisibility(View.VISIBLE);
                    MainActivity.this.findViewById(R.id.btnCalendar).setVisibility(View.VISIBLE);
                    ((ImageButton) MainActivity.this.findViewById(R.id.btnCalendar)).setImageResource(R.drawable.history);
                }

                // With a redraw, mapInvalidate also draws the popup. Without one, only the popup
                // is pushed.
                if (invalidate) {
                    mapInvalidate(false);
                    selectedMenu = 4;
                    menuAdapter.notifyDataSetChanged();
                } else if (VehicleDatas.selected >= 0) {
                    drawPopup();
                }
            }else if(showMode == 1){// 1 = Track History Mode
                MainActivity.this.findViewById(R.id.btnCalendar).setVisibility(View.VISIBLE);
                ((ImageButton) MainActivity.this.findViewById(R.id.btnCalendar)).setImageResource(R.drawable.ic_action_go_to_today);
                MainActivity.this.findViewById(R.id.textDetail).setVisibility(View.VISIBLE);

                if (VehicleDatas.selected >= 0){
                    // The play button needs a selected vehicle. Without one, the detail line shows
                    // the position-history text instead.
                    MainActivity.this.findViewById(R.id.btnSimulate).setVisibility(View.VISIBLE);
                }else{
                    ((TextView) MainActivity.this.findViewById(R.id.textDetail)).setText(getString(R.string.position_history_at));
                }

                if (invalidate) {
                    mapInvalidate(true);
                    selectedMenu = 5;
                    menuAdapter.notifyDataSetChanged();
                }
            }
        }catch (Exception ex){
            Log.e("Unexpected", "changeShowMode => " + ex.toString());
        }
    }

    /**
     * Each call queues one step after simulateInterval / simulateMultiply ms. The step moves cPin,
     * cLabel and cSign to record currentSimulate, updates their icons, recentres without
     * animation, advances the index, sets the next delay and calls this again. It needs cPin,
     * which mapInvalidate creates in history mode.
     */
    public void simulateRoute(){
        try {
            if(cPin != null) {
                // A step still pending from an earlier chain, such as one paused and played again
                // within the delay, is dropped so only one chain runs.
                handlerSimulate.removeCallbacksAndMessages(null);
                handlerSimulate.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            // If paused, the step does nothing and the chain stops, keeping
                            // currentSimulate so play resumes from the same record.
                            if(isSimulate){
                                if(currentSimulate < VehicleDatas.vehicleHistory.length()) {
                                    JSONObject record = VehicleDatas.vehicleHistory.getJSONObject(currentSimulate);
                                    MapLocation loc = new MapLocation(record.getDouble("lng"), record.getDouble("lat"));

                                    cPin.setIcon(MyApplication.host + record.getString("vehicle_img"));
                                    cLabel.setIcon(VehicleDatas.popupBitmapHistory(MainActivity.context, currentSimulate));

                                    cPin.setLocation(loc);
                                    cLabel.setLocation(loc);
                                    cSign.setLocation(loc);
                                    if (!record.getString("v_sign").equals("")) cSign.setIcon(MyApplication.host + record.getString("v_sign"));
                                    else cSign.setIcon(AssetUtils.getBitmapFromAsset(context, "blank.png"));

                                    map.setLocation(new MapLocation(record.getDouble("lng"), record.getDouble("lat")), false);
                                    currentSimulate++;

                                    // An OFF record makes the next wait 500 / 10 = 50 ms instead
                                    // of 500 ms, so stopped stretches pass quickly.
                                    if(record.getString("vehicle_state").equals("OFF")) simulateMultiply = 10;
                                    else simulateMultiply = 1;

                                    simulateRoute();
                                }else{
                                    // Past the last record, the replay resets to the start and
                                    // restores the play icon.
                                    isSimulate = false;
                                    currentSimulate = 0;

                                    ((ImageButton) findViewById(R.id.btnSimulate)).setImageResource(R.drawable.ic_action_play);
                                    findViewById(R.id.btnSimulateStop).setVisibility(View.GONE);
                                }
                            }
                        } catch (Exception ex) {
                            Log.e("Unexpected", "Run simulateRoute => " + ex.toString());
                        }
                    }
                }, simulateInterval / simulateMultiply);
            }
        }catch (Exception ex){
            Log.e("Unexpected", "simulateRoute => " + ex.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The home item does nothing but counts as handled. action_vehicle toggles the right vehicle
     * list: from the map it slides left into mode 2, and from any other mode it slides right back
     * to mode 0.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {

        } else if (id == R.id.action_vehicle) {
            if(menuMode == 0) {
                totalLayout.setAnimation(TransLeftAnim);
                totalLayout.startAnimation(TransLeftAnim);
                menuMode = 2;
            } else {
                totalLayout.setAnimation(TransRightAnim);
                totalLayout.startAnimation(TransRightAnim);
                menuMode = 0;
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        try {
            // While processing is set, the click only shows the please-wait alert and returns.
            if (processing) { UIDisplay.showAlert(MyResource.getString(context, R.string.please_wait)); return; }
            processing = true;

            if (v.getId() == R.id.btnZoomIn) {
                // Zoom buttons are ignored during a replay.
                if (map != null && !isSimulate) map.zoomIn(true);
            } else if (v.getId() == R.id.btnZoomOut) {
                if (map != null && !isSimulate) map.zoomOut(true);
            } else if (v.getId() == R.id.btnCurrentPosition) {
                if (map != null) {
                    // Centres on the selected vehicle, or asks the map for the device location
                    // when none is selected; the answer arrives in onGetCurrentLocation.
                    if(VehicleDatas.selected >= 0) map.setLocation(new MapLocation(VehicleDatas.vehicles.getJSONObject(VehicleDatas.selected).getDouble("lng"), VehicleDatas.vehicles.getJSONObject(VehicleDatas.selected).getDouble("lat")), true);
                    else map.getCurrentLocation();
                }
            } else if(v.getId() == R.id.btnMapToggle){
                // From the map, slides right to show the left menu (mode 1); from any other mode,
                // slides left back to the map.
                if(menuMode == 0) {
                    totalLayout.setAnimation(TransRightAnim);
                    totalLayout.startAnimation(TransRightAnim);
                    menuMode = 1;
                } else {
                    totalLayout.setAnimation(TransLeftAnim);
                    totalLayout.startAnimation(TransLeftAnim);
                    menuMode = 0;
                }
            } else if (v.getId() == R.id.btnWatchVehicle) {
                setTitle(getString(R.string.app_name) + " V" + MyApplication.app_version_name);
                // Clears the selection and removes the popup. The mode stays 0, so changeShowMode
                // only hides the vehicle buttons.
                VehicleDatas.selected = -1; map.removePin(cursorPin);
                changeShowMode(0);
            } else if (v.getId() == R.id.btnVehicleInfo) {
                startActivity(new Intent(context, VehicleInfoActivity.class));
            } else if (v.getId() == R.id.btnCalendar) {
                showCalendarDialog();
            } else if (v.getId() == R.id.btnSimulate) {
                // Play or pause. Play redraws the history, which rebuilds cPin at the first
                // record, then starts a step chain from the current currentSimulate. Pause only
                // swaps the icon, and the next step ends the chain.
                isSimulate = !isSimulate;
                if(isSimulate) {
                    ((ImageButton) findViewById(R.id.btnSimulate)).setImageResource(R.drawable.ic_action_pause);
                    findViewById(R.id.btnSimulateStop).setVisibility(View.VISIBLE);

                    mapInvalidate(false);
                    simulateRoute();
                }else{
                    ((ImageButton) findViewById(R.id.btnSimulate)).setImageResource(R.drawable.ic_action_play);
                }
            } else if (v.getId() == R.id.btnSimulateStop) {
                // Stop resets the index to 0, and the pending step ends because isSimulate is
                // false.
                isSimulate = false; currentSimulate = 0;
                ((ImageButton) findViewById(R.id.btnSimulate)).setImageResource(R.drawable.ic_action_play);
                findViewById(R.id.btnSimulateStop).setVisibility(View.GONE);
            } else if (v.getId() == R.id.notifyPanel) {
                startActivity(new Intent(context, NotificationActivity.class));
            }
        }catch (OutOfMemoryError e) {
            Log.e("Unexpected", "onClick => Out of Memory");
        }catch (Exception ex){
            Log.e("Unexpected", "onClick => " + ex.toString());
        }

        // Reached after caught exceptions too, so a failed click does not block later clicks.
        processing = false;
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();

            // UIDisplay alerts are shown against this activity from now on.
            UIDisplay.context = this;

            // screen_action is read once per start and reset to ACTION_NONE. ACT_TOKEN_OK
            // registers again with the new token (which shows the map and stores the ranges) and
            // fetches the POIs that the refused first fetch left null, ACT_SHOW_HISTORY_DIALOG
            // opens the range dialog, and ACT_SELECT_VEHICLE_FROM_NOTIFICATION opens the
            // notification whose index NotificationActivity left in argument 0. For those two the
            // reset comes first, so a failure there is not retried on the next start.
            if (MyApplication.screen_action == MyApplication.ACT_TOKEN_OK) {
                initServerSettings();
                if (VehicleDatas.pois == null) getPOIs();
                MyApplication.screen_action = MyApplication.ACTION_NONE;
            }else if (MyApplication.screen_action == MyApplication.ACT_SHOW_HISTORY_DIALOG) {
                MyApplication.screen_action = MyApplication.ACTION_NONE;
                showCalendarDialog();
            }else if (MyApplication.screen_action == MyApplication.ACT_SELECT_VEHICLE_FROM_NOTIFICATION) {
                MyApplication.screen_action = MyApplication.ACTION_NONE;

                // Argument 0 holds the index of the tapped row in VehicleDatas.nAdapter.items as
                // text.
                int selectedIndex = Integer.parseInt(MyApplication.getArgument("NotificationActivity", 0));
                JSONObject notify = VehicleDatas.nAdapter.items.get(selectedIndex);

                Log.e("Unexpected", "" + String.valueOf(VehicleDatas.indexId.get(notify.getString("vehicle_id"))));

                readNotification(notify.getString("vehicle_id"), notify.getString("notification_type"), notify.getString("ref_id"), notify.getString("start_recorded_time"), notify.getString("notify_time"));

                // The vehicle id is concatenated onto "" so the indexId lookup uses a String key.
                selectVehicle(VehicleDatas.indexId.get(""+notify.getString("vehicle_id")));
                changeShowMode(0);
            }else if (isExit) {
                finish();
                System.exit(0);
            }else if(check_server == true) {
                // While registration has not succeeded, each start registers again: through the
                // push-token broadcast when initGCM starts it, otherwise directly.
                if(initGCM() == false) initServerSettings();
            }
        } catch (Exception ex) {
            Log.e("Unexpected", "onStart => " + ex.toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // A fetch runs on return from onPause, because the timer skipped fetches while
            // keepRealtime was false.
            if(keepRealtime == false) getVehicles();
            keepRealtime = true;

            // The receiver built in initGCM is registered only between onResume and onPause.
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,new IntentFilter(MyApplication.GCM_REGISTRATION_COMPLETE));
        }catch (Exception ex) { }
    }

    @Override
    protected void onPause() {
        try {
            // Stops timer-driven fetches while the screen is in the background.
            keepRealtime = false;

            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
            // Cancels a pending device-location request so onGetCurrentLocation does not fire
            // while paused.
            if(map != null) map.cancelGetCurrentLocation();
        }catch (Exception ex) { }

        super.onPause();
    }

    /**
     * Deletes the Temp folder under local_path, then stops the GPS tracker and both timers. The
     * static gps field is set to null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            ImageOperations.clearDir(MyApplication.local_path + "/Temp");

            if(gps != null) { gps.stopUsingGPS(); gps = null; }
            if (countTimer != null) { countTimer.cancel(); countTimer = null; }
            if (countTimerGPS != null) { countTimerGPS.cancel(); countTimerGPS = null; }
        } catch (Exception ex) {
            Log.e("Unexpected", "OnDestroy => " + ex.toString());
        }
    }

    /**
     * Back closes an open side panel, left (mode 1) or right (mode 2), before it asks to exit.
     */
    @Override
    public void onBackPressed() {
        try {
            if (menuMode == 1) {
                totalLayout.setAnimation(TransLeftAnim);
                totalLayout.startAnimation(TransLeftAnim);
                menuMode = 0;
            } else if (menuMode == 2) {
                totalLayout.setAnimation(TransRightAnim);
                totalLayout.startAnimation(TransRightAnim);
                menuMode = 0;
            } else {
                confirmExitApp();
            }
        } catch (Exception ex) {
            Log.e("Unexpected", "onBackPressed => " + ex.toString());
        }
    }

    public void onDoubleClick(MapLocation location, int action) {
    }

    public void onClick(MapLocation location, int action) {
    }

    public void onFihishCheckCacheSize(long nByte) {
    }

    /**
     * The map reports the time in milliseconds, and integer division shows whole seconds; example:
     * 2500 shows "clear cache 2 sec". The toast is posted to the UI thread.
     */
    public void onFinishClearCache(final long executionTime) {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(MainActivity.context, "clear cache " + executionTime / 1000 + " sec", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (OutOfMemoryError e) {
        } catch (Exception ex) {
        }
    }

    /**
     * Reply to map.getCurrentLocation from the position button; the map pans to it with animation.
     */
    public void onGetCurrentLocation(final MapLocation currentLocation, Location location) {
        try {
            map.setLocation(currentLocation, true);
        } catch (OutOfMemoryError e) {
        } catch (Exception ex) {
        }
    }

    public void onLongClick(Bundle data) {
    }

    /**
     * Stores the map, sets its background and layers, restores the saved view, and starts the
     * first POI fetch, which chains to vehicles.
     */
    public void onMapCreated(final Map newMap) {
        try {
            map = newMap;
            map.setMapBackground(BitmapFactory.decodeResource(getResources(), R.drawable.map_background));

            setMapLayer();

            Log.i("MyApplication", "First init map, Longdo SDK Version " + Map.getVersion());

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A latitude and longitude of 0 mean no saved centre, and a zoom of -1
                        // means no saved zoom.
                        if (VehicleDatas.lat != 0 && VehicleDatas.lng != 0)
                            map.setLocation(new MapLocation(VehicleDatas.lng, VehicleDatas.lat), false);
                        if (VehicleDatas.zoom != -1) map.setZoom(VehicleDatas.zoom);

                        if (VehicleDatas.pois == null) getPOIs();
                    } catch (OutOfMemoryError e) {
                        Log.e("Unexpected", "onMapCreated => Out of memory");
                    } catch (Exception ex) {
                        Log.e("Unexpected", "onMapCreated => " + ex.toString());
                    }
                }
            });
        } catch (OutOfMemoryError e) {
            Log.e("Unexpected", "onMapCreated => Out of memory");
        } catch (Exception ex) {
            Log.e("Unexpected", "onMapCreated => " + ex.toString());
        }
    }

    public void onMapStatusUpdated(MapLocation location, int zoomLevel, float scale) {
        Log.i("MyApplication", "onMapStatusUpdated => " + location.toString());
    }

    public void onMessage(String message) {
        Log.i("MyApplication", "onMessage => " + message);
    }

    public void onRenderModeChanged(int renderMode) {}
    public void onScale(float scale) {}
    /**
     * Redraws only when zoom crosses level 15 against poiShown, and only when POIs exist. Example:
     * moving from 14 to 15 with poiShown false redraws to add POIs; moving from 15 to 16 does
     * nothing.
     */
    public void postZoom(final int zoomLevel) {
        if(VehicleDatas.pois != null && VehicleDatas.pois.length() > 0) {
            if (map.getZoom() >= 15 && poiShown == false) mapInvalidate(false);
            else if (map.getZoom() < 15 && poiShown == true) mapInvalidate(false);
        }
    }
    public void preZoom(final int zoomLevel) {}

    /**
     * After either slide, the fill-after transform is cleared and replaced by a real left margin
     * for menuMode: 0 gives -menu width, 1 gives 0, and 2 gives -2 × menu width. Example: on a
     * 1080 screen, mode 2 gives -1620. Without the new margin, the panels would snap back when the
     * animation is cleared.
     */
    public void onAnimationEnd(Animation animation) {
        if(animation == TransLeftAnim || animation == TransRightAnim){
            totalLayout.clearAnimation();

            totallayoutParams = new FrameLayout.LayoutParams(TotalLayoutWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT);

            if(menuMode == 0) totallayoutParams.setMargins(-MenuLayoutWidth, 0, 0, 0);
            else if(menuMode == 1) totallayoutParams.setMargins(0, 0, 0, 0);
            else if(menuMode == 2) totallayoutParams.setMargins(-MenuLayoutWidth*2, 0, 0, 0);
            totalLayout.setLayoutParams(totallayoutParams);
        }
    }
    public void onAnimationRepeat(Animation animation) {}
    public void onAnimationStart(Animation animation) {}

    /**
     * Hides the soft keyboard for the focused view, and does nothing when no view has focus.
     */
    private void hideKeyboard(){
        // Loads the currently focused view
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Saves the map position before the dialog appears, so it is stored even if the user cancels.
     * Confirming sets isExit, finishes and ends the process.
     */
    private void confirmExitApp(){
        try {
            if(map != null){
                VehicleDatas.zoom = map.getZoom(); VehicleDatas.lat = map.getLocation().getLat(); VehicleDatas.lng = map.getLocation().getLon();
                BtDataSource db = new BtDataSource(this); db.open(); db.saveCache(); db.close();
            }

            CustomDialogUI dialog = new CustomDialogUI();
            dialog.showDialog(context, getString(R.string.app_name), getString(R.string.confirm_exit), new Runnable() {
                public void run() {
                    try {
                        isExit = true;

                        finish();
                        System.exit(0);
                    }catch (Exception ex){ Log.e("Unexpected", "confirmExitApp => " + ex.toString()); }
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Builds one button per entry in custom_datetime_range, 45 dp high, using the entry's text.
     * The name specific_date_time opens the custom date dialog; any other name requests history
     * for that named range with empty dates. custom_datetime_range must have been loaded by a
     * successful registration.
     */
    private void showCalendarDialog(){

        try {
            View inflator = LayoutInflater.from(context).inflate(R.layout.popup_info_action, null);
            final LinearLayout layout = (LinearLayout) inflator.findViewById(R.id.popup);

            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setView(inflator);
            final AlertDialog dialog = alert.create();

            for(int i=0; i<MyApplication.custom_datetime_range.length(); i++){
                final String key = MyApplication.custom_datetime_range.getJSONObject(i).getString("name");
                String text = MyApplication.custom_datetime_range.getJSONObject(i).getString("text");

                Button btn = new Button(context);
                btn.setTextColor(Color.parseColor("#333333"));
                btn.setBackgroundResource(R.drawable.button_white);
                btn.setText(text);
                btn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIDisplay.convertDPToPixels(context, 45)));

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (key.equals("specific_date_time")) showCustomDateDialog(); else getTrackHistory(key, "", "", "", "");
                            // The dialog closes after the action starts, whichever button was
                            // pressed.
                            dialog.dismiss();
                        } catch (Exception ex) {
                            Log.e("Unexpected", "InfoActivity showActionDialog => " + ex.toString());
                        }
                    }
                });

                layout.addView(btn);
            }
            dialog.show();
        } catch (Exception ex) {
            Log.e("Unexpected", "InfoActivity showActionDialog => " + ex.toString());
        }
    }

    /**
     * Opens the date picker at the date in the field, or at today if the text does not parse.
     */
    private void showDateDialogfromEditText(final EditText dateEdit) {
        try {
            Calendar mcurrentTime = Calendar.getInstance();

            // Dates are shown in the Buddhist calendar (year + 543)
            try {
                String tdate[] = dateEdit.getText().toString().split("/");
                // Example: "15/03/2567" sets year 2567 - 543 = 2024, month 3 - 1 = 2 (Calendar
                // months start at 0) and day 15.
                mcurrentTime.set(Integer.parseInt(tdate[2])-543, Integer.parseInt(tdate[1])-1, Integer.parseInt(tdate[0]));
            }catch (Exception ex){}

            final CustomDateDialogUI dDialog = new CustomDateDialogUI();
            dDialog.showDialog(context, mcurrentTime, new Runnable() {
                public void run() {
                    try {
                        // The picked date is written back as day/month/ followed by the year plus
                        // 543; example: 15 March 2024 becomes "15/03/2567".
                        dateEdit.setText(DateFormat.format("dd/MM/", dDialog.customDate) + String.valueOf(dDialog.customDate.get(Calendar.YEAR)+543));
                    } catch (Exception ex) {
                        Log.e("Unexpected", "showDateDialogfromEditText on set date => " + ex.toString());
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("Unexpected", "showDateDialogfromEditText => " + ex.toString());
        }
    }

    /**
     * Opens a 24-hour time picker at the "HH:mm" in the field, or at the current time if parsing
     * fails.
     */
    private void showTimeDialogfromEditText(final EditText timeEdit) {
        try {
            int hour, minute;
            try {
                String ttime[] = timeEdit.getText().toString().split(":");
                hour = Integer.parseInt(ttime[0]);
                minute = Integer.parseInt(ttime[1]);
            }catch (Exception ex){
                Calendar mcurrentTime = Calendar.getInstance();
                hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                minute = mcurrentTime.get(Calendar.MINUTE);
            }

            TimePickerDialog mTimePicker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                    DecimalFormat nf = new DecimalFormat("00");
                    // Hours and minutes are padded to two digits; example: 7 and 5 become "07:05".
                    timeEdit.setText(nf.format(selectedHour) + ":" + nf.format(selectedMinute));
                }
            }, hour, minute, true);
            mTimePicker.setTitle(getString(R.string.select_time));
            mTimePicker.show();
        } catch (Exception ex) {
            Log.e("Unexpected", "showTimeDialogfromEditText => " + ex.toString());
        }
    }

    /**
     * Asks for one date with a start and end time, defaulting to today from 00:01 to 23:59. Each
     * field opens its picker on touch, and its icon opens the same picker.
     */
    private void showCustomDateDialog(){

        try {
            final Calendar now = Calendar.getInstance();

            View inflator = LayoutInflater.from(context).inflate(R.layout.popup_specific_date, null);

            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setView(inflator);
            final AlertDialog dialog = alert.create();

            final EditText startHdate = (EditText) inflator.findViewById(R.id.startHdate);
            final EditText startHtime = (EditText) inflator.findViewById(R.id.startHtime);
            final EditText endHtime = (EditText) inflator.findViewById(R.id.endHtime);

            // The default date uses the same display form as the picker; example: 5 March 2024
            // shows "05/03/2567".
            startHdate.setText(new SimpleDateFormat("dd/MM/").format(now.getTime())+String.valueOf(now.get(Calendar.YEAR)+543));
            startHtime.setText("00:01");
            endHtime.setText("23:59");

            startHdate.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        // On ACTION_UP alone, so the picker opens once per tap. Returning false
                        // lets the EditText handle the touch as well.
                        if(event.getAction() == MotionEvent.ACTION_UP) {
                            showDateDialogfromEditText(startHdate);
                        }
                    } catch (Exception ex) {
                        Log.e("Unexpected", "startHdate Dialog => " + ex.toString());
                    }
                    return false;
                }
            });
            inflator.findViewById(R.id.startHdateIcon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        showDateDialogfromEditText(startHdate);
                    } catch (Exception ex) {
                        Log.e("Unexpected", "startHdateIcon => " + ex.toString());
                    }
                }
            });

            startHtime.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        if(event.getAction() == MotionEvent.ACTION_UP) {
                            showTimeDialogfromEditText(startHtime);
                        }
                    } catch (Exception ex) {
                        Log.e("Unexpected", "startHtime Dialog => " + ex.toString());
                    }
                    return false;
                }
            });
            inflator.findViewById(R.id.startHtimeIcon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        showTimeDialogfromEditText(startHtime);
                    } catch (Exception ex) {
                        Log.e("Unexpected", "startHtimeIcon => " + ex.toString());
                    }
                }
            });

            endHtime.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        if(event.getAction() == MotionEvent.ACTION_UP) {
                            showTimeDialogfromEditText(endHtime);
                        }
                    } catch (Exception ex) {
                        Log.e("Unexpected", "endHtime Dialog => " + ex.toString());
                    }
                    return false;
                }
            });
            inflator.findViewById(R.id.endHtimeIcon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        showTimeDialogfromEditText(endHtime);
                    } catch (Exception ex) {
                        Log.e("Unexpected", "endHtimeIcon => " + ex.toString());
                    }
                }
            });

            inflator.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                    } catch (Exception ex) {
                        Log.e("Unexpected", "button_cancel => " + ex.toString());
                    }
                }
            });
            inflator.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                        // The single date field is passed as both start and end date, so the
                        // request covers one day between the two times.
                        getTrackHistory("specific_date_time", startHdate.getText().toString(), startHdate.getText().toString(), startHtime.getText().toString(), endHtime.getText().toString());
                    } catch (Exception ex) {
                        Log.e("Unexpected", "button_ok => " + ex.toString());
                    }
                }
            });

            dialog.show();
        } catch (Exception ex) {
            Log.e("Unexpected", "showCustomDateDialog => " + ex.toString());
        }
    }

}
