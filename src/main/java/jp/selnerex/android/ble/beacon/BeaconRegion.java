/*
 * Describes a beacon area by UUID alone, with a label, plus the three states that
 * BeaconLocationManager keeps for each monitored region.
 */
package jp.selnerex.android.ble.beacon;

import java.util.UUID;

//------------------------------------------------------------------------------
// Title:   BeaconRegion.java
// Brief:   ビーコン領域クラス
// Remark:	UUIDのみの指定で全メジャー・マイナーを含む。等価はUUIDとメジャーマイナーで判定
//------------------------------------------------------------------------------
public class BeaconRegion extends BeaconId
{
	public enum RegionState
	{
		Unknown,
		Inside,
		Outside,
	}

	/**
	 * Only a label returned by getIdentifier; it is not passed to BeaconId.
	 */
	private final String mIdentifier;

	//--------------------------------------------------------------------------
	//	Function: コンストラクタ
	//	Input:	UUID、識別名
	//	Output:
	//	Remark:	(-1,-1) は全件パターン (ALL_MAJORMINOR)
	//--------------------------------------------------------------------------
	public BeaconRegion( UUID argmtUUID, String argmtIdentifier )
	{
		super(argmtUUID, -1, -1);
		mIdentifier = argmtIdentifier;
	}	// BeaconRegion

	public String getIdentifier()
	{
		return mIdentifier;
	}	// getIdentifier
}	//class BeaconRegion
