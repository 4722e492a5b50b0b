package com.jieli.bluetoothcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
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

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The folder reads the browser rests on: packets, their order, the SQLite cache and its CRC. */
@RunWith(RobolectricTestRunner.class)
public class FolderCacheTest {
	/** Never collected: a collected adapter's finalizer closes the database handle all of them share. */
	private static final List<AppDataAdapter> STORED = new ArrayList<>();
	private final Context context = RuntimeEnvironment.getApplication();
	@Rule
	public final Host host = new Host();
	private final SpeakerStandIn speaker = new SpeakerStandIn("AC41_BT_SDK", 1);
	private BluetoothControl control;
	private Messages messages;

	private void connect() {
		speaker.install();
		control = host.keep(new BluetoothControl(context));
		messages = new Messages(control);
		host.connect(control);
		control.createBrowserBond();
	}

	/** Reads a folder and waits for the answer for it: 12306 with arg1 1 (read) or -1 (error). */
	private Message read(int pathId, boolean force) {
		// Cleared so that last(12306) can only be this read's answer.
		messages.all.clear();
		// 0 means the speaker was asked. 1 means the list was answered from memory, and -1 means
		// an unknown folder.
		assertEquals(0, control.tryToGetFileNamesList(pathId, force));
		host.waitUntil("the folder's answer", 5000, () -> messages.last(12306) != null);
		Message answer = messages.last(12306);
		// arg2 carries the id of the folder that was read.
		assertEquals(pathId, answer.arg2);
		return answer;
	}

	private List<String> names(int parentId) {
		List<String> names = new ArrayList<>();
		for (FilePathItem item : control.getFileNamesList(parentId)) {
			names.add(item.mShowName);
		}
		return names;
	}

	private int id(int parentId, String name) {
		for (FilePathItem item : control.getFileNamesList(parentId)) {
			if (item.mShowName.equals(name)) {
				return item.mId;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void aFolderIsListedWithoutItsOwnEntryAndThenServedFromMemory() {
		connect();
		int root = control.getDefaultPathItem().mId;
		assertEquals(1, read(root, false).arg1);
		// The speaker's first entry names the folder itself and is left out of the list.
		assertEquals(List.of("Music", "Podcasts", "Intro.mp3"), names(root));
		FilePathItem music = control.getFilePathItem(id(root, "Music"));
		assertTrue(music.mIsPath);
		assertEquals(1, read(music.mId, false).arg1);
		assertEquals(List.of("Live", "Evening.mp3", "Morning.mp3"), names(music.mId));
		// Visited folders are answered from memory, without asking the speaker.
		messages.all.clear();
		assertEquals(1, control.tryToGetFileNamesList(music.mId, false));
		host.pump(200);
		// No request went out, so no 12306 answer comes.
		assertNull(messages.last(12306));
		// A folder the cache does not know cannot be read.
		assertEquals(-1, control.tryToGetFileNamesList(0x7ead, false));
	}

	@Test
	public void theStoredCrcLetsTheSpeakerAnswerUnchangedFromTheSqliteCache() {
		connect();
		// Fills the SQLite cache and stores the root's CRC.
		read(0, false);
		control.releaseSocket();
		host.waitUntil("the socket to close", 2000, () -> !control.isConnected());

		// As after a restart: a new control reads the list from SQLite, before any connection.
		connect();
		// (the cache loads in the order of its stored ids, not sorted: compared as a set)
		assertEquals(Set.of("Music", "Podcasts", "Intro.mp3"), Set.copyOf(names(0)));
		List<byte[]> received = new ArrayList<>();
		// Collects every frame the speaker sends back to the control.
		control.setSocketReciveDataHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				received.add((byte[]) msg.obj);
			}
		});
		// The visit flags start cleared, so the folder is asked for with its stored CRC; the
		// speaker answers "unchanged" (status 1) and sends no folder packet.
		assertEquals(1, read(0, false).arg1);
		assertEquals(Set.of("Music", "Podcasts", "Intro.mp3"), Set.copyOf(names(0)));
		// Only command (JLBT) and status (BTST) frames came. A folder packet starts with its index
		// instead.
		for (byte[] buf : received) {
			String sig = new String(buf, 0, 4, StandardCharsets.ISO_8859_1);
			assertTrue(sig, sig.equals("BTST") || sig.equals("JLBT"));
		}
		// Forced, the CRC is left out and the speaker sends the folder again.
		received.clear();
		read(0, true);
		host.pump(100);
		boolean packet = false;
		for (byte[] buf : received) {
			// A folder packet with index 1 starts with the big-endian bytes 0 1.
			packet |= buf[0] == 0 && buf[1] == 1;
		}
		assertTrue(packet);
	}

	@Test
	public void nestedFoldersAreAskedForByTheirPathAndDeletedWithTheirSubtree() {
		connect();
		read(0, false);
		int music = id(0, "Music");
		read(music, false);
		int live = id(music, "Live");
		read(live, false);
		assertEquals(List.of("Encore.mp3"), names(live));

		// The path sent for a folder: each level from the root as [name code][raw name], joined
		// by a UTF-16LE "/"; the read frame carries it after 0 (list) or 1 (play), CRC in reserve.
		AppDataAdapter stored = new AppDataAdapter(context); // loads the same SQLite cache
		STORED.add(stored);
		ByteArrayOutputStream path = new ByteArrayOutputStream();
		for (String level : new String[] { "ROOT", "Music", "Live" }) {
			// Each level is the name code 0, then its name in UTF-16LE: "Music" gives 10 bytes.
			path.write(0);
			path.writeBytes(level.getBytes(StandardCharsets.UTF_16LE));
			path.writeBytes("/".getBytes(StandardCharsets.UTF_16LE));
		}
		// Drops the trailing "/", which is 2 bytes in UTF-16LE.
		byte[] expected = java.util.Arrays.copyOf(path.toByteArray(), path.size() - 2);
		assertArrayEquals(expected, stored.getCmdCompletePath(live));
		BTCFrameAdapter frames = new BTCFrameAdapter(context);
		// With true, data[0] is 0 (list), and 0x12AB goes into reserve[0] and reserve[1]
		// big-endian.
		BTCBW list = BTCBW.createFromBuf(frames.getReadDirCmdFrame(expected, 0x12AB, true));
		assertEquals(4, list.BTCBW_CB.OP);
		assertEquals(0x12, list.BTCBW_CB.reserve[0]);
		assertEquals((byte) 0xAB, list.BTCBW_CB.reserve[1]);
		assertEquals(0, list.data[0]);
		assertArrayEquals(expected, java.util.Arrays.copyOfRange(list.data, 1, list.data.length));
		// With false, data[0] is 1 (play).
		assertEquals(1, BTCBW.createFromBuf(frames.getReadDirCmdFrame(expected, 0, false)).data[0]);

		// Changes only the speaker's side. The control's cache still holds Music.
		speaker.removeEntry("Music");
		// Not forced, the visited root still lists it.
		assertEquals(1, control.tryToGetFileNamesList(0, false));
		assertEquals(List.of("Music", "Podcasts", "Intro.mp3"), names(0));
		read(0, true);
		assertEquals(List.of("Podcasts", "Intro.mp3"), names(0));
		// The forced read drops the whole removed subtree, Live included.
		assertNull(control.getFilePathItem(music));
		assertNull(control.getFilePathItem(live));
		assertTrue(control.getFileNamesList(live).isEmpty());
	}

	@Test
	public void aFreshCacheCanBeEmptiedAndAnotherInstanceLeavesTheOpenOneOpen() {
		new MyDatabase(context).close(); // as on a new install: no handle and no file
		context.deleteDatabase("remote_filenames.db");
		MyDatabase fresh = new MyDatabase(context);
		// A database that was never opened yet reports 0 rows removed.
		assertEquals(0, fresh.removeAll());
		fresh.open();
		// Another instance shares the static handle and must not close it.
		new MyDatabase(context);
		assertTrue(MyDatabase.isOpen());
	}

	@Test
	public void aMediaChangeWhileASubfolderIsReadDropsTheOldTreeAndTheReadStillEnds() {
		connect();
		read(0, false);
		int music = id(0, "Music");
		// With the flag set, the next forced read throws away the cached tree before it reads.
		control.setMediaChangedFlag(true);
		assertEquals(1, read(music, true).arg1);
		assertNull(control.getFilePathItem(music));
		assertTrue(names(0).isEmpty());
	}

	/** A raw folder packet: [index 2][flag 2][crc 2] then entries each ended by CRLF. */
	private static byte[] packet(int index, int flag, String... entries) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The header is big-endian: index, flag, then CRC 0x0BCD. packet(1, 1) starts 00 01 00 01
		// 0B CD.
		out.writeBytes(ByteBuffer.allocate(6).putShort((short) index).putShort((short) flag).putShort((short) 0x0BCD).array());
		for (String entry : entries) {
			boolean dir = entry.endsWith("/");
			byte[] name = entry.replace("/", "").getBytes(StandardCharsets.UTF_16LE);
			// Type byte 0 is a folder and 1 is a file. A 0 byte and the int 9 fill the 6-byte
			// entry header.
			out.writeBytes(ByteBuffer.allocate(6).put((byte) (dir ? 0 : 1)).put((byte) 0).putInt(9).array());
			out.writeBytes(name);
			out.writeBytes(new byte[] { '\r', '\n' });
		}
		return out.toByteArray();
	}

	@Test
	public void packetsOutOfOrderAreDroppedAndMissingMediaIsReported() {
		connect();
		// Outside music mode, with neither stick nor card, the speaker answers a read with 3.
		control.tryToSendControlCmd(Flags.CONTROL_FLAG_MODE, new byte[] { 3 });
		host.waitUntil("radio mode", 3000, () -> "radio".equals(speaker.modeName()));
		speaker.setStoragePresent(false, false);
		speaker.setStoragePresent(true, false);
		host.waitUntil("no media", 2000, () -> !speaker.storagePresent(true));
		messages.all.clear();
		assertEquals(0, control.tryToGetFileNamesList(0, false));
		host.waitUntil("media not ready", 3000, () -> messages.last(12321) != null);
		assertNull(messages.last(12306));

		// The read stays open: packets are taken only in order, first 1 (or 0xFFFF), the last 0xFFFF.
		control.onDataReceived(packet(2, 2, "ROOT/", "Old.mp3"));
		control.onDataReceived(packet(1, 1, "Other/", "Old.mp3")); // not the folder being read
		// Neither the early index 2 nor the other folder's packet started the read.
		assertNull(messages.last(12307));
		control.onDataReceived(packet(1, 1, "ROOT/", "A.mp3"));
		assertNotNull(messages.last(12307));
		messages.all.clear();
		// Index 3 arrives where 2 is due, so C.mp3 is dropped.
		control.onDataReceived(packet(3, 3, "C.mp3"));
		// The packet flagged 0xFFFF still ends the read with A and B.
		control.onDataReceived(packet(3, 0xFFFF, "B.mp3"));
		Message done = messages.last(12306);
		assertEquals(1, done.arg1);
		assertNull(messages.last(12307));
		assertEquals(List.of("A.mp3", "B.mp3"), names(0));
	}
}
