/*
 * Shows the notifications held in VehicleDatas.notifications in a list that the user can filter by
 * text. The filter text is kept in VehicleDatas.search_ntext, restored into the search field on
 * open, and read by the NotificationEntryAdapter constructor. Every edit or search action
 * therefore first stores the text and then builds a fresh adapter, kept in VehicleDatas.nAdapter.
 * Tapping a row stores an action and the row position on MyApplication and closes the screen,
 * while the Up and back buttons just close it.
 */
package com.melsaza.besttechtracking;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torteren.utils.UIDisplay;

public class NotificationActivity extends Activity {
    private Context context;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup lands in the catch at the end and is logged, and every step
        // after it, such as attaching the search listeners, is left undone.
        try {
            context    = this;
            // Set before loadNotification, whose adapter calls UIDisplay.showAlert when there is
            // no notification data yet.
            UIDisplay.context = this;
            setContentView(R.layout.activity_notification);
            setTitle(getString(R.string.notification));
            getActionBar().setDisplayHomeAsUpEnabled(true);

            loadNotification();
            // Moves focus to the list so the search field is not focused when the screen opens.
            findViewById(R.id.listNotification).requestFocus();
            
            ((EditText) findViewById(R.id.searchNotification)).setText(VehicleDatas.search_ntext);

            ((EditText) findViewById(R.id.searchNotification)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action is handled. Other actions, and a failure
                    // inside, return false so the default handling still runs.
                    if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                        try{
                            // Stored before the adapter is built because the adapter's constructor
                            // filters with this value.
                            VehicleDatas.search_ntext = ((EditText) findViewById(R.id.searchNotification)).getText().toString();
                            VehicleDatas.nAdapter = new NotificationEntryAdapter(context);
                            ((ListView) findViewById(R.id.listNotification)).setAdapter(VehicleDatas.nAdapter);
                            VehicleDatas.nAdapter.notifyDataSetChanged();
                            // Clearing focus ends editing in the field after a search, and
                            // returning true marks the action as consumed.
                            findViewById(R.id.searchNotification).clearFocus();
                            return true;
                        }catch(Exception ex){
                            Log.e("Unexpected", "searchNotification => " + ex.toString());
                        }
                    }
                    return false;
                }
            });

            // Attached only after the saved text was restored into the field above, so restoring
            // it does not trigger a rebuild of its own.
            TextWatcher fieldValidatorTextWatcher = new TextWatcher() {
                @Override
                public void afterTextChanged(Editable ss) {}
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        // Runs on every keystroke, so each character typed rescans all
                        // notifications into a new adapter.
                        VehicleDatas.search_ntext = ((EditText) findViewById(R.id.searchNotification)).getText().toString();
                        VehicleDatas.nAdapter = new NotificationEntryAdapter(context);
                        ((ListView) findViewById(R.id.listNotification)).setAdapter(VehicleDatas.nAdapter);
                        VehicleDatas.nAdapter.notifyDataSetChanged();
                    }catch(Exception ex){
                        Log.e("Unexpected", "onTextChanged => " + ex.toString());
                    }
                }
                private boolean filterLongEnough() {
                    return ((EditText) findViewById(R.id.searchNotification)).getText().toString().trim().length() > 2;
                }
            };
            ((EditText) findViewById(R.id.searchNotification)).addTextChangedListener(fieldValidatorTextWatcher);
        } catch(Exception ex) {
            Log.e("Unexpected", "NotificationActivity onCreate => " + ex.toString());
        }
    }    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // The Up arrow in the action bar closes the screen, the same as the back button.
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }catch(Exception e){
            Log.e("Unexpected", e.toString());
        }
        // Reached only when the switch threw.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        try{
            finish();
        }catch(Exception ex){
            Log.e("Unexpected", "onBackPressed => " + ex.toString());
        }
    }

    public void loadNotification(){
        try{
            // The adapter is built synchronously within this call, so the bar is hidden again
            // before this method returns.
            findViewById(R.id.preloadBar).setVisibility(View.VISIBLE);

            VehicleDatas.nAdapter = new NotificationEntryAdapter(context);
            ((ListView) findViewById(R.id.listNotification)).setAdapter(VehicleDatas.nAdapter);

            ((ListView) findViewById(R.id.listNotification)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try{
                        // Hands the action and the clicked position in the shown list to
                        // MyApplication for the screen shown after finish.
                        MyApplication.screen_action = MyApplication.ACT_SELECT_VEHICLE_FROM_NOTIFICATION;
                        // The position indexes the filtered rows, not the full array. If a filter
                        // leaves only entries 2 and 5 of VehicleDatas.notifications, tapping the
                        // first row passes "0".
                        MyApplication.setArgument("NotificationActivity","" + position);
                        finish();
                    }catch(Exception ex){
                        Log.e("Unexpected", "Notification Click => " + ex.toString());
                    }
                }
            });

            findViewById(R.id.preloadBar).setVisibility(View.GONE);
        }catch(Exception ex){
            Log.e("Unexpected", "loadNotification => " + ex.toString());
        }
    }
}
