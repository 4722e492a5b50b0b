/*
 * Carries a device clock reading and an alarm setting as plain public fields, each starting at -1
 * until a caller assigns it.
 */
package com.jieli.bluetoothcontrol;

public class RtcInfo {
	public short mYear = -1;
	public byte mMonth = -1;
	public byte mDay = -1;
	public byte mHour = -1;
	public byte mMinute = -1;
	public byte mSecond = -1;

	public short mAlarmYear = -1;
	public byte mAlarmMonth = -1;
	public byte mAlarmDay = -1;
	public byte mAlarmHour = -1;
	public byte mAlarmMinute = -1;
	public byte mAlarmMode = -1;
	public byte mAlarmOnOff = -1;

	@Override
	public String toString() {
		return "[mYear=" + mYear + ",mMonth==" + mMonth + ",mDay=" + mDay
				+ ",mHour=" + mHour + ",mMinute=" + mMinute + ",mSecond="
				+ mSecond + ",mAlarmYear=" + mAlarmYear + ",mAlarmMonth="
				+ mAlarmMonth + ",mAlarmDay=" + mAlarmDay + ",mAlarmHour="
				+ mAlarmHour + ",mAlarmMinute=" + mAlarmMinute + ",mAlarmMode="
				+ mAlarmMode + ",mAlarmOnOff=" + mAlarmOnOff + "]";
	}

	@Override
	public RtcInfo clone() {
		RtcInfo ret = new RtcInfo();
		ret.mYear = this.mYear;
		ret.mMonth = this.mMonth;
		ret.mDay = this.mDay;
		ret.mHour = this.mHour;
		ret.mMinute = this.mMinute;
		ret.mSecond = this.mSecond;
		ret.mAlarmYear = this.mAlarmYear;
		ret.mAlarmMonth = this.mAlarmMonth;
		ret.mAlarmDay = this.mAlarmDay;
		ret.mAlarmHour = this.mAlarmHour;
		ret.mAlarmMinute = this.mAlarmMinute;
		ret.mAlarmMode = this.mAlarmMode;
		ret.mAlarmOnOff = this.mAlarmOnOff;
		return ret;
	}
}
