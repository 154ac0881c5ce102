/*
 * Tests FCMReceiverService in three cases. A new token reaches the stub server under the stored
 * device ID. A link message that arrives while the app is not running is notified, and tapping it
 * through MainActivity stores the link and opens the top menu. A favorite message is notified only
 * after the screen in front has paused. receive builds a fresh service for each message.
 */
package com.solvivia.damchannel.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.solvivia.damchannel.AppTestSupport;
import com.solvivia.damchannel.MainActivity;
import com.solvivia.damchannel.scene.AlertActivity;
import com.solvivia.damchannel.scene.TopMenuActivity;
import com.solvivia.damchannel.utility.Pref;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.solvivia.damchannel.AppTestSupport.app;
import static com.solvivia.damchannel.AppTestSupport.nextStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FCMReceiverServiceTest {

    @Rule
    public AppTestSupport support = new AppTestSupport();

    @Test
    public void newTokenIsSentToTheServer() {
        Pref.putString(app(), "key_uuid", "device-8").commit();
        Robolectric.buildService(FCMReceiverService.class).create().get().onNewToken("token-8");
        // fncGetDeviceToken reads what the server received for device-8, which shows that the
        // token went through the API.
        assertEquals("token-8", support.server.fncGetDeviceToken("device-8"));
    }

    @Test
    public void messageWhileTheAppIsNotRunningIsNotifiedOnTheAppsChannelAndItsTapKeepsTheLink() throws Exception {
        Pref.putBoolean(app(), "key_first_launch", false).commit();
        // Builds a link on the stub server's host by replacing the API path with a web path.
        String link = support.server.baseUrl().replace("/api/v1/", "/web/news/1");
        receive(message("link", "新曲配信開始", link));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("新曲配信開始", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(nm.getNotificationChannel(n.getChannelId())); // created when the app starts

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        AppTestSupport.launch(tap);
        // Launching the tap intent must store the message's link under push_link before the top
        // menu opens.
        assertEquals(link, Pref.getString(app(), "push_link", ""));
        assertEquals(TopMenuActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void favoriteMessageIsNotifiedOnlyWhenTheAppIsNotInFront() {
        // An empty message extra is enough to bring AlertActivity up and put the app in front.
        ActivityController<AlertActivity> screen = Robolectric.buildActivity(AlertActivity.class,
                new Intent(app(), AlertActivity.class).putExtra("message", "")).setup();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        receive(message("favorite", "お気に入りのアーティストに新着があります", ""));
        // While a screen is in front, a favorite message neither posts a notification nor starts
        // an activity.
        assertEquals(0, shadowOf(nm).size());
        assertNull(shadowOf(app()).getNextStartedActivity());
        // After the pause the app is no longer in front, so the same message now adds exactly one
        // notification.
        screen.pause();
        receive(message("favorite", "お気に入りのアーティストに新着があります", ""));
        assertEquals(1, shadowOf(nm).size());
    }

    static RemoteMessage message(String type, String text, String link) {
        // The builder requires a destination; the test only cares about the data entries type,
        // message and link.
        return new RemoteMessage.Builder("to").addData("type", type).addData("message", text).addData("link", link).build();
    }

    static void receive(RemoteMessage message) {
        // Each call creates a new service, so no service field carries over between messages.
        Robolectric.buildService(FCMReceiverService.class).create().get().onMessageReceived(message);
    }
}
