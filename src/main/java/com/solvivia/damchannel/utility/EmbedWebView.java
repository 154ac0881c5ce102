/*
 * Adds nothing to WebView beyond the two-argument constructor that layout inflation uses.
 */
package com.solvivia.damchannel.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 一覧のセルに埋め込む動画プレイヤー用WebView
 */
public class EmbedWebView extends WebView {

    public EmbedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
