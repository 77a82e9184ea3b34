package com.rallenex.m8;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The tables in res/raw as M8 reads them: keys typed in an editor, candidates read off the strip.
 */
@RunWith(RobolectricTestRunner.class)
public class DictionaryDataTest {
	private M8Host h;

	@Before
	public void open() {
		h = M8Host.open("text");
	}

	private void key(int code) {
		h.tap(code);
	}

	/** 8-key digits are sent as key codes 2..9, 15-key letters as 'A'..'N'. */
	private void type(String keys) {
		for (char c : keys.toCharArray())
			key(c <= '9' ? c - '0' : c);
	}

	@Test
	public void everyChineseMethodOnBothLayoutsFindsItsCharacter() {
		// Cantonese 我 ngo, Quick 我 hi (Cangjie hqi), Pinyin 中 zhong, Cangjie 日 a, Stroke 我
		// 丿一乛一乛 on 8 keys and 一 on 15 keys.
		String[][] keys = {{"646", "44", "94664", "2", "52626"}, {"NHE", "HD", "KHENH", "F", "A"}};
		String[][] found = {{"我", "我", "中", "日", "我"}, {"我", "我", "中", "日", "一"}};
		key(-16400);
		for (int layout = 0; layout < 2; layout++) {
			for (int ime = 0; ime < 5; ime++) {
				type(keys[layout][ime]);
				assertTrue(layout + " " + ime + " " + h.candidates(), h.candidates().contains(found[layout][ime]));
				key(-16385);
			}
			key(-16381);
		}
	}

	@Test
	public void keysWithoutRecordsFindNothing() {
		// No English word of four letters spells 9999 (wxyz).
		type("9999");
		assertTrue(h.candidates().isEmpty());
		// No Pinyin syllable starts with u or i, the 15-key D.
		key(' ');
		key(-16381);
		key(-16400);
		key(-16385);
		key(-16385);
		key('D');
		assertTrue(h.candidates().isEmpty());
	}
}
