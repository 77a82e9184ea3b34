package com.rallenex.m8;

import android.content.Context;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.PopupWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class M8 extends InputMethodService
        implements M8KeyboardView.OnKeyboardActionListener {


    /**
     * Message.what codes for uiMessageHandler. Values 6 and 7 are not used. keydown and keyup send
     * one half of a key press each, while keydownup sends both.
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

    private final int kbmode_english = 0;
    private final int kbmode_chinese = 1;
    private final int kbmode_numpad = 2;
    private final int kbmode_symbol = 3;
    private final int kbmode_emoji = 4;
    private int iCurrentKBMode = kbmode_english;
    private boolean bM8Mode = true;
    private boolean bInputMicroMode = true;
    private boolean bInputMicroModeM8 = true;
    /**
     * -1 means no previous mode has been recorded.
     */
    private int iPreviousKBMode = -1;

    private int currIME = 0;

    private int currKeyPage = 0;
    private int maxKeyPage = 0;

    private SharedPreferences pref = null;
    private M8KeyboardView mInputView = null;
    private M8CandidateView mCandidateView = null;
    private M8CandidateView fCandidateView = null;
    private Context myContext = null;

    private String mWordSeparators;

    private String packageName = "";
    private int prevKey = 0;
    private int maxWordList = 0;
    private int currWordList = 0;

    // Raw dictionary streams
    private InputStream en8Fh;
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

    private String[] UDStroke15 = new String[15];
    private String[] UDStroke8 = new String[8];

    // START - CANDIDATE WINDOW ========================================================================
    private PopupWindow mPopupCandidate = null;
    private boolean bSysCandidateView = true;

    // END - CANDIDATE WINDOW ========================================================================

    private CompletionInfo[] mCompletions;
    private StringBuilder mComposing = new StringBuilder();
    private StringBuilder mEComposing = new StringBuilder();
    private boolean mPredictionOn = false;
    private boolean mCompletionOn;
    private boolean mURLKey = false;
    private boolean mCapsLock;
    private long mLastShiftTime;
    private long mMetaState;
    private JSONArray emojikb_codes;
    private EditorInfo currentInputAttribute = null;

    private String[] MFUEnglish = new String[26];
    private boolean bInputToggle = false;
    private JSONObject toggleKey = null;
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
    private String MFUChinese = "";

    private String chineseStack = "";
    private char lcFirst = 0;
    private char lcLast = 0;
    /**
     * Fixed capacity of 4096 entries. maxLCW counts how many are filled.
     */
    private String[] lcWords = new String[4096];
    private int maxLCW = 0;

    private String rawInpString = "";
    private String imeStr = "";
    private String chineseListSaved = "";
    private String chineseList = "";
    private boolean bWordNotFound = false;
    private int MaxList = 124;
    private List<String> englishList = null;
    private String locatedWord = "";

    private int IMEcurrRecno = 0;
    private int IMEFindS = 0;
    private int IMEFindE = 0;
    private int[] ime8MaxInp = new int[7];
    private int[] ime8MaxWord = new int[7];
    private int en8IMEMaxInp = 0;
    private int en8IMEMaxWord = 0;
    private int[] ime15MaxInp = new int[7];
    private int[] ime15MaxWord = new int[7];
    private int en15IMEMaxInp = 0;
    private int en15IMEMaxWord = 0;
    private String IMEcurrKeycode = "";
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
        // Preferences live in a private file named after the package. They must be set before
        // onInitializeInterface and the message handler read them.
        pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);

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
        // Modes are restored from the preferences written by saveKeyboardModes. English, the M8
        // layout and both micro modes are the defaults when nothing has been saved.
        iCurrentKBMode = pref.getInt("lastKBMode", kbmode_english);
        bM8Mode = pref.getBoolean("M8Layout", true);
        bInputMicroMode = pref.getBoolean("KBMicroMode", true);
        bInputMicroModeM8 = pref.getBoolean("M8MicroMode", true);
        unzipRAWFiles();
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
        switch (inputType) {
            case InputType.TYPE_CLASS_TEXT:
                iCurrentKBMode = kbmode_english;
                mPredictionOn = true;
                int inputvariation = attribute.inputType & InputType.TYPE_MASK_VARIATION;
                if (inputvariation == InputType.TYPE_TEXT_VARIATION_PASSWORD || inputvariation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    // Deactivate M8 for PASSWORD entry
                    bM8Mode = false;
                    saveKeyboardModes();
                    mPredictionOn = false;
                }
                // Turn off suggestion list for EMAIL, URL and filter fields
                if (inputvariation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                        inputvariation == InputType.TYPE_TEXT_VARIATION_URI ||
                        inputvariation == InputType.TYPE_TEXT_VARIATION_FILTER) {
                    // Marks fields where addresses are typed and turns off suggestions for them.
                    mURLKey = true;
                    mPredictionOn = false;
                }

                if ((attribute.inputType & InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0) {
                    mPredictionOn = false;
                    // Application completions are shown only in fullscreen mode. Otherwise the
                    // field gets neither predictions nor completions.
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

        // Kept for later shift-state updates and layout decisions.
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
        // When the fixed strip is always on, it is emptied and hidden rather than removed, so the
        // keyboard height stays the same between fields.
        if (!pref.getBoolean("always_on_candidate", false)) {
            setCandidatesViewShown(false);
            if (!bSysCandidateView) {
                if (mPopupCandidate != null) {
                    mPopupCandidate.dismiss();
                    mPopupCandidate = null;
                }
            }
        } else {
            if (mPopupCandidate != null) {
                fCandidateView.clear();
                mInputView.showFixedCandidate(false);
            }
        }
        // Usage data and keyboard modes are persisted each time a field ends, not only when the
        // service is destroyed.
        saveMFU();
        saveKeyboardModes();
        if (mInputView != null)
            mInputView.closing();
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);
        // Candidate height inside the keyboard is reserved only in Chinese and English modes. The
        // numpad, symbol and emoji layouts get zero.
        if (pref.getBoolean("always_on_candidate", false)) {
            if (iCurrentKBMode == kbmode_chinese || iCurrentKBMode == kbmode_english) {
                // Assumes onCreateInputView and onCreateCandidatesView have already run.
                // mInputView and fCandidateView are used without a null check.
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
        // The layout is rebuilt for the mode that onStartInput picked, which can differ from the
        // English layout built in onCreateInputView.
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
        // Outside fullscreen, the content inset is made equal to the visible inset, so the app is
        // laid out against the top of everything this window shows.
        if (!isFullscreenMode()) {
            outInsets.contentTopInsets = outInsets.visibleTopInsets;
        }
    }

    @Override
    public View onCreateInputView() {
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
        // fCandidateView is the fixed strip embedded in the keyboard. mCandidateView, created
        // below, goes to the system candidates area or the popup. This method relies on mInputView
        // already existing.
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
     * Bound to the looper of the thread that builds the service. Every mkb_* message is therefore
     * applied in order on that thread. Any exception, such as a missing input connection after the
     * client unbinds, is only printed, and the message is dropped.
     */
    final Handler uiMessageHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case mkb_keydownup:
                        // Down is always sent before up, so the editor sees one complete key press
                        // for the key code in arg1.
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
                        if (msg.getData().getBoolean("reset")) {
                            updateShiftKeyState(getCurrentInputEditorInfo());
                        }
                        break;
                    case mkb_clearsuggestions:
                        // With always_on_candidate set, the fixed strip inside the keyboard stays
                        // in place and is only hidden and emptied. Otherwise the candidates area
                        // and any popup go away, and the keyboard reserves no candidate height.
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
                    case mkb_appendsuggestions:
                        if (!pref.getBoolean("always_on_candidate", false)) {
                            setCandidatesViewShown(true);
                            if (mCandidateView != null && (!bSysCandidateView || getCandidatesHiddenVisibility() != View.VISIBLE)) {
                                // The popup is built once and reused until the clear-suggestions
                                // branch or onFinishInput dismisses it and sets it to null.
                                if (mPopupCandidate == null) {
                                    mPopupCandidate = new PopupWindow(myContext);
                                    // A view can have only one parent. The candidate view is
                                    // detached from the system candidates area before it becomes
                                    // the popup's content.
                                    if (mCandidateView.getParent() != null) {
                                        try {
                                            ((ViewGroup) mCandidateView.getParent()).removeView(mCandidateView);
                                        } catch (Exception ems) {
                                        }
                                    }
                                    mPopupCandidate.setContentView(mCandidateView);
                                    mPopupCandidate.setBackgroundDrawable(null);
                                }

                                if (mPopupCandidate.isShowing() == true) {
                                    mPopupCandidate.update(0, 0, mInputView.getWidth(), mCandidateView.getHeight());
                                } else {
                                    // setWindowLayoutType is public only from API 23. Older
                                    // releases call it through reflection, and when it cannot be
                                    // found the popup keeps its default type.
                                    if (Build.VERSION.SDK_INT >= 23) {
                                        mPopupCandidate.setWindowLayoutType(1999);
                                    } else {
                                        try {
                                            Method method = PopupWindow.class.getMethod("setWindowLayoutType", new Class[]{Integer.TYPE});
                                            if (method != null) {
                                                method.invoke(mPopupCandidate, new Object[]{new Integer(1999)});
                                            }
                                        } catch (Exception ems) {
                                        }
                                    }
                                    mPopupCandidate.setWidth(mInputView.getWidth());
                                    mPopupCandidate.setHeight(mCandidateView.getHeight());
                                    mPopupCandidate.showAtLocation(mInputView, Gravity.TOP | Gravity.LEFT, 0, 0);
                                }
                                mCandidateView.setVisibility(View.VISIBLE);
                                mInputView.setCandidate(mCandidateView.getHeight());
                                // From here on, clearing the suggestions dismisses the popup
                                // instead of leaving it to the system candidates area.
                                bSysCandidateView = false;
                            }
                            if (mCandidateView != null) {
                                // Append adds to the current list. Set replaces it and carries the
                                // completion and typeValid flags.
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
        // Completions are ignored unless onStartInput enabled them for an auto-complete field in
        // fullscreen. A null array clears the list, and null entries are skipped.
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

    private void saveRawToLocal(int fileRawID, String fileName) {
        saveRawToLocal(fileRawID, fileName, false);
    }

    /**
     * Refreshes the cached copy when it is older than the given yyyy-MM-dd date. If the date does
     * not parse, the cutoff stays at the moment of the call, so any existing copy counts as stale
     * and is rewritten.
     */
    private void saveRawToLocal(int fileRawID, String fileName, String OriFileDate) {
        File cacheDir = getCacheDir();
        String patternString = "yyyy-MM-dd";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(patternString);
        Date fileFormat = new Date();

        try {
            fileFormat = simpleDateFormat.parse(OriFileDate);
        } catch (Exception ex) {
        }

        try {
            File file = new File(cacheDir.getPath() + "/" + fileName);
            if (file.exists()) {
                // Local copy is up to date: keep it
                if (file.lastModified() >= fileFormat.getTime()) {
                    saveRawToLocal(fileRawID, fileName, false);
                    return;
                }
            }
        } catch (Exception ex) {
        }
        saveRawToLocal(fileRawID, fileName, true);
    }

    /**
     * Copies a raw resource into the cache directory under fileName. Without overwrite, an
     * existing file is kept only if its length equals available() on the freshly opened resource.
     * A mismatch deletes it, which forces a new copy. Failures are logged or ignored and leave
     * whatever file state was reached.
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
            // Opening the stream truncates the file. When neither branch applies, fos stays null
            // and nothing below writes.
            if (!file.exists() || overwrite) {
                fos = new FileOutputStream(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (fos != null) {
            try {
                // Copies in 256 KB (262,144-byte) chunks. The loop ends on the first read that
                // returns 0 or -1.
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

}
