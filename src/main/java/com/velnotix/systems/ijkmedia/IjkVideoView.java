/*
 * Wraps one ijk media player in a frame holding a SurfaceView, and creates a new player for each
 * path. The surface callback and setVideoPath both hand the current surface holder to the player,
 * so whichever runs second connects the picture. Until the player reports prepared, start() and
 * seekTo() only record intent in fields, and the prepared listener then applies it. Most getters
 * return 0 or an empty value while no prepared player exists, and the caller's listeners are
 * forwarded from the player's own callbacks.
 */
package com.velnotix.systems.ijkmedia;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.velnotix.systems.R;

import java.util.Locale;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;

/**
 * A video view that plays through the ijk player: it opens the path it is given, starts once the
 * player is prepared (start() and seekTo() may come before that), and answers the media
 * information the live and VOD screens show.
 */
public class IjkVideoView extends FrameLayout {

    /**
     * Null before the first setVideoPath and after release; every method checks it, or mPrepared,
     * before touching it.
     */
    private IjkMediaPlayer mMediaPlayer = null;
    private SurfaceHolder mSurfaceHolder = null;
    /**
     * Set by the prepared callback and cleared by release; guards the calls that need a prepared
     * player.
     */
    private boolean mPrepared = false;
    /**
     * Records whether playback should run once prepared. start() sets it; pause(), completion,
     * error and release(true) clear it.
     */
    private boolean mStartWhenPrepared = false;
    /**
     * Pending seek in ms for an unprepared player; only values above 0 are applied.
     */
    private int mSeekWhenPrepared = 0;

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Stored so a player created later can be given this surface in setVideoPath.
                mSurfaceHolder = holder;
                if (mMediaPlayer != null) mMediaPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mSurfaceHolder = null;
                // Detaching the display stops the player from drawing into a destroyed surface.
                if (mMediaPlayer != null) mMediaPlayer.setDisplay(null);
            }
        });
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setVideoPath(String path) {
        // release(false) drops the old player but keeps mStartWhenPrepared, so a start() requested
        // before the path changed still starts the new stream.
        release(false);
        mSeekWhenPrepared = 0;
        mMediaPlayer = new IjkMediaPlayer();
        mMediaPlayer.setOnPreparedListener(mp -> {
            mPrepared = true;
            // The seek runs before start, so playback begins at the saved position.
            if (mSeekWhenPrepared > 0) mp.seekTo(mSeekWhenPrepared);
            if (mStartWhenPrepared) mp.start();
            if (mOnPreparedListener != null) mOnPreparedListener.onPrepared(mp);
        });
        mMediaPlayer.setOnCompletionListener(mp -> {
            // Clearing the start intent here means a later prepare does not autoplay without a new
            // start().
            mStartWhenPrepared = false;
            if (mOnCompletionListener != null) mOnCompletionListener.onCompletion(mp);
        });
        mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
            mStartWhenPrepared = false;
            // Returns false, the unhandled value, when no caller listener is set.
            return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
        });
        // mSurfaceHolder may still be null here; surfaceCreated attaches the surface when it
        // arrives.
        mMediaPlayer.setDisplay(mSurfaceHolder);
        mMediaPlayer.setDataSource(path);
        mMediaPlayer.prepareAsync();
    }

    public void start() {
        if (mPrepared) mMediaPlayer.start();
        // The flag is set even when the player is already prepared, so a following setVideoPath
        // also starts its stream.
        mStartWhenPrepared = true;
    }

    public void pause() {
        if (mPrepared) mMediaPlayer.pause();
        mStartWhenPrepared = false;
    }

    public boolean isPlaying() {
        return mPrepared && mMediaPlayer.isPlaying();
    }

    /** Length in ms, 0 while it is not known (not prepared yet, or a live stream). */
    public int getDuration() {
        return mPrepared ? (int) mMediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return mPrepared ? (int) mMediaPlayer.getCurrentPosition() : 0;
    }

    public void seekTo(int msec) {
        // Before prepare, the last requested position wins and is applied once prepared.
        if (mPrepared) mMediaPlayer.seekTo(msec);
        else mSeekWhenPrepared = msec;
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) mMediaPlayer.stop();
        // release(true) also clears the start intent, unlike the release inside setVideoPath.
        release(true);
    }

    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
        if (clearTargetState) mStartWhenPrepared = false;
    }

    /** This view never hands its player to a background service, so there is nothing to stop. */
    public void stopBackgroundPlay() {
    }

    public ITrackInfo[] getTrackInfo() {
        // Returns an empty array, not null, when there is no player.
        return mMediaPlayer == null ? new ITrackInfo[0] : mMediaPlayer.getTrackInfo();
    }

    public void selectTrack(int stream) {
        if (mMediaPlayer != null) mMediaPlayer.selectTrack(stream);
    }

    public void deselectTrack(int stream) {
        if (mMediaPlayer != null) mMediaPlayer.deselectTrack(stream);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public String getPlayerName() {
        return "IjkPlayer";
    }

    public String getResolution() {
        int width = mMediaPlayer == null ? 0 : mMediaPlayer.getVideoWidth();
        int height = mMediaPlayer == null ? 0 : mMediaPlayer.getVideoHeight();
        // A zero width or height makes the product 0 and yields the N_A string. For example, 1920
        // and 1080 give "1920 * 1080".
        return width * height == 0 ? getContext().getString(R.string.N_A) : width + " * " + height;
    }

    /** The length as h:mm:ss, or "--:--" while it is not known. */
    public String getDurationWithString() {
        // Whole seconds come from the ms duration: 3725000 ms gives 3725 s, formatted as 1:02:05.
        // A zero duration gives "--:--".
        long seconds = getDuration() / 1000;
        if (seconds <= 0) return "--:--";
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    public String buildTrackType(int type) {
        // Maps the ijk track type constants to display labels; any other type reads "Unknown".
        switch (type) {
            case ITrackInfo.MEDIA_TRACK_TYPE_VIDEO:
                return "Video";
            case ITrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                return "Audio";
            case ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT:
                return "Subtitle";
            default:
                return "Unknown";
        }
    }

    /** The track's language code, "und" (undetermined) when the stream names none. */
    public String buildLanguage(String language) {
        return TextUtils.isEmpty(language) ? "und" : language;
    }
}
