/*
 * Runs as a sticky foreground service that monitors and ranges one fixed beacon region and, for
 * each beacon it ranges, decides whether to fetch and show news tied to that beacon's major and
 * minor. Ranging callbacks feed fncCheckBeaconInfo, which checks stored preferences
 * ("beacon_popup", "beacon_now_tutorial" and the "beacon_list" JSON) and then fetches on a worker
 * thread. The fetched item is shown either through setNotification or by starting
 * BeaconPopupActivity directly. "beacon_popup" is shared state: it is set true before a fetch and
 * reset false on most exits. A broadcast receiver keeps static Bluetooth and location flags,
 * restarts monitoring when either comes back, and stops the service when Utility.fncCheckBluetooth
 * fails.
 */
package com.solvivia.damchannel.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;

import com.solvivia.damchannel.DamApplication;
import com.solvivia.damchannel.MainActivity;
import com.solvivia.damchannel.R;
import com.solvivia.damchannel.data.BeaconDataList;
import com.solvivia.damchannel.scene.AlertActivity;
import com.solvivia.damchannel.scene.BeaconPopupActivity;
import com.solvivia.damchannel.utility.ApiAccessUtil;
import com.solvivia.damchannel.utility.Define;
import com.solvivia.damchannel.utility.Pref;
import com.solvivia.damchannel.utility.Utility;
import com.google.gson.Gson;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

import jp.selnerex.android.ble.beacon.Beacon;
import jp.selnerex.android.ble.beacon.BeaconLocationListener;
import jp.selnerex.android.ble.beacon.BeaconLocationManager;
import jp.selnerex.android.ble.beacon.BeaconRegion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconService extends Service implements BeaconLocationListener{

	private BeaconService _this;

	/**
	 * Static so other classes can read it through isBluetoothON() without binding, since onBind
	 * returns null. It is seeded in onCreate and then kept current by mBroadcastReceiver.
	 */
	private static boolean isBluetoothON;

	/**
	 * Only assigned on API 23 and above, both in onCreate and in the receiver; on older devices it
	 * keeps its default of false.
	 */
	private static boolean isLocationON;

	private final String BEACON_NAME = "DAM_BEACON";
	/**
	 * The same UUID and name build every BeaconRegion here, are sent to the API, and are written
	 * into stored list entries, so ranged beacons and saved entries always share this UUID.
	 */
	private final UUID BEACON_UUID = UUID.fromString("00000000-1E2B-1001-B000-001C4D344773");

	private BeaconLocationManager mBeaconMng;
	/**
	 * Holds the one in-flight fetch thread. While it is non-null, fncCheckBeaconInfo starts no
	 * other fetch, and the thread sets it back to null when its run ends.
	 */
	private Thread mThread;
	private boolean IsPopup = false;
	/**
	 * Created empty in onCreate and passed to setNotification, which reads "type" and "message"
	 * from it.
	 */
	private Bundle mBundle;
	private ApiAccessUtil mApiUtil;
	/**
	 * When true, a fetched result is not shown, and the worker thread resets "beacon_popup" to
	 * false instead.
	 */
	public static boolean isFullScreen;

	private LocationManager mLocationManager;

	public BeaconService() {
	}

	public static boolean isBluetoothON() {
		return isBluetoothON;
	}

	public static boolean isLocationON() {
		return isLocationON;
	}

	public void setPopup(boolean isSet){
		IsPopup = isSet;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Define.devLog("BeaconService","onCreate");

		mBundle = new Bundle();
		_this = this;
		mBeaconMng = new BeaconLocationManager(this);
		mBeaconMng.startMonitoringForRegion(new BeaconRegion(BEACON_UUID, BEACON_NAME));
		mBeaconMng.setListener(this);

		// 位置情報ONOFF検知。Android6.0以降で使用。
		mLocationManager =(LocationManager)getSystemService(Context.LOCATION_SERVICE);

		// BlueToothONOFF検知
		IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		// One receiver serves both the Bluetooth filter and the location filter, so the single
		// unregisterReceiver in onDestroy removes both registrations.
		registerReceiver(mBroadcastReceiver, bluetoothFilter);

		// 位置情報ONOFF検知。Android6.0以降で使用。
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Registered only on API 23 and above, matching the SDK check the receiver makes
			// before it handles this action.
			IntentFilter locationFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
			registerReceiver(mBroadcastReceiver, locationFilter);
			// Location counts as on when either the network provider or the GPS provider is
			// enabled.
			if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				|| mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				isLocationON = true;			}
			else{
				isLocationON = false;
			}
		}
		// ON・OFF情報取得
		isBluetoothON =	BluetoothAdapter.getDefaultAdapter().isEnabled();

		// フォアグラウンドサービス用の常駐通知
		String channelId = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			channelId = createNotificationChannel("dam_beacon_service", "dam beacon background service");
		}
		Notification n = new NotificationCompat.Builder(this, channelId)
				.setContentTitle("DAM CHANNELアプリがビーコン機能を利用しています")
				.setContentText("ビーコン機能がバックグラウンドで動作しています")
				.setSmallIcon(R.mipmap.ic_stat_notify_dam)
				.build();

		// Promotes the service to the foreground with the ongoing notice built above.
		startForeground(1, n);
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after killing it, possibly with a null
        // intent; the intent is not read here.
        return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Define.devLog("BeaconService","onDestroy");
		// Detaching the listener first stops beacon callbacks from reaching the service while it
		// is being torn down.
		mBeaconMng.setListener(null);
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Returns true only when a new fetch thread is started. It returns false when the preference
	 * gate, a stored entry, or a running fetch stops the check.
	 */
	public boolean fncCheckBeaconInfo(final int a_nMajor, final int a_nMinor) {

		Define.devLog("beeeecon isFullScreen", String.valueOf(isFullScreen));
		final DamApplication damApplication = (DamApplication) getApplication();

		//前回ポップアップビーコンが表示されている場合は問い合わせないようにする。
		if (Pref.getBoolean(getApplicationContext(), "beacon_popup", true) && !Pref.getBoolean(getApplicationContext(), "beacon_now_tutorial", false)) {
			Define.devLog("ポップアップ", "既に表示");
			return false;
		} else {
			String strlist = Pref.getString(getApplicationContext(), "beacon_list", "");
			Define.devLog("API通信判定", strlist);
			if (!strlist.isEmpty()) {
				Gson gson = new Gson();
				BeaconDataList beaconDataList = gson.fromJson(strlist, BeaconDataList.class);
				// preBeaconCheck returning 1 ends the scan and allows the fetch, and -1 aborts the
				// whole call. Any other value moves on to the next stored entry.
				for(BeaconDataList.BeaconData data : beaconDataList.mBeaconDatas) {
					int chk = data.preBeaconCheck(System.currentTimeMillis(), BEACON_UUID.toString(), a_nMajor, a_nMinor);
					if (chk == 1) {
						Define.devLog("ビーコン","UUIDとMajorとMinor一致で12時間以上経過");
						break;
					} else if (chk == -1) {
						Define.devLog("ビーコン","UUIDとMajorとMinor一致で12時間未満");
						return false;
					}
				}
			}
		}

		// Setting the flag before the fetch makes later ranging calls stop at the gate above. For
		// example, a second beacon in the same ranged batch returns false unless the tutorial flag
		// is set.
		Pref.putBoolean(getApplicationContext(), "beacon_popup", true).commit();
		if(mApiUtil == null) {
			mApiUtil = new ApiAccessUtil(this);
		}

		// If a fetch is still running, control skips to the end, which resets the flag just set
		// and returns false.
		if(mThread == null){
			mThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Blocking network call, which is why it runs on this worker thread rather
					// than on the callback's thread.
					Response response = mApiUtil.fncGetBeaconInfo(BEACON_UUID.toString(), a_nMajor, a_nMinor);
					try{
						JSONObject object;
						boolean isBackGround = false;
						if (response != null && response.isSuccessful()) {
							String strlist = Pref.getString(getApplicationContext(), "beacon_list", "");
							//バックグラウンド判別
							if (damApplication.isApplicationNotDestroy() && damApplication.isApplicationVisible()) {
								isBackGround = false;
							} else {
								isBackGround = true;
							}
							Define.devLog("isBackGround", String.valueOf(isBackGround));

							JSONObject response_body = new JSONObject(response.body().string());
							JSONArray jsonArray = response_body.getJSONArray("list");
							// Only the first element of "list" is used. An empty list or a missing
							// field throws, and the catch below resets "beacon_popup".
							object = (JSONObject) jsonArray.get(0);
							//isPopupはリストの存在チェック、最終表示時間などなど、すべてチェックしてから判断する
							boolean isPopup = true;

							//チュートリアル起動中は絶対にポップアップを表示させない
							if (Pref.getBoolean(getApplicationContext(), "beacon_now_tutorial", false)) {
								isPopup = false;
								Define.devLog("チュートリアル", "now");
							}

							//スクリーンモード時はポップアップさせない
							if (isFullScreen) {
								isPopup = false;
							}

							//リストの存在チェック
							if (!strlist.isEmpty()) {
								Gson gson = new Gson();
								BeaconDataList beaconDataList = gson.fromJson(strlist, BeaconDataList.class);
								// isUpdateCheck codes: 1 and -4 remove the matched entry, persist
								// the list and leave the popup allowed; -1 and -3 suppress it; -2
								// overwrites the entry with this beacon, the current time and the
								// news id, persists, and suppresses. Any other code moves on to
								// the next entry.
								for(BeaconDataList.BeaconData data : beaconDataList.mBeaconDatas) {
									int chk = data.isUpdateCheck(System.currentTimeMillis(), BEACON_UUID.toString(), a_nMajor, a_nMinor, object.getInt("id"), isBackGround);
									if (chk == 1) {
										Define.devLog("chk", String.valueOf(chk));
										// Removing from the list inside the for-each is followed
										// at once by break, so the iterator is never advanced
										// again after the change.
										beaconDataList.mBeaconDatas.remove(data);
										Pref.putString(getApplicationContext(),"beacon_list", gson.toJson(beaconDataList)).commit();
										break;
									} else if (chk == -1) {
										Define.devLog("chk", String.valueOf(chk));
										isPopup = false;
										break;
									} else if (chk == -2) {
										Define.devLog("chk", String.valueOf(chk));
										data.mUUID = BEACON_UUID.toString();
										data.mMajor = a_nMajor;
										data.mMinor = a_nMinor;
										data.mTime = System.currentTimeMillis();
										data.mNewsId = object.getInt("id");
										Pref.putString(getApplicationContext(),"beacon_list", gson.toJson(beaconDataList)).commit();
										isPopup = false;
										break;
									} else if (chk == -3) {
										Define.devLog("chk", String.valueOf(chk));
										isPopup = false;
										break;
									} else if (chk == -4) {
										Define.devLog("chk", String.valueOf(chk));
										beaconDataList.mBeaconDatas.remove(data);
										Pref.putString(getApplicationContext(),"beacon_list", gson.toJson(beaconDataList)).commit();
										break;
									}
								}
							}

							// Chooses among three outputs: a notification opening MainActivity
							// when the app is flagged as destroyed, a notification opening
							// BeaconPopupActivity when it is running but not visible, or starting
							// BeaconPopupActivity directly when it is visible.
							if (isPopup) {
								//アプリが起動しているか
								if (!damApplication.isApplicationNotDestroy()) {
									//アプリが起動していない → フォアグラウンド判別できない → 通常のプッシュ通知を起動
									setNotification(mBundle, object, a_nMajor, a_nMinor, MainActivity.class);
								} else {
									//フォアグラウンド判別
									if (!damApplication.isApplicationVisible()) {
										//アプリが起動している
										//且つ、現在のタスクがDAMじゃない → ローカルプッシュ通知を起動
										setNotification(mBundle, object, a_nMajor, a_nMinor, BeaconPopupActivity.class);
									} else {
										//アプリが起動している
										//且つ、現在のタスクがDAM → Alertを起動
										JSONObject object_image = object.getJSONObject("image");

										Intent intent = new Intent(getApplicationContext(), BeaconPopupActivity.class);
										intent.putExtra("PopupLink", object.getString("link"));
										intent.putExtra("newsId", object.getInt("id"));
										intent.putExtra("imageUrl", object_image.getString("url"));
										intent.putExtra("width", object_image.getInt("width"));
										intent.putExtra("height", object_image.getInt("height"));
										intent.putExtra("major", a_nMajor);
										intent.putExtra("minor", a_nMinor);
										intent.putExtra("uuid", BEACON_UUID.toString());
										// LocalPushId -1 marks this direct launch, which has no
										// notification behind it. This path does not reset
										// "beacon_popup" here.
										intent.putExtra("LocalPushId", -1);
										// NEW_TASK is required to start an activity from the
										// application context rather than from an Activity.
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										getApplicationContext().startActivity(intent);
									}
								}
							} else {
								Pref.putBoolean(getApplicationContext(), "beacon_popup", false).commit();
							}
						} else {
							new AlertDialog.Builder(getApplicationContext())
									.setTitle(getString(R.string.connection_error_title))
									.setMessage(getString(R.string.connection_error_massage))
									.setNegativeButton("OK", null)
									.show();
						}
					} catch (Exception e) {
						Define.devLog("ビーコン","cast失敗");
						Pref.putBoolean(getApplicationContext(), "beacon_popup", false).commit();
					}
					// Cleared at the end of every run, including after the catch, so the next call
					// can start a new fetch.
					mThread = null;
				}
			});
			mThread.start();
			return true;
		}
		Pref.putBoolean(getApplicationContext(), "beacon_popup", false).commit();
		return false;
	}


	@Override
	public void notifyStartedMonitoringForRegion(BeaconLocationManager manager, BeaconRegion region) {
		Define.devLog("BeaconService", "notifyStartedMonitoringForRegion");
		// Stored beacon data is deleted through Utility whenever monitoring starts, and ranging
		// begins right after.
		Utility.fncDeleteBeaconData(getApplicationContext());
		mBeaconMng.startRangingBeaconsInRegion(new BeaconRegion(BEACON_UUID, BEACON_NAME));
	}

	@Override
	public void notifyEnterRegion(BeaconLocationManager manager, BeaconRegion region) {
		Define.devLog("BeaconService", "notifyEnterRegion");
		mBeaconMng.startRangingBeaconsInRegion(new BeaconRegion(BEACON_UUID, BEACON_NAME));
	}

	@Override
	public void notifyExitRegion(BeaconLocationManager manager, BeaconRegion region) {
		Define.devLog("BeaconService", "notifyExitRegion");
		// Ranging stops on exit; notifyEnterRegion and notifyDeterminedStateForRegion start it
		// again.
		mBeaconMng.stopRangingBeaconsInRegion(region);
	}

	@Override
	public void failedMonitoringForRegion(BeaconLocationManager manager, BeaconRegion region, BeaconLocationManager.Error error) {
		Define.devLog("BeaconService", "failedMonitoringForRegion");
		DamApplication damApplication = new DamApplication();
		// Acts only on API levels below 21 with Bluetooth on and the app in front. It opens
		// AlertActivity with the "LeScanFailed" extra.
		if (Build.VERSION.SDK_INT < 21 && isBluetoothON && (damApplication.isApplicationInForeground() || damApplication.isApplicationVisible())) {
			Define.devLog("StartLeScan", "失敗のため再起動");
			Intent intent = new Intent(getApplicationContext(), AlertActivity.class);
			intent.putExtra("LeScanFailed", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(intent);
		}
	}

	@Override
	public void notifyRangeBeaconsInRegion(BeaconLocationManager manager, ArrayList<Beacon> beacons, BeaconRegion region) {
		// An empty batch stops ranging for the region until a region callback starts it again.
		if (beacons.size() == 0) {
			Define.devLog("stopRangingBeaconsInRegion","ストップ");
			mBeaconMng.stopRangingBeaconsInRegion(region);
		} else {
			Define.devLog("getRangedRegion", String.valueOf(mBeaconMng.getRangedRegions()));
			Define.devLog("BeaconService", "notifyRangeBeaconsInRegion(" + beacons.size() + "-beacons," + region.getIdentifier());
			if (!beacons.isEmpty()) {
				for (Beacon beacon : beacons) {
					switch (beacon.getProximity()) {
						case Immediate:
							Define.devLog("BeaconService", "Immediate " + "メジャー:" + beacon.getMajor() + " マイナー:" + beacon.getMinor());
							break;
						case Near:
							Define.devLog("BeaconService", "Near " + " メジャー:" + beacon.getMajor() + " マイナー:" + beacon.getMinor());
							break;
						case Far:
							Define.devLog("BeaconService", "Far " + "メジャー:" + beacon.getMajor() + " マイナー:" + beacon.getMinor());
							break;
						case Unknown:
							Define.devLog("BeaconService", "Unknown " + "メジャー:" + beacon.getMajor() + " マイナー:" + beacon.getMinor());
							break;
					}
					// Called once for each ranged beacon, after its proximity is logged. The
					// return value is ignored.
					fncCheckBeaconInfo(beacon.getMajor(), beacon.getMinor());
				}
			}
		}
	}

	@Override
	public void failedRangingBeaconsInRegion(BeaconLocationManager manager, BeaconRegion region, BeaconLocationManager.Error error) {
		Define.devLog("BeaconService", "failedRangingBeaconsInRegion");
	}

	@Override
	public void notifyDeterminedStateForRegion(BeaconLocationManager manager, BeaconRegion.RegionState state, BeaconRegion region) {
		Define.devLog("BeaconService", "notifyDeterminedStateForRegion");
		mBeaconMng.startRangingBeaconsInRegion(new BeaconRegion(BEACON_UUID, BEACON_NAME));
	}

	/**
	 * Saves a record of the notification into "beacon_list", builds an intent for a_cls carrying
	 * the news fields, posts a notification, and finally clears "beacon_popup".
	 */
	private void setNotification(final Bundle a_bd, JSONObject object, int a_major, int a_minor, Class a_cls) {

		String strlist = Pref.getString(getApplicationContext(), "beacon_list", "");
		Gson gson = new Gson();
		BeaconDataList beaconDataList;
		if (!strlist.isEmpty()) {
			beaconDataList = gson.fromJson(strlist, BeaconDataList.class);
		} else {
			//保存済みのリストが無いので新規作成します。
			beaconDataList = new BeaconDataList();
			beaconDataList.mBeaconDatas = new ArrayList<>();
		}

		// The news id goes into mLocalPushId while mNewsId, major and minor are set to -1. If "id"
		// is missing, the entry is still appended with the fields set before the failure.
		BeaconDataList.BeaconData data = new BeaconDataList.BeaconData();
		try {
			data.mLocalPushId = object.getInt("id");
			data.mNewsId = -1;
			data.mTime = System.currentTimeMillis();
			data.mUUID = BEACON_UUID.toString();
			data.mMajor = -1;
			data.mMinor = -1;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		//ローカルプッシュを表示したことを保存します。
		beaconDataList.mBeaconDatas.add(data);
		// The list is written back even when it was newly created, so the first notification also
		// creates the "beacon_list" preference.
		Pref.putString(getApplicationContext(),"beacon_list", gson.toJson(beaconDataList)).commit();
		Define.devLog("通知ID","保存");

		Intent i = new Intent(this, a_cls);
		// Both values come from a_bd; when a key is absent, getString returns null, so strType
		// fails the "link" test and the body text is null.
		String strType = a_bd.getString("type");
		String strBody = a_bd.getString("message");
		try {
			JSONObject object_image = object.getJSONObject("image");
			i.putExtra("PopupLink", object.getString("link"));
			i.putExtra("newsId", object.getInt("id"));
			i.putExtra("imageUrl", object_image.getString("url"));
			i.putExtra("width", object_image.getInt("width"));
			i.putExtra("height", object_image.getInt("height"));
			i.putExtra("major", a_major);
			i.putExtra("minor", a_minor);
			i.putExtra("uuid", BEACON_UUID.toString());
			i.putExtra("LocalPush", true);
		} catch(Exception e) {

		}
		// Both branches set CLEAR_TOP; only the "link" type also copies the bundle's link into the
		// intent.
		if (strType != null && strType.equals("link")) {
			i.putExtra("link", a_bd.getString("link"));
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		// The news id is the request code, so a notification for other news keeps its own
		// PendingIntent; FLAG_CANCEL_CURRENT replaces only that of the same news.
		PendingIntent pendingIntent =
				PendingIntent.getActivity(this, data.mLocalPushId, i, PendingIntent.FLAG_CANCEL_CURRENT);

		String channelId = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On API 26 and above, beacon notifications post on the main channel named in
			// resources, not on the low-importance service channel created in onCreate.
			channelId = getString(R.string.main_channel_id);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
		//notificationぶち当てたあと最初に画面にタッチされた際に開くactivity(intentを建ててインスタンス化した)
		builder.setContentIntent(pendingIntent);
		try {
			builder.setTicker(object.getString("title"));
			builder.setContentTitle(object.getString("title"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		//本文
		builder.setContentText(strBody);
		/*
		   * ステータスバーのアイコン設定。
		   */
		builder.setSmallIcon(R.mipmap.ic_stat_notify_dam);
		/*
		   * 通知領域のアイコン。
		   */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.launcher));
		}
		/*
		   * 通知時刻。
		   */
		builder.setWhen(System.currentTimeMillis());
		// setDefaults→音、バイブレーション、ライト
		builder.setDefaults(Notification.DEFAULT_ALL);
		//タップ時に通知を消す
		builder.setAutoCancel(true);
		//BigTextStyleを使います
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
		bigTextStyle.setBigContentTitle(getString(R.string.app_name));
		//通知のおきにメッセージ指定
		bigTextStyle.bigText(strBody);
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		//これがnotificationぶち当てる
		notificationManager.notify(new Random().nextInt(Integer.MAX_VALUE), bigTextStyle.build());

		// Clearing the flag here lets the next ranged beacon pass the gate in fncCheckBeaconInfo.
		Pref.putBoolean(getApplicationContext(), "beacon_popup", false).commit();

	}

	/**
	 * Android 8.0 以降の通知チャンネルを生成する
	 * @return チャンネルID
	 */
	@RequiresApi(Build.VERSION_CODES.O)
	private String createNotificationChannel(String id, String name) {
		// The foreground notice uses this channel at IMPORTANCE_NONE; the beacon notifications go
		// to the app's main channel. Creating it again with the same id does not change the
		// importance of an existing channel.
		int importance = NotificationManager.IMPORTANCE_NONE;
		NotificationChannel channel = new NotificationChannel(id, name, importance);
		channel.setLightColor(Color.BLUE);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(channel);
		return id;
	}

	/**
	 * Bluetooth・位置情報ONOFF検知
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context c, Intent i) {
			if (i.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// TURNING_ON already counts as on and TURNING_OFF already counts as off, but
				// monitoring is restarted only once the state reaches STATE_ON.
				int state = i.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
				switch (state) {
					case BluetoothAdapter.STATE_OFF:
						isBluetoothON = false;
						break;
					case BluetoothAdapter.STATE_ON:
						//再開
						mBeaconMng.startMonitoringForRegion(new BeaconRegion(BEACON_UUID, BEACON_NAME));
						isBluetoothON = true;
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						isBluetoothON = true;
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						isBluetoothON = false;
						break;
				}
			} else if (i.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
					|| mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					Define.devLog("位置情報ON","ビーコンMonitoring開始");
					//再開
					mBeaconMng.startMonitoringForRegion(new BeaconRegion(BEACON_UUID, BEACON_NAME));
					isLocationON = true;
				} else {
					Define.devLog("位置情報OFF","BeaconService");
					isLocationON = false;
				}
			}
			//Bluetoothが使えない場合はサービスを停止する。
			if (!Utility.fncCheckBluetooth(c)) {
				stopSelf();
			}
		}
	};
}
