/*
 * Robolectric tests drive the ranking screen against the fake API held by the AppTestSupport rule.
 * open() waits for the current week and the first 総合 row. Each test then clicks tabs, week arrows,
 * rows or pull-to-refresh and reads the resulting views back. The helpers reach the screen through
 * the RankingFragment in the container, its ViewPager and the child RankingGenreFragment that has
 * a live view. row() therefore returns null until a genre page is created and laid out, which is
 * why tests poll it with waitFor. Some checks read private fields (mAdapter, mList, mScroller) by
 * name, so renaming those fields breaks these tests.
 */
package com.solvivia.damchannel.scene;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvivia.damchannel.AppTestSupport;
import com.solvivia.damchannel.R;
import com.solvivia.damchannel.data.RankingType;
import com.solvivia.damchannel.utility.LayoutUtility;
import com.solvivia.damchannel.utility.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static com.solvivia.damchannel.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RankingActivityTest {

    /**
     * The rule must be a public field for JUnit to apply it. The tests use it to reload edited
     * fake data with restartWith and to read the fake server's base URL.
     */
    @Rule
    public final AppTestSupport api = new AppTestSupport();

    @Test
    public void showsTheWeekByGenreAndMovesBetweenWeeks() {
        // The screen opens on the latest week, so only the previous-week arrow is enabled. After
        // prev and then next, the test lands back on the same week, which shows the two weeks are
        // adjacent.
        RankingActivity activity = open();
        assertTrue(activity.findViewById(R.id.prevWeekImg).isEnabled());
        assertFalse(activity.findViewById(R.id.nextWeekImg).isEnabled());
        assertRow(row(activity, RankingType.SYNTHESIS, 0), "1", "夏空ダイアリー", "星野ミライ", "5210-08");

        // Index 21 is the tab just right of 20. The tab's first child holds its title, and the
        // pager page for a genre is RankingType.getInt(), so both are checked.
        tab(activity, 21).performClick(); // アニメ, right of 総合
        assertEquals(RankingType.ANIME.getTitle(), ((TextView) tab(activity, 21).getChildAt(0)).getText().toString());
        assertTrue(waitFor(() -> pager(activity).getCurrentItem() == RankingType.ANIME.getInt()));
        // The anime page is built after the pager moves, so its first row is polled instead of
        // read at once.
        assertTrue(waitFor(() -> row(activity, RankingType.ANIME, 0) != null));
        assertRow(row(activity, RankingType.ANIME, 0), "1", "魔法の合言葉", "星野ミライ", "5001-07");

        // Tapping a row that has a request number opens a dialog whose text is in the standard
        // android.R.id.message view of its window.
        row(activity, RankingType.ANIME, 0).performClick();
        Dialog reserve = ShadowDialog.getLatestDialog();
        assertTrue(reserve.isShowing());
        assertEquals(activity.getString(R.string.denmoku_dialog_message),
                ((TextView) reserve.getWindow().getDecorView().findViewById(android.R.id.message)).getText().toString());
        reserve.dismiss();

        // This only proves that a reload on the anime page ends with the spinner stopped; pull()
        // fails if it keeps spinning.
        pull(genre(activity, RankingType.ANIME).mSwipeRefreshLayout);

        // From the previous week the prev arrow is disabled, so the screen offers exactly two
        // weeks: 06/24–06/30 and 07/01–07/07. Rows are polled again because changing the week
        // reloads the pages.
        activity.findViewById(R.id.prevWeekImg).performClick();
        assertTrue(waitFor(() -> "2019/06/24～2019/06/30".equals(week(activity))));
        assertFalse(activity.findViewById(R.id.prevWeekImg).isEnabled());
        assertTrue(activity.findViewById(R.id.nextWeekImg).isEnabled());
        assertTrue(waitFor(() -> row(activity, RankingType.SYNTHESIS, 0) != null));
        assertRow(row(activity, RankingType.SYNTHESIS, 0), "1", "ひかりの駅", "星野ミライ", "5207-41");
        activity.findViewById(R.id.nextWeekImg).performClick();
        assertTrue(waitFor(() -> "2019/07/01～2019/07/07".equals(week(activity))));
    }

    @Test
    public void rowSizesAndMarginsGoToTheirOwnTexts() {
        // Margins and text size are in design units and are compared after
        // LayoutUtility.getScalePixel, so the test holds at any density. For example, ranking_no
        // must have the scaled 30 as both its left and top margin.
        View row = row(open(), RankingType.SYNTHESIS, 0);
        assertMargins(row.findViewById(R.id.ranking_no), 30, 30, 0, 0);
        assertMargins(row.findViewById(R.id.song_title), 20, 30, 0, 0);
        assertMargins(row.findViewById(R.id.artist_name), 20, 26, 0, 30);
        assertEquals(LayoutUtility.getScalePixel(24f), ((TextView) row.findViewById(R.id.ranking_no)).getTextSize(), 0.01);
    }

    @Test
    public void thePagerKeepsOnlyLivePagesInItsReloadList() {
        RankingActivity activity = open();
        // Each jump is made without animation, and the main looper is idled so the pager can
        // attach the new page and detach far ones before the next jump.
        for (int page : new int[] {2, 4, 1}) {
            pager(activity).setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Both fields are private and their element type is not visible here, hence List<?> and
        // the cast to Fragment.
        Object adapter = ReflectionHelpers.getField(ranking(activity), "mAdapter");
        List<?> pages = ReflectionHelpers.getField(adapter, "mList");
        for (Object page : pages) {
            assertFalse(((Fragment) page).isDetached());
        }
    }

    @Test
    public void aPageSwipedAwayAndBackShowsARefreshedSongWithNoRequestNumberAndReservesNothing() throws Exception {
        RankingActivity activity = open();
        // The page goes to ENKA, the looper settles, and then the page returns to 総合, so the 総合
        // page is shown again after being swiped away.
        pager(activity).setCurrentItem(RankingType.ENKA.getInt(), false);
        shadowOf(Looper.getMainLooper()).idle();
        pager(activity).setCurrentItem(RankingType.SYNTHESIS.getInt(), false);
        assertTrue(waitFor(() -> row(activity, RankingType.SYNTHESIS, 0) != null));

        // the server's latest 総合 number one has lost its request number
        JsonObject data = AppTestSupport.data();
        JsonArray weeks = data.getAsJsonArray("ranking");
        // The last entry of "ranking" is taken as the latest week, and element 0 of its "ws" list
        // is 総合 row 1. Only requests made after restartWith see the removed request_no.
        weeks.get(weeks.size() - 1).getAsJsonObject().getAsJsonObject("list").getAsJsonArray("ws").get(0).getAsJsonObject().remove("request_no");
        api.restartWith(data);

        // The pull reloads from the restarted server, so the same row rebinds with an empty
        // request-number text.
        pull(genre(activity, RankingType.SYNTHESIS).mSwipeRefreshLayout);
        View row = row(activity, RankingType.SYNTHESIS, 0);
        assertRow(row, "1", "夏空ダイアリー", "星野ミライ", "");
        // The latest dialog is compared by identity before and after the click. This proves the
        // tap on a row without a request number opened no dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        row.performClick();
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void tapsAcrossTheWrapScrollTheStripToTheTappedGenre() {
        TabLayout strip = open().findViewById(R.id.tab_layout);
        strip.setChengeListener(null); // the strip's own rule, without the pager moving it first
        int tapped = 20 - 2; // 洋楽 of the copy left of 総合 (20)

        // The expected value is the strip's centre position for the tapped index, read as the
        // scroller's final X while it animates, or as scrollX once it has stopped.
        tab(strip, tapped).performClick();
        assertEquals(strip.fncGetCenterPositionX(tapped), scrollTarget(strip));

        // back across the wrap: from the last genre to 総合 of the copy right of it
        tab(strip, 20 + RankingType.length - 1).performClick();
        // The first tap selects index 19+length, the last genre of the middle copy. This tap then
        // selects 20+length, which is 総合 of the copy to its right, so the strip must scroll
        // forward across the wrap rather than back.
        tab(strip, 20 + RankingType.length).performClick();
        assertEquals(strip.fncGetCenterPositionX(20 + RankingType.length), scrollTarget(strip));
    }

    private static int scrollTarget(TabLayout strip) {
        OverScroller scroller = ReflectionHelpers.getField(strip, "mScroller");
        return scroller.isFinished() ? strip.getScrollX() : scroller.getFinalX();
    }

    /**
     * setup() runs create, start and resume. Every test then starts on the current week with the
     * first 総合 row laid out.
     */
    private static RankingActivity open() {
        RankingActivity activity = Robolectric.buildActivity(RankingActivity.class).setup().get();
        assertTrue(waitFor(() -> "2019/07/01～2019/07/07".equals(week(activity))));
        assertTrue(waitFor(() -> row(activity, RankingType.SYNTHESIS, 0) != null));
        return activity;
    }

    /** A pull on a page, until its reload has stopped the spinner. */
    private static void pull(SwipeRefreshLayout refresh) {
        TopMenuActivityTest.pull(refresh);
        // waitFor returns false on timeout, so a spinner that never stops fails the test here.
        assertTrue(waitFor(() -> !refresh.isRefreshing()));
    }

    private static String week(RankingActivity activity) {
        TextView week = activity.findViewById(R.id.weekText);
        // Returns null while the view is absent, so the equals checks in waitFor predicates stay
        // false instead of throwing.
        return week == null ? null : week.getText().toString();
    }

    private static RankingFragment ranking(RankingActivity activity) {
        // The ranking screen is expected to host RankingFragment in R.id.container; the cast fails
        // otherwise.
        return (RankingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static ViewPager pager(RankingActivity activity) {
        return ranking(activity).getView().findViewById(R.id.viewPager);
    }

    /** The strip's tab button at an index (20 is 総合 of the middle copy). */
    private static ViewGroup tab(RankingActivity activity, int index) {
        return tab((ViewGroup) activity.findViewById(R.id.tab_layout), index);
    }

    private static ViewGroup tab(ViewGroup strip, int index) {
        // The strip's first child holds all tab buttons in order, so the index maps straight to a
        // tab.
        return (ViewGroup) ((ViewGroup) strip.getChildAt(0)).getChildAt(index);
    }

    private static RankingGenreFragment genre(RankingActivity activity, RankingType type) {
        // A fragment of the right type whose view is null is skipped because it has no rows to
        // read. The first live match in the manager's list wins, and the result is null when none
        // exists yet.
        for (Fragment f : ranking(activity).getChildFragmentManager().getFragments()) {
            if (f instanceof RankingGenreFragment && ((RankingGenreFragment) f).mRankingType == type && f.getView() != null) {
                return (RankingGenreFragment) f;
            }
        }
        return null;
    }

    private static View row(RankingActivity activity, RankingType type, int index) {
        RankingGenreFragment genre = genre(activity, type);
        // getChildAt counts laid-out RecyclerView children, not adapter positions, so index 0 is
        // the first visible row.
        return genre == null ? null : genre.mRecyclerView.getChildAt(index);
    }

    private static void assertRow(View row, String rank, String title, String artist, String requestNo) {
        assertEquals(rank, ((TextView) row.findViewById(R.id.ranking_no)).getText().toString());
        assertEquals(title, ((TextView) row.findViewById(R.id.song_title)).getText().toString());
        assertEquals(artist, ((TextView) row.findViewById(R.id.artist_name)).getText().toString());
        assertEquals(requestNo, ((TextView) row.findViewById(R.id.request_no)).getText().toString());
    }

    private static void assertMargins(View view, int left, int top, int right, int bottom) {
        // The cast assumes each row text sits in a parent whose layout params carry margins.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        assertEquals(LayoutUtility.getScalePixel(left), lp.leftMargin);
        assertEquals(LayoutUtility.getScalePixel(top), lp.topMargin);
        assertEquals(LayoutUtility.getScalePixel(right), lp.rightMargin);
        assertEquals(LayoutUtility.getScalePixel(bottom), lp.bottomMargin);
    }
}
