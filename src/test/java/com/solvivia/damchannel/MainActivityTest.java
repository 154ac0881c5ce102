/*
 * Exercises the splash MainActivity: first versus later launches (the install ID in key_uuid and
 * ApiAccessUtil.UUID, then the tutorial or the top menu), moving on when the API server is down,
 * and the screen-view event and foreground and visible flags tied to its lifecycle. fncSplash
 * builds and resumes the activity, waits for the next started activity and asserts that the splash
 * finished.
 */
package com.solvivia.damchannel;

import android.content.Intent;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.solvivia.damchannel.scene.TopMenuActivity;
import com.solvivia.damchannel.scene.TutorialActivity;
import com.solvivia.damchannel.utility.ApiAccessUtil;
import com.solvivia.damchannel.utility.Pref;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final AppTestSupport api = new AppTestSupport();

    private Intent fncSplash() {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = AppTestSupport.nextStartedActivity();
        assertTrue(splash.isFinishing());
        return next;
    }

    @Test
    public void firstLaunchStoresAnInstallIdAndOpensTheTutorial() {
        Intent next = fncSplash();

        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        // A fresh install has no key_uuid, so the splash must create one and use the same value as
        // the static API ID.
        String id = Pref.getString(AppTestSupport.app(), "key_uuid", "");
        assertFalse(id.isEmpty());
        assertEquals(id, ApiAccessUtil.UUID);
        assertTrue(Pref.getBoolean(AppTestSupport.app(), "beacon_now_tutorial", false));
    }

    @Test
    public void laterLaunchKeepsTheIdAndOpensTheTopMenu() {
        // A preset ID must survive the launch unchanged.
        Pref.putString(AppTestSupport.app(), "key_uuid", "device-7").commit();
        Pref.putBoolean(AppTestSupport.app(), "key_first_launch", false).commit();

        Intent next = fncSplash();

        assertEquals(TopMenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("device-7", ApiAccessUtil.UUID);
        // The lookup defaults to true, so the assertion proves that the splash stored false.
        assertFalse(Pref.getBoolean(AppTestSupport.app(), "beacon_popup", true));
    }

    @Test
    public void splashMovesOnWhenThePickUpRequestFails() {
        // With the server stopped the request fails, and a first launch must still reach the
        // tutorial.
        api.server.stop();

        assertEquals(TutorialActivity.class.getName(), fncSplash().getComponent().getClassName());
    }

    @Test
    public void screenViewsAreSubmittedOnPauseAndTheAppKnowsItIsVisible() {
        DamApplication app = (DamApplication) AppTestSupport.app();
        ActivityController<MainActivity> splash = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(app.isApplicationInForeground());

        // Pausing submits the screen view, so the event is searched for only after the pause; the
        // last View event found is kept.
        splash.pause();
        AnalyticsEvent view = null;
        for (AnalyticsEvent event : MobileAnalyticsManager.getInstance("YOUR_MOBILE_ANALYTICS_APP_ID")
                .getEventClient().getSubmittedEvents()) {
            if ("View".equals(event.getEventType())) {
                view = event;
            }
        }
        assertNotNull(view);
        assertEquals("MainActivity", view.getAttribute("screen"));
        // After the pause the app no longer counts as foreground but is still visible until stop.
        assertFalse(app.isApplicationInForeground());
        assertTrue(app.isApplicationVisible());

        splash.stop().destroy();
        // The flag is read from a newly constructed DamApplication, not from the running app().
        assertFalse(new DamApplication().isApplicationNotDestroy());
    }
}
