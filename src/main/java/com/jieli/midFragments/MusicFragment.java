/*
 * Container fragment that inflates an empty frame layout and, once its activity is created,
 * creates a new SubMusicFragment, stores it in MyApplication as the current fragment, and shows it
 * with replaceFragment(…, false).
 */
package com.jieli.midFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jieli.bluetoothplayer.BaseContainerFragment;
import com.jieli.bluetoothplayer.MyApplication;
import com.jieli.bluetoothplayer.R;
import com.jieli.subFragments.SubMusicFragment;

/**
 * Music file list fragment.
 * 
 */
public class MusicFragment extends BaseContainerFragment
{
	private boolean IsViewInited;
	@SuppressWarnings("unused")
	private Button btn_explorer;
    private static final String TAG = "MusicFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.base_container_framelayout, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Setting the flag does not gate anything; initView still runs on every onActivityCreated
		// and places a fresh SubMusicFragment.
		if (!IsViewInited) {
			IsViewInited = true;
		}
		initView();
	}

	private void initView() {
		BaseContainerFragment mActivityFragment = new SubMusicFragment();
		/* Pay attention of here and the front of the class definition. */
		MyApplication mApplication = (MyApplication)((MyApplication)getActivity().getApplication());
		// The application's current-fragment reference is updated before the replace, so both
		// point at the same new instance.
		mApplication.setCurrentActivityFragment(mActivityFragment);
		replaceFragment(mActivityFragment, false);
	}
}
