/*
 * Draws the whole source bitmap through a clamped shader as an anti-aliased rounded rectangle on a
 * new ARGB_8888 bitmap of the same size.
 */
package com.velnotix.systems.image;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds the image's corners; the corner radius is a tenth of the
 * shorter side.
 */
public class RoundRectTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // For a 300 by 200 image, the radius is 20 px.
        float radius = Math.min(source.getWidth(), source.getHeight()) / 10f;
        new Canvas(result).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);

        // A new bitmap is always returned, so the source is always recycled here.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // Picasso adds this key to its cache key, so it must stay distinct from "circle" and
        // "square".
        return "round_rect";
    }
}
