/*
 * Holds a scan filter as a map from proximity UUID to a list of combined major-minor values built
 * like BeaconId.joinMajorMinor. Within each list, the all-values wildcard comes first when
 * present, major-group entries come next and exact values are appended. matches then tests a
 * beacon against exact, whole-major and whole-UUID entries. remove drops a UUID once its list
 * becomes empty.
 */
package jp.selnerex.android.ble.beacon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

//------------------------------------------------------------------------------
// Title:   ScanFilter.java
// Brief:   iBeaconフィルタクラス
// Remark:	UUIDごとにメジャーマイナーの一覧を保持
//------------------------------------------------------------------------------
class ScanFilter extends HashMap<UUID, ArrayList<Long>>
{
	@SuppressWarnings({ "UnusedDeclaration", "hiding" })
	private static final boolean DEBUG = false;
	@SuppressWarnings({ "UnusedDeclaration", "hiding" })
	private static final boolean VERBOSE = false;
	private static final String LOG_TAG = "BeaconSdk";
	@SuppressWarnings({ "UnusedDeclaration", "hiding" })
	private static final String LOG_NAME = ScanFilter.class.getSimpleName() + ".";

	//--------------------------------------------------------------------------
	//	Function: 追加
	//	Input:
	//	Output:
	//	Remark:
	//--------------------------------------------------------------------------
	boolean add( final BeaconId argmtBeaconId )
	{
		// Not synchronized itself, but it only delegates to the synchronized add(UUID, long).
		return add(argmtBeaconId.mProximityUuid, argmtBeaconId.mMajorMinor);
	}	// add

	//--------------------------------------------------------------------------
	//	Function: 追加
	//	Input:
	//	Output:
	//	Remark:
	//--------------------------------------------------------------------------
	synchronized boolean add( final UUID argmtUUID, final int argmtMajor, final int argmtMinor )
	{
		// A major of -1 stores the all-values wildcard, and a minor of -1 stores the major group;
		// for example, major 5 with minor -1 gives 0x00000005FFFFFFFF.
		return add(argmtUUID, BeaconId.joinMajorMinor(argmtMajor, argmtMinor));
	}	// add

	//--------------------------------------------------------------------------
	//	Function: 追加
	//	Input:
	//	Output:
	//	Remark:	全件指定は先頭、メジャーグループはその次に入れる
	//--------------------------------------------------------------------------
	synchronized boolean add( final UUID argmtUUID, final long argmtMJNR )
	{
		final ArrayList<Long> majorList = get(argmtUUID);
		if( majorList==null ){
			// まだ登録なし
			final ArrayList<Long> newList = new ArrayList<>();
			newList.add(argmtMJNR);
			put(argmtUUID, newList);
			return true;
		}else{
			// 登録あるもとに足す
			if(majorList.contains(argmtMJNR)) { return false; }
			if( argmtMJNR==BeaconId.ALL_MAJORMINOR ) {
				majorList.add(0, argmtMJNR);
			}else if(BeaconId.isMajorGroup(argmtMJNR)) {
				// get(0) unboxes to long here, so the comparison with ALL_MAJORMINOR is numeric.
				// Lists built here start with one entry, and remove drops lists that become empty.
				if(majorList.get(0)==BeaconId.ALL_MAJORMINOR) {
					majorList.add(1, argmtMJNR);
				}else{
					majorList.add(0, argmtMJNR);
				}
			}else{
				majorList.add(argmtMJNR);
			}
			return true;
		}
	}	// add

	//--------------------------------------------------------------------------
	//	Function: 削除
	//	Input:
	//	Output:
	//	Remark:
	//--------------------------------------------------------------------------
	synchronized boolean remove( final BeaconId beacon )
	{
		final UUID beaconUUID = beacon.mProximityUuid;
		final ArrayList<Long> majors = get(beaconUUID);
		// The long argument is boxed to Long, so ArrayList.remove(Object) removes by value rather
		// than by index.
		if( majors != null && majors.remove(beacon.mMajorMinor)) {
			if (majors.isEmpty()) { remove(beaconUUID); }
			return true;
		}else{
			return false;
		}
	}	// remove

	//--------------------------------------------------------------------------
	//	Function: 含むチェック
	//	Input:
	//	Output:
	//	Remark:
	//--------------------------------------------------------------------------
	synchronized boolean contains( final BeaconId beacon )
	{
		final ArrayList<Long> majors = get(beacon.mProximityUuid);
		if( majors != null ) {
			// Checks for an exact entry only; unlike matches, a wildcard or major-group entry does
			// not count.
			return majors.contains(beacon.mMajorMinor);
		} else {
			return false;
		}
	}	// contains

	//--------------------------------------------------------------------------
	//	Function: 対象チェック
	//	Input:
	//	Output:
	//	Remark:
	//--------------------------------------------------------------------------
	synchronized boolean matches( final BeaconId argmtBeaconId )
	{
		final ArrayList<Long> list = get(argmtBeaconId.mProximityUuid);
		if( list != null ) {
			final long majorMinor = argmtBeaconId.mMajorMinor;
			// Setting all minor bits turns the beacon's own value into its major-group key; for
			// example, major 5 with minor 3 becomes 0x00000005FFFFFFFF.
			final long majorScan  = majorMinor | BeaconId.ALL_MINOR_MASK;
			for(long majMinr : list) {
				if(majorMinor==majMinr || majorScan==majMinr || majMinr==BeaconId.ALL_MAJORMINOR) { return true; }
			}
		}
		return false;
	}	// matches
}	//class ScanFilter
