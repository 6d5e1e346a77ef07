/*
 * Stand-in for felipecsl's GifImageView: an ImageView that shows the GIF bytes it is given.
 * setBytes decodes the first frame (BitmapFactory) and shows it; startAnimation plays the frames
 * through android.graphics.Movie where the platform decodes GIFs that way (elsewhere
 * Movie.decodeByteArray gives null and the first frame stays). Each frame passes through the
 * OnFrameAvailable callback before it is shown.
 */
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public interface OnFrameAvailable {
        Bitmap onFrameAvailable(Bitmap bitmap);
    }

    private static final long FRAME_MS = 40;

    private byte[] bytes;
    private Movie movie;
    private Bitmap frame;
    private long startedAt;
    private OnFrameAvailable onFrameAvailable;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            movie.setTime((int) ((SystemClock.uptimeMillis() - startedAt) % movie.duration()));
            frame.eraseColor(Color.TRANSPARENT);
            movie.draw(new Canvas(frame), 0, 0);
            show(frame);
            postDelayed(this, FRAME_MS);
        }
    };

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnFrameAvailable(OnFrameAvailable onFrameAvailable) {
        this.onFrameAvailable = onFrameAvailable;
    }

    public void setBytes(byte[] bytes) {
        removeCallbacks(nextFrame);
        this.bytes = bytes;
        show(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    }

    public void startAnimation() {
        if (bytes == null) return;
        movie = Movie.decodeByteArray(bytes, 0, bytes.length);
        if (movie == null || movie.duration() <= 0 || movie.width() <= 0 || movie.height() <= 0) return;
        frame = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
        startedAt = SystemClock.uptimeMillis();
        removeCallbacks(nextFrame);
        post(nextFrame);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(nextFrame);
    }

    private void show(Bitmap bitmap) {
        // The callback runs here on the main thread. The library calls it on its own animation
        // thread, before posting the frame.
        setImageBitmap(bitmap != null && onFrameAvailable != null ? onFrameAvailable.onFrameAvailable(bitmap) : bitmap);
    }
}
