package jp.selnerex.android.ble.beacon;

import java.util.UUID;

//------------------------------------------------------------------------------
// Title:   BeaconId.java
// Brief:   iBeaconビーコンIDクラス
//------------------------------------------------------------------------------
class BeaconId
{
	@SuppressWarnings({ "UnusedDeclaration", "hiding" })
	private static final boolean DEBUG = false;
	@SuppressWarnings({ "UnusedDeclaration", "hiding" })
	private static final boolean VERBOSE = false;
	private static final String LOG_TAG = "BeaconSdk";
	@SuppressWarnings({ "UnusedDeclaration", "hiding" })
	private static final String LOG_NAME = BeaconId.class.getSimpleName() + ".";

	/* minor bits all set: major group, all bits set: every major and minor */
	static final long ALL_MINOR_MASK = 0xFFFF_FFFFL;
	static final long ALL_MAJORMINOR = 0xFFFF_FFFF_FFFF_FFFFL;


	protected final UUID mProximityUuid;
	protected final int  mMajor;	// 0-0xFFFF in actual
	protected final int  mMinor;	// ditto
	protected final long mMajorMinor;

	//--------------------------------------------------------------------------
	//	Function: コンストラクタ
	//	Input:
	//	Output:
	//	Remark:	IDデータ内部設定
	//--------------------------------------------------------------------------
	BeaconId( UUID argmtUUID, int argmtMajor, int argmtMinor )
	{
		mProximityUuid = argmtUUID;
		mMajor = argmtMajor;
		mMinor = argmtMinor;
		// Major goes in the upper 32 bits and minor in the lower, e.g. major 1, minor 2 gives
		// 0x0000_0001_0000_0002. A minor of -1 becomes ALL_MINOR_MASK, the major-group pattern.
		mMajorMinor = ((long)argmtMajor << 32) | (argmtMinor & ALL_MINOR_MASK);
	}	// BeaconId

	//--------------------------------------------------------------------------
	//	Function: 等価チェック
	//	Input:
	//	Output:
	//	Remark:	自分自身と比較
	//--------------------------------------------------------------------------
	@Override
	public boolean equals( Object argmtObj )
	{
		if (argmtObj == this)	//「==」で一致（同じオブジェクト）していればOK。
		{
			return true;
		}
		if (argmtObj == null || !(argmtObj instanceof BeaconId))	//中身の確認
		{
			return false;
		}
		final BeaconId other = (BeaconId)argmtObj;
		// Compares the combined value, so two ids whose major and minor pack to the same long are
		// equal.
		return (mProximityUuid.equals(other.mProximityUuid) &&	// IDとUUIDが同じならOK
				mMajorMinor == other.mMajorMinor );
	}	// equals

	//--------------------------------------------------------------------------
	//	Function: ハッシュ値
	//	Input:
	//	Output:
	//	Remark:	equals と同じ値（UUIDと結合値）から作る
	//--------------------------------------------------------------------------
	@Override
	public int hashCode()
	{
		return mProximityUuid.hashCode() * 31 + Long.hashCode(mMajorMinor);
	}	// hashCode

	//--------------------------------------------------------------------------
	//	Function: メジャー取得
	//	Input:
	//	Output:
	//	Remark:	IDからメジャーを取得
	//--------------------------------------------------------------------------
	int getMajor()
	{
		return mMajor;
	}	// getMajor

	//--------------------------------------------------------------------------
	//	Function: マイナー取得
	//	Input:
	//	Output:
	//	Remark:	IDからマイナーを取得
	//--------------------------------------------------------------------------
	int getMinor()
	{
		return mMinor;
	}	// getMinor

	//--------------------------------------------------------------------------
	//	Function: UUID取得
	//	Input:
	//	Output:
	//	Remark:	IDからUUIDを取得
	//--------------------------------------------------------------------------
	UUID getUuid()
	{
		return mProximityUuid;
	}	// getUuid

	//--------------------------------------------------------------------------
	//	Function: 包含チェック
	//	Input:
	//	Output:
	//	Remark:	IDを総合的にチェック
	//--------------------------------------------------------------------------
	boolean covers( BeaconId argmtBeaconId )
	{
		// Here "this" is the pattern: it covers the argument on an exact match, when it is the
		// argument's major group, or when it is the all-ids pattern. The UUID must always match.
		return ( argmtBeaconId != null && mProximityUuid.equals(argmtBeaconId.mProximityUuid) &&
					( mMajorMinor == argmtBeaconId.mMajorMinor ||
					  mMajorMinor ==( argmtBeaconId.mMajorMinor | ALL_MINOR_MASK ) ||
					  mMajorMinor == ALL_MAJORMINOR ) );
	}	// covers

	//--------------------------------------------------------------------------
	//	Function: 包含チェック
	//	Input:
	//	Output:
	//	Remark:	指定IDに含まれるかチェック
	//--------------------------------------------------------------------------
	boolean isOneOf( BeaconId argmtBeaconId )
	{
		// Reverses the roles of covers: true when the argument, as a pattern, covers this id.
		if( argmtBeaconId != null ) { return argmtBeaconId.covers(this); }
		else { return false; }
	}	// isOneOf

	//--------------------------------------------------------------------------
	//	Function: メジャーグループチェック
	//	Input:
	//	Output:
	//	Remark:	メジャーグループチェック
	//--------------------------------------------------------------------------
	static boolean isMajorGroup( long argmtMajorMinor )
	{
		return ((argmtMajorMinor & ALL_MINOR_MASK) == ALL_MINOR_MASK);
	}	// isMajorGroup

	//--------------------------------------------------------------------------
	//	Function: メジャーマイナー結合
	//	Input:
	//	Output:
	//	Remark:	-1 は全件指定として扱う
	//--------------------------------------------------------------------------
	static long joinMajorMinor( int argmtMajor, int argmtMinor )
	{
		// A major of -1 means every id, whatever the minor is.
		if( argmtMajor == -1 ) {
			return ALL_MAJORMINOR;
		}
		if( argmtMinor == -1 ) {
			// A minor of -1 keeps the major and sets all minor bits, e.g. major 3 gives
			// 0x0000_0003_FFFF_FFFF.
			return ((long)argmtMajor << 32) | ALL_MINOR_MASK;
		}
		return ((long)argmtMajor << 32) | (argmtMinor & ALL_MINOR_MASK);
	}	// joinMajorMinor

}	//class BeaconId
