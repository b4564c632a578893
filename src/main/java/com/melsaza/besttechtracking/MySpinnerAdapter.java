/*
 * A String adapter that starts empty and uses the platform's standard layouts for the closed
 * spinner and its dropdown rows.
 */
package com.melsaza.besttechtracking;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * String rows for the dialogs' spinners.
 */
public class MySpinnerAdapter extends ArrayAdapter<String> {
    public MySpinnerAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
