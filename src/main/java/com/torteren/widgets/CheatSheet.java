package com.torteren.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 *  A "cheat sheet" tries to help the user by showing
 *  the content description of the long-clicked widget
 *  in a toast which is shown near the widget.
 *
 *  To enable a "cheat sheet" for a view, call for example:
 *
 *        CheatSheet.setup(findViewById(R.id.button1));
 *
 *  The view then shows its contentDescription as a cheat sheet
 *  when it is long-clicked, provided the description is not empty.
 */

public class CheatSheet {

	/**
	 * Estimate only, used to pick above or below. At density 2.0 this is 96 px.
	 */
	private static final int ESTIMATED_TOAST_HEIGHT_DIPS = 48;

	/**
	 * Sets up a cheat sheet (tooltip) for the given view. The view's content
	 * description is used as the text; nothing is shown if it is empty.
	 */
	public static void setup(final View view) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return showCheatSheet(v, v.getContentDescription());
			}
		});
	}

	/**
	 * Sets up a cheat sheet (tooltip) for the given view using the string
	 * resource ID as the text.
	 */
	public static void setup(View view, final int stringId) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The string is resolved from the view's context on every long-click.
				return showCheatSheet(v, v.getContext().getString(stringId));
			}
		});
	}

	/** Sets up a cheat sheet (tooltip) for the given view. */
	public static void setup(final View view, final CharSequence text) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return CheatSheet.showCheatSheet(v, text);
			}
		});
	}

	/** Removes a cheat sheet (tooltip) for the given view. */
	public static void remove(View view) {
		view.setOnLongClickListener(null);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static boolean showCheatSheet(View view, CharSequence text) {
		// Returning false leaves the long-click unconsumed, so other long-click handling still
		// runs.
		if (TextUtils.isEmpty(text)) {
			return false;
		}

		final int[] screenPos = new int[2]; // origin is device display
		final Rect displayFrame = new Rect(); // includes decorations (e.g.
												// status bar)
		view.getLocationOnScreen(screenPos);
		view.getWindowVisibleDisplayFrame(displayFrame);

		final Context context = view.getContext();
		final int viewWidth = view.getWidth();
		final int viewHeight = view.getHeight();
		final int viewCenterX = screenPos[0] + viewWidth / 2;
		final int estimatedToastHeight;
		final Toast cheatSheet;
		estimatedToastHeight = (int) (ESTIMATED_TOAST_HEIGHT_DIPS * context
				.getResources().getDisplayMetrics().density);

		cheatSheet = Toast.makeText(context, text, Toast.LENGTH_SHORT);

		// Views nearer the screen top than one toast height get the toast below them. At density
		// 2.0, a view at y=80 is below the 96 px limit, so it shows below.
		boolean showBelow = screenPos[1] < estimatedToastHeight;
		if (showBelow) {
			// Show below
			// Offsets are after decorations (e.g. status bar) are factored in
			cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
					viewCenterX
							- context.getResources().getDisplayMetrics().widthPixels
							/ 2, screenPos[1] - displayFrame.top + viewHeight);
		} else {
			// Show above
			// Offsets are after decorations (e.g. status bar) are factored in
			cheatSheet
					.setGravity(
							Gravity.TOP | Gravity.CENTER_HORIZONTAL,
							viewCenterX
									- context.getResources().getDisplayMetrics().widthPixels
									/ 2, screenPos[1] - displayFrame.top
									- estimatedToastHeight);
		}
		cheatSheet.show();
		return true;
	}
}
