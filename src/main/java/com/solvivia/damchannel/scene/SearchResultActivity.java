/*
 * Shows artist search results for the word passed as "SEARCH_WORD" in the launching Intent. Each
 * onResume starts an AsyncTask that shows a progress dialog and calls the search API off the main
 * thread. It then turns the JSON "list" array into SearchResultData items wrapped in a new
 * ListSearchResultAdapter. On the main thread it either installs that adapter or shows a
 * connection error dialog. Because the search runs on every resume, returning to this screen
 * fetches the list again. The header back button and the back key both finish with slideLeft.
 */
package com.solvivia.damchannel.scene;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvivia.damchannel.R;
import com.solvivia.damchannel.data.ListSearchResultAdapter;
import com.solvivia.damchannel.data.SearchResultData;
import com.solvivia.damchannel.utility.ApiAccessUtil;
import com.solvivia.damchannel.utility.Define;
import com.solvivia.damchannel.utility.EventTracker;
import com.solvivia.damchannel.utility.FooterMenuView;
import com.solvivia.damchannel.utility.LayoutUtility;
import com.squareup.okhttp.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Null if the Intent has no "SEARCH_WORD" extra. It is both the header text and the search
     * query.
     */
    String m_strTitle;
    /**
     * Gives the anonymous AsyncTask and dialog builder a reference to this Activity to use as
     * Context.
     */
    SearchResultActivity m_this;
    FooterMenuView footerMenuView;

    LinearLayout mLayoutBack;
    ListView mListView;
    TextView mSearchWord;
    ProgressDialog mProgress;

    ListSearchResultAdapter mListSearchResultAdapter;
    /**
     * Reassigned for each array element, so after a search it holds the last artist parsed.
     */
    SearchResultData mItemResult;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_this = this;

        m_strTitle = getIntent().getStringExtra("SEARCH_WORD");

        this.setContentView(R.layout.activity_search_result);
        setLayout();

        // init needs the content view already set, since it is given the search_result_root view.
        footerMenuView = new FooterMenuView(this);
        setLayout();
        footerMenuView.init(findViewById(R.id.search_result_root), this, 0);
    }

    /**
     * 各Viewの再設定
     */
    @Override
    protected void setLayout() {
        mLayoutBack = (LinearLayout) findViewById(R.id.layout_back);
        LayoutUtility.convertSize(mLayoutBack, LayoutParams.WRAP_CONTENT, 108);
        LayoutUtility.setScaleMargins(mLayoutBack, 20, 0);
        mLayoutBack.setOnClickListener(this);

        //アイコン
        ImageView img = (ImageView) findViewById(R.id.img_left_arrow);
        LayoutUtility.convertSize(img, 42, 42);

        //文字
        TextView text = (TextView) findViewById(R.id.text_back);
        LayoutUtility.setTextSize(text, 32);

        FrameLayout headerLayout = (FrameLayout) findViewById(R.id.header);
        LayoutUtility.convertSize(headerLayout, LayoutParams.MATCH_PARENT, 108);

        LayoutUtility.convertSize(findViewById(R.id.header), LayoutParams.MATCH_PARENT, 108);

        mSearchWord = (TextView) findViewById(R.id.header_search_word);
        mSearchWord.setText(m_strTitle);
        LayoutUtility.setTextSize(mSearchWord,32);

        mListView = (ListView) findViewById(R.id.list_view_search_result);

        // Created on each setLayout call. The search task shows and dismisses whichever instance
        // this field holds when it runs.
        mProgress = new ProgressDialog(this);
        mProgress.setMessage(getString(R.string.massage_load));

        // Hidden again by tapTextView.
        TextView popup_view = (TextView)findViewById(R.id.popup_view);
        LayoutUtility.setScalePadding(popup_view,10,20,10,20);
        LayoutUtility.setScaleMargins(popup_view,20,149,20,0);
        LayoutUtility.setTextSize(popup_view,34);
    }

    /**
     * Activity 再開
     *
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Also runs on the first start, since onResume follows onCreate, so the list loads without
        // any other trigger.
        searchArtist(m_strTitle);
    }

    /**
     * クリック処理
     *
     */
    public void onClick(View v) {
        if (v == mLayoutBack) {
            finish();
            slideLeft();
        }
    }

    /**
     * アーティスト検索
     *
     */
    public void searchArtist(final String word) {
        new AsyncTask<Void, Void, Void>() {
            // Written in doInBackground and read in onPostExecute. AsyncTask orders these two
            // calls, so the read sees the write.
            Boolean isError;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgress.show();
                isError = false;
                // Reports the search word on every run, including each re-fetch on resume.
                EventTracker.search(word);
            }

            @Override
            protected Void doInBackground(Void... params) {

                ApiAccessUtil apiAccessUtil = new ApiAccessUtil(m_this);
                Response response = apiAccessUtil.fncGetSearchArtists(word);
                // Logs the Response object itself, or "null" when no response came back.
                Define.devLog("APIレスポンスコード", String.valueOf(response));

                // A null response or a non-2xx status counts as an error, the same as a parse
                // failure below.
                if (response != null && response.isSuccessful()) {

                    // A parse failure sets isError too, so onPostExecute shows the connection
                    // error dialog instead of the list that an earlier search left behind.
                    try {
                        JSONObject jo = new JSONObject(response.body().string());

                        ArrayList<SearchResultData> listSearchResultData = new ArrayList<>();

                        // Every element needs "name", "artist_no" and "isFav". One missing key
                        // throws and fails the whole search. An empty array gives an adapter with
                        // zero rows.
                        JSONArray arr = jo.getJSONArray("list");
                        //インデックス毎にループ取得
                        for (int i = 0; i < arr.length(); i++) {
                            //アーティスト情報抽出
                            JSONObject json = (JSONObject) arr.get(i);

                            mItemResult = new SearchResultData();

                            mItemResult.setArtistName(json.getString("name"));
                            mItemResult.setArtistNumber(json.getInt("artist_no"));
                            mItemResult.setFavorite(json.getBoolean("isFav"));
                            listSearchResultData.add(mItemResult);
                        }
                        // Built on the background thread but attached to the ListView only in
                        // onPostExecute on the main thread.
                        mListSearchResultAdapter = new ListSearchResultAdapter(m_this, m_this, listSearchResultData);
                    } catch (Exception e) {
                        e.printStackTrace();
                        isError = true;
                    }
                } else {
                    isError = true;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // On error the ListView keeps whatever adapter it had before. Only a successful
                // search replaces it.
                if (!isError) {
                    mListView.setAdapter(mListSearchResultAdapter);
                    mListSearchResultAdapter.notifyDataSetChanged();
                } else {
                    new AlertDialog.Builder(m_this)
                            .setTitle(getString(R.string.connection_error_title))
                            .setMessage(getString(R.string.connection_error_massage))
                            .setNegativeButton("OK", null)
                            .show();
                }

                // Dismissed on both the success and the error path.
                if (mProgress.isShowing()) {
                    mProgress.dismiss();
                }
            }
            
        }.execute();
    }

    @Override
    public boolean onKeyDown(int nKeyCode, KeyEvent event)
    {
        // Handles the back key here without calling super, finishing with the same slideLeft as
        // the header back button.
        switch ( nKeyCode ){
            case KeyEvent.KEYCODE_BACK:
                finish();
                this.slideLeft();
                return false;
            default:
                return super.onKeyDown( nKeyCode, event );
        }
    }

    /**
     * INVISIBLE hides the popup but keeps its space in the layout.
     */
    public void tapTextView(View v){
        findViewById(R.id.popup_view).setVisibility(View.INVISIBLE);
    }
}
