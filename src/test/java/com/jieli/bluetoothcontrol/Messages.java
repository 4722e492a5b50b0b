package com.jieli.bluetoothcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/** Collects the messages that a BluetoothControl sends to its handler, on the main looper. */
class Messages extends Handler {
	/**
	 * Copies of every message received, in arrival order.
	 */
	final List<Message> all = new ArrayList<>();

	Messages(BluetoothControl control) {
		super(Looper.getMainLooper());
		control.setMsgHandler(this);
	}

	@Override
	public void handleMessage(Message msg) {
		// Copied because the looper recycles the message once handleMessage returns.
		all.add(Message.obtain(msg));
	}

	/** The last message with this code, after the main looper ran; null when none came. */
	Message last(int what) {
		// Delivers what is already queued, so messages posted from other threads are seen.
		shadowOf(Looper.getMainLooper()).idle();
		Message found = null;
		for (Message msg : all) {
			if (msg.what == what) {
				found = msg;
			}
		}
		return found;
	}

	/** A speaker frame with the given op, status word and payload. */
	static byte[] frame(int op, int status, byte[] data) {
		BTCBW cbw = new BTCBW();
		cbw.BTCBW_CB.OP = (byte) op;
		cbw.BTCBW_CB.Status = (short) status;
		cbw.BTCBW_DataTransferLength = data == null ? 0 : data.length;
		cbw.data = data;
		return cbw.getBtcBWFrame();
	}
}
