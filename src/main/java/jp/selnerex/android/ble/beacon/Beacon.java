/*
 * Represents one ranged beacon as its ID fields plus a proximity, copied from the parsed data when
 * constructed. The constructor is package-private, so only code in this package creates instances,
 * and the proximity stays fixed afterwards.
 */
package jp.selnerex.android.ble.beacon;

//------------------------------------------------------------------------------
// Title:   Beacon.java
// Brief:   レンジングで通知するiBeaconクラス
// Remark:	追跡中の解析データからその時点の値を写す
//------------------------------------------------------------------------------
public class Beacon extends BeaconId
{
	public enum Proximity
	{
		Immediate,
		Near,
		Far,
		Unknown,
	}

	private final Proximity mProximity;

	//--------------------------------------------------------------------------
	//	Function: コンストラクタ
	//	Input:	追跡中の解析データ
	//	Output:
	//	Remark:
	//--------------------------------------------------------------------------
	Beacon( ParsedBeaconData argmtData )
	{
		super(argmtData.getUuid(), argmtData.getMajor(), argmtData.getMinor());
		mProximity = argmtData.getProximity();
	}	// Beacon

	public Proximity getProximity()
	{
		return mProximity;
	}	// getProximity

	@Override
	public int getMajor()
	{
		// Both overrides only delegate, so results equal those of BeaconId.
		return super.getMajor();
	}	// getMajor

	@Override
	public int getMinor()
	{
		return super.getMinor();
	}	// getMinor
}	//class Beacon
