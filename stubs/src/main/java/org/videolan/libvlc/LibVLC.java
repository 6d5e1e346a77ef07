/*
 * Stand-in for libVLC's LibVLC: the native engine cannot load on this host, so the options are
 * not used; the HTTP user agent is kept for the requests the stand-in MediaPlayer makes.
 */
package org.videolan.libvlc;

import android.content.Context;

import org.videolan.libvlc.interfaces.ILibVLC;

import java.util.List;

public class LibVLC implements ILibVLC {

    String httpUserAgent;

    public LibVLC(Context context, List<String> options) {
    }

    public void setUserAgent(String name, String http) {
        httpUserAgent = http;
    }

    public void release() {
    }
}
