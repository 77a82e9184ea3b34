/*
 * Runs an Android input method whose keyboards are built from JSON layout files and whose keys
 * become English words or Chinese characters found in fixed-length record files. onCreate and
 * onInitializeInterface copy bundled raw files into the cache dir, read per-first-key start and
 * end record numbers, and keep one open stream per dictionary, which the record readers reposition
 * between calls. onKey appends key codes to mComposing and starts a worker thread that searches
 * and publishes candidates; searches give up when mComposing changes length or, on most paths,
 * when prevThread is newer. Worker threads post editor and candidate updates to uiMessageHandler
 * as messages, and usage orders, follower lists and mode choices persist in SharedPreferences or
 * cache files.
 */
package com.rallenex.m8;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.method.MetaKeyKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Input method service: key codes from M8KeyboardView drive layer changes and composing text.
 * iCurrentKBMode 0 runs the English word search, 1 the Chinese search, 2 is the number pad, 3
 * symbol pages and 4 emoji pages.
 *
 * Input method service that turns typed key sequences into Chinese candidate lists, using
 * per-first-key record ranges for each input method and 8-key or 15-key layout.
 */
public class M8 extends InputMethodService
        implements M8KeyboardView.OnKeyboardActionListener {


    /**
     * Message.what codes for uiMessageHandler. Each send helper fills a Bundle with the keys its
     * case reads: text and reset for commits and composing text, suggestion for the list, and
     * completion and typeValid, which are passed on to setSuggestions.
     */
    private final int mkb_keydownup = 0;
    private final int mkb_committext = 1;
    private final int mkb_clearsuggestions = 2;
    private final int mkb_setsuggestions = 3;
    private final int mkb_setcomposingtext = 4;
    private final int mkb_finishcomposing = 5;
    private final int mkb_keydown = 8;
    private final int mkb_keyup = 9;
    private final int mkb_appendsuggestions = 10;

    /**
     * Mode numbers double as the keyboardId that generateKeyboardLayout and
     * fixedCandidateOnOffSelector switch on; the fixed candidate bar is allowed only for
     * kbmode_english and kbmode_chinese.
     */
    private final int kbmode_english = 0;
    private final int kbmode_chinese = 1;
    private final int kbmode_numpad = 2;
    private final int kbmode_symbol = 3;
    private final int kbmode_emoji = 4;
    private int iCurrentKBMode = kbmode_english;
    /**
     * bM8Mode picks the 8-key family (letter keys report codes 2 to 9) over the 15-key family
     * (codes 'A' to 'N'); the record readers, index arrays and searches check it on every call, so
     * the stream they read follows its current value.
     */
    private boolean bM8Mode = true;
    /**
     * bInputMicroMode belongs to the 15-key family and bInputMicroModeM8 to the 8-key family; each
     * picks the compact layout (m15 or m8, searched key by key) over the full one (qwerty or
     * multitap8). Code that needs the active one tests bM8Mode first, as handleBackspace does.
     */
    private boolean bInputMicroMode = true;
    private boolean bInputMicroModeM8 = true;
    /**
     * Holds the typing mode to go back to from a number, symbol or emoji layer, or -1 for none;
     * onKey only ever stores kbmode_english or kbmode_chinese here.
     */
    private int iPreviousKBMode = -1;

    /**
     * Chinese input method in use, 0 to 4: KEY_IME_SWITCH steps it 0,1,2,3,4,0, saveKeyboardModes
     * stores it as chineseIME, and it indexes ime8MaxInp and ime15MaxInp and picks the index
     * arrays in GetFirstList. Method 4 reads PenFh and the Pen arrays on both families.
     */
    private int currIME = 0;

    /**
     * Page shown on the symbol or emoji layer and the page count; KEY_SYM_PANEL and
     * KEY_EMOJI_PANEL set them, and KEY_PAGING wraps, so with 3 pages the order is 0, 1, 2, 0.
     */
    private int currKeyPage = 0;
    private int maxKeyPage = 0;

    private SharedPreferences pref = null;
    /**
     * mInputView is the keyboard. mCandidateView is the list returned to the system from
     * onCreateCandidatesView, which uiMessageHandler may move into a popup; fCandidateView is the
     * fixed bar handed to the keyboard for the always_on_candidate setting.
     */
    private M8KeyboardView mInputView = null;
    private M8CandidateView mCandidateView = null;
    private M8CandidateView fCandidateView = null;
    private Context myContext = null;

    /**
     * Characters read from the word_separators string resource; isWordSeparator tests a key code
     * against it, and onKey treats such a key like space or Enter.
     */
    private String mWordSeparators;

    private String packageName = "";
    /**
     * Last code passed to onKey; the next call keeps it as prevPrevKey so the number pad can tell
     * whether the key before an operator was a digit.
     */
    private int prevKey = 0;
    private int maxWordList = 0;
    private int currWordList = 0;

    // Raw dictionary streams
    private InputStream en8Fh;
    /**
     * Each stream is opened once in loadIME and kept open. It keeps its position between calls:
     * ReadIMERecord rewinds and seeks, SkipIMERecord moves on from where the last read stopped,
     * and ReadIMENextRecord reads the record that follows, so a search issues them in that order
     * on one stream.
     */
    private InputStream Cn8Fh;
    private InputStream Cj8Fh;
    private InputStream Qk8Fh;
    private InputStream Ph8Fh;
    private InputStream en15Fh;
    private InputStream Cn15Fh;
    private InputStream Cj15Fh;
    private InputStream Qk15Fh;
    private InputStream Ph15Fh;
    private InputStream PenFh;

    // Start / end indexes per key page
    private int[] EN8SIdx = new int[8];
    /**
     * Filled by loadIME with record numbers plus one: a 0/0 pair means no record starts with that
     * key, and searches subtract 1 before use. Slot n of an 8-entry array is for key '2'+n, of a
     * 15-entry array for key 'A'+n; for example key '4' reads slot 2.
     */
    private int[] EN8EIdx = new int[8];
    private int[] CN8SIdx = new int[8];
    private int[] CN8EIdx = new int[8];
    private int[] CJ8SIdx = new int[8];
    private int[] CJ8EIdx = new int[8];
    private int[] QK8SIdx = new int[8];
    private int[] QK8EIdx = new int[8];
    private int[] PH8SIdx = new int[8];
    private int[] PH8EIdx = new int[8];
    private int[] EN15SIdx = new int[15];
    private int[] EN15EIdx = new int[15];
    private int[] CN15SIdx = new int[15];
    private int[] CN15EIdx = new int[15];
    private int[] CJ15SIdx = new int[15];
    private int[] CJ15EIdx = new int[15];
    private int[] QK15SIdx = new int[15];
    private int[] QK15EIdx = new int[15];
    private int[] PH15SIdx = new int[15];
    private int[] PH15EIdx = new int[15];
    private int[] PenSIdx = new int[8];
    private int[] PenEIdx = new int[8];

    /**
     * User dictionary lines of the form "\n<code>\t<word> ", grouped by the first code character,
     * built by loadUserDict and scanned by the English searches; UDStroke15 slot n holds codes
     * starting with 'A'+n.
     */
    private String[] UDStroke15 = new String[15];
    private String[] UDStroke8 = new String[8];

    // START - CANDIDATE WINDOW ========================================================================
    private PopupWindow mPopupCandidate = null;
    /**
     * Starts true and is set to false the first time uiMessageHandler shows mCandidateView in
     * mPopupCandidate; nothing sets it back, so from then on the popup is used and is dismissed
     * whenever suggestions are cleared.
     */
    private boolean bSysCandidateView = true;

    // END - CANDIDATE WINDOW ========================================================================

    private CompletionInfo[] mCompletions;
    /**
     * mComposing holds the key codes typed so far: digits '2' to '9' on 8-key layouts, letters 'A'
     * to 'N' on 15-key ones, and '*' for the wildcard. mEComposing mirrors the keys for the
     * English half of ChineseEnglishMerge; on 15 keys it gets the letter even when mComposing gets
     * a digit or nothing.
     */
    private StringBuilder mComposing = new StringBuilder();
    private StringBuilder mEComposing = new StringBuilder();
    private boolean mPredictionOn = false;
    private boolean mCompletionOn;
    private boolean mURLKey = false;
    private boolean mCapsLock;
    /**
     * mLastShiftTime is the time of the last shift press for checkToggleCapsLock, 0 when none is
     * pending; mMetaState carries MetaKeyKeyListener state between hardware key presses.
     */
    private long mLastShiftTime;
    private long mMetaState;
    /**
     * Emoji pages of 31 {code, output_code} objects, built once by loadPagedCodes; the emoji
     * layer's maxKeyPage is its length.
     */
    private JSONArray emojikb_codes;
    private EditorInfo currentInputAttribute = null;

    /**
     * 26 buckets of picked English words: slot k holds words whose first character is 'a'+k, or
     * whose second is when the first sorts below 'a'. Each word is followed by one space, so
     * contains(word + " ") tests membership. Saved as englishMFU0 to englishMFU25.
     */
    private String[] MFUEnglish = new String[26];
    /**
     * Set while parsing a layout when a key has an input_toggle object with toggle_keycode;
     * generateKeyboardLayout resets both before each parse.
     */
    private boolean bInputToggle = false;
    private JSONObject toggleKey = null;
    /**
     * The newest worker thread. A new search interrupts the old one and replaces this field, and
     * the search workers compare Thread.currentThread() with it to drop results once a newer key
     * has replaced them.
     */
    private Thread prevThread = null;


    // Chinese (M8) ====================================================================================

    private JSONArray symbol8_codes;

    // Chinese (M15) ====================================================================================

    private JSONArray symbol15_codes;

    // Pinyin ====================================================================================
    private String prevChinList;
    private int currimeList = 0;
    private int MaximeList;
    private int currHLime;

    // Unlimited (LC) ====================================================================================

    private boolean bShowIMEStr = false;
    private boolean bLocateWord = false;
    /**
     * Recently committed Chinese characters, newest first, each once; sendChineseCharacter moves
     * each committed character to the front, and GetFirstList ranks candidates by their index
     * here. Saved as chineseMFU.
     */
    private String MFUChinese = "";

    /**
     * Committed characters waiting for the follower-list worker in sendChineseCharacter; both the
     * producer and the worker change it only inside a block synchronized on the service.
     */
    private String chineseStack = "";
    /**
     * Key characters of the first and last lcWords lines, bounds that FindLCWord checks before
     * searching.
     */
    private char lcFirst = 0;
    private char lcLast = 0;
    /**
     * One line per key character: the character, then the characters offered after it. Filled by
     * loadLC up to maxLCW entries in first-character order so FindLCWord can bisect, and reordered
     * by processChineseLC.
     */
    private String[] lcWords = new String[4096];
    private int maxLCW = 0;

    /**
     * Letters typed on the full 15-key (qwerty) layout in English; mComposing holds their
     * strokeCode15 form for the search while the editor shows this text.
     */
    private String rawInpString = "";
    private String imeStr = "";
    /**
     * Characters now shown as Chinese candidates, one character per candidate, so candidate i is
     * chineseList.charAt(i); pickSuggestionManually and sendListChinese rely on that. GetFirstList
     * leaves it at most MaxList long.
     */
    private String chineseList = "";
    /**
     * Set when an English search finds nothing for the keys so far; the searches then return at
     * once, and the next letter key clears the input before starting again.
     */
    private boolean bWordNotFound = false;
    /**
     * Upper bound on the candidates GetFirstList shows.
     */
    private int MaxList = 124;
    /**
     * Words now shown from the English search, in display order; pickSuggestionManually indexes
     * it, after the Chinese candidates in merged mode.
     */
    private List<String> englishList = null;
    /**
     * First candidate of the last English search, shown as composing text and committed by
     * cleanInputRaw.
     */
    private String locatedWord = "";

    //current record no
    private int IMEcurrRecno = 0;
    //first record no
    private int IMEFindS = 0;
    //last record no
    private int IMEFindE = 0;
    // indexed by IME: 0=CN, 1=QK, 2=PH, 3=CJ, 4=Pen
    private int[] ime8MaxInp = new int[7];
    /**
     * Field widths in bytes from each data file's header: a record is MaxInp bytes of key code
     * followed by MaxWord bytes of text, zero-padded, so its length is their sum; 6 and 9 give
     * 15-byte records. The ime8 and ime15 arrays are indexed by currIME.
     */
    private int[] ime8MaxWord = new int[7];
    private int en8IMEMaxInp = 0;
    private int en8IMEMaxWord = 0;
    private int[] ime15MaxInp = new int[7];
    private int[] ime15MaxWord = new int[7];
    private int en15IMEMaxInp = 0;
    private int en15IMEMaxWord = 0;
    //current record keycode
    private String IMEcurrKeycode = "";
    //current record chinese word
    private String IMEcurrChinword = "";
    private int SaveEnglishS = 0;
    private int SaveEnglishE = 0;


    // Methods - START =============================================================================

    /**
     * Main initialization of the input method component.  Be sure to call
     * to super class.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mWordSeparators = getResources().getString(R.string.word_separators);
        packageName = getApplicationContext().getPackageName();
        pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        // The order matters: pref must be read before convertOldSetting rewrites it, and
        // loadPagedCodes runs before onInitializeInterface copies raw files to the cache, so when
        // the cache has no copy yet m8_openInputStream falls back to the bundled resource.
        convertOldSetting();
        loadPagedCodes();
        myContext = getApplicationContext();

    }

    /**
     * This is the point where you can do all of your UI initialization.  It
     * is called after creation and any configuration change.
     */
    @Override
    public void onInitializeInterface() {
        // Reads saved flags, but loadKeyboardModes below reads bM8Mode and both micro flags again
        // from the keys M8Mode, inputInMicroMode and inputInMicroModeM8, and those later values
        // are the ones kept.
        iCurrentKBMode = pref.getInt("lastKBMode", kbmode_english);
        bM8Mode = pref.getBoolean("M8Layout", true);
        bInputMicroMode = pref.getBoolean("KBMicroMode", true);
        bInputMicroModeM8 = pref.getBoolean("M8MicroMode", true);
        // Raw files are copied first so the loads that follow open the cache copies through
        // m8_openInputStream; loadIME must run before any search, since it opens the record
        // streams and fills the index arrays.
        saveRawFilesToLocal();
        loadKeyboardModes();
        loadIME();
        loadLC();
        loadMFU();
        loadUserDict();
    }


    /**
     * This is the main point where we do our initialization of the input method
     * to begin operating on an application.  At this point we have been
     * bound to the client, and are now receiving all of the detailed information
     * about the target of our edits.
     */
    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        // ClearInput empties all composing state and posts a clear-suggestions message before the
        // new field's settings are applied.
        ClearInput();
        // Reset our state.  We want to do this even if restarting, because
        // the underlying state of the text editor could have changed in any way.
        if (!restarting) {
            // Clear shift states.
            mMetaState = 0;
        }

        mPredictionOn = false;
        mCompletionOn = false;
        mCompletions = null;
        mURLKey = false;
        // We are now going to initialize our state based on the type of
        // text being edited.
        int inputType = attribute.inputType & InputType.TYPE_MASK_CLASS;
        // Only the class bits pick the mode: text fields get English with prediction, number,
        // phone and date fields get the number pad, and anything else gets English with prediction
        // too.
        switch (inputType) {
            case InputType.TYPE_CLASS_TEXT:
                iCurrentKBMode = kbmode_english;
                mPredictionOn = true;
                int inputvariation = attribute.inputType & InputType.TYPE_MASK_VARIATION;
                if (inputvariation == InputType.TYPE_TEXT_VARIATION_PASSWORD || inputvariation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    // Deactivate M8 for PASSWORD entry. The choice is stored first, unless a restart
                    // finds it set aside already, and onFinishInput takes it back.
                    if (bM8Mode)
                        saveKeyboardModes();
                    bM8Mode = false;
                    mPredictionOn = false;
                }
                // Turn off suggestion list for EMAIL, URL and filter fields
                if (inputvariation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                        inputvariation == InputType.TYPE_TEXT_VARIATION_URI ||
                        inputvariation == InputType.TYPE_TEXT_VARIATION_FILTER) {
                    mURLKey = true;
                    mPredictionOn = false;
                }

                // Auto-complete fields use the editor's completions through onDisplayCompletions,
                // and only when the IME runs fullscreen.
                if ((attribute.inputType & InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0) {
                    mPredictionOn = false;
                    mCompletionOn = isFullscreenMode();
                }

                // We now look for a few special variations of text that will
                // modify our behavior.
                updateShiftKeyState(attribute);
                break;

            case InputType.TYPE_CLASS_NUMBER:
            case InputType.TYPE_CLASS_PHONE:
            case InputType.TYPE_CLASS_DATETIME:
                // Numbers, phones and dates use the number pad
                iCurrentKBMode = kbmode_numpad;
                break;
            default:
                // For all unknown input types, default to the alphabetic
                // keyboard with no special features.
                mPredictionOn = true;
                iCurrentKBMode = kbmode_english;
                updateShiftKeyState(attribute);

        }

        currentInputAttribute = attribute;

    }


    /**
     * This is called when the user is done editing a field.  We can use
     * this to reset our state.
     */
    @Override
    public void onFinishInput() {
        super.onFinishInput();
        ClearInput();
        // Without the always-on bar, the system candidate area is hidden and any popup dismissed;
        // with it, only the fixed bar's contents are cleared and the bar hidden.
        if (!pref.getBoolean("always_on_candidate", false)) {
            setCandidatesViewShown(false);
            if (!bSysCandidateView) {
                if (mPopupCandidate != null) {
                    mPopupCandidate.dismiss();
                    mPopupCandidate = null;
                }
            }
        } else {
            if (fCandidateView != null) {
                fCandidateView.clear();
                mInputView.showFixedCandidate(false);
            }
        }
        // Usage data and keyboard modes are persisted each time a field ends, not only when the
        // service is destroyed. The M8 layout choice, saved whenever it is switched, comes back
        // after a password field set it aside.
        bM8Mode = pref.getBoolean("M8Mode", bM8Mode);
        saveMFU();
        saveKeyboardModes();
        if (mInputView != null)
            mInputView.closing();
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);
        // With always_on_candidate, the keyboard reserves room for the fixed bar only in English
        // and Chinese modes; other layers get height 0. This reads mInputView and fCandidateView,
        // so onCreateInputView and onCreateCandidatesView must have run.
        if (pref.getBoolean("always_on_candidate", false)) {
            if (iCurrentKBMode == kbmode_chinese || iCurrentKBMode == kbmode_english) {
                mInputView.setCandidate(fCandidateView.calculatedHeight());
                mInputView.showFixedCandidate(true);
            } else {
                mInputView.setCandidate(0);
            }
        } else {
            mInputView.setCandidate(0);
        }
        if (attribute != null) {
            if (iCurrentKBMode == kbmode_english) {
                updateShiftKeyState(attribute);
            }
            currentInputAttribute = attribute;
        }
        // The layout is rebuilt each time the view starts, from the mode onStartInput chose, so a
        // number field opens on the number pad.
        mInputView.assignKeyboard(generateKeyboardLayout(iCurrentKBMode));
        fixedCandidateOnOffSelector(iCurrentKBMode);
        mInputView.closing();
        ClearInput();
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,
                                  int newSelStart, int newSelEnd,
                                  int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
                candidatesStart, candidatesEnd);
        // The cursor moved away from the composing text: drop it
        if (mComposing.length() > 0 && (newSelStart != candidatesEnd
                || newSelEnd != candidatesEnd)) {
            // For example, composing text spanning 10 to 13 with the cursor at 13 is kept; a tap
            // that moves the cursor to 5 clears the state and finishes the composition, leaving
            // the text in the editor.
            ClearInput();
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
                ic.finishComposingText();
            }
        }
    }

    @Override
    public void onComputeInsets(Insets outInsets) {
        super.onComputeInsets(outInsets);
        // Outside fullscreen the content inset is set to the visible inset, so the application
        // lays itself out above everything the IME window shows, the candidate area included.
        if (!isFullscreenMode()) {
            outInsets.contentTopInsets = outInsets.visibleTopInsets;
        }
    }

    @Override
    public View onCreateInputView() {
        // Pending user-dictionary edits are loaded before the first keyboard is built, and the
        // view always starts on the English layout; onStartInputView then rebuilds it for the
        // field's mode.
        mInputView = new M8KeyboardView(this);
        mInputView.assignServiceContainer(this);
        mInputView.setOnKeyboardActionListener(this);
        checkLoadUserDict();
        mInputView.assignKeyboard(generateKeyboardLayout(kbmode_english));
        fixedCandidateOnOffSelector(kbmode_english);
        return mInputView;
    }

    @Override
    public View onCreateCandidatesView() {
        // Two candidate views are made: fCandidateView goes into the keyboard as the fixed bar,
        // and mCandidateView is returned to the system, which uiMessageHandler may later move into
        // a popup. mInputView must already exist here.
        fCandidateView = new M8CandidateView(this);
        fCandidateView.setService(this);
        if (pref.getBoolean("always_on_candidate", false)) {
            mInputView.setCandidate(fCandidateView.calculatedHeight());
        }
        mInputView.setCandidateView(fCandidateView);
        mCandidateView = new M8CandidateView(this);
        mCandidateView.setService(this);
        return mCandidateView;
    }

    /**
     * Bound to the looper of the thread that constructs the service, so messages posted from
     * search threads run there in the order sent; the cases call the current InputConnection and
     * the views.
     */
    final Handler uiMessageHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // Key events are built from the key code in arg1; a down and up pair makes one
                    // tap.
                    case mkb_keydownup:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, msg.arg1));
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, msg.arg1));
                        break;
                    case mkb_keydown:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, msg.arg1));
                        break;
                    case mkb_keyup:
                        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, msg.arg1));
                        break;
                    case mkb_committext:
                        getCurrentInputConnection().commitText(msg.getData().getString("text"), 1);
                        // After a commit, reset re-reads the shift state, since the editor's caps
                        // mode at the new cursor may differ, for example after a sentence end.
                        if (msg.getData().getBoolean("reset")) {
                            updateShiftKeyState(getCurrentInputEditorInfo());
                        }
                        break;
                    // Without the always-on bar the candidate area is hidden and, once the popup
                    // has been used, it is dismissed and the keyboard's reserved height set to 0;
                    // with the bar, the fixed view is emptied. mCandidateView is emptied either
                    // way.
                    case mkb_clearsuggestions:
                        if (!pref.getBoolean("always_on_candidate", false)) {
                            setCandidatesViewShown(false);
                            if (!bSysCandidateView) {
                                if (mPopupCandidate != null) {
                                    try {
                                        mPopupCandidate.dismiss();
                                    } catch (Exception exfix) {
                                    }
                                    mPopupCandidate = null;
                                }
                                mInputView.setCandidate(0);
                            }
                        } else {
                            mInputView.showFixedCandidate(false);
                            if (fCandidateView != null) {
                                fCandidateView.setSuggestions(null, msg.getData().getBoolean("completion"), msg.getData().getBoolean("typeValid"));
                            }
                        }
                        if (mCandidateView != null) {
                            mCandidateView.setSuggestions(null, msg.getData().getBoolean("completion"), msg.getData().getBoolean("typeValid"));
                        }
                        break;
                    case mkb_setcomposingtext:
                        getCurrentInputConnection().setComposingText(msg.getData().getString("text"), 1);
                        if (msg.getData().getBoolean("reset")) {
                            updateShiftKeyState(getCurrentInputEditorInfo());
                        }
                        break;
                    case mkb_finishcomposing:
                        getCurrentInputConnection().finishComposingText();
                        break;
                    case mkb_setsuggestions:
                    // Setting and appending share the display logic; only the final call differs.
                    case mkb_appendsuggestions:
                        if (!pref.getBoolean("always_on_candidate", false)) {
                            setCandidatesViewShown(true);
                            // mCandidateView moves into a PopupWindow at the keyboard's top left
                            // once the popup has been used or when the system candidate area is
                            // not visible. A view can have only one parent, so it is detached from
                            // the system candidate frame before becoming the popup content.
                            if (mCandidateView != null && (!bSysCandidateView || getCandidatesHiddenVisibility() != View.VISIBLE)) {
                                if (mPopupCandidate == null) {
                                    mPopupCandidate = new PopupWindow(myContext);
                                    if (mCandidateView.getParent() != null) {
                                        try {
                                            ((ViewGroup) mCandidateView.getParent()).removeView(mCandidateView);
                                        } catch (Exception ems) {
                                        }
                                    }
                                    mPopupCandidate.setContentView(mCandidateView);
                                    mPopupCandidate.setBackgroundDrawable(null);
                                }

                                // A popup already showing is resized to the keyboard width and the
                                // list height; otherwise it gets the sub-window layer type and is
                                // shown. Before Android M the setter is reached through
                                // reflection, and a failure there is ignored.
                                if (mPopupCandidate.isShowing() == true) {
                                    mPopupCandidate.update(0, 0, mInputView.getWidth(), mCandidateView.getHeight());
                                } else {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        mPopupCandidate.setWindowLayoutType(WindowManager.LayoutParams.LAST_SUB_WINDOW);
                                    } else {
                                        try {
                                            Method method = PopupWindow.class.getMethod("setWindowLayoutType", new Class[]{Integer.TYPE});
                                            if (method != null) {
                                                method.invoke(mPopupCandidate, new Object[]{WindowManager.LayoutParams.LAST_SUB_WINDOW});
                                            }
                                        } catch (Exception ems) {
                                        }
                                    }
                                    mPopupCandidate.setWidth(mInputView.getWidth());
                                    mPopupCandidate.setHeight(mCandidateView.getHeight());
                                    mPopupCandidate.showAtLocation(mInputView, Gravity.TOP | Gravity.LEFT, 0, 0);
                                }
                                mCandidateView.setVisibility(View.VISIBLE);
                                // The keyboard is told the popup's height so it can reserve that
                                // space.
                                mInputView.setCandidate(mCandidateView.getHeight());
                                bSysCandidateView = false;
                            }
                            if (mCandidateView != null) {
                                // Appending adds to the current list, which is how
                                // ChineseEnglishMerge puts English words after the Chinese ones.
                                if (msg.what == mkb_appendsuggestions) {
                                    mCandidateView.appendSuggestions(msg.getData().getStringArrayList("suggestion"));
                                } else {
                                    mCandidateView.setSuggestions(msg.getData().getStringArrayList("suggestion"), msg.getData().getBoolean("completion"), msg.getData().getBoolean("typeValid"));
                                }
                            }
                        } else {
                            mInputView.showFixedCandidate(true);
                            if (fCandidateView != null) {
                                if (msg.what == mkb_appendsuggestions) {
                                    fCandidateView.appendSuggestions(msg.getData().getStringArrayList("suggestion"));
                                } else {
                                    fCandidateView.setSuggestions(msg.getData().getStringArrayList("suggestion"), msg.getData().getBoolean("completion"), msg.getData().getBoolean("typeValid"));
                                }
                            }
                        }
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    public void onDisplayCompletions(CompletionInfo[] completions) {
        // Completions from the editor are shown only when onStartInput enabled them; a null array
        // clears the list, and null entries are skipped.
        if (mCompletionOn) {
            mCompletions = completions;
            if (completions == null) {
                sendSetSuggestion(null, false, false);
                return;
            }

            List<String> stringList = new ArrayList<>();
            for (int i = 0; i < (completions != null ? completions.length : 0); i++) {
                CompletionInfo ci = completions[i];
                if (ci != null) stringList.add(ci.getText().toString());
            }
            sendSetSuggestion(stringList, true, true);
        }
    }

    /**
     * Copies without forcing: an existing cache copy is kept unless its size differs from the
     * resource.
     */
    private void saveRawToLocal(int fileRawID, String fileName) {
        saveRawToLocal(fileRawID, fileName, false);
    }

    /**
     * Forces a rewrite when the cache copy is older than the given yyyy-MM-dd text. If the text
     * does not parse, cutoffDate stays at the current time, so an existing copy is rewritten
     * unless its timestamp is at or after now.
     */
    private void saveRawToLocal(int fileRawID, String fileName, String OriFileDate) {
        File cacheDir = getCacheDir();
        String patternString = "yyyy-MM-dd";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(patternString);
        Date cutoffDate = new Date();

        try {
            cutoffDate = simpleDateFormat.parse(OriFileDate);
        } catch (Exception ex) {
        }

        try {
            File file = new File(cacheDir.getPath() + "/" + fileName);
            if (file.exists()) {
                // Local copy is up to date: keep it
                if (file.lastModified() >= cutoffDate.getTime()) {
                    saveRawToLocal(fileRawID, fileName, false);
                    return;
                }
            }
        } catch (Exception ex) {
        }
        saveRawToLocal(fileRawID, fileName, true);
    }

    /**
     * Writes the raw resource to cacheDir/fileName when the file is missing or overwrite is set. A
     * cached copy whose length differs from the count is.available() reports is deleted first, so
     * it is rewritten even without overwrite.
     */
    private void saveRawToLocal(int fileRawID, String fileName, boolean overwrite) {
        File cacheDir = getCacheDir();
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = getResources().openRawResource(fileRawID);
            File file = new File(cacheDir.getPath() + "/" + fileName);
            if (file.exists()) {
                if (file.length() != is.available()) file.delete();
            }
            if (!file.exists() || overwrite) {
                fos = new FileOutputStream(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (fos != null) {
            try {
                // Copies in 256 KB chunks until read returns 0 or -1; if a copy stops midway, the
                // shorter file fails the length test on the next start and is written again.
                byte[] buffer = new byte[256 * 1024];
                int c;
                while ((c = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, c);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        try {
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.close();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Copies every dictionary, index, code list and layout file; m8 is always rewritten, four
     * layouts are rewritten when their copy is older than the given date, and the rest only when
     * missing or of a different size.
     */
    private void saveRawFilesToLocal() {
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
        // Callers own the returned stream: the JSON and LC loaders close it after one read, while
        // loadIME keeps the record streams open.
        File cacheDir = getCacheDir();
        File file = new File(cacheDir.getPath() + "/" + zName);
        if (file.exists())
            return new FileInputStream(file);
        return getResources().openRawResource(iResId);
    }

    // Migrates the old single "colorTheme" setting to the day/night theme settings
    private void convertOldSetting() {
        // For example, an old value of 4 becomes 2 for both day and night with the switch off, 0
        // or 1 is kept as is, 2 gives day 1 and night 0 with the switch on, and 3 gives day 0 and
        // night 1. The old key is removed so this runs once.
        if (pref.contains("colorTheme")) {
            int iTheme = pref.getInt("colorTheme", 0);
            SharedPreferences.Editor editor = pref.edit();
            if ((iTheme != 2) && (iTheme != 3)) {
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
        // Meta state is advanced for this key, the character is read with the current meta keys,
        // and the state is then adjusted so a one-shot shift applies to one key only.
        mMetaState = MetaKeyKeyListener.handleKeyDown(mMetaState, keyCode, event);
        int iChar = event.getUnicodeChar(MetaKeyKeyListener.getMetaState(mMetaState));
        mMetaState = MetaKeyKeyListener.adjustMetaAfterKeypress(mMetaState);
        InputConnection ic = getCurrentInputConnection();
        // 0 means the key has no character, as for a function key; returning false lets onKeyDown
        // hand it to the system.
        if ((iChar == 0) || (ic == null))
            return false;
        // strip the combining accent flag
        if ((iChar & 0x80000000) != 0)
            iChar &= 0x7fffffff;
        // A dead key leaves its accent as the last composing character; if it combines with the
        // new character, as an acute accent with 'e' does, the pair becomes one composed character
        // and the accent is removed from mComposing.
        if (mComposing.length() > 0) {
            char cAccent = mComposing.charAt(mComposing.length() - 1);
            int iComposed = KeyEvent.getDeadChar(cAccent, iChar);
            if (iComposed != 0) {
                iChar = iComposed;
                mComposing.setLength(mComposing.length() - 1);
            }
        }
        // The character then follows the same path as an on-screen key press.
        onKey(iChar);
        return true;
    }

    /**
     * Used on close in English mode: the composing text is finished in place and the candidates
     * cleared.
     */
    private void commitTyped(InputConnection inputConnection) {
        if (mComposing.length() > 0) {
            // mComposing holds key codes; the editor shows the word they stand for.
            inputConnection.finishComposingText();
            mComposing.setLength(0);
            updateCandidates();
        }
    }

    /**
     * Posts instead of sending directly, so key events stay ordered with text posted by the search
     * threads.
     */
    private void sendKeyDownUp(int keyEventCode) {
        Message message = new Message();
        message.what = mkb_keydownup;
        message.arg1 = keyEventCode;
        uiMessageHandler.sendMessage(message);
    }

    /**
     * Commits one character for a key. With chineseFWSymbol on and the Chinese keyboard current or
     * just left, an ASCII symbol found in zHalfWidth is swapped for the character at the same
     * index of zFullWidth; ',' is at index 1 and takes zFullWidth's second character.
     */
    private void sendKey(int keyCode) {
        String zHalfWidth = ".,/\\'\":;[]{}!?@#$%^&*()-_+=<>`~";
        String zFullWidth = "\u3002\uff0c\uff0f\uff3c\u2019\u201d\uff1a\uff1b\u300c\u300d\u300e\u300f\uff01\uff1f\uff20\uff03\uff04\uff05\uff3e\uff06\uff0a\uff08\uff09\uff0d\uff3f\uff0b\uff1d\uff1c\uff1e\uff40\uff5e";
        // Chinese keyboards may output full-width symbols
        if (((iPreviousKBMode == kbmode_chinese) || (iCurrentKBMode == kbmode_chinese)) && (keyCode > 32) && (keyCode <= 127)
                && pref.getBoolean("chineseFWSymbol", false)
                && zHalfWidth.contains(String.valueOf((char) keyCode)))
            keyCode = zFullWidth.charAt(zHalfWidth.indexOf(keyCode));
        // Enter and digits go as key events, '7' as KEYCODE_0 + 7; a code above 0xFFFF is split
        // into a surrogate pair, 0x1F600 giving 0xD83D 0xDE00; everything else is committed as
        // text.
        if (keyCode == '\n') {
            sendKeyDownUp(KeyEvent.KEYCODE_ENTER);
        } else if ((keyCode >= '0') && (keyCode <= '9')) {
            sendKeyDownUp(keyCode - '0' + KeyEvent.KEYCODE_0);
        } else if (keyCode > 0xffff) {
            int iOffset = keyCode - 0x10000;
            char[] zPair = {(char) ((iOffset >> 10) | 0xd800), (char) ((iOffset & 0x3ff) | 0xdc00)};
            sendCommitText(new String(zPair), true);
        } else {
            sendCommitText(String.valueOf((char) keyCode), true);
        }
    }

    /**
     * reset asks the handler to refresh the shift state after the commit.
     */
    private void sendCommitText(String sText, boolean bReset) {
        Message message = new Message();
        message.what = mkb_committext;
        Bundle bundle = new Bundle();
        bundle.putString("text", sText);
        bundle.putBoolean("reset", bReset);
        message.setData(bundle);
        uiMessageHandler.sendMessage(message);
    }

    private void finishCommitText() {
        Message message = new Message();
        message.what = mkb_finishcomposing;
        uiMessageHandler.sendMessage(message);
    }

    private void cleanInput() {
        cleanInputRaw(false);
    }

    /**
     * Stops the current search thread, then commits what the user was building before clearing
     * state: in English the raw letters when the full layout is active, else the located word; in
     * Chinese the first candidate when keys are composed, otherwise it just finishes the
     * composition. bClearFlag true keeps the suggestion list.
     */
    private void cleanInputRaw(boolean bClearFlag) {
        if (prevThread != null) {
            try {
                prevThread.interrupt();
                prevThread = null;
            } catch (Exception e) {
            }
        }
        if (iCurrentKBMode == kbmode_english) {
            boolean bMicroMode = bM8Mode ? bInputMicroModeM8 : bInputMicroMode;
            if ((rawInpString.length() > 0) && !bMicroMode)
                sendCommitText(capWords(rawInpString), false);
            else if (bLocateWord)
                sendCommitText(capWords(locatedWord), false);
        } else if ((iCurrentKBMode == kbmode_chinese) && (chineseList.length() > 0)) {
            if (mComposing.length() > 0) {
                sendListChinese(0);
            } else {
                chineseList = "";
                finishCommitText();
            }
        }
        ClearInputRaw(bClearFlag);
    }

    /**
     * Shows the composing text as the one suggestion, or clears the list when nothing is composed;
     * skipped while the editor's completions are shown.
     */
    private void updateCandidates() {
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

    /**
     * The list must be an ArrayList, since the Bundle stores it with putStringArrayList after a
     * cast.
     */
    private void sendAppendSuggestion(List<String> suggestions) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        message.what = mkb_appendsuggestions;
        bundle.putStringArrayList("suggestion", (ArrayList<String>) suggestions);
        message.setData(bundle);
        uiMessageHandler.sendMessage(message);
    }

    private void sendSetSuggestion(List<String> suggestions, boolean completions, boolean typedWordValid) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        // A null list clears the suggestions; an empty list is set only when the extract view is
        // shown, and clears them otherwise.
        if (suggestions == null) {
            message.what = mkb_clearsuggestions;
        } else if (suggestions.size() > 0) {
            message.what = mkb_setsuggestions;
            bundle.putStringArrayList("suggestion", (ArrayList<String>) suggestions);
        } else if (isExtractViewShown()) {
            message.what = mkb_setsuggestions;
            bundle.putStringArrayList("suggestion", (ArrayList<String>) suggestions);
        } else {
            message.what = mkb_clearsuggestions;
        }
        // The flags ride along on every message, including clears, where they reach setSuggestions
        // with the null list.
        bundle.putBoolean("completion", completions);
        bundle.putBoolean("typeValid", typedWordValid);
        message.setData(bundle);
        uiMessageHandler.sendMessage(message);
    }

    @Override
    public void sendDeleteKey() {
        // Unlike the send helpers, this calls the InputConnection directly rather than posting to
        // uiMessageHandler, so it runs on the caller's thread.
        getCurrentInputConnection().sendKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        getCurrentInputConnection().sendKeyEvent(
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        updateShiftKeyState(getCurrentInputEditorInfo());
    }

    private void handleBackspace() {
        // With keys composed, the last one is dropped and the search repeated for the keys left;
        // with none composed, pending candidates are cleared and a real delete key goes to the
        // editor.
        int iComposing = mComposing.length();
        if (iComposing >= 1) {
            // The micro-mode flag of the active layout, M8 or the other one.
            boolean bMicroMode = bM8Mode ? bInputMicroModeM8 : bInputMicroMode;
            // On the full 15-key layout the shown letters live in rawInpString, so it loses its
            // last letter too.
            if ((iCurrentKBMode == kbmode_english) && (!bMicroMode) && mPredictionOn) {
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
            
            // In merged mode mEComposing loses a key as well and is emptied once mComposing is.
            if (pref.getBoolean("ChineseEnglishMerge", false) && (iCurrentKBMode != kbmode_english)) {
                if (mEComposing.length()>0)
                    mEComposing.delete(mEComposing.length()-1, mEComposing.length());
                if (mComposing.length() == 0)
                    mEComposing.setLength(0);
            }
            
            if (mComposing.length()>0) {
                // Keys remain, so the English search state is reset and the search rerun from the
                // first key.
                if (iCurrentKBMode == kbmode_english) {
                    maxWordList = 0;
                    currWordList= 0;
                    bWordNotFound = false;

                    bLocateWord = false;
                    englishList = null;
                    MaximeList = 0;
                    SaveEnglishS = 0;
                    // The compact layouts search on this thread and show the located word; the
                    // full layout shows rawInpString and searches on a new thread.
                    if (bMicroMode) {
                        try {
                            bLocateWord = SearchWordList();
                            if (bLocateWord)
                                sendSetComposingText(locatedWord, false);
                        } catch (Exception e) {
                        }
                    } else {
                        if ((!bMicroMode) && mPredictionOn) {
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
                } else if (iCurrentKBMode == kbmode_chinese) {
                    // Chinese re-searches on a thread, showing the first candidate as composing
                    // text if that thread is still the newest, and appends English words in merged
                    // mode.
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
                try {
                    // The last key was deleted: state is cleared, and committing an empty string
                    // removes the composing text from the editor.
                    ClearInput();
                    sendCommitText("", false);
                    sendSetSuggestion(null, false, false);
                } catch (Exception e) {
                }
            }
        } else {
            // Nothing composed: pending Chinese candidates are dropped and the delete goes to the
            // editor as a key event.
            if (chineseList.length() > 0) {
                ClearInput();
                sendCommitText("", false);
                updateCandidates();
            } else if (iComposing > 0) {
                ClearInput();
                sendCommitText("", false);
                updateCandidates();
            }
            sendKeyDownUp(KeyEvent.KEYCODE_DEL);
        }
        updateShiftKeyState(getCurrentInputEditorInfo());
    }

    private void toggleCapsLock() {
        // Flips caps lock directly; the shift key shows on when caps lock is on, otherwise its
        // shown state flips.
        mCapsLock = !mCapsLock;
        mLastShiftTime = 0;
        
        mInputView.setShiftState(mCapsLock || !mInputView.getShiftState());
    }
    
    private void checkToggleCapsLock() {
        // Two shift presses within 800 ms toggle caps lock: a press at 1000 ms followed by one at
        // 1500 ms toggles it and resets the timer, while a second press at 2000 ms only records
        // the time.
        long now = System.currentTimeMillis();
        if (mLastShiftTime + 800 > now) {
            mCapsLock = !mCapsLock;
            mLastShiftTime = 0;
        } else {
            mLastShiftTime = now;
        }
    }
    
    private void handleShift() {
        if (mInputView == null)
            return;
        
        // Shift acts only in English mode. With capLockLongPress set, a double press does not lock
        // caps; loadKeyboardRowsFromJson then keeps the caps-lock code on the key's long press
        // instead.
        if (iCurrentKBMode == kbmode_english) {
            if (!getSharedPreferences(getPackageName(),
                                      MODE_PRIVATE).getBoolean("capLockLongPress", false))
                checkToggleCapsLock();
            mInputView.setShiftState(mCapsLock ||
                                     !mInputView.getShiftState());
        }
    }

    private void sendSetComposingText(String sText, boolean bReset) {
        // Composing text replaces the current composing region in the editor; reset refreshes the
        // shift state.
        Message message = new Message();
        message.what = mkb_setcomposingtext;
        Bundle bundle = new Bundle();
        bundle.putString("text", sText);
        bundle.putBoolean("reset", bReset);
        message.setData(bundle);
        uiMessageHandler.sendMessage(message);
    }

    private JSONArray loadJSONArrayFromRes(int iResId, String zName) {
        // Reads the whole file with one read of available() bytes and parses it as UTF-8; any
        // failure returns null, which callers treat as missing data.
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
        // Same as loadJSONArrayFromRes for a single object; used for the comma key.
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

    // Splits the emoji code list into pages of 31 keys each
    private void loadPagedCodes() {
        // Builds emojikb_codes as JSON text: each code list or from..to range in emoji_codes
        // becomes keys {code, output_code}, filled into pages of 31. The key code counts from -256
        // on each page, so every page uses -256 to -226, and loadKeyboardRowsFromJson swaps each
        // layout key for the page entry with the same code.
        org.json.JSONArray jsonContent = loadJSONArrayFromRes(R.raw.emoji_codes, "emoji_codes");
        try {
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
                        s = s.concat("{\"code\":") + (iCount - 256);
                        s = s.concat(",\"output_code\":");
                        s = s.concat(String.valueOf(getCharCodeFromObject(jsonCodes.get(iIndex))));
                        s = s.concat("}");
                        // iCount runs 0 to 30; the 31st key closes the page with "],\n[" and the
                        // next key starts the new page without a leading comma.
                        if (iCount++<30)
                            zJsonStart = ",";
                        else {
                            iCount = 0; zJsonStart = "";
                            s = s.concat("],\n[");
                        }
                    }
                } else if (jsonObject.has("from") && jsonObject.has("to")) {
                    // A range adds one key per code point from from to to inclusive, so from 10 to
                    // 12 gives three keys.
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
            // If the last page just closed, the trailing ",\n[" that opened an empty page is cut
            // before the array closes; otherwise the open page is closed.
            if (zJsonStart.length()==0) {
                s = s.substring(0, s.length()-3).concat("\n]");
            } else
                s = s.concat("]\n]");
            emojikb_codes = new org.json.JSONArray(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Symbol pages are read as stored, one array of key objects per page.
        symbol8_codes = loadJSONArrayFromRes(R.raw.symbol8_codes, "symbol8_codes");
        symbol15_codes = loadJSONArrayFromRes(R.raw.symbol15_codes, "symbol15_codes");
    }

    private int getIntValueFromObject(Object obj, boolean bType, int inpDefaultValue) {
        // Turns a JSON value into an int; Numbers pass through. With bType, "#x41" and "#65" both
        // give 65 and other text gives its first code point, "a" giving 97. Without bType, "0x10"
        // gives 16 and "12" gives 12. Other types give inpDefaultValue, and unparsable text
        // throws.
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
    private float getFloatValueFromObject(Object obj, float inpDefaultValue) {
        // Numbers and numeric strings become floats; any other type gives inpDefaultValue, which
        // callers use as a no-value marker.
        float fValue;
        if (obj instanceof Number)
            fValue = ((Number)obj).floatValue();
        else if (obj instanceof String)
            fValue = Float.parseFloat((String)obj);
        else
            fValue = inpDefaultValue;
        return fValue;
    }

    private int getCharCodeFromObject(Object obj) {
        return getIntValueFromObject(obj, true, 0);
    }
    private Point getImageResId(final String imageName)
    {
        // x is the normal drawable and y the white variant for the same name, matched
        // case-insensitively; an unknown name gives 0, 0.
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
        // Turns a layout file, an array of rows each holding key objects, into
        // KeyboardLayout.Rows. Sizes start from even shares of usableWidth and keyHeight and are
        // then changed by each key's ratio, width, height and margin fields. keyLabels gives
        // display text by key code, specialKeys replace keys by code for symbol and emoji pages,
        // and any parse error returns null.
        List<KeyboardLayout.Rows>keyRows=null;
        float fRatio=getResources().getDisplayMetrics().density;
        int iScale=pref.getInt("ime_key_height",2);
        // The ime_key_height setting scales real keys in 12.5% steps around 2: 2 gives 1.0, 4
        // gives 1.25 and 0 gives 0.75.
        float scaleKeyHeight=((iScale-2)*12.5f+100.0f)/100.0f;
        // Maps each special key's code to its position in specialKeys; a later entry with the same
        // code replaces an earlier one.
        HashMap<Integer,Integer>codeMapToSpecialIndex=new HashMap<>();
        try {
            for (int i=0;i<specialKeys.size();++i)
            {
                JSONObject keyText=specialKeys.get(i);
                if (keyText.has("code"))
                {
                    codeMapToSpecialIndex.put(keyText.getInt("code"),i);
                }
            }
            // kbMode doubles as the cache file name, so the cached copy of the layout is
            // preferred.
            JSONArray customRows = loadJSONArrayFromRes(resId, kbMode);
            if (customRows == null) return keyRows;
            keyRows = new ArrayList<>();
            for (int i = 0; i < customRows.length(); ++i) {
                JSONArray customCols = customRows.getJSONArray(i);
                if ((i==2) && pref.getBoolean("new_m15",false)) {//this is currently hardcoded
                    // With new_m15 on the 15-key typing layouts, row 2 is edited by position: col
                    // 1 gets '=' on long press when its code is 75, the second-last column is
                    // removed, the new second-last and third-last get ' and " on long press, the
                    // last is set to 19% width, and unless keep_toggle_key is set the options menu
                    // moves to the long press of col 0 when it is the wildcard key, else col 4.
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
                            try {
                                jsonObject = customCols.getJSONObject(0);
                                if (jsonObject.getInt("codes") == KeyboardLayout.KEY_CHINESE_WILDCARD) {
                                    jsonObject.remove("alternate_text");
                                    jsonObject.put("alternate_drawable", "options");
                                    jsonObject.put("longpress_code", KeyboardLayout.KEY_OPTIONS);
                                    customCols.put(0, jsonObject);
                                } else {
                                    jsonObject = customCols.getJSONObject(4);
                                    jsonObject.remove("alternate_text");
                                    jsonObject.put("alternate_drawable", "options");
                                    jsonObject.put("longpress_code", KeyboardLayout.KEY_OPTIONS);
                                    customCols.put(4, jsonObject);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                else if ((i==3) && pref.getBoolean("new_m15",false) && bEnglishLayout) { //this is also hardcoded
                    // Row 3 with new_m15: col 0 takes its drawable as the long-press image plus
                    // col 2's code and first text line; col 3 becomes ',' with '!' and the
                    // third-last '.' with '?'. Col 4 becomes the toggle, 39% wide with
                    // keep_toggle_key, else 48% with a swipe toggle and a small label. Col 2 is
                    // then removed, and the second-last column removed too or, with
                    // keep_toggle_key, set to 9%.
                    JSONObject jsonObject = customCols.getJSONObject(0);
                    JSONObject jsonCustom=customCols.getJSONObject(2);
                    jsonObject.put("alternate_drawable",jsonObject.get("display_drawable"));
                    jsonObject.put("longpress_code",jsonObject.get("codes"));
                    jsonObject.remove("display_drawable");
                    String displayText=jsonCustom.getString("display_text");
                    // Only the first line of col 2's text is kept, broken after three characters:
                    // "abcdef\nxyz" becomes "abc\ndef".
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
                    if (pref.getBoolean("keep_toggle_key",false)) {
                        jsonObject.put("width", 39);
                    }
                    else
                    {
                        jsonObject.remove("display_drawable");
                        // The small label follows the current mode: "English" in English mode.
                        if (iCurrentKBMode==kbmode_english) {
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
                // Sum of ratio values in the row; a key with ratio r gets r/total of usableWidth,
                // so ratio 2 of total 10 on 1000 px gets 200 px less its margins.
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
                    // Defaults: margins split the spacing, and each key shares usableWidth evenly,
                    // so 10 keys on 1000 px with 2 px spacing are 98 px wide.
                    coord.marginTop = coord.marginBottom = vspacing / 2.0f;
                    coord.marginLeft = coord.marginRight = hspacing / 2.0f;
                    coord.height = keyHeight;
                    coord.width = usableWidth / customCols.length() - hspacing;
                    // output_text as a string sends that text; as an object it sends normal, or
                    // else sent, on a tap and long_press on a long press.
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
                        // A codes array makes a multitap key cycling through the codes or, with
                        // popup_choice, a key whose codes are offered as choices; the first code
                        // is the key's own code.
                        Object oCode=colJson.get("codes");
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
                            // A single code shows its character only when above 32, so space,
                            // control and negative function codes show no text unless given some.
                            coord.internalCode=getCharCodeFromObject(oCode);
                            if (coord.internalCode > 32) {
                                coord.displayText = new String(Character.toChars(coord.internalCode));
                            }
                        }
                    }
                    if (colJson.has("longpress_code")) {
                        Object code=colJson.get("longpress_code");
                        int newCode= getCharCodeFromObject(code);
                        // The caps-lock long press is kept only when capLockLongPress is set;
                        // otherwise this field gives the key no long press.
                        if (newCode==KeyboardLayout.KEY_CAP_LOCK&&!pref.getBoolean("capLockLongPress",false))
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
                    // Explicit display and alternate text override the code-derived ones; a
                    // drawable then blanks the matching text, so each face shows an image or text.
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
                    // Real keys with a code and no output text take labels from keyLabels. A label
                    // wrapped in '*' is parsed: "*a|b*" shows a and previews b, as in "*1/3|2/3*";
                    // "*a~b*" shows a with small text b; and "*name*" shows the drawables
                    // getImageResId gives for name, as in "*m8*".
                    if (coord.bIsKey&&!coord.bUseText&&coord.internalCode!=0)
                    {
                        String displayText = keyLabels.get(coord.internalCode);
                        if (displayText != null) {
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
                        // A special key with the same code then replaces the key's output and
                        // labels: output_code changes the code and shows its character when 32 or
                        // above, output_text sends text, and its display, long-press and alternate
                        // fields override as above.
                        if (codeMapToSpecialIndex.containsKey(coord.internalCode))
                        {
                           JSONObject keyText=specialKeys.get(codeMapToSpecialIndex.get(coord.internalCode));
                           if (keyText!=null)
                           {
                              if (keyText.has("output_code"))
                              {
                                  coord.internalCode=getCharCodeFromObject(keyText.get("output_code"));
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
                        // key_type names map to 1 to 4; other names and a missing key_type leave
                        // keyType as the Keys object set it.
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
                    // Margins are in dp and multiplied by density: margin sets all four sides,
                    // then margin_top and the others override single sides. -32767 is the no-value
                    // default, returned for a value that is neither a number nor a string.
                    if (colJson.has("margin")) {
                        int margin = getIntValueFromObject(colJson.get("margin"), false, -32767);
                        if (margin != -32767) {
                            coord.marginTop = margin * fRatio;
                            coord.marginLeft = coord.marginTop;
                            coord.marginRight = coord.marginTop;
                            coord.marginBottom = coord.marginTop;
                        }
                    }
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
                    // Gaps add a percent of usableWidth to a margin, so left_gap 5 on 1000 px adds
                    // 50 px.
                    if (colJson.has("left_gap")) {
                        float margin = getFloatValueFromObject(colJson.get("left_gap"), -32767.0f);
                        if (margin != -32767.0f)
                            coord.marginLeft += margin * usableWidth / 100.0f;
                    }
                    if (colJson.has("right_gap")) {
                        float margin = getFloatValueFromObject(colJson.get("right_gap"), -32767.0f);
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
                        float fs=getFloatValueFromObject(colJson.get("font_size"),-32767.0f);
                        if (fs!=-32767.0f)
                        {
                            coord.fontSize=fs;
                        }
                    }
                    if (colJson.has("ratio")) {
                        coord.width = usableWidth * colJson.getInt("ratio") / fRatioTotal - coord.marginLeft - coord.marginRight;
                    }
                    // width, a percent of usableWidth, is applied after ratio and so wins: width
                    // 19 on 1000 px gives 190 px. height is in dp.
                    if (colJson.has("width")) {
                        float width = getFloatValueFromObject(colJson.get("width"), -32767.0f);
                        if (width != -32767.0f) {
                            coord.width = usableWidth * width / 100.0f;
                        }
                    }
                    if (colJson.has("height")) {
                        float height = getFloatValueFromObject(colJson.get("height"), -32767.0f);
                        if (height != -32767.0f) {
                            coord.height = height * fRatio;
                        }
                    }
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
                    // Only real keys take the height scale; display-only cells keep their height.
                    if (coord.bIsKey)
                        coord.height*=scaleKeyHeight;
                    row.cols.add(coord);
                }
                // With the toggle key on the left, the first and last keys of each row trade
                // places while each slot keeps its size and margins; rows ending in Enter or
                // delete, or with a display-only cell at either end, stay as they are.
                if (bKeepCenterCols) {
                    // swap the first and last keys, keeping each slot's size and margins
                    KeyboardLayout.Keys firstCoord = row.cols.get(0);
                    KeyboardLayout.Keys lastCoord = row.cols.get(row.cols.size() - 1);
                    boolean bSwap=firstCoord.bIsKey && lastCoord.bIsKey;
                    if (bSwap && (lastCoord.internalCode == '\n' || lastCoord.internalCode==KeyboardLayout.KEY_DELETE_KEY))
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
            // Any exception drops the whole layout, and the caller stores null rows.
            e.printStackTrace();
            keyRows = null;
        }
        return keyRows;
    }

    private void cleanupCommitText() {
        // Drops pending input without committing it: committing an empty string replaces the
        // composing text with nothing.
        mComposing.setLength(0);
        rawInpString = "";
        chineseList = "";
        bLocateWord = false;
        sendCommitText("", false);
    }

    private KeyboardLayout generateKeyboardLayout(int keyboardId) {
        // Builds the layout for one mode: picks the file by bM8Mode, the mode and the micro flags,
        // sets padding from the position settings, then adds key labels for Chinese and page keys
        // for symbol and emoji before parsing rows. Returns null for an unknown mode.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;
        int kbWidth = dm.widthPixels;
        float kbInchWidth = dm.widthPixels / dm.xdpi;
        KeyboardLayout kl = new KeyboardLayout();
        kl.paddingLeft = 4.0f * density;
        kl.paddingRight = 4.0f * density; 
        kl.paddingTop = 4f * density;
        kl.paddingBottom = 4.0f * density;
        // 15-key rows are 56 dp tall; 8-key layouts use 75 dp.
        float kbKeyHeight = 56.0f * density;
        float kbRowSpace = 2f * density;
        int kbResId = 0;
        String kbStr = "";
        boolean bQwertyPage = false;
        boolean bToggleKeyOnLeft = false;
        if (!bM8Mode) {
            // With m15imePosition 1 on a screen at least 4 inches wide, the keyboard is narrowed
            // and centred: m15ime_size 75 on a 1080 px screen leaves 25%, so 135 px of padding on
            // each side.
            if ((pref.getInt("m15imePosition", 0) == 1) && (kbInchWidth >= 4.0f)) {
                int i15ime_size = 100 - pref.getInt("m15ime_size", 75);
                kl.paddingLeft = (kbWidth * (i15ime_size / 100.0f)) / 2.0f;
                kl.paddingRight = kl.paddingLeft;
            }
            switch (keyboardId) {
                case kbmode_english:
                    if (bInputMicroMode) {
                        kbResId = R.raw.m15;
                        kbStr = "m15";
                    } else {
                        kbResId = R.raw.qwerty;
                        kbStr = "qwerty";
                    }
                    bQwertyPage = true;
                    break;
                case kbmode_chinese:
                    kbResId = R.raw.chinese15;
                    kbStr = "chinese15";
                    bQwertyPage = true;
                    break;
                case kbmode_numpad:
                    kbResId = R.raw.numpad15;
                    kbStr = "numpad15";
                    break;
                case kbmode_symbol:
                    kbResId = R.raw.symbol15;
                    kbStr = "symbol15";
                    break;
                case kbmode_emoji:
                    kbResId = R.raw.emoji15;
                    kbStr = "emoji15";
                    break;
            }
        } else {
            kbKeyHeight = 75.0f * density;
            int ime_pos = pref.getInt("imePosition", 0);
            // imePosition 0 uses the full width; 2 pads the left by 100 - smallime_size percent,
            // and any other value pads the right and puts the toggle key on the left. Symbol and
            // emoji layers keep their keys in place.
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
                case kbmode_english:
                    if (bInputMicroModeM8) {
                        kbResId = R.raw.m8;
                        kbStr = "m8";
                    } else {
                        kbResId = R.raw.multitap8;
                        kbStr = "multitap8";
                    }
                    break;
                case kbmode_chinese:
                    kbResId = R.raw.chinese8;
                    kbStr = "chinese8";
                    break;
                case kbmode_numpad:
                    kbResId = R.raw.numpad8;
                    kbStr = "numpad8";
                    break;
                case kbmode_symbol:
                    kbResId = R.raw.symbol8;
                    kbStr = "symbol8";
                    bToggleKeyOnLeft = false;
                    break;
                case kbmode_emoji:
                    kbResId = R.raw.emoji8;
                    kbStr = "emoji8";
                    bToggleKeyOnLeft = false;
                    break;
            }
        }

        if (kbResId == 0)
            return null;

        // Keyboard width without the side paddings
        float kbHWidth = kbWidth - kl.paddingLeft - kl.paddingRight;
        // The toggle state is cleared before parsing, since loadKeyboardRowsFromJson sets it only
        // when a key asks for it.
        bInputToggle = false;
        toggleKey = null;
        HashMap<Integer, String> extKeyLabels = new HashMap<Integer, String>();
        List<JSONObject> kbKeys = new ArrayList<JSONObject>();
        // Adding chinese key labels into 15/8-Key keyboard
        if (keyboardId == kbmode_chinese) {
            // Chinese layouts label keys by code, 2 to 9 on 8 keys or 'A' to 'N' on 15: letter
            // groups for methods 0 and 2, component labels for 1 and 3, and for 4 one stroke label
            // on each of the first five keys. With ChineseEnglishMerge the labels take the
            // "*label~letters*" form, so the letters show as small text.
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
                    for (int i = 0; i < 8; i++) {
                        if (pref.getBoolean("ChineseEnglishMerge", false))
                            extKeyLabels.put(i + 2, ((i < 5) ? "*" + KBKeyLabel[i] : "*") + "~" + k8[i] + "*");
                        else
                            extKeyLabels.put(i + 2, (i < 5) ? KBKeyLabel[i] : " ");
                    }
                }
            } else {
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
        } else if (keyboardId == kbmode_symbol) {
            try {
                if (bM8Mode) {
                    JSONArray gjson = symbol8_codes.getJSONArray(currKeyPage);
                    for (int i = 0; i < gjson.length(); i++) {
                        JSONObject gjsonObj = gjson.getJSONObject(i);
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
            // The page key shows "current/total" and previews the next page: page index 0 of 3
            // gives "*1/3|2/3*", and index 2 gives "*3/3|1/3*".
            int nextPage = currKeyPage + 2;
            if (nextPage > maxKeyPage)
                nextPage = 1;
            extKeyLabels.put(KeyboardLayout.KEY_PAGING,
                "*" + Integer.toString(currKeyPage + 1) + "/" + Integer.toString(maxKeyPage) + "|" +
                Integer.toString(nextPage) + "/" + Integer.toString(maxKeyPage) + "*");
        } else if (keyboardId == kbmode_emoji) {
            try {
                // Loading emoji codes
                JSONArray ejson = emojikb_codes.getJSONArray(currKeyPage);
                for (int i = 0; i < ejson.length(); i++) {
                    JSONObject ejsonObj = ejson.getJSONObject(i);
                    kbKeys.add(ejsonObj);
                }
            } catch (Exception e) {
            } // end of reading emoji keys
            // Emoji pages show only "current/total", with no preview.
            extKeyLabels.put(KeyboardLayout.KEY_PAGING,
                Integer.toString(currKeyPage + 1) + "/" + Integer.toString(maxKeyPage));
        }

        // The family switch key shows the m8 or m15 drawable for the family in use.
        extKeyLabels.put(KeyboardLayout.KEY_M8_M15_SWITCH, (bM8Mode? "*m8*" : "*m15*"));
        if (iCurrentKBMode == kbmode_chinese) {
            // The method switch key shows the current method and previews the next one in the 0 to
            // 4 cycle, in "*now|next*" form; on the new 15-key layout the first name stays on one
            // line.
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
            extKeyLabels.put(KeyboardLayout.KEY_IME_SWITCH, ITK);
        }

        // When tapFullStop is off and new_m15 is not set, the comma entry is added as a special
        // key, which takes over the layout key with the same code.
        if (!pref.getBoolean("tapFullStop", true) && (!pref.getBoolean("new_m15", false))) {
            try {
                JSONObject cjsonObj = loadJSONObjectFromRes(R.raw.comma, "comma");
                if (cjsonObj != null)
                    kbKeys.add(cjsonObj);
            } catch (Exception e) {
            } // end of reading comma key
        }

        // Keys get vertical spacing of 4 dp and horizontal spacing of kbRowSpace, 2 dp, across the
        // width left after padding.
        kl.key_rows = loadKeyboardRowsFromJson(
                kbResId, kbStr, bToggleKeyOnLeft, bQwertyPage,
                4.0f * density, kbRowSpace, kbHWidth, kbKeyHeight, extKeyLabels, kbKeys);

        return kl;
    }

    public void sendKeyCode(int keyCode) {
        // Key events are posted to uiMessageHandler instead of being handled here, so they run in
        // posting order on the handler's thread.
        Message scMsg = new Message();
        scMsg.what = mkb_keydownup;
        scMsg.arg1 = keyCode;
        uiMessageHandler.sendMessage(scMsg);
    }

    public void sendKeyDown(int keyCode) {
        // Down and up are posted separately so a caller can hold a key between them.
        Message kdMsg = new Message();
        kdMsg.what = mkb_keydown;
        kdMsg.arg1 = keyCode;
        uiMessageHandler.sendMessage(kdMsg);
    }

    public void sendKeyUp(int keyCode) {
        Message kuMsg = new Message();
        kuMsg.what = mkb_keyup;
        kuMsg.arg1 = keyCode;
        uiMessageHandler.sendMessage(kuMsg);
    }

    private void updateShiftKeyState(EditorInfo attr) {
        // Shift state is tracked only in English mode. It is on when caps lock is set or the
        // editor asks for caps at the cursor.
        if (attr != null && iCurrentKBMode == kbmode_english && mInputView != null) {
            EditorInfo ei = getCurrentInputEditorInfo();
            int caps = 0;
            if (ei != null && ei.inputType != InputType.TYPE_NULL) {
                // getCursorCapsMode is nonzero when the editor wants a capital at the cursor, such
                // as the start of a sentence in a field that asks for that.
                caps = getCurrentInputConnection().getCursorCapsMode(attr.inputType);
            }
            mInputView.setShiftState(mCapsLock || caps != 0);
        }
    }

    private String strokeCode15(String word) {
        // Maps letters onto the 15-key codes, two letters per key except L and Z: "hello" gives
        // "HBJJE". Other characters are dropped.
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

    private String strokeCode8(String word) {
        // Maps letters onto phone-keypad digits: A to O three per key from 2, PQRS to 7, TUV to 8
        // and WXYZ to 9, so "hello" gives "43556"; any other character gives "1".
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

    public void loadUserDict() { // Load and Re-Sort User Dictionary
        // Rebuilds UDStroke8 and UDStroke15 from the space-separated userDict setting: each word
        // gets both key codes, the words are kept sorted by code, and each is appended to the
        // bucket for its code's first character as "\n<code>\t<word> ". Clears userDictDirty when
        // done.
        String UD = pref.getString("userDict", "");
        for (int i = 0; i < 15; i++) {
            UDStroke15[i] = "";
        }
        for (int i = 0; i < 8; i++) {
            UDStroke8[i] = "";
        }

        if (UD.length() > 0) {
            String [] ud_words = UD.split(" ");
            String ud15, ud8, line_start = "\n";
            int insert_loc;
            List<String> UD_codes8 = new ArrayList<String>();
            List<String> UD_words8 = new ArrayList<String>();
            List<String> UD_codes15 = new ArrayList<String>();
            List<String> UD_words15 = new ArrayList<String>();
            for (int idx = 0; idx < ud_words.length; idx++) {
                ud8 = strokeCode8(ud_words[idx]);
                ud15 = strokeCode15(ud_words[idx]);

                // A word goes before the first code that sorts after its own, so codes stay sorted
                // and equal codes keep the order of userDict.
                if (UD_codes8.size() > 0) {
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
            String ud_line;
            for (int i = 0 ; i < UD_codes8.size(); i++) {
                ud_line = UD_codes8.get(i);
                ud_line = line_start + ud_line + "\t" + UD_words8.get(i) + " ";
                // The bucket is picked by the first code character, since ud_line starts with
                // "\n". The 8-key codes are digits '2'..'9', as SearchWordList8 reads them.
                UDStroke8[(ud_line.charAt(1) - '2')] += ud_line;
            }


            for (int i = 0 ; i < UD_codes15.size(); i++) {
                ud_line = UD_codes15.get(i);
                ud_line = line_start + ud_line + "\t" + UD_words15.get(i) + " ";
                // 15-key codes start with 'A' to 'N', so the slot is the first letter minus 'A';
                // "HBJJE" goes to slot 7.
                UDStroke15[(ud_line.charAt(1) - 'A')] += ud_line;
            }
        }
        SharedPreferences.Editor ep = pref.edit();
        ep.putBoolean("userDictDirty", false);
        ep.commit();
    }

    public void checkLoadUserDict() {
        // Reloads only when settings marked the dictionary as changed.
        if (pref.getBoolean("userDictDirty", false)) {
            loadUserDict();
        }
    }

    private void fixedCandidateOnOffSelector(int keyMode) {
        // Does nothing unless always_on_candidate is set.
        if (pref.getBoolean("always_on_candidate", false)) {
            // Fixed candidate bar only in English and Chinese modes
            if (mInputView != null) {
                if ((keyMode != kbmode_chinese) && (keyMode != kbmode_english)) {
                    mInputView.noFixedCandidate(true);
                } else {
                    mInputView.noFixedCandidate(false);
                }
            }
        }
    }


    public void onKey(int primaryCode) {
        // Dispatches one key code: function codes switch layouts, menus and modes; separators
        // commit pending input; on compact layouts the letter keys extend mComposing and start a
        // search thread; any other code that is not negative is committed as a character.
        int prevPrevKey = prevKey;
        prevKey = primaryCode;

        // Caps lock returns before the mode checks.
        if (primaryCode == KeyboardLayout.KEY_CAP_LOCK) {
            toggleCapsLock();
            return;
        } else if (primaryCode == KeyboardLayout.KEY_KEYBOARD_SETTING) {
            // Pending composition is dropped, not committed, before the system IME picker opens.
            cleanupCommitText();
            cleanInput();

            InputMethodManager imeManager = (InputMethodManager) getApplicationContext()
                    .getSystemService(INPUT_METHOD_SERVICE);
            imeManager.showInputMethodPicker();
        } else if (primaryCode == KeyboardLayout.KEY_M8_M15_SWITCH) // Switch m8/full keyboard

        {
            // The family switch drops pending input, then saves the choice so onFinishInput's
            // reload of M8Mode keeps it.
            cleanupCommitText();
            cleanInput();
            bM8Mode = !bM8Mode;
            saveKeyboardModes();

            if (mInputView != null) {
                mInputView.assignKeyboard(generateKeyboardLayout(iCurrentKBMode));
                fixedCandidateOnOffSelector(iCurrentKBMode);
            }
        } else if (primaryCode == KeyboardLayout.KEY_DELETE_KEY) // Delete
        {
            handleBackspace();
        } else if (primaryCode == KeyboardLayout.KEY_SHIFT_KEY) // Shift
        {
            handleShift();
        } else if (primaryCode == KeyboardLayout.KEY_CANCEL) // Close
        {
            handleClose();
        } else if (primaryCode == KeyboardLayout.KEY_OPTIONS) // Options Menu
        {
            cleanupCommitText();
            handleClose();
            // Opens the settings activity in a new task, since it is started from a service.
            Intent settingsMenu = new Intent();
            settingsMenu.setClassName(this.getBaseContext(), this.getPackageName() + ".SettingActivity"); // Application package, activity class
            settingsMenu.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // run in separate task
            startActivity(settingsMenu);
        } else if (isWordSeparator(primaryCode) || primaryCode == ' ' || primaryCode == '\n') {
            boolean bRequestUpdateSuggestion = true;
            // A space in Chinese mode with both composing text and candidates is not sent as a key;
            // only cleanInputRaw(false) acts on it.
            if ((primaryCode == ' ') && (iCurrentKBMode == kbmode_chinese) && (chineseList.length() > 0) && (mComposing.length() > 0)) {
                bRequestUpdateSuggestion = false;
            }

            if (primaryCode == ' ') // Space Handler
            {
                // Space clears the suggestions now; other separators keep them until the delayed
                // clear below.
                cleanInputRaw(false);
            } else {
                cleanInputRaw(true);
            }

            if (bRequestUpdateSuggestion) {
                sendKey(primaryCode);
            }
            updateShiftKeyState(getCurrentInputEditorInfo());

            // Number Pad Layer Auto Return to Previous Layer
            if ((iCurrentKBMode == kbmode_symbol || iCurrentKBMode == kbmode_numpad) && !pref.getBoolean("no_auto_back_numpad", false)) {
                // On the number pad, '(', '.' and '-' keep the layer, and '<', '>', ')', '=', '*',
                // '/' and '+' keep it when the key before was a digit, so "5+" stays. Any other
                // separator, or any on the symbol layer, returns to the remembered typing mode
                // when there is one. no_auto_back_numpad turns this off.
                if (iCurrentKBMode == kbmode_numpad && (primaryCode == '(' || primaryCode == '.' || primaryCode == '-'
                        || (primaryCode == '<' || primaryCode == '>' || primaryCode == '('
                        || primaryCode == ')' || primaryCode == '=' || primaryCode == '*'
                        || primaryCode == '/' || primaryCode == '-' || primaryCode == '+'
                        || primaryCode == '.') &&
                        (prevPrevKey >= '0') && (prevPrevKey <= '9'))) {
                    // stay on the current layer
                    return;
                } else {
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
                // The clear runs on this thread's looper one second later, whatever has been typed
                // by then.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        sendSetSuggestion(null, false, false);
                    }
                }, 1000);
            }
        } else if (primaryCode == KeyboardLayout.KEY_IME_SWITCH) // Cycle Chinese IME
        {
            // After pending input is finished, the method steps 0 to 4 and back to 0 and is saved.
            cleanInput();
            if (currIME < 4) currIME++;
            else currIME = 0;
            saveKeyboardModes();

            if (mInputView != null) {
                mInputView.assignKeyboard(generateKeyboardLayout(iCurrentKBMode));
                fixedCandidateOnOffSelector(iCurrentKBMode);
            }
        } else if (primaryCode == KeyboardLayout.KEY_CHINESE_TOGGLE) {
            cleanInput();
            // Only the typing modes, English and Chinese, are remembered, so leaving a nested layer
            // returns to a typing mode.
            if (iCurrentKBMode == kbmode_chinese || iCurrentKBMode == kbmode_english) iPreviousKBMode = iCurrentKBMode;

            // Toggles between English and Chinese; from any other mode it goes to English.
            iCurrentKBMode = (iCurrentKBMode == kbmode_english ? kbmode_chinese : kbmode_english);

            if (mInputView != null) {
                mInputView.assignKeyboard(generateKeyboardLayout(iCurrentKBMode));
                fixedCandidateOnOffSelector(iCurrentKBMode);
            }
        } else if (primaryCode == KeyboardLayout.KEY_CHINESE_PANEL) {
            cleanInput();
            // The panel keys go straight to a typing mode and forget the remembered layer.
            iCurrentKBMode = kbmode_chinese;
            iPreviousKBMode = -1;

            if (mInputView != null) {
                mInputView.assignKeyboard(generateKeyboardLayout(iCurrentKBMode));
                fixedCandidateOnOffSelector(iCurrentKBMode);
            }
        } else if (primaryCode == KeyboardLayout.KEY_ENG_PANEL) {
            cleanInput();
            iCurrentKBMode = kbmode_english;
            iPreviousKBMode = -1;

            if (mInputView != null) {
                mInputView.assignKeyboard(generateKeyboardLayout(iCurrentKBMode));
                fixedCandidateOnOffSelector(iCurrentKBMode);
            }
        } else if (primaryCode == KeyboardLayout.KEY_EMOJI_PANEL) {
            cleanInput();
            if (iCurrentKBMode == kbmode_chinese || iCurrentKBMode == kbmode_english) iPreviousKBMode = iCurrentKBMode;
            iCurrentKBMode = kbmode_emoji;
            currKeyPage = 0;
            // Emoji and symbol layers start at page 0; the page count comes from the code lists,
            // for symbols from the 8-key or 15-key list.
            maxKeyPage = emojikb_codes.length();

            if (mInputView != null) {
                mInputView.assignKeyboard(generateKeyboardLayout(iCurrentKBMode));
                fixedCandidateOnOffSelector(iCurrentKBMode);
            }
        } else if (primaryCode == KeyboardLayout.KEY_SYM_PANEL) {
            cleanInput();
            if (iCurrentKBMode == kbmode_chinese || iCurrentKBMode == kbmode_english) iPreviousKBMode = iCurrentKBMode;
            iCurrentKBMode = kbmode_symbol;
            currKeyPage = 0;
            maxKeyPage = (bM8Mode ? symbol8_codes.length() : symbol15_codes.length());

            if (mInputView != null) {
                mInputView.assignKeyboard(generateKeyboardLayout(iCurrentKBMode));
                fixedCandidateOnOffSelector(iCurrentKBMode);
            }
        } else if (primaryCode == KeyboardLayout.KEY_NUM_PANEL) {
            cleanInput();
            if (iCurrentKBMode == kbmode_chinese || iCurrentKBMode == kbmode_english) iPreviousKBMode = iCurrentKBMode;
            iCurrentKBMode = kbmode_numpad;

            if (mInputView != null) {
                mInputView.assignKeyboard(generateKeyboardLayout(iCurrentKBMode));
                fixedCandidateOnOffSelector(iCurrentKBMode);
            }
        } else if (primaryCode == KeyboardLayout.KEY_PREVIOUS_KEYBOARD) {
            cleanInput();
            // With no remembered layer, this returns to English.
            iCurrentKBMode = (iPreviousKBMode == -1 ? kbmode_english : iPreviousKBMode);

            if (mInputView != null) {
                mInputView.assignKeyboard(generateKeyboardLayout(iCurrentKBMode));
                fixedCandidateOnOffSelector(iCurrentKBMode);
            }
            iPreviousKBMode = -1;
        } else if (primaryCode == KeyboardLayout.KEY_CHINESE_WILDCARD) {
            if (iCurrentKBMode == kbmode_chinese) {
                // The wildcard is added only in Chinese mode, outside method 4, with at least one
                // key composed, below the method's longest code and with no '*' yet; 8-key "43"
                // becomes "43*".
                int maxLen = (bM8Mode ? ime8MaxInp[currIME] : ime15MaxInp[currIME]);
                if ((currIME == 4 || mComposing.length() >= maxLen) ||
                        (mComposing.indexOf("*") != -1) ||
                        (mComposing.length() <= 0)) ;
                else {
                    mComposing.append("*");
                    // clear previous Thread
                    if (prevThread != null) {
                        try {
                            prevThread.interrupt();
                        } catch (Exception exc) {
                        }
                    }
                    prevThread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                String chineseListSaved = chineseList;

                                if (GetFirstList() && Thread.currentThread() == prevThread) {
                                    sendSetComposingText(chineseList.substring(0, 1), false);
                                } else if (Thread.currentThread() == prevThread) {
                                    // A failed search puts back the candidate list saved before
                                    // GetFirstList ran; a superseded one leaves the newer list.
                                    chineseList = chineseListSaved;
                                }
                            } catch (Exception exc) {
                            }
                        }
                    });
                    prevThread.start();
                }
            }
        } else if (primaryCode == KeyboardLayout.KEY_MICRO_SWITCH) {
            cleanupCommitText();
            cleanInput();

            // Flips the micro flag of the family in use and rebuilds the layout.
            if (bM8Mode) bInputMicroModeM8 = !bInputMicroModeM8;
            else bInputMicroMode = !bInputMicroMode;

            if (mInputView != null) {
                mInputView.assignKeyboard(generateKeyboardLayout(iCurrentKBMode));
                fixedCandidateOnOffSelector(iCurrentKBMode);
            }
        } else if (primaryCode == KeyboardLayout.KEY_PAGING) {
            // Pages wrap: with maxKeyPage 3, page index 2 goes back to 0.
            if (++currKeyPage >= maxKeyPage)
                currKeyPage = 0;

            if (mInputView != null) {
                mInputView.assignKeyboard(generateKeyboardLayout(iCurrentKBMode));
                fixedCandidateOnOffSelector(iCurrentKBMode);
            }
        } else if (primaryCode == KeyboardLayout.KEY_DPAD_LEFT) {
            // Arrow Left
            sendKeyDownUp(KeyEvent.KEYCODE_DPAD_LEFT);
        } else if (primaryCode == KeyboardLayout.KEY_DPAD_RIGHT) {
            // Arrow Right
            sendKeyDownUp(KeyEvent.KEYCODE_DPAD_RIGHT);
        } else if (primaryCode == KeyboardLayout.KEY_DPAD_UP) {
            // Arrow Up
            sendKeyDownUp(KeyEvent.KEYCODE_DPAD_UP);
        } else if (primaryCode == KeyboardLayout.KEY_DPAD_DOWN) {
            // Arrow Down
            sendKeyDownUp(KeyEvent.KEYCODE_DPAD_DOWN);
        } else {
            // Numerical keys
            if (bM8Mode) {
                // Codes 2 to 9 are the 8-key letter keys; append(int) adds the decimal digit, so
                // code 4 adds '4', the form the search code subtracts '2' from.
                if (primaryCode >= 2 && primaryCode <= 9) {
                    // In m8 mode, key codes 2-9 are the gesture keys
                    // and are appended to the composing text as digits
                    if (iCurrentKBMode == kbmode_english) {
                        // Clear input if a word is already not found
                        if (bWordNotFound)
                            ClearInput();

                        // A previous dead end clears the keys first, so the new key starts a new
                        // word.
                        mComposing.append(primaryCode);
                        maxWordList = 0;
                        currWordList = 0;
                        // clear previous Thread
                        if (prevThread != null) {
                            try {
                                prevThread.interrupt();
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
                        // The key is ignored past the method's longest code, or for method 4
                        // outside codes 2 to 6; ChineseEnglishMerge lifts both limits so the
                        // English side can keep going.
                        int maxLen = ime8MaxInp[currIME];
                        if ((mComposing.length() >= maxLen && !pref.getBoolean("ChineseEnglishMerge", false)) ||
                                (!pref.getBoolean("ChineseEnglishMerge", false) && currIME == 4 &&
                                        (primaryCode < 2 || primaryCode > 6)))
                            return;

                        prevChinList = chineseList;
                        mComposing.append(primaryCode);
                        if (pref.getBoolean("ChineseEnglishMerge", false))
                            mEComposing.append(primaryCode);

                        // clear previous Thread
                        if (prevThread != null) {
                            try {
                                prevThread.interrupt();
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

                if ((primaryCode >= 'A') && (primaryCode <= 'N')) {
                    // 15-key letter keys report 'A' to 'N'; each extends mComposing directly.
                    if (iCurrentKBMode == kbmode_english)
                    {
                        // Clear input if a word is already not found
                        if (bWordNotFound)
                            ClearInput();

                        mComposing.append((char) primaryCode);
                        maxWordList = 0;
                        currWordList = 0;
                        // clear previous Thread
                        if (prevThread != null) {
                            try {
                                prevThread.interrupt();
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
                        // As on 8 keys, a key past the longest code or, for method 4, outside 'A'
                        // to 'F' is ignored unless ChineseEnglishMerge is on.
                        int maxLen = ime15MaxInp[currIME];
                        if ((mComposing.length() >= maxLen && !pref.getBoolean("ChineseEnglishMerge", false)) ||
                                (!pref.getBoolean("ChineseEnglishMerge", false) && currIME == 4 &&
                                        (primaryCode < 'A' || primaryCode > 'F'))
                                )
                            return;

                        // Are we in an AW stroke key so we can have a prediction list without having to hit the asterisk key?
                        boolean inAboveWordKey = ((currIME == 1 || currIME == 3) && (primaryCode == 'K')) || (currIME == 4 && (primaryCode > 'F'));

                        // Only update composing if, you know, it's a composing word and we have not hit AW yet and we're not in a chinese prediction IME.
                        if (!inAboveWordKey) {
                            prevChinList = chineseList;

                            // In IME 4, letter keys are stored as digits: 'A' becomes "2" etc.
                            if (currIME == 4) mComposing.append(primaryCode - 'A' + 2);
                            else mComposing.append((char) primaryCode);
                        }

                        if (pref.getBoolean("ChineseEnglishMerge", false))
                            mEComposing.append((char) primaryCode);

                        // clear previous Thread
                        if (prevThread != null) {
                            try {
                                prevThread.interrupt();
                            } catch (Exception exc) {
                            }
                        }
                        prevThread = new Thread(new chineseWordSearch(inAboveWordKey));
                        prevThread.start();
                        return;
                    }
                }
            }
            // Keys that reach here commit a character through handleCharacter.
            if (primaryCode >= 0)
            {
                handleCharacter(primaryCode);

                // In m8 mode on the number pad, switch the mode key to English
                if (bM8Mode && iCurrentKBMode == kbmode_numpad) // Numeric Pad
                {
                    mInputView.ChangeKey(KeyboardLayout.KEY_CHINESE_PANEL, KeyboardLayout.KEY_ENG_PANEL, "EN");
                }
            } else if (primaryCode == -1009) {
                handleCharacter(9);
            }
        }
    }

    public void onText(CharSequence text) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null)
            return;
        // Text keys commit in one batch edit so the editor applies them together.
        ic.beginBatchEdit();
        ic.commitText(text, 1);
        ic.endBatchEdit();
        updateShiftKeyState(getCurrentInputEditorInfo());
    }


    public void swipeDown() {
        // A swipe down closes the keyboard like the close key.
        handleClose();
    }


    /**
     * Commits one key's character; in English mode with the 15-key layout, letters build a
     * predicted word.
     */
    private void handleCharacter(int primaryCode) {
        // Code points outside the BMP are committed as a surrogate pair
        if (primaryCode > 0xFFFF) {
            int offset = primaryCode - 0x10000;
            char[] surrogates = {(char) ((offset >> 10) | 0xD800), (char) ((offset & 0x3FF) | 0xDC00)};
            sendCommitText(new String(surrogates), true);
            rawInpString = "";
            return;
        }
        // Shift upper-cases the code, so 'a' becomes 'A'.
        if (isInputViewShown() && mInputView.getShiftState()) {
            primaryCode = Character.toUpperCase(primaryCode);
        }
        if (iCurrentKBMode == kbmode_english && !bM8Mode) {
            // On the full 15-key layout with prediction, each letter is added to rawInpString and
            // the whole word recoded into mComposing, so "he" gives "HB"; the editor shows
            // rawInpString with caps applied while a thread searches.
            if (Character.isLetter(primaryCode) && mPredictionOn) {
                rawInpString = rawInpString + String.valueOf((char) primaryCode);
                mComposing.setLength(0);
                mComposing.append(strokeCode15(rawInpString));
                // clear previous Thread
                if (prevThread != null) {
                    try {
                        prevThread.interrupt();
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
                sendSetComposingText(capWords(rawInpString), true);
            } else if (rawInpString.length() > 0) {
                sendCommitText(rawInpString, false);
                rawInpString = "";
                sendCommitText(String.valueOf((char) primaryCode), true);
                sendSetSuggestion(null, false, false);
            } else {
                sendCommitText(String.valueOf((char) primaryCode), true);
            }
        } else {
            // Outside English mode with the 15-key layout, pending letters are dropped, not
            // committed.
            rawInpString = "";
            sendCommitText(String.valueOf((char) primaryCode), true);
        }
    }

    void ClearInput() {
        ClearInputRaw(false);
    }

    void ClearInputRaw(boolean keepSuggestion) {
        // Empties all composing and search state; keepSuggestion leaves the candidate list on
        // screen.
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
        // Restores the modes saveKeyboardModes writes; currIME keeps its value when nothing was
        // saved.
        bInputMicroMode = pref.getBoolean("inputInMicroMode", true);
        bInputMicroModeM8 = pref.getBoolean("inputInMicroModeM8", true);
        bM8Mode = pref.getBoolean("M8Mode", true);
        currIME = pref.getInt("chineseIME", currIME);
    }

    public void saveKeyboardModes() {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("inputInMicroMode", bInputMicroMode);
        editor.putBoolean("inputInMicroModeM8", bInputMicroModeM8);
        editor.putBoolean("M8Mode", bM8Mode);
        editor.putInt("chineseIME", currIME);
        editor.commit();
    }

    public void loadMFU() {
        // MFU lists are stored as plain strings: chineseMFU and englishMFU0 to englishMFU25.
        MFUChinese = pref.getString("chineseMFU", "");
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

    private String capWords(String wStr) {
        // Applies caps to a word: "hello" stays as is without shift or caps lock, becomes "HELLO"
        // with caps lock and "Hello" with shift.
        if (!mCapsLock && !mInputView.getShiftState()) {
            return wStr;
        } else if (mCapsLock) {
            return wStr.toUpperCase();
        } else {
            return wStr.substring(0, 1).toUpperCase() + wStr.substring(1);    // Capitalize First Letter
        }
    }

    private int FindLCWord(char first) {
        // Finds the lcWords line whose first character is first, or -1. Characters outside
        // lcFirst..lcLast fail at once; otherwise it bisects while the bounds are more than 20
        // lines apart, then scans the rest.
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
        for (int ct = oldl; ct <= oldh; ct++) {
            if (lcWords[ct].charAt(0) == first)
                return ct;
        }
        return -1;
    }

    /**
     * Loads lc000, one line per key character; a line whose cache file LCWords/<char>.lcword
     * exists is replaced by that file's text, which processChineseLC writes when it learns a pair.
     * lcFirst and lcLast record the first and last keys.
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
                if (maxLCW == 0)
                    lcFirst = line.charAt(0);
                else
                    lcLast = line.charAt(0);
                maxLCW++;

                // Stops when no text is left after the last newline.
                if (temp.length() <= 0)
                    break;
            }
        } catch (Exception e) {
            String strError = "exception=" + e.toString();
            Log.v("HERE", strError);
        }
    }


    private void  sendChineseCharacter(String ch) {
        // Commits one Chinese character, moves it to the front of MFUChinese, clears input, and
        // starts a worker that shows the characters lcWords lists after it. With auto_lc_words,
        // the pair of the character before the cursor and this one is learned on another thread.
        sendCommitText(ch, false);
        // Move to front: with MFUChinese "ABC", committing B gives "BAC", C gives "CAB", A gives
        // "ABC" and D gives "DABC".
        int idx=MFUChinese.indexOf(ch);
        if (idx<0) {
            MFUChinese=ch + MFUChinese;
        } else if (idx==0) {
            MFUChinese=ch + MFUChinese.substring(idx+1);
        } else if (idx<MFUChinese.length()-1) {
            MFUChinese=ch + MFUChinese.substring(0,idx) + MFUChinese.substring(idx+1);
        } else {
            MFUChinese=ch + MFUChinese.substring(0,idx);
        }
        ClearInput();
        // Characters queue here, and each worker takes the oldest one, one thread at a time.
        synchronized (this) {
            chineseStack = chineseStack + ch;
        }
        if (pref.getBoolean("auto_lc_words", true)) {
            try {
                CharSequence s2 = getCurrentInputConnection().getTextBeforeCursor(2,0);
                // Only when two characters precede the cursor is the first of them paired with ch
                // and learned.
                if (s2.length()==2) {
                    String xs = s2.toString().substring(0, 1) + ch;
                    new Thread(new processChineseLC(xs)).start();
                }
            } catch(Exception e) {}
        }
        // The worker takes the oldest queued character, finds its lcWords line and shows the
        // characters after the first as one-character suggestions, unless a newer worker has
        // replaced it.
        prevThread = new Thread(new Runnable() {
            @Override
            public void run() {
                char ch = 0;
                synchronized (M8.this) {
                    if (chineseStack.length() > 0) {
                        ch = chineseStack.charAt(0);
                        chineseStack = chineseStack.substring(1);
                    }
                }
                if (ch != 0) {
                    int arrayIdx = FindLCWord(ch);
                    if (arrayIdx != -1 && Thread.currentThread() == prevThread) {
                        chineseList = lcWords[arrayIdx].substring(1);
                        List<String> chList = new ArrayList<String>();
                        for (int i = 0; i < chineseList.length() && Thread.currentThread() == prevThread; i++) {
                            chList.add(chineseList.substring(i, i + 1));
                        }
                        if (Thread.currentThread() == prevThread)
                            sendSetSuggestion(chList, true, true);
                    }
                }
            }
        });
        prevThread.start();
    }
    private void  sendListChinese(int i) {
        // Indexes outside chineseList are ignored, so picking past the end commits nothing.
        if (i>=0 && i<chineseList.length()) {
            sendChineseCharacter(chineseList.substring(i,i+1));
        }
    }
    private boolean SearchWordList() {
        // Runs the search for the active family on mComposing.
        if (bM8Mode) {
            return SearchWordList8(false);
        } else {
            return SearchWordList15(false);
        }
    }
    private boolean SearchWordList(boolean eMode) {
        // eMode searches mEComposing and appends its words to the list instead of replacing it.
        if (bM8Mode) {
            return SearchWordList8(eMode);
        } else {
            return SearchWordList15(eMode);
        }
    }
    private boolean SearchWordList8(boolean eMode) {
        // English search on 8-key codes. It takes the record range for the first key, adds
        // user-dictionary words whose code starts with the keys, then records that start with the
        // keys, up to 5 per key and at most 128, with MFUEnglish words first and shorter words
        // before longer. It returns false without publishing when the keys change during the
        // search.
        String ch=mComposing.toString();
        int len=mComposing.length();
        String w2h="";
        List<String> wl=null;
        List<String> wtl=null;

        if (eMode) {
            ch = mEComposing.toString();
            len = mEComposing.length();
        }
        locatedWord="";
        if (len<=0)
            return false;
        wl=new ArrayList<>();
        // The first key picks the range, so '4' reads slot 2 of the 8-key arrays.
        int iIdx=ch.charAt(0)-'2';
        IMEFindS=EN8SIdx[iIdx];
        IMEFindE=EN8EIdx[iIdx];
        if (bWordNotFound)
            return false;

        if (IMEFindS==0 && IMEFindE==0)
            return false;
        IMEFindS--;
        IMEFindE--;
        if (SaveEnglishS!=0) {
            IMEFindS=SaveEnglishS;
            IMEFindE=SaveEnglishE;
        }
        maxWordList=0;
        // A trailing '*' makes IMEbfind find the first record whose code starts with the keys.
        String ch2=ch+"*";
        if (mComposing.length()<=0)
            return false;

        // user-defined strokes are stored as "\n<keys>\t<word>" lines
        if (ch.length()>2) {
            // Three or more keys also search UDStroke8: the bucket is sorted by code, so lines
            // starting with the keys follow each other, and each adds its word; keys "435" take
            // "hello" from "\n43556\thello ".
            try {
                int idx = ch.charAt(0)-'2';
                if (UDStroke8[idx].contains("\n" + ch)) {
                    String ud=UDStroke8[idx];
                    int i=ud.indexOf("\n" + ch);
                    if (i!=-1) {
                        ud=ud.substring(i);
                        while (ud.startsWith("\n" + ch)) {
                            i=ud.indexOf("\t");
                            if (i==-1)
                                break;
                            String word=ud.substring(i+1);
                            i=word.indexOf("\n");
                            if (i!=-1) {
                                String word2=word.substring(0,i);
                                ud=word.substring(i);
                                word=word2;
                            } else
                                ud="";
                            wl.add(word.trim());
                        }
                    }
                }
            } catch(Exception e) {}
        }
        // When the record found does not start with the keys and no user word matched, the search
        // stops with bWordNotFound set and the old list cleared.
        if (IMEbfind(-1,ch2,IMEFindS,IMEFindE)) {
            if (len!=mComposing.length())
                return false;
            String keycode=IMEcurrKeycode;
            w2h=IMEcurrChinword;
            if (!(keycode.substring(0,len).equals(ch)) && wl.size()==0) {
                if (englishList !=null) {
                    englishList=null;
                    if (!eMode)
                        sendSetSuggestion(null,false,false);
                }
                bWordNotFound=true;
                return false;
            }
        } else if (wl.size()==0) {
            bWordNotFound=true;
            if (englishList !=null) {
                englishList=null;
                if (!eMode)
                    sendSetSuggestion(null,false,false);
            }
            return false;
        } else {
            // Only the user's words match: the record scan below starts past the range.
            IMEcurrRecno=IMEFindE;
        }

        if (len!=mComposing.length() && !eMode)
            return false;
        if (len!=mEComposing.length() && eMode)
            return false;

        // words listed in MFUEnglish go ahead of the rest
        wtl=new ArrayList<>();
        // The record IMEbfind found goes into the MFU list or the plain list; its bucket comes
        // from the first character, or the second when the first sorts below 'a', so "hello" uses
        // slot 7.
        if (w2h.length()>0) {
            int k=w2h.charAt(0)&0x00FF;
            k=k-0x61;
            if (k<0) {
                k = w2h.charAt(1) & 0x00FF;
                k = k - 0x61;
            }
            if (MFUEnglish[k].contains(w2h + " ")) {
                wtl.add(w2h);
            } else
                wl.add(w2h);
        }

        // The stream sits just after the found record, so ReadIMENextRecord continues from the
        // next one.
        IMEFindS=IMEcurrRecno+1;
        IMEcurrRecno++;
        // Five words per key, so 3 keys give 15, capped at 128; user words count toward the limit.
        int maxList=5*len;
        if (maxList>128)
            maxList=128;
        while (wl.size()+wtl.size()<maxList && IMEcurrRecno<IMEFindE) {
            if (len!=mComposing.length() && !eMode)
                return false;
            if (len!=mEComposing.length() && eMode)
                return false;

            String[] rec=ReadIMENextRecord(-1);
            String w=rec[0];
            w2h=rec[1];
            // Codes shorter than the keys are skipped; the first code that does not start with the
            // keys ends the scan, since records are sorted by code.
            if (w.length()>=len) {
                if (!w.substring(0, len).equals(ch))
                    break;
                int iTop = wl.size() - 1;
                int k=w2h.charAt(0) & 0x00FF;
                k=k-0x61;
                if (k<0) {
                    k = w2h.charAt(1) & 0x00FF;
                    k = k - 0x61;
                }
                // Each list is kept in word-length order, ties in the order found: a word at least
                // as long as the last goes at the end, one shorter than the first at the front,
                // and otherwise bisection to within 10 entries and a scan find the first longer
                // word to insert before.
                if (MFUEnglish[k].contains(w2h + " ")) {
                    iTop=wtl.size()-1;
                    if (wtl.size()==0)
                        wtl.add(w2h);
                    else {
                        if (wtl.get(iTop).length()<=w2h.length())
                            wtl.add(w2h);
                        else if (wtl.get(0).length()>w2h.length())
                            wtl.add(0,w2h);
                        else {
                            int iBeginIdx = 0;
                            int iTopIdx = iTop;
                            while (iBeginIdx < iTopIdx - 10) {
                                int iMid = (iBeginIdx + iTopIdx) / 2;
                                String st = wtl.get(iMid);
                                if (st.length() > w2h.length()) {
                                    iTopIdx = iMid;
                                } else {
                                    iBeginIdx = iMid;
                                }
                            }
                            while (iBeginIdx < iTopIdx) {
                                if (wtl.get(iBeginIdx).length() > w2h.length()) {
                                    break;
                                }
                                iBeginIdx++;
                            }
                            if (iBeginIdx >= wtl.size())
                                wtl.add(w2h);
                            else
                                wtl.add(iBeginIdx, w2h);
                        }
                    }
                } else if (wl.size()==0)
                    wl.add(w2h);
                else if (wl.get(iTop).length()<=w2h.length())
                    wl.add(w2h);
                else if (wl.get(0).length()>w2h.length())
                    wl.add(0,w2h);
                else {
                    int iBeginIdx=0;
                    int iTopIdx=iTop;
                    while (iBeginIdx<iTopIdx-10) {
                        int iMid=(iBeginIdx+iTopIdx)/2;
                        String st=wl.get(iMid);
                        if (st.length()>w2h.length()) {
                            iTopIdx=iMid;
                        } else {
                            iBeginIdx=iMid;
                        }
                    }
                    while (iBeginIdx<iTopIdx) {
                        if (wl.get(iBeginIdx).length()>w2h.length()) {
                            break;
                        }
                        iBeginIdx++;
                    }
                    if (iBeginIdx>=wl.size())
                        wl.add(w2h);
                    else
                        wl.add(iBeginIdx, w2h);
                }
            }
            IMEcurrRecno++;
        }
        if (len!=mComposing.length() && !eMode)
            return false;
        if (len!=mEComposing.length() && eMode)
            return false;
        // Words in MFUEnglish come first, then the rest; the first becomes locatedWord.
        for (int j = 0; j < wl.size(); j++) {
            wtl.add(wl.get(j));
        }
        locatedWord=wtl.get(0);
        englishList =new ArrayList<String>();
        englishList.addAll(wtl);
        if (eMode)
            sendAppendSuggestion(wtl);
        else
            sendSetSuggestion(wtl,true, true);

        return true;
    }
    private boolean SearchWordList15(boolean eMode) {
        // Same search as SearchWordList8 on 15-key letter codes, with 'A' picking slot 0. It also
        // returns false as soon as the calling thread is not prevThread, so only the newest worker
        // publishes.
        String ch=mComposing.toString();
        int len=mComposing.length();
        String w,w2h = "";
        List<String> wl=null;
        List<String> wtl=null;

        if (eMode) {
            ch = mEComposing.toString();
            len = mEComposing.length();
        }

        if (len!=mComposing.length() && !eMode)
            return false;
        if (len!=mEComposing.length() && eMode)
            return false;
        if (len<=0)
            return false;
        wl=new ArrayList<String>();
        int iIdx=ch.charAt(0)-'A';
        IMEFindS=EN15SIdx[iIdx];
        IMEFindE=EN15EIdx[iIdx];
        if (bWordNotFound)
            return false;
        if (IMEFindS==0 && IMEFindE==0)
            return false;
        IMEFindS--;
        IMEFindE--;
        maxWordList=0;

        String ch2=ch+"*";
        // user-defined strokes are stored as "\n<keys>\t<word>" lines
        if (ch.length()>2) {
            try {
                int idx = ch.charAt(0)-'A';
                if (UDStroke15[idx].contains("\n" + ch)) {
                    String ud=UDStroke15[idx];
                    int i=ud.indexOf("\n" + ch);
                    if (i!=-1) {
                        ud=ud.substring(i);
                        while (ud.startsWith("\n" + ch) && Thread.currentThread()==prevThread) {
                            i=ud.indexOf("\t");
                            if (i==-1)
                                break;
                            String word=ud.substring(i+1);
                            i=word.indexOf("\n");
                            if (i!=-1) {
                                String word2=word.substring(0,i);
                                ud=word.substring(i);
                                word=word2;
                            } else
                                ud="";
                            wl.add(word.trim());
                        }
                    }
                }
            } catch(Exception e) {}
        }
        if (Thread.currentThread()!=prevThread)
            return false;
        if (IMEbfind(-1,ch2,IMEFindS,IMEFindE)) {
            String keycode=IMEcurrKeycode;
            w2h=IMEcurrChinword;
            try {
                if (!(keycode.substring(0,len).equals(ch)) && wl.size()==0) {
                    if (englishList !=null) {
                        englishList=null;
                        if (!eMode)
                            sendSetSuggestion(null,false,false);
                    }
                    bWordNotFound=true;
                    return false;
                }
            } catch (Exception e) {
                sendSetSuggestion(null,false,false);
                bWordNotFound=true;
                return false;
            }
        } else if (wl.size()==0) {
            bWordNotFound=true;
            if (englishList !=null) {
                englishList=null;
                if (!eMode)
                    sendSetSuggestion(null,false,false);
            }
            return false;
        } else {
            // Only the user's words match: the record scan below starts past the range.
            IMEcurrRecno=IMEFindE;
        }

        if (len!=mComposing.length() && !eMode)
            return false;
        if (len!=mEComposing.length() && eMode)
            return false;

        if (Thread.currentThread()!=prevThread)
            return false;
        // words listed in MFUEnglish go ahead of the rest
        wtl=new ArrayList<>();
        if (w2h.length()>0) {
            int k = w2h.charAt(0) & 0x00FF;
            k = k - 0x61;
            if (k<0) {
                k = w2h.charAt(1) & 0x00FF;
                k = k - 0x61;
            }
            if (MFUEnglish[k].contains(w2h + " ")) {
                wtl.add(w2h);
            } else
                wl.add(w2h);
        }

        IMEFindS=IMEcurrRecno+1;
        IMEcurrRecno++;
        int maxList=5*len;
        if (maxList>128)
            maxList=128;
        while (wl.size()+wtl.size()<maxList && IMEcurrRecno<=IMEFindE && Thread.currentThread()==prevThread) {
            if (len!=mComposing.length() && !eMode)
                return false;
            if (len!=mEComposing.length() && eMode)
                return false;
            String[] rec=ReadIMENextRecord(-1);
            w=rec[0];
            w2h=rec[1];
            if (w.length()>=len) {
                if (!w.substring(0, len).equals(ch))
                    break;
                int iTop = wl.size() - 1;
                int k = w2h.charAt(0) & 0x00FF;
                k = k - 0x61;
                if (k<0) {
                    k = w2h.charAt(1) & 0x00FF;
                    k = k - 0x61;
                }
                if (MFUEnglish[k].contains(w2h + " ")) {
                    iTop=wtl.size()-1;
                    if (wtl.size()==0)
                        wtl.add(w2h);
                    else {
                        if (wtl.get(iTop).length()<=w2h.length())
                            wtl.add(w2h);
                        else if (wtl.get(0).length()>w2h.length())
                            wtl.add(0,w2h);
                        else {
                            int iBeginIdx = 0;
                            int iTopIdx = iTop;
                            while (iBeginIdx < iTopIdx - 10) {
                                int iMid = (iBeginIdx + iTopIdx) / 2;
                                String st = wtl.get(iMid);
                                if (st.length() > w2h.length()) {
                                    iTopIdx = iMid;
                                } else {
                                    iBeginIdx = iMid;
                                }
                            }
                            while (iBeginIdx < iTopIdx) {
                                if (wtl.get(iBeginIdx).length() > w2h.length()) {
                                    break;
                                }
                                iBeginIdx++;
                            }
                            if (iBeginIdx >= wtl.size())
                                wtl.add(w2h);
                            else
                                wtl.add(iBeginIdx, w2h);
                        }
                    }
                } else if (wl.size()==0)
                    wl.add(w2h);
                else if (wl.get(iTop).length()<=w2h.length())
                    wl.add(w2h);
                else if (wl.get(0).length()>w2h.length())
                    wl.add(0,w2h);
                else {
                    int iBeginIdx=0;
                    int iTopIdx=iTop;
                    while (iBeginIdx<iTopIdx-10) {
                        int iMid=(iBeginIdx+iTopIdx)/2;
                        String st=wl.get(iMid);
                        if (st.length()>w2h.length()) {
                            iTopIdx=iMid;
                        } else {
                            iBeginIdx=iMid;
                        }
                    }
                    while (iBeginIdx<iTopIdx) {
                        if (wl.get(iBeginIdx).length()>w2h.length()) {
                            break;
                        }
                        iBeginIdx++;
                    }
                    if (iBeginIdx>=wl.size())
                        wl.add(w2h);
                    else
                        wl.add(iBeginIdx, w2h);
                }
            }
            IMEcurrRecno++;
        }
        if (len!=mComposing.length() && !eMode)
            return false;
        if (len!=mEComposing.length() && eMode)
            return false;
        if (Thread.currentThread()!=prevThread)
            return false;

        for (int j = 0; j < wl.size(); j++) {
            wtl.add(wl.get(j));
        }
        locatedWord=wtl.get(0);
        englishList =new ArrayList<String>();
        englishList.addAll(wtl);
        if (eMode)
            sendAppendSuggestion(wtl);
        else
            sendSetSuggestion(wtl,true, true);

        return true;
    }
    private boolean IMEbfind(int handle,String SearchString,int iStart,int iTop) {
        // Finds the first record in iStart..iTop that equals SearchString or, with '*', matches it
        // through IMEmatch; handle picks the stream, -1 for English, else a method number. On
        // success IMEcurrRecno, IMEcurrKeycode and IMEcurrChinword describe the record and the
        // stream sits just after it; on failure they are -1 and empty.
        int iBeginIdx=iStart;
        int iTopIdx=iTop;
        String str=SearchString;
        // iWild is the 1-based position of the first '*', 0 for none: "43*" gives 3, equal to the
        // length, so a prefix search, and "4*6" gives 2, a wildcard in the middle.
        int idx=SearchString.indexOf('*');
        String st1="";
        String ch="";
        int iWild=0;
        if (idx!=-1) {
            iWild=idx+1;
        }
        if (iWild!=0) {
            str = SearchString.substring(0, iWild - 1);
        }

        int iStep;
        int i,j;
        String[] s;
        // The guess assumes records spread evenly over the second key: the range is split into one
        // step per key, 5 for method 4 and 8 or 15 otherwise. Range 0 to 800 on 8 keys gives a
        // step of 100, and second key '5' starts the guess at 300.
        if (handle==4 ) {
            iStep=(iTopIdx-iBeginIdx)/5;
        } else {
            if (bM8Mode)
                iStep=(iTopIdx-iBeginIdx)/8;
            else
                iStep=(iTopIdx-iBeginIdx)/15;
        }
        // estimate a start position from the second key, then step back until before the key
        if (str.length()>=2) {
            if (bM8Mode || handle == 4)
                j= str.charAt(1)-50;
            else
                j= str.charAt(1)-65;
            if (bM8Mode)
                i=iBeginIdx+iStep*j;
            else
                i=iBeginIdx+iStep*j;
            s=ReadIMERecord(handle,i);
            // While the record there sorts at or after the prefix, the guess moves back: by a
            // sixteenth, thirtieth or tenth of a step when equal, by an eighth, fifteenth or fifth
            // otherwise, one record when the step is small, and never below iStart.
            while (str.compareTo(s[0])<=0 && i>iStart) {
                if (str.compareTo(s[0])==0) {
                    if (handle == 4) {
                        if (iStep >= 10) {
                            i -= iStep / 10;
                        } else {
                            i--;
                        }
                    } else {
                        if (bM8Mode) {
                            if (iStep >= 16) {
                                i-=iStep/16;
                            } else {
                                i--;
                            }
                        } else {
                            if (iStep >= 30) {
                                i-=iStep/30;
                            } else {
                                i--;
                            }
                        }
                    }
                } else {
                    if (handle == 4) {
                        if (iStep >= 5) {
                            i -= iStep / 5;
                        } else {
                            i--;
                        }
                    } else {
                        if (bM8Mode) {
                            if (iStep >= 8) {
                                i-=iStep/8;
                            } else {
                                i--;
                            }
                        } else {
                            if (iStep >= 15) {
                                i-=iStep/15;
                            } else {
                                i--;
                            }
                        }
                    }

                }
                if (i<iStart) {
                    i=iStart;
                    break;
                }
                s=ReadIMERecord(handle,i);
            }
            iBeginIdx=i;
        }
        int iLast=-1;
        // Bisection on the prefix: a midpoint whose code sorts at or after it becomes the top,
        // else the bottom, until the bounds are 20 records apart or less.
        while (iBeginIdx < iTopIdx-20) {
            i=(iBeginIdx+iTopIdx)/2;
            if (iLast==-1)
                iLast=i;
            // Moving forward from the record after the last read, SkipIMERecord skips the gap
            // instead of rewinding; moving back needs ReadIMERecord's rewind. iLast then names the
            // record the stream sits at.
            if (iLast<i)
                s=SkipIMERecord(handle,iLast, i);
            else
                s=ReadIMERecord(handle,i);
            iLast=i+1;
            st1=s[0];
            ch=s[1];
            if (str.compareTo(st1)<=0)
                iTopIdx=i;
            else
                if (str.compareTo(st1)>0) {
                    iBeginIdx=i;
                }

        }
        // a wildcard before the end can match past the narrowed range
        if (iWild!=0 && iWild!=SearchString.length())
            iTopIdx=iTop;
        // The scan reads its first record by number and the rest in sequence, stopping at the
        // first match.
        i=iBeginIdx;
        boolean ret=false;
        int bRA=0;
        while (i<=iTopIdx && !ret) {
            if (bRA==0) {
                s = ReadIMERecord(handle, i);
                bRA=1;
            } else {
                s = ReadIMENextRecord(handle);
            }
            st1 = s[0];
            ch = s[1];
            if (iWild==0) {
                if (SearchString.equals(st1)) {
                    ret = true;
                    continue;
                }
            } else {
                if (IMEmatch(st1,SearchString,iWild)) {
                    ret = true;
                    continue;
                }
            }
            i++;
        }
        if (ret) {
            IMEcurrRecno=i;
            IMEcurrKeycode=st1;
            IMEcurrChinword=ch;
        } else {
            IMEcurrRecno=-1;
            IMEcurrKeycode="";
            IMEcurrChinword="";
        }
        return ret;

    }
    private String fixHexString(int i) {
        // Last four hex digits, zero-padded and lower-case: 10 gives "000a" and 300 gives "012c".
        String s="0000" + Integer.toHexString(i);
        return s.substring(s.length()-4);
    }
    private void insertSortList(ArrayList<String> list, String s) {
        // Inserts s in ascending String order: after the last if larger, before the first if
        // smaller, else by bisection to within 10 entries and a scan to the first entry not below
        // s, so an equal string goes before existing ones. "d" into [a, c, e] lands at index 2.
        if (list.size()==0) {
            list.add(s);
        } else {
            int iTop=list.size()-1;
            if (list.get(iTop).compareTo(s)<0) {
                list.add(s);
            } else {
                int iBeginIdx=0;
                if (list.get(0).compareTo(s)>0) {
                    list.add(0,s);
                } else {
                    while (iBeginIdx<iTop-10) {
                        int iMid=(iBeginIdx+iTop)/2;
                        String st=list.get(iMid);
                        if (st.compareTo(s)>0) {
                            iTop=iMid;
                        } else {
                            iBeginIdx=iMid;
                        }
                    }
                    while (iBeginIdx<iTop && list.get(iBeginIdx).compareTo(s)<0) {
                        iBeginIdx++;
                    }
                    if (iBeginIdx>=list.size())
                        list.add(s);
                    else
                        list.add(iBeginIdx, s);
                }
            }
        }
    }
	
	private boolean currentIsCJKey(String keys,String chch){
		// True when a one-key code's character is one of the labels shown on that key for methods
		// 1 and 3, so GetFirstList ranks it ahead of everything.
		if (bM8Mode){
			if (keys.equals("2")&&(chch.equals("日") || chch.equals("月") || chch.equals("金"))) return true;
			if (keys.equals("3")&&(chch.equals("木") || chch.equals("水") || chch.equals("火"))) return true;
			if (keys.equals("4")&&(chch.equals("土") || chch.equals("竹") || chch.equals("戈"))) return true;
			if (keys.equals("5")&&(chch.equals("十") || chch.equals("大") || chch.equals("中"))) return true;
			if (keys.equals("6")&&(chch.equals("一") || chch.equals("弓") || chch.equals("人"))) return true;
			if (keys.equals("7")&&(chch.equals("心") || chch.equals("手") || chch.equals("口") || chch.equals("尸"))) return true;
			if (keys.equals("8")&&(chch.equals("廿") || chch.equals("山") || chch.equals("女"))) return true;
			if (keys.equals("9")&&(chch.equals("田") || chch.equals("卜"))) return true;
		}else{
			if (keys.equals("A")&&(chch.equals("手") || chch.equals("田"))) return true;
			if (keys.equals("B")&&(chch.equals("水") || chch.equals("口"))) return true;
			if (keys.equals("C")&&(chch.equals("廿") || chch.equals("卜"))) return true;
			if (keys.equals("D")&&(chch.equals("山") || chch.equals("戈"))) return true;
			if (keys.equals("E")&&(chch.equals("人") || chch.equals("心"))) return true;
			if (keys.equals("F")&&(chch.equals("日") || chch.equals("尸"))) return true;
			if (keys.equals("G")&&(chch.equals("木") || chch.equals("火"))) return true;
			if (keys.equals("H")&&(chch.equals("土") || chch.equals("竹"))) return true;
			if (keys.equals("I")&&(chch.equals("十") || chch.equals("大"))) return true;
			if (keys.equals("J")&&chch.equals("中")) return true;
			if (keys.equals("L")&&chch.equals("金")) return true;
			if (keys.equals("M")&&(chch.equals("女") || chch.equals("月"))) return true;
			if (keys.equals("N")&&(chch.equals("弓") || chch.equals("一"))) return true;
			
		}		
		return false;
	}
	
	private boolean GetFirstList () {
		// Builds the Chinese candidates for mComposing in the current method. Each match gets a
		// sort key of four hex digits of rank, four of code length and the character: "0000" for a
		// key's own label character, MFUChinese position plus one for recent ones, "FFFF" for the
		// rest. Sorting puts label characters first, then recent, then others, each by code
		// length; the first MaxList fill chineseList and the list.
		ArrayList<String> pagingsuggestions=new ArrayList<String>();
		String WorkKey;
		int idx;
		String chinword;
		boolean find;
		int iMFUIdx;
		int Imelist=currIME;
		// Key count at the start; any change during the search means a newer key arrived, and the
		// search returns false.
		int mComposingBkup=mComposing.length();
		currimeList=0;
		currHLime=-1;
		chineseList="";
		if (mComposing.length() <= 0) return false;
		WorkKey = mComposing.toString();
		if (currIME==4||bM8Mode) { //pen or 8-key mode: keys start at '2'
			// Pen and 8-key codes start at '2' (50) and 15-key codes at 'A' (65), so the first key
			// gives the slot.
			idx=WorkKey.charAt(0) - 50;
		}else{ //keys start at 'A'
			idx=WorkKey.charAt(0) - 65;
		}
		if (currIME == 0) {
			if (bM8Mode) {
				IMEFindS=CN8SIdx[idx];
				IMEFindE=CN8EIdx[idx];
			}else{
				IMEFindS=CN15SIdx[idx];
				IMEFindE=CN15EIdx[idx];
			}
		}else if (currIME == 1) {
			if (bM8Mode) {
				IMEFindS=QK8SIdx[idx];
				IMEFindE=QK8EIdx[idx];
			}else{
				IMEFindS=QK15SIdx[idx];
				IMEFindE=QK15EIdx[idx];
			}
		}else if (currIME == 2) {
			if (bM8Mode) {
				IMEFindS=PH8SIdx[idx];
				IMEFindE=PH8EIdx[idx];
			}else{
				IMEFindS=PH15SIdx[idx];
				IMEFindE=PH15EIdx[idx];
			}
		}else if (currIME == 4) {
			IMEFindS=PenSIdx[idx];
			IMEFindE=PenEIdx[idx];
			// Method 4 searches only the first five keys.
			if (WorkKey.length() > 5)
				WorkKey=WorkKey.substring(0,5);
		}else{ //cangjie
			boolean bic;
			bic=true;
			// Method 3 with exactly key, '*', key searches the two keys without the wildcard in
			// method 1's data, so "2*5" searches "25" there.
			if (mComposing.length() == 3 && mComposing.charAt(1) == '*') {
				WorkKey=mComposing.toString().substring(0,1) + mComposing.toString().substring(2);
				if (bM8Mode) {
					IMEFindS=QK8SIdx[idx];
					IMEFindE=QK8EIdx[idx];
				}else{
					IMEFindS=QK15SIdx[idx];
					IMEFindE=QK15EIdx[idx];
				}
				bic=false;
				Imelist=1;
			}
			if (bic) { //cangjie
				if (bM8Mode) {
					IMEFindS=CJ8SIdx[idx];
					IMEFindE=CJ8EIdx[idx];
				}else{
					IMEFindS=CJ15SIdx[idx];
					IMEFindE=CJ15EIdx[idx];
				}
			}
		}
		if (IMEFindS ==0 && IMEFindE == 0) return false;
		IMEFindS-=1;
		IMEFindE-=1;
		String SrchKey=WorkKey; //typed key, WorkKey is reused for record keycodes below
		if (WorkKey.indexOf('*') == -1) {
			//no wildcard, return all word
			String Keycstr;
			if (bShowIMEStr&&Imelist!=4){ //ime with keycode
				Keycstr=WorkKey;
			}else{//ime without keycode or pen
				Keycstr=WorkKey+"*";
			}
			// One key: records are scanned from the range start to the first code that begins with
			// that key.
			if (WorkKey.length() == 1) {
				IMEcurrRecno=IMEFindS;
				String KeyText[]= ReadIMERecord(Imelist,IMEcurrRecno);
				WorkKey = KeyText[0];
				chinword = KeyText[1];
				while (WorkKey.charAt(0) != Keycstr.charAt(0) &&  Thread.currentThread() == prevThread) {
					IMEcurrRecno+=1;
					String Keytext1[]=ReadIMENextRecord(Imelist);
					WorkKey=Keytext1[0];
					chinword=Keytext1[1];
				}
				IMEcurrKeycode=WorkKey;
				IMEcurrChinword=chinword;
				if (bShowIMEStr && Imelist!=4) //ime with keycode: exact match only
					idx=0;
				else
					idx=1;
			}else{
				// Several keys: IMEbfind with the trailing '*' finds the first code starting with
				// them.
				find=IMEbfind(Imelist,Keycstr,IMEFindS,IMEFindE);
				if (find && IMEcurrKeycode.substring(0,WorkKey.length()).equals(WorkKey)) {
					if (!bShowIMEStr)
						idx=1;
					else 
						idx=0;
					if (currIME==4) idx=1;
				}else{
					return false;
				}
			}
			if (mComposingBkup != mComposing.length()) return false;
			if (Thread.currentThread() !=  prevThread) return false;
			// Rank of the first match: a character at MFUChinese index 2 with a 3-key code gives
			// "00030003" then the character, and one not in MFUChinese with a 2-key code gives
			// "FFFF0002" then the character.
			iMFUIdx=MFUChinese.indexOf(IMEcurrChinword.substring(0,1));
			if (Imelist==3||Imelist==1){ //check 單打
				if (mComposingBkup==1&&  IMEcurrKeycode.length()==1 && currentIsCJKey(IMEcurrKeycode,IMEcurrChinword)){ //單打
					pagingsuggestions.add("0000" + fixHexString(IMEcurrKeycode.length()) + IMEcurrChinword.substring(0,1)); //單打
				}else if (iMFUIdx + 1 > 0) {
					pagingsuggestions.add(fixHexString(iMFUIdx + 1) +fixHexString(IMEcurrKeycode.length()) + IMEcurrChinword.substring(0,1));
				}else {
					pagingsuggestions.add("FFFF" + fixHexString(IMEcurrKeycode.length()) + IMEcurrChinword.substring(0,1));
				}
			}else if (iMFUIdx + 1 > 0) {
				pagingsuggestions.add(fixHexString(iMFUIdx + 1) +fixHexString(IMEcurrKeycode.length()) + IMEcurrChinword.substring(0,1));
			}else {
				pagingsuggestions.add("FFFF" + fixHexString(IMEcurrKeycode.length()) + IMEcurrChinword.substring(0,1));
			}
			// Following records are read in order; in prefix mode the first code that does not
			// start with the keys ends the scan.
			IMEcurrRecno=IMEcurrRecno+1;
			IMEFindS=IMEcurrRecno;
			while (true) {
				if (IMEcurrRecno > IMEFindE || Thread.currentThread() != prevThread) break;
				if (mComposingBkup != mComposing.length()) return false;
				String Keytext1[] = ReadIMENextRecord(Imelist);
				WorkKey=Keytext1[0];
				chinword=Keytext1[1];
				if (idx != 0) {
					if (WorkKey.length() < SrchKey.length()) continue;
					if (!WorkKey.substring(0,SrchKey.length()).equals(SrchKey)) {
						IMEcurrRecno=IMEFindE + 1;					
					}else{
						String AddWord="FFFF" + fixHexString(WorkKey.length())+ chinword.substring(0,1);
						iMFUIdx=MFUChinese.indexOf(chinword.substring(0,1));
						if (Imelist==3||Imelist==1){ //check 單打
							if (mComposing.length()==1 && WorkKey.length()==1 && currentIsCJKey(WorkKey,chinword)){ //單打
								AddWord="0000" + fixHexString(WorkKey.length()) + chinword.substring(0,1);
							}else if (iMFUIdx + 1 > 0) {
								AddWord=fixHexString(iMFUIdx + 1) +fixHexString(WorkKey.length()) + chinword.substring(0,1);
							}
						}else if (iMFUIdx + 1 > 0) {
							AddWord=fixHexString(iMFUIdx + 1) +fixHexString(WorkKey.length()) + chinword.substring(0,1);
						}
						insertSortList(pagingsuggestions,AddWord);
						IMEcurrRecno+=1;
						// Matches stop at 512, or fewer for short codes: Keycstr "2*" allows 384
						// and "23*" 256.
						if (Keycstr.length() >3){
							if (pagingsuggestions.size() < 512) continue; 
						}else{
							if (pagingsuggestions.size() < (512- ((Keycstr.length()-1) * 128))) continue;
						}
						break;
					}
				} else {
					// With idx 0 only exact code matches are taken, and the first other code ends
					// the scan.
					if (WorkKey.equals(SrchKey)) {
						String AddWord="FFFF" + fixHexString(WorkKey.length()) + chinword.substring(0,1);
						iMFUIdx=MFUChinese.indexOf(chinword.substring(0,1));
						if (Imelist==3||Imelist==1){ //check 單打
							if (mComposing.length()==1 && WorkKey.length()==1 && currentIsCJKey(WorkKey,chinword)){ //單打
								AddWord="0000" + fixHexString(WorkKey.length()) + chinword.substring(0,1);
							}else if (iMFUIdx + 1 > 0) {
								AddWord=fixHexString(iMFUIdx + 1) +fixHexString(WorkKey.length()) + chinword.substring(0,1);
							}
						}else if (iMFUIdx + 1 > 0) {
							AddWord=fixHexString(iMFUIdx + 1) +fixHexString(WorkKey.length()) + chinword.substring(0,1);
						}
						insertSortList(pagingsuggestions,AddWord);
						IMEcurrRecno+=1;
					}else{
						IMEcurrRecno=IMEFindE+1; //force end
						break;
					}
					
				}
			}
			if (mComposingBkup != mComposing.length()) return false;
			if (Thread.currentThread() !=  prevThread) return false;
			// Only the characters are kept, so candidate i is chineseList.charAt(i).
			ArrayList<String> suggestions=new ArrayList<String>();
			if (pagingsuggestions.size() > MaxList)
				idx=MaxList;
			else
				idx=pagingsuggestions.size();
			for (int ix=0;ix <= idx-1;ix++) {
				String cttemp=pagingsuggestions.get(ix);
				String cword=cttemp.substring(cttemp.length() - 1);
				chineseList=chineseList + cword;
				suggestions.add(cword);
			}
			sendSetSuggestion(suggestions,true,true); //paging
			return true;
		} else if (WorkKey.indexOf('*') != -1 && (WorkKey.length() == 2 && WorkKey.charAt(1) == '*')) {
			//single key followed by wildcard
			IMEcurrRecno=IMEFindS;
			String KeyText[]= ReadIMERecord(Imelist,IMEcurrRecno);
			chinword = KeyText[1];
			WorkKey = KeyText[0];
			while (true) {
				if (WorkKey.charAt(0) == SrchKey.charAt(0)) break;
				if (mComposingBkup!=mComposing.length()) return false;
				IMEcurrRecno+=1;
				String KeyText1[]=ReadIMENextRecord(Imelist);
				chinword=KeyText1[1];
				WorkKey=KeyText1[0];
			}
			IMEcurrKeycode=WorkKey;
			IMEcurrChinword=chinword;
			iMFUIdx=MFUChinese.indexOf(IMEcurrChinword.substring(0,1));
			if (Imelist==3||Imelist==1){ //check 單打
				if (mComposing.length()==1 && IMEcurrKeycode.length()==1 && currentIsCJKey(IMEcurrKeycode,IMEcurrChinword)){ //單打
					pagingsuggestions.add("0000" + fixHexString(IMEcurrKeycode.length()) + IMEcurrChinword.substring(0,1));
				}else if (iMFUIdx + 1 > 0) {
					pagingsuggestions.add(fixHexString(iMFUIdx + 1) +fixHexString(IMEcurrKeycode.length()) + IMEcurrChinword.substring(0,1));
				}
				else {
					pagingsuggestions.add("FFFF" + fixHexString(IMEcurrKeycode.length()) + IMEcurrChinword.substring(0,1));
				}
			}else if (iMFUIdx + 1 > 0) {
				pagingsuggestions.add(fixHexString(iMFUIdx + 1) +fixHexString(IMEcurrKeycode.length()) + IMEcurrChinword.substring(0,1));
			}
			else {
				pagingsuggestions.add("FFFF" + fixHexString(IMEcurrKeycode.length()) + IMEcurrChinword.substring(0,1));
			}
			IMEcurrRecno=IMEcurrRecno+1;
			while (true) {
				if (chineseList.length() >= MaxList) break;
				if (IMEcurrRecno > IMEFindE || Thread.currentThread() != prevThread) break;
				if (mComposingBkup!=mComposing.length()) return false;
				String KeyText1[]=ReadIMENextRecord(Imelist);
				IMEcurrRecno+=1;
				chinword=KeyText1[1];
				WorkKey=KeyText1[0];
				if ( WorkKey.charAt(0) != SrchKey.charAt(0)) break;
				String AddWord="FFFF" + fixHexString(WorkKey.length())+ chinword.substring(0,1);
				iMFUIdx=MFUChinese.indexOf(chinword.substring(0,1));
				if (Imelist==3||Imelist==1){ //check 單打
					if (mComposing.length()==1 && WorkKey.length()==1 && currentIsCJKey(WorkKey,chinword)){ //單打
						AddWord="0000" + fixHexString(WorkKey.length()) + chinword.substring(0,1);
					}else if (iMFUIdx + 1 > 0) {
						AddWord=fixHexString(iMFUIdx + 1) +fixHexString(WorkKey.length()) + chinword.substring(0,1);
					}
				}else if (iMFUIdx + 1 > 0) {
					AddWord=fixHexString(iMFUIdx + 1) +fixHexString(WorkKey.length()) + chinword.substring(0,1);
				}
				insertSortList(pagingsuggestions,AddWord);
				if (pagingsuggestions.size() >= 512) break;
			}
			if (mComposingBkup !=mComposing.length()) return false;
			if (Thread.currentThread() !=  prevThread) return false;
			ArrayList<String> suggestions=new ArrayList<String>();
			if (pagingsuggestions.size() > MaxList)
				idx=MaxList;
			else
				idx=pagingsuggestions.size();
			for (int ix=0;ix <= idx-1;ix++) {
				String cttemp=pagingsuggestions.get(ix);
				String cword=cttemp.substring(cttemp.length() - 1);
				chineseList=chineseList + cword;
				suggestions.add(cword);
			}
			sendSetSuggestion(suggestions,true,true); //paging
			return true;
		}else{ //wildcard
			String CpyKey;
			// Other wildcard forms: IMEbfind finds the first match, then records are read while
			// their code starts with the part before '*', keeping those IMEmatch accepts.
			int wcidx=WorkKey.indexOf('*');
			if (wcidx != -1) {
				CpyKey=WorkKey.substring(0,wcidx);
				wcidx+=1;
			}else{
				wcidx=0;
				CpyKey=WorkKey;
			}
			find=IMEbfind(Imelist,WorkKey,IMEFindS,IMEFindE);
			if (find) {
				if (mComposingBkup !=mComposing.length()) return false;
				while (true) {
					if (chineseList.length() >= MaxList) break;
					if (IMEcurrRecno > IMEFindE || Thread.currentThread() != prevThread) break;
					if (mComposingBkup != mComposing.length()) return false;
					String KeyText1[]=ReadIMENextRecord(Imelist);
					IMEcurrRecno+=1;
					chinword=KeyText1[1];
					WorkKey=KeyText1[0];
					if (WorkKey.length() > wcidx-1) {
						if (!WorkKey.substring(0,wcidx-1).equals(CpyKey)) break;
					}
					
					if (IMEmatch(WorkKey,SrchKey,wcidx)){
						String AddWord="FFFF" + fixHexString(WorkKey.length())+ chinword.substring(0,1);
						iMFUIdx=MFUChinese.indexOf(chinword.substring(0,1));
						if (Imelist==3||Imelist==1){ //check 單打
							if (mComposing.length()==1 && WorkKey.length()==1 && currentIsCJKey(WorkKey,chinword)){ //單打
								AddWord="0000" + fixHexString(WorkKey.length()) + chinword.substring(0,1);
							}else if (iMFUIdx + 1 > 0) {
								// Here the rank digits hold the prefix length rather than the
								// MFUChinese position.
								AddWord=fixHexString(wcidx-1) + fixHexString(WorkKey.length()) +  chinword.substring(0,1);
							}
						}else if (iMFUIdx + 1 > 0) {
							AddWord=fixHexString(wcidx-1) + fixHexString(WorkKey.length()) +  chinword.substring(0,1);
						}
						insertSortList(pagingsuggestions,AddWord);
						// Limits: over 256 matches for a prefix longer than 3 keys, else 512 less
						// 128 for each prefix key after the first.
						if (CpyKey.length() > 3)  {
							if (pagingsuggestions.size() > 256)
								break;
						}else{
							if (pagingsuggestions.size() >= (512 - ((CpyKey.length()-1) * 128)))
								break;
						}
					}
					
				}
				
				if (mComposingBkup !=mComposing.length()) return false;
				if (Thread.currentThread() !=  prevThread) return false;
				ArrayList<String> suggestions=new ArrayList<String>();
				if (pagingsuggestions.size() > MaxList)
					idx=MaxList;
				else
					idx=pagingsuggestions.size();
				for (int ix=0;ix <= idx-1;ix++) {
					String cttemp=pagingsuggestions.get(ix);
					String cword=cttemp.substring(cttemp.length() - 1);
					chineseList=chineseList + cword;
					suggestions.add(cword);
				}
				sendSetSuggestion(suggestions,true, true);
				find=true;
				return find;
			}else{
				find=false;
			}
			return find;
		}
		
	}

    private void loadIME() {
    	// Reads the index files into the start and end arrays, then opens each data stream and
    	// reads its header's field widths. The data streams stay open and positioned at record 0
    	// for the record readers.
    	byte mVal[] = new byte[2];
    	byte mVal4[] = new byte[4];
    	InputStream tFh;
 		for (int i1=0;i1<7;i1++) {
 			ime15MaxInp[i1] = 0;
 			ime15MaxWord[i1] = 0;
 			ime8MaxInp[i1] =0;
 			ime8MaxWord[i1] = 0;
 		}

    	// 讀取 cn15idx
        try {
            tFh = m8_openInputStream(R.raw.cn15idx,"cn15idx");
            for (int i1=0;i1<15;i1++) {
                CN15SIdx[i1]=0; CN15EIdx[i1]=0;
                tFh.read( mVal);  
                // Index entries are little-endian 16-bit: bytes 0x34 0x12 give 0x1234, which is
                // 4660.
                CN15SIdx[i1] = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF); 
                tFh.read( mVal); 
                CN15EIdx[i1] = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF);           	
            }
            tFh.close();
        } 
        catch ( Exception e) { 
        }
        // 讀取 cn8idx
        try { 
        	tFh = m8_openInputStream(R.raw.cn8idx,"cn8idx");
            for (int i1=0;i1<8;i1++) {
                CN8SIdx[i1]=0; CN8EIdx[i1]=0;
                tFh.read( mVal); 
                CN8SIdx[i1] = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF); 
                tFh.read( mVal); 
                CN8EIdx[i1] = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF); 
            }
            tFh.close();
        } 
        catch ( Exception e) { 
        }      
        
    	// 讀取 cj15idx
        try {
            tFh = m8_openInputStream(R.raw.cj15idx,"cj15idx");
            for (int i1=0;i1<15;i1++) {
                CJ15SIdx[i1]=0; CJ15EIdx[i1]=0;
                tFh.read( mVal);  
                CJ15SIdx[i1] = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF); 
                tFh.read( mVal); 
                CJ15EIdx[i1] = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF);           	
            }
            tFh.close();
        } 
        catch ( Exception e) { 
        }
        // 讀取 cj8idx
        try { 
        	tFh = m8_openInputStream(R.raw.cj8idx,"cj8idx");
            for (int i1=0;i1<8;i1++) {
                CJ8SIdx[i1]=0; CJ8EIdx[i1]=0;
                tFh.read( mVal); 
                CJ8SIdx[i1] = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF); 
                tFh.read( mVal); 
                CJ8EIdx[i1] = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF); 
            }
            tFh.close();
        } 
        catch ( Exception e) { 
        }
        
    	// 讀取 ph15idx
        try {
            tFh = m8_openInputStream(R.raw.ph15idx,"ph15idx");
            for (int i1=0;i1<15;i1++) {
                PH15SIdx[i1]=0; PH15EIdx[i1]=0;
                tFh.read( mVal);  
                PH15SIdx[i1] = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF); 
                tFh.read( mVal); 
                PH15EIdx[i1] = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF);           	
            }
            tFh.close();
        } 
        catch ( Exception e) { 
        }
        // 讀取 ph8idx
        try { 
        	tFh = m8_openInputStream(R.raw.ph8idx,"ph8idx");
            for (int i1=0;i1<8;i1++) {
                PH8SIdx[i1]=0; PH8EIdx[i1]=0;
                tFh.read( mVal); 
                PH8SIdx[i1] = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF); 
                tFh.read( mVal); 
                PH8EIdx[i1] = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF); 
            }
            tFh.close();
        } 
        catch ( Exception e) { 
        }

    	// 讀取 qk15idx
        try {
            tFh = m8_openInputStream(R.raw.qk15idx,"qk15idx");
            for (int i1=0;i1<15;i1++) {
                QK15SIdx[i1]=0; QK15EIdx[i1]=0;
                tFh.read( mVal);  
                QK15SIdx[i1] = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF); 
                tFh.read( mVal); 
                QK15EIdx[i1] = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF);           	
            }
            tFh.close();
        } 
        catch ( Exception e) { 
        }
        // 讀取 qk8idx
        try { 
        	tFh = m8_openInputStream(R.raw.qk8idx,"qk8idx");
            for (int i1=0;i1<8;i1++) {
                QK8SIdx[i1]=0; QK8EIdx[i1]=0;
                tFh.read( mVal); 
                QK8SIdx[i1] = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF); 
                tFh.read( mVal); 
                QK8EIdx[i1] = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF); 
            }
            tFh.close();
        } 
        catch ( Exception e) { 
        }

    	// 讀取 penidx
        try {
            tFh = m8_openInputStream(R.raw.penidx,"penidx");
            for (int i1=0;i1<8;i1++) {
                PenSIdx[i1]=0; PenEIdx[i1]=0;
                tFh.read( mVal); 
                PenSIdx[i1] = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF); 
                tFh.read( mVal); 
                PenEIdx[i1] = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF); 
            }
            tFh.close();
        } 
        catch ( Exception e) { 
        }
        
    	// 讀取 en15idx (4-byte little-endian entries)
        try {
            tFh = m8_openInputStream(R.raw.en15idx,"en15idx");
            for (int i1=0;i1<15;i1++) {
                EN15SIdx[i1]=0; EN15EIdx[i1]=0;
                tFh.read( mVal4);  
                // English entries are 32-bit little-endian, built from the high byte down: bytes
                // 10 00 01 00 give 0x00010010, which is 65552.
                for (int i2=3; i2>=0; i2-- ) EN15SIdx[i1] = EN15SIdx[i1] * 256 + ( mVal4[i2] & 0xFF );
                tFh.read( mVal4); 
                for (int i2=3; i2>=0; i2-- ) EN15EIdx[i1] = EN15EIdx[i1] * 256 + ( mVal4[i2] & 0xFF );
            }
            tFh.close();
        } 
        catch ( Exception e) {
        	Log.v("HERE","load en15idx " + e.toString());
        }
        // 讀取 en8idx
        try { 
        	tFh = m8_openInputStream(R.raw.en8idx,"en8idx");
            for (int i1=0;i1<8;i1++) {
                EN8SIdx[i1]=0; EN8EIdx[i1]=0;
                tFh.read( mVal4); 
                for (int i2=3; i2>=0; i2-- ) EN8SIdx[i1] = EN8SIdx[i1] * 256 + ( mVal4[i2] & 0xFF );
                tFh.read( mVal4); 
                for (int i2=3; i2>=0; i2-- ) EN8EIdx[i1] = EN8EIdx[i1] * 256 + ( mVal4[i2] & 0xFF );
            }
            tFh.close();
        } 
        catch ( Exception e) { 
        	Log.v("HERE","load en8idx " + e.toString());
        }
        
        // data files: skip 8 bytes, then max input length and max word length; the streams stay open
        try {
            // Header: 8 bytes skipped, then the 16-bit longest code and longest text, 12 bytes in
            // all, which ReadIMERecord adds before record 0.
            Cj15Fh = m8_openInputStream(R.raw.cj15data,"cj15data");
            Cj15Fh.skip( 8 ); 
            Cj15Fh.read(mVal);  ime15MaxInp[3] = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF);    
            Cj15Fh.read(mVal);  ime15MaxWord[3] = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF);    
        } 
        catch ( Exception e) { 
        }
        try {
        	Cj8Fh = m8_openInputStream(R.raw.cj8data,"cj8data");
        	Cj8Fh.skip( 8 ); 
        	Cj8Fh.read(mVal);  ime8MaxInp[3] = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF);    
        	Cj8Fh.read(mVal);  ime8MaxWord[3] = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF);    
        } 
        catch ( Exception e) { 
        }
      
        try {
            Qk15Fh = m8_openInputStream(R.raw.qk15data,"qk15data");
        	Qk15Fh.skip( 8 ); 
        	Qk15Fh.read(mVal);  ime15MaxInp[1] = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF);    
        	Qk15Fh.read(mVal);  ime15MaxWord[1] = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF);    
        } 
        catch ( Exception e) { 
        }
        try {         
        	Qk8Fh = m8_openInputStream(R.raw.qk8data,"qk8data");
        	Qk8Fh.skip( 8 ); 
        	Qk8Fh.read(mVal);  ime8MaxInp[1] = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF);    
        	Qk8Fh.read(mVal);  ime8MaxWord[1] = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF);    
        } 
        catch ( Exception e) { 
        }

        try {
        	Cn15Fh = m8_openInputStream(R.raw.cn15data,"cn15data");
        	Cn15Fh.skip(8);
            Cn15Fh.read(mVal);  ime15MaxInp[0]= (mVal[1]&0xFF)*256+(mVal[0]&0xFF);
            Cn15Fh.read(mVal);  ime15MaxWord[0]= (mVal[1]&0xFF)*256+(mVal[0] & 0xFF);
        } catch ( Exception e) { 
        }
        try {
        	Cn8Fh=m8_openInputStream(R.raw.cn8data,"cn8data");
        	Cn8Fh.skip(8);
            Cn8Fh.read(mVal); ime8MaxInp[0] = (mVal[1]&0xFF)*256+(mVal[0] & 0xFF);
            Cn8Fh.read(mVal); ime8MaxWord[0]= (mVal[1]&0xFF)*256+(mVal[0]&0xFF);   
        } catch ( Exception e) { 
        }      
        // Pen data is shared by the 8 and 15 key layouts
        try {
            PenFh=m8_openInputStream(R.raw.pendata,"pendata");
            PenFh.skip(8);
            PenFh.read(mVal);  ime15MaxInp[4]= (mVal[1]&0xFF)*256+(mVal[0]&0xFF);
            PenFh.read(mVal);  ime15MaxWord[4]= (mVal[1]&0xFF)*256+(mVal[0]&0xFF);
            ime8MaxInp[4] = ime15MaxInp[4];
            ime8MaxWord[4]= ime15MaxWord[4];
        } catch ( Exception e) { 
        }
        try {
            Ph15Fh=m8_openInputStream(R.raw.ph15data,"ph15data");
            Ph15Fh.skip(8);
            Ph15Fh.read(mVal);  ime15MaxInp[2]= (mVal[1]&0xFF)*256+(mVal[0]&0xFF);
            Ph15Fh.read(mVal);  ime15MaxWord[2]= (mVal[1]&0xFF)*256+(mVal[0]&0xFF);
        } catch ( Exception e) { 
        }
        try {
            Ph8Fh=m8_openInputStream(R.raw.ph8data,"ph8data");
            Ph8Fh.skip(8);
            Ph8Fh.read(mVal);  ime8MaxInp[2]= (mVal[1]&0xFF)*256+(mVal[0]&0xFF);
            Ph8Fh.read(mVal);  ime8MaxWord[2]= (mVal[1]&0xFF)*256+(mVal[0]&0xFF);
        } catch ( Exception e) { 
        }
        // 英文輸入法
        try {
            en15Fh = m8_openInputStream(R.raw.en15data,"en15data");
            en15Fh.skip( 8 ); 
            en15Fh.read(mVal);  en15IMEMaxInp = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF);    
            en15Fh.read(mVal);  en15IMEMaxWord = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF);    
        } 
        catch ( Exception e) { 
        }
        try {
        	en8Fh = m8_openInputStream(R.raw.en8data,"en8data");
        	en8Fh.skip( 8 ); 
        	en8Fh.read(mVal);  en8IMEMaxInp = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF);    
        	en8Fh.read(mVal);  en8IMEMaxWord = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF);    
        } 
        catch ( Exception e) { 
        }

    }
    
    // reads the record at the current stream position; mf == -1 selects English
    private String[] ReadIMENextRecord( int mf) {
    	// Reads the record at the stream's position for mf, -1 for English or 0 to 4 for a method,
    	// in the family bM8Mode selects, and returns {code, text} with trailing zero bytes
    	// trimmed. On a read error the entries stay null.
    	int mfe;
    	String[] rec = new String[2];
    	int maxInp,maxWord;

    	// mfe is 0 only for mf == -1, the English stream; any other mf indexes
    	// the ime arrays and must be 0..4.
    	mfe = mf + 1; 	
    	InputStream InFh;
    	if ( bM8Mode ) {
    		if ( mfe == 0 ) {
    			InFh = en8Fh; maxInp = en8IMEMaxInp; maxWord = en8IMEMaxWord;
    		}
        	else {
        		maxWord = ime8MaxWord[mf]; maxInp=ime8MaxInp[mf];
        		if ( mf == 0 ) InFh = Cn8Fh;
        		else if (mf == 1 ) InFh = Qk8Fh;
        		else if ( mf == 2 ) InFh = Ph8Fh;
        		else if ( mf == 4 ) InFh = PenFh;
        		else InFh = Cj8Fh;
        	}
        }
        else {
        	if ( mfe == 0 ) {
        		InFh = en15Fh; maxInp = en15IMEMaxInp; maxWord = en15IMEMaxWord; 
        	}
        	else { 
        		maxWord = ime15MaxWord[mf]; maxInp = ime15MaxInp[mf];
        		if ( mf == 0 ) InFh = Cn15Fh;
        		else if ( mf == 1 ) InFh = Qk15Fh;
        		else if ( mf == 2 ) InFh = Ph15Fh;
        		else if ( mf == 4 ) InFh = PenFh;
        		else InFh = Cj15Fh;
        	} 	
        }
    	// A zero length left by a failed header read makes an empty buffer, which the trim loops
    	// read as an empty string.
    	byte[] mInpStr = new byte[maxInp];
    	byte[] mChStr = new byte[maxWord];
    	int eIdx;
    	
        try {
        	InFh.read(mInpStr); 
        	InFh.read(mChStr);
	    	   
	    	// 自動調整輸入法長度 trim(mKey)	
			for (eIdx=maxInp-1; (eIdx > 0) && (mInpStr[eIdx]==0); eIdx--);                    			
			rec[0] = new String(mInpStr,0,eIdx+1,"UTF8");
			// 自動調整字串長度 trim(mIMECh)
			for (eIdx=maxWord-1; (eIdx > 0) && (mChStr[eIdx]==0); eIdx--);	
			rec[1] = new String(mChStr,0,eIdx+1,"UTF8");
        } catch (Exception ioe1) {
        } 	

    	return rec ;
    }
    
    private String[] SkipIMERecord( int mf, int startRec, int currentRec) {
    	// Reads record currentRec when the stream sits at the start of record startRec, by
    	// skipping the records between; IMEbfind uses it to move forward without rewinding.
    	int mfe;
    	String[] rec = new String[2];
    	int maxInp,maxWord;

    	mfe = mf + 1; 	
    	InputStream InFh;
    	if ( bM8Mode ) {
    		if ( mfe == 0 ) {
    			InFh = en8Fh; maxInp = en8IMEMaxInp; maxWord = en8IMEMaxWord;
    		}
        	else {
        		maxWord = ime8MaxWord[mf]; maxInp=ime8MaxInp[mf];
        		if ( mf == 0 ) InFh = Cn8Fh;
        		else if (mf == 1 ) InFh = Qk8Fh;
        		else if ( mf == 2 ) InFh = Ph8Fh;
        		else if ( mf == 4 ) InFh = PenFh;
        		else InFh = Cj8Fh;
        	}
        }
        else {
        	if ( mfe == 0 ) {
        		InFh = en15Fh; maxInp = en15IMEMaxInp; maxWord = en15IMEMaxWord; 
        	}
        	else { 
        		maxWord = ime15MaxWord[mf]; maxInp = ime15MaxInp[mf];
        		if ( mf == 0 ) InFh = Cn15Fh;
        		else if ( mf == 1 ) InFh = Qk15Fh;
        		else if ( mf == 2 ) InFh = Ph15Fh;
        		else if ( mf == 4 ) InFh = PenFh;
        		else InFh = Cj15Fh;
        	} 	
        }
    	long recFileLen = maxInp + maxWord;
    	byte[] mInpStr = new byte[maxInp];
    	byte[] mChStr = new byte[maxWord];
    	
    	int eIdx;
    	long skip2 = 0;
   	   	// The skip is relative to the current position, so the stream must sit at the start of
   	   	// record startRec. recFileLen is a long, so large products do not overflow: startRec 2,
   	   	// currentRec 5 and records of 15 bytes skip 45 bytes.
   	   	skip2 = (currentRec - startRec) * recFileLen;
    	try {
    		InFh.skip( skip2 );
	    	InFh.read(mInpStr,0,maxInp); 
	    	InFh.read(mChStr,0,maxWord);
	    	// 自動調整輸入法長度 trim(mKey)	
			for (eIdx=maxInp-1; (eIdx > 0) && (mInpStr[eIdx]==0); eIdx--);  
			rec[0] = new String(mInpStr,0,eIdx+1,"UTF8");
			// 自動調整字串長度 trim(mIMECh)
			for (eIdx=maxWord-1; (eIdx > 0) && (mChStr[eIdx]==0); eIdx--);	
			rec[1] = new String(mChStr,0,eIdx+1,"UTF8");
        } catch (Exception ioe1) {ioe1.printStackTrace(); } 

    	return rec ;
    }

    // reads record l counted from the start of the file (after the 12-byte header)
    private String[] ReadIMERecord( int mf, int l) {
    	int mfe, maxInp,maxWord;
    	String[] rec = new String[2];
       	mfe = mf + 1; 	
    	InputStream InFh;
    	if ( bM8Mode ) {
    		if ( mfe == 0 ) {
    			InFh = en8Fh; maxInp = en8IMEMaxInp; maxWord = en8IMEMaxWord;
    		}
        	else {
        		maxWord = ime8MaxWord[mf]; maxInp=ime8MaxInp[mf];
        		if ( mf == 0 ) InFh = Cn8Fh;
        		else if (mf == 1 ) InFh = Qk8Fh;
        		else if ( mf == 2 ) InFh = Ph8Fh;
        		else if ( mf == 4 ) InFh = PenFh;
        		else InFh = Cj8Fh;
        	}
        }
        else {
        	if ( mfe == 0 ) {
        		InFh = en15Fh; maxInp = en15IMEMaxInp; maxWord = en15IMEMaxWord; 
        	}
        	else { 
        		maxWord = ime15MaxWord[mf]; maxInp = ime15MaxInp[mf];
        		if ( mf == 0 ) InFh = Cn15Fh;
        		else if ( mf == 1 ) InFh = Qk15Fh;
        		else if ( mf == 2 ) InFh = Ph15Fh;
        		else if ( mf == 4 ) InFh = PenFh;
        		else InFh = Cj15Fh;
        	} 	
        }
    	
    	long skip2 = 0;
       	
       	long recFileLen = maxInp + maxWord;
        byte[] mInpStr = new byte[maxInp];
        byte[] mChStr = new byte[maxWord];
    	int eIdx;
    	// Byte offset of record l: l record lengths after the 12-byte header, so record 10 of
    	// 15-byte records starts at 162.
    	skip2 = l * recFileLen + 12;
        try {
        	// The stream is rewound first: reset works on streams that support it, and otherwise a
        	// FileInputStream is moved to 0 through its channel.
        	InFh.reset();
        } catch (Exception e) {
        	try {
                FileInputStream fileInputStream =(FileInputStream) InFh;
                fileInputStream.getChannel().position(0);
            } catch (Exception e2){
            }
        }	
        try {
	    	InFh.skip(skip2);
	    	InFh.read(mInpStr,0,maxInp); 
	    	InFh.read(mChStr,0,maxWord);
    	   
	    	// 自動調整輸入法長度 trim(mKey)	
			for (eIdx=maxInp-1; (eIdx > 0) && (mInpStr[eIdx]==0); eIdx--);  
			rec[0] = new String(mInpStr,0,eIdx+1,"UTF8");
			// 自動調整字串長度 trim(mIMECh)
			for (eIdx=maxWord-1; (eIdx > 0) && (mChStr[eIdx]==0); eIdx--);	
			rec[1] = new String(mChStr,0,eIdx+1,"UTF8");
        } catch (Exception ioe1) {ioe1.printStackTrace();} 
        
        return rec ;

    }


    private boolean IMEmatch( String s2, String eKey, int l) {
    	String s3,s4;
    	// check if s2 matches eKey: the part before position l must agree,
    	// and when l is inside eKey the tail after it must end s2
        if ( l == eKey.length() ) {
    		// Trailing wildcard: only the first l-1 characters count, so for "435*" (l 4) "43556"
    		// and "435" match and "43" does not.
    		s3 = l <= s2.length() ? s2.substring(0,l-1) : s2;
        	
    		return s3.equals(eKey.substring(0,l-1));
        }
        
        // Middle wildcard: s2 needs at least eKey.length()-1 characters; for "4*6" (l 2) "46",
        // "456" and "4786" match and "457" does not.
        if ( s2.length() < eKey.length()-1 ) return false;
		if ( l-1 <= s2.length() ) s3 = s2.substring(0,l-1);
    	else s3 = s2;

    	if  ( !s3.equals(eKey.substring(0,l-1))) return false;

    	s4 = s2.substring(s2.length() - (eKey.length()-l));
    	return s4.equals(eKey.substring(l));
    }
    
      
    /**
     * Pending input is flushed before the window is hidden: English mode commits the typed text,
     * Chinese sends list entry 0, any other mode commits nothing. saveMFU runs last, after the view
     * is closed.
     */
    private void handleClose() {
    	if ( iCurrentKBMode == kbmode_english ) {
			commitTyped(getCurrentInputConnection());
		}
    	else if ( iCurrentKBMode == kbmode_chinese ) sendListChinese(0);
		requestHideSelf(0);
        mInputView.closing();
        saveMFU();
    }

	private String getWordSeparators() {
        return mWordSeparators;
    }

    private boolean isWordSeparator(int code) {
        return getWordSeparators().contains(String.valueOf((char) code));
    }

    /**
     * Hardware keys go through translateKeyDown; a key it does not take goes on to the system.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (translateKeyDown(keyCode, event))
            return true;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called by M8CandidateView for a picked candidate. In Chinese mode an index inside
     * chineseList commits that character; past it come the English words that
     * ChineseEnglishMerge appended.
     */
    public void pickSuggestionManually(int index) {
        // Editor completions go back through commitCompletion. In Chinese mode an index within
        // chineseList commits that character; later ones, less the Chinese count, index
        // englishList, so with 5 Chinese candidates index 7 picks englishList.get(2). A picked
        // English word is committed with caps applied and added once to its MFUEnglish bucket.
        if (mCompletionOn && mCompletions != null && index >= 0 && index < mCompletions.length) {
            getCurrentInputConnection().commitCompletion(mCompletions[index]);
            ClearInput();
            return;
        }
        if (iCurrentKBMode == kbmode_chinese && index < chineseList.length()) {
            sendListChinese(index);
            return;
        }
        if (iCurrentKBMode == kbmode_chinese)
            index -= chineseList.length();
        if (englishList == null || index < 0 || index >= englishList.size())
            return;
        String word = englishList.get(index);
        sendCommitText(capWords(word), true);
        // The MFUEnglish bucket is chosen as SearchWordList8 does.
        int k = (word.charAt(0) & 0x00FF) - 0x61;
        if (k < 0)
            k = (word.charAt(1) & 0x00FF) - 0x61;
        if (!MFUEnglish[k].contains(word + " "))
            MFUEnglish[k] = MFUEnglish[k] + word + " ";
        ClearInput();
    }

    /**
     * The Chinese lookup that onKey starts for each key. inAboveWordKey is true for a key that
     * added nothing to mComposing: then only the English words are searched.
     */
    private class chineseWordSearch implements Runnable {
        /**
         * True for a key that added nothing to mComposing.
         */
        private final boolean inAboveWordKey;

        chineseWordSearch(boolean inAboveWordKey) {
            this.inAboveWordKey = inAboveWordKey;
        }

        public void run() {
            try {
                if (!inAboveWordKey) {
                    if (GetFirstList()) {
                        if (Thread.currentThread() == prevThread)
                            sendSetComposingText(chineseList.substring(0, 1), false);
                    } else if (Thread.currentThread() == prevThread) {
                        chineseList = prevChinList;
                        // The English words below follow the Chinese list that is put back.
                        if (pref.getBoolean("ChineseEnglishMerge", false)) {
                            ArrayList<String> kept = new ArrayList<String>();
                            for (int i = 0; i < chineseList.length(); i++)
                                kept.add(chineseList.substring(i, i + 1));
                            sendSetSuggestion(kept, true, true);
                        }
                    }
                }
                // In merged mode the English words for mEComposing are appended after the Chinese
                // list, also when only the English side changed.
                if (pref.getBoolean("ChineseEnglishMerge", false)) {
                    maxWordList = 0;
                    currWordList = 0;
                    bLocateWord = SearchWordList(true);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Learns a typed pair: the second character moves to the front of the first one's lcWords
     * entry, which is kept in the cache dir as LCWords/<first>.lcword for loadLC.
     */
    private class processChineseLC implements Runnable {
        private final String pair;

        processChineseLC(String pair) {
            this.pair = pair;
        }

        public void run() {
            // Pair "Ay" with lcWords line "Axyz" gives "Ayxz": the follower moves to the front and
            // its other copies are removed. The new line is written to the cache file loadLC
            // reads, so the order is kept across restarts.
            int idx = FindLCWord(pair.charAt(0));
            if (idx == -1)
                return;
            String next = pair.substring(1);
            String entry = pair.charAt(0) + next + lcWords[idx].substring(1).replace(next, "");
            lcWords[idx] = entry;
            try {
                File dir = new File(getCacheDir(), "LCWords");
                dir.mkdirs();
                FileOutputStream out = new FileOutputStream(new File(dir, pair.charAt(0) + ".lcword"));
                out.write(entry.getBytes("UTF8"));
                out.close();
            } catch (Exception e) {
            }
        }
    }

}
