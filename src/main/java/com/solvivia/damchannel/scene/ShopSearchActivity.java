/*
 * Shows a map of shops around the user's position and lets the user search them by keyword or by
 * refine filters. onCreate builds the views and asks for fine location permission; either outcome
 * ends in fncPrintMap, whose onMapReady centres the camera on mLocate and runs the first
 * searchShop. searchShop calls the shop list API on a worker thread, redraws the markers and maps
 * each marker position to a shop id; tapping a marker runs getShopDetail, which opens
 * ShopDetailActivity. Location comes from LocationManager, and fncStartTimer swaps between the GPS
 * and network providers while mLocate still holds the fallback coordinates. Camera-idle searches
 * are gated by mCheckMap, which is cleared before such a search and set again when any search
 * finishes.
 */
package com.solvivia.damchannel.scene;

import android.Manifest;
import android.annotation.TargetApi;
import android.arch.lifecycle.Lifecycle;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvivia.damchannel.R;
import com.solvivia.damchannel.data.RefineData;
import com.solvivia.damchannel.utility.ApiAccessUtil;
import com.solvivia.damchannel.utility.Define;
import com.solvivia.damchannel.utility.FooterMenuView;
import com.solvivia.damchannel.utility.LayoutUtility;
import com.solvivia.damchannel.utility.PermissionHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopSearchActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener, LocationListener {
    /**
     * Routes the permission outcome so that the map is loaded whether or not location access is
     * granted.
     */
    private class LocationPermissionHelper extends PermissionHelper {
        public LocationPermissionHelper(@NonNull String permission, @IntRange(from = 0, to = 0xFF) int requestCode) {
            super(permission, requestCode);
        }

        @Override
        protected void onAllowed() {
            // Runs before fncPrintMap so that a last known position, if one exists, is already in
            // mLocate when onMapReady later reads it to place the camera and run the first search.
            fncGetCurrentLocation();
            fncPrintMap();
        }

        @Override
        protected void onDenied() {
            // Without permission mLocate keeps the fallback coordinates set in onCreate, so the
            // map opens and searches there.
            fncPrintMap();
        }
    }

    // 位置情報パーミッションのリクエストコード
    public static final int REQUEST_PERMISSIONS = 20;

    // レイアウト
    FooterMenuView footerMenuView;
    RelativeLayout mHeader;
    TextView mHeaderTitle;
    TextView mBtnShopSearch;
    LinearLayout mSearchBox;
    ImageView mIconSearch;
    ImageView mBtnSearchCancel;
    EditText mEditText;
    ImageView mBtnCurrentLocation;

    /**
     * Mutable latitude and longitude pair; mLocate and mSearchLocate are updated in place by
     * writing these fields rather than by replacing the objects.
     */
    private class Locate {
        double latitude;
        double longitude;
        public Locate(double latitude, double longitude){
            this.latitude = latitude;
            this.longitude = longitude;
        }

        /**
         * Returns the distance in metres, which Location.distanceBetween writes into results[0].
         * Used to compare the camera centre with the centre of the last successful search.
         */
        public float distanceBetween(LatLng latLng) {

            float[] results = new float[1];
            Location.distanceBetween(this.latitude, this.longitude, latLng.latitude, latLng.longitude, results);
            return results[0];
        }
    }

    // 現在地を管理する変数
    Locate mLocate;
    /**
     * Centre of the last successful search; it starts at 0,0 in setLayout and is overwritten in
     * onPostExecute only when the response parsed without error.
     */
    Locate mSearchLocate;

    // 店舗検索で必要な変数
    boolean mCheckMap;
    /**
     * These shop attributes are filled by getShopDetail from the detail response and passed on as
     * extras to ShopDetailActivity.
     */
    int mDt;
    int mDtm;
    int mLd;
    int mLdai;
    int mLds;
    int mPd;
    int mPmAi;
    int mPmd;
    int mPmdg;

    // 店舗検索APIレスポンス
    JSONArray mShopList;

    // 店舗検索結果からピンに出す情報
    HashMap<LatLng, String> mShopListMarker = new HashMap<LatLng, String>();
    /**
     * Markers from the latest successful search; they are removed from the map and the list is
     * cleared before new ones are added. mShopListMarker is not cleared, so it also keeps
     * positions from earlier searches.
     */
    ArrayList<Marker> markerList = new ArrayList<Marker>();

    // タイマーで使う変数
    Handler mHandler;
    /**
     * Set to true by the timer when no position reading has replaced the fallback after three
     * seconds; the next onLocationChanged then searches and moves the camera once and resets it.
     * It is written on the timer thread and read on the main thread.
     */
    Boolean firstGetLocation = false;
    /**
     * Records which provider is currently requested. It starts true, so the first request in
     * fncGetCurrentLocation goes to GPS.
     */
    boolean useProviderGPS = true;

    boolean mIsPermission;

    // IntentからShopDetailActivityに渡す情報
    String mAddress;
    String mLinkUrl;
    Double mLatitude;
    Double mLongitude;
    String mShopName;
    String mTel;

    // 位置情報管理
    LocationManager mLocationManager;
    // GoogleMapクラス
    SupportMapFragment mapFragment;
    /**
     * Null until onMapReady runs. onRestart checks for that, while the other users of mMap run
     * only after the map has loaded.
     */
    GoogleMap mMap;
    /**
     * Pin bitmap, decoded and scaled once in setLayout and reused for every marker.
     */
    Bitmap mMarkerPin;

    /**
     * Static, so the 1000 ms guard in isClickEvent is shared by every instance of this activity.
     */
    private static long mOldClickTime;

    // 店舗一覧画面の変数
    ShopSearchActivity activity;

    private LocationPermissionHelper mPermissionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_shop);
        // The map fragment comes from the layout; fncPrintMap asks it for the GoogleMap
        // asynchronously.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        activity = this;
        mHandler = new Handler();
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // 位置情報が取れない場合の初期位置
        mLocate = new Locate(35.622433, 139.730472);
        // Created before tryExecute so that the permission result forwarded from
        // onRequestPermissionsResult has a helper to reach.
        mPermissionHelper = new LocationPermissionHelper(Manifest.permission.ACCESS_FINE_LOCATION,
                REQUEST_PERMISSIONS);
        // フッターの表示
        footerMenuView = new FooterMenuView(this);
        // Must run before tryExecute, because setLayout creates mSearchLocate and mMarkerPin,
        // which the first search started from onMapReady relies on.
        setLayout();
        footerMenuView.init(findViewById(R.id.search_shop), this, 4);
        mIsPermission = true;
        // The map is loaded only from the helper's onAllowed or onDenied callbacks, not directly
        // here.
        mPermissionHelper.tryExecute(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After returning to the screen, the location is refreshed and shops are searched around
        // the current camera centre. Before the map is ready there is no centre yet; onMapReady
        // then runs the first search itself.
        fncGetCurrentLocation();
        if (mMap != null) {
            CameraPosition cameraPosition = mMap.getCameraPosition();
            searchShop(cameraPosition.target.latitude, cameraPosition.target.longitude, RefineData.getRefineFilter());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mIsPermission = true;

    }

    /**
     * Removes this listener under the same conditions (permission held and a provider enabled)
     * that fncGetCurrentLocation and the timer use before requesting updates.
     */
    @Override
    protected void onPause() {
        // 位置情報の更新を止める.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) && fncCheckLocation()) {
            mLocationManager.removeUpdates(this);
        }
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks up every view, scales sizes, margins and text through LayoutUtility, wires the
     * listeners, prepares the marker bitmap and resets the search state. mCheckMap starts false,
     * so camera-idle searches stay off until the first search completes.
     */
    @TargetApi(19)
    @Override
    protected void setLayout() {
        // ヘッダー
        mHeader = (RelativeLayout)findViewById(R.id.header);
        LayoutUtility.convertSize(mHeader, LayoutUtility.MP, 108);

        mHeaderTitle = (TextView)findViewById(R.id.title);
        LayoutUtility.setTextSize(mHeaderTitle, 32);

        mBtnShopSearch = (TextView)findViewById(R.id.btn_shop_search);
        LayoutUtility.convertSize(mBtnShopSearch, LayoutUtility.WC, 108);
        LayoutUtility.setScaleMargins(mBtnShopSearch, 0, 0, 30, 0);
        mBtnShopSearch.setOnClickListener(this);

        mSearchBox = (LinearLayout)findViewById(R.id.search_box);
        LayoutUtility.convertSize(mSearchBox);
        LayoutUtility.setScaleMargins(mSearchBox, 26, 8, 26, 0);
        LayoutUtility.setScalePadding(mSearchBox, 26, 8, 0, 8);

        mIconSearch = (ImageView)findViewById(R.id.icon_search);
        LayoutUtility.convertSize(mIconSearch, 42, 42);

        mEditText = (EditText)findViewById(R.id.edit_text);
        mEditText.setOnKeyListener(this);
        // 文字間を開ける
        if (Build.VERSION.SDK_INT >= 21) {
            mEditText.setLetterSpacing((float) 0.1);
        }
        // Shows the cancel button only while the field has text, and copies that visibility to
        // word_search_cancel so the two views always match.
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // mBtnSearchCancel is assigned a few lines below. This still works because the
                // watcher runs only on text changes that come after setLayout has finished.
                if (mEditText.getText().length() > 0) {
                    mBtnSearchCancel.setVisibility(View.VISIBLE);
                } else {
                    mBtnSearchCancel.setVisibility(View.INVISIBLE);
                }
                findViewById(R.id.word_search_cancel).setVisibility(mBtnSearchCancel.getVisibility());
            }
        });
        LayoutUtility.setScaleMargins(mEditText, 10, 0);
        LayoutUtility.setTextSize(mEditText, 32);

        mBtnSearchCancel = (ImageView)findViewById(R.id.btn_search_cancel);
        LayoutUtility.convertSize(mBtnSearchCancel, 82, 82);
        LayoutUtility.setScalePadding(mBtnSearchCancel, 26,26,26,26);
        mBtnSearchCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires the watcher above, which hides the cancel views.
                mEditText.setText("");
            }
        });

        // 現在地の表示
        mBtnCurrentLocation = (ImageView)findViewById(R.id.btn_current_location);
        LayoutUtility.convertSize(mBtnCurrentLocation, 90, 90, 30);
        mBtnCurrentLocation.setOnClickListener(this);

        // マーカーのピンを適応
        Bitmap markerSource = BitmapFactory.decodeResource(getResources(), R.drawable.ic_shop_pin);
        // リサイズする
        int markerSize = LayoutUtility.getScalePixel(50);
        // Scaled to a square of LayoutUtility.getScalePixel(50) on each side; filtering is off.
        mMarkerPin = Bitmap.createScaledBitmap(markerSource, markerSize, markerSize, false);

        // 座標を初期化
        mSearchLocate = new Locate(0.0, 0.0);
        mCheckMap = false;
    }

    @Override
    public void onClick(View view) {
        // Opens the refine screen. onActivityResult only calls super, so the chosen filter is read
        // later: returning here reaches onRestart, which searches again with
        // RefineData.getRefineFilter().
        if (view == mBtnShopSearch) {
            // 絞り込み検索へ
            Intent nextIntent = new Intent(this, RefineActivity.class);
            startActivityForResult(nextIntent, REQUEST_CODE);
            slideUp();
        }
        if (view == mBtnCurrentLocation) {

            // Jumps to the user only when permission is held, a provider is enabled and mLocate no
            // longer holds the exact fallback values; otherwise the user sees a location error
            // dialog instead of a jump to the fallback point.
            if ((ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) && fncCheckLocation() && !(mLocate.latitude == 35.622433 && mLocate.longitude == 139.730472)) {
                LatLng latLng = new LatLng(mLocate.latitude, mLocate.longitude);
                // Zoom 17 matches the zoom used in onMapReady and onLocationChanged.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
            } else {
                new AlertDialog.Builder(ShopSearchActivity.this)
                        .setMessage(getString(R.string.location_error_massage))
                        .setPositiveButton("OK", null)
                        .show();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // footerMenuView.fncCheckInfoIcon runs each time the window regains focus, including
            // on return from other screens.
            footerMenuView.fncCheckInfoIcon();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Reacting only to ACTION_UP means one Enter press opens the result screen at most once.
        // Returning false lets the EditText still handle the key itself.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
            // キーボードのEnterキー押して処理
            Editable editable = mEditText.getText();
            if (editable != null) {
                // Empty text is ignored, and isClickEvent drops a second Enter within 1000 ms of
                // the last accepted one.
                if (editable.toString().length() != 0 && isClickEvent()) {
                    Intent intent = new Intent(getApplicationContext(), ShopSearchResultActivity.class);
                    intent.putExtra("SEARCH_WORD", editable.toString());
                    startActivity(intent);
                    slideRight();
                }
            }
        }
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {
        // mLocate is always updated, but the search and camera move happen only when the timer has
        // set firstGetLocation, that is, for the first reading that arrives after three seconds
        // passed with no position.
        mLocate.latitude = location.getLatitude();
        mLocate.longitude = location.getLongitude();
        if (firstGetLocation) {
            searchShop(mLocate.latitude, mLocate.longitude, RefineData.getRefineFilter());
            // 現在値移動
            LatLng latLng = new LatLng(mLocate.latitude, mLocate.longitude);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
            // 現在値表示
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
            }
            // Reset so that later updates only refresh mLocate without moving the camera or
            // searching again.
            firstGetLocation = false;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so the helper can call onAllowed or onDenied.
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 位置情報取得
     */
    private void fncGetCurrentLocation() {
        // Fetches a location manager again, then requests updates and reads a last known position
        // into mLocate. Without permission mLocate is reset to the fallback; if no provider is
        // enabled, a dialog offers the location settings screen and mLocate is left as it was.
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            Location location = null;
            if (!fncCheckLocation()) {
                new AlertDialog.Builder(this).setMessage(getString(R.string.location_off_massage)).setNegativeButton("許可しない", null)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // OKを押すとこの処理が呼ばれる
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        }).show();
            } else {
                // 位置情報取得
                if (mLocationManager != null) {
                    // タイマー処理開始
                    fncStartTimer();
                    // The timer was started just above. The network branch is taken only when the
                    // network provider is enabled and useProviderGPS is already false; on the
                    // first call useProviderGPS is true, so GPS is used. Updates are asked for at
                    // most every 1000 ms or 5 m.
                    if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !useProviderGPS) {
                        useProviderGPS = false;
                        // 位置情報の更新のリスナーを設定する
                        mLocationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER, 1000, 5,
                                this
                        );
                        // 取得出来た位置情報を使う
                        location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    } else { // GPS測位とする
                        useProviderGPS = true;
                        mLocationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER, 1000, 5,
                                this
                        );
                        // getLastKnownLocation can return null when the provider has no cached
                        // position, which the check below handles.
                        location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                }

                // With no cached position mLocate takes the fallback values, which the timer later
                // compares against exactly to decide whether to switch provider.
                if (location == null) {
                    mLocate.latitude = 35.622433;
                    mLocate.longitude = 139.730472;
                } else {
                    mLocate.latitude = location.getLatitude();
                    mLocate.longitude = location.getLongitude();
                }
            }
        } else {
            mLocate.latitude = 35.622433;
            mLocate.longitude = 139.730472;
        }
    }

    /**
     * Schedules one run on a background Timer thread 3000 ms later. If mLocate still equals the
     * fallback, it sets firstGetLocation, stops the current updates, flips useProviderGPS and
     * posts a request to the other provider on the main thread. It runs once per call; each call
     * to fncGetCurrentLocation starts a new Timer.
     */
    public void fncStartTimer(){
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Exact equality with the fallback values; a real reading at exactly those
                // coordinates would also be taken as no position.
                if (mLocate.latitude == 35.622433 && mLocate.longitude == 139.730472) {
                    firstGetLocation = true;
                    if (useProviderGPS) { // 現在がGPS測位となっている場合
                        if ((ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED) && fncCheckLocation()) {
                            mLocationManager.removeUpdates(activity);
                            /** GPS取得タイムアウト or 接続なし
                             * ネットワーク測位に切り替え
                             **/
                            useProviderGPS = false;
                            // Posted to mHandler because requestLocationUpdates without a Looper
                            // argument needs to be called on a thread that has a Looper, which the
                            // Timer thread does not.
                            mHandler.post(new Runnable() {
                                public void run() {
                                    // Once onPause has removed the listener, it is not put back
                                    // here; onRestart requests updates again.
                                    if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                                        return;
                                    }
                                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                                            PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                            PackageManager.PERMISSION_GRANTED) {
                                        mLocationManager.requestLocationUpdates(
                                                LocationManager.NETWORK_PROVIDER, 1000, 5, activity
                                        );
                                    }

                                }
                            });
                        } else {
                            // Without permission or an enabled provider nothing is switched; only
                            // firstGetLocation has been set.
                            return;
                        }
                    } else { // 現在がネットワーク測位となっている場合
                        if ((ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED) && fncCheckLocation()) {
                            /** ネットワーク測位で取得できなかった
                             * GPSでの測位に切り替え
                             */
                            mLocationManager.removeUpdates(activity);
                            useProviderGPS = true;
                            mHandler.post(new Runnable() {
                                public void run() {
                                    // Same guard as in the GPS-to-network branch: a paused screen
                                    // does not get its listener back until onRestart asks again.
                                    if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                                        return;
                                    }
                                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                                            PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                            PackageManager.PERMISSION_GRANTED) {
                                        mLocationManager.requestLocationUpdates(
                                                LocationManager.GPS_PROVIDER, 1000, 5,
                                                activity
                                        );
                                    }
                                }
                            });
                        } else {
                            return;
                        }
                    }
                }
            }
        }, 3000L);
    }

    /**
     * Requests the map asynchronously. onMapReady stores it, centres it on mLocate at zoom 17,
     * installs the camera-idle search listener, hides the toolbar and my-location button, and runs
     * the first search if no search has finished yet.
     */
    private void fncPrintMap() {
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                LatLng latLng = new LatLng(mLocate.latitude, mLocate.longitude);
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                    mMap.setMyLocationEnabled(true);
                }
                // カメラが停止してから店舗情報APIアクセス
                mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        if (mCheckMap) {
                            CameraPosition cameraPosition = mMap.getCameraPosition();
                            if (cameraPosition != null && mSearchLocate.distanceBetween(cameraPosition.target)
                                    > SEARCH_DISTANCE_LIMIT) {
                                // Cleared before searching so that further idle events are ignored
                                // until onPostExecute sets it again.
                                mCheckMap = false;
                                searchShop(cameraPosition.target.latitude, cameraPosition.target.longitude, RefineData.getRefineFilter());
                            }
                        }
                    }
                });
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                // 地図UIの設定
                UiSettings uiSettings = mMap.getUiSettings();
                uiSettings.setMapToolbarEnabled(false); // マップツールバーを非表示にする
                uiSettings.setMyLocationButtonEnabled(false);
                // mCheckMap is false only until the first search finishes, so a second onMapReady
                // after that does not search again.
                if (!mCheckMap) {
                    searchShop(mLocate.latitude, mLocate.longitude, RefineData.getRefineFilter());
                }
            }
        });
    }

    /**
     * Request code passed when starting RefineActivity.
     */
    final int REQUEST_CODE = 9999;
    /**
     * Distance in metres, compared against the result of Locate.distanceBetween.
     */
    final float SEARCH_DISTANCE_LIMIT = 1000.f;

    /**
     * Shows a non-cancelable progress dialog, fetches the shops near the given point with the
     * filter on a thread pool, then on the main thread replaces all markers and re-arms mCheckMap.
     * Because the tasks run on THREAD_POOL_EXECUTOR, several searches can overlap, and each one
     * writes the shared mShopList field.
     */
    public void searchShop(final double latitude, final double longitude, final String filter){
        new AsyncTask<Void, Void, Void>() {
            Boolean isError = false;
            // 読み込み中ダイアログ; each task keeps its own, so overlapping tasks each dismiss theirs
            ProgressDialog mProgressDialog;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                isError = false;

                // ProgressDialogを準備する.
                mProgressDialog = new ProgressDialog(activity);
                mProgressDialog.setMessage(getString(R.string.massage_load));
                mProgressDialog.setCancelable(false);
                if (!mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                final ApiAccessUtil apiAccessUtil = new ApiAccessUtil(activity); // 引数はActivityを指定
                // With a negative coordinate no request is made; isError stays false, so
                // onPostExecute still runs its redraw from whatever mShopList already holds.
                if (latitude < 0 || longitude < 0) {
                    mCheckMap = true;
                    return null;
                }
                // The response can be null, which is treated the same as an unsuccessful status.
                Response response = apiAccessUtil.fncGetShopList(latitude, longitude, filter);
                Define.devLog("APIレスポンスコード", String.valueOf(response));
                if (response != null && response.isSuccessful()) {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        // Written on the worker thread and read in onPostExecute on the main
                        // thread after doInBackground has returned.
                        mShopList = json.getJSONArray("list");
                    }catch (Exception e) {
                        isError = true;
                    }
                } else {
                    isError = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Set even on error, so camera-idle searches start again after a failed request.
                mCheckMap = true;

                if (!isError) {
                    try {

                        // The new centre is recorded only on success, so the next distance check
                        // measures from here.
                        mSearchLocate.latitude = latitude;
                        mSearchLocate.longitude = longitude;

                        for(Marker marker: markerList) {
                            marker.remove();
                        }
                        markerList.clear();

                        // Walks the list from the last entry to the first, so markers are added in
                        // reverse order of the response.
                        int start = mShopList.length() - 1;
                        for (int i = start; i >= 0; i--) {
                            final JSONObject shop = mShopList.getJSONObject(i);

                            // The coordinates arrive as strings. A value that cannot be parsed
                            // throws into the empty catch, leaving whatever markers were added
                            // before it.
                            double shopLatitude = Double.parseDouble(shop.getString("latitude"));
                            double shopLongitude = Double.parseDouble(shop.getString("longitude"));
                            LatLng position = new LatLng(shopLatitude,shopLongitude);
                            MarkerOptions markerOptions = new MarkerOptions().position(position)
                                    .icon(BitmapDescriptorFactory.fromBitmap(mMarkerPin))
                                    .title(shop.getString("shop_name"));
                            Marker marker = mMap.addMarker(markerOptions);
                            markerList.add(marker);
                            // Keyed by LatLng equality. When two shops share a position, the one
                            // with the lower index is put last, so its id is the one kept.
                            mShopListMarker.put(position, shop.getString("id"));
                        }

                        // Replaced on every successful search. Returning false lets the map also
                        // do its default marker behaviour, which shows the title and moves the
                        // camera to the marker.
                        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                // get returns null for a position that is not in the map, and that
                                // null is passed on as the shop id.
                                String shopId = mShopListMarker.get(marker.getPosition());
                                getShopDetail(shopId);
                                return false;
                            }
                        });

                    }catch (Exception e) {}
                } else {
                    new AlertDialog.Builder(activity)
                            .setTitle(getString(R.string.connection_error_title))
                            .setMessage(getString(R.string.connection_error_massage))
                            .setNegativeButton("OK", null)
                            .show();
                }
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches one shop by id and opens ShopDetailActivity with its fields. Only the first element
     * of the response list is read, and a missing key or an empty list raises an exception that
     * turns into the connection error dialog. This progress dialog stays cancelable, unlike the
     * one in searchShop.
     */
    public void getShopDetail(final String shop_id){
        new AsyncTask<Void, Void, Void>() {
            Boolean isError = false;
            // 読み込み中ダイアログ; each task keeps its own, so overlapping tasks each dismiss theirs
            ProgressDialog mProgressDialog;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                isError = false;

                // ProgressDialogを準備する.
                mProgressDialog = new ProgressDialog(activity);
                mProgressDialog.setMessage(getString(R.string.massage_load));
                if (!mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                final ApiAccessUtil apiAccessUtil = new ApiAccessUtil(activity); // 引数はActivityを指定
                Response response = apiAccessUtil.fncGetShop(shop_id);
                Define.devLog("APIレスポンスコード", String.valueOf(response));
                if (response != null && response.isSuccessful()) {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        JSONArray  array = json.getJSONArray("list");
                        JSONObject shop = array.getJSONObject(0);
                        mShopName = shop.getString("shop_name");
                        mAddress = shop.getString("address");
                        mTel = shop.getString("tel");
                        mLinkUrl = shop.getString("link_url");
                        // getDouble and getInt also accept numeric strings, whereas searchShop
                        // parses coordinates with Double.parseDouble.
                        mLatitude = shop.getDouble("latitude");
                        mLongitude = shop.getDouble("longitude");
                        mLds = shop.getInt("lds");
                        mLd = shop.getInt("ld");
                        mPd = shop.getInt("pd");
                        mPmd = shop.getInt("pmd");
                        mPmdg = shop.getInt("pmdg");
                        mDtm = shop.getInt("dtm");
                        mDt = shop.getInt("dt");
                        mLdai = shop.getInt("ldai");
                        mPmAi = shop.getInt("pmai");
                    }catch (Exception e) {
                        isError = true;
                    }
                } else {
                    isError = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (!isError) {
                    final Intent intent = new Intent(activity, ShopDetailActivity.class);
                    intent.putExtra("shopName", mShopName);
                    intent.putExtra("shopAddress", mAddress);
                    intent.putExtra("shopTel", mTel);
                    intent.putExtra("shopLinkUrl", mLinkUrl);
                    intent.putExtra("shopLatitude", mLatitude);
                    intent.putExtra("shopLongitude", mLongitude);

                    intent.putExtra("lds", mLds);
                    intent.putExtra("ld", mLd);
                    intent.putExtra("pd", mPd);
                    intent.putExtra("pmd", mPmd);
                    intent.putExtra("pmdg", mPmdg);
                    // The value from mDtm is sent under the key "tm", not "dtm".
                    intent.putExtra("tm", mDtm);
                    intent.putExtra("dt", mDt);
                    intent.putExtra("ldai", mLdai);
                    intent.putExtra("pmai", mPmAi);

                    startActivity(intent);
                    slideRight();
                } else {
                    new AlertDialog.Builder(activity)
                            .setTitle(getString(R.string.connection_error_title))
                            .setMessage(getString(R.string.connection_error_massage))
                            .setNegativeButton("OK", null)
                            .show();
                }
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Accepts a call only if at least 1000 ms have passed since the last accepted one; rejected
     * calls leave the stored time unchanged. For example, calls at 5000, 5400 and 6000 ms return
     * true, false and true. The stored time starts at 0, so the first call always passes.
     */
    public static boolean isClickEvent() {
        final int CLICK_DELAY = 1000;
        final long currentTime = System.currentTimeMillis();
        if (currentTime - mOldClickTime < CLICK_DELAY) {
            return false;
        }
        mOldClickTime = currentTime;
        return true;
    }

    /**
     * Returns true when either the network or the GPS provider is enabled, and logs both states.
     * It reads mLocationManager, which onCreate sets before any caller runs.
     */
    public boolean fncCheckLocation() {
        Define.devLog("GPS", String.valueOf(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)));
        Define.devLog("モバイルネットワーク", String.valueOf(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)));
        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return true;
        }
        return false;
    }
}
