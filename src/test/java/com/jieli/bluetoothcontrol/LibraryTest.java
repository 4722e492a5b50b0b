/*
 * Tests BluetoothControl against Robolectric's Bluetooth adapter and a SpeakerStandIn speaker
 * whose install() gives the adapter a bonded device connected for audio. JUnit builds a new
 * LibraryTest for each test, so every test gets its own control, and Messages registers itself as
 * that control's message handler so a test can wait for a given message code. A test calls init()
 * before connect(), since the socket is opened to a device the control has already listed. The
 * device list, the connected address and the socket are all read through the same control, so each
 * test's steps depend on the ones before.
 */
package com.jieli.bluetoothcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jieli.host.Host;
import com.jieli.stubs.SpeakerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The library's device list, connection and socket calls, on Robolectric's adapter and the speaker stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	/**
	 * SPEAKER is the address the installed speaker is looked up by; PHONE only ever appears
	 * through a scan broadcast or by being added to the A2DP proxy.
	 */
	private static final String SPEAKER = "00:11:22:33:44:55";
	private static final String PHONE = "66:77:88:99:AA:BB";
	private final Context context = RuntimeEnvironment.getApplication();
	@Rule
	public final Host host = new Host();
	/**
	 * The speaker reports this id and SDK version 1.
	 */
	private final SpeakerStandIn speaker = new SpeakerStandIn("AC41_BT_SDK", 1);
	private final BluetoothControl control = host.keep(new BluetoothControl(context));
	/**
	 * Must follow the control's initializer, since the Messages constructor calls setMsgHandler on
	 * it.
	 */
	private final Messages messages = new Messages(control);
	private BluetoothDevice device;

	/**
	 * Installs the speaker before init so the adapter already holds it, then waits up to 2000 ms
	 * until the control lists it.
	 */
	private void init() {
		device = speaker.install();
		assertTrue(control.init());
		host.waitUntil("the audio device", 2000, () -> control.isDeviceExist(SPEAKER));
	}

	/**
	 * Clearing first means a later last(12309) can only find a message sent after this connect.
	 */
	private void connect() {
		messages.all.clear();
		assertTrue(control.tryToConnectBluetoothSocket(SPEAKER));
		host.waitUntil("the socket", 5000, control::isConnected);
	}

	private void assertDisconnected() {
		// Both must hold together: the message alone can arrive before isConnected turns false.
		host.waitUntil("12309 and no socket", 2000, () -> messages.last(12309) != null && !control.isConnected());
		host.pump(100); // the old connection's threads end before the next connect reuses the client
	}

	/**
	 * Returns the first map whose device_address matches, or null; callers call get on the result
	 * at once, so an unlisted address fails with an exception.
	 */
	private static Map<String, String> entry(List<Map<String, String>> list, String address) {
		for (Map<String, String> map : list) {
			if (address.equals(map.get("device_address"))) {
				return map;
			}
		}
		return null;
	}

	@Test
	public void theDeviceListFollowsTheAdapterScansAndTheAudioConnection() {
		assertFalse(control.rescan()); // before init there is no adapter to scan with
		init();
		Map<String, String> speakerEntry = entry(control.getDeviceInfoList(), SPEAKER);
		assertEquals("Speaker", speakerEntry.get("device_name"));
		assertEquals("CONNECTED", speakerEntry.get("device_status"));
		assertTrue(control.isDeviceBonded(SPEAKER));

		// A device found by a scan is listed with its bond state; a new scan starts the list afresh.
		BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PHONE);
		shadowOf(phone).setName("Phone");
		// The control's receiver sees this as a scan result; pump(20) lets the broadcast be
		// delivered before the list is read.
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
		host.pump(20);
		assertEquals("UNBONDED", entry(control.getDeviceInfoList(), PHONE).get("device_status"));
		assertTrue(control.isDeviceExist(PHONE));
		assertFalse(control.isDeviceBonded(PHONE));
		// A listed device is accepted for A2DP even though it is not bonded.
		assertTrue(control.connectA2dp(PHONE));
		// The rescan empties the scanned entries, so PHONE is gone from the list and connectA2dp
		// on it fails, while the speaker stays listed as connected.
		assertTrue(control.rescan());
		assertFalse(control.isDeviceExist(PHONE));
		assertFalse(control.connectA2dp(PHONE));
		assertFalse(control.isDeviceExist(null));
		assertEquals("CONNECTED", entry(control.getDeviceInfoList(), SPEAKER).get("device_status"));

		// The audio connection gone, the speaker stays listed as bonded.
		a2dp().removeDevice(device);
		// Only the A2DP state changed, so the status falls from CONNECTED to BONDED.
		assertEquals("BONDED", entry(control.getDeviceInfoList(), SPEAKER).get("device_status"));
	}

	/** The A2DP proxy that the adapter hands out, and so the control holds. */
	private ShadowBluetoothA2dp a2dp() {
		// A one-element array, because the anonymous listener can only capture an effectively
		// final local and must still hand back the proxy.
		BluetoothProfile[] proxy = new BluetoothProfile[1];
		BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, new BluetoothProfile.ServiceListener() {
			@Override
			public void onServiceConnected(int profile, BluetoothProfile p) {
				proxy[0] = p;
			}

			@Override
			public void onServiceDisconnected(int profile) {
			}
		}, BluetoothProfile.A2DP);
		// Lets the adapter deliver onServiceConnected before proxy[0] is read.
		host.pump(10);
		return Shadow.extract(proxy[0]);
	}

	@Test
	public void theConnectedAddressPrefersTheSocketAndEachCallDropsIt() {
		init();
		// With no socket yet, the address comes from the audio connection.
		assertEquals(SPEAKER, control.getConnectedDeviceAddress()); // the audio device
		connect();
		BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PHONE);
		a2dp().addDevice(phone, BluetoothProfile.STATE_CONNECTED);
		a2dp().removeDevice(device);
		assertEquals(PHONE, control.getAudioConnectedDevice().getAddress());
		// The socket's device outranks the audio device, so this stays SPEAKER although PHONE now
		// holds audio.
		assertEquals(SPEAKER, control.getConnectedDeviceAddress());

		// As the code says: the socket is dropped only for an address other than its own.
		assertFalse(control.diconnectDevice(SPEAKER));
		assertFalse(control.diconnectDevice(null));
		// Gives any delayed disconnect time to happen, so the next line shows that the refused
		// calls left the socket open.
		host.pump(100);
		assertTrue(control.isConnected());
		assertTrue(control.diconnectDevice(PHONE));
		assertDisconnected();
		// With the socket gone the address falls back to the audio device, now PHONE.
		assertEquals(PHONE, control.getConnectedDeviceAddress());

		// Each of releaseSocket and cancelSocketConnecting needs a live socket of its own, so one
		// is opened before each.
		connect();
		control.releaseSocket();
		assertDisconnected();
		connect();
		control.cancelSocketConnecting();
		assertDisconnected();

		a2dp().removeDevice(phone);
		assertNull(control.getAudioConnectedDevice());
		// No socket and no audio device leaves no address at all.
		assertNull(control.getConnectedDeviceAddress());
	}

	@Test
	public void reopeningTheLocalAdapterEndsReady() {
		assertFalse(control.reopenLocalDevice()); // before init there is no adapter
		init();
		assertTrue(control.reopenLocalDevice());
		host.waitUntil("the adapter back on", 3000, control::isLocalDeviceReady);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test
	public void receivedBuffersReachTheSocketHandlerAndSocketReadFeedsThem() {
		byte[] state = Messages.frame(1, 0x0302, null); // mode 3, status 2
		// Fails before any socket is connected.
		assertFalse(control.socketRead(state)); // not connected yet
		init();
		connect();
		List<byte[]> received = new ArrayList<>();
		// Runs on the main looper, so the assertion on the message code runs as each buffer is
		// delivered.
		control.setSocketReciveDataHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				assertEquals(30583, msg.what);
				received.add((byte[]) msg.obj);
			}
		});
		assertTrue(control.socketRead(state));
		host.waitUntil("the buffer", 2000, () -> !received.isEmpty());
		// The handler gets the very array passed to socketRead, not a copy.
		assertSame(state, received.get(0));
		host.waitUntil("its mode", 2000, () -> messages.last(12312) != null);
		// The mode message's arg1 comes from the high byte of the status word: 0x0302 gives 3.
		assertEquals(3, messages.last(12312).arg1);

		// What the speaker sends comes the same way: its answer to a volume step.
		received.clear();
		assertTrue(control.tryToSendControlCmd(Flags.CONTROL_FLAG_VOL_INC));
		host.waitUntil("the speaker's status reply", 3000, () -> {
			for (byte[] buf : received) {
				// The length and first byte pick the speaker's reply out of whatever other buffers
				// arrive.
				if (buf.length == 13 && buf[0] == 'B') {
					return true;
				}
			}
			return false;
		});
		// The volume step reached the speaker, and its volume is now 21.
		assertEquals(21, speaker.volume());
	}
}
