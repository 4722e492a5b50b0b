/*
 * Drives a remote player device over a Bluetooth socket. Public tryTo... methods build frames with
 * mBTCFrameAdapter, record each frame's tag in mCurrentBTCBWTag and write them with socketWrite.
 * onDataReceived hands each incoming buffer, in order, to status-frame handling, command-frame
 * handling, ID3 packet collection, directory packet collection or the listener. Reported play
 * state is cached in the m* fields by updateDevicePlayInfo and sent to the UI as mMsgHandler
 * messages. Directory and ID3 data arrive as numbered packets whose flag must rise by one and end
 * with -1 (0xffff), and connecting or disconnecting wipes all cached state.
 */
package com.jieli.bluetoothcontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds on BluetoothDeviceControl, which supplies isConnected, isSocketConnected, socketWrite and
 * the connect, disconnect and data callbacks overridden below.
 */
public final class BluetoothControl extends BluetoothDeviceControl{ //蓝牙控制类
	
	private static final String TAG = "BluetoothControl";
	private static final boolean DBG = false;
	
	/**
	 * Sent by onSocketDisconnected with mContext.sendBroadcast after the handler message, so
	 * receivers outside this class learn of the disconnect.
	 */
	public static final String ACTION_RFCOMM_DISCONNECTED = "com.jieli.bluetoothconctrol.MSG_BT_DISCONNECTED"; //socket断开广播的Action
	
	private Context mContext = null;
	/**
	 * Handler set through setMsgHandler and also passed to the superclass; while it is null, every
	 * UI notification in this class is skipped.
	 */
	private Handler mMsgHandler = null;
	
	private AppDataAdapter mAppDataAdapter = null;
	private BTCFrameAdapter mBTCFrameAdapter = null;

	private FilePathItem mCurrentPathItem = null;
	private ID3v2Info mCurrentID3v2Info = null;
	
	/**
	 * Tag of the most recent frame written; onBTCSWFrameReceived accepts a status frame only when
	 * its tag equals this value, so a late reply to an earlier command is rejected.
	 */
	private int mCurrentBTCBWTag = 0;
	
	/**
	 * Directory packets reach onReadDirDataRecieved only while this is true and
	 * mExplorerBoundCount is above zero.
	 */
	private boolean mIsReceivingDirData = false; //是否正在接收浏览数据的标志
	private int mExplorerBoundCount = 0;
	/**
	 * A value of -1 means no packet of the current listing has been accepted yet; otherwise it
	 * holds the flag of the last accepted packet.
	 */
	private short mLastPackageFlagForReadDir = -1;
	
	/**
	 * While true, unrecognised buffers are treated as ID3 packets for the file given by
	 * mFileNameForId3 and mFileIdForId3.
	 */
	private boolean mIsReceivingIDv3 = false; //是否正在接收ID3信息的flag
	private String mFileNameForId3 = null;
	private int mFileIdForId3 = -1;
	private short mLastPackageFlagForId3 = -1;
	
	
	/**
	 * Derived in updateDevicePlayInfo: it becomes true whenever the reported play status is 0.
	 */
	private boolean mIsDeviceChangingMode = false;
	/**
	 * The mode and status bytes below hold -1 after resetAllValues, which means not yet reported.
	 */
	private byte mDevicePlayMode;
	
	private byte mDevicePlayStatus;

	private byte mMusicUsbSdMode;

	private byte mMusicCycleMode;

	private byte mMusicEqMode;
	
	private byte mDevicePlayVolume;
	private byte mDeviceMaxVolume;
	private byte mDeviceRecordTime;
	
	/**
	 * Each map holds a station index under STR_RADIO_STATION_INDEX, masked to 0..255, and a
	 * frequency under STR_RADIO_STATION_FREQUENCY, masked to 0..65535.
	 */
	private List<Map<String,Integer>> mRadioStationInfoList = null;
	private short mRadioFrequencyPlaying;
	private byte mRadioStationIndexPlaying;
	private byte mRadioStationAmount;
	
	private List<PlayModeInfo> mPlayModeList = null;
	
	public static interface OnSocketEventListener{
		void onSocketDisconnected();
		void onSocketConnected(BluetoothDevice device);
		void onPlayModeStatusChanged(byte mode, byte status);
		void onSocketDataReceived(byte[] buf);
		void onSocketDataSended(boolean isSendOK);
	}
	
	private OnSocketEventListener mOnSocketEventListener = null;
	
	//创建蓝牙控制的构造函数
	public BluetoothControl(Context ctx){
		// The receiver registered here is unregistered in finalize.
		super(ctx);
		mContext = ctx;
		mAppDataAdapter = new AppDataAdapter(mContext);
		mBTCFrameAdapter = new BTCFrameAdapter(mContext);
		initRegisterBroadcast(mContext,mReceiver);
	}

	@Override
	protected void finalize() throws Throwable {
		mContext.unregisterReceiver(mReceiver); 
		super.finalize();
	}

	@Override
	public boolean init() {
		return super.init();
	}
	
	/**
	 * Counts open browser views; directory packets are only parsed while the count is above zero.
	 */
	public void createBrowserBond(){
		mExplorerBoundCount ++;
	}
	
	public void releaseBrowserBond(){
		// The count never goes below zero, so a release without a matching create leaves it at 0.
		if(mExplorerBoundCount > 0)
			mExplorerBoundCount --;
		else
			mExplorerBoundCount = 0;
	}
	
	public byte getDevicePlayMode(){
		return mDevicePlayMode;
	}
	public byte getDevicePlayStatus(){
		return mDevicePlayStatus;
	}
	
	
	public byte getMusicUsbSdMode(){
		return mMusicUsbSdMode;
	}
	public byte getMusicEqMode(){ //均衡器音效模式
		return mMusicEqMode;
	}
	public byte getMusicCycleMode(){ //播放循环模式
		return mMusicCycleMode;
	}
	
	public boolean isDeviceChangingMode(){ //如果正在切换模式，则返回true
		return mIsDeviceChangingMode;
	}
	
	public List<Map<String,Integer>> getRadioStationInfoList(){ //获取电台信息列表
		return mRadioStationInfoList;
	}
	
	public short getRadioPlayingFrequency(){ //获取正在播放的电台频率的状态，无需查询列表
		return mRadioFrequencyPlaying;
	}
	
	synchronized public List<PlayModeInfo> getPlayModeInfoList(){
		return mPlayModeList;
	}
	
	public byte getDevicePlayVolume(){
		return mDevicePlayVolume;
	}
	
	//获取正在播放的硬件Id3信息，如果硬件支持的话
	public ID3v2Info getPlayingId3Info(){
		return mCurrentID3v2Info;
	}
	
	public RtcInfo getRtcInfo(){
		return mRtcInfo;
	}
	
	/**
	 * Linear search of the device's mode list that returns the first matching name, or "" when the
	 * list has not arrived or no entry matches.
	 */
	public String getPlayModeName(int mode){
		String name = "";
		if(mPlayModeList != null){
			for(int i = 0; i < mPlayModeList.size(); i++){
				PlayModeInfo info = mPlayModeList.get(i);
				if(info.mMode == mode){
					name = info.mModeName;
					return name;
				}
			}
		}
		return name;
	}
	
	/**
	 * Returns false when not connected or when no frame could be built; true only means the frame
	 * was written, not that the device accepted it.
	 */
	public boolean tryToSetRTC(RtcInfo rtc_info){
		boolean res = false;
		if (isConnected() == false)
			return false;
		byte buf [] = mBTCFrameAdapter.getRtcSettingFrame(rtc_info);
		if(buf == null)
			return res;
		// The tag is remembered so the device's status reply to this frame passes the tag check in
		// onBTCSWFrameReceived.
		mCurrentBTCBWTag = mBTCFrameAdapter.getBTCFrameTag(buf);
		socketWrite(buf);
		res = true;
		return res;
	}
	
	public boolean tryToGetRtcTime(){
		if (isConnected() == false)
			return false;
		byte [] buf = mBTCFrameAdapter.getReadRctTimeFrame();
		mCurrentBTCBWTag = mBTCFrameAdapter.getBTCFrameTag(buf);
		socketWrite(buf);
		return true;
	}
	public boolean tryToGetRtcAlarm(){
		if (isConnected() == false)
			return false;
		byte [] buf = mBTCFrameAdapter.getReadRctAlarmFrame();
		mCurrentBTCBWTag = mBTCFrameAdapter.getBTCFrameTag(buf);
		socketWrite(buf);
		return true;
	}
	
	//尝试获取指定目录的文件列表数据，已有数据返回1，请求已发出返回0，失败返回-1
	public int tryToGetFileNamesList(int path_id,boolean force_to_refresh){
		int res = -1; //error
		if(isSocketConnected() == false)
			return res;
		mCurrentPathItem = mAppDataAdapter.getFilePathItem(path_id);
		// Starting a listing cancels any ID3 collection and restarts packet numbering, so a stale
		// flag cannot make the first packet look out of sequence.
		mIsReceivingDirData = true;
		mIsReceivingIDv3 = false;
		mLastPackageFlagForReadDir = -1;
		if(mCurrentPathItem != null){
			if(force_to_refresh == false && mCurrentPathItem.mIsJustVisit == true){ //不强制刷新且已访问过
				res = 1;
			}else{
				// A forced refresh sends CRC 0; otherwise the CRC saved from the last listing of
				// this folder goes with the request.
				short path_crc = 0;
				if(force_to_refresh == false){
					path_crc = mCurrentPathItem.mSubItemsCrc;
				}
				byte [] path = mAppDataAdapter.getCmdCompletePath(path_id);
				// The folder's visit flag is cleared before the request, so the cached list counts
				// as unvisited until a new listing completes.
				mAppDataAdapter.resetPathVisitFlag(path_id);
				if(tryToGetFileNamesListFromRemoteDevice(path, path_crc) == true){
					res = 0; //success
				}
			}
		}
		return res;
	}
	
	//可以请求远端更新文件目录列表
	public boolean requestRemoteUpdateFileNames(){
		// Always re-reads the root (id 0) with its saved CRC; it expects the root item to exist,
		// and the connection check happens inside tryToGetFileNamesListFromRemoteDevice.
		boolean res = true;
		mIsReceivingDirData = true;
		mCurrentPathItem = mAppDataAdapter.getFilePathItem(0);
		short path_crc = mCurrentPathItem.mSubItemsCrc;
		byte [] path = mAppDataAdapter.getCmdCompletePath(0);
		mAppDataAdapter.resetPathVisitFlag(0);
		res = tryToGetFileNamesListFromRemoteDevice(path, path_crc);
		return res;
	}
	
	//尝试获取播放指定目录下的文件数据，直接其单曲就播放了
	public int tryToPlayFile(int path_id){
		int res = -1; //error
		if(isSocketConnected() == false)
			return res; //还没连接设备
		// Clearing the pending folder and the receiving flag stops replies to the play request
		// from being parsed as directory data.
		mCurrentPathItem = null;
		mIsReceivingDirData = false;
		byte [] path = mAppDataAdapter.getCmdCompletePath(path_id);
		if(tryToPlayRemoteFile(path) == true){
			res = 1;
		}
		return res;
	}
	//尝试发数据给设备，一般是控制命令
	public boolean tryToSendControlCmd(short cmd_flag){ //发送控制命令
		boolean res = false;
		mIsReceivingDirData = false;
		res = tryToSendControlCmd(cmd_flag,null);
		return res;
	}
	
	public boolean tryToSendControlCmd(short cmd_flag,byte [] param){ //发送控制命令
		boolean res = false;
		if (isConnected() == false)
			return false;
		// With no pending folder, a later status frame is decoded with false as the second
		// argument of getDevicePlayInfoFromBTCSW.
		mCurrentPathItem = null;
		byte buf [] = mBTCFrameAdapter.getControlCmdFrame(cmd_flag, param);
		mCurrentBTCBWTag = mBTCFrameAdapter.getBTCFrameTag(buf);
		socketWrite(buf);
		res = true;
		return res;
	}
	
	@Override
	public void setMsgHandler(Handler handler) {
		super.setMsgHandler(handler);
		mMsgHandler = handler;
	}
	
	@Override
	public void release() {
		super.release();
	}
	
	
	//获取指定目录下的文件目录列表
	public List<FilePathItem> getFileNamesList(int parent_id){
		List<FilePathItem> list;
		list = mAppDataAdapter.getShownFilePathItemList(parent_id);
		return list;
	}
	
	
	//强制关闭蓝牙
	public void forceToCloseBluetoothAdapter(){
		BluetoothAdapter.getDefaultAdapter().disable();  
	}
	
	//获取默认的路径项
	public FilePathItem getDefaultPathItem(){
		return mAppDataAdapter.getRootPathItem();
	}
    public FilePathItem getFilePathItem(int id){
    	return mAppDataAdapter.getFilePathItem(id);
    }
	/**
	 * 获取指定id目录下的完整路径，基于根目录(id=0)。
	 * 参数：指定id目录
	 * 返回: 基于根目录的完整路径
	*/
	public String getShownCompletePath(int id){
		return mAppDataAdapter.getShownCompletePath(id);
	}
	
	//当SD卡插拔生效后,把播放资源的状态已经改变了
	public void setMediaChangedFlag(boolean isChanged){
		mAppDataAdapter.setMediaChangedFlag(isChanged);
	}
	
	/**
	 * Returns cached device state to -1 (unknown) or null. It leaves mIsReceivingDirData,
	 * mIsReceivingIDv3, mCurrentID3v2Info and mRtcInfo unchanged.
	 */
	private void resetAllValues(){
		mCurrentPathItem = null;
		mExplorerBoundCount = 0;
		mCurrentBTCBWTag = 0;
		mLastPackageFlagForReadDir = -1;
		mLastPackageFlagForId3 = -1;
		mIsDeviceChangingMode = false;
		mDevicePlayMode = -1;
		mDevicePlayStatus = -1;
		mDeviceRecordTime = -1;
		mDevicePlayVolume = -1;
		mDeviceMaxVolume = -1;
		mMusicCycleMode = -1;
		mMusicEqMode = -1;
		mMusicUsbSdMode = -1;
		mRadioStationInfoList = null;
		mRadioFrequencyPlaying = -1;
		mRadioStationIndexPlaying = -1;
		mRadioStationAmount = -1;
		mPlayModeList = null;
	}
	
	////尝试从远端设备中获取文件目录列表
	private boolean tryToGetFileNamesListFromRemoteDevice(byte[] path, short path_crc){
		boolean res = true;
		if (isConnected() == false)
			return false;
		// Browse requests carry the folder CRC and true; tryToPlayRemoteFile builds the same kind
		// of frame with CRC 0 and false.
		byte [] buf = mBTCFrameAdapter.getReadDirCmdFrame(path,path_crc,true);
		mCurrentBTCBWTag = mBTCFrameAdapter.getBTCFrameTag(buf);
		socketWrite(buf);
		return res;
	}
	
	/**
	 * Checks isSocketConnected, not isConnected as the other senders do.
	 */
	private boolean tryToPlayRemoteFile(byte [] pathbuf){
		boolean res = false;
		if (isSocketConnected() == false)
			return false;
		byte [] buf = mBTCFrameAdapter.getReadDirCmdFrame(pathbuf,(short)0,false);
		mCurrentBTCBWTag = mBTCFrameAdapter.getBTCFrameTag(buf);
		socketWrite(buf);
		res = true;
		return res;
	}
	
	private Handler mSocketHandler = null;
	
	/**
	 * This handler receives every raw buffer as SOCKET_SOURCE_DATA before any parsing, including
	 * the tail buffers that onDataReceived passes back into itself.
	 */
	public void setSocketReciveDataHandler(Handler handle){
		mSocketHandler = handle;
	}

	@Override
	public void onDataReceived(byte[] buf) {
		super.onDataReceived(buf);

		if(null != mSocketHandler && null != buf){
			Message msg = mSocketHandler.obtainMessage(Flags.SOCKET_SOURCE_DATA,buf);
			mSocketHandler.sendMessage(msg);
		}
        
		//尝试解析IdVersion
		if(flag_id_pair_enabled){
			setEnableIdPair(false);
			if(mIDVersion != null && buf != null && isIdVersion(buf, mIDVersion)) {				
				BTCBW cbw = mBTCFrameAdapter.getBTCBWStructFromBuf(buf);
				if (mMsgHandler != null) {
					// Byte 1 of the command block's reserve field selects the paired SDK version;
					// any value not listed falls back to AC41_BT_SDK_00.
					if (cbw.BTCBW_CB.reserve[1] == Flags.AC41_BT_SDK_01) {
						mPairedSdkVersion = Flags.AC41_BT_SDK_01;
					} else if (cbw.BTCBW_CB.reserve[1] == Flags.AC41_BT_SDK_02) {
						mPairedSdkVersion = Flags.AC41_BT_SDK_02;
					} else if (cbw.BTCBW_CB.reserve[1] == Flags.AC41_BT_SDK_50) {
						mPairedSdkVersion = Flags.AC41_BT_SDK_50;
						Log.d(TAG, "---------50------");
					} else {
						mPairedSdkVersion = Flags.AC41_BT_SDK_00;
					}

					Message msg = mMsgHandler.obtainMessage(Flags.MESSAGE_VERSION_ID_SUCCESS_PAIRED, mPairedSdkVersion, arg2);// PairOk
					mMsgHandler.sendMessage(msg);
				}
			}else{
				if (mMsgHandler != null) {
					Message msg = mMsgHandler.obtainMessage(Flags.MESSAGE_VERSION_ID_FAILED_PAIRED);
					mMsgHandler.sendMessage(msg);
				}
			}
		}
		//帧头标志，状态帧后面可能粘连着其他数据
		int flag = 0;
		// Reads the first four bytes as a big-endian int, for example 0x12 0x34 0x56 0x78 gives
		// 0x12345678. The lower bytes are masked to undo sign extension, and buffers shorter than
		// 4 bytes leave the flag at 0.
		if(buf.length >= 4){
			flag = (buf[0]<<24 | (buf[1]<<16)&0xff0000 | ((buf[2]<<8)&0x00ff00) | buf[3]&0x0000ff);
		}
		// A status frame is 13 bytes long. When more bytes follow its signature, the first 13 are
		// handled as status and the rest re-enter onDataReceived. A buffer of exactly 13 bytes
		// takes the else path.
		if(flag == BTCSW.BTCSW_signature && buf.length > 13){

			onBTCSWFrameReceived(Arrays.copyOf(buf, 13));
			byte[] otherBuf = new byte[buf.length-13];
			System.arraycopy(buf, 13, otherBuf, 0, otherBuf.length);
			onDataReceived(otherBuf);
		}else{
			// Each handler returns false when the buffer is not its kind, so the checks run as
			// status frame, command frame, ID3 packet, directory packet and finally the listener.
			if(onBTCSWFrameReceived(buf) == false){ //先判断是否底层协议相关的数据
				if(onBTCBWFrameReceived(buf) == false){ //先判断是否底层协议相关的数据
					if(mIsReceivingIDv3){
						onId3InfoRecieved(buf);
					}else{
						if(mExplorerBoundCount > 0 && mIsReceivingDirData == true){
							onReadDirDataRecieved(buf);
						}
						else{ //不是读取目录相关的数据
							if(mOnSocketEventListener != null){
								mOnSocketEventListener.onSocketDataReceived(buf);
							}
						}
					}
				}
			}
		}
		
		
	}

	@Override
	protected void onBluetoothBroacastingReceived(Context context,
			Intent intent) {
		// Every broadcast handled by the superclass is also reported to the UI as
		// MESSAGE_BLUETOOTH_BROADCAST.
		super.onBluetoothBroacastingReceived(context, intent);
		if(mMsgHandler != null){
			Message msg = mMsgHandler.obtainMessage(Flags.MESSAGE_BLUETOOTH_BROADCAST);
			mMsgHandler.sendMessage(msg);
		}
	}

	@Override
	public void onDataSended(boolean isOk) {
		super.onDataSended(isOk);
		if(mOnSocketEventListener != null){
			mOnSocketEventListener.onSocketDataSended(isOk);
		}
	}

	@Override
	public void onSocketConnected(BluetoothDevice dev) {
		super.onSocketConnected(dev);
		// Cached state is wiped before the UI and listener are told, so they read fresh values
		// after the connect message.
		resetAllValues();
		mAppDataAdapter.resetVisitFlags();
		if(mMsgHandler != null){
			//发送连接成功消息给Activity
			Message msg = mMsgHandler.obtainMessage(Flags.MESSAGE_RFCOMM_CONNECTED); 
			mMsgHandler.sendMessage(msg); 
		}
		if(mOnSocketEventListener != null){
			mOnSocketEventListener.onSocketConnected(dev);
		}
	}
	
	/**
	 * Only ACL disconnect events are registered for.
	 */
	private void initRegisterBroadcast(Context context,BroadcastReceiver receiver){
		IntentFilter bluetoothstateFilter = new IntentFilter();
		bluetoothstateFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		context.registerReceiver(receiver, bluetoothstateFilter);
	}
	/**
	 * 广播接收器,接收发过来的广播
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action =intent.getAction();
			if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
			}
    }
};


	@Override
	public void onSocketDisconnected() {
		super.onSocketDisconnected();
		resetAllValues();
		mAppDataAdapter.resetVisitFlags();
		if(mMsgHandler != null){
			//发送断开连接消息给Activity
			Message msg = mMsgHandler.obtainMessage(Flags.MESSAGE_RFCOMM_DISCONNECTED); 
			mMsgHandler.sendMessage(msg); 
		}
		// The broadcast follows the handler message and comes before the listener callback.
		mContext.sendBroadcast(new Intent(ACTION_RFCOMM_DISCONNECTED));
		if(mOnSocketEventListener != null){
			mOnSocketEventListener.onSocketDisconnected();
		}
	}
	
	/**
	 * Returns false when the buffer does not parse as a command frame. Otherwise it applies the
	 * reported play info and replies with a status frame carrying the command's tag: status 1 when
	 * the requested ID3 info is already cached, 0 otherwise.
	 */
	private synchronized boolean onBTCBWFrameReceived(byte [] buf){ //接收到BTCBW帧的处理
		boolean frame_currect = true;
		BTCBW cbw = mBTCFrameAdapter.getBTCBWStructFromBuf(buf);
		if(cbw != null){
			DevicePlayInfo playinfo = mBTCFrameAdapter.getDevicePlayInfoFromBTCBW(cbw);
			updateDevicePlayInfo(playinfo,cbw.BTCBW_tag);
			byte csw_status = 0;
			// Any command frame stops an unfinished ID3 collection unless the frame itself starts
			// a new one just below.
			mIsReceivingIDv3 = false;
			if(playinfo.mNeedId3Info){
			    mCurrentID3v2Info = mAppDataAdapter.getID3v2Info(playinfo.mPlayingFileName,playinfo.mPlayingFileId);
			    if(mCurrentID3v2Info == null || mCurrentID3v2Info.mInfoBuf == null){
			    	mFileNameForId3 = playinfo.mPlayingFileName;
			    	mFileIdForId3 = playinfo.mPlayingFileId;
			    	// Starts collecting ID3 packets for the playing file, and
			    	// mLastPackageFlagForId3 is reset so its first packet is accepted.
			    	mIsReceivingIDv3 = true;
			    	mLastPackageFlagForId3 = -1;
			    }else{
			    	csw_status = 1; //成功响应信息
			    }
			    if(mMsgHandler != null)
			    {
			    	// With no cached info, a placeholder holding only the file name and id is
			    	// sent, so the UI always receives a non-null object.
			    	if(mCurrentID3v2Info == null){
			    		mCurrentID3v2Info = new ID3v2Info(mFileNameForId3,mFileIdForId3,null);
			    	}
			    	Message msg = mMsgHandler.obtainMessage(Flags.MESSAGE_UPDATE_PLAYING_FILE_INFO);  
			    	msg.obj = mCurrentID3v2Info;
			    	mMsgHandler.sendMessage(msg); 
			    }
			}
			byte [] swbuf = mBTCFrameAdapter.getReadDirCSWFrame(cbw.BTCBW_tag,csw_status);
			socketWrite(swbuf);
		}else{
			frame_currect = false;
		}
		return frame_currect;
	}
	
	/**
	 * A status frame is accepted only if it parses and its tag matches the last command sent; the
	 * second argument tells the decoder whether a directory request is pending.
	 */
	private synchronized boolean onBTCSWFrameReceived(byte [] buf){ //接收到状态的处理
		boolean frame_currect = true;
		BTCSW csw = mBTCFrameAdapter.getBTCSWStructFromBuf(buf);
		if(csw != null && csw.BTCSW_Tag == mCurrentBTCBWTag){
			DevicePlayInfo playinfo = mBTCFrameAdapter.getDevicePlayInfoFromBTCSW(csw,(mCurrentPathItem != null));
			updateDevicePlayInfo(playinfo,csw.BTCSW_Tag);
			// An accepted status frame ends any ID3 collection.
			mIsReceivingIDv3 = false;
		}else{
			frame_currect = false;
		}
		return frame_currect;
	}
	
	private boolean flag_id_pair_enabled = false;

	public void setEnableIdPair(boolean enbale){
		flag_id_pair_enabled = enbale;
	}
	private byte mPairedSdkVersion;
	private int arg2;
	/**
	 * data[0] is a length that counts itself, and the id is the following length-1 bytes decoded
	 * with the default charset. Example: data {4,'A','B','C'} gives "ABC". A match with either the
	 * built-in id string or idVersion succeeds, and a length byte above 127 reads as negative and
	 * fails.
	 */
	private boolean isIdVersion(byte [] buf,String idVersion){
		boolean frame_currect = false;
		String srcIdVersion = "JIELIKEJI";
		if(idVersion != null){
			BTCBW cbw = mBTCFrameAdapter.getBTCBWStructFromBuf(buf);
			if(cbw != null && cbw.data != null && cbw.data.length > 0){
				int idLength = cbw.data[0];
				if(idLength >= 1 && cbw.data.length >= idLength){
					byte [] id = new byte[idLength-1]; 
					for(int i = 0; i < idLength-1;i++){
						id[i] = cbw.data[i+1];
					}
					if(srcIdVersion.equals(new String(id))||idVersion.equals(new String(id))){
						frame_currect = true;
					}
				}
			}
		}
		return frame_currect;
	}
	private String mSdkVersion;
	public void setVersionString(String version){
		mSdkVersion = version;
	}
	private String mIDVersion;
	public void setVersionIdString(String version){
		mIDVersion = version;
	}
	private RtcInfo mRtcInfo;
	//保存设备发送过来的状态信息,并且通知Activity有数据改变了
	private synchronized void updateDevicePlayInfo(DevicePlayInfo info,int cmdtag){
		
	    if(info != null){
	    	if(info.mMediaNotReady && mMsgHandler != null){
	    		Message msg = mMsgHandler.obtainMessage(Flags.MESSAGE_DEVICE_STORAGE_MEDIA_NOT_READY);
	    		mMsgHandler.sendMessage(msg);
	    	}
	    	
	    	if(info.mBrowserNotSupported){ //目录浏览有错误
	    		mAppDataAdapter.resetVisitFlags();
	    		if(mMsgHandler != null){ //通知Activity
	    			Message msg = mMsgHandler.obtainMessage(Flags.MESSAGE_DEVICE_EXIT_BROWSE_MODE);  
	    			mMsgHandler.sendMessage(msg); 
	    		}
	    	}
	    	// A storage-change status is treated the same as a media-change report: caches are
	    	// invalidated and the UI is told.
	    	if(info.mBrowserMediaChanged || info.mStatus == Flags.DEVICE_STAUS_CHANGE_STORAGE){ //媒体资源改变了
	    		mAppDataAdapter.resetVisitFlags();
	    		setMediaChangedFlag(true);
	    		if(mMsgHandler != null){ //通知Activity
	    			Message msg = mMsgHandler.obtainMessage(Flags.MESSAGE_DEVICE_STORAGE_MEDIA_CHANGED);  
	    			mMsgHandler.sendMessage(msg); 
	    		}
	    	}
	    	// The device reported that the folder is unchanged, so the cached listing is confirmed
	    	// and MESSAGE_UPDATE_FILELIST goes out with arg1 1, the folder id and its shown name.
	    	if(info.mBrowserReadDirCRCEqualed){
	    		mAppDataAdapter.confirmPathCRC(mCurrentPathItem.mId,mCurrentPathItem.mSubItemsCrc); //确认一下
                if(mMsgHandler != null){
                	Message msg = mMsgHandler.obtainMessage(Flags.MESSAGE_UPDATE_FILELIST);  
            		msg.arg1 = 1;
            		msg.arg2 = mCurrentPathItem.mId;
            		msg.obj = mCurrentPathItem.mShowName; //需要强转成路径名
            		mMsgHandler.sendMessage(msg); 
                }
	    	}
	    	// A read error clears all visit flags so the folder is fetched again next time, and
	    	// MESSAGE_UPDATE_FILELIST goes out with arg1 -1.
	    	if(info.mBrowserReadDirError){
	    		mAppDataAdapter.resetVisitFlags(); //发生错误也可能使重新读一下目录
	    		if(mMsgHandler != null){
            		Message msg = mMsgHandler.obtainMessage(Flags.MESSAGE_UPDATE_FILELIST);  
            		msg.arg1 = -1;
            		msg.arg2 = mCurrentPathItem.mId;
            		msg.obj = mCurrentPathItem.mShowName; //需要强转成路径名
            		mMsgHandler.sendMessage(msg); 
            	}
	    	}
	    	if(info.mPlayModeInfoList != null){
	    		mPlayModeList = info.mPlayModeInfoList;
	    		if(mMsgHandler != null) //通知UI更新
	    		{	    			
	    			Message msg = mMsgHandler.obtainMessage(Flags.MESSAGE_DEVICE_MODE_LIST_UPDATE);  
	    			msg.obj = mPlayModeList;
	    	    	mMsgHandler.sendMessage(msg); 
	    		}
	    	}
	    	
	    	// Mode names come from mPlayModeList, so until the mode list arrives every name is ""
	    	// and the music and radio fields are not stored. Leaving music mode, for example music
	    	// to radio, clears visit flags and the cached ID3 info.
	    	if(info.mMode != -1){
	    		byte curmode = info.mMode;
	    		String modename = getPlayModeName(curmode); //新的设备模式名字
	    		String modename_last = getPlayModeName(mDevicePlayMode); //旧的设备模式名字
	    		if(Flags.STR_DEVICE_MODE_MUSIC.equals(modename) == false
	    				&& Flags.STR_DEVICE_MODE_MUSIC.equals(modename_last) == true){
	    			mAppDataAdapter.resetVisitFlags(); //切换模式后，目录也可能变了
	    			mCurrentID3v2Info = null;
	    		}
	    		mDevicePlayMode = curmode;
	        	if(Flags.STR_DEVICE_MODE_MUSIC.equals(modename)){
	        		if(info.mCycleMode != -1)
	        			mMusicCycleMode = info.mCycleMode;
	        		if(info.mEqMode != -1)
	        			mMusicEqMode = info.mEqMode;
	        		if(info.mUsbSdMode != -1)
	        			mMusicUsbSdMode = info.mUsbSdMode;
	        	}else  if(Flags.STR_DEVICE_MODE_RADIO.equals(modename)){
	        		if(info.mStationAmount != -1)
	        			mRadioStationAmount = info.mStationAmount; //电台数
	        		if(info.mStationFrequency != -1)
	        			mRadioFrequencyPlaying = info.mStationFrequency; //电台频率
	        		if(info.mStationIndex != -1)
	        			mRadioStationIndexPlaying = info.mStationIndex; //电台序号
	        		// During an FM search each reported station is merged into the list by index,
	        		// and its frequency is overwritten if the index already exists.
	        		if(info.mStatus == Flags.DEVICE_STAUS_FM_SEARCHING){
	        			//自动搜索电台的时候才需要，不需要每次都判断
	    	        	if(info.mStationFrequency != -1 && info.mStationIndex != -1){ //每次都更新新找到的电台
	    	        		if(mRadioStationInfoList == null)
	    	        			mRadioStationInfoList = new ArrayList<Map<String,Integer>>(); //首次创建电台列表
	    	        		boolean have_the_item = false;
	    	        		// Example: an index byte of -3 is stored as 253, and a frequency of
	    	        		// (short)0x8C50 as 35920.
	    	        		for(int i = 0; i < mRadioStationInfoList.size();i++){
	    	        			Map<String,Integer> map = mRadioStationInfoList.get(i);
	    	        			// Stored indexes are masked to 0..255, so the reported byte is
	    	        			// masked the same way before they are compared.
	    	        			if(map.get(Flags.STR_RADIO_STATION_INDEX) == (info.mStationIndex & 0xff)){ //新找到的电台频率值将覆盖旧值
	    	            			map.put(Flags.STR_RADIO_STATION_FREQUENCY, (info.mStationFrequency & 0xffff));
	    	            			have_the_item = true;
	    	            			break;
	    	            		}
	    	        		}
	    	        		if(have_the_item == false){ //如果原先没有这个电台项，就新添加
	    	        			Map<String,Integer> map = new HashMap<String, Integer>(); //创建一个新映射项
	    	        			map.put(Flags.STR_RADIO_STATION_INDEX, (info.mStationIndex & 0xff));
	            				map.put(Flags.STR_RADIO_STATION_FREQUENCY, (info.mStationFrequency & 0xffff));
	            				mRadioStationInfoList.add(map);
	    	        		}
	    	        	}
	        		}
	        	}
	    	}
	    	
	    	if(info.mStatus != -1){
	    		byte curstatus = info.mStatus;
	    		if(curstatus != -1)
	    			mDevicePlayStatus = curstatus;
	    		// Status 0 is read as a mode change in progress, and any other status clears the
	    		// flag.
	    		mIsDeviceChangingMode = (mDevicePlayStatus == 0);
	    	}
	    	
	    	if(info.mVolume != -1)
	    		mDevicePlayVolume = info.mVolume;
	    	if(info.mVolumeMax != -1)
	    		mDeviceMaxVolume = info.mVolumeMax;
	    	
	    	// A complete station list from the device replaces the list built during searching and
	    	// is sent as MESSAGE_RADIO_STATION.
	    	if(info.mStationList != null){
	    		mRadioStationInfoList = info.mStationList;
	    		if(mMsgHandler != null)
	    			mMsgHandler.obtainMessage(Flags.MESSAGE_RADIO_STATION,mRadioStationInfoList).sendToTarget();
	    	}
	    	
	    	// Listener and UI hear about mode and status only when the frame reported a mode. Both
	    	// bytes are masked, so -1 arrives in arg1 as 255.
	    	if(info.mMode != -1 && mOnSocketEventListener != null){
	    		mOnSocketEventListener.onPlayModeStatusChanged(mDevicePlayMode, mDevicePlayStatus);
	    	}if(info.mMode != -1 && mMsgHandler != null){ //更新播放状态显示出来
	    		Message msg = mMsgHandler.obtainMessage(Flags.MESSAGE_DEVICE_MODE_STATUS_UPDATE);  
	    		msg.arg1 = (mDevicePlayMode & 0xff); //字节值转为整型值，避免负数转化对后面的数据有影响
	    		msg.arg2 = (mDevicePlayStatus & 0xff);
	    		mMsgHandler.sendMessage(msg); 
	    	}
	    	// The RTC info is stored only when a handler is set; without one, getRtcInfo keeps
	    	// returning the previous value.
	    	if(info.mRtcInfo != null && mMsgHandler != null){
	    		mRtcInfo = info.mRtcInfo;
	    		Message msg = mMsgHandler.obtainMessage(Flags.MESSAGE_DEVICE_RTC_INFO_UPDATE);
	    		msg.obj = info.mRtcInfo;
	    		mMsgHandler.sendMessage(msg);
	    	}
	    }
	    
	}
	
	//处理读取数据目录
	private synchronized boolean onReadDirDataRecieved(byte [] buf){
		boolean frame_currect = false;
		short curflag = mBTCFrameAdapter.getReceivePackageFlag(buf);
		short crc = mBTCFrameAdapter.getReceivePackageCRC(buf);
		if(mCurrentPathItem != null){
			if(mLastPackageFlagForReadDir == -1){ //第一次收到目录数据
				if(curflag == 1 || curflag == -1){ //（如果只有一包数据的话，curflag就是0xffff）
					frame_currect = mBTCFrameAdapter.isReceiveBufCurrect(mCurrentPathItem.mRawDataBuf,buf);
					mCurrentPathItem.mSubItemsCrc = crc;
				}
			}else{
				if(curflag == mLastPackageFlagForReadDir+1 || curflag == -1){ //最后一包的标志是 0xffff
					frame_currect = true; //是连续的
				}
			}
		}
		if(frame_currect){
			List<FilePathItem> list = null;
			try {
				list = mBTCFrameAdapter.getFilePathItemListFromBuf(buf);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if(list != null){
				if(mLastPackageFlagForReadDir == -1 && (curflag == 1 || curflag == -1)){ //第一次收包的时候
					// The first packet of a listing has one extra leading entry that is not a
					// child item.
					list.remove(0); //会多一条记录，需要移除掉
				}
				for(int i = 0;i < list.size(); i++){
					// Parsed items do not carry their folder, so each is tied to the pending
					// folder's id before it is stored.
					list.get(i).mParentId = mCurrentPathItem.mId;
				}
				
    			mAppDataAdapter.addReceivedFilePathItemList(mCurrentPathItem.mId,list);//存起来
			}
			// Intermediate packets only report progress; the stored items are applied once the
			// last packet arrives.
			if(curflag != -1){
				if(mMsgHandler != null){
	            	Message msg = mMsgHandler.obtainMessage(Flags.MESSAGE_DATA_RECEIVING);  
	            	mMsgHandler.sendMessage(msg); 
				}
			}else{ //读取完成了
				// The last packet commits the collected items, ends directory receiving and
				// reports MESSAGE_UPDATE_FILELIST. mCurrentPathItem is cleared only when a handler
				// is set.
				mAppDataAdapter.updateReceivedData(mCurrentPathItem.mId);//更新目录项
	   			mIsReceivingDirData = false;
				if(mMsgHandler != null){
                	Message msg = mMsgHandler.obtainMessage(Flags.MESSAGE_UPDATE_FILELIST);  
                	msg.arg1 = (frame_currect?1:-1);
                	msg.arg2 = mCurrentPathItem.mId;
                	msg.obj = mCurrentPathItem.mShowName; //需要强转成路径名
                	mMsgHandler.sendMessage(msg); 
                	mCurrentPathItem = null;
				}
			}
			// Storing -1 after the last packet makes the next listing's first packet pass the
			// first-packet check again.
			mLastPackageFlagForReadDir = curflag;
			// Each accepted packet is acknowledged with its own flag in the tag position and
			// status 0.
			byte [] swbuf = mBTCFrameAdapter.getReadDirCSWFrame(curflag,(byte)0);
			socketWrite(swbuf);
		}
		return frame_currect;
	}
	//收集ID3信息
	private synchronized boolean onId3InfoRecieved(byte [] buf){
		boolean frame_currect = false;
		short curflag = mBTCFrameAdapter.getReceivePackageFlag(buf);
		if((mLastPackageFlagForId3 == -1 && (curflag == 1 || curflag == -1)) 
				|| (mLastPackageFlagForId3 != -1 && (curflag == mLastPackageFlagForId3+1 || curflag == -1))){
			frame_currect = true; //是连续的
		}
		if(frame_currect){ //好的数据，才需要存起来
			//保存起来，等待接收完成
			mAppDataAdapter.addId3InfoReceiveBuf(mFileNameForId3, mFileIdForId3, buf);
			// The last packet ends the transfer, turns the collected buffers into ID3 info and
			// sends it with MESSAGE_UPDATE_PLAYING_FILE_INFO.
			if(curflag == -1){
				mIsReceivingIDv3 = false;
				mAppDataAdapter.updateId3InfoBufList(mFileNameForId3, mFileIdForId3);
				mCurrentID3v2Info = mAppDataAdapter.getID3v2Info(mFileNameForId3, mFileIdForId3);
				if(mMsgHandler != null){
					Message msg = mMsgHandler.obtainMessage(Flags.MESSAGE_UPDATE_PLAYING_FILE_INFO);  
			    	msg.obj = mCurrentID3v2Info;
			    	mMsgHandler.sendMessage(msg); 
				}
			}
			mLastPackageFlagForId3 = curflag;
		}
		return frame_currect;
	}
}
