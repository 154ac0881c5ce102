/*
 * Tracks, in three static counters fed by activity lifecycle callbacks registered at startup, how
 * many activities exist, are started and are resumed, and creates the notification channel on
 * Android O and later. Each created, started or resumed callback increments its counter, and the
 * matching destroyed, stopped or paused callback decrements it, so a value above zero means at
 * least one activity is in that state. The query methods only compare against zero, so they are
 * meaningful only after onCreate has registered the callbacks.
 */
package com.solvivia.damchannel;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

/**
 * Counts the activities that are created, started and resumed, so that the services can tell
 * whether the app is alive, visible or in front. The counts are static, so an instance made with
 * new (BeaconService) sees them too. It also creates the push notification channel.
 */
public class DamApplication extends Application {

    // 生成済み（未破棄）・開始中・再開中のActivity数
    private static volatile int mCreatedCount = 0;
    /**
     * Rises in onActivityStarted and falls in onActivityStopped; e.g. with activity A stopped
     * under a visible B, this is 1 while mCreatedCount is 2.
     */
    private static volatile int mStartedCount = 0;
    /**
     * Rises on resume and falls on pause, so it never exceeds the started count while callbacks
     * arrive in lifecycle order.
     */
    private static volatile int mResumedCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // A new process has no activities yet.
        mCreatedCount = 0;
        // Resetting here means the counters reflect only callbacks received by this process.
        mStartedCount = 0;
        mResumedCount = 0;
        // Registered before any activity of the process is created, so every increment later gets
        // its matching decrement.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                mCreatedCount++;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                mStartedCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                mResumedCount++;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                mResumedCount--;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                mStartedCount--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // On a configuration change the old activity is destroyed before the new one is
                // created, so isApplicationNotDestroy can briefly report false.
                mCreatedCount--;
            }
        });

        // プッシュ通知用のチャンネル（FCMReceiverServiceが使う）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // NotificationChannel exists only from API 26, so older versions skip this step.
            fncCreateNotificationChannel();
        }
    }

    private void fncCreateNotificationChannel() {
        // The channel ID must match the one used when a notification is built, or on API 26 and
        // later that notification is not shown.
        NotificationChannel channel = new NotificationChannel(getString(R.string.main_channel_id),
                getString(R.string.main_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Calling this on every start is allowed; recreating an existing channel ID does not reset
        // the importance the user chose.
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Some activity has been created and not yet destroyed.
     */
    public boolean isApplicationNotDestroy() {
        return mCreatedCount > 0;
    }

    /**
     * Some activity is started (visible).
     */
    public boolean isApplicationVisible() {
        return mStartedCount > 0;
    }

    /**
     * Some activity is resumed (in front).
     */
    public boolean isApplicationInForeground() {
        return mResumedCount > 0;
    }
}
