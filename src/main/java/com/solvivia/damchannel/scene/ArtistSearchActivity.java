/*
 * Artist search entry screen. It sizes the header, back button and search field through
 * LayoutUtility, then attaches the shared footer menu. When the Enter key is released with
 * non-empty text, it opens SearchResultActivity with that text as "SEARCH_WORD". The on-screen
 * back button and the hardware back key both finish with the slideLeft animation. A static
 * timestamp throttles searches, so repeated Enter presses within one second launch only once.
 * Because the timestamp is static, it is shared by every instance and by any other caller of
 * isClickEvent.
 */
package com.solvivia.damchannel.scene;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solvivia.damchannel.R;
import com.solvivia.damchannel.utility.FooterMenuView;
import com.solvivia.damchannel.utility.LayoutUtility;

public class ArtistSearchActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener {

    // ボタン連続クリックの防止
    private static long mOldClickTime = 0l;
    private final static long CLICK_DELAY = 1000l;

    LinearLayout mLayoutBack;
    LinearLayout mLayoutCell;
    EditText mEditText;
    FooterMenuView footerMenuView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist_search);
        // The footer is constructed before setLayout but initialised only afterwards, with this
        // screen's root view, this activity and 0.
        footerMenuView = new FooterMenuView(this);
        setLayout();
        footerMenuView.init(findViewById(R.id.artist_search), this, 0);

    }

    @Override
    protected void setLayout() {
        //HEADER
        LayoutUtility.convertSize(findViewById(R.id.header), LayoutUtility.MP, 108);
        LayoutUtility.setTextSize(findViewById(R.id.header_text), 32f);
        //[BACK]ボタン
        mLayoutBack = (LinearLayout) findViewById(R.id.layout_back);
        LayoutUtility.convertSize(mLayoutBack, LayoutUtility.WC, 108);
        LayoutUtility.setScaleMargins(mLayoutBack, 20, 0);
        mLayoutBack.setOnClickListener(this);

        ImageView backArrow = (ImageView) findViewById(R.id.img_left_arrow);
        LayoutUtility.convertSize(backArrow, 42, 42);
        LayoutUtility.setTextSize(findViewById(R.id.text_back), 32f);

        //検索枠
        mLayoutCell = (LinearLayout) findViewById(R.id.layout_cell);
        LayoutUtility.convertSize(mLayoutCell, LayoutUtility.MP, 104);
        LayoutUtility.setScalePadding(mLayoutCell, 24, 0, 24, 0);

        ImageView icon = (ImageView) findViewById(R.id.icon_search);
        LayoutUtility.convertSize(icon, 42, 42);

        //検索テキスト
        mEditText = (EditText) findViewById(R.id.edit_text);
        // Listening for keys on the field lets the keyboard's Enter key start the search without a
        // separate button.
        mEditText.setOnKeyListener(this);
        // setLetterSpacing exists only from API 21, so older devices keep the default spacing.
        if(Build.VERSION.SDK_INT >= 21){
            mEditText.setLetterSpacing(0.1f);
        }
        LayoutUtility.setScaleMargins(mEditText, 10, 0);
        LayoutUtility.setTextSize(mEditText, 32f);

    }

    @Override
    public void onClick(View view) {

        if (view == mLayoutBack) {
            finish();
            slideLeft();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acting only on ACTION_UP gives one search per key press instead of firing on both the
        // down and the up event.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER: {
                    Editable str = mEditText.getText();
                    // Empty text is ignored before the throttle is consulted, so it does not reset
                    // the one-second window.
                    if (str != null && str.toString().length() != 0) {

                        // Example: Enter at t=5000 launches and stores 5000. At t=5600 the gap of
                        // 600 is under 1000, so the press is dropped. At t=6000 the gap of 1000 is
                        // not less than 1000, so it launches.
                        if(isClickEvent()) {

                            Intent intent = new Intent(getApplicationContext(), SearchResultActivity.class);
                            intent.putExtra("SEARCH_WORD", str.toString());
                            startActivity(intent);
                            slideRight();
                        }
                    }
                }
            }
        }
        // Returning false leaves the key unconsumed, so the EditText still handles it normally.
        return false;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                slideLeft();
                // The activity has already finished with the slide animation, so the key is
                // reported unconsumed and super is skipped.
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public static boolean isClickEvent() {
        // タップの時間を取得
        long time = System.currentTimeMillis();

        // クリックされた時間と前回押された時間が1000ミリ秒以内であれば処理しない
        if (time - mOldClickTime < CLICK_DELAY) {
            return false;
        } else {
            mOldClickTime = time;
            return true;
        }
    }
}
