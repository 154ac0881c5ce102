/*
 * Checks the alert screen that a data push raises, with the AppTestSupport rule supplying the app
 * context, the test server and the queue of started activities. The first test feeds a message
 * with a link into the messaging service while a web screen is up. It then follows the started
 * intent through the dialog's OK button to a web screen for that link. The second test builds the
 * alert directly with only a message and checks that OK finishes it.
 */
package com.solvivia.damchannel.scene;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.solvivia.damchannel.AppTestSupport;
import com.solvivia.damchannel.fcm.FCMReceiverService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.solvivia.damchannel.AppTestSupport.app;
import static com.solvivia.damchannel.AppTestSupport.nextStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AlertActivityTest {

    @Rule
    public AppTestSupport support = new AppTestSupport();

    @Test
    public void pushWhileTheAppIsAliveShowsItsTextAndOkOpensTheLink() throws Exception {
        // The link comes from the test server's base URL with the API path segment swapped for a
        // web page path, so it points at the server the rule runs.
        String link = support.server.baseUrl().replace("/api/v1/", "/web/news/1");
        // A web screen is set up first so the push arrives while the app has a live activity,
        // which is the case this test covers.
        Robolectric.buildActivity(WebViewActivity.class, new Intent(app(), WebViewActivity.class).putExtra("URL", link)).setup();
        Robolectric.buildService(FCMReceiverService.class).create().get().onMessageReceived(new RemoteMessage.Builder("to")
                .addData("type", "link").addData("message", "新曲配信開始").addData("link", link).build());

        Intent alert = nextStartedActivity();
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
        Activity screen = AppTestSupport.launch(alert);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("新曲配信開始", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The check goes through waitFor rather than a single read of isFinishing. The web intent
        // is taken from the queue only after that passes.
        assertTrue(AppTestSupport.waitFor(screen::isFinishing));
        Intent web = nextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(link, web.getStringExtra("URL"));
    }

    @Test
    public void okOnAPushWithoutALinkClosesTheScreen() {
        // No link extra is given, so OK has nothing to open and finishing the screen is the only
        // expected effect.
        Activity screen = Robolectric.buildActivity(AlertActivity.class, new Intent(app(), AlertActivity.class).putExtra("message", "メンテナンスのお知らせ")).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppTestSupport.waitFor(screen::isFinishing));
    }
}
