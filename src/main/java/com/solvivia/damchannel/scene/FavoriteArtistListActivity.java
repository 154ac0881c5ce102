/*
 * Shows the user's favorite artists in two switchable lists: the favorites and the favorited
 * artists that have new songs. Both lists are filled from one paged API call. onResume and the
 * adapter's sort callbacks run fncSetFavoriteArtist, which resets all list state, fetches page one
 * on a background task, builds both adapters there and attaches them on the UI thread. onScroll
 * then fetches further pages from the next-page id held in mNext and appends them to mListResult.
 * Both tasks share the isLoading and isLoadingComplete flags, and a cached "more" footer view
 * marks that more pages exist.
 */
package com.solvivia.damchannel.scene;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvivia.damchannel.R;
import com.solvivia.damchannel.data.FavoriteArtistListData;
import com.solvivia.damchannel.data.ListFavoriteArtistAdapter;
import com.solvivia.damchannel.utility.ApiAccessUtil;
import com.solvivia.damchannel.utility.Define;
import com.solvivia.damchannel.utility.FooterMenuView;
import com.solvivia.damchannel.utility.LayoutUtility;
import com.solvivia.damchannel.utility.Utility;
import com.google.gson.JsonIOException;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click listener for the search area and the two tab headers, as listener for the
 * adapter's sort buttons, and as scroll listener for the favorites list only.
 */
public class FavoriteArtistListActivity extends BaseActivity implements View.OnClickListener, ListFavoriteArtistAdapter.ListFavoriteArtistAdapterListener, AbsListView.OnScrollListener {

    /**
     * ヘッダーエリア
     */
    RelativeLayout mHeader;
    /**
     * 検索窓
     */
    ImageView mImgSearch;
    /**
     * 検索ボタン範囲
     */
    RelativeLayout mBtnSearchRange;
    /**
     * アーティストリスト
     */
    LinearLayout mArtistList;
    /**
     * メニューエリア
     */
    LinearLayout mMenuFooter;

    /**
     * お気に入りのリストビュー
     */
    ListView mListView;

    /**
     * 新曲のリストビュー
     */
    ListView mNewSongListView;

    /**
     * お気に入りのテキスト
     */
    private TextView mFavoriteTxt;
    /**
     * お気に入りのポイント
     */
    private RelativeLayout mFavoriteBarLayout;

    /**
     * 新曲のテキスト
     */
    private TextView mNewSongTxt;
    /**
     * 新曲のレイアウト
     */
    private RelativeLayout mNewSongLayout;
    /**
     * 新曲のポイント
     */
    private RelativeLayout mNewSongBarLayout;

    /**
     * Badge on the new-song tab; setBadge sets its text from mNewSongListResultCount and picks one
     * of three background sizes.
     */
    private TextView mBadgeTxt;

    /**
     * フッターview
     */
    FooterMenuView footerMenuView;

    /**
     * ListDataArray
     */
    ArrayList<FavoriteArtistListData> mNewSongListResult = new ArrayList<>();
    /**
     * Each first-page load replaces both lists with new ones; later pages from onScroll are
     * appended to mListResult only.
     */
    ArrayList<FavoriteArtistListData> mListResult = new ArrayList<>();

    /**
     * リストアダプタ
     */
    ListFavoriteArtistAdapter mListFavoriteAdapter;
    /**
     * Both adapters are rebuilt on every first-page load; this one is attached to
     * mNewSongListView.
     */
    ListFavoriteArtistAdapter mListNewSongAdapter;

    /**
     * 取得済み件数 Offset
     */
    int mLastIdOffSet;

    /**
     * x秒おきに一回しかクリックイベントを実行しない
     */
    private static final long CLICK_DELAY = 500L;
    /**
     * Static, so the 500 ms window in isClickEvent is shared by every instance of this activity.
     */
    private static long mOldClickTime;

    /**
     * 次ページID
     */
    String mNext;

    /**
     * ソートタイプ
     */
    String mSortType;

    /**
     * 自身のインスタンス
     */
    FavoriteArtistListActivity m_this;

    /**
     * ローディングウィンドウ
     */
    ProgressDialog mProgress;

  /**
     * もっと見るフッター
     */
    View mListFooter;

    /**
     * UI操作用ハンドラ
     */
    Handler mHandler;

    /**
     * ロード中か
     */
    private Boolean isLoading = false;

    /**
     * スクロールロードの完了確認
     */
    private Boolean isLoadingComplete = false;
    /**
     * Keeps onScroll from opening another offline alert after one is shown; it is cleared only
     * when a scroll-load task finishes.
     */
    Boolean isAlert = false;

    /**
     * Count from artistsWithNewsongsCount in the response, not the number of rows received; it
     * drives the badge text and size.
     */
    int mNewSongListResultCount;

    /**
     * Builds the views before the footer menu is set up; the first fetch is left to onResume,
     * which runs after this and reads the mSortType set at the end here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_artist_list);
        m_this = this;

        mHandler = new Handler();
        footerMenuView = new FooterMenuView(this);
        setLayout();

        footerMenuView.init(findViewById(R.id.artist_list), this,2);

        // Default sort sent to the API; later loads reuse whatever sort was last chosen, because
        // mSortType is kept on the instance.
        mSortType = "date";
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from page one each time the screen comes to the foreground, with the current
        // sort.
        fncSetFavoriteArtist(mSortType);
    }

    /**
     * Looks up views, registers listeners and sizes each view through LayoutUtility; it must run
     * before fncSetFavoriteArtist, which uses mProgress and mListView.
     */
    @Override
    protected void setLayout() {
        mImgSearch = (ImageView) findViewById(R.id.search);
        mBtnSearchRange = (RelativeLayout) findViewById(R.id.search_button_range);
        mBtnSearchRange.setOnClickListener(this);


        mListView = (ListView)findViewById(R.id.list_main);
        // Only mListView gets the scroll listener, so only the favorites list pages; the new-song
        // list holds just what the first page returned.
        mNewSongListView = (ListView)findViewById(R.id.list_sub);
        // リストの追従スクロール
        mListView.setOnScrollListener(this);

        //ヘッダー
        LayoutUtility.convertSize(findViewById(R.id.header), LayoutUtility.MP, 108);
        LayoutUtility.setTextSize(findViewById(R.id.text_header), 32);

        // 検索
        LayoutUtility.convertSize(mImgSearch, 54, 54);
        LayoutUtility.convertSize(findViewById(R.id.search_button_range), 84, 84);

        // お気に入り
        mFavoriteTxt = (TextView)findViewById(R.id.favoriteTxt);
        LayoutUtility.convertSize(mFavoriteTxt, 375, 116);
        LayoutUtility.setTextSize(mFavoriteTxt, 28);
        mFavoriteTxt.setOnClickListener(this);

        // 新曲
        mNewSongLayout = (RelativeLayout)findViewById(R.id.newSongLayout);
        LayoutUtility.convertSize(mNewSongLayout, 375, 116);
        mNewSongLayout.setOnClickListener(this);
        mNewSongTxt = (TextView)findViewById(R.id.newSongTxt);
        LayoutUtility.setTextSize(mNewSongTxt, 28);

        // バッジ
        mBadgeTxt = (TextView)findViewById(R.id.badgeTxt);
        LayoutUtility.convertSize(mBadgeTxt, 24, 24);
        LayoutUtility.setTextSize(mBadgeTxt, 20);
        // お気に入り下
        mFavoriteBarLayout = (RelativeLayout)findViewById(R.id.favoriteBarLayout);
        LayoutUtility.convertSize(mFavoriteBarLayout, 375, LinearLayout.LayoutParams.WRAP_CONTENT);
        LayoutUtility.convertSize(findViewById(R.id.pointArrowLeft), 24, 12);
        LayoutUtility.convertSize(findViewById(R.id.favoriteBar), LayoutUtility.MP, 6);

        // 新曲下
        mNewSongBarLayout = (RelativeLayout)findViewById(R.id.newSongBarLayout);
        LayoutUtility.convertSize(mNewSongBarLayout, 375, LinearLayout.LayoutParams.WRAP_CONTENT);
        LayoutUtility.convertSize(findViewById(R.id.pointArrowRight), 24, 12);
        LayoutUtility.convertSize(findViewById(R.id.newSongBar), LayoutUtility.MP, 6);

        // One dialog is shared by both load tasks; it cannot be cancelled, so the user waits for
        // each request to end.
        mProgress = new ProgressDialog(this);
        mProgress.setMessage(getString(R.string.massage_load));
        mProgress.setCancelable(false);
    }

    /**
     * Tab switching toggles visibility: the chosen list is VISIBLE and the other GONE, and the
     * chosen underline bar is VISIBLE and the other INVISIBLE, so the header keeps its layout.
     */
    @Override
    public void onClick(View v) {

        if (v == mBtnSearchRange) { //検索画面へ
            Intent intent = new Intent(this, ArtistSearchActivity.class);
            this.startActivity(intent);
            slideRight();
        }

        else if (v == mFavoriteTxt) { //お気に入り
            mFavoriteBarLayout.setVisibility(View.VISIBLE);
            mNewSongBarLayout.setVisibility(View.INVISIBLE);
            mListView.setVisibility(View.VISIBLE);
            mNewSongListView.setVisibility(View.GONE);
            mFavoriteTxt.setTextColor(Color.BLACK);
            mNewSongTxt.setTextColor(ContextCompat.getColor(this, R.color.color_text_light_gray));
            // The badge shows its off artwork while the favorites tab is selected.
            setBadge(false);
        } else if (v == mNewSongLayout) { //新曲
            // The new-song tab opens only if the last load returned at least one new-song artist;
            // otherwise the tap does nothing.
            if (mNewSongListResult.size() >  0) {
                mFavoriteBarLayout.setVisibility(View.INVISIBLE);
                mNewSongBarLayout.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
                mNewSongListView.setVisibility(View.VISIBLE);
                mFavoriteTxt.setTextColor(ContextCompat.getColor(this, R.color.color_text_light_gray));
                mNewSongTxt.setTextColor(Color.BLACK);
                setBadge(true);
            }
        }
    }

    /**
     * Back finishes with the left slide animation, and super.onKeyDown is not called for it, so
     * back is handled only here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            finish();
            slideLeft();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Loads page one for the given sort and replaces all list data, the adapters and the paging
     * state.
     */
    public void fncSetFavoriteArtist(String sortType) {

        mSortType = sortType;

        Define.devLog("ソートタイプ", mSortType);

        // Notifies the current adapter before onPreExecute swaps in new lists.
        if (mListFavoriteAdapter != null) {
            mListFavoriteAdapter.notifyDataSetChanged();
        }

        //　★お気に入りアーティストAPI実行★
        new AsyncTask<Void, Void, Void>() {

            // Set when the request fails or parsing throws anything other than JsonIOException;
            // onPostExecute then shows the connection alert instead of attaching adapters.
            Boolean isError;
            ArrayList<FavoriteArtistListData> listData;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // The show call is skipped if a scroll load already has the dialog up.
                if (!mProgress.isShowing()) {
                    mProgress.show();
                }

                // The reset runs on the UI thread before the request. mNext becomes null, so the
                // request starts from page one, and isLoading set to true keeps onScroll from
                // starting a page load meanwhile.
                isError = false;
                isLoading = true;
                isLoadingComplete = false;

                mNewSongListResult = new ArrayList<>();
                mListResult = new ArrayList<>();
                listData = new ArrayList<>();
                mLastIdOffSet = 0;
                mNext = null;

                // モアフッター削除
                fncRemoveFooterCell();
            }

            @Override
            protected Void doInBackground(Void... params) {

                String jsonData = "";
                JSONObject jsonObject;
                JSONArray jsonAry;

                { //APIアクセス;
                    ApiAccessUtil access = new ApiAccessUtil(m_this);
                    // mNext was cleared in onPreExecute, so this always passes null to
                    // fncGetNextSinceId.
                    Response response = access.fncGetMyArtists(mSortType, ApiAccessUtil.fncGetNextSinceId(mNext));

                    Define.devLog("APIレスポンスコード", String.valueOf(response));
                    if (response != null && response.isSuccessful()) {

                        // If reading the body throws IOException, jsonData stays empty. new
                        // JSONObject("") then throws below, the generic catch runs, and the load
                        // is reported as an error.
                        try {
                            jsonData = response.body().string();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        isError = true;
                        return null;
                    }
                }

                try {
                    // お気に入りなし
                    if (jsonData.equals("[]")) {
                        // An exact "[]" body means no favorites. Only the index and button rows
                        // are built, the new-song adapter gets the empty new-song list and the
                        // new-song count goes back to 0.
                        mNewSongListResultCount = 0;
                        fncDefaultState();
                    }
                    else {
                        //変換の準備　// 全体のjson
                        jsonObject = new JSONObject(jsonData);
                        FavoriteArtistListData itemObj;

                        // cnt always equals listData's size when used, so each add at cnt appends
                        // and get(cnt) returns the item just added.
                        int cnt = 0;
                        mNewSongListResultCount = 0;
                        // If artistsWithNewsongs is missing or null, the count stays 0 and the
                        // new-song list stays empty. When it is present, artistsWithNewsongsCount
                        // must be present too, or getInt throws and the whole load counts as an
                        // error.
                        if (!jsonObject.isNull("artistsWithNewsongs")) {
                            // 新曲のjson
                            jsonAry = jsonObject.getJSONArray("artistsWithNewsongs");
                            // 新曲カウント
                            mNewSongListResultCount = jsonObject.getInt("artistsWithNewsongsCount");
                            // 新曲あり
                            if (jsonAry.length() >= 1) {
                                int newSongResultMax = jsonAry.length();

                                for (int i = 0; i < newSongResultMax; i++) {
                                    JSONObject obj = (JSONObject)jsonAry.get(i);

                                    itemObj = new FavoriteArtistListData();
                                    itemObj.setArtistName(obj.getString("name"));
                                    itemObj.setArtistId(obj.getInt("artist_no"));
                                    itemObj.setType(FavoriteArtistListData.ListType.normal);
                                    listData.add(cnt, itemObj);
                                    mNewSongListResult.add(listData.get(cnt));

                                    cnt++;
                                    // mLastIdOffSet counts new-song rows plus the button row, not
                                    // favorite rows; e.g. three new-song artists give 4.
                                    mLastIdOffSet++;
                                }
                            }
                        }
                        // The button row always leads mListResult, ahead of any favorites, even
                        // when "list" is null.
                        itemObj = new FavoriteArtistListData();
                        itemObj.setType(FavoriteArtistListData.ListType.button);
                        listData.add(cnt, itemObj);
                        mListResult.add(listData.get(cnt));
                        cnt++;
                        mLastIdOffSet++;

                        // Each favorite needs a name and an artist_no; a missing key throws and
                        // the whole load becomes an error.
                        if (!jsonObject.isNull("list")) {

                            // お気に入りのJSON
                            jsonAry = jsonObject.getJSONArray("list");
                            int resultMax = jsonAry.length();
                            for (int i = 0; i < resultMax; i++) {
                                itemObj = new FavoriteArtistListData();
                                JSONObject obj = (JSONObject) jsonAry.get(i);

                                itemObj.setArtistName(obj.getString("name"));
                                itemObj.setArtistId(obj.getInt("artist_no"));
                                itemObj.setType(FavoriteArtistListData.ListType.normal);
                                listData.add(cnt, itemObj);
                                mListResult.add(listData.get(cnt));
                                cnt++;
                            }
                        }
                        //次ページIDを取得
                        if (jsonObject.has("next") && jsonObject.get("next") != JSONObject.NULL) {
                            mNext = jsonObject.getString("next");
                        } else {
                            isLoadingComplete = true;
                        }
                        //アダプタ生成
                        mListFavoriteAdapter = new ListFavoriteArtistAdapter(m_this, mListResult, mSortType, m_this);
                        mListNewSongAdapter = new ListFavoriteArtistAdapter(m_this, mNewSongListResult, mSortType, m_this);
                    }
                } catch (JsonIOException je) {
                    je.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    isError = true;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (!isError) {
                    if (mListFavoriteAdapter != null) {
                        mListView.setAdapter(mListFavoriteAdapter);
                        mNewSongListView.setAdapter(mListNewSongAdapter);

                        // バッジのセット
                        setBadge(false);
                        // 次のIDがある場合はもっと読むセルを追加
                        if (mListView.getFooterViewsCount() == 0 && mNext != null && mListFavoriteAdapter.getCount() != 0) {
                            mListView.addFooterView(getFooter());
                            isLoadingComplete = false;
                        }
                        else {
                            isLoadingComplete = true;
                        }
                        mListFavoriteAdapter.notifyDataSetChanged();
                        mListNewSongAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    new AlertDialog.Builder(m_this)
                            .setTitle(getString(R.string.connection_error_title))
                            .setMessage(getString(R.string.connection_error_massage))
                            .setNegativeButton("OK", null)
                            .show();
                }
                // Cleared on success and on error alike, so scrolling can request pages again.
                isLoading = false;
                if (mProgress.isShowing()) {
                    mProgress.dismiss();
                }
            }
        }
        .execute();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Loads the next page when the last item, footer included, is on screen; e.g. first 10,
     * visible 8 and total 18 gives 18 >= 18, so it loads. The flags block a second request while
     * one runs, and any request after the last page.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        //ロード
        if (!isLoading && !isLoadingComplete && totalItemCount > 0) {

            //リストの一番下
            if (firstVisibleItem + visibleItemCount >= totalItemCount) {

                // Offline, isAlert limits this to one alert across repeated scroll callbacks;
                // isLoading stays false, so the check runs again on the next scroll.
                if (Utility.netWorkCheck(getApplicationContext())) {
                    // Set on the UI thread before the task starts, so the scroll callbacks that
                    // follow cannot start a second request.
                    isLoading = true;

                    new AsyncTask<Void, Void, Void>() {
                        ArrayList<FavoriteArtistListData> listData;
                        boolean isError;

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            listData = new ArrayList<>();
                            isError = false;
                            mProgress.show();

                        }

                        @Override
                        protected Void doInBackground(Void... params) {

                            String jsonData = "";
                            JSONObject jsonObject;
                            JSONArray jsonAry;

                            Define.devLog("mNext", mNext);

                            ApiAccessUtil access = new ApiAccessUtil(m_this);
                            // Continues from mNext, the id saved by the previous page.
                            Response response = access.fncGetMyArtists(mSortType, ApiAccessUtil.fncGetNextSinceId(mNext));

                            Define.devLog("APIレスポンスコード", String.valueOf(response));
                            if (response != null && response.isSuccessful()) {

                                try {
                                    jsonData = response.body().string();
                                    //変換の準備　// 全体のjson
                                    jsonObject = new JSONObject(jsonData);
                                    FavoriteArtistListData itemObj;

                                    //次のIDNullチェック
                                    if (jsonObject.get("next") == JSONObject.NULL) {
                                        isLoadingComplete = true;
                                        // Called from the background thread; fncRemoveFooterCell
                                        // posts the removal to the UI thread through mHandler.
                                        fncRemoveFooterCell();
                                    } else {
                                        mNext = jsonObject.getString("next");//次
                                    }

                                    if (!jsonObject.isNull("list")) {
                                        // お気に入りのJSON
                                        jsonAry = jsonObject.getJSONArray("list");
                                        if (jsonAry.length() > 0) {
                                            for (int i = 0; i < jsonAry.length(); i++) {

                                                itemObj = new FavoriteArtistListData();
                                                JSONObject object = (JSONObject) jsonAry.get(i);

                                                itemObj.setArtistName(object.getString("name"));
                                                itemObj.setArtistId(object.getInt("artist_no"));
                                                itemObj.setType(FavoriteArtistListData.ListType.normal);
                                                // Rows are collected here and appended to
                                                // mListResult only in onPostExecute, on the UI
                                                // thread, right before the adapter is notified.
                                                listData.add(itemObj);
                                            }
                                        }
                                    }

                                } catch (JSONException e) {
                                    isLoadingComplete = true;
                                    fncRemoveFooterCell();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    isError = true;
                                }
                            } else {
                                isError = true;
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);

                            if (!isError) {
                                // Falls back to attaching the favorites adapter if the list view
                                // has none.
                                if (mListView.getAdapter() == null) {
                                    mListView.setAdapter(mListFavoriteAdapter);
                                }
                                for (int i = 0; i < listData.size(); i++) {
                                    mListResult.add(listData.get(i));
                                }

                                mListFavoriteAdapter.notifyDataSetChanged();

                            } else {
                                //アラートの表示
                                new AlertDialog.Builder(m_this)
                                        .setTitle(getString(R.string.connection_error_title))
                                        .setMessage(getString(R.string.connection_error_massage))
                                        .setNegativeButton("OK", null)
                                        .show();
                            }
                            isLoading = false;
                            // Cleared after every scroll load, so a later offline scroll can show
                            // the alert again.
                            isAlert = false;
                            mProgress.dismiss();

                        }
                    }
                    .execute();

                } else {
                    //エラー
                    if (!isAlert) {
                        new AlertDialog.Builder(m_this)
                                .setTitle(getString(R.string.connection_error_title))
                                .setMessage(getString(R.string.connection_error_massage))
                                .setNegativeButton("OK", null)
                                .show();
                        isAlert = true;
                    }
                }
            }
        }
    }

    /**
     * Builds the no-favorites rows, an index_favorite row then the button row, with adapters over
     * those lists; it runs on the background thread from doInBackground.
     */
    public void fncDefaultState() {
        FavoriteArtistListData itemIndex = new FavoriteArtistListData();
        itemIndex.setType(FavoriteArtistListData.ListType.index_favorite);
        mListResult.add(itemIndex);

        FavoriteArtistListData itemButton = new FavoriteArtistListData();
        itemButton.setType(FavoriteArtistListData.ListType.button);
        mListResult.add(itemButton);

        mListFavoriteAdapter = new ListFavoriteArtistAdapter(m_this, mListResult, mSortType, m_this);
        mListNewSongAdapter = new ListFavoriteArtistAdapter(m_this, mNewSongListResult, mSortType, m_this);
    }

    /**
     * Accepts a click only if CLICK_DELAY has passed since the last accepted click; rejected taps
     * do not move mOldClickTime, so taps at 0, 300 and 600 ms return true, false, true.
     */
    public static boolean isClickEvent() {
        long now = System.currentTimeMillis();
        if (now - mOldClickTime < CLICK_DELAY) {
            return false;
        }
        mOldClickTime = now;
        return true;
    }

    /**
     * Each sort callback from the adapter reloads from page one with the new sort, limited by
     * isClickEvent.
     */
    @Override
    public void onDataButton() {
        if (isClickEvent()) {
            mSortType = "date";
            fncSetFavoriteArtist(mSortType);
        }
    }

    @Override
    public void onNameButton() {
        if (isClickEvent()) {
            mSortType = "name";
            fncSetFavoriteArtist(mSortType);
        }
    }

    /**
     * Picks badge artwork and size by the count. 0 to 9 uses the single circle at 34x34, 10 to 99
     * the wider one at 45x34, and 100 or more the widest at 49x38 with the fixed text "99 "; e.g.
     * 150 shows "99 ". isOn chooses the on or off artwork.
     */
    private void setBadge(boolean isOn) {
        if (mNewSongListResultCount >= 100) {
            if (isOn) {mBadgeTxt.setBackgroundResource(R.drawable.ico_numcircle03_on);}
            else {mBadgeTxt.setBackgroundResource(R.drawable.ico_numcircle03_off);}
            mBadgeTxt.setText("99 ");
            LayoutUtility.convertSize(mBadgeTxt, 49, 38);
        }
        else if (mNewSongListResultCount >= 10) {
            if (isOn) {mBadgeTxt.setBackgroundResource(R.drawable.ico_numcircle02_on);}
            else {mBadgeTxt.setBackgroundResource(R.drawable.ico_numcircle02_off);}
            LayoutUtility.convertSize(mBadgeTxt, 45, 34);
            mBadgeTxt.setText(mNewSongListResultCount + "");
        }
        else {
            if (isOn) {mBadgeTxt.setBackgroundResource(R.drawable.ico_numcircle_on);}
            else {mBadgeTxt.setBackgroundResource(R.drawable.ico_numcircle_off);}
            LayoutUtility.convertSize(mBadgeTxt, 34, 34);
            mBadgeTxt.setText(mNewSongListResultCount + "");
        }
    }

    // モアフッター取得
    private View getFooter() {

        // Inflated once and cached, so removeFooterView gets the same instance that addFooterView
        // got.
        if(null == mListFooter){
            mListFooter = getLayoutInflater().inflate(R.layout.favorite_artist_list_footer, null);
        }
        return mListFooter;
    }

    // モアフッター非表示
    private void fncRemoveFooterCell() {
        // 別スレッドからUI操作
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // This runs through mHandler because it is called from doInBackground; any
                // exception from the removal is only logged.
                try {
                    if (mListView.getFooterViewsCount() > 0) {
                        mListView.removeFooterView(getFooter());
                    }
                } catch (Exception fe) {
                    fe.printStackTrace();
                }
            }
        });
    }


}
