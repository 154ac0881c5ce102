/*
 * Handles Firebase Cloud Messaging. On a new device token it registers the token with the app's
 * API, retrying with growing delays. On each data message it chooses between an in-app alert and a
 * system notification. While DamApplication reports it is not destroyed, setAlert opens
 * AlertActivity with the type, message and link, except for "favorite" messages, which become a
 * notification only when the app is not in the foreground. Otherwise setNotification posts a
 * notification that opens MainActivity and carries the link when the type is "link". Both paths
 * read the same three keys, with message and link defaulting to empty and type to null.
 */
package com.solvivia.damchannel.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.solvivia.damchannel.DamApplication;
import com.solvivia.damchannel.MainActivity;
import com.solvivia.damchannel.R;
import com.solvivia.damchannel.scene.AlertActivity;
import com.solvivia.damchannel.utility.ApiAccessUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.HttpURLConnection;
import java.util.Map;

public class FCMReceiverService extends FirebaseMessagingService {

    private static final String TAG = "FCMReceiverService";

    /**
     * デバイストークンが更新された際に呼ばれるメソッド
     *
     * @param token デバイストークン
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // 新しいデバイストークンが発行された場合の処理
        Log.d(TAG, "new token: " + token);

        // Registration runs synchronously inside this callback, including every retry sleep.
        onRegistered(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The raw data map is read, so its values are taken out with toString below.
        final Map pushMessage = remoteMessage.getData();
        final DamApplication app = (DamApplication) getApplication();
        if (app.isApplicationNotDestroy()) {
            setAlert(pushMessage);
        } else {
            setNotification(pushMessage);
        }
    }

    /**
     * デバイス情報登録
     *
     * @param context application context.
     * @param token   device token.
     */
    protected void onRegistered(Context context, String token) {
        ApiAccessUtil accessUtil;
        // After an exception the delays are 2000, 4000, 8000, 16000 and 32000 ms.
        long waitTime = 2000;
        final int maxRetry = 5;
        // There are at most five attempts, and the method returns on HTTP 201 Created. Any other
        // status without an exception moves straight to the next attempt with no wait and no
        // doubling. After five failures it returns without reporting anything.
        for (int i = 0; i < maxRetry; i++) {
            try {
                accessUtil = new ApiAccessUtil(context);
                if (accessUtil.fncSendDeviceToken(token).code() == HttpURLConnection.HTTP_CREATED) {
                    return;
                }
            } catch (Exception e) {
                if (i < maxRetry) {
                    try {
                        Thread.sleep(waitTime);
                    } catch (InterruptedException e1) {
                        // The interrupt flag is restored, but the loop carries on. From then on
                        // every later sleep throws at once, so the remaining attempts run without
                        // delay.
                        Thread.currentThread().interrupt();
                    }
                }
                waitTime *= 2;
            }
        }
    }

    private void setNotification(final Map pushMessage) {
        String type = null;
        String message = "";
        String link = "";
        if(pushMessage.containsKey("type")) {
            type = pushMessage.get("type").toString();
        }
        if(pushMessage.containsKey("message")) {
            message = pushMessage.get("message").toString();
        }
        if(pushMessage.containsKey("link")) {
            link = pushMessage.get("link").toString();
        }
        Intent intent;
        // Both branches open MainActivity with CLEAR_TOP, and only the "link" type adds the link
        // extra.
        if(type != null && type.equals("link")) {
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("link", link);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so tapping
        // opens MainActivity with this message's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getApplicationContext(), getString(R.string.main_channel_id));

        builder.setContentIntent(pendingIntent);
        builder.setTicker(getString(R.string.app_name));
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(message);
        builder.setSmallIcon(R.mipmap.ic_stat_notify_dam);
        if (Build.VERSION.SDK_INT >= 11) {
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.launcher));
        }

        builder.setWhen(System.currentTimeMillis());
        // DEFAULT_ALL applies the default sound, vibration and lights.
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);


        // BigTextStyle lets the expanded notification show the whole message, and style.build()
        // builds from the attached builder.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
        style.setBigContentTitle(getString(R.string.app_name));
        style.bigText(message);

        // Id 0 is fixed, so each new notification replaces the previous one instead of stacking.
        notificationManager.notify(0, style.build());
    }

    private void setAlert(final Map pushMessage) {
        String type = null;
        String message = "";
        String link = "";
        if(pushMessage.containsKey("type")) {
            type = pushMessage.get("type").toString();
        }
        if(pushMessage.containsKey("message")) {
            message = pushMessage.get("message").toString();
        }
        if(pushMessage.containsKey("link")) {
            link = pushMessage.get("link").toString();
        }
        // A "favorite" message while the app is in the foreground is dropped with neither an alert
        // nor a notification.
        if(type != null && type.equals("favorite") ){
            DamApplication app = (DamApplication) getApplication();
            if(!app.isApplicationInForeground()) {
                setNotification(pushMessage);
            }
        } else {
            Intent alertActivityIntent = new Intent(getApplicationContext(), AlertActivity.class);
            alertActivityIntent.putExtra("type", type);
            alertActivityIntent.putExtra("message", message);
            alertActivityIntent.putExtra("link", link);
            // NEW_TASK is required to start an activity from the application context.
            alertActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(alertActivityIntent);
        }
    }
}
