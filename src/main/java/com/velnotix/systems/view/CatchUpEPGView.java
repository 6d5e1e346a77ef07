package com.velnotix.systems.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Scroller;

import com.velnotix.systems.R;
import com.velnotix.systems.main.dark.MainDarkActivity;
import com.velnotix.systems.model.ArrayChannelItem;
import com.velnotix.systems.model.ArrayItemTopic;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CatchUpEPGView extends ViewGroup {
    /**
     * Two hours (7,200,000 ms) span the program area width; calculateMillisPerPixel divides this
     * by that width, and calculateMaxHorizontalScroll subtracts it from the timeline length.
     */
    public static final int HOURS_IN_VIEWPORT_MILLIS = 2 * 60 * 60 * 1000;
    /**
     * Gap between time bar labels, 30 minutes (1,800,000 ms); drawTimeBar also rounds each label
     * time to a multiple of it.
     */
    public static final int TIME_LABEL_SPACING_MILLIS = 30 * 60 * 1000;
    public static final int DAYS_FORWARD_MILLIS = 0;
    /**
     * Length of timeline before BASE_TIME; calculateDaysBackMills sets it to one day (86,400,000
     * ms), and it fixes both the timeline start and how far the guide can scroll horizontally.
     */
    private int DAYS_BACK_MILLIS = 0;

    /**
     * Reference instant, read from Utils.CurrentTime() on each recalculation; the timeline starts
     * at BASE_TIME - DAYS_BACK_MILLIS, and getNearestTopicItem uses it in place of a null time.
     */
    private Long BASE_TIME = 0L;

    private View.OnKeyListener m_keyListener;
    /**
     * Channel and topic drawn in mPlayingChannelBackgroundColor. Channel cells match the channel
     * by m_sTvNum, while topic blocks match only the same ChannelItem object and the topic object
     * at currentPlayingEventIndex inside it.
     */
    private ChannelItem currentPlayingChannelItem;
    private int currentPlayingEventIndex = -1;

    /**
     * Scratch rectangles reused on every frame: mDrawingRect is passed down and overwritten by
     * each draw step, mClipRect is rebuilt before each clipRect call, and mMeasuringRect holds
     * text bounds and the rectangles returned by calculateChannelsHitArea and
     * calculateProgramsHitArea, so a returned hit area is valid only until the next such call.
     */
    private final Rect mDrawingRect;
    private final Rect mClipRect;
    private final Rect mMeasuringRect;
    /**
     * One Paint is shared by all drawing; each step sets colour and text size before use, and
     * steps that change alignment or typeface set them back.
     */
    private final Paint mPaint;

    private final GestureDetector mGestureDetector;
    /**
     * Drives flings: onFling starts it, onDraw advances it frame by frame, and onDown stops it.
     */
    private final Scroller mScroller;

    private ArrayChannelItem epgData = null;
    private EPGClickListener mClickListener;
    private Handler timeLineHandler = new Handler();

    /**
     * Time at content x = 0, which resetBoundaries sets to BASE_TIME - DAYS_BACK_MILLIS; getXFrom
     * and getTimeFrom convert relative to it.
     */
    private long mTimeOffset;
    /**
     * Times at the left and right edges of the visible content, recomputed from the scroll
     * position in onDraw whenever there are channels; isEventVisible and the time labels depend on
     * them.
     */
    private long mTimeLowerBoundary;
    private long mTimeUpperBoundary;
    /**
     * Whole milliseconds represented by one horizontal pixel, from calculateMillisPerPixel.
     */
    private long mMillisPerPixel;

    /**
     * Upper scroll limits used to clamp onScroll and onFling; the lower limit on both axes is 0.
     */
    private int mMaxHorizontalScroll;
    private int mMaxVerticalScroll;

    private final int mChannelLayoutMargin;
    private final int mChannelLayoutPadding;
    private final int mChannelNumberWidth;
    private final int mChannelLayoutHeight;
    private final int mChannelLayoutWidth;
    private final int mEventLayoutTextColor;
    private final int mEventLayoutTextSize;
    private final int mTimeBarHeight;
    private final int mTimeBarIndicatorWidth;
    private final int mTimeBarTextSize;
    private final int mTimeBarLineWidth;
    private final int mTimeBarLineColor;
    private final int mResetButtonSize;
    private final int mResetButtonMargin;
    private final Bitmap mResetButtonIcon;
    private final int mChannelLayoutBackground;
    private final int mEventLayoutBackground;
    private final int mEventLayoutBackgroundCurrent;
    private final int mPlayingChannelBackgroundColor;
    private final int mMarginColor;

    /**
     * Selected channel index into epgData and topic index into that channel's m_arrItemTopic, -1
     * when nothing is selected. The m_bIsSelected flag on the topic they point to is kept in step:
     * each path that moves the selection first clears the flag on the old topic when the old
     * indices are still in range.
     */
    private int m_iSelectedChannel;
    private int m_iSelectedTopic;
    /**
     * Set only while the up and down keys select a topic in the next channel, so selectTopicByTime
     * keeps the horizontal position unless the chosen topic lies outside the visible time span.
     */
    private boolean m_bIsScrollLocked;

    private Runnable runnableTimeLineUpdate = new Runnable() {
        @Override
        public void run() {
            if (shouldDrawTimeLine(Utils.CurrentTime().getTime()))
                redraw();
            timeLineHandler.postDelayed(runnableTimeLineUpdate, 5000);
        }
    };

    /**
     * Set once a long ENTER or DPAD_CENTER press has fired onFavoriteClicked, so the ACTION_UP
     * that ends that press is consumed without also firing onChannelClicked.
     */
    private boolean bIsLongClickChecked;
    /**
     * When true (the "skin_epg" preference, default true), the selected channel's row is drawn
     * three row units tall and every later row is shifted down by two units.
     */
    private boolean m_bIsEnlarge;

    public CatchUpEPGView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        this.mDrawingRect = new Rect();
        this.mClipRect = new Rect();
        this.mMeasuringRect = new Rect();
        this.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mGestureDetector = new GestureDetector(context, new OnGestureListener());
        this.mScroller = new Scroller(context);
        // A friction of 0.2 is higher than the platform's default scroll friction, so flings slow
        // down sooner and travel less far.
        this.mScroller.setFriction(0.2f);
        // Skin index 3, from the "current_skin_index" preference (default "5"), uses the wider
        // pad_5dp gap between cells; the same skin also selects the event_simple_color block
        // background, transparent gaps and, in drawEvent, rounded block corners.
        if (Integer.parseInt(Utils.getSharePreferenceValue(getContext(), "current_skin_index", "5")) == 3) {
            this.mChannelLayoutMargin = this.getResources().getDimensionPixelOffset(R.dimen.pad_5dp);
        } else {
            this.mChannelLayoutMargin = this.getResources().getDimensionPixelOffset(R.dimen.pad_2dp);
        }
        this.mChannelLayoutPadding = this.getResources().getDimensionPixelSize(R.dimen.pad_5dp);
        this.mChannelNumberWidth = this.getResources().getDimensionPixelOffset(R.dimen.img_size_45dp);
        this.mChannelLayoutHeight = this.getResources().getDimensionPixelSize(R.dimen.img_size_70dp);
        // The channel column is the logo area plus mChannelNumberWidth, the narrow left part of
        // each cell that holds the favorite icon.
        this.mChannelLayoutWidth = this.getResources().getDimensionPixelSize(R.dimen.img_size_90dp) + mChannelNumberWidth;
        this.mChannelLayoutBackground = this.getResources().getColor(R.color.item_back_color);
        mPlayingChannelBackgroundColor = this.getResources().getColor(R.color.colorAccent);

        if (Integer.parseInt(Utils.getSharePreferenceValue(getContext(), "current_skin_index", "5")) == 3) {
            this.mEventLayoutBackground = this.getResources().getColor(R.color.event_simple_color);
        } else {
            this.mEventLayoutBackground = this.getResources().getColor(R.color.item_back_color);
        }
        this.mEventLayoutBackgroundCurrent = this.getResources().getColor(R.color.item_back_selected_color);

        // -1 as an int is 0xFFFFFFFF, which Android reads as opaque white.
        this.mEventLayoutTextColor = -1;
        this.mEventLayoutTextSize = this.getResources().getDimensionPixelSize(R.dimen.font_15sp);

        this.mTimeBarHeight = this.getResources().getDimensionPixelSize(R.dimen.time_bar_height);
        this.mTimeBarIndicatorWidth = this.getResources().getDimensionPixelOffset(R.dimen.margin_7dp);
        this.mTimeBarTextSize = this.getResources().getDimensionPixelSize(R.dimen.font_15sp);
        this.mTimeBarLineWidth = this.getResources().getDimensionPixelSize(R.dimen.pad_2dp);
        this.mTimeBarLineColor = this.getResources().getColor(R.color.timeline_stick);
        if (Integer.parseInt(Utils.getSharePreferenceValue(getContext(), "current_skin_index", "5")) == 3) {
            this.mMarginColor = this.getResources().getColor(android.R.color.transparent);
        } else {
            this.mMarginColor = this.getResources().getColor(R.color.margin_color);
        }

        this.mResetButtonSize = this.getResources().getDimensionPixelSize(R.dimen.img_size_30dp);
        this.mResetButtonMargin = this.getResources().getDimensionPixelSize(R.dimen.margin_15dp);
        final BitmapFactory.Options resetBitmapOptions = new BitmapFactory.Options();
        resetBitmapOptions.outWidth = mResetButtonSize;
        resetBitmapOptions.outHeight = mResetButtonSize;
        this.mResetButtonIcon = BitmapFactory.decodeResource(getResources(), R.drawable.reset, resetBitmapOptions);

        // No selection yet; recalculateAndRedraw picks channel 0 and topic 0 once data and size
        // are known.
        m_iSelectedChannel = -1;
        m_iSelectedTopic = -1;
        m_bIsScrollLocked = false;

        m_bIsEnlarge = Boolean.parseBoolean(Utils.getSharePreferenceValue(getContext(), "skin_epg", String.valueOf(true)));
        setKeyListener();
        bIsLongClickChecked = false;

        registerTreeObserver();
    }

    public CatchUpEPGView(Context context) {
        this(context, null);
        registerTreeObserver();
    }

    public CatchUpEPGView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        registerTreeObserver();
    }

    /**
     * Defers the first recalculation until a global layout in which the view has a nonzero height,
     * because mMillisPerPixel needs the final width and selectTopicByTime returns early while the
     * height is 0. The listener removes itself after that one call.
     */
    void registerTreeObserver()
    {
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getHeight() > 0)
                {
                    recalculateAndRedraw(true);
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * No child views are placed; the guide is painted entirely in onDraw and scrolled with the
     * view's own scrollX and scrollY.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn before setEPGData has supplied a list.
        if (epgData == null)
            return;

        final int itemCount = epgData.size();

        if (itemCount > 0) {
            // The visible time span must be refreshed before drawing, since isEventVisible and the
            // label positions read it. Example: at 4,500 ms per pixel, scrollX 800 gives a lower
            // boundary of mTimeOffset + 3,600,000, one hour into the timeline.
            mTimeLowerBoundary = getTimeFrom(getScrollX());
            mTimeUpperBoundary = getTimeFrom(getScrollX() + getWidth());
            // From here on mDrawingRect is scratch only: each draw step overwrites it.
            mDrawingRect.left = getScrollX();
            mDrawingRect.top = getScrollY();
            mDrawingRect.right = mDrawingRect.left + getWidth();
            mDrawingRect.bottom = mDrawingRect.top + getHeight();

            // The time bar is drawn last so it covers any part of a row scrolled beneath it.
            drawChannelListItems(canvas, mDrawingRect);
            drawEvents(canvas, mDrawingRect);
            drawTimeBar(canvas, mDrawingRect);

            // During a fling each frame moves the scroll position; scrollTo invalidates the view
            // when the position changes, so onDraw keeps running until the Scroller finishes.
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new width changes mMillisPerPixel and the scroll limits, so the whole timeline is
        // rebuilt.
        this.recalculateAndRedraw(false);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // All touch input goes to the gesture detector; its listener returns true from onDown, so
        // the view receives the rest of each gesture.
        return mGestureDetector.onTouchEvent(event);
    }

    private void drawResetButton(final Canvas canvas) {
        if (!shouldDrawTimeLine(System.currentTimeMillis())) {
            final Rect resetButtonHitArea = calculateResetButtonHitArea();
            mPaint.setColor(mTimeBarLineColor);
            canvas.drawCircle(resetButtonHitArea.right - mResetButtonSize / 2, resetButtonHitArea.bottom - mResetButtonSize / 2, Math.min(resetButtonHitArea.width(), resetButtonHitArea.height()) / 2, mPaint);
            resetButtonHitArea.left += this.mChannelLayoutPadding;
            resetButtonHitArea.right -= this.mChannelLayoutPadding;
            resetButtonHitArea.top += this.mChannelLayoutPadding;
            resetButtonHitArea.bottom -= this.mChannelLayoutPadding;
            canvas.drawBitmap(mResetButtonIcon, null, resetButtonHitArea, mPaint);
        }
    }

    /**
     * Does not redraw; call redraw for the highlight to change on screen.
     */
    public void setPlayingChannelItem(ChannelItem item) {
        currentPlayingChannelItem = item;
    }

    public ChannelItem getPlayingChannelItem() {
        return currentPlayingChannelItem;
    }

    /**
     * Index into currentPlayingChannelItem's topic list; like the channel setter it does not
     * redraw.
     */
    public void setCurrentPlayingEventIndex(int index)
    {
        currentPlayingEventIndex = index;
    }

    public int getCurrentPlayingEventIndex()
    {
        return currentPlayingEventIndex;
    }

    public int getSelectedChannelIndex()
    {
        return m_iSelectedChannel;
    }

    public int getSelectedTopicIndex()
    {
        return m_iSelectedTopic;
    }

    /**
     * Handles keys for the guide and returns whether the key was consumed; it is the view's
     * OnKeyListener and can also be called by a host. Every handled key except BACK and MENU reads
     * epgData, so setEPGData must have been called first, and ENTER and long press also call
     * mClickListener.
     */
    public boolean processKeyEvent(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                if (event.getAction() == KeyEvent.ACTION_DOWN && epgData.size() > 0) {
                    // From here on, m_iSelectedTopic may lie outside the current channel's list
                    // only when that channel has no topics.
                    if (m_iSelectedChannel > -1) {
                        // The current topic's start time is carried to the next channel so the
                        // selection stays at about the same time of day.
                        Date selectedTime = null;
                        boolean bHasTopic = m_iSelectedTopic > -1 && m_iSelectedTopic < epgData.get(m_iSelectedChannel).m_arrItemTopic.size();
                        if (bHasTopic && epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart != null)
                            selectedTime = new Date(epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart.getTime());
                        if (bHasTopic)
                            epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_bIsSelected = false;

                        // Moving up from channel 0 wraps to the last channel.
                        if (--m_iSelectedChannel < 0)
                            m_iSelectedChannel = epgData.size() - 1;

                        // If the current topic has no start, or its start lies left of the visible
                        // program area (behind the channel column or scrolled off), the view's
                        // lower time boundary, the time at content x = scrollX, is used instead.
                        // Example: a topic starting at 09:00 while the view shows from 10:00 makes
                        // the next channel select from about 10:00.
                        if (selectedTime == null || getXFrom(selectedTime.getTime()) < getScrollX() + this.mChannelLayoutWidth) {
                            if (selectedTime == null)
                                selectedTime = new Date();
                            selectedTime.setTime(getTimeFrom(getScrollX()));
                        }
                        // Locked so that only vertical scrolling follows, unless the new topic
                        // lies outside the visible time span.
                        m_bIsScrollLocked = true;
                        selectTopicByTime(selectedTime);
                        m_bIsScrollLocked = false;
                    }
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                if (event.getAction() == KeyEvent.ACTION_DOWN && epgData.size() > 0) {
                    if (m_iSelectedChannel > -1) {
                        Date selectedTime = null;
                        boolean bHasTopic = m_iSelectedTopic > -1 && m_iSelectedTopic < epgData.get(m_iSelectedChannel).m_arrItemTopic.size();
                        if (bHasTopic && epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart != null)
                            selectedTime = new Date(epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart.getTime());
                        if (bHasTopic)
                            epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_bIsSelected = false;
                        // Moving down past the last channel wraps to channel 0.
                        if (++m_iSelectedChannel > epgData.size() - 1)
                            m_iSelectedChannel = 0;

                        if (selectedTime == null || getXFrom(selectedTime.getTime()) < getScrollX() + this.mChannelLayoutWidth) {
                            if (selectedTime == null)
                                selectedTime = new Date();
                            selectedTime.setTime(getTimeFrom(getScrollX()));
                        }
                        m_bIsScrollLocked = true;
                        selectTopicByTime(selectedTime);
                        m_bIsScrollLocked = false;
                    }
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Moves one topic left. At the first topic, or on a channel with one topic,
                    // the index is reset to 0 and focus stays here.
                    if ((--m_iSelectedTopic) > -1 && epgData.get(m_iSelectedChannel).m_arrItemTopic.size() > 1) {
                        epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic+1).m_bIsSelected = false;
                        Date selectedTime = epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart == null ? null : new Date(epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart.getTime());
                        selectTopicByTime(selectedTime);
                    } else {
                        m_iSelectedTopic = 0;
                    }
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (event.getAction() == KeyEvent.ACTION_DOWN && epgData.size() > 0) {
                    if (m_iSelectedChannel > -1) {
                        // Advances to the next topic; on the last one, or on a channel with a
                        // single topic, the increment is undone and nothing changes. A topic
                        // without a start date passes null, which getNearestTopicItem replaces
                        // with BASE_TIME.
                        if (++m_iSelectedTopic < epgData.get(m_iSelectedChannel).m_arrItemTopic.size() && epgData.get(m_iSelectedChannel).m_arrItemTopic.size() > 1) {
                            epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic-1).m_bIsSelected = false;
                            Date selectedTime = epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart == null ? null : new Date(epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart.getTime());
                            selectTopicByTime(selectedTime);
                        } else {
                            m_iSelectedTopic--;
                        }
                    }
                }
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // The ACTION_UP after a long press that already fired onFavoriteClicked only
                    // clears the flag.
                    if (bIsLongClickChecked)
                    {
                        bIsLongClickChecked = false;
                        return true;
                    }
                    // When the guide is hidden, ENTER takes no action, but the key is still
                    // consumed.
                    if (this.getVisibility() == VISIBLE) {
                        if (epgData.size() > 0 && m_iSelectedChannel > -1) {
                            redraw();
                            mClickListener.onChannelClicked(m_iSelectedChannel, epgData.get(m_iSelectedChannel));
                        }
                    }
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.isLongPress())
                {
                    if (bIsLongClickChecked || m_iSelectedChannel < 0)
                        return false;
                    mClickListener.onFavoriteClicked(m_iSelectedChannel, epgData.get(m_iSelectedChannel));
                    bIsLongClickChecked = true;
                    return true;
                }
                // Other ENTER actions are not consumed.
                return false;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
                // BACK and MENU: under skin index 4, a MainDarkActivity host is told through
                // onLostFocus. The key is consumed on every action.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (Integer.parseInt(Utils.getSharePreferenceValue(getContext(), "current_skin_index", "5")) == 4) {
                        if (getContext() instanceof MainDarkActivity) {
                            mClickListener.onLostFocus();
                        }
                    }
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Installs processKeyEvent as the OnKeyListener, so keys reach it while the view has focus,
     * before the view's default key handling.
     */
    public void setKeyListener()
    {
        m_keyListener = (v, keyCode, event) -> processKeyEvent(keyCode, event);

        setOnKeyListener(m_keyListener);
    }

    /**
     * Finds the topic on m_iSelectedChannel whose start is the latest one not after the target
     * (timeLabel, or BASE_TIME when it is null), assuming topics are in start order. Returns -1
     * for an empty list, 0 when the first topic has no dates or starts after the target, and the
     * last index when every start is before it. Example: starts 10:00, 10:30, 11:00 and target
     * 10:45 give index 1; target 11:00 gives 2. Topics after the first need a start date.
     */
    private int getNearestTopicItem(final Date timeLabel) {
        if (epgData.get(m_iSelectedChannel).m_arrItemTopic.size() <= 0)
            return -1;

        int programIdx = 0;
        ItemTopic item = epgData.get(m_iSelectedChannel).m_arrItemTopic.get(0);
        if (item.m_dateTopicStart == null && item.m_dateTopicEnd == null)
            return programIdx;

        long min = (timeLabel == null ? BASE_TIME : timeLabel.getTime()) - item.m_dateTopicStart.getTime();
        if (min < 0)
            return programIdx;

        // The scan stops at the first topic starting at or after the target; an exact start match
        // picks that topic, otherwise the one before it.
        for (int i = 1; i < epgData.get(m_iSelectedChannel).m_arrItemTopic.size(); i++) {
            item = epgData.get(m_iSelectedChannel).m_arrItemTopic.get(i);
            long distance = (timeLabel == null ? BASE_TIME : timeLabel.getTime()) - item.m_dateTopicStart.getTime();
            if (min > 0 && distance > 0) {
                programIdx = i;
                min = distance;
            } else if (distance <= 0) {
                if (distance * -1 == 0)
                    programIdx = i;
                else
                    programIdx = i - 1;
                break;
            }
        }

        return programIdx;
    }

    /**
     * Selects the nearest topic on m_iSelectedChannel and scrolls it into view. Does nothing while
     * the view has no height. A Date that lies before the timeline start is changed in place.
     * Every call that finds a topic ends with onEventClicked, so the listener has to be set before
     * any selection.
     */
    private void selectTopicByTime(final Date timeLabel) {
        // Before the view has a height, selection is skipped; the recalculation that
        // registerTreeObserver runs after layout selects again.
        if (getHeight() <= 0)
            return;
        final ChannelItem resultItem = epgData.get(m_iSelectedChannel);
        // Any index set beforehand is replaced by the topic nearest to timeLabel, so callers that
        // set m_iSelectedTopic first only choose the time.
        m_iSelectedTopic = getNearestTopicItem(timeLabel);
        // A channel with no topics leaves m_iSelectedTopic at -1 and only redraws, without calling
        // the listener.
        if (m_iSelectedTopic < 0) {
            redraw();
            return;
        }

        epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_bIsSelected = true;
        if (timeLabel != null && timeLabel.before(new Date(BASE_TIME - DAYS_BACK_MILLIS))) {
            timeLabel.setTime(BASE_TIME - DAYS_BACK_MILLIS);
        }
        final int scrollX = getScrollX();
        final int scrollY = getScrollY();
        // start and end are the scrollX values that would put the topic's start or end at the left
        // edge of the program area, just right of the channel column. A missing start keeps the
        // current scrollX, and a missing end uses the view's right edge.
        final int start = resultItem.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart == null ? scrollX : getXFrom(resultItem.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart.getTime()) - this.mChannelLayoutWidth - this.mChannelLayoutMargin;
        final int end = resultItem.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicEnd == null ? scrollX + getWidth() : getXFrom(resultItem.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicEnd.getTime()) - this.mChannelLayoutWidth - this.mChannelLayoutMargin;
        // top becomes the scrollY that puts the row just below the time bar, and bottom is the
        // row's lower edge in the same terms, three row units down in enlarged mode.
        int top = getTopFrom(m_iSelectedChannel);

        top -= this.mTimeBarHeight;
        top -= this.mChannelLayoutMargin;
        int bottom = top + this.mChannelLayoutHeight + this.mChannelLayoutMargin;
        if (m_bIsEnlarge)
            bottom += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;

        // Example of the horizontal case: program area 1,600 px wide, scrollX 1,000, topic start
        // 1,400 and end 3,200. horizontalScroll is 400 and lies inside the area, so the topic
        // already begins on screen; it is capped by maxHorizontalScroll = 3,200 - 1,000 - 1,600 =
        // 600, leaving 400. Had end been 2,000, maxHorizontalScroll would be -600 and no
        // horizontal scroll would happen. A topic starting left of the view or beyond its width
        // scrolls so its start meets the channel column.
        int horizontalScroll = start - scrollX;
        int verticalScroll = top - scrollY;
        int maxHorizontalScroll = end - scrollX - (getWidth() - this.mChannelLayoutWidth - this.mChannelLayoutMargin);
        int maxVerticalScroll = bottom - scrollY - ((getHeight() - mTimeBarHeight - mChannelLayoutMargin));

        if (horizontalScroll >= 0 && horizontalScroll <= getWidth() - this.mChannelLayoutWidth - this.mChannelLayoutMargin) {
            if (maxHorizontalScroll > 0)
                horizontalScroll = Math.min(horizontalScroll, maxHorizontalScroll);
            else
                horizontalScroll = 0;
        }
        // A row below the top is scrolled only as far as needed to show its bottom, or up to
        // mMaxVerticalScroll when it starts beyond the visible height; a row above the view (a
        // negative amount) is scrolled fully to the top.
        if (verticalScroll >= 0) {
            if (verticalScroll > getHeight() - mTimeBarHeight - mChannelLayoutMargin)
                verticalScroll = Math.min(verticalScroll, mMaxVerticalScroll);
            else if (maxVerticalScroll > 0)
                verticalScroll = Math.min(verticalScroll, maxVerticalScroll);
            else
                verticalScroll = 0;
        }
        // Vertical scrolling always applies. Horizontal scrolling is skipped while
        // m_bIsScrollLocked is set, unless the topic has both dates and lies outside the visible
        // time span.
        scrollBy(!m_bIsScrollLocked || (resultItem.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart != null && resultItem.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicEnd != null && !isEventVisible(resultItem.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart.getTime(), resultItem.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicEnd.getTime())) ? horizontalScroll : 0, verticalScroll);

        // Every selection that finds a topic is reported, including those made by
        // recalculateAndRedraw.
        mClickListener.onEventClicked(m_iSelectedChannel, m_iSelectedTopic, epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic));

        redraw();
    }

    /**
     * Selects channelIdx at the time shown just right of the channel column, so the guide keeps
     * its horizontal position. channelIdx is not range-checked here; onSingleTapUp passes a row
     * derived from the tap.
     */
    public void setCurrentChannel(final int channelIdx) {
        if (epgData.size() > 0) {
            final Date timeLabel = new Date(getTimeFrom(getScrollX() + this.mChannelLayoutWidth + this.mChannelLayoutMargin));

            if (m_iSelectedChannel > -1 && m_iSelectedChannel < epgData.size() && m_iSelectedTopic > -1 && m_iSelectedTopic < epgData.get(m_iSelectedChannel).m_arrItemTopic.size())
                epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_bIsSelected = false;

            m_iSelectedChannel = channelIdx;
            selectTopicByTime(timeLabel);
        }
    }

    /**
     * Passes the given topic's start date to selectTopicByTime, which then picks the topic nearest
     * to that time, normally the same one. Both indices must be in range.
     */
    public void setCurrentChannelTopic(final int channelIdx, final int topicIdx) {
        if (epgData.size() > 0) {
            if (m_iSelectedChannel > -1 && m_iSelectedChannel < epgData.size() && m_iSelectedTopic > -1 && m_iSelectedTopic < epgData.get(m_iSelectedChannel).m_arrItemTopic.size())
                epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_bIsSelected = false;

            m_iSelectedChannel = channelIdx;
            m_iSelectedTopic = topicIdx;

            selectTopicByTime(epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart);
        }
    }

    /**
     * Draws the time bar over the program area: a margin-coloured strip along its bottom, a
     * background, and four labels clipped to the area right of the channel column, then the day
     * cell at its left.
     */
    private void drawTimeBar(final Canvas canvas, final Rect timeBarRect) {
        timeBarRect.left = getScrollX() + mChannelLayoutWidth;
        timeBarRect.top = getScrollY();
        timeBarRect.right = timeBarRect.left + getWidth();
        timeBarRect.bottom = timeBarRect.top + mTimeBarHeight;

        mPaint.setColor(mMarginColor);
        canvas.drawRect(new Rect(timeBarRect.left, timeBarRect.bottom, timeBarRect.right + mChannelLayoutMargin / 2, timeBarRect.bottom + this.mChannelLayoutMargin / 2), mPaint);

        mClipRect.left = getScrollX() + this.mChannelLayoutWidth;
        mClipRect.top = getScrollY();
        mClipRect.right = getScrollX() + getWidth();
        mClipRect.bottom = mClipRect.top + this.mTimeBarHeight;

        canvas.save();

        canvas.clipRect(mClipRect);

        mPaint.setColor(mChannelLayoutBackground);
        canvas.drawRect(timeBarRect, mPaint);

        // Draw the time labels
        mPaint.setColor(mEventLayoutTextColor);
        mPaint.setTextSize(this.mTimeBarTextSize);
        for (int i = 0; i < 4; i++) {
            // Rounds to the nearest 30-minute multiple of epoch time: adding 15 minutes before the
            // integer divide and multiply by 1,800,000 turns truncation into rounding. Example: a
            // lower boundary of 10:07 UTC gives labels at 10:00, 10:30, 11:00 and 11:30 UTC;
            // labels left of the visible area are clipped.
            final long time = (mTimeLowerBoundary + (i * TIME_LABEL_SPACING_MILLIS) + TIME_LABEL_SPACING_MILLIS / 2) / TIME_LABEL_SPACING_MILLIS * TIME_LABEL_SPACING_MILLIS;

            // Each label's text starts at the x of its own time, so its left edge marks that
            // instant.
            canvas.drawText(Utils.getShortTime(getContext(), time), getXFrom(time), timeBarRect.top + (timeBarRect.bottom - timeBarRect.top) / 2 + this.mTimeBarTextSize / 2, mPaint);
        }

        canvas.restore();

        drawTimeBarDayIndicator(canvas, timeBarRect);

    }

    /**
     * Fills the corner cell above the channel column with the date of the left time boundary,
     * formatted with the pattern "E, MMM d" in the default locale and centred in the cell.
     */
    private void drawTimeBarDayIndicator(final Canvas canvas, final Rect timeBarRect) {

        timeBarRect.left = getScrollX();
        timeBarRect.top = getScrollY();
        timeBarRect.right = timeBarRect.left + this.mChannelLayoutWidth;
        timeBarRect.bottom = timeBarRect.top + mTimeBarHeight;

        mPaint.setColor(mChannelLayoutBackground);
        canvas.drawRect(timeBarRect, mPaint);

        mPaint.setColor(mEventLayoutTextColor);
        mPaint.setTextSize(this.mTimeBarTextSize);

        // Alignment is switched to centre only for this text and set back to LEFT, which every
        // other text call here assumes.
        mPaint.setTextAlign(Paint.Align.CENTER);
        final String today = new SimpleDateFormat("E, MMM d").format(mTimeLowerBoundary);
        canvas.drawText(today, timeBarRect.left + (timeBarRect.right - timeBarRect.left) / 2, timeBarRect.top + (timeBarRect.bottom - timeBarRect.top) / 2 + mTimeBarTextSize / 2, mPaint);
        mPaint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawTimeLine(Canvas canvas, Rect timeLineRect) {

        long now = System.currentTimeMillis();

        mClipRect.left = getScrollX();
        mClipRect.top = getScrollY() + mTimeBarHeight;
        mClipRect.right = getScrollX() + getWidth();
        mClipRect.bottom = mClipRect.top + getHeight();

        canvas.save();

        // clip time line to program area
        canvas.clipRect(mClipRect);

        if (shouldDrawTimeLine(now)) {

            timeLineRect.left = getXFrom(now) - this.mTimeBarLineWidth;
            timeLineRect.top = getScrollY() + this.mTimeBarHeight + this.mTimeBarIndicatorWidth;
            timeLineRect.right = timeLineRect.left + mTimeBarLineWidth;
            timeLineRect.bottom = timeLineRect.top + getHeight();

            mPaint.setColor(mTimeBarLineColor);
            canvas.drawRect(timeLineRect, mPaint);

            // Draw time line indicator
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaint.setAntiAlias(true);
            final Path path = new Path();
            path.moveTo(timeLineRect.left, timeLineRect.top);
            path.lineTo(timeLineRect.left - this.mTimeBarIndicatorWidth / 2, timeLineRect.top - this.mTimeBarIndicatorWidth);
            path.lineTo(timeLineRect.left + this.mTimeBarIndicatorWidth / 2 + mTimeBarLineWidth, timeLineRect.top - this.mTimeBarIndicatorWidth);
            path.lineTo(timeLineRect.right, timeLineRect.top);
            path.lineTo(timeLineRect.left, timeLineRect.top);
            path.close();

            canvas.drawPath(path, mPaint);
        }

        canvas.restore();
    }

    /**
     * Draws topic blocks for the rows between getFirstVisibleChannelPosition and
     * getLastVisibleChannelPosition, each clipped to its own row right of the channel column so
     * blocks never spill into channel cells or a neighbouring row.
     */
    private void drawEvents(final Canvas canvas, final Rect programDrawRect) {
        final int channelOffset = getFirstVisibleChannelPosition();
        final int numChannels = getLastVisibleChannelPosition();

        mClipRect.left = getScrollX();
        mClipRect.top = getScrollY() + mTimeBarHeight;
        mClipRect.right = getScrollX() + getWidth();
        mClipRect.bottom = mClipRect.top + getHeight();

        canvas.save();

        canvas.clipRect(mClipRect);

        // numChannels holds the last visible index, so the loop includes it.
        for (int channelIndex = channelOffset; channelIndex <= numChannels; channelIndex++) {

            mClipRect.left = getScrollX() + this.mChannelLayoutWidth + this.mChannelLayoutMargin;
            mClipRect.top = getTopFrom(channelIndex) - this.mChannelLayoutMargin / 2;
            mClipRect.right = getScrollX() + getWidth();
            mClipRect.bottom = mClipRect.top + mChannelLayoutHeight + mChannelLayoutMargin;

            // In enlarged mode the clip follows the row: three units tall for the selected channel
            // and two units lower for channels after it.
            if (m_bIsEnlarge) {
                if (channelIndex == m_iSelectedChannel)
                    mClipRect.bottom += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
                else if (channelIndex > m_iSelectedChannel) {
                    mClipRect.top += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
                    mClipRect.bottom += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
                }
            }

            canvas.save();
            canvas.clipRect(mClipRect);

            boolean eventsDrawn = false;
            // Topics are taken to be in time order: those before the visible span are skipped, and
            // once one block is drawn, the first topic that is dateless or out of view ends the
            // row.
            for (final ItemTopic program : epgData.get(channelIndex).m_arrItemTopic) {
                if (program.m_dateTopicStart == null || program.m_dateTopicEnd == null || !isEventVisible(program.m_dateTopicStart.getTime(), program.m_dateTopicEnd.getTime())) {
                    if (eventsDrawn)
                        break;
                    else
                        continue;
                }
                eventsDrawn = true;

                drawEvent(canvas, channelIndex, program, programDrawRect);

            }
            canvas.restore();
        }
        canvas.restore();
    }

    /**
     * Draws one topic block: margin strips, a background coloured by selection, reminder or
     * playing state, and its title; on the selected channel it also draws the time range and as
     * many description lines as fit.
     */
    private void drawEvent(Canvas canvas, int channelIndex, ItemTopic event, Rect eventRect) {
        // A topic without both dates fills the whole visible width of its row.
        if (event.m_dateTopicStart == null || event.m_dateTopicEnd == null)
        {
            eventRect.left = getScrollX() + this.mChannelLayoutWidth + this.mChannelLayoutMargin;
            eventRect.top = getTopFrom(channelIndex);
            if (m_bIsEnlarge && channelIndex > m_iSelectedChannel)
                eventRect.top += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
            eventRect.right = getScrollX() + getWidth();
            eventRect.bottom = eventRect.top + mChannelLayoutHeight;
            if (m_bIsEnlarge && channelIndex == m_iSelectedChannel)
                eventRect.bottom += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
        } else {
            setEventDrawingRectangle(channelIndex, event.m_dateTopicStart.getTime(), event.m_dateTopicEnd.getTime(), eventRect);
        }

        // Four strips in mMarginColor, half a margin wide, frame the block on its left, top, right
        // and bottom.
        mPaint.setColor(mMarginColor);
        canvas.drawRect(new Rect(eventRect.left - this.mChannelLayoutMargin / 2, eventRect.top - this.mChannelLayoutMargin / 2, eventRect.left, eventRect.bottom + this.mChannelLayoutMargin / 2), mPaint);
        canvas.drawRect(new Rect(eventRect.left, eventRect.top - this.mChannelLayoutMargin / 2, eventRect.right, eventRect.top), mPaint);
        canvas.drawRect(new Rect(eventRect.right, eventRect.top - this.mChannelLayoutMargin / 2, eventRect.right + this.mChannelLayoutMargin / 2, eventRect.bottom), mPaint);
        canvas.drawRect(new Rect(eventRect.left, eventRect.bottom, eventRect.right + this.mChannelLayoutMargin / 2, eventRect.bottom + this.mChannelLayoutMargin / 2), mPaint);

        boolean bIsReminder = false;
        // A topic counts as a reminder when IsSameWith matches any entry of
        // AppConstants.REMINDER_TOPIC_ARRAY.
        for (ItemTopic item : AppConstants.REMINDER_TOPIC_ARRAY)
        {
            if (item.IsSameWith(event))
            {
                bIsReminder = true;
                break;
            }
        }

        int backgroundColor;
        // Colour priority: selected, then reminder, then the playing topic, then the normal
        // background. The playing test compares the channel and topic objects by reference.
        if (event.m_bIsSelected)
            backgroundColor = mEventLayoutBackgroundCurrent;
        else if (bIsReminder)
            backgroundColor = mTimeBarLineColor;
        else {
            backgroundColor = epgData.get(channelIndex) == currentPlayingChannelItem && currentPlayingChannelItem.m_arrItemTopic.get(currentPlayingEventIndex) == event ? this.mPlayingChannelBackgroundColor : this.mEventLayoutBackground;
        }

        mPaint.setColor(backgroundColor);
        // Skin index 3 rounds the block corners with a radius taken from the pad_5dp resource.
        if (Integer.parseInt(Utils.getSharePreferenceValue(getContext(), "current_skin_index", "5")) == 3) {
            int radiusPx = this.getResources().getDimensionPixelOffset(R.dimen.pad_5dp);
            RectF r = new RectF(eventRect);
            canvas.drawRoundRect(r, radiusPx, radiusPx, mPaint);
        } else {
            canvas.drawRect(eventRect, mPaint);
        }

        eventRect.left = eventRect.left + this.mChannelLayoutPadding;
        eventRect.right = eventRect.right - this.mChannelLayoutPadding;
        // nBottom keeps the full block bottom for the description loop, while on the selected
        // channel the title band is cut back to the first row unit.
        int nBottom = eventRect.bottom;
        if (channelIndex == m_iSelectedChannel)
            eventRect.bottom = eventRect.top + mChannelLayoutHeight;

        // draw event title

        mPaint.setColor(mEventLayoutTextColor);

        // Topics for which isCurrent() returns false get gray text.
        if (!event.isCurrent())
            mPaint.setColor(this.getResources().getColor(android.R.color.darker_gray));

        if (event.m_bIsSelected)
            mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_20sp));
        else
            mPaint.setTextSize(this.mEventLayoutTextSize);
        mPaint.getTextBounds(event.m_sTitle, 0, event.m_sTitle.length(), mMeasuringRect);
        // Moves top to the title baseline so the text is vertically centred in its band: half the
        // band height plus half the text height.
        eventRect.top += (eventRect.bottom - eventRect.top) / 2 + mMeasuringRect.height() / 2;

        // Make sure the program name doesn't collide with the left edge of the visible area
        final int scrollX = getScrollX();
        final int fixedX = scrollX + this.mChannelLayoutWidth + this.mChannelLayoutMargin + this.mChannelLayoutPadding;
        eventRect.left = Math.max(eventRect.left, fixedX);

        // breakText counts how many characters fit in the remaining width, and the title is cut
        // there with no ellipsis.
        canvas.drawText(event.m_sTitle.substring(0, mPaint.breakText(event.m_sTitle, true, eventRect.right - eventRect.left, null)), eventRect.left, eventRect.top, mPaint);

        // Only the selected channel shows details: a quarter-row band with start and end times in
        // 10sp, then description lines in 12sp.
        if (channelIndex == m_iSelectedChannel) {
            eventRect.top = eventRect.bottom;
            eventRect.bottom = eventRect.top + mChannelLayoutHeight / 4;
            String sDescription = "";
            if (event.m_dateTopicStart != null && event.m_dateTopicEnd != null)
                sDescription = Utils.getShortTime(getContext(), event.m_dateTopicStart.getTime()) + " - " + Utils.getShortTime(getContext(), event.m_dateTopicEnd.getTime());
            mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_10sp));
            mPaint.getTextBounds(sDescription, 0, sDescription.length(), mMeasuringRect);
            eventRect.top += (eventRect.bottom - eventRect.top) / 2;
            canvas.drawText(sDescription.substring(0, mPaint.breakText(sDescription, true, eventRect.right - eventRect.left, null)), eventRect.left, eventRect.top + mMeasuringRect.height() / 2, mPaint);
            sDescription = event.m_sDescription;

            mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_12sp));
            // Each pass moves down one quarter-row band plus a margin and draws as much of the
            // remaining description as fits on one line. When text remains but another band would
            // pass nBottom, the last three characters become "...", or the line becomes "..." if
            // it has at most two. The loop ends when the text runs out or the next band would not
            // fit.
            do {
                eventRect.top = eventRect.bottom + this.mChannelLayoutMargin;
                eventRect.bottom = eventRect.top + mChannelLayoutHeight / 4;
                mPaint.getTextBounds(sDescription, 0, sDescription.length(), mMeasuringRect);
                eventRect.top += (eventRect.bottom - eventRect.top) / 2;
                String sTemp = sDescription.substring(0, mPaint.breakText(sDescription, true, eventRect.right - eventRect.left, null));
                if (sTemp.length() < sDescription.length()) {
                    if ((eventRect.bottom + mChannelLayoutHeight / 4) > nBottom)
                    {
                        if (sTemp.length() > 2)
                            sTemp = sTemp.substring(0, sTemp.length() - 3) + "...";
                        else sTemp = "...";
                    }
                }

                canvas.drawText(sTemp, eventRect.left, eventRect.top + mMeasuringRect.height() / 2, mPaint);

                sDescription = sDescription.replace(sTemp, "");

            } while (sDescription.length() > 0 && (eventRect.bottom + mChannelLayoutHeight / 4) < nBottom);
        }
    }

    /**
     * Maps a topic's times to its block rectangle in content coordinates. The right edge stops one
     * margin short of the end's x, leaving a gap before the next block; example: end x 1,500 and
     * margin 2 give right 1,498.
     */
    private void setEventDrawingRectangle(final int channelIndex, final long start, final long end, final Rect outRect) {
        outRect.left = getXFrom(start);
        outRect.top = getTopFrom(channelIndex);
        if (m_bIsEnlarge && channelIndex > m_iSelectedChannel)
            outRect.top += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
        outRect.right = getXFrom(end) - this.mChannelLayoutMargin;
        outRect.bottom = outRect.top + mChannelLayoutHeight;
        if (m_bIsEnlarge && channelIndex == m_iSelectedChannel)
            outRect.bottom += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
    }

    /**
     * Draws the channel cells of the visible rows, clipped below the time bar so a partly scrolled
     * row does not cover it.
     */
    private void drawChannelListItems(final Canvas canvas, final Rect channelRect) {
        mMeasuringRect.left = getScrollX();
        mMeasuringRect.top = getScrollY();
        mMeasuringRect.right = channelRect.left + this.mChannelLayoutWidth;
        mMeasuringRect.bottom = mMeasuringRect.top + getHeight();

        mClipRect.left = getScrollX();
        mClipRect.top = getScrollY() + mTimeBarHeight;
        mClipRect.right = getScrollX() + getWidth();
        mClipRect.bottom = mClipRect.top + getHeight();

        canvas.save();

        canvas.clipRect(mClipRect);
        mPaint.setColor(mChannelLayoutBackground);

        final int channelStart = getFirstVisibleChannelPosition();
        final int channelEnd = getLastVisibleChannelPosition();

        for (int channelIndex = channelStart; channelIndex <= channelEnd; channelIndex++) {
            drawChannelItem(canvas, channelIndex, channelRect);
        }

        canvas.restore();
    }

    /**
     * Draws one channel cell: a margin strip on its right, a background coloured by playing state,
     * then selection, then default, the favorite icon and the logo; the enlarged selected cell
     * also shows m_sTvNum as bold text.
     */
    private void drawChannelItem(final Canvas canvas, final int channelIndex, final Rect channelRect) {
        channelRect.left = getScrollX();
        channelRect.top = getTopFrom(channelIndex);
        channelRect.right = channelRect.left + this.mChannelLayoutWidth;
        channelRect.bottom = channelRect.top + mChannelLayoutHeight;
        if (m_bIsEnlarge) {
            if (channelIndex == m_iSelectedChannel)
                channelRect.bottom += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
            else if (channelIndex > m_iSelectedChannel) {
                channelRect.top += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
                channelRect.bottom += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
            }
        }

        mPaint.setColor(mMarginColor);
        canvas.drawRect(new Rect(channelRect.right, channelRect.top - this.mChannelLayoutMargin / 2, channelRect.right + this.mChannelLayoutMargin, channelRect.bottom + this.mChannelLayoutMargin / 2), mPaint);

        // The playing channel is matched by m_sTvNum, so it stays highlighted even when epgData
        // holds a different object for the same channel.
        if (currentPlayingChannelItem != null && epgData.get(channelIndex).m_sTvNum.equals(currentPlayingChannelItem.m_sTvNum))
            mPaint.setColor(mPlayingChannelBackgroundColor);
        else if (channelIndex == m_iSelectedChannel)
            mPaint.setColor(mEventLayoutBackgroundCurrent);
        else
            mPaint.setColor(mEventLayoutBackground);
        canvas.drawRect(channelRect, mPaint);
        Bitmap icon = null;
        Rect channelIconRect = null;
        String url = epgData.get(channelIndex).m_sStreamIcon;
        if (m_bIsEnlarge && channelIndex == m_iSelectedChannel)
        {
            // Enlarged selected cell layout: the favorite icon is centred horizontally one row
            // unit plus 5dp below the cell top, m_sTvNum is drawn under it, and the logo goes in
            // the first row unit at the top.
            channelRect.top = (int) (channelRect.top + mChannelLayoutHeight * 1.5);
            channelRect.left += mChannelNumberWidth / 4;
            channelRect.right -= mChannelNumberWidth / 4;
            int nOriginBottom = channelRect.bottom;
            int nOriginLeft = channelRect.left;
            int nOriginRight = channelRect.right;
            channelRect.top += this.getResources().getDimensionPixelOffset(R.dimen.margin_5dp) - this.mChannelLayoutHeight / 2;
            channelRect.bottom = channelRect.top + this.mChannelLayoutHeight - this.getResources().getDimensionPixelOffset(R.dimen.margin_5dp) * 2;
            channelRect.left += (channelRect.width() - mChannelNumberWidth) / 2;
            channelRect.right = channelRect.left + mChannelNumberWidth;

            if (AppConstants.FAVORITE_CHANNEL.values.contains(epgData.get(channelIndex).m_sTvNum))
                icon = BitmapFactory.decodeResource(getResources(), R.drawable.favorite);
            else
                icon = BitmapFactory.decodeResource(getResources(), R.drawable.favorite_normal);

            // getDrawingRectForChannelImage adjusts channelRect in place and returns it, so
            // channelIconRect and channelRect are the same object from here on, and later changes
            // to channelRect also set where the logo is drawn.
            channelIconRect = getDrawingRectForChannelImage(channelRect, icon);
            canvas.drawBitmap(icon, null, channelIconRect, null);

            channelRect.top = channelRect.bottom;
            channelRect.bottom = nOriginBottom - this.mChannelLayoutHeight / 2;
            channelRect.left = nOriginLeft;
            channelRect.right = nOriginRight;
            // draw channel title

            mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_20sp));
            mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            String channelName = String.valueOf(epgData.get(channelIndex).m_sTvNum);
            mPaint.getTextBounds(channelName, 0, channelName.length(), mMeasuringRect);

            int nSY = channelRect.top + (channelRect.bottom - channelRect.top) / 2 + mMeasuringRect.height() / 2;

            // Width allowed for the number text; a shorter number is centred within it, while a
            // longer one is cut by breakText and drawn from the left.
            int nMaxWidth = this.mChannelLayoutWidth - mChannelNumberWidth / 2;
            int nBreadText = mPaint.breakText(channelName, true, nMaxWidth, null);
            channelName = channelName.substring(0, nBreadText);

            mPaint.setColor(mEventLayoutTextColor);
            if (mMeasuringRect.width() < nMaxWidth) {
                int nSX = channelRect.left + (nMaxWidth - mMeasuringRect.width()) / 2;
                canvas.drawText(channelName, nSX, nSY, mPaint);
            } else
                canvas.drawText(channelName, channelRect.left, nSY, mPaint);

            mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

            // Restores the cell top and ends the area at the first row unit, where the logo is
            // drawn below.
            channelRect.top = getTopFrom(channelIndex);
            channelRect.bottom = (int) (channelRect.bottom - mChannelLayoutHeight * 1.5);
        }
        else
        {
            int nOriginRight = channelRect.right;
            int nOriginTop = channelRect.top;
            int nOriginBottom = channelRect.bottom;
            channelRect.top += this.getResources().getDimensionPixelOffset(R.dimen.margin_5dp);
            channelRect.bottom -= this.getResources().getDimensionPixelOffset(R.dimen.margin_5dp);
            channelRect.right = channelRect.left + mChannelNumberWidth;

            if (AppConstants.FAVORITE_CHANNEL.values.contains(epgData.get(channelIndex).m_sTvNum))
                icon = BitmapFactory.decodeResource(getResources(), R.drawable.favorite);
            else
                icon = BitmapFactory.decodeResource(getResources(), R.drawable.favorite_normal);

            channelIconRect = getDrawingRectForChannelImage(channelRect, icon);
            canvas.drawBitmap(icon, null, channelIconRect, null);

            // Moves the logo area to the right of the favorite column and back to the full cell
            // height.
            channelIconRect.left += mChannelNumberWidth + mChannelLayoutPadding;
            channelIconRect.right = nOriginRight;
            channelIconRect.top = nOriginTop;
            channelIconRect.bottom = nOriginBottom;
        }

        // Logos are cached by their m_sStreamIcon URL in AppConstants.CHANNEL_IMAGE_CACHE; a
        // cached one is fitted into the logo area at once.
        if (AppConstants.CHANNEL_IMAGE_CACHE.containsKey(url)) {
            Bitmap bitmap = AppConstants.CHANNEL_IMAGE_CACHE.get(url);
            canvas.drawBitmap(bitmap, null, getDrawingRectForChannelImage(channelIconRect, bitmap), null);
        } else {
            if (!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(url))
            {
                // Picasso holds a Target only weakly, so the Target is kept in
                // CHANNEL_IMAGE_TARGET_CACHE until one of its callbacks removes it. Each callback
                // stores a bitmap and redraws, so later frames take the cached path.
                AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(url, new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        AppConstants.CHANNEL_IMAGE_CACHE.put(url, bitmap);
                        redraw();
                        AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(url);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        float nWidth, nHeight;

                        // On failure a fallback logo, Utils.bitmapLogo or R.drawable.logo, is
                        // scaled to the logo area and cached under the same URL, so that URL is
                        // not requested again.
                        final Bitmap bmp = Utils.bitmapLogo == null ? BitmapFactory.decodeResource(getResources(), R.drawable.logo) : Utils.bitmapLogo.getBitmap();
                        nWidth = (float)(mChannelLayoutWidth - mChannelNumberWidth) / bmp.getWidth();
                        nHeight = (float)(mChannelLayoutHeight - mChannelLayoutPadding * 2) / bmp.getHeight();
                        Matrix matrix = new Matrix();
                        matrix.postScale(nWidth, nHeight);
                        Bitmap bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

                        AppConstants.CHANNEL_IMAGE_CACHE.put(url, bitmap);
                        redraw();
                        AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(url);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });
                // An empty URL starts no load, so that channel shows no logo.
                if (!url.isEmpty())
                    Utils.loadImageInto(getContext(), url, this.mChannelLayoutWidth - mChannelNumberWidth, this.mChannelLayoutHeight - mChannelLayoutPadding * 2, AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(url));
            }
        }

    }

    /**
     * Insets originRect by the padding, then shrinks it on one axis so the bitmap keeps its aspect
     * ratio, centred; the Rect is changed in place and returned. Example: a 100x60 area and a
     * 200x100 bitmap give ratio 0.5, a height of 50, and 5 px trimmed from the top and the bottom.
     */
    private Rect getDrawingRectForChannelImage(Rect originRect, Bitmap bitmap)
    {
        originRect.left = originRect.left + this.mChannelLayoutPadding;
        originRect.top = originRect.top + this.mChannelLayoutPadding;
        originRect.right = originRect.right - this.mChannelLayoutPadding;
        originRect.bottom = originRect.bottom - this.mChannelLayoutPadding;

        int nBWidth = bitmap.getWidth();
        int nBHeight = bitmap.getHeight();
        float tempRatioHeight;
        if (nBWidth > nBHeight)
        {
            tempRatioHeight = ((float)nBHeight) / nBWidth;
            float nTemp = originRect.width() * tempRatioHeight;
            int nTemp2 = (int)(originRect.height() - nTemp) / 2;
            originRect.top = originRect.top + nTemp2;
            originRect.bottom = originRect.bottom - nTemp2;
        }
        else
        {
            tempRatioHeight = ((float)nBHeight) / nBWidth;
            float nTemp = originRect.height() / tempRatioHeight;
            int nTemp2 = (int)(originRect.width() - nTemp) / 2;
            originRect.left = originRect.left + nTemp2;
            originRect.right = originRect.right - nTemp2;
        }

        return originRect;
    }

    private boolean shouldDrawTimeLine(long t) {
        return (t >= mTimeLowerBoundary && t < mTimeUpperBoundary);
    }

    /**
     * True when the start or the end lies in the visible span, ends inclusive, or when the topic
     * covers the whole span. Example: span 10:00 to 12:00 and topic 09:00 to 13:00 pass through
     * the third test.
     */
    private boolean isEventVisible(final long start, final long end) {
        return (start >= mTimeLowerBoundary && start <= mTimeUpperBoundary) || (end >= mTimeLowerBoundary && end <= mTimeUpperBoundary) || (start <= mTimeLowerBoundary && end >= mTimeUpperBoundary);
    }

    /**
     * Timeline start, the time at content x = 0.
     */
    private long calculatedBaseLine() {
        return this.BASE_TIME - DAYS_BACK_MILLIS;
    }

    /**
     * First row index to draw, from scrollY in whole row units. In enlarged mode two more rows are
     * included above, since rows after the selected one sit two units lower than their index
     * suggests. Example: row 70, margin 2, time bar 40 and scrollY 400 give (400 - 42) / 72 = 4,
     * or 2 in enlarged mode.
     */
    private int getFirstVisibleChannelPosition() {
        final int scrollY = getScrollY();
        if (m_bIsEnlarge)
        {
            int position = (scrollY - this.mChannelLayoutMargin - mTimeBarHeight) / (this.mChannelLayoutHeight + this.mChannelLayoutMargin) - 2;
            return position < 0 ? 0 : position;
        }
        else {
            int position = (scrollY - this.mChannelLayoutMargin - mTimeBarHeight) / (this.mChannelLayoutHeight + this.mChannelLayoutMargin);
            return position < 0 ? 0 : position;
        }
    }

    /**
     * Last row index to draw, capped at the last channel. Example: 10 channels, view height 600,
     * scrollY 0, time bar 40, margin 2, row 70: (640 - 2) / 72 = 8, and since 600 > 70 * 8 one
     * more row is added, giving 9.
     */
    private int getLastVisibleChannelPosition() {
        final int scrollY = getScrollY();
        final int numChannels = epgData.size();
        final int listViewHeight = scrollY + getHeight();
        final int positionY = listViewHeight + mTimeBarHeight;
        int position = (positionY - this.mChannelLayoutMargin) / (this.mChannelLayoutMargin + this.mChannelLayoutHeight);
        if (position > numChannels - 1) position = numChannels - 1;
        if (listViewHeight > mChannelLayoutHeight * position && position < numChannels - 1) {
            position++;
        }
        return position;
    }

    /**
     * Horizontal scroll covers the timeline less two hours. Example: 4,500 ms per pixel gives
     * (86,400,000 - 7,200,000) / 4,500 = 17,600 px.
     */
    private void calculateMaxHorizontalScroll() {
        mMaxHorizontalScroll = (int) ((DAYS_BACK_MILLIS - HOURS_IN_VIEWPORT_MILLIS) / mMillisPerPixel);
    }

    /**
     * Bottom of the last row, counting the selected row's extra height in enlarged mode, less the
     * view height, or 0 when every row fits. Example: 10 channels, row 70, margin 2, time bar 40,
     * height 600: row 9 starts at 690, plus 72 gives 762, so the limit is 162.
     */
    private void calculateMaxVerticalScroll() {
        mMaxVerticalScroll = this.getTopFrom(epgData.size() - 1);
        int nHeight = (m_bIsEnlarge ? mChannelLayoutHeight + (mChannelLayoutHeight + mChannelLayoutMargin) * 2 : mChannelLayoutHeight) + mChannelLayoutMargin;
        mMaxVerticalScroll += nHeight;
        mMaxVerticalScroll = mMaxVerticalScroll < getHeight() ? 0 : mMaxVerticalScroll - getHeight();
    }

    /**
     * Content x of a time: its offset from the timeline start in pixels, plus the channel column
     * and two margins, never below 0. Example: 3,600,000 ms after mTimeOffset at 4,500 ms per
     * pixel, with a 200 px column and margin 2, gives 800 + 204 = 1,004.
     */
    private int getXFrom(final long time) {
        return Math.max((int) ((time - mTimeOffset) / mMillisPerPixel) + this.mChannelLayoutMargin + mChannelLayoutWidth + this.mChannelLayoutMargin, 0);
    }

    /**
     * Content y of a row without enlarged-mode shifts; callers add the extra height themselves.
     * Example: row 70, margin 2, time bar 40 and index 3 give 3 * 72 + 42 = 258.
     */
    private int getTopFrom(final int channelIndex) {
        return channelIndex * (mChannelLayoutHeight + mChannelLayoutMargin) + this.mChannelLayoutMargin + this.mTimeBarHeight;
    }

    /**
     * Time at content x, counted from mTimeOffset. Example: x 800 at 4,500 ms per pixel is
     * 3,600,000 ms after the timeline start.
     */
    private long getTimeFrom(final int x) {
        return x * mMillisPerPixel + mTimeOffset;
    }

    /**
     * Integer division over the program area width, the view width less the channel column and one
     * margin. Example: 7,200,000 / 1,600 px = 4,500 ms per pixel, with any fraction dropped. The
     * view must be wider than that column.
     */
    private long calculateMillisPerPixel() {
        return HOURS_IN_VIEWPORT_MILLIS / (getWidth() - this.mChannelLayoutWidth - this.mChannelLayoutMargin);
    }

    private int getXPositionStart() {
        return getXFrom(System.currentTimeMillis() - HOURS_IN_VIEWPORT_MILLIS / 2);
    }

    /**
     * The pixel scale comes first because both boundaries are derived through getTimeFrom; these
     * boundaries hold until the next onDraw recomputes them from the scroll position.
     */
    private void resetBoundaries() {
        mMillisPerPixel = calculateMillisPerPixel();
        mTimeOffset = calculatedBaseLine();
        mTimeLowerBoundary = getTimeFrom(0);
        mTimeUpperBoundary = getTimeFrom(getWidth());
    }

    /**
     * Channel column area in view coordinates, not scrolled, running from the bottom of the time
     * bar to the end of the rows or the view bottom, whichever comes first. Returns the shared
     * mMeasuringRect.
     */
    private Rect calculateChannelsHitArea() {
        mMeasuringRect.top = mTimeBarHeight;
        final int numChannels = epgData.size();
        final int channelsHeight = numChannels * (mChannelLayoutHeight + mChannelLayoutMargin) + (m_bIsEnlarge ? (mChannelLayoutHeight + mChannelLayoutMargin) * 2 : 0);
        mMeasuringRect.bottom = mMeasuringRect.top + channelsHeight < getHeight() ? mMeasuringRect.top + channelsHeight : getHeight();
        mMeasuringRect.left = 0;
        mMeasuringRect.right = mChannelLayoutWidth;
        return mMeasuringRect;
    }

    /**
     * Same vertical extent for the program area right of the channel column; it also returns
     * mMeasuringRect, replacing any earlier hit area.
     */
    private Rect calculateProgramsHitArea() {
        mMeasuringRect.top = mTimeBarHeight;
        final int numChannels = epgData.size();
        final int channelsHeight = numChannels * (mChannelLayoutHeight + mChannelLayoutMargin) + (m_bIsEnlarge ? (mChannelLayoutHeight + mChannelLayoutMargin) * 2 : 0);
        mMeasuringRect.bottom = mMeasuringRect.top + channelsHeight < getHeight() ? mMeasuringRect.top + channelsHeight : getHeight();
        mMeasuringRect.left = mChannelLayoutWidth;
        mMeasuringRect.right = mChannelLayoutWidth + getWidth();
        return mMeasuringRect;
    }

    private Rect calculateResetButtonHitArea() {
        mMeasuringRect.left = getScrollX() + getWidth() - mResetButtonSize - mResetButtonMargin;
        mMeasuringRect.top = getScrollY() + getHeight() - mResetButtonSize - mResetButtonMargin;
        mMeasuringRect.right = mMeasuringRect.left + mResetButtonSize;
        mMeasuringRect.bottom = mMeasuringRect.top + mResetButtonSize;

        return mMeasuringRect;
    }

    /**
     * Favorite icon area of a channel in view coordinates, laid out to match drawChannelItem: the
     * left column inset by 5dp for rows above the selected one, centred one row unit down for the
     * enlarged selected row, and two units lower for rows after it. A new Rect is returned on each
     * call.
     */
    private Rect calculateFavoriteHitArea(int nChannelIndex) {
        Rect rect = new Rect();
        if (m_bIsEnlarge)
        {
            if (nChannelIndex < m_iSelectedChannel)
            {
                rect.left = 0;
                rect.top = getTopFrom(nChannelIndex) - getScrollY();
                rect.bottom = rect.top + mChannelLayoutHeight - this.getResources().getDimensionPixelOffset(R.dimen.margin_5dp);
                rect.top += this.getResources().getDimensionPixelOffset(R.dimen.margin_5dp);
                rect.right = rect.left + mChannelNumberWidth;
            }
            else if (nChannelIndex == m_iSelectedChannel)
            {
                rect.left = 0;
                rect.top = getTopFrom(nChannelIndex) - getScrollY() + (mChannelLayoutHeight + mChannelLayoutMargin);
                rect.bottom = rect.top + mChannelLayoutHeight - this.getResources().getDimensionPixelOffset(R.dimen.margin_5dp);
                rect.top += this.getResources().getDimensionPixelOffset(R.dimen.margin_5dp);
                rect.left = (mChannelLayoutWidth - mChannelNumberWidth) / 2;
                rect.right = rect.left + mChannelNumberWidth;
            }
            else
            {
                rect.left = 0;
                rect.top = getTopFrom(nChannelIndex) - getScrollY() + (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
                rect.bottom = rect.top + mChannelLayoutHeight - this.getResources().getDimensionPixelOffset(R.dimen.margin_5dp);
                rect.top += this.getResources().getDimensionPixelOffset(R.dimen.margin_5dp);
                rect.right = rect.left + mChannelNumberWidth;
            }
        }
        else
        {
            rect.left = 0;
            rect.top = getTopFrom(nChannelIndex) - getScrollY();
            rect.bottom = rect.top + mChannelLayoutHeight - this.getResources().getDimensionPixelOffset(R.dimen.margin_5dp);
            rect.top += this.getResources().getDimensionPixelOffset(R.dimen.margin_5dp);
            rect.right = rect.left + mChannelNumberWidth;
        }
        return rect;
    }

    /**
     * Row index at content y, or -1 when there are no channels; it is not capped to
     * epgData.size(). In enlarged mode, y above the selected row divides normally, y inside its
     * three units gives the selected index, and y below has two units removed. Example: row 70,
     * margin 2, selected 2: adjusted y 300 lies in 146 to 362 and gives 2; adjusted y 400 gives
     * 402 / 72 - 2 = 3.
     */
    private int getChannelPosition(final int y) {
        final int adjustedEventPositionY = y - this.mTimeBarHeight;
        final int position;
        if (m_bIsEnlarge)
        {
            final int unitCHeight = (mChannelLayoutHeight + mChannelLayoutMargin) * m_iSelectedChannel + mChannelLayoutMargin;
            if (adjustedEventPositionY < unitCHeight)
                position = (adjustedEventPositionY + this.mChannelLayoutMargin) / (this.mChannelLayoutHeight + this.mChannelLayoutMargin);
            else if (adjustedEventPositionY >= unitCHeight + (mChannelLayoutHeight + mChannelLayoutMargin) * 3)
            {
                position = (adjustedEventPositionY + this.mChannelLayoutMargin) / (this.mChannelLayoutHeight + this.mChannelLayoutMargin) - 2;
            }
            else
                position = m_iSelectedChannel;
        }
        else {
            position = (adjustedEventPositionY + this.mChannelLayoutMargin) / (this.mChannelLayoutHeight + this.mChannelLayoutMargin);
        }

        return epgData.size() == 0 ? -1 : position;
    }

    /**
     * Index of the first topic whose start and end enclose time, ends inclusive, so a time on a
     * boundary picks the earlier topic. Returns 0 as soon as a dateless topic is reached, and -1
     * when none match or the list is null.
     */
    private int getProgramPosition(final int channelPosition, final long time) {
        ArrayItemTopic programs = epgData.get(channelPosition).m_arrItemTopic;
        if (programs != null) {
            for (int position = 0; position < programs.size(); position++) {
                final ItemTopic program = programs.get(position);
                if (program.m_dateTopicStart == null || program.m_dateTopicEnd == null)
                    return 0;

                if (program.m_dateTopicStart.getTime() <= time && program.m_dateTopicEnd.getTime() >= time) {
                    return position;
                }
            }
        }
        return -1;
    }

    public void setEPGClickListener(final EPGClickListener listener) {
        mClickListener = listener;
    }

    /**
     * Only stores the reference; the guide is laid out for it by the next recalculateAndRedraw.
     * Topic selection flags are written into the items of this list.
     */
    public void setEPGData(ArrayChannelItem epgData) {
        this.epgData = epgData;
    }

    /**
     * This view calls onEventClicked when a topic is selected, onChannelClicked on ENTER or a
     * second tap on the selected topic, onFavoriteClicked on a long ENTER press or a tap on the
     * favorite icon, and onLostFocus on BACK or MENU under skin index 4.
     */
    public interface EPGClickListener {
        void onEventClicked(int channelIdx, int topicIdx, ItemTopic event);

        void onChannelClicked(int channelIndex, ChannelItem channel);

        void onResetButtonClicked();

        void onFavoriteClicked(int channelIndex, ChannelItem channel);

        void onSelectedChannelByNumber(int channelNumber);

        void onLostFocus();
    }

    /**
     * Turns touch gestures into scrolling and selection; MotionEvent coordinates are in view space
     * and are offset by the scroll position where content space is needed.
     */
    private class OnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            final int x = (int) e.getX();
            final int y = (int) e.getY();
            // adjustedX and adjustedY are content coordinates used for row and time lookup, while
            // the hit areas are tested with the raw view coordinates.
            final int adjustedX = getScrollX() + x;
            final int adjustedY = getScrollY() + y;

            final int channelIndex = getChannelPosition(adjustedY);
            if (channelIndex != -1 && mClickListener != null) {
                final Rect channelsHitArea = calculateChannelsHitArea();
                if (channelsHitArea.contains(x, y)) {

                    Rect favHitArea = calculateFavoriteHitArea(channelIndex);
                    if (favHitArea.contains(x, y))
                    {
                        mClickListener.onFavoriteClicked(channelIndex, epgData.get(channelIndex));
                    }
                    // A tap on a channel cell also moves the selection to that channel, at the
                    // time shown at the left of the program area, unless it is already selected.
                    if (channelIndex != m_iSelectedChannel)
                        setCurrentChannel(channelIndex);
                } else {
                    final Rect programHitArea = calculateProgramsHitArea();
                    if (programHitArea.contains(x, y)) {
                        // The channel column width is taken off the content x before it is
                        // converted to a time.
                        final long selectedTime = getTimeFrom(adjustedX - mChannelLayoutWidth);
                        final int programIndex = getProgramPosition(channelIndex, selectedTime);

                        // A second tap on the selected topic counts as a channel click; a tap on
                        // any other topic moves the selection there. The previous selection is
                        // unmarked only if its indices are still valid.
                        if (m_iSelectedChannel == channelIndex && m_iSelectedTopic == programIndex){
                            mClickListener.onChannelClicked(m_iSelectedChannel, epgData.get(m_iSelectedChannel));
                        }else if (programIndex > -1) {
                            if (m_iSelectedChannel > -1 && m_iSelectedChannel < epgData.size() && m_iSelectedTopic > -1 && m_iSelectedTopic < epgData.get(m_iSelectedChannel).m_arrItemTopic.size())
                                epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_bIsSelected = false;
                            m_iSelectedChannel = channelIndex;
                            m_iSelectedTopic = programIndex;
                            epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_bIsSelected = true;

                            redraw();
                            mClickListener.onEventClicked(m_iSelectedChannel, m_iSelectedTopic, epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic));
                        }

                    }
                }
            }
            return true;
        }

        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, float distanceX, float distanceY) {
            // distanceX and distanceY are positive when the finger moves left or up, which scrolls
            // toward larger x or y. Each axis is clamped to 0 and its limit. Example: scrollX 10
            // and distanceX -25 give mx = -10, stopping at 0.
            int mx = (int) distanceX;
            int my = (int) distanceY;
            final int originalX = getScrollX();
            final int originalY = getScrollY();

            if (originalX + mx < 0) {
                mx = 0 - originalX;
            }

            if (originalY + my < 0) {
                my = 0 - originalY;
            }

            if (originalX + mx > mMaxHorizontalScroll) {
                mx = mMaxHorizontalScroll - originalX;
            }

            if (originalY + my > mMaxVerticalScroll) {
                my = mMaxVerticalScroll - originalY;
            }

            scrollBy(mx, my);
            return true;
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            // Velocities are negated because content moves opposite to the finger; the fling uses
            // the same limits, and redraw starts the frame loop in onDraw that applies it.
            mScroller.fling(getScrollX(), getScrollY(), -(int) velocityX, -(int) velocityY, 0, mMaxHorizontalScroll, 0, mMaxVerticalScroll);

            redraw();
            return true;
        }

        @Override
        public boolean onDown(final MotionEvent e) {
            // A touch stops any running fling so the content holds still under the finger.
            if (!mScroller.isFinished()) {
                mScroller.forceFinished(true);
            }
            return true;
        }
    }

    /**
     * Rebuilds the timeline from the current time, data and size, then restores a valid selection.
     * Order matters: calculateDaysBackMills sets BASE_TIME, which resetBoundaries turns into
     * mTimeOffset, and the mMillisPerPixel set there feeds calculateMaxHorizontalScroll.
     */
    public void recalculateAndRedraw(boolean nextDay) {

        if (epgData != null) {

            calculateDaysBackMills();
            resetBoundaries();

            calculateMaxVerticalScroll();
            calculateMaxHorizontalScroll();

            if (epgData.size() > 0) {
                // Out-of-range indices fall back to channel 0 and topic 0, for example after the
                // list has shrunk.
                if (m_iSelectedChannel == -1 || m_iSelectedChannel > epgData.size() - 1) {
                    m_iSelectedChannel = 0;
                }

                if (m_iSelectedTopic == -1 || m_iSelectedTopic > epgData.get(m_iSelectedChannel).m_arrItemTopic.size() - 1) {
                    m_iSelectedTopic = 0;
                }

                // The selected topic is selected again by its start time, which scrolls it into
                // view and notifies the listener, only when the channel's getCurrentTopicIndex()
                // is above -1.
                if (m_iSelectedChannel > -1 && epgData.get(m_iSelectedChannel).getCurrentTopicIndex() > -1)
                    selectTopicByTime(epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart);
            } else {
                // An empty list leaves no selection.
                m_iSelectedChannel = -1;
                m_iSelectedTopic = -1;
            }

            redraw();
        }

    }

    /**
     * Sets BASE_TIME from Utils.CurrentTime() and a timeline reaching one day (86,400,000 ms)
     * before it, whether or not epgData has items.
     */
    private void calculateDaysBackMills() {
        BASE_TIME = Utils.CurrentTime().getTime();
        if (epgData == null || epgData.size() == 0) {
            DAYS_BACK_MILLIS = 24 * 3600 * 1000;
        } else {
            Date startedAt = new Date();
            for (ChannelItem channel : epgData)
            {
                if (channel.m_arrItemTopic.size() > 0 && channel.m_arrItemTopic.get(0).m_dateTopicEnd != null && channel.m_arrItemTopic.get(0).m_dateTopicEnd.before(startedAt))
                {
                    startedAt = new Date(channel.m_arrItemTopic.get(0).m_dateTopicEnd.getTime());
                }
            }
            DAYS_BACK_MILLIS = 24 * 3600 * 1000;
        }
    }

    /**
     * Schedules onDraw through invalidate and also asks for a new layout pass.
     */
    public void redraw() {
        invalidate();
        requestLayout();
    }

    /**
     * Clears the selection flag and indices without redrawing, so the caller redraws when the
     * change should show. The next recalculateAndRedraw selects channel 0 and topic 0 again.
     */
    public void clearSelection() {
        if (m_iSelectedChannel > -1 && m_iSelectedChannel < epgData.size() && m_iSelectedTopic > -1 && m_iSelectedTopic < epgData.get(m_iSelectedChannel).m_arrItemTopic.size())
            epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_bIsSelected = false;
        m_iSelectedChannel = -1;
        m_iSelectedTopic = -1;
    }
}
