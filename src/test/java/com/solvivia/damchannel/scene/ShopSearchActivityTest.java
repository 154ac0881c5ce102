/*
 * Tests the shop map screen. With location permission and GPS it centres on the current position
 * and searches nearby shops under the refine flags. It searches again only after the camera moves
 * far enough, and it falls back to a default centre without permission. When GPS gives no position
 * within its timer it switches to network positioning. A marker or a typed name opens the detail
 * or the result list. mCheckMap being true marks that no search is running, which every wait
 * relies on. The helpers prepare permissions and the shadow LocationManager before the activity is
 * built, since the activity reads them during setup.
 */
package com.solvivia.damchannel.scene;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solvivia.damchannel.AppTestSupport;
import com.solvivia.damchannel.R;
import com.solvivia.damchannel.data.RefineData;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.solvivia.damchannel.AppTestSupport.app;
import static com.solvivia.damchannel.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShopSearchActivityTest {

    // 五反田駅前店の位置 (GPS の現在地)
    static final LatLng GOTANDA = new LatLng(35.6262, 139.7236);
    /**
     * At this point the search area holds a single shop in the fake data.
     */
    static final LatLng SHIBUYA = new LatLng(35.659, 139.7016);

    @Rule
    public final AppTestSupport api = new AppTestSupport();

    @After
    public void tearDown() {
        // RefineData is static, so the LD flag set by one test would leak into the next.
        RefineData.setLD(false);
    }

    /** GPS が使えて、現在地が at の状態で地図画面を開き、最初の検索を待つ。 */
    static ShopSearchActivity openWithFix(LatLng at) {
        giveFix(at);
        ShopSearchActivity activity = Robolectric.buildActivity(ShopSearchActivity.class).setup().get();
        // The test waits until the map exists and the first search has finished.
        assertTrue(waitFor(() -> activity.mMap != null && activity.mCheckMap));
        return activity;
    }

    /** 位置情報を許可し、GPS をオンにして現在地を at にする。 */
    static void giveFix(LatLng at) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The shadow of the application's location service is the one the activity reads, so
        // settings made here reach it.
        LocationManager lm = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(at.latitude);
        fix.setLongitude(at.longitude);
        // A last known location lets the activity centre at once instead of waiting for an update.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** 位置情報を許可し、GPS をオンにする。現在地はまだ取れていない。 */
    static LocationManager gpsWithoutFix() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The manager is returned so tests can check registered listeners and deliver a position
        // later.
        return lm;
    }

    static List<String> titles(ShopSearchActivity activity) {
        List<String> ret = new ArrayList<>();
        // Titles are collected in the order the map returns its markers.
        for (Marker m : activity.mMap.getMarkers()) {
            ret.add(m.getTitle());
        }
        return ret;
    }

    static String latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // This assumes the latest dialog shows its text in the standard message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void mapSearchCentresOnTheFixWithTheRefineFlagsAndSearchesAgainAfterAPan() {
        RefineData.setLD(true);
        ShopSearchActivity activity = openWithFix(GOTANDA);

        // 現在地中心・半径3km・LD導入店のみ (12店中9店)
        assertEquals(GOTANDA, activity.mMap.getCameraPosition().target);
        assertEquals(9, titles(activity).size());
        assertTrue(titles(activity).contains("カラオケ歌蔵 五反田駅前店"));
        assertTrue(!titles(activity).contains("カラオケ歌蔵 高輪台店"));

        // 1000m 以内の移動では検索しない
        activity.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35.6292, 139.7236), 17));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no search runs", activity.mCheckMap);

        // 渋谷まで動かして止まると、そこで検索し直す
        activity.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(SHIBUYA, 17));
        // Once the camera rests at SHIBUYA, a new search runs there and only one shop falls in its
        // area.
        assertTrue(waitFor(() -> titles(activity).equals(Collections.singletonList("カラオケ歌蔵 渋谷店"))));

        // 現在地ボタンで現在地に戻る
        activity.findViewById(R.id.btn_current_location).performClick();
        // The button moves the camera synchronously, so the target is checked without waiting.
        assertEquals(GOTANDA, activity.mMap.getCameraPosition().target);
    }

    @Test
    public void withoutPermissionTheMapCentresOnTheDefaultPointAndTheButtonExplains() {
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShopSearchActivity activity = Robolectric.buildActivity(ShopSearchActivity.class).setup().get();
        // The denial is delivered by hand with the activity's request code, which sends it to the
        // default-point path.
        activity.onRequestPermissionsResult(ShopSearchActivity.REQUEST_PERMISSIONS,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(waitFor(() -> activity.mMap != null && activity.mCheckMap));

        // The default centre with no refine flags returns all 12 shops of the fake data.
        assertEquals(new LatLng(35.622433, 139.730472), activity.mMap.getCameraPosition().target);
        assertEquals(12, titles(activity).size());

        activity.findViewById(R.id.btn_current_location).performClick();
        // Without permission, the current-location button shows location_error_massage instead of
        // moving the map.
        assertEquals(app().getString(R.string.location_error_massage), latestMessage());
    }

    @Test
    public void aMarkerTapOpensThatShopsDetail() throws Exception {
        ShopSearchActivity activity = openWithFix(SHIBUYA);

        // The only marker at SHIBUYA is tapped, and its shop name is checked on the launched
        // detail screen.
        activity.mMap.performMarkerClick(activity.mMap.getMarkers().get(0));

        Intent next = AppTestSupport.nextStartedActivity();
        assertEquals(ShopDetailActivity.class.getName(), next.getComponent().getClassName());
        ShopDetailActivity detail = (ShopDetailActivity) AppTestSupport.launch(next);
        assertEquals("カラオケ歌蔵 渋谷店", ((TextView) detail.findViewById(R.id.shop_name)).getText().toString());
    }

    @Test
    public void aNameAndEnterOpenTheResultList() {
        ShopSearchActivity activity = openWithFix(SHIBUYA);
        EditText edit = activity.findViewById(R.id.edit_text);
        edit.setText("歌蔵");

        // Both the down and the up event of Enter are sent so the key is a full press.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

        Intent next = AppTestSupport.nextStartedActivity();
        assertEquals(ShopSearchResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("歌蔵", next.getStringExtra("SEARCH_WORD"));
    }

    @Test
    public void leavingBeforeTheFirstFixLeavesNoLocationListenerBehind() throws Exception {
        LocationManager lm = gpsWithoutFix();
        ActivityController<ShopSearchActivity> controller = Robolectric.buildActivity(ShopSearchActivity.class).setup();
        ShopSearchActivity activity = controller.get();
        // The activity is stopped before any position has arrived, while its timer is still
        // pending.
        controller.pause().stop();

        // 3秒たっても現在地が無いので、タイマーがネットワーク測位への切り替えを mHandler に送る
        for (int i = 0; i < 100 && !activity.mHandler.hasMessages(0); i++) {
            Thread.sleep(50);
        }
        assertTrue(activity.mHandler.hasMessages(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(activity));
    }

    @Test
    public void aLateFixSearchesThereAndLeavesNoLoadingDialog() {
        LocationManager lm = gpsWithoutFix();
        ShopSearchActivity activity = Robolectric.buildActivity(ShopSearchActivity.class).setup().get();
        // 3秒たっても現在地が無いので、ネットワーク測位に切り替わる
        assertTrue(waitFor(() -> activity.mMap != null && activity.mCheckMap
                && shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(activity)));

        // ネットワーク測位で渋谷の現在地が届く: そこでの検索と、カメラが止まってからの検索が重なる
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(SHIBUYA.latitude);
        fix.setLongitude(SHIBUYA.longitude);
        // The shown-dialog count is taken first, so exactly two new loading dialogs can be
        // counted, one per overlapping search.
        int shown = ShadowDialog.getShownDialogs().size();
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());

        // Both dialogs must close once the overlapping searches end, leaving only the SHIBUYA shop
        // on the map.
        assertTrue(waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)));
        assertEquals(Collections.singletonList("カラオケ歌蔵 渋谷店"), titles(activity));
    }

    @Test
    public void comingBackBeforeThePermissionIsAnsweredShowsTheMapOnceItIs() {
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<ShopSearchActivity> controller = Robolectric.buildActivity(ShopSearchActivity.class).setup();
        // 許可を求めている間に他のアプリへ行き、戻る (地図はまだ無い)
        controller.pause().stop().restart().start().resume();

        ShopSearchActivity activity = controller.get();
        activity.onRequestPermissionsResult(ShopSearchActivity.REQUEST_PERMISSIONS,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        // The late answer must still create the map and search at the default centre, which finds
        // all 12 shops.
        assertTrue(waitFor(() -> activity.mMap != null && activity.mCheckMap));
        assertEquals(12, titles(activity).size());
    }
}
