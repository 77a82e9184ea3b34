package com.rallenex.m8;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric host for M8: an activity with an editor, and M8 handed the editor's connection as
 * the system does. The input view and candidates view are placed under the editor; touches go to
 * the keyboard view itself.
 */
public class M8Host {
	public final Activity activity;
	public EditText editor;
	public final M8 service;
	public final EditorInfo info = new EditorInfo();
	public M8KeyboardView keyboard;
	public M8CandidateView candidates;

	/** kind: text, number, password, email, or any InputType value; settings as in store. */
	public static M8Host open(String kind, Object... settings) {
		store(settings);
		return new M8Host(inputType(kind));
	}

	/** Stores name, value pairs (Boolean, Integer or String) in M8's preferences. */
	public static void store(Object... settings) {
		SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
				.getSharedPreferences("com.rallenex.m8", 0).edit();
		for (int i = 0; i < settings.length; i += 2) {
			Object v = settings[i + 1];
			if (v instanceof Boolean) e.putBoolean((String) settings[i], (Boolean) v);
			else if (v instanceof Integer) e.putInt((String) settings[i], (Integer) v);
			else e.putString((String) settings[i], (String) v);
		}
		e.commit();
	}

	public static int inputType(String kind) {
		switch (kind) {
			case "number": return InputType.TYPE_CLASS_NUMBER;
			case "password": return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			case "email": return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			case "text": return InputType.TYPE_CLASS_TEXT;
			default: return Integer.parseInt(kind);
		}
	}

	public M8Host(int inputType) {
		org.robolectric.android.controller.ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		activity = controller.get();
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		editor = new EditText(activity);
		editor.setInputType(inputType);
		root.addView(editor);
		activity.setContentView(root);
		editor.requestFocus();
		controller.windowFocusChanged(true);
		service = Robolectric.buildService(M8.class).create().get();
		startInput();
		keyboard = (M8KeyboardView) service.onCreateInputView();
		candidates = (M8CandidateView) service.onCreateCandidatesView();
		root.addView(candidates);
		root.addView(keyboard);
		// The system shows the IME window before the input view starts.
		ReflectionHelpers.setField(InputMethodService.class, service, "mShowInputRequested", true);
		ReflectionHelpers.setField(InputMethodService.class, service, "mDecorViewVisible", true);
		service.onStartInputView(info, false);
		idle();
	}

	/** Hands the editor's connection to M8 again, as the system does when a field gains focus. */
	public void startInput() {
		InputConnection ic = editor.onCreateInputConnection(info);
		ReflectionHelpers.callInstanceMethod(InputMethodService.class, service, "doStartInput",
				ClassParameter.from(InputConnection.class, ic),
				ClassParameter.from(EditorInfo.class, info),
				ClassParameter.from(boolean.class, false));
	}

	public SharedPreferences prefs() {
		return service.getSharedPreferences(service.getPackageName(), 0);
	}

	/** Waits for M8's worker threads, then runs what they posted to the main looper. */
	public void idle() {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread worker = ReflectionHelpers.getField(service, "prevThread");
			if (worker == null || !worker.isAlive()) {
				SystemClock.sleep(5);
				shadowOf(Looper.getMainLooper()).idle();
				Thread again = ReflectionHelpers.getField(service, "prevThread");
				if (again == worker && (again == null || !again.isAlive()))
					break;
				continue;
			}
			try {
				worker.join(5000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public KeyboardLayout layout() {
		return ReflectionHelpers.getField(keyboard, "mKeyboard");
	}

	/** The key that sends code (or, failing that, long-presses to it) on the current layout. */
	public KeyboardLayout.Keys key(int code) {
		KeyboardLayout.Keys k = find(code);
		if (k == null)
			throw new AssertionError("no key " + code + " on this layout");
		return k;
	}

	public boolean hasKey(int code) {
		return find(code) != null;
	}

	private KeyboardLayout.Keys find(int code) {
		KeyboardLayout.Keys alt = null;
		for (KeyboardLayout.Rows row : layout().key_rows)
			for (KeyboardLayout.Keys k : row.cols) {
				if (k.bIsKey && k.internalCode == code && !k.bUseText)
					return k;
				if (alt == null && k.bIsKey && k.longPressCode == code)
					alt = k;
			}
		return alt;
	}

	private void touch(View view, int action, long downTime, float x, float y) {
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Presses the key for holdMillis, moves by dx, dy and lets go. */
	public void press(KeyboardLayout.Keys k, long holdMillis, float dx, float dy) {
		float x = k.x + k.width / 2, y = k.y + k.height / 2;
		long down = SystemClock.uptimeMillis();
		touch(keyboard, MotionEvent.ACTION_DOWN, down, x, y);
		if (dx != 0 || dy != 0) {
			for (int i = 1; i <= 4; i++) {
				ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
				touch(keyboard, MotionEvent.ACTION_MOVE, down, x + dx * i / 4, y + dy * i / 4);
			}
		}
		if (holdMillis > 0)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
		touch(keyboard, MotionEvent.ACTION_UP, down, x + dx, y + dy);
		idle();
	}

	/** Taps the key that sends code, or long-presses the key whose long press sends it. */
	public void tap(int code) {
		KeyboardLayout.Keys k = key(code);
		press(k, k.internalCode == code ? 0 : 1500, 0, 0);
	}

	public void longPress(int code) {
		press(key(code), 1500, 0, 0);
	}

	public void swipe(int code, float dx, float dy) {
		press(key(code), 0, dx, dy);
	}

	/** Taps each character's key in turn. */
	public void type(String keys) {
		for (int i = 0; i < keys.length(); i++)
			tap(keys.charAt(i));
	}

	/** The strip that M8 fills: the fixed one with always_on_candidate, else the popup one. */
	public M8CandidateView strip() {
		String name = prefs().getBoolean("always_on_candidate", false) ? "fCandidateView" : "mCandidateView";
		return ReflectionHelpers.getField(service, name);
	}

	public List<String> candidates() {
		List<String> shown = ReflectionHelpers.getField(strip(), "mSuggestions");
		return shown == null ? new ArrayList<String>() : new ArrayList<String>(shown);
	}

	/** Taps candidate i in the strip that shows it. */
	public void pick(int i) {
		M8CandidateView strip = strip();
		int[] xs = ReflectionHelpers.getField(strip, "mWordX");
		int[] ws = ReflectionHelpers.getField(strip, "mWordWidth");
		// Scrolls the word into view, as the strip's arrows do.
		int scroll = Math.max(0, xs[i] - strip.getWidth() / 3);
		ReflectionHelpers.setField(strip, "mTargetScrollX", scroll);
		strip.scrollTo(scroll, 0);
		float x = xs[i] + ws[i] / 2f - scroll;
		float y = strip.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		touch(strip, MotionEvent.ACTION_DOWN, down, x, y);
		// The strip finds the touched word while it draws.
		strip.draw(new Canvas(Bitmap.createBitmap(Math.max(1, strip.getWidth()), Math.max(1, strip.getHeight()), Bitmap.Config.ARGB_8888)));
		touch(strip, MotionEvent.ACTION_UP, down, x, y);
		idle();
	}

	public String text() {
		return editor.getText().toString();
	}

	/** Saves the activity's window, with the popups over it, as a PNG. */
	public static void savePng(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		List<View> views = ReflectionHelpers.getField(android.view.WindowManagerGlobal.getInstance(), "mViews");
		for (View view : new ArrayList<View>(views)) {
			if (view == root || !view.isShown() || view.getApplicationWindowToken() != root.getWindowToken())
				continue;
			int[] at = new int[2];
			view.getLocationOnScreen(at);
			canvas.save();
			canvas.translate(at[0], at[1]);
			view.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
