/*
 * Shows a non-cancelable wait dialog with an optional cancel button. The caller closes it with
 * dismiss when the work ends, and can check isCancelled to see whether the user pressed cancel.
 */
package com.melsaza.besttechtracking;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomWaitDialogUI {

    Dialog dialog;
    LinearLayout rl;
    /**
     * Reset to false by each showDialog and set to true only by the cancel button.
     */
    boolean isCancelled = false;

    public void showDialog(Context context, String title, String message, String n_text) {
        isCancelled = false;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_wait_dialog);
        dialog.setCancelable(false);
        TextView m = (TextView) dialog.findViewById(R.id.message);
        TextView t = (TextView) dialog.findViewById(R.id.title);
        Button n = (Button) dialog.findViewById(R.id.button_cancel);
        rl = (LinearLayout) dialog.findViewById(R.id.rlmain);
        t.setText(title);

        //message
        if (message == null) {
            m.setVisibility(View.GONE);
        } else {
            m.setText(message);
        }

        //negative button
        if (n_text == null) {
            // With no label, the user has no way to close the dialog; only dismiss can.
            n.setVisibility(View.GONE);
        } else {
            n.setText(n_text);
        }

        dialog.show();

        n.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                isCancelled = true;
                dialog.dismiss();
            }
        });
    }

    /**
     * Valid only after showDialog, since dialog is assigned there.
     */
    public void dismiss() {
        dialog.dismiss();
    }
}
