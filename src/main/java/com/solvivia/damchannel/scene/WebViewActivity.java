/*
 * Shows the page whose URL arrives in the launching Intent inside a WebView, with a header back
 * button, an optional fading back/forward bar and an optional URL share button, each switched by
 * Intent extras. setLayout must run before the WebView is configured, because it assigns mWebView
 * and the buttons that the client callbacks use. The WebViewClient chooses the route for each
 * link: web schemes stay in the view, base-domain links are reloaded with ApiAccessUtil headers,
 * and other schemes go to other apps. It also keeps m_strURL current for sharing and refreshes the
 * back/forward button states. The WebChromeClient drives the progress bar and shows full-screen
 * page content in a dialog.
 */
package com.solvivia.damchannel.scene;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvivia.damchannel.R;
import com.solvivia.damchannel.utility.ApiAccessUtil;
import com.solvivia.damchannel.utility.CustomWebview;
import com.solvivia.damchannel.utility.Define;
import com.solvivia.damchannel.utility.EventTracker;
import com.solvivia.damchannel.utility.FooterMenuView;
import com.solvivia.damchannel.utility.LayoutUtility;
import com.solvivia.damchannel.utility.Pref;

/**
 * WebView画面
 */
public class WebViewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Footer menu, bound to the default_web_view layout at the end of onCreate.
     */
    FooterMenuView footerMenuView;

    /** webview */
    CustomWebview mWebView;
    /** プログレスダイアログ */
    ProgressDialog mProgress;

    /** プログレスバー */
    ProgressBar mProgressBar;

    /** URL */
    String m_strURL;

    /**画面移動ボタン**/
    RelativeLayout mBtnMove;
    /**前画面戻るボタン**/
    ImageView mBtnBack;
    /**次画面進むボタン**/
    ImageView mBtnForward;
    /**URLシェア**/
    ImageView mBtnUrlShare;
    /** 戻るレイアウト */
    LinearLayout mLayoutBack;

    /** Webviewスクロール時ボタン非表示フラグ */
    boolean mWebViewMoveButtonHide;

    /**ボタンのアニメーション描写**/
    ValueAnimator mAnimator;

    /**
     * Steps run in a fixed order: layout, settings, clients, then the first load, so both clients
     * are attached before any navigation fires callbacks. The Intent must carry a "URL" extra.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setLayout, whose findViewById calls need this layout to be inflated.
        setContentView(R.layout.activity_webview);

        footerMenuView = new FooterMenuView(this);

        // レイアウトの設定
        setLayout();

        // Intentで渡されたURLを取得する
        final String url = this.getIntent().getStringExtra("URL");

        // webviewの設定
        WebSettings webSettings = mWebView.getSettings();
        //Javascriptの設定
        webSettings.setJavaScriptEnabled(true);
        // setMixedContentMode exists only from API 21, so older devices keep the WebView default
        // for mixed content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Together with wide viewport, a page is laid out at the width its viewport asks for and
        // then zoomed out to fit the screen.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // プログレスバーの取得
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        LayoutUtility.convertSize(mProgressBar, 750 , 10);

        // プログレスダイアログ
        mProgress = new ProgressDialog(this);
        // The dialog is shown only from shouldOverrideUrlLoading, so the first load shows just the
        // progress bar.
        mProgress.setMessage(getString(R.string.massage_load));

        // ApiAccessUtil
        final ApiAccessUtil apiAccessUtil = new ApiAccessUtil(this);

        // WebViewClient
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Stored before loading, so the share button sends the link being opened even if
                // its page never finishes.
                m_strURL = url;
                // The isFinishing check avoids showing a dialog on an activity that is closing.
                if (!mProgress.isShowing() && !isFinishing()) {
                    mProgress.show();
                }

                // Only these schemes load in the page; for example, "tel:" or "mailto:" links take
                // the else branch.
                boolean isURLScheme = url.startsWith("file:") || url.startsWith("http:") || url.startsWith("https:");

                if (isURLScheme) {
                    // Reloading with headers and returning true cancels the WebView's own request,
                    // so that base-domain navigation always carries the custom headers.
                    if (apiAccessUtil.fncInBaseDomain(url)) {
                        // ベースドメインのURLの場合は、カスタムヘッダ情報をセットする
                        view.loadUrl(url, apiAccessUtil.fncMakeWebDamHeaders());
                        return true;
                    }
                    // The default implementation returns false, so the WebView loads other web
                    // URLs itself without the custom headers.
                    return super.shouldOverrideUrlLoading(view, url);
                }
                else {
                    // 他アプリ連携: no page loads, so the dialog is dismissed here
                    mWebView.stopLoading();
                    mProgress.dismiss();
                    // 他アプリ起動: a scheme that no installed app handles is ignored
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                    // Returning true stops the WebView from trying to load a scheme it cannot
                    // render.
                    return true;
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);

                // Runs for every subresource, so the back/forward buttons update while a page is
                // still loading, not only when it finishes.
                if (!isFinishing()) {
                    //戻るの有効
                    if (! mWebView.canGoBack()) {
                        mBtnBack.setEnabled(false);
                    } else {
                        mBtnBack.setEnabled(true);
                    }
                    //前進の有効
                    if (! mWebView.canGoForward()) {
                        mBtnForward.setEnabled(false);
                    } else {
                        mBtnForward.setEnabled(true);
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Dismisses the dialog that shouldOverrideUrlLoading showed; on the first load it
                // was never shown.
                if (mProgress != null && mProgress.isShowing() && ! isFinishing()) {
                    mProgress.dismiss();
                }
                // Replaces the link URL with the URL that finished loading, so the share button
                // sends the address reached after any redirect.
                m_strURL = url;
                if (! isFinishing()) {
                    //戻るの有効
                    if (! mWebView.canGoBack()) {
                        mBtnBack.setEnabled(false);
                    } else {
                        mBtnBack.setEnabled(true);
                    }
                    //前進の有効
                    if (! mWebView.canGoForward()) {
                        mBtnForward.setEnabled(false);
                    } else {
                        mBtnForward.setEnabled(true);
                    }
                }
            }

        });

        // WebChromeClient
        mWebView.setWebChromeClient(new WebChromeClient() {

            private Dialog videoDialog;

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Activityのプログレスバーに進捗を表示
                Define.devLog("progress:", "" + progress);

                // The bar is visible only while loading: at 40 it shows 40, and at 100 it turns
                // invisible.
                if(progress == 100){
                    //プログレスを消す
                    mProgressBar.setVisibility(View.INVISIBLE);
                }else {
                    //プログレスを表示させる
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                mProgressBar.setProgress(progress);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback)
            {
                // The page's full-screen view goes into a black full-screen dialog, and
                // orientation follows the sensor so that video can rotate to landscape.
                videoDialog = new Dialog(WebViewActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                view.setBackgroundColor(Color.BLACK);
                videoDialog.setContentView(view);
                videoDialog.show();
                WebViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                Define.devLog("webView", "フルスクリーン");

            }

            // Relies on onShowCustomView having created videoDialog first, and locks the screen
            // back to portrait when full screen ends.
            public void onHideCustomView() {
                super.onHideCustomView();
                videoDialog.dismiss();
                WebViewActivity.this.setRequestedOrientation(ActivityInfo .SCREEN_ORIENTATION_PORTRAIT);


                Define.devLog("webView", "フルスクリーン終了");

            }

        });

        // The first load does not pass through shouldOverrideUrlLoading, so m_strURL stays null
        // until onPageFinished sets it.
        mWebView.loadUrl(url, apiAccessUtil.fncMakeWebDamHeadersIfInBaseDomain(url));

        // ページ閲覧イベントを送信
        EventTracker.view(this.getClass().getSimpleName(), url.toString());

        footerMenuView = new FooterMenuView(this);

        // Binds the footer to the root view of this layout.
        footerMenuView.init(findViewById(R.id.default_web_view),this,0);

    }

    /**
     * Assigns the views that onCreate and the client callbacks use, and reads the "HeaderText",
     * "WebViewMoveButton" and "UrlShareButton" extras.
     */
    @Override
    protected void setLayout() {
        mWebView = (CustomWebview) findViewById(R.id.webview);

        Intent intent = this.getIntent();

        // ヘッダー設定
        String headerText = intent.getStringExtra("HeaderText");
        TextView textView = (TextView) findViewById(R.id.header_text);
        textView.setText(headerText);
        LayoutUtility.setTextSize(textView, 32);

        // 戻るボタン
        mLayoutBack = (LinearLayout) findViewById(R.id.layout_back);
        LayoutUtility.convertSize(mLayoutBack, ViewGroup.LayoutParams.WRAP_CONTENT, 108);
        LayoutUtility.setScaleMargins(mLayoutBack, 20, 0);
        mLayoutBack.setOnClickListener(this);
        LayoutUtility.convertSize(findViewById(R.id.img_left_arrow), 42, 42);
        LayoutUtility.setTextSize(findViewById(R.id.text_back), 32);

        //画面移動ボタン
        mBtnMove = (RelativeLayout) findViewById(R.id.move_button);
        //戻るボタン
        mBtnBack = (ImageView) findViewById(R.id.back_button);
        mBtnBack.setOnClickListener(this);
        //進むボタン
        mBtnForward = (ImageView) findViewById(R.id.forword_button);
        mBtnForward.setOnClickListener(this);
        //urlシェアボタン
        mBtnUrlShare = (ImageView) findViewById(R.id.btn_url_share);
        mBtnUrlShare.setOnClickListener(this);
        LayoutUtility.convertSize(mBtnUrlShare, 42, 42, 175, 0, 0, 0);

        // Webviewのオプション
        mWebViewMoveButtonHide = ! intent.getBooleanExtra("WebViewMoveButton", false);
        // The extra is inverted here: if it is absent or false, the bar is hidden and no scroll
        // listener is set; if it is true, the bar fades with scrolling.
        if (mWebViewMoveButtonHide) {
            mBtnMove.setVisibility(View.INVISIBLE);
        } else {
            // スクロールリスナー
            mWebView.setScrollChangeListener(new CustomWebview.ScrollChangeListener() {
                @Override
                public void onScrollChanged(int h, int v, int oldh, int oldv) {

                }

                @Override
                public void onScrollUp() {
                    //ボタンの表示(画面内スクロール時)
                    if (mBtnMove.getAlpha() == 0 && (mAnimator == null || (mAnimator != null && ! mAnimator.isRunning()))) {
                        mAnimator = ValueAnimator.ofFloat(0, 1);
                        mAnimator.setDuration(300);
                        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                mBtnMove.setAlpha((float) animation.getAnimatedValue());
                            }
                        });
                        mAnimator.start();
                    }
                }

                @Override
                public void onScrollDown() {
                    //ボタンの非表示(画面内スクロール時)
                    if (mBtnMove.getAlpha() == 1 && (mAnimator == null || (mAnimator != null && ! mAnimator.isRunning()))) {
                        mAnimator = ValueAnimator.ofFloat(1, 0);
                        mAnimator.setDuration(300);
                        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                mBtnMove.setAlpha((float) animation.getAnimatedValue());
                            }
                        });
                        mAnimator.start();
                    }
                }
            });
        }

        // URLシェアボタン
        boolean urlShareButton = intent.getBooleanExtra("UrlShareButton", false);
        // The share button and its caption are shown only when the caller passes true.
        if (! urlShareButton) {
            mBtnUrlShare.setVisibility(View.INVISIBLE);
            findViewById(R.id.word_url_share).setVisibility(View.INVISIBLE);
        }

        // ヘッダーサイズ
        View headerObject = findViewById(R.id.header);
        LayoutUtility.convertSize(headerObject, ViewGroup.LayoutParams.MATCH_PARENT, 108);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mWebView is set in setLayout; the null check covers lifecycle calls made before it
        // exists.
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView's processing together with the activity. onResume restores it.
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    /**
     * バックキーイベント
     */
    @Override
    public void onBackPressed() {
        // The back key first walks the WebView history and leaves the screen only from the first
        // page.
        if (mWebView.canGoBack()) {
            // 一つ前へ戻る
            mWebView.goBack();
        }
        else {
            // When the screen was opened with "isBeacon", leaving it returns to TopMenuActivity
            // with CLEAR_TOP, which drops the activities above it. It also writes "beacon_popup"
            // as false with a synchronous commit.
            if(Boolean.valueOf(getIntent().getBooleanExtra("isBeacon",false))) {
                Intent intent = new Intent(getApplicationContext(), TopMenuActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                Pref.putBoolean(getApplicationContext(),"beacon_popup",false).commit();
                slideLeft();
            } else {
                finish();
                slideLeft();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The header back button always leaves the screen, whatever the WebView history holds,
        // with the same "isBeacon" handling as the back key.
        if (v == mLayoutBack) {
            if(Boolean.valueOf(getIntent().getBooleanExtra("isBeacon",false))) {
                Intent intent = new Intent(getApplicationContext(), TopMenuActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                Pref.putBoolean(getApplicationContext(),"beacon_popup",false).commit();
                slideLeft();
            } else {
                finish();
                slideLeft();
            }
        } else if (mBtnBack == v) {
            // Page-level history moves. The client callbacks enable these buttons only when the
            // history allows the move.
            mWebView.goBack();
        } else if (mBtnForward == v) {
            mWebView.goForward();
        } else if (mBtnUrlShare == v) {
            // Offers m_strURL as plain text through the system chooser. Before any page finishes,
            // that value may still be null.
            ShareCompat.IntentBuilder.from(this)
                    .setText(m_strURL)
                    .setType("text/plain")
                    .startChooser();
        }
    }
}
