/*
 * Holds one device play mode: its byte code, the app name the device reported, and a display name
 * and English label chosen from that app name. Only updateNavigationFlag can change after
 * construction.
 */
package com.jieli.bluetoothcontrol;

public class PlayModeInfo {

	public final byte mMode;
	public final String mAppName;
	public final String mModeName;
	public final String mModeNameEn;
	public boolean updateNavigationFlag;
	public PlayModeInfo(byte mode, String appname){
		mMode = mode;
		mAppName = appname;
		// The checks run in this order and the first Flags name found inside appname wins; with no
		// match both names fall back to appname itself, and appname must be non-null since
		// contains is called on it.
		if(mAppName.contains(Flags.STR_DEVICE_MODE_MAIN)){
			mModeName = Flags.STR_DEVICE_MODE_MAIN;
			mModeNameEn = "HOME MODE";
		}else if(mAppName.contains(Flags.STR_DEVICE_MODE_RTC)){
			mModeName = Flags.STR_DEVICE_MODE_RTC;
			mModeNameEn = "RTC MODE";
		}else if(mAppName.contains(Flags.STR_DEVICE_MODE_MUSIC)){
			mModeName = Flags.STR_DEVICE_MODE_MUSIC;
			mModeNameEn = "MUS MODE";
		}else if(mAppName.contains(Flags.STR_DEVICE_MODE_RECORD)){
			mModeName = Flags.STR_DEVICE_MODE_RECORD;
			mModeNameEn = "REC MODE";
		}else if(mAppName.contains(Flags.STR_DEVICE_MODE_RADIO)){
			mModeName = Flags.STR_DEVICE_MODE_RADIO;
			mModeNameEn = "FM MODE";
		}else if(mAppName.contains(Flags.STR_DEVICE_MODE_LINE_IN)){
			mModeName = Flags.STR_DEVICE_MODE_LINE_IN;
			mModeNameEn = "LIN MODE";
		}else if(mAppName.contains(Flags.STR_DEVICE_MODE_UDISK)){
			mModeName = Flags.STR_DEVICE_MODE_UDISK;
			mModeNameEn = "U MODE";
		}else if(mAppName.contains(Flags.STR_DEVICE_MODE_BLUETOOTH)){
			mModeName = Flags.STR_DEVICE_MODE_BLUETOOTH;
			mModeNameEn = "BT MODE";
		}else {
			mModeName = appname;
			mModeNameEn = appname;
		}
	}
	
	@Override
	public String toString() {
		return "[mMode=" + mMode + ",mAppName=" + mAppName
				+ ",mModeName=" + mModeName + "+mModeNameEn=" + mModeNameEn + "]";
	}
}
