/*
 * Stand-in for libVLC's Media: keeps the address it is given. Options tune the native engine,
 * which this host lacks, so they are not used; no tracks are known.
 */
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {

    final Uri uri;

    public Media(ILibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    @Override
    public void addOption(String option) {
    }

    @Override
    public void release() {
    }

    @Override
    public int getTrackCount() {
        return 0;
    }

    @Override
    public Track getTrack(int index) {
        return null;
    }
}
