/*
 * Walks a BLE scan record structure by structure, each structure being a length byte, a type byte
 * and length minus one bytes of payload. Manufacturer data, TX power and service UUID lists are
 * reported to the listener in the order they appear, and other types are skipped. The parser keeps
 * no state, so one instance can parse any number of records.
 */
package jp.selnerex.android.ble;

//------------------------------------------------------------------------------
// Title:   AdvertisingDataParser.java
// Brief:   BLEアドバタイズデータ解析クラス
// Remark:	AD構造（長さ|タイプ|データ）を先頭から順に通知する
//------------------------------------------------------------------------------
public class AdvertisingDataParser
{
	private static final int AD_TYPE_SERVICE_UUID_FIRST  = 0x02;	// 16bit UUID（一部）
	private static final int AD_TYPE_SERVICE_UUID_LAST   = 0x07;	// 128bit UUID（全部）
	private static final int AD_TYPE_TX_POWER_LEVEL      = 0x0A;
	private static final int AD_TYPE_MANUFACTURER_DATA   = 0xFF;

	//***************************************************************************
	public interface ParserListener
	{
		/** companyId はリトルエンディアンの先頭2バイト、data はその後ろのデータ */
		void setManufacturerSpecificData( int companyId, byte[] data );
		void setTxPowerLevel( byte txPowerLevel );
		void setServiceUUID( byte[] data );
	}	//interface ParserListener

	//--------------------------------------------------------------------------
	//	Function: コンストラクタ
	//	Input:
	//	Output:
	//	Remark:
	//--------------------------------------------------------------------------
	public AdvertisingDataParser()
	{
	}	// AdvertisingDataParser

	//--------------------------------------------------------------------------
	//	Function: 解析
	//	Input:	スキャンレコード、通知先
	//	Output:
	//	Remark:	長さ0（パディング）か末尾で終了。途切れた構造は例外になる
	//--------------------------------------------------------------------------
	public void parse( byte[] argmtScanRecord, ParserListener argmtListener )
	{
		int pos = 0;
		// The loop ends when pos reaches the end of the record or at the first zero length byte.
		while (pos < argmtScanRecord.length) {
			// Masking turns the signed byte into 0 to 255, e.g. byte -1 becomes length 255.
			final int len = argmtScanRecord[pos] & 0xff;
			if (len == 0) { break; }
			final int type = argmtScanRecord[pos + 1] & 0xff;
			// The length counts the type byte, so the payload is one shorter; a length of 1 gives
			// an empty payload.
			final byte[] payload = new byte[len - 1];
			System.arraycopy(argmtScanRecord, pos + 2, payload, 0, len - 1);

			if (type == AD_TYPE_MANUFACTURER_DATA) {
				// The company ID is little endian: payload bytes 0x34 0x12 give 0x1234.
				final int companyId = (payload[0] & 0xff) | ((payload[1] & 0xff) << 8);
				final byte[] data = new byte[payload.length - 2];
				System.arraycopy(payload, 2, data, 0, data.length);
				argmtListener.setManufacturerSpecificData(companyId, data);
			} else if (type == AD_TYPE_TX_POWER_LEVEL) {
				// Passed as a signed byte, so a stored 0xF4 arrives as -12.
				argmtListener.setTxPowerLevel(payload[0]);
			} else if (AD_TYPE_SERVICE_UUID_FIRST <= type && type <= AD_TYPE_SERVICE_UUID_LAST) {
				argmtListener.setServiceUUID(payload);
			}
			// Skips the length byte plus len bytes; e.g. a record starting 02 01 06 gives len 2,
			// type 1, payload {6}, and the next structure starts at position 3.
			pos += len + 1;
		}
	}	// parse
}	//class AdvertisingDataParser
