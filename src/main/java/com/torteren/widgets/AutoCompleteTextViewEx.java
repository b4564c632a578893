/*
 * Delays autocomplete filtering until typing pauses for delay milliseconds, showing a ProgressBar
 * meanwhile. performFiltering schedules the real pass on a Handler, doFiltering shows the
 * indicator before delegating to the base class, and onFilterComplete hides it, so
 * setLoadingIndicator must run before any text is typed.
 */
package com.torteren.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

public class AutoCompleteTextViewEx extends AutoCompleteTextView {

	public AutoCompleteTextViewEx(Context context) {
		super(context);
	}

	public AutoCompleteTextViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoCompleteTextViewEx(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	private ProgressBar mLoadingIndicator;
	int delay = 1000;
	/**
	 * Uses the Looper of the thread that constructs the view, so the delayed filtering runs on
	 * that thread.
	 */
	Handler handler = new Handler();
	Runnable run;
	int threshold;

	public void setLoadingIndicator(ProgressBar view) {
		mLoadingIndicator = view;
	}

	@Override
	protected void performFiltering(final CharSequence text, final int keyCode) {
		this.threshold = getThreshold();
		// Shows the indicator and runs base filtering with null text at once, before the delayed
		// pass.
		doFiltering(null, keyCode);
		// Each keystroke cancels the previous pending pass: typing a then b 300 ms apart filters
		// only ab, 1000 ms after b.
		handler.removeCallbacks(run);
		// Debounce: run the real filtering only after the user stops typing
		run = new Runnable() {
			@Override
			public void run() {
				// As AutoCompleteTextView does: with threshold 2, "ab" is filtered.
				if (text.length() >= threshold)
					AutoCompleteTextViewEx.this.doFiltering(text, keyCode);
			}
		};
		handler.postDelayed(run, delay);
	}

	private void doFiltering(CharSequence text, int keyCode) {
		mLoadingIndicator.setVisibility(View.VISIBLE);
		super.performFiltering(text, keyCode);
	}

	@Override
	public void onFilterComplete(int count) {
		mLoadingIndicator.setVisibility(View.INVISIBLE);
		super.onFilterComplete(count);
	};

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		super.onKeyUp(keyCode, event);
		// Releasing KEYCODE_DEL clears the whole field, and the key-up is always reported as
		// unhandled.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			this.setText("");
		}
		return false;
	}
}
