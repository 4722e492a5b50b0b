/*
 * Process-wide state shared by the app's screens. It holds one BluetoothControl, which is built in
 * onCreate and rebuilt on demand by getBluetoothControl if it is null. It also holds plain flags,
 * a version number, a volume, and references to the current activity, fragment and handler, which
 * screens set and read. Each getter returns the last value set without checking it, and nothing is
 * saved across process restarts.
 */
package com.jieli.bluetoothplayer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.jieli.bluetoothcontrol.BluetoothControl;

public class MyApplication extends Application {

    private static final String TAG = "MyApplication";

    private BluetoothControl mBluetoothControl;

    /**
     * Public, and -1 until setVersion is called; getVerison returns the same field.
     */
    public int version_data = -1;

	private boolean sub_record = false;
	private boolean useSeekbar = false;

	private boolean changeUsbSdFlag = false;

	private boolean alarmOn = false;
	private boolean alarmOFF = false;

	private boolean version_match = false;
	
	private boolean version_match50 = false;
	private boolean version_match00 = false;
	private int volume = 0;
    /**
     * Public, so it can be changed directly as well as through setCurrentActivityFragment.
     */
    public BaseContainerFragment mActivityFragment;
    private Handler mCurrentActvityHandler;

	private Activity mActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        //初始化BluetoothControl实例
        mBluetoothControl = new BluetoothControl(getApplicationContext());
   }
    /**
     * Returns the Application object itself, which lives as long as the process.
     */
    public Context getAndroidContext(){
    	return this;
    }
    public BluetoothControl getBluetoothControl() {
    	// The null check covers any call that comes before onCreate has built the instance.
    	if(mBluetoothControl ==null){
    		mBluetoothControl = new BluetoothControl(getApplicationContext());
    	}
        return mBluetoothControl;
    }
    public void setVersion(int date){
    	version_data = date;
    }
    
    public int getVerison(){
    	return version_data;
    }

	public void setCurrentActivityFragment(BaseContainerFragment fragment){
		mActivityFragment = fragment;
	}
	public BaseContainerFragment getCurrentActivityFragment(){
		return mActivityFragment;
	}

	public void setCurrentActivity(Activity act){
		// Holds a strong reference until it is replaced, so the activity set here stays reachable
		// after it finishes.
		mActivity = act;
	}
	public Activity getCurrentActivity(){
		return mActivity;
	}


	public void setMatchVersionFlag(boolean flag){
		
		version_match = flag;
	}

	public boolean getMatchVersionFlag(){

		return version_match;
	}

	public void setMatchVersionFlag50(boolean flag){
		
		version_match50 = flag;
	}

	public boolean getMatchVersionFlag50(){

		return version_match50;
	}

	public void setMatchVersionFlag00(boolean flag){
		
		version_match00 = flag;
	}

	public boolean getMatchVersionFlag00(){

		return version_match00;
	}

	public void setSubRecordMode(boolean flag){
		
		sub_record = flag;
	}
	public boolean getSubRecordMode(){
		return sub_record;
	}
	
	public void setChangeUsbSdFlag( boolean flag){
		changeUsbSdFlag = flag;
	}
	
	public boolean getChangeUsbSdFlag(){
		return changeUsbSdFlag;
	}

	public void setAlarmOn(boolean flag){
		
		alarmOn = flag;
	}
	
	public boolean getAlarmOn(){
		
		return alarmOn;
	}

	public void setVolumeSeekbar(boolean flag){
		
		useSeekbar = flag;
	}

	public boolean getVolumeSeekbar(){
		return useSeekbar;
	}
	public void setActivityHandler(Handler handler){
		mCurrentActvityHandler = handler;
	}

	public Handler getCurrentActivityHandler(){
		return mCurrentActvityHandler;
	}


	public void setVolumeForSilentReset(int vol ){
		// Stored as given with no range check; it starts at 0.
		volume = vol;
	}
	public int getVolumeForSilentReset(){
		return volume ;
	}
	
	
}
