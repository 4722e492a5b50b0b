/*
 * Checks the byte layout of the command frame (signature JLBT) and the status frame (BTST) in both
 * directions, then feeds hand-built speaker frames into a BluetoothControl and reads what it makes
 * of them from the messages it posts. The Host rule keeps each test's control, and Messages
 * records the posted messages so a test can fetch the last one with a given what code. The tests
 * cover the tag match between a sent command and its status answer, the clock and alarm fields
 * with their month shift, the count checks on mode and station lists, and version-id pairing.
 */
package com.jieli.bluetoothcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.os.Message;

import com.jieli.host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** The frames both ways, and what the control makes of the speaker's frames. */
@RunWith(RobolectricTestRunner.class)
public class FramesTest {
	@Rule
	public final Host host = new Host();
	private final BluetoothControl control = host.keep(new BluetoothControl(RuntimeEnvironment.getApplication()));
	private final Messages messages = new Messages(control);

	@Test
	public void commandAndStatusFramesRoundTripBigEndian() {
		// A 31-byte header (signature, tag and command block) plus three data bytes gives the
		// 34-byte frame; the data starts at offset 31, so buf[31] is the first data byte.
		BTCBW cbw = new BTCBW();
		cbw.BTCBW_tag = 0x81020304;
		cbw.BTCBW_CB.OP = 4;
		cbw.BTCBW_CB.Address = 0x00018203;
		cbw.BTCBW_CB.Status = (short) 0x4D80;
		cbw.BTCBW_CB.reserve[4] = (byte) 0xfe;
		cbw.data = new byte[] { 1, 2, 3 };
		byte[] buf = cbw.getBtcBWFrame();
		assertEquals(34, buf.length);
		// The tag is written big-endian right after the signature: 0x81020304 becomes 0x81, 2, 3,
		// 4.
		assertArrayEquals(new byte[] { 'J', 'L', 'B', 'T', (byte) 0x81, 2, 3, 4 }, java.util.Arrays.copyOf(buf, 8));
		assertEquals(1, buf[31]);
		BTCBW back = BTCBW.createFromBuf(buf);
		assertEquals(0x81020304, back.BTCBW_tag);
		assertEquals(0x00018203, back.BTCBW_CB.Address);
		assertEquals((short) 0x4D80, back.BTCBW_CB.Status);
		assertEquals((byte) 0xfe, back.BTCBW_CB.reserve[4]);
		assertArrayEquals(new byte[] { 1, 2, 3 }, back.data);
		// A 30-byte buffer is shorter than the header and does not parse.
		assertNull(BTCBW.createFromBuf(new byte[30]));
		BTCFrameAdapter frames = new BTCFrameAdapter(RuntimeEnvironment.getApplication());
		assertTrue(frames.isRightBTCBWFrameFromDevice(buf));
		// Changing one signature byte makes both the parser and the device-frame check reject the
		// frame.
		buf[0] = 'X';
		assertNull(BTCBW.createFromBuf(buf));
		assertFalse(frames.isRightBTCBWFrameFromDevice(buf));

		// The 13-byte status frame is the signature, the 4-byte tag, the 4-byte residue and one
		// status byte, with the numbers in big-endian order.
		byte[] sw = new BTCSW(0x0102FF04, 0x80060000, (byte) 3).getBtcSwFrame();
		assertArrayEquals(new byte[] { 'B', 'T', 'S', 'T', 1, 2, (byte) 0xff, 4, (byte) 0x80, 6, 0, 0, 3 }, sw);
		BTCSW csw = BTCSW.createFromBuf(sw);
		assertEquals(0x0102FF04, csw.BTCSW_Tag);
		assertEquals(0x80060000, csw.BTCSW_DataResidue);
		// createFromBuf refuses a status buffer that is one byte too long.
		assertNull(BTCSW.createFromBuf(java.util.Arrays.copyOf(sw, 14)));
	}

	@Test
	public void aStatusFrameWithBytesGluedAfterItKeepsItsStatus() throws Exception {
		control.onSocketConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		control.onDataReceived(Messages.frame(6, 0x0102, modeList("music", "radio")));
		control.tryToSendControlCmd(Flags.CONTROL_FLAG_PLAYPAUSE);
		// mCurrentBTCBWTag holds the tag of the command just sent; the test reads it by reflection
		// so the status frame can echo it.
		Field tag = BluetoothControl.class.getDeclaredField("mCurrentBTCBWTag");
		tag.setAccessible(true);
		byte[] status = new BTCSW(tag.getInt(control), 0x01030000, (byte) 0).getBtcSwFrame();
		// Seven zero bytes follow the 13-byte status frame, and the control still reads its
		// residue 0x01030000 as play status 3.
		byte[] glued = java.util.Arrays.copyOf(status, 20);
		control.onDataReceived(glued);
		assertEquals(3, control.getDevicePlayStatus());
		assertEquals(3, messages.last(12312).arg2);
		// A status frame with another tag is not the answer to the command sent.
		control.onDataReceived(new BTCSW(tag.getInt(control) + 1, 0x01020000, (byte) 0).getBtcSwFrame());
		assertEquals(3, control.getDevicePlayStatus());
	}

	@Test
	public void clockAndAlarmFramesCarryTheMonthOneBased() {
		BTCFrameAdapter adapter = new BTCFrameAdapter(null);
		RtcInfo alarm = new RtcInfo();
		alarm.mAlarmYear = 2026;
		// RtcInfo months are zero-based, so 11 goes out as 12 in the frame.
		alarm.mAlarmMonth = 11; // December
		alarm.mAlarmDay = 24;
		alarm.mAlarmHour = 23;
		alarm.mAlarmMinute = 30;
		alarm.mAlarmMode = 2;
		alarm.mAlarmOnOff = 1;
		BTCBW set = BTCBW.createFromBuf(adapter.getRtcSettingFrame(alarm));
		assertEquals(0x0b, set.BTCBW_CB.OP);
		// Address packs year, month and day as 2026 << 16 | 12 << 8 | 24; Length packs hour,
		// minute, alarm mode and on/off, one per byte.
		assertEquals(2026 << 16 | 12 << 8 | 24, set.BTCBW_CB.Address);
		assertEquals(23 << 24 | 30 << 16 | 2 << 8 | 1, set.BTCBW_CB.Length);
		alarm.mAlarmMode = 0; // no mode chosen: nothing to send
		assertNull(adapter.getRtcSettingFrame(alarm));

		RtcInfo clock = new RtcInfo();
		clock.mYear = 2026;
		clock.mMonth = 0;
		clock.mDay = 1;
		clock.mHour = 23;
		clock.mMinute = 59;
		clock.mSecond = 58;
		// The clock frame uses OP 0x09, and month 0 travels as 1; a minute of 60 is out of range
		// and yields no frame.
		BTCBW time = BTCBW.createFromBuf(adapter.getRtcSettingFrame(clock));
		assertEquals(0x09, time.BTCBW_CB.OP);
		assertEquals(2026 << 16 | 1 << 8 | 1, time.BTCBW_CB.Address);
		clock.mMinute = 60;
		assertNull(adapter.getRtcSettingFrame(clock));

		// The speaker's alarm at 23:05 is read back with the month made zero-based.
		control.onDataReceived(rtcFrame(0x0a, 2027 << 16 | 1 << 8 | 31, 23 << 24 | 5 << 16 | 3 << 8 | 0));
		// Length is split the same way as when sending, so 23, 5, 3, 0 become hour, minute, mode
		// and on/off.
		RtcInfo read = (RtcInfo) messages.last(12320).obj;
		assertEquals(0, read.mAlarmMonth);
		assertEquals(23, read.mAlarmHour);
		assertEquals(3, read.mAlarmMode);
		// A clock frame with a 61st second is not taken.
		messages.all.clear();
		control.onDataReceived(rtcFrame(0x08, 2027 << 16 | 1 << 8 | 31, 10 << 24 | 5 << 16 | 61 << 8));
		assertNull(messages.last(12320));
	}

	/**
	 * Builds a speaker-side command frame with no data; only OP and the two packed fields vary
	 * between calls.
	 */
	private static byte[] rtcFrame(int op, int address, int length) {
		BTCBW cbw = new BTCBW();
		cbw.BTCBW_CB.OP = (byte) op;
		cbw.BTCBW_CB.Status = (short) 0xFFFF;
		cbw.BTCBW_CB.Address = address;
		cbw.BTCBW_CB.Length = length;
		return cbw.getBtcBWFrame();
	}

	/**
	 * Mode list payload: a count byte, then one 17-byte entry per mode holding its number i + 1
	 * and then the ASCII name padded with zeros. For music and radio that is 35 bytes, with
	 * radio's number 2 at offset 18.
	 */
	static byte[] modeList(String... names) {
		byte[] data = new byte[1 + 17 * names.length];
		data[0] = (byte) names.length;
		for (int i = 0; i < names.length; i++) {
			data[1 + 17 * i] = (byte) (i + 1);
			byte[] name = names[i].getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(name, 0, data, 2 + 17 * i, name.length);
		}
		return data;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void modeAndStationListsAreTakenOnlyWhenTheirCountsMatch() {
		control.onDataReceived(Messages.frame(6, 0x0102, modeList("music", "radio")));
		List<PlayModeInfo> modes = (List<PlayModeInfo>) messages.last(12322).obj;
		assertEquals(2, modes.size());
		// Mode numbers come from the entries, so number 2 names radio.
		assertEquals("radio", control.getPlayModeName(2));
		assertEquals(1, messages.last(12312).arg1);

		byte[] badModes = modeList("music", "radio", "rtc");
		// The count byte says 2 while three entries follow, so no list message is posted.
		badModes[0] = 2;
		messages.all.clear();
		control.onDataReceived(Messages.frame(6, 0x0102, badModes));
		assertNull(messages.last(12322));

		// Station payload: a count of 2, then for each station an index byte and a big-endian
		// frequency, where 0x03F7 is 1015 and 0x0438 is 1080.
		byte[] stations = { 2, 1, 0x03, (byte) 0xF7, 2, 0x04, 0x38 };
		control.onDataReceived(Messages.frame(5, 0x0202, stations));
		List<Map<String, Integer>> list = (List<Map<String, Integer>>) messages.last(12341).obj;
		assertEquals(1015, (int) list.get(0).get("station_frequency"));
		assertEquals(1080, (int) list.get(1).get("station_frequency"));
		assertEquals(2, (int) list.get(1).get("station_index"));
		BTCFrameAdapter frames = new BTCFrameAdapter(RuntimeEnvironment.getApplication());
		assertEquals(list, frames.getRadioStationListFromBTCBWFrame(Messages.frame(5, 0x0202, stations)));

		// A count of 3 with only two stations behind it is refused both by the control and by the
		// adapter.
		stations[0] = 3;
		messages.all.clear();
		control.onDataReceived(Messages.frame(5, 0x0202, stations));
		assertNull(messages.last(12341));
		assertNull(frames.getRadioStationListFromBTCBWFrame(Messages.frame(5, 0x0202, stations)));
	}

	/**
	 * Builds an OP 1 frame whose data is a length byte that counts itself, followed by the ASCII
	 * id, with the SDK value in reserve[1]. It returns message 12339 if posted, otherwise 12340.
	 */
	private Message pair(String id, int sdk) {
		control.setVersionIdString("AC41_BT_SDK");
		control.setEnableIdPair(true);
		byte[] idBytes = id.getBytes(StandardCharsets.US_ASCII);
		byte[] data = new byte[idBytes.length + 1];
		data[0] = (byte) data.length;
		System.arraycopy(idBytes, 0, data, 1, idBytes.length);
		BTCBW cbw = BTCBW.createFromBuf(Messages.frame(1, 0, data));
		cbw.BTCBW_CB.reserve[1] = (byte) sdk;
		messages.all.clear();
		control.onDataReceived(cbw.getBtcBWFrame());
		Message paired = messages.last(12339);
		return paired != null ? paired : messages.last(12340);
	}

	@Test
	public void versionPairingTakesTheFixedOrConfiguredIdAndKnownSdkValues() {
		// The configured id and a second fixed id are both accepted. arg1 carries the SDK value
		// for 1, 2 and 0x50 and is 0 for an unknown value such as 7, while any other id gets
		// message 12340.
		assertEquals(12339, pair("AC41_BT_SDK", 1).what);
		assertEquals(1, pair("AC41_BT_SDK", 1).arg1);
		assertEquals(2, pair("JIELIKEJI", 2).arg1);
		assertEquals(0x50, pair("AC41_BT_SDK", 0x50).arg1);
		assertEquals(0, pair("AC41_BT_SDK", 7).arg1);
		assertEquals(12340, pair("OTHER_SDK", 1).what);
		// Pairing is asked once: a later frame with the right id is not taken as pairing.
		messages.all.clear();
		control.onDataReceived(Messages.frame(1, 0, new byte[] { 1 }));
		assertNull(messages.last(12339));
	}
}
