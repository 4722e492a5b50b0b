/*
 * Builds command frames for a Bluetooth-connected device and decodes the frames and status replies
 * it sends back. Each outgoing command is a BTCBW with an opcode, address, length, status and a
 * small reserve array, tagged with a random int. Replies come back either as BTCBW frames or as
 * BTCSW status frames, and the BTCSW helpers take the tag of the sent command and reject a reply
 * whose tag differs. getDevicePlayInfoFromBTCBW stores the device's mode table in
 * mPlayModeInfoList, so getPlayModeName, and with it the music and radio decoding, only works
 * after a mode-info frame has been parsed. Directory listings arrive as packets that
 * getFilePathItemListFromBuf splits into FilePathItem entries.
 */
package com.jieli.bluetoothcontrol;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

class BTCFrameAdapter {
	private static final String TAG = "BTCFrameAdapter";
	private static final int BTC_CMD_CONTROL = 0x01;
	private static final int BTC_CMD_READ_DATA = 0x02;
	private static final int BTC_CMD_WRITE_DATA = 0x03;
	private static final int BTC_CMD_READ_DIR = 0x04;
	private static final int BTC_CMD_SEND_FM_INFO = 0x05;
	private static final int BTC_CMD_SEND_MODE_INFO = 0x06;
	private static final int BTC_CMD_SEND_MUSIC_FILE_INFO = 0x07;
	private static final int BTC_CMD_SEND_ID3V2_APIC_INFO = 0x08;
	private static final int BTC_CMD_GET_RTC_TIME = 0x08;
	private static final int BTC_CMD_SET_RTC_TIME = 0x09;
	private static final int BTC_CMD_GET_RTC_ALARM = 0x0a;
	private static final int BTC_CMD_SET_RTC_ALARM = 0x0b;
	private static final int BTC_CMD_SET_SDK_VERSION = 0x0c;
	private static final int BTC_USB_DIR_ADDRESS = 0x00555342;
	/**
	 * Gates the per-mode debug logging in getDevicePlayInfoFromBTCBW; the FM station count is
	 * logged regardless of it.
	 */
	private static boolean DBG = false;

	private Context mContext;
	/**
	 * Set only when getDevicePlayInfoFromBTCBW parses a well-formed mode-info frame, and read by
	 * getPlayModeName; it stays null until then.
	 */
	private List<PlayModeInfo> mPlayModeInfoList;
	/**
	 * Supplies the tag of every outgoing BTCBW so a reply can be matched to its command.
	 */
	private Random mRandom = new Random();
	/**
	 * Holds the package total from the header of the last directory packet parsed by
	 * getFilePathItemListFromBuf.
	 */
	private short mCurrentPackageFlag = 0;
	private short mCurrentCRC = 0;

	private static final int BTC_SD_DIR_ADDRESS = 0x5344;

	public BTCFrameAdapter(Context ctx) {
		mContext = ctx;
	}

	// return "" if failed
	public String getPlayModeName(int mode) {
		// Does a linear search of the table learned from the device; while no mode-info frame has
		// arrived, every mode maps to the empty string.
		if (mPlayModeInfoList != null) {
			for (int i = 0; i < mPlayModeInfoList.size(); ++i) {
				PlayModeInfo info = mPlayModeInfoList.get(i);
				if (info.mMode == mode) {
					return info.mModeName;
				}
			}
		}
		return "";
	}

	public byte[] getReadDirCmdFrame(String virtual_path, String crc,
			boolean ispath) {
		// The path is encoded with the platform default charset before it is framed.
		byte[] buf = virtual_path.getBytes();
		int crc_i = 0;
		try {
			// The CRC arrives as a decimal string; a non-numeric or null string throws
			// NumberFormatException, which leaves the CRC at 0.
			crc_i = Integer.valueOf(crc);
		} catch (NumberFormatException e) {

		}
		return getReadDirCmdFrame(buf, crc_i, ispath);
	}

	public byte[] getReadDirCmdFrame(byte[] pathbuf, String crc, boolean ispath) {
		int crc_i = 0;
		try {
			crc_i = Integer.valueOf(crc);
		} catch (NumberFormatException e) {

		}
		return getReadDirCmdFrame(pathbuf, crc_i, ispath);
	}

	/**
	 * The payload is one flag byte followed by the raw path, so both length fields are the path
	 * length plus one. For example, a 10-byte path gives 11 in each field.
	 */
	public byte[] getReadDirCmdFrame(byte[] pathbuf, int crc, boolean ispath) {
		BTCBW mBTCBW = new BTCBW();
		mBTCBW.BTCBW_tag = mRandom.nextInt();
		mBTCBW.BTCBW_DataTransferLength = pathbuf.length + 1;

		mBTCBW.BTCBW_CB.OP = BTC_CMD_READ_DIR;
		mBTCBW.BTCBW_CB.Address = BTC_SD_DIR_ADDRESS;
		mBTCBW.BTCBW_CB.Length = pathbuf.length + 1;
		mBTCBW.BTCBW_CB.Status = 0;
		// The low 16 bits of crc are split big-endian over the first two reserve bytes, so crc
		// 0x1A2B gives reserve[0]=0x1A and reserve[1]=0x2B.
		mBTCBW.BTCBW_CB.reserve[0] = (byte) (crc >> 8);
		mBTCBW.BTCBW_CB.reserve[1] = (byte) crc;

		byte[] buf = new byte[pathbuf.length + 1];
		// The leading flag byte is 0 when pathbuf is a path and 1 otherwise.
		buf[0] = (byte) (ispath ? 0 : 1);
		System.arraycopy(pathbuf, 0, buf, 1, pathbuf.length);
		mBTCBW.data = buf;

		return mBTCBW.getBtcBWFrame();
	}

	public int getBTCFrameTag(byte[] buf) {
		int mTag = -1;
		// Needs at least 16 bytes, and the first four big-endian bytes must equal the fixed magic
		// value; the tag is then bytes 4 to 7 read big-endian. Any other input yields -1.
		if (buf.length > 15) {
			mTag = ((buf[0] & 0xff) << 24) | ((buf[1] & 0xff) << 16)
					| ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
			if (mTag == 0x4a4c4254) {
				mTag = (((buf[4] & 0xff) << 24) | ((buf[5] & 0xff) << 16)
						| ((buf[6] & 0xff) << 8) | (buf[7] & 0xff));
			} else {
				mTag = -1;
			}
		}
		return mTag;
	}

	public byte[] getControlCmdFrame(short op, int value) {
		BTCBW mBTCBW = new BTCBW();
		mBTCBW.BTCBW_tag = mRandom.nextInt();
		mBTCBW.BTCBW_CB.OP = BTC_CMD_CONTROL;
		// Address and Length are both set to -1, all bits set, because a control command uses
		// neither field.
		mBTCBW.BTCBW_CB.Address = -1;
		mBTCBW.BTCBW_CB.Length = -1;
		mBTCBW.BTCBW_CB.Status = op;
		// Only bits 8 to 15 of value reach the frame, so value 0x1234 puts 0x12 into reserve[0];
		// the rest of reserve is left as BTCBW initialises it.
		mBTCBW.BTCBW_CB.reserve[0] = (byte) (value >> 8);

		mBTCBW.data = null;
		return mBTCBW.getBtcBWFrame();
	}

	public byte[] getControlCmdFrame(short op, byte[] buf) {
		BTCBW mBTCBW = new BTCBW();
		mBTCBW.BTCBW_tag = mRandom.nextInt();
		mBTCBW.BTCBW_CB.OP = BTC_CMD_CONTROL;
		mBTCBW.BTCBW_CB.Address = -1;
		mBTCBW.BTCBW_CB.Length = -1;
		mBTCBW.BTCBW_CB.Status = op;
		if (buf != null) {
			// At most the first five bytes of buf are copied into reserve; a null buf leaves
			// reserve untouched.
			int len = (buf.length <= 5) ? buf.length : 5;
			System.arraycopy(buf, 0, mBTCBW.BTCBW_CB.reserve, 0, len);
		}
		mBTCBW.data = null;
		return mBTCBW.getBtcBWFrame();
	}

	public byte[] getReadCmd(int address, int len) {
		BTCBW mBTCBW = new BTCBW();
		mBTCBW.BTCBW_tag = mRandom.nextInt();
		mBTCBW.BTCBW_CB.OP = BTC_CMD_READ_DATA;
		mBTCBW.BTCBW_CB.Address = address;
		mBTCBW.BTCBW_CB.Length = len;
		mBTCBW.data = null;
		return mBTCBW.getBtcBWFrame();
	}

	/**
	 * Reads the encoding flag from byte 7 (0 for UTF-16LE, otherwise US-ASCII) and decodes the
	 * name from byte 12 up to the first CR LF. If there is no CR LF the name is empty. It matches
	 * when it equals path ignoring case, or when path ends with "/" plus the name, so "/music/a"
	 * matches a name "a".
	 */
	boolean isReceiveBufCurrect(String path, byte[] buf) {
		if (path == null || buf == null || buf.length < 14) {
			return false;
		}
		String parent = "";
		int code_flag = buf[7];
		int pre_index = 12;
		int next_index = 12;
		for (int i = pre_index; i < buf.length - 1; ++i) {
			if (buf[i] == 0x0d && buf[i + 1] == 0xa) {
				next_index = i;
				break;
			}
		}
		try {
			parent = new String(buf, pre_index, next_index - pre_index,
					(code_flag == 0) ? "UTF-16LE" : "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if (parent.equalsIgnoreCase(path)
				|| (path.lastIndexOf('/') != -1 && path.endsWith("/" + parent))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Takes the bytes from offset 6 up to the first CR LF found at or after offset 12 and lets
	 * FilePathItem.isFileItemEqual compare them with parent_raw. A buffer without CR LF never
	 * matches.
	 */
	boolean isReceiveBufCurrect(byte[] parent_raw, byte[] buf) {
		if (parent_raw == null || parent_raw.length < 7) {
			return false;
		}

		if (buf == null || buf.length < 14) {
			return false;
		}

		int pre_index = 12;
		for (int i = pre_index; i < buf.length - 1; ++i) {
			if (buf[i] == 0x0d && buf[i + 1] == 0xa) {
				byte[] tempbuf = new byte[i - 6];
				System.arraycopy(buf, 6, tempbuf, 0, i - 6);
				return FilePathItem.isFileItemEqual(parent_raw, tempbuf);
			}
		}
		return false;
	}

	public List<FilePathItem> getFilePathItemListFromBuf(byte[] buf)
			throws UnsupportedEncodingException {
		if (buf == null || buf.length < 6) {
			return null;
		}
		List<FilePathItem> list = new ArrayList<FilePathItem>();
		FilePathItem tempItem;
		// The 6-byte header holds three big-endian shorts: package index, package total and CRC.
		// Only the total is kept, in mCurrentPackageFlag.
		short packageIndex = (short) ((buf[0] << 8) | (buf[1] & 0x00ff));
		short packageTotal = (short) ((buf[2] << 8) | (buf[3] & 0x00ff));
		short packageCRC = (short) ((buf[4] << 8) | (buf[5] & 0x00ff));
		int pre_index = 6;
		int next_index = 12;
		// Entries start at offset 6 and are separated by CR LF; the search for a separator skips
		// the first bytes of each entry before looking. The last entry ends at the buffer's final
		// byte. Entries that FilePathItem.create rejects with null are dropped.
		for (int i = pre_index + 6; i < buf.length; ++i) {
			if ((i < buf.length - 1 && buf[i] == 0x0d && buf[i + 1] == 0xa)
					|| (i == buf.length - 1)) {
				next_index = i;
				byte[] tempbuf = new byte[next_index - pre_index];
				System.arraycopy(buf, pre_index, tempbuf, 0, next_index
						- pre_index);
				tempItem = FilePathItem.create(tempbuf);
				if (tempItem != null)
					list.add(tempItem);
				// The next entry starts just past the two separator bytes.
				pre_index = next_index + 2;
				i = pre_index + 6;
			}
		}
		mCurrentPackageFlag = packageTotal;
		return list;
	}

	public short getReceivePackageFlag(byte[] buf) {
		short packageTotal = -1;
		if (buf != null && buf.length >= 4) {
			// Reads the same package-total field as the directory-packet header; -1 means the
			// buffer is shorter than 4 bytes.
			packageTotal = (short) ((buf[2] << 8) | (buf[3] & 0x00ff));
		}
		return packageTotal;
	}

	public short getReceivePackageCRC(byte[] buf) {
		short packageCRC = -1;
		if (buf != null && buf.length >= 6) {
			packageCRC = (short) ((buf[4] << 8) | (buf[5] & 0xff));
		}
		return packageCRC;
	}

	/**
	 * Builds the status reply for a read-directory command, echoing the tag of the device's
	 * command.
	 */
	public byte[] getReadDirCSWFrame(int tag, byte status) {
		BTCSW mBTCSW = new BTCSW();
		mBTCSW.BTCSW_Tag = tag;
		mBTCSW.BTCSW_status = status;
		return mBTCSW.getBtcSwFrame();
	}

	public boolean isRightBTCSWFrame(byte[] buf, int tag) {
		BTCSW btcSw = BTCSW.createFromBuf(buf);
		if (btcSw != null && btcSw.BTCSW_Tag == tag) {
			return true;
		}
		return false;
	}

	public boolean isBTCSWFrame(byte[] buf) {
		BTCSW btcSw = BTCSW.createFromBuf(buf);
		if (btcSw != null) {
			return true;
		}
		return false;
	}

	public byte getBTCSWFrameStatus(byte[] buf, int tag) {
		BTCSW btcSw = BTCSW.createFromBuf(buf);
		if (btcSw != null && btcSw.BTCSW_Tag == tag) {
			return btcSw.BTCSW_status;
		}
		return -1;
	}

	/**
	 * Returns the top 16 bits of the data residue, with the mode in the high byte and the status
	 * in the low byte; residue 0x0302xxxx gives 0x0302. -1 means the frame did not parse or the
	 * tag differed.
	 */
	public short getDeviceModeStatusFromBTCSWFrame(byte[] buf, int tag) {
		BTCSW btcSw = BTCSW.createFromBuf(buf);
		if (btcSw != null && btcSw.BTCSW_Tag == tag) {
			return (short) (btcSw.BTCSW_DataResidue >>> 16);
		}
		return -1;
	}

	public BTCSW getBTCSWStructFromBuf(byte[] buf) {
		return BTCSW.createFromBuf(buf);
	}

	/**
	 * 解析从设备传来的BTCBW结构的数据帧
	 */
	public BTCBW getBTCBWStructFromBuf(byte[] buf) {
		return BTCBW.createFromBuf(buf);
	}

	public boolean isRightBTCBWFrameFromDevice(byte[] buf) {
		BTCBW btcBW = BTCBW.createFromBuf(buf);
		if (btcBW == null) {
			return false;
		}
		return true;
	}

	public short getStatusFromBTCBWFrameBuf(byte[] buf) {
		BTCBW btcBW = BTCBW.createFromBuf(buf);
		if (btcBW != null) {
			return btcBW.BTCBW_CB.Status;
		}
		return -1;
	}

	/**
	 * Gives the same value as getStatusFromBTCBWFrameBuf; the Status field packs the mode in its
	 * high byte and the play status in its low byte.
	 */
	public short getDeviceModeStatusFromBTCBWFrame(byte[] buf) {
		BTCBW btcBW = BTCBW.createFromBuf(buf);
		if (btcBW != null) {
			return btcBW.BTCBW_CB.Status;
		}
		return -1;
	}

	/**
	 * 解析从设备获取的收音频点个数列表和频点列表
	 * 
	 * @return {[station_index=1,station_frequency=881],[station_index=2,
	 *         station_frequency=977]}
	 */
	public List<Map<String, Integer>> getRadioStationListFromBTCBWFrame(
			byte[] buf) {
		BTCBW btcBW = BTCBW.createFromBuf(buf);
		// The frame is accepted only if the declared transfer length equals the actual payload
		// length.
		if (btcBW != null && btcBW.data != null
				&& btcBW.BTCBW_DataTransferLength == btcBW.data.length
				&& btcBW.data.length > 0) {
			int len = btcBW.data.length;
			byte count_s = btcBW.data[0];
			byte count_d = 0;
			int index;
			int frequency;
			List<Map<String, Integer>> list = new ArrayList<Map<String, Integer>>();
			// data[0] is the station count, followed by 3-byte records: an index byte and a
			// big-endian unsigned frequency. Data {2, 1,0x03,0x71, 2,0x03,0xD1} gives 881 and 977.
			// A trailing partial record is ignored, and a count mismatch returns null.
			for (int i = 1; i < len - 2; i += 3) {
				index = btcBW.data[i];
				frequency = ((btcBW.data[i + 1] << 8) & 0xff00)
						| (btcBW.data[i + 2] & 0x00ff);
				Map<String, Integer> map = new HashMap<String, Integer>();
				map.put(Flags.STR_RADIO_STATION_INDEX, index);
				map.put(Flags.STR_RADIO_STATION_FREQUENCY, frequency);
				list.add(map);
				++count_d;
			}
			if (count_s == count_d) {
				return list;
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * 获取当前播放的模式，状态，音量，歌曲名，歌曲文件ID等信息
	 */
	public DevicePlayInfo getDevicePlayInfoFromBTCBW(BTCBW cbw) {
		if (cbw == null) {
			return null;
		}
		DevicePlayInfo info = new DevicePlayInfo();

		if (cbw.BTCBW_CB.OP == BTC_CMD_SEND_MODE_INFO) {
			if (cbw.data != null && cbw.data.length > 0) {
				int count = cbw.data[0];
				// Each mode record is 17 bytes, a mode byte and a 16-byte NUL-padded ASCII name,
				// after the count byte; 3 modes need exactly 52 bytes, or the table is not
				// updated.
				if (cbw.data.length == count * 17 + 1) {
					List<PlayModeInfo> list = new ArrayList<PlayModeInfo>();
					for (int i = 0; i < count; ++i) {
						byte mode = cbw.data[1 + i * 17];
						String name = "";
						int index = 2;
						int len = 0;
						// The name ends at the first zero byte or after 16 bytes, whichever comes
						// first.
						while (len < 16) {
							if (cbw.data[index + i * 17 + len] != 0) {
								++len;
							} else {
								break;
							}
						}
						try {
							name = new String(cbw.data, index + 17 * i, len,
									"US-ASCII");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						PlayModeInfo modeinfo = new PlayModeInfo(mode, name);
						if (DBG)
							Log.e(TAG,
									"===================================================");
						if (DBG)
							Log.e(TAG, "mode=" + mode + ", name=" + name);
						if (DBG)
							Log.e(TAG,
									"===================================================");
						list.add(modeinfo);
					}
					info.mPlayModeInfoList = list;
					// Replaces the shared table that getPlayModeName reads; the mode decoding
					// below already uses the new table.
					mPlayModeInfoList = list;
				}
			}
		}

		info.mMode = (byte) (cbw.BTCBW_CB.Status >>> 8);
		info.mStatus = (byte) (cbw.BTCBW_CB.Status);
		// A status other than 0 or -1 (0xFF) turns off the ID3 request; the music-file branch
		// below can turn it back on.
		if (info.mStatus != 0 && info.mStatus != -1) {
			info.mNeedId3Info = false;
		}
		info.mVolume = cbw.BTCBW_CB.reserve[0];

		// Only frames whose mode resolves to the music or radio name through the learned table
		// fill the reserve-based fields; for any other mode they stay at their defaults.
		if (getPlayModeName(info.mMode).equals(Flags.STR_DEVICE_MODE_MUSIC)) {
			info.mEqMode = cbw.BTCBW_CB.reserve[1];
			info.mCycleMode = cbw.BTCBW_CB.reserve[2];
			info.mUsbSdMode = cbw.BTCBW_CB.reserve[3];
			// reserve[3] supplies both the storage mode above and the high byte of this CRC, and
			// reserve[4] supplies the low byte.
			info.mCRC = (short) (((cbw.BTCBW_CB.reserve[3] << 8) & 0xff00) | (cbw.BTCBW_CB.reserve[4] & 0x00ff));
		} else if (getPlayModeName(info.mMode).equals(Flags.STR_DEVICE_MODE_RADIO)) {
			short temp = (short) (((cbw.BTCBW_CB.reserve[1] << 8) & 0xff00) | (cbw.BTCBW_CB.reserve[2] & 0x00ff));
			// Frequency bytes 0x03,0x71 give 881. A zero frequency sets frequency, index and
			// station count all to -1.
			info.mStationFrequency = (temp == 0) ? -1 : temp;
			info.mStationIndex = (temp == 0) ? -1 : cbw.BTCBW_CB.reserve[3];
			info.mStationAmount = (temp == 0) ? -1 : cbw.BTCBW_CB.reserve[4];
		}

		// 收音频率
		if (cbw.BTCBW_CB.OP == BTC_CMD_SEND_FM_INFO) {
			if (cbw.data != null && cbw.data.length > 0) {
				List<Map<String, Integer>> list = new ArrayList<Map<String, Integer>>();
				byte count_s = cbw.data[0];
				byte count_d = 0;
				Log.i(TAG, "count_s==" + count_s);
				int index;
				int frequency;
				// Uses the same 3-byte station records as getRadioStationListFromBTCBWFrame,
				// without checking the transfer length. The list is stored only when the count
				// matches.
				for (int i = 1; i < cbw.data.length - 2; i += 3) {
					index = cbw.data[i];
					frequency = ((cbw.data[i + 1] << 8) & 0xff00)
							| (cbw.data[i + 2] & 0x00ff);
					Map<String, Integer> map = new HashMap<String, Integer>();
					map.put(Flags.STR_RADIO_STATION_INDEX, index);
					map.put(Flags.STR_RADIO_STATION_FREQUENCY, frequency);
					list.add(map);
					++count_d;
				}
				if (count_s == count_d) {
					info.mStationList = list;
				}
			}

		}

		// 播放音乐相关信息
		if ((cbw.BTCBW_CB.OP == BTC_CMD_SEND_MUSIC_FILE_INFO || cbw.BTCBW_CB.OP == BTC_CMD_SEND_ID3V2_APIC_INFO)
				&& cbw.data != null && cbw.data.length > 5) {
			// Bytes 0 to 3 are the playing file id read big-endian, byte 4 selects the name
			// encoding, and the name follows from byte 5.
			info.mPlayingFileId = ((cbw.data[0] << 24) & 0xff000000)
					| ((cbw.data[1] << 16) & 0x00ff0000)
					| ((cbw.data[2] << 8) & 0x0000ff00)
					| (cbw.data[3] & 0x000000ff);
			byte encode = cbw.data[4];
			if (encode == 0) {
				try {
					info.mPlayingFileName = new String(cbw.data, 5,
							cbw.data.length - 5, "UTF-16LE");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else if (encode == 1) {
				// For GBK names, trailing zero bytes are trimmed but byte 5 is always kept.
				// Encodings other than 0 and 1 leave the file name unset.
				int end = 0;
				try {
					end = cbw.data.length - 1;
					while (end > 5 && cbw.data[end] == 0) {
						--end;
					}
					info.mPlayingFileName = new String(cbw.data, 5, end + 1
							- 5, "GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			// 代表是在播放音乐
			info.mNeedId3Info = true;
			// A music-file frame overrides the status decoded from the Status field, marking
			// playback with ID3 data wanted.
			info.mStatus = 0;
		}

		// 获取当前时间
		if (cbw.BTCBW_CB.OP == BTC_CMD_GET_RTC_TIME) {
			RtcInfo tinfo = new RtcInfo();
			// Address packs year in its upper 16 bits, a 1-based month and the day, and the month
			// is stored 0-based. Length packs hour, minute and second from its top byte down, so
			// 0x0E1E0500 reads as 14:30:05. An out-of-range field discards the whole time.
			tinfo.mYear = (short) (cbw.BTCBW_CB.Address >>> 16);
			tinfo.mMonth = (byte) (((byte) (cbw.BTCBW_CB.Address >>> 8)) - 1);
			tinfo.mDay = (byte) (cbw.BTCBW_CB.Address);
			tinfo.mHour = (byte) (cbw.BTCBW_CB.Length >>> 24);
			tinfo.mMinute = (byte) (cbw.BTCBW_CB.Length >>> 16);
			tinfo.mSecond = (byte) (cbw.BTCBW_CB.Length >>> 8);
			if (tinfo.mYear > 0 && tinfo.mYear < 10000 && tinfo.mMonth >= 0
					&& tinfo.mMonth <= 12 && tinfo.mDay > 0
					&& tinfo.mDay <= 31 && tinfo.mHour >= 0
					&& tinfo.mHour < 24 && tinfo.mMinute >= 0
					&& tinfo.mMinute < 60 && tinfo.mSecond >= 0
					&& tinfo.mSecond < 60) {
				info.mRtcInfo = tinfo;
			}
		}

		// 获取当前闹钟
		if (cbw.BTCBW_CB.OP == BTC_CMD_GET_RTC_ALARM) {
			RtcInfo ainfo = new RtcInfo();
			ainfo.mAlarmYear = (short) (cbw.BTCBW_CB.Address >>> 16);
			ainfo.mAlarmMonth = (byte) (((byte) (cbw.BTCBW_CB.Address >>> 8)) - 1);
			ainfo.mAlarmDay = (byte) (cbw.BTCBW_CB.Address);
			// The alarm reuses the time layout, except that byte 8-15 of Length is the alarm mode
			// and its low byte is the on/off flag.
			ainfo.mAlarmHour = (byte) (cbw.BTCBW_CB.Length >>> 24);
			ainfo.mAlarmMinute = (byte) (cbw.BTCBW_CB.Length >>> 16);
			ainfo.mAlarmMode = (byte) (cbw.BTCBW_CB.Length >>> 8);
			ainfo.mAlarmOnOff = (byte) (cbw.BTCBW_CB.Length);
			// The alarm hour is accepted from 0 to 23 and the mode only from 1 to 3. The same
			// limits apply in getRtcSettingFrame.
			if (ainfo.mAlarmYear > 0 && ainfo.mAlarmYear < 10000
					&& ainfo.mAlarmMonth >= 0 && ainfo.mAlarmMonth <= 12
					&& ainfo.mAlarmDay > 0 && ainfo.mAlarmDay <= 31
					&& ainfo.mAlarmHour >= 0 && ainfo.mAlarmHour < 24
					&& ainfo.mAlarmMinute >= 0 && ainfo.mAlarmMinute < 60
					&& ainfo.mAlarmMode > 0 && ainfo.mAlarmMode < 4
					&& (ainfo.mAlarmOnOff == 0 || ainfo.mAlarmOnOff == 1)) {
				info.mRtcInfo = ainfo;
			}
		}

		return info;
	}

	/**
	 * 获取当前播放的模式，状态，音量以及错误信息
	 */
	public DevicePlayInfo getDevicePlayInfoFromBTCSW(BTCSW csw,
			boolean forReadDir) {
		if (csw == null) {
			return null;
		}
		DevicePlayInfo info = new DevicePlayInfo();
		if (forReadDir) {
			// For directory reads, status 1 means the device's list already matches the sent CRC,
			// 2 means the path does not exist, and 3 means the storage is unreadable or absent;
			// status 0 sets no flag.
			if (csw.BTCSW_status != 0)
				if (csw.BTCSW_status == 1) {// 设备已得到最新的列表数据
					info.mBrowserReadDirCRCEqualed = true;
				} else if (csw.BTCSW_status == 2) {// 没有这个路径
					info.mBrowserReadDirError = true;
				} else if (csw.BTCSW_status == 3) {// SD读失败，或者没接U盘
					info.mMediaNotReady = true;
				}
		} else {
			// Outside directory reads, the top two bytes of the data residue carry the mode and
			// the play status. Status 3 still marks the media as not ready.
			info.mMode = (byte) (csw.BTCSW_DataResidue >>> 24);
			info.mStatus = (byte) (csw.BTCSW_DataResidue >>> 16);

			if (info.mStatus == Flags.DEVICE_STAUS_CHANGE_STORAGE) {
				info.mBrowserMediaChanged = true;
			}
			if (csw.BTCSW_status == 3) {
				info.mMediaNotReady = true;
			}
		}
		return info;
	}

	/**
	 * 设置开发板的RTC时间或闹钟
	 */
	public byte[] getRtcSettingFrame(RtcInfo info) {
		if (info == null) {
			return null;
		}
		BTCBW mBTCBW = new BTCBW();
		mBTCBW.BTCBW_tag = mRandom.nextInt();
		mBTCBW.data = null;
		// 闹钟 优先
		if (info.mAlarmYear > 0 && info.mAlarmYear < 10000
				&& info.mAlarmMonth >= 0 && info.mAlarmMonth <= 12
				&& info.mAlarmDay > 0 && info.mAlarmDay <= 31
				&& info.mAlarmHour >= 0 && info.mAlarmHour < 24
				&& info.mAlarmMinute >= 0 && info.mAlarmMinute < 60
				&& info.mAlarmMode > 0 && info.mAlarmMode < 4
				&& (info.mAlarmOnOff == 0 || info.mAlarmOnOff == 1)) {
			// Months are held 0-based, so 1 is added to restore the device's 1-based month before
			// packing.
			byte tmonth = (byte) (info.mAlarmMonth + 1);
			mBTCBW.BTCBW_CB.OP = BTC_CMD_SET_RTC_ALARM;
			mBTCBW.BTCBW_CB.Address = ((info.mAlarmYear & 0xffff) << 16)
					| ((tmonth << 8) & 0xff00)
					| (info.mAlarmDay & 0x00ff);
			// Hour 7, minute 30, mode 1 and on pack to Length 0x071E0101.
			mBTCBW.BTCBW_CB.Length = ((info.mAlarmHour & 0xff) << 24)
					| ((info.mAlarmMinute & 0xff) << 16)
					| ((info.mAlarmMode & 0xff) << 8)
					| (info.mAlarmOnOff & 0x00ff);
			mBTCBW.BTCBW_CB.Status = 0;
			return mBTCBW.getBtcBWFrame();
		} else if (info.mYear > 0 && info.mYear < 10000 && info.mMonth >= 0
				&& info.mMonth <= 12 && info.mDay > 0 && info.mDay <= 31
				&& info.mHour >= 0 && info.mHour < 24 && info.mMinute >= 0
				&& info.mMinute < 60 && info.mSecond >= 0 && info.mSecond < 60) {
			byte tmonth = (byte) (info.mMonth + 1);
			mBTCBW.BTCBW_CB.OP = BTC_CMD_SET_RTC_TIME;
			mBTCBW.BTCBW_CB.Address = ((info.mYear & 0xffff) << 16)
					| ((tmonth << 8) & 0xff00)
					| (info.mDay & 0x00ff);
			// The low byte of Length stays zero for a time setting.
			mBTCBW.BTCBW_CB.Length = ((info.mHour & 0xff) << 24)
					| ((info.mMinute & 0xff) << 16)
					| ((info.mSecond & 0xff) << 8);
			mBTCBW.BTCBW_CB.Status = 0;
			return mBTCBW.getBtcBWFrame();
		} else {
			// Neither the alarm nor the time fields pass validation, so no frame is built.
			return null;
		}
	}

	/**
	 * 获取开发板RTC时间的命令帧
	 */
	public byte[] getReadRctTimeFrame() {
		// Only the opcode and tag are set; the device answers with a BTCBW whose opcode
		// getDevicePlayInfoFromBTCBW decodes as a time.
		BTCBW mBTCBW = new BTCBW();
		mBTCBW.BTCBW_tag = mRandom.nextInt();
		mBTCBW.BTCBW_CB.OP = BTC_CMD_GET_RTC_TIME;
		return mBTCBW.getBtcBWFrame();
	}

	/**
	 * Builds the matching request for the alarm, whose reply is decoded by the alarm branch of
	 * getDevicePlayInfoFromBTCBW.
	 */
	public byte[] getReadRctAlarmFrame() {
		BTCBW mBTCBW = new BTCBW();
		mBTCBW.BTCBW_tag = mRandom.nextInt();
		mBTCBW.BTCBW_CB.OP = BTC_CMD_GET_RTC_ALARM;
		return mBTCBW.getBtcBWFrame();
	}

}
