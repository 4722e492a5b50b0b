/*
 * Line-in recording screen. It registers actHandler with MyApplication, and each message makes
 * updatePlayingInfo read the device play status from BluetoothControl and redraw the buttons,
 * status text and logo. The save button and the Back key both send the record-save command; the
 * pause button sends a command chosen by the current status. A status of 8 closes the screen.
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

/**
 * Line_in activity.
 * 
 */
public class AuxRecordActivity extends Activity {
	private static final boolean DBG = false;
	private static final String TAG = "AuxRecordActivity";
	private MyApplication mApplication;
	private BluetoothControl mBluetoothControl;
	private ImageView mLineinLogo;
	private TextView mRecordLineinForStatus;
	private Button btn_record_pause_linein;
	private Button btn_record_rec_save;
	private int time_count;
	private boolean save_record_click = false;

	/**
	 * The message content is ignored; any message triggers a full refresh from the control's
	 * current status.
	 */
	public Handler actHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			updatePlayingInfo(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aux_record_layout);

		mApplication = (MyApplication)getApplication();
		// The handler runs on the main thread after onCreate returns, by which point initUI has
		// set the buttons that updatePlayingInfo uses.
		mApplication.setActivityHandler(actHandler);
		mBluetoothControl = mApplication.getBluetoothControl();
		setTitle(R.string.aux_record);
		initUI();
	}

	private void initUI(){
		mLineinLogo = (ImageView)findViewById(R.id.linein_logo_record);
		mRecordLineinForStatus = (TextView)findViewById(R.id.show_record_linein_status);
		btn_record_rec_save = (Button)findViewById(R.id.btn_record_save_stop_linein);
		btn_record_rec_save.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				/* Stop and save the record. */
				mBluetoothControl.tryToSendControlCmd(Flags.CONTROL_FLAG_RECORD_SAVE);
				// The screen closes right after sending save, without waiting for a status update.
				finish();
			}});

		btn_record_pause_linein = (Button)findViewById(R.id.btn_record_pause_linein);
		btn_record_pause_linein.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				byte status = mBluetoothControl.getDevicePlayStatus();
				// Status 1 (free) sends CONTROL_FLAG_PREV. Status 2 or 3 sends
				// CONTROL_FLAG_PLAYPAUSE. Any other status sends nothing.
				if(status == 1) {/*play*/
					mBluetoothControl.tryToSendControlCmd(Flags.CONTROL_FLAG_PREV);
				} else if( (status == 2) || (status == 3) ) {/*pause*/	
					mBluetoothControl.tryToSendControlCmd(Flags.CONTROL_FLAG_PLAYPAUSE);
				}
			}});
	}

	@Override
	public void onResume() {
		// Marked as the application's current activity on every resume, before super.onResume.
		mApplication.setCurrentActivity(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Update text info.
	 * @param rid
	 */
	private void updateTextInfo(int rid, boolean enableChronometer) {
		// The status view is looked up again if missing. The logo shows the active image only when
		// enableChronometer is true, which only happens while recording.
		if (mRecordLineinForStatus == null)
			mRecordLineinForStatus = (TextView)findViewById(R.id.show_record_linein_status);

		if (mRecordLineinForStatus != null) {
			mRecordLineinForStatus.setText(rid);

			if (enableChronometer) {
				mLineinLogo.setImageResource(R.drawable.img_mode_line_in_logo_activity);
			} else {
				mLineinLogo.setImageResource(R.drawable.img_mode_line_in_logo_normal);
			}
		}
	}

	
	/**
	 *Refreshes the record status text, logo and buttons.
	 *@param obj
	 */
	public void updatePlayingInfo(Object obj) {
		// The first switch sets the buttons and the second sets the text and logo. For example,
		// status 3 enables both buttons with the play image and shows the pause text.
		int playStatus = mBluetoothControl.getDevicePlayStatus();
		boolean enableChronometer = false;
		if(playStatus == 8) {
			// finish() does not return early, so the rest of the method still updates the views
			// once for status 8.
			finish();
		}
		switch (playStatus) {
			case 1:/*free*/
			{
				enableChronometer = false;
				btn_record_pause_linein.setBackgroundResource(R.drawable.button_playing_play);
				btn_record_pause_linein.setEnabled(true);
				btn_record_rec_save.setEnabled(false);
			}
			break;

			case 8:/*save*/
			{
				enableChronometer = false;
				btn_record_pause_linein.setBackgroundResource(R.drawable.button_playing_play);
				btn_record_pause_linein.setEnabled(true);
				btn_record_rec_save.setEnabled(false);
			}
			break;
			
			case 3://rec_pause
			{
				enableChronometer = false;
				btn_record_pause_linein.setBackgroundResource(R.drawable.button_playing_play);
				btn_record_pause_linein.setEnabled(true);
				btn_record_rec_save.setEnabled(true);
			}
			break;

			case 2: //recording
			{
				enableChronometer = true;
				btn_record_pause_linein.setBackgroundResource(R.drawable.button_playing_pause);
				btn_record_pause_linein.setEnabled(true);
				btn_record_rec_save.setEnabled(true);
			}
			break;

			// Status 7 keeps the pause button enabled and leaves the save button's enabled state
			// unchanged; the second switch shows the prepare text for it.
			case 7:
			{
				enableChronometer = false;
				btn_record_pause_linein.setBackgroundResource(R.drawable.button_playing_play);
				btn_record_pause_linein.setEnabled(true);
			}
			break;

			// Status 0 and any unlisted status disable the pause button and leave the save button
			// as it was.
			case 0: 

			default: 
			{
				enableChronometer = false;
				btn_record_pause_linein.setBackgroundResource(R.drawable.button_playing_play);
				btn_record_pause_linein.setEnabled(false);
			}
			break;
		}
		
		
		switch (playStatus) {
		case 1:
			enableChronometer = false;
			updateTextInfo(R.string.mTextViewForStatus_free, enableChronometer);
			break;
			
		case 8:
			enableChronometer = false;
			updateTextInfo(R.string.mTextViewForStatus_save, enableChronometer);
			break;
			
		case 3:// rec_pause
			enableChronometer = false;
			updateTextInfo(R.string.mTextViewForStatus_pause, enableChronometer);
			break;

		case 2:// recording
			enableChronometer = true;
			updateTextInfo(R.string.mTextViewForStatus_recording,
					enableChronometer);
			break;

		// Statuses 7, 0 and any unlisted value all show the prepare text with the normal logo.
		case 7:
		case 0:

		default:
			enableChronometer = false;
			updateTextInfo(R.string.mTextViewForStatus_prepare, enableChronometer);
			break;
		}

		return;
	}

	/**
	 * OnKeyDown.
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        if(keyCode == KeyEvent.KEYCODE_BACK){
             // Back sends record-save before the key goes on to default handling, so leaving this
             // way also saves the recording.
             mBluetoothControl.tryToSendControlCmd(Flags.CONTROL_FLAG_RECORD_SAVE);
        }
		
		return super.onKeyDown(keyCode, event);
	}
}
