/*
 * Shows one artist's profile (name, social-media icons, favourite star) above a list, loads it
 * from a paged API, and supports pull-to-refresh and loading more pages when the list is scrolled
 * to its end. onCreate reads the "ArtistId" extra, sizes the views in setLayout and starts
 * ConnectionAsyncTask. That task parses the artist object, articles, the "next" cursor and new
 * songs on a background thread, then fills the views in onPostExecute. The fields isLoading,
 * isLoadingComplete and mNext are shared by the first load, refresh and onScroll, and they decide
 * whether another page request may start. Taps on the star run fncSetFavorite, which adds or
 * removes the artist through the API and updates the star image.
 */
package com.solvivia.damchannel.scene;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvivia.damchannel.R;
import com.solvivia.damchannel.data.ArtistInformationDate;
import com.solvivia.damchannel.data.NewsContentData;
import com.solvivia.damchannel.data.PopupArtistArticleData;
import com.solvivia.damchannel.data.PopupListArtistArticleAdapter;
import com.solvivia.damchannel.utility.ApiAccessUtil;
import com.solvivia.damchannel.utility.Define;
import com.solvivia.damchannel.utility.LayoutUtility;
import com.solvivia.damchannel.utility.Utility;
import com.squareup.okhttp.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 画面名  ：ArtistArticleActivity.java
 * ポップアップ用アーティスト記事一覧リストビュー
 */

public class ArtistArticleActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener {
    // [ 数値 ] 連続クリック防止の間隔
    private final static long CLICK_DELAY = 500;
    // [ 数値 ]アーティスト情報エリアの縦幅計算用
    final int ARTIST_INFORMATION_AREA_HEIGHT = 180;
    // [ 数値 ]押下されたsystemTime
    private static long mOldClickTime;
    // [ Activity ] 自身のview
    ArtistArticleActivity m_this;
    // [ ProgressDialog ] ProgressDialog表示
    ProgressDialog mProgressDialog;
    // [ Layout ] ヘッダ(戻るボタン)領域
    LinearLayout mLayoutBack;
    // [ Layout ] お気に入り登録ボタン領域
    LinearLayout mBtnFavorite;
    // [ ImageView ] お気に入り登録ボタン
    ImageView mFavoriteStarSwitch;
    // [ ListView ] リストビュー本体
    ListView mListView;
    // [ View ]リストフッタ
    View mListFooter;
    // [ Handler ] ListViewのフッタ削除をUIスレッドで行うハンドラ
    Handler mHandler;
    // [ Adapter ] リストビュー用アダプター
    PopupListArtistArticleAdapter mPopupListArtistArticleAdapter;
    // [ List ] データリスト
    ArrayList<NewsContentData> mListResult = new ArrayList<>();
    // [ String ] api次ページ取得用
    String mNext;
    // [ boolean ] 現在読込み中か
    private Boolean isLoading = false;
    // [ boolean ] 次回取得なしか
    private Boolean isLoadingComplete = false;
    // ArtistInformationDate
    ArtistInformationDate mArtistInformationDate = new ArtistInformationDate();
    // アーティスト情報エリアレイアウト
    LinearLayout infoArea;
    // SwipeRefreshLayout
    SwipeRefreshLayout swipeRefreshLayout;
    // iconTwitter
    ImageView iconTwitter;
    // iconInstagram
    ImageView iconInstagram;
    // iconYoutube
    ImageView iconYoutube;
    // アラートを表示させないためのBoolean
    Boolean isAlert = false;
    // お気に入り登録解除判断のint型
    int judgeFav = 0;


    /**
     * The order matters: setLayout creates mProgressDialog and mHandler is created before
     * searchArtist, because the task shows the dialog in onPreExecute and may post footer removal
     * from doInBackground. swipeRefreshLayout is assigned after the task starts, but onPostExecute
     * runs on this same main thread only after onCreate returns, so it is set by then. A missing
     * "ArtistId" extra gives artist number 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 親クラスのonCreate()メソッドを呼び出す
        super.onCreate(savedInstanceState);

        // 表示画面の設定
        setContentView(R.layout.activity_artist_article);

        // 自身を保持
        m_this = this;

        // 部品をタグ付けしレイアウト設定
        setLayout();

        //Handlerを取得
        mHandler = new Handler();

        //アーティスト番号
        final Integer artistNo = getIntent().getIntExtra("ArtistId", 0);

        //アーティスト情報を取得しリスト表示
        searchArtist(artistNo);

        // SwipeRefreshLayout宣言
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_list);

        //SwipeRefreshLayoutリスナー
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // Pull-to-refresh reloads with the same artist number captured from the intent;
            // ConnectionAsyncTask.onPostExecute turns the spinner off on both success and error.
            @Override
            public void onRefresh() {
                reSearchArtist(artistNo);
            }
        });


    }

    /**
     * Sizes every view through LayoutUtility using fixed design values and registers this activity
     * as click listener. The favourite area stays hidden until ConnectionAsyncTask has loaded the
     * artist's isFav state.
     */
    @Override
    protected void setLayout() {

        // 戻るボタン
        mLayoutBack = (LinearLayout) findViewById(R.id.layout_back);
        // The back area keeps its content width and takes height 108, the same height given to the
        // header further down.
        LayoutUtility.convertSize(mLayoutBack, FrameLayout.LayoutParams.WRAP_CONTENT, 108);
        LayoutUtility.setScaleMargins(mLayoutBack, 20, 0);
        mLayoutBack.setOnClickListener(this);
        LayoutUtility.convertSize(findViewById(R.id.img_left_arrow), 42, 42);
        LayoutUtility.setTextSize(findViewById(R.id.text_back), 32);

        // アクションバーのお気に入り登録ボタン
        mBtnFavorite = (LinearLayout) findViewById(R.id.btn_fav);
        // onClick compares the view only with mLayoutBack and mFavoriteStarSwitch, so a tap on
        // this area outside the star matches neither branch.
        LayoutUtility.convertSize(mBtnFavorite, FrameLayout.LayoutParams.WRAP_CONTENT, 180);
        mBtnFavorite.setOnClickListener(this);

        // お気に入り登録ボタン
        mFavoriteStarSwitch = (ImageView) findViewById(R.id.fav_star);
        mFavoriteStarSwitch.setOnClickListener(this);

        // ListView
        mListView = (ListView) findViewById(R.id.list_article);
        // A transparent drawable as divider removes the visible line between rows.
        mListView.setDivider(new ColorDrawable(Color.TRANSPARENT)); // セルの区切り線
        // Scroll callbacks drive paging; onScroll starts the next-page request when the last row
        // comes into view.
        mListView.setOnScrollListener(this);

        // お気に入り星
        LayoutUtility.convertSize(findViewById(R.id.fav_star),94,88);
        //ヘッダーサイズ変更
        LayoutUtility.convertSize(findViewById(R.id.header), LayoutUtility.MP, 108);
        //お気に入りボタンは取得完了まで非表示
            mBtnFavorite.setVisibility(View.INVISIBLE);
        //Twitterアイコン
        iconTwitter = (ImageView) findViewById(R.id.icon_twitter);
        // Each social icon starts with its plain drawable; ConnectionAsyncTask switches it to the
        // "_on" drawable and adds a click listener only when the artist has a matching id.
        LayoutUtility.convertSize(iconTwitter, 70, 70, 0, 0, 30, 0);
        iconTwitter.setImageResource(R.drawable.ic_twitter);
        //Instagramアイコン
        iconInstagram = (ImageView) findViewById(R.id.icon_instagram);
        LayoutUtility.convertSize(iconInstagram, 70, 70, 0, 0, 30, 0);
        iconInstagram.setImageResource(R.drawable.ic_instagram);
        //Youtubeアイコン
        iconYoutube = (ImageView) findViewById(R.id.icon_youtube);
        LayoutUtility.convertSize(iconYoutube, 70, 70, 0, 0, 30, 0);
        iconYoutube.setImageResource(R.drawable.ic_youtube);
        //コンテンツ情報エリア
        infoArea = (LinearLayout) findViewById(R.id.artist_info_area);
        // The info area starts at ARTIST_INFORMATION_AREA_HEIGHT (180); after loading, an
        // OnPreDrawListener resizes it from the artist name's line count.
        LayoutUtility.convertSize(infoArea, LayoutUtility.MP, ARTIST_INFORMATION_AREA_HEIGHT);
        // ProgressDialogの表示変更
        mProgressDialog = new ProgressDialog(this);
        // One dialog is shared by every task in this activity: the load tasks show it in
        // onPreExecute, and all tasks dismiss it in onPostExecute.
        mProgressDialog.setMessage(getString(R.string.massage_load));

        // PopupView
        TextView popupTextView = (TextView) findViewById(R.id.popup_view);
        // The popup is laid out here. Registering a favourite makes it visible and fades it, and
        // tapPopUp hides it.
        LayoutUtility.setScalePadding(popupTextView, 10, 20, 10, 20);
        LayoutUtility.setScaleMargins(popupTextView, 20, 410, 20, 0);
        LayoutUtility.setTextSize(popupTextView, 34);
    }

    @Override
    public void onClick(View v) {
        // The back area and the hardware back key in onKeyDown run the same finish, slide and
        // dismiss steps.
        if (v == mLayoutBack) {
            finish();
            slideLeft();
            // The shared progress dialog is closed so it does not stay on screen while the
            // activity finishes during a load.
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } else if (v == mFavoriteStarSwitch) {//お気に入り登録ボタン
            // judgeFav is set from the loaded isFav (0 = favourite, so a tap removes it). Each tap
            // alternates between removal and registration. The flag flips as soon as the request
            // is started, not when it succeeds.
            if(judgeFav == 0){
                // A judgeFav of 0 means the artist is currently a favourite, so this tap sends a
                // removal request.
                Define.devLog("Favo","off");
                fncSetFavorite(false);
                judgeFav = 1;
            }else{
                Define.devLog("Favo","on");
                // The confirmation popup appears at once, before the add request has finished; the
                // star image changes only in fncSetFavorite's onPostExecute after a successful
                // response.
                fncSetFavorite(true);
                    TextView popupTextView = (TextView) findViewById(R.id.popup_view);
                    popupTextView.setText(mArtistInformationDate.getArtistName() + "をお気に入りアーティストに登録しました。");
                    if (popupTextView.getVisibility() != View.VISIBLE) {
                        popupTextView.setVisibility(View.VISIBLE);
                    }

                    // Six evenly spaced alpha keyframes (0,1,1,1,1,0) make the popup fade in over
                    // the first fifth of the animation's progress, stay opaque, and fade out over
                    // the last fifth. Afterwards the view stays VISIBLE at alpha 0 until tapPopUp
                    // hides it.
                    ObjectAnimator fadeOut = ObjectAnimator.ofFloat(popupTextView, "alpha", 0f, 1f, 1f, 1f, 1f, 0f);
                    fadeOut.setDuration(3500);
                    fadeOut.start();
                judgeFav = 0;
          }

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // flg stays false for the back key, and other keys return whatever the superclass reports.
        boolean flg = false;

        switch (keyCode) {
            // 端末の戻るボタンを押下した場合
            case KeyEvent.KEYCODE_BACK:
                finish();
                slideLeft();
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                break;
            default:
                // キーイベント実行
                flg = super.onKeyDown(keyCode, event);
                break;
        }

        return flg;
    }

    /**
     * 画面遷移時に取得する 権限により画面におけるお気に入り登録状況も変更する
     */
    public void searchArtist(Integer a_no) {
        // isLoading is set before the task starts so onScroll cannot begin a page request during
        // the first load; onPostExecute clears it.
        isLoading = true;
        // A null cursor tells onPreExecute to reset isLoadingComplete and mNext, so the request
        // fetches the first page.
        new ConnectionAsyncTask(a_no, null).execute();
    }

    /**
     * リストを初期化して再取得する
     */
    public void reSearchArtist(Integer a_no) {
        // A new list replaces the old one, so the refreshed articles are not appended after the
        // ones loaded earlier.
        mListResult = new ArrayList<>();
        isLoading = true;
        new ConnectionAsyncTask(a_no, null).execute();
    }

    /**
     * お気に入り登録設定
     *
     * @param isFavor
     */
    private void fncSetFavorite(final Boolean isFavor) {

        // The artist number is read again from the launching intent with the same key and default
        // of 0 as in onCreate.
        Intent nextIntent = getIntent();
        final Integer artistNo = nextIntent.getIntExtra("ArtistId", 0);

        // The API call runs on a background thread, and the star image or error alert is updated
        // in onPostExecute on the UI thread.
        new AsyncTask<Void, Void, Void>() {
            // エラーがあるか
            Boolean isError;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                isError = false;
            }

            // The isFavor value passed in chooses the call: false deletes the artist from the
            // favourites, true adds it. A null response and a non-2xx status are both recorded as
            // an error.
            @Override
            protected Void doInBackground(Void... params) {
                ApiAccessUtil apiAccessUtil = new ApiAccessUtil(m_this);

                //お気に入り操作
                if (!isFavor) {
                    Response r = apiAccessUtil.fncDeleteMyArtists(artistNo);
                    // Logs the response's string form, or "null" when no response came back.
                    Define.devLog("APIレスポンスコード", String.valueOf(r));

                    if (r == null) {
                        isError = true;
                    } else if (!r.isSuccessful()) {
                        isError = true;
                    }
                } else {
                    Response r = apiAccessUtil.fncAddMyArtists(artistNo);
                    Define.devLog("APIレスポンスコード", String.valueOf(r));

                    if (r == null) {
                        isError = true;
                    } else if (!r.isSuccessful()) {
                        isError = true;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);

                // On success the star shows the state that was requested; on any error a
                // connection alert is shown and the star keeps its previous image.
                if (!isError && !isFavor) {
                    mFavoriteStarSwitch.setImageResource(R.drawable.favorite_off);
                } else if (!isError && isFavor) {
                    mFavoriteStarSwitch.setImageResource(R.drawable.favorite_on);
                } else {
                    AlertDialog.Builder ad = new AlertDialog.Builder(m_this);
                    ad.setTitle(getString(R.string.connection_error_title))
                            .setMessage(getString(R.string.connection_error_massage))
                            .setNegativeButton("OK", null)
                            .show();
                }
                // This task never shows the dialog itself; it closes the shared dialog if it is
                // still showing.
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        }.execute();
    }

    /**
     * スクロール状態の変化(処理なし)
     *
     * @param view
     * @param scrollState
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * スクロールした際の位置にあったリストを表示
     *
     * @param view
     * @param firstVisibleItem
     * @param visibleItemCount
     * @param totalItemCount
     */
    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        // リストの末尾に達した際に次のリストを取得する
        if (!isLoading
                && !isLoadingComplete
                && totalItemCount > 0        // リストが始めから初期化されていないようにする
                && firstVisibleItem != 0     // リストの先頭表示が０でない
                && (firstVisibleItem + visibleItemCount >= totalItemCount)) {        // 先頭表示が最後までスクロールされている

            // ネットワーク状態かチェックする
            if (!Utility.netWorkCheck(getApplicationContext())) {

                // ポップアップ表示
                if (!isAlert) {
                    // isAlert is only ever set to true, so this offline alert appears once for the
                    // life of the activity, and later offline scrolls show nothing.
                    new AlertDialog.Builder(m_this).
                            setTitle(getString(R.string.connection_error_title)).
                            setMessage(getString(R.string.connection_error_massage)).
                            setNegativeButton("OK", null).
                            show();

                    isAlert = true;
                    // isLoadingComplete stays false so that a later scroll can still request the
                    // page once the network is back.
                    isLoadingComplete = false;
                }
            } else {
                // Example of the end check: 20 items (footer included) with items 12 to 19 visible
                // gives 12 + 8 = 20 >= 20, so a page is requested. When firstVisibleItem is 0,
                // nothing is requested, so a list that fits on one screen never pages. Setting
                // isLoading here blocks the further onScroll calls that arrive before the request
                // ends.
                isLoading = true;

                // アクセス開始
                new AsyncTask<Void, Void, Void>() {
                    boolean isError;
                    ArrayList<NewsContentData> listData;

                    // Each page uses its own listData, which is filled in the background and
                    // merged on the UI thread in onPostExecute.
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        listData = new ArrayList<>();
                        mProgressDialog.show();
                        isError = false;
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        // An empty adapter ends paging without any request and removes the footer.
                        if (mPopupListArtistArticleAdapter.getCount() == 0) {
                            isLoadingComplete = true;
                            fncRemoveFooterCell();
                            return null;
                        }
                        ApiAccessUtil apiAccessUtil = new ApiAccessUtil(m_this);
                        Intent nextIntent = getIntent();
                        // Requests the same endpoint as the first load, passing the stored mNext
                        // cursor through fncGetNextSinceId.
                        Response r = apiAccessUtil.fncGetArtistData(nextIntent.getIntExtra("ArtistId", 0),
                                ApiAccessUtil.fncGetNextSinceId(mNext));

                        Define.devLog("APIレスポンスコード", String.valueOf(r));
                        if (r == null) {
                            isError = true;
                        } else if (!r.isSuccessful()) {
                            isError = true;
                        } else {
                            // レスポンスが成功した場合
                            try {
                                // レスポンスデータをJsonに解析
                                JSONObject jsonList = new JSONObject(r.body().string());
                                JSONObject repo;

                                //次ページ取得
                                if (jsonList.get("next") == JSONObject.NULL) {
                                    // A JSON null "next" marks the last page, so paging stops and
                                    // the footer is removed; otherwise the cursor is kept for the
                                    // next request.
                                    isLoadingComplete = true;
                                    fncRemoveFooterCell();
                                } else {
                                    mNext = jsonList.getString("next");
                                }

                                // リスト情報を通信後取得しているかどうか？
                                if (jsonList.get("list") != JSONObject.NULL) {
                                    //　通信後が０以上の場合のみArrayListに追加
                                    JSONArray jsonArray = jsonList.getJSONArray("list");

                                    // An empty page also ends paging, even when "next" was not
                                    // null.
                                    if (jsonArray.length() <= 0) {
                                        isLoadingComplete = true;
                                        fncRemoveFooterCell();
                                    } else {
                                        for (int i = 0, j = jsonArray.length(); i < j; i++) {
                                            repo = jsonArray.getJSONObject(i);
                                            // Page items are built by the
                                            // NewsContentData(JSONObject) constructor, while the
                                            // first load uses the no-argument constructor followed
                                            // by fncSetData.
                                            NewsContentData newsContentData = new NewsContentData(repo);
                                            listData.add(newsContentData);
                                        }
                                    }
                                } else {
                                    isLoadingComplete = true;
                                    fncRemoveFooterCell();
                                }
                            } catch (Exception e) {
                                // Any parse failure, such as a missing key or a wrong type, leads
                                // to the connection alert in onPostExecute.
                                isError = true;
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void v) {
                        super.onPostExecute(v);

                        if (!isError) {
                            // The adapter is attached only if none is set yet; normally
                            // ConnectionAsyncTask has already attached it.
                            if (mListView.getAdapter() == null) {
                                mListView.setAdapter(mPopupListArtistArticleAdapter);
                            }
                            // The page's items are appended to mListResult on the UI thread, and
                            // the adapter is then notified.
                            for (int i = 0; i < listData.size(); i++) {
                                mListResult.add(listData.get(i));
                            }
                            mPopupListArtistArticleAdapter.notifyDataSetChanged();
                        } else {
                            AlertDialog.Builder ad = new AlertDialog.Builder(m_this);
                            ad.setTitle(getString(R.string.connection_error_title))
                                    .setMessage(getString(R.string.connection_error_massage))
                                    .setNegativeButton("OK", null)
                                    .show();
                        }
                        // isLoading is cleared after both success and error, so scrolling again
                        // can retry.
                        isLoading = false;
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                    }
                }.execute();
            }
        }

    }

    /**
     * ページスクロール時にフッタ表示
     *
     * @return View
     */
    private View getFooter() {
        // The footer is inflated once and cached, because ListView.removeFooterView needs the same
        // View instance that addFooterView received.
        if (mListFooter == null) {
            mListFooter = getLayoutInflater().inflate(R.layout.artist_article_list_footer, null);
        }
        return mListFooter;
    }

    /**
     * フッタ削除
     */
    private void fncRemoveFooterCell() {
        // Callers include doInBackground methods, so the removal is posted through mHandler. That
        // handler was created on the main thread in onCreate, so the ListView is only changed on
        // the UI thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The count check skips removal when no footer was added, and any exception
                    // from the removal is ignored.
                    if (mListView.getFooterViewsCount() > 0) {
                        mListView.removeFooterView(getFooter());
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * アシンタスク 情報取得、表示する
     */
    class ConnectionAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * The artist number is fixed per task; every request in this task uses it.
         */
        private int m_artistNo;
        /**
         * A null cursor means a fresh load; both callers pass null, and the request itself reads
         * the shared mNext.
         */
        private String m_aNext;
        Boolean isError;

        ConnectionAsyncTask(int aArtistNo, String aNext) {
            m_artistNo = aArtistNo;
            m_aNext = aNext;
        }

        /**
         *バックグランドで実行する処理の前にする処理
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is shown on every load, including pull-to-refresh, together with the
            // swipe spinner.
            mProgressDialog.show();
            isError = false;

            // Resets the paging state so a cursor left from an earlier load is not sent and
            // onScroll may page again.
            if (m_aNext == null) {
                //次回のリクエストにnullがあればリクエストが止まる
                isLoadingComplete = false;
                mNext = null;
            }
        }

        /**
         * バックグランドで実行する処理
         */
        @Override
        protected Void doInBackground(Void... params) {
            ApiAccessUtil apiAccessUtil = new ApiAccessUtil(m_this);

            // With mNext reset to null in onPreExecute, this requests the first page of the
            // artist's data.
            Response response = apiAccessUtil.fncGetArtistData(m_artistNo, ApiAccessUtil.fncGetNextSinceId(mNext));
            Define.devLog("APIレスポンスコード", String.valueOf(response));

            if (response == null) {
                isError = true;
            } else if (!response.isSuccessful()) {
                isError = true;
            } else {
                try {
                    // レスポンスデータをJsonに解析
                    JSONObject repo = new JSONObject(response.body().string());
                    ArrayList<PopupArtistArticleData> listData;

                    listData = new ArrayList<>();

                    //アーティスト情報をすべて取得
                    if (repo.isNull("artist") != true) {
                        JSONObject artistObj = repo.getJSONObject("artist");
                        // getString and getInt throw when a key is missing, and the whole load
                        // then ends in the error alert. A JSON null read with getString comes back
                        // as the text "null", which is why onPostExecute checks the ids against
                        // "null" as well as "".
                        mArtistInformationDate.setArtistName(artistObj.getString("name"));
                        mArtistInformationDate.setArtistNumber(artistObj.getInt("artist_no"));
                        mArtistInformationDate.setTwitterId(artistObj.getString("twitter_id"));
                        mArtistInformationDate.setInstagramId(artistObj.getString("instagram_id"));
                        mArtistInformationDate.setYoutubeUrl(artistObj.getString("youtube_id"));
                        mArtistInformationDate.setFav(artistObj.getBoolean("isFav"));
                    }

                    //記事リスト用JSONデータ
                    if (repo.isNull("list") != true) {
                        JSONArray list = repo.getJSONArray("list");
                        JSONObject listObj;
                        NewsContentData tmpNewsListContentData;

                        // Articles are appended straight to mListResult; an entry that is not a
                        // JSON object fails the cast and is caught below.
                        for (int i = 0, j = list.length(); i < j; i++) {
                            listObj = (JSONObject) list.get(i);
                            tmpNewsListContentData = new NewsContentData();
                            tmpNewsListContentData.fncSetData(listObj);
                            mListResult.add(tmpNewsListContentData);
                        }
                    }

                    //次ページ取得
                    if (repo.get("next") == JSONObject.NULL) {
                        // 次回のリクエストが無いことを保持する
                        isLoadingComplete = true;
                        // Clearing mNext here also keeps the footer from being added in
                        // onPostExecute, which requires a non-null cursor.
                        mNext = null;
                        // フッタを非表示
                        fncRemoveFooterCell();
                    } else {
                        // The stored cursor is read by onScroll's next request.
                        mNext = repo.getString("next");
                    }//新曲リスト用JSON
                    PopupArtistArticleData tmpPopupArtistArticleData;
                    tmpPopupArtistArticleData = new PopupArtistArticleData();
                    tmpPopupArtistArticleData.setType(PopupArtistArticleData.PopupListType.header);
                    // The header row is added before any new songs, so after a successful parse
                    // the adapter holds at least one item, even with no songs.
                    listData.add(tmpPopupArtistArticleData);

                    // Each new song becomes a normal row after the header; its keys must all be
                    // present or the load fails.
                    if (repo.isNull("newsongs") != true) {
                        JSONArray newsongs = repo.getJSONArray("newsongs");
                        JSONObject newsObj;

                        for (int i = 0, j = newsongs.length(); i < j; i++) {
                            newsObj = (JSONObject) newsongs.get(i);
                            tmpPopupArtistArticleData = new PopupArtistArticleData();
                            tmpPopupArtistArticleData.setArtistNumber(newsObj.getInt("artist_no"));
                            tmpPopupArtistArticleData.setSongTitle(newsObj.getString("title"));
                            tmpPopupArtistArticleData.setRequestNumber(newsObj.getString("request_no"));
                            tmpPopupArtistArticleData.setPublishDate(newsObj.getString("pubDate"));
                            tmpPopupArtistArticleData.setType(PopupArtistArticleData.PopupListType.normal);
                            listData.add(tmpPopupArtistArticleData);
                        }
                    }
                    //リスト用アダプター生成
                    mPopupListArtistArticleAdapter = new PopupListArtistArticleAdapter(m_this, 0, listData);
                } catch (Exception e) {
                    // Any exception, including reading the response body, turns the result into
                    // the connection alert.
                    e.printStackTrace();
                    isError = true;
                }
            }
            return null;
        }

        /**
         * バックグランドで実行する処理の後にする処理
         */
        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            //実行終了
            isLoading = false;

            // The success path fills the artist views first and then attaches the list.
            if (!isError) {
                //アーティストエリアレイアウトサイズを変更(情報が先に表示されている感じ)
                LayoutUtility.convertSize(findViewById(R.id.artistLayout), LayoutUtility.WC, ARTIST_INFORMATION_AREA_HEIGHT);
                //artist name
                final TextView artistName = (TextView) findViewById(R.id.artist_name);
                artistName.setText(mArtistInformationDate.getArtistName());
                // The size 38 is in design units and is scaled by LayoutUtility, as in setLayout.
                LayoutUtility.setTextSize(artistName, 38);
                Utility.fncSetLetterSpacing(artistName);
                artistName.invalidate();

                //Instagramが登録されていればオン表示
                if (mArtistInformationDate.getInstagramId().equals("null") || mArtistInformationDate.getInstagramId().equals("")) {
                    iconInstagram.setImageResource(R.drawable.ic_instagram);
                } else {
                    iconInstagram.setImageResource(R.drawable.ic_instagram_on);
                    iconInstagram.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Define.devLog("icon_instagram", "click");
                            Intent next = new Intent(getApplicationContext(), WebViewActivity.class);
                            next.putExtra("URL", "https://www.instagram.com/" + mArtistInformationDate.getInstagramId());
                            next.putExtra("WebViewMoveButton", true);
                            next.putExtra("UrlShareButton", true);
                            startActivity(next);
                            slideRight();

                        }
                    });
                }
                //Youtubeが登録されていればオン表示
                if (mArtistInformationDate.getYoutubeUrl().equals("null") || mArtistInformationDate.getYoutubeUrl().equals("")) {
                    iconYoutube.setImageResource(R.drawable.ic_youtube);
                } else {
                    iconYoutube.setImageResource(R.drawable.ic_youtube_on);
                    iconYoutube.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Define.devLog("icon_youtube", "click");
                            Intent next = new Intent(getApplicationContext(), WebViewActivity.class);
                            next.putExtra("URL", mArtistInformationDate.getYoutubeUrl());
                            next.putExtra("WebViewMoveButton", true);
                            next.putExtra("UrlShareButton", true);
                            startActivity(next);
                            slideRight();
                        }
                    });
                }
                //Twitterが登録されていればオン表示
                if (mArtistInformationDate.getTwitterId().equals("null") || mArtistInformationDate.getTwitterId().equals("")) {
                } else {
                    // An empty or "null" Twitter id leaves the plain icon from setLayout in place
                    // with no listener. Only this listener is throttled by isClickEvent.
                    iconTwitter.setImageResource(R.drawable.ic_twitter_on);
                    iconTwitter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Example: taps at 1000 ms and 1300 ms are 300 ms apart, which is less
                            // than CLICK_DELAY (500), so the second is ignored.
                            if (isClickEvent()) {
                                Define.devLog("icon", "click");
                                Intent next = new Intent(getApplicationContext(), WebViewActivity.class);
                                next.putExtra("URL", "https://twitter.com/" + mArtistInformationDate.getTwitterId());
                                next.putExtra("WebViewMoveButton", true);
                                next.putExtra("UrlShareButton", true);
                                startActivity(next);
                                slideRight();
                            }
                        }
                    });


                }
                //Favo
                ImageView img = (ImageView) findViewById(R.id.fav_star);
                LayoutUtility.convertSize(img, 68, 67);
                    // A favourite gives judgeFav 0, so the next star tap removes it; a
                    // non-favourite gives 1, so the next tap registers it.
                    judgeFav = mArtistInformationDate.isFav() ? 0 : 1;
                    if (mArtistInformationDate.isFav()) {
                        img.setImageResource(R.drawable.favorite_on);
                        mBtnFavorite.setVisibility(View.VISIBLE);
                    } else if (!mArtistInformationDate.isFav()) {
                        img.setImageResource(R.drawable.favorite_off);
                        mBtnFavorite.setVisibility(View.VISIBLE);
                    }
                    //アーティスト名の行数に合わせて情報エリアの高さを変更
                    infoArea.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            LayoutUtility.convertSize(infoArea, LayoutUtility.MP,
                                    (artistName.getLineCount() * 40) + 140);
                            return true;
                        }
                    });


                // The adapter from doInBackground is attached here on the UI thread and replaces
                // any earlier one after a refresh.
                mListView.setAdapter(mPopupListArtistArticleAdapter);
                mPopupListArtistArticleAdapter.notifyDataSetChanged();

                //フッタの表示
                if (mListView.getFooterViewsCount() == 0
                        && mPopupListArtistArticleAdapter.getCount() != 0
                        && mNext != null) {
                    // The footer is added only once, and only when a further page exists;
                    // fncRemoveFooterCell takes it away when paging ends.
                    mListView.addFooterView(getFooter());
                }
                mListView.invalidate();
            } else {
                AlertDialog.Builder ad = new AlertDialog.Builder(m_this);
                ad.setTitle(getString(R.string.connection_error_title))
                        .setMessage(getString(R.string.connection_error_massage))
                        .setNegativeButton("OK", null)
                        .show();
            }
            // The dialog and the swipe spinner are closed on both success and error.
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }//ConnectionAsyncTask終了

    /**
     * 連続クリック判定
     * 前回のクリックから間隔が空いていればクリック時間を保持する
     *
     * @return boolean
     */
    public static boolean isClickEvent() {
        // mOldClickTime is static, so the 500 ms gap is shared by all instances. It starts at 0,
        // so the first call always returns true.
        long currentTime = System.currentTimeMillis();
        if (currentTime - mOldClickTime < CLICK_DELAY) {
            return false;
        }
        // The time is stored only for accepted clicks. With clicks at 1000, 1300 and 1600 ms, the
        // click at 1300 is rejected and the one at 1600 passes, because it is 600 ms after 1000.
        mOldClickTime = currentTime;
        return true;
    }

    /**
     * ポップアップをクリックすると消える
     *
     * @param v
     */
    public void tapPopUp(View v) {
        TextView popupTextView = (TextView) findViewById(R.id.popup_view);
        // INVISIBLE hides the popup but keeps its space in the layout; the next registration makes
        // it visible again.
        popupTextView.setVisibility(View.INVISIBLE);
    }
}
