/*
 * Shows the FM radio screen of a Bluetooth-controlled device and turns taps into control commands
 * sent through mBluetoothControl. onActivityCreated wires the views, builds a popup bar of tuning
 * and record buttons, and fills the station list. After that, each updatePlayingInfo call reads
 * the device status, playing frequency and station list back, and updateUI redraws from them.
 * Frequencies are ints in tenths of a MHz, and each station is a map keyed by Flags constants for
 * index, frequency and a selected flag. Play, save and delete share one parameter layout: 0xFF,
 * frequency high byte, frequency low byte, station index.
 */
package com.jieli.subFragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jieli.bluetoothcontrol.Flags;
import com.jieli.bluetoothplayer.BaseContainerFragment;
import com.jieli.bluetoothplayer.FlagsVersion;
import com.jieli.bluetoothplayer.MainTaskActivity;
import com.jieli.bluetoothplayer.MyApplication;
import com.jieli.bluetoothplayer.R;
import com.jieli.subActivity.RadioRecordActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SubRadioFragment extends BaseContainerFragment {
	private static final String TAG = "RadioFragment";
	private View mFragmentContainerView;
	private LinearLayout mRootLayout;
	private LinearLayout mFrequencyLayout;
	private Button more_radio_button;
	private View mRadioPopupView;
	private PopupWindow mPopupRadioWindow;
	private Button btn_rec_record;
	private Button btn_rec_play;

	private Toast mToast;
	private PopupWindow mSelectStationWindow;
	private Button mButtonPopList;

	private TextView mTextViewCurrentChannel;
	private TextView mTextViewOfFrequency;
	private Button mButtonPlayPause;
	private Button mButtonFreqInc;
	private Button mButtonFreqDec;

	private ListView mStationsListView;
	private StationListAdapter mStationListAdapter;
	private ListView ls_stations;
	/**
	 * Playing frequency in tenths of a MHz, as getShownFrequency formats it. It stays 0 until
	 * updateUI reads an in-range value, and keeps the last accepted value after that.
	 */
	private int mCurrentPlayingFrequency;
	private byte mDevicePlayStatus = -1;

	/**
	 * Stations as maps keyed by Flags.STR_RADIO_STATION_INDEX, _FREQUENCY and _SELECTED; it may be
	 * null when the device has reported none.
	 */
	private List<Map<String, Integer>> mStationList;
	private ProgressDialog mProgressDialog;

	private MyApplication mApplication;
	private int height;

	/**
	 * Has no cases of its own, so every message goes straight to the default Handler handling.
	 */
	private Handler mMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View mContainerView = inflater.inflate(R.layout.fm_layout, container,
				false);
		return mContainerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// The view lookups in the init methods go through the activity, so they only work once
		// this fragment's layout is attached. initRadioPupwindow must run before
		// initMiniButtonWindow because the popup wraps mRadioPopupView.
		mApplication = ((MyApplication) getActivity().getApplication());
		// mApplication must be set before these calls, since initUIAndListener and
		// initRadioPupwindow read its feature flags.
		initUIAndListener();
		initRadioPupwindow();
		initMiniButtonWindow();

		initStationList();
		// mCurrentPlayingFrequency is still 0 here, so showStationList only hands the list to the
		// adapter and marks no station.
		showStationList();
		// With this flag on, the station list is shown and the channel label is GONE; otherwise
		// the list is INVISIBLE, so it keeps its layout space, and the label shows instead.
		if (mApplication.getMatchVersionFlag50() == true) {
			ls_stations.setVisibility(View.VISIBLE);
			mTextViewCurrentChannel.setVisibility(View.GONE);
		} else {
			ls_stations.setVisibility(View.INVISIBLE);
			mTextViewCurrentChannel.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}


	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);


	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void updatePlayingInfo(Object obj) {
		// The status is read once and tested against two values; the screen is redrawn in either
		// case.
		byte status = mBluetoothControl.getDevicePlayStatus();
		if (status == FlagsVersion.STAUS_START_AUX_FM_REC) {
			// A record-start status opens the separate record screen on top of this one.
			Intent toFM = new Intent(getActivity(), RadioRecordActivity.class);
			startActivity(toFM);
		}
		if (status == FlagsVersion.STAUS_NO_DEVICE) {
			 showToast(R.string.No_Device_aux_fm);
		}
		updateUI();
		super.updatePlayingInfo(obj);
	}

	private void initUIAndListener() {
		mRootLayout = (LinearLayout) getActivity().findViewById(
				R.id.layout_radio_root);
		mFrequencyLayout = (LinearLayout) getActivity().findViewById(
				R.id.layout_playing_radio_frequency);
		mTextViewOfFrequency = (TextView) getActivity().findViewById(
				R.id.tv_radio_frequency);
		mTextViewCurrentChannel = (TextView) getActivity().findViewById(
				R.id.current_channel);
		mButtonPlayPause = (Button) getActivity().findViewById(
				R.id.btn_playing_playpause);

		// A long press on the frequency text offers to save the playing frequency, or to delete it
		// if it is already a stored station.
		mTextViewOfFrequency.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				checkToSaveOrDeleteStation(mCurrentPlayingFrequency);
				return true;
			}
		});

		Button btn_vol_dec = (Button) getActivity().findViewById(
				R.id.btn_playing_vol_dec);
		Button btn_vol_inc = (Button) getActivity().findViewById(
				R.id.btn_playing_vol_inc);
		// When the app uses a volume seekbar, the step buttons are removed from the layout.
		if (mApplication.getVolumeSeekbar()) {
			btn_vol_dec.setVisibility(View.GONE);
			btn_vol_inc.setVisibility(View.GONE);
		} else {
			btn_vol_dec.setVisibility(View.VISIBLE);
			btn_vol_inc.setVisibility(View.VISIBLE);
		}

		more_radio_button = (Button) getActivity().findViewById(
				R.id.more_radio_button);
		more_radio_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The isShowing check stops a second tap from calling showAtLocation on a window
				// that is already visible. The popup opens at the bottom of fm_layout, shifted 70
				// pixels on x.
				if (mPopupRadioWindow != null
						&& !mPopupRadioWindow.isShowing()) {
					mPopupRadioWindow.showAtLocation((View) getActivity()
							.findViewById(R.id.fm_layout), Gravity.BOTTOM, 70,
							0);
				}
			}
		});
	}

	private void initRadioPupwindow() {
		mRadioPopupView = getActivity().getLayoutInflater().inflate(
				R.layout.z_fm_mini_bar, null);
		mButtonPopList = (Button) mRadioPopupView
				.findViewById(R.id.btn_radio_poplist);
		mButtonFreqInc = (Button) mRadioPopupView
				.findViewById(R.id.btn_radio_frequency_inc);
		mButtonFreqDec = (Button) mRadioPopupView
				.findViewById(R.id.btn_radio_frequency_dec);
		
		btn_rec_record =(Button)mRadioPopupView.findViewById(R.id.btn_record_rec_save);
		btn_rec_play = (Button)mRadioPopupView.findViewById(R.id.btn_rec_play);
		// The record buttons appear only when both the record-mode flag and the version-match flag
		// are set.
		if (mApplication.getSubRecordMode() && mApplication.getMatchVersionFlag()) {
			btn_rec_record.setVisibility(View.VISIBLE);
			btn_rec_play.setVisibility(View.VISIBLE);
		}else
		{
			btn_rec_record.setVisibility(View.GONE);
			btn_rec_play.setVisibility(View.GONE);
		}
		btn_rec_record.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 mBluetoothControl.tryToSendControlCmd(Flags.CONTROL_FLAG_RECORD_START);
				 
			}
		});
		btn_rec_play.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mBluetoothControl.tryToSendControlCmd(Flags.CONTROL_FLAG_RECORD_PLAY);
				// Raises a static flag on SubMusicFragment right after the record-play command is
				// sent.
				SubMusicFragment.updateRecordPlaySongName = true;
				
			}
		});
		
		mButtonPopList.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mBluetoothControl
						.tryToSendControlCmd(Flags.CONTROL_FLAG_FM_START_SEARCH);
			}
		});

		// Returning true consumes the long press, so the search click does not also fire when the
		// finger lifts.
		mButtonPopList.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		mButtonFreqInc.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mBluetoothControl
						.tryToSendControlCmd(Flags.CONTROL_FLAG_FM_NEXT);

			}
		});

		// A short tap steps to the next station, and a long press sends an upward search.
		// Returning true keeps the tap command from following the long press.
		mButtonFreqInc.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				mBluetoothControl
						.tryToSendControlCmd(Flags.CONTROL_FLAG_FM_UP_SEARCH);
				return true;
			}
		});

		mButtonFreqDec.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mBluetoothControl
						.tryToSendControlCmd(Flags.CONTROL_FLAG_FM_PREVIOUS);
			}
		});

		// Same pattern as increment: a tap sends previous, and a long press sends a downward
		// search.
		mButtonFreqDec.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				mBluetoothControl
						.tryToSendControlCmd(Flags.CONTROL_FLAG_FM_DOWN_SEARCH);
				return true;
			}
		});
	}

	private void initMiniButtonWindow() {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		height = display.getHeight();
		// The popup is full width and a quarter of the display height; a 1920-pixel screen gives
		// 480. Passing true makes it focusable, so its content view can receive the key events
		// handled below.
		mPopupRadioWindow = new PopupWindow(mRadioPopupView,
				LinearLayout.LayoutParams.FILL_PARENT, height / 4, true);
		mPopupRadioWindow.setTouchable(true);
		mPopupRadioWindow.setOutsideTouchable(true);
		// A background drawable, even one with a null bitmap, is set so that touches outside the
		// popup can dismiss it.
		mPopupRadioWindow.setBackgroundDrawable(new BitmapDrawable(
				getResources(), (Bitmap) null));
		mPopupRadioWindow.getContentView().setFocusableInTouchMode(true);
		mPopupRadioWindow.getContentView().setFocusable(true);
		mPopupRadioWindow.getContentView().setOnKeyListener(
				new OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean isConsumed = false;
						// Only the first ACTION_DOWN of a MENU press dismisses the popup. Key
						// repeats and the matching ACTION_UP are also consumed and do nothing.
						if (keyCode == KeyEvent.KEYCODE_MENU
								&& event.getRepeatCount() == 0
								&& event.getAction() == KeyEvent.ACTION_DOWN) {

							if (mPopupRadioWindow != null
									&& mPopupRadioWindow.isShowing()) {
								mPopupRadioWindow.dismiss();
							}

							isConsumed = true;
						}
						return isConsumed;
					}
				});
	}

	private void initStationList() {

		// The cast to ArrayList requires the control to return that type. ArrayList.clone is
		// shallow, so the maps inside are still the ones the control returned.
		mStationList = mBluetoothControl.getRadioStationInfoList();
		if (mStationList != null) {
			mStationList = (List<Map<String, Integer>>) ((ArrayList<Map<String, Integer>>) mStationList)
					.clone();
		}

		ls_stations = (ListView) getActivity().findViewById(R.id.ls_stations);

		mStationListAdapter = new StationListAdapter(
				getActivity(),
				mStationList,
				R.layout.listview_item_radio_stations,
				new String[] { Flags.STR_RADIO_STATION_INDEX, Flags.STR_RADIO_STATION_FREQUENCY },
				new int[] { R.id.tv_radio_station_index,
						R.id.tv_radio_station_frequency });

		// The list view may be absent from the layout; then the adapter is built but no listeners
		// are attached.
		if (null != mStationListAdapter && null != ls_stations) {
			ls_stations.setAdapter(mStationListAdapter);


			ls_stations
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// The frequency is read from the adapter's current list rather than
							// mStationList, because refresh may have swapped that list since the
							// adapter was created.
							tryToPlayStation(mStationListAdapter.getList()
									.get(position).get(Flags.STR_RADIO_STATION_FREQUENCY));
							
						}
					});

			ls_stations
					.setOnItemLongClickListener(new OnItemLongClickListener() {

						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {
							checkToDeleteStation(mStationListAdapter.getList()
									.get(position).get(Flags.STR_RADIO_STATION_FREQUENCY));
							// Consumed, so the station does not also start playing.
							return true;
						}
					});


			ls_stations.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false leaves touches to ListView's own scrolling and click
					// handling.
					return false;
				}
			});
		}
	}

	private void showStationList() {
		// An empty or null list skips the refresh entirely, so the adapter keeps whatever list it
		// already had.
		if (mStationList != null && mStationList.size() > 0) {
			// update the radio's selected state
			if (mCurrentPlayingFrequency != 0) {
				if (mStationList != null && mStationList.size() > 0) {
					for (int i = 0; i < mStationList.size(); i++) {
						Map<String, Integer> map = mStationList.get(i);
						// map.get returns an Integer that is unboxed for this comparison; a map
						// without the frequency key would throw here.
						if (mCurrentPlayingFrequency == map
								.get(Flags.STR_RADIO_STATION_FREQUENCY)) {
							map.put(Flags.STR_RADIO_STATION_SELECTED, 1);
						} else {
							map.put(Flags.STR_RADIO_STATION_SELECTED, 0);
						}
					}
				}
			}

			mStationListAdapter.refresh(mStationList);

		}
	}

	private void checkToDeleteStation(int frequency) {

		// The index is looked up before the dialog opens and captured as final, so a list refresh
		// while the dialog is open does not change what gets deleted.
		final int index = this.getStationIndex(frequency);
		final int freq = frequency;

		// The station is highlighted while the dialog is open. No or cancel clear the highlight;
		// Yes leaves it in place.
		setStationSelected(frequency);
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_notify_radio_title)
				.setMessage(
						getResources().getString(R.string.delete_the_radio)
								+ getShownFrequency(frequency) + " ?")
				.setIcon(R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.dialog_notify_btn_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// For frequency 1015 (0x03F7), the bytes are FF 03 F7 followed by
								// the index byte, and the fifth byte stays 0.
								byte[] param = new byte[5];
								param[0] = (byte) 0xFF;
								int param_index = 1;
								param[param_index++] = (byte) (freq >>> 8);
								param[param_index++] = (byte) freq;
								param[param_index++] = (byte) index;
								mBluetoothControl
										.tryToSendControlCmd(
												Flags.CONTROL_FLAG_FM_DEL_FREQUENCY,
												param);
							}
						})
				.setNegativeButton(R.string.dialog_notify_btn_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								setStationSelected(0);
							}
						}).setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						setStationSelected(0); // canceled
					}
				}).create().show();
	}

	private void checkToSaveOrDeleteStation(int frequency) {

		final int index = this.getStationIndex(frequency);
		final int freq = frequency;
		String str_dialog = "";

		// An index of -1 means the frequency is not stored, so the dialog offers to save it; any
		// other index means it offers to delete it.
		if (index == -1) {
			str_dialog = getResources().getString(R.string.save_the_radio)
					+ " "
					+ getShownFrequency(mCurrentPlayingFrequency)
					+ " ?";
		} else {
			str_dialog = getResources().getString(R.string.delete_the_radio)
					+ " ("
					+ getResources().getString(R.string.radio_fq)
					+ " \ufffd\ufffd "
					+ index
					+ "  \ufffd\ufffd"
					+ getShownFrequency(mCurrentPlayingFrequency) + ") ?";
		}

		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(
				index == -1 ? R.string.builder_save_radio
						: R.string.builder_delete_radio)
				.setMessage(str_dialog).setIcon(R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.dialog_notify_btn_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								byte[] param = new byte[5];
								param[0] = (byte) 0xFF;
								int param_index = 1;
								param[param_index++] = (byte) (freq >>> 8);
								param[param_index++] = (byte) freq;

								// A save sends only the frequency bytes, so the fourth byte stays
								// 0. A delete also sends the stored station index.
								if (index == -1) {
									mBluetoothControl
											.tryToSendControlCmd(
													Flags.CONTROL_FLAG_FM_SAVE_FREQUENCY,
													param);
								} else {
									param[param_index++] = (byte) index;
									mBluetoothControl
											.tryToSendControlCmd(
													Flags.CONTROL_FLAG_FM_DEL_FREQUENCY,
													param);
								}

							}
						})
				.setNegativeButton(R.string.dialog_notify_btn_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

					}
				}).create().show();
	}

	private void tryToPlayStation(int frequency) {
		final int index = this.getStationIndex(frequency);
		final int freq = frequency;

		// The row is marked locally before the command is sent, so the list shows the choice
		// before the device reports back.
		this.setStationSelected(freq); // update
		{
			byte[] param = new byte[5];
			param[0] = (byte) 0xFF;
			int param_index = 1;
			param[param_index++] = (byte) (freq >>> 8);
			param[param_index++] = (byte) freq;
			param[param_index++] = (byte) index;
			mBluetoothControl.tryToSendControlCmd(
					Flags.CONTROL_FLAG_FM_SELECT, param);
		}
	}

	private static String getShownFrequency(int freq) {
		// Integer division splits off the last digit: 1015 becomes "101.5 MHz" and 870 becomes
		// "87.0 MHz".
		return (freq / 10 + "." + freq % 10 + " MHz");
	}

	/**
	 * Marks every entry whose frequency matches and clears all the others. Passing 0, as the
	 * dialog listeners do, clears every mark when no stored station has frequency 0.
	 */
	private void setStationSelected(int frequeny) {
		List<Map<String, Integer>> listTmp = mStationListAdapter.getList();
		if (listTmp != null) {
			for (int i = 0; i < listTmp.size(); i++) {
				Map<String, Integer> map = listTmp.get(i);
				if (frequeny == map.get(Flags.STR_RADIO_STATION_FREQUENCY)) {
					map.put(Flags.STR_RADIO_STATION_SELECTED, 1);
				} else {
					map.put(Flags.STR_RADIO_STATION_SELECTED, 0);
				}
			}

			mStationListAdapter.notifyDataSetChanged();

		}

	}

	/**
	 * Kept as a field, so a null list leaves the previous count on screen instead of resetting it
	 * to zero.
	 */
	private int sum_stations = 0;

	private String getStationSumIndex(List<Map<String, Integer>> mStationList) {
		if (mStationList != null) {
			sum_stations = mStationList.size();
		}
		return getString(R.string.sum_channel) + sum_stations;

	}

	/**
	 * Linear search that returns the device-assigned index of the first entry with this frequency,
	 * not its list position, or -1 when none matches or the list is null.
	 */
	private int getStationIndex(int frequencey) {

		if (mStationList != null) {
			for (int i = 0; i < mStationList.size(); i++) {
				Map<String, Integer> map = mStationList.get(i);

				if (frequencey == map.get(Flags.STR_RADIO_STATION_FREQUENCY)) {
					return map.get(Flags.STR_RADIO_STATION_INDEX);
				}
			}
		}

		return -1;
	}

	private void updateUI() {

		byte curstatus = mBluetoothControl.getDevicePlayStatus();
		// A zero status is not stored in mDevicePlayStatus, but it still goes through the search
		// check below, which closes any open progress dialog.
		if (curstatus != 0) {
			mDevicePlayStatus = curstatus;
		}

		// status 5: show a progress dialog while the device is busy
		if (curstatus == Flags.DEVICE_STAUS_FM_SEARCHING) {
			showProgressDialog();
		} else {
			if (null != mProgressDialog && mProgressDialog.isShowing()) {
				mProgressDialog.cancel();
			}
		}

		short frequency = mBluetoothControl.getRadioPlayingFrequency();

		// Only readings from 870 to 1089 (87.0 to 108.9 MHz) are accepted. A reading of 0 or 1090
		// leaves the last accepted frequency in place.
		if (frequency >= 870 && frequency < 1090) {
			mCurrentPlayingFrequency = frequency;
		}

		{
			// Unlike initStationList, this list is taken as returned, without a clone, so the
			// selection marks written below go into these maps.
			mStationList = mBluetoothControl.getRadioStationInfoList();
		}

		if (mApplication.getMatchVersionFlag50() == true) {
			mTextViewOfFrequency.setText(getShownFrequency(mCurrentPlayingFrequency));
		} else {
			// Without the version-50 flag, the big label shows the station count, and the channel
			// label shows the playing station's index, or a blank when that station is not stored.
			mTextViewOfFrequency.setText(getStationSumIndex(mStationList));

			int index = this.getStationIndex(mCurrentPlayingFrequency);
			if (index != -1) {
				mTextViewCurrentChannel.setText(getResources().getString(
						R.string.current_channel)
						+ Integer.toString(index));
			} else {
				mTextViewCurrentChannel.setText(" ");
			}
		}
		// The list is refreshed first so that setStationSelected marks the maps the adapter now
		// holds.
		if (mStationList != null && mStationList.size() > 0) {
			mStationListAdapter.refresh(mStationList);
			setStationSelected(mCurrentPlayingFrequency);
		} else {
			mStationListAdapter.refresh(mStationList);
		}
	}

	private void showProgressDialog() {
		// A new dialog is built only when none is showing, so repeated searching statuses reuse
		// the one already on screen.
		if (mProgressDialog == null || (!mProgressDialog.isShowing())) {
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setTitle(R.string.mProgressDialog_title);
			mProgressDialog.setMessage(getResources().getString(
					R.string.mProgressDialog_msg));
			mProgressDialog.setIndeterminate(false);
			// The dialog is not cancelable, so it closes only when updateUI sees a status other
			// than searching.
			mProgressDialog.setCancelable(false);

			mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialogInterface, int i,
						KeyEvent keyEvent) {
					boolean isConsumed = false;

					// Back does not close the dialog; it sends the same command as the search
					// button and consumes the key.
					if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK
							&& keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
						mBluetoothControl
								.tryToSendControlCmd(Flags.CONTROL_FLAG_FM_START_SEARCH);

						isConsumed = true;
					}

					return isConsumed;
				}
			});

			mProgressDialog.show();
		}
	}

	/**
	 * Adapter over the station maps that shows each station's index and its formatted frequency.
	 */
	public static class StationListAdapter extends BaseAdapter {
		private Context context = null;
		private LayoutInflater inflater = null;
		private List<Map<String, Integer>> list = null;
		private String[] keyString = null;
		private String itemString = null;
		private int[] idValue = null;
		private int index = -1;

		public StationListAdapter(Context context,
				List<Map<String, Integer>> list, int resource,
				String[] from, int[] to) {
			super();
			this.context = context;
			this.list = list;
			// The key and id arrays are copied, so the caller's arrays can change afterwards
			// without affecting the adapter.
			this.keyString = new String[from.length];
			this.idValue = new int[to.length];
			System.arraycopy(from, 0, this.keyString, 0, from.length);
			System.arraycopy(to, 0, this.idValue, 0, to.length);
			this.inflater = LayoutInflater.from(context);
		}

		public List<Map<String, Integer>> getList() {
			return list;
		}

		/**
		 * Replaces the backing list reference, which may be null, and redraws the rows; getCount
		 * then reports 0 for null.
		 */
		public void refresh(List<Map<String, Integer>> list) {
			this.list = list;
			this.notifyDataSetChanged();
		}

		public void setSelectIndex(int i) {
			index = i;
		}

		public int getSelectIndex() {
			return index;
		}

		@Override
		public int getCount() {
			return (this.list != null) ? this.list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (this.list != null) ? this.list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the id passed to item click listeners carries no
			// information; the listeners use the position instead.
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return super.getItemViewType(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Map<String, Integer> map = null;
			// A new holder is made on each call and its views are looked up again, even when a
			// recycled convertView is reused.
			ViewHolder holder = new ViewHolder();

			if (null == convertView) {
				convertView = this.inflater.inflate(
						R.layout.listview_item_radio_stations, null);
			}

			holder.tv_index = (TextView) convertView
					.findViewById(R.id.tv_radio_station_index);
			holder.tv_frequency = (TextView) convertView
					.findViewById(R.id.tv_radio_station_frequency);
			holder.layout = (RelativeLayout) convertView
					.findViewById(R.id.layout_radio_station_listitem);

			// The row's index and frequency are unboxed from the map, so an entry missing either
			// key would throw.
			map = (this.list != null) ? this.list.get(position) : null;

			if (map != null) {
				itemString = Integer.toString(map.get(Flags.STR_RADIO_STATION_INDEX));
				holder.tv_index.setText(itemString);

				itemString = getShownFrequency(map
						.get(Flags.STR_RADIO_STATION_FREQUENCY));
				holder.tv_frequency.setText(itemString);
			}

			return convertView;
		}

		private final class ViewHolder {
			public RelativeLayout layout;
			public TextView tv_index = null;
			public TextView tv_frequency = null;
			@SuppressWarnings("unused")
			public RadioButton rb_selected = null;
		}
	}

	private void showToast(int info) {
		// Cancelling the previous toast first means rapid calls replace each other instead of
		// queueing long toasts back to back.
		if (null != mToast) {
			mToast.cancel();
		}

		mToast = Toast.makeText(getActivity(), info, Toast.LENGTH_LONG);
		mToast.setGravity(Gravity.CENTER, 0, 0);

		mToast.show();
	}

	@Override
	public void onDestroyView() {
		
		// The popup and the activity's static dialogs are dismissed before super tears down the
		// view, so none of them stays showing over views that are being destroyed.
		if (mPopupRadioWindow != null && mPopupRadioWindow.isShowing()) {
			mPopupRadioWindow.dismiss();
		}
		if (MainTaskActivity.mInfoNoticeDialog != null
				&& MainTaskActivity.mInfoNoticeDialog.isShowing()) {
			MainTaskActivity.mInfoNoticeDialog.dismiss();
		}
		if (MainTaskActivity.mDisconnectNoticeDialog != null
				&& MainTaskActivity.mDisconnectNoticeDialog.isShowing()) {
			MainTaskActivity.mDisconnectNoticeDialog.dismiss();
		}
		if (MainTaskActivity.mExitDialog != null
				&& MainTaskActivity.mExitDialog.isShowing()) {
			MainTaskActivity.mExitDialog.dismiss();
		}
		super.onDestroyView();
	}
}
