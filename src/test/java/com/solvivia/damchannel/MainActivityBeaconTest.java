/*
 * Checks the cold start from a beacon notice: BeaconService reports a beacon, the tap intent of
 * its notification targets MainActivity, and launching that intent leads to BeaconPopupActivity
 * over TopMenuActivity, carrying the beacon's details.
 */
package com.solvivia.damchannel;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.solvivia.damchannel.scene.BeaconPopupActivity;
import com.solvivia.damchannel.scene.TopMenuActivity;
import com.solvivia.damchannel.service.BeaconService;
import com.solvivia.damchannel.utility.Pref;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.solvivia.damchannel.AppTestSupport.app;
import static com.solvivia.damchannel.AppTestSupport.nextStartedActivity;
import static com.solvivia.damchannel.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityBeaconTest {

    @Rule
    public AppTestSupport support = new AppTestSupport();

    @Test
    public void beaconNotificationTappedWhileTheAppWasNotRunningOpensThePopupAfterTheSplash() throws Exception {
        Pref.putBoolean(app(), "beacon_popup", false).commit();
        // With key_first_launch false, the splash skips the tutorial and goes on to the top menu.
        Pref.putBoolean(app(), "key_first_launch", false).commit();
        BeaconService service = Robolectric.buildService(BeaconService.class).create().get();
        assertTrue(service.fncCheckBeaconInfo(1, 2));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(waitFor(() -> shadowOf(nm).size() == 2)); // the service's own notice and the beacon's
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // Drops the notifications that have no tap intent, so that index 0 is the one to tap.
        shown.removeIf(n -> n.contentIntent == null);
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        AppTestSupport.launch(tap);
        Intent popup = nextStartedActivity(); // the last started, over the top menu
        assertEquals(BeaconPopupActivity.class.getName(), popup.getComponent().getClassName());
        // nextStartedActivity removes what it returns, so this second call gets the top menu,
        // which was started earlier.
        assertEquals(TopMenuActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals(502, popup.getIntExtra("newsId", 0));
        // The minor comes back as the second argument that was passed to fncCheckBeaconInfo.
        assertEquals(2, popup.getIntExtra("minor", 0));
        // The popup must stay open when it is launched from this intent.
        assertFalse(AppTestSupport.launch(popup).isFinishing());
    }
}
