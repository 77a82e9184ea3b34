/*
 * Shows a horizontally scrollable strip of suggestion strings, lays each one out left to right,
 * paints them in colours chosen from shared preferences, and lets the user scroll the strip or tap
 * a word to pick it. calculateWidth fills the parallel offset and width arrays. onDraw repeats the
 * same layout and highlights the word under mTouchX, recording it in mSelectedIndex. onTouchEvent
 * and takeSuggestionAt then hand that index to mService.pickSuggestionManually, so setService has
 * to be called before user input arrives. Scrolling sets mTargetScrollX, and scrollToTarget steps
 * toward it on later measures and draws.
 */
package com.rallenex.m8;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class M8CandidateView extends View {
    /**
     * Sentinel for mTouchX meaning no touch; with scroll 0 the value -1 lies left of the first
     * word's border, so no word gets highlighted.
     */
    private static final int OUT_OF_BOUNDS = -1;
    /**
     * Caps how many words are laid out; the two position arrays are sized to it, and every loop
     * uses min(list size, this).
     */
    private static final int MAX_SUGGESTIONS = 512;
    /**
     * Static, so it is shared by every instance; the constructor overwrites it with 10 dp in
     * pixels (density 2 gives 20 px) and it pads both sides of each word.
     */
    private static int X_GAP =  10;
    private float scale = 1;
    private static final int SCROLL_PIXELS = 20;

    private M8 mService;
    private List<String> mSuggestions;
    private int mSelectedIndex;
    private int mTouchX = OUT_OF_BOUNDS;
    private boolean mTypedWordValid;
    
    private Rect mBgPadding;
    
    /**
     * Parallel arrays holding each word's left edge and width in unscrolled content pixels;
     * calculateWidth writes them, and foundSelectedIndex, scrollCandidate and onDraw read them.
     */
    private int[] mWordWidth = new int[MAX_SUGGESTIONS];
    private int[] mWordX = new int[MAX_SUGGESTIONS];

    /**
     * Set when ACTION_DOWN lands on a visible arrow zone, so that takeSuggestionAt ignores the
     * same tap.
     */
    private boolean bJustClickArrows = false;

    /**
     * Set by setLCColor and cleared by setSuggestions; when true, word text is drawn in
     * mColorOther instead of mColorNormal.
     */
    private boolean useAltColor = false;
    private int mColorNormal;
    private int mColorRecommended;
    private int mColorOther;

    private int mColorBlue;

    private int mVerticalPadding;

    private Drawable mSelectionHighlight;
    /**
     * Becomes true once scrollCandidate runs during a gesture and is reset on ACTION_DOWN; while
     * true, no word is highlighted and ACTION_UP picks nothing.
     */
    private boolean mScrolled;
    /**
     * Scroll offset that scrollToTarget moves toward; scrollCandidate sets it to the offset it has
     * already jumped to.
     */
    private int mTargetScrollX;

    private int mTotalWidth;
    private GestureDetector mGestureDetector;
    private boolean drawInputStroke;
    private Context mContext;
    
    /**
     * Construct a CandidateView for showing suggested words for completion.
     * @param context
     */
    public M8CandidateView(Context context) {
        super(context);
        mContext = context;
        scale = mContext.getResources().getDisplayMetrics().density;
        // At density 3, round(3 * 10) gives a 30 px gap on each side of a word.
        X_GAP = Math.round(scale*10);
        drawInputStroke = false;
        mSelectionHighlight = context.getResources().getDrawable(
                android.R.drawable.list_selector_background);
        // Forcing the pressed and focused states makes the list selector draw its pressed look
        // behind the touched word.
        mSelectionHighlight.setState(new int[] {
                android.R.attr.state_enabled,
                android.R.attr.state_focused,
                android.R.attr.state_window_focused,
                android.R.attr.state_pressed
        });
        
        Resources r = context.getResources();

        setBackgroundColor(r.getColor(R.color.candidate_background));

        mColorNormal = r.getColor(R.color.candidate_normal);
        mColorRecommended = r.getColor(R.color.candidate_recommended);
        mColorOther = r.getColor(R.color.candidate_other);
        mColorBlue = r.getColor(R.color.main_blue);
        mVerticalPadding = r.getDimensionPixelSize(R.dimen.candidate_vertical_padding);
        
        mGestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                    float distanceX, float distanceY) {
                // Only a mostly horizontal drag over content wider than the view counts, and only
                // when one event moves more than 20 px. Returning true makes onTouchEvent return
                // before its own action switch.
                if (mTotalWidth > getWidth() && Math.abs(distanceX) > Math.abs(distanceY)) {
                    if (distanceX > SCROLL_PIXELS || distanceX < -SCROLL_PIXELS) {
                        scrollCandidate(distanceX, false);
                        return true;
                    }
                } 
                
                return false;
            }            
        });
        
        setHorizontalFadingEdgeEnabled(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);   
    }

    // Get font size from the preferences
    private Paint getFontSizePaint() {
        Resources r = mContext.getResources();
        float fontSize = r.getDimensionPixelSize(R.dimen.candidate_font_height);     
        // The preference is read again on every call, so a changed font size takes effect at the
        // next measure or draw without recreating the view.
        int prefFontSize = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE).getInt("list_fontsize", -1);

        if (prefFontSize != -1) {
            // Steps of 8 sp around 32 sp: a stored value of 2 gives 32 sp, 3 gives 40 sp and 0
            // gives 16 sp; -1 keeps the resource dimension.
            fontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2 * 16 + (prefFontSize-2) * 8, r.getDisplayMetrics());
        }
        Paint fontSizePaint = new Paint();
        fontSizePaint.setColor(mColorNormal);
        fontSizePaint.setAntiAlias(true);
        fontSizePaint.setTextSize(fontSize);
        fontSizePaint.setStrokeWidth(0);

        return fontSizePaint;
    }
    
    /**
     * A connection back to the service to communicate with the text field
     *
     * @param listener
     */
    public void setService(M8 listener) {
        mService = listener;
    }

    @Override
    public int computeHorizontalScrollRange() {
        return mTotalWidth;
    }
    
    // tính chiều cao candidate view theo scale của Activity.
    public int calculatedHeight() {
        Rect rc = new Rect();
        // The highlight's own padding is added so the pressed background fits around the text; for
        // example, 40 px text, 8 px padding and 4 + 4 px drawable padding give 64 px.
        mSelectionHighlight.getPadding(rc);

        return (int) getFontSizePaint().getTextSize() + mVerticalPadding * 2 +
                rc.top + rc.bottom;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // calculateWidth runs after the measured size is set, but it compares against getWidth,
        // which still reflects the last completed layout.
        setMeasuredDimension(resolveSize(Math.round(scale*50), widthMeasureSpec),
                resolveSize(calculatedHeight(), heightMeasureSpec));
        calculateWidth();
    }
    
    // calculate total width of candidate view
    private void calculateWidth() {
        mTotalWidth = 0;
        if (mSuggestions == null) return;
        // The background padding is fetched once and cached; onDraw uses the same lazy
        // initialisation.
        if (mBgPadding == null) {
            mBgPadding = new Rect(0, 0, 0, 0);
            if (getBackground() != null) {
                getBackground().getPadding(mBgPadding);
            }
        }

        // The words start where onDraw puts them.
        int border = Math.round(15*scale);
        if (isHideArrows()) {
            border = Math.round(5*scale);
        }
        
        int x = border;
        final int count = Math.min(mSuggestions.size(), MAX_SUGGESTIONS);
        Paint paint = getFontSizePaint();
        for (int i = 0; i < count; i++) {
            String suggestion = mSuggestions.get(i);
            float textWidth = paint.measureText(suggestion);
            // For example, a word measuring 30 px with a 20 px gap takes 70 px, and the next word
            // starts 70 px further right.
            final int wordWidth = (int) textWidth + X_GAP * 2;
            
            mWordX[i] = x;
            mWordWidth[i] = wordWidth;
            x += wordWidth;
        }
        // A trailing 20 dp margin keeps the last word clear of the right arrow overlay.
        mTotalWidth = x + Math.round(20*scale);

        // If everything fits, any leftover scroll is reset to 0; otherwise one step of an
        // unfinished scroll animation is taken.
        if (mTotalWidth < getWidth()) {
            if (getScrollX() > 0) {
                scrollTo(0, 0);
            }
        } else if (mTargetScrollX != getScrollX()) {
            scrollToTarget();
        }
    }
    
    // Binary search for the candidate at position x
    private int foundSelectedIndex(float x,boolean bGetScrollX)
    {
        int count = Math.min(mSuggestions.size(), MAX_SUGGESTIONS);
           
        // When bGetScrollX is true, x is already a content coordinate (as scrollCandidate passes
        // it); otherwise the current scroll is added to a view coordinate.
        float scrolledX = getScrollX() + x;
        if (!bGetScrollX)
            x = scrolledX;
        int low = 0;
        // Binary search over word ranges, which relies on mWordX ascending. With words at 15
        // (width 70) and 85 (width 50), x = 100 gives mid 1, and 100 lies within 85 to 135, so the
        // result is 1. Points in the borders or beyond the last word return -1.
        while (low < count) {
            int mid = (count + low) / 2;
            int left = mWordX[mid];
            if ( x < left )
            {
                count = mid;
            }
            else if ( x > left + mWordWidth[mid] )
            {
                low = mid + 1;
            }
            else
            {
                return mid;
            }
        }
        return -1;
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        if (canvas == null ) {
            return;
        }
        // Theme preferences are read on every draw, so changes apply at the next invalidate.
        SharedPreferences sharedPreferences_theme = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        boolean isDayNightSwitch = sharedPreferences_theme.getBoolean("daynight_switch",false);
        int mColorDayTheme = sharedPreferences_theme.getInt("colorDayTheme", 0);
        boolean isHideArrows = sharedPreferences_theme.getBoolean("hide_candidate_arrows",false);
        int mCurrentTheme = mColorDayTheme;
        if (isDayNightSwitch) {
            Calendar calendar = Calendar.getInstance();
            int time = calendar.get(Calendar.HOUR_OF_DAY);
            // Hours 6 through 18 inclusive count as day. From Android Q onward, the system
            // night-mode flag replaces the clock test.
            boolean isDay = (time >= 6 && time <= 18);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int nightModeFlags = this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                isDay = nightModeFlags != Configuration.UI_MODE_NIGHT_YES;
            }
            mCurrentTheme = isDay ? sharedPreferences_theme.getInt("colorDayTheme", 0) : sharedPreferences_theme.getInt("colorNightTheme", 0);
        }

        // default colors
        mColorNormal  = 0xFFFFFFFF;
        mColorRecommended  = 0xFFEEEEFF;
        mColorOther  = 0xFF999999;
        int backgroundcolor = 0xFF333333;

        // Theme 0 and any unlisted value keep the default dark colours set just above.
        switch (mCurrentTheme) {
            case 1: //light theme
                // Reset color mode
                mColorNormal  = 0xFF000000;
                mColorRecommended  = 0xFF111200;
                mColorOther  = 0xFF333333;
                backgroundcolor = 0xFFEEEEEE;
                break;

            case 2: // red white theme
                // Reset color mode
                mColorNormal  = 0xFF000000;
                mColorRecommended  = 0xFF330000;
                mColorOther  = 0xFF661111;
                backgroundcolor = 0xFFDDAAAA;
                break;

            case 3: // green white theme
                // Reset color mode
                mColorNormal  = 0xFF000000;
                mColorRecommended  = 0xFF003300;
                mColorOther  = 0xFF333333;
                backgroundcolor = 0xFFAAEEAA;
                break;

            case 4: // blue white theme
                // Reset color mode
                mColorNormal  = 0xFF000000;
                mColorRecommended  = 0xFF000033;
                mColorOther  = 0xFF333333;
                backgroundcolor = 0xFFAACCFF;
                break;

            case 5: // dark theme
                // Reset color mode
                mColorNormal  = 0xFFFFFFFF;
                mColorRecommended  = 0xFFFF0000;
                mColorOther  = 0xFFCCCCCC;
                backgroundcolor = 0xFF664444;
                break;

            case 6: // dark green
                // Reset color mode
                mColorNormal  = 0xFFFFFFFF;
                mColorRecommended  = 0xFF00FF00;
                mColorOther  = 0xFFCCCCCC;
                backgroundcolor = 0xFF556655;
                break;

            case 7: // dark blue
                // Reset color mode
                mColorNormal  = 0xFFFFFFFF;
                mColorRecommended  = 0xFF0000FF;
                mColorOther  = 0xFFCCCCCC;
                backgroundcolor = 0xFF336699;
                break;

            default: //dark theme
                break;
        }
        // The background colour is applied before super.onDraw so the view's background is painted
        // in the current theme colour.
        setBackgroundColor(backgroundcolor);
        super.onDraw(canvas);
        // With no suggestions, only the background is drawn.
        if (mSuggestions == null) return;

        if (mBgPadding == null) {
            mBgPadding = new Rect(0, 0, 0, 0);
            if (getBackground() != null) {
                getBackground().getPadding(mBgPadding);
            }
        }

        int border = Math.round(15*scale);
        if (isHideArrows) {
            border = Math.round(5*scale);
        }

        int x = border;
        final int count = Math.min(mSuggestions.size(), MAX_SUGGESTIONS);
        int y = getHeight();
        Rect bgPadding = mBgPadding;
        Paint paint = getFontSizePaint();
        final int touchX = mTouchX;
        final int scrollX = getScrollX();
        final boolean scrolled = mScrolled;

        final float textsize = paint.getTextSize();
        // Centres the text vertically: with height 100, text size 40 and ascent -37, the baseline
        // is at 30 + 37 = 67.
        final int y_coor = (int) (((y - textsize) / 2.0f) - paint.ascent());
        for (int i = 0; i < count; i++) {
            String suggestion = mSuggestions.get(i);
            final int wordWidth = mWordWidth[i];
            paint.setColor(mColorNormal);
            // The touch point is shifted into content coordinates. Only here does mSelectedIndex
            // get set from a touch, so a pick on ACTION_UP relies on a draw having run after the
            // touch.
            if (touchX + scrollX >= x && touchX + scrollX < x + wordWidth && !scrolled) {
                if (canvas != null) {
                    canvas.translate(x, 0);
                    mSelectionHighlight.setBounds(0, bgPadding.top, wordWidth, y);
                    mSelectionHighlight.draw(canvas);
                    canvas.translate(-x, 0);
                }
                mSelectedIndex = i;
            }
            
            if (canvas != null) {                    
                if (useAltColor)
                    paint.setColor(mColorOther);
                else
                    paint.setColor(mColorNormal);
            
                canvas.drawText(suggestion, x + X_GAP, y_coor, paint);

                paint.setColor(mColorOther);
                // A separator line is drawn at each word's right edge, inset 20 dp from top and
                // bottom, in mColorOther.
                canvas.drawLine(x + wordWidth + 0.5f * scale, bgPadding.top + 20 * scale, x + wordWidth + 0.5f * scale,
                     y - 20*scale, paint);
                paint.setFakeBoldText(false);
            }
            
            x += wordWidth;
        }

        // Because scrollToTarget calls invalidate, each draw moves the scroll another step until
        // mTargetScrollX is reached.
        if (mTotalWidth < getWidth()) {
            if (scrollX > 0) {
                scrollTo(0, 0);
            }
        } else if (mTargetScrollX != getScrollX()) {
            scrollToTarget();
        }

        if (!isHideArrows) {
            Paint paintP = new Paint();
            paintP.setColor(0xCCFFFFFF);
            paintP.setStyle(Paint.Style.FILL);

            // A translucent 20 dp band marks the left edge only when content is scrolled off to
            // the left.
            if (scrollX > 0) {
                canvas.drawRect(scrollX, 0, scrollX + Math.round(20 * scale), y, paintP);
            }
            // The right band shows only when more than 20 dp of content lies beyond the right
            // edge.
            if (scrollX + getWidth() + Math.round(20 * scale) < mTotalWidth) {
                canvas.drawRect(scrollX + getWidth() - Math.round(20 * scale), 0, scrollX + getWidth(), y, paintP);
            }

            paintP.setStyle(Paint.Style.STROKE);
            paintP.setColor(mColorBlue);
            paintP.setStrokeWidth(2 * scale);

            // Each arrow is a chevron made of two lines meeting 4 dp from the edge, 11 dp wide and
            // 20 dp tall.
            if (scrollX > 0) {
                canvas.drawLine(scrollX + 4 * scale, y / 2.0f, scrollX + 15 * scale, y / 2.0f - 10 * scale, paintP);
                canvas.drawLine(scrollX + 4 * scale, y / 2.0f, scrollX + 15 * scale, y / 2.0f + 10 * scale, paintP);
            }

            if (scrollX + getWidth() + Math.round(20 * scale) < mTotalWidth) {
                canvas.drawLine(scrollX + getWidth() - 4 * scale, y / 2.0f, scrollX + getWidth() - 15 * scale, y / 2.0f - 10 * scale, paintP);
                canvas.drawLine(scrollX + getWidth() - 4 * scale, y / 2.0f, scrollX + getWidth() - 15 * scale, y / 2.0f + 10 * scale, paintP);
            }
        }
    }
    
    private void scrollToTarget() {
        int sx = getScrollX();
        // Moves 20 raw pixels per call, not scaled by density; from 0 toward 50 the steps are 20,
        // 40, 50. On arrival it asks for a layout, so calculateWidth runs again.
        if (mTargetScrollX > sx) {
            sx += SCROLL_PIXELS;
            if (sx >= mTargetScrollX) {
                sx = mTargetScrollX;
                requestLayout();
            }
        } else {
            sx -= SCROLL_PIXELS;
            if (sx <= mTargetScrollX) {
                sx = mTargetScrollX;
                requestLayout();
            }
        }
        scrollTo(sx, getScrollY());
        invalidate();        
    }
    
    // dùng để set colore layout of candiate_view
    public void setLCColor() {

        useAltColor = true;
    }
    
    public void setSuggestions(List<String> suggestions, boolean completions,
            boolean typedWordValid) {
        useAltColor = false;
        // clear always installs an empty list first, so a null argument leaves an empty strip
        // rather than the old words.
        clear();
        if (suggestions != null) {
            mSuggestions = new ArrayList<String>(suggestions);
        }
        mTypedWordValid = typedWordValid;
        // A new list always starts at the left edge, with no pending scroll animation.
        scrollTo(0, 0);
        mTargetScrollX = 0;
        // Compute the total width
        calculateWidth();
        invalidate();
        requestLayout();
    }

    // dùng để add sugestion
    public void appendSuggestions(List<String> suggestions) {
        // The words are appended to the current list, and the view jumps back to the start.
        mSuggestions.addAll(suggestions);
        scrollTo(0, 0);
        mTargetScrollX = 0;
        // Compute the total width
        calculateWidth();
        invalidate();
        requestLayout();
    }

    public void clear() {
        // Resets the touch and the selection so a stale index can't be picked against the new
        // list.
        mSuggestions = new ArrayList<String>();
        mTouchX = OUT_OF_BOUNDS;
        mSelectedIndex = -1;
        invalidate();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        // hide candidate arrows
        boolean isHideArrows = sharedPreferences.getBoolean("hide_candidate_arrows",false);
        // If the gesture detector consumes a drag as a scroll, the action switch below is skipped
        // entirely.
        if (mGestureDetector.onTouchEvent(me)) {
            return true;
        }
        
        int action = me.getAction();
        int x = (int) me.getX();
        int y = (int) me.getY();
        mTouchX = x;

        // Width of the arrow hit zone at each edge: 20 dp, or 5 dp when the arrows are hidden.
        int cx = Math.round(20*scale);
        if (isHideArrows) {
            cx = Math.round(5*scale);
        }

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            mScrolled = false;
            bJustClickArrows = false; // init
            invalidate();

            if (sharedPreferences.getBoolean("Vibrate", true)) {
                // Vibration runs on a separate thread. One manufacturer string gets longer pulses
                // (40 or 20 ms), while others get 30 or 15 ms, depending on the strongEffect
                // preference.
                Thread threadVibrate = new Thread(new Runnable() {
                    public void run() {
                        SharedPreferences sharedPreferences = mContext.getApplicationContext().getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
                        Vibrator v;
                        v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                        if (Build.MANUFACTURER.toLowerCase().contains("sony")) {
                            if (sharedPreferences.getBoolean("strongEffect", false))
                                v.vibrate(40);
                            else
                                v.vibrate(20);
                        } else {
                            if (sharedPreferences.getBoolean("strongEffect", false))
                                v.vibrate(30);
                            else
                                v.vibrate(15);
                        }
                    }
                });
                threadVibrate.start();
            }

            if (!isHideArrows) {
                // The left zone counts only while the strip is scrolled right; break ends handling
                // of the down event.
                if (x < cx && getScrollX() > 0) {
                    //must be sure this event shown arrow when display
                    bJustClickArrows = true;
                    break; // allow user scroll candidate view
                }
                if (x > getWidth() - cx && mTotalWidth > getScrollX() + getWidth()) {
                    bJustClickArrows = true;
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // Dragging above the top edge picks the currently highlighted word at once and clears
            // the index so ACTION_UP won't pick it again.
            if (y <= 0) {
                // Fling up!?
                if (mSelectedIndex >= 0) {
                    mService.pickSuggestionManually(mSelectedIndex);
                    mSelectedIndex = -1;
                }
            }
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
            if (!mScrolled) {
                /// user scroll candidate view, touch up event not take suggestion.
                float w = getWidth() - 80*scale;
                if (!isHideArrows && x < cx && getScrollX() > 0 ) {
                    scrollCandidate(-w, true);
                    return true;
                } else if (!isHideArrows && x > getWidth() - cx && mTotalWidth > getScrollX() + getWidth()) {
                    scrollCandidate(w, true);
                    return true;
                } else if (mSelectedIndex >= 0) {
                    mService.pickSuggestionManually(mSelectedIndex);
                }
            }
            // Every up event ends the selection and clears the highlight, whether or not a word
            // was picked.
            mSelectedIndex = -1;
            removeHighlight();
            requestLayout();
            break;
        }
        
        return true;
    }

    // Picks the candidate at the given x position
    public void takeSuggestionAt(float x) {
        mTouchX = (int) x;
        // A tap that started on an arrow only pages the strip; it never picks a word.
        if (bJustClickArrows) {
            return;
        }
        // To detect candidate
        int index = foundSelectedIndex(x,false);
        mSelectedIndex = index;
        if (mSelectedIndex >= 0) {
            mService.pickSuggestionManually(mSelectedIndex);
        }
        invalidate();
    }

    private void scrollCandidate(float dx, boolean bScroll) {
        // Marking the gesture as scrolled stops the following ACTION_UP from picking a word.
        mScrolled = true;
        int sx =  (int) (getScrollX() + dx);
        // Clamping to either end turns off snapping, so the strip stops exactly at its first or
        // last position.
        if (sx < 0) {
            sx = 0;
            bScroll = false;
        }
        if (sx + getWidth() >= mTotalWidth) {
            sx = mTotalWidth - getWidth();
            bScroll = false;
        }
        if (bScroll) {
            // When paging, the left edge snaps so that the last 20 dp of the word found at the new
            // offset stays visible. If the word at the new offset is the first one or none (index
            // 0 or -1), the strip returns to 0.
            int i = foundSelectedIndex(sx, true);
            if (i > 0) {
                if (dx < 0)
                    sx = mWordX[i] + mWordWidth[i] - Math.round(SCROLL_PIXELS*scale);
                else
                    sx = mWordX[i] + mWordWidth[i] - Math.round(SCROLL_PIXELS*scale);
            } else {
                sx = 0;
            }
        }
            
        // The target equals the offset already applied, so scrollToTarget has nothing left to
        // animate.
        mTargetScrollX = sx;
        scrollTo(sx, getScrollY());
        invalidate();
    }    
   
    public String getCandidateString(int i) {
        // Indexes into the current list, so an index out of range throws
        // IndexOutOfBoundsException.
        return mSuggestions.get(i);
    }   

    private void removeHighlight() {
        // With the touch at the sentinel, the next draw highlights no word.
        mTouchX = OUT_OF_BOUNDS;
        invalidate();
    }
    
    private boolean isHideArrows(){
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        // The preference is read on every call; calculateWidth uses this method, while onDraw and
        // onTouchEvent read the same key directly.
        return sharedPreferences.getBoolean("hide_candidate_arrows", false);
    }
}
