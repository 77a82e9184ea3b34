/*
 * Builds each keyboard layer through M8's private generateKeyboardLayout and checks the resulting
 * KeyboardLayout. Each test writes preferences and sets M8's private fields such as bM8Mode,
 * currIME and currKeyPage, then calls build(mode), which also asserts that every row fits the
 * screen's width. The assertions then look at the codes reachable by tap, long press, multitap or
 * swipe, or at single keys found by code. Modes 0 and 1 are the English and Chinese typing layers,
 * 2 the number pad, 3 the symbol pages and 4 the emoji pages.
 */
package com.rallenex.m8;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The layouts in res/raw, built by M8.generateKeyboardLayout for each layer and each option that
 * changes them, carry the keys every feature needs and fit the screen's width.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h640dp-xhdpi")
public class KeyboardLayoutsTest {
	/**
	 * Codes that every English and Chinese typing layout must reach in every option; ENGLISH and
	 * CHINESE add the codes that only that layer needs.
	 */
	private static final int[] TYPING = {-16400, -16387, -16388, -16389, -16381, -16384, -16380, -1029, ' ', '\n'};
	private static final int[] ENGLISH = {-1028, -16386, -16392};
	private static final int[] CHINESE = {-16385, -16382};

	private M8 m8;
	private SharedPreferences pref;

	@Before
	public void setUp() {
		// The service is created, not just built, so that its onCreate has run before any layout
		// is generated.
		m8 = Robolectric.buildService(M8.class).create().get();
		pref = m8.getSharedPreferences(m8.getPackageName(), Context.MODE_PRIVATE);
		// commit writes the preference at once, so the value is in place before the first build in
		// each test.
		pref.edit().putBoolean("capLockLongPress", true).commit();
	}

	private void set(String field, Object value) {
		// Sets the private field by name, so a misspelled name fails only when the test runs.
		ReflectionHelpers.setField(m8, field, value);
	}

	/** Builds layer mode as M8 does and checks that every row fits in the keyboard's width. */
	private KeyboardLayout build(int mode) {
		set("iCurrentKBMode", mode);
		// The method is private, so it is called by reflection; ClassParameter states the
		// primitive int type so that the int parameter is matched rather than Integer.
		KeyboardLayout kl = ReflectionHelpers.callInstanceMethod(m8, "generateKeyboardLayout",
				ClassParameter.from(int.class, mode));
		assertNotNull(kl);
		assertNotNull("layout of mode " + mode, kl.key_rows);
		// The room is the screen width less both paddings; at w320dp and xhdpi the screen is 640
		// pixels wide before padding.
		float width = m8.getResources().getDisplayMetrics().widthPixels - kl.paddingLeft - kl.paddingRight;
		for (KeyboardLayout.Rows row : kl.key_rows) {
			float used = 0;
			for (KeyboardLayout.Keys k : row.cols)
				used += k.marginLeft + k.width + k.marginRight;
			// The one-pixel allowance absorbs rounding when fractional key widths and margins are
			// summed.
			assertTrue("row of mode " + mode + " is " + used + " wide, room " + width, used <= width + 1);
		}
		return kl;
	}

	/** Codes reachable by tap or long press; a swipe-to-toggle key counts as -16400. */
	private static Set<Integer> codes(KeyboardLayout kl) {
		Set<Integer> codes = new HashSet<>();
		for (KeyboardLayout.Rows row : kl.key_rows)
			for (KeyboardLayout.Keys k : row.cols) {
				codes.add(k.internalCode);
				// Keys without a long press add their longPressCode as well, so the set may hold
				// 0; no assertion asks for 0.
				codes.add(k.longPressCode);
				if (k.multitap_codes != null)
					for (int c : k.multitap_codes)
						codes.add(c);
				if (k.bSwipeToToggle)
					codes.add(-16400);
			}
		return codes;
	}

	private static void assertHas(String what, Set<Integer> codes, int... need) {
		for (int code : need)
			assertTrue(what + " lacks " + code, codes.contains(code));
	}

	private static KeyboardLayout.Keys key(KeyboardLayout kl, int code) {
		for (KeyboardLayout.Rows row : kl.key_rows)
			for (KeyboardLayout.Keys k : row.cols)
				if (k.internalCode == code)
					return k;
		// Only the first key with the code is returned; a missing code fails the test instead of
		// returning null.
		throw new AssertionError("no key " + code);
	}

	@Test
	public void typingLayoutsReachEveryKeyInEveryOption() {
		// 2 key counts × 3 options × 2 micro settings × 5 input methods give 60 combinations, each
		// building both typing layers.
		for (int keys : new int[] {8, 15})
			for (int option = 0; option < 3; option++)
				for (boolean micro : new boolean[] {true, false})
					for (int ime = 0; ime < 5; ime++) {
						boolean m8Mode = keys == 8;
						// option: 8 keys -> imePosition 0..2; 15 keys -> new_m15 off, on + keep_toggle_key, on
						pref.edit().putInt("imePosition", m8Mode ? option : 0)
								.putBoolean("new_m15", !m8Mode && option > 0)
								.putBoolean("keep_toggle_key", option == 1)
								.putBoolean("ChineseEnglishMerge", ime % 2 == 1).commit();
						set("bM8Mode", m8Mode);
						set("bInputMicroMode", micro);
						set("bInputMicroModeM8", micro);
						set("currIME", ime);
						String what = keys + " keys, option " + option + ", micro " + micro + ", ime " + ime;
						KeyboardLayout english = build(0);
						Set<Integer> en = codes(english);
						assertHas("English " + what, en, TYPING);
						assertHas("English " + what, en, ENGLISH);
						KeyboardLayout chinese = build(1);
						Set<Integer> cn = codes(chinese);
						assertHas("Chinese " + what, cn, TYPING);
						assertHas("Chinese " + what, cn, CHINESE);
						// The 8-key Chinese layer must reach and label codes 2 to 9, the 15-key
						// layer the 14 codes 'A' to 'N'.
						for (int i = 0; i < (m8Mode ? 8 : 14); i++) {
							assertTrue(what, cn.contains((m8Mode ? 2 : 'A') + i));
							// M8 labels the Chinese keys
							assertTrue(what, key(chinese, (m8Mode ? 2 : 'A') + i).displayText.length() > 0);
						}
						// m8: 2..9, multitap8 and qwerty: a..z, m15: A..N
						int first = m8Mode && micro ? 2 : micro ? 'A' : 'a';
						// For example, 15 keys in micro mode need 'A' to 'N', while either layout
						// outside micro mode needs all 26 letters 'a' to 'z'.
						for (int i = 0; i < (m8Mode && micro ? 8 : micro ? 14 : 26); i++)
							assertTrue(what, en.contains(first + i));
						// On the left (imePosition 1) the toggle key leads its row
						if (m8Mode && option == 1)
							for (KeyboardLayout kl : new KeyboardLayout[] {english, chinese})
								for (KeyboardLayout.Rows row : kl.key_rows)
									for (KeyboardLayout.Keys k : row.cols)
										if (k.internalCode == -16400)
											assertEquals(what, k, row.cols.get(0));
						// new_m15 without keep_toggle_key: the toggle is the space key's swipe
						if (!m8Mode && option == 2)
							assertTrue(what, key(english, ' ').bSwipeToToggle && key(chinese, ' ').bSwipeToToggle);
					}
	}

	@Test
	public void numberPadsHaveDigitsOperatorsAndWaysBack() {
		for (int keys : new int[] {8, 15}) {
			set("bM8Mode", keys == 8);
			Set<Integer> pad = codes(build(2));
			assertHas(keys + "-key number pad", pad, '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
					'+', '-', '*', '/', '=', '(', ')', -16379, -1029, ' ', '\n');
			// -16391 must be on the 8-key number pad and must not be on the 15-key one.
			assertEquals(keys == 8, pad.contains(-16391));
		}
	}

	@Test
	public void symbolAndEmojiPagesFillTheirKeysOnEveryPage() {
		for (boolean m8Mode : new boolean[] {true, false})
			for (boolean url : new boolean[] {false, true}) {
				set("bM8Mode", m8Mode);
				set("mURLKey", url);
				// The page tables are read from M8 itself, so the loop covers as many pages as M8
				// has.
				JSONArray symbols = ReflectionHelpers.getField(m8, m8Mode ? "symbol8_codes" : "symbol15_codes");
				JSONArray emoji = ReflectionHelpers.getField(m8, "emojikb_codes");
				assertTrue(symbols.length() > 1 && emoji.length() > 1);
				for (int mode = 3; mode <= 4; mode++) {
					JSONArray pages = mode == 3 ? symbols : emoji;
					set("maxKeyPage", pages.length());
					for (int page = 0; page < pages.length(); page++) {
						set("currKeyPage", page);
						KeyboardLayout kl = build(mode);
						assertHas("mode " + mode, codes(kl), -16379, -16383, -1029, ' ');
						// A key counts as filled when it has a label and either sends text or has
						// a code above the space character.
						int filled = 0;
						for (KeyboardLayout.Rows row : kl.key_rows)
							for (KeyboardLayout.Keys k : row.cols)
								if ((k.internalCode > 32 || k.bUseText) && k.displayText.length() > 0)
									filled++;
						// every page of symbols, and every full page of emoji, fills all its keys
						int full = mode == 3 ? (m8Mode ? 15 : 30) : 31;
						// The last emoji page is exempt from the count of 31 because it may hold
						// fewer emoji; every symbol page must reach 15 or 30.
						if (mode == 3 || page < pages.length() - 1)
							assertTrue("mode " + mode + " page " + page + ": " + filled, filled >= full);
						// The URL keys are looked for on every 15-key symbol page but only on the
						// second page of the 8-key symbols.
						if (mode == 3 && url && (!m8Mode || page == 1)) {
							int http = m8Mode ? -244 : -271, https = m8Mode ? -243 : -281;
							assertEquals("http://", key(kl, http).sendText);
							assertEquals("https://", key(kl, https).sendText);
							if (!m8Mode)
								assertEquals("`", key(kl, 96).displayText);
						}
					}
				}
			}
	}

	@Test
	public void fullStopTypesCommaWhenTapFullStopIsOff() {
		pref.edit().putBoolean("tapFullStop", false).commit();
		for (boolean m8Mode : new boolean[] {true, false})
			for (int mode = 0; mode <= 1; mode++) {
				set("bM8Mode", m8Mode);
				KeyboardLayout kl = build(mode);
				boolean comma = false;
				for (KeyboardLayout.Rows row : kl.key_rows)
					for (KeyboardLayout.Keys k : row.cols) {
						assertTrue(k.internalCode != '.');
						// The key must tap ',', long press '.', and show "," as its label.
						comma |= k.internalCode == ',' && k.longPressCode == '.' && k.displayText.equals(",");
					}
				assertTrue(comma);
			}
		// the number pad's decimal point stays a point
		KeyboardLayout pad = build(2);
		boolean point = false;
		for (KeyboardLayout.Rows row : pad.key_rows)
			for (KeyboardLayout.Keys k : row.cols)
				point |= ".".equals(k.sendText);
		// The number pad still offers a key that sends ".", so the option leaves it unchanged.
		assertTrue(point);
	}
}
