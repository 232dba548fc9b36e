/*
 * Stand-in for the circleprogress library's DonutProgress, which no registry serves: a ring that
 * fills clockwise with the progress (0 to 100), with its text in the middle.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mProgress = 0;
    private String mText = "";

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DonutProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The attributes go only to View. This stub reads none of the library's custom XML
        // attributes, so colours, stroke width and text size are fixed here, unlike the library's
        // view, which styles itself from them.
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(12);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(36);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = mRingPaint.getStrokeWidth() / 2;
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        mRingPaint.setColor(Color.DKGRAY);
        canvas.drawArc(mBounds, 0, 360, false, mRingPaint);
        mRingPaint.setColor(Color.rgb(0x2E, 0xCC, 0x40));
        canvas.drawArc(mBounds, -90, mProgress * 360f / 100, false, mRingPaint);
        float y = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mText, getWidth() / 2f, y, mTextPaint);
    }
}
