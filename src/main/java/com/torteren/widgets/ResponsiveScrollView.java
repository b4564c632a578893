/*
 * Extends ScrollView to report vertical scroll steps made while a key is held, and to signal when
 * a fling ends. onScrollChanged compares each step's direction and time with the previous step to
 * derive isSwing and tooFast for the OnScrollingListener. fling sets mIsFling. onScrollChanged
 * then fires OnEndScrollListener once and clears the flag when a step moves under 2 pixels, y
 * reaches 0, or y is at least the view's measured height. onKeyDown and onKeyUp maintain
 * isKeyDown, which gates the scrolling callback.
 */
package com.torteren.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ScrollView;

public class ResponsiveScrollView extends ScrollView {

	private boolean isKeyDown = false;
	private int direction = 0;
	/**
	 * Time of the previous step in milliseconds; because it starts at 0, the first step is neither
	 * too fast nor a swing.
	 */
	private long lastTime;
	private boolean isSwing;
	private boolean too_fast;
	private OnEndScrollListener mOnEndScrollListener;
	private OnScrollingListener mOnScrollingListener;

	public ResponsiveScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ResponsiveScrollView(Context context) {
		this(context, null, 0);
	}

	public ResponsiveScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private boolean mIsFling;

	@Override
	public void fling(int velocityX) {
		super.fling(velocityX);
		mIsFling = true;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		super.onScrollChanged(x, y, oldX, oldY);
		isSwing = false;
		too_fast = false;

		long nowtime = System.currentTimeMillis();
		int temp_direction = 0;

		if (y > oldY)
			temp_direction = 1;
		else if (oldY > y)
			temp_direction = -1;

		if (nowtime - lastTime < 5)
			too_fast = true;

		// A direction change within 500 ms is a swing: steps 100 to 120 then 120 to 110, 200 ms
		// apart, flip direction from 1 to -1. A step without vertical movement sets direction 0
		// and also counts as a change.
		if ((temp_direction != direction) && (nowtime - lastTime < 500))
			isSwing = true;

		lastTime = nowtime;
		direction = temp_direction;

		// Steps with no vertical movement, or made while no key is down, are not reported.
		if ((Math.abs(y - oldY) > 0) && (mOnScrollingListener != null)
				&& (isKeyDown)) {
			mOnScrollingListener.onScrolling(x, y, oldX, oldY, isSwing,
					too_fast);
		}

		if (mIsFling
				&& (Math.abs(y - oldY) < 2 || (y >= getMeasuredHeight()) || (y == 0))) {
			if (mOnEndScrollListener != null) {
				mOnEndScrollListener.onEndScroll(x, y);
			}
			// Cleared even when no end listener is set, so later steps of the same fling do not
			// fire again.
			mIsFling = false;
		}
	}

	/**
	 * 
	 * 描述：OnScrollingListener回调接口.
	 * 
	 */

	public interface OnScrollingListener {
		/**
		 * Called when the scroll view scroll to somewhere.
		 * 
		 * @param left
		 *            Current horizontal scroll origin in pixels.
		 * @param top
		 *            Current vertical scroll origin in pixels.
		 */
		void onScrolling(int left, int top, int oldLeft, int oldTop,
				boolean isSwing, boolean tooFast);
	}

	/**
	 * 
	 * 描述：OnEndScrollListener 回调接口.
	 * 
	 */

	public interface OnEndScrollListener {
		/**
		 * Called when the scroll view scroll end.
		 * 
		 * @param left
		 *            Current horizontal scroll origin in pixels.
		 * @param top
		 *            Current vertical scroll origin in pixels.
		 */
		void onEndScroll(int left, int top);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key counts, not only scrolling keys.
		isKeyDown = true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		isKeyDown = false;
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * 描述：获取OnEndScrollListener.
	 * 
	 * @return OnEndScrollListener
	 */
	public OnEndScrollListener getOnEndScrollListener() {
		return mOnEndScrollListener;
	}

	/**
	 * 描述：设置OnEndScrollListener.
	 * 
	 * @param listener
	 *            OnEndScrollListener
	 */
	public void setOnEndScrollListener(OnEndScrollListener listener) {
		this.mOnEndScrollListener = listener;
	}

	/**
	 * 描述：获取OnScrollingListener.
	 * 
	 * @return OnScrollingListener
	 */
	public OnScrollingListener getOnScrollingListener() {
		return mOnScrollingListener;
	}

	/**
	 * 描述：设置OnScrollingListener.
	 * 
	 * @param listener
	 *            OnScrollingListener
	 */
	public void setOnScrollingListener(OnScrollingListener listener) {
		this.mOnScrollingListener = listener;
	}
}
