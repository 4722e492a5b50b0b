/*
 * Tracks the speaker's mode and shows a matching screen, forwards every message from the
 * BluetoothControl to whichever screen is current, and wires the shared transport and volume
 * buttons to control commands. onCreate installs mHandler as the control's message handler and
 * registers for the disconnect broadcast; onStart then asks the speaker for its modes, whose
 * answers come back through mHandler. A status message with a new mode name makes showModeScreen
 * swap the fragment in layout_mode_container and record it in MyApplication, where the handler
 * finds it to forward later messages. Swipes step through the speaker's mode list and send a mode
 * command, and the speaker's status answer closes the loop.
 */
package com.jieli.bluetoothplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jieli.bluetoothcontrol.BluetoothControl;
import com.jieli.bluetoothcontrol.Flags;
import com.jieli.bluetoothcontrol.PlayModeInfo;
import com.jieli.midFragments.BluetoothFragment;
import com.jieli.midFragments.MusicFragment;
import com.jieli.subFragments.SubAuxFragment;
import com.jieli.subFragments.SubRTCFragment;
import com.jieli.subFragments.SubRadioFragment;
import com.jieli.subFragments.SubRecorderFragment;

import java.util.List;

/**
 * Main screen: follows the speaker's mode and shows that mode's screen, passes the control's
 * messages to the shown screen, and holds the shared play/pause, previous, next and volume
 * buttons.
 */
public class MainTaskActivity extends Activity {
	private static final String TAG = "MainTaskActivity";
	/**
	 * The what value sent to the registered screen handler when the socket closes, so that screen
	 * can close itself before the notice appears.
	 */
	private static final int REQUEST_CLOSE_FILE_ACTIVTY = 0x200;

	/**
	 * Static fields, so each notice method can find the dialog from an earlier call and dismiss it
	 * or leave it showing.
	 */
	public static AlertDialog mInfoNoticeDialog;
	public static AlertDialog mDisconnectNoticeDialog;
	public static AlertDialog mExitDialog;

	private MyApplication mApplication;
	private BluetoothControl mBluetoothControl;
	private TextView mTextViewForMode;
	/**
	 * Name of the mode whose screen is shown; showModeScreen compares each status's mode name with
	 * it, so a repeated status does not rebuild the screen.
	 */
	private String mShownModeName = "";

	/**
	 * A no-argument Handler binds to the looper of the thread that creates it, which is the main
	 * thread here, since the activity is built there.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Flags.MESSAGE_DEVICE_MODE_LIST_UPDATE: // mode list
				// Only whether a record entry exists is kept; the loop has no break, so a
				// duplicate entry changes nothing.
				boolean hasRecord = false;
				for (PlayModeInfo info : (List<PlayModeInfo>) msg.obj) {
					if (Flags.STR_DEVICE_MODE_RECORD.equals(info.mModeName)) {
						hasRecord = true;
					}
				}
				mApplication.setSubRecordMode(hasRecord);
				break;
			// arg1 is the mode number and arg2 the device status; any status other than the two
			// alarm ones leaves the alarm flag as it was.
			case Flags.MESSAGE_DEVICE_MODE_STATUS_UPDATE: // mode and status
				showModeScreen(msg.arg1);
				if (msg.arg2 == Flags.DEVICE_STAUS_RTC_ALARMING) {
					mApplication.setAlarmOn(true);
				} else if (msg.arg2 == FlagsVersion.DEVICE_STAUS_CLOSE_ALARMING) {
					mApplication.setAlarmOn(false);
				}
				break;
			case Flags.MESSAGE_DEVICE_STORAGE_MEDIA_CHANGED: // media changed: the browser reloads when it next opens
				mApplication.setChangeUsbSdFlag(true);
				break;
			case Flags.MESSAGE_DEVICE_STORAGE_MEDIA_NOT_READY: // media not ready
				showInfoNoticeDialog(getString(R.string.media_not_ready));
				break;
			default:
				break;
			}
			// Every message, whether a case above handled it or not, goes on to the current
			// screen; a screen whose view does not exist yet, or no longer exists, is skipped.
			BaseContainerFragment fragment = mApplication.getCurrentActivityFragment();
			if (fragment != null && fragment.getView() != null) {
				fragment.updatePlayingInfo(msg);
			}
			// A copy is sent because the message being handled is still in use by the looper and
			// cannot be queued a second time.
			Handler handler = mApplication.getCurrentActivityHandler();
			if (handler != null) {
				handler.sendMessage(Message.obtain(msg));
			}
		}
	};

	/**
	 * The control broadcasts this when the RFCOMM socket closes: an open browser is closed and
	 * the user is told, then sent back to the welcome screen.
	 */
	private final BroadcastReceiver mDisconnectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a screen that registered its handler hears the close request; with none
			// registered, the dialog alone is shown.
			Handler handler = mApplication.getCurrentActivityHandler();
			if (handler != null) {
				handler.sendEmptyMessage(REQUEST_CLOSE_FILE_ACTIVTY);
			}
			showDisconnectNoticeDialog();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_task_layout);

		mApplication = (MyApplication) getApplication();
		mBluetoothControl = mApplication.getBluetoothControl();

		// The version arrives as an intent extra and is -1 when the extra is missing; versions 01
		// and 02 share one flag below.
		int version = getIntent().getIntExtra("1111", -1);
		mApplication.setVersion(version);
		mApplication.setMatchVersionFlag00(version == FlagsVersion.AC41_BT_SDK_00);
		mApplication.setMatchVersionFlag(version == FlagsVersion.AC41_BT_SDK_01
				|| version == FlagsVersion.AC41_BT_SDK_02);
		mApplication.setMatchVersionFlag50(version == FlagsVersion.AC41_BT_SDK_50);

		// Installed before onStart sends the mode query, so the control's first answers reach
		// mHandler.
		mBluetoothControl.setMsgHandler(mHandler);
		initUiAndListener();

		IntentFilter filter = new IntentFilter(BluetoothControl.ACTION_RFCOMM_DISCONNECTED);
		// The three-argument form taking RECEIVER_NOT_EXPORTED exists from API 33; older systems
		// use the two-argument form.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mDisconnectReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mDisconnectReceiver, filter);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The speaker answers with its mode list and its current mode.
		mBluetoothControl.tryToSendControlCmd(Flags.CONTROL_FLAG_GET_MODE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The browser takes the handler over while it is open; the recording and browser screens
		// register their own screen handler while they are in front.
		mBluetoothControl.setMsgHandler(mHandler);
		// Marks this as the current activity and clears any screen handler a closed screen left
		// behind, so mHandler stops forwarding copies to it.
		mApplication.setCurrentActivity(this);
		mApplication.setActivityHandler(null);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; unregistering a receiver that is not registered
		// throws, so the two must stay matched.
		unregisterReceiver(mDisconnectReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		BaseContainerFragment fragment = mApplication.getCurrentActivityFragment();
		// The shown mode screen sees each key first; only keys it does not consume reach the back
		// handling below.
		if (fragment != null && fragment.onKeyDown(keyCode, event)) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back never leaves directly: the exit dialog decides, and returning true stops the
			// default finish.
			showExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initUiAndListener() {
		mTextViewForMode = (TextView) findViewById(R.id.tv_playing_mode);
		setControlButton(R.id.btn_playing_prev, Flags.CONTROL_FLAG_PREV);
		setControlButton(R.id.btn_playing_playpause, Flags.CONTROL_FLAG_PLAYPAUSE);
		setControlButton(R.id.btn_playing_next, Flags.CONTROL_FLAG_NEXT);
		setControlButton(R.id.btn_playing_vol_dec, Flags.CONTROL_FLAG_VOL_DEC);
		setControlButton(R.id.btn_playing_vol_inc, Flags.CONTROL_FLAG_VOL_INC);

		// Swipes over the mode area step through the speaker's modes: a right swipe goes back one
		// and a left swipe goes forward one.
		SwipeTouch swipeTouch = new SwipeTouch(this, R.id.layout_mode_container);
		swipeTouch.registerListioner(new SwipeTouch.OnScreenTouchListioner() {
			public void onScreenTouch(MotionEvent e) {
			}

			public void onSwipeRight() {
				changeMode(-1);
			}

			public void onSwipHalfRight() {
			}

			public void onSwipeLeft() {
				changeMode(1);
			}

			public void onSwipHalfLeft() {
			}

			public void onSwipeBottom() {
			}

			public void onSwipeTop() {
			}
		});
	}

	private void setControlButton(int rid, final short cmd) {
		Button button = (Button) findViewById(rid);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBluetoothControl.tryToSendControlCmd(cmd);
			}
		});
	}

	/**
	 * Asks the speaker for the mode that stands step places from the current one in its mode
	 * list, going round at either end.
	 */
	private void changeMode(int step) {
		List<PlayModeInfo> list = mBluetoothControl.getPlayModeInfoList();
		if (list == null || list.isEmpty()) {
			return;
		}
		// Falls back to the first entry when the current mode is not in the list; with duplicate
		// entries, the last match wins.
		int index = 0;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).mMode == mBluetoothControl.getDevicePlayMode()) {
				index = i;
			}
		}
		// Adding the list size keeps the sum from going negative before the modulo. With 4 modes,
		// index 0 and step -1 give (0 - 1 + 4) % 4 = 3, the last mode, and index 3 with step 1
		// gives 0. The screen itself changes only when a later mode status message reaches
		// mHandler.
		byte mode = list.get((index + step + list.size()) % list.size()).mMode;
		mBluetoothControl.tryToSendControlCmd(Flags.CONTROL_FLAG_MODE, new byte[] { mode });
	}

	/**
	 * Shows the screen of the given mode when it is not the one shown. BluetoothFragment and
	 * MusicFragment register their own child screen as the current one.
	 */
	private void showModeScreen(int mode) {
		// equals is called on name, so getPlayModeName must give a non-null name for any mode a
		// status reports.
		String name = mBluetoothControl.getPlayModeName(mode);
		if (name.equals(mShownModeName)) {
			return;
		}
		mShownModeName = name;
		// A name matching none of the six modes leaves fragment null: no screen is current, and
		// the shown one is removed below.
		BaseContainerFragment fragment = null;
		if (Flags.STR_DEVICE_MODE_BLUETOOTH.equals(name)) {
			fragment = new BluetoothFragment();
		} else if (Flags.STR_DEVICE_MODE_MUSIC.equals(name)) {
			fragment = new MusicFragment();
		} else if (Flags.STR_DEVICE_MODE_RADIO.equals(name)) {
			fragment = new SubRadioFragment();
		} else if (Flags.STR_DEVICE_MODE_RTC.equals(name)) {
			fragment = new SubRTCFragment();
		} else if (Flags.STR_DEVICE_MODE_LINE_IN.equals(name)) {
			fragment = new SubAuxFragment();
		} else if (Flags.STR_DEVICE_MODE_RECORD.equals(name)) {
			fragment = new SubRecorderFragment();
		}
		// Registering null for these two keeps mHandler from forwarding messages to the container;
		// their child screen registers itself instead.
		boolean registersChild = fragment instanceof BluetoothFragment
				|| fragment instanceof MusicFragment;
		mApplication.setCurrentActivityFragment(registersChild ? null : fragment);

		String label = "";
		List<PlayModeInfo> list = mBluetoothControl.getPlayModeInfoList();
		if (list != null) {
			for (PlayModeInfo info : list) {
				// mMode is a byte, so it is masked to 0..255 before it is compared with the int
				// mode; a stored byte of -128 becomes 128. The last matching entry gives the
				// label, which stays empty when nothing matches.
				if ((info.mMode & 0xff) == mode) {
					label = info.mModeNameEn;
				}
			}
		}
		mTextViewForMode.setText(label);

		Fragment shown = getFragmentManager().findFragmentById(R.id.layout_mode_container);
		if (fragment != null) {
			// commitAllowingStateLoss lets the swap happen even when a status arrives after the
			// activity has saved its state, where commit would throw.
			getFragmentManager().beginTransaction().replace(R.id.layout_mode_container, fragment)
					.commitAllowingStateLoss();
		} else if (shown != null) {
			getFragmentManager().beginTransaction().remove(shown).commitAllowingStateLoss();
		}
		// Runs the transaction now, so that while the activity is running the new screen already
		// has its view when handleMessage forwards this same message to it.
		getFragmentManager().executePendingTransactions();
	}

	private void showInfoNoticeDialog(String info) {
		// A newer notice replaces a visible one instead of stacking on top of it.
		if (mInfoNoticeDialog != null && mInfoNoticeDialog.isShowing()) {
			mInfoNoticeDialog.dismiss();
		}
		mInfoNoticeDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_notify)
				.setMessage(info)
				.setIcon(R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.dialog_notify_btn_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
		mInfoNoticeDialog.show();
	}

	private void showDisconnectNoticeDialog() {
		// Repeated disconnect broadcasts still show only one dialog. It cannot be cancelled, so
		// OK, which opens the welcome screen and finishes this one, is the only way out.
		if (mDisconnectNoticeDialog != null && mDisconnectNoticeDialog.isShowing()) {
			return;
		}
		mDisconnectNoticeDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_notify)
				.setMessage(R.string.device_disconnected)
				.setIcon(R.drawable.ic_dialog_info)
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_notify_btn_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(MainTaskActivity.this, WelcomeActivity.class));
						finish();
					}
				})
				.create();
		mDisconnectNoticeDialog.show();
	}

	private void showExitDialog() {
		mExitDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.exit_title)
				.setIcon(R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.dialog_notify_btn_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The control is released before finish, so leaving through this dialog
						// ends the Bluetooth session.
						mBluetoothControl.release();
						finish();
					}
				})
				.setNegativeButton(R.string.dialog_notify_btn_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create();
		mExitDialog.show();
	}
}
