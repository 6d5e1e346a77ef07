package com.velnotix.systems.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView drawn turned a quarter turn to the left, read from bottom to top (the side tabs of the
 * live drawers).
 */
public class VerticalTextView extends AppCompatTextView {

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured as a horizontal text, then width and height swap.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // After the swapped measure, the text's length is the measured width, and it becomes this
        // view's height.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        // The layout is drawn with this paint directly, bypassing super.onDraw, so the colour and
        // state must be copied in by hand.
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();

        canvas.save();
        // Moving to the bottom edge and then turning -90 degrees makes the text's baseline run
        // from bottom to top.
        canvas.translate(0, getHeight());
        canvas.rotate(-90);
        // Padding is applied inside the rotated frame, because the layout's own draw adds none.
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        getLayout().draw(canvas);
        canvas.restore();
    }
}
