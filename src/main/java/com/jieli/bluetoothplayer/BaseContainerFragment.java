package com.jieli.bluetoothplayer;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.view.KeyEvent;

import com.jieli.bluetoothcontrol.BluetoothControl;

/**
 * Base of every mode screen. It hands the screens the application's BluetoothControl, shows a
 * child screen in the FrameLayout of base_container_framelayout, and takes the control's messages
 * and the keys that the main screen passes on.
 */
public class BaseContainerFragment extends Fragment {

	/**
	 * Null until onAttach, so it cannot be used from a constructor.
	 */
	protected BluetoothControl mBluetoothControl;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Set here, before onCreate, since some screens use the control from onCreate on.
		mBluetoothControl = ((MyApplication) activity.getApplication()).getBluetoothControl();
	}

	/**
	 * Child screens go into the child fragment manager, so they live and go with this screen.
	 * commit() throws if it is called after the activity has saved its state.
	 */
	public void replaceFragment(Fragment fragment, boolean addToBackStack) {
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.replace(R.id.container_framelayout, fragment);
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}

	/**
	 * Called by the main screen with each control message (an android.os.Message).
	 */
	public void updatePlayingInfo(Object obj) {
	}

	/**
	 * Asked first by the main screen; false means the key is not consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
