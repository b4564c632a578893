/*
 * Checks CustomDialogUI and CustomWaitDialogUI on a bare Activity, without a Device: which views
 * each showDialog form shows or hides, and which task each button runs. Buttons are clicked
 * directly on the dialog views, so no looper settling is needed.
 */
package com.melsaza.besttechtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * A plain platform Activity is enough as the context the dialogs attach to.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void messageDialogRunsTheChosenTask() {
        final List<String> ran = new ArrayList<String>();
        CustomDialogUI dialog = new CustomDialogUI();
        dialog.showDialog(activity, "Title", "Stop this vehicle?", () -> ran.add("ok"));
        assertEquals("Stop this vehicle?", ((TextView) dialog.dialog.findViewById(R.id.message)).getText().toString());
        assertEquals(View.GONE, dialog.editText.getVisibility());
        // OK runs the given task once, dismisses the dialog and vibrates for 20 ms.
        dialog.dialog.findViewById(R.id.button_ok).performClick();
        assertEquals(List.of("ok"), ran);
        assertFalse(dialog.dialog.isShowing());
        assertEquals(20, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // In the seven-argument form, the first task belongs to the cancel button, as the recorded
        // "no" shows, and a null message hides the message view.
        dialog.showDialog(activity, "Title", null, () -> ran.add("no"), () -> ran.add("yes"), "No", "Yes");
        assertEquals(View.GONE, dialog.dialog.findViewById(R.id.message).getVisibility());
        dialog.dialog.findViewById(R.id.button_cancel).performClick();
        assertEquals(List.of("ok", "no"), ran);
    }

    @Test
    public void textFieldAndListForms() {
        CustomDialogUI dialog = new CustomDialogUI();
        // The label in the cancel position is null here, which hides the cancel button, and the
        // last string fills the text field.
        dialog.showDialog(activity, "Name", null, null, null, null, "OK", "TRK-1001");
        assertEquals(View.VISIBLE, dialog.editText.getVisibility());
        assertEquals("TRK-1001", dialog.editText.getText().toString());
        assertEquals(View.GONE, dialog.dialog.findViewById(R.id.button_cancel).getVisibility());

        ArrayList<String> list = new ArrayList<String>(List.of("Road", "Traffic", "Satellite"));
        // When a list is given, the spinner replaces the text field, and the string before the
        // list picks the selected row.
        dialog.showDialog(activity, "Map", null, null, null, "Cancel", "OK", "Traffic", list);
        assertEquals(View.VISIBLE, dialog.spinnerList.getVisibility());
        assertEquals(View.GONE, dialog.editText.getVisibility());
        assertEquals("Traffic", dialog.spinnerList.getSelectedItem());
        assertEquals(3, dialog.spinnerList.getAdapter().getCount());
    }

    @Test
    public void waitDialogCancels() {
        CustomWaitDialogUI wait = new CustomWaitDialogUI();
        wait.showDialog(activity, "Title", "Please wait", "Cancel");
        assertTrue(wait.dialog.isShowing());
        // Cancelling both sets isCancelled and closes the wait dialog.
        wait.dialog.findViewById(R.id.button_cancel).performClick();
        assertTrue(wait.isCancelled);
        assertFalse(wait.dialog.isShowing());
    }
}
