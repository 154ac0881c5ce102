/*
 * Tests the beacon service. It starts only when a screen appears with Bluetooth LE, Bluetooth and
 * location all available, posts its own foreground notice, ranges for the app's beacon UUID and
 * reacts to Bluetooth and location broadcasts. A seen beacon is looked up on the test server on a
 * worker thread. With a screen visible the result opens BeaconPopupActivity; with the app hidden
 * it becomes a notification. The waiting times come from a list of last-seen records stored as
 * JSON under beacon_list in Pref, which the helpers write, age and read back with Gson. Private
 * fields are read by reflection.
 */
package com.solvivia.damchannel.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.google.gson.Gson;
import com.solvivia.damchannel.AppTestSupport;
import com.solvivia.damchannel.data.BeaconDataList;
import com.solvivia.damchannel.scene.AlertActivity;
import com.solvivia.damchannel.scene.BeaconPopupActivity;
import com.solvivia.damchannel.utility.Pref;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import jp.selnerex.android.ble.beacon.BeaconLocationManager;

import static com.solvivia.damchannel.AppTestSupport.app;
import static com.solvivia.damchannel.AppTestSupport.nextStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {

    /**
     * The app's beacon UUID; the stored records and the popup's uuid extra use it.
     */
    static final String UUID = "00000000-1e2b-1001-b000-001c4d344773";
    /**
     * One hour in milliseconds, so 13 * HOUR is 46,800,000 ms and HOUR / 2 is 30 minutes.
     */
    private static final long HOUR = 3600000L;

    @Rule
    public AppTestSupport support = new AppTestSupport();

    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        adapter = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // the splash has passed (MainActivity clears the lock before the top menu)
        Pref.putBoolean(app(), "beacon_popup", false).commit();
    }

    @Test
    public void serviceStartedByAScreenMonitorsRangesAndFollowsBluetoothAndLocation() throws Exception {
        // Before beaconReady a visible screen starts no service; after it, the second screen
        // starts one, and that intent drives the service under test.
        screen();
        assertNull(shadowOf(app()).getNextStartedService());
        beaconReady();
        screen();
        Intent started = shadowOf(app()).getNextStartedService();
        BeaconService service = Robolectric.buildService(BeaconService.class, started).create().startCommand(0, 1).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("DAM CHANNELアプリがビーコン機能を利用しています", n.extras.getString(Notification.EXTRA_TITLE));

        // idle(0) runs the work already posted, which starts ranging one region.
        idle(0);
        assertEquals(1, ranged(service));
        idle(1500); // nothing seen: the empty ranged list stops ranging
        assertEquals(0, ranged(service));
        // A Bluetooth ON broadcast restarts the ranging stopped by the empty result.
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(0);
        assertEquals(1, ranged(service));
        idle(1500);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The provider is turned off and on again, ending enabled, so when the providers-changed
        // broadcast arrives location is available and ranging restarts.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle(0);
        assertEquals(1, ranged(service));

        // The adapter is turned off before the OFF broadcast, so the adapter and the broadcast
        // agree; the service then stops itself and isBluetoothON reports false.
        shadowOf(adapter).setEnabled(false);
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(0);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(BeaconService.isBluetoothON());
    }

    @Test
    public void rangedBeaconIsLookedUpAndOpensThePopupWhileTheAppIsVisible() {
        beaconReady();
        screen();
        Robolectric.buildService(BeaconService.class).create();
        idle(0);
        // After one sighting of major 1, minor 1, a second of looper time lets the lookup answer
        // and the popup start.
        see(1, 1);
        idle(1000);
        Intent popup = nextStartedActivity();
        assertEquals(BeaconPopupActivity.class.getName(), popup.getComponent().getClassName());
        // The popup's links and image URL are built on the server root, the base URL without its
        // API path.
        String root = support.server.baseUrl().replace("/api/v1/", "");
        assertEquals(root + "/web/popup/501", popup.getStringExtra("PopupLink"));
        assertEquals(root + "/images/popup501.png", popup.getStringExtra("imageUrl"));
        assertEquals(501, popup.getIntExtra("newsId", 0));
        assertEquals(600, popup.getIntExtra("width", 0));
        assertEquals(800, popup.getIntExtra("height", 0));
        assertEquals(1, popup.getIntExtra("major", 0));
        assertEquals(1, popup.getIntExtra("minor", 0));
        assertEquals(UUID, popup.getStringExtra("uuid"));
    }

    @Test
    public void hiddenAppIsNotifiedOnceInTwelveHoursAndTheTapOpensThePopup() throws Exception {
        // A screen is built and then paused and stopped, so the app counts as hidden and lookups
        // end in notifications.
        screenController().pause().stop();
        BeaconService service = Robolectric.buildService(BeaconService.class).create().get();
        lookUp(service, 1, 1);
        // A second lookup of the same news yields no new notification, so there is still only one.
        lookUp(service, 1, 1);
        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        assertEquals("五反田駅前店へようこそ", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // After 13 hours of ageing the 12-hour wait has passed, so the same lookup posts a second
        // notification.
        age(13 * HOUR);
        lookUp(service, 1, 1);
        assertEquals(2, notifications().size());

        // The notification's pending intent holds the intent it will send; launching it must leave
        // the popup open.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(BeaconPopupActivity.class.getName(), tap.getComponent().getClassName());
        assertFalse(AppTestSupport.launch(tap).isFinishing());
    }

    @Test
    public void beaconNewsIsPostedOnAChannelThatShows() throws Exception {
        screenController().pause().stop();
        lookUp(Robolectric.buildService(BeaconService.class).create().get(), 1, 1);
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        String channel = notifications().get(0).getChannelId();
        // The channel's importance must be at least the default level, or the notification would
        // not be shown.
        assertTrue(manager.getNotificationChannel(channel).getImportance() >= NotificationManager.IMPORTANCE_DEFAULT);
    }

    @Test
    public void sameBeaconWaitsAnHourAndTheSameNewsTwelveHours() throws Exception {
        screen();
        BeaconService service = Robolectric.buildService(BeaconService.class).create().get();
        // A record only 30 minutes old for this beacon makes the check refuse at once, since the
        // same beacon waits an hour.
        saveList(record(501, 1, 1, HOUR / 2));
        assertFalse(service.fncCheckBeaconInfo(1, 1));
        // Two hours is past the hour for the beacon, so the lookup runs, but news 501 seen within
        // 12 hours opens no popup; at 13 hours it does.
        saveList(record(501, 1, 1, 2 * HOUR));
        lookUp(service, 1, 1);
        assertNull(shadowOf(app()).getNextStartedActivity());
        saveList(record(501, 1, 1, 13 * HOUR));
        lookUp(service, 1, 1);
        assertEquals(BeaconPopupActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashAndTutorialFlagsHoldPopupsBack() throws Exception {
        screen();
        BeaconService service = Robolectric.buildService(BeaconService.class).create().get();
        // beacon_popup set to true makes the check refuse.
        Pref.putBoolean(app(), "beacon_popup", true).commit();
        assertFalse(service.fncCheckBeaconInfo(1, 1));
        // With the tutorial flag the lookup still runs but opens no popup, and beacon_popup is
        // found reset to false.
        Pref.putBoolean(app(), "beacon_now_tutorial", true).commit();
        lookUp(service, 1, 1);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(Pref.getBoolean(app(), "beacon_popup", true));
    }

    @Test
    public void newsSeenAtAnotherBeaconIsStampedOnceWithoutPopup() throws Exception {
        screen();
        BeaconService service = Robolectric.buildService(BeaconService.class).create().get();
        // News 501 was last seen at minor 2; looking it up at minor 1 shows no popup and leaves
        // one record, now for minor 1 with a fresh time.
        saveList(record(501, 1, 2, 2 * HOUR));
        lookUp(service, 1, 1);
        assertNull(shadowOf(app()).getNextStartedActivity());
        BeaconDataList list = new Gson().fromJson(Pref.getString(app(), "beacon_list", ""), BeaconDataList.class);
        assertEquals(1, list.mBeaconDatas.size());
        BeaconDataList.BeaconData data = list.mBeaconDatas.get(0);
        assertEquals(1, data.mMinor);
        assertTrue(System.currentTimeMillis() - data.mTime < HOUR);
    }

    /** Bluetooth on, BLE present, location permitted and on. */
    private void beaconReady() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** A screen of the app (every screen is a BaseActivity), visible. */
    private static ActivityController<AlertActivity> screenController() {
        return Robolectric.buildActivity(AlertActivity.class, new Intent(app(), AlertActivity.class).putExtra("message", "")).setup();
    }

    private static void screen() {
        screenController();
    }

    /** One advertisement of an iBeacon with the app's UUID, handed to the scan the service runs. */
    private void see(int major, int minor) {
        // Major and minor are written high byte first, each by shifting right 8 bits and then
        // casting to byte.
        byte[] r = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15,
                0x00, 0x00, 0x00, 0x00, 0x1E, 0x2B, 0x10, 0x01, (byte) 0xB0, 0x00, 0x00, 0x1C, 0x4D, 0x34, 0x47, 0x73,
                (byte) (major >> 8), (byte) major, (byte) (minor >> 8), (byte) minor, (byte) -59};
        // Hands the result to the first scan callback registered, so the service must already be
        // created and scanning.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(r), -65, 0L));
    }

    private static int ranged(BeaconService service) throws Exception {
        // The ranged regions of the service's private mBeaconMng: 1 while ranging, 0 once it
        // stops.
        return ((BeaconLocationManager) field(service, "mBeaconMng")).getRangedRegions().size();
    }

    /** Runs the service's lookup for a beacon and waits for its worker thread. */
    static void lookUp(BeaconService service, int major, int minor) throws Exception {
        // The check must accept; the worker thread, if one was started, is joined for up to 10 s,
        // then the looper runs the results it posted.
        assertTrue(service.fncCheckBeaconInfo(major, minor));
        Thread t = (Thread) field(service, "mThread");
        if (t != null) {
            t.join(10000);
        }
        idle(0);
    }

    private static Object field(BeaconService service, String name) throws Exception {
        // getDeclaredField finds only fields declared in BeaconService itself, not inherited ones.
        Field f = BeaconService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(service);
    }

    /** The posted notifications that open something (not the service's own notice). */
    private static List<Notification> notifications() {
        List<Notification> all = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Notifications without a content intent, such as the service's foreground notice, are
        // dropped from the list.
        all.removeIf(n -> n.contentIntent == null);
        return all;
    }

    private static BeaconDataList.BeaconData record(int newsId, int major, int minor, long age) {
        BeaconDataList.BeaconData d = new BeaconDataList.BeaconData();
        d.mNewsId = newsId;
        d.mUUID = UUID;
        d.mMajor = major;
        d.mMinor = minor;
        // The record's time is now minus age, so age gives how long ago the beacon was seen.
        d.mTime = System.currentTimeMillis() - age;
        d.mLocalPushId = -1;
        return d;
    }

    private static void saveList(BeaconDataList.BeaconData... records) {
        BeaconDataList list = new BeaconDataList();
        list.mBeaconDatas = new java.util.ArrayList<>(java.util.Arrays.asList(records));
        Pref.putString(app(), "beacon_list", new Gson().toJson(list)).commit();
    }

    /** Makes every stored record older. */
    private static void age(long by) {
        // A list must already be stored: Gson turns an empty string into null, and the loop would
        // then throw.
        BeaconDataList list = new Gson().fromJson(Pref.getString(app(), "beacon_list", ""), BeaconDataList.class);
        for (BeaconDataList.BeaconData d : list.mBeaconDatas) {
            d.mTime -= by;
        }
        Pref.putString(app(), "beacon_list", new Gson().toJson(list)).commit();
    }

    /**
     * Moves the paused main looper's clock on by ms and runs every task due by then; 0 runs only
     * what is already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
