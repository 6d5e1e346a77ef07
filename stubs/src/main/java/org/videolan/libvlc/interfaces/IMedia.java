/*
 * Stand-in for libVLC's IMedia: a media item and the track types the callers read. The stand-in
 * decodes nothing, so a media item has no known tracks.
 */
package org.videolan.libvlc.interfaces;

public interface IMedia {

    void addOption(String option);

    void release();

    int getTrackCount();

    Track getTrack(int index);

    class Slave {
        public static class Type {
            public static final int Subtitle = 0;
        }
    }

    abstract class Track {
        /**
         * libVLC's Track.Type also has Text, for subtitle tracks; this stub defines only these
         * three.
         */
        public static class Type {
            public static final int Unknown = -1;
            public static final int Audio = 0;
            public static final int Video = 1;
        }

        public final int type;
        public String codec;
        public String language;
        public int level;
        public int bitrate;

        protected Track(int type) {
            this.type = type;
        }
    }

    class AudioTrack extends Track {
        public AudioTrack() {
            super(Type.Audio);
        }
    }

    class VideoTrack extends Track {
        public static class Orientation {
            public static final int LeftBottom = 5;
            public static final int RightTop = 6;
        }

        public int width;
        public int height;
        public int sarNum;
        public int sarDen;
        public int frameRateNum;
        public int orientation;

        public VideoTrack() {
            super(Type.Video);
        }
    }
}
