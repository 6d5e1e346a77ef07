/*
 * Stand-in for ijkplayer's IMediaFormat: the format of one track, read by key.
 */
package tv.danmaku.ijk.media.player.misc;

/**
 * Unlike ijkplayer's interface, this stub declares no getInteger.
 */
public interface IMediaFormat {
    String getString(String name);
}
