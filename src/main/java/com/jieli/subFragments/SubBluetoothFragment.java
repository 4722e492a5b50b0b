/*
 * Shows the Bluetooth page and a bottom pop-up listing the device SDK version and the app version.
 * onActivityCreated first sets up the volume buttons and the button that opens the pop-up, then
 * builds the pop-up. The pop-up's SDK text is picked by showLayoutVersion from the version the
 * application reports. The pop-up opens from that button or the back key and closes on the menu
 * key or an outside touch. When the view is destroyed, the pop-up and MainTaskActivity's shared
 * dialogs are dismissed if they are showing.
 */
package com.jieli.subFragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.bluetoothplayer.BaseContainerFragment;
import com.jieli.bluetoothplayer.FlagsVersion;
import com.jieli.bluetoothplayer.MainTaskActivity;
import com.jieli.bluetoothplayer.MyApplication;
import com.jieli.bluetoothplayer.R;

public class SubBluetoothFragment extends BaseContainerFragment {
	private static final String TAG = "BluetoothFragment";
	private static final boolean DBG = false;
	private ImageView bluetooth_logo;
	private MyApplication mApplication;
	private LinearLayout bluetooth_layout;
	private Button more_version;
	private View control_bar_blue;
	private View mFragmentContainerView;
	private PopupWindow mPopupWindow;
	private TextView tv_sdk_version, tv_app_version;
	/**
	 * Display height in pixels, stored by initButtonWindow; the pop-up takes a quarter of it.
	 */
	private int height;
	private SeekBar volume_seekBar;
	/**
	 * A string resource id, not a version number. showLayoutVersion sets it, and it is read when
	 * the pop-up text is filled.
	 */
	private int sdkVersion;
	
	/**
	 * Maps AC41_BT_SDK_01, AC41_BT_SDK_02 and AC41_BT_SDK_50 to their own version strings; any
	 * other value falls back to CFG_SDK_VERSION.
	 */
	private void showLayoutVersion(int ver) {
		if (ver == FlagsVersion.AC41_BT_SDK_01) {
			sdkVersion = R.string.CFG_SDK_VERSION_01;
		} else if (ver == FlagsVersion.AC41_BT_SDK_02) {
			sdkVersion = R.string.CFG_SDK_VERSION_02;
		} else if (ver == FlagsVersion.AC41_BT_SDK_50) {
			sdkVersion = R.string.CFG_SDK_VERSION_50;
		} else {
			sdkVersion = R.string.CFG_SDK_VERSION;
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.bluetooth_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initUI();
		initButtonWindow();
	}

	private void initUI() {
		bluetooth_logo = (ImageView) getActivity().findViewById(
				R.id.img_playing_bluetooth_logo);

		mApplication = (MyApplication) getActivity().getApplication();
		Button btn_vol_dec = (Button) getActivity().findViewById(
				R.id.btn_playing_vol_dec);
		Button btn_vol_inc = (Button) getActivity().findViewById(
				R.id.btn_playing_vol_inc);

		if (mApplication.getVolumeSeekbar()) {
			btn_vol_dec.setVisibility(View.GONE);
			btn_vol_inc.setVisibility(View.GONE);
		} else {
			btn_vol_dec.setVisibility(View.VISIBLE);
			btn_vol_inc.setVisibility(View.VISIBLE);
		}
		more_version = (Button) getActivity().findViewById(R.id.more_version);
		more_version.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// mPopupWindow is null until initButtonWindow runs, and a pop-up already on screen
				// is not shown again. It is anchored to bluetooth_layout at the bottom edge.
				if (mPopupWindow != null && !mPopupWindow.isShowing()) {
					mPopupWindow.showAtLocation((View) getActivity().findViewById(R.id.bluetooth_layout), Gravity.BOTTOM, 0, 0);
				}
			}
		});
	}

	private void initButtonWindow() {
		mApplication = (MyApplication) getActivity().getApplication();
		int sdk_verion = mApplication.getVerison();
		// Must run before the setText below, which reads sdkVersion.
		showLayoutVersion(sdk_verion);
		
		View popupView = getActivity().getLayoutInflater().inflate(
				R.layout.sdk_app_version_window, null);
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		height = display.getHeight();
		// Full width and a quarter of the display height, so a 1920 px display gives 480 px. The
		// final true makes the window focusable so it can receive key events.
		mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
				height / 4, true);
		tv_sdk_version = (TextView) popupView.findViewById(R.id.tv_sdk_version);
		tv_app_version = (TextView) popupView.findViewById(R.id.tv_app_version);
		tv_sdk_version.setText(sdkVersion);
		tv_app_version.setText(getResources().getString(R.string.APP_VERSION));
		mPopupWindow.setTouchable(true);
		mPopupWindow.setOutsideTouchable(true);
		// A background drawable, here an empty BitmapDrawable, is set because PopupWindow uses it
		// when handling touches outside the window.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(),
				(Bitmap) null));
		// The content view has to be focusable so the key listener below receives the menu key.
		mPopupWindow.getContentView().setFocusableInTouchMode(true);
		mPopupWindow.getContentView().setFocusable(true);
		mPopupWindow.getContentView().setOnKeyListener(
				new View.OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// Only the first down event of MENU is handled. It dismisses the pop-up
						// and is consumed even if the pop-up was already closed; all other keys
						// pass through.
						if (keyCode == KeyEvent.KEYCODE_MENU
								&& event.getRepeatCount() == 0
								&& event.getAction() == KeyEvent.ACTION_DOWN) {
							if (mPopupWindow != null
									&& mPopupWindow.isShowing()) {
								mPopupWindow.dismiss();
							}
							return true;
						}
						return false;
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press opens the pop-up instead of leaving. It is consumed whether or not
		// the pop-up was shown, so only repeats and other keys reach the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (mPopupWindow != null && !mPopupWindow.isShowing()) {
				mPopupWindow.showAtLocation((View) getActivity().findViewById(R.id.bluetooth_layout), Gravity.BOTTOM, 0, 0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// The pop-up is dismissed before super so no window stays on screen once this view is
		// gone. The three shared dialogs are then closed the same way as on the AUX page.
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
		if (MainTaskActivity.mInfoNoticeDialog != null
				&& MainTaskActivity.mInfoNoticeDialog.isShowing()) {
			MainTaskActivity.mInfoNoticeDialog.dismiss();
		}
		if (MainTaskActivity.mDisconnectNoticeDialog != null
				&& MainTaskActivity.mDisconnectNoticeDialog.isShowing()) {
			MainTaskActivity.mDisconnectNoticeDialog.dismiss();
		}
		if (MainTaskActivity.mExitDialog != null
				&& MainTaskActivity.mExitDialog.isShowing()) {
			MainTaskActivity.mExitDialog.dismiss();
		}
		super.onDestroyView();
	}

}
