package com.jieli.subActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TextView;

import com.jieli.bluetoothcontrol.BluetoothControl;
import com.jieli.bluetoothcontrol.Flags;
import com.jieli.bluetoothplayer.BaseContainerFragment;
import com.jieli.bluetoothplayer.MainTaskActivity;
import com.jieli.bluetoothplayer.MyApplication;
import com.jieli.bluetoothplayer.R;
import com.jieli.host.Host;
import com.jieli.stubs.SpeakerStandIn;
import com.jieli.subFragments.SubAuxFragment;
import com.jieli.subFragments.SubRadioFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Recording from the radio and from line-in, on their recording screens. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
	/**
	 * These are the mode numbers from Host.startIn's list (3 radio, 5 line-in); as bytes they go
	 * straight into the mode command's argument array.
	 */
	private static final byte RADIO = 3, LINEIN = 5;
	@Rule
	public final Host host = new Host();
	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
	/**
	 * Not final: each test builds a speaker with its own SDK version, 1 or 0x50.
	 */
	private SpeakerStandIn speaker;

	/** The app started on a speaker with this SDK version, then switched to the mode. */
	private void startIn(int sdk, byte mode, Class<? extends BaseContainerFragment> screen) {
		speaker = new SpeakerStandIn("AC41_BT_SDK", sdk);
		speaker.install();
		host.startIn(mode, screen);
	}

	private String text(String id) {
		return ((TextView) host.find(id)).getText().toString();
	}

	private void waitForStatus(String id, int rid) {
		// The expected string labels the wait so a timeout names it; the find check comes first
		// because text() casts and dereferences the view, which is null until the screen shows it.
		host.waitUntil(app.getString(rid), 4000, () -> host.find(id) != null && app.getString(rid).equals(text(id)));
	}

	@Test
	public void theRadioRecordButtonOpensARecordingThatStartsPausesAndSaves() {
		startIn(1, RADIO, SubRadioFragment.class);
		host.tap("more_radio_button", false);
		host.tap("btn_record_rec_save", false);
		host.waitUntil("the radio recording screen", 3000, () -> host.front() instanceof RadioRecordActivity);
		waitForStatus("show_record_radio_status", R.string.mTextViewForStatus_free);
		// With SDK 1 the frequency field stays empty; the 0x50 test below reads "97.7 MHz" from
		// the same view.
		assertEquals("", text("show_rec_radio_frequency")); // shown for SDK 0x50 only
		assertFalse(host.find("btn_record_rec_save_radio").isEnabled()); // nothing to save yet

		host.tap("btn_record_pause_radio", false);
		waitForStatus("show_record_radio_status", R.string.mTextViewForStatus_recording);
		assertTrue(speaker.isRecording());
		host.tap("btn_record_pause_radio", false);
		waitForStatus("show_record_radio_status", R.string.mTextViewForStatus_pause);
		assertEquals(3, speaker.status());
		host.tap("btn_record_rec_save_radio", false);
		// No wait is needed here: tap runs step(), which closes the finished recording activity
		// and resumes the main one.
		assertTrue(host.front() instanceof MainTaskActivity);
		host.waitUntil("the saved recording", 3000, () -> speaker.recordings().equals(List.of("REC001.MP3")));
	}

	@Test
	public void withSdk50TheRecordingShowsTheFrequencyAndBackBeforeRecordingSavesNothing() {
		startIn(0x50, RADIO, SubRadioFragment.class);
		// The command alone opens the screen: the speaker's answer, not a tap, brings up
		// RadioRecordActivity.
		app.getBluetoothControl().tryToSendControlCmd(Flags.CONTROL_FLAG_RECORD_START);
		host.waitUntil("the radio recording screen", 3000, () -> host.front() instanceof RadioRecordActivity);
		assertEquals("97.7 MHz", text("show_rec_radio_frequency"));
		waitForStatus("show_record_radio_status", R.string.mTextViewForStatus_free);
		host.key(KeyEvent.KEYCODE_BACK);
		// Only 500 ms: back must leave at once, before the speaker returns to status 2.
		host.waitUntil("the main screen", 500, () -> host.front() instanceof MainTaskActivity);
		host.waitUntil("the radio playing again", 3000, () -> speaker.status() == 2);
		assertTrue(speaker.controlCommands().contains(Flags.CONTROL_FLAG_RECORD_SAVE));
		assertTrue(speaker.recordings().isEmpty());
	}

	@Test
	public void theLineInRecordButtonOpensARecordingThatStartsPausesAndSaves() {
		startIn(1, LINEIN, SubAuxFragment.class);
		host.tap("btn_record_rec_save", false);
		host.waitUntil("the line-in recording screen", 3000, () -> host.front() instanceof AuxRecordActivity);
		waitForStatus("show_record_linein_status", R.string.mTextViewForStatus_free);
		assertFalse(host.find("btn_record_save_stop_linein").isEnabled()); // nothing to save yet

		host.tap("btn_record_pause_linein", false);
		waitForStatus("show_record_linein_status", R.string.mTextViewForStatus_recording);
		assertTrue(speaker.isRecording());
		host.tap("btn_record_pause_linein", false);
		waitForStatus("show_record_linein_status", R.string.mTextViewForStatus_pause);
		host.tap("btn_record_save_stop_linein", false);
		assertTrue(host.front() instanceof MainTaskActivity);
		host.waitUntil("the saved recording", 3000, () -> speaker.recordings().equals(List.of("REC001.MP3")));
	}

	@Test
	public void leavingALineInRecordingByBackStopsAndSavesIt() {
		// Set up without Host.startIn, so the control connects and switches to line-in directly,
		// with no main screen underneath.
		speaker = new SpeakerStandIn("AC41_BT_SDK", 1);
		speaker.install();
		BluetoothControl control = app.getBluetoothControl();
		host.connect(control);
		control.tryToSendControlCmd(Flags.CONTROL_FLAG_MODE, new byte[] { LINEIN });
		host.waitUntil("line-in", 3000, () -> control.getDevicePlayMode() == LINEIN);
		control.tryToSendControlCmd(Flags.CONTROL_FLAG_RECORD_START);
		// Record-start is sent before the activity exists, so the screen opens while the speaker
		// still reports preparing.
		host.start(AuxRecordActivity.class);
		// Start tapped while the speaker still prepares (status 7): nothing is sent.
		host.waitUntil("preparing", 3000, () -> control.getDevicePlayStatus() == 7);
		host.tap("btn_record_pause_linein", false);
		host.pump(50);
		assertFalse(speaker.controlCommands().contains(Flags.CONTROL_FLAG_PREV));
		host.waitUntil("idle", 3000, () -> control.getDevicePlayStatus() == 1);
		host.tap("btn_record_pause_linein", false);
		host.waitUntil("recording", 3000, speaker::isRecording);
		host.key(KeyEvent.KEYCODE_BACK);
		// key() runs step(), so the finished activity is already off the stack when this is
		// checked.
		assertFalse(host.front() instanceof AuxRecordActivity);
		host.waitUntil("the saved recording", 3000, () -> speaker.recordings().equals(List.of("REC001.MP3")));
	}
}
