/*
 * A FrameLayout subclass whose four constructors each run fncInit, which calls fncMakeLayout; that
 * method's body is empty, so the view behaves as a plain FrameLayout.
 */
package com.solvivia.damchannel.utility;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MenuFooter extends FrameLayout {

    public MenuFooter(Context context) {
        super(context);
        fncInit(context);
    }

    public MenuFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        fncInit(context);
    }

    public MenuFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fncInit(context);
    }

    /**
     * The four-argument super constructor exists only from API level 21.
     */
    @TargetApi(21) //API: 21
    public MenuFooter(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        fncInit(context);
    }

    private void fncInit(Context context) {
        fncMakeLayout();
    }

    private void fncMakeLayout() {

    }
}
