/*
 * Byte codes for SDK versions and device statuses, plus one int message code, kept together as
 * shared public constants.
 */
package com.jieli.bluetoothplayer;

public class FlagsVersion {

	public static final byte AC41_BT_SDK_00 		= 0x00;
	public static final byte AC41_BT_SDK_01 		= 0x01;
	public static final byte AC41_BT_SDK_02 		= 0x02;
	public static final byte AC41_BT_SDK_50			= 0x50;

	public static final byte STAUS_NO_DEVICE			= 0x10;
	public static final byte STAUS_START_AUX_FM_REC 	= 0x0F;
	public static final byte DEVICE_STAUS_CLOSE_ALARMING= 0x0D;
	public static final byte DEVICE_STAUS_MUS_DEL_OK	= 0x0E;
	public static final byte DEVICE_STAUS_RTC_ALARMING 	= 0x0C;
	public static final int MESSAGE_RADIO_STATION			= 12341;


	
}
