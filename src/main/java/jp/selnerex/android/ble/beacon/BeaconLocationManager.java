/*
 * Turns BLE scan results into region enter, exit and state notices and periodic ranging lists for
 * registered beacon regions. Both start methods register their region first and then call
 * fncStartScan, which (re)starts one filtered low-latency scan and, after its first success,
 * starts the mTick loop. Scan results go through fncOnScanResult into mTracked and can move
 * monitors to Inside at once, while fncTick ages mTracked out, decides Outside and sends ranging
 * lists. Every notice goes through fncPost to the main looper, where the listener set at delivery
 * time gets it. The lists and filters have no locking.
 */
package jp.selnerex.android.ble.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

//------------------------------------------------------------------------------
// Title:   BeaconLocationManager.java
// Brief:   iBeaconのモニタリング・レンジング管理クラス
// Remark:	BLEスキャン結果を解析・追跡し、通知はすべてメインスレッドへ送る
//------------------------------------------------------------------------------
public class BeaconLocationManager
{
	private static final String LOG_TAG = "BeaconSdk";
	private static final String LOG_NAME = BeaconLocationManager.class.getSimpleName() + ".";

	/**
	 * Company ID for the manufacturer-data scan filter that fncStartScan builds.
	 */
	private static final int CAMPANY_ID_APPLE = 0x004c;

	public enum Error
	{
		BluetoothUnavailable,	// アダプタなし・OFF・スキャナなし
		ScanFailed,				// スキャン開始の拒否・失敗
	}

	/** 通知内容（リスナーは送る時点のものを使う） */
	private interface Notice
	{
		/**
		 * Receives the listener that fncPost reads at delivery time, never the one set when the
		 * notice was created.
		 */
		void send( BeaconLocationListener argmtListener );
	}

	/** モニタリング中の領域と状態 */
	private static class Monitor
	{
		final BeaconRegion mRegion;
		/**
		 * Starts Unknown; fncOnScanResult moves it to Inside and fncTick to Outside, always
		 * through fncChangeState so the notices match the state.
		 */
		BeaconRegion.RegionState mState = BeaconRegion.RegionState.Unknown;
		/**
		 * Set on every startMonitoringForRegion call; fncTick compares it with now to give up on
		 * an Unknown region after EXIT_TIMEOUT, so calling start again restarts that wait.
		 */
		long mStartTime;

		Monitor( BeaconRegion argmtRegion ) { mRegion = argmtRegion; }
	}

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private BeaconLocationListener mListener;

	// 追加した順に List で持つ
	private final ArrayList<Monitor> mMonitors = new ArrayList<>();
	private final ArrayList<BeaconRegion> mRangedRegions = new ArrayList<>();
	/**
	 * Beacons seen within the last EXIT_TIMEOUT that matched a monitoring or ranging pattern, one
	 * entry per equal ParsedBeaconData; both region checks read from here.
	 */
	private final ArrayList<ParsedBeaconData> mTracked = new ArrayList<>();
	// レンジング停止でモニタリングのパターンが消えないよう別々に持つ
	private final ScanFilter mMonitoringFilter = new ScanFilter();
	private final ScanFilter mRangingFilter = new ScanFilter();

	/**
	 * Non-null means a scan is running; startRangingBeaconsInRegion does not restart while it is
	 * set, and onScanFailed clears it so the next start call tries again.
	 */
	private BluetoothLeScanner mScanner = null;	// スキャン中のスキャナ
	/**
	 * Only ever set to true, so after the first successful scan start mTick keeps rescheduling
	 * itself even if the scan later fails.
	 */
	private boolean mTicking = false;

	private final ScanCallback mScanCallback = new ScanCallback()
	{
		@Override
		public void onScanResult( int callbackType, ScanResult result )
		{
			fncOnScanResult(result);
		}

		@Override
		public void onScanFailed( int errorCode )
		{
			if (DebugUtils.ERROR_LOG) { Log.w(LOG_TAG, LOG_NAME + "onScanFailed " + errorCode); }
			mScanner = null;
			// Every registered region gets the failure; monitors keep their state and all regions
			// stay registered.
			fncFailAll(Error.ScanFailed);
		}
	};

	private final Runnable mTick = new Runnable()
	{
		@Override
		public void run()
		{
			fncTick();
			// Rescheduled after fncTick returns, so one period separates the end of a tick from
			// the start of the next.
			mHandler.postDelayed(this, SdkConfig.RANGING_PERIOD);
		}
	};

	//--------------------------------------------------------------------------
	//	Function: コンストラクタ
	//	Input:	コンテキスト
	//	Output:
	//	Remark:
	//--------------------------------------------------------------------------
	public BeaconLocationManager( Context argmtContext )
	{
		// Keeps the application context so the manager does not hold on to an activity passed in.
		mContext = argmtContext.getApplicationContext();
	}	// BeaconLocationManager

	//--------------------------------------------------------------------------
	//	Function: リスナー設定
	//	Input:	通知先（null で通知しない）
	//	Output:
	//	Remark:	設定前に積まれた通知もこのリスナーへ届く
	//--------------------------------------------------------------------------
	public void setListener( BeaconLocationListener argmtListener )
	{
		mListener = argmtListener;
	}	// setListener

	//--------------------------------------------------------------------------
	//	Function: モニタリング開始
	//	Input:	領域
	//	Output:	スキャンを開始できたか
	//	Remark:	同じ領域で再度呼ぶとスキャンをやり直し、開始を再通知する
	//--------------------------------------------------------------------------
	public boolean startMonitoringForRegion( BeaconRegion argmtRegion )
	{
		Monitor monitor = fncFindMonitor(argmtRegion);
		// An equal region already monitored reuses its Monitor, so mMonitors and mMonitoringFilter
		// get one entry per region and its state is kept.
		if (monitor == null) {
			monitor = new Monitor(argmtRegion);
			mMonitors.add(monitor);
			mMonitoringFilter.add(argmtRegion);
		}
		monitor.mStartTime = SdkConfig.elapsedRealtime();
		final BeaconRegion region = monitor.mRegion;
		// Always restarts the scan, even when one is running, unlike startRangingBeaconsInRegion.
		final Error error = fncStartScan();
		// On failure the region stays registered, so a later successful start for any region
		// covers it too.
		if (error != null) {
			fncPost(l -> l.failedMonitoringForRegion(this, region, error));
			return false;
		}
		fncPost(l -> l.notifyStartedMonitoringForRegion(this, region));
		return true;
	}	// startMonitoringForRegion

	//--------------------------------------------------------------------------
	//	Function: レンジング開始
	//	Input:	領域
	//	Output:	スキャン中か
	//	Remark:	同じ領域は一つだけ持つ
	//--------------------------------------------------------------------------
	public boolean startRangingBeaconsInRegion( final BeaconRegion argmtRegion )
	{
		// contains uses equals, so an equal region added twice keeps the first instance and a
		// single filter pattern.
		if (!mRangedRegions.contains(argmtRegion)) {
			mRangedRegions.add(argmtRegion);
			mRangingFilter.add(argmtRegion);
		}
		// A running scan is left alone; the new pattern takes effect on the next result, because
		// matching happens in fncOnScanResult.
		if (mScanner == null) {
			final Error error = fncStartScan();
			if (error != null) {
				fncPost(l -> l.failedRangingBeaconsInRegion(this, argmtRegion, error));
				return false;
			}
		}
		return true;
	}	// startRangingBeaconsInRegion

	//--------------------------------------------------------------------------
	//	Function: レンジング停止
	//	Input:	領域（等価な別インスタンスでよい）
	//	Output:	停止したか
	//	Remark:
	//--------------------------------------------------------------------------
	public boolean stopRangingBeaconsInRegion( BeaconRegion argmtRegion )
	{
		// Only the pattern and list entry go; the scan and mTracked stay, and later ticks send
		// nothing more for this region.
		mRangingFilter.remove(argmtRegion);
		return mRangedRegions.remove(argmtRegion);
	}	// stopRangingBeaconsInRegion

	//--------------------------------------------------------------------------
	//	Function: レンジング中の領域取得
	//	Input:
	//	Output:	領域一覧の写し
	//	Remark:
	//--------------------------------------------------------------------------
	public ArrayList<BeaconRegion> getRangedRegions()
	{
		return new ArrayList<>(mRangedRegions);
	}	// getRangedRegions

	//--------------------------------------------------------------------------
	//	Function: スキャン開始
	//	Input:
	//	Output:	失敗理由（成功は null）
	//	Remark:	スキャン中なら止めてからやり直す
	//--------------------------------------------------------------------------
	private Error fncStartScan()
	{
		final BluetoothManager manager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter adapter = (manager != null) ? manager.getAdapter() : null;
		// A missing manager or adapter, or a disabled adapter, returns BluetoothUnavailable
		// without touching a running scan.
		if (adapter == null || !adapter.isEnabled()) { return Error.BluetoothUnavailable; }
		final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		if (scanner == null) { return Error.BluetoothUnavailable; }

		// Appleの iBeacon (02 15) だけを受ける
		final android.bluetooth.le.ScanFilter appleFilter = new android.bluetooth.le.ScanFilter.Builder()
				.setManufacturerData(CAMPANY_ID_APPLE, new byte[] { 0x02, 0x15 }, new byte[] { (byte)0xff, (byte)0xff })
				.build();
		// SCAN_MODE_LOW_LATENCY scans with the highest duty cycle, so sightings arrive soonest at
		// the highest power cost.
		final ScanSettings settings = new ScanSettings.Builder()
				.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
				.build();
		try {
			// Stops the old scan first so mScanCallback is not registered twice; if startScan then
			// throws, mScanner stays null and the next start call starts afresh.
			if (mScanner != null) {
				mScanner.stopScan(mScanCallback);
				mScanner = null;
			}
			// The system filter passes only CAMPANY_ID_APPLE manufacturer data whose first two
			// bytes are exactly 0x02 0x15; region matching is left to the two ScanFilter objects.
			scanner.startScan(Collections.singletonList(appleFilter), settings, mScanCallback);
		} catch (SecurityException | IllegalStateException e) {
			if (DebugUtils.ERROR_LOG) { Log.w(LOG_TAG, LOG_NAME + "startScan failed", e); }
			return Error.ScanFailed;
		}
		mScanner = scanner;
		// The first tick comes one RANGING_PERIOD after the first successful scan start.
		if (!mTicking) {
			mTicking = true;
			mHandler.postDelayed(mTick, SdkConfig.RANGING_PERIOD);
		}
		return null;
	}	// fncStartScan

	//--------------------------------------------------------------------------
	//	Function: スキャン結果処理
	//	Input:	スキャン結果
	//	Output:
	//	Remark:	対象の iBeacon だけを追跡し、入域を判定
	//--------------------------------------------------------------------------
	private void fncOnScanResult( ScanResult argmtResult )
	{
		// A result without a scan record has no advertisement bytes to parse.
		if (argmtResult.getScanRecord() == null) { return; }
		final ParsedBeaconData parsed = ParsedBeaconData.parse(argmtResult.getDevice(), argmtResult.getRssi(), argmtResult.getScanRecord().getBytes());
		// A result must parse and match at least one monitoring or ranging pattern to be tracked.
		if (parsed == null || !(mMonitoringFilter.matches(parsed) || mRangingFilter.matches(parsed))) { return; }

		final int index = mTracked.indexOf(parsed);	// 同じIDかつ同じデバイス
		if (index >= 0) {
			// The existing entry keeps its place in the list and is updated from the newer result.
			mTracked.get(index).update(parsed);
		} else {
			mTracked.add(parsed);
		}

		for (Monitor monitor : new ArrayList<>(mMonitors)) {
			// Entry is decided on the first covering result, with no delay; a region already
			// Inside gets no further notice.
			if (monitor.mState != BeaconRegion.RegionState.Inside && monitor.mRegion.covers(parsed)) {
				fncChangeState(monitor, BeaconRegion.RegionState.Inside);
			}
		}
	}	// fncOnScanResult

	//--------------------------------------------------------------------------
	//	Function: 定期処理
	//	Input:
	//	Output:
	//	Remark:	古いビーコンを捨て、退域・未検出を判定し、レンジング結果を送る
	//--------------------------------------------------------------------------
	private void fncTick()
	{
		final long now = SdkConfig.elapsedRealtime();
		for (Iterator<ParsedBeaconData> it = mTracked.iterator(); it.hasNext(); ) {
			// Strictly greater: with EXIT_TIMEOUT 10000, a beacon last seen at 5000 survives a
			// tick at 15000 and is dropped by the tick at 16000.
			if (now - it.next().getScanTime() > SdkConfig.EXIT_TIMEOUT) { it.remove(); }
		}

		for (Monitor monitor : new ArrayList<>(mMonitors)) {
			if (monitor.mState == BeaconRegion.RegionState.Inside) {
				// Exit comes only after every covering beacon has aged out of mTracked, so more
				// than EXIT_TIMEOUT after the last sighting.
				if (fncBeaconsIn(monitor.mRegion).isEmpty()) {
					fncChangeState(monitor, BeaconRegion.RegionState.Outside);
				}
			} else if (monitor.mState == BeaconRegion.RegionState.Unknown &&
					   now - monitor.mStartTime >= SdkConfig.EXIT_TIMEOUT) {
				// A region started at 2000 and never seen becomes Outside at the first tick at or
				// after 12000; after that only a new sighting changes it.
				fncChangeState(monitor, BeaconRegion.RegionState.Outside);
			}
		}

		// Every ranged region gets a list on each tick, empty when nothing it covers is tracked;
		// the list is built now, so later changes to mTracked do not alter it.
		for (final BeaconRegion region : new ArrayList<>(mRangedRegions)) {
			final ArrayList<Beacon> beacons = fncBeaconsIn(region);
			fncPost(l -> l.notifyRangeBeaconsInRegion(this, beacons, region));
		}
	}	// fncTick

	//--------------------------------------------------------------------------
	//	Function: 領域状態変更
	//	Input:	モニタ、新しい状態
	//	Output:
	//	Remark:	入域・退域と状態決定を通知
	//--------------------------------------------------------------------------
	private void fncChangeState( Monitor argmtMonitor, final BeaconRegion.RegionState argmtState )
	{
		final BeaconRegion.RegionState oldState = argmtMonitor.mState;
		final BeaconRegion region = argmtMonitor.mRegion;
		argmtMonitor.mState = argmtState;
		// Unknown to Inside also posts an enter notice; exit is posted only when leaving Inside,
		// so Unknown to Outside gives only the determined-state notice.
		if (argmtState == BeaconRegion.RegionState.Inside) {
			fncPost(l -> l.notifyEnterRegion(this, region));
		} else if (oldState == BeaconRegion.RegionState.Inside) {
			fncPost(l -> l.notifyExitRegion(this, region));
		}
		// Posted after the enter or exit notice; the main looper runs posts in order, so listeners
		// see that order.
		fncPost(l -> l.notifyDeterminedStateForRegion(this, argmtState, region));
	}	// fncChangeState

	//--------------------------------------------------------------------------
	//	Function: 領域内ビーコン取得
	//	Input:	領域
	//	Output:	追跡中で領域に含まれるビーコン
	//	Remark:
	//--------------------------------------------------------------------------
	private ArrayList<Beacon> fncBeaconsIn( BeaconRegion argmtRegion )
	{
		final ArrayList<Beacon> beacons = new ArrayList<>();
		for (ParsedBeaconData data : mTracked) {
			// Each call wraps the data in new Beacon objects, so each ranging notice gets its own
			// list and instances.
			if (argmtRegion.covers(data)) { beacons.add(new Beacon(data)); }
		}
		return beacons;
	}	// fncBeaconsIn

	//--------------------------------------------------------------------------
	//	Function: 全領域失敗通知
	//	Input:	理由
	//	Output:
	//	Remark:
	//--------------------------------------------------------------------------
	private void fncFailAll( final Error argmtError )
	{
		for (Monitor monitor : mMonitors) {
			final BeaconRegion region = monitor.mRegion;
			fncPost(l -> l.failedMonitoringForRegion(this, region, argmtError));
		}
		for (final BeaconRegion region : mRangedRegions) {
			fncPost(l -> l.failedRangingBeaconsInRegion(this, region, argmtError));
		}
	}	// fncFailAll

	private Monitor fncFindMonitor( BeaconRegion argmtRegion )
	{
		for (Monitor monitor : mMonitors) {
			if (monitor.mRegion.equals(argmtRegion)) { return monitor; }
		}
		return null;
	}	// fncFindMonitor

	//--------------------------------------------------------------------------
	//	Function: 通知
	//	Input:	通知内容
	//	Output:
	//	Remark:	メインスレッドで後から送る。その時点でリスナーがなければ捨てる
	//--------------------------------------------------------------------------
	private void fncPost( final Notice argmtNotice )
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				final BeaconLocationListener listener = mListener;
				if (listener != null) { argmtNotice.send(listener); }
			}
		});
	}	// fncPost
}	//class BeaconLocationManager
