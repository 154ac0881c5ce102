/*
 * Tests the article screen reached from the top menu lists and its web view handling. Rows in the
 * lists from TopMenuActivityTest's helpers start intents whose init_load, url_list and load_type
 * extras decide what the screen loads and how previous and next step through articles. The web
 * view and chrome clients are then driven directly through Robolectric's shadow to check custom
 * link schemes, a link no app can open, and a file chooser answered without data. The last test
 * checks that a tweet row opens its page and that a TV row embeds its movie URL in an iframe.
 */
package com.solvivia.damchannel.scene;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvivia.damchannel.AppTestSupport;
import com.solvivia.damchannel.R;
import com.solvivia.damchannel.data.RefineData;
import com.solvivia.damchannel.data.SubMenuContent;
import com.solvivia.damchannel.utility.EmbedWebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static com.solvivia.damchannel.AppTestSupport.nextStartedActivity;
import static com.solvivia.damchannel.AppTestSupport.waitFor;
import static com.solvivia.damchannel.scene.TopMenuActivityTest.drawUntil;
import static com.solvivia.damchannel.scene.TopMenuActivityTest.list;
import static com.solvivia.damchannel.scene.TopMenuActivityTest.showTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsWebViewActivityTest {

    @Rule
    public final AppTestSupport api = new AppTestSupport();

    /**
     * Builds a page URL on the rule's server by swapping the API path segment for the web one and
     * appending the path.
     */
    private String web(String path) {
        return api.server.baseUrl().replace("api/v1/", "web/") + path;
    }

    @Test
    public void articleOpensWithItsListAndHandlesReserveAndShopLinks() throws Exception {
        TopMenuActivity top = Robolectric.buildActivity(TopMenuActivity.class).setup().get();
        ListView events = list(top, SubMenuContent.EVENT);
        // The event list has three rows; tapping row 0 starts a screen with load_type 1 and the
        // event page URL.
        assertTrue(waitFor(() -> events.getCount() == 3));
        events.performItemClick(null, 0, 0);
        Intent event = nextStartedActivity();
        assertEquals(web("event/11"), event.getStringExtra("init_load"));
        assertEquals(1, event.getIntExtra("load_type", -1));

        ListView pickUp = list(top, SubMenuContent.PICK_UP);
        assertTrue(waitFor(() -> pickUp.getCount() == 5));
        pickUp.performItemClick(null, 1, 1);
        Intent intent = nextStartedActivity();
        assertEquals(NewsWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(web("news/2"), intent.getStringExtra("init_load"));
        ArrayList<String> links = intent.getStringArrayListExtra("url_list");
        // The pick-up intent carries all five article URLs so the screen can step between them,
        // and it opens at the second, index 1.
        assertEquals(5, links.size());

        NewsWebViewActivity news = (NewsWebViewActivity) AppTestSupport.launch(intent);
        WebView webView = (WebView) news.findViewById(R.id.web_view);
        assertEquals(web("news/2"), shadowOf(webView).getLastLoadedUrl());
        // From index 1, next loads index 2; two backs then reach index 0, where back is disabled
        // because nothing comes before it.
        news.findViewById(R.id.btn_next_article).performClick();
        assertEquals(links.get(2), shadowOf(webView).getLastLoadedUrl());
        news.findViewById(R.id.btn_back_article).performClick();
        news.findViewById(R.id.btn_back_article).performClick();
        assertEquals(links.get(0), shadowOf(webView).getLastLoadedUrl());
        assertTrue(!news.findViewById(R.id.btn_back_article).isEnabled());

        // デンモクmini予約リンク → 予約ダイアログ
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "denmoku://reserve/?reqno=5210_08");
        // The reserve scheme is caught by the client, which shows the reserve dialog instead of
        // loading a page.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(news.getString(R.string.denmoku_dialog_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // 店舗検索リンク → 条件付きの店舗検索
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "intent://shop?filter1=1&filter2=5");
        assertEquals(ShopSearchActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // After the shop link, RefineData reports both isLD and isDTM, the refine state that
        // link's filters set before the shop search screen starts.
        assertTrue(RefineData.isLD() && RefineData.isDTM());
    }

    @Test
    public void linkThatNoAppOpensLeavesTheArticleOpen() {
        // checkActivities makes startActivity throw when no activity matches the intent, which is
        // the case for the mail link here.
        shadowOf(AppTestSupport.app()).checkActivities(true);
        NewsWebViewActivity news = Robolectric.buildActivity(NewsWebViewActivity.class,
                new Intent(AppTestSupport.app(), NewsWebViewActivity.class).putExtra("init_load", web("news/2"))).setup().get();
        WebView webView = (WebView) news.findViewById(R.id.web_view);
        // The client still reports the URL as handled, and the screen stays open after the start
        // fails.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:info@example.org"));
        assertFalse(news.isFinishing());
    }

    @Test
    public void fileChooserAnsweredOkWithoutDataTellsThePageNoFileWasChosen() {
        NewsWebViewActivity news = Robolectric.buildActivity(NewsWebViewActivity.class,
                new Intent(AppTestSupport.app(), NewsWebViewActivity.class).putExtra("init_load", web("news/2"))).setup().get();
        WebView webView = (WebView) news.findViewById(R.id.web_view);
        // The holder starts non-null so the assertion below shows the callback really received
        // null.
        Uri[][] chosen = {{Uri.EMPTY}};
        // true means the screen took the callback and started a chooser, which is then answered OK
        // with no data intent.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> chosen[0] = uris, null));
        shadowOf(news).receiveResult(shadowOf(news).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertNull(chosen[0]);
    }

    @Test
    public void tweetOpensItsUrlAndTvRowsEmbedTheirPlayers() throws Exception {
        TopMenuActivity top = Robolectric.buildActivity(TopMenuActivity.class).setup().get();
        assertTrue(showTab(top, SubMenuContent.TOPICS));
        ListView tweets = list(top, SubMenuContent.TOPICS);
        // The topics tab shows four tweet rows once it is on screen.
        assertTrue(waitFor(() -> tweets.getCount() == 4));
        tweets.performItemClick(null, 0, 0);
        Intent intent = nextStartedActivity();
        assertEquals(NewsWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(web("tweet/9004"), intent.getStringExtra("init_load"));

        assertTrue(showTab(top, SubMenuContent.DAM_CHANNEL_TV));
        ListView tv = list(top, SubMenuContent.DAM_CHANNEL_TV);
        // 見出し + 動画2件 + 記事1件
        assertTrue(drawUntil(top, () -> tv.getCount() == 4 && tv.getChildCount() > 1));
        // Child 1 is the first movie row, after the heading. Its embed view loads HTML with a base
        // URL rather than a plain URL.
        EmbedWebView player = (EmbedWebView) tv.getChildAt(1).findViewById(R.id.embedWebView);
        // The HTML load can land after the row is drawn, so the test waits for it before reading
        // the data.
        assertTrue(waitFor(() -> shadowOf(player).getLastLoadDataWithBaseURL() != null));
        assertTrue(shadowOf(player).getLastLoadDataWithBaseURL().data.contains("<iframe src=\"" + web("movie/21") + "\""));
    }
}
