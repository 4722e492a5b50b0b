/*
 * Splash screen that checks the Bluetooth adapter, asks the system to enable it when it is off,
 * and initializes the shared BluetoothControl once it is on. Tapping or long-pressing the logo
 * opens BluetoothConnectActivity for a result. A result with a connected socket device and code 1
 * starts MainTaskActivity, forwarding one int extra, and finishes this screen. On first run a lock
 * file is created in the app's private files directory and a launcher shortcut is requested.
 * mOpenningSelectDevice carries a logo tap made while Bluetooth was off across the enable request,
 * so device selection opens after the user enables it.
 */
package com.jieli.bluetoothplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.jieli.bluetoothcontrol.BluetoothControl;
import com.jieli.bluetoothcontrol.Flags;

import java.io.File;

public class WelcomeActivity extends Activity {
	public static final boolean DBG = false;
	private static final String TAG = "WelcomeActivity";
	/**
	 * onActivityResult matches this code to tell the enable-Bluetooth result apart from the
	 * device-selection result.
	 */
	private static final int CODE_REQUEST_ENABLE_BLUETOOTH = 26248;

	private Context mContext;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothControl mBluetoothControl = null;
	private Toast mToast = null;
	/**
	 * Set by clickLogo only when Bluetooth is off, and cleared on every successful enable result,
	 * so it never opens selection twice.
	 */
	private boolean mOpenningSelectDevice = false;

	 private int sdk;
	 private int sdkver;
	 
	 /**
	  * Built in onActivityResult only after a device is connected.
	  */
	 private Intent verIntent;
	/**
	 * Handler object that receives messages from the Bluetooth control.
	 */
	private final Handler mHandler = new Handler()
	{
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg)
		{
			// No message codes are matched, so every message falls to the base Handler; the
			// handler is still registered with BluetoothControl in onResume and after each
			// selection result.
			switch (msg.what) {
			default:
				super.handleMessage(msg);
				break;
			}
		}

	};

	/**
	 * Posted 1200 ms after the UI starts; showToast cancels any toast still showing before this
	 * hint appears.
	 */
	Runnable showToastTask = new Runnable() {
		public void run()
		{
			showToast(R.string.click_icon_in);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome_layout);

		/* Init member variables. */
		MyApplication mApplication = (MyApplication)getApplication();
		
		// The application context is kept rather than the activity, so it does not hold this
		// screen.
		mContext = mApplication.getApplicationContext();
		mBluetoothControl = mApplication.getBluetoothControl();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// No adapter only shows a toast. A disabled adapter starts the enable prompt, and init()
		// waits for RESULT_OK in onActivityResult. An enabled adapter initializes the control at
		// once.
		if (mBluetoothAdapter == null) {
			showToast(R.string.mBluetoothAdapter_showToast);
		} else if (!mBluetoothAdapter.isEnabled()) {
			enableBluetoothAdapter();
		} else {
			mBluetoothControl.init();
		}

		// The UI and the first-run check run in all three adapter cases, even without an adapter.
		this.initUiAndListener();
		checkAppFirstOpen();
	}

	/**
	 * Initializes the UI and its listeners.
	 */
	private void initUiAndListener() {
		ImageView _btlogo = (ImageView)findViewById(R.id.btlogo);

		Animation _scale = AnimationUtils.loadAnimation(this, R.anim.scale);
		_btlogo.startAnimation(_scale);

		/* Prompt user for how to jump to next activity. */
		new Handler().postDelayed(showToastTask, 1200/* Unit: ms */);
		
		// Click and long click both go to clickLogo, so either gesture starts the same flow.
		_btlogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickLogo();
			}
		});

		_btlogo.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				clickLogo();
				// Consumed, so no click follows and clickLogo() runs once.
				return true;
			}
		});
	}

	/**
	 * Fun - clickLogo.
	 */
	private void clickLogo() {
		// Mirrors the onCreate cases. No adapter shows a dialog. A disabled adapter starts the
		// enable prompt and flags that selection should follow. An enabled adapter opens device
		// selection directly.
		if (mBluetoothAdapter == null) {
			
			String info = getResources().getString(R.string.mBluetoothAdapter_info);
			showNoticeDialog(info);
			
		} else if (!mBluetoothAdapter.isEnabled()) {
			showToast(R.string.btlogo_showToast);
			enableBluetoothAdapter();
			mOpenningSelectDevice = true;

		} else {
			Intent intent = new Intent();
			intent.setClass(WelcomeActivity.this, BluetoothConnectActivity.class);
			// Request code REQUEST_CODE_SELECTED_BLUETOOTH_DEVICE is handled in onActivityResult.
			// The main screen is opened only when a socket device is connected and the result code
			// is 1.
			startActivityForResult(intent, Flags.REQUEST_CODE_SELECTED_BLUETOOTH_DEVICE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
		switch (requestCode) {
		case CODE_REQUEST_ENABLE_BLUETOOTH:
			// Only RESULT_OK initializes the control. A refusal shows a toast and leaves the flag
			// set until a later successful enable.
			if (resultCode == Activity.RESULT_OK) {
				mBluetoothControl.init();
				if (mOpenningSelectDevice) {
					Intent intent = new Intent();
					intent.setClass(WelcomeActivity.this, BluetoothConnectActivity.class);
					startActivityForResult(intent, Flags.REQUEST_CODE_SELECTED_BLUETOOTH_DEVICE);
				}
				mOpenningSelectDevice = false;
			} else {
				showToast(R.string.mBluetoothAdapter_CODE_REQUEST_ENABLE_BLUETOOTH_showToast);
			}
			break;
		case Flags.REQUEST_CODE_SELECTED_BLUETOOTH_DEVICE:
			// Re-registers this screen's handler on every selection result, whatever the result
			// code.
			mBluetoothControl.setMsgHandler(mHandler);
			// Both a connected socket device and result code 1 are needed; any other result leaves
			// the welcome screen open for another try.
			if ((mBluetoothControl.getSocketConnectedDevice() != null)&&(resultCode == 1)) {
                 verIntent = new Intent(WelcomeActivity.this,MainTaskActivity.class);
                 int RecievedVersionData=sdkver;
                 // Reads the int extra keyed "1111", using sdkver when it is absent, and forwards
                 // it to MainTaskActivity under the same key.
                 RecievedVersionData = intentData.getIntExtra("1111",sdkver);
                 Bundle bundle = new Bundle();
                 bundle.putInt("1111",RecievedVersionData);
                 verIntent.putExtras(bundle);
				 // finish() takes this screen off the back stack, so Back in MainTaskActivity does
				 // not return here.
				 finish();
				 startActivity( verIntent);
			} 
			break;
		case 512: /* For exit. */
			finish();
			break;
		default:
			break;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		// Back is consumed and opens the exit dialog instead of closing the screen; other keys
		// keep default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ret = true;
			showExitDialog();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	protected void onPause() {
		super.onPause();
		// Cancels the current toast when leaving the screen, so a long hint does not stay over the
		// next activity.
		if (mToast != null) {
			mToast.cancel();;
			mToast = null;
		}
	}

	protected void onResume() {
		super.onResume();
		// Registered on every return to the foreground, so this handler gets control messages
		// while the screen is visible.
		mBluetoothControl.setMsgHandler(mHandler);
	}

	protected void onDestroy() {
		super.onDestroy();
    }

	/**
	 * Create shortcut.
	 */
	private void createShortcut() {
		// Broadcast asking the launcher to add a home-screen shortcut; the "duplicate" extra set
		// to false asks it not to add a second copy.
		Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_launcher_name));
		intent.putExtra("duplicate", false); /* Don't create duplicates. */

		Intent mainIntent = new Intent(Intent.ACTION_MAIN);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The component is the package name plus the local class name, so the shortcut opens this
		// activity.
		mainIntent.setComponent(new ComponentName(this.getPackageName(), 
								this.getPackageName() + "." + this.getLocalClassName()));
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, mainIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
						Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher));
		sendBroadcast(intent);
	}

	/**
	 * Remove shortcut.
	 */
	private void removeShortcurt() {
		Intent intent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
		String appname = "xx.xx.xx"; /* xx.xx.xx and com.example.www, indicates your launcher name. */
		String packagename = "xx.xx.xx"; /* xx.xx.xx and com.example.www, indicates your app pakagename. */
		String activityname = "xx.xx.xx.XxActivity"; /* xx.xx.xx.XxActivity and com.example.www.MainActivity, 
													  * indicates your launcher activityname. */
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appname);
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent().setComponent(
					new ComponentName(
						packagename,
						activityname)
				).setAction(Intent.ACTION_MAIN));
		sendBroadcast(intent);
	}

	/**
	 * File lock.
	 */
	private String mLockFile = "app_has_opened_lock.txt";
	/**
	 * Indicates whether a private file is exist or not.
	 * @param fileName Private file name that is exist in application's file directory.
	 * @return True - caller is exist; while False - not exist.
	 */
	private boolean isPrivateFileExist(String fileName) {
		// Checks the names from fileList() one by one for an exact, case-sensitive match; it
		// returns false when the directory holds no files.
		Context ctx = getApplicationContext();
		boolean _ret = false;
		String[] _fileNames = ctx.fileList();

		for (String _curFile : _fileNames) {
			if (_curFile.equals(fileName)) {
				_ret = true;
				break;
			}
		}

		return _ret;
	}

	/**
	 * Creates the lock file and the shortcut when the app is opened for the first time.
	 */
	private void checkAppFirstOpen() {
		Context ctx = getApplicationContext();

		// A missing lock file marks the first run. If creating the file fails, the error is only
		// printed and the shortcut is still requested, so the same request repeats on the next
		// launch.
		if (!isPrivateFileExist(mLockFile)) {
			try
			{
				File _file = new File(ctx.getFilesDir().getAbsolutePath()
									  + File.separator + mLockFile);
				_file.createNewFile();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			/* Create shortcut. */
			createShortcut();
		}
	}

	private void enableBluetoothAdapter() {
		Intent intent_bt = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// The answer comes back to onActivityResult under CODE_REQUEST_ENABLE_BLUETOOTH.
		startActivityForResult(intent_bt, CODE_REQUEST_ENABLE_BLUETOOTH);
	}

	private void showNoticeDialog(String info) {
		// One-button dialog that only dismisses itself.
		AlertDialog dialog = new AlertDialog.Builder(this)
				    .setTitle(R.string.dialog_notify)
				    .setMessage(info)
				    .setIcon(R.drawable.ic_dialog_info)
				    .setPositiveButton(R.string.dialog_notify_btn_yes, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}})
					.create();;
				dialog.show();
	}

	private void showExitDialog() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.exit_title)
			.setIcon(R.drawable.ic_dialog_info)
			.setPositiveButton(R.string.dialog_notify_btn_yes, new android.content.DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Yes releases BluetoothControl before finishing; No leaves everything as it
					// is.
					mBluetoothControl.release();
					finish();
				}})
			.setNegativeButton(R.string.dialog_notify_btn_no, new android.content.DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					/* Do nothing - just dismiss the dialog. */
				}})
			.create().show();
	}

	/**
	 * Show toast.
	 * @param info
	 */
	private void showToast(int info) {
		// Cancelling first keeps toasts from queueing, and mToast always holds the latest one for
		// onPause to cancel.
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(this, info, Toast.LENGTH_LONG);
		mToast.show();
	}
}
