/*
 * Builds the rows of an artist search result list, each with the artist name and a favorite star.
 * Tapping the name opens that artist's article screen. Tapping the star area sends an add or
 * delete request to the server in a background task. The row and its item are updated from the
 * server's answer on the UI thread. The star's enabled state stands for the favorite flag, and a
 * static click timestamp throttles star taps across every instance. A successful add also pops the
 * star and fades in a popup text view from the hosting activity.
 */
package com.solvivia.damchannel.data;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvivia.damchannel.R;
import com.solvivia.damchannel.scene.ArtistArticleActivity;
import com.solvivia.damchannel.scene.BaseActivity;
import com.solvivia.damchannel.utility.ApiAccessUtil;
import com.solvivia.damchannel.utility.Define;
import com.solvivia.damchannel.utility.EventTracker;
import com.solvivia.damchannel.utility.LayoutUtility;
import com.solvivia.damchannel.utility.Utility;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are built from SearchResultData items, and each row binds its own item to its listeners
 * through final locals.
 */
public class ListSearchResultAdapter extends ArrayAdapter<SearchResultData> {

    /**
     * Used only to find the popup text view after a favorite is added; the separate context drives
     * inflation, dialogs and the API client.
     */
    Activity mActivity;
    LayoutInflater mInflater;
    ProgressDialog mProgress;

    /**
     * Resource id 0 goes to the base adapter because getView inflates its own layout.
     */
    public ListSearchResultAdapter(Activity aActivity, Context aContext, ArrayList<SearchResultData> aViewData) {
        super(aContext, 0, aViewData);

        mInflater = LayoutInflater.from(aContext);
        mActivity = aActivity;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The item is captured as final so the click listeners and the background task act on this
        // row's artist even if the row is later recycled.
        final SearchResultData item = getItem(position);
        mProgress = new ProgressDialog(getContext());
        mProgress.setMessage(getContext().getString(R.string.massage_load));

        // A recycled row is reused as is, so everything below sets its text, state, tag and
        // listeners again, replacing whatever the previous artist left.
        if (null == convertView) {
            convertView = mInflater.inflate(R.layout.search_result_list, parent, false);
        }

        RelativeLayout rlSearchResult = (RelativeLayout) convertView.findViewById(R.id.row_search_result);
        //list item　幅 -1,高さ 104
        LayoutUtility.convertSize(rlSearchResult, LayoutUtility.MP, 104);

        TextView tvArtistName = (TextView) convertView.findViewById(R.id.artist_name);
        //字間
        Utility.fncSetLetterSpacing(tvArtistName);
        //アーティスト名テキストサイズ　17sp
        LayoutUtility.setTextSize(tvArtistName, 34);
        //アーティスト名 左マージン
        LayoutUtility.setScaleMargins(tvArtistName, 24, 0, 0, 0);
        //アーティスト名 上 topPadding 5
        LayoutUtility.setScalePadding(tvArtistName, 0, 10, 0, 0);
        //アーティスト名　幅300dp
        LayoutUtility.convertSize(tvArtistName, 600, LayoutUtility.WC);
        tvArtistName.setText(item.getArtistName());
        // Starts ArtistArticleActivity with the artist number under "ArtistId", then casts the
        // context to BaseActivity for the slide, so this adapter needs a BaseActivity context.
        tvArtistName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ArtistArticleActivity.class);
                intent.putExtra("ArtistId", item.getArtistNumber());
                getContext().startActivity(intent);
                ((BaseActivity) getContext()).slideRight();

            }
        });

        //お気に入りアイコン
        final ImageView ivFavoriteIcon = (ImageView) convertView.findViewById(R.id.fav_star);
        LayoutUtility.convertSize(ivFavoriteIcon, 54, 54, 0, 0, 0, 0);
        RelativeLayout btn_favorite = (RelativeLayout) convertView.findViewById(R.id.btn_favorite);

        // The enabled state doubles as the favorite flag: the tap handler reads it back to decide
        // between adding and deleting.
        ivFavoriteIcon.setEnabled(item.getFavorite());
        ivFavoriteIcon.setTag(item);
        LayoutUtility.convertSize(btn_favorite, 94, LayoutUtility.MP);
        Define.devLog("ふぁぼ", String.valueOf(ivFavoriteIcon.isEnabled()));

        // The whole btn_favorite region takes the tap, which gives a larger target than the star
        // icon alone.
        btn_favorite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps closer than CLICK_DELAY to the last accepted one are dropped before any
                // request is sent.
                if (isClickEvent()) {
                    boolean isFavorite = ivFavoriteIcon.isEnabled();
                    fncSetFavorite(item, ivFavoriteIcon, isFavorite);
                }
            }

        });
        // Below API 21 (Lollipop) the divider view is hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //バージョンＬ以下の時、区切り線消す
            View lineView = convertView.findViewById(R.id.division_line);
            lineView.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Returning false makes no row selectable as a list item, so taps reach only the name and
     * favorite listeners.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    //連打防止にの間隔
    private static final long CLICK_DELAY = 350;
    //時間計測用
    private static long mOldClickTime = 0;

    //クリック時間判定
    public static boolean isClickEvent() {
        long time = System.currentTimeMillis();
        if ((time - mOldClickTime) < CLICK_DELAY) {
            return false;
        }
        mOldClickTime = time;
        return true;
    }

    //お気に入りボタン
    public void setFavoriteAnimation(ImageView iv_favorite) {
        List<Animator> animatorList = new ArrayList<>();
        ObjectAnimator scaleOut = ObjectAnimator.ofPropertyValuesHolder(iv_favorite, PropertyValuesHolder.ofFloat("scaleX", 0.6f, 1.4f), PropertyValuesHolder.ofFloat("scaleY", 0.6f, 1.4f));
        scaleOut.setDuration(200);

        animatorList.add(scaleOut);

        ObjectAnimator scaleIn = ObjectAnimator.ofPropertyValuesHolder(iv_favorite, PropertyValuesHolder.ofFloat("scaleX", 1.4f, 1f), PropertyValuesHolder.ofFloat("scaleY", 1.4f, 1f));
        scaleIn.setDuration(200);
        animatorList.add(scaleIn);

        AnimatorSet animationSet = new AnimatorSet();
        animationSet.playSequentially(animatorList);
        animationSet.start();
    }

    //お気に入り
    public void fncSetFavorite(final SearchResultData item, final ImageView ivFavoriteIcon, final Boolean aIsFavorite) {
        // aIsFavorite is the state before the tap: true sends a delete, false sends an add. Row
        // state changes only in onPostExecute, after the server answers.
        new AsyncTask<Void, Void, Void>() {

            // Written in the background step and read in onPostExecute; onPreExecute resets it for
            // this task.
            Boolean isError;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                isError = false;
                // The like event is tracked only for adds, before the request is sent, whether or
                // not the request later succeeds.
                if(!aIsFavorite){
                    EventTracker.like(item.getArtistName());
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // A fresh API client is built for each request, using the adapter's context.
                ApiAccessUtil api = new ApiAccessUtil(getContext());
                Response res;

                if (aIsFavorite) {
                    res = api.fncDeleteMyArtists(item.getArtistNumber());

                    Define.devLog("APIレスポンスコード", String.valueOf(res));
                    // A null response is handled the same as a non-success status and sets the
                    // error flag.
                    if (null != res && res.isSuccessful()) {
                        Define.devLog("お気に入り解除", "成功");

                    } else {
                        // エラーダイアログ
                        Define.devLog("お気に入り解除", "失敗");

                        isError = true;
                    }
                } else {
                    res = api.fncAddMyArtists(item.getArtistNumber());
                    Define.devLog("APIレスポンスコード", String.valueOf(res));
                    if (null != res && res.isSuccessful()) {
                        Define.devLog("お気に入り登録", "成功");
                    } else {
                        // エラーダイアログ
                        Define.devLog("お気に入り登録", "失敗");

                        isError = true;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);


                // The popup view must exist in mActivity's layout; it is used only in the
                // add-success branch.
                TextView tvPopupView = (TextView) mActivity.findViewById(R.id.popup_view);
                // On failure neither the star nor item changes, so the user can simply tap again.
                // On success item changes; the star changes only while its row still shows this
                // item (its tag), since the row may have been reused for another artist by now.
                boolean sameRow = ivFavoriteIcon.getTag() == item;
                // Three outcomes: a confirmed delete clears the favorite, a confirmed add sets it,
                // and any error shows a dialog.
                if (!isError && aIsFavorite == true) {
                    if (sameRow) { ivFavoriteIcon.setEnabled(false); }
                    item.setFavorite(false);
                    // お気に入り解除
                    Define.devLog("ふぁぼ","off");

                } else if (!isError) {
                    if (sameRow) { ivFavoriteIcon.setEnabled(true); }
                    item.setFavorite(true);
                    // お気に入り登録
                    // お気に入りボタンアニメーション
                    if (sameRow) { setFavoriteAnimation(ivFavoriteIcon); }
                    // トーストテキスト設定
                    tvPopupView.setText(item.getArtistName() + "をお気に入りアーティストに登録しました。");
                    // トーストアニメーション
                    // Visibility設定
                    if (tvPopupView.getVisibility() != View.VISIBLE) {
                        tvPopupView.setVisibility(View.VISIBLE);
                    }
                    // The six alpha keyframes are evenly spaced over 3500 ms, so each step is 700
                    // ms. The popup fades in for 700 ms, stays opaque for 2100 ms, then fades out
                    // for 700 ms. It ends with alpha 0 but still VISIBLE.
                    ObjectAnimator anim = ObjectAnimator.ofFloat(tvPopupView, "alpha", 0.0f, 1f, 1f, 1f, 1f, 0f);
                    anim.setDuration(3500);
                    anim.start();
                } else {
                    // Dialog builds on getContext(), so that context must be an activity for the
                    // dialog to show.
                    new AlertDialog.Builder(getContext()).setTitle(getContext().getString(R.string.connection_error_title))
                            .setMessage(getContext().getString(R.string.connection_error_massage)).setNegativeButton("OK", null).show();
                }

            }
        }.execute();
    }

}
