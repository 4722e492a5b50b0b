package com.jieli.bluetoothcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jieli.host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** The playing song's tag, as the speaker sends it, and the APIC frame read out of it. */
@RunWith(RobolectricTestRunner.class)
public class SongTagTest {
	/**
	 * The PNG signature and the start of an IHDR chunk; the parser only has to hand these bytes
	 * back unchanged.
	 */
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a, 0, 0, 0, 0x0d, 'I', 'H' };

	@Rule
	public final Host host = new Host();
	private final BluetoothControl control = host.keep(new BluetoothControl(RuntimeEnvironment.getApplication()));
	private final Messages messages = new Messages(control);

	/**
	 * An ID3v2 APIC frame: a 10-byte header, then the encoding, the MIME type with its 0, picture
	 * type 3, the description and the picture. For encoding 0, description {0} and PNG, the body
	 * is 1+10+1+1+14 = 27 bytes and the frame 37.
	 */
	static byte[] apic(int encoding, byte[] description, byte[] picture) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(encoding);
		body.writeBytes("image/png\0".getBytes(StandardCharsets.ISO_8859_1));
		body.write(3);
		body.writeBytes(description);
		body.writeBytes(picture);
		int size = body.size();
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		// The size is plain big-endian and counts the body only; the two flag bytes are 0.
		frame.writeBytes(new byte[] { 'A', 'P', 'I', 'C', (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0 });
		frame.writeBytes(body.toByteArray());
		return frame.toByteArray();
	}

	/** A file-info frame (OP 7) for a UTF-16LE name, then the tag in packets with 4-byte headers. */
	private ID3v2Info play(String name, int fileId, byte[] tag) {
		byte[] nameBytes = name.getBytes(StandardCharsets.UTF_16LE);
		// File id at byte 3 and the name from byte 5; the other bytes stay 0. "Song.mp3" gives 16
		// name bytes, so 21 in all.
		byte[] data = new byte[5 + nameBytes.length];
		data[3] = (byte) fileId;
		System.arraycopy(nameBytes, 0, data, 5, nameBytes.length);
		control.onDataReceived(Messages.frame(7, 0, data));
		// A packet out of order before the first one is dropped.
		control.onDataReceived(new byte[] { 0, 9, 0, 9, 'x', 'x', 'x' });
		// Each packet carries up to 20 tag bytes. Byte 1 holds the index, counted from 1, and
		// bytes 2 and 3 hold the index high and low, or 0xff 0xff on the last packet. A 37-byte
		// tag makes packet 1 with 20 bytes and packet 2 with 17, marked last.
		for (int start = 0, index = 1; start < tag.length; start += 20, index++) {
			int len = Math.min(20, tag.length - start);
			byte[] packet = new byte[4 + len];
			packet[1] = (byte) index;
			boolean last = start + len == tag.length;
			packet[2] = (byte) (last ? 0xff : index >> 8);
			packet[3] = (byte) (last ? 0xff : index);
			System.arraycopy(tag, start, packet, 4, len);
			control.onDataReceived(packet);
		}
		// Message 12313 carries the collected tag as an ID3v2Info.
		ID3v2Info info = (ID3v2Info) messages.last(12313).obj;
		// The picture is read out of the collected tag only by these two calls, which the test
		// makes itself.
		info.setApicFrameBuf(info.mInfoBuf);
		info.mApicInfo.setBuf(info.mInfoBuf);
		return info;
	}

	@Test
	public void tagPacketsGiveTheSongNameAndItsPicture() {
		ID3v2Info info = play("Song.mp3", 7, apic(0, new byte[] { 0 }, PNG));
		assertEquals("Song.mp3", info.mFileName);
		assertEquals(7, info.mFileId);
		assertArrayEquals(PNG, info.mApicInfo.mPictureData);
		assertEquals(info, control.getPlayingId3Info());
	}

	@Test
	public void aTagWithoutPictureGivesNoPictureData() {
		// Encoding 3 with a one-character description and no picture bytes leaves mPictureData
		// null, not empty.
		ID3v2Info info = play("Quiet.mp3", 8, apic(3, new byte[] { 'x', 0 }, new byte[0]));
		assertEquals("Quiet.mp3", info.mFileName);
		assertNull(info.mApicInfo.mPictureData);
	}

	@Test
	public void apicFrameEdgeCases() {
		ID3v2Info.ApicInfo apic = new ID3v2Info.ApicInfo();
		// A UTF-16 description ends with a 0 0 pair on a two-byte boundary, not at the first 0.
		apic.setBuf(apic(1, new byte[] { 'a', 0, 0, 0 }, PNG));
		assertArrayEquals(PNG, apic.mPictureData);
		// A frame whose size runs past the buffer is cut short.
		byte[] whole = apic(0, new byte[] { 0 }, PNG);
		// One byte short, so the size field runs past the end.
		byte[] cut = new byte[whole.length - 1];
		System.arraycopy(whole, 0, cut, 0, cut.length);
		apic.setBuf(cut);
		assertNull(apic.mPictureData);
		// Another frame, or no terminator for the MIME type, holds no picture.
		byte[] other = whole.clone();
		other[0] = 'T';
		apic.setBuf(other);
		assertNull(apic.mPictureData);
		// The size is 3 and the body is the encoding byte then "im", with no 0 after the MIME
		// type.
		apic.setBuf(new byte[] { 'A', 'P', 'I', 'C', 0, 0, 0, 3, 0, 0, 0, 'i', 'm' });
		assertNull(apic.mPictureData);
	}
}
