package com.jieli.bluetoothplayer;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.jieli.bluetoothcontrol.BluetoothControl;
import com.jieli.bluetoothcontrol.Flags;

/**
 * Shown after the socket connects. Its creation starts version ID pairing, and the result arrives
 * as message MESSAGE_VERSION_ID_SUCCESS_PAIRED (paired) or MESSAGE_VERSION_ID_FAILED_PAIRED
 * (unpaired) to the handler set on BluetoothControl.
 */
public class PairedVersionIdDialog  extends Dialog {
	
	private String TAG = "PairedVersionIdDialog";
	private BluetoothControl mBluetoothControl;

	public PairedVersionIdDialog(Context context,int theme) {	
		super(context, theme);		
	}
	
	public void setBluetoothControl( BluetoothControl bluetoothControl ){
		mBluetoothControl = bluetoothControl;
	}
	
	
	/**
	 * setBluetoothControl must be called before show(), or this throws NullPointerException.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pair_id_version_dialog);
		
		mBluetoothControl.setEnableIdPair(true);
		mBluetoothControl.tryToSendControlCmd(Flags.CONTROL_DEVICE_AND_APP_VERSION);  	
	}
	
}
