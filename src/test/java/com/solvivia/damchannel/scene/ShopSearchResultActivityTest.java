/*
 * Drives the shop search result screen under Robolectric against the test API server held by the
 * AppTestSupport rule. Each test goes through open(), which grants location permission and pins
 * one last-known fix on both location providers. It then builds the activity with the search word
 * extra and waits for the first search's dialog to close. Tests read rows straight from the list
 * adapter, page by selecting the last row, or send a new word with the search field's Enter key.
 * The last test swaps in its own HTTP server on the same port to shape the answer to one paging
 * request.
 */
package com.solvivia.damchannel.scene;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvivia.damchannel.AppTestSupport;
import com.solvivia.damchannel.R;
import com.solvivia.damchannel.stub.ApiServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static com.solvivia.damchannel.AppTestSupport.app;
import static com.solvivia.damchannel.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShopSearchResultActivityTest {

    /**
     * The server lives in this rule's field; the last test stops it, binds its own server on that
     * port, and stores a fresh ApiServer back in the field after each round.
     */
    @Rule
    public final AppTestSupport api = new AppTestSupport();

    /** 現在地 (五反田駅前店の位置) が取れる状態で、地図画面から渡る検索語で結果画面を開く。 */
    static ShopSearchResultActivity open(String word) {
        // Both permissions are granted and both GPS and network providers are enabled with the
        // same fix, so a last-known location is found whichever of them the activity reads.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.6262);
        fix.setLongitude(139.7236);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(lm).setProviderEnabled(provider, true);
            shadowOf(lm).setLastKnownLocation(provider, fix);
        }
        Intent intent = new Intent(app(), ShopSearchResultActivity.class).putExtra("SEARCH_WORD", word);
        ShopSearchResultActivity activity = Robolectric.buildActivity(ShopSearchResultActivity.class, intent).setup().get();
        // The result of waitFor is asserted, so a first search that never finishes fails here
        // instead of leaving later checks to read an empty list.
        assertTrue(waitFor(() -> !activity.mProgressDialog.isShowing()));
        return activity;
    }

    /**
     * The cast means the id must name a TextView (or subclass) under root; an id missing from root
     * makes findViewById return null and this line throw.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void aNameListsTheMatchingShopsWithDistancesAndTotalAndPagesAtTheEnd() {
        ShopSearchResultActivity activity = open("歌蔵");
        ListView list = activity.findViewById(R.id.list_view_shop_search_result);

        // 8店が近い順、1ページ5件
        assertEquals("8件", text(activity.getWindow().getDecorView(), R.id.shop_search_result_count));
        assertEquals(View.GONE, activity.findViewById(R.id.shop_search_result_no_hit).getVisibility());
        // Rows are built from the adapter with no convert view, so their texts can be checked
        // without the ListView having laid them out.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("カラオケ歌蔵 五反田駅前店", text(first, R.id.shop_name));
        // These strings pin the distance format: whole metres for the near rows and kilometres for
        // the far ones, as in 1.4km and 10km.
        assertEquals("1m", text(first, R.id.distance));
        assertEquals("852m", text(list.getAdapter().getView(1, null, list), R.id.distance));
        assertEquals("1.4km", text(list.getAdapter().getView(2, null, list), R.id.distance));

        // 最後の行までスクロールすると次のページ (残り3件) を読む
        assertEquals(5, list.getCount());
        // Selecting the last row stands in for scrolling to the end; the count going from 5 to 8
        // shows the three rows of page two were appended after the first five, not swapped in for
        // them.
        list.setSelection(list.getCount() - 1);
        assertTrue(waitFor(() -> list.getCount() == 8));
        View last = list.getAdapter().getView(7, null, list);
        assertEquals("カラオケ歌蔵 梅田店", text(last, R.id.shop_name));
        assertEquals("10km", text(last, R.id.distance));
    }

    @Test
    public void aRowTapOpensThatShopsDetail() {
        ShopSearchResultActivity activity = open("渋谷");
        ListView list = activity.findViewById(R.id.list_view_shop_search_result);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Intent next = AppTestSupport.nextStartedActivity();
        assertEquals(ShopDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("カラオケ歌蔵 渋谷店", next.getStringExtra("shopName"));
    }

    @Test
    public void aNameWithNoShopShowsZeroAndTheNoHitText() {
        ShopSearchResultActivity activity = open("歌蔵");
        EditText edit = activity.findViewById(R.id.edit_search_word);
        edit.setText("存在しない店");

        // Only an ACTION_DOWN of Enter is sent, so the new search must start on key down; its
        // answer arrives later, hence the polling below.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        assertTrue(waitFor(() -> "0件".equals(text(activity.getWindow().getDecorView(), R.id.shop_search_result_count))));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shop_search_result_no_hit).getVisibility());
        // The list is INVISIBLE rather than GONE, so it keeps its place in the layout while the
        // no-hit text shows.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.list_view_shop_search_result).getVisibility());
    }

    @Test
    public void aNextPageWithAnEmptyNextOrA404IsTheLastPage() throws Exception {
        // One more shop row, so a successful last page takes the list from 5 rows to 6.
        String row = "{\"id\":\"1099\",\"shop_name\":\"カラオケ歌蔵 那覇店\",\"address\":\"沖縄県那覇市\",\"distance\":20000}";
        // 次のページへの答え {コード, 本文, 読んだ後の行数}: 空の next の最後のページと、404
        String[][] answers = {{"200", "{\"next\":\"\",\"list\":[" + row + "]}", "6"}, {"404", "{\"error\":\"not found\"}", "5"}};
        int port = Integer.parseInt(api.server.baseUrl().replaceAll(".*:(\\d+)/.*", "$1"));
        for (String[] answer : answers) {
            ShopSearchResultActivity activity = open("歌蔵");
            ListView list = activity.findViewById(R.id.list_view_shop_search_result);
            // 次のページはサーバーに代わって、同じポートでこう答える
            api.server.stop();
            // The rule's server is stopped just before this so the port is free; paging requests
            // keep going to the same host and port, which now reach this server.
            HttpServer next = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            // Every path gets the same canned answer: status from answer[0] and the UTF-8 bytes of
            // answer[1], with the header length set to that exact byte count.
            next.createContext("/", ex -> {
                byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            next.start();
            try {
                list.setSelection(list.getCount() - 1);
                // mProgress is the paging dialog, a separate field from the mProgressDialog used
                // by the first search; the wait ends when it has closed and the count is
                // answer[2]: 6 after the empty-next page, still 5 after the 404.
                assertTrue(waitFor(() -> activity.mProgress != null && !activity.mProgress.isShowing()
                        && list.getCount() == Integer.parseInt(answer[2])));

                // もう一度最後までスクロールしても、もう読み込まない
                Dialog loaded = ShadowDialog.getLatestDialog();
                // The dialog from that load was saved just before; the list goes to the top and
                // back to the end, idling the main looper each time, and any further load that
                // showed a dialog would change getLatestDialog and fail assertSame.
                list.setSelection(0);
                shadowOf(Looper.getMainLooper()).idle();
                list.setSelection(list.getCount() - 1);
                shadowOf(Looper.getMainLooper()).idle();
                assertSame(loaded, ShadowDialog.getLatestDialog());
            } finally {
                // In finally, so even a failed assertion frees the port and puts a new ApiServer
                // back for the next round and the rule.
                next.stop(0);
                api.server = ApiServer.start(port);
            }
        }
    }
}
