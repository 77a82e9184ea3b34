package com.rallenex.m8;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.inputmethodservice.InputMethodService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class M8 extends InputMethodService
        implements M8KeyboardView.OnKeyboardActionListener {
   /**
    * Mode 0 is shown as "English" on the space key built by the layout loader.
    */
   private int iCurrentKBMode;
    /**
     * Set to true when a loaded key carries an input_toggle with "toggle_keycode". That key's JSON
     * is kept in toggleKey.
     */
    private boolean bInputToggle;
    private JSONObject toggleKey;
    private SharedPreferences pref;
    /**
     * Returns the normal drawable in x and the white variant in y. Unknown names return (0,0).
     */
    private Point getImageResId(final String imageName)
    {
        Point imageIds=new Point(0,0);
        switch (imageName.toLowerCase())
        {
            case "space":
                imageIds.x=R.drawable.kp_keyboard_space;
                imageIds.y=R.drawable.sym_keyboard_space;
                break;
            case "delete":
                imageIds.x=R.drawable.kp_keyboard_delete;
                imageIds.y=R.drawable.sym_keyboard_delete;
                break;
            case "search":
                imageIds.x=R.drawable.kp_keyboard_search;
                imageIds.y=R.drawable.sym_keyboard_search;
                break;
            case "return":
                imageIds.x=R.drawable.kp_keyboard_return;
                imageIds.y=R.drawable.sym_keyboard_return;
                break;
            case "shift":
                imageIds.x=R.drawable.kp_keyboard_shift;
                imageIds.y=R.drawable.sym_keyboard_shift;
                break;
            case "kb_switch":
                imageIds.x=R.drawable.kp_keyboard_switch;
                imageIds.y=R.drawable.sym_keyboard_switch;
                break;
            case "options":
                imageIds.x=R.drawable.kp_keyboard_setting;
                imageIds.y=R.drawable.sym_keyboard_setting;
                break;
            case "m8":
                imageIds.x=R.drawable.m8_icon;
                imageIds.y=R.drawable.m8_icon;
                break;
            case "m15":
                imageIds.x=R.drawable.m15_icon;
                imageIds.y=R.drawable.m15_icon;
                break;
            default:
                break;
        }
        return imageIds;
    }
    /**
     * Builds keyboard rows from a JSON layout resource. Width comes from usableWidth, gaps and
     * margins come from the spacing values and density, and height is scaled by the ime_key_height
     * preference. Returns null on any failure.
     */
    private List<KeyboardLayout.Rows>loadKeyboardRowsFromJson(final int resId,
                                                              final String kbMode,
                                                              boolean bKeepCenterCols,
                                                              boolean bEnglishLayout,
                                                              float vspacing,
                                                              float hspacing,
                                                              float usableWidth,
                                                              float keyHeight,
                                                              HashMap<Integer,String> keyLabels,
                                                              List<JSONObject>specialKeys)
    {
        List<KeyboardLayout.Rows>keyRows=null;
        float fRatio=getResources().getDisplayMetrics().density;
        int iScale=pref.getInt("ime_key_height",2);
        // Each step of ime_key_height away from the default 2 changes key height by 12.5%. For
        // example, 4 gives (2*12.5+100)/100 = 1.25 and 0 gives 0.75.
        float scaleKeyHeight=((iScale-2)*12.5f+100.0f)/100.0f;
        HashMap<Integer,Integer>codeMapToSpecialIndex=new HashMap<>();
        try {
            // Maps each special key's "code" to its position in specialKeys. Entries without
            // "code" are skipped, and for a duplicate code the later entry wins.
            for (int i=0;i<specialKeys.size();++i)
            {
                JSONObject keyText=specialKeys.get(i);
                if (keyText.has("code"))
                {
                    codeMapToSpecialIndex.put(keyText.getInt("code"),i);
                }
            }
            JSONArray customRows = loadJSONArrayFromRes(resId, kbMode);
            // A missing array from the resource gives null rather than an empty list, so callers
            // must handle null.
            if (customRows == null) return keyRows;
            keyRows = new ArrayList<>();
            for (int i = 0; i < customRows.length(); ++i) {
                JSONArray customCols = customRows.getJSONArray(i);
                // When new_m15 is set, rows 2 and 3 are edited in place before layout, and these
                // edits assume a fixed column order. A row 2 edit that throws aborts the whole
                // layout through the outer catch, except the toggle-key part, which has its own
                // catch.
                if ((i==2) && pref.getBoolean("new_m15",false)) {//this is currently hardcoded
                    if (bEnglishLayout) {
                        JSONObject jsonObject=customCols.getJSONObject(1);
                        if (jsonObject.has("codes"))
                        {
                            if (jsonObject.getInt("codes") == 75) {
                                jsonObject.put("alternate_text", "=");
                                jsonObject.put("longpress_code", "=");
                                customCols.put(1,jsonObject);
                            }
                        }
                        // Removing the second-to-last column shifts every later index down by one,
                        // so the length-based indices below refer to the shortened row. With 10
                        // columns, index 8 is dropped, then index 7 gets the apostrophe, index 6
                        // the double quote, and the last key (index 8) gets width 19.
                        customCols.remove(customCols.length() - 2);
                        jsonObject = customCols.getJSONObject(customCols.length() - 2);
                        jsonObject.put("alternate_text", "'");
                        jsonObject.put("longpress_code", "'");
                        customCols.put(customCols.length() - 2,jsonObject);
                        jsonObject = customCols.getJSONObject(customCols.length() - 3);
                        jsonObject.put("alternate_text", "\"");
                        jsonObject.put("longpress_code", "\"");
                        customCols.put(customCols.length() - 3,jsonObject);
                        jsonObject = customCols.getJSONObject(customCols.length() - 1);
                        jsonObject.put("width", 19);
                        customCols.put(customCols.length()-1,jsonObject);
                        if (!pref.getBoolean("keep_toggle_key",false)) {
                            // Errors here are swallowed, so a row without column 4 or without
                            // "codes" keeps the edits already applied above.
                            try {
                                jsonObject = customCols.getJSONObject(0);
                                if (jsonObject.getInt("codes") == -16382) {
                                    jsonObject.remove("alternate_text");
                                    jsonObject.put("alternate_drawable", "options");
                                    jsonObject.put("longpress_code", -16384);
                                    customCols.put(0, jsonObject);
                                } else {
                                    jsonObject = customCols.getJSONObject(4);
                                    jsonObject.remove("alternate_text");
                                    jsonObject.put("alternate_drawable", "options");
                                    jsonObject.put("longpress_code", -16384);
                                    customCols.put(4, jsonObject);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                else if ((i==3) && pref.getBoolean("new_m15",false) && bEnglishLayout) { //this is also hardcoded
                    JSONObject jsonObject = customCols.getJSONObject(0);
                    JSONObject jsonCustom=customCols.getJSONObject(2);
                    jsonObject.put("alternate_drawable",jsonObject.get("display_drawable"));
                    jsonObject.put("longpress_code",jsonObject.get("codes"));
                    jsonObject.remove("display_drawable");
                    String displayText=jsonCustom.getString("display_text");
                    // Only the first line of the copied text is kept, and it is rewrapped after
                    // three characters. For example, "ABCDE\nxy" becomes "ABC\nDE". Text without a
                    // newline is used unchanged.
                    int iReturn=displayText.indexOf('\n');
                    if (iReturn!=-1)
                    {
                       displayText=displayText.substring(0,iReturn);
                       if (displayText.length()>3)
                       {
                           String tmpText=displayText.substring(3);
                           displayText=displayText.substring(0,3);
                           displayText+='\n';
                           displayText+=tmpText;
                       }
                    }
                    jsonObject.put("display_text",displayText);
                    jsonObject.put("codes",jsonCustom.get("codes"));
                    customCols.put(0,jsonObject);
                    jsonObject=customCols.getJSONObject(3);
                    jsonObject.put("display_text",",");
                    jsonObject.put("alternate_text","!");
                    jsonObject.put("longpress_code","!");
                    jsonObject.put("codes",44);
                    customCols.put(3,jsonObject);
                    jsonObject=customCols.getJSONObject(customCols.length()-3);
                    jsonObject.put("display_text",".");
                    jsonObject.put("alternate_text","?");
                    jsonObject.put("longpress_code","?");
                    jsonObject.put("codes",46);
                    customCols.put(customCols.length()-3,jsonObject);
                    jsonObject=customCols.getJSONObject(4);
                    // With keep_toggle_key the space key stays at width 39 and the second-to-last
                    // column is kept at width 9. Otherwise space becomes a swipe-to-toggle key at
                    // width 48 and that column is removed.
                    if (pref.getBoolean("keep_toggle_key",false)) {
                        jsonObject.put("width", 39);
                    }
                    else
                    {
                        jsonObject.remove("display_drawable");
                        // The small label follows the current mode, where 0 selects "English".
                        if (iCurrentKBMode==0) {
                            jsonObject.put("small_text", "English");
                        }
                        else
                        {
                            jsonObject.put("small_text", "\u4e2d\u6587");
                        }
                        jsonObject.put("small_text_align",1);
                        jsonObject.put("swap_toggle_chinese",true);
                        jsonObject.put("width", 48);

                    }
                    customCols.put(4,jsonObject);
                    // Column 2 is removed only after its display text and code were copied into
                    // column 0. The indices 3, 4 and length-3 used above therefore point at
                    // pre-removal positions. The length-2 below is taken on the shortened row.
                    customCols.remove(2);
                    if (pref.getBoolean("keep_toggle_key",false)) {
                        jsonObject = customCols.getJSONObject(customCols.length() - 2);
                        jsonObject.put("width", 9);
                        customCols.put(customCols.length() - 2, jsonObject);
                    }
                    else
                    {
                        customCols.remove(customCols.length()-2);
                    }
                }
                // Only columns that declare "ratio" are summed. The total is an int, so fractional
                // ratios are not possible through getInt.
                int fRatioTotal = 0;
                for (int k = 0; k < customCols.length(); ++k) {
                    JSONObject colJson = customCols.getJSONObject(k);
                    if (colJson.has("ratio"))
                        fRatioTotal += colJson.getInt("ratio");
                }
                KeyboardLayout.Rows row = new KeyboardLayout.Rows();
                for (int j = 0; j < customCols.length(); ++j) {
                    JSONObject colJson = customCols.getJSONObject(j);
                    KeyboardLayout.Keys coord = new KeyboardLayout.Keys();
                    coord.marginTop = coord.marginBottom = vspacing / 2.0f;
                    coord.marginLeft = coord.marginRight = hspacing / 2.0f;
                    coord.height = keyHeight;
                    // This is the default equal share, used when neither ratio nor width is given.
                    // With usableWidth 1000, 10 columns and hspacing 8, each key is 92 wide.
                    coord.width = usableWidth / customCols.length() - hspacing;
                    // "output_text" takes precedence over "codes". In object form, "normal" is
                    // preferred over "sent", and the key is marked long-pressable even without
                    // "long_press".
                    if (colJson.has("output_text")) {
                        Object oText=colJson.get("output_text");
                        if (oText instanceof String)
                        {
                            coord.sendText = (String) oText;
                            coord.bUseText = true;
                        }
                        else if (oText instanceof JSONObject)
                        {
                            JSONObject jsonText=(JSONObject)oText;
                            if (jsonText.has("long_press"))
                            {
                                coord.longPressText=jsonText.getString("long_press");
                            }
                            if (jsonText.has("normal"))
                            {
                                coord.sendText=jsonText.getString("normal");
                            }
                            else if (jsonText.has("sent"))
                            {
                                coord.sendText=jsonText.getString("sent");
                            }
                            coord.bUseText=true;
                            coord.bLongPress=true;
                        }
                    } else if (colJson.has("codes")) {
                        Object oCode=colJson.get("codes");
                        // An array of codes makes a multitap key whose first code is the base
                        // code. With "popup_choice" it becomes a choice popup instead. An empty
                        // array throws on index 0, and the whole layout becomes null.
                        if (oCode instanceof JSONArray) {
                            JSONArray codes = (JSONArray) oCode;
                            coord.multitap_codes = new int[codes.length()];
                            coord.multitap_displayText = new String[codes.length()];
                            for (int i2 = 0; i2 < codes.length(); ++i2) {
                                coord.multitap_codes[i2] = getCharCodeFromObject(codes.get(i2));
                                coord.multitap_displayText[i2] = new String(Character.toChars(coord.multitap_codes[i2]));
                            }
                            coord.internalCode = coord.multitap_codes[0];
                            if (colJson.has("popup_choice")&&colJson.getBoolean("popup_choice"))
                            {
                                coord.multitap_as_choice=true;
                            }
                            else {
                                coord.bMultitap = true;
                            }
                        } else {
                            coord.internalCode=getCharCodeFromObject(oCode);
                            // Codes of 32 and below, including negative function codes, get no
                            // derived label.
                            if (coord.internalCode > 32) {
                                coord.displayText = new String(Character.toChars(coord.internalCode));
                            }
                        }
                    }
                    if (colJson.has("longpress_code")) {
                        Object code=colJson.get("longpress_code");
                        int newCode= getCharCodeFromObject(code);
                        // A long-press code of -16386 is dropped unless capLockLongPress is
                        // enabled. A result of 0 means the key gets no long press.
                        if (newCode==-16386&&!pref.getBoolean("capLockLongPress",false))
                        {
                            newCode=0;
                        }
                        if (newCode!=0) {
                            coord.longPressCode = getCharCodeFromObject(code);
                            if (coord.longPressCode >  32) {
                                coord.altText = new String(Character.toChars(coord.longPressCode));
                            }
                            coord.bLongPress = true;
                        }
                    }
                    if (colJson.has("display_only")) {
                        coord.bIsKey = !colJson.getBoolean("display_only");
                    }
                    // Explicit text and drawable fields are applied after the code-derived labels,
                    // so they override them. A drawable also clears the matching text.
                    if (colJson.has("display_text")) {
                        coord.displayText = colJson.getString("display_text");
                    }
                    if (colJson.has("alternate_text")) {
                        coord.altText = colJson.getString("alternate_text");
                    }
                    if (colJson.has("display_drawable")) {
                        Point imageIds=getImageResId(colJson.getString("display_drawable"));
                        coord.dispImageResId=imageIds.x;
                        coord.whiteImageResId=imageIds.y;
                        coord.displayText="";
                    }
                    if (colJson.has("alternate_drawable")) {
                        Point imageIds=getImageResId(colJson.getString("alternate_drawable"));
                        coord.altImageResId=imageIds.x;
                        coord.whiteAltImageResId=imageIds.y;
                        coord.altText="";
                    }
                    if (colJson.has("preview_text")) {
                        coord.bHavePreviewDisplay = true;
                        coord.previewText = colJson.getString("preview_text");
                    }
                    if (colJson.has("preview_image"))
                    {
                        coord.bHavePreviewDisplay=true;
                        Point imageIds=getImageResId(colJson.getString("preview_image"));
                        coord.previewText="";
                        coord.previewImage=imageIds.x;
                    }
                    if (colJson.has("multitap_display_text")) {
                        JSONArray multitapText = colJson.getJSONArray("multitap_display_text");
                        coord.multitap_displayText = new String[multitapText.length()];
                        for (int i2 = 0; i2 < multitapText.length(); ++i2)
                            coord.multitap_displayText[i2] = multitapText.getString(i2);
                    }
                    if (colJson.has("swap_toggle_chinese")&&colJson.getBoolean("swap_toggle_chinese"))
                    {
                        coord.bSwipeToToggle=true;
                    }
                    if (colJson.has("small_text"))
                    {
                        coord.small_text=colJson.getString("small_text");
                    }
                    if (colJson.has("small_text_align"))
                        coord.small_text_align=colJson.getInt("small_text_align");
                    // Label lookups apply only to real keys that send a code rather than text.
                    if (coord.bIsKey&&!coord.bUseText&&coord.internalCode!=0)
                    {
                        String displayText = keyLabels.get(coord.internalCode);
                        if (displayText != null) {
                            // A label wrapped in asterisks is parsed. "*A|b*" gives display A with
                            // preview b, "*A~b*" gives display A with small text b, and any other
                            // wrapped name is looked up as a drawable.
                            if ((displayText.charAt(0) == '*') && (displayText.charAt(displayText.length() - 1) == '*')) {
                                if (displayText.indexOf('|')!=-1)
                                {
                                    String[]texts=displayText.substring(1, displayText.length() - 1).split("\\|");
                                    coord.displayText = texts[0];
                                    coord.bHavePreviewDisplay = true;
                                    coord.previewText = texts[1];
                                }
                                else if (displayText.indexOf('~')!=-1)
                                {
                                    String[]texts=displayText.substring(1, displayText.length() - 1).split("~");
                                    coord.displayText = texts[0];
                                    coord.small_text=texts[1];
                                }
                                else
                                {
                                    coord.displayText = "";
                                    Point imageIds = getImageResId(displayText.substring(1, displayText.length() - 1));
                                    coord.dispImageResId = imageIds.x;
                                    coord.whiteImageResId = imageIds.y;
                                }
                            } else {
                                coord.displayText = displayText;
                            }
                        }
                        // Special-key settings run after the label lookup and override it.
                        // "output_code" wins over "output_text", and "display_text" wins over
                        // "display_drawable".
                        if (codeMapToSpecialIndex.containsKey(coord.internalCode))
                        {
                           JSONObject keyText=specialKeys.get(codeMapToSpecialIndex.get(coord.internalCode));
                           if (keyText!=null)
                           {
                              if (keyText.has("output_code"))
                              {
                                  coord.internalCode=getCharCodeFromObject(keyText.get("output_code"));
                                  // This check uses 32 and above, unlike the derived labels above,
                                  // so a code of 32 gets a visible label here.
                                  if (coord.internalCode>=32)
                                      coord.displayText=new String(Character.toChars(coord.internalCode));
                              }
                              else if (keyText.has("output_text"))
                              {
                                  coord.displayText=keyText.getString("output_text");
                                  coord.sendText=keyText.getString("output_text");
                                  coord.bUseText=true;
                              }
                              if (keyText.has("display_text"))
                              {
                                  coord.displayText=keyText.getString("display_text");
                              }
                              else
                              if (keyText.has("display_drawable"))
                              {
                                  Point imageIds=getImageResId(keyText.getString("display_drawable"));
                                  coord.dispImageResId=imageIds.x;
                                  coord.whiteImageResId=imageIds.y;
                                  coord.displayText="";
                              }
                              if (keyText.has("longpress_code"))
                              {
                                  coord.longPressCode=getCharCodeFromObject(keyText.get("longpress_code"));
                                  if (coord.longPressCode>=32)
                                      coord.altText=new String(Character.toChars(coord.longPressCode));
                                  coord.bLongPress=true;
                              }
                              if (keyText.has("alternate_text"))
                              {
                                  coord.altText=keyText.getString("alternate_text");
                              }
                              else if (keyText.has("alternate_drawable"))
                              {
                                  Point imageIds=getImageResId(keyText.getString("alternate_drawable"));
                                  coord.altImageResId=imageIds.x;
                                  coord.whiteAltImageResId=imageIds.y;
                                  coord.altText="";
                              }
                           }
                        }
                    }
                    if (colJson.has("repeatable"))
                        coord.bRepeatable = colJson.getBoolean("repeatable");
                    if (colJson.has("key_type")) {
                        String keyType=colJson.getString("key_type");
                        if (keyType.equalsIgnoreCase("function"))
                            coord.keyType=1;
                        else if (keyType.equalsIgnoreCase("shift"))
                            coord.keyType=2;
                        else if (keyType.equalsIgnoreCase("sticky"))
                            coord.keyType=3;
                        else if (keyType.equalsIgnoreCase("dim"))
                            coord.keyType=4;
                    }
                    if (colJson.has("margin")) {
                        // Margins are in dp and scaled by display density. A result of -32767 is
                        // treated as no value.
                        int margin = getIntValueFromObject(colJson.get("margin"), false, -32767);
                        if (margin != -32767) {
                            coord.marginTop = margin * fRatio;
                            coord.marginLeft = coord.marginTop;
                            coord.marginRight = coord.marginTop;
                            coord.marginBottom = coord.marginTop;
                        }
                    }
                    // The per-side margins are read after "margin", so they override the matching
                    // side of it.
                    if (colJson.has("margin_top")) {
                        int margin = getIntValueFromObject(colJson.get("margin_top"), false, -32767);
                        if (margin != -32767)
                            coord.marginTop = margin * fRatio;
                    }
                    if (colJson.has("margin_left")) {
                        int margin = getIntValueFromObject(colJson.get("margin_left"), false, -32767);
                        if (margin != -32767)
                            coord.marginLeft = margin * fRatio;
                    }
                    if (colJson.has("margin_right")) {
                        int margin = getIntValueFromObject(colJson.get("margin_right"), false, -32767);
                        if (margin != -32767)
                            coord.marginRight = margin * fRatio;
                    }
                    if (colJson.has("margin_bottom")) {
                        int margin = getIntValueFromObject(colJson.get("margin_bottom"), false, -32767);
                        if (margin != -32767)
                            coord.marginBottom = margin * fRatio;
                    }
                    // Gaps are percentages of usableWidth added on top of the margin. For example,
                    // 5 at a usableWidth of 1000 adds 50.
                    if (colJson.has("left_gap")) {
                        float margin = getFloatValueFromObject(colJson.get("left_gap"), (float) -32767.0);
                        if (margin != -32767.0f)
                            coord.marginLeft += margin * usableWidth / 100.0f;
                    }
                    if (colJson.has("right_gap")) {
                        float margin = getFloatValueFromObject(colJson.get("right_gap"), (float) -32767.0);
                        if (margin != -32767.0f)
                            coord.marginRight += margin * usableWidth / 100.0f;
                    }
                    coord.textAlign=0;
                    if (colJson.has("text_align")) {
                        String alignStr=colJson.getString("text_align");
                        if (alignStr.equalsIgnoreCase("center"))
                            coord.textAlign=1;
                        else if (alignStr.equalsIgnoreCase("right"))
                            coord.textAlign=2;
                    }
                    if (colJson.has("font_size")) {
                        float fs=getFloatValueFromObject(colJson.get("font_size"),(float)-32767.0);
                        if (fs!=-32767.0f)
                        {
                            coord.fontSize=fs;
                        }
                    }
                    if (colJson.has("ratio")) {
                        // The ratio width is computed after margins and gaps are final, so those
                        // are carved out of the key's share. With usableWidth 1000, ratio 2 of a
                        // total of 10 and side margins of 4 each, the width is 192.
                        coord.width = usableWidth * colJson.getInt("ratio") / fRatioTotal - coord.marginLeft - coord.marginRight;
                    }
                    if (colJson.has("width")) {
                        float width = getFloatValueFromObject(colJson.get("width"), -32767.0f);
                        if (width != -32767.0f) {
                            // "width" is a percentage of usableWidth and overrides any ratio
                            // result, with no margin subtraction. For example, 19 at a usableWidth
                            // of 1000 gives 190.
                            coord.width = usableWidth * width / 100.0f;
                        }
                    }
                    if (colJson.has("height")) {
                        float height = getFloatValueFromObject(colJson.get("height"), -32767.0f);
                        if (height != -32767.0f) {
                            coord.height = height * fRatio;
                        }
                    }
                    // This sets service-wide state while loading. The last input_toggle key found
                    // wins, and nothing here resets bInputToggle to false.
                    if (colJson.has("input_toggle"))
                    {
                        JSONObject jsonToggle=colJson.getJSONObject("input_toggle");
                        if (jsonToggle.has("toggle_keycode"))
                        {
                            bInputToggle=true;
                            toggleKey=jsonToggle;
                        }
                    }
                    if (colJson.has("ignore_height"))
                    {
                        coord.bHeightIgnore=colJson.getBoolean("ignore_height");
                    }
                    // The height scale is applied last and only to real keys. It also multiplies
                    // an explicit "height", while display-only cells keep their height unscaled.
                    if (coord.bIsKey)
                        coord.height*=scaleKeyHeight;
                    row.cols.add(coord);
                }
                // The first and last keys trade places and each takes over the other slot's size
                // and margins. The swap is skipped when either is not a real key, or when the last
                // key's code is '\n' or -1029.
                if (bKeepCenterCols) {
                    // swap the first and last keys, keeping each slot's size and margins
                    KeyboardLayout.Keys firstCoord = row.cols.get(0);
                    // In a one-column row, first and last are the same object and nothing changes.
                    // An empty row throws and nulls the layout.
                    KeyboardLayout.Keys lastCoord = row.cols.get(row.cols.size() - 1);
                    boolean bSwap=firstCoord.bIsKey && lastCoord.bIsKey;
                    if (bSwap && (lastCoord.internalCode == '\n' || lastCoord.internalCode==-1029))
                        bSwap = false;
                    if (bSwap) {
                        float width = lastCoord.width;
                        float height = lastCoord.height;
                        float top = lastCoord.marginTop;
                        float bottom = lastCoord.marginBottom;
                        float left = lastCoord.marginLeft;
                        float right = lastCoord.marginRight;
                        lastCoord.width = firstCoord.width;
                        lastCoord.height = firstCoord.height;
                        lastCoord.marginTop = firstCoord.marginTop;
                        lastCoord.marginBottom = firstCoord.marginBottom;
                        lastCoord.marginLeft = firstCoord.marginLeft;
                        lastCoord.marginRight = firstCoord.marginRight;
                        firstCoord.width = width;
                        firstCoord.height = height;
                        firstCoord.marginTop = top;
                        firstCoord.marginBottom = bottom;
                        firstCoord.marginLeft = left;
                        firstCoord.marginRight = right;
                        row.cols.set(0, lastCoord);
                        row.cols.set(row.cols.size() - 1, firstCoord);
                    }
                }
                keyRows.add(row);
            }
        } catch (Exception e) {
            e.printStackTrace();
            keyRows = null;
        }
        return keyRows;
    }
}
