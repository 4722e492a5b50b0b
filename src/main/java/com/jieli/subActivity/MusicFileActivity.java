/*
 * Browses the folder tree of a connected Bluetooth player and plays files from it, while showing
 * the name of the playing file, album art and a play/pause button. Folder listings come from
 * BluetoothControl: a click sets mReadingPathItem and calls tryToUpdateFileNamesList, which either
 * shows a cached list at once or opens a timed progress dialog and waits for a
 * MESSAGE_UPDATE_FILELIST message on dataFileHandler. updatePlayingInfo then matches the message's
 * folder id against mReadingPathItem or mShownPathItem before it swaps mShownPathItem,
 * mShownItemList and the adapter contents. Waits on a device status of 0 post 50 ms polls to
 * mMsgHandler, which also holds the dialog's timeout runnable. onResume and onPause open and
 * release the browser bond and flip mIsPaused.
 */
package com.jieli.subActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jieli.bluetoothcontrol.BluetoothControl;
import com.jieli.bluetoothcontrol.FilePathItem;
import com.jieli.bluetoothcontrol.Flags;
import com.jieli.bluetoothcontrol.ID3v2Info;
import com.jieli.bluetoothplayer.MyApplication;
import com.jieli.bluetoothplayer.MyMarqueeTextView;
import com.jieli.bluetoothplayer.R;

import java.util.List;

/**
 * Keeps two folder items: mShownPathItem is the folder on screen, and mReadingPathItem is a folder
 * whose listing was asked for but is not yet shown, null when no request is pending.
 */
public class MusicFileActivity extends Activity {
	private static final String TAG="MusicFileActivity";
	private boolean DBG = false;
	/**
	 * The what value that closeFileHandler reacts to; onCreate hands that handler to the
	 * application, so a message with this value closes the activity from outside.
	 */
	private static final int REQUEST_CLOSE_FILE_ACTIVTY = 0x200;

	public static boolean flag_refresh_explore_file = false;
	private ImageView mImageViewForAlbum;
	private MyMarqueeTextView mTextViewForSongName;
	private MyMarqueeTextView mPathTextView;
	private Button mButtonPlayPause;
	private FileExplorerAdapter mListDataAdapter;
	private BluetoothControl mBluetoothControl;
	private ProgressDialog mProgressDialog;

	private MyApplication mApplication;
	private Toast mToast = null;

	/**
	 * Folder whose listing is awaited; updatePlayingInfo compares a message's arg2 with its mId to
	 * decide whether the reply is for this request.
	 */
	private FilePathItem mReadingPathItem;
	/**
	 * Folder on screen; its mParentId of -1 marks the root, where Back closes the activity instead
	 * of going up.
	 */
	private FilePathItem mShownPathItem;
	private List<FilePathItem> mShownItemList;

	private AlertDialog mDisconnectNoticeDialog;
	private boolean mNeedShowRetry = false;
	/**
	 * Starts true, so a progress dialog built before the first onResume is created but not shown.
	 */
	private boolean mIsPaused = true;
	/**
	 * True only while tryToUpdateFileNamesList is inside its single device wait, so the call made
	 * after the wait goes on to ask for the listing even if the status is still 0.
	 */
	private boolean mWaitedForDevice = false;

	private Handler closeFileHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case REQUEST_CLOSE_FILE_ACTIVTY:
					if (DBG) Log.v(TAG, "=closeFileHandler=");
					finish();
					break;
				default:
					break;
			}
		}
	};

	// =================================消息处理区域===========================================
	private Handler mMsgHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			super.handleMessage(msg);
		}
	};

	/**
	 * Receives device messages from BluetoothControl, which onCreate points at this handler; the
	 * first four kinds all go to updatePlayingInfo, which reads msg.what again to pick its branch.
	 */
	private Handler dataFileHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Flags.MESSAGE_UPDATE_FILELIST:
			case Flags.MESSAGE_DATA_RECEIVING:
			case Flags.MESSAGE_DEVICE_STORAGE_MEDIA_CHANGED:
			case Flags.MESSAGE_UPDATE_PLAYING_FILE_INFO:
				updatePlayingInfo(msg);
				break;
			case Flags.MESSAGE_DEVICE_MODE_STATUS_UPDATE:
				// The status byte sits in the low 8 bits of arg2; for example arg2 = 0x102 gives
				// status 2, which shows the pause image.
				byte status = (byte)(msg.arg2&0xFF);
				if (DBG) Log.e(TAG, "arg2 = " + (msg.arg2&0xFF));
				updatePlayPauseButton(status);
				// Leaves the file browser as soon as the device reports a play mode whose name is
				// not the music mode.
				if (!mBluetoothControl.getPlayModeName(mBluetoothControl.getDevicePlayMode())
						.equals(Flags.STR_DEVICE_MODE_MUSIC)) {
					finish();
				}
				break;
			default:
				break;
			}
		}
	};


	/**
	 * Set when the storage medium changes and cleared by the next MESSAGE_UPDATE_FILELIST after it
	 * has reset the view to the default path.
	 */
	private boolean mediaChangeResetMusicFile = false;
	/**
	 * Timeout task for the progress dialog; showProgressDialog posts it on mMsgHandler and
	 * cancelProgressDialogAndDelayHandler removes it.
	 */
	private final Runnable mMyRunnable = new Runnable() {
		public void run() {
			// Runs when a progress wait times out; clearing mReadingPathItem makes later
			// MESSAGE_UPDATE_FILELIST messages be treated as pushes for the shown folder, not
			// replies to a click.
			cancelProgressDialogAndDelayHandler(); 
			if (!mIsPaused) {
			}
			mReadingPathItem = null;
		}// run()
	};// Runnable

	// ===========================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_file_layout);
		setTitle(R.string.music_file);

		mApplication = (MyApplication) getApplication();
		mApplication.setActivityHandler(closeFileHandler);
		mBluetoothControl = mApplication.getBluetoothControl();
		// From here on, device messages reach dataFileHandler of this activity.
		mBluetoothControl.setMsgHandler(dataFileHandler);
		// initUIAndListener must come first: it finds the views and fills mShownPathItem and
		// mShownItemList, which initItemListView passes to the adapter.
		initUIAndListener();
		initItemListView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with releaseBrowserBond in onPause.
		mBluetoothControl.createBrowserBond();

		if (mShownPathItem != null) {
			mPathTextView.setText(mBluetoothControl.getShownCompletePath(mShownPathItem.mId));
		}
		// Without ID3 info, a placeholder built from the playing-file string goes through
		// updateId3Info the same way as a real one.
		ID3v2Info info = mBluetoothControl.getPlayingId3Info();
		if (info == null) {
			info = new ID3v2Info(
					getString(R.string.tv_explorer_playing_file),
					-1, null);
		}
		updateId3Info(info);
		mIsPaused = false;
		if (mNeedShowRetry) {
			mNeedShowRetry = false;
		}
		if (DBG) Log.i(TAG, "usb/sd = " + mApplication.getChangeUsbSdFlag());
		// A USB/SD change flagged by the application clears any pending read, so the refreshed
		// listing is matched against mShownPathItem; the flag is then cleared so the change is
		// handled once.
		if (mApplication.getChangeUsbSdFlag()){
			mReadingPathItem = null;
			mBluetoothControl.requestRemoteUpdateFileNames();
			showToast(R.string.storage_change_update);
			mApplication.setChangeUsbSdFlag(false);
		}
		// The button is set from the current status on every resume rather than waiting for the
		// next status message.
		byte deviceStatus = mBluetoothControl.getDevicePlayStatus();
		if (DBG) Log.i(TAG, "deviceStatus = " + deviceStatus);
		updatePlayPauseButton(deviceStatus);
		
		mApplication.setCurrentActivity(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Set before the bond is released, so dialogs created from now on are built but not shown.
		mIsPaused = true;
		mBluetoothControl.releaseBrowserBond();
	}

	@Override
	public void onStop() {
		// Drops the dialog and removes the pending timeout runnable, so it cannot run after the
		// activity stops.
		cancelProgressDialogAndDelayHandler();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (mReadingPathItem != null) {
			mReadingPathItem = null;
		} 
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (DBG) Log.v(TAG, "back,mShownPathItem.mParentId =" + mShownPathItem.mParentId);
			// Back does the same as the back button and the path text: up one folder, or close at
			// the root.
			if (mShownPathItem.mParentId != -1) {
				// 如果不是根目录，就去访问上一级目录
				mReadingPathItem = mBluetoothControl.getFilePathItem(mShownPathItem.mParentId);
				tryToUpdateFileNamesList(mReadingPathItem.mId, false);
			}
			else {
				finish();
			}
			// Back is consumed, so the system default Back handling never runs; other keys, such
			// as volume, go on to the system.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// =================================UI操作区域===========================================
	public void updatePlayingInfo(Object obj) {
		// Takes the Message as an Object and casts it; any exception inside, including a failed
		// cast, is printed and dropped, so a bad message leaves the view as it was.
		if (DBG) Log.i(TAG, "-updatePlayingInfo -");
		Message msg = null;
		try {
			msg = (Message) obj;
			if (msg == null) {
				return;
			}
			switch (msg.what) {
			case Flags.MESSAGE_UPDATE_PLAYING_FILE_INFO:
				updateId3Info((ID3v2Info) msg.obj);
				break;
			case Flags.MESSAGE_UPDATE_FILELIST: // 更新音乐文件列表
				if (DBG) Log.i(TAG,
						"MESSAGE_UPDATE_FILELIST:arg1=" + msg.arg1
								+ ".arg2=" + msg.arg2 + "mReadingPathItem = " + mReadingPathItem);
				// Set by a MESSAGE_DEVICE_STORAGE_MEDIA_CHANGED media change; the view jumps back
				// to the default path before the usual matching below.
				if (mediaChangeResetMusicFile) {
					if (DBG) Log.d(TAG, "CHANGE RESET");
					mShownPathItem = mBluetoothControl.getDefaultPathItem();
					mPathTextView.setText(mBluetoothControl.getShownCompletePath(mShownPathItem.mId));
					mShownItemList = mBluetoothControl.getFileNamesList(mShownPathItem.mId);
					mListDataAdapter.refresh(mShownItemList);
					mediaChangeResetMusicFile = false;
				}
				// arg1 carries the read result and arg2 the folder id; with no pending request,
				// only an arg1 of 1 for the shown folder's id refreshes the list.
				if (mReadingPathItem == null) {
					// 不是点击更新的情况
					if ((msg.arg1 == 1) && (msg.arg2 == mShownPathItem.mId)) {
						if (DBG) Log.d(TAG, "null if");
						mShownItemList = mBluetoothControl.getFileNamesList(mShownPathItem.mId);
						mListDataAdapter.refresh(mShownItemList);
						showToast(R.string.flag_MESSAGE_UPDATE_FILELIST_showToast);
					}
				} else {
					// 重新点击更新获取数据后，判断是否是同一个文件路径，以保证正确更新 mShownItemList
					if (msg.arg2 == mReadingPathItem.mId) {
						// Messages for another folder id are ignored and the dialog keeps waiting;
						// on -1 the old folder stays on screen, and in both outcomes the dialog
						// and its timeout end.
						if (msg.arg1 == -1) {
							showToast(R.string.flag_READ_DIR_STATUS_ERROR_showToast);
						} else {
							mShownPathItem = mReadingPathItem;
							mPathTextView.setText(mBluetoothControl.getShownCompletePath(mReadingPathItem.mId));
							mShownItemList = mBluetoothControl.getFileNamesList(mShownPathItem.mId);
							mListDataAdapter.refresh(mShownItemList);
						}
						cancelProgressDialogAndDelayHandler();
					}
				}
				break;
			case Flags.MESSAGE_DATA_RECEIVING:
				// While the dialog is already up, each such message only moves its timeout 3
				// seconds ahead, so the spinner stays as long as data keeps arriving.
				showProgressDialog(getResources().getString(R.string.flag_MESSAGE_DATA_RECEIVING), 3000);
				break;
			case Flags.MESSAGE_DEVICE_STORAGE_MEDIA_CHANGED:
				// The storage medium changed, so the listing is asked for again and the next
				// MESSAGE_UPDATE_FILELIST resets the view to the default path.
				mBluetoothControl.requestRemoteUpdateFileNames();
				mediaChangeResetMusicFile = true;
				break;
			default:
				break;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateId3Info(ID3v2Info info) {
		if (info != null) {
			// 当新接收的头部信息文件名和目前所显示的文件名不同时，更新界面
			if ((info.mFileName != null)
					&& (!info.mFileName.equals(mTextViewForSongName.getText()
							.toString()))) {
				mTextViewForSongName.setText(info.mFileName);
			}

			// 设置专辑图片
			Bitmap bmp = null;
			// The APIC frame bytes in mInfoBuf are parsed into mApicInfo; only a decoded picture
			// replaces the album image, and every other case shows the default logo.
			if (info.mInfoBuf != null) { // APIC帧
				info.setApicFrameBuf( info.mInfoBuf );
				info.mApicInfo.setBuf(info.mInfoBuf);

				if (info.mApicInfo.mPictureData != null) {
					final BitmapFactory.Options op = new BitmapFactory.Options();
					op.inJustDecodeBounds = true;
					// decodeByteArray returns null for bytes it cannot decode, which falls through
					// to the default logo.
					bmp = BitmapFactory.decodeByteArray(
							info.mApicInfo.mPictureData, 0,
							info.mApicInfo.mPictureData.length);
				} else {
					info.mInfoBuf = null; // APIC帧中没有图片数据
				}
			}

			// 显示图片
			if (bmp != null) {
				mImageViewForAlbum.setImageBitmap(bmp);
			} else {
				mImageViewForAlbum.setImageResource(R.drawable.img_album_logo);
			}
		}
	}

	private void initUIAndListener() {
		mImageViewForAlbum = (ImageView) findViewById(R.id.img_explorer_album);

		mTextViewForSongName = (MyMarqueeTextView) findViewById(R.id.tv_explorer_playing_file);

		mPathTextView = (MyMarqueeTextView) findViewById(R.id.tv_explorer_path);
		mPathTextView.setForceScroll(false);
		String path = getString(R.string.root_path);
		mPathTextView.setText(path);

		Button btn_refresh = (Button) findViewById(R.id.btn_explorer_refresh);

		Button btn_back = (Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mShownPathItem.mParentId != -1) {
					// 如果不是根目录，就去访问上一级目录
					mReadingPathItem = mBluetoothControl.getFilePathItem(mShownPathItem.mParentId);
					tryToUpdateFileNamesList(mReadingPathItem.mId, false);
				}
				else {
					finish();
				}
			}
		});

		mPathTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mShownPathItem.mParentId != -1) {
					// 如果不是根目录，就去访问上一级目录
					mReadingPathItem = mBluetoothControl.getFilePathItem(mShownPathItem.mParentId);
					tryToUpdateFileNamesList(mReadingPathItem.mId, false);
				}
				else {
					finish();
				}
			}
		});

		mImageViewForAlbum.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btn_refresh.setOnClickListener(new View.OnClickListener() {// 手动刷新
					public void onClick(View view) {
						// Refresh reads the folder already on screen again, passing force true to
						// tryToGetFileNamesList.
						mReadingPathItem = mShownPathItem;
						tryToUpdateFileNamesList(mReadingPathItem.mId, true);
						// The toast appears at once, before any listing comes back.
						showToast(R.string.hand_refresh_success);
					}
				});
		mButtonPlayPause = (Button) findViewById(R.id.btn_playing_playpause);
		mButtonPlayPause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
						// Sends the play/pause command code; the button image follows later
						// through the MESSAGE_DEVICE_MODE_STATUS_UPDATE status update.
						mBluetoothControl.tryToSendControlCmd(Flags.CONTROL_FLAG_PLAYPAUSE);//播放/暂停
		    }
        });

		// Opens the browser bond before the default folder and its cached list are read; if that
		// list is null, the adapter shows no rows.
		mBluetoothControl.createBrowserBond();
		if (mShownPathItem == null) {
			mShownPathItem = mBluetoothControl.getDefaultPathItem();
			mShownItemList = mBluetoothControl.getFileNamesList(mShownPathItem.mId);
		}

	}

	

	/**
	 * Can be called with no dialog: it cancels a showing dialog, ignoring any exception from
	 * cancel, then always nulls the field and removes the pending timeout, so the next
	 * showProgressDialog builds a new dialog.
	 */
	private void cancelProgressDialogAndDelayHandler() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			try {
				mProgressDialog.cancel();
			} catch (Exception e) {
			}
			
		}
		mProgressDialog = null;
		mMsgHandler.removeCallbacks(mMyRunnable);
	}

	// =================================初始化FileItemListView操作=======================================
	// ====
	public void initItemListView() {

		// The adapter starts with mShownItemList; later folders are swapped in through refresh,
		// which also clears the selection.
		mListDataAdapter = new FileExplorerAdapter(this, mShownItemList,
				R.layout.listview_file_item, new String[] { Flags.STR_INDEX, Flags.STR_FILE_PATH_NAME,
						Flags.STR_FILE_PATH_INDEX }, new int[] { R.id.tv_explorer_index,
						R.id.tv_explorer_filename, R.id.tv_explorer_filetag });

		ListView lv = (ListView) findViewById(R.id.lv_explorer_files);
		lv.setAdapter(mListDataAdapter);
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView parent, View view,
					int position, long id) {
				return false;
			}
		});

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A second click on the selected row does nothing; refresh resets the selection to
				// -1, so the first click in a new list always acts.
				if (mListDataAdapter.getSelectIndex() == position) {
					return;
				}
				mListDataAdapter.setSelectIndex(position);
				mListDataAdapter.notifyDataSetChanged();
				FilePathItem info = (FilePathItem) mListDataAdapter.getList().get(position);
				// A folder row asks for that folder's listing; a file row starts playback.
				if (info.mIsPath) {
					mReadingPathItem = mBluetoothControl.getFilePathItem(info.mId);
					tryToUpdateFileNamesList(mReadingPathItem.mId, false);
				} else {
					// A status of 0 is read as the device not being ready; only then does the
					// dialog appear, and its 6 second timeout is longer than the roughly 5 second
					// poll limit, so the task normally dismisses it first.
					final boolean waiting = mBluetoothControl.getDevicePlayStatus() == 0;
					if (waiting) { 
						showProgressDialog(getResources().getString(R.string.flag_DEVICE_STAUS_NONE), 6000);
					}
					// Polls the device status every 50 ms, at most 100 times (about 5 seconds),
					// and goes on as soon as the status leaves 0; playback is requested
					// afterwards whether or not it changed.
					final FilePathItem file = info;
					whenDeviceReady(100, new Runnable() {
						public void run() {
							if (waiting) {
								cancelProgressDialogAndDelayHandler();
							}
							mBluetoothControl.tryToPlayFile(file.mId);
							showToast(getString(R.string.play_showToast) + file.mShowName);
						}
					});
				}
			}
		});
		
		lv.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

	}

	
	// =================================文件浏览操作===========================================
	private void showProgressDialog(String info, int delaytime) {
		// If a dialog is showing, only its timeout moves to delaytime from now and its message is
		// kept; otherwise a new non-cancelable spinner is built, shown unless paused, and the
		// timeout posted. Example: a 3000 call while a 6000 dialog is up ends it 3 seconds later.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mMsgHandler.removeCallbacks(mMyRunnable);
			mMsgHandler.postDelayed(mMyRunnable, delaytime);  // 每次受到信息时，都让runable重新执行delaytime时间
		} else {
			mProgressDialog = new ProgressDialog(MusicFileActivity.this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条的形式为圆形转动的进度条
			mProgressDialog.setTitle(R.string.mProgressDialog_set_title);
			mProgressDialog.setMessage(info);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCancelable(false);
			if (!mIsPaused) {
				mProgressDialog.show();
			}
			mMsgHandler.postDelayed(mMyRunnable, delaytime); // delaytime后执行runable
		}
	}

	/**
	 * Runs the task once the device status leaves 0, or after the given number of 50 ms polls. The
	 * polls are posted to mMsgHandler, so the UI thread is not held while waiting.
	 */
	private void whenDeviceReady(final int polls, final Runnable task) {
		// Example: polls = 3 with the status stuck at 0 checks at 0, 50, 100 and 150 ms and runs
		// the task on the fourth check; a nonzero status on the first check, or polls of 0, runs
		// the task at once on the calling thread.
		if (polls > 0 && mBluetoothControl.getDevicePlayStatus() == 0) {
			mMsgHandler.postDelayed(new Runnable() {
				public void run() {
					whenDeviceReady(polls - 1, task);
				}
			}, 50);
		} else {
			task.run();
		}
	}

	/**
	 * Asks BluetoothControl for a folder's listing and acts on the result; when the device status
	 * is 0 it first waits once through whenDeviceReady and then calls itself again.
	 */
	private void tryToUpdateFileNamesList(final int pathid, final boolean force) {
		
		if (mBluetoothControl.getDevicePlayStatus() == 0 && !mWaitedForDevice) { 
			showProgressDialog(getResources().getString(R.string.flag_DEVICE_STAUS_NONE), 6000);
			// Same wait as the item click but with 120 tries of 50 ms, about 6 seconds, before
			// asking for the listing: this runs again once the wait is over.
			mWaitedForDevice = true;
			whenDeviceReady(120, new Runnable() {
				public void run() {
					tryToUpdateFileNamesList(pathid, force);
				}
			});
			return;
		}
		// Cleared before the request, so the next call may wait again.
		mWaitedForDevice = false;
		// The result decides the path: 1 means the listing is already cached and shown at once, -1
		// means it cannot be read and the list is emptied, 0 means the device will push it later
		// as a MESSAGE_UPDATE_FILELIST message.
		int flag = mBluetoothControl.tryToGetFileNamesList(pathid, force);
		if (flag == 1) { 
			// 如果返回结果已存在，就不需要等待推送了
			cancelProgressDialogAndDelayHandler();
			// The shown item is looked up by pathid, so the screen follows the requested id;
			// mReadingPathItem keeps its value.
			mShownPathItem = mBluetoothControl.getFilePathItem(pathid);
			mShownItemList = mBluetoothControl.getFileNamesList(pathid);

			mListDataAdapter.refresh(mShownItemList);
			mPathTextView.setText(mBluetoothControl.getShownCompletePath(pathid));
		} else if (flag == -1) {
			cancelProgressDialogAndDelayHandler();
			showToast(R.string.mReadingPathItem_showToast);
			// refresh(null) empties the rows, since getCount gives 0 for a null list, while
			// mShownPathItem and the path text still name the old folder.
			mListDataAdapter.refresh(null);
		} else if (flag == 0) {
			// The 3 second dialog waits for the pushed MESSAGE_UPDATE_FILELIST; if the 6 second
			// wait dialog is still up, only its timeout is moved.
			showProgressDialog(getResources().getString(R.string.flag_DEVICE_STAUS_NONE), 3000);
		}
	}


	/**
	 * Maps the device status byte to the button: 0 disables it, 1 and 3 show the play image, 2 and
	 * 6 the pause image, and any other value leaves the button unchanged.
	 */
	public void updatePlayPauseButton(byte status) {
		switch(status) {
		case 0:
			mButtonPlayPause.setEnabled(false);
			break;
		case 1:
			mButtonPlayPause
					.setBackgroundResource(R.drawable.button_playing_play);
			mButtonPlayPause.setEnabled(true);
			break;
		case 2:
			mButtonPlayPause
					.setBackgroundResource(R.drawable.button_playing_pause);
			mButtonPlayPause.setEnabled(true);
			break;
		case 3:
			mButtonPlayPause
					.setBackgroundResource(R.drawable.button_playing_play);
			mButtonPlayPause.setEnabled(true);
			break;
		case 6:
			mButtonPlayPause
					.setBackgroundResource(R.drawable.button_playing_pause);
			mButtonPlayPause.setEnabled(true);
			break;
		default:
			break;
		}		
	}

	/**
	 * Cancels the previous toast first, so quick messages replace each other instead of queuing.
	 */
	private void showToast(String info) {
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(this, info, Toast.LENGTH_SHORT);
		mToast.show();
	}

	/**
	 * Same as the string version, for a string resource id.
	 */
	private void showToast(int info) {
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(this, info, Toast.LENGTH_SHORT);
		mToast.show();
	}
	
	/**
	 * Only asks for the listing again; unlike MESSAGE_DEVICE_STORAGE_MEDIA_CHANGED it does not set
	 * mediaChangeResetMusicFile, so the view is not sent back to the default path.
	 */
	public void onMediaChanged() {
		mBluetoothControl.requestRemoteUpdateFileNames();
	}

	// =================================ListView适配区域===========================================
	public static class FileExplorerAdapter extends BaseAdapter {

		/**
		 * The adapter shows FilePathItem rows with their position, name, mFileNumber and a folder
		 * or music icon, and tracks one selected position for highlighting.
		 */
		private Context context = null;

		private LayoutInflater inflater = null;

		private List<FilePathItem> list = null;

		private String[] keyString = null;

		private String itemString = null;

		private int[] idValue = null;

		/**
		 * Selected row, -1 for none; refresh resets it.
		 */
		private int index = -1;

		public FileExplorerAdapter(Context context, List<FilePathItem> list,
				int resource, String[] from, int[] to) {
			this.context = context;
			this.list = list;
			// The from and to arrays are copied, so later changes to the caller's arrays do not
			// reach the adapter.
			keyString = new String[from.length];
			idValue = new int[to.length];
			System.arraycopy(from, 0, keyString, 0, from.length);
			System.arraycopy(to, 0, idValue, 0, to.length);
			inflater = LayoutInflater.from(context);
		}

		public void setSelectIndex(int selected) {
			index = selected;
		}

		public int getSelectIndex() {
			return index;
		}

		public List<FilePathItem> getList() {
			return list;
		}

		/**
		 * Keeps the given list reference as it is, clears the selection and redraws; null empties
		 * the view.
		 */
		public void refresh(List<FilePathItem> newlist) {
			this.list = newlist;
			index = -1;
			notifyDataSetChanged();
		}

		public int getCount() {
			return (list != null ? list.size() : 0);
		}

		public Object getItem(int position) {
			// With no list, every position gives null; getCount is 0 then, so the list view asks
			// for no rows.
			return (list != null ? list.get(position) : null);
		}

		/**
		 * Every row has id 0, so the click listeners rely on position, not id.
		 */
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses only the inflated view; a new holder is built and the child views are looked up
		 * on every call, and a null list or null item returns the row without binding.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			FilePathItem info = null;
			ViewHolder holder = new ViewHolder();

			if (view == null) {
				view = inflater.inflate(R.layout.listview_file_item, null);
			}
			holder.tv_index = (TextView) view
					.findViewById(R.id.tv_explorer_index);
			holder.tv_name = (TextView) view
					.findViewById(R.id.tv_explorer_filename);
			holder.tv_filenum = (TextView) view
					.findViewById(R.id.tv_explorer_filetag);
			holder.icon = (ImageView) view.findViewById(R.id.tv_explorer_icon);
			holder.layout = (RelativeLayout) view
					.findViewById(R.id.tv_explorer_itemlayout);
			if (list != null) {
				info = (FilePathItem) list.get(position);
			}
			if (info == null) {
				return view;
			} else {
				// The index column shows the row's own position.
				itemString = Integer.toString(position);
				holder.tv_index.setText(itemString);
				itemString = info.mShowName;
				holder.tv_name.setText(itemString);
				// The selected row scrolls its name as a marquee on the highlight color; other
				// rows end the name with an ellipsis on the plain background.
				if (index == position) {
					holder.tv_name.setEllipsize(TextUtils.TruncateAt.MARQUEE); // 游标滚动
					holder.tv_name.setSelected(true); // 游标滚动
					holder.layout.setBackgroundColor(0xFFD5D5FC);
				} else {
					holder.tv_name.setSelected(false); // 取消游标滚动
					holder.tv_name.setEllipsize(TextUtils.TruncateAt.END); // 省略号
					holder.layout.setBackgroundColor(0xFFD5D5D7);
				}
				itemString = Integer.toString(info.mFileNumber);
				holder.tv_filenum.setText(itemString);
				if (info.mIsPath) {
					holder.icon.setImageResource(R.drawable.ic_explorer_folder);
				} else {
					holder.icon.setImageResource(R.drawable.ic_explorer_music_file);
				}
				return view;
			}

			
		}

		/**
		 * Used only as a local bundle inside getView and never stored as a view tag.
		 */
		private final class ViewHolder {
			public TextView tv_index = null;
			public TextView tv_name = null;
			public TextView tv_filenum = null;
			public ImageView icon;
			public RelativeLayout layout;

		}

	}
}
