/*
 * Container fragment that inflates an empty frame layout and, once its activity is created,
 * creates a new SubBluetoothFragment, records it in MyApplication as the current fragment, and
 * puts it in the frame with replaceFragment(…, false).
 */
package com.jieli.midFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jieli.bluetoothplayer.BaseContainerFragment;
import com.jieli.bluetoothplayer.MyApplication;
import com.jieli.bluetoothplayer.R;
import com.jieli.subFragments.SubBluetoothFragment;

/**
 * Bluetooth fragment.
 * 
 */
public class BluetoothFragment extends BaseContainerFragment
{
	private boolean IsViewInited;
    private static final String TAG = "BluetoothFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.base_container_framelayout, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The flag is set but not checked afterwards, so initView runs on every onActivityCreated
		// and places a new child each time.
		if (!IsViewInited) {
			IsViewInited = true;
		}
		initView();
	}

	private void initView() {
		BaseContainerFragment mActivityFragment = new SubBluetoothFragment();
		/* Pay attention of here and the front of the class definition. */
		MyApplication mApplication = (MyApplication)((MyApplication)getActivity().getApplication());
		// Recorded in the application before it is placed, so the application already points at it
		// when the replace happens.
		mApplication.setCurrentActivityFragment(mActivityFragment);
        replaceFragment(mActivityFragment, false);
	}

}
