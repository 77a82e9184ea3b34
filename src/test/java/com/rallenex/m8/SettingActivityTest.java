/*
 * Opens SettingActivity under Robolectric and checks three things: its controls show the values
 * stored in M8's preferences, clicks and spinner choices write those preferences back, and M8 then
 * acts on them. For the last check it looks at M8's candidate height, its swipe-toggle keys, its
 * theme colour and the words it offers. The user-dictionary list is written off the main thread,
 * so dictionary checks poll the preferences through awaitDict rather than read them once.
 */
package com.rallenex.m8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	/**
	 * Uses the preferences named after the package, the file SettingActivity and M8 share.
	 */
	private static SharedPreferences pref() {
		Context c = RuntimeEnvironment.getApplication();
		return c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * The main looper is idled after setup so that work the activity posted has run before any
	 * check.
	 */
	private static SettingActivity open() {
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static int shown(SettingActivity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	private static boolean checked(SettingActivity a, int id) {
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	private static Spinner spinner(SettingActivity a, int id) {
		return (Spinner) a.findViewById(id);
	}

	/**
	 * Sets the word box and clicks add. The same button also replaces the word chosen from the
	 * list.
	 */
	private static void add(SettingActivity a, String word) {
		((EditText) a.findViewById(R.id.editWord)).setText(word);
		a.findViewById(R.id.addbutton).performClick();
	}

	// The list is saved on a thread of its own.
	private static void awaitDict(String words) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about 5 s. The assertion after the loop then shows the
		// stored value if it never matched.
		for (int i = 0; i < 500 && !words.equals(pref().getString("userDict", null)); i++)
			Thread.sleep(10);
		assertEquals(words, pref().getString("userDict", null));
	}

	/**
	 * Draws a new candidate view once on an 8 by 8 bitmap, then reads its background, which must
	 * be a ColorDrawable.
	 */
	private static int themeBackground(M8 m8) {
		M8CandidateView cv = new M8CandidateView(m8);
		cv.draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		return ((ColorDrawable) cv.getBackground()).getColor();
	}

	/**
	 * Calls the service's private generateKeyboardLayout with 0 and counts the keys marked
	 * bSwipeToToggle.
	 */
	private static int swipeToggleKeys(M8 m8) {
		KeyboardLayout kl = ReflectionHelpers.callInstanceMethod(m8, "generateKeyboardLayout",
				ClassParameter.from(int.class, 0));
		int n = 0;
		for (KeyboardLayout.Rows r : kl.key_rows)
			for (KeyboardLayout.Keys k : r.cols)
				if (k.bSwipeToToggle) n++;
		return n;
	}

	@Test
	public void opensShowingTheStoredValues() {
		pref().edit().putInt("imePosition", 2).putInt("smallime_size", 85).putInt("list_fontsize", 3)
				.putInt("colorDayTheme", 4).putInt("colorNightTheme", 6).putBoolean("daynight_switch", true)
				.putBoolean("new_m15", true).putBoolean("Vibrate", false).putBoolean("ChineseEnglishMerge", true)
				.putString("userDict", "apple pear").commit();
		SettingActivity a = open();
		// Day theme 4 checks the blue button and night theme 6 the dark green one. With
		// daynight_switch on, the night group and the day label are shown.
		assertEquals(R.id.blueColor, ((RadioGroup) a.findViewById(R.id.keyboardColour)).getCheckedRadioButtonId());
		assertEquals(R.id.ndarkGreenColor, ((RadioGroup) a.findViewById(R.id.nightkeyboardColour)).getCheckedRadioButtonId());
		assertEquals(View.VISIBLE, shown(a, R.id.nightkeyboardColour));
		assertEquals(View.VISIBLE, shown(a, R.id.kbcolor_lbl_day));
		assertTrue(checked(a, R.id.day_night_switch));
		// Position 2 shows ime_size_entry and hides the 15-key size entry, and size 85 is shown as
		// "85%".
		assertEquals(2, spinner(a, R.id.m8_keybd_pos).getSelectedItemPosition());
		assertEquals(View.VISIBLE, shown(a, R.id.ime_size_entry));
		assertEquals("85%", spinner(a, R.id.smallime_size).getSelectedItem());
		assertEquals(View.GONE, shown(a, R.id.m15_ime_size_entry));
		assertEquals(3, spinner(a, R.id.candidate_fontsize).getSelectedItemPosition());
		// Nothing is stored for the key height ratio, so its spinner shows position 2.
		assertEquals(2, spinner(a, R.id.key_height_ratio).getSelectedItemPosition());
		assertTrue(checked(a, R.id.chkNewLayout));
		assertEquals(View.VISIBLE, shown(a, R.id.chkKeepToogleKey));
		assertFalse(checked(a, R.id.chkVibrate));
		assertTrue(checked(a, R.id.chkSound));
		assertTrue(checked(a, R.id.english_w_chinese));
		// The stored userDict "apple pear" lists as two rows.
		assertEquals(2, ((ListView) a.findViewById(R.id.wordList)).getCount());
		assertEquals("2.00 (2021112901)", ((TextView) a.findViewById(R.id.version_number)).getText().toString());
	}

	@Test
	public void controlsWriteTheirPreferencesAndTheKeyboardReadsThem() {
		M8 m8 = Robolectric.buildService(M8.class).create().get();
		// bM8Mode is turned off before the first count, so both counts use the same mode.
		ReflectionHelpers.setField(m8, "bM8Mode", false);
		int oldToggles = swipeToggleKeys(m8);
		SettingActivity a = open();
		int normal = new M8CandidateView(m8).calculatedHeight();

		a.findViewById(R.id.chkNewLayout).performClick();
		assertTrue(pref().getBoolean("new_m15", false));
		assertEquals(View.VISIBLE, shown(a, R.id.chkKeepToogleKey));
		assertEquals(View.GONE, shown(a, R.id.chkFullStop));
		// M8 was created before the click, yet the next generated layout has one more swipe-toggle
		// key, so new_m15 is read each time a layout is built.
		assertEquals(oldToggles + 1, swipeToggleKeys(m8));

		spinner(a, R.id.candidate_fontsize).setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, pref().getInt("list_fontsize", -1));
		// A larger font size must make a newly built candidate view taller than one built with the
		// default.
		assertTrue(new M8CandidateView(m8).calculatedHeight() > normal);

		spinner(a, R.id.m8_keybd_pos).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pref().getInt("imePosition", -1));
		assertEquals(View.VISIBLE, shown(a, R.id.ime_size_entry));

		a.findViewById(R.id.redColor).performClick();
		assertEquals(2, pref().getInt("colorDayTheme", -1));
		// With switching off, the day choice writes only colorDayTheme, yet the matching night
		// button is checked too.
		assertFalse(pref().contains("colorNightTheme"));
		assertTrue(((RadioButton) a.findViewById(R.id.nredColor)).isChecked());
		assertEquals(0xFFDDAAAA, themeBackground(m8));
	}

	@Test
	public void theNightThemesShowWithDayNightSwitching() {
		SettingActivity a = open();
		assertEquals(View.GONE, shown(a, R.id.nightkeyboardColour));
		a.findViewById(R.id.day_night_switch).performClick();
		assertTrue(pref().getBoolean("daynight_switch", false));
		assertEquals(View.VISIBLE, shown(a, R.id.nightkeyboardColour));
		assertEquals(View.VISIBLE, shown(a, R.id.kbcolor_lbl_day));

		// While switching is on, a day choice writes both themes (6 and 6), and a night choice
		// then changes only the night theme.
		a.findViewById(R.id.darkGreenColor).performClick();
		assertEquals(6, pref().getInt("colorDayTheme", -1));
		assertEquals(6, pref().getInt("colorNightTheme", -1));
		a.findViewById(R.id.nblueColor).performClick();
		assertEquals(6, pref().getInt("colorDayTheme", -1));
		assertEquals(4, pref().getInt("colorNightTheme", -1));

		a.findViewById(R.id.day_night_switch).performClick();
		assertFalse(pref().getBoolean("daynight_switch", true));
		assertEquals(View.GONE, shown(a, R.id.nightkeyboardColour));
		assertEquals(View.GONE, shown(a, R.id.kbcolor_lbl_day));
	}

	@Test
	public void theUserDictionaryAddsChecksEditsAndRemovesWords() throws Exception {
		SettingActivity a = open();
		ListView list = (ListView) a.findViewById(R.id.wordList);
		add(a, "hello");
		awaitDict("hello");
		assertTrue(pref().getBoolean("userDictDirty", false));
		// None of these four words is added, so the list keeps its single row.
		for (String bad : new String[] { "ab", "12345", "it's", "HELLO" })
			add(a, bad);
		assertEquals(1, list.getCount());

		// Clicking a row loads its word into the box and shows remove. The next add replaces
		// "hello" with "world", and remove hides again.
		list.performItemClick(null, 0, 0);
		assertEquals("hello", ((EditText) a.findViewById(R.id.editWord)).getText().toString());
		assertEquals(View.VISIBLE, shown(a, R.id.removebutton));
		add(a, "world");
		awaitDict("world");
		assertEquals(View.GONE, shown(a, R.id.removebutton));
		// A word edited into one that is listed already leaves that one.
		add(a, "apple");
		awaitDict("apple world");
		// Row 1 is "world" here, since the list reads "apple world".
		list.performItemClick(null, 1, 1);
		add(a, "Apple");
		awaitDict("apple");

		// Removing the last row stores an empty list and empties the view.
		list.performItemClick(null, 0, 0);
		a.findViewById(R.id.removebutton).performClick();
		awaitDict("");
		assertEquals(0, list.getCount());
	}

	@Test
	public void aSavedWordIsOfferedWhenTheInputViewIsCreatedAgain() throws Exception {
		M8Host host = M8Host.open("text");
		// The host is opened before the word is saved, so the input view is created again and
		// restarted before the word can be offered.
		add(open(), "gqxv");
		awaitDict("gqxv");
		ViewGroup root = (ViewGroup) host.keyboard.getParent();
		root.removeView(host.keyboard);
		host.keyboard = (M8KeyboardView) host.service.onCreateInputView();
		root.addView(host.keyboard);
		host.service.onStartInputView(host.info, false);
		host.idle();
		// 8-key codes of g q x v
		for (int k : new int[] { 4, 7, 9, 8 })
			host.tap(k);
		assertTrue(host.candidates().toString(), host.candidates().contains("gqxv"));
	}
}
