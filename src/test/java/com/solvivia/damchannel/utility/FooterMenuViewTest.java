/*
 * Drives TopMenuActivity's footer under Robolectric with the AppTestSupport rule. Bluetooth, GPS,
 * the BLE feature and coarse location are switched on so the screen starts BeaconService. The test
 * then checks the badge for unread notices, the activity each tab opens and the home button. It
 * also checks that the badge hides once notices are read and comes back when Bluetooth goes off. A
 * second test removes Bluetooth support and expects the badge to show.
 */
package com.solvivia.damchannel.utility;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;

import com.solvivia.damchannel.AppTestSupport;
import com.solvivia.damchannel.R;
import com.solvivia.damchannel.scene.FavoriteArtistListActivity;
import com.solvivia.damchannel.scene.InformationActivity;
import com.solvivia.damchannel.scene.RankingActivity;
import com.solvivia.damchannel.scene.ShopSearchActivity;
import com.solvivia.damchannel.scene.TopMenuActivity;
import com.solvivia.damchannel.service.BeaconService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import static com.solvivia.damchannel.AppTestSupport.app;
import static com.solvivia.damchannel.AppTestSupport.nextStartedActivity;
import static com.solvivia.damchannel.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FooterMenuViewTest {

    @Rule
    public final AppTestSupport api = new AppTestSupport();

    @Test
    public void tabsOpenTheirScreensAndBadgeShowsForNoticesOrBluetoothOff() throws Exception {
        // The static id stays set for the whole test, so the activity's requests and the later
        // fncGetNotification calls all carry the same device id.
        ApiAccessUtil.UUID = "device-footer";
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Bluetooth がオンなので画面がビーコンサービスを起動する
        TopMenuActivity top = Robolectric.buildActivity(TopMenuActivity.class).setup().get();
        // Robolectric only records a startService intent, so the service is created by hand on the
        // next line.
        assertEquals(BeaconService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        Robolectric.buildService(BeaconService.class).create();
        // 未読のお知らせがある
        View badge = top.findViewById(R.id.badge);
        // The badge can change after setup returns, so the check waits for the state instead of
        // reading it once.
        assertTrue(waitFor(() -> badge.getVisibility() == View.VISIBLE));

        // The two arrays run in parallel: clicking tabs[i] must start screens[i], for example
        // btn_pin starts ShopSearchActivity. Each nextStartedActivity call takes one intent, one
        // per click.
        int[] tabs = {R.id.btn_star, R.id.btn_mail, R.id.btn_pin, R.id.btn_crown};
        Class<?>[] screens = {FavoriteArtistListActivity.class, InformationActivity.class, ShopSearchActivity.class, RankingActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            top.findViewById(tabs[i]).performClick();
            assertEquals(screens[i].getName(), nextStartedActivity().getComponent().getClassName());
        }
        Activity info = AppTestSupport.launch(new android.content.Intent(app(), InformationActivity.class));
        info.findViewById(R.id.btn_home).performClick();
        assertEquals(TopMenuActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // お知らせを全部読むと、Bluetooth と位置情報がオンの間は出ない
        ApiAccessUtil util = new ApiAccessUtil(app());
        // Reads the notices, first without a since id and then from "5". A fresh TopMenuActivity
        // is then built so its badge is worked out after the read.
        util.fncGetNotification(null);
        util.fncGetNotification("5");
        TopMenuActivity again = Robolectric.buildActivity(TopMenuActivity.class).setup().get();
        View badge2 = again.findViewById(R.id.badge);
        assertTrue(waitFor(() -> badge2.getVisibility() == View.GONE));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Calling the focus callback directly makes the activity re-check Bluetooth at once, which
        // is why no waitFor is needed on the next line.
        again.onWindowFocusChanged(true);
        assertEquals(View.VISIBLE, badge2.getVisibility());
    }

    @Test
    public void withoutBluetoothHardwareTheBadgeAsksForSetup() {
        // With Bluetooth reported as unsupported, the badge must still show, here as a prompt to
        // set up.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        TopMenuActivity top = Robolectric.buildActivity(TopMenuActivity.class).setup().get();
        View badge = top.findViewById(R.id.badge);
        assertTrue(waitFor(() -> badge.getVisibility() == View.VISIBLE));
    }
}
