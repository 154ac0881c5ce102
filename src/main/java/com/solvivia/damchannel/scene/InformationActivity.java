/*
 * Shows a paged list of notices fetched from an API, with a header row that asks the user to turn
 * on Bluetooth and, on API 23 and later, location whenever one of them is off.
 * fncGetInformationData runs a background task that fetches one page. Back on the main thread it
 * replaces the list (when next is null), appends a page, or puts the backed-up rows back if the
 * load fails. Two broadcast receivers react to Bluetooth and location-provider changes by adding
 * or removing the header and restyling its buttons. Scrolling to the end loads the next page until
 * the last page is reached, and tapping a row opens a web view with every row's link.
 */
package com.solvivia.damchannel.scene;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvivia.damchannel.R;
import com.solvivia.damchannel.data.NewsData;
import com.solvivia.damchannel.utility.ApiAccessUtil;
import com.solvivia.damchannel.utility.Define;
import com.solvivia.damchannel.utility.FooterMenuView;
import com.solvivia.damchannel.utility.LayoutUtility;
import com.solvivia.damchannel.utility.PermissionHelper;
import com.solvivia.damchannel.utility.Utility;
import com.squareup.okhttp.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class InformationActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    // お知らせデータを表すメンバー変数
    ArrayList<NewsData>mAryNewsData = new ArrayList<NewsData>();
    /**
     * Replaced with a new instance on every full reload, so no other code may keep a reference to
     * an older adapter.
     */
    NewsAdapter mNewsAdapter;
    /**
     * Request code handed to the fine-location permission helper created in onCreate.
     */
    public static final int REQUEST_PERMISSIONS = 20;

    /**
     * Paging cursor taken from the "next" field of the last successful response; set back to null
     * when a full reload starts.
     */
    String mNext;
    ListView mListView;
    /**
     * The header view last built by fncMakeHeaderView; fncCheckHeader removes exactly this
     * instance, so it must always be the header currently attached to the list.
     */
    View mConvertView;
    ProgressDialog mProgressDialog;
    /**
     * Set in onPreExecute and cleared in onPostExecute; onScroll checks it so only one page
     * request runs at a time.
     */
    Boolean isLoading;
    /**
     * Becomes true once a response's "next" is JSON null and stops paging; only a full reload sets
     * it back to false.
     */
    Boolean isLoadingComplete;
    LocationManager mLocationManager;
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Cached enabled state of the Bluetooth adapter; false when the device has no adapter.
     */
    boolean isBluetooth;
    ImageView mImgClose;
    ImageView mImgLocation;
    ImageView mImgBluetooth;
    TextView mTexLocation;
    TextView mTexBluetooth;
    RelativeLayout mBtnLocationOn;
    RelativeLayout mBtnBluetoothOn;
    SwipeRefreshLayout swipeRefreshLayout;
    InformationActivity m_this;
    FooterMenuView footerMenuView;
    /**
     * Matched in onActivityResult to recognise the return from the system enable-Bluetooth dialog.
     */
    final int REQUEST_ENABLE_BLUETOOTH = 1;
    /**
     * Multiplier for the title line height in list rows: the line height is this many times the
     * title's text size.
     */
    private final float TEXT_LINE_HEIGHT = 1.2f;
    /**
     * Static, so the double-tap guard in isClickEvent is shared by every instance of this
     * activity.
     */
    private static long mOldClickTime;
    private static final long CLICK_DELAY = 1000L;
    /**
     * Set to true only in the error branch of a load; onResume and onWindowFocusChanged restyle
     * the header buttons only after that.
     */
    boolean finishApiLording = false;
    /**
     * Created and registered only on API 23 and later, which is why onDestroy unregisters it only
     * under the same check.
     */
    BroadcastReceiver mGpsReceiver;
    private LocationPermissionHelper mPermissionHelper;

    //Bluetoothの状態変化を受け取るレシーバー
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the final on and off states act; the transitional turning-on and turning-off
            // states fall to default. The header is added or removed first, because the buttons
            // restyled next belong to the header view.
            switch (intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE)) {
                case BluetoothAdapter.STATE_OFF:
                case BluetoothAdapter.STATE_ON:
                    fncCheckHeader();
                    fncBluetoothStateCheck();
                    if (Build.VERSION.SDK_INT >= 23) {
                        fncSetLocationButton(fncCheckLocation());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Inner classes such as NewsTask and the scroll and click listener setup use this
        // reference to pass the activity.
        m_this = this;

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.massage_load));
        // Not cancelable, so the dialog cannot be dismissed while a load is running; onPostExecute
        // dismisses it.
        mProgressDialog.setCancelable(false);

        setContentView(R.layout.activity_info);

        footerMenuView = new FooterMenuView(this);
        // setLayout also starts the first load, so it must run after setContentView, because it
        // finds the list view the task later fills.
        setLayout();

        // The 3 is the footer tab index; onItemClick passes the same number on as
        // footer_tab_number.
        footerMenuView.init(findViewById(R.id.activity_news), this, 3);

        mLocationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 23) {
            mGpsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only provider changes restyle the header, using the same order as the
                    // Bluetooth receiver.
                    if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                        fncCheckHeader();
                        fncSetLocationButton(fncCheckLocation());
                        fncBluetoothStateCheck();
                    }
                }
            };
            IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
            registerReceiver(mGpsReceiver, filter);

        }
        //BLuetoothマネージャー初期化
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the device has no Bluetooth at all.
        if (mBluetoothAdapter == null ) {
            isBluetooth = false;
        }else {
            isBluetooth = mBluetoothAdapter.isEnabled();
        }
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.refresh_list);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A null cursor asks for a full reload from the first page, which clears the
                // current rows before fetching.
                fncGetInformationData(null);
            }
        });

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on every API level, matching the unconditional unregister in onDestroy.
        registerReceiver(mBluetoothReceiver, filter);

        mPermissionHelper = new LocationPermissionHelper(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_PERMISSIONS);
        // The helper's allowed and denied callbacks are empty, so the outcome of the request
        // changes nothing on this screen.
        mPermissionHelper.tryExecute(this);
    }

    @Override
    protected void setLayout() {

        //ヘッダー設定
        LayoutUtility.convertSize(findViewById(R.id.header), LayoutUtility.MP, 108);
        LayoutUtility.setTextSize(findViewById(R.id.title), 32);

        mListView = (ListView)findViewById(R.id.news_list);
        // mListView must be set before the load starts, because onPostExecute reads its header
        // count and sets its adapter.
        fncGetInformationData(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the location button when returning to the screen, for example from the
        // location settings page that onClick opens.
        if (finishApiLording){
            if (Build.VERSION.SDK_INT >= 23){
                mTexLocation = (TextView)findViewById(R.id.text_location);
                LayoutUtility.setTextSize(mTexLocation, 36);
                fncSetLocationButton(fncCheckLocation());
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Both receivers hold a reference to this activity, so they must be unregistered before it
        // is destroyed.
        unregisterReceiver(mBluetoothReceiver);
        if (Build.VERSION.SDK_INT >= 23){
            unregisterReceiver(mGpsReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs each time focus returns, for example after the system enable-Bluetooth dialog
        // closes.
        if(hasFocus) {
            if (finishApiLording){
                fncBluetoothStateCheck();
            }
            // フッターアイコンの再描画
            footerMenuView.fncCheckInfoIcon();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_ENABLE_BLUETOOTH){
            // fncBluetoothStateCheck then reads the adapter state again anyway.
            isBluetooth = (resultCode == RESULT_OK?true:false);
            fncBluetoothStateCheck();
        }
    }

    /**
     * Permission helper bound to one permission and request id; both of its result callbacks are
     * empty.
     */
    private class LocationPermissionHelper extends PermissionHelper
    {
        public LocationPermissionHelper(@NonNull String permission, @IntRange(from = 0L, to = 255L) int requestId)
        {
            super(permission, requestId);
        }

        @Override
        protected void onAllowed()
        {
        }

        @Override
        protected void onDenied()
        {
        }
    }

    //位置情報設定ボタン表示切り替え
    public void fncSetLocationButton(Boolean isLocation){

        // Does nothing when no header is attached, because the button views belong to the header.
        // When location is off, the button becomes tappable and uses the active text colour; when
        // it is on, the button is disabled and greyed.
        if(isLocation == false && mListView.getHeaderViewsCount() != 0){
            Define.devLog("位置情報", "未設定");
            //位置情報がoffの時
            mBtnLocationOn.setEnabled(true);
            mImgLocation.setEnabled(true);
            mTexLocation.setText(getString(R.string.news_location_off));
            mTexLocation.setTextColor(Utility.getColor(this, R.color.color_news_text_active));
        }else if(isLocation == true && mListView.getHeaderViewsCount() != 0){
            Define.devLog("位置情報", "設定済");
            //位置情報がonの時
            mBtnLocationOn.setEnabled(false);
            mImgLocation.setEnabled(false);
            mTexLocation.setText(getString(R.string.news_location_on));
            mTexLocation.setTextColor(Utility.getColor(this, R.color.color_news_text_inactive));
        }
    }

    //Blutooth設定ボタン表示切り替え
    public void fncBluetoothStateCheck(){
        // Reads the adapter state fresh on every call rather than trusting the cached isBluetooth.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null ) {
            isBluetooth = false;
        }else {
            isBluetooth = mBluetoothAdapter.isEnabled();
        }

        // The icon's enabled state is the inverse of the button's: with Bluetooth off, the button
        // is enabled and the icon disabled; with it on, the reverse.
        if(isBluetooth == false && mListView.getHeaderViewsCount() != 0){
            //bluetoothオフの時
            mBtnBluetoothOn.setEnabled(true);
            mImgBluetooth.setEnabled(false);
            mTexBluetooth.setTextColor(Utility.getColor(this, R.color.color_news_text_active));
            mTexBluetooth.setText(getText(R.string.news_bluetooth_off));
        } else if(isBluetooth == true && mListView.getHeaderViewsCount() != 0){
            //bluetoothオンの時
            mBtnBluetoothOn.setEnabled(false);
            mImgBluetooth.setEnabled(true);
            mTexBluetooth.setTextColor(Utility.getColor(this, R.color.color_news_text_inactive));
            mTexBluetooth.setText(getText(R.string.news_bluetooth_on));
        }
    }

    //位置情報確認メソッド
    public boolean fncCheckLocation(){
        // GPS センサーが利用可能かどうか
        Define.devLog("GPS", String.valueOf(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)));
        // モバイルネットワーク経由の位置測定が利用可能ならtrue
        Define.devLog("モバイルネットワーク", String.valueOf(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)));

        // Location counts as on if either provider is enabled; for example, GPS off with network
        // on returns true.
        if(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true || mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == true) {
            return true;
        } else {
            return false;
        }
    }

    //ヘッダー削除・追加メソッド
    private void fncCheckHeader(){

        // The header is kept exactly while something still needs to be turned on. On API 23 and
        // later, both location and Bluetooth must be on for it to be removed.
        if (Build.VERSION.SDK_INT >= 23) {
            //Android 6.0以上の場合このif文が適用されます
            if( fncCheckLocation() == true && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() == true && mListView.getHeaderViewsCount() != 0) {

                // Removes the stored header instance, then refreshes the adapter and redraws so
                // the rows move up.
                mListView.removeHeaderView(mConvertView);
                mNewsAdapter.notifyDataSetChanged();
                mListView.invalidate();

            } else if((fncCheckLocation() == false || mBluetoothAdapter == null || mBluetoothAdapter.isEnabled() == false) && mListView.getHeaderViewsCount() == 0){
                // After the header is added, the adapter and listeners are set again so the list
                // is rebuilt with the header above the current rows.
                mListView.addHeaderView(fncMakeHeaderView(), null, false);
                mNewsAdapter.fncSetList(mAryNewsData);
                mListView.setAdapter(mNewsAdapter);
                mListView.setOnItemClickListener(m_this);
                mListView.setOnScrollListener(m_this);
            }
        }else{
            //Android 6.0未満の場合このif文が適用されます
            if( mBluetoothAdapter.isEnabled() == true && mListView.getHeaderViewsCount() != 0) {

                mListView.removeHeaderView(mConvertView);
                mNewsAdapter.notifyDataSetChanged();
                mListView.invalidate();

            } else if(mBluetoothAdapter.isEnabled() == false && mListView.getHeaderViewsCount() == 0){
                // The adapter is cleared first, so the header is added while no adapter is
                // attached, and then the adapter is set again.
                mListView.setAdapter(null);
                mListView.addHeaderView(fncMakeHeaderView(), null, false);
                mNewsAdapter.fncSetList(mAryNewsData);
                mListView.setAdapter(mNewsAdapter);
                mListView.setOnItemClickListener(m_this);
                mListView.setOnScrollListener(m_this);
                mListView.invalidate();
            }
        }
    }

    // 再構築ヘッダー
    private View fncMakeHeaderView(){
        // Inflates a new header each time and rebinds every header button field to it, so earlier
        // header views are no longer referenced.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mConvertView = inflater.inflate(R.layout.cell_notes, null);

        //タイトル
        TextView textTitle = (TextView)mConvertView.findViewById(R.id.text_title);
        LayoutUtility.setScaleMargins(textTitle, 0, 60, 0, 36);
        LayoutUtility.setTextSize(textTitle, 32);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textTitle.setLetterSpacing(0.05f);
        }
        //注意書き
        TextView textNotes = (TextView)mConvertView.findViewById(R.id.text_notes);
        LayoutUtility.setScaleMargins(textNotes,30, 0, 30, 18);
        LayoutUtility.setTextSize(textNotes, 30);
        // With a multiplier of 0, the line height is just the added amount, which is 1.4 times the
        // text size; a 20 px text size gives 28 px lines.
        textNotes.setLineSpacing(textNotes.getTextSize() * 1.4f, 0.0f);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            textNotes.setLetterSpacing(0.05f);
        }

        //注釈箇所
        LinearLayout layoutTextComment = (LinearLayout)mConvertView.findViewById(R.id.layout_text_comment);
        LayoutUtility.setScaleMargins(layoutTextComment, 30, 0, 30, 36);
        TextView textCommentMark = (TextView)mConvertView.findViewById(R.id.text_comment_mark);
        LayoutUtility.setTextSize(textCommentMark, 30);

        TextView textComment = (TextView)mConvertView.findViewById(R.id.text_comment);
        LayoutUtility.setTextSize(textComment, 30);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            textComment.setLetterSpacing(0.05f);
        }
        //ブルートゥース接続ボタン
        mBtnBluetoothOn = (RelativeLayout) mConvertView.findViewById(R.id.layout_bluetooth);
        mBtnBluetoothOn.setOnClickListener(this);
        LayoutUtility.convertSize(mBtnBluetoothOn, LayoutUtility.MP, 110);
        LayoutUtility.setScaleMargins(mBtnBluetoothOn, 50, 0, 50, 32);
        mImgBluetooth = (ImageView) mConvertView.findViewById(R.id.image_bluetooth);
        LayoutUtility.convertSize(mImgBluetooth, 32, 32);
        mTexBluetooth = (TextView) mConvertView.findViewById(R.id.text_bluetooth);
        LayoutUtility.setTextSize(mTexBluetooth, 36);

        mBtnLocationOn = (RelativeLayout)mConvertView.findViewById(R.id.layout_location);
        // Below API 23 the location button is hidden and mImgLocation and mTexLocation are not
        // set; fncSetLocationButton is only called on API 23 and later.
        if (Build.VERSION.SDK_INT < 23) {
            //アンドロイドのOSが6.0未満の場合位置情報ボタンを非表示
            mBtnLocationOn.setVisibility(View.GONE);
        } else {
            //アンドロイドのOSが6.0以上の場合このelseブロックが適用されます
            LayoutUtility.convertSize(mBtnLocationOn, LayoutUtility.MP, 110);
            LayoutUtility.setScaleMargins(mBtnLocationOn, 50, 0, 50, 16);
            mImgLocation = (ImageView) mConvertView.findViewById(R.id.image_location);
            LayoutUtility.convertSize(mImgLocation, 32, 32);
            mTexLocation = (TextView) mConvertView.findViewById(R.id.text_location);
            LayoutUtility.setTextSize(mTexLocation, 36);
            //位置情報確認オンのボタン
            mBtnLocationOn.setOnClickListener(this);
        }
        return mConvertView;
    }

    /**
     * インフォメーションデータ取得用メソッド
     * @param next 続きの取得位置（nullの場合は先頭から取得し直す）
     */
    public void fncGetInformationData(final String next){

        // A local task that captures next, so each call fetches either the first page or the page
        // after that cursor.
        class NewsTask extends AsyncTask<Void, Void, Void> {
            ArrayList<NewsData> aryBackUpData;
            ArrayList<NewsData> aryAddData = new ArrayList<NewsData>();
            boolean isAddLoad;
            boolean isError;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Marks a load as running before any network work starts, which blocks further
                // paging from onScroll.
                isLoading = true;
                isError = false;

                if( next == null ){

                    isLoadingComplete = false;
                    isAddLoad = false;
                    // The rows shown so far are the backup that a failed load shows again.
                    aryBackUpData = mAryNewsData;
                    mAryNewsData = new ArrayList<NewsData>();
                    mNewsAdapter = new NewsAdapter(m_this);
                    mNext = null;
                } else {

                    // Copies the current rows, so a failed page shows them again in
                    // onPostExecute.
                    aryBackUpData = new ArrayList<NewsData>( mNewsAdapter.mList );
                    isAddLoad = true;
                }
                // Shown on the main thread before the background work, and dismissed in
                // onPostExecute whatever the outcome.
                mProgressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                Response res = null;
                ApiAccessUtil api = new ApiAccessUtil(m_this);

                //お知らせデータを取得
                res = api.fncGetNotification(ApiAccessUtil.fncGetNextSinceId(next));

                Define.devLog("APIレスポンスコード", String.valueOf(res));

                // Both a null response and an unsuccessful status count as an error, so the
                // backed-up rows are shown again.
                if(res != null && res.isSuccessful()){

                    try {
                        JSONObject json = new JSONObject(res.body().string());
                        // A JSON null "next" marks the last page; any other value is stored as the
                        // cursor that the next scroll to the bottom will use.
                        if( json.get("next") == JSONObject.NULL){

                            isLoadingComplete = true;
                        } else {

                            mNext = json.getString("next");
                        }
                        // Each element of "list" becomes one NewsData. If any element fails to
                        // parse, isError is set, and the rows collected so far are dropped because
                        // the error branch restores the backup.
                        JSONArray aryNewsData = json.getJSONArray("list");

                        for(int i = 0; i < aryNewsData.length(); i++){

                            JSONObject news = (JSONObject)aryNewsData.get(i);

                            NewsData data = new NewsData(news);
                            aryAddData.add(data);
                        }
                    } catch (Exception e) {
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
                //アンドロイドOSが6.0未満、メッセージバーが0、ブルートゥースがoff
                if(Build.VERSION.SDK_INT < 23 && mListView.getHeaderViewsCount() == 0 && isBluetooth == false) {
                    mListView.addHeaderView(fncMakeHeaderView(), null, false);
                }
                //アンドロイドOSが6.0以上、メッセージバーが0、位置情報またはブルートゥースがoff
                if (Build.VERSION.SDK_INT >= 23 && mListView.getHeaderViewsCount() == 0 && ( fncCheckLocation() == false || isBluetooth == false)) {
                    mListView.addHeaderView(fncMakeHeaderView(), null, false);
                    // The location button is styled right after the header is built, because its
                    // views only exist from that point.
                    fncSetLocationButton(fncCheckLocation());
                }
                //ブルートゥースボタンの見た目を変更
                fncBluetoothStateCheck();

                // There are three outcomes: on error, the backup is shown again and an alert
                // appears; a full reload fills the new list and sets a new adapter; a page load
                // appends rows to the current list.
                if( isError ) {

                    // For a full reload the backup is the previous list, which goes into the new
                    // adapter; for a page load it is the copy taken in onPreExecute.
                    mAryNewsData = aryBackUpData;
                    mNewsAdapter.fncSetList(mAryNewsData);
                    mListView.setAdapter(mNewsAdapter);
                    mNewsAdapter.notifyDataSetChanged();
                    fncShowConnectionAlert();
                    finishApiLording = true;

                } else if( isAddLoad == false ){

                    // mAryNewsData was emptied in onPreExecute for a full reload, so after this it
                    // holds only the first page.
                    mAryNewsData.addAll(aryAddData);
                    mNewsAdapter.fncSetList(mAryNewsData);
                    mListView.setAdapter(mNewsAdapter);
                    // The row-click and scroll listeners are attached here, so paging cannot start
                    // before the first successful load.
                    mListView.setOnItemClickListener(m_this);
                    mListView.setOnScrollListener(m_this);
                } else {

                    // Paged rows are appended here, on the main thread, to the list the adapter
                    // already holds, so only a refresh is needed.
                    mAryNewsData.addAll(aryAddData);
                    mNewsAdapter.notifyDataSetChanged();
                }
                // Cleared before the dialog is dismissed, so the next scroll to the end can
                // request another page.
                isLoading = false;
                mProgressDialog.dismiss();
                // スワイプリフレッシュを終了
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }
        NewsTask task = new NewsTask();
        task.execute();
    }

    /**
     * ネットワークエラーアラートを表示
     */
    public void fncShowConnectionAlert(){

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // The OK button has no listener, so pressing it only closes the dialog.
        dialog.setTitle(getString(R.string.connection_error_title)).setMessage(getString(R.string.connection_error_massage)).setNegativeButton("OK", null).show();
    }

    // 各種ボタン遷移メソッド群
    @Override
    public void onClick(View v) {
        //ヘッダー部分ボタン
        if(v == mBtnBluetoothOn){
            // Taps within one second of the last accepted tap are ignored, so the enable dialog is
            // not opened twice.
            if(isClickEvent()){
                //ブルートゥース接続部分
                Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(turnOn, REQUEST_ENABLE_BLUETOOTH);

            }
        } else if(v == mBtnLocationOn){
            if(isClickEvent()){
                //位置情報設定画面へ遷移
                Intent turnOn = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(turnOn);
            }
        }
    }
    //ボタンの二重起動防止メソッド
    public static boolean isClickEvent() {
        // Example: with the last accepted tap at 4500 ms, a tap at 5000 ms gives 500 < 1000 and
        // returns false without updating the time; a tap at 5600 ms passes and becomes the new
        // reference time.
        long time = System.currentTimeMillis();
        if ((time - mOldClickTime) < CLICK_DELAY) return false;
        mOldClickTime = time;
        return true;
    }
    // Backキーで終了
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back finishes the activity and returns false, so the default back handling in super is
        // skipped.
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                finish();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The list position counts header rows, so they are subtracted: with the header present,
        // position 3 is row 2.
        NewsData data = mAryNewsData.get(position - mListView.getHeaderViewsCount());

        ArrayList<String> urlList = new ArrayList<>();

        // Collects every loaded row's link, so the web view receives the whole list along with the
        // index of the tapped row.
        for (int i = 0; i < mAryNewsData.size(); i++){
            urlList.add(mAryNewsData.get(i).getNewsLink());
        }

        Intent intent = new Intent(this, NewsWebViewActivity.class);
        intent.putExtra("init_load", data.getNewsLink());
        intent.putExtra("load_type", -1);
        intent.putExtra("index_num", position - mListView.getHeaderViewsCount());
        intent.putExtra("url_list", urlList);
        intent.putExtra("share_icon", false);
        intent.putExtra("footer_tab_number", 3);
        startActivity(intent);

        slideRight();
    }

    /**
     * Makes sure the offline alert is shown only once, until a page request goes out again.
     */
    Boolean isAlert = false;
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Triggers when the last visible row reaches the end: first 10, 6 visible and 16 in total
        // gives 16 >= 16. totalItemCount includes the header row.
        if( isLoading == false && isLoadingComplete == false && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount ){

            // Without a network connection no request is made, and the alert is shown once.
            if( Utility.netWorkCheck( getApplicationContext() ) ){

                fncGetInformationData( ApiAccessUtil.fncGetNextSinceId( mNext ) );
                isAlert = false;
            } else {

                if( isAlert == false ){

                    fncShowConnectionAlert();
                    isAlert = true;
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    /**
     * インフォメーションアダプター
     */
    public class NewsAdapter extends BaseAdapter {

        /**
         * Adapter for the notice rows; it shows whatever list fncSetList last gave it.
         */
        LayoutInflater mInflater = null;
        ArrayList<NewsData> mList;

        public NewsAdapter(Context context) {
            super();
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        //リストをセット
        public void fncSetList(ArrayList<NewsData>list){
            // Keeps the caller's list itself rather than a copy; until this is called, getCount
            // reports 0.
            mList = list;
        }
        //リストにデータを１つ加える
        public void fncAddData(NewsData news){
            // Needs fncSetList to have been called first, because it adds to the stored list.
            mList.add(news);
        }
        // 個数を返す
        @Override
        public int getCount() {

            if( mList != null ) {
                return mList.size();
            } else {
                return 0;
            }
        }

        // データを返す
        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply its position in the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and every text and size is set again on each call, so a
            // reused row never keeps old data.
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.cell_infomation, parent, false);
            }
            // 表示データ取得
            NewsData data = (NewsData)getItem(position);

            //セルのサイズ調整
            RelativeLayout layoutCell = (RelativeLayout)view.findViewById(R.id.layout_cell);
            LayoutUtility.setScalePadding(layoutCell, 44, 30, 44, 30);
            TextView textTitle = (TextView)view.findViewById(R.id.text_title);
            textTitle.setText(data.getNewsTitle());
            LayoutUtility.setTextSize(textTitle, 34);
            // A multiplier of 0 makes the line height equal to TEXT_LINE_HEIGHT times the text
            // size; a 30 px size gives 36 px lines.
            textTitle.setLineSpacing(textTitle.getTextSize() * TEXT_LINE_HEIGHT, 0.0f);
            LayoutUtility.setScaleMargins(textTitle, 0, 0, 60, 0);
            Utility.fncSetLetterSpacing(textTitle);

            TextView textDate = (TextView)view.findViewById(R.id.text_date);
            textDate.setText(data.getNotifyFormatDate());
            LayoutUtility.setTextSize(textDate, 20);
            LayoutUtility.setScaleMargins(textDate, 0, 24);

            //矢印イメージ
            ImageView imgArrow = (ImageView)view.findViewById(R.id.img_arrow);
            LayoutUtility.convertSize(imgArrow, 44, 44);
            return view;
        }
    }
}
