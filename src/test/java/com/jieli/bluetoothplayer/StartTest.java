/*
 * Drives the app from WelcomeActivity and BluetoothConnectActivity with a SpeakerStandIn speaker,
 * checking which screen, toast or dialog each path ends on. Each test sets up the adapter and
 * speaker first, and only then starts an activity, since the screens read both as soon as they
 * open. The Host rule starts activities, taps views by id, presses keys, finds the front activity
 * and dialog, and pumps the loopers until a condition holds or a time limit runs out. Toast and
 * dialog text is compared with the app's string resources through text().
 */
package com.jieli.bluetoothplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TextView;

import com.jieli.host.Host;
import com.jieli.stubs.SpeakerStandIn;
import com.jieli.subFragments.SubMusicFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The welcome and connect screens: from the start to the main screen, and their side paths. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Used by every test to start screens and wait on them.
	 */
	@Rule
	public final Host host = new Host();
	/**
	 * The running application, which holds the shared control and the current fragment.
	 */
	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

	/**
	 * Looks up a string resource, so assertions follow the app's own wording.
	 */
	private String text(int rid) {
		return app.getString(rid);
	}

	@Test
	public void scriptedStartEndsOnTheMainScreenInTheSpeakersMode() {
		// Installed before start so the welcome screen finds a paired speaker.
		new SpeakerStandIn("AC41_BT_SDK", 1).install();
		host.start(WelcomeActivity.class);
		assertNotNull(host.find("btlogo"));
		host.tap("btlogo", false);
		// getView must be non-null too, or tv_playing_mode might not exist yet when read below.
		host.waitUntil("the music screen", 5000, () -> host.front() instanceof MainTaskActivity
				&& app.getCurrentActivityFragment() instanceof SubMusicFragment
				&& app.getCurrentActivityFragment().getView() != null);
		// The version the app stored matches the SDK version the speaker was built with.
		assertEquals(1, app.getVerison());
		assertEquals("MUS MODE", ((TextView) host.find("tv_playing_mode")).getText().toString());
		assertTrue(app.getBluetoothControl().isConnected());
	}

	@Test
	public void aWrongIdGivesTheUnpairedToast() {
		// A speaker with another id connects but fails the id check, so the app stays on the
		// connect screen and shows the unpaired toast.
		new SpeakerStandIn("OTHER_SDK", 1).install();
		host.start(WelcomeActivity.class);
		host.tap("btlogo", false);
		host.waitUntil("the unpaired toast", 5000,
				() -> text(R.string.Version_id_unpaired).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(host.front() instanceof BluetoothConnectActivity);
	}

	@Test
	public void withoutAnAdapterTheLogoShowsANotice() {
		// With no adapter the welcome screen shows a toast at once, and the logo shows a dialog
		// instead of going on.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		host.start(WelcomeActivity.class);
		assertEquals(text(R.string.mBluetoothAdapter_showToast), ShadowToast.getTextOfLatestToast());
		host.tap("btlogo", false);
		AlertDialog notice = (AlertDialog) host.dialog();
		assertEquals(text(R.string.mBluetoothAdapter_info), shadowOf(notice).getMessage().toString());
		assertTrue(host.front() instanceof WelcomeActivity);
	}

	@Test
	public void anAdapterThatIsOffIsEnabledAndTheLogoThenConnectsToTheMainScreen() {
		new SpeakerStandIn("AC41_BT_SDK", 1).install();
		// Set before start so the welcome screen sees the adapter off and asks to enable it.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// The host answers the enable request as the phone would: enabled, RESULT_OK.
		host.start(WelcomeActivity.class);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		// Off again: the logo asks once more and then goes on to the connect screen.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		host.tap("btlogo", false);
		// showedToast looks at every toast shown, so it still passes if a later toast has replaced
		// this one.
		assertTrue(ShadowToast.showedToast(text(R.string.btlogo_showToast)));
		assertTrue(host.front() instanceof BluetoothConnectActivity);
		// The connect screen then goes on by itself to the main screen once the socket is up.
		host.waitUntil("the main screen", 8000, () -> host.front() instanceof MainTaskActivity);
	}

	@Test
	public void backAsksToExitAndYesReleasesTheControl() {
		new SpeakerStandIn("AC41_BT_SDK", 1).install();
		host.start(WelcomeActivity.class);
		host.key(KeyEvent.KEYCODE_BACK);
		AlertDialog exit = (AlertDialog) host.dialog();
		assertEquals(text(R.string.exit_title), shadowOf(exit).getTitle().toString());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump(20);
		assertNull(host.front());
		// Released: the control no longer listens to the adapter, which was on before and stays on.
		for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
			assertFalse(receiver.getIntentFilter().hasAction(BluetoothAdapter.ACTION_STATE_CHANGED));
		}
		// Releasing the control leaves the adapter as it was.
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test
	public void withNoAudioDeviceTheConnectScreenSaysSo() {
		// The adapter is on but no speaker was installed, so no audio device can be found.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		host.start(BluetoothConnectActivity.class);
		assertEquals(text(R.string.tryToConnectSocket_showToast), ShadowToast.getTextOfLatestToast());
		assertEquals(text(R.string.tryToConnectSocket_tv_device_name),
				((TextView) host.find("tv_connect_dev_name")).getText().toString());
		assertNull(ShadowDialog.getLatestDialog());
		// Both buttons try again: retry at once, settings once the user comes back.
		int toasts = ShadowToast.shownToastCount();
		host.tap("btn_connect_retry", false);
		host.tap("btn_connect_enter_system", false);
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
	}

	@Test
	public void aFailedConnectIsRetriedUntilTheSocketConnects() {
		SpeakerStandIn speaker = new SpeakerStandIn("AC41_BT_SDK", 1);
		speaker.install();
		// The first two socket attempts fail, so the dialog only comes after the connect screen
		// has retried.
		speaker.failNextConnects(2);
		host.start(BluetoothConnectActivity.class);
		assertEquals("00:11:22:33:44:55", ((TextView) host.find("tv_connect_dev_address")).getText().toString());
		host.waitUntil("the pairing dialog", 5000, () -> ShadowDialog.getLatestDialog() instanceof PairedVersionIdDialog);
		assertTrue(app.getBluetoothControl().isConnected());
		// The dialog's result finishes the connect screen, leaving no front activity.
		host.waitUntil("the paired result", 5000, () -> host.front() == null);
	}
}
