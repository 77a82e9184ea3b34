package com.rallenex.m8;
import android.content.Intent;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;

/**
 * Input method service: key codes from M8KeyboardView drive layer changes and composing text.
 * iCurrentKBMode 0 runs the English word search, 1 the Chinese search, 2 is the number pad, 3
 * symbol pages and 4 emoji pages.
 */
public class M8 extends InputMethodService implements M8KeyboardView.OnKeyboardActionListener {
    private M8KeyboardView mInputView;
    private SharedPreferences pref;

    private StringBuilder mComposing;
    private StringBuilder mEComposing;

    private boolean mPredictionOn;
    private boolean mCapsLock;

    private int currKeyPage;
    private int maxKeyPage;

    private JSONArray emojikb_codes;
    private JSONArray symbol15_codes;
    private JSONArray symbol8_codes;

    private int iCurrentKBMode;
    private int iPreviousKBMode;
    private boolean bM8Mode;
    private boolean bInputMicroMode;
    private boolean bInputMicroModeM8;
    private int currIME;
    private int prevKey;

    private Thread prevThread;

    private char lcFirst;
    private char lcLast;
    private int maxLCW;
    private String[] lcWords;

    private String rawInpString;
    private String imeStr;

    private String chineseList;
    private String chineseListSaved;
    private String prevChinList;

    private int maxWordList;
    private int currWordList;

    private boolean bWordNotFound;
    private boolean bLocateWord;
    private String locatedWord;

    private List<String> englishList;
    private int MaximeList;
    private int SaveEnglishS;

    private String MFUChinese;
    private String[] MFUEnglish;

    private int[] ime8MaxInp;
    private int[] ime15MaxInp;


    public void onKey(int primaryCode) {
        // Saved before prevKey is overwritten so the number pad auto-return below can look at the
        // key pressed before this one.
        int prevPrevKey = prevKey;
        prevKey = primaryCode;

        if (primaryCode == (-16386)) {
            toggleCapsLock();
            return;
        } else if (primaryCode == (-16380 /*ArrowSystemSwitcher*/)) {
            cleanupCommitText();
            cleanInput();

            InputMethodManager imeManager = (InputMethodManager) getApplicationContext()
                    .getSystemService(INPUT_METHOD_SERVICE);
            imeManager.showInputMethodPicker();
        } else if (primaryCode == (-16381)) // Switch m8/full keyboard

        {
            cleanupCommitText();
            cleanInput();
            bM8Mode = !bM8Mode;
            saveKeyboardModes();

            if (mInputView != null) {
                mInputView.assignKeyboard(generateKeyboardLayout(iCurrentKBMode));
                fixedCandidateOnOffSelector(iCurrentKBMode);
            }
        } else if (primaryCode == (-1029)) // Delete
        {
            handleBackspace();
        } else if (primaryCode == (-1028)) // Shift
        {
            handleShift();
        } else if (primaryCode == (-1030)) // Close
        {
            handleClose();
        } else if (primaryCode == (-16384)) // Options Menu
        {
            cleanupCommitText();
            handleClose();
            Intent settingsMenu = new Intent();
            settingsMenu.setClassName(this.getBaseContext(), this.getPackageName() + ".SettingActivity"); // Application package, activity class
            settingsMenu.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // run in separate task
            startActivity(settingsMenu);
        } else if (isWordSeparator(primaryCode) || primaryCode == ' ' || primaryCode == (int) '\n') {
            boolean bRequestUpdateSuggestion = true;
            // A space in mode 1 with both composing text and candidates is not sent as a key; only
            // cleanInputRaw(false) acts on it.
            if ((primaryCode == ' ') && (iCurrentKBMode == 1) && (chineseList.length() > 0) && (mComposing.length() > 0)) {
                bRequestUpdateSuggestion = false;
            }

            if (primaryCode == ' ') // Space Handler
            {
                cleanInputRaw(false);
            } else {
                cleanInputRaw(true);
            }

            if (bRequestUpdateSuggestion) {
                sendKey(primaryCode);
            }
            updateShiftKeyState(getCurrentInputEditorInfo());

            // Number Pad Layer Auto Return to Previous Layer
            if ((iCurrentKBMode == 3 || iCurrentKBMode == 2) && !pref.getBoolean("no_auto_back_numpad", false)) {
                // The first three checks ('(', '.', '-') keep the number pad on their own; the
                // rest keep it only when the key before this one was a digit. For example, "5"
                // then "+" stays here, while "+" after a letter falls through and returns to the
                // previous layer.
                if (iCurrentKBMode == 2 && (primaryCode == (int) '(' || primaryCode == (int) '.' || primaryCode == (int) '-'
                        || (primaryCode == (int) '<' || primaryCode == (int) '>' || primaryCode == (int) '('
                        || primaryCode == (int) ')' || primaryCode == (int) '=' || primaryCode == (int) '*'
                        || primaryCode == (int) '/' || primaryCode == (int) '-' || primaryCode == (int) '+'
                        || primaryCode == (int) '.') &&
                        (prevPrevKey >= (int) '0') && (prevPrevKey <= (int) '9'))) {
                    // stay on the current layer
                    return;
                } else {
                    // -1 means no layer to return to; the mode changes only when the view exists.
                    if (iPreviousKBMode != -1) {
                        if (mInputView != null) {
                            mInputView.assignKeyboard(generateKeyboardLayout(iPreviousKBMode));
                            fixedCandidateOnOffSelector(iPreviousKBMode);
                            iCurrentKBMode = iPreviousKBMode;
                            iPreviousKBMode = -1;
                        }
                    }
                }
            }

            // Clear suggestion bar after some time
            if (primaryCode != ' ') {
                // The Handler binds to the looper of the calling thread, so the suggestion bar is
                // cleared on that thread one second later. A space does not schedule this.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        sendSetSuggestion(null, false, false);
                    }
                }, 1000);
            }
        } else if (primaryCode == (-16385)) // Cycle Chinese IME
        {
            cleanInput();
            // currIME cycles 0 to 4, so ime8MaxInp and ime15MaxInp need at least five entries.
            if (currIME < 4) currIME++;
            else currIME = 0;
            saveKeyboardModes();

            if (mInputView != null) {
                mInputView.assignKeyboard(generateKeyboardLayout(iCurrentKBMode));
                fixedCandidateOnOffSelector(iCurrentKBMode);
            }
        } else if (primaryCode == (-16400 /*ArrowEN123*/)) {
            cleanInput();
            // Only the typing modes 0 and 1 are remembered, so leaving a nested layer returns to a
            // typing mode.
            if (iCurrentKBMode == 1 || iCurrentKBMode == 0) iPreviousKBMode = iCurrentKBMode;

            // Toggles between 0 and 1; from any other mode it goes to 0.
            iCurrentKBMode = (iCurrentKBMode == 0 ? 1 : 0);

            if (mInputView != null) {
                mInputView.assignKeyboard(generateKeyboardLayout(iCurrentKBMode));
                fixedCandidateOnOffSelector(iCurrentKBMode);
            }
        } else if (primaryCode == (-16391)) {
            cleanInput();
            iCurrentKBMode = 1;
            iPreviousKBMode = -1;

            if (mInputView != null) {
                mInputView.assignKeyboard(generateKeyboardLayout(iCurrentKBMode));
                fixedCandidateOnOffSelector(iCurrentKBMode);
            }
        } else if (primaryCode == (-16390)) {
            cleanInput();
            iCurrentKBMode = 0;
            iPreviousKBMode = -1;

            if (mInputView != null) {
                mInputView.assignKeyboard(generateKeyboardLayout(iCurrentKBMode));
                fixedCandidateOnOffSelector(iCurrentKBMode);
            }
        } else if (primaryCode == (-16389 /*ArrowEM*/)) {
            cleanInput();
            if (iCurrentKBMode == 1 || iCurrentKBMode == 0) iPreviousKBMode = iCurrentKBMode;
            iCurrentKBMode = 4;
            currKeyPage = 0;
            // maxKeyPage is the page count; the pager key wraps back to page 0 when it reaches it.
            maxKeyPage = emojikb_codes.length();

            if (mInputView != null) {
                mInputView.assignKeyboard(generateKeyboardLayout(iCurrentKBMode));
                fixedCandidateOnOffSelector(iCurrentKBMode);
            }
        } else if (primaryCode == (-16388 /*ArrowSym*/)) {
            cleanInput();
            if (iCurrentKBMode == 1 || iCurrentKBMode == 0) iPreviousKBMode = iCurrentKBMode;
            iCurrentKBMode = 3;
            currKeyPage = 0;
            // Symbol pages come from the table that matches the current key layout.
            maxKeyPage = (bM8Mode ? symbol8_codes.length() : symbol15_codes.length());

            if (mInputView != null) {
                mInputView.assignKeyboard(generateKeyboardLayout(iCurrentKBMode));
                fixedCandidateOnOffSelector(iCurrentKBMode);
            }
        } else if (primaryCode == (-16387 /*ArrowNum*/)) {
            cleanInput();
            if (iCurrentKBMode == 1 || iCurrentKBMode == 0) iPreviousKBMode = iCurrentKBMode;
            iCurrentKBMode = 2;

            if (mInputView != null) {
                mInputView.assignKeyboard(generateKeyboardLayout(iCurrentKBMode));
                fixedCandidateOnOffSelector(iCurrentKBMode);
            }
        } else if (primaryCode == (-16379 /*ArrowEnd*/)) {
            cleanInput();
            // With no remembered layer, this returns to mode 0.
            iCurrentKBMode = (iPreviousKBMode == -1 ? 0 : iPreviousKBMode);

            if (mInputView != null) {
                mInputView.assignKeyboard(generateKeyboardLayout(iCurrentKBMode));
                fixedCandidateOnOffSelector(iCurrentKBMode);
            }
            iPreviousKBMode = -1;
        } else if (primaryCode == (-16382 /*ArrowTC*/)) {
            if (iCurrentKBMode == 1) {
                int maxLen = (bM8Mode ? ime8MaxInp[currIME] : ime15MaxInp[currIME]);
                // The asterisk is added at most once, never in IME 4, never to empty composing
                // text and never once the IME's length limit is reached.
                if ((currIME == 4 || mComposing.length() >= maxLen) ||
                        (mComposing.indexOf("*") != -1) ||
                        (mComposing.length() <= 0)) ;
                else {
                    mComposing.append("*");
                    // clear previous Thread
                    if (prevThread != null) {
                        // Every key that starts a search first interrupts the previous search
                        // thread, so only the latest thread's result is shown.
                        final Thread pThread = prevThread;

                        try {
                            pThread.interrupt();
                        } catch (Exception exc) {
                        }
                    }
                    prevThread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                chineseListSaved = chineseList;

                                // The identity check drops results from a search that a newer key
                                // press has already replaced; interrupt() alone does not stop the
                                // old thread from finishing.
                                if (GetFirstList() && Thread.currentThread() == prevThread) {
                                    sendSetComposingText(chineseList.substring(0, 1), false);
                                } else {
                                    // A failed or superseded search puts back the candidate list
                                    // saved before GetFirstList ran.
                                    chineseList = chineseListSaved;
                                }
                            } catch (Exception exc) {
                            }
                        }
                    });
                    prevThread.start();
                }
            }
        } else if (primaryCode == (-16392 /*ArrowMic*/)) {
            cleanupCommitText();
            cleanInput();

            if (bM8Mode) bInputMicroModeM8 = !bInputMicroModeM8;
            else bInputMicroMode = !bInputMicroMode;

            if (mInputView != null) {
                mInputView.assignKeyboard(generateKeyboardLayout(iCurrentKBMode));
                fixedCandidateOnOffSelector(iCurrentKBMode);
            }
        } else if (primaryCode == (-16383 /*ArrowPager*/)) {
            // Pages run from 0 to maxKeyPage - 1 and wrap.
            if (++currKeyPage >= maxKeyPage)
                currKeyPage = 0;

            if (mInputView != null) {
                mInputView.assignKeyboard(generateKeyboardLayout(iCurrentKBMode));
                fixedCandidateOnOffSelector(iCurrentKBMode);
            }
        } else if (primaryCode == (-1024)) {
            // Arrow Left
            sendKeyDownUp(KeyEvent.KEYCODE_DPAD_LEFT);
        } else if (primaryCode == (-1025)) {
            // Arrow Right
            sendKeyDownUp(KeyEvent.KEYCODE_DPAD_RIGHT);
        } else if (primaryCode == (-1026)) {
            // Arrow Up
            sendKeyDownUp(KeyEvent.KEYCODE_DPAD_UP);
        } else if (primaryCode == (-1027)) {
            // Arrow Down
            sendKeyDownUp(KeyEvent.KEYCODE_DPAD_DOWN);
        } else {
            // Numerical keys
            if (bM8Mode) {
                if (primaryCode >= 2 && primaryCode <= 9) {
                    // In m8 mode, key codes 2-9 are the gesture keys
                    // and are appended to the composing text as digits
                    if (iCurrentKBMode == 0) {
                        // Clear input if a word is already not found
                        if (bWordNotFound)
                            ClearInput();

                        // StringBuilder.append(int) writes the decimal digits, so key 5 adds "5".
                        mComposing.append(primaryCode);
                        // Each new key restarts paging of the word list.
                        maxWordList = 0;
                        currWordList = 0;
                        // clear previous Thread
                        if (prevThread != null) {
                            final Thread pThread = prevThread;

                            try {
                                pThread.interrupt();
                            } catch (Exception exc) {
                            }
                        }
                        prevThread = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    bLocateWord = SearchWordList8(false);

                                    if (bLocateWord && Thread.currentThread() == prevThread) {
                                        sendSetComposingText(locatedWord, false);
                                    }
                                } catch (Exception exc) {
                                }
                            }
                        });
                        prevThread.start();
                        return;
                    } else {
                        int maxLen = ime8MaxInp[currIME];
                        // Without ChineseEnglishMerge, input stops at the IME's length limit, and
                        // IME 4 accepts only keys 2 to 6.
                        if ((mComposing.length() >= maxLen && !pref.getBoolean("ChineseEnglishMerge", false)) ||
                                (!pref.getBoolean("ChineseEnglishMerge", false) && currIME == 4 &&
                                        (primaryCode < 2 || primaryCode > 6)))
                            return;

                        // Keeps the candidate list from before this key.
                        prevChinList = chineseList;
                        mComposing.append(primaryCode);
                        // With the merge on, mEComposing gets the same keys as mComposing.
                        if (pref.getBoolean("ChineseEnglishMerge", false))
                            mEComposing.append(primaryCode);

                        // clear previous Thread
                        if (prevThread != null) {
                            final Thread pThread = prevThread;

                            try {
                                pThread.interrupt();
                            } catch (Exception exc) {
                            }
                        }
                        prevThread = new Thread(new chineseWordSearch(false /*numerical keys*/));
                        prevThread.start();
                        return;
                    }
                }
            } else {

                // In 15 mode, alpha keys are called just by their alpha letters
                // All keys 15 mode are alpha letter keys "A", "B", "C"...

                if ((primaryCode >= (int) 'A') && (primaryCode <= (int) 'N')) {
                    if (iCurrentKBMode == 0)
                    {
                        // Clear input if a word is already not found
                        if (bWordNotFound)
                            ClearInput();

                        mComposing.append((char) primaryCode);
                        maxWordList = 0;
                        currWordList = 0;
                        // clear previous Thread
                        if (prevThread != null) {
                            final Thread pThread = prevThread;

                            try {
                                pThread.interrupt();
                            } catch (Exception exc) {
                            }
                        }
                        prevThread = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    bLocateWord = SearchWordList15(false);

                                    if (bLocateWord && Thread.currentThread() == prevThread) {
                                        sendSetComposingText(locatedWord, false);
                                    }
                                } catch (Exception exc) {
                                    exc.printStackTrace();
                                }
                            }
                        });
                        prevThread.start();
                        return;
                    } else {
                        int maxLen = ime15MaxInp[currIME];
                        if ((mComposing.length() >= maxLen && !pref.getBoolean("ChineseEnglishMerge", false)) ||
                                (!pref.getBoolean("ChineseEnglishMerge", false) && currIME == 4 &&
                                        (primaryCode < (int) 'A' || primaryCode > (int) 'F'))
                                )
                            return;

                        // Are we in an AW stroke key so we can have a prediction list without having to hit the asterisk key?
                        boolean inAboveWordKey = ((currIME == 1 || currIME == 3) && (primaryCode == (int) 'K')) || (currIME == 4 && (primaryCode > (int) 'F'));

                        // Only update composing if, you know, it's a composing word and we have not hit AW yet and we're not in a chinese prediction IME.
                        if (!inAboveWordKey) {
                            prevChinList = chineseList;

                            // In IME 4, letter keys are stored as digits: 'A' becomes "2" etc.
                            if (currIME == 4) mComposing.append(primaryCode - ((int) 'A') + 2);
                            else mComposing.append((char) primaryCode);
                        }

                        if (pref.getBoolean("ChineseEnglishMerge", false))
                            mEComposing.append((char) primaryCode);

                        // clear previous Thread
                        if (prevThread != null) {
                            final Thread pThread = prevThread;

                            try {
                                pThread.interrupt();
                            } catch (Exception exc) {
                            }
                        }
                        prevThread = new Thread(new chineseWordSearch(inAboveWordKey));
                        prevThread.start();
                        return;
                    }
                }
            }
            // Other negative codes do nothing here, except -1009, which types a tab (code 9).
            if (primaryCode >= 0)
            {
                handleCharacter(primaryCode);

                // In m8 mode on the number pad, switch the mode key to English
                if (bM8Mode && iCurrentKBMode == 2) // Numeric Pad
                {
                    mInputView.ChangeKey(-16391, -16390, "EN");
                }
            } else if (primaryCode == -1009) {
                handleCharacter(9);
            }
        }
    }

    /**
     * Commits the text as one batch edit; does nothing when no editor is connected.
     */
    public void onText(CharSequence text) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null)
            return;
        ic.beginBatchEdit();
        ic.commitText(text, 1);
        ic.endBatchEdit();
        updateShiftKeyState(getCurrentInputEditorInfo());
    }


    public void swipeDown() {
        handleClose();
    }


    /**
     * Commits one key's character; in mode 0 with the 15-key layout, letters build a predicted
     * word.
     */
    private void handleCharacter(int primaryCode) {
        // Code points outside the BMP are committed as a surrogate pair
        if (primaryCode > 0xFFFF) {
            int offset = primaryCode - 0x10000;
            // Splits a code point above the BMP into a UTF-16 pair. For example, 0x1F600 gives
            // offset 0xF600, so the high unit is 0xD800|0x3D = 0xD83D and the low unit is
            // 0xDC00|0x200 = 0xDE00.
            char[] surrogates = {(char) ((offset >> 10) | 0xD800), (char) ((offset & 0x3FF) | 0xDC00)};
            sendCommitText(new String(surrogates), true);
            rawInpString = "";
            return;
        }
        // Shift uppercases the character only while the input view is shown.
        if (isInputViewShown() && mInputView.getShiftState()) {
            primaryCode = Character.toUpperCase(primaryCode);
        }
        if (iCurrentKBMode == 0 && !bM8Mode) {
            if (Character.isLetter(primaryCode) && mPredictionOn) {
                // rawInpString holds the typed letters, and mComposing holds their stroke code for
                // the search.
                rawInpString = rawInpString + String.valueOf((char) primaryCode);
                mComposing.setLength(0);
                mComposing.append(strokeCode(rawInpString));
                // clear previous Thread
                if (prevThread != null) {
                    final Thread pThread = prevThread;

                    try {
                        pThread.interrupt();
                    } catch (Exception exc) {
                    }
                }
                prevThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            bLocateWord = SearchWordList15(false);
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }
                });
                prevThread.start();
                // The composing text shows the typed letters, capitalised by capWords, not the
                // search result.
                sendSetComposingText(capWords(rawInpString), true);
            } else if (rawInpString.length() > 0) {
                // A non-letter first commits the pending letters, then itself, then clears the
                // suggestion bar.
                sendCommitText(rawInpString, false);
                rawInpString = "";
                sendCommitText(String.valueOf((char) primaryCode), true);
                sendSetSuggestion(null, false, false);
            } else {
                sendCommitText(String.valueOf((char) primaryCode), true);
            }
        } else {
            // Outside mode 0 with the 15-key layout, pending letters are dropped, not committed.
            rawInpString = "";
            sendCommitText(String.valueOf((char) primaryCode), true);
        }
    }

    void ClearInput() {
        ClearInputRaw(false);
    }

    /**
     * Resets all composing and search state; keepSuggestion leaves the suggestion bar as it is.
     */
    void ClearInputRaw(boolean keepSuggestion) {
        mComposing.setLength(0);
        mEComposing.setLength(0);
        imeStr = "";
        rawInpString = "";
        englishList = null;
        bLocateWord = false;
        bWordNotFound = false;
        MaximeList = 0;
        SaveEnglishS = 0;
        chineseList = "";
        if (!keepSuggestion) {
            sendSetSuggestion(null, false, false);
        }
    }

    public void loadKeyboardModes() {
        bInputMicroMode = pref.getBoolean("inputInMicroMode", true);
        bInputMicroModeM8 = pref.getBoolean("inputInMicroModeM8", true);
        bM8Mode = pref.getBoolean("M8Mode", true);
        // The current currIME is the default when nothing is stored yet.
        currIME = pref.getInt("chineseIME", currIME);
    }

    public void saveKeyboardModes() {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("inputInMicroMode", bInputMicroMode);
        editor.putBoolean("inputInMicroModeM8", bInputMicroModeM8);
        editor.putBoolean("M8Mode", bM8Mode);
        editor.putInt("chineseIME", currIME);
        // commit() writes synchronously before returning.
        editor.commit();
    }

    public void loadMFU() {
        MFUChinese = pref.getString("chineseMFU", "");
        // Keys run englishMFU0 to englishMFU25, so MFUEnglish needs at least 26 entries.
        for (int i = 0; i < 26; i++) {
            MFUEnglish[i] = pref.getString("englishMFU" + i, "");
        }
    }

    public void saveMFU() {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("chineseMFU", MFUChinese);
        for (int i = 0; i < 26; i++) {
            editor.putString("englishMFU" + i, MFUEnglish[i]);
        }
        editor.commit();
    }

    /**
     * Caps lock uppercases the whole word; shift alone capitalises only the first letter. With
     * shift on, wStr must be non-empty for substring(0, 1).
     */
    private String capWords(String wStr) {
        if (!mCapsLock && !mInputView.getShiftState()) {
            return wStr;
        } else if (mCapsLock) {
            return wStr.toUpperCase();
        } else {
            return wStr.substring(0, 1).toUpperCase() + wStr.substring(1);    // Capitalize First Letter
        }
    }

    /**
     * Expects lcWords sorted by first character and returns an index whose word starts with first,
     * not always the lowest one; -1 outside lcFirst to lcLast or when not found.
     */
    private int FindLCWord(char first) {
        if (first < lcFirst)
            return -1;
        if (first > lcLast)
            return -1;

        int oldl = 0, oldh = maxLCW - 1;
        int newp = (oldl + oldh) / 2;

        // binary search down to a small range, then a linear scan for the rest
        while ((oldh > oldl + 20)) {
            newp = (oldh + oldl) / 2;    // find midway point

            // determine if we found it or not
            if (lcWords[newp].charAt(0) > first)
                oldh = newp;     // shift down, its lower
            else if (lcWords[newp].charAt(0) >= first)
                return newp;          // found it!
            else
                oldl = newp;     // shift up, its higher
        } // while
        for (int ct = oldl; ct < oldh; ct++) {
            if (lcWords[ct].charAt(0) == first)
                return ct;
        }
        return -1;
    }

    /**
     * Fills lcWords from the lc000 resource, one line per entry; lcWords must be large enough for
     * every line.
     */
    private void loadLC() {
        int i;
        String temp;
        String line;
        InputStream is;
        maxLCW = 0;
        // start reading list from resource file
        File filesDir = new File(getCacheDir(), "/LCWords");

        try {
            is = m8_openInputStream(R.raw.lc000, "lc000");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            temp = new String(buffer, "UTF8");
            while ((i = temp.indexOf('\n')) != -1) {
                // adding word
                line = temp.substring(0, i);
                String utf8Str;
                if (temp.length() > (i + 1))
                    temp = temp.substring(i + 1);
                else
                    temp = "";

                // strip a trailing carriage return
                if (line.charAt(line.length() - 1) == '\r')
                    line = line.substring(0, line.length() - 1);
                lcWords[maxLCW] = line;
                // A cached file named after the line's first character replaces that line's entry.
                File filePath = new File(filesDir, line.substring(0, 1) + ".lcword");
                if (filePath.exists()) {
                    try {
                        FileInputStream iStream = new FileInputStream(filePath);
                        buffer = new byte[iStream.available()];
                        iStream.read(buffer);
                        iStream.close();
                        utf8Str = new String(buffer, "UTF8");
                        lcWords[maxLCW] = utf8Str;
                    } catch (Exception e) {
                    }
                }
                // lcFirst comes from the first line and lcLast from the last one; with a single
                // line lcLast is not set here.
                if (maxLCW == 0)
                    lcFirst = line.charAt(0);
                else
                    lcLast = line.charAt(0);
                maxLCW++;

                // The loop also ends when no newline remains, so a last line without a trailing
                // newline is not read.
                if (temp.length() <= 0)
                    break;
            }
        } catch (Exception e) {
            String strError = "exception=" + e.toString();
            Log.v("HERE", strError);
        }
    }

}
