/*
 * Draws a scrollable TV guide grid on its own canvas, with no child views: a channel column with a
 * favorite icon and logo, a live column with channel name and current program, a time-mapped
 * program area, a header time bar and two arrow strips. Time maps to x through mTimeOffset and
 * mMillisPerPixel. Channels map to y through getTopFrom; the selected row is drawn three rows tall
 * and every later row is pushed down by two. D-pad keys and touch gestures change the selection
 * and scroll position and report through EPGClickListener. setEPGData and setEPGClickListener must
 * come before the first layout pass, which calls recalculateAndRedraw.
 */
package com.velnotix.systems.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Scroller;

import com.velnotix.systems.R;
import com.velnotix.systems.model.ArrayChannelItem;
import com.velnotix.systems.model.ArrayItemTopic;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Date;

public class DarkEPGView extends ViewGroup {
    /**
     * Time span of the program area, 7,200,000 ms. calculateMillisPerPixel divides it by the
     * program area's pixel width, and calculateMaxHorizontalScroll subtracts it so the last scroll
     * position still fills the view.
     */
    public static final int HOURS_IN_VIEWPORT_MILLIS = 2 * 60 * 60 * 1000; // two hours
    /**
     * Spacing of the time bar labels, 1,800,000 ms. getXPositionStart also keeps this much lead-in
     * before the current time.
     */
    public static final int TIME_LABEL_SPACING_MILLIS = 30 * 60 * 1000; // thirty minutes
    /**
     * Used unchanged as mTimeOffset, the time at scroll x zero, so it works as an absolute epoch
     * time rather than a duration. setBackForwardMills replaces it.
     */
    private long DAYS_BACK_MILLIS = 86400000L;
    /**
     * Latest time the scroll can reach: calculateMaxHorizontalScroll spans from DAYS_BACK_MILLIS
     * up to this value, less one viewport.
     */
    private long DAYS_FORWARD_MILLIS = 259200000L;

    /**
     * Time window covered by the full view width at the current scroll. onDraw refreshes it, and
     * isEventVisible and shouldDrawTimeLine test against it.
     */
    private long mTimeUpperBoundary;
    private long mTimeLowerBoundary;
    /**
     * Time at the left edge of the program area when scroll x is zero. getXFrom and getTimeFrom
     * convert around it.
     */
    private long mTimeOffset;
    /**
     * Integer milliseconds per horizontal pixel. resetBoundaries sets it before any time-to-pixel
     * conversion happens.
     */
    private long mMillisPerPixel;
    /**
     * Upper scroll limits in pixels; the lower limit is zero on both axes. Both are recomputed by
     * recalculateAndRedraw.
     */
    private int mMaxVerticalScroll;
    private int mMaxHorizontalScroll;
    /**
     * Channel list shared with the caller. This view sets and clears m_bIsSelected on its topics
     * directly, and every draw helper indexes into it.
     */
    private ArrayChannelItem epgData;

    private EPGClickListener mClickListener;

    /**
     * Drives vertical flings only; onDraw advances it one frame at a time.
     */
    private final Scroller mScroller;
    private final GestureDetector mGestureDetector;
    /**
     * Scratch rectangle reused by every draw helper on each frame. Each helper overwrites the
     * edges it reads before it draws.
     */
    private final Rect mDrawingRect;
    private final Rect mClipRect;
    /**
     * Shared by the draw helpers and the calculate*Area hit-test helpers, so each result is valid
     * only until the next helper call.
     */
    private final Rect mMeasuringRect;
    /**
     * One Paint shared by all draw helpers. Each helper sets color, size and typeface before
     * drawing, and helpers that switch to centered alignment set it back to LEFT, which the others
     * assume.
     */
    private final Paint mPaint;

    /**
     * Set to zero in the constructor and never changed, so every margin term in the layout math
     * adds nothing.
     */
    private final int mChannelLayoutMargin;
    /**
     * Height of one channel row. The selected row spans this height plus two more row pitches.
     */
    private final int mChannelLayoutHeight;
    /**
     * Channel column width: the favorite-icon strip (mChannelNumberWidth) plus the logo area.
     */
    private final int mChannelLayoutWidth;
    /**
     * Width of the fixed live column between the channel column and the left arrow strip.
     */
    private final int mCurrentLiveItemWidth;
    private final int mChannelNumberWidth;

    private int mChannelLayoutBackground;
    private int mPlayingChannelBackgroundColor;
    private int mEventLayoutBackgroundCurrent;
    private int mEventLayoutTextColor;
    private final int mEventLayoutTextSize;

    /**
     * Height of the header bar. Rows start below it, and every scroll-y calculation subtracts or
     * adds it.
     */
    private final int mTimeBarHeight;
    private final int mTimeBarTextSize;
    private int mTimeBarBackColor;
    private int mMarginColor;

    private int mReminderColor;

    /**
     * Size and inset of the square that calculateResetButtonHitArea tests for taps.
     */
    private final int mResetButtonSize;
    private final int mResetButtonMargin;

    /**
     * Width of each arrow strip at the sides of the program area.
     */
    private final int mIndicatorSize;

    private final int mChannelLayoutPadding;

    /**
     * Indexes into epgData and into that channel's topics; -1 means nothing is selected. The
     * chosen topic also has m_bIsSelected set, and every selection change clears the old flag
     * first.
     */
    private int m_iSelectedChannel;
    private int m_iSelectedTopic;

    /**
     * When true, selectTopicByTime keeps the horizontal scroll unless the new topic lies fully
     * outside the visible window. It is set only around the up/down key moves.
     */
    private boolean m_bIsScrollLocked;
    /**
     * Records that a long press of BACK or CENTER/ENTER was handled, so the matching key-up is
     * swallowed instead of acting as a short press.
     */
    private boolean bIsLongClickChecked;

    /**
     * Key focus target: 0 is the grid, 1 the left arrow strip, 2 the right one. LEFT and RIGHT
     * keys step it within 0..2, and drawIndicator highlights the focused strip.
     */
    private int currentFocusIn;
    /**
     * Set by setTransparent. Many per-draw color lookups check it to pick their _trans variants.
     */
    private boolean bIsTrans;
    /**
     * Each channel is compared with this item by m_sTvNum to color the row that is playing.
     */
    private ChannelItem currentPlayingChannelItem;

    public DarkEPGView(Context context) {
        this(context, null);
        registerTreeObserver();
    }

    public DarkEPGView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
        registerTreeObserver();
    }

    /**
     * Resolves every size and color from resources once, creates the gesture and fling machinery,
     * starts the 5-second refresh tick and registers the first-layout hook.
     */
    public DarkEPGView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        // ViewGroup skips onDraw by default; without this call the grid would never paint.
        setWillNotDraw(false);

        mDrawingRect = new Rect();
        mClipRect = new Rect();
        mMeasuringRect = new Rect();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // All touch input passes through this detector to OnGestureListener.
        mGestureDetector = new GestureDetector(context, new OnGestureListener());
        mScroller = new Scroller(context);
        // Friction applied to the flings that onFling starts.
        mScroller.setFriction(0.2f);

        mChannelLayoutMargin = 0;
        mChannelLayoutPadding = getResources().getDimensionPixelSize(R.dimen.pad_5dp);
        mChannelNumberWidth = getResources().getDimensionPixelOffset(R.dimen.img_size_45dp);
        mChannelLayoutHeight = getResources().getDimensionPixelSize(R.dimen.img_size_70dp) - getResources().getDimensionPixelOffset(R.dimen.pad_10dp);
        mChannelLayoutWidth = getResources().getDimensionPixelSize(R.dimen.img_size_90dp) + mChannelNumberWidth;
        mCurrentLiveItemWidth = (getResources().getDimensionPixelOffset(R.dimen.img_size_170dp) + getResources().getDimensionPixelSize(R.dimen.img_size_90dp));

        mChannelLayoutBackground = getResources().getColor(R.color.item_back_normal);
        mPlayingChannelBackgroundColor = getResources().getColor(R.color.dark_live_mark_back);
        mEventLayoutBackgroundCurrent = getResources().getColor(R.color.dark_item_back_selected_color);
        mEventLayoutTextColor = Color.WHITE;
        mEventLayoutTextSize = getResources().getDimensionPixelSize(R.dimen.font_15sp);

        // Twice the time_bar_height resource, leaving room for the two text lines stacked in the
        // header: a bold time label and the half-hour labels.
        mTimeBarHeight = getResources().getDimensionPixelSize(R.dimen.time_bar_height) * 2;
        mTimeBarTextSize = getResources().getDimensionPixelSize(R.dimen.font_15sp);
        mTimeBarBackColor = getResources().getColor(R.color.dark_time_bar_back);
        mMarginColor = getResources().getColor(R.color.dark_margin_color);

        mReminderColor = getResources().getColor(R.color.color_orange);

        mResetButtonSize = getResources().getDimensionPixelSize(R.dimen.img_size_30dp);
        mResetButtonMargin = getResources().getDimensionPixelSize(R.dimen.margin_15dp);

        mIndicatorSize = getResources().getDimensionPixelSize(R.dimen.img_size_30dp);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = mResetButtonSize;
        options.outHeight = mResetButtonSize;

        // No selection until recalculateAndRedraw picks channel 0.
        m_iSelectedChannel = -1;
        m_iSelectedTopic = -1;

        m_bIsScrollLocked = false;

        setKeyListener();
        // timeLineHandler is already set here: field initializers run before the constructor body,
        // even though they are declared at the end of the class.
        timeLineHandler.postDelayed(runnableTimeLineUpdate, 5000);

        bIsLongClickChecked = false;

        currentFocusIn = 0;

        bIsTrans = false;
        registerTreeObserver();
    }

    /**
     * Runs recalculateAndRedraw(true) once, on the first global layout where the view has a
     * nonzero height, then unregisters itself. That is the first point where getWidth and
     * getHeight give sizes the time scale can use.
     */
    void registerTreeObserver() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layouts that still report zero height are skipped, and the listener stays
                // registered until a later one does not.
                if (getHeight() > 0) {
                    recalculateAndRedraw(true);
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * There are no children to place; all content is drawn in onDraw.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until data with at least one channel has been set.
        if (epgData != null && epgData.size() > 0) {
            // The boundaries are refreshed first because drawEvents and the visibility tests read
            // them.
            mTimeLowerBoundary = getTimeFrom(getScrollX());
            mTimeUpperBoundary = getTimeFrom(getScrollX() + getWidth());

            // The visible viewport in content coordinates. The helpers then reuse the same Rect
            // and overwrite it.
            Rect drawingRect = mDrawingRect;
            drawingRect.left = getScrollX();
            drawingRect.top = getScrollY();
            drawingRect.right = drawingRect.left + getWidth();
            drawingRect.bottom = drawingRect.top + getHeight();

            // Columns are drawn left to right, then the header bar and the arrow strips. The row
            // helpers clip their content below the time bar.
            drawChannelListItems(canvas, drawingRect);

            drawCurrentLiveListItems(canvas, drawingRect);
            drawEvents(canvas, drawingRect);
            drawTimeBar(canvas, drawingRect);
            drawIndicator(canvas, drawingRect);
            // While a fling runs, each frame moves the scroll to the Scroller's next position.
            // scrollTo invalidates the view when the position changes, so onDraw runs again and
            // the animation continues until the Scroller finishes.
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A width change alters mMillisPerPixel, so the time scale and scroll limits are rebuilt.
        // Passing false skips the jump to getXPositionStart and keeps the current horizontal
        // position, apart from selection scrolling.
        recalculateAndRedraw(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps a single pending tick, since the constructor has already posted
        // one.
        timeLineHandler.removeCallbacks(runnableTimeLineUpdate);
        timeLineHandler.postDelayed(runnableTimeLineUpdate, 5000);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the 5-second tick so no redraws are scheduled after detach.
        timeLineHandler.removeCallbacks(runnableTimeLineUpdate);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returns what the detector returns. Because onDown returns true, every gesture that
        // starts on this view keeps delivering its later events here.
        return mGestureDetector.onTouchEvent(ev);
    }

    /**
     * Only swaps colors and sets bIsTrans. Nothing here invalidates the view, so the change shows
     * on the next draw.
     */
    public void setTransparent() {
        bIsTrans = true;
        mPlayingChannelBackgroundColor = getResources().getColor(R.color.dark_live_mark_back_trans);
        mEventLayoutBackgroundCurrent = getResources().getColor(R.color.dark_item_back_selected_color_trans);
        mTimeBarBackColor = getResources().getColor(R.color.dark_time_bar_back_trans);
        mMarginColor = getResources().getColor(R.color.dark_margin_color_trans);
    }

    /**
     * Read only by resetBoundaries and calculateMaxHorizontalScroll, so the new values apply at
     * the next recalculateAndRedraw.
     */
    public void setBackForwardMills(long back, long forward) {
        DAYS_BACK_MILLIS = back;
        DAYS_FORWARD_MILLIS = forward;
    }

    /**
     * Matching during drawing is by m_sTvNum. Call redraw afterwards to repaint the highlight.
     */
    public void setPlayingChannelItem(ChannelItem item) {
        currentPlayingChannelItem = item;
    }

    public ChannelItem getPlayingChannelItem() {
        return currentPlayingChannelItem;
    }

    public int getSelectedChannelIndex() {
        return m_iSelectedChannel;
    }

    public int getSelectedTopicIndex() {
        return m_iSelectedTopic;
    }

    /**
     * Returns true when the key is consumed. Up/down move the selected channel only while the grid
     * has focus. LEFT/RIGHT move focus among the grid and the arrow strips. CENTER/ENTER acts on
     * key-up and on long press. BACK and MENU report loss of focus. Digits and FORWARD_DEL go to
     * onSelectedChannelByNumber. mClickListener must be set, because these paths call it without a
     * null check.
     */
    public boolean processKeyEvent(int keyCode, KeyEvent keyEvent) {
        if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) && keyEvent.getAction() == KeyEvent.ACTION_DOWN && currentFocusIn == 0) {
            // Start of the topic being left, so the new channel selects the program airing at the
            // same time.
            Date tDate = null;
            if (epgData.size() > 0 && m_iSelectedChannel > -1) {
                if (epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart != null) {
                    tDate = new Date(epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart.getTime());
                }
                // The old topic is unmarked before the index moves; selectTopicByTime marks the
                // new one.
                epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_bIsSelected = false;
                m_iSelectedChannel++;
                // Wraps from the last channel to the first.
                if (m_iSelectedChannel > epgData.size() - 1) {
                    m_iSelectedChannel = 0;
                }
                // If the old topic had no start, or started left of the program area's left edge,
                // the time at that edge is used instead. Example: the view starts at 10:00 and the
                // old program began at 09:00, so the new channel selects what runs at 10:00 and
                // the view need not scroll back.
                if (tDate == null || getXFrom(tDate.getTime()) < getScrollX() + mChannelLayoutWidth + mCurrentLiveItemWidth + mIndicatorSize) {
                    if (tDate == null) {
                        tDate = new Date();
                    }
                    tDate.setTime(getTimeFrom(getScrollX()));
                }
                // Locking stops selectTopicByTime from scrolling sideways while the new topic is
                // at least partly visible. The lock is released right after.
                m_bIsScrollLocked = true;
                selectTopicByTime(tDate);
                m_bIsScrollLocked = false;
            }
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) && keyEvent.getAction() == KeyEvent.ACTION_DOWN && currentFocusIn == 0) {
            Date tDate = null;
            if (epgData.size() > 0 && m_iSelectedChannel > -1) {
                if (epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart != null) {
                    tDate = new Date(epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart.getTime());
                }
                epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_bIsSelected = false;
                m_iSelectedChannel--;
                // Wraps from the first channel to the last.
                if (m_iSelectedChannel < 0) {
                    m_iSelectedChannel = epgData.size() - 1;
                }
                if (tDate == null || getXFrom(tDate.getTime()) < getScrollX() + mChannelLayoutWidth + mCurrentLiveItemWidth + mIndicatorSize) {
                    if (tDate == null) {
                        tDate = new Date();
                    }
                    tDate.setTime(getTimeFrom(getScrollX()));
                }
                m_bIsScrollLocked = true;
                selectTopicByTime(tDate);
                m_bIsScrollLocked = false;
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            // With focus already on the grid, LEFT is still consumed but changes nothing.
            if (currentFocusIn > 0) {
                --currentFocusIn;
                redraw();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            mClickListener.onLostFocus();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A long press of BACK reselects the current program and scrolls to half an hour
            // before now, through recalculateAndRedraw(true). The flag makes the following key-up
            // do nothing else.
            if (keyEvent.isLongPress() && !bIsLongClickChecked && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                bIsLongClickChecked = true;
                recalculateAndRedraw(true);
            } else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                if (!bIsLongClickChecked) {
                    mClickListener.onLostFocus();
                }
                bIsLongClickChecked = false;
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            // Focus stops at 2, the right strip.
            if (currentFocusIn < 2) {
                ++currentFocusIn;
                redraw();
            }
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            // The release that follows a handled long press is swallowed.
            if (bIsLongClickChecked) {
                bIsLongClickChecked = false;
                return true;
            }
            // With focus on the grid, activating reports the selected channel.
            if (epgData.size() > 0 && m_iSelectedChannel > -1 && currentFocusIn == 0) {
                redraw();
                mClickListener.onChannelClicked(m_iSelectedChannel, epgData.get(m_iSelectedChannel));
            } else if (currentFocusIn == 1) {
                int curScrollX = getScrollX();
                // The page size is the program area width, i.e. two hours. Example: a 1200 px page
                // at scroll x 500 makes scrollX 500, so the view lands at 0 instead of going
                // negative.
                int scrollX = getWidth() - mChannelLayoutWidth - mCurrentLiveItemWidth - (mIndicatorSize + mChannelLayoutMargin) * 2;
                if (curScrollX - scrollX < 0) {
                    scrollX = curScrollX < 0 ? 0 : curScrollX;
                }
                scrollBy(-scrollX, 0);
            } else if (currentFocusIn == 2) {
                int curScrollX = getScrollX();
                int scrollX = getWidth() - mChannelLayoutWidth - mCurrentLiveItemWidth - (mIndicatorSize + mChannelLayoutMargin) * 2;
                // Clamped so scroll x never passes mMaxHorizontalScroll. Example: limit 27,600,
                // scroll 27,000 and page 1200 move only 600.
                if (curScrollX + scrollX > mMaxHorizontalScroll) {
                    scrollX = mMaxHorizontalScroll - curScrollX;
                }
                scrollBy(scrollX, 0);
            }
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.isLongPress() && !bIsLongClickChecked) {
            if (currentFocusIn == 0) {
                mClickListener.onFavoriteClicked(m_iSelectedChannel, epgData.get(m_iSelectedChannel));
                redraw();
            }
            bIsLongClickChecked = true;
            return true;
        } else {
            // Keys not handled above: FORWARD_DEL reports on key-down and digits on key-up, both
            // passing the raw key code. Any other key returns false so default handling proceeds.
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_FORWARD_DEL:
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        mClickListener.onSelectedChannelByNumber(keyCode);
                    }
                    return true;
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        mClickListener.onSelectedChannelByNumber(keyCode);
                    }
                    return true;
                default:
                    return false;
            }
        }
    }

    public void setKeyListener() {
        // Routes the key events this view receives, which needs it to hold focus, into
        // processKeyEvent.
        this.setOnKeyListener((v, keyCode, event) -> {
            return processKeyEvent(keyCode, event);
        });
    }

    /**
     * Returns the index of the last topic in the selected channel whose start is at or before
     * tDate, or before the current time if tDate is null, assuming topics are sorted by start.
     * Returns -1 for an empty list, and 0 when the first topic has neither date or starts after
     * tDate. Topics after the first need a start date. Example: starts 10:00, 10:30, 11:00; tDate
     * 10:45 gives 1, 11:00 gives 2, and 11:30 gives 2 after the loop runs out.
     */
    private int getNearestTopicItem(Date tDate) {
        if (epgData.get(m_iSelectedChannel).m_arrItemTopic.size() <= 0) {
            return -1;
        }

        ItemTopic tItemTopic1 = epgData.get(m_iSelectedChannel).m_arrItemTopic.get(0);
        if (tItemTopic1.m_dateTopicStart == null && tItemTopic1.m_dateTopicEnd == null) {
            return 0;
        }

        long iTimeDiff = (tDate == null ? Utils.CurrentTime().getTime() : tDate.getTime()) - tItemTopic1.m_dateTopicStart.getTime();
        if (iTimeDiff < 0) {
            return 0;
        }
        int iCurrentIndex = 0;
        for (int i = 1; i < epgData.get(m_iSelectedChannel).m_arrItemTopic.size(); i++) {
            tItemTopic1 = epgData.get(m_iSelectedChannel).m_arrItemTopic.get(i);
            long iTmpDiff = (tDate == null ? Utils.CurrentTime().getTime() : tDate.getTime()) - tItemTopic1.m_dateTopicStart.getTime();
            // tDate is still at or after this topic's start, so advance. iTimeDiff is zero only
            // when tDate equals the first topic's start.
            if (iTimeDiff > 0 && iTmpDiff > 0) {
                iCurrentIndex = i;
                iTimeDiff = iTmpDiff;
            } else if (iTmpDiff <= 0) {
                if (iTmpDiff * -1 == 0) {
                    iCurrentIndex = i;
                } else {
                    iCurrentIndex = i - 1;
                }
                break;
            }
        }

        return iCurrentIndex;
    }

    /**
     * Selects, in the current channel, the topic nearest tDate, scrolls it into view, redraws and
     * reports it through onEventClicked. Targets are the scroll that puts the topic's start at the
     * program area's left edge and its row just under the time bar. The actual move is the
     * smallest one that brings the topic into view. Does nothing before the view has a height.
     */
    private void selectTopicByTime(Date tDate) {
        if (getHeight() <= 0) {
            return;
        }

        ChannelItem tChannelItem = epgData.get(m_iSelectedChannel);

        m_iSelectedTopic = getNearestTopicItem(tDate);

        tChannelItem.m_arrItemTopic.get(m_iSelectedTopic).m_bIsSelected = true;

        int scrollX = getScrollX();
        int scrollY = getScrollY();
        // Undated topics keep the current horizontal scroll, and their end is taken as the right
        // edge minus the arrow strip.
        int startX =
                tChannelItem.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart == null ?
                        scrollX :
                        getXFrom(tChannelItem.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart.getTime()) - mChannelLayoutWidth - mCurrentLiveItemWidth - mIndicatorSize - mChannelLayoutMargin;
        int endX =
                tChannelItem.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicEnd == null ?
                        getWidth() + scrollX - mIndicatorSize :
                        getXFrom(tChannelItem.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicEnd.getTime()) - mChannelLayoutWidth - mCurrentLiveItemWidth - mIndicatorSize - mChannelLayoutMargin;
        // Row top as a scroll-y value: subtracting the time bar places the row right under it. The
        // bottom covers the three row heights of the expanded selected row.
        int top = getTopFrom(m_iSelectedChannel) - mTimeBarHeight - mChannelLayoutMargin;
        int bottom = top + mChannelLayoutHeight + mChannelLayoutMargin;
        bottom += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;

        int dx = startX - scrollX;
        int dy = top - scrollY;
        // dxRight and dyBottom measure how far the topic's end and the row's bottom stick out past
        // the visible area; zero or less means already inside.
        int dxRight = endX - scrollX - (getWidth() - mChannelLayoutWidth - mCurrentLiveItemWidth - mIndicatorSize - mChannelLayoutMargin);
        int dyBottom = bottom - scrollY - (getHeight() - mTimeBarHeight - mChannelLayoutMargin);

        // If the start is already on screen, scroll right only enough to reveal the end, never
        // past the start. Example: dx 300 with dxRight 100 scrolls 100; dxRight −50 gives no
        // scroll. A negative dx, or one wider than the area, scrolls the full distance.
        if (dx >= 0) {
            if (dx <= getWidth() - mChannelLayoutWidth - mCurrentLiveItemWidth - mIndicatorSize - mChannelLayoutMargin) {
                dx = dxRight > 0 ? Math.min(dx, dxRight) : 0;
            }
        }
        // The same rule applies vertically. A target below the visible height is capped at
        // mMaxVerticalScroll, and a negative dy scrolls up the full distance.
        if (dy >= 0) {
            if (dy <= getHeight() - mTimeBarHeight - mChannelLayoutMargin) {
                dy = dyBottom > 0 ? Math.min(dy, dyBottom) : 0;
            } else {
                dy = Math.min(dy, mMaxVerticalScroll);
            }
        }
        // The horizontal delta is dropped while the scroll is locked, unless the topic has both
        // dates and lies completely outside the visible window. The vertical delta always applies.
        scrollBy(!m_bIsScrollLocked || (tChannelItem.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart != null && tChannelItem.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicEnd != null && !isEventVisible(tChannelItem.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart.getTime(), tChannelItem.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicEnd.getTime())) ? dx : 0, dy);
        redraw();
        // Fired on every selection, including those made by recalculateAndRedraw and
        // setCurrentChannel.
        mClickListener.onEventClicked(m_iSelectedChannel, m_iSelectedTopic, epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic));
    }

    /**
     * Unmarks the old topic after bounds checks, then selects channel nChIndex at the start of its
     * current program. Passing -1 leaves no channel selected while m_iSelectedTopic keeps its old
     * value. Does nothing when epgData is empty.
     */
    public void setCurrentChannel(int nChIndex) {
        if (epgData.size() > 0) {
            if (m_iSelectedChannel > -1 && m_iSelectedChannel < epgData.size()) {
                ChannelItem tChannelItem = epgData.get(m_iSelectedChannel);
                if (m_iSelectedTopic > -1 && m_iSelectedTopic < tChannelItem.m_arrItemTopic.size()) {
                    tChannelItem.m_arrItemTopic.get(m_iSelectedTopic).m_bIsSelected = false;
                }
            }
            m_iSelectedChannel = nChIndex;
            if (m_iSelectedChannel == -1) {
                return;
            }

            ChannelItem tChannelItem = epgData.get(m_iSelectedChannel);
            // Overwritten by selectTopicByTime, which derives the index again from this topic's
            // start; a null start falls back to the current time.
            m_iSelectedTopic = tChannelItem.getCurrentTopicIndex();
            selectTopicByTime(tChannelItem.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart);
        }
    }

    /**
     * Paints the header over the program area: background, a bold time label and four half-hour
     * labels, all clipped to the program area's width. The header cell over the channel column
     * follows.
     */
    private void drawTimeBar(Canvas canvas, Rect drawingRect) {
        drawingRect.left = getScrollX() + mChannelLayoutWidth + mCurrentLiveItemWidth + mIndicatorSize + mChannelLayoutMargin;
        drawingRect.top = getScrollY();
        drawingRect.right = getScrollX() + getWidth() - mIndicatorSize - mChannelLayoutMargin;
        drawingRect.bottom = drawingRect.top + mTimeBarHeight;

        mClipRect.left = getScrollX() + mChannelLayoutWidth + mCurrentLiveItemWidth + mIndicatorSize + mChannelLayoutMargin;
        mClipRect.top = getScrollY();
        mClipRect.right = getScrollX() + getWidth() - mIndicatorSize - mChannelLayoutMargin;
        mClipRect.bottom = mClipRect.top + mTimeBarHeight;
        canvas.save();
        canvas.clipRect(mClipRect);

        mPaint.setColor(mTimeBarBackColor);
        canvas.drawRect(drawingRect, mPaint);

        mPaint.setColor(mEventLayoutTextColor);
        mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_20sp));
        mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // Utils.convertTime receives seconds, hence the division by 1000. The time comes from the
        // scroll position shifted by the fixed columns' width.
        canvas.drawText(
                Utils.convertTime(getContext(), (getTimeFrom(getScrollX() + mChannelLayoutWidth + mCurrentLiveItemWidth + mIndicatorSize + mChannelLayoutMargin) / 1000)).toUpperCase(),
                drawingRect.left + mChannelLayoutPadding,
                drawingRect.top + ((drawingRect.bottom - drawingRect.top) / 3) + getResources().getDimensionPixelSize(R.dimen.font_20sp) / 2,
                mPaint
        );
        mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

        mPaint.setColor(mEventLayoutTextColor);
        mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_12sp));
        for (int i = 0; i < 4; i++) {
            // Adding 15 minutes and then flooring to a multiple of 30 minutes since the epoch
            // rounds to the nearest half hour. Example: a window starting at 10:20 gets labels at
            // 10:30, 11:00, 11:30 and 12:00. A start at 10:07 gives 10:00 first, which lies left
            // of the area and is cut by the clip.
            long startMillis = mTimeLowerBoundary + TIME_LABEL_SPACING_MILLIS * i + TIME_LABEL_SPACING_MILLIS / 2;
            startMillis = startMillis / TIME_LABEL_SPACING_MILLIS * TIME_LABEL_SPACING_MILLIS;
            int startX = getXFrom(startMillis);
            canvas.drawText(Utils.getShortTime(getContext(), startMillis), startX, drawingRect.top + ((drawingRect.bottom - drawingRect.top) / 2) + getResources().getDimensionPixelSize(R.dimen.font_20sp), mPaint);
        }
        canvas.restore();

        // Called after restore so the channel header is not cut by the program-area clip.
        drawTimeBarDayIndicator(canvas, drawingRect);
    }

    /**
     * Text alignment is centered for the label and set back to LEFT at the end, because the shared
     * paint is assumed LEFT elsewhere.
     */
    private void drawTimeBarDayIndicator(Canvas canvas, Rect drawingRect) {
        drawingRect.left = getScrollX();
        drawingRect.top = getScrollY();
        drawingRect.right = drawingRect.left + mChannelLayoutWidth;
        drawingRect.bottom = drawingRect.top + mTimeBarHeight;

        mPaint.setColor(mTimeBarBackColor);
        canvas.drawRect(drawingRect, mPaint);

        mPaint.setColor(mEventLayoutTextColor);
        mPaint.setTextSize(mTimeBarTextSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        canvas.drawText(getContext().getString(R.string.channels), drawingRect.left + ((drawingRect.right - drawingRect.left) / 2), drawingRect.top + ((drawingRect.bottom - drawingRect.top) / 2) + (mTimeBarTextSize / 2), mPaint);
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
    }

    /**
     * Draws program blocks for the visible channel range. The outer clip keeps everything below
     * the time bar. An inner clip per row confines blocks to the program area and to that row's
     * band, which is three rows tall for the selected channel and shifted two rows down for rows
     * after it.
     */
    private void drawEvents(Canvas canvas, Rect drawingRect) {

        int firstVisibleChannelPosition = getFirstVisibleChannelPosition();
        int lastVisibleChannelPosition = getLastVisibleChannelPosition();

        ItemTopic curItemTopic = null;

        mClipRect.left = getScrollX();
        mClipRect.top = getScrollY() + mTimeBarHeight;
        mClipRect.right = getScrollX() + getWidth();
        mClipRect.bottom = mClipRect.top + getHeight();
        canvas.save();
        canvas.clipRect(mClipRect);

        for (int i = firstVisibleChannelPosition; i <= lastVisibleChannelPosition; i++) {
            boolean hasDrawnEvent = false;

            mClipRect.left = getScrollX() + mChannelLayoutWidth + mCurrentLiveItemWidth + mIndicatorSize + mChannelLayoutMargin;
            mClipRect.top = getTopFrom(i) - mChannelLayoutMargin / 2;
            mClipRect.right = getScrollX() + getWidth() - mIndicatorSize - mChannelLayoutMargin;
            mClipRect.bottom = mClipRect.top + mChannelLayoutHeight + mChannelLayoutMargin;

            if (i == m_iSelectedChannel) {
                mClipRect.bottom += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
            } else if (i > m_iSelectedChannel) {
                mClipRect.top += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
                mClipRect.bottom += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
            }

            canvas.save();
            canvas.clipRect(mClipRect);
            // Topics are assumed time-ordered: once a visible stretch has been drawn, the first
            // invisible topic ends the row. Undated topics are always drawn across the whole
            // program area.
            for (ItemTopic tItem : epgData.get(i).m_arrItemTopic) {
                curItemTopic = tItem;
                if (curItemTopic.m_dateTopicStart == null || curItemTopic.m_dateTopicEnd == null) {
                    drawEvent(canvas, i, curItemTopic, drawingRect);
                    hasDrawnEvent = true;
                } else if (isEventVisible(curItemTopic.m_dateTopicStart.getTime(), curItemTopic.m_dateTopicEnd.getTime())) {
                    drawEvent(canvas, i, curItemTopic, drawingRect);
                    hasDrawnEvent = true;
                } else if (hasDrawnEvent) {
                    break;
                }
            }
            canvas.restore();
        }
        canvas.restore();
    }

    /**
     * Fills one program block and writes its text. Fill precedence is the selected color, then the
     * reminder color for topics that match AppConstants.REMINDER_TOPIC_ARRAY via IsSameWith, then
     * alternating shades by channel parity. The selected row also shows the time range and as many
     * wrapped description lines as fit in its expanded height.
     */
    private void drawEvent(Canvas canvas, int channelIndex, ItemTopic programItem, Rect drawingRect) {
        if (programItem.m_dateTopicStart != null && programItem.m_dateTopicEnd != null) {
            setEventDrawingRectangle(channelIndex, programItem.m_dateTopicStart.getTime(), programItem.m_dateTopicEnd.getTime(), drawingRect);
        } else {
            drawingRect.left = getScrollX() + mChannelLayoutWidth + mCurrentLiveItemWidth + mIndicatorSize + mChannelLayoutMargin;
            drawingRect.top = getTopFrom(channelIndex);
            if (channelIndex > m_iSelectedChannel) {
                drawingRect.top += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
            }
            drawingRect.right = getScrollX() + getWidth() - mIndicatorSize - mChannelLayoutMargin;
            drawingRect.bottom = drawingRect.top + mChannelLayoutHeight;
            if (channelIndex == m_iSelectedChannel) {
                drawingRect.bottom += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
            }
        }

        boolean bIsReminder = false;
        for (ItemTopic item : AppConstants.REMINDER_TOPIC_ARRAY) {
            if (item.IsSameWith(programItem)) {
                bIsReminder = true;
                break;
            }
        }
        if (bIsTrans) {
            mPaint.setColor(programItem.m_bIsSelected ? mEventLayoutBackgroundCurrent : (bIsReminder ? mReminderColor : (channelIndex % 2 == 0 ? getResources().getColor(R.color.dark_item_back_1_trans) : getResources().getColor(R.color.dark_item_back_2_trans))));
        } else {
            mPaint.setColor(programItem.m_bIsSelected ? mEventLayoutBackgroundCurrent : (bIsReminder ? mReminderColor : (channelIndex % 2 == 0 ? getResources().getColor(R.color.dark_item_back_1) : getResources().getColor(R.color.dark_item_back_2))));
        }
        // The skin preference is read on every block draw, so a change shows on the next redraw;
        // skin 3 uses rounded corners.
        int skin = Integer.parseInt(Utils.getSharePreferenceValue(getContext(), "current_skin_index", "5"));
        if (skin == 3) {
            int radius = getResources().getDimensionPixelOffset(R.dimen.pad_5dp);
            RectF rect = new RectF(drawingRect);
            canvas.drawRoundRect(rect, radius, radius, mPaint);
        } else {
            canvas.drawRect(drawingRect, mPaint);
        }
        mPaint.setColor(mMarginColor);
        // A one-pixel line in mMarginColor on the block's left edge separates adjacent programs,
        // since the blocks touch with zero margin.
        canvas.drawRect(new Rect(drawingRect.left, drawingRect.top, drawingRect.left + 1, drawingRect.bottom), mPaint);

        drawingRect.left += mChannelLayoutPadding;
        drawingRect.right -= mChannelLayoutPadding;

        // Full block bottom, kept as the limit for description lines before bottom is shrunk to
        // the title band.
        int buttomRight = drawingRect.bottom;

        if (channelIndex == m_iSelectedChannel) {
            drawingRect.bottom = drawingRect.top + mChannelLayoutHeight;
        }

        mPaint.setColor(mEventLayoutTextColor);
        mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // Programs not currently airing, and the placeholder title, use gray text.
        if (!programItem.isCurrent() || programItem.m_sTitle.equalsIgnoreCase("Program information not available")) {
            mPaint.setColor(getResources().getColor(android.R.color.darker_gray));
        }

        if (programItem.m_bIsSelected) {
            mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_20sp));
        } else {
            mPaint.setTextSize(mEventLayoutTextSize);
        }
        mPaint.getTextBounds(programItem.m_sTitle, 0, programItem.m_sTitle.length(), mMeasuringRect);
        // The baseline is band top plus half the band plus half the text height, which centers the
        // text vertically in the band.
        drawingRect.top += ((drawingRect.bottom - drawingRect.top) / 2) + mMeasuringRect.height() / 2;
        int nLeft = getScrollX() + mChannelLayoutWidth + mCurrentLiveItemWidth + mIndicatorSize + mChannelLayoutMargin + mChannelLayoutPadding;
        // Keeps the title inside the program area when the block began before the visible time, so
        // a running program's title stays readable at the left edge.
        drawingRect.left = Math.max(drawingRect.left, nLeft);
        canvas.drawText(programItem.m_sTitle.substring(0, mPaint.breakText(programItem.m_sTitle, true, drawingRect.right - drawingRect.left, null)), drawingRect.left, drawingRect.top, mPaint);
        mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

        if (channelIndex == m_iSelectedChannel) {
            drawingRect.top = drawingRect.bottom;
            // Time range line, in a band a quarter row high under the title; it is empty when the
            // topic lacks a date.
            drawingRect.bottom = drawingRect.top + mChannelLayoutHeight / 4;

            String strDesc = "";
            if (programItem.m_dateTopicStart != null && programItem.m_dateTopicEnd != null) {
                strDesc = Utils.getShortTime(getContext(), programItem.m_dateTopicStart.getTime()) + " - " + Utils.getShortTime(getContext(), programItem.m_dateTopicEnd.getTime());
            }
            mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_10sp));
            mPaint.getTextBounds(strDesc, 0, strDesc.length(), mMeasuringRect);
            drawingRect.top += (drawingRect.bottom - drawingRect.top) / 2;
            canvas.drawText(strDesc.substring(0, mPaint.breakText(strDesc, true, drawingRect.right - drawingRect.left, null)), drawingRect.left, drawingRect.top + mMeasuringRect.height() / 2, mPaint);

            strDesc = programItem.m_sDescription;

            mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_12sp));
            // Each pass draws one description line in the next quarter-row band, and at least one
            // line is always drawn. When text remains and the following band would pass the block
            // bottom, the last three characters become "...". String.replace strips the drawn
            // chunk, every occurrence of it, from the remainder. The loop stops when the text runs
            // out or no further band fits.
            do {
                drawingRect.top = drawingRect.bottom + mChannelLayoutMargin;
                drawingRect.bottom = drawingRect.top + mChannelLayoutHeight / 4;
                mPaint.getTextBounds(strDesc, 0, strDesc.length(), mMeasuringRect);
                drawingRect.top += (drawingRect.bottom - drawingRect.top) / 2;
                String strTemp = strDesc.substring(0, mPaint.breakText(strDesc, true, drawingRect.right - drawingRect.left, null));
                if (strTemp.length() < strDesc.length() && drawingRect.bottom + mChannelLayoutHeight / 4 > buttomRight) {
                    if (strTemp.length() > 2) {
                        strTemp = strTemp.substring(0, strTemp.length() - 3) + "...";
                    } else {
                        strTemp = "...";
                    }
                }
                canvas.drawText(strTemp, drawingRect.left, drawingRect.top + mMeasuringRect.height() / 2, mPaint);
                strDesc = strDesc.replace(strTemp, "");
            }
            while (strDesc.length() > 0 && drawingRect.bottom + mChannelLayoutHeight / 4 < buttomRight);
        }
    }

    /**
     * Converts a program's times to its block in content coordinates, applying the selected row's
     * expansion and the two-row shift below it. Example: at 6000 ms per pixel a 30-minute program
     * spans 300 px.
     */
    private void setEventDrawingRectangle(int channelIndex, long startMillis, long endMillis, Rect drawingRect) {
        drawingRect.left = getXFrom(startMillis);
        drawingRect.top = getTopFrom(channelIndex);
        if (channelIndex > m_iSelectedChannel) {
            drawingRect.top += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
        }
        drawingRect.right = getXFrom(endMillis) - mChannelLayoutMargin;
        drawingRect.bottom = drawingRect.top + mChannelLayoutHeight;
        if (channelIndex == m_iSelectedChannel) {
            drawingRect.bottom += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
        }
    }

    /**
     * Draws the channel column for the visible rows, clipped below the time bar.
     */
    private void drawChannelListItems(Canvas canvas, Rect drawingRect) {
        mMeasuringRect.left = getScrollX();
        mMeasuringRect.top = getScrollY();
        mMeasuringRect.right = drawingRect.left + mChannelLayoutWidth;
        mMeasuringRect.bottom = mMeasuringRect.top + getHeight();

        mClipRect.left = getScrollX();
        mClipRect.top = getScrollY() + mTimeBarHeight;
        mClipRect.right = getScrollX() + getWidth();
        mClipRect.bottom = mClipRect.top + getHeight();

        canvas.save();
        canvas.clipRect(mClipRect);

        mPaint.setColor(mChannelLayoutBackground);
        int firstVisibleChannelPosition = getFirstVisibleChannelPosition();
        int lastVisibleChannelPosition = getLastVisibleChannelPosition();
        for (int i = firstVisibleChannelPosition; i <= lastVisibleChannelPosition; i++) {
            drawChannelItem(canvas, i, drawingRect);
        }

        canvas.restore();
    }

    /**
     * Draws one channel cell: background, favorite icon and logo. The selected cell is three rows
     * tall and stacks the logo, the icon and the channel number vertically. Other cells put the
     * icon in a left strip with the logo beside it. Logos come from
     * AppConstants.CHANNEL_IMAGE_CACHE; a cache miss starts a Picasso load that fills the cache
     * and redraws.
     */
    private void drawChannelItem(Canvas canvas, int channelPosition, Rect drawingRect) {
        drawingRect.left = getScrollX();
        drawingRect.top = getTopFrom(channelPosition);
        drawingRect.right = drawingRect.left + mChannelLayoutWidth;
        drawingRect.bottom = drawingRect.top + mChannelLayoutHeight;

        if (channelPosition == m_iSelectedChannel) {
            drawingRect.bottom += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
        } else if (channelPosition > m_iSelectedChannel) {
            drawingRect.top += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
            drawingRect.bottom += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
        }

        // The playing channel gets mPlayingChannelBackgroundColor only in transparent mode; in
        // opaque mode it is colored like any other row.
        if (currentPlayingChannelItem != null && epgData.get(channelPosition).m_sTvNum.equals(currentPlayingChannelItem.m_sTvNum)) {
            if (bIsTrans) {
                mPaint.setColor(mPlayingChannelBackgroundColor);
            } else {
                mPaint.setColor(channelPosition == m_iSelectedChannel ? (currentFocusIn == 0 ? mEventLayoutBackgroundCurrent : channelPosition % 2 == 0 ? getResources().getColor(R.color.dark_item_back_1) : getResources().getColor(R.color.dark_item_back_2)) : channelPosition % 2 == 0 ? getResources().getColor(R.color.dark_item_back_1) : getResources().getColor(R.color.dark_item_back_2));
            }
        } else {
            mPaint.setColor(channelPosition == m_iSelectedChannel ? (currentFocusIn == 0 ? mEventLayoutBackgroundCurrent : channelPosition % 2 == 0 ? (bIsTrans ? getResources().getColor(R.color.dark_item_back_1_trans) : getResources().getColor(R.color.dark_item_back_1)) : (bIsTrans ? getResources().getColor(R.color.dark_item_back_2_trans) : getResources().getColor(R.color.dark_item_back_2))) : channelPosition % 2 == 0 ? (bIsTrans ? getResources().getColor(R.color.dark_item_back_1_trans) : getResources().getColor(R.color.dark_item_back_1)) : (bIsTrans ? getResources().getColor(R.color.dark_item_back_2_trans) : getResources().getColor(R.color.dark_item_back_2)));
        }
        canvas.drawRect(drawingRect, mPaint);

        String imageURL = epgData.get(channelPosition).m_sStreamIcon;
        if (channelPosition == m_iSelectedChannel) {
            // Selected layout, with zero margin: logo in the first row band, favorite icon in the
            // second (from one row plus a 5dp margin below the top), and the channel number under
            // the icon down to half a row above the bottom.
            drawingRect.top = (int) (drawingRect.top + mChannelLayoutHeight * 1.5);
            drawingRect.left = drawingRect.left + mChannelNumberWidth / 4;
            drawingRect.right = drawingRect.right - mChannelNumberWidth / 4;
            int nBottom = drawingRect.bottom;
            int nLeft = drawingRect.left;
            int nRight = drawingRect.right;

            drawingRect.top = drawingRect.top + getResources().getDimensionPixelOffset(R.dimen.margin_5dp) - mChannelLayoutHeight / 2;
            drawingRect.bottom = drawingRect.top + mChannelLayoutHeight - getResources().getDimensionPixelOffset(R.dimen.margin_5dp) * 2;
            drawingRect.left += (drawingRect.width() - mChannelNumberWidth) / 2;
            drawingRect.right = drawingRect.left + mChannelNumberWidth;

            Bitmap img = null;
            // Icon bitmaps are decoded from resources on every draw of every visible row.
            if (AppConstants.FAVORITE_CHANNEL.values.contains(epgData.get(channelPosition).m_sTvNum)) {
                img = BitmapFactory.decodeResource(getResources(), R.drawable.favorite);
            } else {
                img = BitmapFactory.decodeResource(getResources(), R.drawable.favorite_normal);
            }
            // getDrawingRectForChannelImage shrinks drawingRect in place and returns the same
            // object.
            drawingRect = getDrawingRectForChannelImage(drawingRect, img);
            canvas.drawBitmap(img, null, drawingRect, null);

            drawingRect.top = drawingRect.bottom;
            drawingRect.bottom = nBottom - mChannelLayoutHeight / 2;
            drawingRect.left = nLeft;
            drawingRect.right = nRight;

            mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_20sp));
            mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            String strChannelNum = String.valueOf(epgData.get(channelPosition).m_sTvNum);
            mPaint.getTextBounds(strChannelNum, 0, strChannelNum.length(), mMeasuringRect);
            nBottom = drawingRect.top + ((drawingRect.bottom - drawingRect.top) / 2) + mMeasuringRect.height() / 2;
            // Width available to the number text. The number is cut to fit this width and centered
            // when it is narrower.
            int cHeight = mChannelLayoutWidth - mChannelNumberWidth / 2;
            strChannelNum = strChannelNum.substring(0, mPaint.breakText(strChannelNum, true, cHeight, null));
            Rect rect = drawingRect;
            mPaint.setColor(mEventLayoutTextColor);

            if (mMeasuringRect.width() < cHeight) {
                canvas.drawText(strChannelNum, rect.left + ((cHeight - mMeasuringRect.width()) / 2), nBottom, mPaint);
            } else {
                canvas.drawText(strChannelNum, rect.left, nBottom, mPaint);
            }
            mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

            // Resets the band to the cell's first row for the logo: the bottom ends one row height
            // below the cell top.
            drawingRect.top = getTopFrom(channelPosition);
            drawingRect.bottom = (int) (drawingRect.bottom - mChannelLayoutHeight * 1.5);

        } else {
            int nRight = drawingRect.right;
            int nTop = drawingRect.top;
            int nBottom = drawingRect.bottom;
            drawingRect.top = drawingRect.top + getResources().getDimensionPixelOffset(R.dimen.margin_5dp);
            drawingRect.bottom = drawingRect.bottom - getResources().getDimensionPixelOffset(R.dimen.margin_5dp);
            drawingRect.right = drawingRect.left + mChannelNumberWidth;
            Bitmap img = null;
            if (AppConstants.FAVORITE_CHANNEL.values.contains(epgData.get(channelPosition).m_sTvNum)) {
                img = BitmapFactory.decodeResource(getResources(), R.drawable.favorite);
            } else {
                img = BitmapFactory.decodeResource(getResources(), R.drawable.favorite_normal);
            }
            drawingRect = getDrawingRectForChannelImage(drawingRect, img);
            canvas.drawBitmap(img, null, drawingRect, null);

            // The logo area starts right of the icon strip and spans the rest of the cell's width
            // and height.
            drawingRect.left = drawingRect.left + mChannelNumberWidth + mChannelLayoutPadding;
            drawingRect.right = nRight;
            drawingRect.top = nTop;
            drawingRect.bottom = nBottom;
        }

        // Logos are keyed by stream icon URL in a cache held in AppConstants.
        if (AppConstants.CHANNEL_IMAGE_CACHE.containsKey(imageURL)) {
            Bitmap bitmap = AppConstants.CHANNEL_IMAGE_CACHE.get(imageURL);
            canvas.drawBitmap(bitmap, null, getDrawingRectForChannelImage(drawingRect, bitmap), null);
        } else {
            if (!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(imageURL)) {
                // The callbacks run after the cell has already been drawn, so both paths fill the
                // cache and call redraw for the logo to appear.
                Target target = new Target() {
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }

                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                        AppConstants.CHANNEL_IMAGE_CACHE.put(imageURL, bitmap);
                        redraw();
                        AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(imageURL);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        // On failure the app logo (Utils.bitmapLogo, or R.drawable.logo when that
                        // is null) is stretched to the logo area and cached under this URL, so
                        // later draws find it in the cache.
                        Bitmap bitmap = null;
                        if (Utils.bitmapLogo == null) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                        } else {
                            bitmap = Utils.bitmapLogo.getBitmap();
                        }

                        int nWidth = mChannelLayoutWidth - mChannelNumberWidth;
                        int nHeight = mChannelLayoutHeight - mChannelLayoutPadding * 2;

                        float scaleW = (float) nWidth / bitmap.getWidth();
                        float scaleH = (float) nHeight / bitmap.getHeight();

                        Matrix matrix = new Matrix();
                        matrix.postScale(scaleW, scaleH);

                        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        AppConstants.CHANNEL_IMAGE_CACHE.put(imageURL, resizedBitmap);
                        redraw();
                        AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(imageURL);
                    }
                };
                // Picasso holds its targets weakly, so the target is kept in
                // CHANNEL_IMAGE_TARGET_CACHE until a callback removes it; otherwise it could be
                // collected before the load finishes.
                AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(imageURL, target);
                // An empty URL starts no request, leaving the logo area blank.
                if (!imageURL.isEmpty()) {
                    Utils.loadImageInto(getContext(), imageURL, (mChannelLayoutWidth - mChannelNumberWidth), (mChannelLayoutHeight - mChannelLayoutPadding * 2), AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(imageURL));
                }
            }
        }
    }

    /**
     * Shrinks the box by mChannelLayoutPadding on every side, then trims it to the image's aspect
     * ratio and centers it. Wide images get top/bottom padding; tall or square ones get left/right
     * padding. Mutates and returns the given Rect. Example: a 100×50 box and a 200×50 image give
     * ratio 0.25 and padding (50−25)/2 = 12, leaving a 100×26 area. Padding is applied only when
     * positive; otherwise the image fills the box.
     */
    private Rect getDrawingRectForChannelImage(Rect rectChannelChange, Bitmap image) {
        rectChannelChange.left = rectChannelChange.left + mChannelLayoutPadding;
        rectChannelChange.top = rectChannelChange.top + mChannelLayoutPadding;
        rectChannelChange.right = rectChannelChange.right - mChannelLayoutPadding;
        rectChannelChange.bottom = rectChannelChange.bottom - mChannelLayoutPadding;

        int nWidth = rectChannelChange.right - rectChannelChange.left;
        int nHeight = rectChannelChange.bottom - rectChannelChange.top;

        int img_width = image.getWidth();
        int img_height = image.getHeight();

        float bScaleFactor = (float) img_height / (float) img_width;
        if (img_width > img_height) {
            int nPadding = (int) ((nHeight - (nWidth * bScaleFactor)) / 2);

            if (nPadding > 0) {
                rectChannelChange.top = rectChannelChange.top + nPadding;
                rectChannelChange.bottom = rectChannelChange.bottom - nPadding;
            }
        } else {
            int nPadding = (int) ((nWidth - (nHeight / bScaleFactor)) / 2);

            if (nPadding > 0) {
                rectChannelChange.left = rectChannelChange.left + nPadding;
                rectChannelChange.right = rectChannelChange.right - nPadding;
            }
        }

        return rectChannelChange;
    }

    /**
     * Draws the live column for the visible rows, clipped below the time bar, then its header cell
     * outside the clip.
     */
    private void drawCurrentLiveListItems(Canvas canvas, Rect drawingRect) {
        mMeasuringRect.left = getScrollX() + mChannelLayoutWidth;
        mMeasuringRect.top = getScrollY();
        mMeasuringRect.right = drawingRect.left + mCurrentLiveItemWidth;
        mMeasuringRect.bottom = mMeasuringRect.top + getHeight();

        mClipRect.left = getScrollX();
        mClipRect.top = getScrollY() + mTimeBarHeight;
        mClipRect.right = mClipRect.left + getWidth();
        mClipRect.bottom = mClipRect.top + getHeight();

        canvas.save();
        canvas.clipRect(mClipRect);

        mPaint.setColor(mChannelLayoutBackground);
        int firstVisibleChannelPosition = getFirstVisibleChannelPosition();
        int lastVisibleChannelPosition = getLastVisibleChannelPosition();
        for (int i = firstVisibleChannelPosition; i <= lastVisibleChannelPosition; i++) {
            drawCurrentLiveItem(canvas, i, drawingRect);
        }

        canvas.restore();

        drawCurrentMark(canvas, drawingRect);
    }

    /**
     * Draws one live-column cell: background, a one-pixel bottom separator, the channel name a
     * quarter row above center and the current program title a quarter row below it. The
     * background is the highlight when the row is selected with grid focus; otherwise it is white,
     * or list_text_color in transparent mode. The selected cell adds that program's time range and
     * description in white.
     */
    private void drawCurrentLiveItem(Canvas canvas, int channelPosition, Rect drawingRect) {
        drawingRect.left = getScrollX() + mChannelLayoutWidth;
        drawingRect.top = getTopFrom(channelPosition);
        drawingRect.right = drawingRect.left + mCurrentLiveItemWidth;
        drawingRect.bottom = drawingRect.top + mChannelLayoutHeight;

        if (channelPosition == m_iSelectedChannel) {
            drawingRect.bottom += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
        } else if (channelPosition > m_iSelectedChannel) {
            drawingRect.top += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
            drawingRect.bottom += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
        }

        if (currentPlayingChannelItem != null && epgData.get(channelPosition).m_sTvNum.equals(currentPlayingChannelItem.m_sTvNum)) {
            if (bIsTrans) {
                mPaint.setColor(mPlayingChannelBackgroundColor);
            } else {
                mPaint.setColor(channelPosition == m_iSelectedChannel ? (currentFocusIn == 0 ? mEventLayoutBackgroundCurrent : getResources().getColor(android.R.color.white)) : getResources().getColor(android.R.color.white));
            }
        } else {
            mPaint.setColor(channelPosition == m_iSelectedChannel ? (currentFocusIn == 0 ? mEventLayoutBackgroundCurrent : bIsTrans ? getResources().getColor(R.color.list_text_color) : getResources().getColor(android.R.color.white)) : (bIsTrans ? getResources().getColor(R.color.list_text_color) : getResources().getColor(android.R.color.white)));
        }
        canvas.drawRect(drawingRect, mPaint);

        mPaint.setColor(bIsTrans ? getResources().getColor(R.color.dark_item_back_2_trans) : getResources().getColor(R.color.dark_item_back_2));
        canvas.drawRect(new Rect(drawingRect.left, drawingRect.bottom - 1, drawingRect.right, drawingRect.bottom), mPaint);

        drawingRect.left = drawingRect.left + mChannelLayoutPadding;
        drawingRect.right = drawingRect.right - mChannelLayoutPadding;
        // Full cell bottom, the limit for description lines.
        int nBottom = drawingRect.bottom;

        if (channelPosition == m_iSelectedChannel) {
            drawingRect.bottom = drawingRect.top + mChannelLayoutHeight;
        }

        mPaint.setColor(getResources().getColor(android.R.color.black));
        mPaint.setTextSize(mEventLayoutTextSize);
        mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        int nTop = drawingRect.top;
        mPaint.getTextBounds(epgData.get(channelPosition).m_sTvName, 0, epgData.get(channelPosition).m_sTvName.length(), mMeasuringRect);
        drawingRect.top += ((drawingRect.bottom - drawingRect.top) / 2) + mMeasuringRect.height() / 2;
        // The name is raised a quarter row above the centered baseline; the program title below is
        // lowered a quarter row less the padding.
        drawingRect.top = drawingRect.top - mChannelLayoutHeight / 4;
        int nLeft = getScrollX() + mChannelLayoutWidth + mChannelLayoutMargin + mChannelLayoutPadding;
        drawingRect.left = Math.max(drawingRect.left, nLeft);
        canvas.drawText(epgData.get(channelPosition).m_sTvName.substring(0, mPaint.breakText(epgData.get(channelPosition).m_sTvName, true, drawingRect.right - drawingRect.left, null)), drawingRect.left, drawingRect.top, mPaint);
        // The typeface is reset here, so the program title is drawn in normal weight at the same
        // size.
        mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

        // Shows the channel's current program from getCurrentTopicIndex, not the selected topic,
        // so that index must be valid for every visible channel.
        ItemTopic tItemTopic = epgData.get(channelPosition).m_arrItemTopic.get(epgData.get(channelPosition).getCurrentTopicIndex());
        mPaint.getTextBounds(tItemTopic.m_sTitle, 0, tItemTopic.m_sTitle.length(), mMeasuringRect);
        drawingRect.top = nTop;
        drawingRect.top += ((drawingRect.bottom - drawingRect.top) / 2) + mMeasuringRect.height() / 2;
        drawingRect.top = drawingRect.top + mChannelLayoutHeight / 4 - mChannelLayoutPadding;
        nLeft = getScrollX() + mChannelLayoutWidth + mChannelLayoutMargin + mChannelLayoutPadding;
        drawingRect.left = Math.max(drawingRect.left, nLeft);
        canvas.drawText(tItemTopic.m_sTitle.substring(0, mPaint.breakText(tItemTopic.m_sTitle, true, drawingRect.right - drawingRect.left, null)), drawingRect.left, drawingRect.top, mPaint);
        mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

        if (channelPosition == m_iSelectedChannel) {
            mPaint.setColor(getResources().getColor(android.R.color.white));
            drawingRect.top = drawingRect.bottom;
            drawingRect.bottom = drawingRect.top + mChannelLayoutHeight / 4;

            String strDesc = "";
            if (tItemTopic.m_dateTopicStart != null && tItemTopic.m_dateTopicEnd != null) {
                strDesc = Utils.getShortTime(getContext(), tItemTopic.m_dateTopicStart.getTime()) + " - " + Utils.getShortTime(getContext(), tItemTopic.m_dateTopicEnd.getTime());
            }
            mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_10sp));
            mPaint.getTextBounds(strDesc, 0, strDesc.length(), mMeasuringRect);
            drawingRect.top += (drawingRect.bottom - drawingRect.top) / 2;
            canvas.drawText(strDesc.substring(0, mPaint.breakText(strDesc, true, drawingRect.right - drawingRect.left, null)), drawingRect.left, drawingRect.top + mMeasuringRect.height() / 2, mPaint);

            strDesc = tItemTopic.m_sDescription;

            mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_12sp));
            // The same line-filling loop as in drawEvent, bounded by this cell's bottom.
            do {
                drawingRect.top = drawingRect.bottom + mChannelLayoutMargin;
                drawingRect.bottom = drawingRect.top + mChannelLayoutHeight / 4;
                mPaint.getTextBounds(strDesc, 0, strDesc.length(), mMeasuringRect);
                drawingRect.top += (drawingRect.bottom - drawingRect.top) / 2;
                String strTemp = strDesc.substring(0, mPaint.breakText(strDesc, true, drawingRect.right - drawingRect.left, null));
                if (strTemp.length() < strDesc.length() && drawingRect.bottom + mChannelLayoutHeight / 4 > nBottom) {
                    if (strTemp.length() > 2) {
                        strTemp = strTemp.substring(0, strTemp.length() - 3) + "...";
                    } else {
                        strTemp = "...";
                    }
                }
                canvas.drawText(strTemp, drawingRect.left, drawingRect.top + mMeasuringRect.height() / 2, mPaint);
                strDesc = strDesc.replace(strTemp, "");
            }
            while (strDesc.length() > 0 && drawingRect.bottom + mChannelLayoutHeight / 4 < nBottom);
        }
    }

    /**
     * Header cell over the live column: the live label and the current clock time, taken from
     * System.currentTimeMillis rather than Utils.CurrentTime.
     */
    private void drawCurrentMark(Canvas canvas, Rect drawingRect) {
        drawingRect.left = getScrollX() + mChannelLayoutWidth;
        drawingRect.top = getScrollY();
        drawingRect.right = drawingRect.left + mCurrentLiveItemWidth;
        drawingRect.bottom = drawingRect.top + mTimeBarHeight;

        mPaint.setColor(mPlayingChannelBackgroundColor);
        canvas.drawRect(drawingRect, mPaint);

        mPaint.setColor(mEventLayoutTextColor);
        mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_20sp));
        mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        canvas.drawText(
                getResources().getString(R.string.live),
                drawingRect.left + mChannelLayoutPadding,
                drawingRect.top + ((drawingRect.bottom - drawingRect.top) / 3) + getResources().getDimensionPixelSize(R.dimen.font_20sp) / 2,
                mPaint
        );

        mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_12sp));
        canvas.drawText(Utils.getShortTime(getContext(), System.currentTimeMillis()), drawingRect.left + mChannelLayoutPadding, drawingRect.top + ((drawingRect.bottom - drawingRect.top) / 2) + getResources().getDimensionPixelSize(R.dimen.font_20sp), mPaint);
    }

    /**
     * Draws the full-height left and right arrow strips, filled with the highlight color when
     * currentFocusIn points at them, each with a one-pixel line on the side facing the program
     * area. The same strips are the touch targets of calculateLeftIndicatorArea and
     * calculateRightIndicatorArea.
     */
    private void drawIndicator(Canvas canvas, Rect drawingRect) {
        drawingRect.left = getScrollX() + mChannelLayoutWidth + mCurrentLiveItemWidth;
        drawingRect.top = getScrollY();
        drawingRect.right = drawingRect.left + mIndicatorSize;
        drawingRect.bottom = drawingRect.top + getHeight();
        mPaint.setColor(currentFocusIn == 1 ? mEventLayoutBackgroundCurrent : (bIsTrans ? getResources().getColor(R.color.dark_item_back_1_trans) : getResources().getColor(R.color.dark_item_back_1)));
        canvas.drawRect(drawingRect, mPaint);
        mPaint.setColor(mMarginColor);

        //Indicator margin is 1 pixel.
        canvas.drawRect(new Rect(drawingRect.right - 1, drawingRect.top, drawingRect.right, drawingRect.bottom), mPaint);

        mPaint.setColor(mEventLayoutTextColor);
        mPaint.setTextSize(mTimeBarTextSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("<", drawingRect.left + ((drawingRect.right - drawingRect.left) / 2), drawingRect.top + ((drawingRect.bottom - drawingRect.top) / 2) + (mTimeBarTextSize / 2), mPaint);

        drawingRect.left = getScrollX() + getWidth() - mIndicatorSize;
        drawingRect.top = getScrollY();
        drawingRect.right = drawingRect.left + mIndicatorSize;
        drawingRect.bottom = drawingRect.top + getHeight();
        mPaint.setColor(currentFocusIn == 2 ? mEventLayoutBackgroundCurrent : (bIsTrans ? getResources().getColor(R.color.dark_item_back_1_trans) : getResources().getColor(R.color.dark_item_back_1)));
        canvas.drawRect(drawingRect, mPaint);
        mPaint.setColor(mMarginColor);

        //Indicator margin is 1 pixel.
        canvas.drawRect(new Rect(drawingRect.left, drawingRect.top, drawingRect.left + 1, drawingRect.bottom), mPaint);

        mPaint.setColor(mEventLayoutTextColor);
        mPaint.setTextSize(mTimeBarTextSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(">", drawingRect.left + ((drawingRect.right - drawingRect.left) / 2), drawingRect.top + ((drawingRect.bottom - drawingRect.top) / 2) + (mTimeBarTextSize / 2), mPaint);
        mPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Half-open test of the current time against the visible window; it gates the periodic redraw.
     */
    private boolean shouldDrawTimeLine(long time) {
        return time >= mTimeLowerBoundary && time < mTimeUpperBoundary;
    }

    /**
     * True when the program overlaps the visible window: its start or end lies inside it
     * (inclusive), or it spans the whole window. Example: window 10:00–12:00 and program
     * 09:00–13:00 pass by the third test.
     */
    private boolean isEventVisible(long startMillis, long endMillis) {
        return (startMillis >= mTimeLowerBoundary && startMillis <= mTimeUpperBoundary)
                || (endMillis >= mTimeLowerBoundary && endMillis <= mTimeUpperBoundary)
                || (startMillis <= mTimeLowerBoundary && endMillis >= mTimeUpperBoundary);
    }

    /**
     * The configured back value is used as-is for mTimeOffset.
     */
    private long calculatedBaseLine() {
        return DAYS_BACK_MILLIS;
    }

    /**
     * The two extra rows of the selected channel push later rows down by two pitches, so rows two
     * earlier than the plain division may still be on screen; subtracting 2 covers that. Example:
     * scrollY 600, time bar 80, row 60 gives 520/60 = 8, then 6.
     */
    private int getFirstVisibleChannelPosition() {
        int firstPosition = (getScrollY() - mChannelLayoutMargin - mTimeBarHeight) / (mChannelLayoutHeight + mChannelLayoutMargin) - 2;
        if (firstPosition < 0) {
            firstPosition = 0;
        }
        return firstPosition;
    }

    /**
     * Plain division of the viewport bottom by the row pitch, capped at the last channel, plus one
     * more row when scrollY + height passes that many row heights. Example: scrollY 0, height 500,
     * time bar 80, row 60 gives 580/60 = 9; 500 is not above 540, so it stays 9.
     */
    private int getLastVisibleChannelPosition() {
        int lastPosition = getScrollY();
        int size = epgData.size();
        lastPosition += (getHeight());
        lastPosition += (mTimeBarHeight);
        lastPosition = (lastPosition - mChannelLayoutMargin) / (mChannelLayoutHeight + mChannelLayoutMargin);

        if (lastPosition > (size - 1)) {
            lastPosition = size - 1;
        }
        if ((getScrollY() + getHeight()) > mChannelLayoutHeight * lastPosition && lastPosition < size - 1) {
            lastPosition += 1;
        }
        return lastPosition;
    }

    /**
     * Scrollable time span minus one viewport, in pixels. Example: a 172,800,000 ms span minus
     * 7,200,000, at 6000 ms per pixel, gives 27,600 px.
     */
    private void calculateMaxHorizontalScroll() {
        mMaxHorizontalScroll = (int) ((DAYS_FORWARD_MILLIS - DAYS_BACK_MILLIS - HOURS_IN_VIEWPORT_MILLIS) / mMillisPerPixel);
    }

    /**
     * Content bottom is the last row's bottom plus the two extra rows of the expanded selection;
     * the limit is that minus the view height, or 0 when everything fits. Example: 20 channels, 60
     * px rows, 80 px time bar give 1400, so a 700 px view can scroll 700.
     */
    private void calculateMaxVerticalScroll() {
        int maxScroll = getTopFrom(epgData.size() - 1);
        maxScroll += (mChannelLayoutHeight + mChannelLayoutMargin);
        maxScroll += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
        mMaxVerticalScroll = maxScroll < getHeight() ? 0 : (maxScroll - getHeight());
    }

    /**
     * Content x of a time: pixels from mTimeOffset plus the fixed columns left of the program
     * area. Example: 30 minutes after mTimeOffset at 6000 ms per pixel lands 300 px right of the
     * program area's start.
     */
    private int getXFrom(long timeMillis) {
        return (int) ((timeMillis - mTimeOffset) / mMillisPerPixel) + mChannelLayoutMargin + mChannelLayoutWidth + mCurrentLiveItemWidth + mIndicatorSize + mChannelLayoutMargin;
    }

    /**
     * Content y of a channel row before the selected-row shift. Example: channel 3 with 60 px rows
     * and an 80 px time bar starts at 260.
     */
    private int getTopFrom(int channelPosition) {
        return mChannelLayoutMargin + (channelPosition) * (mChannelLayoutHeight + mChannelLayoutMargin) + mTimeBarHeight;
    }

    /**
     * Inverse of getXFrom without the column offset, so getTimeFrom(getScrollX()) is the time at
     * the left edge of the program area.
     */
    private long getTimeFrom(int xPosition) {
        return xPosition * mMillisPerPixel + mTimeOffset;
    }

    /**
     * Two hours spread across the program area width, which is the view width minus the channel,
     * live and both arrow columns. Example: 1200 px gives 6000 ms per pixel. The division is
     * integer and needs a view wider than those columns.
     */
    private long calculateMillisPerPixel() {
        return HOURS_IN_VIEWPORT_MILLIS / (getWidth() - mChannelLayoutWidth - mCurrentLiveItemWidth - (mChannelLayoutMargin + mIndicatorSize) * 2);
    }

    /**
     * Scroll x that puts half an hour before now at the program area's left edge; it is 0 when
     * that moment is earlier than mTimeOffset.
     */
    private int getXPositionStart() {
        if (System.currentTimeMillis() - TIME_LABEL_SPACING_MILLIS < mTimeOffset) {
            return 0;
        }
        return (int) ((System.currentTimeMillis() - TIME_LABEL_SPACING_MILLIS - mTimeOffset) / mMillisPerPixel);
    }

    /**
     * mMillisPerPixel must be set before the boundaries, because getTimeFrom uses it.
     */
    private void resetBoundaries() {
        mMillisPerPixel = calculateMillisPerPixel();
        mTimeOffset = calculatedBaseLine();
        mTimeLowerBoundary = getTimeFrom(0);
        mTimeUpperBoundary = getTimeFrom(getWidth());
    }

    /**
     * View coordinates (not scrolled) of the channel and live columns, from the time bar down to
     * the smaller of the content height (rows plus two extra) and the view height.
     */
    private Rect calculateChannelsHitArea() {
        mMeasuringRect.top = mTimeBarHeight;
        int i = epgData.size() * (mChannelLayoutHeight + mChannelLayoutMargin);
        i += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
        mMeasuringRect.bottom = mMeasuringRect.top + i < getHeight() ? mMeasuringRect.top + i : getHeight();
        mMeasuringRect.left = 0;
        mMeasuringRect.right = mChannelLayoutWidth + mCurrentLiveItemWidth;

        return mMeasuringRect;
    }

    /**
     * View coordinates of the left arrow strip below the time bar.
     */
    private Rect calculateLeftIndicatorArea() {
        mMeasuringRect.top = mTimeBarHeight;
        mMeasuringRect.bottom = getHeight();
        mMeasuringRect.left = mChannelLayoutWidth + mCurrentLiveItemWidth;
        mMeasuringRect.right = mMeasuringRect.left + mIndicatorSize;

        return mMeasuringRect;
    }

    private Rect calculateRightIndicatorArea() {
        mMeasuringRect.top = mTimeBarHeight;
        mMeasuringRect.bottom = getHeight();
        mMeasuringRect.left = getWidth() - mIndicatorSize;
        mMeasuringRect.right = mMeasuringRect.left + mIndicatorSize;

        return mMeasuringRect;
    }

    /**
     * View-coordinate rectangle of the program area between the arrow strips. Its bottom is the
     * plain row total capped at the view height.
     */
    private Rect calculateProgramsHitArea() {
        mMeasuringRect.top = mTimeBarHeight;
        int i = epgData.size() * (mChannelLayoutHeight + mChannelLayoutMargin);

        mMeasuringRect.bottom = i >= getHeight() ? getHeight() : i;
        mMeasuringRect.left = mChannelLayoutWidth + mCurrentLiveItemWidth + mIndicatorSize;
        mMeasuringRect.right = getWidth() - mIndicatorSize;

        return mMeasuringRect;
    }

    /**
     * Content coordinates of a square inset from the visible bottom-right corner; onSingleTapUp
     * tests it first with the scrolled tap position.
     */
    private Rect calculateResetButtonHitArea() {
        mMeasuringRect.left = getScrollX() + getWidth() - mResetButtonSize - mResetButtonMargin;
        mMeasuringRect.top = getScrollY() + getHeight() - mResetButtonSize - mResetButtonMargin;
        mMeasuringRect.right = mMeasuringRect.left + mResetButtonSize;
        mMeasuringRect.bottom = mMeasuringRect.top + mResetButtonSize;

        return mMeasuringRect;
    }

    /**
     * View coordinates of a row's favorite icon for taps, mirroring the three row layouts: rows
     * above the selection, the selected row (icon in its second band, centered in the channel
     * column), and rows below it, pushed down two pitches. Returns a new Rect, so the result
     * survives calls to the helpers that share mMeasuringRect.
     */
    private Rect calculateFavoriteHitArea(int position) {
        Rect rect = new Rect();
        if (position < m_iSelectedChannel) {
            rect.left = 0;
            rect.top = getTopFrom(position) - getScrollY();
            rect.bottom = rect.top + mChannelLayoutHeight - getResources().getDimensionPixelOffset(R.dimen.margin_5dp);
            rect.top += getResources().getDimensionPixelOffset(R.dimen.margin_5dp);
            rect.right = rect.left + mChannelNumberWidth;
        } else if (position == m_iSelectedChannel) {
            rect.left = 0;

            rect.top = getTopFrom(position) - getScrollY() + (mChannelLayoutHeight + mChannelLayoutMargin);
            rect.bottom = rect.top + mChannelLayoutHeight - getResources().getDimensionPixelOffset(R.dimen.margin_5dp);
            rect.top += getResources().getDimensionPixelOffset(R.dimen.margin_5dp);
            rect.left = (mChannelLayoutWidth - mChannelNumberWidth) / 2;
            rect.right = rect.left + mChannelNumberWidth;
        } else {
            rect.left = 0;
            rect.top = getTopFrom(position) - getScrollY() + (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
            rect.bottom = rect.top + mChannelLayoutHeight - getResources().getDimensionPixelOffset(R.dimen.margin_5dp);
            rect.top += getResources().getDimensionPixelOffset(R.dimen.margin_5dp);
            rect.right = rect.left + mChannelNumberWidth;
        }

        return rect;
    }

    /**
     * Maps a content y to a channel index, undoing the selected row's expansion. Example with
     * selected channel 2, 60 px rows and zero margin: y 250 after the time bar falls in 120–300
     * and gives 2; y 330 gives 5 − 2 = 3; y 90 gives 1. Returns -1 when there are no channels.
     */
    private int getChannelPosition(int y) {
        y -= mTimeBarHeight;
        int nPos = (y + mChannelLayoutMargin) / (mChannelLayoutHeight + mChannelLayoutMargin);
        int nTopOfSelectedRow = mChannelLayoutMargin + m_iSelectedChannel * (mChannelLayoutHeight + mChannelLayoutMargin);
        if (y < nTopOfSelectedRow) {
            ;
        } else if (y >= (nTopOfSelectedRow + (mChannelLayoutHeight + mChannelLayoutMargin) * 3)) {
            nPos -= 2;
        } else {
            // inside the expanded selected row
            nPos = m_iSelectedChannel;
        }

        if (epgData.size() == 0) {
            nPos = -1;
        }

        return nPos;
    }

    /**
     * Index of the first topic whose start..end range contains timeMillis, with both ends
     * inclusive; -1 when none matches. Reaching an undated topic before any match returns 0.
     */
    private int getProgramPosition(int channelPosition, long timeMillis) {
        int programPosition = -1;
        ArrayItemTopic topics = epgData.get(channelPosition).m_arrItemTopic;
        if (topics != null) {
            for (int i = 0; i < topics.size(); i++) {
                ItemTopic program = topics.get(i);
                if (program.m_dateTopicStart == null || program.m_dateTopicEnd == null) {
                    return 0;
                }
                if (program.m_dateTopicStart.getTime() <= timeMillis && program.m_dateTopicEnd.getTime() >= timeMillis) {
                    programPosition = i;
                    break;
                }
            }
        }

        return programPosition;
    }

    public void setEPGClickListener(EPGClickListener listener) {
        mClickListener = listener;
    }

    /**
     * Nothing is recomputed here; the first layout or a later recalculateAndRedraw builds the time
     * scale and the selection.
     */
    public void setEPGData(ArrayChannelItem data) {
        epgData = data;
    }

    /**
     * Rebuilds the time scale and scroll limits and clamps the selection, using channel 0 when it
     * is unset or out of range. It then reselects the selected channel's current program through
     * selectTopicByTime, which scrolls and fires onEventClicked. With bIsReCheckIndex it also
     * jumps to half an hour before now. Empty data clears the selection; null data does nothing.
     */
    public void recalculateAndRedraw(boolean bIsReCheckIndex) {
        if (epgData != null) {
            resetBoundaries();
            calculateMaxVerticalScroll();
            calculateMaxHorizontalScroll();

            if (epgData.size() > 0) {
                if (m_iSelectedChannel == -1 || m_iSelectedChannel > epgData.size() - 1) {
                    m_iSelectedChannel = 0;
                }
                // Clamped here, but selectTopicByTime overwrites it right after when the channel
                // has a current topic.
                if (m_iSelectedTopic == -1 || m_iSelectedTopic > epgData.get(m_iSelectedChannel).m_arrItemTopic.size() - 1) {
                    m_iSelectedTopic = 0;
                }


                if (m_iSelectedChannel > -1 && epgData.get(m_iSelectedChannel).getCurrentTopicIndex() > -1) {
                    selectTopicByTime(
                            epgData.get(m_iSelectedChannel).m_arrItemTopic.get(
                                    epgData.get(m_iSelectedChannel).getCurrentTopicIndex()
                            ).m_dateTopicStart
                    );

                    if (bIsReCheckIndex) {
                        // Applied after selectTopicByTime, so this horizontal jump replaces that
                        // method's horizontal scroll.
                        scrollTo(getXPositionStart(), getScrollY());
                    }
                }
            } else {
                m_iSelectedChannel = -1;
                m_iSelectedTopic = -1;
            }

            redraw();
        }
    }

    /**
     * invalidate repaints, and requestLayout also schedules a layout pass, in which onLayout
     * places nothing.
     */
    public void redraw() {
        invalidate();
        requestLayout();
    }

    /**
     * Unmarks the selected topic when the indexes are valid and drops the selection; the next
     * recalculateAndRedraw selects channel 0 again.
     */
    public void clearSelection() {
        if (m_iSelectedChannel > -1) {
            if (m_iSelectedChannel < epgData.size()) {
                if (m_iSelectedTopic > -1 && m_iSelectedTopic < epgData.get(m_iSelectedChannel).m_arrItemTopic.size()) {
                    epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_bIsSelected = false;
                }
            }
        }
        m_iSelectedChannel = -1;
        m_iSelectedTopic = -1;
    }

    /**
     * Callbacks to the host. onEventClicked fires on every selection change, programmatic ones
     * included; onChannelClicked and onFavoriteClicked come from keys and taps, and onLostFocus
     * from BACK and MENU.
     */
    public interface EPGClickListener {
        void onChannelClicked(int position, ChannelItem channelItem);

        void onFavoriteClicked(int position, ChannelItem channelItem);

        void onEventClicked(int position, int nTopicIndex, ItemTopic programItem);

        void onLongClicked(int size, ItemTopic selectedTopic);

        void onResetButtonClicked();

        void onSelectedChannelByNumber(int keyCode);

        void onLostFocus();
    }

    /**
     * Handles vertical drags and flings, and taps on the columns and arrow strips. Horizontal
     * movement comes only from the arrow strips, keys and selection scrolling.
     */
    private class OnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops any running fling at its current position.
            if (!mScroller.isFinished()) {
                mScroller.forceFinished(true);
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Raw x/y are view coordinates, used for the fixed columns; the absolute values add
            // the scroll and are used for the row lookup and the reset area.
            int x = (int) e.getX();
            int y = (int) e.getY();

            int absoluteX = getScrollX() + x;
            int absoluteY = getScrollY() + y;

            int position = getChannelPosition(absoluteY);
            if (position != -1) {
                if (mClickListener != null) {
                    // Any tap that resolves to a row returns focus to the grid before the hit
                    // tests run.
                    currentFocusIn = 0;
                    if (calculateResetButtonHitArea().contains(absoluteX, absoluteY)) {
                        mClickListener.onResetButtonClicked();
                    } else if (calculateChannelsHitArea().contains(x, y)) {
                        // A tap on the favorite icon reports it, and the branch after it still
                        // runs, so the tapped row is also selected (or reselected) through
                        // setCurrentChannel.
                        if (calculateFavoriteHitArea(position).contains(x, y)) {
                            mClickListener.onFavoriteClicked(position, epgData.get(position));
                        }
                        // Tapping the already selected row outside its icon activates the channel;
                        // tapping another row selects it.
                        if (position == m_iSelectedChannel && !calculateFavoriteHitArea(position).contains(x, y)) {
                            mClickListener.onChannelClicked(m_iSelectedChannel, epgData.get(m_iSelectedChannel));
                        } else {
                            setCurrentChannel(position);
                        }
                    } else if (calculateLeftIndicatorArea().contains(x, y)) {
                        // The same paging as the CENTER key with focus on the left strip.
                        currentFocusIn = 1;
                        int curScrollX = getScrollX();
                        int scrollX = getWidth() - mChannelLayoutWidth - mCurrentLiveItemWidth - (mIndicatorSize + mChannelLayoutMargin) * 2;
                        if (curScrollX - scrollX < 0) {
                            scrollX = curScrollX < 0 ? 0 : curScrollX;
                        }
                        scrollBy(-scrollX, 0);
                    } else if (calculateRightIndicatorArea().contains(x, y)) {
                        // The same paging as the CENTER key with focus on the right strip.
                        currentFocusIn = 2;
                        int curScrollX = getScrollX();
                        int scrollX = getWidth() - mChannelLayoutWidth - mCurrentLiveItemWidth - (mIndicatorSize + mChannelLayoutMargin) * 2;
                        if (curScrollX + scrollX > mMaxHorizontalScroll) {
                            scrollX = mMaxHorizontalScroll - curScrollX;
                        }
                        scrollBy(scrollX, 0);
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Clamped to 0..max on each axis; only the vertical delta is applied.
            int scrollX = (int) distanceX;
            int scrollY = (int) distanceY;

            int leftBoundary = getScrollX();
            int topBoundary = getScrollY();
            if (leftBoundary + scrollX < 0) {
                scrollX = 0 - leftBoundary;
            }
            if (topBoundary + scrollY < 0) {
                scrollY = 0 - topBoundary;
            }
            if (leftBoundary + scrollX > mMaxHorizontalScroll) {
                scrollX = 0;
            }
            if (topBoundary + scrollY > mMaxVerticalScroll) {
                scrollY = mMaxVerticalScroll - topBoundary;
            }

            scrollBy(0, scrollY);

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            int scrollX = getScrollX();
            int scrollY = getScrollY();

            // Horizontal velocity is passed as zero, so flings move only vertically within
            // 0..mMaxVerticalScroll. redraw starts the frames in which onDraw steps the Scroller.
            mScroller.fling(
                    scrollX,
                    scrollY,
                    0,
                    -(int) velocityY,
                    0,
                    mMaxHorizontalScroll,
                    0,
                    mMaxVerticalScroll
            );

            redraw();
            return true;
        }
    }

    /**
     * Bound to the looper of the thread that constructs the view, and initialized before any
     * constructor body runs.
     */
    private Handler timeLineHandler = new Handler();
    private Runnable runnableTimeLineUpdate = new Runnable() {
        @Override
        public void run() {
            // Redraws only while data and a selection exist and the current time lies in the
            // visible window. The task reposts itself every 5 seconds either way until its
            // callbacks are removed.
            if (epgData != null && m_iSelectedChannel > -1 && shouldDrawTimeLine(Utils.CurrentTime().getTime())) {
                redraw();
            }
            timeLineHandler.postDelayed(this, 5000);
        }
    };
}
