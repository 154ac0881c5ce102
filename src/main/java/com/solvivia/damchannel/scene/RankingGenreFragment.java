/*
 * Shows one genre's ranking list inside a parent RankingFragment, which owns the data and the
 * refresh. onCreateView reads a RankingType from the "ranking_type" argument. The adapter asks the
 * parent for that type's rows on every getItemCount and onBindViewHolder call, so the list always
 * reflects whatever the parent holds at that moment. Pull-to-refresh passes the SwipeRefreshLayout
 * to the parent's reload, while reload() here only redraws. Tapping a row that has a request
 * number opens a reservation alert for it.
 */
package com.solvivia.damchannel.scene;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvivia.damchannel.R;
import com.solvivia.damchannel.data.RankingType;
import com.solvivia.damchannel.utility.Define;
import com.solvivia.damchannel.utility.LayoutUtility;
import com.solvivia.damchannel.utility.Utility;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

public class RankingGenreFragment extends Fragment {

    RecyclerView mRecyclerView;
    SwipeRefreshLayout mSwipeRefreshLayout;

    LayoutInflater mInflater;
    RankingAdapter mAdapter;

    /**
     * Key passed to the parent's getGenreData. It is null until onCreateView has read it from the
     * arguments.
     */
    RankingType mRankingType;

    public RankingGenreFragment() {
        super();
    }

    /**
     * The Bundle must carry a Serializable RankingType under "ranking_type", because onCreateView
     * casts it with no fallback.
     */
    public static RankingGenreFragment newInstance(Bundle args) {

        RankingGenreFragment fragment = new RankingGenreFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // If the fragment was created without arguments, getArguments() is null and this line
        // throws.
        mRankingType = (RankingType) getArguments().getSerializable("ranking_type");

        mInflater = inflater;
        // Inflated with a null parent, so the layout params on the XML root are not resolved
        // against a container.
        View view = inflater.inflate(R.layout.fragment_ranking_genre, null);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The cast assumes this fragment is nested in a RankingFragment. With no parent
                // fragment, reload is called on null and throws.
                RankingFragment rankingFragment = (RankingFragment) getParentFragment();
                rankingFragment.reload(mSwipeRefreshLayout);
            }
        });

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);

        mAdapter = new RankingAdapter();
        mRecyclerView.setAdapter(mAdapter);

        return view;
    }

    /**
     * Falls back to an empty list when there is no parent fragment, so the adapter reports zero
     * rows instead of failing.
     */
    private ArrayList<LinkedTreeMap<String, Object>> getRankingData() {

        RankingFragment rankingFragment = (RankingFragment) getParentFragment();
        if (rankingFragment != null) {
            return rankingFragment.getGenreData(mRankingType);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Only redraws from the parent's current data, so the parent must update its list before
     * calling this. mAdapter is created in onCreateView, so a call made before the view exists
     * throws.
     */
    public void reload() {
        mAdapter.notifyDataSetChanged();
        mRecyclerView.invalidate();
    }

    // Ranking Adapter
    private class RankingAdapter extends RecyclerView.Adapter<RankingHolder> {

        @Override
        public RankingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, as in onCreateView, so the row root's XML width and
            // height are not applied against the RecyclerView.
            View convertView = mInflater.inflate(R.layout.ranking_row, null);
            return new RankingHolder(convertView);
        }

        @Override
        public void onBindViewHolder(RankingHolder holder, int position) {

            // Looks the list up again on every bind. The position is valid only if the parent's
            // list has not shrunk since the last notify.
            LinkedTreeMap<String, Object> song = getRankingData().get(position);

            // 各ビューの大きさ調整
            LayoutUtility.setTextSize(holder.mRankingNoText, 24);
            LayoutUtility.setTextSize(holder.mSongTitleText, 28);
            LayoutUtility.setTextSize(holder.mArtistNameText, 24);
            LayoutUtility.setTextSize(holder.mRequestNoText, 26);

            // ランキングNO
            holder.mRankingNoText.setMinWidth(LayoutUtility.getScalePixel(40));
            Object rank = song.get("rank");
            if (rank != null) {
                // 数値型でない場合は表示位置をそのまま使う
                int nRank = position;
                if (rank instanceof Double) {
                    // intValue truncates: a rank of 3.7 is shown as 3.
                    nRank = Double.valueOf(rank.toString()).intValue();
                } else if (rank instanceof Float) {
                    nRank = Float.valueOf(rank.toString()).intValue();
                } else if (rank instanceof Integer) {
                    nRank = Integer.parseInt(rank.toString());
                }
                holder.mRankingNoText.setText("" + nRank);
            } else {
                holder.mRankingNoText.setText("");
            }
            LayoutUtility.setTextSize(holder.mRankingNoText, 24);
            LayoutUtility.setScaleMargins(holder.mRankingNoText, 30, 30);

            // 曲名
            Object title = song.get("title");
            if (title != null) {
                holder.mSongTitleText.setText("" + title);
            } else {
                holder.mSongTitleText.setText("");
            }
            LayoutUtility.setTextSize(holder.mSongTitleText, 28);
            LayoutUtility.setScaleMargins(holder.mSongTitleText, 20, 30);

            // アーティスト
            Object artistName = song.get("artist_name");
            if (artistName != null) {
                holder.mArtistNameText.setText("" + artistName);
            } else {
                holder.mArtistNameText.setText("");
            }
            LayoutUtility.setTextSize(holder.mArtistNameText, 24);
            LayoutUtility.setScaleMargins(holder.mArtistNameText, 20, 26, 0, 30);

            // 音符アイコン
            LayoutUtility.convertSize(holder.mIcNoteImg, 24, 24);

            // リクエスト番号パディング
            LayoutUtility.setScalePadding(holder.mRequestNoLayout, 20, 10, 20, 10);
            LayoutUtility.setScaleMargins(holder.mRequestNoLayout, 20, 0, 30, 0);

            // リクエスト番号
            final Object requestNo = song.get("request_no");
            // A missing request number leaves the label empty rather than printing "null".
            if (requestNo != null) {
                holder.mRequestNoText.setText(requestNo + "");
            } else {
                holder.mRequestNoText.setText("");
            }

            // Holders are recycled, so the listener is cleared when there is no request number.
            // Otherwise a reused row would still fire the previous song's reservation.
            if (requestNo != null) {
                holder.mRankingRowParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Define.devLog("mRequestRowParent", "onClick: " + requestNo);

                        // requestNo is final so this listener can capture it. The request string
                        // goes into a one-element array, the form makeDenmokuReserveAlert takes.
                        String strReqno = Utility.makeReqnoString(requestNo.toString(), "F");
                        String[] arrItems = {strReqno};
                        Utility.makeDenmokuReserveAlert(getContext(), arrItems);
                    }
                });
            } else {
                holder.mRankingRowParent.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            // Asks the parent each time, so the count matches the list that onBindViewHolder
            // indexes only while the parent's data is unchanged between them.
            return getRankingData().size();
        }
    }

    // Ranking Holder
    private class RankingHolder extends RecyclerView.ViewHolder {

        RelativeLayout mRankingRowParent;
        LinearLayout mRequestNoLayout;
        TextView mRankingNoText;
        TextView mSongTitleText;
        TextView mArtistNameText;
        TextView mRequestNoText;
        ImageView mIcNoteImg;

        /**
         * Looks each child view up once per holder, so binding a recycled row does no findViewById
         * calls.
         */
        public RankingHolder(View itemView) {
            super(itemView);

            mRankingRowParent = (RelativeLayout) itemView.findViewById(R.id.ranking_row_parent);
            mRequestNoLayout = (LinearLayout) itemView.findViewById(R.id.request_no_layout);
            mRankingNoText = (TextView) itemView.findViewById(R.id.ranking_no);
            mSongTitleText = (TextView) itemView.findViewById(R.id.song_title);
            mArtistNameText = (TextView) itemView.findViewById(R.id.artist_name);
            mRequestNoText = (TextView) itemView.findViewById(R.id.request_no);
            mIcNoteImg = (ImageView) itemView.findViewById(R.id.ic_note);
        }
    }
}
