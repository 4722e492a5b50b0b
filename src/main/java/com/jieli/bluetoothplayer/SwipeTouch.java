/*
 * Turns touches on one view into tap and swipe callbacks. The constructor needs an Activity
 * context: it reads the display height and attaches itself as the touch listener of the view with
 * the given id. Every touch goes to a GestureDetector whose GestureListener sorts it and calls the
 * one OnScreenTouchListioner set by registerListioner. setListenerEnable(false) stops the
 * callbacks without detaching the listener.
 */
package com.jieli.bluetoothplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouch implements View.OnTouchListener {
	private static final boolean DBG = false;
	private static final String TAG = "SwipeTouch";
	private final GestureDetector gestureDetector;
	private Context mContext;
	private int height;
	private int width;
	private OnScreenTouchListioner mScreenTouchListioner;
	private GestureListener mGestureListener;
	private Activity mActivity;
	private boolean mEnable = true;

	public SwipeTouch(Context context, int rid) {

		mContext = context;
		// The context must be an Activity, or this cast throws ClassCastException.
		mActivity = (Activity) context;

		Display display = mActivity.getWindowManager().getDefaultDisplay();
		// The height is measured once here; onFling uses it to split the screen into upper and
		// lower halves.
		height = display.getHeight();
		width = display.getWidth();

		gestureDetector = new GestureDetector(context, new GestureListener());

		// The id must name a view in the activity's current layout, since the listener is set on
		// the result directly.
		View v = mActivity.findViewById(rid);
		v.setOnTouchListener(this);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	@SuppressWarnings("unused")
	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_THRESHOLD = 30;
		private static final int SWIPE_VELOCITY_THRESHOLD = 30;

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true claims the gesture, so the detector goes on to report taps and flings
			// for it.
			return true;
		}

		// 点击事件
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			{

				if (isListenerEnable()) {
					if (mScreenTouchListioner != null)
						mScreenTouchListioner.onScreenTouch(e);
				}

			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;

			// While disabled, flings are consumed and no callback runs.
			if (!isListenerEnable()) {
				result = true;
			} else {
				try {
					float diffY = e2.getY() - e1.getY();
					float diffX = e2.getX() - e1.getX();

					int startx = (int) e1.getX();
					int starty = (int) e1.getY();

					if (isListenerEnable()) {
						if (mScreenTouchListioner != null) {

							// The axis with the larger movement decides the direction. Example:
							// diffX 80 and diffY -20 is horizontal; 80 > 30 and a speed above 30
							// px/s give onSwipeRight.
							if (Math.abs(diffX) > Math.abs(diffY)) {
								if ((Math.abs(diffX) > SWIPE_THRESHOLD)
										&& (Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)) {
									if (diffX > 0) {
										mScreenTouchListioner.onSwipeRight();

										// 从屏幕上半部分开始的滑动
										if (starty <= height / 2) {
											mScreenTouchListioner.onSwipHalfRight();
										}

									} else {
										mScreenTouchListioner.onSwipeLeft();
										if (starty <= height / 2) {
											mScreenTouchListioner.onSwipHalfLeft();
										}
									}
								}
							} else {
								if (Math.abs(diffY) > SWIPE_THRESHOLD
										&& Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
									if (diffY > 0) {
										mScreenTouchListioner.onSwipeBottom();

									} else {
										mScreenTouchListioner.onSwipeTop();
									}
								}
							}
						}
					}
				} catch (Exception exception) {
					// Exceptions thrown by the callbacks are printed, and the fling is reported as
					// not consumed.
					exception.printStackTrace();
				}
			}

			// An enabled fling always returns false, even when a callback has run.
			return result;
		}
	}

	public void setListenerEnable(boolean enable) {
		mEnable = enable;
	}

	private boolean isListenerEnable() {
		return mEnable;
	}

	public void registerListioner(OnScreenTouchListioner listioner) {
		mScreenTouchListioner = listioner;
	}

	/**
	 * 事件回调接口
	 */
	public interface OnScreenTouchListioner {
		void onScreenTouch(MotionEvent e); // 触摸屏幕的事件回调

		void onSwipeRight(); // 右滑触发的事件回调

		void onSwipHalfRight();

		void onSwipeLeft(); // 左滑触发的事件回调

		void onSwipHalfLeft();

		void onSwipeBottom(); // 下拉触发的事件回调

		void onSwipeTop(); // 上拉触发的事件回调
	}
}
