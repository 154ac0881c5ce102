/*
 * Beacon notice popup. It loads the "imageUrl" extra with Picasso at full width, keeping the
 * aspect ratio given by the "width" and "height" extras. The user can close it, toggle a
 * hide-for-the-day check, or tap the image to open "PopupLink" in WebViewActivity. Closing and
 * tapping both append a record of the beacon to the JSON list stored in Pref under "beacon_list".
 * That record holds the uuid, major, minor, time and news id. Every close also writes false to
 * "beacon_popup", and the check state lives only in mImgCheck's enabled flag.
 */
package com.solvivia.damchannel.scene;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvivia.damchannel.R;
import com.solvivia.damchannel.data.BeaconDataList;
import com.solvivia.damchannel.utility.Define;
import com.solvivia.damchannel.utility.LayoutUtility;
import com.solvivia.damchannel.utility.Pref;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class BeaconPopupActivity extends BaseActivity implements View.OnClickListener {
    ImageView mBtnClose;
    ImageView mImgCheck;
    ImageView mPopupImage;
    TextView mTexHeader;
    TextView mTexFooter;
    RelativeLayout mBtnCheck;

    /**
     * Height of both the header and the footer, in the same units LayoutUtility.convertSize takes
     * elsewhere.
     */
    private final int HEADER_FOOTER_HEIGHT = 82;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.beacon_popup);
        setLayout();
    }

    @Override
    protected void setLayout() {
        //閉じるボタン
        mBtnClose = (ImageView) findViewById(R.id.btn_close);
        mBtnClose.setOnClickListener(this);
        LayoutUtility.convertSize(mBtnClose, 42, 42, 0, 0, 30, 0);
        //当日非表示
        mBtnCheck = (RelativeLayout) findViewById(R.id.check_layout);
        mBtnCheck.setOnClickListener(this);
        //ヘッダ
        RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.header_layout);
        LayoutUtility.convertSize(headerLayout, LayoutUtility.MP, HEADER_FOOTER_HEIGHT);
        mTexHeader = (TextView) findViewById(R.id.popup_header_text);
        LayoutUtility.setTextSize(mTexHeader, 32f);
        //フッタ
        RelativeLayout footerLayout = (RelativeLayout) findViewById(R.id.popup_footer);
        LayoutUtility.convertSize(footerLayout, LayoutUtility.MP, HEADER_FOOTER_HEIGHT);
        mTexFooter = (TextView) findViewById(R.id.text_bottom);
        LayoutUtility.setTextSize(mTexFooter, 30f);
        //当日非表示チェック
        mImgCheck = (ImageView) findViewById(R.id.check);
        // The check image doubles as the checkbox, and its enabled flag is the checked state read
        // on close and back.
        LayoutUtility.convertSize(mImgCheck, 48, 48, 30, 0);
        //チェックのデフォルトは非表示
        mImgCheck.setEnabled(false);
        //画像
        mPopupImage = (ImageView) findViewById(R.id.popup_image);
        final Intent intent = getIntent();
        Picasso.with(this).load(intent.getStringExtra("imageUrl")).into(mPopupImage);
        // 縦と横の比率を変えずにアスペクト比で画像をアプリ側の横幅に合わせて拡大する
        mPopupImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mPopupImage.setOnClickListener(this);
        int width = intent.getIntExtra("width", 0);
        int height = intent.getIntExtra("height", 0);
        // Requires a non-zero "width" extra. Example: width 1080 and height 540 give 750*540/1080
        // = 375, and a missing width defaults to 0, which integer division rejects with
        // ArithmeticException.
        int imgHeight = 750 * height / width;
        LayoutUtility.convertSize(mPopupImage, 750, imgHeight);
    }

    @Override
    public void onClick(View view) {
        if (view == mBtnClose) {
            // Both branches write false to "beacon_popup"; they differ only in the news id
            // recorded by fncSaveBeaconInfo.
            if (mImgCheck.isEnabled()) {
                //ローカルpushを時間を設けて表示するファイルに書き込む処理
                fncSaveBeaconInfo(true);
                //第二引数がキー
                Pref.putBoolean(getApplicationContext(), "beacon_popup", false).commit();
            } else {
                //ローカルpushを時間を設けて表示するファイルに書き込む処理
                fncSaveBeaconInfo(false);
                Define.devLog("再表示", "false");
                //第二引数がキー
                Pref.putBoolean(getApplicationContext(), "beacon_popup", false).commit();
            }
            finish();
        } else if (view == mBtnCheck) {
            if (!mImgCheck.isEnabled()) {
                mImgCheck.setEnabled(true);
            } else {
                mImgCheck.setEnabled(false);
            }
        } else if (view == mPopupImage) {
            // Recorded with the real news id, as when the check is on; the popup is not finished,
            // so it stays beneath the web page.
            fncSaveBeaconInfo(true);
            Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
            // WebViewにURLを渡す
            intent.putExtra("URL", getIntent().getStringExtra("PopupLink"));
            intent.putExtra("WebViewMoveButton", true);
            intent.putExtra("isBeacon", true);
            startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Mirrors the close button, then reports the key unconsumed after finishing.
                if (mImgCheck.isEnabled()) {
                    //当日閉じるをONにした場合上と同じ
                    fncSaveBeaconInfo(true);
                    Pref.putBoolean(getApplicationContext(), "beacon_popup", false).commit();
                } else {
                    //当日閉じるをOFFにした場合
                    fncSaveBeaconInfo(false);
                    Define.devLog("再表示", "false");
                    Pref.putBoolean(getApplicationContext(), "beacon_popup", false).commit();
                }
                finish();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reads the stored list, appends one new entry and writes the whole list back. Duplicates are
     * not checked, so every call adds another record.
     */
    private void fncSaveBeaconInfo(Boolean isChecked) {
        //ビーコンローカルPush
        String beaconJson = Pref.getString(getApplicationContext(), "beacon_list", "");
        Gson gson = new Gson();
        BeaconDataList beaconDataList;
        // beaconJsonが空でないときそのまま
        if (!beaconJson.isEmpty()) {
            beaconDataList = gson.fromJson(beaconJson, BeaconDataList.class);
        } else {
            beaconDataList = new BeaconDataList();
            beaconDataList.mBeaconDatas = new ArrayList<>();
        }
        //近づいたビーコンのを追加
        BeaconDataList.BeaconData beaconData = new BeaconDataList.BeaconData();

        // majorを取得
        beaconData.mMajor = getIntent().getIntExtra("major", 0);
        // uuidを取得
        beaconData.mUUID = getIntent().getStringExtra("uuid");
        // minorを取得
        beaconData.mMinor = getIntent().getIntExtra("minor", 0);

        beaconData.mTime = System.currentTimeMillis();
        // -1 is stored as the local push id of each new record.
        beaconData.mLocalPushId = -1;
        // newsId
        if(isChecked){
            // A checked close or an image tap stores the intent's "newsId", or -1 if it is absent.
            // An unchecked close stores -2, which keeps the two cases apart.
            beaconData.mNewsId = getIntent().getIntExtra("newsId", -1);
        }else{
            beaconData.mNewsId = -2;
        }
        beaconDataList.mBeaconDatas.add(beaconData);
        Define.devLog("beaconDataList", String.valueOf(beaconData.mMinor));
        String json = gson.toJson(beaconDataList);
        // commit writes to storage synchronously before returning.
        Pref.putString(getApplicationContext(), "beacon_list", json).commit();
    }
}
