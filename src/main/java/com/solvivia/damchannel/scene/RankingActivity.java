/*
 * Hosts the ranking screen. onCreate inflates the layout, sizes the header and attaches the footer
 * menu in setLayout, then puts a RankingFragment in the container with an empty URL. The
 * fragment's week buttons call changeRankingFragment, which swaps in a new fragment for another
 * week's URL. The transit value passed along picks that fragment's slide animation. Each time the
 * window gains focus, the footer re-checks its info icon.
 */
package com.solvivia.damchannel.scene;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvivia.damchannel.R;
import com.solvivia.damchannel.utility.FooterMenuView;
import com.solvivia.damchannel.utility.LayoutUtility;

/**
 * ランキングシーンのアクティビティクラス
 */
public class RankingActivity extends BaseActivity{

    RelativeLayout mHeader;
    TextView mHeaderTitle;

    FooterMenuView mFooterMenuView;

    /**
     * アクティビティ生成
     *
     * @param savedInstanceState 保存済みデータ
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ranking);

        setLayout();

        // ランキングフラグメント生成
        initFragment();
    }

    /**
     * Activityのフォーカス遷移時に
     * お知らせアイコンの赤丸を表示するかチェック
     *
     * @param hasFocus フォーカス情報
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Checked only when focus is gained, not when it is lost.
        if(hasFocus) {
            this.mFooterMenuView.fncCheckInfoIcon();
        }
    }

    /**
     * 各オブジェクトのサイズを設定する
     * レイアウトファイルに設定されているパラメータを動的に変更する
     */
    @Override
    protected void setLayout() {

        // This title view is looked up again below as mHeaderTitle and resized to 32 afterwards.
        TextView title = findViewById(R.id.title);
        LayoutUtility.setTextSize(title);

        // ヘッダーのサイズ
        mHeader = findViewById(R.id.header);
        LayoutUtility.convertSize(mHeader, LayoutUtility.MP, 108);
        mHeaderTitle = findViewById(R.id.title);
        LayoutUtility.setTextSize(mHeaderTitle, 32);

      mFooterMenuView = new FooterMenuView(this);
      mFooterMenuView.init(findViewById(R.id.activity_ranking),this, 5);
    }

    /**
     * フラグメントの初期化
     * ランキングを表示するフラグメントを生成する
     */
    private void initFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Bundle bundle = new Bundle(1);
        // The first load passes an empty URL, which RankingFragment hands on unchanged to the
        // ranking request.
        bundle.putString(RankingFragment.RANKING_URL_KEY, "");
        ft.replace(R.id.container, RankingFragment.newInstance(bundle)).commit();
    }

    /**
     * ランキングフラグメントの変更
     *
     * @param newURL ランキングURL
     * @param transit アニメーション情報
     */
    public void changeRankingFragment(String newURL, int transit) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Bundle bundle = new Bundle(1);
        bundle.putString(RankingFragment.RANKING_URL_KEY, newURL);
        // replace drops the current fragment, whose onDestroy cancels any request still running.
        // transit selects the slide direction in RankingFragment.onCreateAnimation.
        ft.replace(R.id.container, RankingFragment.newInstance(bundle)).setTransition(transit).commit();
    }

}
