/*
 * Gathers the program's named constants in one class with no methods or state: byte codes for
 * status, EQ, cycle and storage selection, string keys and values, int message identifiers, and
 * short control codes. Every field is a static final primitive or String with a constant
 * initializer, so Java inlines each value into the classes that use it, and after a value changes
 * every user must be recompiled or it keeps the old number. Groups are kept apart only by their
 * name prefix, and the same numbers recur across groups, so a value alone does not say which group
 * it belongs to.
 */
package com.jieli.bluetoothcontrol;

public class Flags {
	/**
	 * These status codes continue the 0 to 7 block further down. Together they cover 0 to 12 plus
	 * 14, and no status constant takes the value 13.
	 */
	public static final byte DEVICE_STAUS_RECORD_SAVE = 0x08;
	public static final byte DEVICE_STAUS_RECORD_FM = 0x09;
	public static final byte DEVICE_STAUS_RECORD_AUX = 0x0A;
	public static final byte DEVICE_STAUS_RECORD_MIC = 11;
	public static final byte DEVICE_STAUS_RTC_ALARMING = 12;
	public static final byte DEVICE_STAUS_MUS_DEL_OK = 14;

	/**
	 * The four values are 0x00, 0x01, 0x02 and 0x50, all below 0x80. Each one therefore has the
	 * same value as a signed byte and as an unsigned int read from a stream, so either can be
	 * compared directly.
	 */
	public static final byte AC41_BT_SDK_00 = 0x00;
	public static final byte AC41_BT_SDK_01 = 0x01;
	public static final byte AC41_BT_SDK_02 = 0x02;
	public static final byte AC41_BT_SDK_50 = 0x50;

	/**
	 * In Java (byte) 0xFF is -1, so this equals a byte read as 0xFF but not the int 255. Compare
	 * it against a raw byte, or compare (value & 0xFF) with (DEVICE_STAUS_NO_DEAL & 0xFF).
	 */
	public static final byte DEVICE_STAUS_NO_DEAL = (byte) 0xFF;
	public static final byte DEVICE_STAUS_NONE = 0;
	public static final byte DEVICE_STAUS_STOP = 1;
	public static final byte DEVICE_STAUS_PLAY = 2;
	public static final byte DEVICE_STAUS_PAUSE = 3;
	public static final byte DEVICE_STAUS_SETTING = 4;
	public static final byte DEVICE_STAUS_FM_SEARCHING = 5;
	public static final byte DEVICE_STAUS_CHANGE_STORAGE = 6;
	public static final byte DEVICE_STAUS_RECORD_PREPARE = 7;

	// MUSIC EQ
	public static final byte DEVICE_MUSIC_EQ_MODE_NORMAL = 0;
	/**
	 * With NORMAL at 0, the EQ modes run 0 to 5 in steps of one. The same numbers appear in the
	 * cycle and storage groups below, so a bare byte does not tell which of these groups it came
	 * from.
	 */
	public static final byte DEVICE_MUSIC_EQ_MODE_ROCK = 1;
	public static final byte DEVICE_MUSIC_EQ_MODE_POP = 2;
	public static final byte DEVICE_MUSIC_EQ_MODE_CLASSIC = 3;
	public static final byte DEVICE_MUSIC_EQ_MODE_JAZZ = 4;
	public static final byte DEVICE_MUSIC_EQ_MODE_COUNTRY = 5;
	// MUSIC CYCLE MODE
	public static final byte DEVICE_MUSIC_CYCLE_MODE_REPEAT_ALL = 0;
	/**
	 * Cycle modes run 0 to 3, with REPEAT_ALL at 0 just above.
	 */
	public static final byte DEVICE_MUSIC_CYCLE_MODE_REPEAT_FOLDER = 1;
	public static final byte DEVICE_MUSIC_CYCLE_MODE_REPEAT_ONE = 2;
	public static final byte DEVICE_MUSIC_CYCLE_MODE_RANDOM = 3;
	// USB AND SD MODE
	public static final byte DEVICE_MUSIC_USB_MODE = 0;
	/**
	 * Only two storage choices are defined: USB at 0 and SD at 1.
	 */
	public static final byte DEVICE_MUSIC_SD_MODE = 1;	

	public static final String STR_DEVICE_STATUS = "device_status";
	public static final String STR_DEVICE_ADDRESS = "device_address";
	public static final String STR_DEVICE_NAME = "device_name";
	public static final String STR_DEVICE_SOCKET_STATUS = "device_socket_status";
	public static final String STR_DEVICE_STATUS_BONDED = "BONDED";
	public static final String STR_DEVICE_STATUS_BONDING = "BONDING";
	public static final String STR_DEVICE_STATUS_UNBONDED = "UNBONDED";
	public static final String STR_DEVICE_STATUS_CONNECTED = "CONNECTED";
	/**
	 * This holds the same text as STR_DEVICE_STATUS_CONNECTED, so String.equals cannot tell a
	 * socket-status value from a bond-status value. Only the key the value was stored under can.
	 */
	public static final String STR_DEVICE_SOCKET_STATUS_CONNECTED = "CONNECTED";
	public static final String STR_DEVICE_SOCKET_STATUS_DISCONNECTED = "DISCONNECTED";
	
	/**
	 * All eight mode strings are distinct, so each one maps to exactly one mode.
	 */
	public static final String STR_DEVICE_MODE_UDISK = "udsik";
	public static final String STR_DEVICE_MODE_RADIO = "radio";
	public static final String STR_DEVICE_MODE_RECORD = "record";
	public static final String STR_DEVICE_MODE_LINE_IN = "linein";
	public static final String STR_DEVICE_MODE_MUSIC = "music";
	public static final String STR_DEVICE_MODE_BLUETOOTH = "bt_case";
	public static final String STR_DEVICE_MODE_RTC = "rtc";
	public static final String STR_DEVICE_MODE_MAIN = "main";

	public static final String STR_RESULT = "RESULT";
	public static final String STR_INDEX = "INDEX";
	public static final String STR_RADIO_STATION_INDEX = "station_index";
	public static final String STR_RADIO_STATION_FREQUENCY = "station_frequency";
	public static final String STR_RADIO_STATION_SELECTED = "station_selected";
	public static final String STR_DISPLAY_NAME = "DISPLAY_NAME";
	public static final String STR_ICON = "ICON";
	public static final String STR_NAME = "NAME";

	public static final String STR_DB_OP_FLAG = "db_op_flag";
	public static final String STR_DB_OP_FLAG_NONE = "none";
	public static final String STR_DB_OP_FLAG_INSERT = "insert";
	public static final String STR_DB_OP_FLAG_UPDATE = "update";
	public static final String STR_DB_OP_FLAG_DELETE = "delete";

	/**
	 * The result has three states told apart by sign: negative for an error, zero while still
	 * waiting, positive once done.
	 */
	public static final int READ_DIR_STATUS_ERROR = -1;
	public static final int READ_DIR_STATUS_OK = 1;
	public static final int READ_DIR_STATUS_WAIT = 0;

	/**
	 * 0x1000 is 4096.
	 */
	public static final int REQUEST_CODE_SELECTED_BLUETOOTH_DEVICE = 0x1000;

	public static final String STR_FILE_PATH_SUBTABLE 	= "_subtable";
	public static final String STR_FILE_PATH_ID 		= "_id";
	public static final String STR_FILE_PATH_NAME 		= "_name";
	public static final String STR_FILE_PATH_INDEX 		= "_index";
	public static final String STR_FILE_PATH_FLAG 		= "_flag";
	public static final String STR_FILE_PATH_JUSTVISIT 	= "_visit";
	public static final String STR_FILE_PATH_CODE 	 	= "_code";
	public static final String STR_FILE_PATH_CRC 	    = "_crc";
	
	/**
	 * The path/file flag and the code values are the strings "0" and "1", not numbers. They must
	 * be compared with equals and are not interchangeable with the int or byte constants in this
	 * class.
	 */
	public static final String STR_FILE_PATH_FLAG_PATH	= "0";
	public static final String STR_FILE_PATH_FLAG_FILE	= "1";
	
	public static final String STR_FILE_PATH_CODE_UNICODE = "0";
	public static final String STR_FILE_PATH_CODE_ASCII   = "1";

	/**
	 * Message identifiers run 0x3011 to 0x3022 and then 0x3033 to 0x3035, and all are distinct, so
	 * each can be its own case label in one switch. The values are hex, so 0x3019 is followed by
	 * 0x3020, leaving 0x301A to 0x301F unused.
	 */
	public static final int MESSAGE_BLUETOOTH_BROADCAST = 0x3011;
	public static final int MESSAGE_UPDATE_FILELIST = 0x3012;
	public static final int MESSAGE_DATA_RECEIVING = 0x3013;
	
	public static final int MESSAGE_RFCOMM_CONNECTED = 0x3014;
	public static final int MESSAGE_RFCOMM_DISCONNECTED = 0x3015;
	public static final int MESSAGE_DEVICE_STORAGE_MEDIA_CHANGED = 0x3016;
	public static final int MESSAGE_DEVICE_EXIT_BROWSE_MODE = 0x3017;
	public static final int MESSAGE_DEVICE_MODE_STATUS_UPDATE = 0x3018;

	public static final int MESSAGE_UPDATE_PLAYING_FILE_INFO = 0x3019;
	
	public static final int MESSAGE_DEVICE_RTC_INFO_UPDATE =  0x3020;
	public static final int MESSAGE_DEVICE_STORAGE_MEDIA_NOT_READY = 0x3021;
	public static final int MESSAGE_DEVICE_MODE_LIST_UPDATE = (0x3022);
	
	public static final int MESSAGE_VERSION_ID_SUCCESS_PAIRED = (0x3033);
	public static final int MESSAGE_VERSION_ID_FAILED_PAIRED = (0x3034);
	
	public static final int MESSAGE_RADIO_STATION = (0x3035);
	
	/**
	 * Every control code here is below 0x8000, so each fits a signed short unchanged. The (short)
	 * casts in the FM group leave the values exactly as written.
	 */
	public static final short CONTROL_FLAG_PLAYPAUSE = 0x5050;
	public static final short CONTROL_FLAG_PREV = 0x502D;
	public static final short CONTROL_FLAG_NEXT = 0x4E2B;
	public static final short CONTROL_FLIE_MUSIC_DELETE = 0x4445;

	public static final short CONTROL_FLAG_GET_MODE = 0x4D49;
	public static final short CONTROL_FLAG_GET_ID3 = 0x4944;
	public static final short CONTROL_FLAG_MODE = 0x4D44;
	public static final short CONTROL_FLAG_MODESTATUS = 0x4D53;

	public static final short CONTROL_FLAG_VOL_INC = 0x562B;		
	public static final short CONTROL_FLAG_VOL_DEC = 0x562D;	
	public static final short CONTROL_FLAG_VOL = 0x5643;
	
	public static final short CONTROL_FLAG_CYCLE = 0x4359;
	
	// FM
	public static final short CONTROL_FLAG_FM_UP_SEARCH 		= (short) 0x4155;
	public static final short CONTROL_FLAG_FM_DOWN_SEARCH 	= (short) 0x4144;
	public static final short CONTROL_FLAG_FM_START_SEARCH 	= (short) 0x464D;
	public static final short CONTROL_FLAG_FM_SELECT 			= (short) 0x5343;
	public static final short CONTROL_FLAG_FM_DEL_FREQUENCY 	= (short) 0x4446;	
	public static final short CONTROL_FLAG_FM_SAVE_FREQUENCY 	= 0x5346;
	public static final short CONTROL_FLAG_FM_PREVIOUS 		= (short) 0x4C46;
	public static final short CONTROL_FLAG_FM_MD 				= (short) 0x4644;
	public static final short CONTROL_FLAG_FM_NEXT 			= (short) 0x4E46;
	
	public static final short CONTROL_FLAG_EQ = 0x4551;
	
	public static final short CONTROL_FLAG_CHANGE_USB_SD = 0x4E44;
	
	public static final short CONTROL_FLAG_RECORD_START = 0x5245;
	
	/**
	 * This has the same value, 0x4E2B, as CONTROL_FLAG_NEXT. The two cannot both be case labels in
	 * one switch, and a received 0x4E2B matches both.
	 */
	public static final short CONTROL_FLAG_RECORD_SAVE = 0x4E2B;	
	
	public static final short CONTROL_FLAG_RECORD_PLAY = 0x5052;	
	
	public static final short CONTROL_DEVICE_AND_APP_VERSION = 0x4756;
	
	/**
	 * This has the same value, 0x4944, as CONTROL_FLAG_GET_ID3, so the same one-switch limit
	 * applies.
	 */
	public static final short CONTROL_DEVICE_ID_VERSION = 0x4944;
	
	public static final short CONTROL_FLAG_ALARM = 0x414C;
	
	/**
	 * 0x7777 differs from every control code above it.
	 */
	public static final short SOCKET_SOURCE_DATA = 0x7777;
	
}
