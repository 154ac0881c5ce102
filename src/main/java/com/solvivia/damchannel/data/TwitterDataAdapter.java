/*
 * Binds TwitterData items to tweet rows. Each getView call inflates a fresh row without reusing
 * convertView, loads the user icon and the optional tweet image with Picasso, fills in the name,
 * screen name and text, and sizes the views through LayoutUtility. The creation time is parsed
 * from the English "EEE MMM dd HH:mm:ss Z yyyy" form. It is shown as seconds, minutes, hours or
 * days ago, or as a month and day once a week or more has passed. Only the two-argument
 * constructor sets the inflater and the context.
 */
package com.solvivia.damchannel.data;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvivia.damchannel.R;
import com.solvivia.damchannel.utility.LayoutUtility;
import com.solvivia.damchannel.utility.RoundImageView;
import com.solvivia.damchannel.utility.TwitterRoundImageView;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TwitterDataAdapter extends ArrayAdapter<TwitterData> {
    LayoutInflater mInflater;
    Context mContext;

    public TwitterDataAdapter(Context context) {
        super(context, 0);
    }

    public TwitterDataAdapter(Context context, ArrayList<TwitterData> tweets) {
        super(context, 0, tweets);
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Data set
        TwitterData item = getItem(position);

        // Cell
        convertView = mInflater.inflate(R.layout.twitter_cell, parent, false);

        // ユーザーアイコン
        RoundImageView icon = (RoundImageView) convertView.findViewById(R.id.user_icon);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LayoutUtility.setScaleMargins(icon, 5, 5, 5, 5);
        LayoutUtility.convertSize(icon, 100, 100);
        // isEmpty is called directly, so the image URL is expected to be non-null. An empty URL
        // leaves the icon unloaded, and since the row is always new, no stale image can remain.
        if (!item.getImageUrl().isEmpty()) {
            Picasso.with(mContext).load(item.getImageUrl()).into(icon);
        }
        //名前
        TextView name = (TextView) convertView.findViewById(R.id.name);
        name.setText(item.getName());
        LayoutUtility.setScaleMargins(name, 0, 5);
        LayoutUtility.setTextSize(name, 27);
        LayoutUtility.convertSize(name, LayoutUtility.WC, LayoutUtility.MP);
        //userid
        TextView screen_name = (TextView) convertView.findViewById(R.id.screen_name);
        screen_name.setText(item.getScreen_name());
        LayoutUtility.setScaleMargins(screen_name, 0, 5);
        LayoutUtility.setTextSize(screen_name, 27);
        LayoutUtility.convertSize(screen_name, LayoutUtility.WC, LayoutUtility.MP);
        //ツイート本文
        TextView tweet = (TextView) convertView.findViewById(R.id.tweet);
        tweet.setText(item.getText());
        LayoutUtility.setScaleMargins(tweet, 0, 0, 30, 30);
        LayoutUtility.setTextSize(tweet, 35);
        LayoutUtility.convertSize(tweet, LayoutUtility.WC, LayoutUtility.MP);
        //ツイート時間
        SimpleDateFormat sdfDatetime =
                new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);

        // The current time is read once per row, so every age is measured against the same
        // instant.
        TextView created_at = (TextView) convertView.findViewById(R.id.created_at);
        String created = item.getCreated_at();
        long now = System.currentTimeMillis();

        Date date = null;
        try {
            // Locale.ENGLISH lets the day and month names parse on devices set to any language.
            date = sdfDatetime.parse(created);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long created_time = date.getTime();
        // This format uses the device's default locale and time zone.
        SimpleDateFormat sdfDate = new SimpleDateFormat("MM月dd日");
        // 1週間以上前の場合は日付を表示
        String comment = sdfDate.format(created_time);
        // The age is in whole seconds, because integer division truncates.
        long ago = (now - created_time) / (1000);

        // Examples: 45 gives "45秒前", 60 still gives "60秒前", 150 gives "2分前", 7200 gives "2時間前",
        // 200000 gives "2日前", and 700000 keeps the date.
        if (ago <= 60) {
            comment = String.valueOf(ago) + "秒前";
        } else if (60 <= ago && ago < 3600) {
            comment = String.valueOf(ago / 60) + "分前";
        } else if (3600 <= ago && ago < 86400) {
            comment = String.valueOf(ago / 3600) + "時間前";
        } else if (86400 <= ago && ago < 604800) {
            comment = String.valueOf(ago / 86400) + "日前";
        } else if (604800 > ago) {
            comment = "";
        }
        created_at.setText(String.valueOf(comment));
        LayoutUtility.setScaleMargins(created_at, 0, 5, 10, 0);
        LayoutUtility.setTextSize(created_at, 27);
        LayoutUtility.convertSize(created_at, LayoutUtility.WC, LayoutUtility.MP);
        //ツイート画像
        if (!TextUtils.isEmpty(item.getTweetImg())) {
            TwitterRoundImageView tweet_img = (TwitterRoundImageView) convertView.findViewById(R.id.tweet_img);
            tweet_img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LayoutUtility.setScaleMargins(tweet_img, 0, 0, 0, 20);
            LayoutUtility.convertSize(tweet_img, 600, 338);
            Picasso.with(mContext).load(item.getTweetImg()).into(tweet_img);
        }
        return convertView;
    }
}
