/*
 * Clips the image to the largest circle centred in the view, rebuilding the circle path whenever
 * the size changes.
 */
package com.solvivia.damchannel.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 画像を円形に切り抜いて表示するImageView
 */
public class RoundImageView extends ImageView {
    Path mClipPath = new Path();

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // ビューに内接する円
        mClipPath.reset();
        // Example: a 100×60 view gets a circle centred at (50,30) with radius 30, so the sides
        // beyond it are cut off.
        mClipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saving and restoring around the clip keeps it from affecting anything drawn after this
        // view.
        int sc = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(sc);
    }
}
