/*
 * Draws its image clipped to the shape of the R.drawable.mask drawable. onDraw opens an offscreen
 * layer and paints the mask into it, opens a second layer whose paint uses SRC_IN, lets ImageView
 * draw the image there, then restores both so only the masked pixels reach the canvas.
 */
package com.solvivia.damchannel.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.solvivia.damchannel.R;

public class TwitterRoundImageView extends ImageView {
    /**
     * Zero-sized until onSizeChanged replaces them with the view's width and height; the layers
     * and the mask use them.
     */
    Rect mBounds  = new Rect(0, 0, 0, 0);
    RectF mBoundsF  = new RectF(mBounds);
    Paint mMaskedPaint;
    Paint mCopyPaint;
    Drawable mMaskDrawable;

    public TwitterRoundImageView(Context context) {
        this(context, null);
    }

    public TwitterRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaskedPaint = new Paint();
        // SRC_IN keeps the image's pixels only where the mask has coverage, at the mask's alpha.
        mMaskedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        mCopyPaint = new Paint();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mMaskDrawable = getResources().getDrawable(R.drawable.mask);
        } else {
            mMaskDrawable = getResources().getDrawable(R.drawable.mask, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mBounds = new Rect(0, 0, w, h);
        mBoundsF = new RectF(mBounds);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int sc;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            sc = canvas.saveLayer(mBoundsF, mCopyPaint, Canvas.ALL_SAVE_FLAG);
        } else {
            sc = canvas.saveLayer(mBoundsF, mCopyPaint);
        }

        // The mask fills the first layer, which is composited onto the canvas with a plain paint.
        mMaskDrawable.setBounds(mBounds);
        mMaskDrawable.draw(canvas);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Older SDKs take an explicit flag of 0 for this layer.
            canvas.saveLayer(mBoundsF, mMaskedPaint, 0);
        } else {
            canvas.saveLayer(mBoundsF, mMaskedPaint);
        }

        super.onDraw(canvas);

        // This pops both layers. The image layer composites onto the mask with SRC_IN, and the
        // result then goes to the canvas.
        canvas.restoreToCount(sc);
    }

}
