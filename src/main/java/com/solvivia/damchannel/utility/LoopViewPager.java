/*
 * Adds no behaviour to ViewPager beyond the constructor used by layout inflation, so paging,
 * indexing and listeners are ViewPager's own.
 */
package com.solvivia.damchannel.utility;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ヘッダーのタブメニュー (TabLayout / SubHeaderMenuScroll) と連動するViewPager
 * ページ位置はアダプタの位置 (0～count-1) のまま扱う。
 */
public class LoopViewPager extends ViewPager {

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
