/*
 * Login screen that posts the client, username and password typed by the user to the server and,
 * on success, stores the session for the rest of the app. The keyboard's next action moves focus
 * from client to username to password, and both done on the password field and the OK button call
 * checkLogin. The reply arrives on a Handler: on ok, the entered client and username plus the
 * returned token and user data go into MyApplication's static fields and the local settings table,
 * and the screen finishes with screen_action set to ACT_TOKEN_OK.
 */
package com.melsaza.besttechtracking;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.torteren.utils.BasicNameValuePair;
import com.torteren.utils.MyHttpPoster;
import com.torteren.utils.NameValuePair;
import com.torteren.utils.UIDisplay;

import java.util.ArrayList;

import org.json.JSONObject;

public class LoginActivity extends Activity {

    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            context = this;
            UIDisplay.context = this;
            setContentView(R.layout.activity_login);

            findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkLogin();
                }
            });
            ((EditText) findViewById(R.id.editClient)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Returns true only for the expected action so that it is consumed; other
                    // actions keep their default handling.
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        findViewById(R.id.editUsername).requestFocus();
                        handled = true;
                    }
                    return handled;
                }
            });
            ((EditText) findViewById(R.id.editUsername)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        findViewById(R.id.editPassword).requestFocus();
                        handled = true;
                    }
                    return handled;
                }
            });
            ((EditText) findViewById(R.id.editPassword)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Done on the last field submits the form, the same as pressing OK.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        checkLogin();
                        handled = true;
                    }
                    return handled;
                }
            });
        } catch (Exception ex) {
            Log.e(MyApplication.TAG_ERROR, "RegisterActivity onCreate => " + ex.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        try {
            switch (item.getItemId()) {
                // The home item is consumed without doing anything, so it neither navigates nor
                // reaches the superclass.
                case android.R.id.home:
                    isHandled = true;
                    break;
                default:
                    isHandled = super.onOptionsItemSelected(item);
                    break;
            }
        } catch (Exception ex) {
            Log.e(MyApplication.TAG_ERROR, ex.toString());
            // If the switch throws, the superclass still gets a chance to handle the item.
            isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    @Override
    public void onBackPressed() {
        try {
            // Back sets the shared MainActivity.isExit flag before finishing this screen.
            MainActivity.isExit = true;
            finish();
        } catch (Exception ex) {
            Log.e(MyApplication.TAG_ERROR, "onBackPressed => " + ex.toString());
        }
    }

    private void checkLogin() {
        try {
            hideKeyboard();
            // The OK button stays hidden and the progress view shown until the reply arrives, so
            // the form cannot be submitted twice while waiting.
            findViewById(R.id.button_ok).setVisibility(View.INVISIBLE);
            findViewById(R.id.progress).setVisibility(View.VISIBLE);

            MyHttpPoster httpPoster = new MyHttpPoster(MyApplication.host + MyApplication.operations);
            ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
            // The request names the operation and carries the app passcode and device uuid
            // alongside the three form fields.
            parameters.add(new BasicNameValuePair("info_code", "Device_loginBTTSM"));
            parameters.add(new BasicNameValuePair("pass_code", MyApplication.passcode));
            parameters.add(new BasicNameValuePair("uuid", MyApplication.uuid));
            parameters.add(new BasicNameValuePair("client", ((EditText) findViewById(R.id.editClient)).getText().toString()));
            parameters.add(new BasicNameValuePair("username", ((EditText) findViewById(R.id.editUsername)).getText().toString()));
            parameters.add(new BasicNameValuePair("password", ((EditText) findViewById(R.id.editPassword)).getText().toString()));
            httpPoster.doPost(parameters, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        // Restored first so that the button comes back on every outcome, including
                        // a JSON failure caught below.
                        findViewById(R.id.button_ok).setVisibility(View.VISIBLE);
                        findViewById(R.id.progress).setVisibility(View.GONE);

                        switch (msg.what) {
                            // what 1 carries the response body as a String in obj; its JSON "what"
                            // field is compared to ok, ignoring case.
                            case 1:
                                JSONObject result = new JSONObject((String) msg.obj);
                                if (result.getString("what").equalsIgnoreCase("ok")) {
                                    //keep client and username as entered, token and user data from server
                                    MyApplication.client = ((EditText) findViewById(R.id.editClient)).getText().toString();
                                    MyApplication.username = ((EditText) findViewById(R.id.editUsername)).getText().toString();
                                    MyApplication.user_token = result.getString("user_token");
                                    MyApplication.user_data = result.getJSONObject("user_data");
                                    //save data to local db
                                    BtDataSource db_data = new BtDataSource(context);
                                    // The save is wrapped in open and close because BtDataSource
                                    // needs an open database to write the settings row.
                                    db_data.open();
                                    db_data.saveSettingData();
                                    db_data.close();
                                    // Set before finish so that code reading screen_action after
                                    // this screen closes sees the successful login.
                                    MyApplication.screen_action = MyApplication.ACT_TOKEN_OK;
                                    finish();
                                } else {
                                    // For a refusal, the server's result_text is both logged and
                                    // shown to the user.
                                    Log.e(MyApplication.TAG_ERROR, result.getString("result_text"));
                                    UIDisplay.showAlert(result.getString("result_text"));
                                }
                                break;
                            // what 2 is a network failure; the user is asked to connect and can
                            // retry with OK.
                            case 2:
                                Log.e(MyApplication.TAG_ERROR, "Register doPost => Network Error");
                                UIDisplay.showAlert("Please connect to internet...");
                                break;
                        }
                    } catch (Exception ex) {
                        Log.e(MyApplication.TAG_ERROR, "Register doPost => " + ex.toString());
                    }
                }
            });
        } catch (Exception ex) {
            Log.e(MyApplication.TAG_ERROR, "Check Login " + ex.toString());
        }
    }

    /**
     * hide keyboard
     */
    private void hideKeyboard() {
        // Needs the focused view's window token; with nothing focused, the call is skipped.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
