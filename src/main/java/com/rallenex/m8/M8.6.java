package com.rallenex.m8;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import java.util.ArrayList;
import java.util.List;

public class M8 extends InputMethodService implements
        M8KeyboardView.OnKeyboardActionListener {
    private String[] lcWords = null;
    private String[] MFUEnglish = null;
    private String MFUChinese = null;
    /**
     * Only the thread stored here publishes lookup results.
     */
    private Thread prevThread = null;
    private int IMEcurrRecno;
    private int IMEFindS = 0;
    private int IMEFindE = 0;
    private String IMEcurrKeycode;
    private String IMEcurrChinword;
    private String[] UDStroke8 = null;
    private String[] UDStroke15 = null;
    private boolean bM8Mode;
    private StringBuilder mComposing;
    private StringBuilder mEComposing;
    private int[] EN8SIdx = null;
    private int[] EN8EIdx = null;
    private int[] EN15SIdx = null;
    private int[] EN15EIdx = null;
    private List<String> englishList = null;
    private String chineseList = null;
    private String chineseStack;
    private boolean bWordNotFound = false;
    private String locatedWord = null;
    private int SaveEnglishS = 0;
    private int SaveEnglishE = 0;
    private SharedPreferences pref;
    private int maxWordList = 0;


    private void  sendChineseCharacter(String ch) {
        sendCommitText(ch, false);
        // Move-to-front: with MFUChinese "abc", sending "b" gives "bac" and sending "c" gives
        // "cab". A character not yet present is simply prepended.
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
        // Characters queue here, and each worker takes the oldest one.
        chineseStack = chineseStack + ch;
        if (pref.getBoolean("auto_lc_words", true)) {
            try {
                // This is read after the commit, so the two characters are the one before ch and
                // ch itself. Any exception, such as a null input connection, skips this step.
                CharSequence s2 = getCurrentInputConnection().getTextBeforeCursor(2,0);
                if (s2.length()==2) {
                    String xs = s2.toString().substring(0, 1) + ch;
                    new Thread(new processChineseLC(xs)).start();
                }
            } catch(Exception e) {}
        }
        prevThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (chineseStack.length() > 0) {
                    char ch = chineseStack.charAt(0);
                    chineseStack = chineseStack.substring(1);
                    int arrayIdx = FindLCWord(ch);
                    // Each call replaces prevThread, so an older worker still running finds it is
                    // no longer current and publishes nothing. Only the latest character's lookup
                    // reaches the suggestions.
                    if (arrayIdx != -1 && Thread.currentThread() == prevThread) {
                        // The entry's first character is dropped, and the rest becomes
                        // chineseList, which sendListChinese indexes.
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
        // Indexes outside chineseList are ignored.
        if (i>=0 && i<chineseList.length()) {
            sendChineseCharacter(chineseList.substring(i,i+1));
        }
    }
    private boolean SearchWordList() {
        if (bM8Mode) {
            return SearchWordList8(false);
        } else {
            return SearchWordList15(false);
        }
    }
    private boolean SearchWordList(boolean eMode) {
        if (bM8Mode) {
            return SearchWordList8(eMode);
        } else {
            return SearchWordList15(eMode);
        }
    }
    /**
     * Builds English suggestions for the keys typed so far: mEComposing in eMode, else mComposing.
     * It returns false whenever the typed text changes length during the search, so results for an
     * older prefix are dropped. In eMode the results are appended to the suggestions instead of
     * replacing them.
     */
    private boolean SearchWordList8(boolean eMode) {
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
        int iIdx=ch.charAt(0)-'2';
        // EN8SIdx and EN8EIdx hold 1-based record bounds for each first key, with both 0 meaning
        // no words start with that key. Keys start at '2', so '2' maps to index 0.
        IMEFindS=EN8SIdx[iIdx];
        IMEFindE=EN8EIdx[iIdx];
        // While bWordNotFound stays set, no longer prefix is searched after a shorter one failed.
        if (bWordNotFound)
            return false;

        if (IMEFindS==0 && IMEFindE==0)
            return false;
        IMEFindS--;
        IMEFindE--;
        // A nonzero SaveEnglishS replaces the range taken from the first key.
        if (SaveEnglishS!=0) {
            IMEFindS=SaveEnglishS;
            IMEFindE=SaveEnglishE;
        }
        maxWordList=0;
        String ch2=ch+"*";
        // Even in eMode, an empty mComposing ends the search here.
        if (mComposing.length()<=0)
            return false;

        // user-defined strokes are stored as "\n<keys>\t<word>" lines
        if (ch.length()>2) {
            try {
                int idx = ch.charAt(0)-'2';
                // Collects every consecutive line whose keys start with ch. Scanning stops at the
                // first line that doesn't, so matching entries must sit together. An exception
                // leaves wl holding what was already collected.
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
        }

        if (len!=mComposing.length() && !eMode)
            return false;
        if (len!=mEComposing.length() && eMode)
            return false;

        // words listed in MFUEnglish go ahead of the rest
        wtl=new ArrayList<>();
        if (w2h.length()>0) {
            // Picks the MFUEnglish bucket from the low byte of the first character minus 'a'
            // (0x61), so "cat" gives 2. If that character sorts below 'a', the second one is used:
            // "Apple" gives 'p', which is 15. Bucket entries end with a space, hence w2h + " ".
            int k=(int)w2h.charAt(0)&0x00FF;
            k=k-0x61;
            if (k<0) {
                k = (int) w2h.charAt(1) & 0x00FF;
                k = k - 0x61;
            }
            if (MFUEnglish[k].contains(w2h + " ")) {
                wtl.add(w2h);
            } else
                wl.add(w2h);
        }

        // Scanning resumes at the record after the one IMEbfind matched.
        IMEFindS=IMEcurrRecno+1;
        IMEcurrRecno++;
        // Allows at most 5 suggestions per typed key, capped at 128, counting both lists together.
        // For example, 3 keys allow 15, and 26 or more allow 128.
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
            if (w.length()>=len) {
                // Records are ordered by key, so the first one not starting with ch ends the run
                // of matches.
                if (!w.substring(0, len).equals(ch))
                    break;
                // Both lists stay ordered by word length, shortest first, and a word goes after
                // existing words of equal length. A binary search narrows the slot to about 10
                // entries, then a linear scan finds the first longer word.
                int iTop = wl.size() - 1;
                int i = iTop / 2;
                int k=(int)w2h.charAt(0) & 0x00FF;
                k=k-0x61;
                if (k<0) {
                    k = (int) w2h.charAt(1) & 0x00FF;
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
        // MFU words come first, then the rest, each group kept in length order.
        for (int j = 0; j < wl.size(); j++) {
            wtl.add(wl.get(j));
        }
        // The first suggestion becomes locatedWord, and englishList holds its own list of the same
        // words.
        locatedWord=wtl.get(0);
        englishList =new ArrayList<String>();
        englishList.addAll(wtl);
        if (eMode)
            sendAppendSuggestion(wtl);
        else
            sendSetSuggestion(wtl,true, true);

        return true;
    }
    /**
     * Same search as SearchWordList8 for the 15-key layout, where keys start at 'A'. There is no
     * SaveEnglishS override, and user strokes and the record scan stop once another worker
     * replaces prevThread.
     */
    private boolean SearchWordList15(boolean eMode) {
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
        if (len<=0)
            return false;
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
        // This method gives up unless it runs on the thread held in prevThread, so a call from any
        // other thread returns false.
        if (Thread.currentThread()!=prevThread)
            return false;
        if (IMEbfind(-1,ch2,IMEFindS,IMEFindE)) {
            String keycode=IMEcurrKeycode;
            w2h=IMEcurrChinword;
            // A keycode shorter than len makes substring throw. That case clears the suggestions
            // and counts as not found.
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
            int k = (int) w2h.charAt(0) & 0x00FF;
            k = k - 0x61;
            if (k<0) {
                k = (int) w2h.charAt(1) & 0x00FF;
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
        // Unlike SearchWordList8, the scan includes record IMEFindE itself.
        while ((int)(wl.size()+wtl.size())<maxList && IMEcurrRecno<=IMEFindE && Thread.currentThread()==prevThread) {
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
                int i=iTop / 2;
                int k3 = (int) w2h.charAt(0) & 0x00FF;
                k3 = k3 - 0x61;
                if (k3<0) {
                    k3 = (int) w2h.charAt(1) & 0x00FF;
                    k3 = k3 - 0x61;
                }
                if (MFUEnglish[k3].contains(w2h + " ")) {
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
    /**
     * Finds the first record in iStart..iTop whose key equals SearchString or, when SearchString
     * holds '*', matches it through IMEmatch. On success IMEcurrRecno, IMEcurrKeycode and
     * IMEcurrChinword describe that record. On failure they become -1, "" and "". Handle 4 splits
     * the range into 5 steps; other handles split it into 8 or 15 steps by mode.
     */
    private boolean IMEbfind(int handle,String SearchString,int iStart,int iTop) {
        int iBeginIdx=iStart;
        int iTopIdx=iTop;
        String str=SearchString;
        int idx=SearchString.indexOf('*');
        String st1="";
        String ch="";
        int iWild=0;
        if (idx!=-1) {
            iWild=idx+1;
        }
        // iWild is one past the '*' position, so "25*" gives 3 and str becomes "25". Positioning
        // uses only the text before the wildcard.
        if (iWild!=0) {
            str = SearchString.substring(0, iWild - 1);
        }

        int iStep;
        int i,j;
        String[] s;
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
            // The start is a proportional guess. With iStart 0 and iTop 800 in M8 mode, iStep is
            // 100, and a second key '5' gives j 3, so i starts at 300. It then steps back while
            // str is not above the record key, in finer steps on an exact key match, and never
            // below iStart.
            if (bM8Mode)
                j= str.charAt(1)-50;
            else
                j= str.charAt(1)-65;
            if (bM8Mode)
                i=iBeginIdx+iStep*j;
            else
                i=iBeginIdx+iStep*j;
            s=ReadIMERecord(handle,i);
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
        // The binary search stops once the window is 20 records or fewer, and the linear scan
        // below finishes the job. Moving forward reads through SkipIMERecord from the last record
        // read instead of reading by position.
        while (iBeginIdx < iTopIdx-20) {
            i=(iBeginIdx+iTopIdx)/2;
            if (iLast==-1)
                iLast=i;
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
        i=iBeginIdx;
        boolean ret=false;
        int bRA=0;
        // The first record is read by position and the rest in sequence, so the scan relies on
        // ReadIMENextRecord continuing from the record just read. On a match, continue skips i++,
        // so i points at the matching record.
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
    /**
     * Returns the last four hex digits, zero-padded: 26 gives "001a" and 0x12345 gives "2345".
     */
    private String fixHexString(int i) {
        String s="0000" + Integer.toHexString(i);
        return s.substring(s.length()-4);
    }
    /**
     * Inserts s in ascending compareTo order and keeps duplicates. The list must already be
     * sorted.
     */
    private void insertSortList(ArrayList<String> list, String s) {
        if (list.size()==0) {
            list.add(s);
        } else {
            int iTop=list.size()-1;
            int i=iTop/2;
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


}
