package com.rallenex.m8;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Calendar;

/**
 * The keyboard view that M8 creates, fills with a KeyboardLayout and listens to. It places the
 * keys below the height reserved for the candidate strip, draws them in the theme that
 * M8CandidateView uses, and turns touches into the listener's calls.
 */
public class M8KeyboardView extends View
{
	public interface OnKeyboardActionListener
	{
		void onKey(int primaryCode);
		void onText(CharSequence text);
		void swipeDown();
		void sendDeleteKey();
	}

	private static final int REPEAT_START_DELAY = 400;
	private static final int REPEAT_INTERVAL = 50;
	/**
	 * A multitap key tapped again within this many milliseconds replaces its last character.
	 */
	private static final int MULTITAP_INTERVAL = 800;
	private static final int COLOR_ACTIVE = 0xFF1E88E5;

	/**
	 * Indexed by the theme value 0 to 7 of colorDayTheme/colorNightTheme, in M8CandidateView's
	 * order: background, key face, function key face, text. Themes 1 to 4 are light.
	 */
	private static final int[][] THEMES = {
		{0xFF222222, 0xFF4A4A4A, 0xFF353535, 0xFFFFFFFF},	// dark
		{0xFFD0D0D0, 0xFFFFFFFF, 0xFFB8B8B8, 0xFF000000},	// light
		{0xFFDDAAAA, 0xFFFFF2F2, 0xFFC99494, 0xFF000000},	// red white
		{0xFFAAEEAA, 0xFFF2FFF2, 0xFF92C992, 0xFF000000},	// green white
		{0xFFAACCFF, 0xFFF2F6FF, 0xFF90B4E6, 0xFF000000},	// blue white
		{0xFF442A2A, 0xFF664444, 0xFF553636, 0xFFFFFFFF},	// dark red
		{0xFF2F3B2F, 0xFF556655, 0xFF445244, 0xFFFFFFFF},	// dark green
		{0xFF1F3350, 0xFF336699, 0xFF2A5580, 0xFFFFFFFF}	// dark blue
	};

	private OnKeyboardActionListener mListener;
	private M8 mService;
	private KeyboardLayout mKeyboard;
	private M8CandidateView mCandidateView;
	private boolean mShifted = false;
	private int mCandidateHeight = 0;
	private boolean mShowFixedCandidate = false;
	private boolean mNoFixedCandidate = false;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDensity;
	private final int mTouchSlop;
	private final float mSwipeDistance;

	/**
	 * The key pressed at ACTION_DOWN, null when the press hit no key or has ended.
	 */
	private KeyboardLayout.Keys mDownKey;
	private int mPointerId = -1;
	private float mDownX;
	private float mDownY;
	private boolean mInStrip = false;
	/**
	 * Set once a long press or a repeat has sent the key, so that ACTION_UP sends nothing more.
	 */
	private boolean mKeySent = false;

	private KeyboardLayout.Keys mLastTapKey;
	private long mLastTapTime;
	private int mMultitapIndex;

	private PopupWindow mPreview;
	private TextView mPreviewText;
	private PopupWindow mChoice;

	private final Runnable mLongPress = new Runnable()
	{
		public void run()
		{
			if (mDownKey == null)
				return;
			mKeySent = true;
			dismissPreview();
			if (mDownKey.longPressText != null)
				mListener.onText(mDownKey.longPressText);
			else
				mListener.onKey(mDownKey.longPressCode);
		}
	};

	private final Runnable mRepeat = new Runnable()
	{
		public void run()
		{
			if (mDownKey == null)
				return;
			sendKey(mDownKey);
			mHandler.postDelayed(this, REPEAT_INTERVAL);
		}
	};

	public M8KeyboardView(Context context)
	{
		super(context);
		mDensity = context.getResources().getDisplayMetrics().density;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mSwipeDistance = 40 * mDensity;
	}

	public void setOnKeyboardActionListener(OnKeyboardActionListener listener)
	{
		mListener = listener;
	}

	public void assignServiceContainer(M8 service)
	{
		mService = service;
	}

	/**
	 * keyboard is null when the layer's layout failed to load; the view then shows no keys.
	 */
	public void assignKeyboard(KeyboardLayout keyboard)
	{
		closing();
		mKeyboard = keyboard;
		placeKeys();
		requestLayout();
		invalidate();
	}

	public void setShiftState(boolean shifted)
	{
		mShifted = shifted;
		invalidate();
	}

	public boolean getShiftState()
	{
		return mShifted;
	}

	/**
	 * Gives the first key sending oldCode the code newCode and the label label.
	 */
	public void ChangeKey(int oldCode, int newCode, String label)
	{
		if (mKeyboard == null || mKeyboard.key_rows == null)
			return;
		for (KeyboardLayout.Rows row : mKeyboard.key_rows)
		{
			for (KeyboardLayout.Keys key : row.cols)
			{
				if (key.bIsKey && key.internalCode == oldCode)
				{
					key.internalCode = newCode;
					key.displayText = label;
					key.dispImageResId = 0;
					key.whiteImageResId = 0;
					invalidate();
					return;
				}
			}
		}
	}

	/**
	 * Dismisses the preview and the choice popup and stops the long-press, repeat and multitap
	 * timers.
	 */
	public void closing()
	{
		mHandler.removeCallbacks(mLongPress);
		mHandler.removeCallbacks(mRepeat);
		dismissPreview();
		if (mChoice != null)
		{
			mChoice.dismiss();
			mChoice = null;
		}
		mDownKey = null;
		mPointerId = -1;
		mInStrip = false;
		mLastTapKey = null;
		invalidate();
	}

	/**
	 * The fixed candidate strip, drawn in the reserved height at the top while it is shown.
	 */
	public void setCandidateView(M8CandidateView candidateView)
	{
		mCandidateView = candidateView;
		requestLayout();
	}

	/**
	 * Reserves height pixels at the top, for the fixed strip or for the popup strip laid over it.
	 */
	public void setCandidate(int height)
	{
		mCandidateHeight = height;
		placeKeys();
		requestLayout();
		invalidate();
	}

	public void showFixedCandidate(boolean show)
	{
		mShowFixedCandidate = show;
		invalidate();
	}

	/**
	 * none is true for layers that have no fixed strip: they reserve no height for it.
	 */
	public void noFixedCandidate(boolean none)
	{
		mNoFixedCandidate = none;
		placeKeys();
		requestLayout();
		invalidate();
	}

	private int reservedHeight()
	{
		return mNoFixedCandidate ? 0 : mCandidateHeight;
	}

	private boolean stripShown()
	{
		return mCandidateView != null && mShowFixedCandidate && reservedHeight() > 0;
	}

	/**
	 * Sets each key's x/y to the top-left of its face: rows start below the reserved height and
	 * the top padding, keys follow each other from the left padding with their margins, and a row
	 * is as tall as KeyboardLayout.getHeight counts it.
	 */
	private void placeKeys()
	{
		if (mKeyboard == null || mKeyboard.key_rows == null)
			return;
		float top = reservedHeight() + mKeyboard.paddingTop;
		for (KeyboardLayout.Rows row : mKeyboard.key_rows)
		{
			float left = mKeyboard.paddingLeft;
			float rowHeight = 0;
			for (KeyboardLayout.Keys key : row.cols)
			{
				key.x = left + key.marginLeft;
				key.y = top + key.marginTop;
				left = key.x + key.width + key.marginRight;
				if (!key.bHeightIgnore)
					rowHeight = Math.max(rowHeight, key.marginTop + key.height + key.marginBottom);
			}
			top += rowHeight;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		float height = reservedHeight();
		if (mKeyboard != null)
			height += mKeyboard.getHeight();
		setMeasuredDimension(getResources().getDisplayMetrics().widthPixels, Math.round(height));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		placeKeys();
		// The strip has no parent: it is given the reserved height at the top here.
		if (mCandidateView != null)
		{
			mCandidateView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(reservedHeight(), MeasureSpec.EXACTLY));
			mCandidateView.layout(0, 0, getWidth(), reservedHeight());
		}
	}

	/**
	 * The key whose face and margins hold (x, y); display-only cells are no keys.
	 */
	private KeyboardLayout.Keys keyAt(float x, float y)
	{
		if (mKeyboard == null || mKeyboard.key_rows == null)
			return null;
		for (KeyboardLayout.Rows row : mKeyboard.key_rows)
		{
			for (KeyboardLayout.Keys key : row.cols)
			{
				if (key.bIsKey && x >= key.x - key.marginLeft && x < key.x + key.width + key.marginRight
						&& y >= key.y - key.marginTop && y < key.y + key.height + key.marginBottom)
					return key;
			}
		}
		return null;
	}

	private SharedPreferences prefs()
	{
		return getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * The theme in force, chosen as M8CandidateView.onDraw chooses it; values outside 1 to 7 give
	 * the dark theme 0.
	 */
	private int currentTheme()
	{
		SharedPreferences pref = prefs();
		int theme = pref.getInt("colorDayTheme", 0);
		if (pref.getBoolean("daynight_switch", false))
		{
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			boolean isDay = (hour >= 6 && hour <= 18);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
				isDay = nightModeFlags != Configuration.UI_MODE_NIGHT_YES;
			}
			if (!isDay)
				theme = pref.getInt("colorNightTheme", 0);
		}
		return (theme >= 1 && theme <= 7) ? theme : 0;
	}

	/**
	 * The text a key shows: its display text, else its multitap or choice characters, else the
	 * text it sends.
	 */
	private String label(KeyboardLayout.Keys key)
	{
		if (key.displayText.length() > 0)
			return key.displayText;
		if (key.multitap_displayText != null)
			return TextUtils.join("", key.multitap_displayText);
		return key.sendText != null ? key.sendText : "";
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int theme = currentTheme();
		int[] colors = THEMES[theme];
		canvas.drawColor(colors[0]);
		if (stripShown())
		{
			canvas.save();
			canvas.clipRect(0, 0, getWidth(), reservedHeight());
			canvas.translate(-mCandidateView.getScrollX(), 0);
			// The strip sets its theme's background in its own onDraw, after View.draw has painted
			// the old one, so the first pass only brings the background up to date.
			mCandidateView.draw(canvas);
			mCandidateView.draw(canvas);
			canvas.restore();
		}
		if (mKeyboard == null || mKeyboard.key_rows == null)
			return;
		for (KeyboardLayout.Rows row : mKeyboard.key_rows)
		{
			for (KeyboardLayout.Keys key : row.cols)
				drawKey(canvas, key, colors, theme >= 1 && theme <= 4);
		}
	}

	private void drawKey(Canvas canvas, KeyboardLayout.Keys key, int[] colors, boolean light)
	{
		RectF face = new RectF(key.x, key.y, key.x + key.width, key.y + key.height);
		int textColor = colors[3];
		if (key.bIsKey)
		{
			boolean function = key.keyType == 1 || key.keyType == 2 || key.keyType == 4;
			int faceColor = function ? colors[2] : colors[1];
			if (key == mDownKey)
				faceColor = function ? colors[1] : colors[2];
			if (key.keyType == 2 && mShifted)
			{
				faceColor = COLOR_ACTIVE;
				textColor = 0xFFFFFFFF;
			}
			if (key.keyType == 4)
				textColor = (textColor & 0x00FFFFFF) | 0x80000000;
			mPaint.setColor(faceColor);
			float radius = 4 * mDensity;
			canvas.drawRoundRect(face, radius, radius, mPaint);
		}
		int altColor = (textColor & 0x00FFFFFF) | 0xA0000000;
		float pad = Math.min(5 * mDensity, key.width / 8);
		float smallSize = Math.min(key.height * 0.2f, 12 * mDensity);
		float bottom = face.bottom;
		if (key.small_text.length() > 0)
		{
			mPaint.setColor(altColor);
			mPaint.setTextSize(fitSize(key.small_text, smallSize, key.width - 2 * pad));
			mPaint.setTextAlign(key.small_text_align == 1 ? Paint.Align.CENTER : Paint.Align.RIGHT);
			canvas.drawText(key.small_text, key.small_text_align == 1 ? face.centerX() : face.right - pad,
					face.bottom - mPaint.descent() - pad / 2, mPaint);
			bottom -= smallSize + pad / 2;
		}
		float top = face.top;
		if (key.altText.length() > 0)
		{
			mPaint.setColor(altColor);
			mPaint.setTextSize(fitSize(key.altText, smallSize, key.width / 2));
			mPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(key.altText, face.right - pad, face.top + pad / 2 - mPaint.ascent(), mPaint);
			top += smallSize;
		}
		else if (key.altImageResId != 0)
		{
			int size = Math.round(smallSize);
			drawIcon(canvas, light ? key.altImageResId : key.whiteAltImageResId,
					Math.round(face.right - pad - size), Math.round(face.top + pad / 2), size);
			top += smallSize;
		}
		// The dark normal icons go on the light themes' faces, the white variants on the dark ones.
		int image = light ? key.dispImageResId : key.whiteImageResId;
		if (image == 0)
			image = key.dispImageResId;
		if (image != 0)
		{
			int size = Math.round(Math.min((bottom - top) * 0.6f, key.width * 0.6f));
			drawIcon(canvas, image, Math.round(face.centerX() - size / 2f),
					Math.round((top + bottom - size) / 2), size);
		}
		String text = label(key);
		if (text.length() == 0)
			return;
		String[] lines = text.split("\n");
		float size = key.fontSize > 0
				? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, key.fontSize, getResources().getDisplayMetrics())
				: Math.min((bottom - top) * 0.5f / lines.length, 28 * mDensity);
		for (String line : lines)
			size = fitSize(line, size, key.width - 2 * pad);
		mPaint.setTextSize(size);
		mPaint.setColor(textColor);
		mPaint.setTextAlign(Paint.Align.LEFT);
		float x = face.left + pad;
		if (key.textAlign == 1)
		{
			mPaint.setTextAlign(Paint.Align.CENTER);
			x = face.centerX();
		}
		else if (key.textAlign == 2)
		{
			mPaint.setTextAlign(Paint.Align.RIGHT);
			x = face.right - pad;
		}
		float lineHeight = mPaint.descent() - mPaint.ascent();
		float y = (top + bottom - lineHeight * lines.length) / 2 - mPaint.ascent();
		for (String line : lines)
		{
			canvas.drawText(line, x, y, mPaint);
			y += lineHeight;
		}
	}

	/**
	 * size, made smaller where text would be wider than width.
	 */
	private float fitSize(String text, float size, float width)
	{
		mPaint.setTextSize(size);
		float w = mPaint.measureText(text);
		return (w > width && width > 0) ? size * width / w : size;
	}

	private void drawIcon(Canvas canvas, int resId, int left, int top, int size)
	{
		if (resId == 0)
			return;
		Drawable d = getContext().getDrawable(resId);
		d.setBounds(left, top, left + size, top + size);
		d.draw(canvas);
	}

	/**
	 * Follows one finger at a time: a finger that comes down while another is on a key ends that
	 * press as a tap, and the new finger is followed from then on.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent me)
	{
		int action = me.getActionMasked();
		int index = me.getActionIndex();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
		{
			if (action == MotionEvent.ACTION_POINTER_DOWN && mInStrip)
				return true;
			if (action == MotionEvent.ACTION_POINTER_DOWN && mPointerId != -1)
				release(mDownX, mDownY, me.getEventTime());
			else if (mChoice != null)
			{
				mChoice.dismiss();
				mChoice = null;
			}
			press(me, index);
			return true;
		}
		int i = me.findPointerIndex(mPointerId);
		if (i < 0)
			return true;
		float x = me.getX(i);
		float y = me.getY(i);
		boolean up = action == MotionEvent.ACTION_UP || (action == MotionEvent.ACTION_POINTER_UP && index == i);
		boolean moved = Math.hypot(x - mDownX, y - mDownY) > mTouchSlop;
		if (action == MotionEvent.ACTION_CANCEL)
		{
			mPointerId = -1;
			mInStrip = false;
			mHandler.removeCallbacks(mLongPress);
			mHandler.removeCallbacks(mRepeat);
			dismissPreview();
			mDownKey = null;
			invalidate();
		}
		else if (mInStrip)
		{
			if (up && !moved)
				mCandidateView.takeSuggestionAt(x);
			else if (action == MotionEvent.ACTION_MOVE || up)
				mCandidateView.onTouchEvent(me);
			if (up)
			{
				mPointerId = -1;
				mInStrip = false;
			}
			invalidate();
		}
		else if (up)
		{
			mPointerId = -1;
			release(x, y, me.getEventTime());
		}
		else if (action == MotionEvent.ACTION_MOVE && moved)
		{
			mHandler.removeCallbacks(mLongPress);
		}
		return true;
	}

	/**
	 * Starts a press by the finger at index: in the shown fixed strip the strip takes it, so that
	 * it can scroll; on a key it gives feedback and a preview, sends a repeatable key at once and
	 * times the long press.
	 */
	private void press(MotionEvent me, int index)
	{
		mPointerId = me.getPointerId(index);
		mDownX = me.getX(index);
		mDownY = me.getY(index);
		mKeySent = false;
		mInStrip = mDownY < reservedHeight() && stripShown();
		if (mInStrip)
		{
			mCandidateView.onTouchEvent(me);
			invalidate();
			return;
		}
		mDownKey = keyAt(mDownX, mDownY);
		if (mDownKey == null)
			return;
		feedback();
		showPreview(mDownKey, me.getEventTime());
		if (mDownKey.bRepeatable)
		{
			mKeySent = true;
			sendKey(mDownKey);
			mHandler.postDelayed(mRepeat, REPEAT_START_DELAY);
		}
		else if (mDownKey.bLongPress && (mDownKey.longPressText != null || mDownKey.longPressCode != 0))
		{
			mHandler.postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
		}
		invalidate();
	}

	/**
	 * Ends a press on the keys: a downward swipe closes the keyboard, a sideways swipe on a
	 * swap_toggle_chinese key toggles Chinese/English, and a tap sends the key unless a long press
	 * or a repeat already did.
	 */
	private void release(float x, float y, long time)
	{
		KeyboardLayout.Keys key = mDownKey;
		KeyboardLayout.Keys lastTap = mLastTapKey;
		mDownKey = null;
		mLastTapKey = null;
		mHandler.removeCallbacks(mLongPress);
		mHandler.removeCallbacks(mRepeat);
		dismissPreview();
		invalidate();
		float dx = x - mDownX;
		float dy = y - mDownY;
		if (dy > mSwipeDistance && dy > Math.abs(dx))
		{
			mListener.swipeDown();
			return;
		}
		if (key == null || mKeySent)
			return;
		if (key.bSwipeToToggle && Math.abs(dx) > mSwipeDistance && Math.abs(dx) > Math.abs(dy))
		{
			mListener.onKey(KeyboardLayout.KEY_CHINESE_TOGGLE);
		}
		else if (key.multitap_as_choice)
		{
			showChoice(key);
		}
		else if (key.bMultitap)
		{
			if (key == lastTap && time - mLastTapTime < MULTITAP_INTERVAL)
			{
				mListener.sendDeleteKey();
				mMultitapIndex = (mMultitapIndex + 1) % key.multitap_codes.length;
			}
			else
			{
				mMultitapIndex = 0;
			}
			mListener.onKey(key.multitap_codes[mMultitapIndex]);
			mLastTapKey = key;
			mLastTapTime = time;
		}
		else
		{
			sendKey(key);
		}
	}

	private void sendKey(KeyboardLayout.Keys key)
	{
		if (key.bUseText)
			mListener.onText(key.sendText);
		else
			mListener.onKey(key.internalCode);
	}

	private void feedback()
	{
		SharedPreferences pref = prefs();
		if (pref.getBoolean("Vibrate", true))
		{
			Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(pref.getBoolean("strongEffect", false) ? 30 : 15);
		}
		if (pref.getBoolean("SoundOn", true))
		{
			AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
			am.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, -1);
		}
	}

	private TextView popupText(String text, int[] colors, float size)
	{
		TextView tv = new TextView(getContext());
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(colors[3]);
		tv.setBackgroundColor(colors[1]);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		tv.setText(text);
		return tv;
	}

	/**
	 * Shows above the key its preview text or image, else the character a multitap tap would
	 * type, else its label; keys with nothing to show get no preview.
	 */
	private void showPreview(KeyboardLayout.Keys key, long time)
	{
		if (getWindowToken() == null)
			return;
		String text = label(key);
		int image = 0;
		if (key.bHavePreviewDisplay)
		{
			text = key.previewText;
			image = key.previewImage;
		}
		else if (key.bMultitap)
		{
			int index = (key == mLastTapKey && time - mLastTapTime < MULTITAP_INTERVAL)
					? (mMultitapIndex + 1) % key.multitap_codes.length : 0;
			text = key.multitap_displayText[index];
		}
		if (text.length() == 0 && image == 0)
			return;
		if (mPreview == null)
		{
			mPreviewText = popupText("", THEMES[0], 0);
			mPreview = new PopupWindow(mPreviewText);
			mPreview.setClippingEnabled(false);
			mPreview.setTouchable(false);
		}
		int[] colors = THEMES[currentTheme()];
		mPreviewText.setTextColor(colors[3]);
		mPreviewText.setBackgroundColor(colors[1]);
		mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(key.height * 0.5f, 40 * mDensity));
		mPreviewText.setText(text);
		mPreviewText.setCompoundDrawablesWithIntrinsicBounds(0, image, 0, 0);
		mPreviewText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		int w = Math.max(mPreviewText.getMeasuredWidth() + Math.round(8 * mDensity), Math.round(key.width));
		int h = Math.max(mPreviewText.getMeasuredHeight(), Math.round(key.height));
		int[] loc = new int[2];
		getLocationInWindow(loc);
		int px = loc[0] + Math.round(key.x + key.width / 2 - w / 2f);
		int py = loc[1] + Math.round(key.y - h - 4 * mDensity);
		if (mPreview.isShowing())
			mPreview.update(px, py, w, h);
		else
		{
			mPreview.setWidth(w);
			mPreview.setHeight(h);
			mPreview.showAtLocation(this, Gravity.NO_GRAVITY, px, py);
		}
	}

	private void dismissPreview()
	{
		if (mPreview != null)
			mPreview.dismiss();
	}

	/**
	 * Offers a popup_choice key's characters in a row over the key; a tapped one is sent.
	 */
	private void showChoice(KeyboardLayout.Keys key)
	{
		if (getWindowToken() == null)
			return;
		int[] colors = THEMES[currentTheme()];
		LinearLayout choices = new LinearLayout(getContext());
		choices.setBackgroundColor(colors[0]);
		int n = key.multitap_codes.length;
		int w = Math.round(Math.min(key.width + key.marginLeft + key.marginRight, getWidth() / (float) n));
		int h = Math.round(key.height);
		for (int i = 0; i < n; i++)
		{
			final int code = key.multitap_codes[i];
			TextView tv = popupText(key.multitap_displayText[i], colors, h * 0.45f);
			tv.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					closing();
					mListener.onKey(code);
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w - 2, h);
			lp.setMargins(1, 0, 1, 0);
			choices.addView(tv, lp);
		}
		mChoice = new PopupWindow(choices, w * n, h);
		int[] loc = new int[2];
		getLocationInWindow(loc);
		int px = Math.round(Math.max(0, Math.min(key.x + key.width / 2 - w * n / 2f, getWidth() - w * n)));
		int py = Math.round(Math.max(0, key.y - h));
		mChoice.showAtLocation(this, Gravity.NO_GRAVITY, loc[0] + px, loc[1] + py);
	}
}
