package com.jieli.subActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jieli.bluetoothcontrol.BluetoothControl;
import com.jieli.bluetoothcontrol.Flags;
import com.jieli.bluetoothplayer.MyApplication;
import com.jieli.bluetoothplayer.R;
import com.jieli.host.Host;
import com.jieli.stubs.SpeakerStandIn;
import com.jieli.subFragments.SubMusicFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The file browser on the speaker's storage. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	private static final List<String> USB_ROOT = List.of("Music", "Podcasts", "Intro.mp3");
	private static final List<String> MUSIC = List.of("Live", "Evening.mp3", "Morning.mp3");
	@Rule
	public final Host host = new Host();
	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
	private final SpeakerStandIn speaker = new SpeakerStandIn("AC41_BT_SDK", 1);

	/** The browser started straight on a connected control in music mode, its root read. */
	private void openBrowser() {
		// Skips the app's own screens. Asking for the mode first lets the control know it is in
		// music before the browser opens.
		speaker.install();
		BluetoothControl control = app.getBluetoothControl();
		host.connect(control);
		control.tryToSendControlCmd(Flags.CONTROL_FLAG_GET_MODE);
		host.waitUntil("music mode", 3000,
				() -> "music".equals(control.getPlayModeName(control.getDevicePlayMode())));
		host.start(MusicFileActivity.class);
		refresh();
		assertEquals(USB_ROOT, rows(R.id.tv_explorer_filename));
	}

	/** Taps refresh and waits until the wait dialog of the read is gone. */
	private void refresh() {
		host.tap("btn_explorer_refresh", false);
		// The wait dialog must be up right after the tap. The pump afterwards lets the list lay
		// out its rows once the dialog is gone.
		assertNotNull(host.dialog());
		host.waitUntil("the read", 5000, () -> host.dialog() == null);
		host.pump(50);
	}

	private List<View> rowViews() {
		ListView list = (ListView) host.find("lv_explorer_files");
		List<View> rows = new ArrayList<>();
		// With no list shown the result is empty, so waitForRows keeps waiting instead of failing.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	/** Taps a row by its place (its name shows also in the header once it plays). */
	private void tapRow(int position) {
		ListView list = (ListView) host.find("lv_explorer_files");
		// Clicked by position, not by name through host.tap: a playing file's name also shows in
		// the header, which could match first.
		list.performItemClick(list.getChildAt(position), position, 0);
		host.pump(10);
	}

	private List<String> rows(int textId) {
		List<String> texts = new ArrayList<>();
		for (View row : rowViews()) {
			texts.add(((TextView) row.findViewById(textId)).getText().toString());
		}
		return texts;
	}

	private void waitForRows(List<String> names) {
		host.waitUntil("the rows " + names, 5000, () -> rows(R.id.tv_explorer_filename).equals(names));
	}

	private String path() {
		return ((TextView) host.find("tv_explorer_path")).getText().toString();
	}

	/**
	 * Expects a ColorDrawable background; the colour is ARGB in lowercase hex, e.g. ffd5d5d7.
	 */
	private static String colour(View row) {
		return Integer.toHexString(((ColorDrawable) row.getBackground()).getColor());
	}

	@Test
	public void theMusicScreenOpensTheBrowserThatListsOpensAndPlays() {
		speaker.install();
		host.startIn(2, SubMusicFragment.class);
		host.tap("more_music_button", false);
		host.tap("btn_playing_explorer", false);
		assertTrue(host.front() instanceof MusicFileActivity);
		refresh();
		assertTrue(ShadowToast.showedToast(app.getString(R.string.hand_refresh_success)));
		assertEquals(USB_ROOT, rows(R.id.tv_explorer_filename));
		// Read again after a file was deleted at the speaker: it is gone, and no row is doubled.
		speaker.removeEntry("Intro.mp3");
		refresh();
		assertEquals(List.of("Music", "Podcasts"), rows(R.id.tv_explorer_filename));

		host.tap("Music", false);
		waitForRows(MUSIC);
		assertEquals("Music/", path());
		host.tap("Evening.mp3", false);
		host.waitUntil("Evening.mp3 playing", 5000, () -> "Evening.mp3".equals(speaker.playingFileName()));
		assertEquals(app.getString(R.string.play_showToast) + "Evening.mp3", ShadowToast.getTextOfLatestToast());
		host.tap("btn_playing_playpause", false);
		host.waitUntil("paused", 3000, () -> speaker.status() == 3);
		assertTrue(speaker.controlCommands().contains(Flags.CONTROL_FLAG_PLAYPAUSE));
	}

	@Test
	public void backGoesUpAFolderAndLeavesAtTheRoot() {
		openBrowser();
		assertEquals("ROOT/", path());
		host.tap("Music", false);
		waitForRows(MUSIC);
		host.tap("Live", false);
		waitForRows(List.of("Encore.mp3"));
		assertEquals("Music/Live/", path());
		host.tap("btn_back", false);
		waitForRows(MUSIC);
		host.key(KeyEvent.KEYCODE_MENU); // any other key leaves the browser where it is
		host.pump(100);
		assertEquals("Music/", path());
		// and goes on to the system, so that volume keys work here
		assertFalse(host.front().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		host.key(KeyEvent.KEYCODE_BACK);
		waitForRows(USB_ROOT);
		assertEquals("ROOT/", path());
		assertTrue(host.front() instanceof MusicFileActivity);
		host.key(KeyEvent.KEYCODE_BACK);
		// At the root, back leaves the browser.
		assertFalse(host.front() instanceof MusicFileActivity);
	}

	@Test
	public void eachRowShowsItsOwnNumberAndTheSelectedRowStandsOut() {
		openBrowser();
		assertEquals(List.of("0", "1", "2"), rows(R.id.tv_explorer_index));
		for (View row : rowViews()) {
			assertEquals("ffd5d5d7", colour(row));
		}
		tapRow(2);
		host.waitUntil("Intro.mp3 playing", 5000, () -> "Intro.mp3".equals(speaker.playingFileName()));
		host.pump(50);
		List<View> rows = rowViews();
		assertEquals("ffd5d5d7", colour(rows.get(0)));
		assertEquals("ffd5d5d7", colour(rows.get(1)));
		assertEquals("ffd5d5fc", colour(rows.get(2)));
		assertEquals(List.of("0", "1", "2"), rows(R.id.tv_explorer_index));
		// Tapped again, the selected row is not asked for twice and stays selected.
		int toasts = ShadowToast.shownToastCount();
		tapRow(2);
		host.pump(100);
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals("ffd5d5fc", colour(rowViews().get(2)));
	}

	/** Taps the row while the speaker reports status 0 (still changing mode): the tap returns at once. */
	private void tapWhileTheSpeakerChangesMode(String row) {
		byte[] changing = new byte[31];
		System.arraycopy(new byte[] { 'J', 'L', 'B', 'T' }, 0, changing, 0, 4);
		changing[14] = 0x10;
		changing[24] = 2; // Status: music << 8 | 0
		app.getBluetoothControl().onDataReceived(changing);
		long start = System.nanoTime();
		host.tap(row, false);
		// The tap must return within 2 s of real time; it does not block on the speaker.
		assertTrue(System.nanoTime() - start < 2_000_000_000L);
		assertNotNull(host.find(app.getString(R.string.flag_DEVICE_STAUS_NONE)));
		host.pump(200);
		// Asking for the mode lets the speaker's real status replace the one fed in above.
		app.getBluetoothControl().tryToSendControlCmd(Flags.CONTROL_FLAG_GET_MODE); // the speaker settles
	}

	@Test
	public void aFolderOrFileTappedWhileTheSpeakerChangesModeWaitsForIt() {
		openBrowser();
		tapWhileTheSpeakerChangesMode("Music");
		waitForRows(MUSIC);
		tapWhileTheSpeakerChangesMode("Evening.mp3");
		host.waitUntil("Evening.mp3 playing", 5000, () -> "Evening.mp3".equals(speaker.playingFileName()));
		host.waitUntil("the wait closed", 2000, () -> host.dialog() == null);
	}

	@Test
	public void changesOnTheSpeakersStorageReachTheBrowser() {
		openBrowser();
		host.tap("Music", false);
		waitForRows(MUSIC);
		// Someone at the speaker deleted a folder that the browser still lists.
		speaker.removeEntry("Live");
		host.tap("Live", false);
		// The read error must come within 2.5 s, with no wait dialog left open and the list
		// unchanged.
		host.waitUntil("the read error", 2500, () -> app.getString(R.string.flag_READ_DIR_STATUS_ERROR_showToast)
				.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(host.dialog());
		assertEquals(MUSIC, rows(R.id.tv_explorer_filename));

		// The USB stick pulled: the browser goes back to the root, now of the SD card.
		speaker.setStoragePresent(false, false);
		waitForRows(List.of("Songs", "Wind.mp3"));
		assertEquals("ROOT/", path());
	}
}
