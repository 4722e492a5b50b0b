package com.jieli.bluetoothcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The library's plain helpers: ID3v1 tags, folder entries and the list helpers in Utils. */
public class UtilsTest {

	@Test
	public void id3v1TagIsSplitIntoItsFieldsAndOnlyAWholeTagIsTaken() {
		byte[] tag = new byte[128];
		System.arraycopy("TAGTitle".getBytes(StandardCharsets.US_ASCII), 0, tag, 0, 8);
		System.arraycopy("2001".getBytes(StandardCharsets.US_ASCII), 0, tag, 93, 4);
		tag[127] = 17;
		ID3v1Info info = ID3v1Info.create(tag);
		assertEquals("Title", new String(info.mTitle, StandardCharsets.US_ASCII).trim().replace("\0", ""));
		assertArrayEquals("2001".getBytes(StandardCharsets.US_ASCII), info.mYear);
		assertEquals("Rock", ID3v1Info.GENRE_DEFINE[info.mGenre[0]]);
		assertNull(ID3v1Info.create(Arrays.copyOf(tag, 127)));
		tag[0] = 'X';
		assertNull(ID3v1Info.create(tag));
	}

	static FilePathItem item(boolean folder, int number, String name) {
		byte[] utf16 = name.getBytes(StandardCharsets.UTF_16LE);
		byte[] raw = new byte[6 + utf16.length];
		raw[0] = (byte) (folder ? 0 : 1);
		raw[5] = (byte) number;
		System.arraycopy(utf16, 0, raw, 6, utf16.length);
		return FilePathItem.create(raw);
	}

	@Test
	public void foldersSortBeforeFilesByNameAndShowAsMaps() {
		List<FilePathItem> items = new ArrayList<>(Arrays.asList(item(false, 3, "b.mp3"),
				item(true, 9, "Zed"), item(false, 1, "a.mp3"), item(true, 2, "Alpha")));
		List<FilePathItem> sorted = Utils.sortFilePathItemList(items);
		assertEquals(Arrays.asList("Alpha", "Zed", "a.mp3", "b.mp3"),
				Arrays.asList(sorted.get(0).mShowName, sorted.get(1).mShowName, sorted.get(2).mShowName, sorted.get(3).mShowName));
		List<Map<String, String>> shown = Utils.getShownListFromFilePathItemList(sorted);
		assertEquals("0", shown.get(0).get("_flag"));
		assertEquals("1", shown.get(3).get("_flag"));
		assertEquals("3", shown.get(3).get("_index"));
		assertNull(Utils.getShownListFromFilePathItemList(new ArrayList<FilePathItem>()));

		// Two entries are the same folder entry whatever their file numbers.
		assertTrue(FilePathItem.isFileItemEqual(item(true, 1, "Zed").mRawDataBuf, item(true, 7, "Zed").mRawDataBuf));
		assertFalse(FilePathItem.isFileItemEqual(item(true, 1, "Zed").mRawDataBuf, item(false, 1, "Zed").mRawDataBuf));
		assertNull(FilePathItem.create(new byte[7]));
	}

	@Test
	public void pathAndMapHelpers() {
		Map<String, String> a = new HashMap<>();
		a.put("_name", "music");
		Map<String, String> b = new HashMap<>();
		b.put("_name", "rock");
		List<Map<String, String>> path = Arrays.asList(a, b);
		assertEquals("music/rock", Utils.getPathFromPathinfo(path));
		assertNull(Utils.getPathFromPathinfo(null));
		List<Map<String, String>> copy = Utils.cloneMapList(path);
		copy.get(0).put("_name", "other");
		assertEquals("music", a.get("_name"));
		assertTrue(Utils.isStringEquals(null, null));
		assertFalse(Utils.isStringEquals(null, "x"));
		assertEquals("A\u0000", Utils.getUnicodeString("A"));
		assertEquals("\u00e9\u0000\u0014\u0020", Utils.getUnicodeString("\u00e9\u2014"));
	}
}
