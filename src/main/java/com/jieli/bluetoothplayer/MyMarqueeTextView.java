package com.jieli.bluetoothplayer;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A single-line TextView whose text scrolls as a marquee even when it has no focus, as long as
 * force scroll is on (the default).
 */
public class MyMarqueeTextView extends TextView {

	private boolean mForceScroll = true;

	public MyMarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		// -1 repeats the marquee without end.
		setMarqueeRepeatLimit(-1);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
	}

	public void setForceScroll(boolean force) {
		mForceScroll = force;
		// When force is off, the text is cut with an ellipsis at its end instead of scrolling.
		setEllipsize(force ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END);
	}

	/**
	 * A TextView runs its marquee only while focused, so forced scrolling reports focus.
	 */
	@Override
	public boolean isFocused() {
		return mForceScroll || super.isFocused();
	}
}
