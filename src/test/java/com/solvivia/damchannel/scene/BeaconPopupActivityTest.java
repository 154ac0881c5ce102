/*
 * Tests the popup the beacon service opens and what closing or tapping it records. setUp sets
 * beacon_popup to false, brings up an alert screen so an activity of the app is on screen, and
 * creates the service. The popup helper asks the service to check a beacon and launches whatever
 * it started. Records are read back by parsing the beacon_list preference with Gson, so the
 * assertions depend on the order in which the popups were shown.
 */
package com.solvivia.damchannel.scene;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.solvivia.damchannel.AppTestSupport;
import com.solvivia.damchannel.R;
import com.solvivia.damchannel.data.BeaconDataList;
import com.solvivia.damchannel.service.BeaconService;
import com.solvivia.damchannel.utility.Pref;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.solvivia.damchannel.AppTestSupport.app;
import static com.solvivia.damchannel.AppTestSupport.nextStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BeaconPopupActivityTest {

    @Rule
    public AppTestSupport support = new AppTestSupport();

    private BeaconService mService;

    @Before
    public void setUp() {
        Pref.putBoolean(app(), "beacon_popup", false).commit();
        // An alert screen with an empty message puts the app on screen, the case in which the
        // popup helper expects the service to open a popup.
        Robolectric.buildActivity(AlertActivity.class, new Intent(app(), AlertActivity.class).putExtra("message", "")).setup();
        mService = Robolectric.buildService(BeaconService.class).create().get();
    }

    @Test
    public void closeRecordsTheBeaconWithOrWithoutNotToday() throws Exception {
        Activity popup = popup(1);
        popup.findViewById(R.id.btn_close).performClick();
        assertTrue(popup.isFinishing());

        popup = popup(2);
        popup.findViewById(R.id.check_layout).performClick();
        // The click goes to the surrounding layout, not the box, and the box's enabled state is
        // what is read afterwards.
        assertTrue(popup.findViewById(R.id.check).isEnabled());
        popup.findViewById(R.id.btn_close).performClick();
        assertTrue(popup.isFinishing());

        List<BeaconDataList.BeaconData> records = records();
        // There is one record per popup, in the order shown. Minor 1 was closed plainly and minor
        // 2 with the box ticked, and the news id differs between the two outcomes.
        assertEquals(2, records.size());
        assertEquals(1, records.get(0).mMinor);
        assertEquals(-2, records.get(0).mNewsId);   // 再表示可
        assertEquals(2, records.get(1).mMinor);
        assertEquals(502, records.get(1).mNewsId);  // 今日は表示しない
        // Read with a default of true, so this only passes if the key is present and false.
        assertFalse(Pref.getBoolean(app(), "beacon_popup", true));
    }

    @Test
    public void imageOpensTheLinkAndLeavingItReturnsToTheTopMenu() throws Exception {
        popup(1).findViewById(R.id.popup_image).performClick();
        // Tapping the image records the popup's own news id, 501, for minor 1, where a plain close
        // stored -2.
        assertEquals(501, records().get(0).mNewsId);
        Intent web = nextStartedActivity();
        // The expected URL is the server's base with the API segment swapped for the popup page
        // path and the same id 501.
        assertEquals(support.server.baseUrl().replace("/api/v1/", "/web/popup/501"), web.getStringExtra("URL"));

        Activity page = AppTestSupport.launch(web);
        page.findViewById(R.id.layout_back).performClick();
        assertTrue(page.isFinishing());
        Intent top = nextStartedActivity();
        assertEquals(TopMenuActivity.class.getName(), top.getComponent().getClassName());
        // Masking with the flag checks that CLEAR_TOP is set, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, top.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertFalse(Pref.getBoolean(app(), "beacon_popup", true));
    }

    /** The popup the beacon service opens for beacon 1/minor while the app is on screen. */
    private Activity popup(int minor) throws Exception {
        // The service must report true for beacon 1 and this minor, or nothing was started and
        // there is no intent to launch.
        assertTrue(mService.fncCheckBeaconInfo(1, minor));
        return AppTestSupport.launch(nextStartedActivity());
    }

    private static List<BeaconDataList.BeaconData> records() {
        // Parses the whole stored list on each call, so records come back in stored order.
        return new Gson().fromJson(Pref.getString(app(), "beacon_list", ""), BeaconDataList.class).mBeaconDatas;
    }
}
