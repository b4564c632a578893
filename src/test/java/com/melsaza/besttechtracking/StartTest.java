/*
 * Starts a Device, waits for the login screen to come to the top, dumps the visible text of its
 * view tree to standard output and asserts the screen's class. tearDown shuts the device down
 * after each test.
 */
package com.melsaza.besttechtracking;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app from its launcher icon against the stand-in server, and prints
 * which screen is up and what it shows. A new install lands on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Device device;

    @After
    public void tearDown() {
        // device stays null if the test failed before creating it, so there is nothing to shut
        // down.
        if (device != null) device.shutDown();
    }

    @Test
    public void newInstallLandsOnLogin() throws Exception {
        device = new Device();
        device.launch();
        device.waitFor(() -> device.top() instanceof LoginActivity);
        Activity screen = device.top();
        System.out.println("Screen up: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        print(screen.getWindow().getDecorView(), "  ");
        assertEquals(LoginActivity.class, screen.getClass());
    }

    /**
     * Walks the view tree depth first and skips any view that is not VISIBLE, together with all
     * its children. TextViews, including buttons and edit fields, print their text, or their hint
     * in parentheses when the text is empty. Every level uses the same indent.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
