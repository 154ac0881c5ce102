/*
 * Exercises the top menu screen: a pager of tab pages, each a TopContentFragment with a
 * pull-to-refresh list, a sub menu that scrolls in step with the pager, a saved push link, and
 * network answers that come late. The sub menu and pager only advance their scrolls while the
 * screen is drawn. For that reason the helpers draw the decor view or sub header frame by frame,
 * idling the main looper, until a condition holds. Lists are found through the fragment manager by
 * content type. pull() imitates a finished swipe by setting the layout refreshing and calling its
 * stored listener directly.
 */
package com.solvivia.damchannel.scene;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvivia.damchannel.AppTestSupport;
import com.solvivia.damchannel.R;
import com.solvivia.damchannel.data.NewsContentData;
import com.solvivia.damchannel.data.SubMenuContent;
import com.solvivia.damchannel.utility.ApiAccessUtil;
import com.solvivia.damchannel.utility.LoopViewPager;
import com.solvivia.damchannel.utility.Pref;
import com.solvivia.damchannel.utility.SubHeaderMenuScroll;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import static com.solvivia.damchannel.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A fixed size and density give the pager and menu real widths for the scroll positions the
 * helpers compare; native graphics mode backs the bitmaps and canvases that drawUntil and frames
 * draw into.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopMenuActivityTest {

    @Rule
    public final AppTestSupport api = new AppTestSupport();

    @Test
    public void tabsPageRefreshAndKeepInStepWithTheSubMenu() throws Exception {
        TopMenuActivity top = Robolectric.buildActivity(TopMenuActivity.class).setup().get();
        ListView pickUp = list(top, SubMenuContent.PICK_UP);
        // The first pick-up page has five items; selecting index 4, the last row, then loads a
        // final page of one more.
        assertTrue(waitFor(() -> pickUp.getCount() == 5));
        assertEquals("星野ミライ、新曲「夏空ダイアリー」配信開始", ((NewsContentData) pickUp.getItemAtPosition(0)).m_strTitle);
        // 最下部で次のページ (最終ページ)
        pickUp.setSelection(4);
        assertTrue(waitFor(() -> pickUp.getCount() == 6));
        // 引っ張って更新すると1ページ目だけに戻る
        pull(pickUp);
        // The refresh drops the appended page, so the count falls back to 5 instead of staying at
        // 6 or growing past it.
        assertTrue(waitFor(() -> pickUp.getCount() == 5));

        // サブメニュー → ページャー
        SubHeaderMenuScroll menu = (SubHeaderMenuScroll) top.findViewById(R.id.scroll_menu);
        LoopViewPager pager = (LoopViewPager) top.findViewById(R.id.view_pager);
        // showTab taps the menu's tab; the pager must then stand on the page whose index equals
        // the content's getInt().
        assertTrue(showTab(top, SubMenuContent.TOPICS));
        assertEquals(SubMenuContent.TOPICS.getInt(), pager.getCurrentItem());
        assertTrue(waitFor(() -> list(top, SubMenuContent.TOPICS).getCount() == 4));
        // ページャー → サブメニュー (次のページへ)
        pager.setCurrentItem(SubMenuContent.DAM_CHANNEL_TV.getInt(), true);
        // The smooth setCurrentItem only advances while frames are drawn, so drawUntil keeps
        // drawing until the pager arrives and the menu's selected index m_nBtnIndex has followed
        // it.
        assertTrue(drawUntil(top, () -> menu.m_nBtnIndex == SubMenuContent.DAM_CHANNEL_TV.getInt()
                && pager.getCurrentItem() == SubMenuContent.DAM_CHANNEL_TV.getInt()));

        // 読み込みに失敗した2つのタブで、通信エラーは1つだけ
        api.server.stop();
        // With the server stopped, both refreshes fail; once neither layout is refreshing, the
        // loop counts support AlertDialogs still showing, and exactly 1 means the second failure
        // did not stack another error on the first.
        pull(list(top, SubMenuContent.TOPICS));
        pull(list(top, SubMenuContent.DAM_CHANNEL_TV));
        assertTrue(waitFor(() -> !((SwipeRefreshLayout) list(top, SubMenuContent.TOPICS).getParent()).isRefreshing()
                && !((SwipeRefreshLayout) list(top, SubMenuContent.DAM_CHANNEL_TV).getParent()).isRefreshing()));
        int alerts = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof android.support.v7.app.AlertDialog && d.isShowing()) {
                alerts++;
            }
        }
        assertEquals(1, alerts);
    }

    @Test
    public void pushLinkOpensInWebViewOnce() throws Exception {
        // Swapping the API path segment of baseUrl gives a web page on the same test host and
        // port.
        String link = api.server.baseUrl().replace("api/v1/", "web/push/1");
        Pref.putString(AppTestSupport.app(), "push_link", link).commit();
        ActivityController<TopMenuActivity> top = Robolectric.buildActivity(TopMenuActivity.class).setup();
        Intent web = AppTestSupport.nextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(link, web.getStringExtra("URL"));
        // 戻ってきても再び開かない
        top.pause().stop().restart().start().resume();
        // The screen went through pause, stop, restart, start and resume; no further started
        // activity means the same link did not open WebViewActivity a second time.
        assertNull(shadowOf(AppTestSupport.app()).getNextStartedActivity());
    }

    @Test
    public void twitterRefreshShowsEachTweetOnce() {
        TopMenuActivity top = Robolectric.buildActivity(TopMenuActivity.class).setup().get();
        assertTrue(showTab(top, SubMenuContent.TOPICS));
        ListView tweets = list(top, SubMenuContent.TOPICS);
        assertTrue(waitFor(() -> tweets.getCount() == 4));
        pull(tweets);
        assertTrue(waitFor(() -> !((SwipeRefreshLayout) tweets.getParent()).isRefreshing()));
        // After the refresh the topics list still has four rows, so the refreshed tweets replaced
        // the loaded ones instead of being added to them.
        assertEquals(4, tweets.getCount());
    }

    @Test
    public void noEventsRowAfterTheEventsRunOutIsNotTappable() throws Exception {
        TopMenuActivity top = Robolectric.buildActivity(TopMenuActivity.class).setup().get();
        assertTrue(showTab(top, SubMenuContent.EVENT));
        ListView events = list(top, SubMenuContent.EVENT);
        // Events are loaded and the list has no header, the header being where the empty-events
        // row appears later.
        assertTrue(waitFor(() -> events.getCount() > 0 && events.getHeaderViewsCount() == 0));

        // the server's events run out: it starts again on the same port with none
        JsonObject data = AppTestSupport.data();
        // Removing through the iterator avoids a ConcurrentModificationException; restartWith then
        // serves this data on the same port, so the next refresh returns no events.
        for (Iterator<JsonElement> it = data.getAsJsonArray("articles").iterator(); it.hasNext(); ) {
            if (it.next().getAsJsonObject().get("feed").getAsString().equals("event")) {
                it.remove();
            }
        }
        api.restartWith(data);
        pull(events);
        // Drawing lays the list out, so the header row becomes child 0 with a real size to tap.
        assertTrue(drawUntil(top, () -> events.getHeaderViewsCount() == 1 && events.getChildCount() > 0
                && !((SwipeRefreshLayout) events.getParent()).isRefreshing()));

        // tap "no events"
        View row = events.getChildAt(0);
        // The touch goes to the centre of row 0 in list coordinates; a down and an up 50 ms apart
        // make a tap, and a second of looper time lets any click handler run before the check.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        events.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        events.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(AppTestSupport.app()).getNextStartedActivity());
    }

    @Test
    public void answersArrivingAfterTheScreenIsLeftAreDropped() {
        ApiAccessUtil.UUID = "device-1";
        List<Runnable> requests = new ArrayList<>();
        // Every AsyncTask is put into the list instead of running, so the screen's requests are
        // held until after destroy; running them then hands their answers to a destroyed activity,
        // and the test passes when nothing throws.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        ActivityController<TopMenuActivity> top = Robolectric.buildActivity(TopMenuActivity.class).setup();
        assertTrue(requests.size() > 0);
        top.pause().stop().destroy();
        for (Runnable request : requests) {
            request.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top.get().isDestroyed());
    }

    /** Taps the sub menu's tab for the content and lets the menu and pager scroll there. */
    static boolean showTab(TopMenuActivity top, SubMenuContent content) {
        // The tab clicked is child m_nCenterIndex + content index of the menu's first child, which
        // is the middle copy named in the comment below.
        SubHeaderMenuScroll menu = (SubHeaderMenuScroll) top.findViewById(R.id.scroll_menu);
        LoopViewPager pager = (LoopViewPager) top.findViewById(R.id.view_pager);
        ((ViewGroup) menu.getChildAt(0)).getChildAt(menu.m_nCenterIndex + content.getInt()).performClick();
        // The 60 sub header frames let the menu's own timed scroll reach its end before the whole
        // screen is polled.
        frames(top.findViewById(R.id.sub_header));
        int[] settled = {0};
        // The ternary adds one each time the menu sits at the tab's centre position with its timer
        // gone, and sets 0 otherwise; the result must exceed 2, so it holds only on the third such
        // evaluation in a row.
        return drawUntil(top, () -> pager.getScrollX() == content.getInt() * pager.getWidth()
                && list(top, content) != null
                // the menu's own scroll has ended too (its timer stopped at the tab's middle copy)
                && (menu.getScrollX() == menu.fncGetCenterPositionX(menu.m_nCenterIndex + content.getInt())
                        && ReflectionHelpers.getField(menu, "mTimer") == null ? ++settled[0] : (settled[0] = 0)) > 2);
    }

    /** The list of the tab page that shows the given content. */
    static ListView list(TopMenuActivity top, SubMenuContent type) {
        // Returns null while no fragment of that type has a view yet, which showTab's condition
        // relies on.
        for (Fragment f : top.getSupportFragmentManager().getFragments()) {
            if (f instanceof TopContentFragment && ((TopContentFragment) f).m_Type == type && f.getView() != null) {
                return (ListView) f.getView().findViewById(R.id.list_view);
            }
        }
        return null;
    }

    /**
     * Runs 60 frames of a view group's children at once: the sub menu takes a pause of 33 ms (real time) in its
     * scrolling as its end, so frames must come faster than that, as on a device.
     */
    static void frames(View parent) {
        // The bitmap takes the parent's size, so the view must already be laid out: createBitmap
        // rejects a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(parent.getWidth(), parent.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            // 60 frames with 16 ms each give 960 ms of looper time in all.
            parent.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Draws the screen frame by frame (so scrolls run on) until the condition holds. */
    static boolean drawUntil(Activity activity, Callable<Boolean> condition) {
        View root = activity.getWindow().getDecorView();
        // One bitmap sized to the decor view is reused; each poll draws into a new Canvas on it,
        // which is what moves the scrolls on between checks.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        return waitFor(() -> {
            root.draw(new Canvas(bitmap));
            return condition.call();
        });
    }

    /** Pull-to-refresh as SwipeRefreshLayout ends it: refreshing, then its listener told. */
    static void pull(ListView list) {
        pull((SwipeRefreshLayout) list.getParent());
    }

    static void pull(SwipeRefreshLayout layout) {
        layout.setRefreshing(true);
        // setRefreshing(true) alone does not call the OnRefreshListener, so the private mListener
        // field is read and called to start the reload as a user swipe would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
    }
}
