/*
 * Shows one top-menu content list in a pull-to-refresh ListView: pick-up articles, channel TV
 * videos, events or tweets, chosen by the "type" argument. For each content kind,
 * fncGetContentData starts an AsyncTask that fetches a page through ApiAccessUtil and parses the
 * JSON "next" and "list" fields off the main thread. Back on the main thread, the task appends the
 * rows to a list owned by TopMenuActivity and then either binds a new adapter or notifies the
 * current one. Paging is driven by onScroll: reaching the last row requests m_strNext unless a
 * load is running, this type's static isLoadComplete flag is set, or a connection alert was just
 * shown. Tapping a row opens NewsWebViewActivity with the URLs of every loaded row.
 * TopContentAdapter builds one cell layout per NewsType, and channel TV cells embed WebViews that
 * the activity's youtubeWebViewList tracks so the lifecycle callbacks can pause, resume and
 * destroy them.
 */
package com.solvivia.damchannel.scene;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvivia.damchannel.R;
import com.solvivia.damchannel.data.ImageData;
import com.solvivia.damchannel.data.NewsContentData;
import com.solvivia.damchannel.data.NewsType;
import com.solvivia.damchannel.data.SubMenuContent;
import com.solvivia.damchannel.data.TwitterData;
import com.solvivia.damchannel.data.TwitterDataAdapter;
import com.solvivia.damchannel.utility.Analytics.FirebaseAnalyticsManager;
import com.solvivia.damchannel.utility.ApiAccessUtil;
import com.solvivia.damchannel.utility.EmbedWebView;
import com.solvivia.damchannel.utility.LayoutUtility;
import com.solvivia.damchannel.utility.RoundImageView;
import com.solvivia.damchannel.utility.Utility;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener for row taps, list scrolling, pull-to-refresh and the register button,
 * so each callback below branches on m_Type or on the clicked view.
 */
public class TopContentFragment extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private ListView mListView;
    /**
     * Bound to mListView for every type except TOPICS; a first-page load replaces it with a fresh
     * instance bound to the newly created list.
     */
    private TopContentAdapter mAdapter;
    /**
     * Used only for TOPICS; onCreateView creates it with no list, and after a load it is swapped
     * for one bound to mAryTweetData.
     */
    private TwitterDataAdapter mTwitterAdapter;

    /**
     * Since-id of the next page, parsed from the response's "next" field on a background thread;
     * onScroll passes it to fncGetContentData.
     */
    private String m_strNext;
    /**
     * True from the start of fncGetContentData until the task's onPostExecute runs; while true,
     * onScroll will not start another request.
     */
    private Boolean isLoading;
    /**
     * Set in onCreate and cleared after the first onStart load, so a recreated view does not
     * refetch the first page just because it started again.
     */
    private Boolean isInitLoad;
    /**
     * Tweet list shared with TopMenuActivity.m_TwitterData; TOPICS rows and the URL list handed to
     * the detail screen both come from it.
     */
    ArrayList<TwitterData> mAryTweetData;

    /**
     * Cleared whenever a connection alert is requested and set again once the user scrolls back
     * from the list end, so a failed page is not re-requested on every scroll event while the list
     * stays at the bottom.
     */
    private Boolean isShowAlert;

    /**
     * Root view of the fragment; every loader stops its refresh spinner at the end of
     * onPostExecute.
     */
    private SwipeRefreshLayout mLayout;
    /**
     * Header shown for EVENT when there are no events; it is added in onCreateView and then
     * removed or re-added after each first-page load.
     */
    private FrameLayout mLayoutNoEvent;
    /**
     * No-favorite header built by fncSetNoFavorite, together with the star image, message text and
     * register button declared below.
     */
    private FrameLayout mLayoutNoFavorite;
    private ImageView mImgStar;
    private TextView mTextNoFavorite;
    private Button mBtnRegister;
    private TextView mTextNoEvent;

    /**
     * Host activity, cast from getActivity(); it holds the loaded data lists, the progress
     * indicator, the embedded video WebView list and the fullscreen video container.
     */
    private TopMenuActivity mParentActivity;

    /**
     * Content kind read from the "type" argument; it selects the data list, the adapter, the
     * loader branch and the isLoadComplete slot.
     */
    public SubMenuContent m_Type;

    /**
     * Reads an int under the "type" key of the fragment arguments, so the fragment must be created
     * with arguments. It also arms the first load and the alert flag before any view exists.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_Type = SubMenuContent.getContent(getArguments().getInt("type"));

        isShowAlert = true;
        isInitLoad = true;
        // Stays null until a response carries a "next" value; fncGetContentData treats a null
        // since-id as a first-page load.
        m_strNext = null;
    }

    /**
     * Builds the list from whatever data the activity already holds, so a recreated view shows
     * cached rows right away while onStart decides whether to refetch.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Reset for each new view, so paging in this view is not blocked by a flag left over from
        // an earlier one.
        isLoading = false;
        mParentActivity = ((TopMenuActivity) getActivity());
        // Entries from the previous view were destroyed in onDestroyView; the adapter adds the new
        // cells' WebViews as it builds them.
        if (m_Type == SubMenuContent.DAM_CHANNEL_TV) {
            mParentActivity.youtubeWebViewList.clear();
        }

        ArrayList<NewsContentData> aryContentData = null;
        mAryTweetData = null;

        switch (m_Type) {
            case PICK_UP:
                aryContentData = ((TopMenuActivity) getActivity()).m_PickUpData;
                break;
            case DAM_CHANNEL_TV:
                // m_NewsData is indexed by the type's int value minus 2; if getInt() gave 3, the
                // list used would be m_NewsData[1]. The DAM_CHANNEL_TV loader uses the same
                // offset.
                aryContentData = ((TopMenuActivity) getActivity()).m_NewsData[m_Type.getInt() - 2];
                break;
            case EVENT:
                aryContentData = ((TopMenuActivity) getActivity()).m_EventData;
                break;
            case TOPICS:
                // TOPICS leaves aryContentData null, because its rows come from mAryTweetData
                // through mTwitterAdapter.
                mAryTweetData = (((TopMenuActivity) getActivity()).m_TwitterData);
            default:
                break;
        }

        // Inflated without a parent; the returned view is what the fragment manager attaches to
        // the container.
        mLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.fragment_top_list, null);
        mLayout.setOnRefreshListener(this);
        mListView = (ListView) mLayout.findViewById(R.id.list_view);
        // A drawable with color 0 makes the row divider transparent.
        mListView.setDivider(new ColorDrawable(0));

        // The no-event header is added before setAdapter below, while the list has no adapter yet.
        if (m_Type == SubMenuContent.EVENT) {
            fncSetNoEvent(inflater);
        }

        // TOPICS starts with an adapter that has no list; the other types bind the cached activity
        // list directly, so rows appended to it show after a notify.
        if (m_Type == SubMenuContent.TOPICS) {
            mTwitterAdapter = new TwitterDataAdapter(getContext());
            mListView.setAdapter(mTwitterAdapter);
        } else {
            mAdapter = new TopContentAdapter(getContext());
            mAdapter.fncSetList(aryContentData);
            mListView.setAdapter(mAdapter);
        }
        // TV rows get an empty selector and no item click listener, so a tap on a video row opens
        // no detail page; those rows log taps through their WebView touch listener instead.
        if (m_Type == SubMenuContent.DAM_CHANNEL_TV) {
            mListView.setSelector(new StateListDrawable());
        } else {
            mListView.setOnItemClickListener(this);
        }
        mListView.setOnScrollListener(this);

        return mLayout;
    }

    /**
     * Loads the first page on the first start. Later starts refetch only EVENT and TOPICS, and
     * only while the static NewsWebViewActivity.isTappedCell is false; the other types keep the
     * rows they already loaded.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (isInitLoad) {
            fncGetContentData(ApiAccessUtil.NO_SINCE_ID);
            isInitLoad = false;
        } else if (!NewsWebViewActivity.isTappedCell) {
            if (m_Type == SubMenuContent.EVENT || m_Type == SubMenuContent.TOPICS) {
                fncGetContentData(ApiAccessUtil.NO_SINCE_ID);
            }
        }
    }

    /**
     * Detaches the adapter and, for channel TV, clears the history and cache of every registered
     * WebView and destroys it, before the base class tears the view down.
     */
    @Override
    public void onDestroyView() {
        mListView.setAdapter(null);

        if (m_Type == SubMenuContent.DAM_CHANNEL_TV) {
            for (WebView webview : mParentActivity.youtubeWebViewList) {
                webview.clearHistory();
                webview.clearCache(true);
                webview.destroy();
            }
        }

        super.onDestroyView();
    }

    /**
     * For channel TV, calls destroy on every WebView still held in the activity's
     * youtubeWebViewList.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (m_Type == SubMenuContent.DAM_CHANNEL_TV) {
            for (WebView webview : mParentActivity.youtubeWebViewList) {
                webview.destroy();
            }
        }
    }

    /**
     * onPause and onStop both call WebView.onPause on every registered channel TV WebView;
     * onResume calls WebView.onResume on the same list.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (m_Type == SubMenuContent.DAM_CHANNEL_TV) {
            for (WebView webview : mParentActivity.youtubeWebViewList) {
                webview.onPause();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (m_Type == SubMenuContent.DAM_CHANNEL_TV) {
            for (WebView webview : mParentActivity.youtubeWebViewList) {
                webview.onPause();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (m_Type == SubMenuContent.DAM_CHANNEL_TV) {
            for (WebView webview : mParentActivity.youtubeWebViewList) {
                webview.onResume();
            }
        }
    }

    /**
     * Builds the no-favorite header: a star image, a message and a register button whose clicks
     * reach onClick. Sizes and margins are passed in units that LayoutUtility scales.
     */
    public void fncSetNoFavorite(LayoutInflater inflater) {
        mLayoutNoFavorite = (FrameLayout) inflater.inflate(R.layout.fragment_no_favorite, null);
        mImgStar = (ImageView) mLayoutNoFavorite.findViewById(R.id.img_star);
        LayoutUtility.convertSize(mImgStar, 82, 82);
        LayoutUtility.setScaleMargins(mImgStar, -1, 160);

        mTextNoFavorite = (TextView) mLayoutNoFavorite.findViewById(R.id.text_no_favorite);
        LayoutUtility.setScaleMargins(mTextNoFavorite, -1, 40, -1, 50);
        LayoutUtility.setTextSize(mTextNoFavorite, 30.0f);
        mTextNoFavorite.setLineSpacing(mTextNoFavorite.getTextSize() * 1.8f, 0);

        mBtnRegister = (Button) mLayoutNoFavorite.findViewById(R.id.btn_register);
        LayoutUtility.convertSize(mBtnRegister, 520, 70);
        LayoutUtility.setTextSize(mBtnRegister, 32.0f);
        mBtnRegister.setOnClickListener(this);

        // Added as non-selectable, so taps on the header do not reach onItemClick.
        mListView.addHeaderView(mLayoutNoFavorite, null, false);
    }

    /**
     * Builds the no-event header: a single message placed lower on the screen than the no-favorite
     * text, added to the list as a non-selectable header.
     */
    public void fncSetNoEvent(LayoutInflater inflater) {
        mLayoutNoEvent = (FrameLayout) inflater.inflate(R.layout.fragment_no_event, null);
        mTextNoEvent = (TextView) mLayoutNoEvent.findViewById(R.id.text_no_event);
        LayoutUtility.setScaleMargins(mTextNoEvent, -1, 292, -1, 50);
        LayoutUtility.setTextSize(mTextNoEvent, 30.0f);
        mTextNoEvent.setLineSpacing(mTextNoEvent.getTextSize() * 1.8f, 0);

        mListView.addHeaderView(mLayoutNoEvent, null, false);
    }

    /**
     * Opens NewsWebViewActivity at the tapped article. It passes the link as the first page, the
     * type's int, iIndex as the start position and the URL list built from every row the adapter
     * holds, so the detail screen can step through the whole list; slideRight runs after
     * startActivity.
     */
    public void fncSendArticleDetail(int iIndex, NewsContentData aContentData) {
        ArrayList<String> aryUrlID = Utility.fncGetUrlList(mAdapter.mListData);

        Intent intent = new Intent(getActivity(), NewsWebViewActivity.class);
        intent.putExtra("init_load", aContentData.m_strLink);
        intent.putExtra("load_type", m_Type.getInt());
        intent.putExtra("index_num", iIndex);
        intent.putExtra("url_list", aryUrlID);
        intent.putExtra("cell_tapped", true);
        intent.putExtra("footer_tab_number", 1);
        startActivity(intent);

        mParentActivity.slideRight();
    }

    /**
     * Same as fncSendArticleDetail, but for tweets: the URL list comes from mAryTweetData and the
     * first page from the tweet's own URL.
     */
    public void fncSendTwitterDetail(int iIndex, TwitterData aTwitterData) {
        ArrayList<String> aryUrlID = Utility.fncGetTwitterUrlList(mAryTweetData);

        Intent intent = new Intent(getActivity(), NewsWebViewActivity.class);
        intent.putExtra("init_load", aTwitterData.get_url());
        intent.putExtra("load_type", SubMenuContent.TOPICS);
        intent.putExtra("index_num", iIndex);
        intent.putExtra("url_list", aryUrlID);
        intent.putExtra("cell_tapped", true);
        intent.putExtra("footer_tab_number", 1);
        startActivity(intent);

        mParentActivity.slideRight();
    }

    /**
     * Starts one AsyncTask for m_Type. onPreExecute, on the main thread, shows progress and, for a
     * null since-id, replaces the activity's list with an empty one. doInBackground fetches the
     * page and parses it into the task's own aryAddData. onPostExecute appends, rebinds or
     * notifies, and clears the loading state. A failed response or any exception while parsing
     * sets isError, which shows fncShowConnectionAlert and leaves the list untouched.
     */
    public void fncGetContentData(final String a_strSinceId) {
        // Set before the task starts, so a scroll event during the request cannot issue a
        // duplicate one.
        isLoading = true;
        switch (m_Type) {
            case PICK_UP:
                new AsyncTask<Void, Void, Void>() {
                    // isAddLoad tells onPostExecute whether to notify the bound adapter (a later
                    // page) or to bind a new one (a first page).
                    boolean isError, isAddLoad;
                    ArrayList<NewsContentData> aryAddData;

                    // Runs on the main thread before the request.
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        mParentActivity.fncShowProgress();
                        aryAddData = new ArrayList<>();

                        // A null since-id means a first-page load. The activity's list is replaced
                        // here, so until onPostExecute binds a new adapter, the old one still
                        // points at the previous list.
                        if (a_strSinceId == null) {
                            ((TopMenuActivity) getActivity()).m_PickUpData = new ArrayList<>();
                            isAddLoad = false;
                        } else {
                            isAddLoad = true;
                        }
                        isError = false;
                    }

                    // Runs on a background thread; only local task fields, m_strNext and the
                    // static flag are written here.
                    @Override
                    protected Void doInBackground(Void... params) {

                        Response aResponse = new ApiAccessUtil(getContext()).fncGetPickUp(a_strSinceId);

                        // A null Response is treated the same as any status other than 200: both
                        // set isError.
                        if (aResponse != null && aResponse.code() == 200) {
                            try {
                                JSONObject json = new JSONObject(aResponse.body().string());

                                // A JSON null "next" marks the last page and stops onScroll from
                                // paging this type; otherwise the next since-id is stored for
                                // onScroll.
                                if (json.get("next") == JSONObject.NULL) {
                                    // The flag lives in a static array on TopMenuActivity, indexed
                                    // by the type's int, so it persists across fragment instances
                                    // of the same type.
                                    TopMenuActivity.isLoadComplete[m_Type.getInt()] = true;
                                } else {
                                    TopMenuActivity.isLoadComplete[m_Type.getInt()] = false;
                                    m_strNext = ApiAccessUtil.fncGetNextSinceId(json.getString("next"));
                                }

                                // If "list" is absent, getJSONArray throws and the load counts as
                                // an error; an empty array adds nothing but still succeeds.
                                JSONArray aryList = json.getJSONArray("list");
                                if (aryList.length() > 0) {
                                    for (int i = 0; i < aryList.length(); i++) {
                                        NewsContentData aContentData = new NewsContentData(aryList.getJSONObject(i));
                                        aryAddData.add(aContentData);
                                    }
                                }
                            } catch (Exception e) {
                                isError = true;
                            }

                        } else {
                            isError = true;
                        }

                        return null;
                    }

                    // Runs on the main thread after the request. The early return below means
                    // that, once the fragment has left its activity, neither the alert nor the
                    // progress hide happens.
                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        // The screen was left while the request ran: nothing is left to update.
                        if (getActivity() == null) return;

                        // On success the new rows are appended to the activity's list, which the
                        // adapter reads directly.
                        if (!isError) {
                            if (aryAddData.size() > 0) {
                                ((TopMenuActivity) getActivity()).m_PickUpData.addAll(aryAddData);
                            }

                            // A first page binds a new adapter to the list created in
                            // onPreExecute; a later page only notifies, because the bound adapter
                            // already holds the same list object.
                            if (!isAddLoad) {
                                mAdapter = new TopContentAdapter(getContext());
                                mAdapter.fncSetList(((TopMenuActivity) getActivity()).m_PickUpData);
                                mListView.setAdapter(mAdapter);
                            } else {
                                mAdapter.notifyDataSetChanged();
                            }
                        } else {
                            fncShowConnectionAlert();
                        }

                        isLoading = false;
                        // Stops the pull-to-refresh spinner when the load came from onRefresh;
                        // loads started in other ways leave it as it is.
                        if (mLayout.isRefreshing()) {
                            mLayout.setRefreshing(false);
                        }
                        mParentActivity.fncHideProgress();
                    }
                }.execute();
                break;

            case DAM_CHANNEL_TV:
                // Same m_NewsData slot as in onCreateView: the type's int minus 2.
                final int index = m_Type.getInt() - 2;
                new AsyncTask<Void, Void, Void>() {
                    boolean isError, isAddLoad;
                    ArrayList<NewsContentData> aryAddData;

                    // Same preparation as the pick-up branch, but here the progress indicator is
                    // shown after the list reset.
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        aryAddData = new ArrayList<>();

                        if (a_strSinceId == null) {
                            ((TopMenuActivity) getActivity()).m_NewsData[index] = new ArrayList<>();
                            isAddLoad = false;
                        } else {
                            isAddLoad = true;
                        }
                        mParentActivity.fncShowProgress();
                        isError = false;
                    }

                    @Override
                    protected Void doInBackground(Void... params) {

                        Response aResponse = new ApiAccessUtil(getContext()).fncGetNewsPublisher(m_Type, a_strSinceId);

                        // This branch accepts any 2xx status, while the other branches require
                        // exactly 200.
                        if (aResponse != null && aResponse.isSuccessful()) {
                            try {
                                JSONObject json = new JSONObject(aResponse.body().string());

                                if (json.get("next") == JSONObject.NULL) {
                                    TopMenuActivity.isLoadComplete[m_Type.getInt()] = true;
                                } else {
                                    TopMenuActivity.isLoadComplete[m_Type.getInt()] = false;
                                    m_strNext = ApiAccessUtil.fncGetNextSinceId(json.getString("next"));
                                }

                                JSONArray aryList = json.getJSONArray("list");

                                // A first page begins with a TITLE row that carries no data and is
                                // rendered as the channel header cell; later pages add no header.
                                if (m_Type == SubMenuContent.DAM_CHANNEL_TV && !isAddLoad) {
                                    NewsContentData data = new NewsContentData();
                                    data.mType = NewsType.TITLE;
                                    aryAddData.add(data);
                                }


                                for (int i = 0; i < aryList.length(); i++) {
                                    NewsContentData aContentData = new NewsContentData(aryList.getJSONObject(i));
                                    // Every parsed row that is not MOVIE_AND_TITLE is shown with
                                    // the compact CELL_TYPE layout.
                                    if (aContentData.mType != NewsType.MOVIE_AND_TITLE) {
                                        aContentData.mType = NewsType.CELL_TYPE;
                                    }
                                    aryAddData.add(aContentData);
                                }

                            } catch (Exception e) {
                                isError = true;
                            }
                        } else {
                            isError = true;
                        }

                        return null;
                    }

                    // Same completion steps as the pick-up branch, applied to m_NewsData[index].
                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        // The screen was left while the request ran: nothing is left to update.
                        if (getActivity() == null) return;

                        if (!isError) {
                            if (aryAddData.size() > 0) {
                                ((TopMenuActivity) getActivity()).m_NewsData[index].addAll(aryAddData);
                            }
                            if (!isAddLoad) {
                                mAdapter = new TopContentAdapter(getContext());
                                mAdapter.fncSetList(((TopMenuActivity) getActivity()).m_NewsData[index]);
                                mListView.setAdapter(mAdapter);
                            } else {
                                mAdapter.notifyDataSetChanged();
                            }
                        } else {
                            fncShowConnectionAlert();
                        }

                        isLoading = false;
                        if (mLayout.isRefreshing()) {
                            mLayout.setRefreshing(false);
                        }
                        mParentActivity.fncHideProgress();
                    }
                }.execute();
                break;
            case EVENT:
                new AsyncTask<Void, Void, Void>() {
                    boolean isError, isAddLoad;
                    ArrayList<NewsContentData> aryAddData;

                    // Event loads reset m_EventData on a first page, just as the other branches
                    // reset their lists.
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        mParentActivity.fncShowProgress();
                        aryAddData = new ArrayList<>();
                        if (a_strSinceId == null) {
                            ((TopMenuActivity) getActivity()).m_EventData = new ArrayList<>();
                            isAddLoad = false;
                        } else {
                            isAddLoad = true;
                        }
                        isError = false;
                    }

                    @Override
                    protected Void doInBackground(Void... params) {

                        Response aResponse = new ApiAccessUtil(getContext()).fncGetNewsPublisher(m_Type, a_strSinceId);

                        if (aResponse != null && aResponse.code() == 200) {
                            try {
                                JSONObject json = new JSONObject(aResponse.body().string());

                                if (json.get("next") == JSONObject.NULL) {
                                    TopMenuActivity.isLoadComplete[m_Type.getInt()] = true;
                                } else {
                                    TopMenuActivity.isLoadComplete[m_Type.getInt()] = false;
                                    m_strNext = ApiAccessUtil.fncGetNextSinceId(json.getString("next"));
                                }

                                JSONArray aryList = json.getJSONArray("list");

                                if (aryList.length() > 0) {
                                    aryAddData = new ArrayList<>();
                                    for (int i = 0; i < aryList.length(); i++) {
                                        NewsContentData aContentData = new NewsContentData(aryList.getJSONObject(i));
                                        // Every event is forced to TEXT_ONLY, which the adapter
                                        // renders as an event card.
                                        aContentData.mType = NewsType.TEXT_ONLY;
                                        aryAddData.add(aContentData);
                                    }
                                }
                            } catch (Exception e) {
                                isError = true;
                            }
                        } else {
                            isError = true;
                        }

                        return null;
                    }

                    // Besides the usual append and rebind, a first page also switches the no-event
                    // header on or off to match the result.
                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        // The screen was left while the request ran: nothing is left to update.
                        if (getActivity() == null) return;

                        if (!isError) {
                            if (aryAddData.size() > 0) {
                                ((TopMenuActivity) getActivity()).m_EventData.addAll(aryAddData);
                            }

                            if (!isAddLoad) {
                                mAdapter = new TopContentAdapter(getContext());
                                mAdapter.fncSetList(((TopMenuActivity) getActivity()).m_EventData);
                                // After a first page, the no-event header is removed if events
                                // arrived, or re-added if none arrived and it is absent. The
                                // adapter is detached before addHeaderView because older ListView
                                // versions accept header views only while no adapter is set.
                                if (((TopMenuActivity) getActivity()).m_EventData.size() > 0 && mListView.getHeaderViewsCount() > 0) {
                                    mListView.removeHeaderView(mLayoutNoEvent);
                                    // setDivider(null) removes the divider drawable once event
                                    // cards are shown.
                                    mListView.setDivider(null);
                                } else if (mListView.getHeaderViewsCount() == 0 && ((TopMenuActivity) getActivity()).m_EventData.size() == 0) {
                                    mListView.setAdapter(null);
                                    mListView.addHeaderView(mLayoutNoEvent, null, false);
                                }
                                // setAdapter runs after the header change, so the list wraps the
                                // adapter together with the current set of header views.
                                mListView.setAdapter(mAdapter);
                            } else {
                                mAdapter.notifyDataSetChanged();
                            }
                        } else {
                            fncShowConnectionAlert();
                        }

                        isLoading = false;
                        if (mLayout.isRefreshing()) {
                            mLayout.setRefreshing(false);
                        }
                        mParentActivity.fncHideProgress();
                    }
                }.execute();
                break;
            case TOPICS:
                new AsyncTask<Void, Void, Void>() {
                    boolean isError, isAddLoad;
                    ArrayList<TwitterData> aryAddData;

                    // A first tweet page creates one new list and stores it both in the activity
                    // and in mAryTweetData, so later appends reach both.
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        mParentActivity.fncShowProgress();
                        aryAddData = new ArrayList<>();
                        if (a_strSinceId == null) {
                            mAryTweetData = ((TopMenuActivity) getActivity()).m_TwitterData = new ArrayList<>();
                            isAddLoad = false;
                        } else {
                            isAddLoad = true;
                        }
                        isError = false;
                    }

                    // Uses the activity itself as the context for ApiAccessUtil; the parsing steps
                    // match the other branches.
                    @Override
                    protected Void doInBackground(Void... params) {

                        Response aResponse = new ApiAccessUtil(getActivity()).fncGetTopics(a_strSinceId);

                        if (aResponse != null && aResponse.code() == 200) {
                            try {
                                JSONObject json = new JSONObject(aResponse.body().string());

                                if (json.get("next") == JSONObject.NULL) {
                                    TopMenuActivity.isLoadComplete[m_Type.getInt()] = true;
                                } else {
                                    TopMenuActivity.isLoadComplete[m_Type.getInt()] = false;
                                    m_strNext = ApiAccessUtil.fncGetNextSinceId(json.getString("next"));
                                }

                                JSONArray aryList = json.getJSONArray("list");
                                if (aryList.length() > 0) {
                                    for (int i = 0; i < aryList.length(); i++) {
                                        TwitterData aTwitterData = new TwitterData(aryList.getJSONObject(i));
                                        // Rows join the fragment's mAryTweetData, the list that the
                                        // adapter is bound to, in onPostExecute on the main thread.
                                        aryAddData.add(aTwitterData);
                                    }
                                }
                            } catch (Exception e) {
                                isError = true;
                            }
                        } else {
                            isError = true;
                        }

                        return null;
                    }

                    // Nothing is updated once the fragment has left its activity; otherwise the
                    // tweets are appended and the adapter is rebound or notified.
                    @Override
                    protected void onPostExecute(Void result) {
                        if (getActivity() == null) return;
                        if (!isError) {
                            // Appended on the main thread; after a first page, this is the list
                            // created in onPreExecute.
                            mAryTweetData.addAll(aryAddData);

                            // The adapter built in onCreateView has no list, and a fresh load made a
                            // new mAryTweetData: either way it is swapped for one bound to
                            // mAryTweetData; later pages only notify it.
                            if (!isAddLoad || mTwitterAdapter.getCount() == 0) {
                                // The new adapter is bound to mAryTweetData itself, so later
                                // appends show after a notify.
                                mTwitterAdapter = new TwitterDataAdapter(getContext(), mAryTweetData);
                                mListView.setAdapter(mTwitterAdapter);
                            }

                            // Called in both cases; for a later page it is the step that makes the
                            // appended tweets appear.
                            mTwitterAdapter.notifyDataSetChanged();
                        } else {
                            fncShowConnectionAlert();
                        }

                        isLoading = false;
                        if (mLayout.isRefreshing()) {
                            mLayout.setRefreshing(false);
                        }
                        mParentActivity.fncHideProgress();
                    }
                }.execute();
                break;

            default:
                break;
        }
    }

    /**
     * Shows the shared connection-error dialog unless one is already up. In either case it clears
     * isShowAlert, so onScroll stops requesting pages until the user scrolls away from the bottom.
     */
    public void fncShowConnectionAlert() {
        // The dialog is stored in a static field on TopMenuActivity, so fragments sharing it show
        // at most one alert at a time. Pressing OK or cancelling it clears the field, which allows
        // the next failure to show an alert again.
        if (TopMenuActivity.mConnectionAlert == null) {
            TopMenuActivity.mConnectionAlert = new AlertDialog.Builder(mParentActivity)
                    .setTitle(getString(R.string.connection_error_title))
                    .setMessage(getString(R.string.connection_error_massage))
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        // Tapping OK clears the static reference, so the next failure can show a
                        // new dialog.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TopMenuActivity.mConnectionAlert = null;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Dismissing the dialog with back or an outside tap clears the reference
                        // in the same way.
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            TopMenuActivity.mConnectionAlert = null;
                        }
                    });
            TopMenuActivity.mConnectionAlert.show();
        }
        isShowAlert = false;
    }

    /**
     * Logs the tap to Firebase Analytics with the content type, then opens the detail view for the
     * row. getItemAtPosition resolves the item through any header view, and position is passed on
     * unchanged as the start index.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FirebaseAnalyticsManager.sendTopContentTapEvent(FirebaseAnalytics.getInstance(mParentActivity), m_Type);

        if (m_Type == SubMenuContent.TOPICS) {
            TwitterData aTwitterData = (TwitterData) parent.getItemAtPosition(position);
            fncSendTwitterDetail(position, aTwitterData);
        } else {
            NewsContentData aContentData = (NewsContentData) parent.getItemAtPosition(position);
            fncSendArticleDetail(position, aContentData);
        }
    }

    /**
     * Only the no-favorite register button is wired to this listener; it opens
     * ArtistSearchActivity with the slide transition.
     */
    @Override
    public void onClick(View v) {
        if (mBtnRegister == v) {
            startActivity(new Intent(getActivity(), ArtistSearchActivity.class));

            mParentActivity.slideRight();
        }
    }

    /**
     * Left empty; paging is decided in onScroll alone.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Requests the next page when the last row is visible, no load is running, the type is not
     * marked complete and no alert has just been shown.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With 15 rows, firstVisibleItem 10 and visibleItemCount 5 give 15 >= 15, so m_strNext is
        // requested. totalItemCount > 0 keeps an empty list from triggering a load.
        if (!isLoading && !TopMenuActivity.isLoadComplete[m_Type.getInt()] && totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount && isShowAlert) {
            fncGetContentData(m_strNext);
        } else if (firstVisibleItem + visibleItemCount <= totalItemCount - 1) {
            isShowAlert = true;
        }
    }

    /**
     * Pull-to-refresh reloads the first page for every type; the spinner stops in the task's
     * onPostExecute.
     */
    @Override
    public void onRefresh() {
        isLoading = true;
        fncGetContentData(ApiAccessUtil.NO_SINCE_ID);
    }

    /**
     * Renders NewsContentData rows by their NewsType, inflating one layout per type and reusing a
     * recycled view only when its id matches the type id set at inflation. It reads the list
     * object given to fncSetList directly, so rows the loaders append show after
     * notifyDataSetChanged.
     */
    public class TopContentAdapter extends BaseAdapter {
        /**
         * Margins and sizes below are passed to the LayoutUtility scaling helpers, in the same
         * units as the other sizes in this file.
         */
        private final int TEXT_MARGIN_TOP_BOTTOM = 34;
        private final int TEXT_MARGIN_LEFT_RIGHT = 30;
        private final int TEXT_MARGIN_SMALL_TOP_BOTTOM = 20;
        private final int NEWS_MARGIN_TOP_BOTTOM = 18;
        private final int NEWS_MARGIN_LEFT_RIGHT = 30;
        private final int NEWS_IMAGE_SIZE = 140;

        private final int EVENT_LIST_MARGIN_LEFT_RIGHT = 28;
        private final int EVENT_LIST_SMALL_MARGIN_TOP_BOTTOM = 28;
        private final int EVENT_LIST_LARGE_MARGIN_TOP_BOTTOM = 32;

        /**
         * Obtained from the context's system service in the constructor and used for every cell
         * inflation.
         */
        LayoutInflater mLayoutInflater = null;
        Context mContext;
        ArrayList<NewsContentData> mListData;
        /**
         * Pins the cell whose embedded player went fullscreen at its position, so getView returns
         * that exact view while the pin is kept; mSavedPosition records which position it is.
         */
        HashMap<Integer, View> mViewHashMap = new HashMap<>();
        Integer mSavedPosition = null;

        /**
         * Stores the context for Picasso, the color helpers and the inflater; the list must be set
         * with fncSetList before the adapter is bound.
         */
        public TopContentAdapter(Context context) {
            this.mContext = context;
            this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Keeps a reference to the caller's list rather than a copy, so later changes to that list
         * show in this adapter.
         */
        public void fncSetList(ArrayList<NewsContentData> aListData) {
            mListData = aListData;
        }

        /**
         * Appends to the bound list without notifying; the caller has to call
         * notifyDataSetChanged.
         */
        public void fncAddData(NewsContentData aContentData) {
            mListData.add(aContentData);
        }

        @Override
        public int getCount() {
            return mListData.size();
        }

        @Override
        public Object getItem(int i) {
            return mListData.get(i);
        }

        /**
         * Ids are plain positions, so they change whenever rows are inserted ahead of them.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Returns the pinned view for a pinned position; otherwise it inflates or reuses a view
         * for the row's NewsType and fills it. Each branch sets every view it touches, because a
         * recycled cell of the same type still shows the previous row.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final NewsContentData aContentData = mListData.get(position);

            // A pinned fullscreen cell is returned as it is, without rebinding, so its playing
            // WebView is kept.
            if (mViewHashMap.containsKey(position)) {
                return mViewHashMap.get(position);
            }

            // If the list hands back the pinned view for reuse, the pin is dropped so the view can
            // be rebound here; the key removed is mSavedPosition, the last pinned position.
            if (mViewHashMap.containsValue(convertView)) {
                mViewHashMap.remove(mSavedPosition);
            }

            if (aContentData.mType == NewsType.IMAGE_AND_TITLE) {
                // Views are tagged with their type's id at inflation; a recycled view of another
                // type fails this check, and a new one is inflated instead.
                if (convertView == null || convertView.getId() != aContentData.mType.getId()) {
                    convertView = mLayoutInflater.inflate(R.layout.cell_image_and_title, parent, false);
                    convertView.setId(aContentData.mType.getId());
                }

                LinearLayout aLinearLayout = (LinearLayout) convertView.findViewById(R.id.layout);
                LayoutUtility.setScaleMargins(aLinearLayout, 0, 0, 0, TEXT_MARGIN_TOP_BOTTOM);

                ImageData aImageData = aContentData.mImageData;

                ImageView imgNews = (ImageView) convertView.findViewById(R.id.image);
                // A color from Utility.getRandomRedColor fills the image area behind the
                // placeholder while Picasso loads.
                imgNews.setBackgroundColor(Utility.getRandomRedColor(mContext));
                imgNews.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The height keeps the image's aspect ratio at a width of 750: a 1200 × 800 image
                // gives 750 * 800 / 1200 = 500. Multiplying before dividing keeps integer division
                // from dropping the fraction early.
                int saveHeight = 750 * aImageData.m_nHeight / aImageData.m_nWidth;
                LayoutUtility.convertSize(imgNews, 750, saveHeight);

                // An empty URL skips the Picasso request.
                if (!aContentData.mImageData.m_strUrl.isEmpty()) {
                    Picasso.with(mContext).load(aContentData.mImageData.m_strUrl).placeholder(R.drawable.no_image).into(imgNews);
                }

                RelativeLayout textRelative = (RelativeLayout) convertView.findViewById(R.id.text_layout);
                LayoutUtility.setScaleMargins(textRelative, TEXT_MARGIN_LEFT_RIGHT, TEXT_MARGIN_TOP_BOTTOM, TEXT_MARGIN_LEFT_RIGHT, TEXT_MARGIN_TOP_BOTTOM);

                TextView txtTitle = (TextView) convertView.findViewById(R.id.text);
                txtTitle.setText(aContentData.m_strTitle);
                LayoutUtility.setTextSize(txtTitle, 32);
                // Adds 1.4 times the text size as line spacing with a multiplier of 0, so each
                // line is 1.4 times the text size tall.
                txtTitle.setLineSpacing(txtTitle.getTextSize() * 1.4f, 0);
                Utility.fncSetLetterSpacing(txtTitle);

                // An empty publisher name hides both the date and the publisher views; the else
                // branch makes them visible again for recycled cells.
                if (aContentData.m_strPublisherName.equals("")) {
                    TextView txtDate = (TextView) convertView.findViewById(R.id.text_date);
                    txtDate.setVisibility(View.GONE);

                    TextView txtPublisherName = (TextView) convertView.findViewById(R.id.text_publisher);
                    txtPublisherName.setVisibility(View.GONE);

                } else {
                    TextView txtDate = (TextView) convertView.findViewById(R.id.text_date);
                    txtDate.setVisibility(View.VISIBLE);
                    txtDate.setText(aContentData.m_strPubFormatDate);
                    LayoutUtility.setTextSize(txtDate, 20.0f);
                    LayoutUtility.setScaleMargins(txtDate, 0, TEXT_MARGIN_SMALL_TOP_BOTTOM);

                    TextView txtPublisherName = (TextView) convertView.findViewById(R.id.text_publisher);
                    txtPublisherName.setVisibility(View.VISIBLE);
                    txtPublisherName.setText(aContentData.m_strPublisherName);
                    LayoutUtility.setTextSize(txtPublisherName, 20.0f);
                    LayoutUtility.setScaleMargins(txtPublisherName, 0, TEXT_MARGIN_SMALL_TOP_BOTTOM);
                }
            } else if (aContentData.mType == NewsType.MOVIE_AND_TITLE) {
                if (convertView == null || convertView.getId() != aContentData.mType.getId()) {
                    convertView = mLayoutInflater.inflate(R.layout.cell_movie_and_title, parent, false);
                    convertView.setId(aContentData.mType.getId());
                }

                LinearLayout aLinearLayout = (LinearLayout) convertView.findViewById(R.id.layout);
                LayoutUtility.setScaleMargins(aLinearLayout, 22, 0, 22, TEXT_MARGIN_TOP_BOTTOM);

                RelativeLayout aRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.bandRelativeLayout);
                // The band spans the LayoutUtility.MP width and is 80 units tall.
                LayoutUtility.convertSize(aRelativeLayout, LayoutUtility.MP, 80);

                TextView txtTitle = (TextView) convertView.findViewById(R.id.titleTextView);
                LayoutUtility.setTextSize(txtTitle, 32.0f);
                Utility.fncSetLetterSpacing(txtTitle);
                // An empty title is set explicitly to "", so a recycled cell does not keep the
                // previous title.
                if (!TextUtils.isEmpty(aContentData.m_strTitle)) {
                    txtTitle.setText(aContentData.m_strTitle);
                } else {
                    txtTitle.setText("");
                }

                final EmbedWebView embedWebView = (EmbedWebView) convertView.findViewById(R.id.embedWebView);
                LayoutUtility.convertSize(embedWebView, LayoutUtility.MP, 396);
                // Registers this cell's WebView with the activity, so the fragment's pause, resume
                // and destroy callbacks reach it.
                mParentActivity.youtubeWebViewList.add(embedWebView);

                WebSettings settings = embedWebView.getSettings();
                // JavaScript is enabled for the embedded player markup; zoom and the wide viewport
                // are turned off so the page is laid out at the cell's own width.
                settings.setJavaScriptEnabled(true);
                settings.setSupportZoom(false);
                settings.setDisplayZoomControls(false);
                settings.setUseWideViewPort(false);
                settings.setLoadWithOverviewMode(false);
                settings.setLoadsImagesAutomatically(true);
                settings.setAppCacheEnabled(true);

                embedWebView.setScrollContainer(false);
                embedWebView.setVerticalScrollBarEnabled(false);
                embedWebView.setHorizontalScrollBarEnabled(false);
                // Logs a tap when the finger lifts and returns false in every case, so the WebView
                // still receives each touch event.
                embedWebView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            FirebaseAnalyticsManager.sendTopContentTapEvent(FirebaseAnalytics.getInstance(mParentActivity), SubMenuContent.DAM_CHANNEL_TV);
                            return false;
                        }
                        return false;
                    }
                });

                // Wraps the row's embed markup in a page whose CSS removes margins and stretches
                // any iframe to the full size of the WebView.
                String data = "<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" /> <style type=\"text/css\"> " +
                        "body{ margin:0px;padding:0; overflow: scroll; -webkit-overflow-scrolling: touch; } " +
                        "iframe{  display: block; margin:0;padding:0;  width:100% !important;  height:100% !important;  }  " +
                        "</style></head><body>";
                data += aContentData.m_strEmbedHtml;
                data += "</body></html>";
                final String changedHtml = data;

                embedWebView.setWebViewClient(new WebViewClient() {
                    // Any navigation from the embedded page opens WebViewActivity with that URL
                    // instead; returning true stops the embedded WebView from loading it.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent intent = new Intent(mParentActivity, WebViewActivity.class);
                        intent.putExtra("URL", url);
                        mParentActivity.startActivity(intent);
                        mParentActivity.slideRight();
                        return true;
                    }
                });

                final View finalConvertView = convertView;
                embedWebView.setWebChromeClient(new WebChromeClient() {

                    // Moves the player's fullscreen view into the activity's customViewContainer,
                    // shows it over the screen and pins this cell. If a custom view is already
                    // shown, the new one is refused through callback.onCustomViewHidden, after the
                    // window has been made fullscreen and the container emptied.
                    @Override
                    public void onShowCustomView(View view, CustomViewCallback callback) {
                        // view contains the fullscreen player video view
                        // we can store it and resize it later on
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        mParentActivity.customViewContainer.removeAllViews();

                        if (mParentActivity.videoCustomView != null) {
                            callback.onCustomViewHidden();
                            return;
                        }

                        // The inline WebView is hidden while its content plays in the container;
                        // onHideCustomView shows it again.
                        embedWebView.setVisibility(View.INVISIBLE);
                        // The callback is kept on the activity, outside this adapter.
                        mParentActivity.callback = callback;

                        ((FrameLayout) view).getChildAt(0);
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                        view.setLayoutParams(lp);

                        // Sensor orientation lets the fullscreen video rotate with the device;
                        // onHideCustomView locks the screen back to portrait.
                        mParentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        mParentActivity.videoCustomView = view;
                        mParentActivity.customViewContainer.setVisibility(View.VISIBLE);

                        mParentActivity.customViewContainer.setBackgroundColor(Color.BLACK);

                        mParentActivity.customViewContainer.bringToFront();

                        mParentActivity.customViewContainer.addView(mParentActivity.videoCustomView);

                        // Pinning makes getView return this same cell for this position instead of
                        // rebinding it while the video is fullscreen.
                        mSavedPosition = position;
                        mViewHashMap.put(position, finalConvertView);

                    }

                    // Reverses onShowCustomView: clears the fullscreen flag, returns to portrait,
                    // removes and forgets the custom view, hides the container and shows the
                    // inline WebView again. The pin in mViewHashMap is left in place.
                    @Override
                    public void onHideCustomView() {
                        super.onHideCustomView();

                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        mParentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        mParentActivity.customViewContainer.removeView(mParentActivity.videoCustomView);
                        mParentActivity.videoCustomView = null;
                        mParentActivity.customViewContainer.setVisibility(View.GONE);

                        embedWebView.setVisibility(View.VISIBLE);
                    }

                });

                // The HTML load is posted to the WebView to run 10 ms later rather than inside
                // getView; it loads the page as UTF-8 text/html with a null base URL.
                embedWebView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        embedWebView.loadDataWithBaseURL(null, changedHtml, "text/html", "utf-8", null);
                    }
                }, 10);

                TextView txtDescription = (TextView) convertView.findViewById(R.id.descriptionTextView);
                LayoutUtility.setScaleMargins(txtDescription, 24, 30, 24, 30);
                LayoutUtility.setTextSize(txtDescription, 28.0f);
                // An empty description hides the text view; a recycled cell shows it again.
                if (!TextUtils.isEmpty(aContentData.m_strDescription)) {
                    txtDescription.setVisibility(View.VISIBLE);
                    txtDescription.setText(aContentData.m_strDescription);
                } else {
                    txtDescription.setVisibility(View.GONE);
                }

            } else if (aContentData.mType == NewsType.IMAGE_ONLY) {
                // Same image sizing and loading as IMAGE_AND_TITLE, without any text views.
                if (convertView == null || convertView.getId() != aContentData.mType.getId()) {
                    convertView = mLayoutInflater.inflate(R.layout.cell_image_only, parent, false);
                    convertView.setId(aContentData.mType.getId());
                }

                LinearLayout aLinearLayout = (LinearLayout) convertView.findViewById(R.id.layout);
                LayoutUtility.setScaleMargins(aLinearLayout, 0, 0, 0, TEXT_MARGIN_TOP_BOTTOM);

                ImageData aImageData = aContentData.mImageData;

                ImageView imgNews = (ImageView) convertView.findViewById(R.id.image);
                imgNews.setBackgroundColor(Utility.getRandomRedColor(mContext));
                imgNews.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Aspect-ratio height at a width of 750, computed as in the image-and-title
                // branch.
                int saveHeight = 750 * aImageData.m_nHeight / aImageData.m_nWidth;
                LayoutUtility.convertSize(imgNews, 750, saveHeight);

                if (!aContentData.mImageData.m_strUrl.isEmpty()) {
                    Picasso.with(mContext)
                            .load(aContentData.mImageData.m_strUrl)
                            .placeholder(R.drawable.no_image)
                            .into(imgNews);
                }

            } else if (aContentData.mType == NewsType.CELL_TYPE) {
                // Compact news row with a square thumbnail, a title and a date; the publisher view
                // is hidden.
                if (convertView == null || convertView.getId() != aContentData.mType.getId()) {
                    convertView = mLayoutInflater.inflate(R.layout.cell_news_type, parent, false);
                    convertView.setId(aContentData.mType.getId());
                }

                LinearLayout aLinearLayout = (LinearLayout) convertView.findViewById(R.id.layout_news);
                // The background is set on every bind, which also covers views inflated fresh for
                // this type.
                convertView.setBackgroundColor(Utility.getColor(getContext(), R.color.color_bg_list));
                LayoutUtility.setScaleMargins(aLinearLayout, NEWS_MARGIN_LEFT_RIGHT, NEWS_MARGIN_TOP_BOTTOM, NEWS_MARGIN_LEFT_RIGHT, NEWS_MARGIN_TOP_BOTTOM);

                RoundImageView imgNews = (RoundImageView) convertView.findViewById(R.id.image_thumbnail);
                imgNews.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LayoutUtility.convertSize(imgNews, NEWS_IMAGE_SIZE, NEWS_IMAGE_SIZE);
                // A null ImageData or an empty URL sets the no_image drawable directly, so a
                // recycled thumbnail does not keep the previous image.
                if (aContentData.mImageData != null && !aContentData.mImageData.m_strUrl.isEmpty()) {
                    Picasso.with(mContext)
                            .load(aContentData.mImageData.m_strUrl)
                            .placeholder(R.drawable.no_image)
                            .into(imgNews);
                } else {
                    imgNews.setImageResource(R.drawable.no_image);
                }

                FrameLayout frmNews = (FrameLayout) convertView.findViewById(R.id.layout_text);
                LayoutUtility.convertSize(frmNews, LayoutUtility.MP, LayoutUtility.MP);
                LayoutUtility.setScaleMargins(frmNews, 30, 5);

                TextView txtTitle = (TextView) convertView.findViewById(R.id.text_title);
                txtTitle.setText(aContentData.m_strTitle);
                LayoutUtility.setTextSize(txtTitle, 30.0f);
                txtTitle.setLineSpacing(txtTitle.getTextSize() * 1.4f, 0);
                Utility.fncSetLetterSpacing(txtTitle);

                TextView txtDate = (TextView) convertView.findViewById(R.id.text_date);
                txtDate.setText(aContentData.m_strPubFormatDate);
                LayoutUtility.setTextSize(txtDate, 20.0f);

                TextView txtPublisher = (TextView) convertView.findViewById(R.id.text_publisher);
                // The publisher is hidden in this layout whatever the row's data says.
                txtPublisher.setVisibility(View.GONE);

                View viewLine = convertView.findViewById(R.id.line);
                LayoutUtility.setScaleMargins(viewLine, 30, 0);

            } else if (aContentData.mType == NewsType.TEXT_ONLY) {
                // Event card showing ticket info, performers, title, show start and venue, each
                // given its size, text and margins on every bind.
                if (convertView == null || convertView.getId() != aContentData.mType.getId()) {
                    convertView = mLayoutInflater.inflate(R.layout.cell_text_only, parent, false);
                    convertView.setId(aContentData.mType.getId());
                }

                convertView.setBackgroundColor(Utility.getColor(getContext(), R.color.color_bg_list));

                View eventHeaderView = convertView.findViewById(R.id.event_header_view);
                LayoutUtility.convertSize(eventHeaderView, LayoutUtility.MP, 76);

                TextView txtTicketInfo = (TextView) convertView.findViewById(R.id.text_event_ticket_info);
                LayoutUtility.setTextSize(txtTicketInfo, 28.0f);
                // Each event text view gets the MP width and WC height, plus extra size arguments
                // taken from the event margin constants.
                LayoutUtility.convertSize(txtTicketInfo, LayoutUtility.MP, LayoutUtility.WC, EVENT_LIST_MARGIN_LEFT_RIGHT, 16, 0, 0);
                txtTicketInfo.setText(aContentData.m_strTicketInfo);
                Utility.fncSetLetterSpacing(txtTicketInfo);

                TextView txtPerformers = (TextView) convertView.findViewById(R.id.text_event_performers_name);
                LayoutUtility.setTextSize(txtPerformers, 28.0f);
                LayoutUtility.convertSize(txtPerformers, LayoutUtility.MP, LayoutUtility.WC, EVENT_LIST_MARGIN_LEFT_RIGHT, EVENT_LIST_SMALL_MARGIN_TOP_BOTTOM, EVENT_LIST_MARGIN_LEFT_RIGHT, 0);
                txtPerformers.setText(aContentData.m_strPerformers);
                Utility.fncSetLetterSpacing(txtPerformers);

                TextView txtTitle = (TextView) convertView.findViewById(R.id.text_event_title);
                LayoutUtility.setTextSize(txtTitle, 36.0f);
                LayoutUtility.convertSize(txtTitle, LayoutUtility.MP, LayoutUtility.WC, EVENT_LIST_MARGIN_LEFT_RIGHT, EVENT_LIST_LARGE_MARGIN_TOP_BOTTOM, EVENT_LIST_MARGIN_LEFT_RIGHT, 0);
                txtTitle.setText(aContentData.m_strTitle);
                Utility.fncSetLetterSpacing(txtTitle);

                TextView txtShowStart = (TextView) convertView.findViewById(R.id.text_event_show_start);
                LayoutUtility.setTextSize(txtShowStart, 28.0f);
                LayoutUtility.convertSize(txtShowStart, LayoutUtility.MP, LayoutUtility.WC, EVENT_LIST_MARGIN_LEFT_RIGHT, EVENT_LIST_LARGE_MARGIN_TOP_BOTTOM, EVENT_LIST_MARGIN_LEFT_RIGHT, 0);
                txtShowStart.setText(aContentData.m_strShowStart);
                Utility.fncSetLetterSpacing(txtShowStart);

                TextView txtVenue = (TextView) convertView.findViewById(R.id.text_event_venue);
                LayoutUtility.setTextSize(txtVenue, 28.0f);
                LayoutUtility.convertSize(txtVenue, LayoutUtility.MP, LayoutUtility.WC, EVENT_LIST_MARGIN_LEFT_RIGHT, 0, EVENT_LIST_MARGIN_LEFT_RIGHT, EVENT_LIST_MARGIN_LEFT_RIGHT);
                txtVenue.setText(aContentData.m_strVenue);
                Utility.fncSetLetterSpacing(txtVenue);

                // The separator at the bottom of the card is set to a height of 30 units.
                View separatorView = convertView.findViewById(R.id.text_event_tmp_view);
                LayoutUtility.convertSize(separatorView, LayoutUtility.MP, 30);

            } else if (aContentData.mType == NewsType.TITLE) {
                // Header row for the channel TV list; it carries no data, so only the title's text
                // size and padding are set.
                if (convertView == null || convertView.getId() != aContentData.mType.getId()) {
                    convertView = mLayoutInflater.inflate(R.layout.cell_dam_channel_tv_header, parent, false);
                    convertView.setId(aContentData.mType.getId());
                }
                TextView txtTitle = (TextView) convertView.findViewById(R.id.titleTextView);
                LayoutUtility.setTextSize(txtTitle, 34.0f);
                LayoutUtility.setScalePadding(txtTitle, 0, 32, 0, 32);
            }

            // A NewsType with no branch above gets convertView back exactly as it was passed in.
            return convertView;
        }

    }

}
