package com.rallenex.m8;
import android.inputmethodservice.InputMethodService;
import java.util.ArrayList;

/**
 * Input method service that turns typed key sequences into Chinese candidate lists, using
 * per-first-key record ranges for each input method and 8-key or 15-key layout.
 */
public class M8 extends InputMethodService  implements M8KeyboardView.OnKeyboardActionListener 
{ 
	private boolean bM8Mode;
	private StringBuilder mComposing;
	private Thread prevThread;
	
	private String MFUChinese;
	private String chineseList;
	private int MaxList;
	
	private boolean bShowIMEStr;
	private int IMEcurrRecno; //current record no
	private int IMEFindS; //first record no
	private int IMEFindE; //last record no
	private String IMEcurrKeycode; //current record keycode
	private String IMEcurrChinword; //current record chinese word
	private int currIME, currimeList, currHLime;
	
	private int[] CN8SIdx,CN8EIdx;
	private int[] QK8SIdx,QK8EIdx;
	private int[] CJ8SIdx,CJ8EIdx;
	private int[] PH8SIdx,PH8EIdx;
	private int[] PenSIdx,PenEIdx;
	private int[] CN15SIdx,CN15EIdx;
	private int[] QK15SIdx,QK15EIdx;
	private int[] CJ15SIdx,CJ15EIdx;
	private int[] PH15SIdx,PH15EIdx;
	
	/**
	 * True when a single key and its word form a 單打 pair: the word is one of the root characters
	 * on that key. Digits 2 to 9 are checked in 8-key mode, letters otherwise.
	 */
	private boolean currentIsCJKey(String keys,String chch){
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
	
	/**
	 * Builds the first candidate page for mComposing. Returns false on empty input, when the first
	 * key has no records, when nothing matches, or when the lookup is abandoned.
	 */
	private boolean GetFirstList () {
		ArrayList<String> pagingsuggestions=new ArrayList<String>();
		String WorkKey;
		int idx;
		String chinword;
		boolean find;
		int iMFUIdx;
		int Imelist=currIME;
		// Composing length at entry. A different length later means another key was typed, so this
		// lookup is stale and quits.
		int mComposingBkup=mComposing.length();
		currimeList=0;
		currHLime=-1;
		chineseList="";
		if (mComposing.length() <= 0) return false;
		WorkKey = mComposing.toString();
		if (currIME==4||bM8Mode) { //pen or 8-key mode: keys start at '2'
			// '2' is 50, so '2' gives 0 and '9' gives 7. Below, 'A' is 65, so 'A' gives 0.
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
			// Pen lookups only use the first five strokes.
			if (WorkKey.length() > 5)
				WorkKey=WorkKey.substring(0,5);
		}else{ //cangjie
			boolean bic;
			bic=true;
			// A three-key input like "X*Y" switches to the quick tables (list 1) with the key
			// "XY".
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
		// A start and end of 0 mean the key has no records. Otherwise both are stored 1-based and
		// shifted to 0-based record numbers.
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
				// The trailing '*' makes the search a prefix search instead of an exact one.
				Keycstr=WorkKey+"*";
			}
			if (WorkKey.length() == 1) {
				IMEcurrRecno=IMEFindS;
				String KeyText[]= ReadIMERecord(Imelist,IMEcurrRecno);
				WorkKey = KeyText[0];
				chinword = KeyText[1];
				// Scans forward to the first record whose keycode starts with the typed key. It
				// stops early if a newer lookup thread has replaced this one.
				while (WorkKey.charAt(0) != Keycstr.charAt(0) &&  Thread.currentThread() == prevThread) {
					IMEcurrRecno+=1;
					String Keytext1[]=ReadIMENextRecord(Imelist);
					WorkKey=Keytext1[0];
					chinword=Keytext1[1];
				}
				IMEcurrKeycode=WorkKey;
				IMEcurrChinword=chinword;
				// idx now acts as a flag: 0 keeps exact keycode matches only, 1 keeps every record
				// sharing the typed prefix.
				if (bShowIMEStr && Imelist!=4) //ime with keycode: exact match only
					idx=0;
				else
					idx=1;
			}else{
				find=IMEbfind(Imelist,Keycstr,IMEFindS,IMEFindE);
				if (find && IMEcurrKeycode.substring(0,WorkKey.length()).equals(WorkKey)) {
					if (IMEcurrKeycode.length() >= WorkKey.length())
						idx=1;
					else 
						idx=0;
					// Pen lookups are always prefix lookups.
					if (currIME==4) idx=1;
				}else{
					return false;
				}
			}
			if (mComposingBkup != mComposing.length()) return false;
			if (Thread.currentThread() !=  prevThread) return false;
			// The position in MFUChinese ranks common words. -1 means the word is absent, so
			// iMFUIdx + 1 > 0 tests for presence.
			iMFUIdx=MFUChinese.indexOf(IMEcurrChinword.substring(0,1));
			if (Imelist==3||Imelist==1){ //check 單打
				if (mComposingBkup==1&&  IMEcurrKeycode.length()==1 && currentIsCJKey(IMEcurrKeycode,IMEcurrChinword)){ //單打
					// Each entry is a sort prefix, the keycode length in hex, and the word. "0000"
					// puts 單打 words ahead of ranked ones, "FFFF" places unranked ones after them,
					// and only the last character is shown.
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
			IMEcurrRecno=IMEcurrRecno+1;
			// The range start moves to the record after the first hit.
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
						// The first record outside the prefix ends the scan, since records sharing
						// a prefix are contiguous.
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
						if (Keycstr.length() >3){
							if (pagingsuggestions.size() < 512) continue; 
						}else{
							// The cap shrinks with key length: 1 key allows 512 entries, 2 keys
							// 384, 3 keys 256. Longer keys go back to 512.
							if (pagingsuggestions.size() < (512- ((Keycstr.length()-1) * 128))) continue;
						}
						break;
					}
				} else {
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
			ArrayList<String> suggestions=new ArrayList<String>();
			// Only the first MaxList sorted entries are shown. chineseList holds the same
			// characters as one string.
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
				// Records are grouped by first key, so a change of first letter ends the group.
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
			// CpyKey is the text before the first '*'. wcidx becomes the index just past it, so
			// wcidx - 1 equals CpyKey's length.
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
					// The scan stops once a long enough keycode no longer starts with CpyKey.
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
								// Under a wildcard the sort prefix is the wildcard position, not
								// the MFU rank.
								AddWord=fixHexString(wcidx-1) + fixHexString(WorkKey.length()) +  chinword.substring(0,1);
							}
						}else if (iMFUIdx + 1 > 0) {
							AddWord=fixHexString(wcidx-1) + fixHexString(WorkKey.length()) +  chinword.substring(0,1);
						}
						insertSortList(pagingsuggestions,AddWord);
						if (CpyKey.length() > 3)  {
							if (pagingsuggestions.size() > 256)
								break;
						}else{
							// The same cap as the prefix search applies here: 512, 384 or 256 for
							// a CpyKey of 1, 2 or 3 keys. Longer keys stop once there are more
							// than 256 entries.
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
}
