/*
 * Runs the main screen: a header with menu and search buttons, a horizontally scrolling sub-menu,
 * a footer, and a looping ViewPager with one TopContentFragment per SubMenuContent entry. The
 * pager and the sub-menu drive each other. A sub-menu click or change calls setCurrentItem, and
 * when the pager settles to idle, onPagerStop passes the current content back to the sub-menu.
 * onCreate resets the data lists, reads and clears the saved completion flags, builds the dialog
 * and views, and registers receivers that recompute m_bBluetoothUse. onDestroy unregisters them
 * under the same SDK check.
 */
package com.solvivia.damchannel.scene;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solvivia.damchannel.R;
import com.solvivia.damchannel.data.NewsContentData;
import com.solvivia.damchannel.data.SubMenuContent;
import com.solvivia.damchannel.data.TwitterData;
import com.solvivia.damchannel.utility.Define;
import com.solvivia.damchannel.utility.FooterMenuView;
import com.solvivia.damchannel.utility.LayoutUtility;
import com.solvivia.damchannel.utility.LoopViewPager;
import com.solvivia.damchannel.utility.Pref;
import com.solvivia.damchannel.utility.SubHeaderMenuCoverView;
import com.solvivia.damchannel.utility.SubHeaderMenuScroll;
import com.solvivia.damchannel.utility.Utility;

import java.util.ArrayList;

/**
 * Acts as the click listener for the header buttons and as the sub-menu listener, so the menu and
 * the pager stay in step.
 */
public class TopMenuActivity extends BaseActivity implements
		View.OnClickListener,
		SubHeaderMenuScroll.OnSubMenuListener{

	// サブヘッダの大きさ
	public static final int SUB_HEADER_HEIGHT = 82;

	/**
	 * Set in onCreate so that the inner listeners and the Intent constructors can reach the
	 * activity; it is null before onCreate runs.
	 */
	TopMenuActivity mSelf;
	FrameLayout mSubHeader;

	// サブメニューのよりフォーカススクロール
	SubHeaderMenuCoverView mSubCover;
	SubHeaderMenuScroll mSubMenu;
	FooterMenuView footerMenuView;

	//Loding画面
	ProgressDialog mProgressDialog;

	/**
	 * mGpsReceiver is only created on SDK 23 and above and stays null otherwise, which is why
	 * onDestroy repeats that version check.
	 */
	BroadcastReceiver mBluetoothReceiver;
	BroadcastReceiver mGpsReceiver;

	// ヘッダー、フッター
	RelativeLayout mHeader;
	/**
	 * Both header buttons are matched by reference in onClick, so each field must hold the exact
	 * view that received the listener.
	 */
	FrameLayout mLayoutMenu;
	FrameLayout mLayoutSearch;


	/**
	 * コンテンツの完了状態
	 */
	public static Boolean[] isLoadComplete = new Boolean[SubMenuContent.MENU_CONTENT_COUNT];

	// お知らせDATA
	public ArrayList<NewsContentData>[] m_NewsData;
	// ピックUPDATA
	public ArrayList<NewsContentData> m_PickUpData = new ArrayList<NewsContentData>();
	// イベントDATA
	public ArrayList<NewsContentData> m_EventData = new ArrayList<NewsContentData>();
	// お気に入りDATA
	public ArrayList<NewsContentData> m_FavoriteData = new ArrayList<NewsContentData>();
	/**
	 * onCreate replaces these initial lists, and the ones above, with new empty lists, so their
	 * contents never carry over to a new activity instance.
	 */
	public ArrayList<TwitterData> m_TwitterData = new ArrayList<TwitterData>();
	public ArrayList<TwitterData> m_DamChannelTvData = new ArrayList<TwitterData>();

	/**
	 * ページ切り替えViewPager
	 */
	LoopViewPager mPager;
	private TopContentAdapter mAdapter;

	/**
	 * トップコンテンツ用Adapter
	 */
	public class TopContentAdapter extends FragmentPagerAdapter {
		/**
		 * コンストラクタ
		 *
		 * @param _fm
		 *            FragmentManager
		 */
		public TopContentAdapter(FragmentManager _fm) {
			// Each page fragment is managed through this FragmentManager.
			super(_fm);
		}

		/**
		 * ページ数を返す
		 */
		@Override
		public int getCount() {
			// There is one page per menu content, the same length as isLoadComplete.
			return SubMenuContent.MENU_CONTENT_COUNT;
		}

		/**
		 * ページのフラグメントを生成
		 */
		@Override
		public Fragment getItem(int _pos) {
			// FragmentPagerAdapter calls getItem only when it has no fragment for a position, so
			// the arguments set here are fixed when the page is first built.
			TopContentFragment item = new TopContentFragment();
			// 特定しやすい様にIDをセットアップ
			Bundle bundle = new Bundle();
			// The pager code assumes getContent(i).getInt() equals i: onSubMenuClick uses getInt()
			// as a page index, and onPagerStop maps the page index back through getContent.
			bundle.putInt("type", SubMenuContent.getContent(_pos).getInt());
			item.setArguments(bundle);

			return item;
		}
	}

	/**
	 * Starts as true, then is overwritten in onCreate and again by either receiver whenever
	 * Bluetooth or location provider state changes.
	 */
	Boolean m_bBluetoothUse = true;

	/**
	 * Holds the custom view area that onBackPressed hides; the callback is told once when that
	 * happens and then cleared.
	 */
	public FrameLayout customViewContainer;
	public View videoCustomView;
	public WebChromeClient.CustomViewCallback callback;

	/**
	 * fragmentタイプのVideoを格納
	 */
	public ArrayList<WebView> youtubeWebViewList;

	/***
	 * 処理  onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	// mSelf is assigned right after super so that every later step and listener can use it.
	super.onCreate(savedInstanceState);
		mSelf = this;
		// 使用しているものがあるか確認
		m_bBluetoothUse = Utility.fncCheckBluetooth (getBaseContext ());

		m_PickUpData = new ArrayList<>();
		m_FavoriteData = new ArrayList<>();
		// The news data is an array of NEWS_CONTENT_COUNT lists, and the loop fills every slot, so
		// no element is left null.
		m_NewsData = new ArrayList[SubMenuContent.NEWS_CONTENT_COUNT];
		youtubeWebViewList = new ArrayList<>();
		m_DamChannelTvData = new ArrayList<>();
		m_EventData = new ArrayList<>();
		for (int i = 0; i < SubMenuContent.NEWS_CONTENT_COUNT; i++) {
			m_NewsData[i] = new ArrayList<>();
		}

		m_TwitterData = new ArrayList<>();
		// スケール更新
		LayoutUtility.setScale(LayoutUtility.getScaleW());

		// Loads the completion flags before any page is built, because fncGetComplete also removes
		// the stored keys.
		fncGetComplete();

		// This alert builder is static, so this line resets the shared value for every instance.
		mConnectionAlert = null;
		// The dialog is not cancelable, so only fncHideProgress can close it.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.massage_load));
		mProgressDialog.setCancelable(false);

		// フッターの設定
		footerMenuView = new FooterMenuView(this);


		// Must come before setLayout and every findViewById below, which return null without an
		// inflated layout.
		setContentView(R.layout.activity_top_menu);

		setLayout();

		// Runs after the layout exists, because it is handed the top_menu view found in it.
		footerMenuView.init(findViewById(R.id.top_menu), this, 1);

		mPager = (LoopViewPager) findViewById(R.id.view_pager);
		mAdapter = new TopContentAdapter(getSupportFragmentManager());
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(new ViewPagerOnPageChangeListener());

		mBluetoothReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Fires only for Bluetooth adapter state changes and rechecks the flag from the
				// current device state.
				if (action.equals (BluetoothAdapter.ACTION_STATE_CHANGED)) {
					// アイコンの更新
					m_bBluetoothUse = Utility.fncCheckBluetooth (getBaseContext ());
				}
			}
		};
		IntentFilter bluetoothFilter = new IntentFilter (BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver (mBluetoothReceiver, bluetoothFilter);

		// Bluetooth or GPS をチェック
		if (Build.VERSION.SDK_INT >= 23) {
			mGpsReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// アクションを取得
					String action = intent.getAction();
					// A location provider change runs the same fncCheckBluetooth check as the
					// Bluetooth receiver.
					if (action.matches("android.location.PROVIDERS_CHANGED")) {
						// アイコンの更新
						m_bBluetoothUse = Utility.fncCheckBluetooth(getBaseContext());
					}
				}
			};
			IntentFilter gpsFilter = new IntentFilter("android.location.PROVIDERS_CHANGED");
			registerReceiver (mGpsReceiver, gpsFilter);
		}
		// onBackPressed reads this view without a null check, so it must be found here.
		customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);
}

	@Override
	public void onBackPressed() {
		// Back first closes a visible custom view and tells its callback; only when the view is
		// already GONE does back act normally.
		if (customViewContainer.getVisibility() != View.GONE) {
			customViewContainer.setVisibility(View.GONE);
			if (callback != null) {
				// The callback is cleared after use so it is notified only once.
				callback.onCustomViewHidden();
				callback = null;
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * ContentのComplete状態を取得する
	 */
	private void fncGetComplete(){
		// Each key is read and then removed with commit, so a stored true is seen only once; a
		// later onCreate gets the false fallback unless the key is written again.
		for (int i = 0; i < SubMenuContent.MENU_CONTENT_COUNT ; i++){
			isLoadComplete[i] = Pref.getBoolean(TopMenuActivity.this, SubMenuContent.getPrefKey(i), false);
			Pref.remove(TopMenuActivity.this, SubMenuContent.getPrefKey(i)).commit();
		}
	}

	@Override
	protected void setLayout() {
		mHeader = (RelativeLayout) findViewById(R.id.header_content);
		LayoutUtility.convertSize(
				mHeader,
				LinearLayout.LayoutParams.MATCH_PARENT,
				108);
		ImageView imgHeadLogo = (ImageView) findViewById(R.id.header_logo);
		LayoutUtility.convertSize(
				imgHeadLogo,
				160,
				73);
		LayoutUtility.setScaleMargins(imgHeadLogo, 0, 0, 0, 6);
		mLayoutMenu = (FrameLayout) findViewById(R.id.layout_btn_menu);
		LayoutUtility.convertSize(
				mLayoutMenu,
				108,
				108);
		// The two-argument margin form here differs from the four-argument calls used on the other
		// views.
		LayoutUtility.setScaleMargins(mLayoutMenu, 15, 0);
		mLayoutMenu.setOnClickListener(this);
		ImageView imgMenu = (ImageView) findViewById(R.id.img_menu);
		LayoutUtility.convertSize(
				imgMenu,
				42,
				42);
		mLayoutSearch = (FrameLayout) findViewById(R.id.layout_btn_search);
		LayoutUtility.convertSize(
				mLayoutSearch,
				68,
				108);
		LayoutUtility.setScaleMargins(mLayoutSearch, 0, 0, 21, 0);
		mLayoutSearch.setOnClickListener(this);
		ImageView imgSearch = (ImageView) findViewById(R.id.img_search);
		LayoutUtility.convertSize(
				imgSearch,
				42,
				42);

		// The sub-header takes full width, and its height follows its content.
		mSubHeader = (FrameLayout) findViewById(R.id.sub_header);
		LayoutUtility.convertSize(
				mSubHeader,
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		mSubCover = (SubHeaderMenuCoverView) findViewById(R.id.menu_caver);
		// サブメニュー
		mSubMenu = (SubHeaderMenuScroll) findViewById(R.id.scroll_menu);
		// フォーカス領域を設定
		mSubMenu.mCoverView = mSubCover;
		// リスナーを設定
		mSubMenu.setSubMenuListener(this);
		mSubMenu.setHorizontalScrollBarEnabled(false);
	}

	@Override
	protected void onStart() {
		super.onStart();

		/**
		 * プッシュ通知からURL受信起動
		 */
		String pushURL = Pref.getString(this, "push_link", "");
		// The push link is removed before the WebViewActivity starts, so it opens once and is not
		// reopened on the next onStart.
		if (!pushURL.isEmpty() && !pushURL.equals("")) {
			// WebViewに移動
			Pref.remove(this, "push_link").commit();
			Intent intent = new Intent(mSelf, WebViewActivity.class);
			intent.putExtra("URL", pushURL);
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the static tapped flag each time this screen returns to the foreground.
		NewsWebViewActivity.isTappedCell = false;
		Define.devLog("check1","NewsWebViewActivity.isTappedCell :" + NewsWebViewActivity.isTappedCell);
	}

	@Override
	protected void onDestroy() {
		// Receivers are unregistered before super.onDestroy; the GPS one only when it was
		// registered.
		unregisterReceiver (mBluetoothReceiver);
		if (Build.VERSION.SDK_INT >= 23) {
		unregisterReceiver (mGpsReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The menu button opens OtherSceneActivity with slideUp, and the search button opens
		// ArtistSearchActivity with slideRight.
		if (v == mLayoutMenu) {
			Intent intent = new Intent(mSelf, OtherSceneActivity.class);
			startActivity(intent);
			slideUp();
		}else if (v == mLayoutSearch) {
			Intent intent = new Intent(mSelf, ArtistSearchActivity.class);
			startActivity(intent);
			slideRight();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if(hasFocus){
			// The info icon is rechecked each time the window gains focus, such as on return from
			// another activity.
			footerMenuView.fncCheckInfoIcon();
		}
	}

	/**
	 * Loding画面を表示する
	 */
	public void fncShowProgress(){
		// The isShowing checks keep show and dismiss from being called twice.
		if(mProgressDialog != null && !mProgressDialog.isShowing()){
			mProgressDialog.show();
		}
	}

	/**
	 * Loding画面を非表示にする
	 */
	public void fncHideProgress(){
		if(mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
	}


	/**
	 * Static, so it is shared by every instance of this activity.
	 */
	static AlertDialog.Builder mConnectionAlert;
	public View containerView;

	/**
	 * ページ切り替えを行うViewPager更新イベント
	 */
	private class ViewPagerOnPageChangeListener extends LoopViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
			// Only the idle state acts, syncing the sub-menu once a swipe or programmatic move has
			// settled; dragging and settling do nothing.
			switch(state){
			case ViewPager.SCROLL_STATE_IDLE:
				mSelf.onPagerStop();
				break;
			case ViewPager.SCROLL_STATE_DRAGGING:
			case ViewPager.SCROLL_STATE_SETTLING:
				break;
			}
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		@Override
		public void onPageSelected(int position) {
		}
	}

	/**
	 * ページング切り替え完了
	 */
	public void onPagerStop(){
		// サブメニューに完了状態を送る
		mSubMenu.fncSetMenuContent(SubMenuContent.getContent(mPager.getCurrentItem()));
	}


	/**
	 * サブメニューのクリックリスナー
	 */
	@Override
	public void onSubMenuClick(SubMenuContent _args) {
		// ページング切り替え
		mPager.setCurrentItem(_args.getInt());
	}

	/**
	 * サブメニューのスクロールリスナー
	 */
	@Override
	public void onSubMenuChange(SubMenuContent _args) {
		// ページング切り替え
		mPager.setCurrentItem(_args.getInt());
	}

}
