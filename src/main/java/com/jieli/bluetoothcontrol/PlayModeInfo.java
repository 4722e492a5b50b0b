package com.jieli.bluetoothcontrol;

/**
 * Maps a device app name to a short mode name and an English label. The first matching substring
 * wins, in the order written, so an app name holding both "main" and "music" maps to main. An
 * unknown name is used as is for both labels.
 */
public class PlayModeInfo {

	public final byte mMode;
	public final String mAppName;
	public final String mModeName;
	public final String mModeNameEn;
	public boolean updateNavigationFlag;
	public PlayModeInfo(byte mode, String appname){
		mMode = mode;
		mAppName = appname;
		if(mAppName.contains("main")){
			mModeName = "main";
			mModeNameEn = "HOME MODE";
		}else if(mAppName.contains("rtc")){
			mModeName = "rtc";
			mModeNameEn = "RTC MODE";
		}else if(mAppName.contains("music")){
			mModeName = "music";
			mModeNameEn = "MUS MODE";
		}else if(mAppName.contains("record")){
			mModeName = "record";
			mModeNameEn = "REC MODE";
		}else if(mAppName.contains("radio")){
			mModeName = "radio";
			mModeNameEn = "FM MODE";
		}else if(mAppName.contains("linein")){
			mModeName = "linein";
			mModeNameEn = "LIN MODE";
		}else if(mAppName.contains("udsik")){
			mModeName = "udsik";
			mModeNameEn = "U MODE";
		}else if(mAppName.contains("bt_case")){
			mModeName = "bt_case";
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
