/*
 * Parses one raw directory record into a file or folder item: byte 0 is the type flag, byte 1 the
 * name encoding, bytes 2 to 5 a big-endian file number, then the name, optionally ending in a
 * four-byte long-name trailer whose last two bytes are a CRC. Beyond the parsed fields, each item
 * carries tree fields (id, parent id, children CRC, visit flag) set afterwards through setters or
 * public fields. getDefaultRootItem builds a fixed root record, and isFileItemEqual compares two
 * records while ignoring their file numbers.
 */
package com.jieli.bluetoothcontrol;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * 文件目录单元
 */

public class FilePathItem implements Cloneable{

    private final static String TAG = "FilePathItem";

    public static final String STR_ITEM_ID = "_id";
    public static final String STR_PARENT_ID = "_parent_id";
    public static final String STR_SUBITEM_CRC = "_subitem_crc";
    public static final String STR_VISIT_FLAG = "_visit";
    public static final String STR_RECEIVED_RAWDATA = "_rawdata";
    // 文件目录
    public final static byte FILE_PATH_FLAG_PATH   =   0X00; //Path
    // 文件
    public final static byte FILE_PATH_FLAG_FILE   =   0X01; //File

    // unicode 编码
    public final static byte FILE_PATH_CODE_UNICODE =   0X00;
    // ascii code 编码
    public final static byte FILE_PATH_CODE_ASCII   =   0X01;

    public final static int FILE_PATH_PARENT_ID_INVALID =   -1;

    /**
     * Default for mSubItemsCrc until setSubItemsCrc stores a real value.
     */
    public final static short FILE_PATH_CRC_INVALID  = (short)0x00;

    /** 是否为文件目录（属性字段等于FILE_PATH_FLAG_PATH） */
    public boolean mIsPath;
    /** 名称编码字段，取值于FILE_PATH_CODE_UNICODE或FILE_PATH_CODE_ASCII */
    public byte mNameCode;
    /** 文件编号 */
    public int mFileNumber;
    /** 名称字段 */
    public String mShowName;
    /** 是否是长文件名称字段 */
    public boolean mIsLongName;

    public int mId;
    public int mParentId = FILE_PATH_PARENT_ID_INVALID;
    public short mSubItemsCrc = FILE_PATH_CRC_INVALID;
    public boolean mIsJustVisit = false;
    public byte [] mRawDataBuf;
    public short mNameCrc;

    /**
     * FilePathItem工厂创建方法
     * @param buf 文件目录单元原始数据
     * @return 一个FilePathItem的实例
     */
    public static FilePathItem create(byte [] buf) {
        // At least eight bytes are needed, so the six header bytes are followed by at least two
        // name bytes; shorter buffers give null instead of an item.
        if(buf.length > 7)
            return new FilePathItem(buf);
        return null;
    }

    public FilePathItem(byte [] buf){
        if(buf != null && buf.length > 7) {
            // The buffer is copied so later changes to the caller's array cannot alter the stored
            // record.
            mRawDataBuf = buf.clone();

            mIsPath = (mRawDataBuf[0] == FILE_PATH_FLAG_PATH);
            mNameCode = mRawDataBuf[1];
            // Each byte is masked after shifting to drop sign extension; example: bytes 00 00 01
            // 2C give 300.
            mFileNumber = ((mRawDataBuf[2] << 24) & 0xff000000) | ((mRawDataBuf[3] << 16) & 0x00ff0000) | ((mRawDataBuf[4] << 8) & 0x0000ff00) | (mRawDataBuf[5] & 0x000000ff);

            try{
                // A record counts as a long name only when it is over 100 bytes and the fourth-
                // and third-last bytes are zero; shorter records always take the whole tail as the
                // name.
                if (buf.length > 100 && mRawDataBuf[mRawDataBuf.length - 4] == 0 && mRawDataBuf[mRawDataBuf.length - 3] == 0) {
                    mIsLongName = true;
                    // Example: a 120-byte long-name record decodes 110 name bytes starting at
                    // offset 6 and reads the CRC from bytes 118 and 119.
                    mShowName = new String(mRawDataBuf, 6, mRawDataBuf.length - 6 - 4, (mNameCode == FILE_PATH_CODE_UNICODE)? "UTF-16LE": "GBK");
                    mNameCrc = (short) ((mRawDataBuf[mRawDataBuf.length - 2] << 8) & 0x0000FF00 | (mRawDataBuf[mRawDataBuf.length - 1] & 0x000000FF));
                } else {
                    mIsLongName = false;
                    // Example: a 14-byte record decodes 8 bytes, which is four characters in
                    // UTF-16LE.
                    mShowName = new String(mRawDataBuf, 6, mRawDataBuf.length - 6, (mNameCode == FILE_PATH_CODE_UNICODE)? "UTF-16LE": "GBK");
                }
            } catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }
        } else {
            // A null or too-short buffer yields an empty item with no raw data and no name.
            mRawDataBuf = null;
            mIsPath = false;
            mNameCode = FILE_PATH_CODE_UNICODE;
            mFileNumber = 0;
            mIsLongName = false;
            mShowName = null;
        }
    }

    public static FilePathItem getDefaultRootItem(){
        // The type byte marks a path, the encoding byte selects UTF-16LE and the file number is 0,
        // so only the remaining eight bytes form the name.
        byte [] root_buf = new byte[]{0X00, 0X00, 0X00, 0X00, 0X00, 0X00, 0X52, 0X00, 0X4F, 0X00, 0X4F, 0X00, 0X54, 0X00};
        return new FilePathItem(root_buf);
    }

    public void setParentId(int parent_id){
        mParentId = parent_id;
    }

    public boolean isPath(){
        return mIsPath;
    }

    public void setSubItemsCrc(short item_crc){
        mSubItemsCrc = item_crc;
    }

    /**
     * 判断两个字节面否相同（除文件编号外）
     */
    public static boolean isFileItemEqual(byte [] buf1, byte [] buf2){
        boolean retval = false;
        // Returns false for a null buffer, one of eight bytes or fewer, or buffers of different
        // lengths.
        if(buf1 != null && buf2 != null && buf1.length > 7 && buf1.length == buf2.length){
            byte [] new_buf1 = buf1.clone();
            byte [] new_buf2 = buf2.clone();
            // Zeroing bytes 2 to 5 in the copies removes the file number from the comparison
            // without touching the callers' arrays.
            new_buf1[2] = new_buf1[3] = new_buf1[4] = new_buf1[5] = new_buf2[2] = new_buf2[3] = new_buf2[4] = new_buf2[5] = 0;
            retval = Arrays.equals(new_buf1 , new_buf2);
        }
        return retval;
    }

    @Override
    public String toString(){
        String str = "{mId=" + mId + ",mIsJustVisit=" + mIsJustVisit + ",mParentId=" + mParentId + ",mFileNumber=" + mFileNumber + ",mNameCode=" + mNameCode + ",mShowName=" + mShowName + ",mIsLongName=" + mIsLongName + ",mSubItemsCrc=" + mSubItemsCrc + "}";
        return  str;
    }
}
