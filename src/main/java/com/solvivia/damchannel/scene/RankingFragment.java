/*
 * Shows one week's ranking. After the view is built, a request is posted 300 ms later and run on
 * an AsyncTask that fetches JSON through ApiAccessUtil and parses it with Gson into mRankingData.
 * On success it shows the week range and the previous/next links, and tells every genre page the
 * adapter holds to reload. Genre pages read their slice through getGenreData and can refetch
 * through reload. The tab bar and the LoopViewPager keep each other in step. The week buttons ask
 * RankingActivity to replace this fragment with one for the linked week. mTask holds the latest
 * request so a newer one or onDestroy can cancel it.
 */
package com.solvivia.damchannel.scene;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvivia.damchannel.R;
import com.solvivia.damchannel.data.RankingType;
import com.solvivia.damchannel.data.TabHeaderMenuType;
import com.solvivia.damchannel.data.TabTypeInterface;
import com.solvivia.damchannel.utility.ApiAccessUtil;
import com.solvivia.damchannel.utility.Define;
import com.solvivia.damchannel.utility.LayoutUtility;
import com.solvivia.damchannel.utility.LoopViewPager;
import com.solvivia.damchannel.utility.SubHeaderMenuCoverView;
import com.solvivia.damchannel.utility.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * ランキングフラグメント
 */
public class RankingFragment extends Fragment {

    /**
     * Argument key for the ranking address; RankingActivity uses an empty string for the first
     * load.
     */
    public static final String RANKING_URL_KEY = "URL";
    ImageView mPrevWeekImg, mNextWeekImg;
    /**
     * Week links from the last successful response; a null or empty value means there is no such
     * week.
     */
    String mPrevURL, mNextURL;

    LoopViewPager mViewPager;
    RankingFragmentAdapter mAdapter;

    ProgressDialog mProgressDialog;

    String mURL;
    /**
     * Latest ranking request; requestRanking and onDestroy cancel it only while its status is
     * RUNNING.
     */
    AsyncTask<Void, Void, Void> mTask;
    /**
     * Parsed response. The background task writes it, while onPostExecute and getGenreData read it
     * on the main thread. It stays null until a parse succeeds.
     */
    LinkedTreeMap<String, Object> mRankingData;
    TextView mWeekText;
    TabLayout mTabLayout;

    /**
     * フラグメントのインスタンス生成
     *
     * @param args 引数
     * @return ランキングフラグメント
     */
    public static RankingFragment newInstance(Bundle args) {
        RankingFragment fragment = new RankingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 画面作成
     *
     * @param inflater Layoutインフレータ
     * @param container コンテナ
     * @param savedInstanceState 保存インスタンス
     * @return フラグメント画面のViewツリー
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Precondition: the fragment must be made through newInstance, which is what sets these
        // arguments.
        mURL = bundle.getString(RANKING_URL_KEY);

        // Inflated with a null parent, so the root view gets no layout params from container.
        View view = inflater.inflate(R.layout.fragment_ranking, null);

        // "前の週"
        mPrevWeekImg = view.findViewById(R.id.prevWeekImg);
        LayoutUtility.convertSize(mPrevWeekImg, 170, 130);
        LayoutUtility.setScalePadding(mPrevWeekImg, 30, 40, 30, 40);
        mPrevWeekImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap does nothing until a response supplies a link; onPostExecute also disables
                // the button when the link is empty.
                if (!TextUtils.isEmpty(mPrevURL)) {
                    RankingActivity activity = (RankingActivity) getActivity();
                    // OPEN makes onCreateAnimation slide left, and the next-week button uses CLOSE
                    // to slide right.
                    activity.changeRankingFragment(mPrevURL, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                }
            }
        });

        // "次の週"
        mNextWeekImg = view.findViewById(R.id.nextWeekImg);
        LayoutUtility.convertSize(mNextWeekImg, 170, 130);
        LayoutUtility.setScalePadding(mNextWeekImg, 30, 40, 30, 40);
        mNextWeekImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(mNextURL)) {
                    RankingActivity activity = (RankingActivity) getActivity();
                    activity.changeRankingFragment(mNextURL, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                }
            }
        });

        LayoutUtility.setTextSize(view.findViewById(R.id.periodText), 24);

        mWeekText = view.findViewById(R.id.weekText);
        LayoutUtility.setTextSize(mWeekText, 24);

        // ランキング種別メニュー
        mTabLayout = view.findViewById(R.id.tab_layout);
        mTabLayout.init(getContext(), TabHeaderMenuType.RANKING);
        mTabLayout.setCoverView((SubHeaderMenuCoverView) view.findViewById(R.id.menu_caver));

        // Both callbacks move the pager, with smooth scrolling, to the page whose index is the tab
        // type's getInt.
        mTabLayout.setChengeListener(new TabLayout.onTabChengeListener() {

            @Override
            public void onClick(TabTypeInterface type) {
                mViewPager.setCurrentItem(type.getInt(), true);
            }

            @Override
            public void onChange(TabTypeInterface type) {
                mViewPager.setCurrentItem(type.getInt(), true);
            }
        });

        // ランキング本体
        mAdapter = new RankingFragmentAdapter(getChildFragmentManager());

        mViewPager = view.findViewById(R.id.viewPager);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(new LoopViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab bar on the page the pager settled on; with the tab listener above,
                // this syncs both ways.
                mTabLayout.fncSetMenuContent(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

                // When a swipe comes to rest, every genre page the adapter holds reloads, not only
                // the visible one.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    for (int i = 0; i < mAdapter.mList.size(); i++) {
                        mAdapter.mList.get(i).reload();
                    }
                }
            }
        });

        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setMessage(getString(R.string.massage_load));

        // ランキング取得
        Handler handler = new Handler();
        // The first request runs 300 ms later on this thread's looper, not inside onCreateView.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestRanking(null);
            }
        }, 300);

        return view;
    }

    /**
     * フラグメント破棄
     */
    @Override
    public void onDestroy() {

        // ランキング取得タスク実行中なら停止
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            // This cancels the in-flight request so its onPostExecute, which builds an AlertDialog
            // from getContext(), does not run after the fragment is gone. The progress dialog that
            // onPostExecute would have dismissed is dismissed here.
            mTask.cancel(true);
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }

        super.onDestroy();
    }

    /**
     * フラグメント生成時のアニメーション
     *
     * @param transit アニメーション種別
     * @param enter 表示されるフラグメントか
     * @param nextAnim 次のアニメーション
     * @return アニメーションクラス
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only OPEN and CLOSE, the two values the week buttons pass, map to slide animations;
        // other transits get the default.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {

            if (enter) {
                return AnimationUtils.loadAnimation(this.getContext(), R.anim.slide_left_enter_animation);
            } else {
                return AnimationUtils.loadAnimation(this.getContext(), R.anim.slide_left_exit_animation);
            }

        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {

            if (enter) {
                return AnimationUtils.loadAnimation(this.getContext(), R.anim.slide_right_enter_animation);

            } else {
                return AnimationUtils.loadAnimation(this.getContext(), R.anim.slide_right_exit_animation);
            }
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * ランキング取得
     *
     * @param refreshLayout null or SwipeRefreshLayout
     */
    private void requestRanking(final SwipeRefreshLayout refreshLayout) {

        // A request still running is cancelled so only the newest one updates the screen.
        // AsyncTask does not call onPostExecute for a cancelled task.
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
        }

        mTask = new AsyncTask<Void, Void, Void>() {

            // Per-task error flag, reset in onPreExecute and read in onPostExecute.
            boolean isError;

            /**
             * データを問い合わせる
             *
             * Web APIを実行するため、バックグラウンドで処理する
             */
            @Override
            protected Void doInBackground(Void... params) {
                ApiAccessUtil access = new ApiAccessUtil(getContext());
                // mURL is passed unchanged, including the empty first-load value.
                Response ret = access.fncGetKaraokeRanking(mURL);

                // データ解析
                if ((ret != null) && (ret.isSuccessful())) {

                    // 取得したJsonデータを文字列として取得する
                    String result = null;
                    try {
                        // If reading fails, result stays null, so the parse below is skipped.
                        result = ret.body().string();
                    } catch (IOException e) {
                        Define.trace(e);
                        isError = true;

                    }

                    // ランキングデータ解析
                    if (!TextUtils.isEmpty(result)) {
                        Gson gson = new Gson();
                        // The TypeToken keeps the map type, so Gson returns nested objects as
                        // LinkedTreeMap and arrays as ArrayList, the types getGenreData casts to.
                        Type t = new TypeToken<LinkedTreeMap<String, Object>>() {}.getType();
                        try {
                            mRankingData = gson.fromJson(result, t);
                        } catch (JsonSyntaxException e) {
                            isError = true;
                            Define.trace(e);
                        }
                    }
                } else {
                    isError = true;
                }

                return null;
            }

            /**
             * タスク開始前の呼び出し
             */
            @Override
            protected void onPreExecute() {
                // Runs on the main thread before doInBackground. The dialog is shown only if it is
                // not already up, so a request replacing another does not open a second one.
                isError = false;

                // ProgressDialog表示
                if (!mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
            }

            /**
             * タスク完了後の呼び出し
             */
            @Override
            protected void onPostExecute(Void result) {
                // エラー通知
                if (isError) {
                    // On error, the week text, links and pages stay as they were.
                    new AlertDialog.Builder(getContext())
                            .setTitle(getString(R.string.connection_error_title))
                            .setMessage(getString(R.string.connection_error_massage))
                            .setNegativeButton("OK", null)
                            .show();
                } else {
                    if (mRankingData != null) {

                        // ヘッダーPrevious/Next
                        String start = (String) mRankingData.get("start_date");
                        String end = (String) mRankingData.get("end_date");
                        // For start "A" and end "B" this shows "A～B", joined by the full-width
                        // tilde U+FF5E.
                        mWeekText.setText(start + "\uff5e" + end);

                        mPrevURL = (String) mRankingData.get("prev");
                        mNextURL = (String) mRankingData.get("next");

                        // A null or empty link disables the button and shows its off image. The
                        // click handler checks the same condition.
                        boolean isEnablePrev = !TextUtils.isEmpty(mPrevURL);
                        mPrevWeekImg.setEnabled(isEnablePrev);
                        if (isEnablePrev) {
                            mPrevWeekImg.setImageResource(R.drawable.btn_last_week_on);
                        } else {
                            mPrevWeekImg.setImageResource(R.drawable.btn_last_week_off);
                        }
                        boolean isEnableNext = !TextUtils.isEmpty(mNextURL);
                        mNextWeekImg.setEnabled(isEnableNext);
                        if (isEnableNext) {
                            mNextWeekImg.setImageResource(R.drawable.btn_next_week_on);
                        } else {
                            mNextWeekImg.setImageResource(R.drawable.btn_next_week_off);
                        }

                        // The pager rechecks its pages. Then each page in mList reloads and reads
                        // the new data through getGenreData.
                        mAdapter.notifyDataSetChanged();
                        for (RankingGenreFragment fragment : mAdapter.mList) {
                            fragment.reload();
                        }

                    }
                }

                // Stops the spinner of the swipe layout that started this request; it is null for
                // the first load from onCreateView.
                if (refreshLayout != null && refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }

                // ProgressDialog破棄
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        };
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * ジャンル別データ取得
     *
     * @param type ランキング種別
     * @return ジャンルデータ（ArrayList<LinkedTreeMap<String, Object>>)
     */
    public ArrayList<LinkedTreeMap<String, Object>> getGenreData(RankingType type) {
        if (mRankingData != null) {
            // Expected shape: a "list" object whose keys ws, wt, we, wy and wd each hold an array
            // of entries for one RankingType.
            LinkedTreeMap<String, Object> listMap = (LinkedTreeMap<String, Object>) mRankingData.get("list");
            if (listMap != null) {
                switch (type) {
                    case SYNTHESIS:
                        return (ArrayList<LinkedTreeMap<String, Object>>) listMap.get("ws");
                    case ANIME:
                        return (ArrayList<LinkedTreeMap<String, Object>>) listMap.get("wt");
                    case ENKA:
                        return (ArrayList<LinkedTreeMap<String, Object>>) listMap.get("we");
                    case FOREIGN_MUSIC:
                        return (ArrayList<LinkedTreeMap<String, Object>>) listMap.get("wy");
                    case DUET:
                        return (ArrayList<LinkedTreeMap<String, Object>>) listMap.get("wd");
                    default:
                        break;
                }
            }
        }

        // With no data, no "list" key or an unmatched type, a new empty list comes back. A matched
        // key that is missing still returns null.
        return new ArrayList<LinkedTreeMap<String, Object>>();
    }

    /**
     * 再読み込み
     *
     * @param refreshLayout Swipe用layout
     */
    public void reload(SwipeRefreshLayout refreshLayout) {
        // Refetches the current week; requestRanking cancels any request already running.
        requestRanking(refreshLayout);
    }

    /**
     * ジャンル別ランキングページのアダプター
     */
    private static class RankingFragmentAdapter extends FragmentPagerAdapter {

        /**
         * The 6 is only an initial capacity. Entries are added each time the pager creates a page
         * or attaches one again, and removed when it destroys one.
         */
        ArrayList<RankingGenreFragment> mList = new ArrayList<>(6);

        public RankingFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position maps to a ranking type through RankingType.convert, and getCount is
            // RankingType.length, so positions run from 0 to length minus 1.
            Bundle bundle = new Bundle(1);
            bundle.putSerializable("ranking_type", RankingType.convert(position));
            RankingGenreFragment f = RankingGenreFragment.newInstance(bundle);
            // getItem runs only when the fragment manager has no fragment for this position. Pages
            // it already has come back through instantiateItem instead.
            mList.add(f);
            return f;
        }

        @Override
        public int getCount() {
            return RankingType.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // For a new page, super calls getItem, which has already added it, so the contains
            // check below keeps it from a second entry.
            Object object = super.instantiateItem(container, position);

            // A page destroyed before is attached again without getItem, so it goes back here
            if (object instanceof RankingGenreFragment && !mList.contains(object)) {
                mList.add((RankingGenreFragment) object);
            }
            return object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing by reference keeps mList to the attached pages, the set that
            // onPageScrollStateChanged and onPostExecute reload.
            super.destroyItem(container, position, object);

            // リスト更新
            if (object instanceof RankingGenreFragment) {
                mList.remove(object);
            }
        }
    }
}
