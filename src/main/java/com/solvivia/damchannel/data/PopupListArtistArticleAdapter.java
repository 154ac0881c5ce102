/*
 * Shows PopupArtistArticleData items in a list, inflating a song row or a header row by each
 * item's type. Song rows show the request number, title and publish date. Tapping a song row
 * builds a request string from its number and passes it to a reservation prompt.
 */
package com.solvivia.damchannel.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvivia.damchannel.R;
import com.solvivia.damchannel.utility.Define;
import com.solvivia.damchannel.utility.Utility;

import java.util.ArrayList;

public class PopupListArtistArticleAdapter extends ArrayAdapter<PopupArtistArticleData> {

    LayoutInflater mInflater; //レイアウトをviewに反映させるために必要

    /**
     * aResource is not used; 0 goes to the base adapter because getView inflates its own layouts.
     */
    public PopupListArtistArticleAdapter(Context aContext, int aResource, ArrayList<PopupArtistArticleData> aObjects) {
        super(aContext, 0, aObjects);
        mInflater = LayoutInflater.from(aContext);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PopupArtistArticleData item = getItem(position);

         // A fresh view is inflated on every call and convertView is never reused, so a recycled
         // header view is never filled as a song row or the other way round. An item whose type is
         // null or unmatched gets the passed-in convertView back, which may be null.
         if(item.getType() == PopupArtistArticleData.PopupListType.normal) {
            // 通常のViewの場合
            convertView = mInflater.inflate(R.layout.popup_list_artist_article, parent, false);

            // 行がタップされたらデンモクで予約
            RelativeLayout rlListArtist = (RelativeLayout) convertView.findViewById(R.id.list_artist);
            rlListArtist.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Define.devLog("relativelayout", "onClick: " + item.getRequestNumber());
                    // One request string is built from the request number and "F" and wrapped in a
                    // single-element array, the form makeDenmokuReserveAlert takes.
                    String[] resPreArray = { Utility.makeReqnoString(item.getRequestNumber(), "F") };
                    Utility.makeDenmokuReserveAlert(getContext(),  resPreArray);

                }
            });

            // リクエスト番号
            TextView tvRequestNumber = (TextView) convertView.findViewById(R.id.karaoke_number);
            tvRequestNumber.setText(item.getRequestNumber());

            // 歌のタイトル
            TextView tvSongTitle = (TextView) convertView.findViewById(R.id.song_title);
            tvSongTitle.setText( item.getSongTitle() );

            // 発売日
            TextView tvPublishDate = (TextView) convertView.findViewById(R.id.pub_date);
            // The date is already yyyy/MM/dd from the setter; "配信" is appended for display.
            tvPublishDate.setText( item.getPublishDate() + "配信" );
        }else if(item.getType() == PopupArtistArticleData.PopupListType.header) {
            // ヘッダのViewの場合
            convertView = mInflater.inflate(R.layout.popup_list_header, parent, false);
        }
        return convertView;
    }
}
