/*
 * Connects an RFCOMM socket to the Bluetooth audio device the phone is already connected to, then
 * runs version ID pairing and returns the result to the calling activity. On creation it opens the
 * system Bluetooth settings. Returning from settings, or resuming more than 1000 ms after opening
 * them, calls tryToConnectSocket, which shows a progress dialog and clears mDialogCanceled.
 * BluetoothControl reports back through mHandler: a disconnect schedules mReConnectRunnable
 * retries, a connect shows PairedVersionIdDialog, and a successful pairing message finishes the
 * activity with msg.arg1. mDialogCanceled is the shared gate: true means no attempt is running,
 * and it is set on Back, on timeout, on connect and on opening settings.
 */
package com.jieli.bluetoothplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jieli.bluetoothcontrol.BluetoothControl;
import com.jieli.bluetoothcontrol.Flags;

/**
 * 连接设备界面：
 * 提供一个弹出框，用于提醒操作者连接设备
 * 提供设置按钮，进入系统设置界面，可以手动操作连接其他蓝牙设备
 * 提供按钮 ，可重新的进行连接
 */
public class BluetoothConnectActivity extends Activity {
	private static final boolean DBG = false;
	private static final String TAG = "BluetoothConnectActivity";

	/**
	 * Used in three ways: as the onResume guard after opening settings, as the progress dialog
	 * timeout, and divided by 10 as the 100 ms retry delay.
	 */
	private static final int TRY_CONNECTING_DELAY_TIME = 1000;// 与上一次连接之间的延时时间

	private ProgressDialog mProgressDialog;
	/**
	 * Kept across instance-state save and restore under the key "mDeviceIsInited".
	 */
	private boolean mDeviceIsInited = false;

	private TextView mTextViewForDeviceName;
	private TextView mTextViewForDeviceAddress;

	/**
	 * Request code for the settings screen; onActivityResult matches it to start a connection
	 * attempt.
	 */
	private static final int ACTION_BLUETOOTH_SETTINGS = 34952;

	private String mRemoteDeviceAddress;
	private BluetoothControl mBluetoothControl = null;

	/**
	 * Starts true so the first tryToConnectSocket can begin an attempt; false only while an
	 * attempt is in progress.
	 */
	private boolean mDialogCanceled = true;

	/**
	 * Set to 1 when an attempt starts and raised by each retry. Disconnects seen at counts 1
	 * through 9 schedule a retry, so at most 9 retries follow the first try.
	 */
	private int mRetryConnectedCount = 0;
	/**
	 * Address of the attempt in progress, read by retries and by the progress text; set to null
	 * when retries give up while the dialog is still up.
	 */
	private String mConnectingAddress = null;

	/**
	 * Lets onResume skip its own attempt when it comes within 1000 ms of opening settings.
	 */
	private long mTimeOfEnterSetting = 0;

	private Context mContext = null;
	private MyApplication mApplication;
	/**
	 * Stays -1 until a successful pairing stores msg.arg1; returned to the caller under the key
	 * "1111".
	 */
	private int sdkVersion = -1;

	private PairedVersionIdDialog mPairedVersionIdDialog;

	/**
	 * Each run makes one retry to mConnectingAddress and counts it; the MESSAGE_RFCOMM_DISCONNECTED
	 * handler reposts it while the count stays under 10.
	 */
	private Runnable mReConnectRunnable = new Runnable() {
		@Override
		public void run() {
			// Each disconnect message posts this runnable, so several copies can be queued;
			// removing them lets only this run make a retry.
			mHandler.removeCallbacks(mReConnectRunnable);
			mBluetoothControl.tryToConnectBluetoothSocket(mConnectingAddress);
			mRetryConnectedCount++;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_connect_device);

		mApplication = (MyApplication) getApplication();
		mBluetoothControl = mApplication.getBluetoothControl();
		mContext = mApplication.getApplicationContext();
		mBluetoothControl.setVersionIdString(getResources().getString(R.string.cfg_id_version));
		// When init() reports failure, the caller gets RESULT_OK with Flags.STR_RESULT set to "no
		// local device", and the activity finishes.
		if (!mBluetoothControl.init()) {
			Intent backIntent = new Intent();
			backIntent.putExtra(Flags.STR_RESULT, "no local device");
			this.setResult(Activity.RESULT_OK, backIntent);
			this.finish();
		}

		// 设置确认按钮按键功能
		Button btn_confirm = (Button) findViewById(R.id.btn_connect_retry);
		btn_confirm.setOnClickListener(new View.OnClickListener() {// 设置按下弹起功能
					@Override
					public void onClick(View v) {
						tryToConnectSocket();
					}
				});

		// 设置系统配置按钮按键功能
		Button btn_system_setting = (Button) findViewById(R.id.btn_connect_enter_system);
		btn_system_setting.setOnClickListener(new View.OnClickListener() {// 设置按下弹起功能
					@Override
					public void onClick(View v) {
						settingBluetooth();
					}
				});

		mTextViewForDeviceName = (TextView) findViewById(R.id.tv_connect_dev_name);
		mTextViewForDeviceAddress = (TextView) findViewById(R.id.tv_connect_dev_address);

		mDeviceIsInited = true;

		// Opens settings at once; this also stamps mTimeOfEnterSetting, which the onResume check
		// reads.
		settingBluetooth();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

		} else if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {

		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putBoolean("mDeviceIsInited", mDeviceIsInited);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mDeviceIsInited = savedInstanceState.getBoolean("mDeviceIsInited");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set on every resume so BluetoothControl's connection and pairing messages arrive at
		// mHandler.
		mBluetoothControl.setMsgHandler(mHandler);
		// Example: settings opened at time t; a resume at t+300 starts nothing, while a resume at
		// t+5000 starts an attempt.
		if ((System.currentTimeMillis() - mTimeOfEnterSetting) > TRY_CONNECTING_DELAY_TIME) {
			tryToConnectSocket();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// Removes the pending timeout as well, so it cannot touch the dialog after the activity is
		// gone.
		cancelProgressDialogAndDelayHandler();
		if (mToast != null)
			mToast.cancel();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ACTION_BLUETOOTH_SETTINGS:
			// Any result code starts an attempt; tryToConnectSocket ignores the call if one is
			// already running.
			tryToConnectSocket();
			break;

		default:
			break;
		}
	}

	private void settingBluetooth() {

		Intent intent = new Intent();
		intent.setAction("android.settings.BLUETOOTH_SETTINGS");

		startActivityForResult(intent, ACTION_BLUETOOTH_SETTINGS);

		// Marks any running attempt as abandoned, so the disconnect handler stops retrying and the
		// next tryToConnectSocket starts fresh.
		mDialogCanceled = true;

		mTimeOfEnterSetting = System.currentTimeMillis();
	}

	// -----------------------------------------
	// 设置返回值
	// -----------------------------------------
	private void setActivityResultAndFinish() {
		Intent backIntent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString(Flags.STR_DEVICE_ADDRESS, mRemoteDeviceAddress);
		bundle.putInt("1111", sdkVersion);
		backIntent.putExtras(bundle);
		// RESULT_FIRST_USER marks a finished pairing, unlike the RESULT_OK used for the "no local
		// device" case.
		this.setResult(Activity.RESULT_FIRST_USER, backIntent);
		this.finish();
	}

	private void showProgressDialog(String info) {

		// A dialog that is already showing only gets new text; the timeout below is not posted
		// again, so it still counts from when the dialog was first shown.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.setMessage(info);
			return;
		}

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setTitle(R.string.progress_title_rfcomm_connect);
		mProgressDialog.setMessage(info);
		mProgressDialog.setIndeterminate(false);
		// Back does not simply close the dialog; the key listener below handles it so the retry
		// state and timeout are cleared as well.
		mProgressDialog.setCancelable(false);
		// Back cancels the attempt. mDialogCanceled stops the MESSAGE_RFCOMM_DISCONNECTED retry
		// loop and the timeout runnable is removed.
		mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				// Acting only on ACTION_DOWN makes one press cancel once; returning true consumes
				// the key.
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					mDialogCanceled = true;
					mProgressDialog.cancel();
					mHandler.removeCallbacks(mMyRunnable);
					showToast(R.string.progress_showToast_rfcomm);
					return true;
				}
				return false;
			}
		});
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		mProgressDialog.show();
		// After 1000 ms mMyRunnable marks the attempt cancelled and closes the dialog, unless a
		// connect or cancel removes it first.
		mHandler.postDelayed(mMyRunnable, TRY_CONNECTING_DELAY_TIME);
		// Clears an earlier toast so it does not overlap the dialog.
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}
	}

	static Handler verHandle = null;

	public static void setHand(Handler h) {
		verHandle = h;
	}

	/**
	 * Replaces any earlier pairing dialog. The new dialog's onCreate enables ID pairing and sends
	 * CONTROL_DEVICE_AND_APP_VERSION, and the outcome comes back to mHandler as a pairing message.
	 */
	private void pairedID() {
		if (mPairedVersionIdDialog != null) {
			mPairedVersionIdDialog.dismiss();
		}

		mPairedVersionIdDialog = new PairedVersionIdDialog(this, R.style.PairedVersionDialog);
		mPairedVersionIdDialog.setBluetoothControl(mBluetoothControl);
		mPairedVersionIdDialog.show();
	}

	private void exitAPP() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void cancelProgressDialogAndDelayHandler() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			// Any exception from cancel is ignored.
			try {
				mProgressDialog.cancel();
			} catch (Exception e) {
				// ignored
			}
		}
		// Cleared even when the dialog was not showing, so the next showProgressDialog builds a
		// new dialog and posts the timeout again.
		mProgressDialog = null;
		mHandler.removeCallbacks(mMyRunnable);
	}

	/**
	 * Created while the activity is constructed, so it runs on the main thread's looper and may
	 * update views directly.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case Flags.MESSAGE_RFCOMM_CONNECTED:// RFCOMM Socket is connected
				// Setting the gate means a later disconnect will not start retries for this
				// finished attempt.
				mDialogCanceled = true;
				cancelProgressDialogAndDelayHandler();
				// 连接后进行版本ID配对
				pairedID();

				super.handleMessage(msg);
				break;

			case Flags.MESSAGE_RFCOMM_DISCONNECTED:// RFCOMM Socket is disconnected
				// We should retry connecting to Audio Device.
				if (mRetryConnectedCount < 10 && !mDialogCanceled) {// retry connecting to Audio
												// Device.
					mHandler.postDelayed(mReConnectRunnable, TRY_CONNECTING_DELAY_TIME / 10);

					// Example: a disconnect at count 3 posts the retry that raises it to 4, while
					// the text still shows 3 with the address.
					showProgressDialog(getString(
							R.string.flags_msg_rfcomm_disconnected_progress_the)
							+ " "
							+ mRetryConnectedCount
							+ getString(R.string.flags_msg_rfcomm_disconnected_progress_Mac)
							+ " "
							+ mConnectingAddress
							+ " "
							+ getString(R.string.flags_msg_rfcomm_disconnected_progress_device));

				} else {
					// cancel progress dialog, and some message.
					mHandler.removeCallbacks(mReConnectRunnable);
					// A toast appears only when the dialog is still up and not cancelled, so a run
					// of failures after Back or a timeout ends silently.
					if (mProgressDialog != null && mProgressDialog.isShowing()
							&& !mDialogCanceled) {
						cancelProgressDialogAndDelayHandler();
						mConnectingAddress = null;
						showToast(R.string.flags_msg_rfcomm_disconnected_showToast);
					}
				}
				break;

			case Flags.MESSAGE_VERSION_ID_FAILED_PAIRED:// version id unpaired
				if (mPairedVersionIdDialog != null) {
					mPairedVersionIdDialog.dismiss();
				}
				// The activity stays open, so the user can try again with the retry button.
				showToast(R.string.Version_id_unpaired);

				super.handleMessage(msg);
				break;

			case Flags.MESSAGE_VERSION_ID_SUCCESS_PAIRED:// version id paired
				if (mPairedVersionIdDialog != null) {
					mPairedVersionIdDialog.dismiss();
				}

				// msg.arg1 carries the version value that setActivityResultAndFinish returns.
				sdkVersion = msg.arg1;
				setActivityResultAndFinish();

				super.handleMessage(msg);
				break;

			default:
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Timeout posted by showProgressDialog: it ends the attempt as if Back had been pressed, but
	 * without a toast.
	 */
	private final Runnable mMyRunnable = new Runnable() {
		@Override
		public void run() {
			mDialogCanceled = true;
			cancelProgressDialogAndDelayHandler();
		}
	};

	private Toast mToast = null;

	private void showToast(int info) {
		// Canceling the previous toast keeps only one toast on screen.
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(this, info, Toast.LENGTH_SHORT);
		mToast.show();
	}

	private void showToast(String string) {
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(this, string, Toast.LENGTH_SHORT);
		mToast.show();
	}

	private void tryToConnectSocket() {
		final BluetoothDevice dev = mBluetoothControl.getAudioConnectedDevice();

		if (dev != null) {
			// A call made while an attempt is running, which is when mDialogCanceled is false, is
			// ignored.
			if (mDialogCanceled) {
				mTextViewForDeviceName.setText(dev.getName());
				mTextViewForDeviceAddress.setText(dev.getAddress());

				mBluetoothControl.tryToConnectBluetoothSocket(dev.getAddress());
				mConnectingAddress = dev.getAddress();

				showProgressDialog(getString(R.string.tryToConnectSocket_progress_Mac) + " "
						+ dev.getAddress() + " "
						+ getString(R.string.tryToConnectSocket_progress_device));

				// The count and gate are reset only after the dialog is shown, starting the retry
				// budget at 1.
				mRetryConnectedCount = 1;

				mDialogCanceled = false;
			}
		} else {
			// No audio-connected device: the labels show a placeholder name and an empty address,
			// and no attempt is made.
			mTextViewForDeviceName.setText(R.string.tryToConnectSocket_tv_device_name);
			mTextViewForDeviceAddress.setText("");
			showToast(R.string.tryToConnectSocket_showToast);
		}
	}
}
