/*
 * Shows the details of the vehicle chosen in VehicleDatas and lets the user act on it. onCreate
 * reads that vehicle's JSON object once and fills the layout from it. It also wires four buttons:
 * history, stop, cancel stop and call driver. The stop and cancel-stop buttons pass through a
 * confirmation dialog into sendCommand. sendCommand posts the command to the server and shows the
 * reply through a Handler that dismisses the wait dialog. The history button hands control back to
 * the previous screen through MyApplication.screen_action.
 */
package com.melsaza.besttechtracking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidhive.imagefromurl.ImageLoader;
import com.torteren.utils.AssetUtils;
import com.torteren.utils.BasicNameValuePair;
import com.torteren.utils.MyHttpPoster;
import com.torteren.utils.NameValuePair;
import com.torteren.utils.UIDisplay;

import java.util.ArrayList;

import org.json.JSONObject;

public class VehicleInfoActivity extends Activity {
    /**
     * JSON object of the selected vehicle, cached once in onCreate and read by the view setup and
     * the call button.
     */
    private JSONObject vehicle;
    /**
     * Always this activity; kept so the anonymous listeners and the Handler can pass it to dialogs
     * and the image loader.
     */
    private Context context;
    private ImageLoader imgLoader;
    /**
     * Held by this screen alone. sendCommand replaces it before every post, so it only ever holds
     * the handler of the latest command.
     */
    private Handler httpHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The whole setup runs in one try. A missing JSON key makes getString throw JSONException,
        // which stops every later step; the views not yet filled keep their layout defaults, and
        // the error is only logged.
        try {
            context = this;
            // Sets the static UIDisplay.context to this screen before any showAlert from this
            // screen can run.
            UIDisplay.context = this;

            setContentView(R.layout.activity_vehicle);

            getActionBar().setDisplayHomeAsUpEnabled(true);

            // VehicleDatas.selected is an index into the shared vehicles array; an index out of
            // range throws and lands in the catch at the end of onCreate.
            vehicle = VehicleDatas.vehicles.getJSONObject(VehicleDatas.selected);
            // An empty holder_img loads nothing, and the layout's image stays.
            final String image_url = MyApplication.host+vehicle.getString("holder_img");

            imgLoader = new ImageLoader(context);

            // Tests the raw holder_img value rather than image_url, because image_url always
            // carries the host prefix and is never empty.
            if (!vehicle.getString("holder_img").equals("")) {
                imgLoader.DisplayImage(image_url, R.drawable.car, (ImageView)findViewById(R.id.vehicle_image));
            }

            findViewById(R.id.btnHistory).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // This button starts no activity itself. It only stores
                        // ACT_SHOW_HISTORY_DIALOG in MyApplication.screen_action and closes this
                        // screen.
                        MyApplication.screen_action = MyApplication.ACT_SHOW_HISTORY_DIALOG;
                        finish();
                    } catch (Exception ex) {
                        Log.e("Unexpected", "btnHistory Clicked => "+ex.toString());
                    }
                }
            });

            // Clicking does not stop the vehicle directly. sendCommand("STOP") is wrapped in the
            // Runnable given to CustomDialogUI.showDialog together with the confirm_stop_vehicle
            // text.
            findViewById(R.id.btnStopVehicle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        CustomDialogUI dialog = new CustomDialogUI();
                        dialog.showDialog(context, getString(R.string.app_name), getString(R.string.confirm_stop_vehicle), new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    sendCommand("STOP");
                                } catch (Exception ex) {
                                    Log.e("Unexpected", "btnStopVehicle Clicked => "+ex.toString());
                                }
                            }
                        });
                    } catch (Exception ex) {
                        Log.e("Unexpected", "btnStopVehicle Clicked => " + ex.toString());
                    }
                }
            });

            // Same flow as the stop button, but the Runnable sends "CANCEL_STOP" with the
            // confirm_stop_cancel text.
            findViewById(R.id.btnStopVehicleCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        CustomDialogUI dialog = new CustomDialogUI();
                        dialog.showDialog(context, getString(R.string.app_name), getString(R.string.confirm_stop_cancel), new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    sendCommand("CANCEL_STOP");
                                } catch (Exception ex) {
                                    Log.e("Unexpected", "btnStopVehicle Clicked => "+ex.toString());
                                }
                            }
                        });
                    } catch (Exception ex) {
                        Log.e("Unexpected", "btnStopVehicleCancel Clicked => " + ex.toString());
                    }
                }
            });

            findViewById(R.id.btnCall).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Dashes and spaces are stripped before the empty check, so "12-34 5"
                        // dials "tel:12345", while a value made only of dashes and spaces shows
                        // no_phone.
                        if (!vehicle.getString("driver_phone").replace("-", "").replace(" ", "").equals("")) {
                            // ACTION_CALL dials without further user input and needs the
                            // CALL_PHONE permission; a SecurityException from startActivity is
                            // caught and logged here.
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:"+vehicle.getString("driver_phone").replace("-", "").replace(" ", "")));
                            startActivity(callIntent);
                        } else {
                            UIDisplay.showAlert(getString(R.string.no_phone));
                        }
                    } catch (Exception ex) {
                        Log.e("Unexpected", "btnCall Clicked => "+ex.toString());
                    }
                }
            });

            ((TextView) findViewById(R.id.regist_no)).setText(vehicle.getString("regist_no"));
            ((TextView) findViewById(R.id.driver_name)).setText(vehicle.getString("driver_name"));
            ((TextView) findViewById(R.id.driver_phone)).setText(vehicle.getString("driver_phone"));

            if (!vehicle.getString("description").equals("")) {
                findViewById(R.id.descriptionBox).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.description)).setText(vehicle.getString("description"));
            } else {
                findViewById(R.id.descriptionBox).setVisibility(View.GONE);
            }

            ((TextView) findViewById(R.id.vehicle_model)).setText(vehicle.getString("vehicle_model_name"));

            ((TextView) findViewById(R.id.last_time)).setText(getString(R.string.label_last_time) + " " + vehicle.getString("text_last_time"));
            ((TextView) findViewById(R.id.status)).setText(vehicle.getString("text_status2"));

            // Three names map to fixed colors; "green" gets its own shade instead of Color.GREEN.
            // Any other value goes to Color.parseColor, so an unparseable string throws
            // IllegalArgumentException and skips the remaining setup.
            if (vehicle.getString("vehicle_state_color").equals("grey")) {
                findViewById(R.id.status).setBackgroundColor(Color.GRAY);
            } else if (vehicle.getString("vehicle_state_color").equals("red")) {
                findViewById(R.id.status).setBackgroundColor(Color.RED);
            } else if (vehicle.getString("vehicle_state_color").equals("green")) {
                findViewById(R.id.status).setBackgroundColor(Color.parseColor("#04B404"));
            } else {
                findViewById(R.id.status).setBackgroundColor(Color.parseColor(vehicle.getString("vehicle_state_color")));
            }

            // For an "Offline" vehicle, event_recorded_time above 36000 turns the status and
            // last-time texts red, and any lower value turns them amber. Every other state gets
            // white status text and green last-time text. getLong also accepts a numeric string.
            if (vehicle.getString("vehicle_state").equals("Offline")) {
                if (vehicle.getLong("event_recorded_time") > 36000) {
                    ((TextView) findViewById(R.id.status)).setTextColor(Color.RED); // text status
                    ((TextView) findViewById(R.id.last_time)).setTextColor(Color.RED); // text last checkin
                } else {
                    ((TextView) findViewById(R.id.status)).setTextColor(Color.parseColor("#FFBF00")); // text status
                    ((TextView) findViewById(R.id.last_time)).setTextColor(Color.parseColor("#FFBF00")); // text last checkin
                }
            } else {
                ((TextView) findViewById(R.id.status)).setTextColor(Color.WHITE); // text status
                ((TextView) findViewById(R.id.last_time)).setTextColor(Color.parseColor("#31B404")); // text last checkin
            }

            // Empty poi_name, description or v_sign hide their views with GONE, so they take no
            // space; an empty addressName shows the no_place string instead.
            if (!vehicle.getString("poi_name").equals("")) {
                findViewById(R.id.poi_name).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.poi_name)).setText(vehicle.getString("poi_name"));
            } else {
                findViewById(R.id.poi_name).setVisibility(View.GONE);
            }

            if (!vehicle.getString("addressName").equals("")) {
                ((TextView) findViewById(R.id.address)).setText(vehicle.getString("addressName"));
            } else {
                ((TextView) findViewById(R.id.address)).setText(getString(R.string.no_place));
            }

            // v_sign is used as an asset path and loaded through AssetUtils.getBitmapFromAsset.
            if (!vehicle.getString("v_sign").equals("")) {
                findViewById(R.id.v_sign).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.v_sign)).setImageBitmap(AssetUtils.getBitmapFromAsset(context, vehicle.getString("v_sign")));
            } else {
                findViewById(R.id.v_sign).setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            Log.e("Unexpected", "VehicleInfoActivity onCreate => "+ex.toString());
        }
    }

    /**
     * The home item is the up arrow enabled in onCreate and just closes the screen. Other items,
     * and any exception, fall back to the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        try {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    ret = true;
                    break;
                default:
                    ret = super.onOptionsItemSelected(item);
                    break;
            }
        } catch (Exception ex) {
            Log.e("Unexpected", ex.toString());
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Shows a cancellable wait dialog, builds the form fields and posts them to host+operations.
     * The reply arrives later in httpHandler: what 1 carries the JSON response text, what 2 means
     * a network failure, and any other value only dismisses the dialog.
     */
    public void sendCommand(final String vcommand) {
        try {
            final CustomWaitDialogUI waitDialog = new CustomWaitDialogUI();
            waitDialog.showDialog(context, getString(R.string.app_name), getString(R.string.please_wait), getString(R.string.text_cancel));
            MyHttpPoster poster = new MyHttpPoster(MyApplication.host+MyApplication.operations);
            ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
            data.add(new BasicNameValuePair("info_code", "Notification_sendSMSCommand"));
            data.add(new BasicNameValuePair("pass_code", MyApplication.passcode));
            data.add(new BasicNameValuePair("uuid", MyApplication.uuid));
            data.add(new BasicNameValuePair("client", MyApplication.client));
            data.add(new BasicNameValuePair("username", MyApplication.username));
            data.add(new BasicNameValuePair("user_token", MyApplication.user_token));
            // The id is read from VehicleDatas at send time, not from the vehicle field cached in
            // onCreate.
            data.add(new BasicNameValuePair("id", VehicleDatas.vehicles.getJSONObject(VehicleDatas.selected).getString("id")));
            data.add(new BasicNameValuePair("vcommand", vcommand));
            // Handler() binds to the Looper of the thread calling sendCommand, so handleMessage
            // runs on that thread.
            httpHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        // The dialog is dismissed before the isCancelled check. If the user
                        // cancelled the wait, the reply is dropped without any alert.
                        waitDialog.dismiss();
                        if (!waitDialog.isCancelled) {
                            switch (msg.what) {
                                case 1:
                                    JSONObject json = new JSONObject((String) msg.obj);
                                    // A "what" of "ok" in any letter case shows command_complete;
                                    // any other value shows the server's result_text. A missing
                                    // key or non-JSON text throws and is only logged.
                                    if (json.getString("what").equalsIgnoreCase("ok")) {
                                        UIDisplay.showAlert(getString(R.string.command_complete));
                                    } else {
                                        UIDisplay.showAlert(json.getString("result_text"));
                                    }
                                    break;
                                case 2:
                                    UIDisplay.showAlert("Connection problem! Please check your internet connection...");
                                    Log.e("Unexpected", "sendStopVehicle doPost => Network Error");
                                    break;
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("Unexpected", "sendStopVehicle doPost => "+ex.toString());
                    }
                }
            };
            // doPost returns before the reply; everything after the post happens in handleMessage.
            poster.doPost(data, httpHandler);
        } catch (Exception ex) {
            Log.e("Unexpected", "sendStopVehicle => "+ex.toString());
        }
    }

}
