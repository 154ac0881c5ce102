/*
 * Draws a white bar centred on the bottom edge whose width follows the selected menu's text width
 * scaled by LayoutUtility. fncSetTextSize sets the width at once and fncSetChangeTextSize animates
 * from the current width over 150 ms; both cancel any running animation first, so only one writer
 * updates m_fCoverWidth. Each width change calls invalidate, and onDraw recomputes the bar
 * position from the view size.
 */
package com.solvivia.damchannel.utility;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * タブメニューのフォーカス表示ビュー
 * TabLayout は選択中のボタンを常に画面中央へスクロールするので、ビューの中央下端に
 * 選択中のメニュー文字幅のバーを描く。TabLayout と同じ幅で重ねて配置する。
 */
public class SubHeaderMenuCoverView extends View {
    /** バーの高さ */
    private static final int COVER_HEIGHT = 6;
    /** 幅変更アニメーション時間(ms) */
    private static final int CHANGE_DURATION = 150;
    /** バー色 */
    private final int COLOR_COVER = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);

    private Paint mPaint;
    /** 現在のバー幅(px) */
    private float m_fCoverWidth = 0;
    private ValueAnimator mAnimator = null;

    public SubHeaderMenuCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(COLOR_COVER);
    }

    /**
     * バー幅を設定
     * @param nTextWidth メニュー文字幅(等倍)
     */
    public void fncSetTextSize(int nTextWidth) {
        // Cancelling keeps a running animation from overwriting the width set here on its next
        // frame.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // Widths arrive unscaled and both setters convert them here, so m_fCoverWidth is always in
        // pixels.
        m_fCoverWidth = nTextWidth * LayoutUtility.getScale();
        invalidate();
    }

    /**
     * バー幅をアニメーションで変更
     * @param nTextWidth メニュー文字幅(等倍)
     */
    public void fncSetChangeTextSize(int nTextWidth) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // Starting from the current width lets an interrupted animation continue from where the
        // bar is, not from its old target.
        mAnimator = ValueAnimator.ofFloat(m_fCoverWidth, nTextWidth * LayoutUtility.getScale());
        mAnimator.setDuration(CHANGE_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                m_fCoverWidth = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a 400 px view with a 120 px bar gives left 140 and right 260.
        float left = (getWidth() - m_fCoverWidth) / 2;
        // The bar height is scaled the same way as the width, so it keeps its proportion on every
        // screen.
        float height = LayoutUtility.getScalePixel((float) COVER_HEIGHT);
        canvas.drawRect(left, getHeight() - height, left + m_fCoverWidth, getHeight(), mPaint);
    }
}
