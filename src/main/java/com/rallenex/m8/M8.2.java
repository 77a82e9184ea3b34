package com.rallenex.m8;

import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class M8 extends InputMethodService
        implements M8KeyboardView.OnKeyboardActionListener {
    private int MaximeList;
    private boolean mCapsLock;
    private boolean mCompletionOn;
    private long mLastShiftTime;
    private long mMetaState;
    private int iCurrentKBMode;
    private boolean bM8Mode;
    private boolean bInputMicroMode;
    private boolean bInputMicroModeM8;
    private int iPreviousKBMode;
    private String packageName;
    private int maxWordList;
    private int currWordList;
    private M8KeyboardView mInputView;
    private SharedPreferences pref;
    private boolean mPredictionOn;
    private StringBuilder mComposing;
    private StringBuilder mEComposing;
    private Thread prevThread;
    private String rawInpString;
    private String chineseList;
    private boolean bWordNotFound;
    private List<String> englishList;
    private String locatedWord;
    private boolean bLocateWord;
    private int SaveEnglishS;
    final Handler uiMessageHandler;

    private void unzipRAWFiles() {
        // Names given here match those used when loading, e.g. "emoji_codes" and "symbol8_codes"
        // in loadPagedCodes.
        saveRawToLocal(R.raw.en8data, "en8data");
        saveRawToLocal(R.raw.en15data, "en15data");
        saveRawToLocal(R.raw.cj15data, "cj15data");
        saveRawToLocal(R.raw.cj8data, "cj8data");
        saveRawToLocal(R.raw.cn15data, "cn15data");
        saveRawToLocal(R.raw.cn8data, "cn8data");
        saveRawToLocal(R.raw.ph8data, "ph8data");
        saveRawToLocal(R.raw.ph15data, "ph15data");
        saveRawToLocal(R.raw.qk8data, "qk8data");
        saveRawToLocal(R.raw.qk15data, "qk15data");
        saveRawToLocal(R.raw.pendata, "pendata");
        saveRawToLocal(R.raw.en8idx, "en8idx");
        saveRawToLocal(R.raw.en15idx, "en15idx");
        saveRawToLocal(R.raw.cj8idx, "cj8idx");
        saveRawToLocal(R.raw.cj15idx, "cj15idx");
        saveRawToLocal(R.raw.cn8idx, "cn8idx");
        saveRawToLocal(R.raw.cn15idx, "cn15idx");
        saveRawToLocal(R.raw.ph8idx, "ph8idx");
        saveRawToLocal(R.raw.ph15idx, "ph15idx");
        saveRawToLocal(R.raw.qk8idx, "qk8idx");
        saveRawToLocal(R.raw.qk15idx, "qk15idx");
        saveRawToLocal(R.raw.penidx, "penidx");
        saveRawToLocal(R.raw.emoji_codes, "emoji_codes");
        saveRawToLocal(R.raw.symbol8_codes, "symbol8_codes");
        saveRawToLocal(R.raw.symbol15_codes, "symbol15_codes");
        saveRawToLocal(R.raw.comma, "comma");
        saveRawToLocal(R.raw.lc000, "lc000");
        saveRawToLocal(R.raw.m8, "m8", true);
        saveRawToLocal(R.raw.multitap8, "multitap8", "2025-08-23");
        saveRawToLocal(R.raw.chinese8, "chinese8", "2025-08-23");
        saveRawToLocal(R.raw.numpad8, "numpad8", "2025-08-23");
        saveRawToLocal(R.raw.symbol8, "symbol8");
        saveRawToLocal(R.raw.emoji8, "emoji8");
        saveRawToLocal(R.raw.m15, "m15");
        saveRawToLocal(R.raw.qwerty, "qwerty");
        saveRawToLocal(R.raw.chinese15, "chinese15");
        saveRawToLocal(R.raw.numpad15, "numpad15", "2025-08-14");
        saveRawToLocal(R.raw.symbol15, "symbol15");
        saveRawToLocal(R.raw.emoji15, "emoji15");
    }

    // Prefers a cached copy of the resource, falls back to the bundled raw resource
    private InputStream m8_openInputStream(int iResId, String zName) throws Exception {
        // A file of the same name in the cache directory wins over the bundled resource; the
        // caller must close the stream.
        File cacheDir = getCacheDir();
        File file = new File(cacheDir.getPath() + "/" + zName);
        if (file.exists())
            return new FileInputStream(file);
        return getResources().openRawResource(iResId);
    }

    // Migrates the old single "colorTheme" setting to the day/night theme settings
    private void convertOldSetting() {
        // Removing "colorTheme" at the end makes this migration run only once.
        if (pref.contains("colorTheme")) {
            int iTheme = pref.getInt("colorTheme", 0);
            SharedPreferences.Editor editor = pref.edit();
            // Themes 2 and 3 turn on day/night switching: 2 gives day 1 and night 0, 3 gives day 0
            // and night 1.
            if ((iTheme != 2) && (iTheme != 3)) {
                // Other values keep one theme for both: 4 becomes 2, 5 becomes 3, 0 and 1 stay.
                if (iTheme > 2)
                    iTheme -= 2;
                editor.putBoolean("daynight_switch", false);
                editor.putInt("colorDayTheme", iTheme);
                editor.putInt("colorNightTheme", iTheme);
            } else {
                int iDayTheme = (iTheme == 2) ? 1 : 0;
                int iNightTheme = (iTheme != 2) ? 1 : 0;
                editor.putBoolean("daynight_switch", true);
                editor.putInt("colorDayTheme", iDayTheme);
                editor.putInt("colorNightTheme", iNightTheme);
            }
            editor.remove("colorTheme");
            editor.commit();
        }
    }

    private boolean translateKeyDown(int keyCode, KeyEvent event) {
        // Meta state is updated before reading the character and adjusted afterwards, so a
        // one-shot shift applies to this key only.
        mMetaState = MetaKeyKeyListener.handleKeyDown(mMetaState, keyCode, event);
        int iChar = event.getUnicodeChar(MetaKeyKeyListener.getMetaState(mMetaState));
        mMetaState = MetaKeyKeyListener.adjustMetaAfterKeypress(mMetaState);
        InputConnection ic = getCurrentInputConnection();
        // Returning false lets the editor handle keys with no character or when no input
        // connection exists.
        if ((iChar == 0) || (ic == null))
            return false;
        // strip the combining accent flag
        if ((iChar & 0x80000000) != 0)
            iChar &= 0x7fffffff;
        // If the last composing character plus this key form an accented character, that character
        // replaces both.
        if (mComposing.length() > 0) {
            char cAccent = mComposing.charAt(mComposing.length() - 1);
            int iComposed = KeyEvent.getDeadChar(cAccent, iChar);
            if (iComposed != 0) {
                iChar = iComposed;
                mComposing.setLength(mComposing.length() - 1);
            }
        }
        onKey(iChar);
        return true;
    }

    private void commitTyped(InputConnection inputConnection) {
        if (mComposing.length() > 0) {
            inputConnection.commitText(mComposing, 1);
            mComposing.setLength(0);
            updateCandidates();
        }
    }

    /**
     * These senders only post messages to uiMessageHandler, which lets worker threads in
     * handleBackspace use them; the "what" codes must match that handler.
     */
    private void sendKeyDownUp(int keyEventCode) {
        Message message = new Message();
        message.what = 0;
        message.arg1 = keyEventCode;
        uiMessageHandler.sendMessage(message);
    }

    private void sendKey(int keyCode) {
        String zHalfWidth = ".,/\\'\":;[]{}!?@#$%^&*()-_+=<>`~";
        String zFullWidth = "\u3002\uff0c\uff0f\uff3c\u2019\u201d\uff1a\uff1b\u300c\u300d\u300e\u300f\uff01\uff1f\uff20\uff03\uff04\uff05\uff3e\uff06\uff0a\uff08\uff09\uff0d\uff3f\uff0b\uff1d\uff1c\uff1e\uff40\uff5e";
        // Chinese keyboards may output full-width symbols
        if (((iPreviousKBMode == 1) || (iCurrentKBMode == 1)) && (keyCode > 32) && (keyCode <= 127)
                && pref.getBoolean("chineseFWSymbol", false)
                && zHalfWidth.contains(String.valueOf((char) keyCode)))
            keyCode = zFullWidth.charAt(zHalfWidth.indexOf(keyCode));
        if (keyCode == '\n') {
            sendKeyDownUp(KeyEvent.KEYCODE_ENTER);
        } else if ((keyCode >= '0') && (keyCode <= '9')) {
            // Digits go out as key events rather than text, e.g. '7' becomes KEYCODE_7.
            sendKeyDownUp(keyCode - '0' + KeyEvent.KEYCODE_0);
        } else if (keyCode > 0xffff) {
            // Code points above U+FFFF are split into a UTF-16 surrogate pair, e.g. U+1F600:
            // offset 0xF600 gives high 0xD83D and low 0xDE00.
            int iOffset = keyCode - 0x10000;
            char[] zPair = {(char) ((iOffset >> 10) | 0xd800), (char) ((iOffset & 0x3ff) | 0xdc00)};
            sendCommitText(new String(zPair), true);
        } else {
            sendCommitText(String.valueOf((char) keyCode), true);
        }
    }

    private void sendCommitText(String sText, boolean bReset) {
        Message message = new Message();
        message.what = 1;
        Bundle bundle = new Bundle();
        bundle.putString("text", sText);
        bundle.putBoolean("reset", bReset);
        message.setData(bundle);
        uiMessageHandler.sendMessage(message);
    }

    private void finishCommitText() {
        Message message = new Message();
        message.what = 5;
        uiMessageHandler.sendMessage(message);
    }

    private void cleanInput() {
        cleanInputRaw(false);
    }

    private void cleanInputRaw(boolean bClearFlag) {
        // The pending search thread is stopped before committing, so it does not post text for
        // input already committed.
        if (prevThread != null) {
            try {
                prevThread.interrupt();
                prevThread = null;
            } catch (Exception e) {
            }
        }
        if (iCurrentKBMode == 0) {
            // Outside micro mode the raw English input is committed capitalized; in micro mode
            // only a located word is.
            boolean bMicroMode = bM8Mode ? bInputMicroModeM8 : bInputMicroMode;
            if ((rawInpString.length() > 0) && !bMicroMode)
                sendCommitText(capWords(rawInpString), false);
            else if (bLocateWord)
                sendCommitText(capWords(locatedWord), false);
        } else if ((iCurrentKBMode == 1) && (chineseList.length() > 0)) {
            // In Chinese mode, pending composing text commits the first candidate; otherwise the
            // candidate list is just dropped.
            if (mComposing.length() > 0) {
                sendListChinese(0);
            } else {
                chineseList = "";
                finishCommitText();
            }
        }
        ClearInputRaw(bClearFlag);
    }

    private void updateCandidates() {
        // When the editor supplies completions they are left alone; otherwise the composing text
        // is the only candidate.
        if (!mCompletionOn) {
            if (mComposing.length() > 0) {
                ArrayList<String> list = new ArrayList<String>();
                list.add(mComposing.toString());
                sendSetSuggestion(list, true, true);
            } else {
                sendSetSuggestion(null, false, false);
            }
        }
    }

    private void sendAppendSuggestion(List<String> suggestions) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        message.what = 10;
        // The cast requires callers to pass an ArrayList.
        bundle.putStringArrayList("suggestion", (ArrayList<String>) suggestions);
        message.setData(bundle);
        uiMessageHandler.sendMessage(message);
    }

    private void sendSetSuggestion(List<String> suggestions, boolean completions, boolean typedWordValid) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        // A null list posts code 2; an empty list posts code 3 only when the extract view is
        // shown, otherwise 2.
        if (suggestions == null) {
            message.what = 2;
        } else if (suggestions.size() > 0) {
            message.what = 3;
            bundle.putStringArrayList("suggestion", (ArrayList<String>) suggestions);
        } else if (isExtractViewShown()) {
            message.what = 3;
            bundle.putStringArrayList("suggestion", (ArrayList<String>) suggestions);
        } else {
            message.what = 2;
        }
        bundle.putBoolean("completion", completions);
        bundle.putBoolean("typevalid", typedWordValid);
        message.setData(bundle);
        uiMessageHandler.sendMessage(message);
    }

    @Override
    public void sendDeleteKey() {
        getCurrentInputConnection().sendKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        getCurrentInputConnection().sendKeyEvent(
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        updateShiftKeyState(getCurrentInputEditorInfo());
    }

    private void handleBackspace() {
        int iComposing = mComposing.length();
        if (iComposing >= 1) {
            // Shadows the field and holds the micro-mode flag for the active layout, M8 or the
            // other one.
            boolean bInputMicroModeM8 = bM8Mode ? this.bInputMicroModeM8 : bInputMicroMode;
            // rawInpString is trimmed in step with mComposing only for English predictive input
            // outside micro mode.
            if ((iCurrentKBMode == 0) && (!bInputMicroModeM8) && mPredictionOn) {
                if (rawInpString.length() == 1) {
                    rawInpString = "";
                } else {
                    rawInpString = rawInpString.substring(0, rawInpString.length() - 1);
                }
            }
            if (iComposing == 1)
                mComposing.setLength(0);
            else
                mComposing.delete(iComposing - 1, iComposing);
            
            // In merged Chinese-English input, mEComposing loses a character too and is cleared
            // once nothing is left composing.
            if (pref.getBoolean("ChineseEnglishMerge", false) && (iCurrentKBMode != 0)) {
                if (mEComposing.length()>0)
                    mEComposing.delete(mEComposing.length()-1, mEComposing.length());
                if (mComposing.length() == 0)
                    mEComposing.setLength(0);
            }
            
            if (mComposing.length()>0) {
                if (iCurrentKBMode == 0) {
                    // English paging and search state is reset before searching again for the
                    // shortened input.
                    maxWordList = 0;
                    currWordList= 0;
                    bWordNotFound = false;

                    bLocateWord = false;
                    englishList = null;
                    MaximeList = 0;
                    SaveEnglishS = 0;
                    if (bInputMicroModeM8) {
                        try {
                            bLocateWord = SearchWordList();
                            if (bLocateWord)
                                sendSetComposingText(locatedWord, false);
                        } catch (Exception e) {
                        }
                    } else {
                        if ((!bInputMicroModeM8) && mPredictionOn) {
                            // The previous search is interrupted before a new one starts;
                            // interrupt only requests a stop, so the old thread may still post.
                            if (prevThread!=null) {
                                try {
                                    prevThread.interrupt();
                                } catch (Exception e) {
                                }
                            }
                            prevThread = new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        sendSetComposingText(rawInpString, false);
                                        bLocateWord = SearchWordList();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            prevThread.start();
                        } else {
                            try {
                                sendSetComposingText(mComposing.toString(), false);
                            } catch (Exception e) {
                            }
                        }
                    }
                } else if (iCurrentKBMode == 1) {
                    if (prevThread != null) {
                        try {
                            prevThread.interrupt();
                        } catch (Exception e) {
                        }
                    }
                    prevThread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                if (GetFirstList())
                                    if (Thread.currentThread() == prevThread)
                                        sendSetComposingText(chineseList.substring(0,1), false);
                                if (pref.getBoolean("ChineseEnglishMerge", false)) {
                                    maxWordList = 0;
                                    currWordList = 0;
                                    bLocateWord = SearchWordList(true);
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                    prevThread.start();
                }
            } else {
                // Deleting the last composing character clears input and posts an empty commit and
                // no suggestions.
                try {
                    ClearInput();
                    sendCommitText("", false);
                    sendSetSuggestion(null, false, false);
                } catch (Exception e) {
                }
            }
        } else {
            if (chineseList.length() > 0) {
                ClearInput();
                sendCommitText("", false);
                updateCandidates();
            } else if (iComposing > 0) {
                ClearInput();
                sendCommitText("", false);
                updateCandidates();
            }
            // With nothing composing, the delete goes to the editor as a key event.
            sendKeyDownUp(KeyEvent.KEYCODE_DEL);
        }
        updateShiftKeyState(getCurrentInputEditorInfo());
    }

    private void toggleCapsLock() {
        mCapsLock = !mCapsLock;
        mLastShiftTime = 0;
        
        // While caps lock is on the shift state stays on; otherwise it flips.
        mInputView.setShiftState(mCapsLock || !mInputView.getShiftState());
    }
    
    private void checkToggleCapsLock() {
        long now = System.currentTimeMillis();
        // Two shift presses within 800 ms toggle caps lock, e.g. presses at 1000 and 1700 toggle,
        // a later one at 1900 only records its time.
        if (mLastShiftTime + 800 > now) {
            mCapsLock = !mCapsLock;
            // The time is reset so a third quick press starts a new pair instead of toggling
            // again.
            mLastShiftTime = 0;
        } else {
            mLastShiftTime = now;
        }
    }
    
    private void handleShift() {
        if (mInputView == null)
            return;
        
        if (iCurrentKBMode == 0) {
            // With "capLockLongPress" set, double-tapping shift never toggles caps lock here.
            if (!getSharedPreferences(getPackageName(),
                                      MODE_PRIVATE).getBoolean("capLockLongPress", false))
                checkToggleCapsLock();
            mInputView.setShiftState(mCapsLock ||
                                     !mInputView.getShiftState());
        }
    }

    private void sendSetComposingText(String sText, boolean bForceToList) {
        Message message = new Message();
        message.what = 4;
        Bundle bundle = new Bundle();
        bundle.putString("text", sText);
        bundle.putBoolean("reset", bForceToList);
        message.setData(bundle);
        uiMessageHandler.sendMessage(message);
    }

    /**
     * Any read or parse failure returns null, so callers must handle null.
     */
    private JSONArray loadJSONArrayFromRes(int iResId, String zName) {
        try {
            InputStream stream = m8_openInputStream(iResId, zName);
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();
            String zJson = new String(buffer, "UTF8");
            return new JSONArray(zJson);
        } catch (Exception e) {
            return null;
        }
    }

    private JSONObject loadJSONObjectFromRes(int iResId, String zName) {
        try {
            InputStream stream = m8_openInputStream(iResId, zName);
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();
            String zJson = new String(buffer, "UTF8");
            return new JSONObject(zJson);
        } catch (Exception e) {
            return null;
        }
    }
    
    private org.json.JSONArray emojikb_codes;
    private org.json.JSONArray symbol8_codes;
    private org.json.JSONArray symbol15_codes;

    // Splits the emoji code list into pages of 31 keys each
    private void loadPagedCodes() {
        org.json.JSONArray jsonContent = loadJSONArrayFromRes(R.raw.emoji_codes, "emoji_codes");
        try {
            // Reset to an empty array first, so a null or malformed code list leaves an empty
            // array instead of stale pages.
            emojikb_codes = new org.json.JSONArray();
            String s = "[\n[";
            int iCount = 0; String zJsonStart = "";
            for (int iCode = 0; iCode<jsonContent.length(); iCode++) {
                org.json.JSONObject jsonObject = jsonContent.getJSONObject(iCode);
                if (jsonObject.has("code")) {
                    org.json.JSONArray jsonCodes = jsonObject.getJSONArray("code");
                    for (int iIndex=0; iIndex<jsonCodes.length(); iIndex++) {
                        s = s.concat(zJsonStart);
                        s = s.concat("\n");
                        // Page codes run from -256 to -226, restarting at -256 on each new page.
                        s = s.concat("{\"code\":") + (iCount - 256);
                        s = s.concat(",\"output_code\":");
                        s = s.concat(String.valueOf(getCharCodeFromObject(jsonCodes.get(iIndex))));
                        s = s.concat("}");
                        // After the 31st entry (iCount was 30) the page is closed and a new one
                        // opened, so 32 codes give pages of 31 and 1.
                        if (iCount++<30)
                            zJsonStart = ",";
                        else {
                            iCount = 0; zJsonStart = "";
                            s = s.concat("],\n[");
                        }
                    }
                } else if (jsonObject.has("from") && jsonObject.has("to")) {
                    int iFrom = getCharCodeFromObject(jsonObject.get("from"));
                    int iTo = getCharCodeFromObject(jsonObject.get("to"));
                    while (iFrom<=iTo) {
                        s = s.concat(zJsonStart);
                        s = s.concat("\n");
                        s = s.concat("{\"code\":") + (iCount - 256);
                        s = s.concat(",\"output_code\":") + iFrom++ + "}";
                        if (iCount++<30)
                            zJsonStart = ",";
                        else {
                            iCount = 0; zJsonStart = "";
                            s = s.concat("],\n[");
                        }
                    }
                }
            }
            // An empty zJsonStart means the last entry closed a page, so the dangling ",\n[" is
            // cut off before the final bracket.
            if (zJsonStart.length()==0) {
                s = s.substring(0, s.length()-3).concat("\n]");
            } else
                s = s.concat("]\n]");
            emojikb_codes = new org.json.JSONArray(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        symbol8_codes = loadJSONArrayFromRes(R.raw.symbol8_codes, "symbol8_codes");
        symbol15_codes = loadJSONArrayFromRes(R.raw.symbol15_codes, "symbol15_codes");
    }

    /**
     * With bType, "#x41" and "#65" both give 65 and "A" gives its code point 65; without it,
     * "0x41" and "65" give 65. An empty string throws, and other types give inpDefaultValue.
     */
    private int getIntValueFromObject(Object obj, boolean bType, int inpDefaultValue) {
        int iValue;
        if (obj instanceof Number)
            iValue = ((Number)obj).intValue();
        else if (obj instanceof String) {
            String zData = (String)obj;
            int iBase;
            if (bType) {
                if ((zData.charAt(0)=='#') && (zData.length()>1)) {
                    zData = zData.substring(1);
                    if (zData.charAt(0)=='x') {
                        zData = zData.substring(1);
                        iBase = 16;
                    } else iBase = 10;
                    iValue = Integer.parseInt(zData, iBase);
                } else {
                    iValue = zData.codePointAt(0);
                }
            } else {
                if (zData.startsWith("0x")) {
                    zData = zData.substring(2);
                    iBase = 16;
                } else iBase = 10;
                iValue = Integer.parseInt(zData, iBase);
            }
        } else iValue = inpDefaultValue;
        return iValue;
    }
    /**
     * A non-numeric string throws NumberFormatException; other non-number types give
     * inpDefaultValue.
     */
    private float getFloatValueFromObject(Object obj, float inpDefaultValue) {
        float fValue;
        if (obj instanceof Number)
            fValue = ((Number)obj).floatValue();
        else if (obj instanceof String)
            fValue = Float.parseFloat((String)obj);
        else
            fValue = inpDefaultValue;
        return fValue;
    }

    /**
     * Objects that are neither Number nor String give 0.
     */
    private int getCharCodeFromObject(Object obj) {
        return getIntValueFromObject(obj, true, 0);
    }

}
