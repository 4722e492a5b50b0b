package com.jieli.stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16LE;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The stand-in speaker's storage (part of {@link SpeakerStandIn}): a USB stick and an SD card, each
 * a small tree of folders and files, either removable; and the wire forms the app reads from it:
 * folder listing packets and a song's tag (one ID3v2.3 APIC frame holding a PNG).
 */
final class SpeakerMedia {
	static final int USB = 0, SD = 1, MAX_WRITE = 1024; // the socket's pipe holds 1024 bytes

	/** A folder or file; names travel as UTF-16LE (name code 0). */
	static final class Node {
		final String name;
		final boolean dir;
		final int number;
		final Node parent;
		final List<Node> kids = new CopyOnWriteArrayList<>();

		Node(String name, boolean dir, int number, Node parent) {
			this.name = name;
			this.dir = dir;
			this.number = number;
			this.parent = parent;
			if (parent != null) parent.kids.add(this);
		}

		/** The raw entry: [0 folder | 1 file][name code 0][number 4][name]. */
		byte[] entry() {
			byte[] n = name.getBytes(UTF_16LE);
			return ByteBuffer.allocate(6 + n.length).put((byte) (dir ? 0 : 1)).put((byte) 0).putInt(number).put(n).array();
		}

		/** CRC-16/CCITT of the folder's entries, never 0 (0 is the app's "no CRC"). */
		int crc() {
			int crc = 0xFFFF;
			for (Node k : kids) for (byte b : k.entry()) {
				crc ^= (b & 0xff) << 8;
				for (int i = 0; i < 8; i++) crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
			}
			// Plain CRC-16/CCITT can end at 0; this stub sends 1 instead.
			return crc == 0 ? 1 : crc;
		}

		void files(List<Node> out) {
			for (Node k : kids) if (k.dir) k.files(out); else out.add(k);
		}

		Node child(String n) {
			for (Node k : kids) if (k.name.equals(n)) return k;
			return null;
		}
	}

	final Node[] roots = new Node[2];
	final boolean[] present = {true, true};
	private int numbers = 1;

	SpeakerMedia() {
		roots[USB] = tree("Music/", "Music/Morning.mp3", "Music/Evening.mp3", "Music/Live/", "Music/Live/Encore.mp3",
				"Podcasts/", "Podcasts/Episode 1.mp3", "Intro.mp3");
		roots[SD] = tree("Songs/", "Songs/Rain.mp3", "Songs/Sun.mp3", "Wind.mp3");
	}

	private Node tree(String... paths) {
		Node root = new Node("ROOT", true, 0, null); // the root entry the app starts from: flag 0, code 0, "ROOT"
		for (String p : paths) {
			String[] parts = p.split("/");
			Node at = root;
			for (int i = 0; i < parts.length - 1; i++) at = at.child(parts[i]);
			add(at, parts[parts.length - 1], p.endsWith("/"));
		}
		return root;
	}

	/** Takes the first folder or file of that name out of the tree below {@code at}. */
	boolean remove(Node at, String name) {
		for (Node k : at.kids) {
			if (k.name.equals(name)) return at.kids.remove(k);
			if (k.dir && remove(k, name)) return true;
		}
		return false;
	}

	/** Adds a folder or file with a fresh number. */
	synchronized Node add(Node folder, String name, boolean dir) { return new Node(name, dir, numbers++, folder); }

	/** All files of a storage in play order. */
	List<Node> files(int storage) {
		List<Node> out = new ArrayList<>();
		roots[storage].files(out);
		return out;
	}

	/** Whether a node is still in the storage's tree. */
	boolean contains(int storage, Node n) {
		for (; n != null && n.parent != null; n = n.parent) if (!n.parent.kids.contains(n)) return false;
		return n == roots[storage];
	}

	/**
	 * Follows the app's path from offset {@code i}: each level from the root as [name code][raw
	 * name], joined by UTF-16LE "/"; the first level is "ROOT". Null when it leads nowhere.
	 */
	Node resolve(int storage, byte[] p, int i) {
		Node at = null;
		while (i < p.length) {
			int s = i + 1, e = s; // s: after the name code
			while (e + 1 < p.length && !(p[e] == '/' && p[e + 1] == 0)) e += 2;
			if (e + 1 >= p.length) e = p.length;
			String name = new String(p, s, Math.max(0, e - s), UTF_16LE);
			at = at == null ? (name.equals("ROOT") ? roots[storage] : null) : at.dir ? at.child(name) : null;
			if (at == null) return null;
			i = e + 2;
		}
		return at;
	}

	/**
	 * A folder's listing: packets of [index 2][flag 2][crc 2] then entries each ended by CRLF, the
	 * first entry being the folder itself.
	 */
	static List<byte[]> listPackets(Node dir) {
		List<ByteArrayOutputStream> bodies = new ArrayList<>();
		ByteArrayOutputStream cur = new ByteArrayOutputStream();
		List<Node> all = new ArrayList<>(dir.kids);
		all.add(0, dir);
		for (Node n : all) {
			byte[] e = n.entry();
			if (cur.size() > 0 && 6 + cur.size() + e.length + 2 > MAX_WRITE) {
				bodies.add(cur);
				cur = new ByteArrayOutputStream();
			}
			cur.writeBytes(e);
			cur.writeBytes(new byte[] {'\r', '\n'});
		}
		bodies.add(cur);
		List<byte[]> out = new ArrayList<>();
		for (int i = 0; i < bodies.size(); i++) {
			byte[] b = bodies.get(i).toByteArray();
			out.add(head(6 + b.length, i, bodies.size()).putShort((short) dir.crc()).put(b).array());
		}
		return out;
	}

	/** A song's tag: packets of [index 2][flag 2] then a chunk of its APIC frame. */
	static List<byte[]> tagPackets(Node file) {
		byte[] tag = apic(png(file.number));
		int chunk = MAX_WRITE - 4, n = (tag.length + chunk - 1) / chunk;
		List<byte[]> out = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			byte[] part = Arrays.copyOfRange(tag, i * chunk, Math.min(tag.length, (i + 1) * chunk));
			out.add(head(4 + part.length, i, n).put(part).array());
		}
		return out;
	}

	/** Packet i of n: index i+1, flag i+1 or 0xFFFF for the last. */
	private static ByteBuffer head(int size, int i, int n) {
		return ByteBuffer.allocate(size).putShort((short) (i + 1)).putShort((short) (i == n - 1 ? 0xFFFF : i + 1));
	}

	/** ID3v2.3 APIC frame: encoding 0, "image/png", picture type 3, empty description, the picture. */
	static byte[] apic(byte[] png) {
		byte[] mime = "image/png".getBytes(ISO_8859_1);
		int size = 1 + mime.length + 3 + png.length;
		return ByteBuffer.allocate(10 + size).put("APIC".getBytes(ISO_8859_1)).putInt(size).putShort((short) 0)
				.put((byte) 0).put(mime).put(new byte[] {0, 3, 0}).put(png).array();
	}

	/** A real 20x20 RGB PNG coloured by the seed; stored uncompressed, so a tag spans two packets. */
	static byte[] png(int seed) {
		int w = 20, h = 20;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0); // filter: none
			for (int x = 0; x < w; x++) raw.writeBytes(new byte[] {(byte) (seed * 53 + x * 12), (byte) (seed * 97 + y * 12), (byte) ((x + y) % 2 * 0x80 + 0x40)});
		}
		Deflater d = new Deflater(Deflater.NO_COMPRESSION);
		d.setInput(raw.toByteArray());
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[512];
		while (!d.finished()) z.write(buf, 0, d.deflate(buf));
		d.end();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array()); // 8-bit RGB
		chunk(png, "IDAT", z.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		ByteBuffer c = ByteBuffer.allocate(12 + data.length).putInt(data.length).put(type.getBytes(ISO_8859_1)).put(data);
		CRC32 crc = new CRC32();
		crc.update(c.array(), 4, 4 + data.length);
		out.writeBytes(c.putInt((int) crc.getValue()).array());
	}
}
