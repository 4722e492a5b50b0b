/*
 * Shows the connected device's real-time clock as hour and minute with a blinking colon, and lets
 * the user edit the device time or alarm in a popup. A 500 ms Timer posts ticks to mMsgHandler,
 * and each pair of ticks advances the local copy mRtcInfoDevice by one second. Device replies
 * arrive through updatePlayingInfo, are range-checked, and are merged into that copy. The popup
 * edits a separate copy and sends it with tryToSetRTC on confirm. initUIAndListener must run after
 * the views exist, because it binds them and builds the popup last, and the popup clones
 * mRtcInfoDevice.
 */
package com.jieli.subFragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jieli.bluetoothcontrol.Flags;
import com.jieli.bluetoothcontrol.RtcInfo;
import com.jieli.bluetoothplayer.BaseContainerFragment;
import com.jieli.bluetoothplayer.MainTaskActivity;
import com.jieli.bluetoothplayer.MyApplication;
import com.jieli.bluetoothplayer.R;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class SubRTCFragment extends BaseContainerFragment{

	private Button stop_alarm;
	private Button mButtonForTimeSetting;
	private Button mButtonForAlarmSetting;
	private TextView mTextViewForHour;
	private TextView mTextViewForPoints;
	private TextView mTextViewForMinute;
	/**
	 * Stays null until initUIAndListener finishes, which is why onStop and updatePlayingInfo check
	 * it before use.
	 */
	private TimeAlarmSettingWindow mTimeAlarmSettingWindow;
	/**
	 * Assigned inside TimeAlarmSettingWindow.initUIPupwindow and shared with the outer class,
	 * which dismisses it in onKeyDown.
	 */
	private PopupWindow mPopupWindow;

	private Activity mParentActivity;
	/**
	 * Local running copy of the device clock and alarm. Months are zero-based like Calendar.MONTH,
	 * so every display adds 1.
	 */
	private RtcInfo mRtcInfoDevice;
	private MyApplication mApplication;
	
	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * Phase flag for the half-second ticks. A second is added only on the tick that finds it true.
	 */
	private boolean halfsecond = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ticks start here, one every 500 ms, and stop only when onDestroy calls cancelTimer.
        restartTimer();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Looks up views through the parent activity, so it must run after the fragment's layout
		// is in place.
		initUIAndListener();
		
		// Read by updatePlayingInfo to decide whether the stop-alarm button is shown.
		mApplication = (MyApplication) getActivity().getApplication();
	}
    
	@Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(
                R.layout.rtc_layout, container, false);
    }

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mParentActivity = activity;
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
    public void onStop() {
    	if(mTimeAlarmSettingWindow != null){
    		mTimeAlarmSettingWindow.dismiss();
    	}
    	super.onStop();
    }

    @Override
	public void onResume() {
    	// Requests the device time on every resume. The answer comes back later as
    	// MESSAGE_DEVICE_RTC_INFO_UPDATE in updatePlayingInfo.
    	mBluetoothControl.tryToGetRtcTime();
		super.onResume();
	}

	@Override
    public void updatePlayingInfo(Object obj) {
		// While the application reports the alarm as on, stopAlarm shows the button and wires it
		// up. Otherwise the button is hidden on every update.
		if (mApplication.getAlarmOn()) {
			stopAlarm();
		} else {
			stop_alarm = (Button) getActivity().findViewById(R.id.btn_stop_alarm);
			stop_alarm.setVisibility(View.GONE);
		}
		super.updatePlayingInfo(obj);
		// obj is expected to be an android.os.Message. A failed cast or any other exception inside
		// is swallowed by the empty catch.
		if (obj != null) {
			try {
				android.os.Message msg;
				msg = (android.os.Message) obj;
				if (msg != null) {
					switch (msg.what) {
					case Flags.MESSAGE_DEVICE_RTC_INFO_UPDATE: {
						RtcInfo rtc = (RtcInfo) msg.obj;
						// The time fields are copied only if every one is in range: month 0 to 12,
						// day 1 to 31, hour under 24. For example, hour 24 rejects the whole time
						// group and keeps the previous values.
						if ((rtc.mYear > 0 && rtc.mYear
								< 10000)
								&& (rtc.mMonth >= 0)
								&& (rtc.mMonth <= 12)
								&& (rtc.mDay > 0)
								&& (rtc.mDay <= 31)
								&& (rtc.mHour >= 0 && rtc.mHour < 24)
								&& (rtc.mMinute >= 0 && rtc.mMinute < 60)
								&& (rtc.mSecond >= 0 && rtc.mSecond < 60)) {
							if (mRtcInfoDevice == null) {
								mRtcInfoDevice = new RtcInfo();
							}
							mRtcInfoDevice.mYear = rtc.mYear;
							mRtcInfoDevice.mMonth = rtc.mMonth;
							mRtcInfoDevice.mDay = rtc.mDay;
							mRtcInfoDevice.mHour = rtc.mHour;
							mRtcInfoDevice.mMinute = rtc.mMinute;
							mRtcInfoDevice.mSecond = rtc.mSecond;
						}
						// The alarm group is checked on its own, with mode 1 to 3 and on/off 0 or
						// 1. So a message can update the time, the alarm, both, or neither.
						if (((rtc.mAlarmYear > 0 && rtc.mAlarmYear
								< 10000)
								&& (rtc.mAlarmMonth >= 0) && (rtc.mAlarmMonth <= 12))
								&& (rtc.mAlarmDay > 0 && rtc.mAlarmDay <= 31)
								&& (rtc.mAlarmHour >= 0 && rtc.mAlarmHour < 24)
								&& (rtc.mAlarmMinute >= 0 && rtc.mAlarmMinute < 60)
								&& (rtc.mAlarmMode > 0 && rtc.mAlarmMode < 4)
								&& (rtc.mAlarmOnOff == 0 || rtc.mAlarmOnOff == 1)) {
							if (mRtcInfoDevice == null) {
								mRtcInfoDevice = new RtcInfo();
							}
							mRtcInfoDevice.mAlarmYear = rtc.mAlarmYear;
							mRtcInfoDevice.mAlarmMonth = rtc.mAlarmMonth;
							mRtcInfoDevice.mAlarmDay = rtc.mAlarmDay;
							mRtcInfoDevice.mAlarmHour = rtc.mAlarmHour;
							mRtcInfoDevice.mAlarmMinute = rtc.mAlarmMinute;
							mRtcInfoDevice.mAlarmMode = rtc.mAlarmMode;
							mRtcInfoDevice.mAlarmOnOff = rtc.mAlarmOnOff;
						}
						
						// Refreshes an open editor with the merged values. setRtcInfo copies field
						// by field and keeps no reference.
						if (mTimeAlarmSettingWindow != null) {
							mTimeAlarmSettingWindow.setRtcInfo(mRtcInfoDevice);

						}
						// Runs one extra half-second step. If halfsecond was true, this adds a
						// second and redraws; otherwise it only hides the colon.
						dealHaftSecondEvent();
					}
						break;
					}

				}
			} catch (Exception e) {

			}
		}
	}
	
	/**
	 * A cancelled java.util.Timer cannot schedule again, so restartTimer always builds a new Timer
	 * after cancelling.
	 */
	private void cancelTimer(){
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
		if(mTimerTask != null){
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}
	  
	
	private void  restartTimer(){
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
		if(mTimerTask != null){
			mTimerTask.cancel();
			mTimerTask = null;
		}
	    mTimer = new Timer();
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = MSG_FLAG_TIMER;
				// run executes on the Timer's own thread. Sending a message hands the view update
				// to mMsgHandler's thread.
				mMsgHandler.sendMessage(message);
			}
		};
		// Zero delay and a 500 ms period give two ticks per second, which are the colon's on and
		// off phases.
		mTimer.schedule(mTimerTask, /* delay time */0, /* every time interval */
				500);
	}

	/**
	 * On one call this hides the colon and sets the flag. On the next it clears the flag, adds a
	 * second with carry, redraws, and shows the colon. For example, 12:59:59 becomes 13:00:00.
	 */
	private void dealHaftSecondEvent(){
		if(halfsecond){
			halfsecond = false;
			mRtcInfoDevice.mSecond++;
			if(mRtcInfoDevice.mSecond >= 60){
				mRtcInfoDevice.mSecond = 0;
				mRtcInfoDevice.mMinute++;
				if(mRtcInfoDevice.mMinute >= 60){
					mRtcInfoDevice.mMinute = 0;
					mRtcInfoDevice.mHour++;
					if(mRtcInfoDevice.mHour >= 24){
						mRtcInfoDevice.mHour = 0;
						mRtcInfoDevice.mDay++;
						// The day is not wrapped by month length. Once midnight pushes it past 28,
						// for example day 28 at 23:59:59 becoming day 29, the device time is
						// requested again to correct it.
						if(mRtcInfoDevice.mDay > 28){
							mBluetoothControl.tryToGetRtcTime();
						}
					}
				}
			}
			mTextViewForHour.setText(String.format("%02d", mRtcInfoDevice.mHour));
			mTextViewForMinute.setText(String.format("%02d", mRtcInfoDevice.mMinute));
			mTextViewForPoints.setVisibility(TextView.VISIBLE);
		}else{
			halfsecond = true;
			mTextViewForPoints.setVisibility(TextView.INVISIBLE);
		}
	}
	
	/**
	 * Only an identifier that separates timer ticks from other messages on this handler.
	 */
	private static final int MSG_FLAG_TIMER = 88;
	/**
	 * Handler with no looper argument, bound to the thread that constructs the fragment. Every
	 * tick's view update runs there.
	 */
	private Handler mMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FLAG_TIMER:
				dealHaftSecondEvent();
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};
	
	/**
	 * listener
	 */
	private void initUIAndListener(){
		// Starts from the control's cached RTC. An hour, minute or second of -1 means the device
		// time has not been read yet.
		mRtcInfoDevice = mBluetoothControl.getRtcInfo();

		// Until the device answers, the phone's clock fills the display, with the month kept
		// zero-based as Calendar returns it.
		if (mRtcInfoDevice == null||mRtcInfoDevice.mHour == -1 || mRtcInfoDevice.mMinute == -1 || mRtcInfoDevice.mSecond == -1) {
			mBluetoothControl.tryToGetRtcTime();
			Calendar calendar = Calendar.getInstance();
			mRtcInfoDevice = new RtcInfo();
			mRtcInfoDevice.mYear = (short) calendar.get(Calendar.YEAR);
			mRtcInfoDevice.mMonth = (byte) (calendar.get(Calendar.MONTH));
			mRtcInfoDevice.mDay = (byte) calendar.get(Calendar.DAY_OF_MONTH);
			mRtcInfoDevice.mHour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
			mRtcInfoDevice.mMinute = (byte) calendar.get(Calendar.MINUTE);
			mRtcInfoDevice.mSecond = (byte) calendar.get(Calendar.SECOND);
		}
		
		mTextViewForHour = (TextView) mParentActivity.findViewById(R.id.tv_playing_clock_hour);
		mTextViewForPoints = (TextView) mParentActivity.findViewById(R.id.tv_playing_clock_points);
		mTextViewForMinute = (TextView) mParentActivity.findViewById(R.id.tv_playing_clock_minute);
		mTextViewForHour.setText(String.format("%02d", mRtcInfoDevice.mHour));
		mTextViewForMinute.setText(String.format("%02d", mRtcInfoDevice.mMinute));
		
		LinearLayout showlayout = (LinearLayout) mParentActivity.findViewById(R.id.layout_playing_clock_timer);
		// A tap re-reads the device time; a long press offers to copy the phone time to the
		// device.
		showlayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mBluetoothControl.tryToGetRtcTime();
			}
			
		});
		showlayout.setOnLongClickListener( new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				showSynchronizeTimeDialog();
				return true;
			}
		});
		
		
		mButtonForTimeSetting = (Button) mParentActivity.findViewById(R.id.btn_playing_time_setting);
		mButtonForTimeSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Time mode: setAlarmSettingEnable(false) hides the date picker, then setRtcInfo
				// loads the current values before showing.
				mTimeAlarmSettingWindow.setAlarmSettingEnable(false);
				mTimeAlarmSettingWindow.setRtcInfo(mRtcInfoDevice);
				mTimeAlarmSettingWindow.show();
			}
		});
		mButtonForAlarmSetting = (Button) mParentActivity.findViewById(R.id.btn_playing_alarm_setting);
		mButtonForAlarmSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//获取闹钟
				mBluetoothControl.tryToGetRtcAlarm();
				mTimeAlarmSettingWindow.setAlarmSettingEnable(true);
				mTimeAlarmSettingWindow.setRtcInfo(mRtcInfoDevice);
				mTimeAlarmSettingWindow.show();
			}
		});
		
		// Built last because its constructor binds popup views and clones mRtcInfoDevice, which
		// must already be non-null. The click listeners above use it only on later clicks.
		mTimeAlarmSettingWindow = new TimeAlarmSettingWindow();
	}

	
	private void showSynchronizeTimeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
		// The phone time is captured once, when the dialog is built. Yes sends this snapshot, not
		// the time at the moment of the click.
		final RtcInfo info = getLocalRtcInfo();
		// Both months get +1 for display, since Calendar and the device copy store January as 0.
		String notify = getString(R.string.set_time)
				+ getString(R.string.cellphone_time)
				+ info.mYear
				+ getString(R.string.clock_year)
				+ (info.mMonth + 1)
				+ getString(R.string.clock_month)
				+ info.mDay
				+ getString(R.string.clock_day)
				+ " "
				+ info.mHour
				+ ":"
				+ info.mMinute
				+ ":"
				+ info.mSecond
				+ "\n"
				+ getString(R.string.device_time)
				+ mRtcInfoDevice.mYear
				+ getString(R.string.clock_year)
				+ (mRtcInfoDevice.mMonth + 1)
				+ getString(R.string.clock_month)
				+ mRtcInfoDevice.mDay
				+ getString(R.string.clock_day)
				+ " "
				+ mRtcInfoDevice.mHour
				+ ":"
				+ mRtcInfoDevice.mMinute
				+ ":"
				+ mRtcInfoDevice.mSecond;
		AlertDialog dialog = builder.setTitle(R.string.dialog_notify).setMessage(notify)
				.setIcon(R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.dialog_notify_btn_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mBluetoothControl.tryToSetRTC(info);
						dialog.dismiss();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
					}
				}).create();
		dialog.show();
	}
		
	/**
	 * Shows the button and installs its touch handler. Pressing down sends the play/pause control
	 * command and releasing hides the button. Returning false lets normal click handling continue.
	 */
	private void stopAlarm(){
		stop_alarm = (Button) getActivity().findViewById(R.id.btn_stop_alarm);
		stop_alarm.setVisibility(View.VISIBLE);
		stop_alarm.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction() & MotionEvent.ACTION_MASK){
				case MotionEvent.ACTION_DOWN:
					mBluetoothControl.tryToSendControlCmd(Flags.CONTROL_FLAG_PLAYPAUSE);
					break;
				case MotionEvent.ACTION_UP:
					stop_alarm.setVisibility(View.GONE);
				break;
				}
				return false;
			}
			
		});
	}
	
	/**
	 * Reads the default-zone Calendar: year as a short, the rest as bytes. The alarm fields keep
	 * whatever defaults RtcInfo gives them.
	 */
	private RtcInfo getLocalRtcInfo(){
		Calendar calendar = Calendar.getInstance();
		RtcInfo info = new RtcInfo();
		
		info.mYear = (short) calendar.get(Calendar.YEAR);
		info.mMonth = (byte) (calendar.get(Calendar.MONTH));
		info.mDay = (byte) calendar.get(Calendar.DAY_OF_MONTH);
		info.mHour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
		info.mMinute = (byte) calendar.get(Calendar.MINUTE);
		info.mSecond = (byte) calendar.get(Calendar.SECOND);
		
		return info;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    // Uses the shared popup, which exists once initUIAndListener has built the settings
		    // window.
		    mPopupWindow.dismiss();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * One popup edits either the device time or the alarm, chosen by isAlarmSetting. Edits go into
	 * tempinfo and reach the device only when the time stage is confirmed.
	 */
	public class TimeAlarmSettingWindow{
        View mLayoutOfAlarm;
        View mParentView;
        TextView mTextViewForDate;
        DatePicker mDatePiker;
        TimePicker mTimePiker;
        RadioButton mButtonModeOneTime;
        RadioButton mButtonModeEveryDay;
        RadioButton mButtonModeEveryWeek;
        RadioButton mButtonOnoffOn;
        RadioButton mButtonOnoffOff;
        
        /**
         * Working copy of the values. updateUi sets the group not being edited to -1, so only the
         * edited group carries real values when sent.
         */
        RtcInfo tempinfo;
        private boolean isAlarmSetting = false;
        
        public TimeAlarmSettingWindow(){
        	initUIPupwindow();
        }
        
        /**
         * Hiding the date picker makes every opening start on the time-picker stage.
         */
        public void setAlarmSettingEnable(boolean enable){
        	isAlarmSetting  = enable;
        	mDatePiker.setVisibility(View.GONE);
        	updateUi();
        }
        
        public void show(){
            mPopupWindow.showAtLocation(mParentView, Gravity.CENTER_VERTICAL, 0, 0);
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
            mPopupWindow.setOutsideTouchable(true);

	        mPopupWindow.setTouchable(true);
	        mPopupWindow.getContentView().setFocusableInTouchMode(true);
	        mPopupWindow.getContentView().setFocusable(true);
	        // Back on the popup content closes it and consumes the key.
	        mPopupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
	            @Override
	            public boolean onKey(View v, int keyCode, KeyEvent event) {
	            	boolean isTrue = false;
	                if (keyCode == KeyEvent.KEYCODE_BACK) {
                		if (mPopupWindow != null && mPopupWindow.isShowing()) {
                			mPopupWindow.dismiss();
                        }
	            		isTrue = true;
	                }
	                return isTrue;
	            }
	        });
        }
        
        public void dismiss(){
        	mPopupWindow.dismiss();
        }
        
        /**
         * A field-by-field copy, so edits in the popup never change mRtcInfoDevice.
         */
        public void setRtcInfo(RtcInfo info){
        	tempinfo.mYear = info.mYear;
	    	tempinfo.mMonth= info.mMonth;
	    	tempinfo.mDay= info.mDay;
	    	tempinfo.mHour= info.mHour;
	    	tempinfo.mMinute= info.mMinute;
	    	tempinfo.mSecond= info.mSecond;
	    	tempinfo.mAlarmYear= info.mAlarmYear;
	    	tempinfo.mAlarmMonth= info.mAlarmMonth;
	    	tempinfo.mAlarmDay= info.mAlarmDay;
	    	tempinfo.mAlarmHour= info.mAlarmHour;
	    	tempinfo.mAlarmMinute= info.mAlarmMinute;
	    	tempinfo.mAlarmMode= info.mAlarmMode;
	    	tempinfo.mAlarmOnOff= info.mAlarmOnOff;
	    	updateUi();
        }
        
        private void updateUi(){
        	// Time mode clears the alarm group, fills the date text and both pickers, and hides
        	// the alarm options. The two stages alternate: while the date picker is visible, the
        	// time picker is hidden.
        	if(!isAlarmSetting){
    	    	tempinfo.mAlarmYear= -1;
    	    	tempinfo.mAlarmMonth= -1;
    	    	tempinfo.mAlarmDay= -1;
    	    	tempinfo.mAlarmHour= -1;
    	    	tempinfo.mAlarmMinute= -1;
        		int hour = tempinfo.mHour;
            	int minute = tempinfo.mMinute;
            	String date = tempinfo.mYear + getString(R.string.clock_year)
            			+(tempinfo.mMonth + 1) 
            			+ getString(R.string.clock_month)
            			+tempinfo.mDay 
            			+ getString(R.string.clock_day);
            	mTextViewForDate.setText(date);
            	mDatePiker.updateDate(tempinfo.mYear, tempinfo.mMonth, tempinfo.mDay);
            	mTimePiker.setCurrentHour(hour);
            	mTimePiker.setCurrentMinute(minute);
            	mLayoutOfAlarm.setVisibility(View.INVISIBLE);
            	if(mDatePiker.getVisibility() == View.VISIBLE){
            		mTimePiker.setVisibility(View.INVISIBLE);
            	}else{
            		mTimePiker.setVisibility(View.VISIBLE);
            	}
        	}else{
    	    	// Alarm mode clears the time group so a send carries only alarm values.
    	    	tempinfo.mYear= -1;
    	    	tempinfo.mMonth= -1;
    	    	tempinfo.mDay= -1;
    	    	tempinfo.mHour= -1;
    	    	tempinfo.mMinute= -1;
    	    	tempinfo.mSecond= -1;
    	    	String date = tempinfo.mAlarmYear + getString(R.string.clock_year)
    	    			+(tempinfo.mAlarmMonth + 1)
            			+ getString(R.string.clock_month)
            			+tempinfo.mAlarmDay
            			+ getString(R.string.clock_day)
            			;
            	mTextViewForDate.setText(date);
            	int hour = tempinfo.mAlarmHour;
            	int minute = tempinfo.mAlarmMinute;
            	mTimePiker.setCurrentHour(hour);
               	mTimePiker.setCurrentMinute(minute);
            	mDatePiker.updateDate(tempinfo.mAlarmYear, tempinfo.mAlarmMonth, tempinfo.mAlarmDay);
               	// Any nonzero on/off value checks On. A mode outside 1 to 3 leaves all three mode
               	// buttons unchecked.
               	mButtonOnoffOn.setChecked(tempinfo.mAlarmOnOff != 0);
            	mButtonOnoffOff.setChecked(tempinfo.mAlarmOnOff == 0);
               	mButtonModeOneTime.setChecked(tempinfo.mAlarmMode == 1);
            	mButtonModeEveryDay.setChecked(tempinfo.mAlarmMode == 2);
            	mButtonModeEveryWeek.setChecked(tempinfo.mAlarmMode == 3);
            	
            	// In the date stage the time picker and the alarm options are hidden together. In
            	// the time stage both are shown.
            	if(mDatePiker.getVisibility() == View.VISIBLE){
            		mTimePiker.setVisibility(View.INVISIBLE);
            		mLayoutOfAlarm.setVisibility(View.INVISIBLE);
            	}else{   
            		mTimePiker.setVisibility(View.VISIBLE);
            		mLayoutOfAlarm.setVisibility(View.VISIBLE);
            	}
        	}
        	
        }
        
        public void initUIPupwindow(){
    		mParentView = mParentActivity.findViewById(R.id.layout_clock_root);
    		View popwindow = mParentActivity.getLayoutInflater().inflate(R.layout.rtc_setting_layout, null);
    		// Sized to its content. The last argument makes the popup focusable so it can receive
    		// key events.
    		mPopupWindow = new PopupWindow(popwindow, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    		mParentView.setFocusableInTouchMode(true);
    		
    		mTextViewForDate  = (TextView)popwindow.findViewById(R.id.tv_rtc_adjust_date_shown);
    		mDatePiker = (DatePicker)popwindow.findViewById(R.id.layout_rtc_time_date_ticker);
    		
    		mTimePiker = (TimePicker)popwindow.findViewById(R.id.layout_rtc_time_ticker);
    		Button btn_show_datepicker = (Button)popwindow.findViewById(R.id.btn_rtc_adjust_time_show_datepicker);
    		Button btn_confirm = (Button)popwindow.findViewById(R.id.btn_rtc_time_adjust_confirm);
    		Button btn_cancel = (Button)popwindow.findViewById(R.id.btn_rtc_time_adjust_cancel);
    		Button btn_local = (Button)popwindow.findViewById(R.id.btn_rtc_time_adjust_local);
    		
    		mLayoutOfAlarm = popwindow.findViewById(R.id.layout_rtc_settting_alarm_mode_onoff);
    		mButtonModeOneTime = (RadioButton)popwindow.findViewById(R.id.rb_alarm_mode_onetime);
    		mButtonModeEveryDay = (RadioButton)popwindow.findViewById(R.id.rb_alarm_mode_everyday);
       		mButtonModeEveryWeek = (RadioButton)popwindow.findViewById(R.id.rb_alarm_mode_everyweek);
    		mButtonOnoffOn = (RadioButton)popwindow.findViewById(R.id.rb_alarm_onoff_on);
    		mButtonOnoffOff = (RadioButton)popwindow.findViewById(R.id.rb_alarm_onoff_off);
    		
    		mTimePiker.setIs24HourView(true);
    		mTimePiker.setVisibility(View.VISIBLE);
    		mDatePiker.setVisibility(View.GONE);
    		// Requires mRtcInfoDevice to be non-null, which initUIAndListener ensures before
    		// constructing this window.
    		tempinfo = mRtcInfoDevice.clone();
    		updateUi();
    		btn_local.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					local_time();
					updateUi();
				}
    		});
    		
    		btn_show_datepicker.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDatePiker.setVisibility(View.VISIBLE);
					updateUi();
				}
			});
    		// In the date stage, confirm stores the picked date and returns to the time stage. In
    		// the time stage it stores hour and minute (plus mode and on/off for an alarm), sends
    		// tempinfo, and closes. A date not confirmed earlier keeps the loaded value.
    		btn_confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mDatePiker.getVisibility()==View.VISIBLE){
						set_alarm_year_month_day();
						mDatePiker.setVisibility(View.GONE);
						updateUi();
					}else{
						set_alarm_hour_minute();
						mBluetoothControl.tryToSetRTC(tempinfo);
						mPopupWindow.dismiss();
					}
				}
			});
    		// Cancel backs out of the date stage, or else closes without sending anything.
    		btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mDatePiker.getVisibility()==View.VISIBLE){
						mDatePiker.setVisibility(View.GONE);
						updateUi();
					}else{
						mPopupWindow.dismiss();
					}
				}
			});
        }
 
        /**
         * If no mode button is checked, mode stays 0. In time mode the seconds keep their loaded
         * value.
         */
        protected void set_alarm_hour_minute(){
            int hour = mTimePiker.getCurrentHour();
            int minute = mTimePiker.getCurrentMinute();
            if(isAlarmSetting){
            	tempinfo.mAlarmHour = (byte)hour;
            	tempinfo.mAlarmMinute = (byte)minute;
            	byte mode = 0;
            	if(mButtonModeOneTime.isChecked()){
            		mode = 1;
            	}else if(mButtonModeEveryDay.isChecked()){
            		mode = 2;
            	}else if(mButtonModeEveryWeek.isChecked()){
            		mode = 3;
            	}
            	tempinfo.mAlarmMode = mode;
            	tempinfo.mAlarmOnOff = (byte) ((mButtonOnoffOn.isChecked())?1:0);
            }else{
            	tempinfo.mHour = (byte)hour;
            	tempinfo.mMinute = (byte)minute;
            }
        }
        /**
         * DatePicker months are zero-based, matching how months are stored here.
         */
        protected void set_alarm_year_month_day(){
            if(isAlarmSetting){
               	tempinfo.mAlarmYear = (short) mDatePiker.getYear();
               	tempinfo.mAlarmMonth = (byte) mDatePiker.getMonth();
               	tempinfo.mAlarmDay = (byte) mDatePiker.getDayOfMonth();
            }else{
               	tempinfo.mYear = (short) mDatePiker.getYear();
               	tempinfo.mMonth = (byte) mDatePiker.getMonth();
               	tempinfo.mDay = (byte) mDatePiker.getDayOfMonth();
            }
        }
        
        /**
         * Copies the phone clock into whichever group is being edited. In alarm mode there are no
         * seconds to set.
         */
        protected void local_time(){
        	RtcInfo info = getLocalRtcInfo();

            if(isAlarmSetting){
            	tempinfo.mAlarmYear = info.mYear;
            	tempinfo.mAlarmMonth= info.mMonth;
            	tempinfo.mAlarmDay = info.mDay;
            	tempinfo.mAlarmHour = info.mHour;
            	tempinfo.mAlarmMinute = info.mMinute;
            }else{
            	tempinfo.mYear = info.mYear;
            	tempinfo.mMonth = info.mMonth;
            	tempinfo.mDay = info.mDay;
            	tempinfo.mHour = info.mHour;
            	tempinfo.mMinute = info.mMinute;
            	tempinfo.mSecond = info.mSecond;
            }
        }
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		// Stops the ticks so none are posted after the fragment is destroyed.
		cancelTimer();
		super.onDestroy();
	}
	 @Override
	    public void onDestroyView() {
			// Closes any of MainTaskActivity's static notice and exit dialogs still showing when
			// this view is torn down.
			if(MainTaskActivity.mInfoNoticeDialog != null&&MainTaskActivity.mInfoNoticeDialog.isShowing()){
				MainTaskActivity.mInfoNoticeDialog.dismiss();
			}
			if(MainTaskActivity.mDisconnectNoticeDialog != null && MainTaskActivity.mDisconnectNoticeDialog.isShowing()){
				MainTaskActivity.mDisconnectNoticeDialog.dismiss();
			}
			if(MainTaskActivity.mExitDialog != null&& MainTaskActivity.mExitDialog.isShowing() ){
				MainTaskActivity.mExitDialog.dismiss();
			}
	        super.onDestroyView();
	    }
	 
}
