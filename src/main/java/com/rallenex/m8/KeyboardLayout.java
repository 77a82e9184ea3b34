/*
 * Describes a keyboard as rows of key records plus padding, and measures its total height.
 * getHeight walks key_rows in order. For each row it takes the tallest key, counting that key's
 * top and bottom margins. It adds these row heights together, then adds the layout's top and
 * bottom padding. The KEY_ constants are all negative and pairwise distinct, so none of them can
 * equal a non-negative character code.
 */
package com.rallenex.m8;

import java.util.ArrayList;
import java.util.List;

public class KeyboardLayout
{
	/**
	 * Editing and navigation key codes in the range -1024 to -1030.
	 */
	public static final int KEY_DPAD_LEFT	= -1024; // 0xFFFFFC00
	public static final int KEY_DPAD_RIGHT	= -1025; // 0xFFFFFBFF
	public static final int KEY_DPAD_UP	= -1026; // 0xFFFFFBFE
	public static final int KEY_DPAD_DOWN	= -1027; // 0xFFFFFBFD
	public static final int KEY_SHIFT_KEY	= -1028; // 0xFFFFFBFC
	public static final int KEY_DELETE_KEY	= -1029; // 0xFFFFFBFB
	public static final int KEY_CANCEL	= -1030; // 0xFFFFFBFA
	
	/**
	 * Panel and mode-switch key codes between -16379 and -16400; their values are not assigned in
	 * declaration order.
	 */
	public static final int KEY_OPTIONS	= -16384; // 0xFFFFC000
	public static final int KEY_IME_SWITCH	= -16385; // 0xFFFFBFFF
	public static final int KEY_CAP_LOCK	= -16386; // 0xFFFFBFFE
	public static final int KEY_CHINESE_WILDCARD	= -16382; // 0xFFFFC002
	public static final int KEY_PAGING	= -16383; // 0xFFFFC001
	public static final int KEY_PREVIOUS_KEYBOARD	= -16379; // 0xFFFFC005
	public static final int KEY_KEYBOARD_SETTING	= -16380; // 0xFFFFC004
	public static final int KEY_M8_M15_SWITCH	= -16381; // 0xFFFFC003
	public static final int KEY_NUM_PANEL	= -16387; // 0xFFFFBFFD
	public static final int KEY_EMOJI_PANEL		= -16389 ; // 0xFFFFBFFB
	public static final int KEY_ENG_PANEL		= -16390 ; // 0xFFFFBFFA
	public static final int KEY_CHINESE_PANEL	= -16391 ; // 0xFFFFBFF9
	public static final int KEY_CHINESE_TOGGLE	= -16400 ; // 0xFFFFBFF0
	public static final int KEY_MICRO_SWITCH	= -16392 ; // 0xFFFFBFF8
	public static final int KEY_KEYS_PANEL	= -16393 ; // 0xFFFFBFF7
	public static final int KEY_SYM_PANEL	= -16388 ; // 0xFFFFBFFC
	
	
	/**
	 * Row list read by getHeight; null or empty yields a height of 0.
	 */
	List<Rows> key_rows;
	
	float paddingTop = 0;
	float paddingBottom = 0;
	float paddingLeft = 0;
	float paddingRight = 0;
	
	float previewKeyFontSize =0; 
	boolean bHaveShiftState = false;
	
	public static class Keys
	{
		public String displayText = ""; 
		public String altText	= "";
		public String sendText;
		public String longPressText;
		public String small_text ="";
		public int small_text_align =0;
		
		public int dispImageResId =0; 
		public int altImageResId =0; 
		public int whiteImageResId =0; 
		public int whiteAltImageResId =0; 
		
		public boolean bIsKey=true; 
		public boolean bMultitap = false;
		public boolean bRepeatable = false;
		
		public boolean bLongPress = false;
		
		public boolean bStickyOn = false;
		public boolean bSwipeToToggle = false;
		public float fontSize =0; 
		
		public String[] multitap_displayText;
		public int[] multitap_codes;
		public boolean multitap_as_choice =false;
		
		public int internalCode =0;
		public int longPressCode =0;
		
		public boolean bUseText = false;
		
		public boolean bHavePreviewDisplay = false;
		public String previewText="";
		public int previewImage =0;
		
		public int keyType =0;
		public float width = 0;
		public float height = 0;
		
		public float marginTop = 0;
		public float marginBottom = 0;
		public float marginLeft = 0;
		public float marginRight = 0;
		
		public int textAlign = 1;
		
		public float x = 0;
		public float y = 0;
		/**
		 * When true, this key is excluded from its row's height maximum in getHeight.
		 */
		public boolean bHeightIgnore = false; 
	}
	
	public static class Rows
	{
		List<Keys> cols = new ArrayList<>();
	}

	/**
	 * Example: one row has keys of height 40 with margins 2 and 3 (45) and 50 with no margins
	 * (50), and a second row's tallest key is 45; with paddingTop 5 and paddingBottom 5 the result
	 * is 50+45+10 = 105. A row that is empty, or whose keys are all ignored, adds 0.
	 */
	public float getHeight()
	{
		if(key_rows == null)
			return 0;
		
		if(key_rows.size() == 0)
			return 0;
		
		float totalHeight =0; 
		
		for(int indexRows=0;indexRows < key_rows.size();indexRows++)
		{
			Rows rows = key_rows.get(indexRows);
			float maxHeight = 0;
			
			if(rows.cols != null && rows.cols.size() > 0)
			{
				for(int indexCols = 0; indexCols <rows.cols.size();indexCols++)
				{
					Keys dispKey = rows.cols.get(indexCols);
					
					if(dispKey.bHeightIgnore == true)
						continue;
					
					float h = dispKey.height + dispKey.marginTop + dispKey.marginBottom;
					
					if(h > maxHeight)
						maxHeight = h;
				}
			}
			
			totalHeight += maxHeight;
		}
		
		return totalHeight + paddingTop + paddingBottom;
	}
	
	
	
}
