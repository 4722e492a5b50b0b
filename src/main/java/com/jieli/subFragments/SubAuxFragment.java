/*
 * Drives the AUX input page shown inside the main container. After the activity's views exist, it
 * decides whether the record and playback buttons and the volume step buttons are shown, and it
 * wires the record buttons to send commands through mBluetoothControl. Each status update passed
 * to updatePlayingInfo may open AuxRecordActivity or show a no-device toast before the base class
 * handles the rest. When its view is destroyed, it closes any of MainTaskActivity's shared dialogs
 * that are still showing.
 */
package com.jieli.subFragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Toast;

import com.jieli.bluetoothcontrol.Flags;
import com.jieli.bluetoothplayer.BaseContainerFragment;
import com.jieli.bluetoothplayer.FlagsVersion;
import com.jieli.bluetoothplayer.MainTaskActivity;
import com.jieli.bluetoothplayer.MyApplication;
import com.jieli.bluetoothplayer.R;
import com.jieli.subActivity.AuxRecordActivity;

public class SubAuxFragment extends BaseContainerFragment {
	protected static final String TAG = null;
	private Button btn_rec_record,btn_rec_play;
	private MyApplication mApplication;
	private View mFragmentContainerView;
	private SeekBar volume_seekBar;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initUIAndListener();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.aux_layout, container, false);
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Views are looked up through the activity rather than the fragment's root. That is why this
	 * runs from onActivityCreated, after onCreateView has inflated aux_layout into the activity's
	 * hierarchy.
	 */
	private void initUIAndListener() {
		btn_rec_record = (Button) getActivity().findViewById(R.id.btn_record_rec_save);
		btn_rec_play = (Button) getActivity().findViewById(R.id.btn_rec_play);
		mApplication = (MyApplication) getActivity().getApplication();
		// The recording buttons appear only when both getSubRecordMode and getMatchVersionFlag are
		// true; if either is false, both buttons are hidden together.
		if (mApplication.getSubRecordMode() && mApplication.getMatchVersionFlag()) {
			btn_rec_record.setVisibility(View.VISIBLE);
			btn_rec_play.setVisibility(View.VISIBLE);
		} else {
			btn_rec_record.setVisibility(View.GONE);
			btn_rec_play.setVisibility(View.GONE);
		}
		Button btn_vol_dec = (Button) getActivity().findViewById(R.id.btn_playing_vol_dec);
		Button btn_vol_inc = (Button) getActivity().findViewById(R.id.btn_playing_vol_inc);

		// With the volume seek bar enabled the separate step buttons are hidden; otherwise they
		// are shown.
		if (mApplication.getVolumeSeekbar()) {
			btn_vol_dec.setVisibility(View.GONE);
			btn_vol_inc.setVisibility(View.GONE);
		} else {
			btn_vol_dec.setVisibility(View.VISIBLE);
			btn_vol_inc.setVisibility(View.VISIBLE);
		}
		btn_rec_record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBluetoothControl.tryToSendControlCmd(Flags.CONTROL_FLAG_RECORD_START);
			}
		});
		btn_rec_play.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mBluetoothControl.tryToSendControlCmd(Flags.CONTROL_FLAG_RECORD_PLAY);
				// After the play command is sent, this sets a static flag on SubMusicFragment.
				// That state is shared and outlives this fragment.
				SubMusicFragment.updateRecordPlaySongName = true;
			}
		});
	}
	@Override
	public void updatePlayingInfo(Object obj) {
		byte status = mBluetoothControl.getDevicePlayStatus();
		// Opens the AUX recording screen with request code 1010 when the device reports
		// STAUS_START_AUX_FM_REC. The two status checks are independent, and the base class update
		// runs after both.
		if (status == FlagsVersion.STAUS_START_AUX_FM_REC) {
			 Intent toAUX  = new Intent(getActivity(),AuxRecordActivity.class);
			 startActivityForResult(toAUX, 1010);
		}
		if(status == FlagsVersion.STAUS_NO_DEVICE){
			showToast(R.string.No_Device_aux_fm);
		}
		super.updatePlayingInfo(obj);
	}
	private Toast mToast;
	/**
	 * Cancels the previous toast first so repeated no-device reports replace one another instead
	 * of queueing; each message is centred and uses the long duration.
	 */
	private void showToast(int info){
		if(mToast !=null){
			mToast.cancel();
		}
		mToast = Toast.makeText(getActivity(),info, Toast.LENGTH_LONG);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}
	@Override
	public void onDestroyView() {
		// The notice, disconnect and exit dialogs are static fields of MainTaskActivity, so each
		// one is dismissed only when it exists and is showing, before the view goes away.
		if (MainTaskActivity.mInfoNoticeDialog != null && MainTaskActivity.mInfoNoticeDialog.isShowing()) {
			MainTaskActivity.mInfoNoticeDialog.dismiss();
		}
		if (MainTaskActivity.mDisconnectNoticeDialog != null && MainTaskActivity.mDisconnectNoticeDialog.isShowing()) {
			MainTaskActivity.mDisconnectNoticeDialog.dismiss();
		}
		if (MainTaskActivity.mExitDialog != null && MainTaskActivity.mExitDialog.isShowing()) {
			MainTaskActivity.mExitDialog.dismiss();
		}
		super.onDestroyView();
	}
}
