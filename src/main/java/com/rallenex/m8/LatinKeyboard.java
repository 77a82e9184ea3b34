/*
 * Builds an Android Keyboard from XML and keeps handles on its enter, IME and number keys. During
 * parsing, createKeyFromXml creates a LatinKey for each key and records it by its first code. A
 * few keys also get labels built from supplementary code points. The setters and setImeOptions
 * relabel the recorded keys later, and each returns without change when its key was never
 * recorded.
 */
package com.rallenex.m8;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.EditorInfo;

/**
 * Keyboard that keeps track of the enter, IME and number keys so their
 * labels can be changed, and builds labels for keys with supplementary
 * code points.
 */
public class LatinKeyboard extends Keyboard
{

	/**
	 * These key fields have no initializers because they are filled while the super constructor
	 * parses XML; an initializer would run afterwards and overwrite them.
	 */
	private Key mEnterKey;
	private Key mIMEKeys[];
	private Key mNumKey[];

	private Context thisContext = null;

	public LatinKeyboard(Context context, int xmlLayoutResId)
	{
		super(context, xmlLayoutResId);
	}

	public LatinKeyboard(Context context, int layoutTemplateResId,
			CharSequence characters, int columns, int horizontalPadding)
	{
		super(context, layoutTemplateResId, characters, columns,
				horizontalPadding);
	}

	@Override
	protected Key createKeyFromXml(Resources res, Row parent,
			int x, int y, XmlResourceParser parser)
	{
		// Arrays are allocated here, not in a field initializer, since this runs inside the super
		// constructor.
		if (mNumKey == null)
		{
			mNumKey = new Key[9];
		}
		if (mIMEKeys == null)
		{
			// Index 0 holds the code -30 key (setImeLabel); index 1 holds the code -31 key
			// (setChineseMethod).
			mIMEKeys = new Key[2];
		}

		Key key = new LatinKey(res, parent, x, y, parser);
		
		if(key.codes == null)
			return key;
		
		if (key.codes[0] == 10)
		{
			mEnterKey = key;
		}

		else if (key.codes[0] == -30)
		{
			mIMEKeys[0] = key;
		}

		else if (key.codes[0] == -31)
		{
			mIMEKeys[1] = key;
			// Gives the method key its label for method 0 as soon as it is found.
			setChineseMethod(0);
		}

		else if (key.codes[0] >= 1 && key.codes[0] <= 9)
		{
			// For codes 1 to 9 the mask leaves the value unchanged, so code 3 maps to index 2.
			int order = (key.codes[0] & 0x00ff) - 1;
			mNumKey[order] = key;

		} 
		else if(key.codes[0] > 65535)
		{
			String lbl = "";	
			String popup ="";
			for(int index=0;index < key.codes.length;index++)
			{
				// A carriage return is added when the label reaches exactly 4 or 9 UTF-16 units;
				// two supplementary characters give length 4, so the break comes after every two.
				if(lbl.length() == 4)
					lbl +="\r";
				else if(lbl.length() == 9)
					lbl +="\r";
				
				popup += new String(Character.toChars(key.codes[index]));
				
				if(key.codes[index] > 65535)
				{
					// Encode the code point as a UTF-16 surrogate pair
					int ucs4=key.codes[index];
					// Example: 0x20000 becomes 0x10000, giving high 0xD840 and low 0xDC00.
					ucs4 -= 0x10000;

					char high = (char)(0xD800 | (ucs4 >> 10));
					char low =  (char)(0xDC00 | (ucs4 & 0x3FF));
					
					String str = new String(new char[]{high,low});
					lbl += str;
				}else
					lbl += String.valueOf( (char) key.codes[index]);
				
			}
			
			key.label = lbl;
			key.popupCharacters = popup;
		}
		return key;
	}

	/**
	 * IMEキーのラベルを設定します。
	 * 
	 * @param labelString
	 *            IMEキーのラベル
	 */
	public void setImeLabel(String labelString)
	{
		Key key = mIMEKeys[0];
		if (key == null)
		{
			return;
		}
		key.label = labelString;
	}

	/**
	 * 中国語入力方式表示を設定します。
	 * 
	 * @param method
	 *            表示する入力方式を表す整数
	 */
	public void setChineseMethod(int method)
	{
		Key key = mIMEKeys[1];
		if (key == null)
		{
			return;
		}
		String label = "";
		switch (method)
		{
			case 0:
				label = "廣東";
				break;
			case 1:
				label = "速成";
				break;
			case 2:
				label = "北京";
				break;
			case 3:
				label = "倉頡";
				break;
			case 4:
				label = "筆畫";
				break;
			default:
				label = "";
				break;
		}
		key.label = label;
	}

	/**
	 * 数字キーのラベルを設定します。
	 * 
	 * @param number
	 *            設定したい数字
	 * @param str
	 *            数字キーのラベル
	 */
	public void setNumKeyLabel(int number, String str)
	{
		// number must be 1 to 9, or the array index goes out of bounds.
		Key key = mNumKey[number - 1];
		if (key == null)
		{
			return;
		}
		key.label = str;
	}

	void setImeOptions(Resources res, int options)
	{
		if (mEnterKey == null)
		{
			return;
		}

		// If IME_FLAG_NO_ENTER_ACTION is set, the masked value matches no action case and falls to
		// the return icon.
		switch (options &
				(EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION))
		{
			case EditorInfo.IME_ACTION_GO:
				mEnterKey.iconPreview = null;
				mEnterKey.icon = null;
				mEnterKey.label = res.getText(R.string.label_go_key);
				break;
			case EditorInfo.IME_ACTION_NEXT:
				mEnterKey.iconPreview = null;
				mEnterKey.icon = null;
				mEnterKey.label = res.getText(R.string.label_next_key);
				break;
			// Unlike the text cases, this case leaves iconPreview unchanged.
			case EditorInfo.IME_ACTION_SEARCH:
				mEnterKey.icon = res.getDrawable(R.drawable.sym_keyboard_search);
				mEnterKey.label = null;
				break;
			case EditorInfo.IME_ACTION_SEND:
				mEnterKey.iconPreview = null;
				mEnterKey.icon = null;
				mEnterKey.label = res.getText(R.string.label_send_key);
				break;
			default:
				mEnterKey.icon = res.getDrawable(R.drawable.sym_keyboard_return);
				mEnterKey.label = null;
				break;
		}
	}

	static class LatinKey extends Keyboard.Key
	{

		public LatinKey(Resources res, Keyboard.Row parent, int x, int y,
				XmlResourceParser parser)
		{
			super(res, parent, x, y, parser);
		}

		/**
		 * Shifts the hit area of the cancel key.
		 */
		@Override
		public boolean isInside(int x, int y)
		{
			// The cancel key tests y minus 10, so a key drawn at 100..150 accepts touches at
			// 110..160.
			return super.isInside(x, codes[0] == KEYCODE_CANCEL ? y - 10 : y);
		}
	}
}
