package com.rallenex.m8;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.inputmethod.EditorInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class M8 extends InputMethodService
        implements M8KeyboardView.OnKeyboardActionListener {

    private static final int KEYCODE_IME_TOGGLE = -16385;
    private static final int KEYCODE_IME_INDICATOR = -16383;
    private static final int KEYCODE_M8_M15 = -16381;

    private SharedPreferences pref;

    /**
     * Clears every piece of composing state, then passes an empty string to sendCommitText.
     */
    private void cleanupCommitText() {
        mComposing.setLength(0);
        rawInpString = "";
        chineseList = "";
        bLocateWord = false;
        sendCommitText("", false);
    }

    private JSONArray emojikb_codes;
    private JSONArray symbol8_codes;
    private JSONArray symbol15_codes;

    private boolean bInputToggle;
    private JSONObject toggleKey;
    private boolean mURLKey;

    private KeyboardLayout generateKeyboardLayout(int keyboardId) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;
        int kbWidth = dm.widthPixels;
        float kbInchWidth = dm.widthPixels / dm.xdpi;
        KeyboardLayout kl = new KeyboardLayout();
        kl.paddingLeft = 4.0f * density;
        kl.paddingRight = 4.0f * density; 
        kl.paddingTop = 4f * density;
        kl.paddingBottom = 4.0f * density;
        float kbKeyHeight = 56.0f * density;
        float kbRowSpace = 2f * density;
        int kbResId = 0;
        String kbStr = "";
        boolean bQwertyPage = false;
        boolean bToggleKeyOnLeft = false;
        if (!bM8Mode) {
            // Centered 15-key layout only on screens at least 4 inches wide. Example: 1080 px at
            // size 75 leaves 25%, which is 135 px of padding on each side.
            if ((pref.getInt("m15imePosition", 0) == 1) && (kbInchWidth >= 4.0f)) {
                int i15ime_size = 100 - pref.getInt("m15ime_size", 75);
                kl.paddingLeft = (kbWidth * (i15ime_size / 100.0f)) / 2.0f;
                kl.paddingRight = kl.paddingLeft;
            }
            switch (keyboardId) {
                case 0:
                    if (bInputMicroMode) {
                        kbResId = R.raw.m15;
                        kbStr = "m15";
                    } else {
                        kbResId = R.raw.qwerty;
                        kbStr = "qwerty";
                    }
                    bQwertyPage = true;
                    break;
                case 1:
                    kbResId = R.raw.chinese15;
                    kbStr = "chinese15";
                    bQwertyPage = true;
                    break;
                case 2:
                    kbResId = R.raw.numpad15;
                    kbStr = "numpad15";
                    break;
                case 3:
                    kbResId = R.raw.symbol15;
                    kbStr = "symbol15";
                    break;
                case 4:
                    kbResId = R.raw.emoji15;
                    kbStr = "emoji15";
                    break;
            }
        } else {
            kbKeyHeight = 75.0f * density;
            int ime_pos = pref.getInt("imePosition", 0);
            // Position 2 pads the left so the keyboard sits right. Any other non-zero position
            // pads the right and puts the toggle key on the left.
            if (ime_pos != 0) {
                int i8ime_size = 100 - pref.getInt("smallime_size", 75);
                if (ime_pos != 2) {
                    bToggleKeyOnLeft = true;
                    kl.paddingRight = (kbWidth * (i8ime_size / 100.0f));
                } else {
                    kl.paddingLeft = (kbWidth * (i8ime_size / 100.0f));
                }
            }
            switch (keyboardId) {
                case 0:
                    if (bInputMicroModeM8) {
                        kbResId = R.raw.m8;
                        kbStr = "m8";
                    } else {
                        kbResId = R.raw.multitap8;
                        kbStr = "multitap8";
                    }
                    break;
                case 1:
                    kbResId = R.raw.chinese8;
                    kbStr = "chinese8";
                    break;
                case 2:
                    kbResId = R.raw.numpad8;
                    kbStr = "numpad8";
                    break;
                case 3:
                    kbResId = R.raw.symbol8;
                    kbStr = "symbol8";
                    // Symbol and emoji pages never put the toggle key on the left, whatever the
                    // position.
                    bToggleKeyOnLeft = false;
                    break;
                case 4:
                    kbResId = R.raw.emoji8;
                    kbStr = "emoji8";
                    bToggleKeyOnLeft = false;
                    break;
            }
        }

        // Returns null for any keyboardId outside 0..4; callers must handle it.
        if (kbResId == 0)
            return null;

        // Keyboard width without the side paddings
        float kbHWidth = kbWidth - kl.paddingLeft - kl.paddingRight;
        // Toggle state is reset on every build, so it never carries over from the previous layout.
        bInputToggle = false;
        toggleKey = null;
        HashMap<Integer, String> extKeyLabels = new HashMap<Integer, String>();
        List<JSONObject> kbKeys = new ArrayList<JSONObject>();
        // Adding chinese key labels into 15/8-Key keyboard
        if (keyboardId == 1) {
            if (bM8Mode) {
                if ((currIME == 0) || (currIME == 2)) {
                    String [] k8 = new String [] {
                            "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"
                    };
                    for (int i = 0; i < 8; i++)
                        extKeyLabels.put(i + 2, k8[i]);
                } else if ((currIME == 1) || (currIME == 3)) {
                    String [] KBKeyLabel = new String [] {
                            "日月金",  "木水火",  "土竹戈",  "十大中",
                            "一弓人",  "心手口尸",  "廿山女",  "田卜難"
                    };
                    if (pref.getBoolean("ChineseEnglishMerge", false)) {
                        String [] mk = new String [] {
                                "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"
                        };
                        for (int i = 0; i < 8; i++)
                            KBKeyLabel[i] = "*" + KBKeyLabel[i] + "~" + mk[i] + "*";
                    }
                    // With ChineseEnglishMerge on, each label becomes "*<radicals>~<letters>*".
                    for (int i = 0; i < 8; i++)
                        extKeyLabels.put(i + 2, KBKeyLabel[i]);
                } else {
                    String [] KBKeyLabel = new String [] {
                            "一",  "丨",  "丶",  "丿",
                            "乛"
                    };
                    String [] k8 = new String [] {
                            "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"
                    };
                    // Stroke input has only five strokes, so keys past the fifth show a blank
                    // label unless letters are merged in.
                    for (int i = 0; i < 8; i++) {
                        if (pref.getBoolean("ChineseEnglishMerge", false))
                            extKeyLabels.put(i + 2, ((i < 5) ? "*" + KBKeyLabel[i] : "*") + "~" + k8[i] + "*");
                        else
                            extKeyLabels.put(i + 2, (i < 5) ? KBKeyLabel[i] : " ");
                    }
                }
            } else {
                // Key codes 65..78 are 'A'..'N', the same letters strokeCode15 produces. The 8-key
                // branch uses codes 2..9, which match strokeCode8 digits.
                String [] k15 = new String [] {
                        "Q W", "E R", "T Y", "U I", "O P", "A S", "D F", "G H",
                        "J K", "L", "Z", "X C", "V B", "N M"
                };
                if ((currIME == 0) || (currIME == 2)) {
                    for (int i = 0; i < 14; i++)
                        extKeyLabels.put(i + 65, k15[i]);
                } else if ((currIME == 1) || (currIME == 3)) {
                    String [] KBKeyLabel = new String [] {
                            "手 田",  "水 口",  "廿 卜",  "山 戈",  "人 心",  "日 尸",  "木 火",  "土 竹",
                             "十 大",  "中",  " ",  "難 金",  "女 月",  "弓 一"
                    };
                    if (pref.getBoolean("ChineseEnglishMerge", false)) {
                        for (int i = 0; i < 14; i++)
                        KBKeyLabel[i] = "*" + KBKeyLabel[i] + "~" + k15[i] + "*";
                    }
                    for (int i = 0; i < 14; i++)
                        extKeyLabels.put(i + 65, KBKeyLabel[i]);
                } else {
                    String [] KBKeyLabel = new String [] {
                            "一",  "丨",  "丶",  "丿",  "乛"
                    };
                    for (int i = 0; i < 14; i++) {
                        if (pref.getBoolean("ChineseEnglishMerge", false))
                            extKeyLabels.put(i + 65, ((i < 5) ? "*" + KBKeyLabel[i] : "*") + "~" + k15[i] + "*");
                        else
                            extKeyLabels.put(i + 65, (i < 5) ? KBKeyLabel[i] : " ");
                    }
                }
            }
        } else if (keyboardId == 3) {
            // A bad page index or malformed JSON is swallowed. kbKeys keeps whatever was added
            // before the failure and the layout is still built.
            try {
                if (bM8Mode) {
                    JSONArray gjson = symbol8_codes.getJSONArray(currKeyPage);
                    for (int i = 0; i < gjson.length(); i++) {
                        JSONObject gjsonObj = gjson.getJSONObject(i);
                        // With mURLKey set, these symbol keys are replaced by keys that output URL
                        // prefixes; in 8-key mode this applies only on page index 1.
                        if (mURLKey && (currKeyPage == 1)){
                            int keyCodeObj = getCharCodeFromObject(gjsonObj.get("code"));
                            if (keyCodeObj == -244)
                                gjsonObj = new JSONObject("{\"code\":-244,\"output_text\":\"http://\"}");
                            else if (keyCodeObj == -243)
                                gjsonObj = new JSONObject("{\"code\":-243,\"output_text\":\"https://\"}");
                        }
                        kbKeys.add(gjsonObj);
                    }
                } else {
                    JSONArray gjson = symbol15_codes.getJSONArray(currKeyPage);
                    for (int i = 0; i < gjson.length(); i++) {
                        JSONObject gjsonObj = gjson.getJSONObject(i);
                        if (mURLKey) {
                            int keyCodeObj = getCharCodeFromObject(gjsonObj.get("code"));
                            // The 15-key replacement applies on every page; -262 switches to
                            // output character code 96.
                            if (keyCodeObj == -262)
                                gjsonObj = new JSONObject("{\"code\":-262,\"output_code\":96}");
                            else if (keyCodeObj == -271)
                                gjsonObj = new JSONObject("{\"code\":-271,\"output_text\":\"http://\"}");
                            else if (keyCodeObj == -281)
                                gjsonObj = new JSONObject("{\"code\":-281,\"output_text\":\"https://\"}");
                        }
                        kbKeys.add(gjsonObj);
                    }
                }
            } catch (Exception e) {
            } // end of reading symbol keys
            // nextPage is the 1-based number of the page after this one, wrapping to 1. Example:
            // max 3, page index 2 gives "*3/3|1/3*".
            int nextPage = currKeyPage + 2;
            if (nextPage > maxKeyPage)
                nextPage = 1;
            extKeyLabels.put(KEYCODE_IME_INDICATOR,
                "*" + Integer.toString(currKeyPage + 1) + "/" + Integer.toString(maxKeyPage) + "|" +
                Integer.toString(nextPage) + "/" + Integer.toString(maxKeyPage) + "*");
        } else if (keyboardId == 4) {
            try {
                // Loading emoji codes
                JSONArray ejson = emojikb_codes.getJSONArray(currKeyPage);
                for (int i = 0; i < ejson.length(); i++) {
                    JSONObject ejsonObj = ejson.getJSONObject(i);
                    kbKeys.add(ejsonObj);
                }
            } catch (Exception e) {
            } // end of reading emoji keys
            extKeyLabels.put(KEYCODE_IME_INDICATOR,
                Integer.toString(currKeyPage + 1) + "/" + Integer.toString(maxKeyPage));
        }

        extKeyLabels.put(KEYCODE_M8_M15, (bM8Mode? "*m8*" : "*m15*"));
        // The toggle label shows the current IME and the next one; currIME cycles 0 to 4 and back
        // to 0. The older layout splits the current name across two lines.
        if (iCurrentKBMode == 1) {
            String ITK = "";
            if ((bM8Mode) || (!pref.getBoolean("new_m15", false))) {
                if (currIME == 0)
                    ITK = "*廣\n東|速成*";
                if (currIME == 1)
                    ITK = "*速\n成|北京*";
                if (currIME == 2)
                    ITK = "*北\n京|倉頡*";
                if (currIME == 3)
                    ITK = "*倉\n頡|筆劃*";
                if (currIME == 4)
                    ITK = "*筆\n劃|廣東*";
            } else {
                if (currIME == 0)
                    ITK = "*廣東|速成*";
                if (currIME == 1)
                    ITK = "*速成|北京*";
                if (currIME == 2)
                    ITK = "*北京|倉頡*";
                if (currIME == 3)
                    ITK = "*倉頡|筆劃*";
                if (currIME == 4)
                    ITK = "*筆劃|廣東*";
            }
            extKeyLabels.put(KEYCODE_IME_TOGGLE, ITK);
        }

        // The comma key is added only when tapFullStop is off and the new 15-key layout is not in
        // use.
        if (!pref.getBoolean("tapFullStop", true) && (!pref.getBoolean("new_m15", false))) {
            try {
                JSONObject cjsonObj = loadJSONObjectFromRes(R.raw.comma, "comma");
                if (cjsonObj != null)
                    kbKeys.add(cjsonObj);
            } catch (Exception e) {
            } // end of reading comma key
        }

        kl.key_rows = loadKeyboardRowsFromJson(
                kbResId, kbStr, bToggleKeyOnLeft, bQwertyPage,
                4.0f * density, kbRowSpace, kbHWidth, kbKeyHeight, extKeyLabels, kbKeys);

        return kl;
    }

    private int currIME;
    private boolean bM8Mode;
    private boolean bInputMicroMode;
    private boolean bInputMicroModeM8;

    final Handler uiMessageHandler;

    public void sendKeyCode(int keyCode) {
        // Key events are posted to uiMessageHandler instead of being handled here, so they run in
        // posting order on the handler's thread. what is 0 for a code, 8 for down and 9 for up.
        Message scMsg = new Message();
        scMsg.what = 0;
        scMsg.arg1 = keyCode;
        uiMessageHandler.sendMessage(scMsg);
    }

    public void sendKeyDown(int keyCode) {
        Message kdMsg = new Message();
        kdMsg.what = 8;
        kdMsg.arg1 = keyCode;
        uiMessageHandler.sendMessage(kdMsg);
    }

    public void sendKeyUp(int keyCode) {
        Message kuMsg = new Message();
        kuMsg.what = 9;
        kuMsg.arg1 = keyCode;
        uiMessageHandler.sendMessage(kuMsg);
    }

    private void updateShiftKeyState(EditorInfo attr) {
        // Shift state is tracked only on keyboard mode 0. It is on when caps lock is set or the
        // editor asks for caps at the cursor.
        if (attr != null && iCurrentKBMode == 0 && mInputView != null) {
            EditorInfo ei = getCurrentInputEditorInfo();
            int caps = 0;
            // TYPE_NULL editors give no caps mode, so caps stays 0 there.
            if (ei != null && ei.inputType != InputType.TYPE_NULL) {
                caps = getCurrentInputConnection().getCursorCapsMode(attr.inputType);
            }
            mInputView.setShiftState(mCapsLock || caps != 0);
        }
    }

    private boolean mCapsLock;
    private int iCurrentKBMode;
    private int maxKeyPage;
    private int currKeyPage;

    private StringBuilder mComposing = new StringBuilder();
    private String rawInpString;
    private String chineseList;
    private boolean bLocateWord;

    private String[] UDStroke15 = new String[15];

    /**
     * Maps each letter to the 15-key group of its QWERTY pair; 'A'..'N' follow the k15 label
     * order. Other characters are dropped, so the result can be shorter than the word. Example:
     * "hello" gives "HBJJE".
     */
    private String strokeCode15(String word) {
        String codeResult = "";
        for (int i=0; i<word.length(); i++) {
            char c = word.toUpperCase().charAt(i);
            if (c=='Q' || c=='W')
                codeResult += "A";
            else if (c=='E' || c=='R')
                codeResult += "B";
            else if (c=='T' || c=='Y')
                codeResult += "C";
            else if (c=='U' || c=='I')
                codeResult += "D";
            else if (c=='O' || c=='P')
                codeResult += "E";
            else if (c=='A' || c=='S')
                codeResult += "F";
            else if (c=='D' || c=='F')
                codeResult += "G";
            else if (c=='G' || c=='H')
                codeResult += "H";
            else if (c=='J' || c=='K')
                codeResult += "I";
            else if (c=='L')
                codeResult += "J";
            else if (c=='Z')
                codeResult += "K";
            else if (c=='X' || c=='C')
                codeResult += "L";
            else if (c=='V' || c=='B')
                codeResult += "M";
            else if (c=='N' || c=='M')
                codeResult += "N";
        }
        return codeResult;
    }

    private String[] UDStroke8 = new String[8];

    /**
     * Maps letters to phone-keypad digits and anything else to "1". Example: "hello" gives "43556"
     * (h: 2 + 7/3 = 4, e: 3, l: 5, o: 6). The digits 2..9 match the 8-key key codes used for the
     * labels below.
     */
    private String strokeCode8(String word) {
        String codeResult = "";
        for (int i=0; i<word.length(); i++) {
            int c = word.toUpperCase().charAt(i);
            if ((c >= 'A') && (c <= 'Z')) {
                if (c <= 'O') {
                    codeResult += Integer.toString(2 + (c - 'A')/3);
                } else if (c <= 'S') {
                    codeResult += "7";
                } else if (c <= 'V') {
                    codeResult += "8";
                } else {
                    codeResult += "9";
                }
            } else {
                codeResult += "1";
            }
        }
        return codeResult;
    }

    /**
     * Rebuilds both bucket arrays from the space-separated "userDict" preference, then clears the
     * dirty flag. An empty dictionary leaves every bucket as "".
     */
    public void loadUserDict() { // Load and Re-Sort User Dictionary
        String UD = pref.getString("userDict", "");
        // Buckets are cleared first so that a rebuild never appends onto old entries.
        for (int i = 0; i < 15; i++) {
            UDStroke15[i] = "";
        }
        for (int i = 0; i < 8; i++) {
            UDStroke8[i] = "";
        }

        if (UD.length() > 0) {
            String [] ud_words = UD.split(" ");
            String ud15, ud8, swap_cnt = "\n";
            int insert_loc;
            List<String> UD_codes8 = new ArrayList<String>();
            List<String> UD_words8 = new ArrayList<String>();
            List<String> UD_codes15 = new ArrayList<String>();
            List<String> UD_words15 = new ArrayList<String>();
            for (int idx = 0; idx < ud_words.length; idx++) {
                ud8 = strokeCode8(ud_words[idx]);
                ud15 = strokeCode15(ud_words[idx]);

                if (UD_codes8.size() > 0) {
                    // Insertion sort. The word goes before the first stored code that is greater,
                    // so equal codes keep their input order. If no code is greater, insert_loc
                    // ends at size() and add() appends.
                    for (insert_loc = 0; insert_loc < UD_codes8.size(); insert_loc++) {
                        int sc_sort_res = UD_codes8.get(insert_loc).compareTo(ud8);
                        if (sc_sort_res > 0) {
                            break;
                        }
                    }
                } else
                    insert_loc = -1;
                if (insert_loc == -1) {
                    UD_codes8.add(ud8);
                    UD_words8.add(ud_words[idx]);
                } else {
                    UD_codes8.add(insert_loc, ud8);
                    UD_words8.add(insert_loc, ud_words[idx]);
                }

                if (UD_codes15.size() > 0) {
                    for (insert_loc = 0; insert_loc < UD_codes15.size(); insert_loc++) {
                        int sc_sort_res = UD_codes15.get(insert_loc).compareTo(ud15);
                        if (sc_sort_res > 0) {
                            break;
                        }
                    }
                } else
                    insert_loc = -1;
                if (insert_loc == -1) {
                    UD_codes15.add(ud15);
                    UD_words15.add(ud_words[idx]);
                } else {
                    UD_codes15.add(insert_loc, ud15);
                    UD_words15.add(insert_loc, ud_words[idx]);
                }
            }
            String swap_line;
            for (int i = 0 ; i < UD_codes8.size(); i++) {
                swap_line = UD_codes8.get(i);
                swap_line = swap_cnt + swap_line + "\t" + UD_words8.get(i) + " ";
                // The bucket is picked by the first code character, since swap_line starts with
                // "\n". The 8-key codes are digits, so this index depends on where the digit falls
                // relative to 'A'.
                UDStroke8[(swap_line.charAt(1) - 'A')] += swap_line;
            }


            for (int i = 0 ; i < UD_codes15.size(); i++) {
                swap_line = UD_codes15.get(i);
                swap_line = swap_cnt + swap_line + "\t" + UD_words15.get(i) + " ";
                // A 15-key code starts with a letter 'A'..'N', so it lands in buckets 0..13 of the
                // 15. Each bucket is a run of "\n<code>\t<word> " entries in sorted code order.
                UDStroke15[(swap_line.charAt(1) - 'A')] += swap_line;
            }
        }
        SharedPreferences.Editor ep = pref.edit();
        ep.putBoolean("userDictDirty", false);
        // commit() writes synchronously, so the flag is cleared before this method returns.
        ep.commit();
    }

    /**
     * Rebuilds only when the dictionary has been marked dirty since the last load.
     */
    public void checkLoadUserDict() {
        if (pref.getBoolean("userDictDirty", false)) {
            loadUserDict();
        }
    }

    private void fixedCandidateOnOffSelector(int keyMode) {
        // When the preference is off, the candidate bar setting is left as it is.
        if (pref.getBoolean("always_on_candidate", false)) {
            // Fixed candidate bar only on keyboard modes 0 and 1
            if (mInputView != null) {
                if ((keyMode != 1) && (keyMode != 0)) {
                    mInputView.noFixedCandidate(true);
                } else {
                    mInputView.noFixedCandidate(false);
                }
            }
        }
    }

    private M8KeyboardView mInputView;

}
