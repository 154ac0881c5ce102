/*
 * Shows a shop's detail screen from values passed in the launching Intent: name, address, phone,
 * site link, optional coordinates, and integer flags that choose which model icons and feature
 * tags appear. onCreate reads the extras into fields. setLayout then scales the views, fills in
 * the text, packs icons and tags into the first free slots, and turns on each of the call, map and
 * site cells only when its data is present. Turned-on cells open a confirmation dialog or another
 * activity. When coordinates exist, a map fragment is centred on the shop with a scaled pin. The
 * inner permission helper is asked for the phone permission before dialing.
 */
package com.solvivia.damchannel.scene;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvivia.damchannel.R;
import com.solvivia.damchannel.utility.FooterMenuView;
import com.solvivia.damchannel.utility.LayoutUtility;
import com.solvivia.damchannel.utility.PermissionHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class ShopDetailActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Holds this activity so the anonymous click and dialog listeners can pass it as their
	 * context.
	 */
	ShopDetailActivity mActivity;

	/**
	 * Assigned at the end of onCreate, after setLayout has registered the call listener. This
	 * works because the listener only reads the field when tapped, which happens after onCreate
	 * returns.
	 */
	private CallPermissionHelper mPermissionHelper;

	// レイアウト
	RelativeLayout mHeader;
	TextView mHeaderTitle;
	LinearLayout mLayoutBack;
	ImageView mImgBack;
	TextView mTxtBack;
	FooterMenuView footerMenuView;

	// コンテンツ
	LinearLayout mMenuCellCall;
	ImageView mIconCall;
	TextView mTxtCall;
	LinearLayout mMenuCellMap;
	ImageView mIconMap;
	TextView mTxtMap;
	LinearLayout mMenuCellSite;
	ImageView mIconSite;
	TextView mTxtSite;

	LinearLayout mDetail;
	TextView mTxtShopName;
	TextView mTxtShopAddress;
	TextView mTxtShopPhone;

	/**
	 * Request code given to the phone-permission helper; it lies inside the 0 to 255 range that
	 * the helper's constructor declares.
	 */
	public static final int REQUEST_PERMISSIONS = 20;

	// Mapビュー
	GoogleMap mMap;
	Bitmap mMarkerPin;

	ProgressDialog mProgressDialog;

	// パス
	String mShopName;
	String mAddress;
	String mTel;
	String mLinkUrl;
	/**
	 * Boxed Double rather than double so that null can mean the extra was absent; both fields must
	 * be non-null before the map cell or map is used.
	 */
	Double mLatitude, mLongitude;
	/**
	 * Flags read with default 0; only the exact value 1 shows the matching icon or tag, so any
	 * other value hides it.
	 */
	int mLds, mLd, mPd, mLdai, mPmd, mPmdg, mDtm, mDt, mPmai;
	ImageView mModelIcon1, mModelIcon2, mModelIcon3, mModelIcon4;
	TextView mFuncTxt1, mFuncTxt2, mFuncTxt3, mFuncTxt4, mFuncTxt5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_detail);

		mActivity = this;

		// インテントのパスを読み込む
		Intent intent               = getIntent();
		mShopName                   = intent.getStringExtra("shopName");
		mAddress                    = intent.getStringExtra("shopAddress");
		mTel                        = intent.getStringExtra("shopTel");
		mLinkUrl                    = intent.getStringExtra("shopLinkUrl");
		// A missing coordinate extra stays null, so the map cell and the pin stay off.
		mLatitude                   = intent.hasExtra("shopLatitude") ? intent.getDoubleExtra("shopLatitude", 0.0) : null;
		mLongitude                  = intent.hasExtra("shopLongitude") ? intent.getDoubleExtra("shopLongitude", 0.0) : null;

		mLds                        = intent.getIntExtra("lds", 0);
		mLd                         = intent.getIntExtra("ld", 0);
		mPd                         = intent.getIntExtra("pd", 0);
		mLdai                       = intent.getIntExtra("ldai", 0);
		mPmd                        = intent.getIntExtra("pmd", 0);
		mPmdg                       = intent.getIntExtra("pmdg", 0);
		// This flag is read from the extra key "tm".
		mDtm                        = intent.getIntExtra("tm", 0);
		mDt                         = intent.getIntExtra("dt", 0);
		mPmai                       = intent.getIntExtra("pmai", 0);

		// フッタービュー
		footerMenuView = new FooterMenuView(this);
		setLayout();

		// The footer is set up after setLayout, with tab number 4, the same number passed to the
		// web page opened from the site cell.
		footerMenuView.init(findViewById(R.id.shop_detail), this, 4);

		// パーミッション
		mPermissionHelper = new CallPermissionHelper(Manifest.permission.CALL_PHONE, REQUEST_PERMISSIONS);

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs each time the window regains focus, for example on return from the dialer or the
		// web page, so the footer's info icon is checked again.
		if(hasFocus) {
			footerMenuView.fncCheckInfoIcon();
		}
	}

	@Override
	protected void setLayout() {
		mHeader = findViewById(R.id.header);
		// Sizes are given as design units to LayoutUtility, which converts them for the screen;
		// the header and back area share the height 108.
		LayoutUtility.convertSize(mHeader, LayoutParams.MATCH_PARENT, 108);
		mHeaderTitle = findViewById(R.id.title);
		LayoutUtility.setTextSize(mHeaderTitle, 32);

		mLayoutBack = findViewById(R.id.layout_back);
		LayoutUtility.convertSize(mLayoutBack, LayoutParams.WRAP_CONTENT, 108);
		LayoutUtility.setScaleMargins(mLayoutBack,20,0);
		mLayoutBack.setOnClickListener(this);
		mImgBack = findViewById(R.id.img_left_arrow);
		LayoutUtility.convertSize(mImgBack, 42, 42);
		mTxtBack = findViewById(R.id.text_back);
		LayoutUtility.setTextSize(mTxtBack, 32);

		// コンテンツ
		mMenuCellCall = findViewById(R.id.menu_cell_call);
		LayoutUtility.setScalePadding(mMenuCellCall, 0, 8, 0, 8);
		mIconCall = findViewById(R.id.icon_call);
		LayoutUtility.convertSize(mIconCall, 47, 47);
		mTxtCall = findViewById(R.id.text_call);
		LayoutUtility.setTextSize(mTxtCall, 18);

		mMenuCellMap = findViewById(R.id.menu_cell_map);
		LayoutUtility.setScalePadding(mMenuCellMap, 0, 8, 0, 8);
		mIconMap = findViewById(R.id.icon_map);
		LayoutUtility.convertSize(mIconMap, 47, 47);
		mTxtMap = findViewById(R.id.text_map);
		LayoutUtility.setTextSize(mTxtMap, 18);

		mMenuCellSite = findViewById(R.id.menu_cell_site);
		LayoutUtility.setScalePadding(mMenuCellSite, 0, 8, 0, 8);
		mIconSite = findViewById(R.id.icon_site);
		LayoutUtility.convertSize(mIconSite, 47, 47);
		mTxtSite = findViewById(R.id.text_site);
		LayoutUtility.setTextSize(mTxtSite, 18);

		mDetail = findViewById(R.id.detail);
		LayoutUtility.setScalePadding(mDetail, 30, 36, 30, 36);
		mTxtShopName = findViewById(R.id.shop_name);
		LayoutUtility.setTextSize(mTxtShopName, 28);
		mTxtShopAddress = findViewById(R.id.shop_address);
		LayoutUtility.setTextSize(mTxtShopAddress, 24);
		LayoutUtility.setScaleMargins(mTxtShopAddress,0,24);
		mTxtShopPhone = findViewById(R.id.shop_phone);
		LayoutUtility.setTextSize(mTxtShopPhone, 24);
		LayoutUtility.setScaleMargins(mTxtShopPhone,0,12);

		mModelIcon1 = findViewById(R.id.modelImg1);
		mModelIcon2 = findViewById(R.id.modelImg2);
		mModelIcon3= findViewById(R.id.modelImg3);
		mModelIcon4 = findViewById(R.id.modelImg4);

		mFuncTxt1 = findViewById(R.id.funcTxt1);
		mFuncTxt2 = findViewById(R.id.funcTxt2);
		mFuncTxt3 = findViewById(R.id.funcTxt3);
		mFuncTxt4 = findViewById(R.id.funcTxt4);
		mFuncTxt5 = findViewById(R.id.funcTxt5);


		// ピンのビットマップ
		Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.ic_shop_pin);
		// The pin bitmap is built here, before fncPrintMap runs below, so it is ready when the map
		// callback adds the marker.
		int scale = LayoutUtility.getScalePixel(50);
		mMarkerPin = Bitmap.createScaledBitmap(src, scale, scale, false);


		// --------------------------------------------------------------
		// 内容の表示
		// 店舗名・住所・電話番号
		mTxtShopName.setText(mShopName);
		mTxtShopAddress.setText(mAddress);
		mTxtShopPhone.setText(mTel);

		//導入機種
		int modelTagIndex = 0;
		if (mLdai == 1) {
			setModelIcon(modelTagIndex, R.drawable.ic_live_dam_ai);
			modelTagIndex += 1;
		}
		if (mLds == 1){
			setModelIcon(modelTagIndex, R.drawable.ic_livedam_stadium);
			modelTagIndex += 1;
		}
		if (mLd == 1){
			setModelIcon(modelTagIndex, R.drawable.ic_livedam);
			modelTagIndex += 1;
		}
		if (mPd == 1){
			// The last branch does not advance the index because nothing follows it.
			setModelIcon(modelTagIndex, R.drawable.ic_premer_dam);
		}
		//機能タグ
		int funcTagIndex = 0;
		if (mPmai == 1){
			setFuncText(funcTagIndex, R.string.shop_detail_pmai, R.color.color_model_icon_yellow);
			funcTagIndex += 1;
		}
		if (mPmd == 1){
			setFuncText(funcTagIndex, R.string.shop_detail_dx, R.color.color_model_icon_yellow);
			funcTagIndex += 1;
		}
		if (mPmdg == 1){
			setFuncText(funcTagIndex, R.string.shop_detail_dx_g, R.color.color_model_icon_yellow);
			funcTagIndex += 1;
		}
		if (mDtm == 1){
			setFuncText(funcTagIndex, R.string.shop_detail_tomo_mv, R.color.color_model_icon_blue);
			funcTagIndex += 1;
		}
		if (mDt == 1){
			setFuncText(funcTagIndex, R.string.shop_detail_tomo_record, R.color.color_model_icon_pink);
		}

		//電話番号があれば
		if (mTel != null && !"null".equals(mTel)) {
			// 電話のアイコンをオン
			mIconCall.setImageResource(R.drawable.ic_call_on);
			mTxtCall.setTextColor(ContextCompat.getColor(this, R.color.color_theme_shop_search_result_red));

			// 電話をかける動作を追加
			mMenuCellCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(mActivity)
							.setMessage(mTel + "に発信しますか？")
							.setNegativeButton("キャンセル", null)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The helper is invoked first; the call itself then only goes
									// ahead if CALL_PHONE is already granted at this moment.
									mPermissionHelper.tryExecute(mActivity);

									// Hyphens are removed from the number, e.g. "03-1234-5678"
									// becomes "tel:0312345678".
									Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mTel.replace("-", "")));

									// When the permission is not granted, the method returns
									// without dialing, so the user must tap the cell again after
									// granting.
									if (ActivityCompat.checkSelfPermission(
											ShopDetailActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
										return;
									}

									startActivity(intent);
								}
							})
							.show();
				}
			});
		}

		//マップ用緯度・経度があれば
		if (mLatitude != null && mLongitude != null) {
			// マップのアイコンをオン
			mIconMap.setImageResource(R.drawable.ic_map_on);
			mTxtMap.setTextColor(ContextCompat.getColor(this, R.color.color_theme_shop_search_result_red));

			// マップを開いて道順をスタートする動作を追加
			mMenuCellMap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(mActivity)
							.setMessage("この店舗までの経路を”マップ”で表示します。")
							.setNegativeButton("キャンセル", null)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Googleマップのナビゲーションを起動
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_VIEW);
									// Targets one named navigation activity in the Maps app
									// directly rather than letting the system choose a handler.
									intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.driveabout.app.NavigationActivity");
									intent.setData(Uri.parse("google.navigation:///?ll=" + mLatitude + "," + mLongitude + "&q=" + mShopName));
									startActivity(intent);
								}
							})
							.show();
				}
			});
		}

		//ホームページ用リンクURLがあれば
		if (mLinkUrl != null && !"null".equals(mLinkUrl) && mLinkUrl.length() > 5) {
			// サイトのアイコンをオン
			mIconSite.setImageResource(R.drawable.ic_site_on);
			mTxtSite.setTextColor(ContextCompat.getColor(this, R.color.color_theme_shop_search_result_red));

			// サイトを開く動作を追加
			mMenuCellSite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ShopDetailActivity.this, NewsWebViewActivity.class);
					// The URL is handed over as the page to load first, and tab 4 keeps the same
					// footer tab highlighted there.
					intent.putExtra("init_load", mLinkUrl);
					intent.putExtra("footer_tab_number", 4);
					startActivity(intent);
					slideRight();

				}
			});
		}

		// mapをセット
		if (mLatitude != null && mLongitude != null) {
			LatLng latLng = new LatLng(mLatitude, mLongitude);
			fncPrintMap(latLng);
		}
	}

	// モデルを表示するメソッド（4つまで、タグは Img の枠）
	private void setModelIcon(int index, int iconResouce ) {
		switch (index) {
			case 0:
				mModelIcon1.setImageResource(iconResouce);
				mModelIcon1.setVisibility(View.VISIBLE);
				break;
			case 1:
				mModelIcon2.setImageResource(iconResouce);
				mModelIcon2.setVisibility(View.VISIBLE);
				break;
			case 2:
				mModelIcon3.setImageResource(iconResouce);
				mModelIcon3.setVisibility(View.VISIBLE);
				break;
			case 3:
				mModelIcon4.setImageResource(iconResouce);
				mModelIcon4.setVisibility(View.VISIBLE);
				break;
		}
	}

	// 機能タグを表示するメソッド（5つまで、タグは Txt の枠）
	private void setFuncText(int index, int addText, int iColor ) {
		switch (index) {
			case 0:
				mFuncTxt1.setText(addText);
				mFuncTxt1.setBackgroundColor(ContextCompat.getColor(this, iColor));
				mFuncTxt1.setVisibility(View.VISIBLE);
				break;
			case 1:
				mFuncTxt2.setText(addText);
				mFuncTxt2.setBackgroundColor(ContextCompat.getColor(this, iColor));
				mFuncTxt2.setVisibility(View.VISIBLE);
				break;
			case 2:
				mFuncTxt3.setText(addText);
				mFuncTxt3.setBackgroundColor(ContextCompat.getColor(this, iColor));
				mFuncTxt3.setVisibility(View.VISIBLE);
				break;
			case 3:
				mFuncTxt4.setText(addText);
				mFuncTxt4.setBackgroundColor(ContextCompat.getColor(this, iColor));
				mFuncTxt4.setVisibility(View.VISIBLE);
				break;
			case 4:
				mFuncTxt5.setText(addText);
				mFuncTxt5.setBackgroundColor(ContextCompat.getColor(this, iColor));
				mFuncTxt5.setVisibility(View.VISIBLE);
				break;
		}
	}


	@Override
	public void onClick(View v) {
		// Only the back area registers this activity as its listener; the menu cells use their own
		// anonymous listeners.
		if (v == mLayoutBack) {
			finish();
			slideLeft();
		}
	}

	@Override
	public void onBackPressed() {
		// Finishes with the same exit transition as the header back button, so both ways out of
		// the screen look alike.
		finish();
		slideLeft();
	}

	// ＜マップを処理＞

	private void fncPrintMap(final LatLng latLng) {
		// Expects the layout to contain a SupportMapFragment with id map; the cast and getMapAsync
		// depend on it being there.
		SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		supportMapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				// Google Mapを表示して、初期位置（中央）とズーム位置を設定
				mMap = googleMap;
				// Centres the camera on the shop at zoom 18 before the marker is added.
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));

				// マーカーを設定して、タイトルを店舗名に
				mMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(mMarkerPin)).title(mShopName));
				// Turns off the map toolbar shown on marker taps, so navigation is offered only
				// through the map cell.
				mMap.getUiSettings().setMapToolbarEnabled(false);
			}
		});
	}

	/**
	 * 電話発信用パーミッション
	 */
	private class CallPermissionHelper extends PermissionHelper {

		/**
		 * Wraps one permission and its request code for the PermissionHelper base class.
		 */
		public CallPermissionHelper(@NonNull String permission, @IntRange(from = 0, to = 255) int requestCode) {
			super(permission, requestCode);
		}

		/**
		 * Left empty: a denial changes nothing here, and the dialog's own permission check simply
		 * skips the call.
		 */
		@Override
		protected void onDenied() {
		}

		/**
		 * Left empty: being allowed does not dial by itself; the user taps the call cell again.
		 */
		@Override
		protected void onAllowed() {
		}
	}
}
