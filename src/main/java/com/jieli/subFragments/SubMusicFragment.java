/*
 * Shows the now-playing screen for music on a connected Bluetooth device: the song name, album
 * art, and a bottom popup of mode and file buttons. onActivityCreated builds the views in a fixed
 * order: first the main views and mApplication, then the popup's buttons, then the PopupWindow
 * that wraps them. updatePlayingInfo receives a Message, refreshes the title and art or closes the
 * delete dialog, and redraws the source, EQ and cycle icons from values read from
 * mBluetoothControl. Button taps send control commands through that same object. Deleting a file
 * goes through a confirm dialog, then a waiting dialog that closes on a success status or after 30
 * seconds.
 */
package com.jieli.subFragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.jieli.bluetoothcontrol.Flags;
import com.jieli.bluetoothcontrol.ID3v2Info;
import com.jieli.bluetoothplayer.BaseContainerFragment;
import com.jieli.bluetoothplayer.MainTaskActivity;
import com.jieli.bluetoothplayer.MyApplication;
import com.jieli.bluetoothplayer.MyMarqueeTextView;
import com.jieli.bluetoothplayer.R;
import com.jieli.subActivity.MusicFileActivity;

public class SubMusicFragment extends BaseContainerFragment {
	
	private static final String TAG = "MusicFragment";
	/**
	 * Gates the debug logging in updatePlayingInfo; with false, nothing is logged there.
	 */
	private boolean DBG = false;
    
	//Bluetooth
	private MyApplication mApplication;
	
	/**
	 * Static one-shot flag: when onResume finds it true, it clears it and skips that one ID3
	 * refresh.
	 */
	public static boolean updateRecordPlaySongName = false;
	
	//content resource
	private ImageView mImageViewForAlbum;
	private MyMarqueeTextView mTextViewForSongName;
	
	private Button btn_explorer;
	private Button btn_music_change_sd_usb;
	private Button btn_delete_music_file;
	private PopupWindow mPopupMusicWindow;
	private View popupView;
	private int height;
	private Button more_music_button;
	
	private Button mButtonForEq;
	private Button mButtonForCycle;
	
	private ProgressDialog mDeleteSongWaitingDialog;
	private AlertDialog mDeleteCurrentMusicDialog;
	private boolean delete_playing_file = false;
	/**
	 * Sends the play/pause toggle a second time. The negative button of the delete dialog posts
	 * this 500 ms after dismissal when the toggle was already sent before the dialog opened.
	 */
	Runnable runDelaySendCmd = new Runnable() {
		@Override
		public void run(){
			mBluetoothControl.tryToSendControlCmd(Flags.CONTROL_FLAG_PLAYPAUSE);
		}
	};
	/**
	 * Holds the 30 s delete timeout; being a single field lets a new delete cancel the pending
	 * timeout of an earlier one.
	 */
	private final Handler mDeleteTimeoutHandler = new Handler();
	Runnable runDeleteMusic = new Runnable() {
		@Override
		public void run(){
			mDeleteSongWaitingDialog.dismiss();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
         
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Order matters: initUIAndListener sets mApplication, which initMusicIcon reads, and
        // initMusicIcon inflates popupView, which initButtonWindow wraps in the PopupWindow.
        initUIAndListener();
        initMusicIcon();
        initButtonWindow();
	}
    	
    @Override
    public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
    	
        View view = inflater.inflate(R.layout.music_layout,
				container, false);
        
        return view;
	}
    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
    public void onResume() {
		super.onResume();
		
		// With no ID3 data from the device, a placeholder carries a label string and a null
		// buffer, so updateId3Info shows that label and the default album logo.
		ID3v2Info id3Info = mBluetoothControl.getPlayingId3Info();
		if(id3Info == null){
			id3Info = new ID3v2Info(getString(R.string.tv_explorer_playing_file), -1, null);
		}
		
		if(updateRecordPlaySongName == true){
			updateRecordPlaySongName = false;
		}else{			
			updateId3Info(id3Info);
		}
	}
		
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
    
    @Override
    public void updatePlayingInfo(Object obj) {
    	if(DBG){
        	Log.d(TAG, "SubMusicFragment updatePlayingInfo");
        }
    	
    	// The base class handles the message first; this override then adds screen-specific
    	// updates.
    	super.updatePlayingInfo(obj);
    	
		try{
	    	Message message;
	    	if(obj != null){
	    		message=(Message)obj;
	    		if(message != null){
	    			switch (message.what) {
	    			
	    			case Flags.MESSAGE_DEVICE_MODE_STATUS_UPDATE:
	    				// Only the low byte of arg2 is the status code; for example, arg2 0x10E
	    				// gives 0x0E.
	    				byte errorCode = (byte)(message.arg2 & 0xff);
	    				if(errorCode == Flags.DEVICE_STAUS_MUS_DEL_OK){
	    					mDeleteSongWaitingDialog.dismiss();
	    				}
	    				break;
	    			case Flags.MESSAGE_UPDATE_PLAYING_FILE_INFO:
	    				updateId3Info((ID3v2Info)message.obj);
	    				break;
	    				default:
	    				break;
	    			}
	    		}
	    	}
		}catch(Exception e){}

    	byte value = mBluetoothControl.getMusicUsbSdMode();
		byte status = mBluetoothControl.getDevicePlayStatus();
		// The explorer button and source icon are updated only when the play status is 0x02 or
		// 0x06. With any other status, they keep their last state.
		if((0x02 == status) || (0x06 == status)){

		    btn_explorer.setVisibility(View.VISIBLE);
		    switch (value) {
		    // Source values other than 0 or 1 leave the icon unchanged.
		    case 0:
				btn_music_change_sd_usb.setBackgroundResource(R.drawable.button_playing_usb);
		        break;
		        
		    case 1:
				btn_music_change_sd_usb.setBackgroundResource(R.drawable.button_playing_sd);
		        break;
		    }
		}
		
		value = mBluetoothControl.getMusicEqMode();
		// EQ mode values 0 to 5 each map to one icon; any other value keeps the current icon.
		switch (value) {
        case 0:
            mButtonForEq.setBackgroundResource(R.drawable.button_playing_eq_normal);
            break;
            
        case 1:
            mButtonForEq.setBackgroundResource(R.drawable.button_playing_eq_rock);
            break;
            
		case 2:
            mButtonForEq.setBackgroundResource(R.drawable.button_playing_eq_pop);
            break;
            
        case 3:
            mButtonForEq.setBackgroundResource(R.drawable.button_playing_eq_classic);
            break;
            
        case 4:
            mButtonForEq.setBackgroundResource(R.drawable.button_playing_eq_jazz);
            break;
            
        case 5:
            mButtonForEq.setBackgroundResource(R.drawable.button_playing_eq_country);
            break;
        }
		
		value = mBluetoothControl.getMusicCycleMode();
		// Cycle mode values 0 to 3 map to icons; others leave the button as it is.
		switch (value) {
        case 0:
        	mButtonForCycle.setBackgroundResource(R.drawable.button_playing_cycle_all);
            break;
            
        case 1:
        	mButtonForCycle.setBackgroundResource(R.drawable.button_playing_cycle_folder);
            break;
            
		case 2:
			mButtonForCycle.setBackgroundResource(R.drawable.button_playing_cycle_one);
            break;
            
        case 3:
        	mButtonForCycle.setBackgroundResource(R.drawable.button_playing_cycle_suffer);
            break;
		}
    }
	
	@Override
    public void onDetach() {
        super.onDetach();
    }
	
	@Override
    public void onPause() {
		super.onPause();
	}
	
	@Override
    public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		// 销毁弹出菜单
		if(mDeleteCurrentMusicDialog != null && mDeleteCurrentMusicDialog.isShowing())
			mDeleteCurrentMusicDialog.dismiss();
		// Dialogs and the popup are dismissed before the view goes away so none of them stays
		// attached to a window that is being torn down.
		if(mDeleteSongWaitingDialog != null && mDeleteSongWaitingDialog.isShowing())
			mDeleteSongWaitingDialog.dismiss();
		if (mPopupMusicWindow != null && mPopupMusicWindow.isShowing()){
			mPopupMusicWindow.dismiss();
		}
		// The notice, disconnect and exit dialogs are static fields of MainTaskActivity, so this
		// screen closes them as well.
		if(MainTaskActivity.mInfoNoticeDialog != null && MainTaskActivity.mInfoNoticeDialog.isShowing())
			MainTaskActivity.mInfoNoticeDialog.dismiss();
		if(MainTaskActivity.mDisconnectNoticeDialog != null && MainTaskActivity.mDisconnectNoticeDialog.isShowing())
			MainTaskActivity.mDisconnectNoticeDialog.dismiss();
		if(MainTaskActivity.mExitDialog != null && MainTaskActivity.mExitDialog.isShowing())
			MainTaskActivity.mExitDialog.dismiss();
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void initUIAndListener(){
		// mApplication must be set here, before initMusicIcon, because initMusicIcon reads its
		// version flag.
		mApplication = (MyApplication)getActivity().getApplication();
		
		//get Album Logo And Song Name Text View
    	mImageViewForAlbum = (ImageView)getActivity().findViewById(R.id.img_album_logo);
    	mTextViewForSongName = (MyMarqueeTextView)getActivity().findViewById(R.id.tv_playing_name);
    	
    	more_music_button = (Button)getActivity().findViewById(R.id.more_music_button);
    	more_music_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The popup opens only if it was built and is not already showing, anchored at the
				// bottom of the music layout with a 70 px x offset.
				if (mPopupMusicWindow != null && !mPopupMusicWindow.isShowing()){
					mPopupMusicWindow.showAtLocation((View) getActivity()
							.findViewById(R.id.music_layout), Gravity.BOTTOM, 70, 0);
				}
			}
		});
		
    	//Volume increase and decrease
    	Button btn_vol_dec = (Button)getActivity().findViewById(R.id.btn_playing_vol_dec);
    	Button btn_vol_inc = (Button)getActivity().findViewById(R.id.btn_playing_vol_inc);
		// When the application uses a volume seek bar, the step buttons are hidden; otherwise both
		// are shown.
		if(mApplication.getVolumeSeekbar()){
			btn_vol_dec.setVisibility(View.GONE);
			btn_vol_inc.setVisibility(View.GONE);
		}else{
			btn_vol_dec.setVisibility(View.VISIBLE);
			btn_vol_inc.setVisibility(View.VISIBLE);
		}
	}
	
	private void initMusicIcon(){
		// The popup content is inflated without a parent because PopupWindow owns it; every popup
		// button is found in this view, not in the activity.
		popupView = getActivity().getLayoutInflater().inflate(
				R.layout.z_music_mini_bar, null);
		btn_explorer = (Button) popupView.findViewById(R.id.btn_playing_explorer);
		btn_delete_music_file = (Button) popupView.findViewById(R.id.btn_delete_music_file);
		btn_music_change_sd_usb = (Button) popupView
				.findViewById(R.id.btn_music_change_sd_usb);
		
		mButtonForEq = (Button) popupView
				.findViewById(R.id.btn_playing_eq_mode);
		mButtonForCycle = (Button) popupView
				.findViewById(R.id.btn_playing_cycle_mode);
		// The delete button is shown only when the application reports the version flag as set.
		if(mApplication.getMatchVersionFlag00()){
			btn_delete_music_file.setVisibility(View.VISIBLE);
		}else{
			btn_delete_music_file.setVisibility(View.GONE);
		}
		
		btn_explorer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent toMusicFileIntent=new Intent(getActivity(), MusicFileActivity.class);
				startActivity(toMusicFileIntent);
			}
		});
		
		mButtonForEq.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	mBluetoothControl.tryToSendControlCmd(Flags.CONTROL_FLAG_EQ);
			}
		});
		
		mButtonForCycle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	mBluetoothControl.tryToSendControlCmd(Flags.CONTROL_FLAG_CYCLE);
			}
		});
		
		btn_delete_music_file.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When the status is 0x02 or 0x06, the play/pause toggle is sent before the dialog
				// opens, and the flag records this so cancelling can send the toggle again. With
				// status 0x03, no toggle is sent.
				byte status = mBluetoothControl.getDevicePlayStatus();
				Log.i(TAG, "status = "+status);
				if((status == 0x02) || (0x06 == status)){
					mBluetoothControl.tryToSendControlCmd(Flags.CONTROL_FLAG_PLAYPAUSE);
					delete_playing_file = true;
				}else if(status == 0x03){
					delete_playing_file = false;
				}
				
				showDeleteCurrentMusicDialog();
			}
		});

		btn_music_change_sd_usb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	mBluetoothControl.tryToSendControlCmd(Flags.CONTROL_FLAG_CHANGE_USB_SD);
			}
		});
	}
	  
	private void initButtonWindow() {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		height = display.getHeight();
		// The popup is full width and a quarter of the display height; for example, a 1920 px
		// display gives 480 px. Passing true makes it focusable so it can receive key events.
		mPopupMusicWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, height / 4, true);// 创建PopupWindow实例
		mPopupMusicWindow.setTouchable(true);
		mPopupMusicWindow.setOutsideTouchable(true);
		// An empty bitmap drawable gives the window a background, which lets outside touches set
		// above dismiss it.
		mPopupMusicWindow
				.setBackgroundDrawable(new BitmapDrawable(getResources(),
						(Bitmap) null));
		
		//解决菜单按钮
		mPopupMusicWindow.getContentView().setFocusableInTouchMode(true);
		mPopupMusicWindow.getContentView().setFocusable(true);
		mPopupMusicWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the first MENU key-down closes the popup and is consumed. Repeats, key-ups
				// and other keys return false and pass on.
				if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.getRepeatCount() == 0) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
				
					if (mPopupMusicWindow != null && mPopupMusicWindow.isShowing()){
						mPopupMusicWindow.dismiss();
						}
					return true;
					}
				return false;
			}
		});
    }
	
	private void showDeleteCurrentMusicDialog(){
    	// The dialog cannot be cancelled by back or outside touch, so one of its two buttons must
    	// be pressed to leave it.
    	mDeleteCurrentMusicDialog = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.dialog_delete_music)
		.setCancelable(false)
		.setMessage(getResources().getString(R.string.current_music_info))
		.setIcon(R.drawable.ic_dialog_info)
		.setPositiveButton(R.string.dialog_notify_btn_yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// The waiting dialog is shown and the delete command sent before the
						// confirm dialog is closed.
						showDeleteSongWaitingDialog();
						mDeleteCurrentMusicDialog.dismiss();
					}
					
				})
		.setNegativeButton(R.string.dialog_notify_btn_no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						Log.i(TAG, "delete_playing_file = "+delete_playing_file);
						// Resumes playback only when the delete tap had sent the toggle; the 500
						// ms delay spaces the second command from the dialog dismissal.
						if(delete_playing_file){
							Handler mHandler = new Handler();
							mHandler.postDelayed(runDelaySendCmd, 500);
							delete_playing_file = false;
						}else{
							delete_playing_file = true;
						}
						mDeleteCurrentMusicDialog.dismiss();
					}
				})
		.create();
		mDeleteCurrentMusicDialog.show();
    }
    
    private void showDeleteSongWaitingDialog(){
    	// A new dialog is created on each delete, and the field points at the latest one, which
    	// the timeout and the success status both dismiss.
    	mDeleteSongWaitingDialog = new ProgressDialog(getActivity());
    	mDeleteSongWaitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	mDeleteSongWaitingDialog.setIndeterminate(false);
    	mDeleteSongWaitingDialog.setTitle(R.string.dialog_delete_music);
    	mDeleteSongWaitingDialog.setMessage(getString(R.string.progress_delete_waiting)+getString(R.string.progress_set_msg_change_wait));
    	mDeleteSongWaitingDialog.show();
    	// The command is sent only after the dialog is showing, so a fast success reply finds a
    	// dialog to close.
    	mBluetoothControl.tryToSendControlCmd(Flags.CONTROL_FLIE_MUSIC_DELETE);
    	// close the waiting dialog if the device never answers; the timeout of an earlier delete
    	// is dropped, so it cannot close this dialog.
    	mDeleteTimeoutHandler.removeCallbacks(runDeleteMusic);
    	// Besides this 30 s timeout, a MESSAGE_DEVICE_MODE_STATUS_UPDATE message with error code
    	// 0x0e also closes the dialog, so whichever comes first dismisses it. The later dismiss is
    	// a no-op on a dialog that is no longer showing.
    	mDeleteTimeoutHandler.postDelayed(runDeleteMusic, 30000);
	}

    private void updateId3Info(ID3v2Info mInfo){
    	
    	// A null info leaves both the title and the album art unchanged.
    	if(mInfo == null){
    		return ;
    	}
    	//update file name
		if(mInfo.mFileName != null){
			// The text is set only when the name differs, so repeated updates for the same song
			// leave the view as it is.
			if(!mInfo.mFileName.equals(mTextViewForSongName.getText().toString())){
				mTextViewForSongName.setText(mInfo.mFileName);
			}
		}
		//update apic picture
		Bitmap bmp = null;
		if(mInfo.mInfoBuf != null){
			// The APIC frame is parsed out of the raw ID3 buffer to get the embedded picture
			// bytes.
			mInfo.setApicFrameBuf(mInfo.mInfoBuf);
			mInfo.mApicInfo.setBuf(mInfo.mInfoBuf);
			if(mInfo.mApicInfo.mPictureData != null){
			
				BitmapFactory.Options options= new BitmapFactory.Options();
				options.inJustDecodeBounds = true;			
				bmp = BitmapFactory.decodeByteArray(mInfo.mApicInfo.mPictureData, 0, mInfo.mApicInfo.mPictureData.length);
			}else{
				// With no picture in the buffer, it is cleared and bmp stays null, so the default
				// logo is shown.
				mInfo.mInfoBuf = null;
			}
		}
		// decodeByteArray returns null for data it cannot decode, which also falls back to the
		// default logo.
		if(bmp != null){
			mImageViewForAlbum.setImageBitmap(bmp);
		}else{
			mImageViewForAlbum.setImageResource(R.drawable.img_album_logo);
		}
    }
    
}
