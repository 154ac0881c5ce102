/*
 * Maps a signal strength to an Immediate, Near, Far or Unknown band. determine estimates distance
 * from RSSI and the measured power at 1 m. When the measured power is 0, it falls back to the TX
 * power that reportTxPowerLevel stored for the device address. That map is static and locked, so
 * reports and lookups may come from different threads.
 */
package jp.selnerex.android.ble.proximity;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;

import jp.selnerex.android.ble.beacon.Beacon;

//------------------------------------------------------------------------------
// Title:   ProximityDeterminer.java
// Brief:   距離区分判定クラス
// Remark:	RSSIと1m地点の測定パワーから Immediate/Near/Far/Unknown を決める
//------------------------------------------------------------------------------
public class ProximityDeterminer
{
	/**
	 * The bands are half-open: under 0.5 m is Immediate, 0.5 m up to under 4 m is Near, and 4 m or
	 * more is Far.
	 */
	private static final double IMMEDIATE_METER = 0.5;
	private static final double NEAR_METER      = 4.0;
	/** 送信出力(0m)から1m地点までの減衰 */
	private static final int    LOSS_AT_1M      = 41;

	/** アドレスごとのTXパワー(AD 0x0A) */
	private static final HashMap<String, Byte> sTxPowerLevels = new HashMap<>();

	//--------------------------------------------------------------------------
	//	Function: TXパワー通知
	//	Input:	デバイス、TXパワー
	//	Output:
	//	Remark:	測定パワーを持たない場合の基準に使う
	//--------------------------------------------------------------------------
	public static void reportTxPowerLevel( BluetoothDevice argmtDevice, byte argmtTxPowerLevel )
	{
		if (argmtDevice == null) { return; }
		synchronized (sTxPowerLevels) {
			sTxPowerLevels.put(argmtDevice.getAddress(), argmtTxPowerLevel);
		}
	}	// reportTxPowerLevel

	//--------------------------------------------------------------------------
	//	Function: 距離区分判定
	//	Input:	デバイス、平均RSSI、測定パワー
	//	Output:	距離区分
	//	Remark:	距離(m) = 10^((測定パワー - RSSI) / 20)
	//--------------------------------------------------------------------------
	public static Beacon.Proximity determine( BluetoothDevice argmtDevice, int argmtRssi, int argmtMeasuredPower )
	{
		int measuredPower = argmtMeasuredPower;
		// Fallback example: a stored TX power of -18 gives -18 - 41 = -59 as the 1 m power.
		if (measuredPower == 0 && argmtDevice != null) {
			synchronized (sTxPowerLevels) {
				final Byte txPower = sTxPowerLevels.get(argmtDevice.getAddress());
				if (txPower != null) { measuredPower = txPower - LOSS_AT_1M; }
			}
		}
		// Zero on either side means there is no usable reading, so the band is Unknown.
		if (argmtRssi == 0 || measuredPower == 0) { return Beacon.Proximity.Unknown; }

		// Example: measured -59 and RSSI -65 give 10^(6/20) ≈ 2.0 m, Near; RSSI -50 gives about
		// 0.35 m, Immediate; RSSI -80 gives about 11.2 m, Far.
		final double meter = Math.pow(10.0, (measuredPower - argmtRssi) / 20.0);
		if (meter < IMMEDIATE_METER) { return Beacon.Proximity.Immediate; }
		if (meter < NEAR_METER) { return Beacon.Proximity.Near; }
		return Beacon.Proximity.Far;
	}	// determine
}	//class ProximityDeterminer
