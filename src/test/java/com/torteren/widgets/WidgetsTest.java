/*
 * Robolectric tests for three views in com.torteren.widgets, each built in a bare Activity:
 * CheatSheet's long-click toast, AutoCompleteTextViewEx's delayed filtering with its loading
 * indicator and clearing on delete, and ResponsiveScrollView's scrolling and end-of-fling
 * callbacks. The views are driven by direct calls and key events, and the main looper is pumped
 * wherever work is posted.
 */
package com.torteren.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * A created, started and resumed plain Activity hosts each view, so the views can show toasts.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void cheatSheetShowsTextOnLongClickOnly() {
        Button button = new Button(activity);
        activity.setContentView(button);
        // The toast text is the hint passed here, and a long click must be consumed and show it.
        CheatSheet.setup(button, "Zoom in");
        assertTrue(button.performLongClick());
        assertEquals("Zoom in", ShadowToast.getTextOfLatestToast());
        // Set up without text, and an empty hint is refused: showCheatSheet returns false.
        CheatSheet.setup(button);
        assertFalse(CheatSheet.showCheatSheet(button, ""));
        CheatSheet.remove(button);
        // After remove, the button either no longer takes long clicks or no longer consumes them.
        assertFalse(button.isLongClickable() && button.performLongClick());
    }

    @Test
    public void autoCompleteFiltersAfterTheDelayAndDeleteClears() throws Exception {
        AutoCompleteTextViewEx field = new AutoCompleteTextViewEx(activity);
        ProgressBar indicator = new ProgressBar(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(field);
        layout.addView(indicator);
        activity.setContentView(layout);
        field.setLoadingIndicator(indicator);
        // A threshold of 1 lets the two typed characters start filtering.
        field.setThreshold(1);
        field.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] {"TRK-1001", "VAN-2002"}));

        field.setText("TR");
        // Advances main-looper time by two seconds, so the view's filtering delay has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the adapter's filter runs on a worker thread and posts its result back
        for (int i = 0; i < 250 && field.getAdapter().getCount() != 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only TRK-1001 starts with TR, and the indicator must be hidden once the results arrive.
        assertEquals(1, field.getAdapter().getCount());
        assertEquals(View.INVISIBLE, indicator.getVisibility());

        // Releasing the delete key clears the whole text, not just one character.
        field.onKeyUp(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertEquals("", field.getText().toString());
    }

    @Test
    public void scrollViewReportsKeyScrollingAndTheEndOfAFling() {
        ResponsiveScrollView scroll = new ResponsiveScrollView(activity);
        final int[] scrolled = {0};
        final int[] ended = {-1};
        scroll.setOnScrollingListener((left, top, oldLeft, oldTop, isSwing, tooFast) -> scrolled[0]++);
        scroll.setOnEndScrollListener((left, top) -> ended[0] = top);

        scroll.scrollTo(0, 0);
        // This scroll change comes before any key press, and the scrolling listener must stay
        // silent.
        scroll.onScrollChanged(0, 10, 0, 0);
        assertEquals(0, scrolled[0]);
        // After a DPAD_DOWN key, the next scroll change is reported once.
        scroll.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        scroll.onScrollChanged(0, 20, 0, 10);
        assertEquals(1, scrolled[0]);

        // After a fling, the next scroll change passes its top, 21, to the end listener.
        scroll.fling(500);
        scroll.onScrollChanged(0, 21, 0, 20);
        assertEquals(21, ended[0]);
    }
}
