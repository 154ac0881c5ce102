/*
 * Shows a menu screen of four page links and a version row. onCreate sets the layout and then
 * calls setLayout once. setLayout looks up the header, rows and labels, registers this activity as
 * the click listener for the close area and the four rows, and rescales sizes and text through
 * LayoutUtility. onClick matches the clicked view against the stored fields. The close area and
 * the back key both finish with a downward slide, and each row opens WebViewActivity with a page
 * address and a title.
 */
package com.solvivia.damchannel.scene;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvivia.damchannel.R;
import com.solvivia.damchannel.utility.LayoutUtility;
import com.solvivia.damchannel.utility.Utility;

/**
 * その他のシーン
 */
public class OtherSceneActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tappable area around the close icon. This area, not the icon in mImgClose, receives clicks,
     * and it is scaled to 72x72 while the icon is 42x42.
     */
    RelativeLayout mBtnCloseRange;
    ImageView mImgClose;

    /**
     * List rows; onClick compares each by reference to choose which page WebViewActivity opens.
     */
    RelativeLayout mBtnFaq;
    RelativeLayout mBtnUsagePolicy;
    RelativeLayout mBtnLicense;
    RelativeLayout mBtnPrivacy;

    TextView mVersionInfo;

    /**
     * Sizes handed to LayoutUtility. The row height is also given to the version row, so all five
     * rows come out the same height.
     */
    final int LIST_TEXT_SIZE = 34;
    final int LIST_ITEM_HEADER = 104;

    /**
     * アクティビティ生成。
     *
     * @param savedInstanceState クラス生成時に保存済みのデータ辞書
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setLayout, because every findViewById there needs this layout inflated;
        // otherwise the lookups return null and the setOnClickListener calls throw.
        setContentView(R.layout.activity_otherscene);

        setLayout();
    }

    /**
     * 各オブジェクトのサイズを設定する
     * レイアウトファイルに設定されているパラメータを動的に変更する
     */
    @Override
    protected void setLayout() {
        // ヘッダー関連
        mBtnCloseRange = findViewById(R.id.btn_close_range);
        mBtnCloseRange.setOnClickListener(this);

        mImgClose = findViewById(R.id.btn_close);

        // リスト関連
        mBtnFaq = findViewById(R.id.btn_faq);
        mBtnFaq.setOnClickListener(this);
        mBtnUsagePolicy = findViewById(R.id.btn_usage_policy);
        mBtnUsagePolicy.setOnClickListener(this);
        mBtnLicense = findViewById(R.id.btn_license);
        mBtnLicense.setOnClickListener(this);
        mBtnPrivacy = findViewById(R.id.btn_privacy);
        mBtnPrivacy.setOnClickListener(this);

        // スケーリング
        LayoutUtility.convertSize(mBtnFaq, LayoutUtility.MP, LIST_ITEM_HEADER, 0, 0);
        LayoutUtility.convertSize(mBtnUsagePolicy, LayoutUtility.MP, LIST_ITEM_HEADER);
        LayoutUtility.convertSize(mBtnLicense, LayoutUtility.MP, LIST_ITEM_HEADER);
        LayoutUtility.convertSize(mBtnPrivacy, LayoutUtility.MP, LIST_ITEM_HEADER);

        RelativeLayout versionLayout = findViewById(R.id.version_layout);
        LayoutUtility.convertSize(versionLayout, LayoutUtility.MP, LIST_ITEM_HEADER);

        LayoutUtility.convertSize(mImgClose, 42, 42);
        // One arrow per list row, sized to match the close icon.
        LayoutUtility.convertSize(findViewById(R.id.image_right_arrow_g_1), 42, 42);
        LayoutUtility.convertSize(findViewById(R.id.image_right_arrow_g_2), 42, 42);
        LayoutUtility.convertSize(findViewById(R.id.image_right_arrow_g_3), 42, 42);
        LayoutUtility.convertSize(findViewById(R.id.image_right_arrow_g_4), 42, 42);

        LayoutUtility.convertSize(mBtnCloseRange, 72, 72);

        // ヘッダーのサイズ
        View header = findViewById(R.id.header);
        LayoutUtility.convertSize(header, LayoutUtility.MP, 108);

        // ヘッダーのテキストサイズ変更
        TextView title = findViewById(R.id.title);
        LayoutUtility.setTextSize(title, 32);

        // リストテキストのサイズ変更
        TextView listString_0 = findViewById(R.id.list_string_0);
        // All five labels get the same text size and letter spacing, so a new label needs both
        // calls to match.
        LayoutUtility.setTextSize(listString_0, LIST_TEXT_SIZE);
        Utility.fncSetLetterSpacing(listString_0);
        TextView listString_1 = findViewById(R.id.list_string_1);
        LayoutUtility.setTextSize(listString_1, LIST_TEXT_SIZE);
        Utility.fncSetLetterSpacing(listString_1);
        TextView listString_2 = findViewById(R.id.list_string_2);
        LayoutUtility.setTextSize(listString_2, LIST_TEXT_SIZE);
        Utility.fncSetLetterSpacing(listString_2);
        TextView listString_3 = findViewById(R.id.list_string_3);
        LayoutUtility.setTextSize(listString_3, LIST_TEXT_SIZE);
        Utility.fncSetLetterSpacing(listString_3);
        TextView listString_4 = findViewById(R.id.list_string_4);
        LayoutUtility.setTextSize(listString_4, LIST_TEXT_SIZE);
        Utility.fncSetLetterSpacing(listString_4);

        // The version name is shown as returned by Utility.getVersionName and sized like the list
        // text.
        String versionText = Utility.getVersionName(this);
        mVersionInfo = findViewById(R.id.version_info);
        mVersionInfo.setText(versionText);
        LayoutUtility.setTextSize(mVersionInfo, LIST_TEXT_SIZE);
    }

    /**
     * 押されたときの処理
     *
     * @param view 押されたViewクラス
     */
    @Override
    public void onClick(View view) {

        // Views are matched by reference, so a click from any view not held in these five fields
        // does nothing.
        if (view == mBtnCloseRange) {
            // Same finish-then-slideDown pair as the back key in onKeyDown, so both ways out
            // animate alike.
            finish();
            slideDown();
        } else if (view == mBtnFaq) {
            // Each row builds the same intent, putting the page address under the "URL" key and
            // the header title under "HeaderText". Adding a row means repeating this block with
            // its own values.
            Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
            intent.putExtra("URL", "https://api.karaoke-app.example/pages/faq");
            intent.putExtra("HeaderText", "よくある質問");
            startActivity(intent);
            slideRight();
        } else if (view == mBtnUsagePolicy) {
            Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
            intent.putExtra("URL", "https://api.karaoke-app.example/pages/terms_of_service");
            intent.putExtra("HeaderText", "利用規約");
            startActivity(intent);
            slideRight();
        } else if (view == mBtnLicense) {
            Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
            intent.putExtra("URL", "https://api.karaoke-app.example/pages/licence");
            intent.putExtra("HeaderText", "ライセンス情報");
            startActivity(intent);
            slideRight();
        } else if (view == mBtnPrivacy) {
            Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
            intent.putExtra("URL", "https://api.karaoke-app.example/pages/privacy_policy");
            intent.putExtra("HeaderText", "プライバシーポリシー");
            startActivity(intent);
            slideRight();
        }
    }

    /**
     * key入力検知
     *
     * @param keyCode キーID
     * @param event   キーイベント
     * @return 戻るキーの場合はfalse、それ以外は親クラスの結果
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is handled here instead of by the default, so it closes with slideDown.
            // Returning false skips super.onKeyDown for this key.
            case KeyEvent.KEYCODE_BACK:
                finish();
                slideDown();
                return false;
            default:
                break;
        }

        // Every other key gets the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
