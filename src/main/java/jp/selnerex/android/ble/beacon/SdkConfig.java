/*
 * Holds the tick period and sighting timeout that BeaconLocationManager uses, and the clock that
 * all of its timestamps come from.
 */
package jp.selnerex.android.ble.beacon;

import android.os.SystemClock;

//------------------------------------------------------------------------------
// Title:   SdkConfig.java
// Brief:   時刻と周期の設定
//------------------------------------------------------------------------------
final class SdkConfig
{
	/** レンジング通知の周期(ms) */
	static final long RANGING_PERIOD = 1000L;
	/** 最後に見えてから領域外とするまで(ms)。レンジングもこの間は見えているとして扱う */
	static final long EXIT_TIMEOUT = 10000L;

	//--------------------------------------------------------------------------
	//	Function: 経過時間取得
	//	Input:
	//	Output:	起動からの経過時間(ms)
	//	Remark:
	//--------------------------------------------------------------------------
	static long elapsedRealtime()
	{
		// SystemClock.elapsedRealtime counts from boot and keeps running in deep sleep, so
		// differences are not affected by wall-clock changes.
		return SystemClock.elapsedRealtime();
	}	// elapsedRealtime
}	//class SdkConfig
