/*
 * Builds and shows a general message dialog with an optional negative button, an optional text
 * field or drop-down list, and a callback for each button. Each shorter showDialog overload fills
 * in defaults and passes down the chain to the nine-argument version, which does all the work. The
 * positive task can read editText or spinnerList to get what the user entered.
 */
package com.melsaza.besttechtracking;

import android.app.Dialog;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.torteren.utils.MyResource;

import java.util.ArrayList;

public class CustomDialogUI {

    Dialog dialog;
    LinearLayout rl;
    Vibrator vib;
    public EditText editText;
    public Spinner spinnerList;

    /**
     * Uses the cancel and ok string resources as button labels and runs taskP only from the
     * positive button.
     */
    public void showDialog(Context context, String title, String message, final Runnable taskP) {

        showDialog(context, title, message, taskP, MyResource.getString(context, R.string.text_cancel),
                MyResource.getString(context, R.string.text_ok));
    }

    /**
     * Passes no negative task, so the negative button just closes the dialog.
     */
    public void showDialog(Context context, String title, String message, final Runnable taskP, String n_text, String p_text) {

        showDialog(context, title, message, null, taskP, n_text, p_text, null);
    }

    public void showDialog(Context context, String title, String message, final Runnable taskN, final Runnable taskP, String n_text, String p_text) {

        showDialog(context, title, message, taskN, taskP, n_text, p_text, null);
    }

    public void showDialog(Context context, String title, String message, final Runnable taskN, final Runnable taskP, String n_text, String p_text, String textToEdit) {

        showDialog(context, title, message, taskN, taskP, n_text, p_text, textToEdit, null);
    }

    public void showDialog(Context context, String title, String message, final Runnable taskN, final Runnable taskP, String n_text, String p_text, String textToEdit, ArrayList<String> list) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);
        // Not cancelable, so back presses and outside touches do nothing and only the two buttons
        // close it.
        dialog.setCancelable(false);
        TextView m = (TextView) dialog.findViewById(R.id.message);
        TextView t = (TextView) dialog.findViewById(R.id.title);
        Button n = (Button) dialog.findViewById(R.id.button_cancel);
        Button p = (Button) dialog.findViewById(R.id.button_ok);
        editText = (EditText) dialog.findViewById(R.id.editText);
        spinnerList = (Spinner) dialog.findViewById(R.id.spinnerList);
        rl = (LinearLayout) dialog.findViewById(R.id.rlmain);
        t.setText(title);
        p.setText(p_text);

        //message
        if (message == null) {
            m.setVisibility(View.GONE);
        } else {
            m.setText(message);
        }

        //negative button
        if (n_text == null) {
            // A null label hides the negative button entirely, leaving a single-button dialog.
            n.setVisibility(View.GONE);
        } else {
            n.setText(n_text);
        }

        //List or EditText
        if (list != null && textToEdit != null) {
            MySpinnerAdapter adapter = new MySpinnerAdapter(context);
            int selected = 0;
            for (int i = 0; i < list.size(); i++) {
                adapter.add(list.get(i));
                // If several items equal textToEdit, the last one is selected, e.g. position 2 for
                // [a, b, a] with a; if none match, position 0 stays selected.
                if (list.get(i).equals(textToEdit)) {
                    selected = i;
                }
            }
            spinnerList.setAdapter(adapter);
            spinnerList.setSelection(selected);
            spinnerList.setVisibility(View.VISIBLE);
        } else if (textToEdit != null) {
            editText.setVisibility(View.VISIBLE);
            editText.setText(textToEdit);
        }
        dialog.show();
        // Each button gives a short vibration before dismissing: 15 ms for negative and 20 ms for
        // positive.
        vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        n.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                vib.vibrate(15);
                dialog.dismiss();
                if (taskN != null) {
                    taskN.run();
                }
            }
        });
        p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                vib.vibrate(20);
                dialog.dismiss();
                if (taskP != null) {
                    taskP.run();
                }
            }
        });
    }
}
