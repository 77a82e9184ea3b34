/*
 * Drives M8 through the M8Host harness end to end, with taps on its keyboard view, picks from its
 * candidate strip and direct calls on the service, then checks the editor's text, the candidate
 * list and fields read by reflection. Each test stores its settings in the shared preferences
 * before opening a host, so a second host opened in the same test reads what the first one saved.
 * That is how learnt pairs and most-used ordering are checked across a restart. The key codes are
 * the raw values the layouts use, and a code that is only a long press on the current layout is
 * long-pressed by M8Host.tap.
 */
package com.rallenex.m8;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.widget.EditText;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** M8's features, each run from touches on its keyboard view or from the system's calls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class M8FeaturesTest {
	/**
	 * Same preferences file that M8Host.store writes, so values stored by open() and values M8
	 * saves can both be read here.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.rallenex.m8", 0);
	}

	private static M8Host open(String input, Object... settings) {
		return M8Host.open(input, settings);
	}

	/**
	 * Reads a private int field of the service by reflection, such as the layout mode or the
	 * current input method.
	 */
	private static int field(M8Host host, String name) {
		return ReflectionHelpers.<Integer>getField(host.service, name);
	}

	private static void taps(M8Host host, int... codes) {
		for (int code : codes)
			host.tap(code);
	}

	/** Picks word from the strip; it must be there. */
	private static void pick(M8Host host, String word) {
		// The assertion message carries the whole strip, so a missing word shows what was offered
		// instead.
		int i = host.candidates().indexOf(word);
		assertTrue(word + " in " + host.candidates(), i >= 0);
		host.pick(i);
	}

	@Test
	public void layoutFollowsTheField() {
		// A plain text field opens mode 0, the 8-key layout, which carries key code 4.
		M8Host text = open("text");
		assertEquals(0, field(text, "iCurrentKBMode"));
		assertTrue(text.hasKey(4));
		M8Host number = open("number");
		assertEquals(2, field(number, "iCurrentKBMode"));
		assertTrue(number.hasKey('7'));
		// With inputInMicroMode off, a password field leaves bM8Mode false, and its keys are typed
		// by their characters.
		M8Host password = open("password", "inputInMicroMode", false);
		assertFalse(ReflectionHelpers.<Boolean>getField(password.service, "bM8Mode"));
		password.type("ab");
		assertEquals("ab", password.text());
		// After a restart of the field, the next text field gets the 8-key layout back.
		password.service.onStartInput(password.info, true);
		// onStartInput with restarting true, then a new text input type and the connection handed
		// over again, must bring bM8Mode back to true.
		password.editor.setInputType(InputType.TYPE_CLASS_TEXT);
		password.startInput();
		assertTrue(ReflectionHelpers.<Boolean>getField(password.service, "bM8Mode"));
		// An email field gets mURLKey on and prediction off even with M8Mode set.
		M8Host email = open("email", "M8Mode", true);
		assertTrue(ReflectionHelpers.<Boolean>getField(email.service, "mURLKey"));
		assertFalse(ReflectionHelpers.<Boolean>getField(email.service, "mPredictionOn"));
	}

	@Test
	public void layersOpenAndReturn() {
		M8Host host = open("text");
		// -16387 opens mode 2, the layer a number field also gets, and a space then returns to
		// mode 0 with the space still committed.
		host.tap(-16387);
		taps(host, '5', '+');
		assertEquals(2, field(host, "iCurrentKBMode"));
		host.tap(' ');
		assertEquals(0, field(host, "iCurrentKBMode"));
		assertEquals("5+ ", host.text());
		host.tap(-16388);
		host.tap(-16383);
		assertEquals(1, field(host, "currKeyPage"));
		host.tap(-16379);
		host.tap(-16389);
		// The emoji follows "5+ ", which takes indexes 0 to 2, so its code point sits at index 3.
		host.tap(0x1F600);
		assertEquals(0x1F600, host.text().codePointAt(3));
		host.tap(-16379);
		host.tap(-16381);
		assertTrue(host.hasKey('A'));
		host.tap(-16392);
		assertTrue(host.hasKey('a'));
		// With no_auto_back_numpad the space leaves the layer open in mode 2.
		M8Host stays = open("text", "no_auto_back_numpad", true);
		stays.tap(-16387);
		stays.tap(' ');
		assertEquals(2, field(stays, "iCurrentKBMode"));
	}

	@Test
	public void englishWordPickedOn8Keys() {
		M8Host host = open("text");
		// On the 8-key layout, keys 4 3 5 5 6 make "hello" the first candidate, and it already
		// shows in the editor before it is picked.
		taps(host, 4, 3, 5, 5, 6);
		assertEquals("hello", host.candidates().get(0));
		assertEquals("hello", host.text());
		pick(host, "hello");
		assertEquals("hello", host.text());
		assertTrue(prefsAfterSave(host).getString("englishMFU7", "").contains("hello "));
	}

	/**
	 * saveMFU is called first, so the most-used words held by the service reach the preferences
	 * before they are read.
	 */
	private static SharedPreferences prefsAfterSave(M8Host host) {
		host.service.saveMFU();
		return prefs();
	}

	@Test
	public void englishWordPickedOn15KeysAndQwerty() {
		M8Host m15 = open("text", "M8Mode", false);
		m15.type("HBJJE");
		pick(m15, "hello");
		assertEquals("hello", m15.text());
		M8Host qwerty = open("text", "M8Mode", false, "inputInMicroMode", false);
		qwerty.type("hell");
		pick(qwerty, "hello");
		assertEquals("hello", qwerty.text());
		// "xq" matches no word, so the space commits the typed letters as they are, giving
		// "helloxq ".
		qwerty.type("xq");
		qwerty.tap(' ');
		assertEquals("helloxq ", qwerty.text());
	}

	@Test
	public void eachChineseMethodCommitsAPickedCharacter() {
		// Cantonese ngo, Quick and Cangjie A, Pinyin zhong, Stroke 一 on the 8-key layout.
		int[][] keys = {{6, 4, 6}, {2}, {9, 4, 6, 6, 4}, {2}, {2}};
		String[] chars = {"我", "日", "中", "日", "一"};
		M8Host host = open("text");
		host.tap(-16400);
		// Each pass clears the editor, types the keys from keys[ime], picks chars[ime], and then
		// taps -16385. The next pass asserts currIME equal to its own index, so -16385 must step
		// to the next method in order.
		for (int ime = 0; ime < 5; ime++) {
			assertEquals(ime, field(host, "currIME"));
			host.editor.setText("");
			taps(host, keys[ime]);
			pick(host, chars[ime]);
			assertTrue(host.text(), host.text().startsWith(chars[ime]));
			host.tap(-16385);
		}
	}

	@Test
	public void associatedCharactersChainAndATypedPairIsLearnt() throws Exception {
		M8Host host = open("text", "chineseIME", 0);
		host.tap(-16400);
		taps(host, 6, 4, 6);
		pick(host, "我");
		// After 我 the strip offers associated characters with 們 first, and picking 行 from them
		// commits it and offers more.
		assertEquals("們", host.candidates().get(0));
		pick(host, "行");
		assertEquals("我行", host.text());
		assertFalse(host.candidates().isEmpty());
		// 龜 heads lc000's last line.
		host.editor.setText("");
		taps(host, 4, 9, 2, 4);
		pick(host, "龜");
		assertEquals("頭", host.candidates().get(0));
		// The pair 我吃 typed: 吃 (hek) is learnt as the first character after 我.
		host.editor.setText("");
		taps(host, 6, 4, 6);
		pick(host, "我");
		taps(host, 4, 3, 5);
		pick(host, "吃");
		// The file is checked after a 300 ms pause, and a second host reading it must offer 吃
		// first after 我.
		Thread.sleep(300);
		assertTrue(new File(host.service.getCacheDir(), "LCWords/我.lcword").exists());

		M8Host again = open("text", "chineseIME", 0);
		again.tap(-16400);
		taps(again, 6, 4, 6);
		pick(again, "我");
		assertEquals("吃", again.candidates().get(0));
	}

	@Test
	public void chineseWithEnglishOffersAndCommitsTheWord() {
		M8Host host = open("text", "ChineseEnglishMerge", true, "chineseIME", 0);
		host.tap(-16400);
		taps(host, 4, 3, 5, 5, 6);
		List<String> shown = host.candidates();
		// In merged mode the English word is offered, but not first (index above 0).
		assertTrue(shown.toString(), shown.indexOf("hello") > 0);
		pick(host, "hello");
		assertEquals("hello", host.text());
		// Stroke keys 7 and 8 find no character: only the words of the last keys are shown.
		M8Host stroke = open("text", "ChineseEnglishMerge", true, "chineseIME", 4, "always_on_candidate", true);
		stroke.tap(-16400);
		taps(stroke, 7, 8, ' ', 9);
		// 7 and 8 find no stroke character and the space is committed, so only the letters and
		// words of key 9 remain. Picking "w" gives " w".
		assertEquals("[w, x, y, z, wabbit]", stroke.candidates().toString());
		stroke.pick(0);
		assertEquals(" w", stroke.text());
	}

	@Test
	public void mostUsedComeFirstNextTime() {
		M8Host host = open("text", "chineseIME", 2);
		host.tap(-16400);
		taps(host, 9, 4, 6, 6, 4);
		List<String> first = host.candidates();
		// The last candidate for the keys 9 4 6 6 4 is picked, and onFinishInput ends the session
		// before a new host is opened.
		String later = first.get(first.size() - 1);
		pick(host, later);
		host.service.onFinishInput();

		// No chineseIME is passed here, so the stored value 2 from the first host still applies.
		M8Host again = open("text");
		again.tap(-16400);
		taps(again, 9, 4, 6, 6, 4);
		assertEquals(later, again.candidates().get(0));
		// -16400 is tapped again to leave Chinese. The English word picked from last place must
		// lead the list on the next identical keys in the same session.
		again.tap(-16400);
		taps(again, 4, 3, 5, 5, 6);
		String word = again.candidates().get(again.candidates().size() - 1);
		pick(again, word);
		taps(again, 4, 3, 5, 5, 6);
		assertEquals(word, again.candidates().get(0));
	}

	@Test
	public void userDictionaryWordIsOffered() {
		// userDictDirty is set so that M8 takes up the stored userDict. Keys 7 9 9 9 9 are the
		// 8-key codes of "qwxyz".
		M8Host host = open("text", "userDict", "qwxyz", "userDictDirty", true);
		taps(host, 7, 9, 9, 9, 9);
		assertTrue(host.candidates().toString(), host.candidates().contains("qwxyz"));
		// Words whose keys match no dictionary word, on 15 and on 8 keys.
		M8Host m15 = open("text", "userDict", "Ngozi", "userDictDirty", true, "M8Mode", false);
		m15.type("NHEKD");
		m15.tap(' ');
		assertEquals("Ngozi ", m15.text());
		M8Host m8 = open("text", "userDict", "zzzzz", "userDictDirty", true, "M8Mode", true);
		taps(m8, 9, 9, 9, 9, 9);
		// "zzzzz" matches no dictionary word, so it is the only candidate, and the space commits
		// it.
		assertEquals("[zzzzz]", m8.candidates().toString());
		m8.tap(' ');
		assertEquals("zzzzz ", m8.text());
	}

	@Test
	public void editorCompletionIsCommitted() {
		M8Host host = open("text");
		// The editor is replaced by one whose onCommitCompletion writes the completion's text, so
		// a committed completion shows in text().
		host.editor = new EditText(host.activity) {
			@Override
			public void onCommitCompletion(CompletionInfo text) {
				setText(text.getText());
			}
		};
		host.editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		// mIsFullscreen is set so that isFullscreenMode() reports true when input starts.
		ReflectionHelpers.setField(android.inputmethodservice.InputMethodService.class, host.service, "mIsFullscreen", true);
		host.startInput();
		// Each CompletionInfo is built from an id, a position and a text. Picking "beta" must
		// reach the editor through onCommitCompletion.
		host.service.onDisplayCompletions(new CompletionInfo[] {
				new CompletionInfo(1, 0, "alpha"), new CompletionInfo(2, 1, "beta")});
		host.idle();
		pick(host, "beta");
		assertEquals("beta", host.text());
	}

	@Test
	public void hardwareAndRawKeysReachTheEditor() {
		M8Host host = open("password", "inputInMicroMode", false);
		// Hardware key events passed to onKeyDown type their letters. sendKeyCode with DEL then
		// removes one, and sendKeyDown and sendKeyUp type 'a'.
		host.service.onKeyDown(KeyEvent.KEYCODE_H, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_H));
		host.service.onKeyDown(KeyEvent.KEYCODE_I, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_I));
		host.idle();
		assertEquals("hi", host.text());
		host.service.sendKeyCode(KeyEvent.KEYCODE_DEL);
		host.idle();
		assertEquals("h", host.text());
		host.service.sendKeyDown(KeyEvent.KEYCODE_A);
		host.service.sendKeyUp(KeyEvent.KEYCODE_A);
		host.idle();
		assertEquals("ha", host.text());
	}

	@Test
	public void editingKeys() {
		M8Host host = open("password", "inputInMicroMode", false);
		host.type("ab");
		// One tap of -1028 capitalises only the next letter, so "cd" becomes "Cd".
		host.tap(-1028);
		host.tap('c');
		host.tap('d');
		assertEquals("abCd", host.text());
		// These two keys together leave the d replaced by a tab.
		host.tap(-1029);
		host.tap(-1009);
		assertEquals("abC\t", host.text());
		// -1024 moves the cursor back one place, to index 3 before the tab.
		host.tap(-1024);
		assertEquals(3, host.editor.getSelectionStart());
		// Two taps of -1028 hold capitals, so "ef" is inserted at the cursor as "EF".
		host.tap(-1028);
		host.tap(-1028);
		host.type("ef");
		assertEquals("abCEF\t", host.text());
		// -16384 starts SettingActivity, which the shadow application records as the next started
		// activity.
		host.tap(-16384);
		Intent started = shadowOf(host.service.getApplication()).getNextStartedActivity();
		assertNotNull(started);
		assertEquals("com.rallenex.m8.SettingActivity", started.getComponent().getClassName());
	}

	@Test
	public void fullWidthPunctuationInChinese() {
		// With chineseFWSymbol on, a comma typed in Chinese on the -16388 layer commits the
		// full-width comma.
		M8Host host = open("text", "chineseFWSymbol", true);
		host.tap(-16400);
		host.tap(-16388);
		host.tap(',');
		assertEquals("，", host.text());
	}

	@Test
	public void oldColourThemeIsMigratedOnce() {
		// An old colorTheme of 3 is turned into day/night switching with day theme 0 and night
		// theme 1. The old key is removed so the change happens only once, and the keyboard view
		// still gets built.
		M8Host host = open("text", "colorTheme", 3);
		assertTrue(prefs().getBoolean("daynight_switch", false));
		assertEquals(0, prefs().getInt("colorDayTheme", -1));
		assertEquals(1, prefs().getInt("colorNightTheme", -1));
		assertFalse(prefs().contains("colorTheme"));
		assertNotNull(host.keyboard);
	}
}
