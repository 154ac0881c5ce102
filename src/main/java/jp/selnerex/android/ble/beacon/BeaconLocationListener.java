/*
 * Declares the callbacks through which BeaconLocationManager reports monitoring start, region
 * entry and exit, region state, ranging results and failures. Every callback receives the manager
 * that raised it and the region concerned.
 */
package jp.selnerex.android.ble.beacon;

import java.util.ArrayList;

//------------------------------------------------------------------------------
// Title:   BeaconLocationListener.java
// Brief:   BeaconLocationManager の通知先
// Remark:	すべてメインスレッドで呼ばれる
//------------------------------------------------------------------------------
public interface BeaconLocationListener
{
	void notifyStartedMonitoringForRegion( BeaconLocationManager manager, BeaconRegion region );
	void notifyEnterRegion( BeaconLocationManager manager, BeaconRegion region );
	void notifyExitRegion( BeaconLocationManager manager, BeaconRegion region );
	/**
	 * Failure callbacks carry the manager's Error value for the region that could not be monitored
	 * or ranged.
	 */
	void failedMonitoringForRegion( BeaconLocationManager manager, BeaconRegion region, BeaconLocationManager.Error error );
	/** 約1秒ごと。見えているビーコンがなければ空のリスト */
	void notifyRangeBeaconsInRegion( BeaconLocationManager manager, ArrayList<Beacon> beacons, BeaconRegion region );
	void failedRangingBeaconsInRegion( BeaconLocationManager manager, BeaconRegion region, BeaconLocationManager.Error error );
	/**
	 * Here the state comes before the region, unlike the argument order of the other callbacks.
	 */
	void notifyDeterminedStateForRegion( BeaconLocationManager manager, BeaconRegion.RegionState state, BeaconRegion region );
}	//interface BeaconLocationListener
