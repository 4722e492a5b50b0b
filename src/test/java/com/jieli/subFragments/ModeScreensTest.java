package com.jieli.subFragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jieli.bluetoothcontrol.BluetoothControl;
import com.jieli.bluetoothcontrol.RtcInfo;
import com.jieli.bluetoothplayer.BaseContainerFragment;
import com.jieli.bluetoothplayer.MainTaskActivity;
import com.jieli.bluetoothplayer.MyApplication;
import com.jieli.bluetoothplayer.R;
import com.jieli.host.Host;
import com.jieli.stubs.SpeakerStandIn;
import com.jieli.subActivity.AuxRecordActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;

/** Each mode screen through the main screen and the speaker stand-in, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ModeScreensTest {
	@Rule
	public final Host host = new Host();
	/**
	 * The application the screens run in, so its BluetoothControl is the one they use.
	 */
	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
	private SpeakerStandIn speaker;

	/**
	 * Starts the app as the user does, with a speaker of that SDK version, and asks the speaker for
	 * the mode (1 bt_case, 2 music, 3 radio, 4 rtc, 5 linein, 6 record) until its screen is up.
	 */
	private <T extends BaseContainerFragment> T start(int sdk, int mode, Class<T> screen) {
		speaker = new SpeakerStandIn("AC41_BT_SDK", sdk);
		speaker.install();
		return host.startIn(mode, screen);
	}


	/**
	 * Null when no view has that id, so checks written as "literal".equals(text(..)) fail quietly
	 * until the screen is up.
	 */
	private String text(String id) {
		View view = host.find(id);
		return view == null ? null : ((TextView) view).getText().toString();
	}

	private String string(int rid) {
		return app.getString(rid);
	}

	/**
	 * Presses a DialogInterface.BUTTON_* button of the dialog now shown, then lets the app run its
	 * handler.
	 */
	private void answer(int button) {
		((AlertDialog) host.dialog()).getButton(button).performClick();
		host.pump(20);
	}

	@Test
	public void bluetoothModeShowsTheVersionsByButtonOrBack() {
		start(1, 1, SubBluetoothFragment.class);
		// Counted before the popup opens, so the check below sees exactly one added window.
		int windows = host.windows().size();
		host.tap("more_version", false);
		host.pump(50); // the popup window is laid out and takes keys
		assertEquals(string(R.string.CFG_SDK_VERSION_01), text("tv_sdk_version"));
		assertEquals(string(R.string.APP_VERSION), text("tv_app_version"));
		// Tapping the button again while the popup shows opens no second one.
		host.tap("more_version", false);
		assertEquals(windows + 1, host.windows().size());
		host.key(KeyEvent.KEYCODE_BACK); // closes the popup
		assertNull(host.find("tv_sdk_version"));
		// Back opens the popup too, instead of asking to exit.
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(string(R.string.CFG_SDK_VERSION_01), text("tv_sdk_version"));
		assertNull(host.dialog());
	}

	@Test
	public void musicModeShowsTheSongAndItsButtonsReachTheSpeaker() {
		start(0, 2, SubMusicFragment.class);
		ImageView album = (ImageView) host.find("img_album_logo");
		host.waitUntil("the song and its picture", 3000, () -> text("tv_playing_name").equals(speaker.playingFileName())
				&& album.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) album.getDrawable()).getBitmap().getWidth() == 20); // the tag's 20x20, not the 48x48 placeholder
		host.tap("more_music_button", false);
		host.tap("btn_playing_eq_mode", false);
		host.tap("btn_playing_cycle_mode", false);
		host.waitUntil("EQ and cycle changed", 3000, () -> speaker.eq() == 1 && speaker.cycle() == 1);
		host.tap("btn_music_change_sd_usb", false);
		host.waitUntil("the SD card's song", 3000, () -> speaker.storage() == 1
				&& text("tv_playing_name").equals(speaker.playingFileName()));

		// Kept now, because a delete moves the speaker on to another song.
		String song = speaker.playingFileName();
		// No to the question: the song, paused for it, plays on and stays.
		host.tap("btn_delete_music_file", false);
		assertEquals(string(R.string.dialog_delete_music), shadowOf((AlertDialog) host.dialog()).getTitle().toString());
		answer(DialogInterface.BUTTON_NEGATIVE);
		host.waitUntil("playing again", 3000, () -> speaker.status() == 2);
		// Checked again after a further pump, so a late pause or delete would show.
		host.pump(200);
		assertEquals(2, speaker.status());
		assertTrue(speaker.fileExists(song));
		// Yes: the wait dialog shows until the speaker reports the song deleted.
		host.tap("btn_delete_music_file", false);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Taken straight after Yes, while the delete is still pending.
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof ProgressDialog);
		host.waitUntil("the song deleted", 3000, () -> !speaker.fileExists(song) && !wait.isShowing());
	}

	@Test
	public void radioModeTunesPlaysSavesDeletesAndScansStations() {
		start(0x50, 3, SubRadioFragment.class);
		host.waitUntil("the frequency and the station list", 3000,
				() -> "97.7 MHz".equals(text("tv_radio_frequency")) && host.find("101.5 MHz") != null);
		host.tap("101.5 MHz", false);
		host.waitUntil("station 101.5 playing", 3000,
				() -> speaker.frequency() == 1015 && "101.5 MHz".equals(text("tv_radio_frequency")));
		// 101.5 is the last of the three stored stations (88.1, 97.7, 101.5), so next wraps to the
		// first, 881.
		host.tap("btn_playing_next", false);
		host.waitUntil("the next station, from the first", 3000, () -> speaker.frequency() == 881);
		// From the first, previous wraps back to the last, 1015.
		host.tap("btn_playing_prev", false);
		host.waitUntil("the previous station", 3000, () -> speaker.frequency() == 1015);
		// A long tap on a row asks to delete that station and does not tune to it.
		host.tap("88.1 MHz", true);
		assertEquals(string(R.string.dialog_notify_radio_title), shadowOf((AlertDialog) host.dialog()).getTitle().toString());
		answer(DialogInterface.BUTTON_NEGATIVE);
		host.pump(300);
		// Still 1015: neither the long tap nor the No tuned to 88.1.
		assertEquals(1015, speaker.frequency());
		host.tap("more_radio_button", false);
		assertNull(host.find("btn_record_rec_save")); // no recording with SDK 0x50
		// One step is 0.1 MHz: 1015 becomes 1016.
		host.tap("btn_radio_frequency_inc", false);
		host.waitUntil("101.6 MHz", 3000, () -> "101.6 MHz".equals(text("tv_radio_frequency")));

		// Long tap on the frequency: No first saves nothing, Yes saves, then the same asks to delete.
		host.tap("tv_radio_frequency", true);
		assertEquals(string(R.string.builder_save_radio), shadowOf((AlertDialog) host.dialog()).getTitle().toString());
		answer(DialogInterface.BUTTON_NEGATIVE);
		host.tap("tv_radio_frequency", true);
		answer(DialogInterface.BUTTON_POSITIVE);
		ListView list = (ListView) host.find("ls_stations");
		// Four rows: 88.1, 97.7, 101.5 and 101.6, kept in sorted order.
		host.waitUntil("101.6 saved and listed", 3000, () -> list.getCount() == 4 && speaker.stations().contains(1016));
		host.tap("tv_radio_frequency", true);
		assertEquals(string(R.string.builder_delete_radio), shadowOf((AlertDialog) host.dialog()).getTitle().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		host.waitUntil("101.6 deleted", 3000, () -> !speaker.stations().contains(1016));
		host.tap("btn_radio_frequency_inc", true); // search up
		// The delete leaves the tuner on 101.6; the first on-air station above it is 104.3.
		host.waitUntil("the next station on air", 3000, () -> "104.3 MHz".equals(text("tv_radio_frequency")));

		// Full scan: its dialog shows while the speaker scans (status 5) and closes after.
		host.tap("btn_radio_poplist", false);
		host.waitUntil("the scan dialog", 3000, () -> host.dialog() instanceof ProgressDialog && speaker.status() == 5);
		host.waitUntil("the scan's end", 8000, () -> host.dialog() == null && speaker.status() == 2);
		// The scan empties the stored list first, so only the seven on-air stations remain, and
		// 101.6 is not among them.
		assertEquals(7, speaker.stations().size());
		host.waitUntil("the found stations listed", 3000, () -> list.getCount() == 7);
	}

	@Test
	public void clockModeShowsTheSpeakersTimeAndSetsTimeAndAlarm() {
		SubRTCFragment clock = start(1, 4, SubRTCFragment.class);
		BluetoothControl control = app.getBluetoothControl();
		host.waitUntil("the speaker's time", 3000, () -> "12".equals(text("tv_playing_clock_hour"))
				&& "00".equals(text("tv_playing_clock_minute")));
		View colon = clock.getView().findViewById(R.id.tv_playing_clock_points);
		host.waitUntil("the colon off", 1500, () -> colon.getVisibility() == View.INVISIBLE);
		// Off and then on, so a colon that is merely hidden does not pass.
		host.waitUntil("the colon on", 1500, () -> colon.getVisibility() == View.VISIBLE);
		RtcInfo before = control.getRtcInfo();
		host.tap("layout_playing_clock_timer", false);
		// Compared by identity: this passes once the app has stored a new RtcInfo from a fresh
		// read, even if it holds the same time.
		host.waitUntil("the time read again", 3000, () -> control.getRtcInfo() != before);

		// Long tap: after the question the phone's time goes to the speaker (month 1-based on the wire).
		host.tap("layout_playing_clock_timer", true);
		answer(DialogInterface.BUTTON_POSITIVE);
		host.waitUntil("the phone's time on the speaker", 3000, () -> {
			int[] c = speaker.clock();
			LocalDateTime t = LocalDateTime.of(c[0], c[1], c[2], c[3], c[4], c[5]);
			// Within 5 s either way, which covers the round trip and the seconds the clock has run
			// since.
			return Duration.between(t, LocalDateTime.now()).abs().getSeconds() < 5;
		});
		host.waitUntil("it shown", 3000, () -> String.format("%02d", speaker.clock()[3]).equals(text("tv_playing_clock_hour")));

		// Set time: the date page (a Cancel there only goes back), then the time.
		host.tap("btn_playing_time_setting", false);
		host.tap("btn_rtc_adjust_time_show_datepicker", false);
		host.tap("btn_rtc_time_adjust_cancel", false);
		assertNotNull(host.find("layout_rtc_time_ticker"));
		// The DatePicker below counts months from 0, so 5 is June, which the speaker holds as 6.
		host.tap("btn_rtc_adjust_time_show_datepicker", false);
		((DatePicker) host.find("layout_rtc_time_date_ticker")).updateDate(2026, 5, 20);
		host.tap("btn_rtc_time_adjust_confirm", false);
		TimePicker time = (TimePicker) host.find("layout_rtc_time_ticker");
		time.setCurrentHour(8);
		time.setCurrentMinute(15);
		host.tap("btn_rtc_time_adjust_confirm", false);
		host.waitUntil("the new time", 3000, () -> {
			int[] c = speaker.clock();
			return c[0] == 2026 && c[1] == 6 && c[2] == 20 && c[3] == 8 && c[4] == 15;
		});
		host.waitUntil("it shown", 3000, () -> "08".equals(text("tv_playing_clock_hour"))
				&& "15".equals(text("tv_playing_clock_minute")));

		// Set alarm, once the speaker's alarm (07:30, every day, off) has come in.
		host.tap("btn_playing_alarm_setting", false);
		host.waitUntil("the speaker's alarm", 3000, () -> ((TimePicker) host.find("layout_rtc_time_ticker")).getCurrentHour() == 7);
		host.tap("btn_rtc_adjust_time_show_datepicker", false);
		((DatePicker) host.find("layout_rtc_time_date_ticker")).updateDate(2026, 10, 30);
		host.tap("btn_rtc_time_adjust_confirm", false);
		time = (TimePicker) host.find("layout_rtc_time_ticker");
		time.setCurrentHour(23);
		time.setCurrentMinute(30);
		host.tap("rb_alarm_mode_everyweek", false);
		host.tap("rb_alarm_onoff_on", false);
		host.tap("btn_rtc_time_adjust_confirm", false);
		host.waitUntil("the new alarm", 3000, () -> speaker.alarm()[3] == 23);
		// Picker month 10 is November, 11 here; every week gives alarm mode 3 and On gives 1.
		assertArrayEquals(new int[] {2026, 11, 30, 23, 30, 3, 1}, speaker.alarm());
		// The alarm at 23:30 read back is taken: the popup opens on it.
		host.tap("btn_playing_alarm_setting", false);
		host.waitUntil("the alarm read back", 3000, () -> ((TimePicker) host.find("layout_rtc_time_ticker")).getCurrentHour() == 23);
		host.key(KeyEvent.KEYCODE_BACK);

		// A ringing alarm shows the stop button; pressing it stops the alarm.
		speaker.ringAlarm();
		host.waitUntil("the stop button", 3000, () -> host.find("btn_stop_alarm") != null);
		// Kept so that its visibility can still be checked after the stop.
		View stop = host.find("btn_stop_alarm");
		host.tap("btn_stop_alarm", false);
		// Both sides must end the alarm: the speaker stops ringing and the app clears its flag.
		host.waitUntil("the alarm stopped", 3000, () -> !speaker.alarmRinging() && !app.getAlarmOn());
		assertEquals(View.GONE, stop.getVisibility());
	}

	@Test
	public void lineInRecordOpensItsScreenOrSaysThereIsNoStorage() {
		start(1, 5, SubAuxFragment.class);
		assertNotNull(host.find("btn_rec_play"));
		// With no storage at all the speaker answers 16: a toast, no recording screen.
		speaker.setStoragePresent(true, false);
		speaker.setStoragePresent(false, false);
		// The storage changes run later on the speaker thread, so the tap waits until both the SD
		// card and the USB stick are out.
		host.waitUntil("no storage", 3000, () -> !speaker.storagePresent(true) && !speaker.storagePresent(false));
		host.tap("btn_record_rec_save", false);
		host.waitUntil("the no-storage toast", 3000, () -> ShadowToast.showedToast(string(R.string.No_Device_aux_fm)));
		// With no storage the main screen stays in front.
		assertTrue(host.front() instanceof MainTaskActivity);
		speaker.setStoragePresent(false, true);
		host.waitUntil("the USB stick back", 3000, () -> speaker.storagePresent(false));
		host.tap("btn_record_rec_save", false);
		host.waitUntil("the line-in recording screen", 3000, () -> host.front() instanceof AuxRecordActivity);
	}

	@Test
	public void recorderRecordsPausesSavesAndPlaysTheRecording() {
		start(1, 6, SubRecorderFragment.class);
		host.waitUntil("idle", 3000, () -> string(R.string.mTextViewForStatus_free).equals(text("tv_playing_record_status")));
		host.tap("btn_playing_record_playpause", false);
		host.waitUntil("recording", 3000, () -> speaker.isRecording()
				&& string(R.string.mTextViewForStatus_recording).equals(text("tv_playing_record_status")));
		host.tap("btn_playing_record_playpause", false);
		host.waitUntil("paused", 3000, () -> string(R.string.mTextViewForStatus_pause).equals(text("tv_playing_record_status")));
		host.tap("btn_playing_record_stop", false);
		host.waitUntil("saved", 3000, () -> string(R.string.mTextViewForStatus_save).equals(text("tv_playing_record_status")));
		// While it saves, the record button sends nothing.
		int sent = speaker.controlCommands().size();
		host.tap("btn_playing_record_playpause", false);
		host.pump(100);
		// Nothing was sent: the speaker stays at status 8 (saving) for one 500 ms step before it
		// goes idle.
		assertEquals(sent, speaker.controlCommands().size());
		host.waitUntil("idle again", 3000, () -> string(R.string.mTextViewForStatus_free).equals(text("tv_playing_record_status")));
		// Saved as REC001.MP3 in a RECORD folder on the storage in use.
		assertEquals(1, speaker.recordings().size());

		// Playing the recording switches the speaker to music mode, and the screen follows it.
		host.tap("btn_mic_rec_play", false);
		host.waitUntil("the recording playing in music mode", 3000, () -> app.getCurrentActivityFragment() instanceof SubMusicFragment
				&& speaker.recordings().get(0).equals(text("tv_playing_name")));
	}

	@Test
	public void withSdk01RadioShowsTheChannelAndRecordButtonsAndKeepsItsLastGoodFrequency() {
		start(1, 3, SubRadioFragment.class);
		// 97.7 is the second of the three stored stations, hence channel 2 of 3.
		String channel2 = string(R.string.current_channel) + 2;
		host.waitUntil("station 2 of 3", 3000, () -> channel2.equals(text("current_channel"))
				&& (string(R.string.sum_channel) + 3).equals(text("tv_radio_frequency")));
		assertNull(host.find("97.7 MHz")); // the list is not shown
		host.tap("more_radio_button", false);
		assertNotNull(host.find("btn_record_rec_save"));
		assertNotNull(host.find("btn_rec_play"));

		// A radio status with 110.0 MHz, outside 87.0..108.9: the last good one (station 2) stays.
		byte[] frame = ByteBuffer.allocate(31).put("JLBT".getBytes(StandardCharsets.US_ASCII)).putInt(7).putInt(0).put(new byte[] {0, 0, 0x10, 1})
				.putInt(0).putInt(0).putShort((short) 0x0302).put(new byte[] {20, 0x04, 0x4C, 0, 3}).array();
		app.getBluetoothControl().onDataReceived(frame);
		host.waitUntil("the status taken", 3000, () -> app.getBluetoothControl().getRadioPlayingFrequency() == 1100);
		// A further pump, so a late channel change would show.
		host.pump(100);
		assertEquals(channel2, text("current_channel"));

		// Back during a full scan does not close its dialog but stops the scan.
		host.tap("btn_radio_poplist", false);
		host.waitUntil("the scan dialog", 3000, () -> host.dialog() instanceof ProgressDialog);
		host.key(KeyEvent.KEYCODE_BACK);
		// Still up right after Back; it closes only once the speaker has stopped.
		assertTrue(host.dialog() instanceof ProgressDialog);
		host.waitUntil("the scan stopped", 3000, () -> host.dialog() == null && speaker.status() == 2);
		// Stopped early, so fewer than the seven on-air stations were stored.
		assertTrue(speaker.stations().size() < 7);
	}
}
