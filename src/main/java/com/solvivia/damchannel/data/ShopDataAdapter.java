/*
 * Binds ShopData items to the rows of a shop search list. getView fills either a recycled row or a
 * newly inflated one with the shop name, the address and a formatted distance, and sizes each view
 * through LayoutUtility. getDistanceText turns metres into "1m", a metre count, one-decimal
 * kilometres or a "10km" cap. It then swaps that text for "--" when neither location permission is
 * granted or fncCheckLocation finds every provider off. The row's wavy mark appears only next to
 * the exact "10km" text. Only the two-argument constructor sets mInflater and mContext, and
 * getView and getDistanceText both use them.
 */
package com.solvivia.damchannel.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvivia.damchannel.R;
import com.solvivia.damchannel.utility.Define;
import com.solvivia.damchannel.utility.LayoutUtility;

import java.math.BigDecimal;
import java.util.ArrayList;

public class ShopDataAdapter extends ArrayAdapter<ShopData> {
    LayoutInflater mInflater;
    Context mContext;
    String mDistanceText;
    LocationManager mLocationManager;
    ProgressDialog mProgress;

    public ShopDataAdapter(Context context) {
        super(context, 0);
    }

    public ShopDataAdapter(Context context, ArrayList<ShopData> shops) {
        super(context, 0, shops);
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Data set
        ShopData item = getItem(position);

        mProgress = new ProgressDialog(getContext());
        mProgress.setMessage(getContext().getString(R.string.massage_load));


        // Cell
        if (convertView == null) {
            // A row is inflated only when no recycled view is passed in. A recycled row is
            // overwritten view by view below, so anything set conditionally must be reset for
            // every position.
            convertView = mInflater.inflate(R.layout.shop_search_list_cell, null);
        }
        // Examples: 0 gives "1m", 850 gives "850m", 1234 gives "1.2km", 9960 gives "10.0km" and
        // 12000 gives "10km", unless location is unavailable, which gives "--".
        mDistanceText = getDistanceText(item.getDistance());
        Log.e("aaaaaaaaaaaaaaaaaa", String.valueOf(item.getDistance()));

        //各Layout
        LinearLayout rowSearchResult = (LinearLayout) convertView.findViewById(R.id.row_search_result);
        LayoutUtility.setScalePadding(rowSearchResult, 30, 30, 30, 30);

        //店舗名
        TextView name = (TextView) convertView.findViewById(R.id.shop_name);
        name.setText(item.getShopName());
        LayoutUtility.setTextSize(name, 28);
        LayoutUtility.setScaleMargins(name, 0, 0, 0, 26);

        //住所
        TextView address = (TextView) convertView.findViewById(R.id.address);
        address.setText(item.getAddress());
        LayoutUtility.setTextSize(address, 24);

        //距離
        TextView distance = (TextView) convertView.findViewById(R.id.distance);
        distance.setText(mDistanceText);
        LayoutUtility.setTextSize(distance, 38);
        LayoutUtility.setScalePadding(distance, 18, 0, 0, 0);
        TextView distance_wavy = (TextView) convertView.findViewById(R.id.distance_wavy);
        // The mark is cleared first because the row may be recycled from a "10km" row, and the
        // mark would otherwise carry over.
        distance_wavy.setText("");
        // The match is exact against the capped text, so "10.0km" (from 9950–9999 m) and "--" show
        // no mark.
        if (distance.getText().equals("10km")) {
            distance_wavy.setText("～");
            LayoutUtility.setTextSize(distance_wavy, 20);
        }

        return convertView;
    }

    private String getDistanceText(int distance) {
        String rtn, distanceText;
        //取得した距離が「0」の場合、初期値「1m」を代入
        if (distance == 0) {
            distanceText = "1m";
        } else if (distance < 1000) {
            //取得した距離が「1000」未満の場合、現在の数値に「m」を代入
            distanceText = distance + "m";
        } else if (1000 <= distance && distance < 10000) {
            //取得した距離が「1000」以上「10000」未満の場合、現在の数値に「km」を代入（小数点一桁表記）
            double d = BigDecimal.valueOf(distance / 1000.0).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
            distanceText = d + "km";
        } else {
            //上記以外の場合、「10km」とする
            distanceText = "10km";
        }
        // The formatted text is dropped only when both the fine and coarse permissions are denied,
        // or when the location check fails. Either permission alone is enough, and the check runs
        // again for every row.
        if ((ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) || !fncCheckLocation()) {
            rtn = "--";
        } else {
            rtn = distanceText;
        }
        return rtn;
    }

    /**
     * 位置情報サービスの有効確認(GPS ＆ ネットワーク共)
     *
     * @return true=有効、false=無効
     */
    public boolean fncCheckLocation() {
        //LocationManager の取得
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        // Each provider's enabled state is logged separately through Define.devLog before the
        // combined result is computed.
        Define.devLog("GPS", String.valueOf(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)));
        Define.devLog("モバイルネットワーク", String.valueOf(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)));

        // Returns true when at least one of the network or GPS providers is enabled, and false
        // only when both are off.
        return (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }
}
