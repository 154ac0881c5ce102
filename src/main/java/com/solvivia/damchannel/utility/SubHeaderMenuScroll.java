/*
 * Sets up a TabLayout for the top screen's menu and adapts its tab callbacks to a SubMenuContent
 * listener. setSubMenuListener wraps the listener in a TabLayout change listener that casts each
 * tab type back to SubMenuContent, and fncSetMenuContent selects a tab by the content's int value.
 */
package com.solvivia.damchannel.utility;

import android.content.Context;
import android.util.AttributeSet;

import com.solvivia.damchannel.data.SubMenuContent;
import com.solvivia.damchannel.data.TabHeaderMenuType;
import com.solvivia.damchannel.data.TabTypeInterface;

/**
 * トップ画面のサブヘッダーメニュー
 * TabLayout の TOP 表示を XML から生成時に組み立てる。カバービューは public の mCoverView に
 * 描画前に設定すること。
 */
public class SubHeaderMenuScroll extends TabLayout {

    public SubHeaderMenuScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        // TOP is fixed here, so every instance inflated from XML builds the same menu.
        init(context, TabHeaderMenuType.TOP);
    }

    /**
     * メニューイベントのリスナーを設定
     */
    public void setSubMenuListener(final OnSubMenuListener listener) {
        // The listener is captured as given, so a null one fails only when the first tab event
        // arrives.
        setChengeListener(new onTabChengeListener() {
            @Override
            public void onChange(TabTypeInterface tti) {
                // The cast assumes every tab of the TOP menu is a SubMenuContent; any other type
                // would throw ClassCastException here and in onClick.
                listener.onSubMenuChange((SubMenuContent) tti);
            }

            @Override
            public void onClick(TabTypeInterface tti) {
                listener.onSubMenuClick((SubMenuContent) tti);
            }
        });
    }

    /**
     * 指定のコンテンツを選択状態にする
     */
    public void fncSetMenuContent(SubMenuContent content) {
        fncSetMenuContent(content.getInt());
    }

    public interface OnSubMenuListener {
        void onSubMenuClick(SubMenuContent content);

        void onSubMenuChange(SubMenuContent content);
    }
}
