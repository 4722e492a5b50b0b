package com.jieli.stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16LE;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import com.jieli.stubs.SpeakerMedia.Node;
import java.io.*;
import java.nio.ByteBuffer;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/**
 * Stands in for the Bluetooth speaker, a device that is not rebuilt here. It answers the app's
 * frames on the RFCOMM socket that {@link ShadowSpeakerDevice} hands it, from its own state
 * (modes, volume, EQ, cycle, USB and SD storage, the playing song and its tag, radio, clock and
 * alarm, recording) that the app's commands change; the wire format is what the app's code reads.
 *
 * <p>One long-lived speaker thread makes every write and state change; one reader thread per
 * socket splits the app's bytes into frames. Each write is one frame or packet of at most 1024
 * bytes, and the next waits until the app has read it (and answered, where it answers), so each
 * read of the app sees exactly one. Timed steps (record prepare, scan) are {@value #STEP_MS} ms apart.
 */
public final class SpeakerStandIn {
	private static final byte BT = 1, MUSIC = 2, RADIO = 3, LINEIN = 5, RECORD = 6;
	private static final String[] MODES = {"", "bt_case", "music", "radio", "rtc", "linein", "record"};
	private static final int LOW = 875, HIGH = 1080, MAX_VOLUME = 31;
	private static final int[] ON_AIR = {881, 901, 945, 977, 1015, 1043, 1067}; // what search and scan find
	private static final long ANSWER_MS = 5000, STEP_MS = 500;
	private static final int ATTACH = 0, FRAME = 1, TASK = 2;
	private static volatile SpeakerStandIn current;

	private final String id;
	private final int sdk;
	private final LinkedBlockingQueue<Ev> events = new LinkedBlockingQueue<>();
	private final ArrayDeque<Ev> deferred = new ArrayDeque<>();
	private final List<Step> steps = new ArrayList<>();
	private final List<Short> commands = Collections.synchronizedList(new ArrayList<>());
	private final AtomicInteger failConnects = new AtomicInteger();
	private final SpeakerMedia media = new SpeakerMedia();
	private final List<Integer> stations = new CopyOnWriteArrayList<>(List.of(881, 977, 1015));
	private final List<String> recordings = new CopyOnWriteArrayList<>();
	private volatile byte mode = MUSIC;
	private volatile int status, volume = 20, eq, cycle, storage = SpeakerMedia.USB, freq = 977;
	private volatile int recStorage, beforeAlarm, beforeSession, sessionId;
	private volatile boolean ringing, session, scanning, retired;
	private volatile Node playing, lastRecording;
	private volatile LocalDateTime clockBase = LocalDateTime.of(2025, 1, 1, 12, 0, 0);
	private volatile long clockSetAt = System.nanoTime();
	private volatile int[] alarm = {2025, 1, 1, 7, 30, 2, 0};
	private Conn conn, out; // the newest socket; the one the current handling writes to
	private int tags = 0x53500000;

	private record Ev(int kind, Conn c, byte[] b, Runnable r) {}

	private record Step(long due, Runnable r) {}

	private static final class Conn {
		final BluetoothSocket socket;
		final PipedOutputStream feeder; // what the app reads
		final PipedInputStream sink; // what the app wrote
		final InputStream appIn;
		volatile boolean dead;

		Conn(BluetoothSocket s) throws IOException {
			ShadowBluetoothSocket sh = Shadow.extract(s);
			socket = s;
			feeder = sh.getInputStreamFeeder();
			sink = sh.getOutputStreamSink();
			appIn = s.getInputStream();
		}
	}

	/** A speaker whose id frame carries {@code id} and SDK version {@code sdkVersion}. */
	public SpeakerStandIn(String id, int sdkVersion) {
		this.id = id;
		this.sdk = sdkVersion;
		status = settle(MUSIC);
		daemon(this::loop, "speaker-stand-in");
	}

	// ---- public API

	/** Sets up Robolectric's Bluetooth (adapter on, one bonded, A2DP-connected "Speaker") and makes this the speaker new sockets reach. */
	public BluetoothDevice install() {
		SpeakerStandIn old = current;
		if (old != null && old != this) old.retire();
		current = this;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter sa = shadowOf(adapter);
		sa.setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		ShadowBluetoothDevice sd = shadowOf(device);
		sd.setName("Speaker");
		sd.setBondState(BluetoothDevice.BOND_BONDED);
		sa.setBondedDevices(new HashSet<>(List.of(device)));
		BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
		((ShadowBluetoothA2dp) Shadow.extract(a2dp)).addDevice(device, BluetoothProfile.STATE_CONNECTED);
		sa.setProfileProxy(BluetoothProfile.A2DP, a2dp);
		return device;
	}

	/** Makes the next {@code n} sockets fail to connect with an IOException. */
	public void failNextConnects(int n) { failConnects.set(n); }

	/** Rings the alarm (status 12) until the app sends play/pause (status 13, then the status before). */
	public void ringAlarm() { task(this::ring); }

	/** Inserts or removes the SD card ({@code sd} true) or the USB stick; takes effect on the speaker thread. */
	public void setStoragePresent(boolean sd, boolean present) { task(() -> storageChanged(sd ? 1 : 0, present)); }

	/**
	 * Drops the link, as a speaker switched off or out of range does: its last frame (the state) is
	 * written by a thread that then ends, so the app's next read of the pipe fails ("Write end dead"
	 * or "Pipe broken") as a phone's socket read does. The next socket is taken as before.
	 */
	public void drop() {
		task(() -> {
			Thread last = new Thread(this::sendState, "speaker-stand-in-last");
			last.start();
			try {
				last.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			if (conn != null) conn.dead = true;
		});
	}

	/** Deletes the first folder (with all in it) or file of that name from the storage in use, as someone at the speaker would. */
	public void removeEntry(String name) { task(() -> media.remove(media.roots[storage], name)); }

	/** The control codes (OP 1 commands) received so far, in order. */
	public List<Short> controlCommands() { synchronized (commands) { return new ArrayList<>(commands); } }

	/** The current mode: bt_case, music, radio, rtc, linein or record. */
	public String modeName() { return MODES[mode]; }

	/** The current mode's status byte (1 idle, 2 playing/recording, 3 paused, 5 scanning, 12 alarm...). */
	public int status() { return status; }

	/** Volume, 0 to 31. */
	public int volume() { return volume; }

	/** EQ, 0 to 5. */
	public int eq() { return eq; }

	/** Cycle mode, 0 to 3. */
	public int cycle() { return cycle; }

	/** The music storage: 0 USB, 1 SD. */
	public int storage() { return storage; }

	/** Whether the SD card ({@code sd} true) or the USB stick is in. */
	public boolean storagePresent(boolean sd) { return media.present[sd ? 1 : 0]; }

	/** The playing (or paused) song's file name, or null. */
	public String playingFileName() { Node p = playing; return p == null ? null : p.name; }

	/** Whether a file of that name is on either storage. */
	public boolean fileExists(String name) {
		for (int s = 0; s < 2; s++) for (Node n : media.files(s)) if (n.name.equals(name)) return true;
		return false;
	}

	/** Radio frequency in tenths of MHz (875 to 1080). */
	public int frequency() { return freq; }

	/** Stored station frequencies, station 1 first. */
	public List<Integer> stations() { return new ArrayList<>(stations); }

	/** The speaker's running clock: year, month (1-12), day, hour, minute, second. */
	public int[] clock() {
		LocalDateTime t = now();
		return new int[] {t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond()};
	}

	/** The alarm: year, month (1-12), day, hour, minute, mode (1-3), on (1) or off (0). */
	public int[] alarm() { return alarm.clone(); }

	/** Whether the alarm is ringing. */
	public boolean alarmRinging() { return ringing; }

	/** Whether a recording is running or paused (recorder mode, or line-in / radio recording). */
	public boolean isRecording() { return (mode == RECORD || session) && (status == 2 || status == 3); }

	/** File names of the recordings saved so far (folder RECORD). */
	public List<String> recordings() { return new ArrayList<>(recordings); }

	// ---- sockets and threads

	/** Called by {@link ShadowSpeakerDevice} with each RFCOMM socket the app creates. */
	static void socketCreated(BluetoothSocket socket) {
		SpeakerStandIn s = current;
		if (s != null) s.accept(socket);
	}

	private void accept(BluetoothSocket socket) {
		try {
			if (failConnects.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
				((ShadowBluetoothSocket) Shadow.extract(socket)).setConnectException(new IOException("speaker stand-in: connect refused"));
				socket.close(); // a closed shadow socket throws from connect()
				return;
			}
			Conn c = new Conn(socket);
			events.add(new Ev(ATTACH, c, null, null));
			daemon(() -> read(c), "speaker-stand-in-reader");
		} catch (IOException ignored) { }
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private void retire() {
		retired = true;
		task(() -> { });
	}

	/** Polls (a blocking pipe read checks the writer thread's liveness) and splits by frame length. */
	private void read(Conn c) {
		byte[] acc = new byte[0], buf = new byte[2048];
		boolean seen = false;
		long start = System.currentTimeMillis();
		try {
			while (!c.dead && !retired) {
				int n = c.sink.available();
				if (n > 0) {
					int k = c.sink.read(buf, 0, Math.min(n, buf.length));
					byte[] a = Arrays.copyOf(acc, acc.length + k);
					System.arraycopy(buf, 0, a, acc.length, k);
					acc = split(c, a);
				} else if (c.socket.isConnected()) {
					seen = true;
					Thread.sleep(2);
				} else if (seen || System.currentTimeMillis() - start > 60000) {
					break; // closed by the app, or never connected
				} else Thread.sleep(2);
			}
		} catch (IOException | InterruptedException ignored) { }
		c.dead = true;
	}

	/** BTCBW: 31 + DataTransferLength bytes; BTCSW: 13. Returns what is left over. */
	private byte[] split(Conn c, byte[] a) {
		int p = 0;
		while (a.length - p >= 4) {
			String sig = new String(a, p, 4, ISO_8859_1);
			int len = sig.equals("BTST") ? 13 : -1;
			if (sig.equals("JLBT")) {
				if (a.length - p < 31) break;
				int dtl = int32(a, p + 8);
				len = dtl >= 0 && dtl <= 4096 ? 31 + dtl : -1;
			}
			if (len < 0) {
				p++; // not a frame start: resync
				continue;
			}
			if (a.length - p < len) break;
			events.add(new Ev(FRAME, c, Arrays.copyOfRange(a, p, p + len), null));
			p += len;
		}
		return Arrays.copyOfRange(a, p, a.length);
	}

	private void loop() {
		while (!retired) {
			try {
				long wait = 50;
				synchronized (steps) {
					for (Step s : steps) wait = Math.min(wait, s.due() - System.currentTimeMillis());
				}
				Ev e = deferred.isEmpty() ? events.poll(Math.max(1, wait), TimeUnit.MILLISECONDS) : deferred.poll();
				if (e != null && e.kind() == ATTACH) attach(e.c());
				else if (e != null && e.kind() == TASK) run(e.r());
				else if (e != null && e.c() == conn && !e.c().dead && e.b()[0] == 'J') run(() -> handle(e.b()));
				for (Step s; (s = dueStep()) != null; ) run(s.r());
			} catch (InterruptedException ie) {
				return;
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}
		}
		if (conn != null) conn.dead = true;
	}

	private void run(Runnable r) {
		out = conn;
		r.run();
	}

	private void attach(Conn c) {
		if (conn != null) conn.dead = true; // a replaced socket is dropped quietly; the state stays
		conn = c;
	}

	private Step dueStep() {
		synchronized (steps) {
			for (Step s : steps) if (s.due() <= System.currentTimeMillis()) { steps.remove(s); return s; }
			return null;
		}
	}

	private void later(Runnable r) {
		synchronized (steps) { steps.add(new Step(System.currentTimeMillis() + STEP_MS, r)); }
	}

	private void task(Runnable r) { events.add(new Ev(TASK, null, null, r)); }

	/** Writes one frame or packet and waits until the app has read it; false once the link is gone. */
	private boolean send(byte[] b) {
		Conn c = out;
		if (c == null || c.dead) return false;
		try {
			c.feeder.write(b);
			c.feeder.flush(); // wakes the app's reader now
			// A phone's socket write returns once the bytes are buffered; this one also waits up
			// to 5 s for the app to read them, and a longer wait counts as a dropped link.
			for (long end = System.currentTimeMillis() + ANSWER_MS; c.appIn.available() > 0; Thread.sleep(1)) {
				if (c.dead || !c.socket.isConnected() || System.currentTimeMillis() > end) throw new IOException("gone");
			}
			return true;
		} catch (IOException | InterruptedException e) {
			c.dead = true;
			return false;
		}
	}

	/** Waits for the app's BTCSW with this tag; its status byte, or -1. Commands meanwhile wait their turn. */
	private int await(int tag) {
		for (long end = System.currentTimeMillis() + ANSWER_MS; ; ) {
			Conn c = out;
			long left = end - System.currentTimeMillis();
			if (c == null || c.dead || left <= 0) return -1;
			Ev e;
			try {
				e = events.poll(Math.min(left, 20), TimeUnit.MILLISECONDS);
			} catch (InterruptedException ie) {
				return -1;
			}
			if (e == null || e.kind() == FRAME && e.c() != c) continue;
			if (e.kind() == ATTACH) attach(e.c());
			else if (e.kind() == FRAME && e.b()[0] == 'B') {
				if (int32(e.b(), 4) == tag) return e.b()[12] & 0xff;
			} else deferred.add(e);
		}
	}

	/** The status reply: "BTST", the command's tag, DataResidue = mode<<24 | status<<16, status byte. */
	private void reply(int tag, int csw) {
		send(ByteBuffer.allocate(13).put("BTST".getBytes(ISO_8859_1)).putInt(tag).put(mode).put((byte) status)
				.putShort((short) 0).put((byte) csw).array());
	}

	/** Sends a BTCBW frame ("JLBT", big-endian, payload at 31) and waits for the app's answer: its status byte, or -1. */
	private int frame(int op, int address, int length, int st, byte[] res, byte[] data) {
		int tag = ++tags, n = data == null ? 0 : data.length;
		ByteBuffer b = ByteBuffer.allocate(31 + n).put("JLBT".getBytes(ISO_8859_1)).putInt(tag).putInt(n)
				.put(new byte[] {0, 0, 0x10, (byte) op}).putInt(address).putInt(length).putShort((short) st).put(res);
		if (data != null) b.put(data);
		return send(b.array()) ? await(tag) : -1;
	}

	/** A frame with Status = mode<<8 | status and the state in reserve. */
	private int frame(int op, int address, int length, byte[] data) {
		return frame(op, address, length, (mode << 8) | (status & 0xff), reserve(), data);
	}

	/** reserve[0] volume; music: EQ, cycle, USB(0)/SD(1); radio: frequency hi, lo, station index, count. */
	private byte[] reserve() {
		if (mode == MUSIC) return new byte[] {(byte) volume, (byte) eq, (byte) cycle, (byte) storage, 0};
		if (mode != RADIO) return new byte[] {(byte) volume, 0, 0, 0, 0};
		return new byte[] {(byte) volume, (byte) (freq >> 8), (byte) freq, (byte) (stations.indexOf(freq) + 1), (byte) stations.size()};
	}

	private void sendState() { frame(1, 0, 0, null); }

	private void done(int tag) {
		reply(tag, 0);
		sendState();
	}

	// ---- commands

	private void handle(byte[] b) {
		int tag = int32(b, 4), op = b[15], a = int32(b, 16), l = int32(b, 20);
		byte[] r = Arrays.copyOfRange(b, 26, 31);
		if (op == 1) control(tag, ((b[24] & 0xff) << 8) | (b[25] & 0xff), r);
		else if (op == 4) dir(tag, ((r[0] & 0xff) << 8) | (r[1] & 0xff), Arrays.copyOfRange(b, 31, b.length));
		else if (op == 8 || op == 0x0a) {
			reply(tag, 0);
			if (op == 8) sendClock(); else sendAlarm();
		} else if (op == 9) {
			try {
				clockBase = LocalDateTime.of(a >>> 16, (a >> 8) & 0xff, a & 0xff, l >>> 24, (l >> 16) & 0xff, (l >> 8) & 0xff);
				clockSetAt = System.nanoTime();
				reply(tag, 0);
				sendClock();
			} catch (DateTimeException e) {
				reply(tag, 2);
			}
		} else if (op == 0x0b) {
			alarm = new int[] {a >>> 16, (a >> 8) & 0xff, a & 0xff, l >>> 24, (l >> 16) & 0xff, (l >> 8) & 0xff, l & 0xff};
			reply(tag, 0);
			sendAlarm();
		} else reply(tag, 0);
	}

	private void control(int tag, int code, byte[] r) {
		commands.add((short) code);
		if (scanning && code != 0x562B && code != 0x562D && code != 0x5643) {
			endScan();
			if (code == 0x464D) { // full scan again: stop
				reply(tag, 0);
				sendStations();
				return;
			}
		}
		switch (code) {
			case 0x4756 -> { // id frame (OP 0x0c); Status 0xFFFF = "no change", so reserve[1] is not read as EQ/frequency
				byte[] idb = id.getBytes(ISO_8859_1), d = new byte[idb.length + 1];
				d[0] = (byte) d.length;
				System.arraycopy(idb, 0, d, 1, idb.length);
				frame(0x0c, 0, 0, 0xFFFF, new byte[] {(byte) volume, (byte) sdk, 0, 0, 0}, d);
				reply(tag, 0);
			}
			case 0x4D49 -> { // OP 6 mode list: [count] then mode byte + 16-byte name
				byte[] m = new byte[1 + 17 * 6];
				m[0] = 6;
				for (int i = 1; i <= 6; i++) {
					m[1 + (i - 1) * 17] = (byte) i;
					System.arraycopy(MODES[i].getBytes(ISO_8859_1), 0, m, 2 + (i - 1) * 17, MODES[i].length());
				}
				frame(6, 0, 0, m);
				reply(tag, 0);
				modeShown();
			}
			case 0x4D44 -> {
				if (r[0] >= BT && r[0] <= RECORD && r[0] != mode) {
					session = ringing = false;
					mode = r[0];
					status = settle(mode);
					done(tag);
					modeShown();
				} else reply(tag, 0);
			}
			case 0x5050 -> playPause(tag);
			case 0x502D -> prevOrStart(tag);
			case 0x4E2B -> nextOrSave(tag);
			case 0x562B, 0x562D, 0x5643 -> {
				volume = Math.max(0, Math.min(MAX_VOLUME, code == 0x5643 ? r[0] & 0xff : volume + (code == 0x562B ? 1 : -1)));
				done(tag);
			}
			case 0x4551 -> { eq = (eq + 1) % 6; done(tag); }
			case 0x4359 -> { cycle = (cycle + 1) % 4; done(tag); }
			case 0x4E44 -> switchStorage(tag);
			case 0x4445 -> deletePlaying(tag);
			case 0x5245 -> recordStart(tag);
			case 0x5052 -> recordPlay(tag);
			case 0x4D53 -> done(tag);
			default -> {
				if (mode == RADIO) radio(tag, code, r); else reply(tag, 0);
			}
		}
	}

	/** The settled status on entering a mode; music picks its song. */
	private int settle(byte m) {
		if (m != MUSIC) return m == RECORD ? 1 : 2;
		if (!media.present[storage] && media.present[1 - storage]) storage = 1 - storage;
		if (!media.present[storage]) playing = null;
		else if (playing == null || !media.contains(storage, playing)) {
			List<Node> f = media.files(storage);
			playing = f.isEmpty() ? null : f.get(0);
		}
		return playing == null ? 1 : 2;
	}

	/** After GET_MODE or a mode change: music sends its song, radio its station list. */
	private void modeShown() {
		if (mode == MUSIC && playing != null) play(playing);
		else if (mode == RADIO) sendStations();
	}

	private void playPause(int tag) {
		if (ringing) {
			ringing = false;
			status = 13;
			reply(tag, 0);
			status = beforeAlarm;
			sendState();
			return;
		}
		if (mode == MUSIC && playing == null) {
			reply(tag, 3); // media not ready
			return;
		}
		if (status == 2 || status == 3) status = 5 - status;
		else if (mode != RECORD && !session) status = 2;
		done(tag);
	}

	private void prevOrStart(int tag) {
		if (mode == RECORD || session) {
			if (status == 1 && !media.present[0] && !media.present[1]) {
				reply(tag, 3);
				return;
			}
			if (status == 1) status = 2; // start recording
			done(tag);
		} else if (mode == MUSIC) step(tag, -1);
		else if (mode == RADIO) radio(tag, 0x502D, r0());
		else reply(tag, 0);
	}

	private void nextOrSave(int tag) {
		if (mode == RECORD || session) {
			if (status == 2 || status == 3) { // save: 8, then idle 1
				saveRecording();
				status = 8;
				reply(tag, 0);
				int sid = ++sessionId;
				later(() -> {
					if (sessionId == sid && status == 8) {
						session = false;
						status = 1;
						sendState();
					}
				});
			} else if (session) { // left before recording
				session = false;
				sessionId++;
				status = beforeSession;
				done(tag);
			} else reply(tag, 0);
		} else if (mode == MUSIC) step(tag, 1);
		else if (mode == RADIO) radio(tag, 0x4E2B, r0());
		else reply(tag, 0);
	}

	private static byte[] r0() { return new byte[5]; }

	// ---- music

	/** OP 7 [file id 4][0 = UTF-16LE][name]; its tag packets if the app answers 0; then the status. */
	private void play(Node f) {
		playing = f;
		status = 2;
		byte[] name = f.name.getBytes(UTF_16LE);
		if (frame(7, 0, 0, ByteBuffer.allocate(5 + name.length).putInt(f.number).put((byte) 0).put(name).array()) == 0) {
			for (byte[] p : SpeakerMedia.tagPackets(f)) if (!send(p)) return;
		}
		sendState();
	}

	private void step(int tag, int dir) {
		List<Node> l = media.files(storage);
		if (cycle == 1 && playing != null) l.removeIf(n -> n.parent != playing.parent); // repeat folder
		if (playing == null || l.isEmpty()) {
			reply(tag, 3);
			return;
		}
		int i = l.indexOf(playing), n = l.size();
		int j = cycle == 3 && n > 1 ? (i + 1 + new Random().nextInt(n - 1)) % n : (i + dir + n) % n; // 3: random
		reply(tag, 0);
		play(l.get(j));
	}

	private void switchStorage(int tag) {
		if (mode != MUSIC) reply(tag, 0);
		else if (!media.present[1 - storage]) reply(tag, 3);
		else {
			storage = 1 - storage;
			playing = null;
			status = 6;
			reply(tag, 0);
			startStorage();
		}
	}

	/** After a storage change: its first song, or stopped. */
	private void startStorage() {
		status = settle(MUSIC);
		if (mode != MUSIC) return;
		if (playing != null) play(playing); else sendState();
	}

	private void deletePlaying(int tag) {
		Node gone = playing;
		if (mode != MUSIC || gone == null) {
			reply(tag, gone == null ? 3 : 0);
			return;
		}
		List<Node> l = media.files(storage);
		int i = l.indexOf(gone);
		gone.parent.kids.remove(gone);
		l.remove(gone);
		status = 14;
		reply(tag, 0);
		if (!l.isEmpty()) play(l.get(i % l.size()));
		else {
			playing = null;
			status = 1;
			sendState();
		}
	}

	private void storageChanged(int s, boolean present) {
		if (media.present[s] == present) return;
		int before = media.present[storage] ? storage : -1;
		media.present[s] = present;
		if (before >= 0 && media.present[before] || before < 0 && !present) return; // nothing audible changes
		playing = null;
		storage = present ? s : 1 - s;
		if (mode != MUSIC) return;
		status = 6; // media changed
		sendState();
		startStorage();
	}

	/** OP 4: payload[0] 0 = list a folder, 1 = play a file; then the path. Status 0 data, 1 CRC same, 2 no path, 3 no media. */
	private void dir(int tag, int appCrc, byte[] data) {
		boolean play = data.length > 0 && data[0] == 1;
		Node n = data.length > 0 ? media.resolve(storage, data, 1) : null;
		if (!media.present[storage]) reply(tag, 3);
		else if (n == null || n.dir == play) reply(tag, 2);
		else if (play) {
			if (mode != MUSIC) session = false;
			mode = MUSIC;
			status = 2;
			reply(tag, 0);
			play(n);
		} else if (appCrc != 0 && appCrc == n.crc()) reply(tag, 1);
		else {
			reply(tag, 0);
			for (byte[] p : SpeakerMedia.listPackets(n)) { // each after the app acked the one before
				if (!send(p) || await((short) (((p[2] & 0xff) << 8) | (p[3] & 0xff))) < 0) return;
			}
		}
	}

	// ---- recording

	/** Line-in or radio: 15 (or 16 without storage) once, then 7 prepare and 1 idle, a step apart. */
	private void recordStart(int tag) {
		if (mode != LINEIN && mode != RADIO || session) {
			reply(tag, 0);
			return;
		}
		int sid = ++sessionId, before = status;
		boolean none = !media.present[0] && !media.present[1];
		session = !none;
		beforeSession = before;
		status = none ? 16 : 15;
		reply(tag, 0); // only once: the app opens a screen for each status update it sees
		later(() -> {
			if (sessionId != sid) return;
			status = none ? before : 7;
			sendState();
			if (!none) later(() -> {
				if (sessionId == sid && status == 7) {
					status = 1;
					sendState();
				}
			});
		});
	}

	private void saveRecording() {
		int s = media.present[storage] ? storage : 1 - storage;
		Node root = media.roots[s], folder = root.child("RECORD");
		if (folder == null) folder = media.add(root, "RECORD", true);
		String name = String.format("REC%03d.MP3", recordings.size() + 1);
		lastRecording = media.add(folder, name, false);
		recStorage = s;
		recordings.add(name);
	}

	/** Plays the last recording in music mode. */
	private void recordPlay(int tag) {
		Node rec = lastRecording;
		if (rec == null || !media.present[recStorage] || !media.contains(recStorage, rec)) {
			reply(tag, rec == null ? 0 : 3);
			return;
		}
		session = false;
		sessionId++;
		mode = MUSIC;
		storage = recStorage;
		status = 2;
		reply(tag, 0);
		play(rec);
	}

	// ---- radio

	private void radio(int tag, int code, byte[] r) {
		int f = ((r[1] & 0xff) << 8) | (r[2] & 0xff); // select/save/delete: [0xFF][freq hi][lo][index]
		switch (code) {
			case 0x4E46 -> freq = freq >= HIGH ? LOW : freq + 1; // FM next: +0.1 MHz
			case 0x4C46 -> freq = freq <= LOW ? HIGH : freq - 1; // FM previous
			case 0x4155, 0x4144 -> freq = search(code == 0x4155);
			case 0x4E2B, 0x502D -> { // next / previous stored station
				int n = stations.size(), i = stations.indexOf(freq), d = code == 0x4E2B ? 1 : -1;
				if (n > 0) freq = stations.get(i < 0 ? (d > 0 ? 0 : n - 1) : (i + d + n) % n);
			}
			case 0x5343 -> freq = f >= LOW && f <= HIGH ? f : freq;
			case 0x5346, 0x4446 -> {
				if (code == 0x4446 && !stations.remove(Integer.valueOf(f)) && r[3] >= 1 && r[3] <= stations.size()) stations.remove(r[3] - 1);
				if (code == 0x5346 && f >= LOW && f <= HIGH && !stations.contains(f) && stations.size() < 30) {
					List<Integer> l = new ArrayList<>(stations);
					l.add(f);
					Collections.sort(l);
					stations.clear();
					stations.addAll(l);
				}
				reply(tag, 0);
				sendStations();
				return;
			}
			case 0x464D -> { // full scan: status 5 with each station found, then the new list
				scanning = true;
				stations.clear();
				status = 5;
				reply(tag, 0);
				scanStep(0);
				return;
			}
			default -> {
				reply(tag, 0);
				return;
			}
		}
		status = 2;
		done(tag);
	}

	private int search(boolean up) {
		for (int k = 0; k < ON_AIR.length; k++) {
			int f = up ? ON_AIR[k] : ON_AIR[ON_AIR.length - 1 - k];
			if (up ? f > freq : f < freq) return f;
		}
		return up ? ON_AIR[0] : ON_AIR[ON_AIR.length - 1];
	}

	private void scanStep(int k) {
		later(() -> {
			if (!scanning) return;
			if (k >= ON_AIR.length || mode != RADIO) {
				endScan();
				sendStations();
				return;
			}
			freq = ON_AIR[k];
			stations.add(freq);
			sendState(); // status 5, reserve: this station's frequency, index and the count so far
			scanStep(k + 1);
		});
	}

	private void endScan() {
		scanning = false;
		if (mode != RADIO) return;
		status = 2;
		if (!stations.isEmpty() && !stations.contains(freq)) freq = stations.get(0);
	}

	/** OP 5: [count] then [index, frequency hi, lo] per station. */
	private void sendStations() {
		ByteBuffer d = ByteBuffer.allocate(1 + 3 * stations.size()).put((byte) stations.size());
		for (int i = 0; i < stations.size(); i++) d.put((byte) (i + 1)).putShort(stations.get(i).shortValue());
		frame(5, 0, 0, d.array());
	}

	// ---- clock and alarm

	private LocalDateTime now() { return clockBase.plusNanos(System.nanoTime() - clockSetAt); }

	/** OP 8, Address = year<<16 | month<<8 | day, Length = hour<<24 | minute<<16 | second<<8; no payload (it would read as a song). */
	private void sendClock() {
		LocalDateTime t = now();
		frame(8, (t.getYear() << 16) | (t.getMonthValue() << 8) | t.getDayOfMonth(),
				(t.getHour() << 24) | (t.getMinute() << 16) | (t.getSecond() << 8), null);
	}

	/** OP 0x0a, Length = hour<<24 | minute<<16 | mode<<8 | on/off. */
	private void sendAlarm() {
		int[] a = alarm;
		frame(0x0a, (a[0] << 16) | (a[1] << 8) | a[2], (a[3] << 24) | (a[4] << 16) | (a[5] << 8) | a[6], null);
	}

	private void ring() {
		if (ringing) return;
		ringing = true;
		beforeAlarm = status;
		status = 12;
		sendState();
	}

	private static int int32(byte[] b, int at) { return ByteBuffer.wrap(b, at, 4).getInt(); }
}
