/*
 * Turns raw BLE advertising bytes into a beacon reading and keeps a running RSSI history for that
 * beacon. parse feeds the bytes to AdvertisingDataParser, whose callbacks build the object from
 * manufacturer-specific data, forward the TX power level to ProximityDeterminer and flag a service
 * UUID. Later sightings are merged through update, which appends the RSSI to the inner Statistics
 * ring buffer and marks results stale. getMeanRssi, getAccuracy and getProximity then recompute on
 * their first read. Statistics writes the outer object's mMeanRssi, mAccuracy, mProximity and
 * mNeedCalc directly.
 */
package jp.selnerex.android.ble.beacon;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.UUID;

import jp.selnerex.android.ble.AdvertisingDataParser;
import jp.selnerex.android.ble.proximity.ProximityDeterminer;

//------------------------------------------------------------------------------
// Title:   ParsedBeaconData.java
// Brief:   iBeaconの解析データクラス
// Remark:	iBeaconId のデータ構造、変換を担当
//------------------------------------------------------------------------------
class ParsedBeaconData extends BeaconId
{
	@SuppressWarnings({ "UnusedDeclaration", "hiding" })
	private static final boolean DEBUG = false;
	@SuppressWarnings({ "UnusedDeclaration", "hiding" })
	private static final boolean VERBOSE = false;
	private static final boolean VERBOSE_DUMP_RAW = false;
	private static final boolean VERBOSE_DUMP_BLD = false;
	private static final boolean VERBOSE_DUMP = false;
	private static final String LOG_TAG = "BeaconSdk";
	@SuppressWarnings({ "UnusedDeclaration", "hiding" })
	private static final String LOG_NAME = ParsedBeaconData.class.getSimpleName() + ".";

	/**
	 * Manufacturer-specific data carrying any other company id is ignored by parse.
	 */
	private static final int CAMPANY_ID_APPLE = 0x004c;
	private final Statistics mStatistics = new Statistics();
	private final BluetoothDevice mDevice;
	/**
	 * Mean of up to the 16 newest samples, set by Statistics.calculate; it is 0 until a
	 * calculation runs and again after clearHistory.
	 */
	private int  mMeanRssi    = 0;
	private int  mScanRssi;		// received signal strength indication
	private int  mMeasuredPower;
	private long mScanTime;
	/**
	 * -1.0 means no estimate yet; clearHistory resets it to this value.
	 */
	private double mAccuracy = -1.0;
	private Beacon.Proximity mProximity = Beacon.Proximity.Unknown;
	/**
	 * Set by addRssi when it stores a sample; while it is true, the getters run
	 * Statistics.calculate before returning.
	 */
	private boolean mNeedCalc = false;
	private boolean mServiceUUID = false;

	/**
	 * Caching is sound because toString reads only final fields.
	 */
	private String mStr = null;	// cache

	//--------------------------------------------------------------------------
	//	Function: コンストラクタ
	//	Input:	
	//	Output:	
	//	Remark:	機器間および、内部パラメータクラス設定
	//--------------------------------------------------------------------------
	private ParsedBeaconData( BluetoothDevice argmtBluetoothDevice, UUID argmtUUID, int argmtMajor, int argmtMinor, int argmtMeasuredPower, int argmtScanRssi, long argmtScanTime )
	{
		super(argmtUUID, argmtMajor, argmtMinor);
		mDevice = argmtBluetoothDevice;
		mMeasuredPower = argmtMeasuredPower;
		mScanRssi = argmtScanRssi;
		mScanTime = argmtScanTime;
		// The first sample enters history at construction; a zero RSSI is skipped by addRssi.
		mStatistics.addRssi(argmtScanRssi);
	}	// ParsedBeaconData

	//--------------------------------------------------------------------------
	//	Function: デバイス取得
	//	Input:	
	//	Output:	
	//	Remark:	デバイス情報取得
	//--------------------------------------------------------------------------
	BluetoothDevice getDevice()
	{
		return mDevice;
	}	// getDevice

	//--------------------------------------------------------------------------
	//	Function: 同一デバイスチェック
	//	Input:	
	//	Output:	
	//	Remark:	デバイスが同じか比較
	//--------------------------------------------------------------------------
	boolean isSameDevice( Object argmtObj )
	{
		if (argmtObj == null || !(argmtObj instanceof ParsedBeaconData)) { return false; }
		final BluetoothDevice  itsDevice = ((ParsedBeaconData)argmtObj).getDevice();
		// Two null devices count as the same; a null on only one side counts as different.
		return (!(itsDevice == null && mDevice != null) && (itsDevice == null || itsDevice.equals(mDevice)));
	}	// isSameDevice

	//--------------------------------------------------------------------------
	//	Function: オブジェクト比較
	//	Input:	
	//	Output:	
	//	Remark:	同一確認
	//--------------------------------------------------------------------------
	@Override
	public boolean equals( Object argmtObj )
	{
		// This is stricter than BeaconId.equals, so the inherited hashCode stays consistent:
		// objects equal here always have equal UUID and major-minor.
		return ( super.equals(argmtObj) &&
				 isSameDevice(argmtObj) );
	}	// equals

	//--------------------------------------------------------------------------
	//	Function: オブジェクト情報表示
	//	Input:	
	//	Output:	
	//	Remark:	バグチェック
	//--------------------------------------------------------------------------
	@Override
	public String toString()
	{
		if (mStr == null) {
			// Major and minor are zero-padded to five digits, which covers 0-65535.
			mStr = String.format("PBeacon[%s:%05d:%05d]%s", mProximityUuid.toString(), getMajor(), getMinor(), mDevice);
		}
		return mStr;
	}	// toString

	//--------------------------------------------------------------------------
	//	Function: オブジェクト情報更新
	//	Input:	
	//	Output:	
	//	Remark:	位置の更新など
	//--------------------------------------------------------------------------
	void update( ParsedBeaconData argmtParsedBeaconData )
	{
		// When the measured power changes, history is cleared first, so the next calculation uses
		// only samples received after the change.
		if (mMeasuredPower != argmtParsedBeaconData.mMeasuredPower) {
			if (DebugUtils.ERROR_LOG) {
				Log.w(LOG_TAG, LOG_NAME + "update - different measured-power: for " + toString() +
						"\n  old{mpw:" + this.mMeasuredPower + ", rssi:" + this.mScanRssi + ", dev:" + this.mDevice + "}" + 
						"\n  new{mpw:" + argmtParsedBeaconData.mMeasuredPower + ", rssi:" + argmtParsedBeaconData.mScanRssi + ", dev:" +  argmtParsedBeaconData.mDevice+ "}");
			}
			clearHistory();
			mMeasuredPower = argmtParsedBeaconData.mMeasuredPower;
		}
		// The latest scan RSSI and time are always overwritten; a zero RSSI still replaces
		// mScanRssi but is not added to the history.
		mScanRssi = argmtParsedBeaconData.mScanRssi;
		mScanTime = argmtParsedBeaconData.mScanTime;
		mStatistics.addRssi(argmtParsedBeaconData.mScanRssi);
	}	// update

	//--------------------------------------------------------------------------
	//	Function: 履歴クリア
	//	Input:	
	//	Output:	
	//	Remark:	削除系
	//--------------------------------------------------------------------------
	void clearHistory()
	{
		mStatistics.clearHistory();
	}	// clearHistory

	//--------------------------------------------------------------------------
	//	Function: スキャン時間取得
	//	Input:	
	//	Output:	
	//	Remark:	成分分離
	//--------------------------------------------------------------------------
	long getScanTime()
	{
		return mScanTime;
	}	// getScanTime

	//--------------------------------------------------------------------------
	//	Function: 測定パワー
	//	Input:	
	//	Output:	
	//	Remark:	成分分離
	//--------------------------------------------------------------------------
	int getMeasuredPower()
	{
		return mMeasuredPower;
	}	// getMeasuredPower

	//--------------------------------------------------------------------------
	//	Function: RSSI取得
	//	Input:	
	//	Output:	
	//	Remark:	成分分離
	//--------------------------------------------------------------------------
	int getMeanRssi()
	{
		// Recomputes only when samples have arrived since the last calculation.
		if (mNeedCalc) { mStatistics.calculate(); }
		return mMeanRssi;
	}	// getMeanRssi

	//--------------------------------------------------------------------------
	//	Function: 位置情報取得
	//	Input:	
	//	Output:	
	//	Remark:	成分分離
	//--------------------------------------------------------------------------
	double getAccuracy()
	{
		if (mNeedCalc) { mStatistics.calculate(); }
		return mAccuracy;
	}	// getAccuracy

	//--------------------------------------------------------------------------
	//	Function: サービスUUID取得
	//	Input:	
	//	Output:	
	//	Remark:	成分分離
	//--------------------------------------------------------------------------
	boolean getServiceUUID()
	{
		return mServiceUUID;
	}	// getServiceUUID

	//--------------------------------------------------------------------------
	//	Function: 存在確認取得
	//	Input:	
	//	Output:	
	//	Remark:	成分分離
	//--------------------------------------------------------------------------
	Beacon.Proximity getProximity()
	{
		if (mNeedCalc) { mStatistics.calculate(); }
		return mProximity;
	}	// getProximity

	//--------------------------------------------------------------------------
	//	Function: Rawデータから解析
	//	Input:	
	//	Output:	
	//	Remark:	BLEアドバタイズデータから解析
	//--------------------------------------------------------------------------
	static ParsedBeaconData parse( BluetoothDevice argmtBluetoothDevice, int argmtRssi, byte[] argmtAdvertisingData )
	{
		// Parses a copy of the advertising bytes, so later changes to the caller's array cannot
		// affect parsing.
		final byte[] scanData = new byte[argmtAdvertisingData.length];
		System.arraycopy(argmtAdvertisingData, 0, scanData, 0, argmtAdvertisingData.length);
		// The one-element array lets the anonymous listener store its result, since captured
		// locals must be effectively final.
		final ParsedBeaconData[] result = new ParsedBeaconData[1];
		final BluetoothDevice device = argmtBluetoothDevice;
		final int rssi = argmtRssi;
		AdvertisingDataParser adParser = new AdvertisingDataParser();
		try {
			 adParser.parse(scanData, new AdvertisingDataParser.ParserListener() {
				 @Override
				 public void setManufacturerSpecificData( int companyId, byte[] data )
				 {
					 if (companyId == CAMPANY_ID_APPLE) {
						 result[0] = fromManufacturerSpecificData(device, data, rssi);
					 }
				 }
				 @Override
				 public void setTxPowerLevel( byte argmtTxPowerLevel )
				 {
					 // Reported to ProximityDeterminer for the device even when this advertisement
					 // yields no beacon data.
					 ProximityDeterminer.reportTxPowerLevel(device, argmtTxPowerLevel);
				 }
				 @Override
				 public void setServiceUUID( byte[] data )
				 {
					 // Marks the result only if the manufacturer data came earlier in the same
					 // advertisement; a service UUID field parsed before it is not recorded.
					 if (result[0] != null) { result[0].mServiceUUID = true; }
				 }
			 });
		} catch (Exception e) {
			// Any parser exception yields null, the same result as an advertisement without
			// matching manufacturer data.
			return null;
		}
		return result[0];
	}	// parse
	
	//--------------------------------------------------------------------------
	//	Function: Appleデータ解析
	//	Input:
	//	Output:
	//	Remark:	BLEアドバタイズAppleデータを解析してiBeaconクラスに整形
	//--------------------------------------------------------------------------
	static private ParsedBeaconData fromManufacturerSpecificData( BluetoothDevice argmtBluetoothDevice, byte[] argmtAdvertisingData, int argmtRssi )
	{
		long msb = 0L;
		long lsb = 0L;
		final byte[] scanData = argmtAdvertisingData;
		// scanData[1] is a signed byte; masking with 0xff turns, for example, -1 into 255 before
		// the length checks.
		final int scanDataLen = scanData[1];
		final int aryLen = scanDataLen & 0xff;

		// The length byte is masked to 0-255; the payload after the first two bytes must hold that
		// many bytes, and at least 21.
		if (aryLen > scanData.length-2) { return null; }	// データ長チェック
		if (aryLen < 21) { return null; }
		// Bytes 2-9 build the UUID's most significant half and bytes 10-17 the least significant
		// half, big-endian: each byte is masked against sign extension, the accumulator shifts
		// left 8 bits, and the byte is ORed in.
		int val;
		for (int i = 2; i < 10; i++) {
			val = scanData[i] & 0xff;
			msb <<= 0x08;
			msb |= val;
		}
		for (int i = 10; i < 18; i++) {
			val = scanData[i] & 0xff;
			lsb <<= 0x08;
			lsb |= val;
		}
		final UUID  formedUUID = new UUID(msb, lsb);

		// Major is read from bytes 18-19 and minor from bytes 20-21, big-endian: bytes 0x01 and
		// 0x02 give 258.
		val = scanData[18] & 0xff;
		final int major = val << 8;
		val = scanData[19] & 0xff;
		final int formedMajor = major | val;

		val = scanData[20] & 0xff;
		final int minor = val << 8;
		val = scanData[21] & 0xff;
		final int formedMinor = minor | val;

		final long scanTime = SdkConfig.elapsedRealtime();

		// Because aryLen is at least 21 and at most length-2, the array holds at least 23 bytes,
		// so index 22 is in range. The measured-power byte is widened with its sign, so a byte
		// above 0x7F becomes a negative value.
		return new ParsedBeaconData(argmtBluetoothDevice, formedUUID, formedMajor, formedMinor, scanData[22], argmtRssi, scanTime);

	}	// fromManufacturerSpecificData

	//***************************************************************************
	private class Statistics
	{
		/**
		 * Ring buffer of the last 64 samples. Because 64 is a power of two, masking with 63 wraps
		 * the index; for example, the 65th sample (index 64) lands in slot 0.
		 */
		private static final int RSSI_BUFSIZE      = 64;
		private static final int RSSI_IDXMASK      = RSSI_BUFSIZE - 1;
		/**
		 * The short mean stored in mMeanRssi covers at most this many of the newest samples.
		 */
		private static final int RSSI_SHORTWINDOW  = 16;

		private final int[]   mRssi = new int[RSSI_BUFSIZE];
		/**
		 * mCurrIndex counts every sample since the last clear and is never wrapped itself;
		 * mLastIndex holds its value at the last calculate.
		 */
		private int mCurrIndex = 0;
		private int mLastIndex = 0;

		synchronized void addRssi( final int argmtRssi )
		{
			// Zero is treated as no reading and ignored.
			if (argmtRssi == 0) { return; }
			mRssi[RSSI_IDXMASK & mCurrIndex++] = argmtRssi;
			mNeedCalc = true;
		}	// addRssi

		synchronized void calculate()
		{
			// numHistory is how many slots hold valid samples, and numShortCalc is the number of
			// new samples since the last calculate, capped at 16. With nothing new, the method
			// returns and the previous results stay.
			final int numHistory    = Math.min(mCurrIndex, RSSI_BUFSIZE);
			final int numLastHist   = Math.min(mCurrIndex - mLastIndex, RSSI_SHORTWINDOW);
			final int numShortCalc  = Math.min(numLastHist, numHistory);
			if (numShortCalc == 0) { return; }

			long sumRssi   = 0;
			long sumPowrRs = 0;

			// Walks backwards from the newest sample. The first loop sums the short window, and
			// the second continues the same sums over the rest of the history, so sumRssi and
			// sumPowrRs end up covering all numHistory samples.
			int calIndex   = mCurrIndex - 1;	// starts from the newest
			int idCal = 0;
			for( ; idCal < numShortCalc; ++idCal) {
				// from newer
				final int currRssi = mRssi[RSSI_IDXMASK & calIndex--];
				sumPowrRs += currRssi * currRssi;
				sumRssi += currRssi;
			}
			final int meanRssi = (int)(sumRssi / numShortCalc);

			for( ; idCal < numHistory; ++idCal) {
				// from older
				final int currRssi = mRssi[RSSI_IDXMASK & calIndex--];
				sumPowrRs += currRssi * currRssi;
				sumRssi += currRssi;
			}

			final double average = sumRssi / (double)numHistory;

			// Population variance, computed as the mean of squares minus the square of the mean.
			// For samples -60, -62 and -80, the average is -67.33, the variance about 80.9 and the
			// standard deviation about 9.0, so the kept range is about -76.3 to -58.3.
			final double variance = (sumPowrRs / (double)numHistory) - (average * average);

			final double stdDeviation = Math.sqrt(variance);

			final double minSigmaRssi = average - stdDeviation;
			final double maxSigmaRssi = average + stdDeviation;

			// 標準偏差の範囲外の値を除いて平均を取り直す
			double limitedAverage = average;
			int remain = numHistory;
			calIndex = mCurrIndex - 1;
			idCal = 0;
			while (idCal < numHistory) {
				final int rssiVal = mRssi[RSSI_IDXMASK & calIndex--];
				// Samples outside one standard deviation are subtracted from the total. In the
				// example, -80 is dropped, and limitedAverage becomes (-60 + -62) / 2 = -61.
				if (rssiVal < minSigmaRssi || maxSigmaRssi < rssiVal) {
					sumRssi -= rssiVal;
					--remain;
				}
				++idCal;
			}
			// If no sample remains, limitedAverage keeps the unfiltered average instead of
			// dividing by zero.
			if (remain > 0) {
				limitedAverage = sumRssi / (double)remain;
			}

			mMeanRssi = meanRssi;
			mProximity = ProximityDeterminer.determine(mDevice, (int)limitedAverage, mMeasuredPower);

			final double  diff = limitedAverage - mMeasuredPower;
			// Distance estimate 10^(-(avg - power)/20): with limitedAverage -61 and measured power
			// -59, diff is -2 and the accuracy is 10^0.1, about 1.26.
			mAccuracy = Math.pow(10.0, -(diff / 20.0));
			// Marks all current samples as consumed, so the next short window starts from newer
			// ones.
			mLastIndex = mCurrIndex;

			mNeedCalc = false;
		}	// calculate

		synchronized void clearHistory()
		{
			// Resetting the indexes hides the old buffer contents without zeroing the array, since
			// numHistory is derived from mCurrIndex; derived outputs return to their initial
			// values.
			mLastIndex = 0;
			mCurrIndex = 0;
			mAccuracy = -1.0;
			mMeanRssi = 0;
			mProximity = Beacon.Proximity.Unknown;
			mNeedCalc = false;
		}	// clearHistory
	}	//class Statistics
}	//class ParsedBeaconData
