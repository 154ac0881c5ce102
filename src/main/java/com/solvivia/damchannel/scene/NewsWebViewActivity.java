/*
 * Shows one web page, or a list of article URLs, in an embedded web view with a header and a
 * fading pair of in-page back and forward buttons. onCreate reads the intent extras into fields
 * first, then setLayout sizes the views, wires the web view clients, and loads the first URL. Taps
 * on links go through shouldOverrideUrlLoading, which chooses between an in-app dialog, the shop
 * search screen, an in-view load with extra headers, a normal load, or another app. The article
 * buttons and onPageFinished share the isClear flag, so switching articles wipes the in-page
 * history. File picks from pages are routed through onActivityResult back to the callback the web
 * view is waiting on.
 */
package com.solvivia.damchannel.scene;

import android.animation.ValueAnimator;
import android.app.Activity;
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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvivia.damchannel.MainActivity;
import com.solvivia.damchannel.R;
import com.solvivia.damchannel.data.SubMenuContent;
import com.solvivia.damchannel.service.BeaconService;
import com.solvivia.damchannel.utility.ApiAccessUtil;
import com.solvivia.damchannel.utility.CustomWebview;
import com.solvivia.damchannel.utility.Define;
import com.solvivia.damchannel.utility.EventTracker;
import com.solvivia.damchannel.utility.FooterMenuView;
import com.solvivia.damchannel.utility.LayoutUtility;
import com.solvivia.damchannel.utility.Utility;

import java.util.ArrayList;

/**
 * Handles clicks for every header and web button itself, telling them apart by reference in
 * onClick.
 */
public class NewsWebViewActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = "NewsWebViewActivity";
    /**
     * Intent extra keys read by fncGetIntentData; callers that start this screen must use the same
     * keys.
     */
    public static final String KEY_INIT_LOAD_URL = "init_load";
    public static final String KEY_INDEX_NUMBER = "index_num";
    public static final String KEY_URL_LIST = "url_list";
    public static final String KEY_LOAD_TYPE = "load_type";
    public static final String KEY_SHOW_SHARE = "share_icon";
    public static final String KEY_CELL_TAPPED = "cell_tapped";
    /**
     * Static, so it keeps the value from the most recent onCreate of any instance.
     */
    public static boolean isTappedCell;

    /**
     * Both file chooser paths use this code, so onActivityResult picks the callback by SDK level
     * instead of by request code.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Only one of these callbacks is pending at a time: each is set by a chooser call, then
     * answered and cleared in onActivityResult.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;

    public static final String KEY_TAB_NUMBER = "footer_tab_number";
    int footer_tab_number;

    /** Layout */
    RelativeLayout mLayoutHeader;
    LinearLayout mLayoutBack;
    LinearLayout mLayoutBtnSet;
    LinearLayout mLayoutWebBtnSet;
    ImageButton mBtnShare;
    ImageButton mBtnArticleBack;
    ImageButton mBtnArticleNext;
    ImageButton mBtnWebBack;
    ImageButton mBtnWebNext;
    ProgressBar mProgressBar;
    CustomWebview mWebView;

    /**
     * Unscaled values handed to LayoutUtility.setScaleMargins for the left and bottom margins of
     * the web button bar.
     */
    public final int MARGIN_WEB_BUTTON_LEFT = 44;
    public final int MARGIN_WEB_BUTTON_BOTTOM = 50;

    ArrayList<String> mUrlList;
    ProgressDialog mProgress;

    /**
     * Position in mUrlList of the article shown; only the article buttons change it, and they keep
     * it within the list.
     */
    int m_nIndexContent;
    SubMenuContent mType;
    String m_strInitLoadUrl;
    private Boolean isShowShare;
    ValueAnimator mAnimator;
    /**
     * Set when an article button loads a new URL, so the next onPageFinished clears the web
     * history once and resets it.
     */
    Boolean isClear = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isClear = false;
        // Must run before setLayout, which reads isShowShare, m_nIndexContent, mUrlList and
        // m_strInitLoadUrl.
        fncGetIntentData();
        setContentView(R.layout.activity_news_webview);
        setLayout();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the web view with the activity stops its page work while the screen is hidden;
        // onResume starts it again.
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    /**
     * 各種インテント情報の取得
     */
    private void fncGetIntentData() {
        Intent intent = getIntent();
        m_strInitLoadUrl = intent.getStringExtra(KEY_INIT_LOAD_URL);
        // Without these extras the index is 0 and the list is null, so both article buttons start
        // disabled.
        m_nIndexContent = intent.getIntExtra(KEY_INDEX_NUMBER, 0);
        mUrlList = intent.getStringArrayListExtra(KEY_URL_LIST);
        mType = SubMenuContent.getContent(intent.getIntExtra(KEY_LOAD_TYPE, -1));
        // The share button is shown unless the caller passes false.
        isShowShare = intent.getBooleanExtra(KEY_SHOW_SHARE, true);

        isTappedCell = intent.getBooleanExtra(KEY_CELL_TAPPED, false);
        footer_tab_number = intent.getIntExtra(KEY_TAB_NUMBER, 0);
    }

    /**
     * イベントリスナーの登録
     */
    @Override
    protected void setLayout() {

        /** ヘッダー */
        mLayoutHeader = (RelativeLayout)findViewById(R.id.layout_header);
        LayoutUtility.convertSize(mLayoutHeader, LayoutParams.MATCH_PARENT, 108);

        // 戻るボタン
        mLayoutBack = (LinearLayout)findViewById(R.id.layout_back);
        LayoutUtility.convertSize(mLayoutBack, LayoutParams.WRAP_CONTENT, 108);
        LayoutUtility.setScaleMargins(mLayoutBack, 20, 0);
        mLayoutBack.setOnClickListener(this);

        ImageView img = (ImageView)findViewById(R.id.img_left_arrow);
        LayoutUtility.convertSize(img, 42, 42);

        TextView txt_back = (TextView)findViewById(R.id.text_back);
        LayoutUtility.setTextSize(txt_back, 32);

        // ヘッダー右ボタン
        mLayoutBtnSet = (LinearLayout)findViewById(R.id.layout_btn_set);
        LayoutUtility.convertSize(mLayoutBtnSet, LayoutParams.WRAP_CONTENT, 108);
        LayoutUtility.setScaleMargins(mLayoutBtnSet, 0, 0, 10, 0);

        mBtnShare = (ImageButton)findViewById(R.id.btn_share);
        mBtnShare.setOnClickListener(this);
        LayoutUtility.convertSize(mBtnShare, 58, 108);
        LayoutUtility.setScalePadding(mBtnShare, 8, 33, 8, 33);
        LayoutUtility.setScaleMargins(mBtnShare, 0, 0, 9, 0);
        if (!isShowShare) mBtnShare.setVisibility(View.INVISIBLE);
        // The share label copies the button's visibility, so both hide together.
        findViewById(R.id.word_share).setVisibility(mBtnShare.getVisibility());

        mBtnArticleBack = (ImageButton)findViewById(R.id.btn_back_article);
        mBtnArticleBack.setOnClickListener(this);
        LayoutUtility.convertSize(mBtnArticleBack, 58, 108);
        LayoutUtility.setScalePadding(mBtnArticleBack, 8, 33, 8, 33);
        // At index 0 there is no earlier article to go back to.
        if (m_nIndexContent == 0) mBtnArticleBack.setEnabled(false);

        mBtnArticleNext = (ImageButton)findViewById(R.id.btn_next_article);
        mBtnArticleNext.setOnClickListener(this);
        LayoutUtility.convertSize(mBtnArticleNext, 58, 108);
        LayoutUtility.setScalePadding(mBtnArticleNext, 8, 33, 8, 33);
        // Disabled when there is no list or the index is the last one: with 3 URLs and index 2,
        // size 3 equals 2 + 1.
        if (mUrlList == null) mBtnArticleNext.setEnabled(false);
        else if (mUrlList.size() == m_nIndexContent + 1) mBtnArticleNext.setEnabled(false);

        /** コンテンツ */
        mProgress = new ProgressDialog(this);
        mProgress.setMessage(getString(R.string.massage_load));
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        LayoutUtility.convertSize(mProgressBar, 750, 10);

        /** WebBtn */
        mLayoutWebBtnSet = (LinearLayout) findViewById(R.id.layout_web_btn_set);
        LayoutUtility.setScaleMargins(mLayoutWebBtnSet, MARGIN_WEB_BUTTON_LEFT, 0, 0,
                MARGIN_WEB_BUTTON_BOTTOM);

        mBtnWebBack = (ImageButton) findViewById(R.id.btn_web_back);
        mBtnWebBack.setOnClickListener(this);
        LayoutUtility.convertSize(mBtnWebBack, 140, 113);
        // Both web buttons start disabled; onPageFinished enables each one from the view's
        // canGoBack and canGoForward.
        mBtnWebBack.setEnabled(false);

        mBtnWebNext = (ImageButton) findViewById(R.id.btn_web_next);
        mBtnWebNext.setOnClickListener(this);
        LayoutUtility.convertSize(mBtnWebNext, 140, 113);
        mBtnWebNext.setEnabled(false);

        final ApiAccessUtil apiAccessUtil = new ApiAccessUtil(this);

        mWebView = (CustomWebview)findViewById(R.id.web_view);
        // UA文字列にアプリ名とバージョンを追記する
        String ua = mWebView.getSettings().getUserAgentString();
        // Adds " DAM/" and the app's version code to the default user agent, so pages can tell
        // they are inside this app.
        mWebView.getSettings().setUserAgentString(ua + " DAM/" + Utility.getVersionCode(getApplicationContext()));
        Define.devLog("useragent", mWebView.getSettings().getUserAgentString());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String strUrl) {
                Define.devLog("webview", strUrl);

                // Reservation links are never loaded; loading stops and the parameters parsed from
                // the URL are shown in an alert instead.
                if(strUrl.startsWith("denmoku://reserve") || strUrl.startsWith("intent://reserve")){
                    Define.devLog("webview", "デンモクmini予約Scheme");
                    // WebViewの処理を止める
                    mWebView.stopLoading();
                    // 予約パラメータ画面を出す
                    Utility.makeDenmokuReserveAlert(webView.getContext(), Utility.makeReqnoMapFromURLScheme(strUrl));
                    return true;
                } else if (strUrl.startsWith("intent://shop")) {
                    Define.devLog(TAG, "店舗検索画面に移動");

                    // 店舗検索ページへ遷移
                    Utility.parseShopQuery(Uri.parse(strUrl));
                    // The tab number is set before ShopSearchActivity starts, after
                    // Utility.parseShopQuery has read the link's query.
                    MainActivity.select_tab_number = 4;
                    Intent intent = new Intent(getApplicationContext(), ShopSearchActivity.class);
                    startActivity(intent);
                    return true;
                }

                // Shown for every navigation that gets this far, and dismissed in onPageFinished,
                // or at once for a link handed to another app.
                mProgress.show();
                // URLs that fncInBaseDomain accepts are reloaded by the view itself with the
                // fncMakeWebDamHeaders headers, and returning true cancels the original load,
                // which carried no headers.
                if (strUrl.startsWith("file:") || strUrl.startsWith("http:")
                        || strUrl.startsWith("https:")) {
                    if(apiAccessUtil.fncInBaseDomain(strUrl)) {
                        webView.loadUrl(strUrl, apiAccessUtil.fncMakeWebDamHeaders());
                        return true;
                    }
                    else {
                        // The base client returns false here, so the web view loads the URL itself
                        // without the extra headers.
                        return super.shouldOverrideUrlLoading(webView, strUrl);
                    }
                } else {
                    // その他のスキームは外部アプリで開く
                    mWebView.stopLoading();
                    // The load is handed to another app, so no onPageFinished will close the
                    // dialog.
                    mProgress.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing the component and the selector leaves the intent to be matched only
                    // by action, category and data.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    // A scheme that no installed app handles is ignored.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                    return true;
                }

            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.dismiss();
                }
                // Runs after the new article has finished loading, so the page just left is
                // removed and Back is disabled by the checks below.
                if (isClear) {
                    isClear = false;
                    view.clearHistory();
                }
                // The web buttons are refreshed after each finished page, including goBack and
                // goForward from onClick.
                if (view.canGoForward()) {
                    mBtnWebNext.setEnabled(true);
                } else {
                    mBtnWebNext.setEnabled(false);
                }
                if (view.canGoBack()) {
                    mBtnWebBack.setEnabled(true);
                } else {
                    mBtnWebBack.setEnabled(false);
                }
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient(){
            private Dialog videoDialog;

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The thin bar is hidden only at 100; any lower value shows it with that progress.
                if(progress == 100){
                    mProgressBar.setVisibility(View.INVISIBLE);
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                mProgressBar.setProgress(progress);
            }

            // Has no @Override, so it takes effect only on WebView versions that call a method
            // with this signature by name.
            public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType, String capture )
            {
                // A callback still waiting is answered with null before it is replaced, so the
                // earlier request is not left open.
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                }
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(acceptType);
                NewsWebViewActivity.this.startActivityForResult(i, INPUT_FILE_REQUEST_CODE);
            }

            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Only images are offered, whatever fileChooserParams asks for.
                intent.setType("image/*");
                startActivityForResult(intent, INPUT_FILE_REQUEST_CODE);
                return true;
            }

            // Full Screen対応
            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                // The web view's full-screen view is shown in a black full-screen dialog rather
                // than in the layout.
                videoDialog = new Dialog(NewsWebViewActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                view.setBackgroundColor(Color.BLACK);
                videoDialog.setContentView(view);
                videoDialog.show();
                // 画面回転を許可
                NewsWebViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                // BeaconService.isFullScreen is set here and cleared in onHideCustomView, so other
                // code can see the full-screen state.
                BeaconService.isFullScreen = true;
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                videoDialog.dismiss();
                // 画面回転固定
                NewsWebViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                BeaconService.isFullScreen = false;
            }

        });

        // スクロールイベントのリスナ登録
        mWebView.setScrollChangeListener(new CustomWebview.ScrollChangeListener() {
            @Override
            public void onScrollChanged(int x, int y, int oldX, int oldY) {
            }

            @Override
            public void onScrollUp() {
                // Fades in only from fully hidden (alpha 0), so a half-faded bar ignores scrolls.
                if (!(mLayoutWebBtnSet.getAlpha() == 0)) return;
                // A new fade starts only when none is running, so mAnimator holds at most one live
                // animation.
                if (mAnimator == null || (mAnimator != null && !mAnimator.isRunning())) {
                    mAnimator = ValueAnimator.ofFloat(0, 1);
                    mAnimator.setDuration(300);
                    mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            mLayoutWebBtnSet.setAlpha((Float) animation.getAnimatedValue());
                        }
                    });
                    mAnimator.start();
                }
            }

            @Override
            public void onScrollDown() {
                // Mirror of onScrollUp: fades out only from fully shown (alpha 1), over 300 ms.
                if (!(mLayoutWebBtnSet.getAlpha() == 1)) return;
                if (mAnimator == null || (mAnimator != null && !mAnimator.isRunning())) {
                    mAnimator = ValueAnimator.ofFloat(1, 0);
                    mAnimator.setDuration(300);
                    mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            mLayoutWebBtnSet.setAlpha((Float) animation.getAnimatedValue());
                        }
                    });
                    mAnimator.start();
                }

            }
        });

        // The headers helper is given the URL, so the choice of headers can follow that URL, as it
        // does for article loads in onClick.
        mWebView.loadUrl(m_strInitLoadUrl, apiAccessUtil.fncMakeWebDamHeadersIfInBaseDomain(m_strInitLoadUrl));
        EventTracker.view(getClass().getSimpleName(), m_strInitLoadUrl.toString());

        // The footer is attached to the root view with the tab number taken from the intent.
        new FooterMenuView(this).init(findViewById(R.id.news_webview), this, footer_tab_number);
    }

    /**
     * 各種ビューのクリック処理
     * @param v : クリックされたビュー
     */
    @Override
    public void onClick(View v) {
        // A new helper is built on every click, though only the article buttons use it.
        final ApiAccessUtil apiAccessUtil = new ApiAccessUtil(this);
        if (mLayoutBack == v) {
            finish();
            slideLeft();

        } else if (mBtnShare == v) {
            ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);
            builder.setText(mWebView.getUrl());
            builder.setType("text/plain");
            builder.startChooser();
        } else if (mBtnArticleBack == v) {
            // The back button is disabled at index 0, so the index does not go below 0 here.
            m_nIndexContent --;
            isClear = true;
            // The web buttons are disabled until onPageFinished, after the history clear, sets
            // them again.
            mBtnWebBack.setEnabled(false);
            mBtnWebNext.setEnabled(false);
            mWebView.loadUrl(mUrlList.get(m_nIndexContent),
                    apiAccessUtil.fncMakeWebDamHeadersIfInBaseDomain(mUrlList.get(m_nIndexContent)));
            if (m_nIndexContent == 0) mBtnArticleBack.setEnabled(false);
            mBtnArticleNext.setEnabled(true);
        } else if (mBtnArticleNext == v) {
            m_nIndexContent ++;
            isClear = true;
            mBtnWebBack.setEnabled(false);
            mBtnWebNext.setEnabled(false);
            mWebView.loadUrl(mUrlList.get(m_nIndexContent),
                    apiAccessUtil.fncMakeWebDamHeadersIfInBaseDomain(mUrlList.get(m_nIndexContent)));
            // With 3 URLs, moving from index 1 to 2 makes 2 equal to size - 1, so Next is disabled
            // and Back is enabled.
            if (m_nIndexContent == mUrlList.size() - 1) mBtnArticleNext.setEnabled(false);
            mBtnArticleBack.setEnabled(true);
        } else if (mBtnWebBack == v) {
            // Back and forward show the loading dialog; onPageFinished closes it and refreshes
            // both buttons.
            mWebView.goBack();
            mProgress.show();
        } else if (mBtnWebNext == v) {
            mWebView.goForward();
            mProgress.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always leaves the screen with the slide animation, even when the web view has
        // history to go back to.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                slideLeft();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for other requests go to the base class unchanged.
        if (requestCode != INPUT_FILE_REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }

        // Lollipop and later use the array callback from onShowFileChooser; older versions use the
        // single-Uri callback from openFileChooser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mFilePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }
            Uri[] results = null;
            // A cancelled pick, missing data or a null data string leaves results null, and the
            // page is told no file was chosen.
            if (resultCode == Activity.RESULT_OK && intent != null) {
                String dataString = intent.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        } else {
            if (mUploadMessage == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }
            // Same rule for the older callback: null unless the result is OK and an intent came
            // back.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }
}
