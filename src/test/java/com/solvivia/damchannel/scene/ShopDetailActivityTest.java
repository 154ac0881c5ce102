/*
 * Tests the shop detail screen reached by searching shops by name and tapping the first result.
 * The screen shows the name, address, phone, model icons, feature tags and a map pin, and has menu
 * cells to call, navigate and open the shop's site. Call and navigate first show a confirmation
 * dialog that pressOk accepts. The helpers are static so other screen tests can reuse them.
 * openFromList launches the started intent through AppTestSupport and waits for the map. A shop
 * without a phone or site gets those cells with no click listener and off icons.
 */
package com.solvivia.damchannel.scene;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.solvivia.damchannel.AppTestSupport;
import com.solvivia.damchannel.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.solvivia.damchannel.AppTestSupport.app;
import static com.solvivia.damchannel.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShopDetailActivityTest {

    @Rule
    public final AppTestSupport api = new AppTestSupport();

    /** 店名で検索し、結果の1行目をタップして開いた店舗詳細。 */
    static ShopDetailActivity openFromList(String word) throws Exception {
        ShopSearchResultActivity list = ShopSearchResultActivityTest.open(word);
        ListView view = list.findViewById(R.id.list_view_shop_search_result);
        // A fresh view from the adapter stands in for row 0, so the item click works even before
        // the list is laid out.
        view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
        ShopDetailActivity detail = (ShopDetailActivity) AppTestSupport.launch(AppTestSupport.nextStartedActivity());
        // The map arrives asynchronously, and tests read mMap right after this, so it is awaited
        // here.
        assertTrue(waitFor(() -> detail.mMap != null));
        return detail;
    }

    static String text(ShopDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int drawable(ShopDetailActivity a, int id) {
        // Icons are compared by the resource id the shadow records the drawable was created from.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** 最後に出たダイアログの OK を押す。 */
    static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs work that the button's click posts to the main looper before the test checks
        // for intents.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheShopItsModelsFeaturesAndPin() throws Exception {
        ShopDetailActivity detail = openFromList("五反田駅前");

        assertEquals("カラオケ歌蔵 五反田駅前店", text(detail, R.id.shop_name));
        assertEquals("東京都品川区東五反田1-2-3", text(detail, R.id.shop_address));
        assertEquals("03-5400-1001", text(detail, R.id.shop_phone));
        // 機種アイコン: LIVE DAM Ai, STADIUM, LIVE DAM, Premier DAM の順
        assertEquals(R.drawable.ic_live_dam_ai, drawable(detail, R.id.modelImg1));
        assertEquals(R.drawable.ic_livedam_stadium, drawable(detail, R.id.modelImg2));
        assertEquals(R.drawable.ic_livedam, drawable(detail, R.id.modelImg3));
        assertEquals(R.drawable.ic_premer_dam, drawable(detail, R.id.modelImg4));
        // 機能タグ: pmd, dtm, dt (pmai と pmdg は無し)
        assertEquals(app().getString(R.string.shop_detail_dx), text(detail, R.id.funcTxt1));
        assertEquals(app().getString(R.string.shop_detail_tomo_mv), text(detail, R.id.funcTxt2));
        assertEquals(app().getString(R.string.shop_detail_tomo_record), text(detail, R.id.funcTxt3));
        // Only three tags apply, so the fourth is hidden with GONE rather than left blank.
        assertEquals(View.GONE, detail.findViewById(R.id.funcTxt4).getVisibility());
        // 店の位置のピン
        assertEquals(new LatLng(35.6262, 139.7236), detail.mMap.getCameraPosition().target);
        assertEquals("カラオケ歌蔵 五反田駅前店", detail.mMap.getMarkers().get(0).getTitle());
    }

    @Test
    public void theCallCellAsksForThePermissionThenDials() throws Exception {
        ShopDetailActivity detail = openFromList("五反田駅前");
        // Denying first makes the first tap take the permission-request route.
        shadowOf(app()).denyPermissions(Manifest.permission.CALL_PHONE);

        detail.findViewById(R.id.menu_cell_call).performClick();
        assertEquals("03-5400-1001に発信しますか？",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        pressOk();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).getNextStartedActivity(); // 許可を求める画面
        // With the permission denied, OK only opens the permission prompt and starts nothing after
        // it, so no call is placed.
        assertNull(shadowOf(app()).getNextStartedActivity());

        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        detail.findViewById(R.id.menu_cell_call).performClick();
        pressOk();

        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number is dialled with its hyphens removed: 03-5400-1001 becomes tel:0354001001.
        assertEquals("tel:0354001001", call.getDataString());
    }

    @Test
    public void theMapCellNavigatesAndTheSiteCellOpensTheSite() throws Exception {
        ShopDetailActivity detail = openFromList("五反田駅前");

        detail.findViewById(R.id.menu_cell_map).performClick();
        pressOk();
        Intent nav = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.google.android.maps.driveabout.app.NavigationActivity", nav.getComponent().getClassName());
        // The navigation data carries the shop's latitude and longitude in ll and its name in q.
        assertEquals("google.navigation:///?ll=35.6262,139.7236&q=カラオケ歌蔵 五反田駅前店", nav.getDataString());

        detail.findViewById(R.id.menu_cell_site).performClick();
        // The site cell starts NewsWebViewActivity without a dialog, and it loads the fake
        // server's /web/ path for this shop.
        NewsWebViewActivity site = (NewsWebViewActivity) AppTestSupport.launch(shadowOf(app()).getNextStartedActivity());
        assertEquals(api.server.baseUrl().replace("/api/v1/", "/web/shops/1001"),
                shadowOf(site.mWebView).getLastLoadedUrl());
    }

    @Test
    public void theCallAndSiteCellsAreOffWithoutPhoneOrSite() throws Exception {
        // In the fake data, this word's first shop has neither a phone number nor a site.
        ShopDetailActivity detail = openFromList("高輪台");

        assertFalse(detail.findViewById(R.id.menu_cell_call).hasOnClickListeners());
        assertFalse(detail.findViewById(R.id.menu_cell_site).hasOnClickListeners());
        assertEquals(R.drawable.ic_call_off, drawable(detail, R.id.icon_call));
        assertEquals(R.drawable.ic_site_off, drawable(detail, R.id.icon_site));
    }
}
