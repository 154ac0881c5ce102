/*
 * Scales views designed for a 750 by 1334 pixel base screen to the running device. init reads the
 * display size and density and stores a width-based scale factor in static fields, and
 * initContentsSize adds the visible content height, the status bar height and a height-based
 * factor; until they run, the fields hold defaults for a 750-pixel-wide, density 3.0 screen.
 * Scaling goes through getScalePixel: convertSize walks a view tree and rescales sizes, margins,
 * paddings, minimum sizes, text sizes and line spacing in place, while smaller helpers scale
 * single values, margins, paddings, text spans, or an ImageView fitted to its bitmap's aspect
 * ratio.
 */
package com.solvivia.damchannel.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class LayoutUtility {
    // フォントサイズ、行間
    public static final int SMALL_FONT_SIZE = 36;
    /**
     * Font sizes and line spacing are pixels on the 750-pixel base width, and setTextSize and
     * setLineSpacing pass them through getScalePixel, so 48 becomes 69.12 px on a 1080-pixel-wide
     * screen (scale 1.44).
     */
    public static final int NORMAL_FONT_SIZE = 48;
    public static final int LARGE_FONT_SIZE = 54;
    public static final int TITLE_FONT_SIZE = 48;
    public static final int EDIT_TEXT_FONT_SIZE = 44;
    public static final int NORMAL_LINE_SPACING = 36;

    // 基底サイズ
    public static final int WIDTH = 750;
    /**
     * Apart from giving mHeight its default, HEIGHT only divides the content height in
     * initContentsSize; the width factor uses WIDTH.
     */
    public static final int HEIGHT = 1334;
    /**
     * These equal Android's MATCH_PARENT (-1) and WRAP_CONTENT (-2), and getScalePixel returns
     * ints that are zero or negative unchanged, so both pass through convertSize intact.
     */
    public static final int MP = - 1;
    public static final int WC = - 2;

    // 端末固有情報
    private static float mScale = 1;
    /**
     * init sets mScaleW equal to mScale, and setScale changes only mScale.
     */
    private static float mScaleW = 1;
    /**
     * Stays 1 until initContentsSize runs.
     */
    private static float mScaleH = 1;
    private static float mDensity = 3.0f;
    private static float mScaledDensity = 3.0f;
    private static int mStatusBarHeight = (int) (24 * mDensity);
    private static int mNavigationBarHeight = (int) (48 * mDensity);
    private static int mWidth = WIDTH;
    private static int mHeight = HEIGHT;
    /**
     * Static defaults are evaluated in declaration order: 24 × 3.0 = 72 and 48 × 3.0 = 144, so
     * this starts at 1334 - 72 - 144 = 1118.
     */
    private static int mContentsHeight = mHeight - mStatusBarHeight - mNavigationBarHeight;

    /**
     * Both are set by init through checkTerminalType and checkWindowType.
     */
    private static TerminalType mTerminalType = TerminalType.PHONE;
    private static WindowType mWindowType = WindowType.W169;

    /**
     * Indexes into the four-element list returned by getMargins, which is in left, top, right,
     * bottom order.
     */
    private static final int left = 0;
    private static final int top = 1;
    private static final int right = 2;
    private static final int bottom = 3;

    /**
     * A substring to enlarge and its font size in base pixels, read by the three-argument
     * setTextSize.
     */
    public static class TextSpanData {
        public String mText;
        public int mFontSize;

        public TextSpanData(String text, int size) {
            this.mText = text;
            this.mFontSize = size;
        }
    }

    public enum TerminalType {
        PHONE,
        PHABLET,
        TABLET
    }

    public enum WindowType {
        W169,
        W85,
        OTHER
    }

    /**
     * point receives the usable display size and realPoint the full size; from API 17 getRealSize
     * fills realPoint, and on older levels the raw size is read through reflection, where any
     * failure leaves realPoint at 0,0.
     */
    public static void init(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        Point point = new Point();
        Point realPoint = new Point();
        display.getSize(point);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {   // APIレベル17以上
            display.getRealSize(realPoint);
        } else {
            try {
                Method getRawWidth = Display.class.getMethod("getRawWidth");
                Method getRawHeight = Display.class.getMethod("getRawHeight");
                realPoint.x = (Integer) getRawWidth.invoke(display);
                realPoint.y = (Integer) getRawHeight.invoke(display);
            } catch (NoSuchMethodException e) {
                // 取得できない場合は無視する
            } catch (IllegalAccessException e) {
                // 取得できない場合は無視する
            } catch (InvocationTargetException e) {
                // 取得できない場合は無視する
            }
        }
        // The smaller width is used, so the scale follows the usable width whenever the raw width
        // is larger; if the raw size was not read, realPoint.x is 0 and mWidth becomes 0.
        mWidth = Math.min(realPoint.x, point.x);
        // mHeight is the full raw height, not the usable height.
        mHeight = realPoint.y;
        // This is the full display height minus the usable height. If the raw size could not be
        // read, realPoint is still 0,0 and the fields below are computed from that.
        mNavigationBarHeight = realPoint.y - point.y;
        mDensity = metrics.density;
        mScaledDensity = metrics.scaledDensity;
        // On a 1080-pixel-wide screen mScale is 1080 / 750 = 1.44; if mWidth is 0 it is 0, and
        // getScalePixel then returns 1 for every positive int.
        mScale = (float) mWidth / WIDTH;
        mScaleW = mScale;
        // Terminal type is judged by physical size in inches from metrics, window type by the
        // usable width-to-height ratio.
        checkTerminalType(metrics);
        checkWindowType(point);
    }

    /***
     * 初期化
     */
    public static void initContentsSize(Activity activity) {
        // The visible display frame leaves out the system bars, so its top edge is taken as the
        // status bar height and its height as the content height. Only fields that init does not
        // write are set here, so the two can run in either order. Example: top 72 and bottom 1920
        // give mContentsHeight 1848 and mScaleH 1848 / 1334, about 1.385.
        Rect rect = new Rect();
        Window window = activity.getWindow();
        View view = window.getDecorView();
        view.getWindowVisibleDisplayFrame(rect);
        mContentsHeight = (rect.bottom - rect.top);
        mStatusBarHeight = rect.top;
        mScaleH = (float)mContentsHeight / (float) LayoutUtility.HEIGHT;
    }

    public static float getScale() {
        return mScale;
    }

    public static float getScaleW() {
        return mScaleW;
    }

    public static float getScaleH() {
        return mScaleH;
    }

    /**
     * Every later getScalePixel call uses the new value, while mScaleW keeps the factor from init.
     */
    public static void setScale(float scale) {
        LayoutUtility.mScale = scale;
    }

    public static float getDensity() {
        return mDensity;
    }

    /**
     * Like the other deprecated setters, this overwrites a value that the next init or
     * initContentsSize call recomputes.
     */
    @Deprecated
    public static void setDensity(float density) {
        LayoutUtility.mDensity = density;
    }

    public static float getScaledDensity() {
        return mScaledDensity;
    }

    @Deprecated
    public static void setScaledDensity(float scaledDensity) {
        LayoutUtility.mScaledDensity = scaledDensity;
    }

    public static int getStatusBarHeight() {
        return mStatusBarHeight;
    }

    @Deprecated
    public static void setStatusBarHeight(int statusBarHeight) {
        LayoutUtility.mStatusBarHeight = statusBarHeight;
    }

    public static int getNavigationBarHeight() {
        return mNavigationBarHeight;
    }

    @Deprecated
    public static void setNavigationBarHeight(int navigationBarHeight) {
        LayoutUtility.mNavigationBarHeight = navigationBarHeight;
    }

    public static int getWidth() {
        return mWidth;
    }

    @Deprecated
    public static void setWidth(int width) {
        LayoutUtility.mWidth = width;
    }

    public static int getHeight() {
        return mHeight;
    }

    @Deprecated
    public static void setHeight(int height) {
        LayoutUtility.mHeight = height;
    }

    public static int getContentsHeight() {
        return mContentsHeight;
    }

    @Deprecated
    public static void setContentsHeight(int contentsHeight) {
        LayoutUtility.mContentsHeight = contentsHeight;
    }

    /***
     * 値をスケーリングする 0, 負数の場合は無変換
     *
     * @param px
     * @return 変換値
     */
    public static int getScalePixel(int px) {
        // The max keeps a positive input from collapsing to 0 at a small scale, e.g. 1 at scale
        // 0.3 gives 1; at scale 1.44, 10 becomes round(14.4) = 14.
        if (px > 0) {
            return Math.max(1, Math.round(px * mScale));
        } else {
            return px;
        }
    }

    /**
     * Unlike the int form this neither rounds nor passes zero or negatives through: any result
     * below 1, including for 0 or a negative input, becomes 1. It feeds text sizes and line
     * spacing, so an extra line spacing of 0 becomes 1 px.
     */
    public static float getScalePixel(float px) {
        return Math.max(1, px * mScale);
    }

    /***
     * 値をDPPx → DPに変換する
     */
    public static int convertDp(int dppx) {
        // Inverse of convertPx: 300 px at density 3.0 gives 100.
        return Math.round(dppx / mDensity);
    }

    /***
     * 値をSPPx → SPに変換する
     */
    public static int convertSp(float sppx) {
        // scaledDensity also carries the user's font scale, so 54 px at 3.0 gives 18.
        return Math.round(sppx / mScaledDensity);
    }

    /***
     * 値をDP → Pxに変換する
     */
    public static int convertPx(int dp) {
        // 100 dp at density 3.0 gives 300 px; no base-width scaling is applied here.
        return Math.round(dp * mDensity);
    }


    /**
     * Rescales the tree in place from its current values, so running it twice on the same tree
     * scales everything twice. The root's size and margins are converted only when it has layout
     * params, while its padding, minimum size and children are handled either way. NewApi is
     * suppressed because the start and end padding calls are guarded by the SDK check below.
     */
    @SuppressLint("NewApi")
    public static void convertSize(ViewGroup viewGroup) {
        // サイズ
        ViewGroup.LayoutParams params = viewGroup.getLayoutParams();
        if (null != params) {
            convertSize(viewGroup, params.width, params.height);

            // マージン
            ArrayList<Integer> marginList = getMargins(viewGroup);
            // getMargins returns the pixel margins already on the view, which setScaleMargins
            // multiplies by mScale; layout param types it does not know give 0 and are left
            // unchanged.
            setScaleMargins(viewGroup, marginList.get(left), marginList.get(top),
                    marginList.get(right), marginList.get(bottom));
        }

        // パディング
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // From API 17, start and end padding are read and written as a pair, so right-to-left
            // layouts keep their own sides.
            int paddingLeft = viewGroup.getPaddingStart();
            int paddingTop = viewGroup.getPaddingTop();
            int paddingRight = viewGroup.getPaddingEnd();
            int paddingBottom = viewGroup.getPaddingBottom();

            viewGroup.setPaddingRelative(
                    getScalePixel(paddingLeft),
                    getScalePixel(paddingTop),
                    getScalePixel(paddingRight),
                    getScalePixel(paddingBottom));
        } else {
            int paddingLeft = viewGroup.getPaddingLeft();
            int paddingTop = viewGroup.getPaddingTop();
            int paddingRight = viewGroup.getPaddingRight();
            int paddingBottom = viewGroup.getPaddingBottom();

            viewGroup.setPadding(
                    getScalePixel(paddingLeft),
                    getScalePixel(paddingTop),
                    getScalePixel(paddingRight),
                    getScalePixel(paddingBottom));
        }

        // 最小サイズ
        viewGroup.setMinimumWidth(getScalePixel(viewGroup.getMinimumWidth()));
        viewGroup.setMinimumHeight(getScalePixel(viewGroup.getMinimumHeight()));

        // 再帰的に子Viewをリサイズする
        int childCount = viewGroup.getChildCount();
        // Child ViewGroups recurse and get the full treatment; other children get size, margins
        // and, for TextView and its subclasses, text size and line spacing, but their padding and
        // minimum size are not scaled.
        for (int i = 0; i < childCount; i++) {
            View chiledView = viewGroup.getChildAt(i);
            if (chiledView instanceof ViewGroup) {
                convertSize((ViewGroup) chiledView);
            } else {
                ViewGroup.LayoutParams lp = chiledView.getLayoutParams();
                convertSize(chiledView, lp.width, lp.height);
                ArrayList<Integer> marginList = getMargins(chiledView);
                setScaleMargins(chiledView,
                        marginList.get(left), marginList.get(top),
                        marginList.get(right), marginList.get(bottom));
                if (chiledView instanceof TextView) {
                    TextView textView = (TextView) chiledView;
                    // getTextSize is in pixels, so the current pixel size is multiplied by mScale:
                    // 36 px at 1.44 becomes 51.84 px.
                    setTextSize(chiledView, textView.getTextSize());
                    // The current extra line spacing is scaled the same way and applied with a
                    // multiplier of 1.
                    setLineSpacing(textView, getScalePixel(textView.getLineSpacingExtra()));
                }
            }
        }
    }


    /***
     * View，サイズを変換
     *
     * @param view
     * @param width
     * @param height
     */
    public static void convertSize(View view, int width, int height) {
        // Width and height are base pixels, and MP and WC pass through. Without params a plain
        // ViewGroup.LayoutParams is created, which has no margins, so margin helpers called
        // afterwards leave it unchanged.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (null != lp) {
            lp.width = getScalePixel(width);
            lp.height = getScalePixel(height);
            view.setLayoutParams(lp);
        } else {
            view.setLayoutParams(new ViewGroup.LayoutParams(getScalePixel(width), getScalePixel(height)));
        }
    }

    /***
     * View，サイズ，マージル(4個)を変換
     *
     * @param view
     * @param width
     * @param height
     * @param margin
     */
    public static void convertSize(View view, int width, int height, int margin) {
        // The one margin value is scaled and used on all four sides.
        convertSize(view, width, height);
        setScaleMargins(view, margin, margin, margin, margin);
    }

    /***
     * View，サイズ，マージル(2個)を変換
     *
     * @param view
     * @param width
     * @param height
     * @param marginLeft
     * @param marginTop
     */
    public static void convertSize(View view, int width, int height, int marginLeft, int marginTop) {
        // Right and bottom margins are set to 0.
        convertSize(view, width, height);
        setScaleMargins(view, marginLeft, marginTop, 0, 0);
    }

    /***
     * View，サイズ，マージル(4個)を変換
     *
     * @param view
     * @param width
     * @param height
     * @param marginLeft
     * @param marginTop
     * @param marginRight
     * @param marginBottom
     */
    public static void convertSize(View view, int width, int height, int marginLeft, int marginTop,
                                   int marginRight, int marginBottom) {
        convertSize(view, width, height);
        setScaleMargins(view, marginLeft, marginTop, marginRight, marginBottom);
    }

    /**
     * Only left and top are scaled; right and bottom become 0.
     */
    public static void setScaleMargins(View view, int marginLeft, int marginTop) {
        setMargins(view, getScalePixel(marginLeft), getScalePixel(marginTop), 0, 0);
    }

    public static void setScaleMargins(View view, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        setMargins(view, getScalePixel(marginLeft), getScalePixel(marginTop),
                getScalePixel(marginRight), getScalePixel(marginBottom));
    }

    /**
     * Takes pixel values as they are, unlike setScaleMargins.
     */
    @Deprecated
    public static void setMargins(View view, int marginLeft, int marginTop) {
        setMargins(view, marginLeft, marginTop, 0, 0);
    }

    /**
     * Only the listed layout param types receive margins, and any other type is left as is. The
     * params are then set on the view again so that it applies the change.
     */
    private static void setMargins(View view, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) lp).setMargins(
                    marginLeft, marginTop, marginRight, marginBottom);
        } else if (lp instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) lp).setMargins(
                    marginLeft, marginTop, marginRight, marginBottom);
        } else if (lp instanceof CoordinatorLayout.LayoutParams) {
            ((CoordinatorLayout.LayoutParams) lp).setMargins(
                    marginLeft, marginTop, marginRight, marginBottom);
        } else if (lp instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) lp).setMargins(
                    marginLeft, marginTop, marginRight, marginBottom);
        } else if (lp instanceof TableLayout.LayoutParams) {
            ((TableLayout.LayoutParams) lp).setMargins(
                    marginLeft, marginTop, marginRight, marginBottom);
        } else if (lp instanceof GridLayout.LayoutParams) {
            ((GridLayout.LayoutParams) lp).setMargins(
                    marginLeft, marginTop, marginRight, marginBottom);
        } else if (lp instanceof DrawerLayout.LayoutParams) {
            ((DrawerLayout.LayoutParams) lp).setMargins(
                    marginLeft, marginTop, marginRight, marginBottom);
        }
        view.setLayoutParams(lp);
    }

    /**
     * Reads raw pixel margins in left, top, right, bottom order to match the index constants;
     * unknown or absent params give four zeros, so callers can always read indexes 0 to 3.
     */
    private static ArrayList<Integer> getMargins(View view) {
        ArrayList<Integer> marginList = new ArrayList<>();

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof RelativeLayout.LayoutParams) {
            marginList.add(((RelativeLayout.LayoutParams) lp).leftMargin);
            marginList.add(((RelativeLayout.LayoutParams) lp).topMargin);
            marginList.add(((RelativeLayout.LayoutParams) lp).rightMargin);
            marginList.add(((RelativeLayout.LayoutParams) lp).bottomMargin);
        } else if (lp instanceof LinearLayout.LayoutParams) {
            marginList.add(((LinearLayout.LayoutParams) lp).leftMargin);
            marginList.add(((LinearLayout.LayoutParams) lp).topMargin);
            marginList.add(((LinearLayout.LayoutParams) lp).rightMargin);
            marginList.add(((LinearLayout.LayoutParams) lp).bottomMargin);
        } else if (lp instanceof CoordinatorLayout.LayoutParams) {
            marginList.add(((CoordinatorLayout.LayoutParams) lp).leftMargin);
            marginList.add(((CoordinatorLayout.LayoutParams) lp).topMargin);
            marginList.add(((CoordinatorLayout.LayoutParams) lp).rightMargin);
            marginList.add(((CoordinatorLayout.LayoutParams) lp).bottomMargin);
        } else if (lp instanceof FrameLayout.LayoutParams) {
            marginList.add(((FrameLayout.LayoutParams) lp).leftMargin);
            marginList.add(((FrameLayout.LayoutParams) lp).topMargin);
            marginList.add(((FrameLayout.LayoutParams) lp).rightMargin);
            marginList.add(((FrameLayout.LayoutParams) lp).bottomMargin);
        } else if (lp instanceof TableLayout.LayoutParams) {
            marginList.add(((TableLayout.LayoutParams) lp).leftMargin);
            marginList.add(((TableLayout.LayoutParams) lp).topMargin);
            marginList.add(((TableLayout.LayoutParams) lp).rightMargin);
            marginList.add(((TableLayout.LayoutParams) lp).bottomMargin);
        } else if (lp instanceof GridLayout.LayoutParams) {
            marginList.add(((GridLayout.LayoutParams) lp).leftMargin);
            marginList.add(((GridLayout.LayoutParams) lp).topMargin);
            marginList.add(((GridLayout.LayoutParams) lp).rightMargin);
            marginList.add(((GridLayout.LayoutParams) lp).bottomMargin);
        } else if (lp instanceof DrawerLayout.LayoutParams) {
            marginList.add(((DrawerLayout.LayoutParams) lp).leftMargin);
            marginList.add(((DrawerLayout.LayoutParams) lp).topMargin);
            marginList.add(((DrawerLayout.LayoutParams) lp).rightMargin);
            marginList.add(((DrawerLayout.LayoutParams) lp).bottomMargin);
        } else {
            marginList.add(0);
            marginList.add(0);
            marginList.add(0);
            marginList.add(0);
        }
        return marginList;
    }

    /**
     * Sets absolute left and right padding, unlike convertSize, which uses start and end padding
     * from API 17.
     */
    public static void setScalePadding(View view, int padding) {
        setPadding(view, getScalePixel(padding), getScalePixel(padding),
                getScalePixel(padding), getScalePixel(padding));
    }

    public static void setScalePadding(View view, int left, int top, int right, int bottom) {
        setPadding(view, getScalePixel(left), getScalePixel(top),
                getScalePixel(right), getScalePixel(bottom));
    }

    private static void setPadding(View view, int left, int top, int right, int bottom) {
        view.setPadding(left, top, right, bottom);
    }

    /**
     * Applies NORMAL_FONT_SIZE, 48 base pixels.
     */
    public static void setTextSize(View view) {
        setTextSize(view, NORMAL_FONT_SIZE);
    }

    /**
     * Views that are not TextViews are ignored. The size is given in raw pixels, so the system
     * font scale setting does not change it.
     */
    public static void setTextSize(View view, float fontSize) {
        if (view instanceof TextView) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, getScalePixel(fontSize));
        }
    }

    /**
     * The base size is applied to the whole TextView first. Each entry then enlarges only the
     * first occurrence of its text, found with indexOf, and entries whose text is absent are
     * skipped. Example: for the text "Total 120", an entry "120" at 54 gives an AbsoluteSizeSpan
     * of round(54 × 1.44) = 78 px over characters 6 to 9.
     */
    public static void setTextSize(View view, float baseSize, ArrayList<TextSpanData> textDataList) {
        // まず，基準サイズを適用
        TextView textView = (TextView) view;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScalePixel(baseSize));

        // 大きくしたい文字列のsizeを変更する
        String str = textView.getText().toString();
        // Built from the CharSequence rather than from str so that existing spans are kept; str is
        // used only to find substrings.
        SpannableString spannableString = new SpannableString(textView.getText());

        for (TextSpanData textData : textDataList) {
            int index = str.indexOf(textData.mText);
            if (index != -1) {
                spannableString.setSpan(
                        new AbsoluteSizeSpan(getScalePixel(textData.mFontSize)),
                        index, index + textData.mText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(spannableString);
    }

    public static void setLineSpacing(View view) {
        // The default spacing is on the 750-pixel base, so it is scaled like the font sizes.
        setLineSpacing(view, getScalePixel(NORMAL_LINE_SPACING));
    }

    /**
     * lineSpacing is a number of extra pixels added to each line, with a multiplier of 1, and it
     * is not scaled here.
     */
    public static void setLineSpacing(View view, float lineSpacing) {
        ((TextView) view).setLineSpacing(lineSpacing, 1);
    }

    /**
     * Reads the laid-out view size, which is 0 before layout. A wide or square bitmap keeps the
     * view width and derives the height, and a tall one keeps the height and derives the width.
     * FIT_XY then stretches the bitmap over a view that already has the bitmap's aspect ratio.
     */
    public static void resizeImageView(ImageView imageView) {
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        int oldWidth = imageView.getWidth();
        int oldHeight = imageView.getHeight();
        ArrayList<Integer> marginList = getMargins(imageView);
        if (drawable != null) {
            Bitmap image = drawable.getBitmap();
            int newWidth = imageView.getWidth();
            int newHeight = imageView.getHeight();
            // 縮小率の大きいほうに合わせる
            if (image.getWidth() >= image.getHeight()) {
                // Example: a 300x300 view with an 800x600 bitmap keeps width 300 and gets height
                // round(300 × 0.75) = 225.
                newHeight = Math.round(newWidth * ((float) image.getHeight() / image.getWidth()));
            } else {
                newWidth = Math.round(newHeight * ((float) image.getWidth() / image.getHeight()));
            }
            // The new size starts from oldWidth and oldHeight, so the side that is kept has a
            // difference of 0 and its margins stay as they were.
            int diffWidth = newWidth - oldWidth;
            int diffHeight = newHeight - oldHeight;
            // Half of the size change goes on each side, which keeps the image centred. For a
            // 300x300 view with a 400x200 bitmap, the new height is 150, diffHeight is -150, and
            // top and bottom each grow by 75.
            int marginLeft = marginList.get(left) - (int) (diffWidth / 2f);
            int marginTop = marginList.get(top) - (int) (diffHeight / 2f);
            int marginRight = marginList.get(right) - (int) (diffWidth / 2f);
            int marginBottom = marginList.get(bottom) - (int) (diffHeight / 2f);
            // convertSize treats these pixel values as base sizes and multiplies the size and the
            // margins by mScale.
            convertSize(imageView, newWidth, newHeight, marginLeft, marginTop, marginRight, marginBottom);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    /**
     * Inches are pixels divided by dots per inch: 1080x1920 at 420 dpi gives about 2.57 by 4.57
     * inches and a diagonal of about 5.24, so PHONE.
     */
    private static void checkTerminalType(DisplayMetrics metrics) {
        double x = metrics.widthPixels / metrics.xdpi;
        double y = metrics.heightPixels / metrics.ydpi;
        double diagonal = Math.sqrt(x * x + y * y);

        if (diagonal >= 6.5) {          // タブレット
            mTerminalType = TerminalType.TABLET;
        } else if (diagonal >= 5.5) {   // phablet
            mTerminalType = TerminalType.PHABLET;
        } else {                        // phone
            mTerminalType = TerminalType.PHONE;
        }
    }

    /**
     * Uses the usable width-to-height ratio: 1080x1920 gives 0.5625, so W169; 1200x1920 gives
     * 0.625, so W85; a landscape size, with a ratio above 1, gives OTHER.
     */
    private static void checkWindowType(Point point) {
        if (((float) point.x / point.y) < 0.58f) {
            mWindowType = WindowType.W169;
        } else if (((float) point.x / point.y) < 0.65f) {
            mWindowType = WindowType.W85;
        } else {
            mWindowType = WindowType.OTHER;
        }
    }
}
