package com.jieli.bluetoothcontrol;

/**
 * The tag of one song on the device: its name and id, and the joined tag packets the device sent
 * for it, which hold one ID3v2.3 APIC (attached picture) frame.
 */
public class ID3v2Info {
	public String mFileName;
	public int mFileId;
	/** The raw APIC frame, or null while it is still coming or when it held no picture. */
	public byte[] mInfoBuf;
	public ApicInfo mApicInfo;

	public ID3v2Info(String filename, int fileid, byte[] infobuf) {
		mFileName = filename;
		mFileId = fileid;
		mInfoBuf = infobuf;
	}

	/**
	 * Takes the frame buffer and starts a fresh picture record for it; mApicInfo.setBuf then
	 * reads the picture out of it.
	 */
	public void setApicFrameBuf(byte[] buf) {
		mInfoBuf = buf;
		mApicInfo = new ApicInfo();
	}

	/**
	 * The picture of an APIC frame: "APIC", a 4-byte big-endian size, 2 flag bytes, then the text
	 * encoding, the MIME type ended by 0, the picture type, the description ended by one 0 byte
	 * (encodings 0 and 3) or two (encodings 1 and 2), and the picture bytes up to the frame's end.
	 */
	public static class ApicInfo {
		/** The picture bytes, or null when the frame is missing, cut short or has no picture. */
		public byte[] mPictureData;

		public void setBuf(byte[] buf) {
			mPictureData = null;
			if (buf == null || buf.length < 10 || buf[0] != 'A' || buf[1] != 'P' || buf[2] != 'I'
					|| buf[3] != 'C') {
				return;
			}
			// The size is big-endian. The top byte is widened to long so that a size with its high
			// bit set stays positive. For example, bytes 00 00 01 00 give 256.
			long size = ((buf[4] & 0xffL) << 24) | ((buf[5] & 0xff) << 16) | ((buf[6] & 0xff) << 8)
					| (buf[7] & 0xff);
			// The sum is done in long so that a huge size cannot overflow. A frame longer than the
			// bytes joined so far gives no picture.
			if (10 + size > buf.length) {
				return;
			}
			int end = (int) (10 + size);
			int index = 10;
			// A size of 0 leaves room for not even the encoding byte.
			if (index >= end) {
				return;
			}
			byte encoding = buf[index++];
			// MIME type, Latin-1, ended by one 0 byte.
			while (index < end && buf[index] != 0) {
				index++;
			}
			// Skips the MIME type's 0 and the picture type byte.
			index += 2;
			if (index > end) {
				return;
			}
			if (encoding == 1 || encoding == 2) {
				// UTF-16 description: ended by a 0 0 pair on a two-byte boundary.
				while (index + 1 < end && (buf[index] != 0 || buf[index + 1] != 0)) {
					index += 2;
				}
				// Steps over the 0 0 pair. If no pair was found, index passes end and the check
				// below returns.
				index += 2;
			} else {
				while (index < end && buf[index] != 0) {
					index++;
				}
				index += 1;
			}
			// When nothing is left after the description, there is no picture and mPictureData
			// stays null.
			if (index >= end) {
				return;
			}
			mPictureData = new byte[end - index];
			System.arraycopy(buf, index, mPictureData, 0, end - index);
		}
	}
}
