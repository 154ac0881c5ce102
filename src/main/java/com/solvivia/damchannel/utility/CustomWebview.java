/*
 * Extends WebView so a single listener hears every scroll change and, right after it, whether the
 * vertical offset went up or down.
 */
package com.solvivia.damchannel.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * スクロールを通知するWebView
 */
public class CustomWebview extends WebView {

    private ScrollChangeListener mScrollChangeListener = null;

    public CustomWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollChangeListener(ScrollChangeListener listener) {
        mScrollChangeListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // With no listener the override adds nothing beyond WebView's own handling.
        if (mScrollChangeListener == null) {
            return;
        }
        mScrollChangeListener.onScrollChanged(l, t, oldl, oldt);

        // 縦方向の向きを通知 (上へ戻る = onScrollUp、下へ読み進む = onScrollDown)
        if (t < oldt) {
            mScrollChangeListener.onScrollUp();
        } else if (t > oldt) {
            mScrollChangeListener.onScrollDown();
        }
    }

    public interface ScrollChangeListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);

        void onScrollUp();

        void onScrollDown();
    }
}
