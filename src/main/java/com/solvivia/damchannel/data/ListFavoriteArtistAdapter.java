/*
 * List adapter for a favorite-artist screen with four row types: artist rows (normal or new_song),
 * two section headers and a row of sort buttons. getView picks a layout by each item's type,
 * scales it with LayoutUtility and wires its clicks. An artist row opens ArtistArticleActivity
 * with the artist id. The sort buttons only call the listener, and the current mSortType decides
 * which button is disabled.
 */
package com.solvivia.damchannel.data;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvivia.damchannel.R;
import com.solvivia.damchannel.scene.ArtistArticleActivity;
import com.solvivia.damchannel.scene.BaseActivity;
import com.solvivia.damchannel.utility.LayoutUtility;
import com.solvivia.damchannel.utility.Utility;

import java.util.ArrayList;

public class ListFavoriteArtistAdapter extends ArrayAdapter<FavoriteArtistListData> {

    /**
     * Sizes are values passed to LayoutUtility's scaling helpers, not raw pixels set on the views
     * directly.
     */
    final int ARTIST_TEXT_SIZE = 30;
    final int ARTIST_TEXT_LEFT_MARGIN = 24;
    final int ARTIST_TEXT_TOP_PADDING = 8;
    final int ARTIST_IMAGE_RIGHT_MARGIN = 18;
    final int ARTIST_CELL_HEIGHT = 128;

    final String NEW_SONG_ARTIST_BG_COLOR = "#f8f4f4";

    final int LABEL_TEXT_SIZE = 24;
    final int LABEL_LEFT_PADDING = 20;
    final int LABEL_LAYOUT_HEIGHT = 64;

    final int BUTTON_TEXT_SIZE = 28;
    final int BUTTON_LAYOUT_HEIGHT = 96;

    //Layoutを保存するためのフィールドとしてmInflater用意
    LayoutInflater mInflater;

    ArrayList<FavoriteArtistListData> mResultList;

    /**
     * Expected to be "date" or "name"; it must be non-null once a button row is drawn, since
     * equals is called on it.
     */
    private String mSortType;

    public interface ListFavoriteArtistAdapterListener {
        public void onDataButton();
        public void onNameButton();
    }

    /**
     * Gets the sort button clicks; the adapter never reorders its own data, so the listener has to
     * supply a re-sorted list.
     */
    ListFavoriteArtistAdapterListener mListener;

    public ListFavoriteArtistAdapter(Context context, ArrayList<FavoriteArtistListData> resultList, String sort_type, ListFavoriteArtistAdapterListener listener) {
        // Resource id 0 is passed because getView inflates its own layout for each type and never
        // uses ArrayAdapter's default view.
        super(context, 0, resultList);

        mInflater = LayoutInflater.from(context);
        mListener = listener;
        mSortType = sort_type;
        mResultList = resultList;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is not reused: every matched type inflates a new view, and an item of none
        // of these types gets convertView back as passed.
        View view = convertView;
        final FavoriteArtistListData item = getItem(position);

        if (item.getType() == FavoriteArtistListData.ListType.normal || item.getType() == FavoriteArtistListData.ListType.new_song) {
            view = mInflater.inflate(R.layout.favorite_nomal_list, parent, false);

            //アーティスト名
            TextView artist_name = (TextView) view.findViewById(R.id.artist_name);
            artist_name.setText(item.getArtistName());
            Utility.fncSetLetterSpacing(artist_name);
            LayoutUtility.setScaleMargins(artist_name, ARTIST_TEXT_LEFT_MARGIN, 0);
            LayoutUtility.setScalePadding(artist_name, 0, ARTIST_TEXT_TOP_PADDING, 0, 0);
            LayoutUtility.setTextSize(artist_name, ARTIST_TEXT_SIZE);

            //矢印イメージ
            ImageView imageView = (ImageView) view.findViewById(R.id.arrow_g);
            LayoutUtility.convertSize(imageView, 42, 42);
            LayoutUtility.setScaleMargins(imageView, 0, 0, ARTIST_IMAGE_RIGHT_MARGIN, 0);

            //レイアウト
            RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.artist_button);
            LayoutUtility.convertSize(rl, LinearLayout.LayoutParams.MATCH_PARENT, ARTIST_CELL_HEIGHT);

            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //一覧からIDを受け渡して遷移
                    Intent intent = new Intent(getContext(), ArtistArticleActivity.class);
                    intent.putExtra("ArtistId", item.getArtistId());
                    getContext().startActivity(intent);
                    ((BaseActivity) getContext()).slideRight();
                }
            });

            //ニューアイテムであれば色を変更
            if (item.getType() == FavoriteArtistListData.ListType.new_song) {
                // new_song rows get a light tint; normal rows keep the layout's background.
                rl.setBackgroundColor(Color.parseColor(NEW_SONG_ARTIST_BG_COLOR));
            }

        } else if (item.getType() == FavoriteArtistListData.ListType.index_new) {
            view = mInflater.inflate(R.layout.favorite_index_list, parent, false);

            RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.index_layout);
            LayoutUtility.convertSize(rl, LinearLayout.LayoutParams.MATCH_PARENT, LABEL_LAYOUT_HEIGHT);

            TextView tx = (TextView) view.findViewById(R.id.label);
            LayoutUtility.setTextSize(tx, LABEL_TEXT_SIZE);
            LayoutUtility.setScalePadding(tx, LABEL_LEFT_PADDING, 0, 0, 0);
            tx.setText(R.string.fav_art_list_new_songs_exist);
            Utility.fncSetLetterSpacing(tx);
        } else if (item.getType() == FavoriteArtistListData.ListType.index_favorite) {
            view = mInflater.inflate(R.layout.favorite_index_list, parent, false);

            RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.index_layout);
            LayoutUtility.convertSize(rl, LinearLayout.LayoutParams.MATCH_PARENT, LABEL_LAYOUT_HEIGHT);

            TextView tx = (TextView) view.findViewById(R.id.label);
            LayoutUtility.setTextSize(tx, LABEL_TEXT_SIZE);
            LayoutUtility.setScalePadding(tx, LABEL_LEFT_PADDING, 0, 0, 0);
            tx.setText(R.string.fav_art_list_favorite);
            // The favorite header gets a darker background, while the new-songs header keeps the
            // layout's own.
            rl.setBackgroundColor(Color.parseColor("#737069"));
            Utility.fncSetLetterSpacing(tx);
        } else if (item.getType() == FavoriteArtistListData.ListType.button) {
            view = mInflater.inflate(R.layout.favorite_button_list, parent, false);

            LinearLayout ll = (LinearLayout) view.findViewById(R.id.button_layout);
            LayoutUtility.convertSize(ll, LinearLayout.LayoutParams.WRAP_CONTENT, BUTTON_LAYOUT_HEIGHT);

            final FrameLayout entrySort = (FrameLayout) view.findViewById(R.id.entry_sort);
            LayoutUtility.convertSize(entrySort, 345, 60);

            final FrameLayout nameSort = (FrameLayout) view.findViewById(R.id.name_sort);
            LayoutUtility.convertSize(nameSort, 345, 60);

            TextView text_entry = (TextView) view.findViewById(R.id.text_entry);
            LayoutUtility.setTextSize(text_entry, BUTTON_TEXT_SIZE);
            TextView text_name = (TextView) view.findViewById(R.id.text_name);
            LayoutUtility.setTextSize(text_name, BUTTON_TEXT_SIZE);

            // The button for the active sort is disabled so it cannot be pressed again; any other
            // sort value leaves both buttons as the layout defines them.
            if (mSortType.equals("date")) {
                entrySort.setEnabled(false);
                nameSort.setEnabled(true);
            } else if (mSortType.equals("name")) {
                entrySort.setEnabled(true);
                nameSort.setEnabled(false);
            }

            entrySort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The entry (date) button calls onDataButton and the name button calls
                    // onNameButton.
                    mListener.onDataButton();
                }
            });
            nameSort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onNameButton();
                }
            });

        }

        return view;
    }
}
