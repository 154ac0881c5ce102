/*
 * Common base for the app's screens, holding the startup work and the screen-transition helpers
 * they share. onCreate initialises LayoutUtility, the status bar colour, Crashlytics and a shared
 * Mobile Analytics manager. onResume and onPause resume and pause the analytics session, and
 * onPause also submits queued events. Both window focus changes and onResume start BeaconService
 * when the Bluetooth check passes and the service is not running. Subclasses implement setLayout,
 * and the transition helpers pair startActivity or finish with an overridePendingTransition call
 * placed right after it.
 */
package com.solvivia.damchannel.scene;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.InitializationException;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.solvivia.damchannel.R;
import com.solvivia.damchannel.service.BeaconService;
import com.solvivia.damchannel.utility.Define;
import com.solvivia.damchannel.utility.EventTracker;
import com.solvivia.damchannel.utility.LayoutUtility;
import com.solvivia.damchannel.utility.Utility;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

public abstract class BaseActivity extends FragmentActivity {
    /**
     * The base never calls setLayout; subclasses call it from their own onCreate after setting
     * content.
     */
    protected abstract void setLayout();

    /**
     * Static, so one manager is shared by all activities; it stays null if initialisation throws,
     * which is why every use checks for null.
     */
    private static MobileAnalyticsManager mAnalytics;
    protected ViewGroup mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses call super.onCreate first, so LayoutUtility is ready before their setLayout
        // sizes any views.
        LayoutUtility.init(this);
        if(Build.VERSION.SDK_INT >= 21){
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        //Fabric
        CrashlyticsCore core = new CrashlyticsCore.Builder().build();
        Fabric.with(this, new Crashlytics.Builder().core(core).build());

        //AWS
        try {
            mAnalytics = MobileAnalyticsManager.getOrCreateInstance(
                    this.getApplicationContext(),
                    "YOUR_MOBILE_ANALYTICS_APP_ID",
                    "YOUR_COGNITO_IDENTITY_POOL_ID"
            );
        } catch (InitializationException ex) {
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            // Content sizes are recalculated only when focus is gained, not when it is lost.
            LayoutUtility.initContentsSize(this);
        }
        // The Bluetooth and beacon-service check runs on every focus change, gained or lost.
        if (Utility.fncCheckBluetooth(this)) {
            // Beaconサービスが起動していない時は起動する
            if (!Utility.fncCheckBeaconService(BaseActivity.this)) {
                Define.devLog("BaseActivity_onWindowFocus", "ビーコンサービス開始");
                // From Android 8.0 background service starts are restricted, so
                // startForegroundService is used, and the service must then call startForeground
                // promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(getBaseContext(), BeaconService.class));
                }else{
                    startService(new Intent(getBaseContext(), BeaconService.class));
                }
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        if(mAnalytics != null){
            // Pause the session
            mAnalytics.getSessionClient().pauseSession();
            // Submit events to Amazon Mobile Analytics
            mAnalytics.getEventClient().submitEvents();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mAnalytics != null) {
            // Resume the session
            mAnalytics.getSessionClient().resumeSession();
        }
        if (Utility.fncCheckBluetooth(getBaseContext())) {
            // Beaconサービスが起動していない時は起動する
            if (!Utility.fncCheckBeaconService(getBaseContext())) {
                Define.devLog("ビーコンサービス", "開始");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(getBaseContext(), BeaconService.class));
                }else{
                    startService(new Intent(getBaseContext(), BeaconService.class));
                }
            }
        }

        // Logs the concrete subclass's simple name, for example "ArtistSearchActivity", as the
        // viewed screen.
        EventTracker.view(getClass().getSimpleName());
    }

    public ViewGroup getLayout() {
        return mLayout;
    }

    public void startActivitySlideUp(Intent intent) {
        // Passes -1 as the request code.
        startActivitySlideUp(intent, -1);
    }

    public void startActivitySlideDown(Intent intent) {
        startActivitySlideDown(intent, -1);
    }

    public void startActivitySlideDown(Intent intent, int requestCode) {
        startActivity(intent);
        slideDownOpen();
    }

    public void startActivitySlideUp(Intent intent, int requestCode) {
        startActivity(intent);
        slideUp();
    }

	public void finishSlideDown() {
        finish();
        slideDown();
    }

    public void startActivitySlideLeft(Intent intent) {
        startActivity(intent);
        slideLeft();
    }
    /**
     * Unlike the slide-up and slide-down overloads, this one starts for a result, so
     * onActivityResult receives requestCode.
     */
    public void startActivitySlideLeft(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
        slideLeft();
    }

    public void finishSlideRight() {
        finish();
        slideRight();

    }

    //下から出す
    public void slideUp() {
        // Each helper takes effect only when called right after startActivity or finish, setting
        // the incoming screen's enter animation and the outgoing screen's exit animation.
        overridePendingTransition(R.anim.slideup_open_enter_animation,
                R.anim.slideup_open_exit_animation);
    }

    //下に消す
    public void slideDown() {
        overridePendingTransition(R.anim.slideup_close_enter_animation,
                R.anim.slideup_close_exit_animation);
    }

    //上から出す
    public void slideDownOpen() {
        overridePendingTransition(R.anim.slidedown_open_enter_animation,
                R.anim.slidedown_open_exit_animation);
    }

    //次のページを左から出す
    public void slideLeft() {
        overridePendingTransition(R.anim.slide_left_enter_animation,
                R.anim.slide_left_exit_animation);
    }
    //前のページを右から出す
    public void slideRight() {
        overridePendingTransition(R.anim.slide_right_enter_animation,
                R.anim.slide_right_exit_animation);
    }

    //フェード
    public void fadeIn() {
        overridePendingTransition(R.anim.fade_enter_animation,
                R.anim.fade_exit_animation);
    }


    public void moveActivity(Class<?> cls) {
        // No transition is overridden here, so the system's default animation is used.
        final Intent intent = new Intent(this, cls);
        startActivity(intent);
    }
}
