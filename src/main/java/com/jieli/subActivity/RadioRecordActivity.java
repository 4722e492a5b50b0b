/*
 * Shows the state of a radio recording on the connected device and lets the user pause, resume or
 * save it. onCreate registers actHandler with the application, so each message the application
 * delivers runs updatePlayingInfo. That method re-reads the device play status from the Bluetooth
 * controller and sets the status text, button images, enabled states and logo to match. The pause
 * button sends a command chosen by that same status, while the save button and the back key both
 * send the record-save command.
 */
package com.jieli.subActivity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.bluetoothcontrol.BluetoothControl;
import com.jieli.bluetoothcontrol.Flags;
import com.jieli.bluetoothplayer.MyApplication;
import com.jieli.bluetoothplayer.R;

public class RadioRecordActivity extends Activity {

	private static final String TAG = "RadioRecordFragment";
	private static final boolean DBG = false;
	private MyApplication mApplication;
	private Activity mActivity;
	private BluetoothControl mBluetoothControl;
	private ImageView mRadioLogo;
	private TextView mRecordRadioForStatus;
	private Button btn_record_rec_save;
	private View btn_record_pause_radio;
	private TextView show_rec_radio_frequency;
	private int mCurrentPlayingFrequency;
	
	
	/**
	 * The message content is never read; updatePlayingInfo fetches the status from the controller
	 * again, so each message only acts as a refresh trigger.
	 */
	public Handler actHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			updatePlayingInfo(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fm_record_layout);
		mApplication = (MyApplication) getApplication();
		// Hands actHandler to the application so that its messages reach updatePlayingInfo on this
		// screen.
		mApplication.setActivityHandler(actHandler);
		mBluetoothControl = mApplication.getBluetoothControl();

		setTitle(R.string.radio_record);
		initUI();
	}

	@Override
	protected void onResume() {
		// Marks this activity as the application's current one before the framework's own resume
		// work runs.
		mApplication.setCurrentActivity(this);
		super.onResume();
	}

	private void initUI() {
		mRadioLogo = (ImageView) findViewById(R.id.record_radio_logo);
		mRecordRadioForStatus = (TextView) findViewById(R.id.show_record_radio_status);
		mRecordRadioForStatus.setText(R.string.mTextViewForStatus_prepare);
		btn_record_rec_save = (Button) findViewById(R.id.btn_record_rec_save_radio);
		show_rec_radio_frequency = (TextView)findViewById(R.id.show_rec_radio_frequency);
		// The frequency text is filled only when getMatchVersionFlag50 is true; otherwise the view
		// keeps whatever the layout gives it.
		if(mApplication.getMatchVersionFlag50()){
			setRadioFrequency();
		}
		btn_record_rec_save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Asks the device to save and closes the screen at once, without waiting for a
				// status update to confirm the save.
				mBluetoothControl
				.tryToSendControlCmd(Flags.CONTROL_FLAG_RECORD_SAVE);
				RadioRecordActivity.this.finish();
			}
		});
		btn_record_pause_radio = (Button) findViewById(R.id.btn_record_pause_radio);
		btn_record_pause_radio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Status 1 sends CONTROL_FLAG_PREV, statuses 2 and 3 toggle with
				// CONTROL_FLAG_PLAYPAUSE, and any other status makes the click do nothing.
				byte status = mBluetoothControl.getDevicePlayStatus();
				switch (status) {
				case 1:
					mBluetoothControl
							.tryToSendControlCmd(Flags.CONTROL_FLAG_PREV);
					break;
				case 2:
				case 3:
					mBluetoothControl.tryToSendControlCmd(Flags.CONTROL_FLAG_PLAYPAUSE);
					break;
				}
			}
		});
	}
	/**
	 * The frequency is in tenths of a megahertz, and only 875 up to but not including 1090 is
	 * accepted. Any other reading keeps the previous mCurrentPlayingFrequency, which is 0 until a
	 * valid reading arrives, so a first out-of-range reading shows 0.0 MHz.
	 */
	private void setRadioFrequency(){
		short  frequency = mBluetoothControl.getRadioPlayingFrequency();;
		if (frequency >= MAX_RADIO_FREQUENCY || frequency < MIN_RADIO_FREQUENCY){
		}else{
			mCurrentPlayingFrequency = frequency ;
		}
		show_rec_radio_frequency.setText(getShownFrequency(mCurrentPlayingFrequency));
	}
	private static final int MIN_RADIO_FREQUENCY = 875;
	private static final int MAX_RADIO_FREQUENCY = 1090;
	/**
	 * Splits tenths into whole and decimal digits: 875 gives 87 and 5, so "87.5 MHz"; 1012 gives
	 * "101.2 MHz".
	 */
	private static String getShownFrequency(int frequency){
		return frequency/10 + "." + frequency%10 + " MHz";
	}	
	/**
	 * The argument is unused; the status comes from the controller on every call.
	 */
	public void updatePlayingInfo(Object obj) {
		byte status = mBluetoothControl.getDevicePlayStatus();

		// device is saving the recording: leave this screen
		if (status == 8) {
			// finish() does not return from this method, so the switch below still runs case 8 and
			// shows the save text while the activity closes.
			finish();
		}

		// The pause button is enabled in every listed state except 0 and unknown values. Status 7
		// and the default case leave the save button's enabled state as it was.
		switch (status) {
		case 1:
			mRecordRadioForStatus.setText(R.string.mTextViewForStatus_free);
			btn_record_pause_radio.setBackgroundResource(R.drawable.button_playing_play);
			btn_record_pause_radio.setEnabled(true);
			btn_record_rec_save.setEnabled(false);
			mRadioLogo.setImageResource(R.drawable.img_radio_logo_normal);
			break;
		case 2:
			mRecordRadioForStatus.setText(R.string.mTextViewForStatus_recording);
			btn_record_pause_radio.setBackgroundResource(R.drawable.button_playing_pause);
			btn_record_pause_radio.setEnabled(true);
			btn_record_rec_save.setEnabled(true);
			mRadioLogo.setImageResource(R.drawable.img_radio_logo_activity);
			break;
		case 3:
			mRecordRadioForStatus.setText( R.string.mTextViewForStatus_pause);
			btn_record_pause_radio.setBackgroundResource(R.drawable.button_playing_play);
			btn_record_pause_radio.setEnabled(true);
			btn_record_rec_save.setEnabled(true);
			mRadioLogo.setImageResource(R.drawable.img_radio_logo_normal);
			break;
		case 7:
			mRecordRadioForStatus.setText(R.string.mTextViewForStatus_prepare);
			btn_record_pause_radio.setBackgroundResource(R.drawable.button_playing_play);
			btn_record_pause_radio.setEnabled(true);
			mRadioLogo.setImageResource(R.drawable.img_radio_logo_normal);
			break;
		case 8:
			mRecordRadioForStatus.setText(R.string.mTextViewForStatus_save);
			btn_record_pause_radio.setBackgroundResource(R.drawable.button_playing_play);
			btn_record_pause_radio.setEnabled(true);
			btn_record_rec_save.setEnabled(false);
			mRadioLogo.setImageResource(R.drawable.img_radio_logo_normal);
			break;
		case 0:
		default:
			mRecordRadioForStatus.setText(R.string.mTextViewForStatus_prepare);
			btn_record_pause_radio.setBackgroundResource(R.drawable.button_playing_play);
			btn_record_pause_radio.setEnabled(false);
			mRadioLogo.setImageResource(R.drawable.img_radio_logo_normal);
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the save command and then lets the default handling go on, which for an
		// activity closes it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			 mBluetoothControl
			 .tryToSendControlCmd(Flags.CONTROL_FLAG_RECORD_SAVE);
		 }
		return super.onKeyDown(keyCode, event);
	}
}
