/*
 * Holds app-wide constants and two logging helpers that print only when BuildConfig.DEBUG_LOG is
 * true.
 */
package com.solvivia.damchannel.utility;

import android.graphics.Typeface;
import android.util.Log;

import com.solvivia.damchannel.BuildConfig;
import com.solvivia.damchannel.R;

/**
 * アプリ共通の定数とログ出力.
 */
public class Define {

    // タブ見出しのフォント(MainActivityで読み込む)
    public static Typeface FUTURA_HEAVY_FONT;

    // ヘッダーの赤色(Utility.getRandomRedColorがこの中から選ぶ)
    public static final int[] COLOR_TOP_RED = {R.color.color_top_red_1, R.color.color_top_red_2, R.color.color_top_red_3};

    // 開発用ログ(DEBUG_LOGの時だけ出力する。msgがnullでも落ちない)
    public static void devLog(String tag, String msg) {
        if (BuildConfig.DEBUG_LOG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    // 例外のスタックトレースをログに出す
    public static void trace(Throwable e) {
        if (BuildConfig.DEBUG_LOG) {
            // Logged at warning level under one fixed tag, with the stack trace.
            Log.w("DAM_CHANNEL", e);
        }
    }
}
