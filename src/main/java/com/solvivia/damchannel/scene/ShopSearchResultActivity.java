/*
 * Shows the results of a shop search and lets the user search again, refine the search or open one
 * shop's details. onCreate builds the views through setLayout and then calls searchShop with the
 * word passed in the Intent. searchShop, getShopDetail and the paging task in onScroll each make
 * their HTTP request in an AsyncTask's background step. Each one changes views only in
 * onPostExecute or through a Handler post. searchShop replaces resultList, the adapter and the
 * next-page URL mNext, and onScroll later appends each page fetched from mNext to resultList. The
 * shared flags isLoading and isLoadingComplete stop onScroll from starting a second fetch while
 * one runs or after the last page.
 */
package com.solvivia.damchannel.scene;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvivia.damchannel.R;
import com.solvivia.damchannel.data.RefineData;
import com.solvivia.damchannel.data.ShopData;
import com.solvivia.damchannel.data.ShopDataAdapter;
import com.solvivia.damchannel.utility.ApiAccessUtil;
import com.solvivia.damchannel.utility.Define;
import com.solvivia.damchannel.utility.FooterMenuView;
import com.solvivia.damchannel.utility.LayoutUtility;
import com.solvivia.damchannel.utility.Utility;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.okhttp.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 店舗検索画面
 */
public class ShopSearchResultActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener {

    /**
     * The anonymous AsyncTasks and listeners use this as their Context, because inside them "this"
     * is the inner object.
     */
    ShopSearchResultActivity m_this; //自身のインスタンス

    // layout

    //ヘッダー
    RelativeLayout mHeader;

    //戻るボタン
    LinearLayout mLayoutBack;
    ImageView mImgBack;
    TextView mTxtBack;

    //画面タイトル
    TextView mHeaderTitle;

    //店舗検索ボタン
    TextView mBtnShopSearch;

    //検索ボックス
    LinearLayout mSearchBox;
    ImageView mIconSearch;
    EditText mEditText;
    ImageView mBtnSearchCancel;

    //リストビュー
    ListView mListView;
    TextView mSearchResultCount;
    TextView mShopSearchResultNoHit;

    /**
     * Count label text such as "12件", set in searchShop's background step and shown in its
     * onPostExecute.
     */
    String mSearchResultCountTxt;

    /**
     * Rows of the current search, handed to the adapter in searchShop. A new search replaces this
     * list, and each paging task in onScroll appends to it.
     */
    ArrayList<ShopData> resultList; //ショップ情報の一覧
    ShopDataAdapter shopDataAdapter; //ショップ情報のアダプター
    ShopData mShopData; //ショップ情報の各項目

    /**
     * Full URL of the next result page, taken from the response's "next" field. onScroll requests
     * it as it stands.
     */
    String mNext; //次のURL

    //GPS
    LocationManager mLocationManager;
    /**
     * Set to null before the search request when no location permission is granted or no location
     * provider is on, so the API gets no position.
     */
    Double mLatitude; //北緯
    Double mLongitude; //東経

    //param
    String mShopName; //店舗名
    String mAddress; //住所
    String mTel; //電話番号
    String mLinkUrl; //URL
    Double mShopLatitude; //店舗北緯
    Double mShopLongitude; //店舗東経
    /**
     * Shop detail values filled in getShopDetail's background step and read in its onPostExecute
     * to build the detail Intent.
     */
    int mLds;
    int mLd;
    int mPd;
    int mLdai;
    int mPmd;
    int mPmdg;
    int mDtm;
    int mDt;
    int mPmai;

    Handler mHandler;
    /**
     * Progress dialog of the paging task only; searchShop and getShopDetail use mProgressDialog.
     */
    ProgressDialog mProgress;

    String mSearchWord; //検索する文字列

    ProgressDialog mProgressDialog;

    //フッター
    FooterMenuView footerMenuView;
    /**
     * Request code passed with the RefineActivity launch; onActivityResult checks only the result
     * code, not this value.
     */
    final int REQUEST_CODE = 9999;

    /**
     * 連打時間間隔（ミリ秒）
     */
    private static final long CLICK_DELAY = 1000L;

    /**
     * イベント発生時のインスタンスに設定されている時間
     */
    private static long mOldClickTime;


    // ListViewをロードしているか状態を保持するフラグ（Loading中がtrue）
    private Boolean isLoading = false;
    /**
     * True once a response has no further page (null or empty "next", or a 404 while paging), so
     * onScroll stops fetching; searchShop resets it to false.
     */
    private Boolean isLoadingComplete = false;

    /**
     * Rows of one fetched page, filled in the paging task's background step and copied into
     * resultList in its onPostExecute.
     */
    ArrayList<ShopData> mDataList; //list
    /**
     * Footer view, created lazily by getFooter so that removeFooterView gets the same instance on
     * every call.
     */
    View mListFooter; //Footer

    /**
     * Keeps onScroll from stacking offline dialogs while the list sits at its end. Only a finished
     * paging task sets it back to false.
     */
    Boolean isAlert = false;

    /**
     * setLayout must run before searchShop: it puts mSearchWord into the edit box and sets up
     * mSearchResultCount, which the search's onPostExecute writes to.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result_shop);
        m_this = this;
        mHandler = new Handler();
        mLocationManager = (LocationManager) getSystemService( LOCATION_SERVICE );

        Intent intent = getIntent();

        mListView = findViewById(R.id.list_view_shop_search_result);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ShopData item = (ShopData) parent.getAdapter().getItem(position);
                // Opening a row fetches that shop's full record first; the detail screen starts
                // only after the request succeeds.
                getShopDetail(item.getId());
            }
        });
        mListView.setOnScrollListener(this);

        mShopSearchResultNoHit = findViewById(R.id.shop_search_result_no_hit);
        LayoutUtility.setScaleMargins(mShopSearchResultNoHit, 30, 30, 30, 0);
        LayoutUtility.setTextSize(mShopSearchResultNoHit, 26);

        mSearchWord = intent.getStringExtra("SEARCH_WORD"); //検索する文字列を取得
        footerMenuView = new FooterMenuView(this);

        setLayout();
        footerMenuView.init(findViewById(R.id.search_result_shop), this, 4);

        searchShop(mSearchWord, RefineData.getRefineFilter());
    }

    /**
     * Fetches one shop by id and opens ShopDetailActivity with the record's fields as extras. The
     * request runs on the thread pool, and a progress dialog covers the wait. On any failure the
     * screen shows a connection error dialog instead of opening.
     */
    public void getShopDetail(String shop_id) {

        //画面遷移
        new AsyncTask<Void, Void, Void>(){

            // Set in the background step and read in onPostExecute on the main thread, so no view
            // is touched off the main thread.
            Boolean isError;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                isError = false;
                mProgressDialog = new ProgressDialog(m_this);
                mProgressDialog.setMessage(getString(R.string.massage_load));
                mProgressDialog.show(); //ローディング画面（クルクル）表示
            }

            @Override
            protected Void doInBackground(Void... voids) {
                Response rp = new ApiAccessUtil(m_this).fncGetShop(shop_id);
                Define.devLog("APIレスポンスコード", String.valueOf(rp));

                if(rp != null && rp.isSuccessful()) {
                    try {
                        JSONObject jsonText = new JSONObject(rp.body().string());
                        JSONArray jsonArray = jsonText.getJSONArray("list");
                        // Only the first entry of "list" is used. An empty list throws here, which
                        // the catch turns into the error dialog.
                        JSONObject item = jsonArray.getJSONObject(0);
                        mShopName = item.getString("shop_name");
                        mAddress =item.getString("address");
                        mTel = item.getString("tel");
                        mLinkUrl = item.getString("link_url");
                        mShopLatitude = item.getDouble("latitude");
                        mShopLongitude = item.getDouble("longitude");
                        mLds = item.getInt("lds");
                        mLd = item.getInt("ld");
                        mPd = item.getInt("pd");
                        mLdai = item.getInt("ldai");
                        mPmd = item.getInt("pmd");
                        mPmdg = item.getInt("pmdg");
                        mDtm = item.getInt("dtm");
                        mDt = item.getInt("dt");
                        mPmai = item.getInt("pmai");
                    }catch(Exception e) {
                        isError = true;
                    }
                } else {
                    isError = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (!isError) {
                    //Activityの変更
                    Intent intent = new Intent(m_this, ShopDetailActivity.class);
                    intent.putExtra("shopName", mShopName);
                    intent.putExtra("shopAddress", mAddress);
                    intent.putExtra("shopTel", mTel);
                    intent.putExtra("shopLinkUrl", mLinkUrl);
                    intent.putExtra("shopLatitude", mShopLatitude);
                    intent.putExtra("shopLongitude", mShopLongitude);
                    intent.putExtra("lds", mLds);
                    intent.putExtra("ld", mLd);
                    intent.putExtra("pd", mPd);
                    intent.putExtra("ldai", mLdai);
                    intent.putExtra("pmd", mPmd);
                    intent.putExtra("pmdg", mPmdg);
                    // The mDtm value goes under the key "tm"; the detail screen must look it up by
                    // that key.
                    intent.putExtra("tm", mDtm);
                    intent.putExtra("dt", mDt);
                    intent.putExtra("pmai", mPmai);
                    startActivity(intent);
                    slideRight();
                } else {
                    new android.support.v7.app.AlertDialog.Builder(m_this)
                            .setTitle(getString(R.string.connection_error_title))
                            .setMessage(getString(R.string.connection_error_massage))
                            .setNegativeButton("OK", null) // null: リスナー無し
                            .show();
                }

                // The dialog is dismissed on both the success and the error path.
                if(mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss(); //ローディング画面（クルクル）削除
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //位置情報のパーミッション確認とGPSオン確認
    @Override
    protected void onResume() {

        // The check runs on every resume, so the notice shows again after the user comes back
        // without fixing location.
        super.onResume();

        //GPSオン確認
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED  || !fncCheckLocation()) {
            // && binds tighter than ||, so this shows when both location permissions are denied,
            // or when neither the network nor the GPS provider is enabled.
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(getString(R.string.location_error_massage))
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Refreshes the footer's info icon each time the window gains focus, for example when a
        // dialog closes or the screen comes back to the front.
        if(hasFocus) { footerMenuView.fncCheckInfoIcon(); }
    }

    @Override
    protected void setLayout() {

        //ヘッダ
        mHeader = findViewById(R.id.header);

        //戻るボタン
        mLayoutBack = findViewById(R.id.layout_back);
        LayoutUtility.convertSize(mLayoutBack, LinearLayout.LayoutParams.WRAP_CONTENT, 108);
        LayoutUtility.setScaleMargins(mLayoutBack, 20, 0);
        mLayoutBack.setOnClickListener(this);

        mImgBack = findViewById(R.id.img_left_arrow);
        LayoutUtility.convertSize(mImgBack, 42, 42);

        mTxtBack = findViewById(R.id.text_back);
        LayoutUtility.setTextSize(mTxtBack, 32);

        //ヘッダータイトル
        mHeaderTitle = findViewById(R.id.title);
        LayoutUtility.setTextSize(mHeaderTitle, 32);

        //店舗検索ボタン
        mBtnShopSearch = findViewById(R.id.btn_shop_search);
        LayoutUtility.convertSize(mBtnShopSearch, LinearLayout.LayoutParams.WRAP_CONTENT, 108);
        LayoutUtility.setScaleMargins(mBtnShopSearch, 0, 0, 30, 0);
        mBtnShopSearch.setOnClickListener(this);

        //検索ボックス
        mSearchBox = findViewById(R.id.search_box);
        LayoutUtility.convertSize(mSearchBox);
        LayoutUtility.setScaleMargins(mSearchBox, 30, 14, 30, 14);
        LayoutUtility.setScalePadding(mSearchBox, 26, 8, 0, 8);

        mIconSearch = findViewById(R.id.icon_search);
        LayoutUtility.convertSize(mIconSearch, 42 , 42);

        mEditText = findViewById(R.id.edit_search_word);
        // setLetterSpacing exists only from API 21, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mEditText.setLetterSpacing(0.1f); //字間を少し開ける
        }

        LayoutUtility.setScaleMargins(mEditText, 10, 0);
        LayoutUtility.setTextSize(mEditText, 32);

        mEditText.setText(mSearchWord);

        mBtnSearchCancel = findViewById(R.id.btn_search_cancel);
        LayoutUtility.convertSize(mBtnSearchCancel, 82, 82);
        LayoutUtility.setScalePadding(mBtnSearchCancel, 26, 26, 26, 26);
        mBtnSearchCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text also fires the TextWatcher below, which hides this button
                // again.
                mEditText.setText("");
            }
        });

        //キーボード
        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Shows the cancel button only while there is text, and copies the same visibility
                // to the view word_search_cancel.
                if(mEditText.getText().length() > 0) {
                    mBtnSearchCancel.setVisibility(View.VISIBLE);
                } else {
                    mBtnSearchCancel.setVisibility(View.INVISIBLE);
                }
                findViewById(R.id.word_search_cancel).setVisibility(mBtnSearchCancel.getVisibility());
            }
        });

        mEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only the ACTION_DOWN of Enter starts a search. Returning true consumes it; the
                // matching key-up falls through to false.
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    Editable text = mEditText.getText();
                    // Empty input is ignored, and isClickEvent drops an Enter pressed within
                    // CLICK_DELAY of the last accepted one. The keyboard is hidden in every case.
                    if (text != null && text.toString().length() != 0 && ShopSearchResultActivity.isClickEvent()) {
                        mSearchWord = text.toString();
                        searchShop(mSearchWord, RefineData.getRefineFilter());
                    }

                    //キーボードを非表示
                    inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        mSearchResultCount = findViewById(R.id.shop_search_result_count);
        LayoutUtility.setTextSize(mSearchResultCount, 28);
        LayoutUtility.setScalePadding(mSearchResultCount,30,14,30,14);

    }

    @Override
    public void onClick(View view) {

        // Back leaves with slideLeft, the same as the hardware back key in onBackPressed.
        if(view == mLayoutBack) {
            finish();
            slideLeft();
        }

        if(view == mBtnShopSearch) {
            // RefineActivity is expected to store its filter where RefineData.getRefineFilter()
            // reads it; onActivityResult then searches again.
            startActivityForResult(new Intent(this, RefineActivity.class), REQUEST_CODE);
            slideUp();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        slideLeft();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK triggers a new search, whatever the request code. The search uses the
        // box's current text, which may differ from mSearchWord if the user edited it without
        // pressing Enter.
        super.onActivityResult(requestCode, resultCode, data);

        //絞り込み結果で再検索
        if(resultCode == Activity.RESULT_OK) {
            searchShop(mEditText.getText().toString(), RefineData.getRefineFilter());
        }

    }

    //ショップ検索
    public void searchShop(String searchWord, String filter) {

        // Runs a full new search. The background step sends the encoded word, the position or
        // nulls, and the filter, and parses the first page into resultList and a new adapter.
        // onPostExecute then shows either the list with its count or the no-hit message, or an
        // error dialog.
        new AsyncTask<Void, Void, Void>(){

            Boolean isError;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Set on the main thread before the task starts, so any onScroll call during the
                // search returns at once.
                isLoading = true;
                isLoadingComplete = false;
                isError = false;

                mProgressDialog = new ProgressDialog(m_this);
                mProgressDialog.setMessage(getString(R.string.massage_load));
                if(!mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                ApiAccessUtil apiAccessUtil = new ApiAccessUtil(m_this);
                String shopName = searchWord;
                try {
                    //検索ワードをUTF-8でエンコード
                    shopName = URLEncoder.encode(searchWord, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                //緯度経度情報を取得
                LatLng latLng = getCurrentLocation();
                mLatitude = latLng.latitude;
                mLongitude = latLng.longitude;

                if (ActivityCompat.checkSelfPermission(m_this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(m_this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || !fncCheckLocation()) {
                    mLatitude = null;
                    mLongitude = null;
                }

                Response rp = apiAccessUtil.fncGetShop(shopName, mLatitude, mLongitude, null, filter);
                Define.devLog("APIレスポンスコード", String.valueOf(rp));

                if(rp != null && rp.isSuccessful()) {
                    try {
                        JSONObject jsonObject = new JSONObject(rp.body().string());

                        // A fresh list per search, so rows from an earlier search are never mixed
                        // in.
                        resultList = new ArrayList<ShopData>();

                        JSONArray listJsonArray = jsonObject.getJSONArray("list");

                        // An empty page gets an empty adapter and returns early. mNext and
                        // isLoadingComplete are left as they are, and the count text is the
                        // literal that onPostExecute compares against.
                        if (listJsonArray.length() == 0) {
                            mSearchResultCountTxt = "0件";
                            shopDataAdapter = new ShopDataAdapter(m_this);
                            return null;

                        } else {
                            for (int i = 0; i < listJsonArray.length(); i++) {
                                JSONObject listJsonObj = (JSONObject) listJsonArray.get(i);
                                mShopData = new ShopData();
                                mShopData.setData(listJsonObj);
                                resultList.add(mShopData);
                            }
                        }

                        // A "next" that is JSON null or an empty string means this is the last
                        // page. fncRemoveFooterCell posts its view change to the main thread,
                        // because this code runs on a background thread.
                        if(jsonObject.get("next") == JSONObject.NULL || jsonObject.get("next").toString().length() == 0) {
                            isLoadingComplete = true;
                            fncRemoveFooterCell();
                        } else {
                            mNext = jsonObject.getString("next");
                        }

                        Define.devLog("resultList", String.valueOf(mDataList));

                        // The label uses the server's "total", not the size of this page. For
                        // example, a total of 45 with 20 rows on the page shows "45件".
                        mSearchResultCountTxt = jsonObject.get("total") + "件";

                        shopDataAdapter = new ShopDataAdapter(m_this, resultList);
                    }catch (Exception e){
                        // A parse failure also removes the footer, so no stale loading row stays
                        // in the list.
                        fncRemoveFooterCell();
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
                    // The empty-list path assigned this same literal, so the reference comparison
                    // matches there.
                    if(mSearchResultCountTxt != "0件") {

                        mListView.setVisibility(View.VISIBLE);
                        mSearchResultCount.setText(mSearchResultCountTxt);
                        mListView.setAdapter(shopDataAdapter);
                        shopDataAdapter.notifyDataSetChanged();
                        fncPrintNoHitMessage(false);

                    } else {
                        mListView.setVisibility(View.INVISIBLE);
                        mSearchResultCount.setText(mSearchResultCountTxt);
                        // clear() empties the adapter built with no list in the empty-result path
                        // before it is attached, so the list shows no old rows.
                        shopDataAdapter.clear();
                        mListView.setAdapter(shopDataAdapter);
                        shopDataAdapter.notifyDataSetChanged();
                        fncPrintNoHitMessage(true);
                    }

                } else {
                    new android.support.v7.app.AlertDialog.Builder(m_this)
                            .setTitle(getString(R.string.connection_error_title))
                            .setMessage(getString(R.string.connection_error_massage))
                            .setNegativeButton("OK", null) // null: リスナー無し
                            .show();
                }

                // Cleared only after the result is applied, so onScroll cannot page against a
                // half-built list.
                isLoading = false;

                if(mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    //ヒットなしメッセージ表示・非表示
    private void fncPrintNoHitMessage(boolean visibility) {
        // GONE rather than INVISIBLE, so the hidden message takes no space above the list.
        if(visibility) {
            mShopSearchResultNoHit.setVisibility(View.VISIBLE);
        } else {
            mShopSearchResultNoHit.setVisibility(View.GONE);
        }
    }

    //現在位置取得
    private LatLng getCurrentLocation() {
        // Asks for a low-accuracy, low-power provider. With enabledOnly true, getBestProvider
        // considers only providers that are turned on.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_LOW);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        String provider = mLocationManager.getBestProvider(criteria, true);

        // The same permission and provider test as in onResume and searchShop. With either part
        // failing, a fixed fallback point is returned instead.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED || !fncCheckLocation() ){
            //現在位置取得できない場合のデフォルト緯度・経度（APIリクエスト時はnullに置き換えられる）
            return new LatLng(35.622433, 139.730472);
        } else {
            // Uses the provider's last cached fix and never waits for a new one. A device with no
            // cached fix gets the fallback point below.
            Location location = mLocationManager.getLastKnownLocation(provider);
            //最終位置が無い場合はデフォルト緯度・経度
            if (location == null) {
                return new LatLng(35.622433, 139.730472);
            }
            return new LatLng(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * クリックイベントを有効にするか無効にするか<br />
     * 前回のクリックからCLICK_DELAY以上経過していれば有効と判定する
     *
     * @return クリックが有効ならtrue、無効ならfalse
     */
    public static boolean isClickEvent() {
        // The last click time is static, so the 1000 ms window is shared by every instance. It
        // starts at zero, so the first call passes. For example, a call at 5000 is accepted and
        // stored; one at 5600 is rejected (600 < 1000) and not stored; one at 6100 is accepted.
        long clickTime = System.currentTimeMillis();
        // 前回のクリック時間と比べる
        if (clickTime - mOldClickTime < CLICK_DELAY) {
            //クリック無効
            return false;
        } else {
            //クリック有効
            mOldClickTime = clickTime;
            return true;
        }
    }

    //位置情報が使えるかの判定を行う
    public boolean fncCheckLocation() {

        //GPSが有効か
        Define.devLog("GPS", String.valueOf(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)));
        //モバイルネットワークが有効か
        Define.devLog("モバイルネットワーク", String.valueOf(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)));

        // Location counts as usable if either the network or the GPS provider is enabled. The two
        // log calls above only record each provider's state.
        return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    /**
     * リスト追加リクエスト
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Skips while any search or page fetch is running, or once the last page has been reached.
        if (isLoading || isLoadingComplete) {
            return;
        }

        // Fires when the last row is on screen. For example, with firstVisibleItem 15,
        // visibleItemCount 5 and totalItemCount 20, 15 + 5 >= 20 starts a fetch. An empty list
        // (total 0) never fetches.
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            // The network check comes first, so offline scrolling shows a dialog instead of
            // running a request that would fail.
            if(Utility.netWorkCheck(getApplicationContext())) {
                // Set before the task starts, because onScroll fires many times during one fling
                // and would otherwise start duplicate fetches.
                isLoading = true;

                new AsyncTask<Void, Void, Void>() {

                    boolean isError;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // Reset here so that a path which never reaches the parse step leaves an
                        // empty list, and onPostExecute appends nothing.
                        mDataList = new ArrayList<ShopData>();
                        isError = false;
                        mProgress = new ProgressDialog(m_this);
                        mProgress.setMessage(getString(R.string.massage_load));
                        if (!mProgress.isShowing()) {
                            mProgress.show();
                        }
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        // With no next URL, only the footer is removed; isLoadingComplete stays
                        // false here.
                        if (mNext == null || mNext.length() == 0) {
                            fncRemoveFooterCell();

                        } else {
                            ApiAccessUtil apiAccessUtil = new ApiAccessUtil(m_this);
                            // mNext is a full URL from the previous response and is requested
                            // without changes.
                            Response rp = apiAccessUtil.fncRequestURL(mNext);
                            Define.devLog("APIレスポンスコード", String.valueOf(rp));

                            if (rp != null && rp.isSuccessful()) {

                                try {
                                    JSONObject addObj = new JSONObject(rp.body().string());

                                    // A "next" that is JSON null or an empty string ends paging,
                                    // as in searchShop.
                                    if (addObj.get("next") == JSONObject.NULL || addObj.get("next").toString().length() == 0) {
                                        isLoadingComplete = true;
                                        fncRemoveFooterCell(); //フッター削除
                                    } else {
                                        mNext = addObj.getString("next");
                                    }

                                    // The page's rows are parsed after mNext has been updated. A
                                    // parse failure partway through leaves mNext already advanced,
                                    // and isError suppresses the append.
                                    mDataList = new ArrayList<ShopData>();
                                    JSONArray listAddArray = addObj.getJSONArray("list");
                                    for (int j = 0; j < listAddArray.length(); j++) {
                                        JSONObject listJsonObj = (JSONObject) listAddArray.get(j);
                                        mShopData = new ShopData();
                                        mShopData.setData(listJsonObj);
                                        mDataList.add(mShopData);
                                    }
                                } catch (Exception e) {
                                    e.getStackTrace();
                                    isError = true;
                                }
                            } else {
                                // A 404 is not reported as an error: there is no further page.
                                // mDataList stays empty, so nothing is appended.
                                if(rp != null && rp.code() == 404) {
                                    isLoadingComplete = true;
                                    fncRemoveFooterCell();
                                    return null;
                                } else {
                                    isError = true;
                                }
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        // Appends to resultList, the list handed to the adapter in searchShop, and
                        // then notifies the adapter so the new rows are drawn.
                        if(!isError) {
                            for (int i = 0; i < mDataList.size(); i++) {
                                resultList.add(mDataList.get(i));
                            }

                            // When the last page came back with a null or empty "next", mNext
                            // still holds the previous URL, so this notify still runs.
                            if(mNext != null && mNext.length() != 0) {
                                shopDataAdapter.notifyDataSetChanged();
                            }
                        } else {
                            new android.support.v7.app.AlertDialog.Builder(m_this)
                                    .setTitle(getString(R.string.connection_error_title))
                                    .setMessage(getString(R.string.connection_error_massage))
                                    .setNegativeButton("OK", null) // null: リスナー無し
                                    .show();
                        }

                        if (mProgress.isShowing()) {
                            mProgress.dismiss();
                        }

                        // Both flags are cleared only here. After any finished fetch, a further
                        // scroll to the end can start a new request or show a new offline dialog.
                        isLoading = false;
                        isAlert = false;
                    }

                }.execute();
            } else {
                // Shows at most one offline dialog until a paging task finishes, even though
                // onScroll keeps firing while the list is at its end.
                if(!isAlert) {
                    new android.support.v7.app.AlertDialog.Builder(m_this)
                            .setTitle(getString(R.string.connection_error_title))
                            .setMessage(getString(R.string.connection_error_massage))
                            .setNegativeButton("OK", null) // null: リスナー無し
                            .show();

                    isAlert = true;
                }
            }
        }
    }

    /**
     * Empty; the scroll-state callback is required by AbsListView.OnScrollListener but not used.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    /**
     * リストのフッターViewを返す（未生成の場合はinflateする）<br />
     *
     * @return mListFooter ListViewのフッターView
     */
    private View getFooter() {
        // Inflated once with a null parent and reused afterwards, so the removal code always
        // refers to the same view object.
        if (mListFooter == null) {
            mListFooter = getLayoutInflater().inflate(R.layout.favorite_artist_list_footer, null);
        }
        return mListFooter;
    }

    //リストのフッター削除
    private void fncRemoveFooterCell() {
        // Posted through mHandler, created on the main thread in onCreate, because callers include
        // background steps, and ListView changes must run on the main thread. The count check
        // makes repeated calls do nothing once the footer is gone.
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    if (mListView.getFooterViewsCount() > 0) {
                        mListView.removeFooterView(getFooter());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
