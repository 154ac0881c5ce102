/*
 * Groups stateless static helpers used across the app: package version lookup, version-aware color
 * and letter-spacing calls, network, Bluetooth and location readiness checks, and URL list
 * extraction from content objects. It prunes expired beacon records stored as Gson JSON under the
 * "beacon_list" preference. It also drives a reservation hand-off: makeDenmokuReserveAlert uses
 * the "denmoku_dialog" preference to decide whether to ask first, then isOpenDenmoku chooses
 * between launchDenmokuReserve and launchGooglePlay. parseShopQuery turns a shop-search link's
 * query into flags set through RefineData's static setters.
 */
package com.solvivia.damchannel.utility;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.widget.TextView;

import com.solvivia.damchannel.R;
import com.solvivia.damchannel.data.BeaconDataList;
import com.solvivia.damchannel.data.NewsContentData;
import com.solvivia.damchannel.data.RefineData;
import com.solvivia.damchannel.data.TwitterData;
import com.solvivia.damchannel.service.BeaconService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class Utility {

    //バージョンコードを取得
    public static int getVersionCode(Context context){
        // Returns 0 when the package manager cannot find this app's own package; the exception is
        // only printed.
        PackageManager packageManager = context.getPackageManager();
        int versionCode = 0;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    //バージョン名を取得
    public static String getVersionName(Context context){
        // Same lookup as getVersionCode, but it falls back to an empty string instead of 0.
        PackageManager packageManager = context.getPackageManager();
        String versionName = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    //カラーの設定
    public static int getColor(Context context, int colorId) {
        Resources resources = context.getResources();
        // From API 23 the two-argument getColor is used with a null theme; older releases only
        // have the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return resources.getColor(colorId, null);
        } else {
            return resources.getColor(colorId);
        }
    }

    //赤色をランダムで設定する
    public static int getRandomRedColor(Context context){
        Resources resources = context.getResources();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Math.random() is in [0, 1), so multiplying by the array length and truncating gives
            // an index from 0 to length-1; with 4 entries, 0.8 picks index 3.
            return resources.getColor(Define.COLOR_TOP_RED[(int)(Math.random() * Define.COLOR_TOP_RED.length)], null);
        } else {
            return resources.getColor(Define.COLOR_TOP_RED[(int)(Math.random() * Define.COLOR_TOP_RED.length)]);
        }
    }

    //ネットワーク状態チェック
    public static boolean netWorkCheck(Context context){
        boolean connect = false;
        // Reports only whether the active network is connected; with no active network it returns
        // false.
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null) {
            connect = networkInfo.isConnected();
        }
        return connect;
    }

    //文字間隔のセット
    public static TextView fncSetLetterSpacing(TextView pargmtTextView) {
        // setLetterSpacing exists only from API 21, and its value is in ems, so 0.1 adds a tenth
        // of the text size between letters. The same view is returned so the call can be chained.
        if(android.os.Build.VERSION.SDK_INT < 21) {
            // なにもしない。
        }else{
            pargmtTextView.setLetterSpacing((float)0.1);
        }
        return pargmtTextView;
    }

    //ビーコンサービスが起動しているかチェック
    public static Boolean fncCheckBeaconService(@NonNull Context pargmtContext) {
        ActivityManager activityManager = (ActivityManager) pargmtContext.getSystemService( Context.ACTIVITY_SERVICE );
        // Passing Integer.MAX_VALUE asks for every running service; a service matches on the fully
        // qualified class name of BeaconService.
        for ( ActivityManager.RunningServiceInfo runningServiceInfo : activityManager.getRunningServices( Integer.MAX_VALUE ) ) {
            if ( runningServiceInfo.service.getClassName().equals( BeaconService.class.getName() ) ) {
                return true;
            }
        }
        return false;
    }

    //ブルートゥース有効チェック
    public static Boolean fncCheckBluetooth(@NonNull Context pargmtContext) {
       // Returns true only when an adapter exists, is enabled and the device reports BLE support,
       // and, on API 23 and above, coarse location permission is also granted and the network or
       // GPS location provider is on; below API 23 the permission and location checks are skipped.
       BluetoothAdapter productBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
       Define.devLog("ブルートゥース","使用可能かチェック");
       if ( productBluetoothAdapter != null ) {
            // デバイスがBluetooth機能をサポートしている
            if ( productBluetoothAdapter.isEnabled() ) {
                // デバイスはBluetooth Low Energy（BLE）を利用可能
            if ( pargmtContext.getPackageManager().hasSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE ) )
            {
                // OSがAndoid6.0以上
                if ( Build.VERSION.SDK_INT >= 23) {
                    // 位置情報の権限チェック
                    if ( pargmtContext.checkSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) {
                        if ( pargmtContext.getPackageManager().hasSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE ) ) {
                            LocationManager locationManager = (LocationManager) pargmtContext.getSystemService( Context.LOCATION_SERVICE );
                            if ( locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) || locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER) ) {
                               // 位置情報が有効
                               return true;
                            } else {
                               // 位置情報が無効
                               return false;
                            }
                        } else {
                           // 端末ＢＬＥ機能なし
                           return false;
                        }
                    } else {
                        // 位置情報の権限なし
                        return false;
                    }
                } else {
                   // 6.0未満は権限チェック不要
                   return true;
                }
            } else {
               // 端末ＢＬＥ機能なし
               return false;
            }
            } else {
                // ＢＴが無効
                return false;
            }
        }else{
          // 端末ＢＴなし
          return false;
       }
    }

    //コンテンツからURLを取得する
    public static ArrayList<String> fncGetUrlList(ArrayList<NewsContentData> pargmtNewsContentDataArrayList){
       // Keeps the input order with one entry per item, including any null m_strLink.
       ArrayList<String> urlList = new ArrayList<String>();
       for(int i = 0; i < pargmtNewsContentDataArrayList.size(); i++) {
         urlList.add(pargmtNewsContentDataArrayList.get(i).m_strLink);
       }
       return urlList;
     }

    /**
     * Twitter counterpart of fncGetUrlList; it reads each item's get_url() in order.
     */
    public static ArrayList<String> fncGetTwitterUrlList(ArrayList<TwitterData> pargmtTwitterDataArrayList){
       ArrayList<String> urlList = new ArrayList<String>();
       for(int i = 0; i < pargmtTwitterDataArrayList.size(); i++) {
         urlList.add(pargmtTwitterDataArrayList.get(i).get_url());
       }
       return urlList;
     }

    //期限切れのビーコンデータを削除する
    public static void fncDeleteBeaconData(Context context){
        // An absent or empty preference means nothing is stored, so the method returns without
        // parsing.
        String beaconData = Pref.getString(context,  "beacon_list", "");
        if(!beaconData.isEmpty()){
            Gson gson = new Gson();
            BeaconDataList beaconList =  gson.fromJson(beaconData,BeaconDataList.class);

            //isNowTimeCheckに該当するデータを削除する
            List<BeaconDataList.BeaconData> expiredDatas = new ArrayList<>();
            // Expired entries are collected first and removed afterwards, because removing from
            // the list while iterating it with for-each would throw
            // ConcurrentModificationException.
            for (BeaconDataList.BeaconData data : beaconList.mBeaconDatas){
                if(data.isNowTimeCheck()){
                    expiredDatas.add(data);
                }
            }
            int originSize = beaconList.mBeaconDatas.size();
            beaconList.mBeaconDatas.removeAll(expiredDatas);

            // Writes back only when at least one entry was removed, which avoids a needless
            // preference commit.
            if(originSize != beaconList.mBeaconDatas.size()){
                //保存
                Pref.putString(context, "beacon_list", gson.toJson(beaconList)).commit();
            }
        }
    }

    /**
     * An empty reqno returns at once. The "denmoku_dialog" preference defaults to true, so the
     * first call shows a confirmation dialog. Pressing the positive button launches the
     * reservation or the store page and stores false, after which later calls go straight to the
     * same launch step without asking. Cancelling leaves the flag true.
     */
    public static void makeDenmokuReserveAlert(final Context context, final String[] reqno) {
        // denmokuリクエストnoが空
        if(reqno.length == 0) {
            return;
        }

        boolean displayFlag = Pref.getBoolean(context, "denmoku_dialog", true);
        if(displayFlag) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle(context.getString(R.string.denmoku_dialog_title));
            dialogBuilder.setMessage(context.getString(R.string.denmoku_dialog_message));
            dialogBuilder.setPositiveButton(context.getString(R.string.denmoku_dialog_ok),
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            boolean isOpenDenmokuFlag = Utility.isOpenDenmoku(context);
                            if(isOpenDenmokuFlag) {
                                // 予約ページが開く
                                Utility.launchDenmokuReserve(context, reqno);
                            } else {
                                // google playの遷移
                                Utility.launchGooglePlay(context, "market://details?id=jp.co.dkkaraoke.denmokumini01");
                            }

                            // This runs after either launch path, so the dialog is skipped on
                            // future calls even if only the store page was opened.
                            Pref.putBoolean(context, "denmoku_dialog", false).commit();
                        }
                    });

            dialogBuilder.setNegativeButton(context.getString(R.string.denmoku_dialog_cancel),
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // 何もしない
                        }
                    });

            dialogBuilder.setCancelable(true);
            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
        } else {
            boolean isOpenDenmokuFlag = Utility.isOpenDenmoku(context);
            if(isOpenDenmokuFlag) {
                // 予約ページが開く
                Utility.launchDenmokuReserve(context, reqno);
            } else {
                // google playの遷移
                Utility.launchGooglePlay(context, "market://details?id=jp.co.dkkaraoke.denmokumini01");
            }
        }
    }

    // デンモクミニのアプリがインストールされているかチェック
    private static boolean isOpenDenmoku(Context context) {
        boolean isOpen = false;

        // アプリ一覧の表示
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // アプリ一覧のパッケージ名のみを抽出
        PackageManager pm = context.getPackageManager();
        // Lists the launcher activities of installed apps and scans their package names; the first
        // match ends the loop.
        List appList = pm.queryIntentActivities(mainIntent, 0);
        for (Object object : appList) {
            ResolveInfo ri = (ResolveInfo) object;
            String packageName = ri.activityInfo.packageName;

            if(packageName.equals("jp.co.dkkaraoke.denmokumini01")) {
                isOpen = true;
                break;
            }
        }

        return isOpen;
    }

    // デンモクミニ予約
    public static void launchDenmokuReserve(Context context, String[] reqno) {
        // 直接デンモクのURLを開く
        Uri uri = Uri.parse("denmoku://reserve/?reqno=" + StringUtils.join("_", reqno));
        // There is no fallback here: if no app handles the custom scheme, startActivity throws
        // ActivityNotFoundException to the caller. Both callers in this file check isOpenDenmoku
        // first.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    /**
     * For a URI whose reqno parameter is "a_b_c", this returns {"a", "b", "c"}, splitting on the
     * "_" separator that launchDenmokuReserve passes to StringUtils.join. The reqno parameter must
     * be present, because split is called on it directly.
     */
    public static String[] makeReqnoMapFromURLScheme(String url) {
        Uri uri = Uri.parse(url);
        String mapStr = uri.getQueryParameter("reqno");
        String[] reqnoArray = mapStr.split("_");
        for(int i = 0; i < reqnoArray.length; i++) {
            Define.devLog("デンモクmini reqnoArray", reqnoArray[i]);
        }
        return reqnoArray;
    }

    /**
     * Strips every hyphen from the id and appends inputStr: "ab-c-d" with "12" gives "abcd12".
     */
    public static String makeReqnoString(String youtubeId, String inputStr) {
        String encStr = youtubeId.replace("-", "");
        String reqno = encStr + inputStr;

        Define.devLog("デンモクmini reqno", reqno);
        return reqno;
    }

    // google play遷移
    public static void launchGooglePlay(Context context, String url) {
        // google playの遷移
        final Uri uri = Uri.parse(url);
        final Intent i = new Intent(Intent.ACTION_VIEW, uri);
        // FLAG_ACTIVITY_NEW_TASK lets this start an activity from a non-Activity context, such as
        // an application or service context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // When no app handles the given URI, the web fallback below opens the store page of
            // the same app id.
            context.startActivity(i);
        } catch (android.content.ActivityNotFoundException exception) {
            // deepLink失敗
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + uri.getQueryParameter("id"))).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    // 店舗検索のフィルター判定処理
    // ?filter0=0&filter1=1&filter2=2&filter3=3&filter4=4&filter5=5&filter6=6&filter7=7&filter8=8
    public static void parseShopQuery(Uri uri) {
        // getQuery returns the decoded query without the leading '?'.
        String query = uri.getQuery();
        // A shop link without a query opens the shop search with no refine flags.
        if (query == null) { return; }
        // Each '&'-separated part is split on '=' into key and value.
        String[] filters = query.split("&");

        for (String filter : filters) {
            String[] pair = filter.split("=");
            // Only the value after '=' chooses the flag; the key just has to start with "filter".
            // For "filter0=0&filter3=3" this calls setLDS and setPMDG. Values outside 0-8 are
            // ignored, a non-numeric value makes Integer.parseInt throw NumberFormatException, and
            // this method only sets flags to true and never clears them.
            if(pair[0].startsWith("filter")) {
                // RefineDataに値をセット
                switch(Integer.parseInt(pair[1])) {
                    case 0:
                        RefineData.setLDS(true);
                        break;
                    case 1:
                        RefineData.setLD(true);
                        break;
                    case 2:
                        RefineData.setPD(true);
                        break;
                    case 3:
                        RefineData.setPMDG(true);
                        break;
                    case 4:
                        RefineData.setPMD(true);
                        break;
                    case 5:
                        RefineData.setDTM(true);
                        break;
                    case 6:
                        RefineData.setDT(true);
                        break;
                    case 7:
                        RefineData.setLdai(true);
                        break;
                    case 8:
                        RefineData.setPMAI(true);
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
