/*
 * Static helpers for text encoding and for the file lists shown to the user: joining path names,
 * comparing strings, copying map rows, turning FilePathItem lists into display maps, and ordering
 * items folders first, each group in Chinese collation order.
 */
package com.jieli.bluetoothcontrol;

import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Utils {
	private static final String TAG = "Utils";

	public Utils() {
	}

	/**
	 * Decodes j with the platform default charset and re-encodes the text as GBK; returns null if
	 * GBK is unavailable.
	 */
	public byte[] getGBK(byte[] j) {
		byte[] gbk = null;
		String strDator = new String(j);
		try {
			gbk = strDator.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return gbk;
	}

	/**
	 * Unicode编码
	 */
	public static String getUnicodeString(String src) {
		try {
			// For example "A" gives the bytes 0x41 0x00, so the result is A followed by a zero
			// character.
			byte[] utf = src.getBytes("UTF-16LE");
			// Builds a String with one character per UTF-16LE byte (ISO-8859-1 maps each byte to
			// the same code), so each character becomes two. On failure the input comes back
			// unchanged.
			String ret = new String(utf, "ISO-8859-1");
			src = ret;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return src;
	}

	public static String getPathFromPathinfo(List<Map<String, String>> pathinfo) {
		String path = null;
		// Joins the names with "/" and no leading slash, so music and pop give music/pop; null or
		// empty input gives null.
		if (pathinfo != null && pathinfo.size() > 0) {
			path = pathinfo.get(0).get(Flags.STR_FILE_PATH_NAME);
			for (int i = 1; i < pathinfo.size(); i++) {
				String name = pathinfo.get(i).get(Flags.STR_FILE_PATH_NAME);
				path += "/" + name;
			}
		}
		return path;
	}

	public static boolean isStringEquals(String as, String camp) {
		// Two nulls count as equal; a null on one side only does not.
		if (as == null && camp == null) {
			return true;
		}
		if (as != null) {
			return as.equals(camp);
		} else {
			return false;
		}
	}

	public static List<Map<String, String>> cloneMapList(List<Map<String, String>> list) {
		List<Map<String, String>> newlist = null;
		if (list != null) {
			newlist = new ArrayList<Map<String, String>>();
			for (int i = 0; i < list.size(); i++) {
				Map<String, String> maps = list.get(i);
				// A new HashMap per row means puts on the copy leave the original rows unchanged;
				// the string values are shared.
				Map<String, String> mapd = new HashMap<String, String>();
				mapd.putAll(maps);
				newlist.add(mapd);
			}
		}
		return newlist;
	}

	public static List<Map<String, String>> getShownListFromFilePathItemList(
			List<FilePathItem> pathinfo) {
		List<Map<String, String>> pathlist = null;
		// Empty input gives null, not an empty list; id and file number are stored as decimal text
		// and the name is trimmed.
		if (pathinfo != null && pathinfo.size() > 0) {
			pathlist = new ArrayList<Map<String, String>>();
			for (int i = 0; i < pathinfo.size(); i++) {
				FilePathItem item = pathinfo.get(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put(Flags.STR_FILE_PATH_FLAG, item.mIsPath ? Flags.STR_FILE_PATH_FLAG_PATH
						: Flags.STR_FILE_PATH_FLAG_FILE); //0.文件夹，1.音乐
				map.put(Flags.STR_FILE_PATH_INDEX, Integer.toString(item.mFileNumber));
				map.put(Flags.STR_FILE_PATH_NAME, item.mShowName.trim());
				map.put(Flags.STR_FILE_PATH_ID, Integer.toString(item.mId));
				pathlist.add(map);
			}
		}
		return pathlist;
	}

	public static List<FilePathItem> sortFilePathItemList(
			List<FilePathItem> pathinfo) {
    	List<FilePathItem> sortedList = null;
        // Null and lists of one item or fewer come back as the same object; otherwise matched
        // items are moved out of pathinfo into a new list, so pathinfo must be modifiable.
        if (pathinfo != null && pathinfo.size() > 1) {
        	Collator chineseComparator = Collator.getInstance(Locale.CHINA);
        	List<String> pathnamelist = new ArrayList<String>();
        	List<String> filenamelist = new ArrayList<String>();
        	sortedList = new ArrayList<FilePathItem>();
        	for (int i = 0; i < pathinfo.size(); i++) {
				FilePathItem item = pathinfo.get(i);
				if (item.isPath()) {
					pathnamelist.add(item.mShowName);
				}else{
					filenamelist.add(item.mShowName);
				}
			}
        	if(pathnamelist.size() > 0){
	            String[] npathnames = new String[pathnamelist.size()];
	            pathnamelist.toArray(npathnames);
	            Arrays.sort(npathnames, chineseComparator);
	            // Each sorted name moves every folder with that name out in input order; a
	            // repeated name finds none on its second pass. Example: folders b, a and file c
	            // give a, b, c.
	            for (int i = 0; i < npathnames.length; i++) {
	            	for (int j = 0; j < pathinfo.size(); j++) {
	    				FilePathItem item = pathinfo.get(j);
	    				if(item.mIsPath && npathnames[i].equals(item.mShowName)){
	    					sortedList.add(item);
	    					pathinfo.remove(j);
	    					// Steps back because remove shifted the next item into slot j.
	    					j--;
	    				}
	    			}
				}
        	}
        	if(filenamelist.size() > 0){
	            String[] nfilenames = new String[filenamelist.size()];
	            filenamelist.toArray(nfilenames);
	            Arrays.sort(nfilenames, chineseComparator);
	            for (int i = 0; i < nfilenames.length; i++) {
	            	for (int j = 0; j < pathinfo.size(); j++) {
	    				FilePathItem item = pathinfo.get(j);
	    				if(!item.mIsPath && nfilenames[i].equals(item.mShowName)){
	    					sortedList.add(item);
	    					pathinfo.remove(j);
	    					j--;
	    				}
	    			}
				}
        	}
        } else {
        	sortedList = pathinfo;
        }
        return sortedList;
	}
}
