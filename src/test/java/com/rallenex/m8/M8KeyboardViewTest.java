package com.rallenex.m8;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.view.inputmethod.BaseInputConnection;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Each kind of touch on M8KeyboardView, driven through M8 as it joins the view, and the view's
 * placement of keys.
 */
@RunWith(RobolectricTestRunner.class)
public class M8KeyboardViewTest
{
	/** Sets the preferences given as name, value pairs, then starts M8 in a text field. */
	private static M8Host open(Object... prefs)
	{
		return M8Host.open("text", prefs);
	}

	@Test
	public void tapSendsTheKeysCodeOrText()
	{
		M8Host host = open();
		host.tap(' ');
		assertEquals(" ", host.text());
		KeyboardLayout.Keys text = key(60, 40, 2);
		text.bUseText = true;
		text.sendText = ".com";
		assign(host, new KeyboardLayout.Keys[] {text});
		host.press(text, 0, 0, 0);
		assertEquals(" .com", host.text());
	}

	@Test
	public void longPressSendsTheLongPressCodeInsteadOfTheTap()
	{
		// With new_m15, M8 gives the 15-key layout a ',' key with the long press '!'.
		M8Host host = open("M8Mode", false, "new_m15", true);
		host.longPress(',');
		assertEquals("!", host.text());
	}

	@Test
	public void heldDeleteRepeats()
	{
		M8Host host = open();
		host.editor.setText("abcdefghijklmnopqrstuvwxyz");
		host.editor.setSelection(26);
		host.press(host.key(KeyboardLayout.KEY_DELETE_KEY), 1000, 0, 0);
		// One delete on the press, then one each 50 ms from 400 ms on.
		assertEquals(26 - 14, host.text().length());
	}

	@Test
	public void multitapKeyTappedAgainReplacesItsCharacter()
	{
		M8Host host = open("inputInMicroModeM8", false);
		host.tap('a');
		host.tap('a');
		assertEquals("b", host.text());
		android.os.SystemClock.sleep(1000);
		host.tap('a');
		assertEquals("ba", host.text());
	}

	@Test
	public void sidewaysSwipeOnTheSpaceKeyTogglesChinese()
	{
		M8Host host = open("M8Mode", false, "new_m15", true);
		assertEquals("English", host.key(' ').small_text);
		host.swipe(' ', 100, 0);
		assertEquals("\u4e2d\u6587", host.key(' ').small_text);
		assertEquals("", host.text());
	}

	@Test
	public void downwardSwipeClosesCommittingTheTypedLetters()
	{
		M8Host host = open("M8Mode", false, "inputInMicroMode", false);
		host.type("ab");
		assertEquals(0, BaseInputConnection.getComposingSpanStart(host.editor.getText()));
		host.swipe('a', 0, 100);
		assertEquals("ab", host.text());
		assertEquals(-1, BaseInputConnection.getComposingSpanStart(host.editor.getText()));
	}

	/** Sends action with one finger, ids firstId on, on the middle of each key. */
	private static void touch(M8Host host, int action, int firstId, KeyboardLayout.Keys... keys)
	{
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[keys.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[keys.length];
		for (int i = 0; i < keys.length; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = firstId + i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = keys[i].x + keys[i].width / 2;
			coords[i].y = keys[i].y + keys[i].height / 2;
		}
		long now = SystemClock.uptimeMillis();
		host.keyboard.dispatchTouchEvent(MotionEvent.obtain(now, now, action, keys.length, props, coords,
				0, 0, 1, 1, 0, 0, 0, 0));
		host.idle();
	}

	@Test
	public void secondFingerEndsTheFirstPressAsATap()
	{
		M8Host host = open();
		host.tap(KeyboardLayout.KEY_NUM_PANEL);
		KeyboardLayout.Keys one = host.key('1'), seven = host.key('7');
		touch(host, MotionEvent.ACTION_DOWN, 0, one);
		touch(host, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, one, seven);
		touch(host, MotionEvent.ACTION_POINTER_UP, 0, one, seven);
		touch(host, MotionEvent.ACTION_UP, 1, seven);
		assertEquals("17", host.text());
	}

	@Test
	public void numberPadKeyIsRecodedAfterADigit()
	{
		M8Host host = open();
		host.tap(KeyboardLayout.KEY_NUM_PANEL);
		host.tap('1');
		assertEquals("1", host.text());
		KeyboardLayout.Keys key = host.key(KeyboardLayout.KEY_ENG_PANEL);
		assertEquals("EN", key.displayText);
		assertFalse(host.hasKey(KeyboardLayout.KEY_CHINESE_PANEL));
	}

	@Test
	public void tapInTheFixedStripPicksTheWordThere()
	{
		M8Host host = open("always_on_candidate", true);
		host.type("\u0004\u0006\u0006\u0003");
		String word = host.candidates().get(1);
		int[] xs = ReflectionHelpers.getField(host.strip(), "mWordX");
		int[] ws = ReflectionHelpers.getField(host.strip(), "mWordWidth");
		float x = xs[1] + ws[1] / 2f, y = host.strip().calculatedHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		host.keyboard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		host.keyboard.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		host.idle();
		assertEquals(word, host.text());
	}

	private static KeyboardLayout.Keys key(float width, float height, float margin)
	{
		KeyboardLayout.Keys key = new KeyboardLayout.Keys();
		key.width = width;
		key.height = height;
		key.marginLeft = key.marginRight = key.marginTop = key.marginBottom = margin;
		return key;
	}

	/** Gives the view a layout of these rows, as M8 does when it switches layers. */
	private static KeyboardLayout assign(M8Host host, KeyboardLayout.Keys[]... rows)
	{
		KeyboardLayout kl = new KeyboardLayout();
		kl.key_rows = new ArrayList<>();
		for (KeyboardLayout.Keys[] keys : rows)
		{
			KeyboardLayout.Rows row = new KeyboardLayout.Rows();
			row.cols.addAll(Arrays.asList(keys));
			kl.key_rows.add(row);
		}
		host.keyboard.assignKeyboard(kl);
		host.idle();
		return kl;
	}

	@Test
	public void choiceKeyOffersItsCharactersToPick()
	{
		M8Host host = open();
		KeyboardLayout.Keys choice = key(60, 40, 2);
		choice.multitap_codes = new int[] {',', '!', '?'};
		choice.multitap_displayText = new String[] {",", "!", "?"};
		choice.internalCode = ',';
		choice.multitap_as_choice = true;
		assign(host, new KeyboardLayout.Keys[] {choice});
		host.tap(',');
		assertEquals("", host.text());
		PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) popup.getContentView()).getChildAt(1).performClick();
		host.idle();
		assertEquals("!", host.text());
		assertFalse(popup.isShowing());
	}

	@Test
	public void keysArePlacedFromPaddingsMarginsAndTheReservedHeight()
	{
		M8Host host = open();
		KeyboardLayout.Keys a = key(50, 40, 2), b = key(60, 40, 4), tall = key(50, 100, 0), c = key(50, 20, 1);
		tall.bHeightIgnore = true;
		host.keyboard.setCandidate(30);
		KeyboardLayout kl = assign(host, new KeyboardLayout.Keys[] {a, b, tall}, new KeyboardLayout.Keys[] {c});
		kl.paddingLeft = 10;
		kl.paddingTop = 5;
		kl.paddingBottom = 7;
		host.keyboard.assignKeyboard(kl);
		host.idle();
		assertEquals(10 + 2, a.x, 0);
		assertEquals(30 + 5 + 2, a.y, 0);
		assertEquals(10 + 2 + 50 + 2 + 4, b.x, 0);
		assertEquals(30 + 5 + 4, b.y, 0);
		assertEquals(b.x + 60 + 4, tall.x, 0);
		// The first row is as tall as its tallest counted key, 40 + 4 + 4; the ignored key is not.
		assertEquals(30 + 5 + 48 + 1, c.y, 0);
		assertEquals(30 + 5 + 48 + 22 + 7, host.keyboard.getHeight());
		assertEquals(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels,
				host.keyboard.getWidth());
		host.keyboard.noFixedCandidate(true);
		host.idle();
		assertEquals(5 + 2, a.y, 0);
		assertEquals(5 + 48 + 22 + 7, host.keyboard.getHeight());
	}
}
