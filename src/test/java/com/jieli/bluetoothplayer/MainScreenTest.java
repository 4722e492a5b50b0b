package com.jieli.bluetoothplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.jieli.bluetoothcontrol.BluetoothControl;
import com.jieli.bluetoothcontrol.Flags;
import com.jieli.host.Host;
import com.jieli.midFragments.MusicFragment;
import com.jieli.stubs.SpeakerStandIn;
import com.jieli.subActivity.MusicFileActivity;
import com.jieli.subFragments.SubMusicFragment;
import com.jieli.subFragments.SubRadioFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The main screen with the speaker stand-in: mode screens, the shared bar, notices, keys, flags. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Rule
	public final Host host = new Host();
	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
	private SpeakerStandIn speaker;

	/** Starts the app as the user does, with a speaker of that SDK version, up to its music screen. */
	private SubMusicFragment start(int sdk) {
		// A speaker with the app's id, so pairing succeeds and only the SDK version varies.
		speaker = new SpeakerStandIn("AC41_BT_SDK", sdk);
		speaker.install();
		return host.startIn(2, SubMusicFragment.class);
	}


	private String text(String id) {
		return ((TextView) host.find(id)).getText().toString();
	}

	@Test
	public void showsTheSpeakersModeScreenAndASwipeAsksForTheNextMode() {
		SubMusicFragment music = start(1);
		assertEquals("MUS MODE", text("tv_playing_mode"));
		// MusicFragment holds the music screen as its child; both use the application's control.
		assertTrue(music.getParentFragment() instanceof MusicFragment);
		assertSame(app.getBluetoothControl(), ((BaseContainerFragment) music.getParentFragment()).mBluetoothControl);
		assertSame(app.getBluetoothControl(), music.mBluetoothControl);
		// The screen got the playing-file message: the song name, which scrolls without focus.
		host.waitUntil("the song name", 3000, () -> text("tv_playing_name").equals(speaker.playingFileName()));
		MyMarqueeTextView name = (MyMarqueeTextView) host.find("tv_playing_name");
		assertEquals(TextUtils.TruncateAt.MARQUEE, name.getEllipsize());
		// Marquee text scrolls only while the view reports itself focused, so it does so without
		// holding focus.
		assertTrue(name.isFocused());
		assertFalse(name.hasFocus());

		// A sweep too short to be a swipe asks for nothing.
		View container = host.find("layout_mode_container");
		host.swipe(container, -20);
		// Long enough for a mode command, had one been sent, to reach the speaker.
		host.pump(100);
		assertFalse(speaker.controlCommands().contains(Flags.CONTROL_FLAG_MODE));
		// A swipe left asks for the mode after music in the speaker's list: radio.
		host.swipe(container, -300);
		host.waitUntil("the radio screen with the speaker's stations", 3000,
				() -> app.getCurrentActivityFragment() instanceof SubRadioFragment
						&& app.getCurrentActivityFragment().getView() != null
						&& (app.getString(R.string.sum_channel) + 3).equals(text("tv_radio_frequency")));
		assertTrue(speaker.controlCommands().contains(Flags.CONTROL_FLAG_MODE));
		assertEquals("radio", speaker.modeName());
		assertEquals("FM MODE", text("tv_playing_mode"));
	}

	@Test
	public void theBarReachesTheSpeakerAndTheStatusNoticesShow() {
		SubMusicFragment music = start(1);
		host.tap("btn_playing_playpause", false);
		// Status 3 is paused.
		host.waitUntil("paused", 3000, () -> speaker.status() == 3);
		List<Short> sent = speaker.controlCommands();
		// The last command the speaker received, so an earlier play/pause cannot satisfy it.
		assertEquals(Short.valueOf(Flags.CONTROL_FLAG_PLAYPAUSE), sent.get(sent.size() - 1));
		// A ringing alarm (status 12) sets the flag; play/pause stops it (13) and clears it.
		speaker.ringAlarm();
		host.waitUntil("the alarm flag", 3000, app::getAlarmOn);
		host.tap("btn_playing_playpause", false);
		host.waitUntil("the alarm flag cleared", 3000, () -> !app.getAlarmOn() && !speaker.alarmRinging());
		// Both storages taken out: the media change is noted, and play then gets the notice.
		speaker.setStoragePresent(false, false);
		speaker.setStoragePresent(true, false);
		host.waitUntil("the media change noted, no song left", 3000, () -> app.getChangeUsbSdFlag()
				&& speaker.playingFileName() == null && app.getBluetoothControl().getDevicePlayStatus() == 1);
		host.tap("btn_playing_playpause", false);
		host.waitUntil("the media notice", 3000, () -> host.dialog() != null
				&& host.dialog() == MainTaskActivity.mInfoNoticeDialog);
		AlertDialog notice = MainTaskActivity.mInfoNoticeDialog;
		assertEquals(app.getString(R.string.media_not_ready), shadowOf(notice).getMessage().toString());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump(20);
		assertFalse(notice.isShowing());
		// All the while the speaker stayed in music, so its screen was kept.
		assertSame(music, app.getCurrentActivityFragment());
	}

	@Test
	public void backAsksBeforeLeavingAndYesReleasesTheControl() {
		start(1);
		host.key(KeyEvent.KEYCODE_BACK);
		AlertDialog exit = (AlertDialog) host.dialog();
		assertSame(MainTaskActivity.mExitDialog, exit);
		assertEquals(app.getString(R.string.exit_title), shadowOf(exit).getTitle().toString());
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Lets a wrongly handled No finish the activity or close the socket before the checks.
		host.pump(50);
		assertTrue(host.front() instanceof MainTaskActivity);
		assertTrue(app.getBluetoothControl().isConnected());

		host.key(KeyEvent.KEYCODE_BACK);
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump(50);
		// No front activity: the app has finished.
		assertNull(host.front());
		assertFalse(app.getBluetoothControl().isConnected());
	}

	@Test
	public void aDisconnectClosesTheBrowserAndSendsTheUserBackToTheStart() {
		start(1);
		host.tap("more_music_button", false);
		host.tap("btn_playing_explorer", false);
		host.waitUntil("the browser", 3000, () -> host.front() instanceof MusicFileActivity);
		// The browser turns scrolling off for its path.
		MyMarqueeTextView path = (MyMarqueeTextView) host.find("tv_explorer_path");
		assertEquals(TextUtils.TruncateAt.END, path.getEllipsize());
		assertFalse(path.isFocused());

		// The speaker goes away: the app's read fails, and the control tells of it.
		speaker.drop();
		// A longer wait, since the failed read has to be noticed first.
		host.waitUntil("the browser closed", 6000, () -> host.front() instanceof MainTaskActivity);
		assertFalse(app.getBluetoothControl().isConnected());
		assertFalse(app.getBluetoothControl().socketWrite(new byte[] { 1 })); // nothing can be sent
		AlertDialog notice = MainTaskActivity.mDisconnectNoticeDialog;
		assertSame(notice, host.dialog());
		assertEquals(app.getString(R.string.device_disconnected), shadowOf(notice).getMessage().toString());
		// A second broadcast does not stack a second notice.
		app.sendBroadcast(new Intent(BluetoothControl.ACTION_RFCOMM_DISCONNECTED));
		host.pump(50);
		assertSame(notice, MainTaskActivity.mDisconnectNoticeDialog);
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump(50);
		assertTrue(host.front() instanceof WelcomeActivity);
		// The speaker takes the next connection: the logo connects again.
		host.tap("btlogo", false);
		host.waitUntil("the main screen again", 8000, () -> host.front() instanceof MainTaskActivity);
	}

	@Test
	public void sdkVersion0x50SetsOnlyItsFlag() {
		start(0x50);
		// getVerison is the method's own name.
		assertEquals(0x50, app.getVerison());
		assertTrue(app.getMatchVersionFlag50());
		assertFalse(app.getMatchVersionFlag());
		assertFalse(app.getMatchVersionFlag00());
		assertTrue(app.getSubRecordMode()); // the speaker's mode list names "record"
		// Without flag 00 the music screen has no delete button to tap.
		host.tap("more_music_button", false);
		// The panel is there, so the failed tap below is down to the delete button alone.
		assertTrue(host.find("btn_playing_eq_mode") != null);
		assertFalse(host.tap("btn_delete_music_file", false));
	}
}
