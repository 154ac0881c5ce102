/*
 * Splash screen that runs two startup checks at once and then decides where to go. onStart starts
 * a worker thread that compares the installed version with the server's minimum, and a chained
 * pair of AsyncTasks (pick-up count, then favorite count) that write static flags; each path sets
 * its own completion flag. A daemon Timer polls both completion flags every 100 ms after a 2 s
 * delay. Once both are set, it either finishes (update path, store already opened) or posts the
 * navigation to the main thread through m_Handler. Launch intent data (push link, custom URL host,
 * local beacon push) picks the destination.
 */
package com.solvivia.damchannel;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.solvivia.damchannel.data.NewsContentData;
import com.solvivia.damchannel.scene.BaseActivity;
import com.solvivia.damchannel.scene.BeaconPopupActivity;
import com.solvivia.damchannel.scene.ShopSearchActivity;
import com.solvivia.damchannel.scene.TopMenuActivity;
import com.solvivia.damchannel.scene.TutorialActivity;
import com.solvivia.damchannel.utility.ApiAccessUtil;
import com.solvivia.damchannel.utility.Define;
import com.solvivia.damchannel.utility.LayoutUtility;
import com.solvivia.damchannel.utility.Pref;
import com.solvivia.damchannel.utility.Utility;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = "MainActivity";
    /**
     * Read by the anonymous thread, the timer and the handler runnables; set again on each create
     * and restart.
     */
    MainActivity _this;
    ApiAccessUtil m_apiUtil;
    /**
     * Only fncGetPushData sets this true, when the launch intent has a non-empty link; it adds
     * CLEAR_TOP when the top menu is opened.
     */
    Boolean isPush = false;
    /**
     * Written by the version thread; read by the timer to choose between finishing and navigating.
     */
    Boolean isUpdate = false;
    /**
     * Set true at the end of the version thread whatever the response was, including a null or
     * non-200 one.
     */
    Boolean isEndVersionCheck = false;
    Boolean isSendShopSearchScene = false;
    public static boolean isPickUpOne = false;
    public static boolean isFavoriteZero = false;
    public static boolean isPickUpZero = false;
    /**
     * Set only in checkFavoriteCount's onPostExecute, the last step of the pick-up then favorite
     * chain; the timer waits for this together with isEndVersionCheck.
     */
    boolean isEndCheckCount = false;

    /**
     * Reset to 1 on each create and set to 4 just before the shop search screen is opened; being
     * static, the value outlives this activity instance.
     */
    public static int select_tab_number;

    Thread m_Thread;
    Timer m_Timer;
    Handler m_Handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        select_tab_number = 1;
        _this = this;

        // ビーコンチェックをリセット
        Pref.putBoolean(getApplicationContext(), "beacon_popup", true).commit();
        // 初インストールチュートリアルフラグをリセット
        Pref.putBoolean(getApplicationContext(), "beacon_now_tutorial", false).commit();

        // Created on the main thread, so runnables posted from the timer thread run there, where
        // startActivity and finish are called.
        m_Handler = new Handler();

        // プッシュからの遷移
        fncGetPushData();

        Define.FUTURA_HEAVY_FONT = Typeface.createFromAsset(getAssets(), "futura-heavy.ttf");
        setContentView(R.layout.activity_main);
        setLayout();
    }

    @Override
    protected void onRestart() {
        // onCreate is not called on a restart, so this repeats its setup; onStart follows and
        // starts a fresh check cycle with a new thread and timer.
        super.onRestart();

        Define.devLog("DAM_CHANNEL", "再起動");

        _this = this;

        // ビーコンチェックをリセット
        Pref.putBoolean(getApplicationContext(), "beacon_popup", true).commit();
        // 初インストールチュートリアルフラグをリセット
        Pref.putBoolean(getApplicationContext(), "beacon_now_tutorial", false).commit();

        m_Handler = new Handler();

        // プッシュからの遷移
        fncGetPushData();

        Define.FUTURA_HEAVY_FONT = Typeface.createFromAsset(getAssets(), "futura-heavy.ttf");
        setContentView(R.layout.activity_main);
        setLayout();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 処理開始
        fncStartCommand();
    }

    @Override
    protected void setLayout() {
        mLayout = (ViewGroup) findViewById(R.id.activity_main);

        // Scales the splash logo to 334 by 150 through LayoutUtility's size conversion.
        LayoutUtility.convertSize(findViewById(R.id.logo_splash), 334, 150);
    }


    // <summary>
    // プッシュからのデータ取得
    // </summary>
    private void fncGetPushData() {

        final Intent pushIntent = getIntent();

        final String push_link = pushIntent.getStringExtra("link");

        // An absent or empty link stores nothing and leaves isPush as it was.
        if (push_link != null && !push_link.isEmpty()) {
            Pref.putString(this, "push_link", push_link).commit();
            isPush = true;
        }
    }

    // <summary>
    // 処理開始
    // </summary>
    private void fncStartCommand() {
        // Runs before the timer is scheduled, so isSendShopSearchScene is settled before any
        // navigation decision.
        checkCustomURLScheme();
        // ビーコンNowデータ削除
        Utility.fncDeleteBeaconData(getApplicationContext());
        // 初期データ取得
        fncInitDataCheck();
        // データチェックタイマー開始
        fncStartDataCheckTimer();
    }

    // <summary>
    // 初期データ取得
    // </summary>
    private void fncInitDataCheck() {

        // 初期API実行
        m_Thread = new Thread(new Runnable() {
            @Override
            public void run() {

                int current;
                int minimum;

                m_apiUtil = new ApiAccessUtil(_this);

                Response objResult = m_apiUtil.fncGetVersion();

                // レスポンスチェック
                if (objResult != null) {
                    if (objResult.code() == 200) {
                        // 現在のアプリバージョン取り出し
                        String strCurrentVersion = Utility.getVersionName(_this);
                        // Pattern.quote is needed because split takes a regex, where a bare dot
                        // would match every character.
                        String current_versions[] = strCurrentVersion.split(Pattern.quote("."));

                        try {
                            String respStr = objResult.body().string();

                            JSONObject objJson = new JSONObject(respStr);
                            final String result = objJson.getString("minimum");
                            final String minimum_version[] = result.split(Pattern.quote("."));

                            // 各桁を順に比較
                            for (int i = 0; i < minimum_version.length; i++) {

                                current = Integer.parseInt(current_versions[i]);
                                minimum = Integer.parseInt(minimum_version[i]);

                                // 現在のバージョンがミニマムに対して一つでも大きかったら抜ける
                                if (current > minimum) break;

                                // 現在のバージョンがミニマムに対して一つでも小さかったら更新が必要
                                if (current != minimum) {
                                    isUpdate = true;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // A body read or JSON failure, a missing "minimum" key, a non-numeric
                            // part or an installed version with fewer parts ends up here, leaving
                            // isUpdate unchanged so startup goes on normally.
                            e.printStackTrace();
                        }
                    }
                }

                // isEndVersionCheck becomes true either way; the timer finishes the splash when an
                // update is needed.
                if (isUpdate) {
                    // Opens the store listing from this worker thread; the splash itself is
                    // finished later by the timer, once the count checks are also done.
                    Utility.launchGooglePlay(getApplicationContext(), "market://details?id=com.damchannelapp.app");
                    isEndVersionCheck = true;
                } else {
                    isEndVersionCheck = true;
                }
            }
        });
        m_Thread.start();

        // Read from prefs, and generated and saved only when empty, so the same id is kept in the
        // static ApiAccessUtil.UUID on later launches.
        ApiAccessUtil.UUID = Pref.getString(this, "key_uuid", "");
        if (ApiAccessUtil.UUID.equals("")) {
            ApiAccessUtil.UUID = UUID.randomUUID().toString();
            Pref.putString(this, "key_uuid", ApiAccessUtil.UUID).commit();
        }

        // Called from the main thread, as AsyncTask.execute requires.
        checkPickUpCount();
    }

    // <summary>
    // データチェックタイマー開始
    // </summary>
    private void fncStartDataCheckTimer() {

        // true makes the timer thread a daemon, so it does not keep the process alive.
        m_Timer = new Timer(true);

        // タイマースタート
        m_Timer.schedule(new TimerTask() {
            @Override
            public void run() {

                // データチェック完了したら遷移
                if (isEndVersionCheck && isEndCheckCount) {

                    // With an update required, the splash only finishes and leaves the store
                    // screen opened by the version thread.
                    if (isUpdate) {
                        m_Timer.cancel();
                        _this.finish();
                    } else {

                        // タイマー終了
                        m_Timer.cancel();

                        m_Handler.post(new Runnable() {

                            @Override
                            public void run() {
                                Intent intent;

                                //ここに画面遷移等の処理を記述（runOnUiThreadは必要なし）
                                //初回起動時チェック
                                if (Pref.getBoolean(_this, "key_first_launch", true)) {

                                    // 初インストールのためのチュートリアルフラグ
                                    // ポップアップより前に出す
                                    Pref.putBoolean(_this, "beacon_now_tutorial", true).commit();

                                    // チュートリアルへ
                                    intent = new Intent(_this, TutorialActivity.class);
                                    startActivity(intent);
                                    fadeIn();

                                } else {
                                    // Set by checkCustomURLScheme when the launch URI host matched
                                    // the shop host; it takes precedence over the top menu.
                                    if (isSendShopSearchScene) {
                                        select_tab_number = 4;
                                        intent = new Intent(_this, ShopSearchActivity.class);
                                    } else {
                                        // 遷移先の設定
                                        intent = new Intent(_this, TopMenuActivity.class);
                                        if (isPush) {
                                            // プッシュ起動
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        }
                                    }
                                    // 遷移処理
                                    startActivity(intent);
                                    fadeIn();
                                    // ポップアップを出すかフラグ
                                    Pref.putBoolean(getApplicationContext(), "beacon_popup", false).commit();
                                    // ビーコンの起動チェック
                                    Intent pushIntent = new Intent(getIntent()).setClass(getApplicationContext(), BeaconPopupActivity.class);
                                    boolean isBeaconPush = pushIntent.getBooleanExtra("LocalPush", false);
                                    if (isBeaconPush) {
                                        // 遷移処理
                                        startActivity(pushIntent);
                                    }
                                }

                                // 終了
                                _this.finish();
                            }
                        });
                    }
                }
            }
        }, 2000, 100);
    }

    /**
     * Only the URI host is compared with custom_url_host_shop; any other host keeps the normal
     * route, and the shop query is handed to Utility.parseShopQuery.
     */
    private void checkCustomURLScheme() {
        final Uri uri = getIntent().getData();

        if (uri == null) {
            Define.devLog(TAG, "URLScheme起動なし");
            return;
        }

        Define.devLog(TAG, uri.toString());
        if (uri.getHost().equals(getString(R.string.custom_url_host_shop))) {
            isSendShopSearchScene = true;
            Define.devLog(TAG, "店舗検索画面に移動");
            Utility.parseShopQuery(uri);
        }
    }

    /**
     * Sets the static isPickUpOne when the list has exactly one entry, and isPickUpZero when it is
     * empty. Then, whatever the answer, it starts the favorite check.
     */
    private void checkPickUpCount() {

        new AsyncTask<Void, Void, Void>() {

            ArrayList<NewsContentData> aryAddData;

            String a_strSinceId = ApiAccessUtil.NO_SINCE_ID;
            boolean isAddLoad;
            boolean isError = false;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                aryAddData = new ArrayList<>();
                if (a_strSinceId == null)
                    isAddLoad = false;
                else
                    isAddLoad = true;
                isError = false;
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                Response objNewsResult = null;

                ApiAccessUtil apiAccessUtil = new ApiAccessUtil(getApplicationContext());

                objNewsResult = apiAccessUtil.fncGetPickUp(a_strSinceId);

                // レスポンスチェック
                if (objNewsResult != null) {
                    if (objNewsResult.code() == 200) {
                        try {
                            String respStr = objNewsResult.body().string();
                            JSONObject objJson = new JSONObject(respStr);

                            // ピックアップ件数
                            JSONArray objNewsDatas = objJson.getJSONArray("list");
                            // Static, so the value outlives this activity instance; each answer
                            // sets it afresh.
                            isPickUpOne = objNewsDatas.length() == 1;
                            Define.devLog("isPickUpOne", String.valueOf(isPickUpOne));

                            isPickUpZero = objNewsDatas.length() == 0 ? true : false;

                        } catch (Exception e) {
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Chained from here, so the favorite check runs after any answer, even a failed
                // request, a non-200 status or a parse failure.
                checkFavoriteCount();
            }
        }.execute();

    }

    /**
     * Second step of the chain; sets the static isFavoriteZero when the favorite list is empty,
     * and whatever the outcome it marks the count check done so the timer can go on.
     */
    private void checkFavoriteCount() {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            String a_strSinceId = ApiAccessUtil.NO_SINCE_ID;
            boolean isError = false;

            @Override
            protected Void doInBackground(Void... arg0) {

                ApiAccessUtil apiAccessUtil = new ApiAccessUtil(getApplicationContext());

                Response objResult = apiAccessUtil.fncGetFavorite(a_strSinceId);

                if (objResult != null) {
                    if (objResult.code() == 200) {
                        try {
                            String respStr = objResult.body().string();

                            JSONObject objJson = new JSONObject(respStr);

                            // お気に入りあるか
                            JSONArray jArray = objJson.getJSONArray("list");
                            // Only a 200 response with a parsable "list" updates the flag; every
                            // other outcome sets isError and leaves the flag at its prior value.
                            isFavoriteZero = jArray.length() == 0 ? true : false;
                        } catch (Exception e) {
                            isError = true;
                        }
                    } else {
                        isError = true;
                    }
                } else {
                    isError = true;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // Runs on the main thread and is set even when isError is true, so a failed
                // request never blocks the splash.
                isEndCheckCount = true;
            }
        }.execute();

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key skips super.onKeyDown, so the default back handling does not start from
        // here; other keys go through.
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                return false;
            }

        return super.onKeyDown(keyCode, event);
    }
}
