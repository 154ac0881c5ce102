/*
 * Draws a tappable checkbox inside its padding and flips its checked state on each click.
 * performClick toggles the state through setClick, which stores it and calls invalidate, and
 * onDraw then paints either a filled rounded square with a white tick or an unfilled grey rounded
 * frame. Stroke width and corner radius are scaled from the box width.
 */
package com.solvivia.damchannel.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * タップでチェック状態が切り替わるチェックボックス
 * パディングの内側に枠を描き、チェック中は塗りつぶしてチェックマークを描く。
 */
public class CheckBox extends View {
    /** チェック色 */
    private final int COLOR_CHECK = Color.argb(0xFF, 0xE6, 0x00, 0x12);
    /** 枠色 */
    private final int COLOR_FRAME = Color.argb(0xFF, 0xB4, 0xB4, 0xB4);
    /** マーク色 */
    private final int COLOR_MARK = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);

    /** チェック状態 */
    private boolean isClick = false;
    private Paint mPaint;
    private RectF mRect = new RectF();
    private Path mMarkPath = new Path();

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Makes the view accept touches so that taps reach performClick.
        setClickable(true);
    }

    /** タップでチェック状態を反転 */
    @Override
    public boolean performClick() {
        // The state flips before super.performClick, so an OnClickListener already sees the new
        // value.
        setClick(!isClick);
        return super.performClick();
    }

    /**
     * Does not go through performClick, so setting the state in code fires no click listener.
     */
    public void setClick(boolean click) {
        isClick = click;
        invalidate();
    }

    public boolean isClick() {
        return isClick;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // mRect is reused instead of allocated, keeping onDraw free of allocations.
        mRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // Example: a 48 px wide box gives stroke 4 and corner 6; an 18 px box gives max(2, 1.5) =
        // 2.
        float stroke = Math.max(2, mRect.width() / 12);
        float corner = mRect.width() / 8;

        if (isClick) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(COLOR_CHECK);
            canvas.drawRoundRect(mRect, corner, corner, mPaint);

            // チェックマーク
            mMarkPath.reset();
            // Tick points are fractions of the box, e.g. in a 100 px box from (22,52) down to
            // (42,72) and up to (78,30).
            mMarkPath.moveTo(mRect.left + mRect.width() * 0.22f, mRect.top + mRect.height() * 0.52f);
            mMarkPath.lineTo(mRect.left + mRect.width() * 0.42f, mRect.top + mRect.height() * 0.72f);
            mMarkPath.lineTo(mRect.left + mRect.width() * 0.78f, mRect.top + mRect.height() * 0.30f);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(stroke);
            mPaint.setColor(COLOR_MARK);
            canvas.drawPath(mMarkPath, mPaint);
        } else {
            // A stroke is centred on its path, so insetting by half the stroke keeps the whole
            // frame inside the padding.
            mRect.inset(stroke / 2, stroke / 2);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(stroke);
            mPaint.setColor(COLOR_FRAME);
            canvas.drawRoundRect(mRect, corner, corner, mPaint);
        }
    }
}
