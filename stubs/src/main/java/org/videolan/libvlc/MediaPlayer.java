/*
 * Stand-in for libVLC's MediaPlayer: the native player cannot load on this host, so this one
 * renders nothing. It opens the media's address off the main thread (an address that cannot be
 * read gives EncounteredError), takes the length from an X-Content-Duration header (seconds; none
 * means unknown, as for live streams), keeps time on the clock while playing, and hands its events
 * to the listener on the main looper: MediaChanged, Opening, Buffering, Playing, then TimeChanged
 * and PositionChanged every second, Paused, Stopped, EndReached. No tracks are known.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import java.net.URL;
import java.net.URLConnection;

public class MediaPlayer {

    public static class Event {
        public static final int MediaChanged = 0;
        public static final int Opening = 1;
        public static final int Buffering = 2;
        public static final int Playing = 3;
        public static final int Paused = 4;
        public static final int Stopped = 5;
        public static final int EndReached = 6;
        public static final int EncounteredError = 7;
        public static final int TimeChanged = 8;
        public static final int PositionChanged = 9;
        public static final int SeekableChanged = 10;
        public static final int PausableChanged = 11;
        public static final int LengthChanged = 12;
        public static final int Vout = 13;
        public static final int ESAdded = 14;
        public static final int ESDeleted = 15;
        public static final int ESSelected = 16;

        /**
         * Only the type is carried; libVLC's events also carry values, such as the new time, read
         * through getters like getTimeChanged.
         */
        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final long TICK_MS = 1000;

    private final LibVLC libVLC;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each call is ignored, so added callbacks never hear of surfaces being created, as they would
     * in libVLC.
     */
    private final IVLCVout vout = new IVLCVout() {
        public void setVideoView(SurfaceView videoSurfaceView) { }
        public void attachViews(OnNewVideoLayoutListener listener) { }
        public void detachViews() { }
        public void addCallback(Callback callback) { }
        public void removeCallback(Callback callback) { }
        public void setWindowSize(int width, int height) { }
    };
    private EventListener listener;
    private IMedia media;
    private boolean opened;       // the media was read and can play
    private boolean playing;
    private int openCount;        // drops the answer of an open that stop or release overtook
    private long length;          // ms, 0 when unknown
    private long time;            // ms at playStartedAt
    private long playStartedAt;   // uptime when playing started

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (length > 0 && getTime() >= length) {
                time = length;
                playing = false;
                opened = false;
                send(Event.EndReached);
                return;
            }
            send(Event.TimeChanged);
            send(Event.PositionChanged);
            handler.postDelayed(this, TICK_MS);
        }
    };

    public MediaPlayer(ILibVLC libVLC) {
        this.libVLC = (LibVLC) libVLC;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(IMedia media) {
        ++openCount;
        handler.removeCallbacks(tick);
        playing = false;
        opened = false;
        time = 0;
        length = 0;
        this.media = media;
        send(Event.MediaChanged);
    }

    public IMedia getMedia() {
        return media;
    }

    /**
     * Always reports success and ignores the subtitle address, where libVLC returns false when the
     * slave cannot be added.
     */
    public boolean addSlave(int type, String uri, boolean select) {
        return true;
    }

    public void play() {
        if (media == null || playing) return;
        if (opened) {
            startClock();
            return;
        }
        final int open = ++openCount;
        time = 0;
        final String address = ((Media) media).uri.toString();
        final String userAgent = libVLC.httpUserAgent;
        send(Event.Opening);
        new Thread(() -> {
            long found = open(address, userAgent);
            handler.post(() -> {
                if (open != openCount) return;
                if (found < 0) {
                    send(Event.EncounteredError);
                    return;
                }
                opened = true;
                length = found;
                send(Event.Buffering);
                startClock();
            });
        }).start();
    }

    public void pause() {
        if (!playing) return;
        time = getTime();
        playing = false;
        handler.removeCallbacks(tick);
        send(Event.Paused);
    }

    public void stop() {
        boolean active = playing || opened;
        ++openCount;
        handler.removeCallbacks(tick);
        playing = false;
        opened = false;
        time = 0;
        if (active) send(Event.Stopped);
    }

    public void release() {
        ++openCount;
        handler.removeCallbacksAndMessages(null);
        playing = false;
        listener = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        long now = time + (playing ? SystemClock.uptimeMillis() - playStartedAt : 0);
        return length > 0 ? Math.min(now, length) : now;
    }

    public void setTime(long time) {
        this.time = Math.max(0, time);
        playStartedAt = SystemClock.uptimeMillis();
    }

    public long getLength() {
        return length;
    }

    public float getPosition() {
        return length > 0 ? getTime() / (float) length : 0f;
    }

    public void setPosition(float position) {
        setTime((long) (position * length));
    }

    public int getSpuTracksCount() {
        return 0;
    }

    public TrackDescription[] getSpuTracks() {
        return new TrackDescription[0];
    }

    public boolean setSpuTrack(int index) {
        return false;
    }

    public int getAudioTracksCount() {
        return 0;
    }

    public TrackDescription[] getAudioTracks() {
        return new TrackDescription[0];
    }

    public boolean setAudioTrack(int index) {
        return false;
    }

    /** No picture is decoded, so the video's size is not known (0 x 0). */
    public IMedia.VideoTrack getCurrentVideoTrack() {
        // Gives an empty track instead of null, which libVLC returns when no video track is
        // selected.
        return new IMedia.VideoTrack();
    }

    /**
     * Ignored; in libVLC a scale of 0 fits the video to the window and other values zoom it.
     */
    public void setScale(float scale) {
    }

    /**
     * Ignored; in libVLC this forces the picture's aspect ratio, with null restoring the default.
     */
    public void setAspectRatio(String aspect) {
    }

    private void startClock() {
        playing = true;
        playStartedAt = SystemClock.uptimeMillis();
        send(Event.Playing);
        handler.postDelayed(tick, TICK_MS);
    }

    private void send(int type) {
        final EventListener to = listener;
        if (to != null) handler.post(() -> {
            if (listener == to) to.onEvent(new Event(type));
        });
    }

    /** Reads the address as the engine would: its length in ms, 0 if unknown, -1 if it can't be read. */
    private static long open(String address, String userAgent) {
        try {
            URLConnection connection = new URL(address).openConnection();
            if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
            connection.getInputStream().close();
            String seconds = connection.getHeaderField("X-Content-Duration");
            return seconds == null ? 0 : (long) (Double.parseDouble(seconds) * 1000);
        } catch (Exception e) {
            return -1;
        }
    }
}
