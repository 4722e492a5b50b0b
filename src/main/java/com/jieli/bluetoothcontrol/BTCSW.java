/*
 * Maps a 13-byte status frame to and from a tag, a data-residue count and a status byte. The frame
 * is the ASCII bytes B, T, S, T, then the tag and the residue as 4-byte big-endian ints, then the
 * status byte.
 */
package com.jieli.bluetoothcontrol;

public  final class BTCSW {
	/*-----------BTCSW 格式定义为----------*/
    public static final int  BTCSW_signature = 0x42545354;  //"BTST"
    int  BTCSW_Tag = 0;
    int  BTCSW_DataResidue = 0;
	byte BTCSW_status = 0;
    
    public BTCSW () {
    	
    }
    
	public BTCSW(int tag, int dataresidue, byte status) {
		BTCSW_Tag = tag;
		BTCSW_DataResidue = dataresidue;
		BTCSW_status = status;
	}
	
	public static BTCSW createFromBuf(byte[] buf)
	{
		// Returns null unless the buffer is exactly 13 bytes and starts with B, T, S, T. For
		// example, bytes 4 to 7 of 00 00 01 02 give tag 258.
		BTCSW m = null;
		if(buf!=null 
				&& buf.length == 13
				&& buf[0] == 'B'
				&& buf[1] == 'T'
				&& buf[2] == 'S'
				&& buf[3] == 'T'){
			
			m = new BTCSW();
			// Masking bytes 5 to 7 keeps sign extension out of the low bits. Byte 4 needs no mask
			// because the shift by 24 pushes its extended sign bits out.
			m.BTCSW_Tag = (buf[4]<<24) | ((buf[5]&0xff)<<16) | ((buf[6]&0xff)<<8) | (buf[7]&0xff);
			m.BTCSW_DataResidue = (buf[8]<<24) | ((buf[9]&0xff)<<16) | ((buf[10]&0xff)<<8) | (buf[11]&0xff);
			m.BTCSW_status = buf[12];
		}
		
		return m;
	}
	
	
	public byte[] getBtcSwFrame()
	{
		// Writes the same layout that createFromBuf reads, so parsing the result gives back equal
		// field values.
		byte[] buf = new byte[13];
		buf[0] = 'B';
		buf[1] = 'T';
		buf[2] = 'S';
		buf[3] = 'T';
		buf[4] = (byte)(BTCSW_Tag>>24);
		buf[5] = (byte)(BTCSW_Tag>>16);
		buf[6] = (byte)(BTCSW_Tag>>8);
		buf[7] = (byte)(BTCSW_Tag>>0);
		buf[8] = (byte)(BTCSW_DataResidue>>24);
		buf[9] = (byte)(BTCSW_DataResidue>>16);
		buf[10] = (byte)(BTCSW_DataResidue>>8);
		buf[11] = (byte)(BTCSW_DataResidue>>0);
		buf[12] = (byte)(BTCSW_status>>0);
		
		return buf;
	}
}
