/*
 * Tests the in-app browser screen through Robolectric's WebView shadow, which records loaded URLs,
 * extra headers and back/forward calls instead of rendering. A page on the test API host loads
 * with the device id header. There the move and share buttons follow the intent flags, and back
 * and forward follow the shadow's history. A page on another host loads without headers. The other
 * tests cover a link no installed app can handle and an alert whose link button opens this screen.
 */
package com.solvivia.damchannel.scene;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.solvivia.damchannel.AppTestSupport;
import com.solvivia.damchannel.R;
import com.solvivia.damchannel.utility.ApiAccessUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.solvivia.damchannel.AppTestSupport.app;
import static com.solvivia.damchannel.AppTestSupport.nextStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Rule
    public final AppTestSupport api = new AppTestSupport();

    @Test
    public void loadsWithAppHeadersOnlyOnApiHostWithMoveShareAndBeaconBack() {
        ApiAccessUtil.UUID = "device-1";
        // Swapping the API path segment of baseUrl keeps the host and port of the API server,
        // which is what earns the headers.
        String page = api.server.baseUrl().replace("api/v1/", "web/page");
        Intent intent = new Intent(app(), WebViewActivity.class).putExtra("URL", page).putExtra("HeaderText", "お知らせ")
                .putExtra("WebViewMoveButton", true).putExtra("UrlShareButton", true).putExtra("isBeacon", true);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = (WebView) web.findViewById(R.id.webview);
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        // The header value is the ApiAccessUtil.UUID set above.
        assertEquals("device-1", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-Device-Id"));

        // ページ内のリンク: 同じホストならヘッダー付きで読み込む
        String next = page + "/2";
        // true means the client took the load over and loaded the link itself, again with the
        // header, instead of leaving it to the WebView.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, next));
        assertEquals(next, shadowOf(webView).getLastLoadedUrl());
        assertEquals("device-1", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-Device-Id"));
        // WebView の履歴に2ページ
        shadowOf(webView).pushEntryToHistory(page);
        // With two history entries and the newest one finished, back should be enabled and forward
        // not; the share button reads the finished URL.
        shadowOf(webView).pushEntryToHistory(next);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, next);
        web.findViewById(R.id.btn_url_share).performClick();
        Intent share = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The share is wrapped in a chooser; the wrapped intent's EXTRA_TEXT must be the current
        // page, not the first one.
        assertEquals(next, share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        assertEquals(View.VISIBLE, web.findViewById(R.id.move_button).getVisibility());
        assertTrue(web.findViewById(R.id.back_button).isEnabled());
        assertFalse(web.findViewById(R.id.forword_button).isEnabled());
        // performClick calls the listener even on a disabled view, so both the back and forward
        // counts reach 1.
        web.findViewById(R.id.back_button).performClick();
        web.findViewById(R.id.forword_button).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());

        // ビーコンから開いた画面を閉じるとトップへ
        web.findViewById(R.id.layout_back).performClick();
        // The intent was opened with isBeacon, so leaving starts the top menu and finishes this
        // screen.
        Intent top = nextStartedActivity();
        assertEquals(TopMenuActivity.class.getName(), top.getComponent().getClassName());
        assertTrue(web.isFinishing());
    }

    @Test
    public void pageOffTheApiHostLoadsWithoutHeadersAndButtons() {
        // Neither the button flags nor the API host are given here.
        Intent intent = new Intent(app(), WebViewActivity.class).putExtra("URL", "https://api.karaoke-app.example/pages/faq");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = (WebView) web.findViewById(R.id.webview);
        assertEquals("https://api.karaoke-app.example/pages/faq", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getLastAdditionalHttpHeaders().isEmpty());
        assertEquals(View.INVISIBLE, web.findViewById(R.id.move_button).getVisibility());
        assertEquals(View.INVISIBLE, web.findViewById(R.id.btn_url_share).getVisibility());
    }

    @Test
    public void linkThatNoAppOpensLeavesThePageWithoutTheLoadingDialog() {
        // With checkActivities on, startActivity throws when no activity resolves the intent, as
        // for the mailto link; the screen must survive that with the loading dialog closed.
        shadowOf(app()).checkActivities(true);
        Intent intent = new Intent(app(), WebViewActivity.class).putExtra("URL", api.server.baseUrl().replace("api/v1/", "web/page"));
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = (WebView) web.findViewById(R.id.webview);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:info@example.org"));
        assertFalse(web.mProgress.isShowing());
        assertFalse(web.isFinishing());
    }

    @Test
    public void alertLinkOpensWebViewWithTheShareFlagItReads() {
        Intent intent = new Intent(app(), AlertActivity.class).putExtra("type", "link").putExtra("message", "お知らせ")
                .putExtra("link", "https://example.org/a");
        // The link type makes the alert show an AlertDialog; its positive button is expected to
        // open WebViewActivity with the UrlShareButton extra present.
        Robolectric.buildActivity(AlertActivity.class, intent).setup();
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Intent web = nextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.hasExtra("UrlShareButton"));
    }
}
