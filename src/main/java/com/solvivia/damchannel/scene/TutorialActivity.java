/*
 * Shows a three-page tutorial in a ViewPager, with one indicator dot per page. While the tutorial
 * is open, "beacon_now_tutorial" is stored as true. onDestroy sets it and "beacon_popup" to false.
 * Back is ignored, so the start button in TutorialFragment03 is the shown way to leave. The layout
 * scale is lowered to the height scale when that is smaller, both before inflation and on every
 * resume. The dots are updated only when the pager reaches the idle state.
 */
package com.solvivia.damchannel.scene;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solvivia.damchannel.R;
import com.solvivia.damchannel.utility.LayoutUtility;
import com.solvivia.damchannel.utility.Pref;

public class TutorialActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Must match the length of ICON_RESOURCE_ID and the cases in getItem.
	 */
	public static final int TUTORIAL_PAGE_COUNT = 3;

	public static final int[] ICON_RESOURCE_ID ={
			R.id.icon_img_01,
			R.id.icon_img_02,
			R.id.icon_img_03
	};

	public static final int PAGER_INDICATOR_SIZE = 18;

	ViewPager mPager;
	ImageView[] mIndicator = new ImageView[TUTORIAL_PAGE_COUNT];

	public class TutorialPagerAdapter extends FragmentPagerAdapter {
		public TutorialPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			// Positions 0 to 2 map to the three fragment classes.
			switch (position) {
				case 0:
					return new TutorialFragment01();
				case  1:
					return new TutorialFragment02();
				case  2:
					return new TutorialFragment03();
			}
			// Not reached while getCount returns 3.
			return null;
		}
		@Override
		public CharSequence getPageTitle(int pos) {
			// Titles count from 1: position 0 gives "ページ1".
			return "ページ" + (pos+1);
		}
		@Override
		public int getCount() {
			return TUTORIAL_PAGE_COUNT;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Pref.putBoolean(getApplicationContext(), "beacon_now_tutorial", true).commit();

		//スケールがさらに小さい方のスケールに合わせる。
		if(LayoutUtility.getScaleH() < LayoutUtility.getScale()){
			LayoutUtility.setScale(LayoutUtility.getScaleH());

		}

		setContentView(R.layout.activity_tutorial);

		setLayout();
	}

	@Override
	protected void onResume() {
		super.onResume();

		//スケールがさらに小さい方のスケールに合わせる。
		if(LayoutUtility.getScaleH() < LayoutUtility.getScale()){
			LayoutUtility.setScale(LayoutUtility.getScaleH());

		}
	}

	@Override
	protected void onDestroy() {

		Pref.putBoolean(getApplicationContext (), "beacon_now_tutorial", false).commit();
		Pref.putBoolean(getApplicationContext (), "beacon_popup", false).commit();

		super.onDestroy();
	}

	/**
	 * Left empty so back cannot leave the tutorial.
	 */
	@Override
	public void onBackPressed () {
		// 何もしない
	}

	@Override
	protected void setLayout() {
		mPager = (ViewPager) findViewById(R.id.view_pager);
		mPager.setAdapter(new TutorialPagerAdapter(getSupportFragmentManager()));
		mPager.addOnPageChangeListener(this);
		// インジケータ層を作成
		LinearLayout layoutindicator = (LinearLayout) findViewById(R.id.layout_pager_indicator);
		// Only the bottom margin is set; -1 is passed for the other three sides.
		LayoutUtility.setScaleMargins(layoutindicator, -1, -1, -1, 42);
		for (int i = 0; i < TUTORIAL_PAGE_COUNT; i++) {
			mIndicator[i] = (ImageView) findViewById(ICON_RESOURCE_ID[i]);
			LayoutUtility.convertSize(mIndicator[i], PAGER_INDICATOR_SIZE, PAGER_INDICATOR_SIZE);
			LayoutUtility.setScaleMargins(mIndicator[i], 9, 0, 9, 0);
			// All dots start disabled, and fncSetIndicatorIndex then enables one.
			mIndicator[i].setEnabled(false);
		}
		// -1 is clamped to 0, so the first dot is lit at start.
		fncSetIndicatorIndex(-1);
	}

	private void fncSetIndicatorIndex(int _index) {
		// Clamps the index to 0 to 2; for example, 5 becomes 2, and then only dot 2 is enabled.
		if (_index < 0) _index = 0;
		if (_index > TUTORIAL_PAGE_COUNT - 1) _index = TUTORIAL_PAGE_COUNT - 1;

		for (int i = 0; i < TUTORIAL_PAGE_COUNT; i++) {
			if (i == _index) {
				mIndicator[i].setEnabled(true);
			} else {
				mIndicator[i].setEnabled(false);
			}
		}
	}

	public void onPagerChange() {
		fncSetIndicatorIndex(mPager.getCurrentItem());
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		switch (state) {
			// 完了状態
			case ViewPager.SCROLL_STATE_IDLE:
				// Lights the dot for the page the pager came to rest on.
				onPagerChange();
				break;
			// ドラッグ中
			case ViewPager.SCROLL_STATE_DRAGGING:
			case ViewPager.SCROLL_STATE_SETTLING:
				break;
		}
	}
}
