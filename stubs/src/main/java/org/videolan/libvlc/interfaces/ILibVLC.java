/*
 * Stand-in for libVLC's ILibVLC: the engine instance that Media and MediaPlayer are made from.
 * libVLC's native code cannot load on this host; see LibVLC.
 */
package org.videolan.libvlc.interfaces;

public interface ILibVLC {
}
