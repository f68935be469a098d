/*
 * Draws one line of white, black-shadowed text centered over an ImageButton's picture, after the
 * button's own drawing; setText and setTextSize each request a redraw.
 */
package com.mivevex.yfelock.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An ImageButton that also draws a text over its picture.
 */
public class CustomImageButton extends ImageButton {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mText = "";

    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setShadowLayer(4, 0, 0, Color.BLACK);
        setTextSize(16);
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    public void setTextSize(float sp) {
        // Converts sp to pixels with scaledDensity so the size follows the user's font scale, e.g.
        // 16 sp at scaledDensity 2 gives 32 px.
        mPaint.setTextSize(sp * getResources().getDisplayMetrics().scaledDensity);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Since ascent is negative, (height - ascent - descent) / 2 centers the glyphs vertically,
        // e.g. height 100, ascent -30, descent 8 puts the baseline at 61.
        canvas.drawText(mText, getWidth() / 2f, (getHeight() - mPaint.ascent() - mPaint.descent()) / 2f, mPaint);
    }
}
