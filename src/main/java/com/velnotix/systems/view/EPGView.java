/*
 * Draws a scrollable TV programme guide by hand on one canvas, with no child views: a channel
 * column pinned to the left, a time bar pinned to the top, programme blocks placed by start and
 * end time, a current-time line and a jump-to-now button. Time maps to x through mTimeOffset and
 * mMillisPerPixel, which resetBoundaries derives so that the area right of the channel column
 * spans two hours, and a channel index maps to y through getTopFrom. Selection lives in
 * m_iSelectedChannel, m_iSelectedTopic and each topic's m_bIsSelected flag; key presses
 * (processKeyEvent) and touch gestures change it, scroll to it and report through
 * EPGClickListener. Hosts call setEPGData and then recalculateAndRedraw, and a one-shot layout
 * listener repeats that once the view has a height.
 */
package com.velnotix.systems.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Scroller;

import com.velnotix.systems.R;
import com.velnotix.systems.main.LiveActivity;
import com.velnotix.systems.main.LiveRetroActivity;
import com.velnotix.systems.main.LiveSimpleActivity;
import com.velnotix.systems.model.ArrayChannelItem;
import com.velnotix.systems.model.ArrayItemTopic;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Date;
import java.util.Iterator;

public class EPGView extends ViewGroup {
    /**
     * Becomes mTimeOffset through calculatedBaseLine, so it is the absolute epoch time that sits
     * at content x 0, and it is also the lower term of the horizontal scroll range;
     * setBackForwardMills replaces it and the change shows after the next recalculateAndRedraw.
     */
    private long DAYS_BACK_MILLIS = DateUtils.DAY_IN_MILLIS * 3;
    /**
     * Read only by calculateMaxHorizontalScroll; with DAYS_BACK_MILLIS as the start time it marks
     * the end of the scrollable time range.
     */
    private long DAYS_FORWARD_MILLIS = DateUtils.DAY_IN_MILLIS * 3;
    /**
     * Half an hour: drawTimeBar rounds its first label to a multiple of it, and getXPositionStart
     * leaves this much time before now at the left edge.
     */
    public static final int TIME_LABEL_SPACING_MILLIS = 1000 * 60 * 30;
    /**
     * Two hours (7,200,000 ms) that calculateMillisPerPixel spreads over the programme area's
     * width.
     */
    public static final int HOURS_IN_VIEWPORT_MILLIS = 1000 * 60 * 60 * 2;
    private View.OnKeyListener m_keyListener;
    /**
     * Bound to the thread that builds the view, so the runnable below runs on that thread.
     */
    private Handler timeLineHandler = new Handler();
    private Runnable runnableTimeLineUpdate = new Runnable() {
        @Override
        public void run() {
            // Repaints only while the current time is inside the visible window, so the time line
            // moves across the screen; when now is scrolled out of view nothing is redrawn.
            if (epgData != null && m_iSelectedChannel > -1) {
                if (shouldDrawTimeLine(Utils.CurrentTime().getTime())) {
                    redraw();
                }
            }
            // Reposts itself whatever the outcome, so once started it keeps running every 5
            // seconds while the view is attached.
            timeLineHandler.postDelayed(runnableTimeLineUpdate, 5000);
        }
    };
    /**
     * Null until setEPGData; onDraw and recalculateAndRedraw return early on null, but
     * processKeyEvent, setCurrentChannel and the hit tests dereference it directly.
     */
    private ArrayChannelItem epgData = null;
    /**
     * Scratch rectangle that each draw step overwrites in turn during one onDraw pass.
     */
    private final Rect mDrawingRect;
    /**
     * Scratch clip rectangle; each draw method sets it before canvas.clipRect, and drawEvents
     * reuses it for every row after the outer clip is applied.
     */
    private final Rect mClipRect;
    /**
     * Shared by text measurement and the hit-area helpers: calculateChannelsHitArea,
     * calculateProgramsHitArea and calculateResetButtonHitArea all return this same instance, so
     * each result holds only until the next of those calls.
     */
    private final Rect mMeasuringRect;
    /**
     * One paint for all drawing; methods change its colour, text size, alignment, typeface and
     * style, and drawTimeLine leaves it at FILL_AND_STROKE for the next pass.
     */
    private final Paint mPaint;
    // maximum horizontal scrolling offset
    private int mMaxHorizontalScroll;
    // maximum vertical scrolling offset
    private int mMaxVerticalScroll;
    // time from which timeline extends offscreen to the left, expressed in millis
    private long mTimeOffset;
    // used to scale time to layout width
    private long mMillisPerPixel;
    // time of the leftmost boundary of the screen
    private long mTimeLowerBoundary;
    // time of the rightmost boundary of the screen
    private long mTimeUpperBoundary;
    /**
     * Compared by m_sTvNum, not by reference, to give the playing channel's cell and programmes
     * the accent colour.
     */
    private ChannelItem currentPlayingChannelItem;
    private EPGClickListener mClickListener;
    private final GestureDetector mGestureDetector;
    /**
     * Started by onFling; onDraw advances it one step per frame, and scrollTo invalidates the view
     * when the position changes, which brings the next frame.
     */
    private final Scroller mScroller;
    // the margin that separates EPG rows from one another
    private final int mChannelLayoutMargin;
    // text padding for the channel titles in element
    private final int mChannelLayoutPadding;
    // various dimensions and colors
    private final int mChannelNumberWidth;
    /**
     * Height of one row; the pitch between rows is this plus mChannelLayoutMargin.
     */
    private final int mChannelLayoutHeight;
    /**
     * Width of the pinned channel column: a 90dp logo area plus the number or favourite slice of
     * mChannelNumberWidth.
     */
    private final int mChannelLayoutWidth;
    private final int mChannelLayoutBackground;
    private final int mPlayingChannelBackgroundColor;
    private final int mEventLayoutBackground;
    private final int mEventLayoutBackgroundCurrent;
    private final int mEventLayoutTextColor;
    private final int mEventLayoutTextSize;
    private final int mTimeBarHeight;
    private final int mTimeBarIndicatorWidth;
    private final int mTimeBarTextSize;
    private final int mTimeBarLineWidth;
    private final int mTimeBarLineColor;
    private final int mMarginColor;
    private final int mReminderColor;
    private final int mResetButtonSize;
    private final int mResetButtonMargin;
    private final Bitmap mResetButtonIcon;
    /**
     * Index into epgData, -1 when nothing is selected.
     */
    private int m_iSelectedChannel;
    /**
     * Index into the selected channel's m_arrItemTopic, -1 when nothing is selected.
     */
    private int m_iSelectedTopic;
    /**
     * True only while up or down navigation runs selectTopicByTime; it keeps the horizontal scroll
     * unless the newly chosen programme is out of view.
     */
    private boolean m_bIsScrollLocked;
    /**
     * When true the selected row is three row pitches tall and every row below it is drawn and
     * hit-tested two pitches lower.
     */
    private boolean m_bIsEnlarge;
    /**
     * Set once a long press of back or centre/enter has been handled, so the key-up that follows
     * it is consumed instead of acting as a short press.
     */
    private boolean bIsLongClickChecked;

    /**
     * Chains through the two-argument constructor into the three-argument one, and each level
     * calls registerTreeObserver, so this path adds three one-shot layout listeners and the
     * two-argument path adds two.
     */
    public EPGView(Context context) {
        this(context, null);
        registerTreeObserver();
    }

    public EPGView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        registerTreeObserver();
    }

    public EPGView(Context context, AttributeSet attrs,
                   int defStyle) {
        super(context, attrs, defStyle);
        // ViewGroup skips onDraw by default; without this call nothing would be painted.
        setWillNotDraw(false);
        mDrawingRect = new Rect();
        mClipRect = new Rect();
        mMeasuringRect = new Rect();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGestureDetector = new GestureDetector(context, new OnGestureListener());
        mScroller = new Scroller(context);
        // Sets how fast flings slow down; a larger friction value ends them sooner.
        mScroller.setFriction(0.2f);
        // Skin index 3 is read from preferences with a default of "5"; a stored value that is not
        // an integer makes parseInt throw here. That skin uses a 5dp gap between rows instead of
        // 2dp.
        if (Integer.parseInt(Utils.getSharePreferenceValue(getContext(), "current_skin_index", "5")) == 3) {
            mChannelLayoutMargin = getResources().getDimensionPixelOffset(R.dimen.pad_5dp);
        } else {
            mChannelLayoutMargin = getResources().getDimensionPixelOffset(R.dimen.pad_2dp);
        }
        mChannelLayoutPadding = getResources().getDimensionPixelSize(R.dimen.pad_5dp);
        mChannelNumberWidth = getResources().getDimensionPixelOffset(R.dimen.img_size_45dp);
        mChannelLayoutHeight = getResources().getDimensionPixelSize(R.dimen.img_size_70dp);
        // Example: at a density where 90dp is 135 px and 45dp is 68 px, the channel column is 203
        // px wide.
        mChannelLayoutWidth = getResources().getDimensionPixelSize(R.dimen.img_size_90dp) + mChannelNumberWidth;
        mChannelLayoutBackground = getResources().getColor(R.color.item_back_color);
        mPlayingChannelBackgroundColor = getResources().getColor(R.color.colorAccent);
        if (Integer.parseInt(Utils.getSharePreferenceValue(getContext(), "current_skin_index", "5")) == 3) {
            mEventLayoutBackground = getResources().getColor(R.color.event_simple_color);
        } else {
            mEventLayoutBackground = getResources().getColor(R.color.item_back_color);
        }
        mEventLayoutBackgroundCurrent = getResources().getColor(R.color.item_back_selected_color);
        mEventLayoutTextColor = Color.WHITE;
        mEventLayoutTextSize = getResources().getDimensionPixelSize(R.dimen.font_15sp);
        mTimeBarHeight = getResources().getDimensionPixelSize(R.dimen.time_bar_height);
        mTimeBarIndicatorWidth = getResources().getDimensionPixelOffset(R.dimen.margin_7dp);
        mTimeBarTextSize = getResources().getDimensionPixelSize(R.dimen.font_15sp);
        mTimeBarLineWidth = getResources().getDimensionPixelSize(R.dimen.pad_2dp);
        mTimeBarLineColor = getResources().getColor(R.color.timeline_stick);
        if (Integer.parseInt(Utils.getSharePreferenceValue(getContext(), "current_skin_index", "5")) == 3) {
            mMarginColor = getResources().getColor(android.R.color.transparent);
        } else {
            mMarginColor = getResources().getColor(R.color.margin_color);
        }
        mReminderColor = getResources().getColor(R.color.color_orange);
        mResetButtonSize = getResources().getDimensionPixelSize(R.dimen.img_size_30dp);
        mResetButtonMargin = getResources().getDimensionPixelSize(R.dimen.margin_15dp);
        // The bitmap is later drawn scaled into the reset button's rectangle, so its decoded size
        // does not fix its size on screen.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = mResetButtonSize;
        options.outHeight = mResetButtonSize;
        mResetButtonIcon = BitmapFactory.decodeResource(getResources(), R.drawable.reset, options);
        m_iSelectedChannel = -1;
        m_iSelectedTopic = -1;
        m_bIsScrollLocked = false;
        // The enlarged layout follows the "skin_epg" preference, defaulting to on, and skin index
        // 2 always turns it off.
        m_bIsEnlarge = Boolean.parseBoolean(Utils.getSharePreferenceValue(getContext(), "skin_epg", String.valueOf(true)));
        if (Integer.parseInt(Utils.getSharePreferenceValue(getContext(), "current_skin_index", "5")) == 2) {
            m_bIsEnlarge = false;
        }
        setKeyListener();
        // Starts the five-second time line polling; onAttachedToWindow removes and re-posts it, so
        // only one copy stays queued.
        timeLineHandler.postDelayed(runnableTimeLineUpdate, 5000);
        bIsLongClickChecked = false;
        registerTreeObserver();
    }

    /**
     * Waits for the first global layout in which the view has a non-zero height, then recalculates
     * with forced focus so the guide jumps to now, and unregisters itself. Until then getHeight()
     * is 0, and selectTopicByTime returns early.
     */
    void registerTreeObserver() {
        this.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        int currentHeight = getHeight();

                        if (currentHeight > 0) {
                            recalculateAndRedraw(true);

                            getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        }
                    }
                });
    }

    /**
     * Boundaries are refreshed from the current scroll first because every draw step tests
     * visibility against them. Channels, programmes, the time bar, the time line and the reset
     * button follow in that order, each painted over the one before.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (epgData == null || epgData.size() <= 0) {
            return;
        }
        // This window spans the whole view width, the part under the channel column included, so
        // the lower bound is the time at the view's left edge, not at the programme area's edge.
        mTimeLowerBoundary = getTimeFrom(getScrollX());
        mTimeUpperBoundary = getTimeFrom(getScrollX() + getWidth());
        mDrawingRect.left = getScrollX();
        mDrawingRect.top = getScrollY();
        mDrawingRect.right = mDrawingRect.left + getWidth();
        mDrawingRect.bottom = mDrawingRect.top + getHeight();
        drawChannelListItems(canvas, mDrawingRect);
        drawEvents(canvas, mDrawingRect);
        drawTimeBar(canvas, mDrawingRect);
        drawTimeLine(canvas, mDrawingRect);
        drawResetButton(canvas);
        // Advances a running fling by one step; the scrollTo repaint makes onDraw come back for
        // the next step until the scroller finishes.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
        }
    }

    /**
     * No child views exist, so there is nothing to lay out; everything is painted in onDraw.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new width changes mMillisPerPixel, so the time mapping, the scroll limits and the
        // selection are rebuilt, without jumping to now.
        recalculateAndRedraw(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before posting keeps repeated attach and detach cycles from queueing several
        // copies of the runnable.
        timeLineHandler.removeCallbacks(runnableTimeLineUpdate);
        timeLineHandler.postDelayed(runnableTimeLineUpdate, 5000);
    }

    @Override
    protected void onDetachedFromWindow() {
        timeLineHandler.removeCallbacks(runnableTimeLineUpdate);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes through the gesture detector; the inner OnGestureListener handles taps,
        // long presses, drags and flings.
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * The button only appears when the current time is outside the visible window. It is a filled
     * circle in the time line colour inside a square in the bottom-right corner, with the icon
     * inset by mChannelLayoutPadding on each side.
     */
    private void drawResetButton(Canvas canvas) {
        if (!shouldDrawTimeLine(System.currentTimeMillis())) {
            Rect area = calculateResetButtonHitArea();
            mPaint.setColor(mTimeBarLineColor);
            // The square is mResetButtonSize wide, so right minus half the size is its horizontal
            // centre and bottom minus half the size its vertical centre.
            canvas.drawCircle(area.right - mResetButtonSize / 2, area.bottom - mResetButtonSize / 2, Math.min(area.width(), area.height()) / 2, mPaint);
            area.left += mChannelLayoutPadding;
            area.right -= mChannelLayoutPadding;
            area.top += mChannelLayoutPadding;
            area.bottom -= mChannelLayoutPadding;
            canvas.drawBitmap(mResetButtonIcon, null, area, mPaint);
        }
    }

    /**
     * Both values are absolute times in epoch milliseconds, not day counts; they take effect at
     * the next recalculateAndRedraw.
     */
    public void setBackForwardMills(long backMills, long forwardMills) {
        this.DAYS_BACK_MILLIS = backMills;
        this.DAYS_FORWARD_MILLIS = forwardMills;
    }

    public void setPlayingChannelItem(ChannelItem item) {
        this.currentPlayingChannelItem = item;
    }

    public ChannelItem getPlayingChannelItem() {
        return this.currentPlayingChannelItem;
    }

    public int getSelectedChannelIndex() {
        return m_iSelectedChannel;
    }

    public int getSelectedTopicIndex() {
        return m_iSelectedTopic;
    }

    /**
     * Handles D-pad, media, menu, back and digit keys, returning true when a key is consumed. Up
     * and down move to the previous or next channel, wrapping at both ends, and keep roughly the
     * same time; left and right step between programmes in the channel; centre or enter opens the
     * selected channel; menu and back hand focus to the hosting live screen. epgData must be set,
     * and the up, down and left branches also need a valid m_iSelectedTopic.
     */
    public boolean processKeyEvent(int keyCode, KeyEvent event) {

        // The previous-track media key moves up like D-pad up.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (epgData.size() > 0) {

                if (m_iSelectedChannel > -1) {
                    // Cancel selection of current channel
                    ItemTopic itemTopic = epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic);
                    // The current programme's start time is kept so that the new channel gets the
                    // programme playing at that same moment.
                    Date date = null;
                    if (itemTopic.m_dateTopicStart != null)
                        date = new Date(epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart.getTime());
                    epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_bIsSelected = false;
                    // Find previous channel
                    m_iSelectedChannel--;
                    if (m_iSelectedChannel < 0) {
                        // Wraps from the first channel to the last.
                        m_iSelectedChannel = epgData.size() - 1;
                    }
                    // If the old programme has no start time, or its start lies left of the
                    // programme area's edge, the time at the view's left edge is used instead.
                    // Example: a programme started at 09:00 while the view's left edge shows
                    // 10:00, so 10:00 is looked up in the new channel.
                    if (date == null || getXFrom(date.getTime()) < getScrollX() + mChannelLayoutWidth) {
                        if (date == null) {
                            date = new Date();
                        }
                        date.setTime(getTimeFrom(getScrollX()));
                    }
                    // Select new channel
                    m_bIsScrollLocked = true;
                    selectTopicByTime(date);
                    m_bIsScrollLocked = false;
                }
            }
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (epgData.size() > 0) {
                if (m_iSelectedChannel > -1) {
                    // Cancel selection of current channel
                    ItemTopic itemTopic = epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic);
                    Date date = null;
                    if (itemTopic.m_dateTopicStart != null)
                        date = new Date(epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart.getTime());
                    epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_bIsSelected = false;
                    // Find next channel
                    m_iSelectedChannel++;
                    if (m_iSelectedChannel > epgData.size() - 1) {
                        // Wraps from the last channel back to the first.
                        m_iSelectedChannel = 0;
                    }
                    if (date == null || getXFrom(date.getTime()) < getScrollX() + mChannelLayoutWidth) {
                        if (date == null) {
                            date = new Date();
                        }
                        date.setTime(getTimeFrom(getScrollX()));
                    }
                    // Select new channel
                    m_bIsScrollLocked = true;
                    selectTopicByTime(date);
                    m_bIsScrollLocked = false;
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Decrements first and tests afterwards; with one programme, or already at index 0,
            // control falls to the else branch.
            if (--m_iSelectedTopic > -1 && epgData.get(m_iSelectedChannel).m_arrItemTopic.size() > 1) {
                // A programme that already ended is not entered: the index is restored and the key
                // is consumed, so left navigation stops at the earliest programme that is still
                // running.
                if (epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicEnd.before(Utils.CurrentTime())) {
                    m_iSelectedTopic++;
                    return true;
                }
                // The programme to the right of the new index is the one being left, so its flag
                // is cleared.
                epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic + 1).m_bIsSelected = false;
                Date date = null;
                if (epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart != null) {
                    date = new Date(epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart.getTime());
                }
                selectTopicByTime(date);
            } else {
                // Leaving the guide to the left resets the index to 0 and moves focus to the menu
                // or category list of whichever of the three live screens hosts the view.
                m_iSelectedTopic = 0;
                // getContext() is cast to Activity, so the view needs an Activity context; any
                // other host screen gets no focus change.
                Activity activity = (Activity) getContext();
                if (activity instanceof LiveActivity) {
                    ((LiveActivity) activity).setFocusOnMenu();
                } else if (activity instanceof LiveRetroActivity) {
                    ((LiveRetroActivity) activity).setFocusOnCategory();
                } else if (activity instanceof LiveSimpleActivity) {
                    ((LiveSimpleActivity) activity).setFocusOnCategory();
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (epgData.size() > 0 && m_iSelectedChannel > -1) {
                // Increments first; past the last programme, or with a single programme, the else
                // branch undoes the increment.
                if (++m_iSelectedTopic < epgData.get(m_iSelectedChannel).m_arrItemTopic.size() && epgData.get(m_iSelectedChannel).m_arrItemTopic.size() > 1) {
                    // Cancel selection of current topic item
                    epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic - 1).m_bIsSelected = false;
                    // select topic item by its start time
                    Date date = null;
                    if (epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart != null) {
                        date = new Date(epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart.getTime());
                    }
                    selectTopicByTime(date);
                } else {
                    m_iSelectedTopic--;
                }
            }
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_UP) {
            if (bIsLongClickChecked) {
                bIsLongClickChecked = false;
                return true;
            }
            // A visible guide reports a channel click for the selected row; a hidden one is shown
            // instead.
            if (getVisibility() == View.VISIBLE) {
                if (epgData.size() > 0 && m_iSelectedChannel > -1) {
                    redraw();
                    mClickListener.onChannelClicked(m_iSelectedChannel, epgData.get(m_iSelectedChannel));
                }
            } else {
                // When the guide is hidden, the hosting live screen is asked to show it.
                Activity activity = (Activity) getContext();
                if (activity instanceof LiveActivity) {
                    ((LiveActivity) activity).showGuide();
                } else if (activity instanceof LiveRetroActivity) {
                    ((LiveRetroActivity) activity).showGuide();
                } else if (activity instanceof LiveSimpleActivity) {
                    ((LiveSimpleActivity) activity).showGuide();
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
            Activity activity = (Activity) getContext();
            if (activity instanceof LiveActivity) {
                if (getVisibility() != View.VISIBLE) {
                    ((LiveActivity) activity).showGuide();
                }
                ((LiveActivity) activity).setFocusOnMenu();
            } else if (activity instanceof LiveRetroActivity) {
                if (getVisibility() != View.VISIBLE) {
                    ((LiveRetroActivity) activity).showGuide();
                }
                ((LiveRetroActivity) activity).setFocusOnCategory();
            } else if (activity instanceof LiveSimpleActivity) {
                if (getVisibility() != View.VISIBLE) {
                    ((LiveSimpleActivity) activity).showGuide();
                }
                ((LiveSimpleActivity) activity).setFocusOnCategory();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // bIsLongClickChecked stops repeated long-press key-downs from re-centring the guide
            // again and again.
            if (event.isLongPress() && !bIsLongClickChecked && event.getAction() == KeyEvent.ACTION_DOWN) {
                bIsLongClickChecked = true;
                recalculateAndRedraw(true);
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                if (!bIsLongClickChecked) {
                    Activity activity = (Activity) getContext();
                    if (activity instanceof LiveActivity) {
                        if (getVisibility() != View.VISIBLE) {
                            ((LiveActivity) activity).showGuide();
                        }
                        ((LiveActivity) activity).setFocusOnMenu();
                    } else if (activity instanceof LiveRetroActivity) {
                        if (getVisibility() != View.VISIBLE) {
                            ((LiveRetroActivity) activity).showGuide();
                        }
                        ((LiveRetroActivity) activity).setFocusOnCategory();
                    } else if (activity instanceof LiveSimpleActivity) {
                        if (getVisibility() != View.VISIBLE) {
                            ((LiveSimpleActivity) activity).showGuide();
                        }
                        ((LiveSimpleActivity) activity).setFocusOnCategory();
                    }
                }
                // Cleared on each release so that the next back press is judged afresh.
                bIsLongClickChecked = false;
                return true;
            }
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER)
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.isLongPress()
                && !bIsLongClickChecked) {
            mClickListener.onLongClicked(m_iSelectedChannel, epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic));
            bIsLongClickChecked = true;
            return true;
        }
        // Digits act on key-up and forward-delete on key-down. The raw key code, not the digit, is
        // passed on: for example KEYCODE_1, whose value is 8.
        switch (event.getKeyCode()) {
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
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    break;
                }
                mClickListener.onSelectedChannelByNumber(keyCode);
                break;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    mClickListener.onSelectedChannelByNumber(keyCode);
                }
                break;
            default:
                // Keys not handled above are left unconsumed so that other handlers can take them.
                return false;
        }
        return true;
    }

    public void setKeyListener() {
        // The view's OnKeyListener receives keys while the view has focus and sends them all to
        // processKeyEvent.
        this.m_keyListener = ((v, keyCode, event) -> processKeyEvent(keyCode, event));
        setOnKeyListener(m_keyListener);
    }

    /**
     * Returns the index of the selected channel's programme with the latest start not after
     * dateFind (null means now); the programmes are expected in start order. Example with starts
     * 09:00, 10:00 and 11:00: 10:30 gives index 1, 11:00 exactly gives 2, 12:00 gives 2, and 08:00
     * gives 0. An empty list gives -1, and a first programme with no dates gives 0.
     */
    private int getNearestTopicItem(Date dateFind) {
        if (epgData.get(m_iSelectedChannel).m_arrItemTopic.size() <= 0) {
            return -1;
        }

        long lDiff = 0;
        ItemTopic itemTopic = epgData.get(m_iSelectedChannel).m_arrItemTopic.get(0);
        // This local shadows the field of the same name; the field is left alone here and the
        // caller assigns the result.
        int m_iSelectedTopic = 0;
        if (itemTopic.m_dateTopicStart == null && itemTopic.m_dateTopicEnd == null) {
            return m_iSelectedTopic;
        }

        // A first programme with an end but no start throws here, because only the case where both
        // dates are null is handled above.
        lDiff = (dateFind == null ? Utils.CurrentTime().getTime() : dateFind.getTime()) - itemTopic.m_dateTopicStart.getTime();

        // A target before the first programme's start still returns the first programme.
        if (lDiff < 0) {
            return m_iSelectedTopic;
        }

        for (int i = 1; i < epgData.get(m_iSelectedChannel).m_arrItemTopic.size(); i++) {
            ItemTopic itemTopic1 = epgData.get(m_iSelectedChannel).m_arrItemTopic.get(i);
            long lDiff1 = (dateFind == null ? Utils.CurrentTime().getTime() : dateFind.getTime()) - itemTopic1.m_dateTopicStart.getTime();
            // lDiff is zero only when the target equals the first programme's start; then this
            // branch is skipped and the first later programme with a start past the target returns
            // 0.
            if (lDiff > 0 && lDiff1 > 0) {
                lDiff = lDiff1;
                m_iSelectedTopic = i;
            } else if (lDiff1 <= 0) {
                // An exact start match selects that programme; otherwise the one before it, which
                // is still running at the target time, is chosen.
                if (lDiff1 * (-1) == 0) {
                    return i;
                } else {
                    return i - 1;
                }
            }
        }
        return m_iSelectedTopic;
    }

    /**
     * Marks the programme nearest dateFind in the selected channel as selected, scrolls so it is
     * visible, repaints and calls onEventClicked. It does nothing while the view has no height,
     * and it needs a valid m_iSelectedChannel and a non-null listener.
     */
    private void selectTopicByTime(Date dateFind) {
        if (getHeight() <= 0) {
            return;
        }
        // Select topic item
        ChannelItem channelItem = epgData.get(m_iSelectedChannel);
        m_iSelectedTopic = getNearestTopicItem(dateFind);
        channelItem.m_arrItemTopic.get(m_iSelectedTopic).m_bIsSelected = true;
        // Estimate new scrolling values
        int currentScrollX = getScrollX();
        int currentScrollY = getScrollY();
        // startX is the scroll value that would put the programme's start just right of the
        // channel column: its content x minus the column width and margin. A missing start keeps
        // the current scroll.
        int startX = channelItem.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart == null ? currentScrollX : getXFrom(channelItem.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart.getTime()) - mChannelLayoutWidth - mChannelLayoutMargin;
        // endX is the matching scroll value for the programme's end; a missing end uses the view's
        // current right edge.
        int endX = channelItem.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicEnd == null ? currentScrollX + getWidth() : getXFrom(channelItem.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicEnd.getTime()) - mChannelLayoutWidth - mChannelLayoutMargin;
        // startY is the scroll value that puts the row directly under the time bar.
        int startY = getTopFrom(m_iSelectedChannel) - mTimeBarHeight - mChannelLayoutMargin;
        int endY = startY + mChannelLayoutHeight + mChannelLayoutMargin;
        // The enlarged selected row is two pitches taller, so its bottom is lower.
        if (m_bIsEnlarge)
            endY += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
        int dx = startX - currentScrollX;
        int dy = startY - currentScrollY;
        // maxX and maxY are how far the programme's end, or the row's bottom, reaches past the
        // visible programme area; zero or less means it already fits.
        int maxX = endX - currentScrollX - (getWidth() - mChannelLayoutWidth - mChannelLayoutMargin);
        int maxY = endY - currentScrollY - (getHeight() - mTimeBarHeight - mChannelLayoutMargin);
        // Select X position for new scroller
        if (dx >= 0 && dx <= getWidth() - mChannelLayoutWidth - mChannelLayoutMargin) {
            if (maxX > 0) {
                dx = Math.min(dx, maxX);
            } else {
                dx = 0;
            }
        }
        // Select Y position for new scroller
        if (dy >= 0) {
            if (dy > getHeight() - mTimeBarHeight - mChannelLayoutMargin) {
                dy = Math.min(dy, mMaxVerticalScroll);
            } else {
                if (maxY > 0) {
                    dy = Math.min(dy, maxY);
                } else {
                    dy = 0;
                }
            }
        }
        // The horizontal delta is dropped only under the up/down lock when the programme has both
        // dates and already overlaps the visible window; the vertical delta is always applied.
        scrollBy(!m_bIsScrollLocked || (channelItem.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart != null && channelItem.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicEnd != null && !isEventVisible(channelItem.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart.getTime(), channelItem.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicEnd.getTime())) ? dx : 0, dy);
        redraw();
        // The listener is notified on every selection change made here, whether from key
        // navigation, setCurrentChannel or recalculateAndRedraw, not only from taps.
        mClickListener.onEventClicked(m_iSelectedChannel, m_iSelectedTopic, epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic));
    }

    /**
     * Clears the old programme's flag, then selects the channel at position and its current
     * programme, or the programme nearest now when getCurrentTopicIndex gives a negative index. A
     * position of -1 only clears; other positions are not range-checked.
     */
    public void setCurrentChannel(int position) {
        if (epgData.size() > 0) {
            if (m_iSelectedChannel > -1 && m_iSelectedChannel < epgData.size()) {
                ChannelItem channelItem = epgData.get(m_iSelectedChannel);
                if (m_iSelectedTopic > -1 && m_iSelectedTopic < channelItem.m_arrItemTopic.size()) {
                    channelItem.m_arrItemTopic.get(m_iSelectedTopic).m_bIsSelected = false;
                }
            }
            m_iSelectedChannel = position;
            if (m_iSelectedChannel == -1) {
                return;
            }
            ChannelItem channelItem = epgData.get(m_iSelectedChannel);
            m_iSelectedTopic = channelItem.getCurrentTopicIndex();
            if (m_iSelectedTopic > -1) {
                selectTopicByTime(channelItem.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart);
            } else if (channelItem.m_arrItemTopic.size() > 0) {
                selectTopicByTime(null);
            }
        }
    }

    /**
     * Paints the top strip over the programme area: a margin line beneath it, a background and
     * four half-hour labels, clipped so that labels stay out of the corner cell, and then the day
     * indicator in that cell.
     */
    private void drawTimeBar(Canvas canvas, Rect drawingRect) {
        drawingRect.left = getScrollX() + mChannelLayoutWidth;
        drawingRect.top = getScrollY();
        drawingRect.right = drawingRect.left + getWidth();
        drawingRect.bottom = drawingRect.top + mTimeBarHeight;
        mPaint.setColor(mMarginColor);
        // A half-margin strip along the bottom of the time bar, outside the clip, separates it
        // from the first row.
        canvas.drawRect(new Rect(drawingRect.left, drawingRect.bottom, drawingRect.right + (mChannelLayoutMargin / 2), drawingRect.bottom + (mChannelLayoutMargin / 2)), mPaint);
        mClipRect.left = getScrollX() + mChannelLayoutWidth;
        mClipRect.top = getScrollY();
        mClipRect.right = getScrollX() + getWidth();
        mClipRect.bottom = mClipRect.top + mTimeBarHeight;
        canvas.save();
        canvas.clipRect(mClipRect);
        mPaint.setColor(mChannelLayoutBackground);
        canvas.drawRect(drawingRect, mPaint);
        mPaint.setColor(mEventLayoutTextColor);
        mPaint.setTextSize(mTimeBarTextSize);
        // round the left boundary to the nearest label spacing
        long timeOffset = (mTimeLowerBoundary + TIME_LABEL_SPACING_MILLIS / 2);
        timeOffset = timeOffset / TIME_LABEL_SPACING_MILLIS * TIME_LABEL_SPACING_MILLIS;
        // Four labels at 30-minute steps; the first may fall under the corner cell and is clipped.
        // Each label's text starts at the x of its time.
        for (int i = 0; i < 4; timeOffset += TIME_LABEL_SPACING_MILLIS, i++) {
            // The baseline sits half a text size below the bar's middle, which centres the digits
            // roughly.
            canvas.drawText(Utils.getShortTime(getContext(), timeOffset), getXFrom(timeOffset), drawingRect.top + (drawingRect.bottom - drawingRect.top) / 2 + (mTimeBarTextSize / 2), mPaint);
        }
        canvas.restore();
        // Drawn after restore because the corner cell lies outside the clip used above;
        // drawingRect is reused for it.
        drawTimeBarDayIndicator(canvas, drawingRect);
    }

    /**
     * Fills the top-left corner cell above the channel column and writes in it the weekday of the
     * time at the view's left edge.
     */
    private void drawTimeBarDayIndicator(Canvas canvas, Rect drawingRect) {
        drawingRect.left = getScrollX();
        drawingRect.top = getScrollY();
        drawingRect.right = drawingRect.left + mChannelLayoutWidth;
        drawingRect.bottom = drawingRect.top + mTimeBarHeight;
        mPaint.setColor(mChannelLayoutBackground);
        canvas.drawRect(drawingRect, mPaint);
        mPaint.setColor(mEventLayoutTextColor);
        mPaint.setTextSize(mTimeBarTextSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(Utils.getWeekdayName(mTimeLowerBoundary), drawingRect.left + (drawingRect.right - drawingRect.left) / 2, drawingRect.top + ((drawingRect.bottom - drawingRect.top) / 2 + mTimeBarTextSize / 2), mPaint);
        // Alignment goes back to LEFT because every other text call positions text by its left
        // edge.
        mPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Draws the current-time line: a bar of mTimeBarLineWidth that ends at now's x, topped by a
     * trapezoid marker that widens upward, clipped to the area below the time bar. Nothing is
     * drawn while now is outside the window.
     */
    private void drawTimeLine(Canvas canvas, Rect drawingRect) {
        long now = System.currentTimeMillis();
        mClipRect.left = getScrollX();
        mClipRect.top = getScrollY() + mTimeBarHeight;
        mClipRect.right = getScrollX() + getWidth();
        mClipRect.bottom = mClipRect.top + getHeight();
        canvas.save();
        canvas.clipRect(mClipRect);
        if (shouldDrawTimeLine(now)) {
            // The bar sits just left of now's x, so its right edge lands on the exact time.
            drawingRect.left = getXFrom(now) - mTimeBarLineWidth;
            drawingRect.top = getScrollY() + mTimeBarHeight + mTimeBarIndicatorWidth;
            drawingRect.right = drawingRect.left + mTimeBarLineWidth;
            drawingRect.bottom = drawingRect.top + getHeight();
            mPaint.setColor(mTimeBarLineColor);
            canvas.drawRect(drawingRect, mPaint);
            // This style stays on mPaint for later draws, because the shared paint is not reset.
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaint.setAntiAlias(true);
            Path path = new Path();
            path.moveTo(drawingRect.left, drawingRect.top);
            path.lineTo(drawingRect.left - (mTimeBarIndicatorWidth / 2), drawingRect.top - mTimeBarIndicatorWidth);
            path.lineTo(drawingRect.left + mTimeBarIndicatorWidth / 2 + mTimeBarLineWidth, drawingRect.top - mTimeBarIndicatorWidth);
            path.lineTo(drawingRect.right, drawingRect.top);
            path.lineTo(drawingRect.left, drawingRect.top);
            path.close();
            canvas.drawPath(path, mPaint);
        }
        canvas.restore();
    }

    /**
     * For each visible row, clips to that row's programme area, half margins included, and draws
     * every programme overlapping the time window. Rows below an enlarged selected row are shifted
     * down by two pitches so that they match drawChannelItem.
     */
    private void drawEvents(Canvas canvas, Rect drawingRect) {
        int firstVisibleChannelPosition = getFirstVisibleChannelPosition();
        int lastVisibleChannelPosition = getLastVisibleChannelPosition();
        mClipRect.left = getScrollX();
        mClipRect.top = getScrollY() + mTimeBarHeight;
        mClipRect.right = getScrollX() + getWidth();
        mClipRect.bottom = mClipRect.top + getHeight();
        canvas.save();
        canvas.clipRect(mClipRect);
        for (int i = firstVisibleChannelPosition; i <= lastVisibleChannelPosition; i++) {
            mClipRect.left = getScrollX() + mChannelLayoutWidth + mChannelLayoutMargin;
            mClipRect.top = getTopFrom(i) - (mChannelLayoutMargin / 2);
            mClipRect.right = getScrollX() + getWidth();
            mClipRect.bottom = mClipRect.top + mChannelLayoutHeight + mChannelLayoutMargin;
            if (m_bIsEnlarge) {
                if (i == m_iSelectedChannel) {
                    mClipRect.bottom += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
                } else {
                    if (i > m_iSelectedChannel) {
                        mClipRect.top += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
                        mClipRect.bottom += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
                    }
                }
            }
            canvas.save();
            canvas.clipRect(mClipRect);
            boolean visible = false;
            for (ItemTopic event : epgData.get(i).m_arrItemTopic) {
                // A programme missing either date is always drawn, as a block across the full
                // visible width.
                if (event.m_dateTopicStart == null || event.m_dateTopicEnd == null || isEventVisible(event.m_dateTopicStart.getTime(), event.m_dateTopicEnd.getTime())) {
                    drawEvent(canvas, i, event, drawingRect);
                    visible = true;
                } else if (visible) {
                    break;
                }
            }
            canvas.restore();
        }
        canvas.restore();
    }

    /**
     * Draws one programme block: margin strips, a background chosen by state, a title centred in
     * the first row slot and, for the selected channel, its time range and as many description
     * lines as fit in the enlarged height.
     */
    private void drawEvent(Canvas canvas, int position, ItemTopic event, Rect drawingRect) {
        // Set drawingRect to the bounds of the current event
        if (event.m_dateTopicStart == null || event.m_dateTopicEnd == null) {
            drawingRect.left = getScrollX() + mChannelLayoutWidth + mChannelLayoutMargin;
            drawingRect.top = getTopFrom(position);
            if (m_bIsEnlarge && position > m_iSelectedChannel) {
                drawingRect.top += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
            }
            drawingRect.right = getScrollX() + getWidth();
            drawingRect.bottom = drawingRect.top + mChannelLayoutHeight;
            if (m_bIsEnlarge && position == m_iSelectedChannel) {
                drawingRect.bottom += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
            }
        } else {
            setEventDrawingRectangle(position, event.m_dateTopicStart.getTime(), event.m_dateTopicEnd.getTime(), drawingRect);
        }
        mPaint.setColor(mMarginColor);
        // Four strips, each half a margin thick, paint the gaps around the block: left, top, right
        // and bottom.
        canvas.drawRect(new Rect(drawingRect.left - (mChannelLayoutMargin / 2), drawingRect.top - (mChannelLayoutMargin / 2), drawingRect.left, drawingRect.bottom + (mChannelLayoutMargin / 2)), mPaint);
        canvas.drawRect(new Rect(drawingRect.left, drawingRect.top - (mChannelLayoutMargin / 2), drawingRect.right, drawingRect.top), mPaint);
        canvas.drawRect(new Rect(drawingRect.right, drawingRect.top - (mChannelLayoutMargin / 2), drawingRect.right + (mChannelLayoutMargin / 2), drawingRect.bottom), mPaint);
        canvas.drawRect(new Rect(drawingRect.left, drawingRect.bottom, drawingRect.right + (mChannelLayoutMargin / 2), drawingRect.bottom + (mChannelLayoutMargin / 2)), mPaint);
        boolean bIsReminder = false;
        // A programme counts as a reminder when any stored reminder topic matches it through
        // IsSameWith.
        for (ItemTopic reminderTopic : AppConstants.REMINDER_TOPIC_ARRAY) {
            if (reminderTopic.IsSameWith(event)) {
                bIsReminder = true;
                break;
            }
        }
        // pick the event background: selected, reminder, playing channel or default
        mPaint.setColor(event.m_bIsSelected ? mEventLayoutBackgroundCurrent : (bIsReminder ? mReminderColor : currentPlayingChannelItem != null && epgData.get(position).m_sTvNum.equals(currentPlayingChannelItem.m_sTvNum) ? mPlayingChannelBackgroundColor : mEventLayoutBackground));
        // Skin 3 draws rounded corners with a 5dp radius; the preference is read again for every
        // block on every frame.
        if (Integer.parseInt(Utils.getSharePreferenceValue(getContext(), "current_skin_index", "5")) == 3) {
            int round = getResources().getDimensionPixelOffset(R.dimen.pad_5dp);
            RectF rectF = new RectF(drawingRect);
            canvas.drawRoundRect(rectF, round, round, mPaint);
        } else {
            canvas.drawRect(drawingRect, mPaint);
        }
        drawingRect.left += mChannelLayoutPadding;
        drawingRect.right -= mChannelLayoutPadding;
        // Shrink current layout height to layout row
        int bottom = drawingRect.bottom;
        if (position == m_iSelectedChannel) {
            drawingRect.bottom = drawingRect.top + mChannelLayoutHeight;
        }
        mPaint.setColor(mEventLayoutTextColor);
        // Text turns grey when isCurrent() is false or the title equals the placeholder shown,
        // compared without regard to case.
        if (!event.isCurrent() || event.m_sTitle.equalsIgnoreCase("Program information not available")) {
            mPaint.setColor(getResources().getColor(android.R.color.darker_gray));
        }
        if (event.m_bIsSelected) {
            mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_20sp));
        } else {
            mPaint.setTextSize(mEventLayoutTextSize);
        }
        // The baseline is the row middle plus half the measured title height, which centres the
        // title vertically.
        mPaint.getTextBounds(event.m_sTitle, 0, event.m_sTitle.length(), mMeasuringRect);
        drawingRect.top += ((drawingRect.bottom - drawingRect.top) / 2) + (mMeasuringRect.height() / 2);
        int leftPadding = getScrollX() + mChannelLayoutWidth + mChannelLayoutMargin + mChannelLayoutPadding;
        // A programme that started left of the visible area has its title pinned just right of the
        // channel column, so it stays readable. Example: a block whose left edge is 400 px
        // off-screen still shows its title at the programme area's edge.
        drawingRect.left = Math.max(drawingRect.left, leftPadding);
        String eventTitle = event.m_sTitle;
        // breakText gives the number of characters that fit in the width, so long titles are cut
        // without an ellipsis.
        int measuredTitleWidth = mPaint.breakText(eventTitle, true, drawingRect.right - drawingRect.left, null);
        canvas.drawText(eventTitle.substring(0, measuredTitleWidth), drawingRect.left, drawingRect.top, mPaint);
        // If current position is selected draw details
        if (position == m_iSelectedChannel) {
            String eventTime = "";
            // Draw event time interval
            drawingRect.top = drawingRect.bottom;
            drawingRect.bottom = drawingRect.top + mChannelLayoutHeight / 4;
            if (event.m_dateTopicStart != null && event.m_dateTopicEnd != null) {
                eventTime = Utils.getShortTime(getContext(), event.m_dateTopicStart.getTime()) + " - " + Utils.getShortTime(getContext(), event.m_dateTopicEnd.getTime());
            }
            mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_10sp));
            mPaint.getTextBounds(eventTime, 0, eventTime.length(), mMeasuringRect);
            drawingRect.top += ((drawingRect.bottom - drawingRect.top) / 2);
            int measuredTimeWidth = mPaint.breakText(eventTime, true, drawingRect.right - drawingRect.left, null);
            canvas.drawText(eventTime.substring(0, measuredTimeWidth), drawingRect.left, drawingRect.top + mMeasuringRect.height() / 2, mPaint);
            // Draw event description
            String eventDescription = event.m_sDescription;
            mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_12sp));
            // Each description line takes a quarter-row slot plus one margin below the previous
            // one; the loop ends when the text runs out or the next slot would pass the saved
            // block bottom.
            do {
                drawingRect.top = drawingRect.bottom + mChannelLayoutMargin;
                drawingRect.bottom = drawingRect.top + mChannelLayoutHeight / 4;
                mPaint.getTextBounds(eventDescription, 0, eventDescription.length(), mMeasuringRect);
                drawingRect.top += (drawingRect.bottom - drawingRect.top) / 2;
                int measuredDescriptionWidth = mPaint.breakText(eventDescription, true, drawingRect.right - drawingRect.left, null);
                String eventDescriptionLine = eventDescription.substring(0, measuredDescriptionWidth);
                // When text remains but no further slot fits, the last three characters of this
                // line are replaced with "...".
                if (eventDescriptionLine.length() < eventDescription.length() && drawingRect.bottom + mChannelLayoutHeight / 4 > bottom) {
                    if (eventDescriptionLine.length() > 2) {
                        eventDescriptionLine = eventDescriptionLine.substring(0, eventDescriptionLine.length() - 3) + "...";
                    } else {
                        eventDescriptionLine = "...";
                    }
                }
                canvas.drawText(eventDescriptionLine, drawingRect.left, drawingRect.top + mMeasuringRect.height() / 2, mPaint);
                eventDescription = eventDescription.replace(eventDescriptionLine, "");
            } while (eventDescription.length() > 0 && drawingRect.bottom + mChannelLayoutHeight / 4 < bottom);
        }
    }

    /**
     * Set left, right, top and bottom coordinates for given rectangle that demarcate specified event.
     */
    private void setEventDrawingRectangle(int position, long startMillis, long endMillis, Rect rect) {
        // Example with mTimeOffset at 08:00, 6000 ms per pixel, a 200 px column and a 3 px margin:
        // a 10:00 to 10:30 programme gets left 1200 + 206 = 1406 and right 1706 - 3 = 1703. The
        // right edge is pulled in by one margin to leave a gap before the next block.
        rect.left = getXFrom(startMillis);
        rect.top = getTopFrom(position);
        if (m_bIsEnlarge && position > m_iSelectedChannel) {
            rect.top += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
        }
        rect.right = getXFrom(endMillis) - mChannelLayoutMargin;
        rect.bottom = rect.top + mChannelLayoutHeight;
        if (m_bIsEnlarge && position == m_iSelectedChannel) {
            rect.bottom += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
        }
    }

    /**
     * Clips below the time bar and draws the channel cell of every row in the visible range.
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
     * Draws one row's cell in the pinned column: it is placed at the scroll x so that it stays
     * fixed while the programmes scroll. The playing channel's colour wins over the selected
     * colour, which wins over the default. An enlarged selected cell shows the logo in its first
     * slot, the favourite icon in its second slot and the channel number below that; other cells
     * show the favourite icon at the left and the logo beside it.
     */
    private void drawChannelItem(Canvas canvas, int position, Rect drawingRect) {
        drawingRect.left = getScrollX();
        drawingRect.top = getTopFrom(position);
        drawingRect.right = drawingRect.left + mChannelLayoutWidth;
        drawingRect.bottom = drawingRect.top + mChannelLayoutHeight;
        // Expand selected channel height
        int bottom;
        Bitmap favoriteBitmap, imageBitmap = null;
        Rect drawingRectForImage;
        if (m_bIsEnlarge) {
            if (position == m_iSelectedChannel) {
                drawingRect.bottom += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
            } else if (position > m_iSelectedChannel) {
                drawingRect.top += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
                drawingRect.bottom += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
            }
        }
        mPaint.setColor(mMarginColor);
        // A full-margin strip to the right of the cell separates the column from the programmes.
        canvas.drawRect(new Rect(drawingRect.right, drawingRect.top - (mChannelLayoutMargin / 2), drawingRect.right + mChannelLayoutMargin, drawingRect.bottom + (mChannelLayoutMargin / 2)), mPaint);
        if (currentPlayingChannelItem != null && epgData.get(position).m_sTvNum.equals(currentPlayingChannelItem.m_sTvNum)) {
            mPaint.setColor(mPlayingChannelBackgroundColor);
        } else {
            if (position == m_iSelectedChannel) {
                mPaint.setColor(mEventLayoutBackgroundCurrent);
            } else {
                mPaint.setColor(mEventLayoutBackground);
            }
        }
        canvas.drawRect(drawingRect, mPaint);
        final String imageURL;
        imageURL = epgData.get(position).m_sStreamIcon;
        // If current position is selected draw channel details
        if (m_bIsEnlarge && position == m_iSelectedChannel) {
            //region Draw favorite section
            drawingRect.top = (int) (drawingRect.top + mChannelLayoutHeight * 1.5);
            drawingRect.left += mChannelNumberWidth / 4;
            drawingRect.right -= mChannelNumberWidth / 4;
            bottom = drawingRect.bottom;
            int left = drawingRect.left;
            int right = drawingRect.right;
            drawingRect.top += getResources().getDimensionPixelOffset(R.dimen.margin_5dp) - mChannelLayoutHeight / 2;
            drawingRect.bottom = drawingRect.top + mChannelLayoutHeight - getResources().getDimensionPixelOffset(R.dimen.margin_5dp) * 2;
            // Centres a box of mChannelNumberWidth inside the inset column for the favourite icon.
            drawingRect.left += (drawingRect.width() - mChannelNumberWidth) / 2;
            drawingRect.right = drawingRect.left + mChannelNumberWidth;
            if (AppConstants.FAVORITE_CHANNEL.values.contains(epgData.get(position).m_sTvNum)) {
                favoriteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.favorite);
            } else {
                favoriteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.favorite_normal);
            }
            drawingRectForImage = getDrawingRectForChannelImage(drawingRect, favoriteBitmap);
            canvas.drawBitmap(favoriteBitmap, null, drawingRectForImage, null);
            //endregion
            //region Draw channel number section
            drawingRectForImage.top = drawingRectForImage.bottom;
            drawingRectForImage.bottom = bottom - mChannelLayoutHeight / 2;
            drawingRectForImage.left = left;
            drawingRectForImage.right = right;
            mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_20sp));
            mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            String displayString = String.valueOf(epgData.get(position).m_sTvNum);
            mPaint.getTextBounds(displayString, 0, displayString.length(), mMeasuringRect);
            int top = drawingRectForImage.top + ((drawingRectForImage.bottom - drawingRectForImage.top) / 2) + (mMeasuringRect.height() / 2);
            // The number may use the column width minus half the number width; a narrower number
            // is centred within that width.
            int width = mChannelLayoutWidth - mChannelNumberWidth / 2;
            int actualWidth = mPaint.breakText(displayString, true, width, null);
            displayString = displayString.substring(0, actualWidth);
            mPaint.setColor(mEventLayoutTextColor);
            if (mMeasuringRect.width() < width) {
                int left_padding = (width - mMeasuringRect.width()) / 2;
                canvas.drawText(displayString, drawingRectForImage.left + left_padding, top, mPaint);
            } else
                canvas.drawText(displayString, drawingRectForImage.left, top, mPaint);
            mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            // The logo box is moved back to the cell top; its bottom becomes the cell bottom minus
            // two rows, so the logo takes the first row slot.
            drawingRectForImage.top = getTopFrom(position);
            drawingRectForImage.bottom = (int) (drawingRectForImage.bottom - mChannelLayoutHeight * 1.5);
            //endregion
        } else {
            // draw favorite icon on left side
            bottom = drawingRect.right;
            int top = drawingRect.top;
            int right = drawingRect.bottom;
            drawingRect.top += getResources().getDimensionPixelOffset(R.dimen.margin_5dp);
            drawingRect.bottom -= getResources().getDimensionPixelOffset(R.dimen.margin_5dp);
            drawingRect.right = drawingRect.left + mChannelNumberWidth;
            if (AppConstants.FAVORITE_CHANNEL.values.contains(epgData.get(position).m_sTvNum)) {
                favoriteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.favorite);
            } else {
                favoriteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.favorite_normal);
            }
            drawingRectForImage = getDrawingRectForChannelImage(drawingRect, favoriteBitmap);
            canvas.drawBitmap(favoriteBitmap, null, drawingRectForImage, null);
            // The logo box starts after the favourite slice plus padding and spans the rest of the
            // cell width and its full height.
            drawingRectForImage.left += mChannelNumberWidth + mChannelLayoutPadding;
            drawingRectForImage.right = bottom;
            drawingRectForImage.top = top;
            drawingRectForImage.bottom = right;
        }
        // draw the cached channel image, or load and cache it
        if (AppConstants.CHANNEL_IMAGE_CACHE.containsKey(imageURL)) {
            imageBitmap = AppConstants.CHANNEL_IMAGE_CACHE.get(imageURL);
            Rect drawingRightForBitmap = getDrawingRectForChannelImage(drawingRectForImage, imageBitmap);
            canvas.drawBitmap(imageBitmap, null, drawingRightForBitmap, null);
        } else if (!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(imageURL)) {
            // The target stays referenced in this map until one of its callbacks removes it, since
            // Picasso keeps targets only weakly.
            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(imageURL, new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                    // After caching, the repaint takes the cache branch above for this URL.
                    AppConstants.CHANNEL_IMAGE_CACHE.put(imageURL, bitmap);
                    redraw();
                    AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(imageURL);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    // On failure a fallback logo, the shared one when set or else the bundled
                    // drawable, is scaled and cached under the failed URL, so that URL is not
                    // requested again while cached.
                    Bitmap bitmap;
                    if (Utils.bitmapLogo == null) {
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                    } else {
                        bitmap = Utils.bitmapLogo.getBitmap();
                    }
                    // Width and height are scaled separately to fill the logo area, so the aspect
                    // ratio is not kept; getDrawingRectForChannelImage then fits the result to the
                    // box's shape.
                    float scaleWidth = ((float) (((mChannelLayoutWidth - mChannelNumberWidth))) / bitmap.getWidth());
                    float scaleHeight = ((float) (mChannelLayoutHeight - mChannelLayoutPadding * 2)) / bitmap.getHeight();
                    Matrix m = new Matrix();
                    m.postScale(scaleWidth, scaleHeight);
                    Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                    AppConstants.CHANNEL_IMAGE_CACHE.put(imageURL, scaledBitmap);
                    redraw();
                    AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(imageURL);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            });
            // An empty URL loads nothing, and the row then draws no logo.
            if (!imageURL.isEmpty())
                Utils.loadImageInto(getContext(), imageURL, mChannelLayoutWidth - mChannelNumberWidth, mChannelLayoutHeight - mChannelLayoutPadding * 2, AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(imageURL));
        }
    }

    /**
     * Insets the given rectangle by the padding and shrinks it on one axis to the bitmap's aspect
     * ratio, centred; the same rectangle is changed and returned. Example, box 100x60: a 200x100
     * bitmap (aspect 0.5) drops 5 px top and bottom to 100x50; a 100x200 bitmap (aspect 2) drops
     * 35 px on each side to 30x60.
     */
    private Rect getDrawingRectForChannelImage(Rect rect, Bitmap bitmap) {
        rect.left += mChannelLayoutPadding;
        rect.top += mChannelLayoutPadding;
        rect.right -= mChannelLayoutPadding;
        rect.bottom -= mChannelLayoutPadding;
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        float aspect = ((float) bh) / (float) bw;
        int width = rect.right - rect.left;
        int height = rect.bottom - rect.top;
        if (bw > bh) {
            int representHeight = (int) (height - (width * aspect)) / 2;
            rect.top += representHeight;
            rect.bottom -= representHeight;
        } else {
            int representWidth = (int) (width - (height / aspect)) / 2;
            rect.left += representWidth;
            rect.right -= representWidth;
        }
        return rect;
    }

    private boolean shouldDrawTimeLine(long now) {
        // Half-open window: a time equal to the upper bound counts as outside.
        return now >= mTimeLowerBoundary && now < mTimeUpperBoundary;
    }

    private boolean isEventVisible(long start, long end) {
        // True when the programme starts in the window, ends in it, or covers all of it. Example,
        // window 10:00 to 12:00: 09:00 to 10:30 ends inside and 08:00 to 13:00 covers it, so both
        // count; 12:30 to 13:00 does not.
        return (start >= mTimeLowerBoundary && start <= mTimeUpperBoundary) || (end >= mTimeLowerBoundary && end <= mTimeUpperBoundary) || (start <= mTimeLowerBoundary && end >= mTimeUpperBoundary);
    }

    private long calculatedBaseLine() {
        return DAYS_BACK_MILLIS;
    }

    /**
     * Row index at the top of the scrolled view, by integer division over the row pitch. Example,
     * pitch 108, margin 3, time bar 60: scrollY 600 gives (600 - 63) / 108 = 4. The enlarged mode
     * starts two rows earlier, and any negative result becomes 0.
     */
    private int getFirstVisibleChannelPosition() {
        int channelStart = 0;
        if (m_bIsEnlarge) {
            channelStart = (getScrollY() - mChannelLayoutMargin - mTimeBarHeight) / (mChannelLayoutHeight + mChannelLayoutMargin) - 2;
        } else {
            channelStart = (getScrollY() - mChannelLayoutMargin - mTimeBarHeight) / (mChannelLayoutHeight + mChannelLayoutMargin);
        }
        return channelStart < 0 ? 0 : channelStart;
    }

    /**
     * Row index at the bottom of the view, plus one more row when that is not the last. Example,
     * scrollY 0, height 1000, time bar 60, margin 3, pitch 108: (1000 + 57) / 108 = 9, and 1000 >
     * 105 * 9, so row 10 is the last drawn. The result is capped at the last channel.
     */
    private int getLastVisibleChannelPosition() {
        int channelStart = getScrollY();
        int channelCount = epgData.size();
        int screenEnd = channelStart + getHeight();
        int channelEnd = (screenEnd + mTimeBarHeight - mChannelLayoutMargin) / (mChannelLayoutHeight + mChannelLayoutMargin);
        if (channelEnd > channelCount - 1) {
            channelEnd = channelCount - 1;
        }
        if (screenEnd > mChannelLayoutHeight * channelEnd && channelEnd < channelCount - 1) {
            channelEnd += 1;
        }
        return channelEnd;
    }

    private void calculateMaxHorizontalScroll() {
        // Example: with the forward time six days after the back time and 6000 ms per pixel,
        // (518,400,000 - 7,200,000) / 6000 gives 85,200 px, which stops the scroll when the last
        // two hours fill the view.
        mMaxHorizontalScroll = (int) ((DAYS_FORWARD_MILLIS - DAYS_BACK_MILLIS - HOURS_IN_VIEWPORT_MILLIS) / mMillisPerPixel);
    }

    private void calculateMaxVerticalScroll() {
        // The bottom of the last row plus one margin, and two more pitches in the enlarged mode;
        // the limit is how far that lies below the view's height, or 0 when all rows fit.
        int bottom = getTopFrom(epgData.size() - 1) + mChannelLayoutHeight + mChannelLayoutMargin;
        if (m_bIsEnlarge) {
            bottom += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
        }
        mMaxVerticalScroll = (bottom < getHeight()) ? 0 : (bottom - getHeight());
    }

    private int getXFrom(long givenTime) {
        // Content x for a time, shifted right by the column width and two margins. Example, offset
        // 08:00, 6000 ms per pixel, 200 px column, 3 px margin: 08:10 gives 100 + 206 = 306.
        // getTimeFrom does not take off this shift, so getTimeFrom(getXFrom(t)) is later than t by
        // 206 * 6000 ms here.
        return (int) ((givenTime - mTimeOffset) / mMillisPerPixel) + mChannelLayoutMargin + mChannelLayoutWidth + mChannelLayoutMargin;
    }

    private int getTopFrom(int position) {
        // Content y of a row's top, ignoring any enlarged offset, which callers add. Example,
        // pitch 108, margin 3, time bar 60: row 2 starts at 2 * 108 + 3 + 60 = 279.
        return position * (mChannelLayoutHeight + mChannelLayoutMargin) + mChannelLayoutMargin + mTimeBarHeight;
    }

    private long getTimeFrom(int xPos) {
        // Example: with 6000 ms per pixel, x 306 maps to mTimeOffset plus 1,836,000 ms.
        return xPos * mMillisPerPixel + mTimeOffset;
    }

    private long calculateMillisPerPixel() {
        // Integer division of two hours by the programme area width. Example: a 1403 px view with
        // a 200 px column and a 3 px margin gives 7,200,000 / 1200 = 6000. The view must be wider
        // than the column plus the margin, or the divisor is zero or negative.
        return HOURS_IN_VIEWPORT_MILLIS / (getWidth() - mChannelLayoutWidth - mChannelLayoutMargin);
    }

    private int getXPositionStart() {
        // Scroll x that puts half an hour before now at the programme area's left edge once
        // getXFrom adds back its column shift.
        return (int) ((System.currentTimeMillis() - TIME_LABEL_SPACING_MILLIS - mTimeOffset) / mMillisPerPixel);
    }

    private void resetBoundaries() {
        // Both the scale and the offset must be set before the boundaries, which use both. The
        // boundaries assume scroll 0 here; onDraw recomputes them from the real scroll.
        mMillisPerPixel = calculateMillisPerPixel();
        mTimeOffset = calculatedBaseLine();
        mTimeLowerBoundary = getTimeFrom(0);
        mTimeUpperBoundary = getTimeFrom(getWidth());
    }

    /**
     * The channel column's tap area, in view coordinates rather than content coordinates, from
     * below the time bar down to the last row or the view's bottom, whichever is higher.
     */
    private Rect calculateChannelsHitArea() {
        mMeasuringRect.top = mTimeBarHeight;
        int channelsCount = epgData.size();
        int channelsHeight = channelsCount * (mChannelLayoutHeight + mChannelLayoutMargin);
        if (m_bIsEnlarge) {
            channelsHeight += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
        }
        mMeasuringRect.bottom = (mMeasuringRect.top + channelsHeight < getHeight()) ? mMeasuringRect.top + channelsHeight : getHeight();
        mMeasuringRect.left = 0;
        mMeasuringRect.right = mChannelLayoutWidth;
        return mMeasuringRect;
    }

    /**
     * The programme area's tap area in view coordinates, with the same height rule; its right edge
     * extends past the view by the column width.
     */
    private Rect calculateProgramsHitArea() {
        mMeasuringRect.top = mTimeBarHeight;
        int channelsCount = epgData.size();
        int channelsHeight = channelsCount * (mChannelLayoutHeight + mChannelLayoutMargin);
        if (m_bIsEnlarge) {
            channelsHeight += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
        }
        mMeasuringRect.bottom = (mMeasuringRect.top + channelsHeight < getHeight()) ? mMeasuringRect.top + channelsHeight : getHeight();
        mMeasuringRect.left = mChannelLayoutWidth;
        mMeasuringRect.right = mChannelLayoutWidth + getWidth();
        return mMeasuringRect;
    }

    /**
     * The reset button's square in content coordinates, so the tap code tests it with the
     * scroll-adjusted point.
     */
    private Rect calculateResetButtonHitArea() {
        mMeasuringRect.left = getScrollX() + getWidth() - mResetButtonSize - mResetButtonMargin;
        mMeasuringRect.top = getScrollY() + getHeight() - mResetButtonSize - mResetButtonMargin;
        mMeasuringRect.right = mMeasuringRect.left + mResetButtonSize;
        mMeasuringRect.bottom = mMeasuringRect.top + mResetButtonSize;
        return mMeasuringRect;
    }

    /**
     * The favourite icon's tap area in view coordinates, matching where drawChannelItem paints it.
     * Rows above an enlarged selected row use the normal slot; the selected row's icon is one
     * pitch lower and centred in the column; rows below are shifted two pitches. A new Rect is
     * made on each call.
     */
    private Rect calculateFavoriteHitArea(int position) {
        Rect rect = new Rect();
        if (m_bIsEnlarge) {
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
        } else {
            rect.left = 0;
            rect.top = getTopFrom(position) - getScrollY();
            rect.bottom = rect.top + mChannelLayoutHeight - getResources().getDimensionPixelOffset(R.dimen.margin_5dp);
            rect.top += getResources().getDimensionPixelOffset(R.dimen.margin_5dp);
            rect.right = rect.left + mChannelNumberWidth;
        }
        return rect;
    }

    /**
     * Maps a content y to a row index. Example without the enlarged mode, time bar 60, margin 3,
     * pitch 108: y 279 gives (219 + 3) / 108 = 2. In the enlarged mode, any y within three pitches
     * from the selected row's start maps to that row, and rows below subtract 2. The result is not
     * capped at the channel count; -1 comes back only for empty data.
     */
    private int getChannelPosition(int mouseY) {
        int temp = mouseY - mTimeBarHeight;
        int selectedPosition = 0;
        if (m_bIsEnlarge) {
            int compare = m_iSelectedChannel * (mChannelLayoutHeight + mChannelLayoutMargin) + mChannelLayoutMargin;
            if (temp < compare) {
                selectedPosition = (temp + mChannelLayoutMargin) / (mChannelLayoutHeight + mChannelLayoutMargin);
            } else if (temp >= compare + (mChannelLayoutHeight + mChannelLayoutMargin) * 3) {
                selectedPosition = (temp + mChannelLayoutMargin) / (mChannelLayoutHeight + mChannelLayoutMargin) - 2;
            } else {
                selectedPosition = m_iSelectedChannel;
            }
        } else {
            selectedPosition = (temp + mChannelLayoutMargin) / (mChannelLayoutHeight + mChannelLayoutMargin);
        }
        return epgData.size() == 0 ? -1 : selectedPosition;
    }

    /**
     * Returns the first programme whose start and end both include the time, so at a shared
     * boundary the earlier programme wins. A programme missing a date that is met before any match
     * gives 0; no match, or a null list, gives -1.
     */
    private int getProgramPosition(int channelNumber, long timeMills) {
        ArrayItemTopic arrayItemTopic = epgData.get(channelNumber).m_arrItemTopic;
        if (arrayItemTopic != null) {
            for (int i = 0; i < arrayItemTopic.size(); i++) {
                ItemTopic itemTopic = arrayItemTopic.get(i);
                if (itemTopic.m_dateTopicStart == null || itemTopic.m_dateTopicEnd == null) {
                    return 0;
                }
                if (itemTopic.m_dateTopicStart.getTime() <= timeMills && itemTopic.m_dateTopicEnd.getTime() >= timeMills) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Set a click listener that will be invoked whenever a channel or programme is selected.
     */
    public void setEPGClickListener(EPGClickListener listener) {
        mClickListener = listener;
    }

    /**
     * Only stores the list; recalculateAndRedraw must follow to rebuild the scroll limits and the
     * selection.
     */
    public void setEPGData(ArrayChannelItem epgData) {
        this.epgData = epgData;
    }

    /**
     * Rebuilds the time scale and scroll limits, moves a selection that no longer fits back to 0,
     * and reselects the selected channel's current programme, which scrolls and notifies the
     * listener. With forcedFocus the view also jumps horizontally to half an hour before now.
     * Empty data clears the selection.
     */
    public void recalculateAndRedraw(boolean forcedFocus) {
        if (epgData == null)
            return;
        resetBoundaries();
        calculateMaxVerticalScroll();
        calculateMaxHorizontalScroll();
        if (epgData.size() > 0) {
            // A selected channel past the end of new, shorter data falls back to the first
            // channel.
            if (m_iSelectedChannel == -1 || m_iSelectedChannel > epgData.size() - 1) {
                m_iSelectedChannel = 0;
            }
            if (m_iSelectedTopic == -1 || m_iSelectedTopic > epgData.get(m_iSelectedChannel).m_arrItemTopic.size() - 1) {
                m_iSelectedTopic = 0;
            }
            // The programme is reselected only when the channel reports a current programme;
            // otherwise the indices stay as clamped above.
            if (m_iSelectedChannel > -1 && epgData.get(m_iSelectedChannel).getCurrentTopicIndex() > -1) {
                selectTopicByTime(epgData.get(m_iSelectedChannel).m_arrItemTopic.get(epgData.get(m_iSelectedChannel).getCurrentTopicIndex()).m_dateTopicStart);
                if (forcedFocus) {
                    scrollTo(getXPositionStart(), getScrollY());
                }
            }
        } else {
            m_iSelectedChannel = -1;
            m_iSelectedTopic = -1;
        }
        redraw();
    }

    public void redraw() {
        // invalidate repaints; requestLayout also asks for a layout pass, which the empty onLayout
        // ignores.
        invalidate();
        requestLayout();
    }

    /**
     * Clears the selected programme's flag when both indices are in range, then resets both
     * indices to -1.
     */
    public void clearSelection() {
        if (m_iSelectedChannel > -1 && m_iSelectedChannel < epgData.size()) {
            if (m_iSelectedTopic > -1 && m_iSelectedTopic < epgData.get(m_iSelectedChannel).m_arrItemTopic.size()) {
                epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_bIsSelected = false;
            }
        }
        m_iSelectedChannel = -1;
        m_iSelectedTopic = -1;
    }

    /**
     * e.getX and e.getY are relative to the view; adding the scroll gives content coordinates.
     * Each hit area is tested in the space it is built in.
     */
    private class OnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            final int x = (int) e.getX();
            final int y = (int) e.getY();
            final int absX = getScrollX() + x;
            final int absY = getScrollY() + y;
            // The row under the finger comes from the content y, so it includes the vertical
            // scroll.
            final int channelNumber = getChannelPosition(absY);
            if (channelNumber != -1 && mClickListener != null) {
                Rect resetRect = calculateResetButtonHitArea();
                if (resetRect.contains(absX, absY)) {
                    mClickListener.onResetButtonClicked();
                } else if (calculateChannelsHitArea().contains(x, y)) {
                    Rect favoriteRect = calculateFavoriteHitArea(channelNumber);
                    if (favoriteRect.contains(x, y)) {
                        mClickListener.onFavoriteClicked(channelNumber, epgData.get(channelNumber));
                    }
                    if (channelNumber == m_iSelectedChannel && !calculateFavoriteHitArea(channelNumber).contains(x, y)) {
                        mClickListener.onChannelClicked(m_iSelectedChannel, epgData.get(m_iSelectedChannel));
                    } else {
                        setCurrentChannel(channelNumber);
                    }
                } else if (calculateProgramsHitArea().contains(x, y)) {
                    // The time under the finger comes from the content x minus the column width; a
                    // tap on a gap with no programme is consumed and does nothing.
                    int selectedProgramPosition = getProgramPosition(channelNumber, getTimeFrom(absX - mChannelLayoutWidth));
                    if (selectedProgramPosition == -1) return true;
                    // The old flag must be cleared before the indices change. Unlike key
                    // navigation, a tap selects without scrolling.
                    clearSelection();
                    m_iSelectedChannel = channelNumber;
                    m_iSelectedTopic = selectedProgramPosition;
                    epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_bIsSelected = true;
                    redraw();
                    mClickListener.onEventClicked(m_iSelectedChannel, m_iSelectedTopic, epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic));
                }
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            final int x = (int) e.getX();
            final int y = (int) e.getY();
            final int absX = getScrollX() + x;
            final int absY = getScrollY() + y;
            final int channelNumber = getChannelPosition(absY);
            if (channelNumber != -1 && mClickListener != null) {
                Rect resetRect = calculateResetButtonHitArea();
                if (resetRect.contains(absX, absY)) {
                    mClickListener.onResetButtonClicked();
                } else if (calculateProgramsHitArea().contains(x, y)) {
                    int selectedProgramPosition = getProgramPosition(channelNumber, getTimeFrom(absX - mChannelLayoutWidth));
                    if (channelNumber == m_iSelectedChannel && selectedProgramPosition == m_iSelectedTopic) {
                        mClickListener.onLongClicked(m_iSelectedChannel, epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic));
                    }
                }
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            int distX = (int) distanceX;
            int distY = (int) distanceY;
            int newx = getScrollX();
            int newy = getScrollY();
            if (newx + distX < 0) {
                distX = 0 - newx;
            }
            if (newy + distY < 0) {
                distY = 0 - newy;
            }
            if (newx + distX > mMaxHorizontalScroll) {
                distX = mMaxHorizontalScroll - newx;
            }
            if (newy + distY > mMaxVerticalScroll) {
                distY = mMaxVerticalScroll - newy;
            }
            scrollBy(distX, distY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // Velocity is negated because a fling to the left moves the content toward larger
            // scroll values; the scroller is bounded by the same limits as dragging.
            mScroller.fling(getScrollX(), getScrollY(), -(int) velocityX, -(int) velocityY, 0, mMaxHorizontalScroll, 0, mMaxVerticalScroll);
            redraw();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            if (!mScroller.isFinished()) {
                mScroller.forceFinished(true);
            }
            return true;
        }
    }

    /**
     * Callbacks through which the guide reports user actions. onEventClicked also fires for every
     * selection made by selectTopicByTime, not only for taps, and onSelectedChannelByNumber
     * receives a raw key code.
     */
    public interface EPGClickListener {
        void onChannelClicked(int position, ChannelItem channelItem);

        void onEventClicked(int position, int topicPosition, ItemTopic eventInfo);

        void onResetButtonClicked();

        void onFavoriteClicked(int position, ChannelItem channelItem);

        void onLongClicked(int position, ItemTopic eventInfo);

        void onSelectedChannelByNumber(int channelNumber);
    }
}
