/*
 * Stand-in for ijkplayer's IjkMediaPlayer: the native player cannot load on this host, so this one
 * renders nothing. prepareAsync opens the address off the main thread and answers on the main
 * looper: prepared, with the length taken from an X-Content-Duration header (seconds; none means
 * unknown, as for live streams), or an error when the address cannot be read. While started it
 * keeps time on the clock and reports completion when the length is reached. No tracks are known.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import tv.danmaku.ijk.media.player.misc.ITrackInfo;

import java.net.URL;
import java.net.URLConnection;

public class IjkMediaPlayer implements IMediaPlayer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private String path;
    private boolean released;
    private boolean playing;
    private long duration;        // ms, 0 when unknown
    private long position;        // ms at startedAt
    private long startedAt;       // uptime when playing started

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            position = duration;
            playing = false;
            if (onCompletionListener != null) onCompletionListener.onCompletion(IjkMediaPlayer.this);
        }
    };

    /** There are no native libraries to load. */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
    }

    @Override
    public void setDataSource(String path) {
        this.path = path;
    }

    @Override
    public void prepareAsync() {
        final String address = path;
        new Thread(() -> {
            long found = open(address);
            handler.post(() -> {
                if (released) return;
                if (found < 0) {
                    if (onErrorListener != null) onErrorListener.onError(this, 1, 0); // 1: unknown error
                    return;
                }
                duration = found;
                if (onPreparedListener != null) onPreparedListener.onPrepared(this);
            });
        }).start();
    }

    @Override
    public void start() {
        if (playing) return;
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        scheduleCompletion();
    }

    @Override
    public void pause() {
        position = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(completion);
    }

    @Override
    public void stop() {
        // Stop only pauses here, so a later start resumes from the same position; in ijkplayer a
        // stopped player must be prepared again before it can start.
        pause();
    }

    @Override
    public void release() {
        released = true;
        playing = false;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public long getCurrentPosition() {
        long now = position + (playing ? SystemClock.uptimeMillis() - startedAt : 0);
        return duration > 0 ? Math.min(now, duration) : now;
    }

    @Override
    public void seekTo(long msec) {
        position = Math.max(0, msec);
        startedAt = SystemClock.uptimeMillis();
        if (playing) scheduleCompletion();
    }

    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    public ITrackInfo[] getTrackInfo() {
        return new ITrackInfo[0];
    }

    public void selectTrack(int track) {
    }

    public void deselectTrack(int track) {
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completion);
        if (duration > 0) handler.postDelayed(completion, Math.max(0, duration - position));
    }

    /** Reads the address as the player would: its length in ms, 0 if unknown, -1 if it can't be read. */
    private static long open(String address) {
        try {
            URLConnection connection = new URL(address).openConnection();
            connection.getInputStream().close();
            String seconds = connection.getHeaderField("X-Content-Duration");
            return seconds == null ? 0 : (long) (Double.parseDouble(seconds) * 1000);
        } catch (Exception e) {
            return -1;
        }
    }
}
