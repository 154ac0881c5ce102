/*
 * Builds the five-tab footer inside a layout that already exists, and shows or hides an
 * information badge over it. After construction, `init` must be called. It finds the views in the
 * given parent and scales them. It disables the icon of the tab recorded in the shared static
 * `MainActivity.select_tab_number`. It installs click listeners that switch to another activity
 * and update that static. Last, it starts a background fetch of the notification count. When the
 * fetch ends, `fncCheckInfoIcon` combines the count with Bluetooth state and, on API 23 and later,
 * location state, then hands the result to `fncSetInfoIcon`.
 */
package com.solvivia.damchannel.utility;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvivia.damchannel.MainActivity;
import com.solvivia.damchannel.R;
import com.solvivia.damchannel.scene.BaseActivity;
import com.solvivia.damchannel.scene.FavoriteArtistListActivity;
import com.solvivia.damchannel.scene.InformationActivity;
import com.solvivia.damchannel.scene.RankingActivity;
import com.solvivia.damchannel.scene.ShopSearchActivity;
import com.solvivia.damchannel.scene.TopMenuActivity;
import com.solvivia.damchannel.service.BeaconService;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

public class FooterMenuView extends ViewGroup {

    BaseActivity     mActivity;
    LinearLayout mFooterMenu;
    LinearLayout mBtnFooterHome;
    LinearLayout mBtnFooterStar;
    LinearLayout mBtnFooterMail;
    LinearLayout mBtnFooterPin;
    LinearLayout mBtnFooterCrown;
    ImageView    mFooterHome;
    ImageView    mFooterStar;
    ImageView    mFooterMail;
    ImageView    mFooterPin;
    ImageView    mFooterCrown;
    TextView    mTvFooterHome;
    TextView    mTvFooterStar;
    TextView    mTvFooterMail;
    TextView    mTvFooterPin;
    TextView    mTvFooterCrown;

    ImageView mImgInfoIcon;

    /**
     * Written on a background thread in `doInBackground` and read later on the UI thread. It stays
     * 0 (or keeps its earlier value) when the request fails, returns a code other than 200, or has
     * bad JSON, so a failed fetch counts the same as having no notifications.
     */
    int m_nInfoCount;


    public FooterMenuView(Context context) {
        super(context);
    }

    /**
     * `footer_tab_number` is captured by every listener, and tapping the button with that number
     * does nothing. The icon-disabling switch below reads the static `select_tab_number` instead,
     * so the two can point at different tabs.
     */
    public void init(View parentView, BaseActivity activity, final int footer_tab_number) {
        mActivity    = activity;

        mFooterMenu  = (LinearLayout) parentView.findViewById(R.id.menu_footer);

        mBtnFooterHome = (LinearLayout) parentView.findViewById(R.id.btn_home);
        mBtnFooterStar = (LinearLayout) parentView.findViewById(R.id.btn_star);
        mBtnFooterMail = (LinearLayout) parentView.findViewById(R.id.btn_mail);
        mBtnFooterPin  = (LinearLayout) parentView.findViewById(R.id.btn_pin);
        mBtnFooterCrown  = (LinearLayout) parentView.findViewById(R.id.btn_crown);

        mFooterHome  = (ImageView) parentView.findViewById(R.id.img_footer_home);
        mFooterStar  = (ImageView) parentView.findViewById(R.id.img_footer_star);
        mFooterMail  = (ImageView) parentView.findViewById(R.id.img_footer_mail);
        mFooterPin   = (ImageView) parentView.findViewById(R.id.img_footer_pin);
        mFooterCrown = (ImageView) parentView.findViewById(R.id.img_footer_crown);

        mTvFooterHome = (TextView) parentView.findViewById(R.id.txt_footer_home);
        mTvFooterStar = (TextView) parentView.findViewById(R.id.txt_footer_star);
        mTvFooterMail = (TextView) parentView.findViewById(R.id.txt_footer_mail);
        mTvFooterPin  = (TextView) parentView.findViewById(R.id.txt_footer_pin);
        mTvFooterCrown  = (TextView) parentView.findViewById(R.id.txt_footer_crown);

        LayoutUtility.convertSize(mFooterHome, 68, 54);
        LayoutUtility.convertSize(mFooterStar, 68, 54);
        LayoutUtility.convertSize(mFooterMail, 68, 54);
        LayoutUtility.convertSize(mFooterPin, 68, 54);
        LayoutUtility.convertSize(mFooterCrown, 68, 54);

        LayoutUtility.setTextSize(mTvFooterHome, 16.0F);
        LayoutUtility.setTextSize(mTvFooterStar, 16.0F);
        LayoutUtility.setTextSize(mTvFooterMail, 16.0F);
        LayoutUtility.setTextSize(mTvFooterPin, 16.0F);
        LayoutUtility.setTextSize(mTvFooterCrown, 16.0F);

        LayoutUtility.setScalePadding(mFooterMenu, 0, 14, 0, 14);

        // Only the `ImageView` is disabled, not its `LinearLayout` button, so taps still reach the
        // listeners. For example, a value of 3 disables only the mail icon; 0 or any value above 5
        // leaves all five enabled.
        switch(MainActivity.select_tab_number){
            case 1: //TOPMenuActivity
                mFooterHome.setEnabled(false);
                break;
            case 2: //FavoriteArtistListActivity
                mFooterStar.setEnabled(false);
                break;
            case 3: //InformationActivity
                mFooterMail.setEnabled(false);
                break;
            case 4: //ShopSearchActivity
                mFooterPin.setEnabled(false);
                break;
            case 5: //Ranking
                mFooterCrown.setEnabled(false);
                break;
            default:
                break;

        }


        mBtnFooterHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, on the ranking screen (`footer_tab_number` 5), tapping Home calls
                // `moveActivity` first and then sets the static to 1.
                if (footer_tab_number != 1) {
                    mActivity.moveActivity(TopMenuActivity.class);
                    MainActivity.select_tab_number = 1;
                }
            }
        });
        mBtnFooterStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (footer_tab_number != 2) {
                    mActivity.moveActivity(FavoriteArtistListActivity.class);
                    MainActivity.select_tab_number = 2;
                }
            }
        });
        mBtnFooterMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (footer_tab_number != 3) {
                    mActivity.moveActivity(InformationActivity.class);
                    MainActivity.select_tab_number = 3;
                }
            }
        });
        mBtnFooterPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (footer_tab_number != 4) {
                    mActivity.moveActivity(ShopSearchActivity.class);
                    MainActivity.select_tab_number = 4;
                }
            }
        });
        mBtnFooterCrown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (footer_tab_number != 5) {
                    mActivity.moveActivity(RankingActivity.class);
                    MainActivity.select_tab_number = 5;
                }
            }
        });

        // The badge starts `INVISIBLE`, so it keeps its space, until the asynchronous check
        // decides. Hiding it later uses `GONE` instead.
        mImgInfoIcon = (ImageView) parentView.findViewById(R.id.badge);
        mImgInfoIcon.setVisibility(View.INVISIBLE);
        LayoutUtility.convertSize(mImgInfoIcon, 24, 24);
        LayoutUtility.setScaleMargins(mImgInfoIcon, 0, 0, 40, 0);

        // Runs asynchronously, so `init` returns before the badge state is known.
        checkInfo();

    }

    /**
     * Left empty, so this group positions no children; every view it touches belongs to
     * `parentView` and is laid out there.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    private void checkInfo() {

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                // The network call runs here, off the UI thread. A null response skips parsing and
                // leaves the count unchanged.
                Response response = new ApiAccessUtil( mActivity ).fncGetNotificationCount();
                if( response != null ) {
                    int nStatusCode = response.code();
                    if (nStatusCode == 200) {

                        //お知らせ数を取得
                        JSONObject json_data;
                        try {
                            // The body must be a JSON object with an integer `count`. Any
                            // exception, whether reading, parsing or a missing key, is printed and
                            // the count keeps its previous value.
                            json_data = new JSONObject(response.body().string());
                            m_nInfoCount = json_data.getInt("count");

                            Define.devLog("お知らせ数：：：：：：：：：：：：：：：：", String.valueOf(m_nInfoCount));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // Runs on the UI thread, so it may change the badge view. It runs whether or not
                // the fetch succeeded.
                fncCheckInfoIcon();
            }

        };

        // Uses the thread pool so the fetch can run in parallel with other `AsyncTask`s rather
        // than queue behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

    }

    /**
     * Re-evaluates the badge from the last stored count without fetching again. The badge is
     * hidden only when the count is 0 or less, Bluetooth is on and, from API 23, location is on;
     * every other case shows it. For example, count 0 with Bluetooth off shows it, and count 2
     * with everything on also shows it.
     */
    public void fncCheckInfoIcon() {

        // Without Bluetooth hardware there is no adapter, which counts as Bluetooth off.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean bluetoothOn = adapter != null && adapter.isEnabled();

        // `Build.VERSION_CODES.M` is API 23. Only on those devices does
        // `BeaconService.isLocationON()` take part in the decision.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //API23以上の場合 位置情報もチェック
            if ((m_nInfoCount <= 0) && bluetoothOn && BeaconService.isLocationON() ) {
                fncSetInfoIcon(false);
            } else {
                fncSetInfoIcon(true);
            }
        } else {
            //API23未満の場合 位置情報チェック無し
            if ((m_nInfoCount <= 0) && bluetoothOn) {
                fncSetInfoIcon(false);
            } else {
                fncSetInfoIcon(true);
            }
        }
        // Logging only. The decision above uses the adapter state, not this call.
        Define.devLog("BeaconService.isBluetoothON()", String.valueOf(BeaconService.isBluetoothON()));
    }

    /**
     * `true` makes the badge `VISIBLE`; `false` makes it `GONE`, removing it from layout. It needs
     * `init` to have set `mImgInfoIcon` first and must run on the UI thread.
     */
    public void fncSetInfoIcon(boolean bFlag) {
        if(bFlag){
            mImgInfoIcon.setVisibility(View.VISIBLE);
            Define.devLog("バッジ", "表示");
        } else {
            mImgInfoIcon.setVisibility(View.GONE);
            Define.devLog("バッジ", "非表示");
        }

    }
}
