/*
 * Holds a remote device's playback state: mode, status, volume, EQ and cycle mode, the playing
 * file, browser flags, radio stations, play modes and clock info. Fields are package-private;
 * numbers start at -1, flags at false and references at null.
 */
package com.jieli.bluetoothcontrol;

import java.util.List;
import java.util.Map;

public class DevicePlayInfo {

    byte mMode = -1;
    byte mStatus = -1;
    byte mVolume = -1;
    byte mVolumeMax = -1;
    byte mDeviceRecordTime = -1;
    byte mEqMode = -1;
    byte mCycleMode = -1;
    byte mUsbSdMode = -1;
    short mCRC = -1;
    boolean mNeedId3Info = false;
    int mPlayingFileId = -1;
    String mPlayingFileName = null;

    boolean mBrowserNotSupported = false;
    boolean mBrowserMediaChanged = false;
    boolean mBrowserReadDirCRCEqualed = false;
    boolean mBrowserReadDirError = false;
    short mStationFrequency = -1;
    byte mStationIndex = -1;
    byte mStationAmount = -1;
    List<Map<String,Integer>> mStationList = null;

    List<PlayModeInfo> mPlayModeInfoList = null;
    RtcInfo mRtcInfo = null;
    boolean mMediaNotReady = false;

}
