/*
 * Converts a frame to and from bytes: a 31-byte big-endian header that starts with four fixed
 * marker bytes, followed by an optional payload. createFromBuf parses a received buffer into
 * fields and a nested control-block object, and getBtcBWFrame writes the same layout back out.
 */
package com.jieli.bluetoothcontrol;

public final class BTCBW {
	final int BTCBW_signature = 0x4a4c4254;
	int BTCBW_tag = 0;
	int BTCBW_DataTransferLength = 0;
	int BTCBW_DataCBLength = 0;
	byte BTCBW_flags = 0;
	byte BTCBW_reserved = 0;
	byte BTCBW_CBLength = 0x10;
	BTCBW_CB_t BTCBW_CB = new BTCBW_CB_t();
	byte data[];
	
	static public BTCBW createFromBuf(byte[] buf)
	{
		BTCBW m = null;

		// A buffer shorter than 31 bytes, or one without the four marker bytes, yields null rather
		// than an exception.
		if (buf.length >= 31 && buf[0] == 'J' && buf[1] == 'L' && buf[2] == 'B' && buf[3] == 'T')
		{
			m = new BTCBW();
			// Assembles the value big-endian, high byte first. The masks on the lower three bytes
			// stop sign extension: bytes 0x00 0x00 0x01 0xFF give 0x000001FF, not -1. The top byte
			// needs no mask because the shift by 24 pushes any extension bits out.
			m.BTCBW_tag = (buf[4] << 24) | ((buf[5] << 16) & 0xff0000) | ((buf[6] << 8) & 0xff00) | (buf[7] & 0xff);
			m.BTCBW_DataTransferLength = (buf[8] << 24) | ((buf[9] << 16) & 0xff0000) | ((buf[10] << 8) & 0xff00) | (buf[11] & 0xff);
			m.BTCBW_DataCBLength = (buf[11] & 0xff);
			m.BTCBW_flags = buf[12];
			m.BTCBW_reserved = buf[13];
			m.BTCBW_CBLength = buf[14];
			m.BTCBW_CB.OP = buf[15];
			m.BTCBW_CB.Address = (buf[16] << 24) | ((buf[17] << 16) & 0xff0000) | ((buf[18] << 8) & 0xff00) | (buf[19] & 0xff);
			m.BTCBW_CB.Length = (buf[20] << 24) | ((buf[21] << 16) & 0xff0000) | ((buf[22] << 8) & 0xff00) | (buf[23] & 0xff);
			m.BTCBW_CB.Status = (short) (((buf[24] << 8) & 0xff00) | (buf[25] & 0xff));
			m.BTCBW_CB.reserve[0] = buf[26];
			m.BTCBW_CB.reserve[1] = buf[27];
			m.BTCBW_CB.reserve[2] = buf[28];
			m.BTCBW_CB.reserve[3] = buf[29];
			m.BTCBW_CB.reserve[4] = buf[30];
			// A buffer of exactly 31 bytes has no payload, so data stays null. Any bytes past 31
			// are copied out as the payload.
			if (buf.length == 31){
				m.data = null;
			} else{
				m.data = new byte[buf.length - 31];
				System.arraycopy(buf, 31, m.data, 0, buf.length - 31);
			}
		}
		return m;
	}
	
	public byte[] getBtcBWFrame(){
		byte[] buf;
		// A null or empty payload produces a bare 31-byte header.
		if(data != null && data.length > 0){
			buf = new byte[31 + data.length];
		}else {
			buf = new byte[31];
		}
		buf[0] = (byte) 'J';
		buf[1] = (byte) 'L';
		buf[2] = (byte) 'B';
		buf[3] = (byte) 'T';
		// Writes each int big-endian, high byte first, which is the inverse of createFromBuf.
		buf[4] = (byte) (BTCBW_tag >> 24);
		buf[5] = (byte) (BTCBW_tag >> 16);
		buf[6] = (byte) (BTCBW_tag >> 8);
		buf[7] = (byte) (BTCBW_tag >> 0);
		buf[8] = (byte) (BTCBW_DataTransferLength >> 24);
		buf[9] = (byte) (BTCBW_DataTransferLength >> 16);
		buf[10] = (byte) (BTCBW_DataTransferLength >> 8);
		buf[11] = (byte) (BTCBW_DataTransferLength >> 0);
		buf[12] = (byte) (BTCBW_flags >> 0);
		buf[13] = (byte) (BTCBW_reserved >> 0);				
		buf[14] = (byte) (BTCBW_CBLength >> 0);
		buf[15] = (byte) (BTCBW_CB.OP >> 0);
		buf[16] = (byte) (BTCBW_CB.Address >> 24);
		buf[17] = (byte) (BTCBW_CB.Address >> 16);
		buf[18] = (byte) (BTCBW_CB.Address >> 8);
		buf[19] = (byte) (BTCBW_CB.Address >> 0);
		buf[20] = (byte) (BTCBW_CB.Length >> 24);
		buf[21] = (byte) (BTCBW_CB.Length >> 16);
		buf[22] = (byte) (BTCBW_CB.Length >> 8);
		buf[23] = (byte) (BTCBW_CB.Length >> 0);
		buf[24] = (byte) (BTCBW_CB.Status >> 8);
		buf[25] = (byte) (BTCBW_CB.Status >> 0);
		buf[26] = (byte) (BTCBW_CB.reserve[0]);
		buf[27] = (byte) (BTCBW_CB.reserve[1]);
		buf[28] = (byte) (BTCBW_CB.reserve[2]);
		buf[29] = (byte) (BTCBW_CB.reserve[3]);
		buf[30] = (byte) (BTCBW_CB.reserve[4]);
		if(data != null && data.length > 0){
			System.arraycopy(data, 0, buf, 31, data.length);
		}
		return buf;
	}
	
	/**
	 * Control-block fields, stored in bytes 15 through 30 of the frame.
	 */
	public final class BTCBW_CB_t{
		byte OP = 0x00;
		int Address = 0x00;
		int Length = 0x00;
		short Status = 0x00;
		byte[] reserve = new byte[5];
	}
}
