/*
 * Starts and stops an A2DP connection to a device through one of two paths, picked by whether the
 * system service registry returns a binder named bluetooth_a2dp. With a binder, the binder is
 * wrapped as an IBluetoothA2dp and connect and disconnect are called on it with the caller's
 * attribution source. Without one, a profile proxy is requested from the default adapter, and its
 * connect and disconnect methods are called by reflection. All state is static, so the two methods
 * share it across callers. Disconnecting only works after a connect has filled in the path it
 * uses.
 */
package com.jieli.bluetoothcontrol;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.IBluetoothA2dp;
import android.content.AttributionSource;
import android.content.Context;
import android.os.IBinder;

import java.lang.reflect.Method;

class BlueToothA2DP {
	private static final String TAG = "BlueToothA2DP";
	private static IBinder a2dpBinder = null;
	private static IBluetoothA2dp ia2dp = null;
	private static BluetoothA2dp a2dp = null;
	private static AttributionSource attributionSource = null;

	/**
	 * Holds the result that connectUsingBluetoothA2dp returns.
	 */
	static boolean res = false;

	@SuppressLint("NewApi")
    public static boolean connectUsingBluetoothA2dp(Context context , final BluetoothDevice deviceToConnect) {
		try {
			Class<?> serviceManager_cls, iBluetoothA2dp_cls;
			Method getService_m, asInterface_m;
			serviceManager_cls = Class.forName("android.os.ServiceManager");
			getService_m = serviceManager_cls.getDeclaredMethod("getService",  String.class);
			// The static a2dpBinder decides which path disconnectUsingBluetoothA2dp takes later, so
			// it is overwritten on every connect.
			a2dpBinder = (IBinder) getService_m.invoke(serviceManager_cls.newInstance(), "bluetooth_a2dp");
			if (a2dpBinder == null) {
				// The proxy arrives later in a callback, so the method returns true once the
				// request is made, before connect has been tried. A failure inside the callback
				// only sets res after that return has happened.
				BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, new BluetoothProfile.ServiceListener() {

					@Override
					public void onServiceDisconnected(int profile) {
						setRes(false);
					}

					@Override
					public void onServiceConnected(int profile, BluetoothProfile proxy) {
						// Kept in the static a2dp so disconnectUsingBluetoothA2dp can reach the
						// same proxy when a2dpBinder is null; the proxy it replaces is closed.
						if (a2dp != null && a2dp != proxy)
							BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, a2dp);
						a2dp = (BluetoothA2dp) proxy;			
		                Method connect;
		                try {
		                    connect = a2dp.getClass().getMethod("connect", BluetoothDevice.class);
		                    connect.invoke(a2dp, deviceToConnect);
		                } catch (Exception e) {
		                    e.printStackTrace();
		                    setRes(false);
		                }
					}
				}, BluetoothProfile.A2DP);
			} else {
				iBluetoothA2dp_cls = Class.forName("android.bluetooth.IBluetoothA2dp");
				Class<?>[] stubClasses = iBluetoothA2dp_cls.getDeclaredClasses();
				// The first declared nested class of IBluetoothA2dp is taken as the stub whose
				// asInterface turns the raw binder into the interface.
				Class<?> stubClass = stubClasses[0];
				asInterface_m = stubClass.getDeclaredMethod("asInterface",IBinder.class);
				asInterface_m.setAccessible(true);
				ia2dp = (IBluetoothA2dp) asInterface_m.invoke(null, a2dpBinder);
				// Stored so that disconnectUsingBluetoothA2dp passes the same attribution source
				// as the connect call did.
				attributionSource = context.getAttributionSource();
				ia2dp.connect(deviceToConnect, attributionSource);
			}
		} catch (Exception e) {
			e.printStackTrace();
			setRes(false);
			return getRes();
		}
		// True means the connect request was issued without throwing, not that the device is
		// connected.
		setRes(true);
		return getRes();
	}

	private static void setRes(boolean res1) {
		res = res1;
	}

	private static boolean getRes() {
		return res;
	}
	
	public static boolean disconnectUsingBluetoothA2dp(BluetoothDevice deviceToDisconnect) {
		// The branch follows the path the last connect took. It returns false if that path has no
		// proxy or interface yet, or if the call throws.
		if (a2dpBinder == null) {
			if (a2dp == null) {
				return false;
			} else {
				Method disconnect;
	            try {
	                disconnect = a2dp.getClass().getMethod("disconnect", BluetoothDevice.class);
	                disconnect.invoke(a2dp, deviceToDisconnect);
	            } catch (Exception e) {
	                e.printStackTrace();
	                return false;
	            }
			}
		} else {
			if (ia2dp == null) 
				return false;
			try {
				ia2dp.disconnect(deviceToDisconnect, attributionSource);
			} catch(Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
}
