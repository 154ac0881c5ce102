package jp.selnerex.android.ble.beacon;

//------------------------------------------------------------------------------
// Title:   DebugUtils.java
// Brief:   デバッグ設定
//------------------------------------------------------------------------------
final class DebugUtils
{
	/** 異常時の警告ログを出す */
	static final boolean ERROR_LOG = true;
}	//class DebugUtils
