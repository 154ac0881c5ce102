/*
 * Exercises BeaconLocationManager under Robolectric. It feeds made-up iBeacon scan results into
 * the scan callback the manager registers and moves the paused main looper's clock so the
 * manager's timers run. Every listener call is recorded as a string in events, in order. The tests
 * cover entering, ranging and exiting once the beacon goes silent, failure when Bluetooth is off,
 * and that stopping ranging leaves monitoring running.
 */
package jp.selnerex.android.ble.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconLocationManagerTest {

    /**
     * Order matters: one test compares the whole list, for example "[started, enter,
     * state:Inside]".
     */
    private final List<String> events = new ArrayList<>();
    private BluetoothAdapter adapter;
    private BeaconLocationManager manager;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth is on by default; bluetoothOffFailsMonitoring turns it off again before
        // calling start().
        shadowOf(adapter).setEnabled(true);
        manager = new BeaconLocationManager(app);
    }

    /**
     * A new but equal region is made on each call, so stopRangingBeaconsInRegion must match
     * regions by equality, not by reference.
     */
    private static BeaconRegion region() {
        return new BeaconRegion(ParsedBeaconDataTest.UUID_DAM, "DAM_BEACON");
    }

    /** Starts like BeaconService: monitoring before the listener is set. */
    private void start() {
        // The listener is set only after both start calls, yet "started" must be the first event.
        // That notice therefore has to come through the looper, and idle(Duration.ZERO) runs the
        // queued tasks without moving the clock.
        manager.startMonitoringForRegion(region());
        manager.startRangingBeaconsInRegion(region());
        manager.setListener(new Recorder());
        idle(Duration.ZERO);
    }

    private void see(int major, int minor) {
        // Takes the first scan callback the manager registered; if scanning never started, next()
        // throws.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // Uses the Apple company id and iBeacon type with the test UUID, so the result falls
        // inside region(). The RSSI is -65 and the timestamp is 0.
        byte[] record = ParsedBeaconDataTest.iBeacon(0x004C, 0x02, major, minor, -59);
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), -65, 0L));
    }

    private void idle(Duration d) {
        // Moves the paused main looper's clock forward by d and runs every task due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    @Test
    public void seenBeaconEntersIsRangedAndExitsWhenGone() {
        start();
        assertEquals("started", events.get(0));
        see(7, 300);
        // One second after the sighting, both the enter and the range[7:300] events have been
        // sent.
        idle(Duration.ofSeconds(1));
        assertTrue(events.toString(), events.contains("enter") && events.contains("range[7:300]"));
        // Clearing here means the checks below see only events from after the first second.
        events.clear();
        // Timeline from the sighting: nothing at t=9s, but exit and an empty range "range[]" by
        // t=12s. So the exit timeout falls between 9 and 12 seconds of silence.
        idle(Duration.ofSeconds(8));
        assertFalse(events.contains("exit"));
        idle(Duration.ofSeconds(3));
        assertTrue(events.contains("exit") && events.contains("range[]"));
    }

    @Test
    public void bluetoothOffFailsMonitoring() {
        shadowOf(adapter).setEnabled(false);
        // With Bluetooth off, start must report failedMonitoring and never "started".
        start();
        assertTrue(events.toString(), events.contains("failedMonitoring") && !events.contains("started"));
    }

    @Test
    public void stoppingRangingWithAnEqualRegionKeepsMonitoring() {
        start();
        manager.stopRangingBeaconsInRegion(region());
        // After ranging is stopped, a sighting still gives enter and the Inside state. The exact
        // match on the next lines shows no range event and no exit within 2 seconds.
        see(1, 2);
        idle(Duration.ofSeconds(2));
        assertEquals("[started, enter, state:Inside]", events.toString());
    }

    /**
     * Turns each callback into one string in events. Range entries are joined with no separator,
     * so two beacons 7/300 and 1/2 would give "range[7:3001:2]"; only single-beacon cases are
     * asserted.
     */
    private class Recorder implements BeaconLocationListener {
        @Override public void notifyStartedMonitoringForRegion(BeaconLocationManager m, BeaconRegion r) { events.add("started"); }
        @Override public void notifyEnterRegion(BeaconLocationManager m, BeaconRegion r) { events.add("enter"); }
        @Override public void notifyExitRegion(BeaconLocationManager m, BeaconRegion r) { events.add("exit"); }
        @Override public void failedMonitoringForRegion(BeaconLocationManager m, BeaconRegion r, BeaconLocationManager.Error e) { events.add("failedMonitoring"); }
        @Override public void failedRangingBeaconsInRegion(BeaconLocationManager m, BeaconRegion r, BeaconLocationManager.Error e) { events.add("failedRanging"); }
        @Override public void notifyDeterminedStateForRegion(BeaconLocationManager m, BeaconRegion.RegionState s, BeaconRegion r) { events.add("state:" + s); }
        @Override public void notifyRangeBeaconsInRegion(BeaconLocationManager m, ArrayList<Beacon> beacons, BeaconRegion r) {
            StringBuilder sb = new StringBuilder("range[");
            for (Beacon b : beacons) { sb.append(b.getMajor()).append(':').append(b.getMinor()); }
            events.add(sb.append(']').toString());
        }
    }
}
