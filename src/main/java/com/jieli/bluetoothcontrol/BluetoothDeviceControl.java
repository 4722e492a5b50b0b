/*
 * Keeps a list of remote Bluetooth devices, each a map of name, address, connection status and
 * socket status, and tracks which device holds the audio link and which holds the data socket. The
 * list is fed from system broadcasts (device found, ACL connect and disconnect, bond changes) and
 * from the A2DP and headset profile proxies, which replay devices that are already connected
 * through the same broadcast handler. Socket state comes from BluetoothClient callbacks on this
 * object. Callers construct it, call init to enable the adapter, start discovery and register the
 * receiver, then use rescan, the getters and the connect calls, and finish with release.
 */
package com.jieli.bluetoothcontrol;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class BluetoothDeviceControl implements BluetoothClient.BluetoothEventListener {
    private static final String TAG = "BluetoothDeviceControl";
    private Context mContext = null;
    private Handler mMsgHandler = null;

    /**
     * Guards the receiver so it is registered and unregistered at most once, since
     * Context.unregisterReceiver throws for a receiver that is not registered.
     */
    private boolean mIsReceiverRegisted = false;

    private BluetoothClient mBluetoothClient = null;
    private BlueToothA2DP mBlueToothA2DP = null;
    private BluetoothDevice mBluetoothDevice = null;
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Records whether the adapter was already on when initBluetoothDevice ran; release turns the
     * adapter off only when this is false, so a user's own Bluetooth setting is left as it was.
     */
    private boolean mIsEnableBeforeCreate = false;

    /**
     * Recomputed from the profile proxies by updateAudioDeviceStatus, so it reflects the last A2DP
     * or headset device reported as connected.
     */
    private BluetoothDevice mAudioConnectedDevice = null;
    /**
     * Set by onSocketConnected and cleared by onSocketDisconnected, which also runs when the
     * adapter turns off.
     */
    private BluetoothDevice mSocketConnectedDevice = null;
    private BluetoothA2dp mBluetoothA2dp;
    private BluetoothHeadset mBluetoothHeadset;

    /**
     * Cleared when reopenLocalDevice starts and set only by its worker thread once the adapter
     * reaches STATE_ON.
     */
    private boolean mIsLocalDeviceReady = false;

    /**
     * Null until the first device is added; rescan resets it to null so entries from earlier scans
     * are dropped.
     */
    private List<Map<String, String>> mDeviceInfoList;

    /**
     * Every broadcast matching the filter in registerBroadcoastReceiver goes through
     * onBluetoothBroacastingReceived.
     */
    private BroadcastReceiver mBtReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBluetoothBroacastingReceived(context, intent);
        }
    };

    /**
     * getProfileProxy answers asynchronously here; each device a proxy already reports as
     * connected is wrapped in a synthetic ACTION_ACL_CONNECTED intent, so it enters the list as
     * connected by the same path as a live broadcast.
     */
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {

            if(profile == BluetoothProfile.A2DP) {
                mBluetoothA2dp = (BluetoothA2dp) proxy;
                List<BluetoothDevice> devices =
                        mBluetoothA2dp.getConnectedDevices();

                for (BluetoothDevice dev : devices) {
                    mBluetoothDevice = dev;
                    mAudioConnectedDevice = dev;
                    Intent intent = new Intent();
                    intent.setAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, dev);
                    onBluetoothBroacastingReceived(mContext, intent);

                }
            }

            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = (BluetoothHeadset) proxy;
                List<BluetoothDevice> devices =
                        mBluetoothHeadset.getConnectedDevices();

                for (BluetoothDevice dev : devices) {
                    mBluetoothDevice = dev;
                    mAudioConnectedDevice = dev;

                    Intent intent = new Intent();
                    intent.setAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, dev);
                    onBluetoothBroacastingReceived(mContext, intent);

                }
            }
        }

        // Any profile other than HEADSET clears the A2DP proxy.
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = null;
            } else
                mBluetoothA2dp = null;
        }
    };

    /**
     * Registers itself as the client's listener so socket connect and disconnect callbacks update
     * mSocketConnectedDevice.
     */
    protected BluetoothDeviceControl(Context ctx) {
        mContext = ctx;
        mBluetoothClient = new BluetoothClient(ctx);
        mBlueToothA2DP = new BlueToothA2DP();
        mBluetoothClient.setBluetoothEventListener(this);
    }

    /**
     * Returns false only when the device has no Bluetooth adapter. When the adapter is off,
     * enable() runs asynchronously and the profile proxies are not requested here, so
     * already-connected audio devices are picked up by a later rescan.
     */
    protected boolean initBluetoothDevice() {
        boolean result = false;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            return false;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            mIsEnableBeforeCreate = false;
            mBluetoothAdapter.enable();
        } else {
            mIsEnableBeforeCreate = true;
            initConnectedDeviceFound();
        }

        // A running discovery is cancelled first so startDiscovery begins a fresh scan.
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        mBluetoothAdapter.startDiscovery();
        result = true;
        return result;
    }

    protected void setMsgHandler(Handler handler) {
        mMsgHandler = handler;
    }

    protected boolean init() {
        boolean result = true;

        // The receiver is registered only after the adapter was found, so a device without
        // Bluetooth never registers it.
        if(!initBluetoothDevice()) {
            result = false;
        }
        else {
            registerBroadcoastReceiver();
        }
        return result;
    }

    /**
     * Synchronized so concurrent rescans don't interleave list resets. Returns false only before
     * init has found an adapter; otherwise it rebuilds the list and restarts discovery, with
     * results arriving later as broadcasts.
     */
    public synchronized boolean rescan() {
        boolean result;

        if(mBluetoothAdapter == null) {
            result = false;
        }
        else{

            // Dropping the list forgets devices that are no longer in range; the audio-connected
            // device is put back straight away so it stays visible while discovery refills the
            // rest.
            mDeviceInfoList = null;

            if(mAudioConnectedDevice!=null) {
                addDeviceToList(mAudioConnectedDevice.getName(),mAudioConnectedDevice.getAddress(),Flags.STR_DEVICE_STATUS_CONNECTED);
            }

            if(!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }
            else {
                // With the adapter already on, this either requests the profile proxies or
                // refreshes audio status from them.
                initConnectedDeviceFound();
            }

            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
                // busy-wait until the running discovery has stopped
                while (mBluetoothAdapter.isDiscovering());
            }
            mBluetoothAdapter.startDiscovery();
            result = true;
        }

        return result;
    }

    public boolean isLocalDeviceReady() {
        return mIsLocalDeviceReady;
    }

    /**
     * Returns true as soon as the worker thread starts, not when the adapter is back on; callers
     * poll isLocalDeviceReady. Returns false when init has not found an adapter.
     */
    public boolean reopenLocalDevice() {
        boolean result = false;

        mIsLocalDeviceReady = false;
        if(mBluetoothAdapter!=null) {
            Thread thread = new Thread() {
                public void run() {

                    if(mBluetoothAdapter.isEnabled()) {

                        mBluetoothAdapter.disable();

                        while(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF);
                    }


                    mBluetoothAdapter.enable();

                    // Example: if the adapter reports STATE_ON 1.2 seconds after enable(), the
                    // flag becomes true; if it is still not on after 3000 ms, the thread returns
                    // and the flag stays false.
                    long click = System.currentTimeMillis();
                    while(mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON ) {
                        if( (System.currentTimeMillis()-click) > 3000)
                            return;
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    mIsLocalDeviceReady = true;
                }
            };
            thread.start();
            result = true;
        }

        return result;
    }

    /**
     * Refreshes audio status before socket status; updateAudioDeviceStatus creates the list when
     * it is null, so the result is never null. The returned list is the live one, so later
     * broadcasts change what the caller holds.
     */
    public List<Map<String, String>> getDeviceInfoList() {
        updateAudioDeviceStatus();
        updateSocketDeviceStatus();
        return mDeviceInfoList;
    }

    public BluetoothDevice getAudioConnectedDevice() {
        updateAudioDeviceStatus();
        return mAudioConnectedDevice;
    }

    public BluetoothDevice getSocketConnectedDevice() {
        updateSocketDeviceStatus();
        return mSocketConnectedDevice;
    }


    /**
     * An entry matches only when both name and address match; a match has its status overwritten,
     * otherwise a new map is appended. Example: a device found as unbonded and then ACL-connected
     * keeps one entry whose status moves from unbonded to connected.
     */
    private void addDeviceToList(String name,String address,String status) {
        Map<String,String> map;
        boolean found = false;

        if(mDeviceInfoList == null) {
            mDeviceInfoList = new ArrayList<Map<String, String>>();
        }
        else{

            for(int i=0;i<mDeviceInfoList.size();i++) {
                map = mDeviceInfoList.get(i);
                String str_value;
                str_value = map.get(Flags.STR_DEVICE_NAME);
                if( Utils.isStringEquals(str_value, name) ) {

                    str_value = map.get(Flags.STR_DEVICE_ADDRESS);

                    if( Utils.isStringEquals(str_value, address) ) {
                        map.put(Flags.STR_DEVICE_STATUS, status);
                        mDeviceInfoList.set(i, map);
                        found = true;
                        break;
                    }
                }
            }

        }

        if(found == false) {
            map = new HashMap<String, String>();
            map.put(Flags.STR_DEVICE_NAME, name );
            map.put(Flags.STR_DEVICE_ADDRESS, address);
            map.put(Flags.STR_DEVICE_STATUS, status);
            mDeviceInfoList.add(map);
        }
    }

    /**
     * Marks the entry whose name and address match the socket device as socket-connected and every
     * other entry as disconnected; with no socket device, every entry is marked disconnected.
     */
    private void updateSocketDeviceStatus() {
        Map<String,String> map;

        String socket_name = mSocketConnectedDevice == null ? null :mSocketConnectedDevice.getName();
        String socket_address = mSocketConnectedDevice == null ? null : mSocketConnectedDevice.getAddress();

        if(mDeviceInfoList !=null && mDeviceInfoList.size()>=0) {

            for(int i=0;i<mDeviceInfoList.size();i++) {
                map = mDeviceInfoList.get(i);

                if(mSocketConnectedDevice != null) {

                    String str_value;
                    str_value = map.get(Flags.STR_DEVICE_NAME);
                    if( Utils.isStringEquals(str_value, socket_name) ) {

                        str_value = map.get(Flags.STR_DEVICE_ADDRESS);

                        if( Utils.isStringEquals(str_value, socket_address) ) {
                            map.put(Flags.STR_DEVICE_SOCKET_STATUS, Flags.STR_DEVICE_SOCKET_STATUS_CONNECTED);

                            continue;

                        }
                    }
                }

                // Reached by every entry that did not match the socket device, because the match
                // path skips it with continue.
                map.put(Flags.STR_DEVICE_SOCKET_STATUS, Flags.STR_DEVICE_SOCKET_STATUS_DISCONNECTED);
            }
        }


    }

    /**
     * Recomputes the audio device from both proxies; the headset list is read after the A2DP list,
     * so when both report a device, the last headset device wins.
     */
    private void updateAudioDeviceStatus() {
        mAudioConnectedDevice = null;

        if(mBluetoothA2dp!=null) {
            List<BluetoothDevice> devices =
                    mBluetoothA2dp.getConnectedDevices();

            for(BluetoothDevice dev:devices) {
                if(mBluetoothA2dp.getConnectionState(dev) == BluetoothA2dp.STATE_CONNECTED) {
                    mAudioConnectedDevice = dev;
                }
            }
        }
        if(mBluetoothHeadset!=null) {
            List<BluetoothDevice> devices =
                    mBluetoothHeadset.getConnectedDevices();

            for(BluetoothDevice dev:devices) {
                if(mBluetoothHeadset.getConnectionState(dev) == BluetoothHeadset.STATE_CONNECTED) {
                    mAudioConnectedDevice = dev;
                }
            }
        }

        String audio_name = mAudioConnectedDevice == null ? null :mAudioConnectedDevice.getName();
        String audio_address = mAudioConnectedDevice == null ? null : mAudioConnectedDevice.getAddress();

        if(mDeviceInfoList == null) {
            mDeviceInfoList = new ArrayList<Map<String,String>>();
        }
        boolean found = false;
        Map<String,String> map;

        // The matching entry becomes connected and is skipped by continue; every other entry is
        // rewritten, so a device that was connected falls back to bonded.
        for(int i=0;i<mDeviceInfoList.size();i++) {
            map = mDeviceInfoList.get(i);
            if(mAudioConnectedDevice!=null) {

                String str_value;
                str_value = map.get(Flags.STR_DEVICE_NAME);
                if( Utils.isStringEquals(str_value, audio_name) ) {

                    str_value = map.get(Flags.STR_DEVICE_ADDRESS);

                    if( Utils.isStringEquals(str_value, audio_address) ) {
                        map.put(Flags.STR_DEVICE_STATUS, Flags.STR_DEVICE_STATUS_CONNECTED);

                        found = true;
                        continue;

                    }
                }

            }

            // Example: an entry with status connected that is no longer the audio device becomes
            // bonded, while an unbonded entry stays unbonded.
            if(!map.get(Flags.STR_DEVICE_STATUS).equals(Flags.STR_DEVICE_STATUS_UNBONDED))
                map.put(Flags.STR_DEVICE_STATUS, Flags.STR_DEVICE_STATUS_BONDED);
            else
                map.put(Flags.STR_DEVICE_STATUS, Flags.STR_DEVICE_STATUS_UNBONDED);

        }

        // Appends the audio device as connected when no entry matched, which happens after rescan
        // cleared the list or when the name changed.
        if(found == false&& mAudioConnectedDevice != null) {
            map = new HashMap<String, String>();
            map.put(Flags.STR_DEVICE_NAME, audio_name );
            map.put(Flags.STR_DEVICE_ADDRESS, audio_address);
            map.put(Flags.STR_DEVICE_STATUS, Flags.STR_DEVICE_STATUS_CONNECTED);
            mDeviceInfoList.add(map);
        }
    }

    protected void onBluetoothBroacastingReceived(Context context, Intent intent) {
        String action = intent.getAction();
        BluetoothDevice device = intent
                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        // An adapter going off or turning off clears the socket device, since the socket cannot
        // outlive the adapter.
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            int newstate = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            if(newstate == BluetoothAdapter.STATE_OFF||newstate == BluetoothAdapter.STATE_TURNING_OFF) {
                onSocketDisconnected();
            }
        }
        // ACL connected marks the device connected; found, disconnect and bond-change events store
        // the bond state read from the device at that moment, so a disconnect downgrades a
        // connected entry to bonded or unbonded.
        if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {

            addDeviceToList(device.getName(),device.getAddress(),Flags.STR_DEVICE_STATUS_CONNECTED);
        } else if (action.equals(BluetoothDevice.ACTION_FOUND)
                || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)
                || action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {

            if(device.getBondState() == BluetoothDevice.BOND_BONDED) {
                addDeviceToList(device.getName(),device.getAddress(),Flags.STR_DEVICE_STATUS_BONDED);
            }
            else{
                addDeviceToList(device.getName(),device.getAddress(),Flags.STR_DEVICE_STATUS_UNBONDED);
            }
        }
    }

    /**
     * The filter lists the actions handled in onBluetoothBroacastingReceived plus
     * discovery-finished; the flag makes repeated calls harmless.
     */
    protected void registerBroadcoastReceiver() {

        if (!mIsReceiverRegisted) {
            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

            mContext.registerReceiver(mBtReceiver, intentFilter);

            mIsReceiverRegisted = true;
        }
    }

    public void unregisterBroadcoastReceiver() {
        if (mIsReceiverRegisted) {
            mContext.unregisterReceiver(mBtReceiver);
            mIsReceiverRegisted = false;
        }
    }

    public boolean isConnected() {



        return mSocketConnectedDevice != null;
    }


    /**
     * Matches on address alone, unlike addDeviceToList, which needs both name and address; a null
     * address or an empty list gives false.
     */
    public boolean isDeviceExist(String address) {
        if(address==null||mDeviceInfoList==null)
            return false;

        for(int i=0;i<mDeviceInfoList.size();i++) {
            String str_value;
            str_value = mDeviceInfoList.get(i).get(Flags.STR_DEVICE_ADDRESS);

            if( Utils.isStringEquals(str_value, address) ) {
                return true;
            }
        }
        return false;
    }


    /**
     * Asks the adapter for its current bonded set instead of trusting the status string in the
     * list; needs init to have set mBluetoothAdapter.
     */
    public boolean isDeviceBonded(String address) {
        Set<BluetoothDevice> bonded_device = mBluetoothAdapter
                .getBondedDevices();

        for (BluetoothDevice bt : bonded_device) {
            String bonded_addr = bt.getAddress();

            if (address.equals(bonded_addr))
                return true;
        }

        return false;
    }

    /**
     * On the first call both proxies are requested and their results arrive later through
     * mProfileListener; once either proxy exists, audio status is refreshed at once.
     */
    private boolean initConnectedDeviceFound() {

        if(mBluetoothHeadset == null && mBluetoothA2dp == null) {
            mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.A2DP);
            mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);
        }
        else {
            updateAudioDeviceStatus();
        }

        return true;
    }

    /**
     * Unregisters the receiver first so no broadcast can touch the list while the proxies and the
     * client are being released.
     */
    protected void release() {


        if(mIsReceiverRegisted)
            unregisterBroadcoastReceiver();

        if(mBluetoothHeadset!=null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
            mBluetoothHeadset = null;
        }

        if(mBluetoothA2dp!=null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
            mBluetoothA2dp = null;
        }


        if(mBluetoothClient!=null) {
            mBluetoothClient.release();
        }

        // Leaves the adapter on if it was on before initBluetoothDevice, and turns it off only if
        // this object turned it on.
        if(!mIsEnableBeforeCreate) {
            if(mBluetoothAdapter!=null) {
                mBluetoothAdapter.disable();
            }
        }
    }

    public void cancelSocketConnecting() {
        if(mBluetoothClient!=null) {
            mBluetoothClient.release();
        }
    }

    /**
     * Returns true whenever the address is in the list; whether the A2DP link comes up is seen
     * later through the profile proxies and ACL broadcasts.
     */
    public boolean connectA2dp(String address)
    {
        boolean result;

        if (!isDeviceExist(address)) {
            result = false;

        } else {
            if (isDeviceBonded(address)) {
                mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
                if(mBluetoothDevice!=null)
                    BlueToothA2DP.connectUsingBluetoothA2dp(mContext,mBluetoothDevice);
            } else {
                mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
                if(mBluetoothDevice!=null) {
                    BlueToothA2DP.connectUsingBluetoothA2dp(mContext, mBluetoothDevice);
                }
            }
            result = true;
        }

        return result;
    }

    /**
     * Discovery is cancelled first because a running scan slows down connection setup. The result
     * only says whether the request was issued; a successful socket connection is reported later
     * through onSocketConnected.
     */
    public boolean tryToConnectBluetoothSocket(String address) {
        boolean result;

        mBluetoothAdapter.cancelDiscovery();

        if(mAudioConnectedDevice != null) {
            if (!address.equals(mAudioConnectedDevice.getAddress())) {
            }
        }

        if (!isDeviceExist(address)) {
            result = false;

        } else {
            if (isDeviceBonded(address)) {
                mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
                if(mBluetoothDevice!=null)
                    mBluetoothClient.tryToConnectSocket(mBluetoothDevice);
            } else {
                mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
                if(mBluetoothDevice!=null) {
                    mBluetoothClient.tryToConnectSocket(mBluetoothDevice);
                }
            }
            result = true;
        }
        return result;
    }


    public void releaseSocket() {
        mBluetoothClient.release();
    }

    public boolean diconnectDevice(String address) {
        boolean result = false;

        if (mSocketConnectedDevice != null) {
            if (address != null) {
                if (!mSocketConnectedDevice.getAddress().equals(address)) {

                    mBluetoothClient.release();

                    result = true;
                }
            }


        }

        return result;
    }

    /**
     * The socket device takes precedence over the audio device; with neither connected it returns
     * null.
     */
    public String getConnectedDeviceAddress () {
        String result;

        if (mSocketConnectedDevice != null) {
            result = mSocketConnectedDevice.getAddress();
        } else if (mAudioConnectedDevice != null) {
            result = mAudioConnectedDevice.getAddress();
        } else {
            result = null;
        }

        return result;
    }

    public boolean isSocketConnected() {
        return mSocketConnectedDevice != null;
    }

    /**
     * Sending and receiving go through BluetoothClient; the boolean is whatever the client
     * reports.
     */
    public boolean socketWrite(byte[] buf) {
        return mBluetoothClient.sendData(buf);
    }

    public boolean socketRead(byte[] buf) {
        return mBluetoothClient.receiveData(buf);
    }

    @Override
    public void onDataReceived(byte[] buf) {

    }

    @Override
    public void onDataSended(boolean flag) {

    }

    /**
     * Called by BluetoothClient once a socket connects; isConnected, isSocketConnected and
     * getConnectedDeviceAddress read this field.
     */
    @Override
    public void onSocketConnected(BluetoothDevice device) {
        mSocketConnectedDevice = device;
    }

    @Override
    public void onSocketDisconnected() {

        if (mSocketConnectedDevice != null) {
            mSocketConnectedDevice = null;
        }
    }
}
