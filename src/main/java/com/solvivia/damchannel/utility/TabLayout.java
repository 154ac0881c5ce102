/*
 * Renders a horizontally scrolling tab strip that repeats the menu contents (top menu or ranking
 * types) nine times in a row and keeps the selection in the middle copy, so scrolling looks
 * endless. init builds the buttons, and on the first pre-draw the widths of one copy are measured;
 * fncGetLayoutX, fncGetCenterPositionX and fncGetContentPosFromX reuse those widths by index
 * modulo the content count. While scrolling, the tab under the view centre is highlighted and the
 * cover view is resized. A 33 ms timer detects when scrolling stops; then fncOnScrollEnd centres
 * that tab, jumps to the same tab in the middle copy and reports onChange. Taps report onClick and
 * smooth-scroll to the tapped content, which ends in the same settle step.
 */
package com.solvivia.damchannel.utility;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvivia.damchannel.MainActivity;
import com.solvivia.damchannel.data.RankingType;
import com.solvivia.damchannel.data.SubMenuContent;
import com.solvivia.damchannel.data.TabHeaderMenuType;
import com.solvivia.damchannel.data.TabTypeInterface;

import java.util.Timer;
import java.util.TimerTask;

public class TabLayout extends HorizontalScrollView implements View.OnClickListener{

    /**
     * Number of back-to-back copies of the contents; with 9 the middle copy starts at count*4 (9/2
     * rounds down to 4), leaving four copies on each side to scroll through.
     */
    private static final int MENU_CONTENT_SCALE = 9;

    /** メニュー間隔 */
    private static final int MENU_BTN_MARGIN = 90;
    /** 選択色 */
    private final int COLOR_SELECT = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);
    /** 非選択色 */
    private final int COLOR_NON_SELECT = Color.argb(0x80, 0xFF, 0xFF, 0xFF);


    /** メニューボタンレイアウト */
    private LinearLayout[] mLayoutContent = null;
    /** 両端のマージン */
    private int m_nStartEndMargin = 0;
    /** メニュー全体ベース */
    private LinearLayout mLayoutBase = null;

    /** メニュー文字 */
    private TextView[] mTextContent = null;
    /** メニュー文字列幅 */
    private int[] m_nSizeTextWidth = null;
    /** メニューレイアウト幅 */
    private int[] m_nSizeLayoutWidth = null;
    /** イベントカバー表示ビュー */
    public SubHeaderMenuCoverView mCoverView = null;
    /** スムーズスクロール中フラグ */
    private Boolean isSmoothScroll = null;
    /** ボタン数 */
    public int m_nBtnCount = 0;
    /** 選択中のボタン位置 */
    public int m_nBtnIndex = 0;
    /** センターボタンインデックス */
    public int m_nCenterIndex= 0;
    /** 今選択されているボタン位置 */
    private int m_nNowBtnIndex = 0;
    /** this */
    TabLayout _this = null;
    /** コンテキスト */
    private Context mContext=null;
    /** 初期化フラグ */
    private Boolean isInit = null;
    /** タッチ中フラグ */
    private Boolean isTouch = null;
    /** ハンドラ */
    private final Handler mHandler = new Handler();
    /** タブ変更イベント */
    private onTabChengeListener mChengeListener = null;
    /**
     * Non-null from the first onScrollChanged until the task sees the position stop, so onClick
     * also uses it to tell whether a scroll is still being watched.
     */
    private Timer mTimer = null;
    private ScrollStopCheckTimerTask mTimerTask = null;
    /** スクロール中座標(oldX) */
    private int m_nOldX = 0;
    /** スクロール中座標(nowX) */
    private int m_nNowX = 0;
    /** ヘッダーのタイプ */
    TabHeaderMenuType mTabHeaderMenuType = TabHeaderMenuType.TOP;

    public TabLayout(Context context) {
        super(context);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TabLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Only this constructor calls init; the other constructors leave the arrays and Boolean flags
     * null, so init must run before the view is scrolled or drawn.
     */
    public TabLayout(Context context, TabHeaderMenuType type){
        super(context);
        init(context, type);
    }

    public void init(Context context, TabHeaderMenuType headerType){
        mTabHeaderMenuType = headerType;
        _this = this;
        mContext = context;

        isSmoothScroll = false;
        isTouch = false;
        isInit = true;

        mLayoutBase = new LinearLayout(mContext);
        mLayoutBase.setOrientation(LinearLayout.HORIZONTAL);
        mLayoutBase.setVerticalGravity(Gravity.CENTER_VERTICAL);
        addView(mLayoutBase);


        switch (mTabHeaderMenuType){
            case TOP:initTop();break;
            case RANKING:initRanking();break;
        }

        // 両端のマージン
        m_nStartEndMargin = (int) (375 * LayoutUtility.getScale());

        //現在選択されているボタンの番号 初回は真ん中を選択されていることにして描画
        m_nNowBtnIndex = m_nBtnIndex+m_nCenterIndex;

        // Runs after the type-specific setup, since its loop and arrays are sized by what initTop
        // or initRanking set.
        makeButton();
        setHorizontalScrollBarEnabled(false);

    }

    private void initTop(){
        // Starts on TOPICS when MainActivity.isPickUpOne is set, else on PICK_UP; m_nBtnIndex
        // holds a content index, not a button index.
        if(MainActivity.isPickUpOne){
            m_nBtnIndex = SubMenuContent.TOPICS.getInt();
        }else {
            m_nBtnIndex = SubMenuContent.PICK_UP.getInt();
        }
        //画面に表示するボタン数を設定。
        m_nBtnCount = SubMenuContent.MENU_CONTENT_COUNT*MENU_CONTENT_SCALE;
        //画面中央のボタンの添字を設定。
        m_nCenterIndex = SubMenuContent.MENU_CONTENT_COUNT*(MENU_CONTENT_SCALE/2);
        // Button and text arrays cover every copy, while the width arrays hold one entry per
        // content, because every copy repeats the same widths.
        mLayoutContent = new LinearLayout[m_nBtnCount];
        mTextContent = new TextView[m_nBtnCount];

        m_nSizeTextWidth = new int[SubMenuContent.MENU_CONTENT_COUNT];
        m_nSizeLayoutWidth = new int[SubMenuContent.MENU_CONTENT_COUNT];
    }

    private void initRanking(){
        m_nBtnIndex = RankingType.SYNTHESIS.ordinal();
        m_nBtnCount = RankingType.length*MENU_CONTENT_SCALE;
        m_nCenterIndex = RankingType.length*(MENU_CONTENT_SCALE/2);
        mLayoutContent = new LinearLayout[m_nBtnCount];
        mTextContent = new TextView[m_nBtnCount];

        m_nSizeTextWidth = new int[RankingType.length];
        m_nSizeLayoutWidth = new int[RankingType.length];
    }

    /**
     * Slot i shows content i % count, so with 5 contents slots 0, 5, 10 and so on all show content
     * 0. The content object becomes the button's tag, which onClick and fncOnScrollEnd read back.
     */
    private void makeButton(){

        for(int i=0;i < m_nBtnCount; i++) {
            int index = 0;
            TabTypeInterface tti;
            switch (mTabHeaderMenuType){
                case RANKING:
                    index = i % RankingType.length;
                    tti = RankingType.convert(index);
                    break;
                default:
                    index = i % SubMenuContent.MENU_CONTENT_COUNT;
                    tti = SubMenuContent.getContent(index);
                    break;
            }

            mLayoutContent[i] = new LinearLayout(mContext);
            mLayoutContent[i].setOrientation(LinearLayout.HORIZONTAL);
            mLayoutContent[i].setGravity(Gravity.CENTER_VERTICAL);
            mLayoutContent[i].setOnClickListener(this);
            mLayoutContent[i].setTag(tti);
            mLayoutBase.addView(mLayoutContent[i]);

            mTextContent[i] = new TextView(mContext);
            mTextContent[i].setTextColor(COLOR_NON_SELECT);
            mTextContent[i].setText(tti.getTitle());
            mTextContent[i].setGravity(Gravity.CENTER);

            switch (mTabHeaderMenuType){
                case TOP:
                    // Only the EVENT entry keeps its default typeface, made bold; every other
                    // title in both menu types uses Define.FUTURA_HEAVY_FONT.
                    if(tti != SubMenuContent.EVENT){
                        mTextContent[i].setTypeface(Define.FUTURA_HEAVY_FONT);
                    } else {
                        mTextContent[i].setTypeface(mTextContent[i].getTypeface(), Typeface.BOLD);
                    }
                    break;
                default:
                    mTextContent[i].setTypeface(Define.FUTURA_HEAVY_FONT);
                    break;
            }

            mLayoutContent[i].addView(mTextContent[i]);

        }

        //ボタン表示位置決め
        fncSetLayout();

        //選択されているボタンと非選択ボタンとの切り替えアルファ値設定 初回表示
        fncShowEnableBtn(m_nCenterIndex +m_nBtnIndex);

        //イベントカバー表示ビューのサイズを設定
        mLayoutContent[mLayoutContent.length-1].getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int length = 0;
                switch (mTabHeaderMenuType){
                    case RANKING:length = RankingType.length;break;
                    default:length = SubMenuContent.MENU_CONTENT_COUNT;break;
                }

                // 一度だけ実行する。
                if (isInit) {
                    // Widths are only known after layout, so they are read on the first pre-draw
                    // of the last button, and isInit keeps later frames from measuring or
                    // scrolling again. Only the first count buttons are measured, one per content;
                    // text width is divided by the scale before it goes to the cover view.
                    isInit = false;
                    for (int i = 0; i < length; i++) {
                        m_nSizeLayoutWidth[i] = mLayoutContent[i].getWidth();
                        // 等倍する
                        m_nSizeTextWidth[i] = (int) (mTextContent[i].getWidth()/LayoutUtility.getScale());
                    }
                    //現在選択されているボタンに合わせて表示しとく。
                    fncSetCoverSize(m_nCenterIndex + m_nBtnIndex);
                    int x = fncGetCenterPositionX(m_nCenterIndex + m_nBtnIndex);
                    // Centres the selected content of the middle copy; this scroll goes through
                    // onScrollChanged, which starts the stop-check timer.
                    scrollTo(x, 0);
                }
                return true;
            }
        } );

    }

    /**
     * 指定したコンテンツがスクロールバーのどの位置に有るかを返す
     * @param nCurrent コンテンツ番号
     * @return 座標
     */
    public int fncGetLayoutX(int nCurrent)
    {
        int length = 0;
        switch (mTabHeaderMenuType){
            case RANKING:length = RankingType.length;break;
            default:length = SubMenuContent.MENU_CONTENT_COUNT;break;
        }

        int nPosX = 0;

        // Sums the widths of every button before nCurrent, reusing the per-content widths
        // cyclically. Example with widths {100, 120, 80}: nCurrent 4 gives 100+120+80+100 = 400,
        // plus the leading margin.
        for (int i = 0; i < nCurrent; i++)
        {
            int index = i % length;
            nPosX += m_nSizeLayoutWidth[index];
        }

        return (nPosX + m_nStartEndMargin);
    }

    /**
     * 指定したコンテンツを画面中央に置いた時のスクロールバーが移動すべき座標を返す
     * @param nCurrent コンテンツ番号
     * @return 座標
     */
    public int fncGetCenterPositionX(int nCurrent)
    {
        int length = 0;
        switch (mTabHeaderMenuType){
            case RANKING:length = RankingType.length;break;
            default:length = SubMenuContent.MENU_CONTENT_COUNT;break;
        }

        // コンテンツ中央に合わせる
        int nCenterPos = m_nSizeLayoutWidth[nCurrent%length];

        // Subtracting half the view width and adding half the button width puts the button's
        // centre at the view's centre. Example: button start 775, view width 1000, button width
        // 120 gives 775 - 500 + 60 = 335.
        return (fncGetLayoutX(nCurrent) - getWidth()/2 + nCenterPos/2);
    }

    /**
     * ボタン表示位置設定
     */
    public void fncSetLayout() {
        // The 375 outer margin given to the first and last buttons must match the 375 behind
        // m_nStartEndMargin, which fncGetLayoutX adds as the first button's offset.
        LayoutUtility.convertSize(mLayoutBase, ViewGroup.LayoutParams.WRAP_CONTENT, 64);

        for (int i = 0; i < m_nBtnCount; i++) {
            if(i == 0)
                LayoutUtility.setScaleMargins(mLayoutContent[i], 375, -1);
            else if(i == (m_nBtnCount-1))
                LayoutUtility.setScaleMargins(mLayoutContent[i], -1, -1, 375, -1);


            // Measured button widths include this 45 padding on each side, so tab spacing comes
            // from padding rather than margins.
            LayoutUtility.setScalePadding(mLayoutContent[i], 45, -1, 45, -1);
            LayoutUtility.convertSize(mTextContent[i], ViewGroup.LayoutParams.MATCH_PARENT, 44);
            LayoutUtility.setTextSize(mTextContent[i], 32.0f);
        }


    }

    /**
     * カバービューのテキスト表示サイズ
     *
     * @param nPos 変更するwidth位置
     */
    public void fncSetCoverSize(int nPos) {
        int length = 0;
        switch (mTabHeaderMenuType){
            case RANKING:length = RankingType.length;break;
            default:length = SubMenuContent.MENU_CONTENT_COUNT;break;
        }

        // 指定中のwidthを取得し、カバービューに大きさを設定
        int textWidth = m_nSizeTextWidth[nPos%length];
        // mCoverView is used without a check, so setCoverView must be called before the first
        // pre-draw reaches this.
        mCoverView.fncSetTextSize(textWidth);

    }

    /**
     * カバービューのテキスト表示サイズ 変更
     *
     * @param nPos 変更するwidth位置
     */
    public void fncSetChangeCoverSize(int nPos) {
        int length = 0;
        switch (mTabHeaderMenuType){
            case RANKING:length = RankingType.length;break;
            default:length = SubMenuContent.MENU_CONTENT_COUNT;break;
        }

        // 指定中のwidthを取得し、カバービューに大きさを設定
        int textWidth = m_nSizeTextWidth[nPos%length];
        // Same width lookup as fncSetCoverSize, but calls the cover's change method, used while
        // scrolling between tabs.
        mCoverView.fncSetChangeTextSize(textWidth);

    }

    /**
     * スクロール位置座標から、コンテンツ番号を返す
     * @param nPosX 座標
     * @return コンテンツ番号
     */
    public int fncGetContentPosFromX(int nPosX)
    {
        int length = 0;
        switch (mTabHeaderMenuType){
            case RANKING:length = RankingType.length;break;
            default:length = SubMenuContent.MENU_CONTENT_COUNT;break;
        }

        // スクロールバーの位置に応じたコンテンツを決める
        int nNextPosX = nPosX - m_nStartEndMargin + getWidth()/2; // 画面中央の位置

        // 画面中央にあるコンテンツを調べる
        for (int i = 0; i < m_nBtnCount; i++)
        {
            // Inverse of fncGetCenterPositionX: start from the view centre's distance past the
            // leading margin and subtract button widths until it goes below zero. Example: scroll
            // 335, margin 375, view width 1000 gives 460; subtracting 100, 120, 80 and 100 leaves
            // 60, and the next 120 goes negative at i = 4.
            int index = i%length;
            nNextPosX -= m_nSizeLayoutWidth[index];
            if (nNextPosX < 0)
            {
                //カレントアイテムの決定
                return i;
            }
        }
        // Reached when the centre lies past the last button; a centre inside the leading margin
        // also yields 0, on the first step.
        return 0;
    }

    /**
     * アイコンのアルファ値を変化させる
     *
     * @param nShowIndex 有効ボタン番号
     */
    private void fncShowEnableBtn(int nShowIndex) {
        // 一度すべてをAlfa描画
        for (int i = 0; i < m_nBtnCount; i++) {
            // nShowIndex is a button index across all copies, so only that one copy's title is
            // highlighted.
            mTextContent[i].setTextColor(COLOR_NON_SELECT);
        }

        // 選択状態にあるものはAlfa255
        mTextContent[nShowIndex].setTextColor(COLOR_SELECT);
    }

    public void fncSetMenuContent(int nContentIndex)
    {
        TabTypeInterface tti;
        switch (mTabHeaderMenuType){
            case RANKING:
                int index = nContentIndex % RankingType.length;
                tti = RankingType.convert(index);
                break;
            default:
                index = nContentIndex % SubMenuContent.MENU_CONTENT_COUNT;
                tti = SubMenuContent.getContent(index);
                break;
        }

        // The scroll targets this content in the middle copy and goes through onScrollChanged like
        // any other scroll.
        m_nBtnIndex = tti.getInt();
        int x = fncGetCenterPositionX(m_nCenterIndex + m_nBtnIndex);
        scrollTo(x, 0);
    }

    /**
     * タッチ操作
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // DOWN and MOVE mark a touch; UP, CANCEL and every other action clear it, so the timer
        // treats the strip as stopped only once the finger is off.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                isTouch = true;
                break;
            case MotionEvent.ACTION_UP:
            default:
                isTouch = false;
                break;
        }
        super.onTouchEvent(event);
        // Returns true for every event, whatever the scroll view itself did with it.
        return true;
    }

    /**
     * スクロールが終わったかどうかを判断するタイマーの処理
     * スクロールが終わったら最も近いコンテンツを選択する
     */
    private void fncOnScrollEnd()
    {
        // Runs on the handler's thread once the timer sees no movement, in two passes. The first
        // pass smooth-scrolls the tab under the centre to exact centre and sets isSmoothScroll;
        // that scroll restarts the timer, and when it stops again the second pass runs. If the tab
        // is already centred, the first pass is skipped.
        int nNowPosX = fncGetCenterPositionX(m_nNowBtnIndex); // 指定場所へ移動する

        // 指定場所へ戻す
        if(!this.isSmoothScroll && nNowPosX != m_nNowX)
        {
            smoothScrollTo(nNowPosX, 0); // 指定座標へ移動(スムーズ)
            this.isSmoothScroll = true;
        }
        else
        {
            this.isSmoothScroll = false;
            // Copies repeat the same titles and widths, so jumping to the same content in the
            // middle copy does not change what is shown but restores four copies of scroll room on
            // each side.
            scrollTo(fncGetCenterPositionX(m_nBtnIndex + m_nCenterIndex), 0); // 指定座標へ移動

            //タブ変更イベント
            if(mChengeListener != null){
                mChengeListener.onChange((TabTypeInterface) mLayoutContent[m_nBtnIndex + m_nCenterIndex].getTag());
            }

        }
    }

    /**
     * スクロール変更時の処理
     */
    @Override
    protected void onScrollChanged(int x, final int y, final int oldx, final int oldy)
    {
        super.onScrollChanged(x, y, oldx, oldy);

        m_nNowX = x; // 現在座標を設定
        m_nOldX = oldx; // 前の座標を設定

        // タイマーが設定されていなかったら設定する
        if(mTimer == null)
        {
            mTimerTask = new ScrollStopCheckTimerTask();
            mTimer = new Timer();
            // Runs at once and then every 33 ms on the Timer's own thread; a new timer is made
            // only when mTimer is null, so one runs at a time.
            mTimer.schedule(mTimerTask, 0, 33); // 指定間隔
        }

        //スクロール位置座標から現在のコンテンツを求める
        int nNowBtnIndex = fncGetContentPosFromX(m_nNowX);

        //始めの選択アイコン決めかつ表示座標移動中にぶれないように。
        if(m_nNowBtnIndex != nNowBtnIndex){

            // Index, cover width and highlight change only when a different button reaches the
            // centre, so movement within one tab does nothing here.
            m_nNowBtnIndex = nNowBtnIndex;

            int length = 0;
            switch (mTabHeaderMenuType){
                case RANKING:length = RankingType.length;break;
                default:length = SubMenuContent.MENU_CONTENT_COUNT;break;
            }

            // Reduces the button index to a content index: button 22 with 5 contents gives content
            // 2.
            m_nBtnIndex = m_nNowBtnIndex % length;

            //現在のコンテンツを選択状態にする。ボタン変更。
            fncSetChangeCoverSize(m_nNowBtnIndex);
            //選択されているボタンと非選択ボタンとの切り替えアルファ値設定
            fncShowEnableBtn(nNowBtnIndex);

        }

    }

    /** メニュークリック */
    @Override
    public void onClick(View view) {
        // スクロール中のクリックを防ぐ
        if(mTimer != null && isTouch)
            return;

        // Reached when no scroll is being watched or no finger is down; the tag is the content set
        // in makeButton.
        TabTypeInterface tti = (TabTypeInterface) view.getTag();
        //タブクリックイベント
        if(mChengeListener != null){
            mChengeListener.onClick(tti);
        }

        int oldBtnIndex = m_nBtnIndex;
        m_nBtnIndex = tti.getInt();

        // 表示コンテンツブレ修正用
        int bias = 0;
        // With a content count of 5 for both, going from content 0 (at the centre index) to
        // content 4 targets centre+4 without the bias. With the bias it targets centre-1, one step
        // to the left. Back from content 4 to content 0 it targets centre+5, one step to the right.
        if(oldBtnIndex == 0 && tti.getInt() >= (tti.getLength()-2)){
            // A bias of one whole copy applies only from the first content to one of the last two,
            // or from the last content to one of the first two, so the strip takes the short way
            // across the wrap. With 5 contents, 0 to 3 targets centre-2 instead of centre+3.
            bias = -tti.getLength();
        }
        if(oldBtnIndex == tti.getLength()-1 && tti.getInt() < 2){
            bias = tti.getLength();
        }

        // This scroll settles through the timer and fncOnScrollEnd, so onChange follows the
        // onClick above.
        smoothScrollTo(fncGetCenterPositionX(m_nCenterIndex + m_nBtnIndex+bias), 0); // 指定座標へ移動(スムーズ)

    }


    class ScrollStopCheckTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Scrolling counts as stopped when the position did not change over one 33 ms tick and
            // no finger is down.
            if(m_nOldX == m_nNowX && !isTouch)
            {
                // 停止とみなす
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // View changes are posted to mHandler, created with the view, instead of
                        // running on the timer thread.
                        _this.fncOnScrollEnd(); // スクロール終了処理へ移行
                    }
                });

                // タイマーを終了する
                if(mTimer != null)
                {
                    mTimer.cancel();
                    // Clearing mTimer lets the next onScrollChanged start a fresh timer.
                    mTimer = null;
                }
            }

            // Stored every tick so the next tick compares against this one.
            m_nOldX = m_nNowX;
        }
    }


    /**
     * onChange fires once scrolling settles on a tab; onClick fires on a tap, before its scroll
     * starts.
     */
    public interface onTabChengeListener {
        public void onChange(TabTypeInterface tti);
        public void onClick(TabTypeInterface tti);
    }

    public SubHeaderMenuCoverView getCoverView() {
        return mCoverView;
    }

    public void setCoverView(SubHeaderMenuCoverView coverView) {
        this.mCoverView = coverView;
    }

    public onTabChengeListener getChengeListener() {
        return mChengeListener;
    }

    public void setChengeListener(onTabChengeListener chengeListener) {
        this.mChengeListener = chengeListener;
    }
}
