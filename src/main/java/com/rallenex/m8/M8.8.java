package com.rallenex.m8;
import android.inputmethodservice.InputMethodService;
import android.util.Log;
import java.io.FileInputStream;
import java.io.InputStream;

public class M8 extends InputMethodService implements M8KeyboardView.OnKeyboardActionListener {

	private M8KeyboardView mInputView;
    private String mWordSeparators;

    private int iCurrentKBMode;
    private boolean bM8Mode;

    private int EN8SIdx[];
    private int EN8EIdx[];
    private int CN8SIdx[];
    private int CN8EIdx[];
    private int CJ8SIdx[];
    private int CJ8EIdx[];
    private int QK8SIdx[];
    private int QK8EIdx[];
    private int PH8SIdx[];
    private int PH8EIdx[];

    private int EN15SIdx[];
    private int EN15EIdx[];
    private int CN15SIdx[];
    private int CN15EIdx[];
    private int CJ15SIdx[];
    private int CJ15EIdx[];
    private int QK15SIdx[];
    private int QK15EIdx[];
    private int PH15SIdx[];
    private int PH15EIdx[];
    private int PenSIdx[];
    private int PenEIdx[];

    // indexed by IME: 0=CN, 1=QK, 2=PH, 3=CJ, 4=Pen
    private int[] ime8MaxInp;
    private int[] ime8MaxWord;
    private int[] ime15MaxInp;
    private int[] ime15MaxWord;
    private int en8IMEMaxInp;
    private int en8IMEMaxWord;
    private int en15IMEMaxInp;
    private int en15IMEMaxWord;
    
    private InputStream en8Fh;
    private InputStream en15Fh;
    private InputStream Cn8Fh;
    private InputStream Cn15Fh;
    private InputStream Cj8Fh;
    private InputStream Cj15Fh;
    private InputStream Qk8Fh;
    private InputStream Qk15Fh;
    private InputStream Ph8Fh;
    private InputStream Ph15Fh;
    private InputStream PenFh;

    private void loadIME() {
    	byte mVal[] = new byte[2];
    	byte mVal4[] = new byte[4];
    	InputStream tFh;
 		// Clears seven slots, so the ime arrays must hold at least seven entries; slots 0..4 are
 		// the ones filled below.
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
                // Each entry is a 2-byte little-endian value: bytes 0x34, 0x12 give 0x12 * 256 +
                // 0x34 = 4660.
                CN15SIdx[i1] = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF); 
                tFh.read( mVal); 
                CN15EIdx[i1] = (mVal[1]& 0xFF)*256 + (mVal[0]& 0xFF);           	
            }
            // Every failure here is swallowed, so a missing or short index resource leaves the
            // remaining entries as they were.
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
                // Bytes are folded from the last to the first, so {0x01, 0x00, 0x00, 0x00} gives
                // 1. A last byte of 0x80 or more gives a negative int.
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
            // After the header is read the stream sits at offset 12, the first record, which
            // ReadIMENextRecord reads next. These streams are never closed here; the record
            // readers keep using them.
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
            // The 8-key values copy the 15-key ones because both layouts read PenFh.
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
    	int mfe;
    	String[] rec = new String[2];
    	int maxInp,maxWord;

    	// Equals mf + 1, so it is 0 only for mf == -1, the English stream; any other mf indexes
    	// the ime arrays and must be 0..4.
    	mfe = mf - -1; 	
    	InputStream InFh;
    	// Each layout has its own English and Chinese streams except Pen, and any mf other than 0,
    	// 1, 2 and 4 falls through to the Cj stream.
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
    	// A zero length left by a failed header read makes an empty buffer, and the trim loop then
    	// fails at index -1.
    	byte[] mInpStr = new byte[maxInp];
    	byte[] mChStr = new byte[maxWord];
    	int eIdx;
    	
        // Any read or decode failure is swallowed; the unfilled entries of rec are returned as
        // null.
        try {
        	InFh.read(mInpStr); 
        	InFh.read(mChStr);
	    	   
	    	// 自動調整輸入法長度 trim(mKey)	
			for (eIdx=maxInp-1; (mInpStr[eIdx]==0); eIdx--);                    			
			rec[0] = new String(mInpStr,0,eIdx+1,"UTF8");
			// 自動調整字串長度 trim(mIMECh)
			for (eIdx=maxWord-1; (mChStr[eIdx]==0); eIdx--);	
			rec[1] = new String(mChStr,0,eIdx+1,"UTF8");
        } catch (Exception ioe1) {
        } 	

    	return rec ;
    }
    
    private String[] SkipIMERecord( int mf, int startRec, int currentRec) {
    	int mfe;
    	String[] rec = new String[2];
    	int maxInp,maxWord;

    	mfe = mf - -1; 	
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
    	// Records are fixed-size and zero-padded: maxInp bytes of key followed by maxWord bytes of
    	// text.
    	long recFileLen = maxInp + maxWord;
    	byte[] mInpStr = new byte[maxInp];
    	byte[] mChStr = new byte[maxWord];
    	
    	int eIdx;
    	long skip2 = 0;
   	   	// The skip is relative to the current position, so the stream must sit at the start of
   	   	// record startRec. The long cast keeps large products from overflowing int: startRec 2,
   	   	// currentRec 5 and records of 15 bytes skip 45 bytes.
   	   	skip2 = (long) (currentRec - startRec) * recFileLen;
    	try {
    		InFh.skip( skip2 );
	    	InFh.read(mInpStr,0,maxInp); 
	    	InFh.read(mChStr,0,maxWord);
	    	// 自動調整輸入法長度 trim(mKey)	
			for (eIdx=maxInp-1; (mInpStr[eIdx]==0); eIdx--);  
			rec[0] = new String(mInpStr,0,eIdx+1,"UTF8");
			// 自動調整字串長度 trim(mIMECh)
			for (eIdx=maxWord-1; (mChStr[eIdx]==0); eIdx--);	
			rec[1] = new String(mChStr,0,eIdx+1,"UTF8");
        } catch (Exception ioe1) {ioe1.printStackTrace(); } 

    	return rec ;
    }

    // reads record l counted from the start of the file (after the 12-byte header)
    private String[] ReadIMERecord( int mf, int l) {
    	int mfe, maxInp,maxWord;
    	String[] rec = new String[2];
       	mfe = mf - -1; 	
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
    	// Records start after the 12-byte header (8 skipped bytes plus the two 2-byte lengths read
    	// in loadIME). With maxInp 5 and maxWord 10, record 3 starts at 3 * 15 + 12 = 57.
    	skip2 = (long) l * recFileLen + 12;
        try {
        	// skip() is relative, so the stream is first rewound to offset 0; when reset() throws,
        	// a FileInputStream is rewound through its channel instead.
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
			for (eIdx=maxInp-1; (mInpStr[eIdx]==0) && (eIdx > 0); eIdx--);  
			rec[0] = new String(mInpStr,0,eIdx+1,"UTF8");
			// 自動調整字串長度 trim(mIMECh)
			for (eIdx=maxWord-1; (mChStr[eIdx]==0) && (eIdx > 0); eIdx--);	
			rec[1] = new String(mChStr,0,eIdx+1,"UTF8");
        } catch (Exception ioe1) {ioe1.printStackTrace();} 
        
        return rec ;

    }


    /**
     * The character of eKey at index l-1 is left out; the part before it must start s2 and the
     * part after it must end s2. With l == eKey.length() only the prefix is compared. eKey "abXd"
     * with l = 3 matches "abd" and "abqqd". l must be at least 1.
     */
    private boolean IMEmatch( String s2, String eKey, int l) {
    	String s3,s4;
    	// check if s2 matches eKey: the part before position l must agree,
    	// and when l is inside eKey the tail after it must end s2
        if ( l == eKey.length() ) {
    		s3 = l <= s2.length() ? s2.substring(0,l-1) : s2;
        	
    		return s3.equals(eKey.substring(0,l-1));
        }
        
        // This guarantees the start index used for s4 is at least l-1, so the tail never overlaps
        // the prefix and substring() never gets a negative index.
        if ( s2.length() < eKey.length()-1 ) return false;
		if ( l-1 <= s2.length() ) s3 = s2.substring(0,l-1);
    	else s3 = s2;

    	if  ( !s3.equals(eKey.substring(0,l-1))) return false;

    	s4 = s2.substring(s2.length() - (eKey.length()-l));
    	return s4.equals(eKey.substring(l));
    }
    
      
    /**
     * Pending input is flushed before the window is hidden: mode 0 commits the typed text, mode 1
     * sends list entry 0, any other mode commits nothing. saveMFU runs last, after the view is
     * closed.
     */
    private void handleClose() {
    	if ( iCurrentKBMode == 0 ) {
			commitTyped(getCurrentInputConnection());
		}
    	else if ( iCurrentKBMode == 1 ) sendListChinese(0);
		requestHideSelf(0);
        mInputView.closing();
        saveMFU();
    }

	private String getWordSeparators() {
        return mWordSeparators;
    }
}
