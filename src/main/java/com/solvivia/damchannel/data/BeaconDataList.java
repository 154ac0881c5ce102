/*
 * Records of beacon sightings and the codes used to decide on popups. Each BeaconData holds a
 * beacon's UUID, major and minor, the news id shown for it, a local push id and mTime in epoch
 * milliseconds, the same scale as System.currentTimeMillis. The check methods compare a new
 * sighting with that record.
 */
package com.solvivia.damchannel.data;

import java.util.ArrayList;

// <summary>
// ビーコン保持用クラス
// </summary>
public class BeaconDataList {

    //  [ 0 : 通知OK ]
    // [ - : 通知不可 ]
    public ArrayList<BeaconData> mBeaconDatas;

    public static class BeaconData {

        public int mNewsId;
        public String mUUID;
        public int mMajor;
        public int mMinor;
        public Long mTime;
        public int mLocalPushId;

        // <summary>
        // ビーコンチェック
        // </summary>
        public int preBeaconCheck(Long a_lTime, String a_UUID, int a_Major, int a_Minor) {

            // 新しいビーコン
            if (!mUUID.equals(a_UUID) || mMajor != a_Major || mMinor != a_Minor) {
                return 0;
            }

            // 時間を比較
            if (a_lTime - mTime > 3600000L) {
                return 1;
            } else return -1;
        }

        // <summary>
        // ポップアップ検知
        // </summary>
        public int isUpdateCheck(Long a_lTime, String a_UUID, int a_Major, int a_Minor, int newsId, boolean a_isLocalPush) {

            // ローカルプッシュによるポップアップの場合
            if (a_isLocalPush) {

                // 以前にプッシュ通知済みのものである場合
                if (mLocalPushId == newsId) {

                    // 12時間過ぎている場合
                    if (a_lTime - mTime > 43200000) {
                        return -4;
                    } else {
                        return -3;
                    }
                }

                return 0;
            }

            // 同じ記事IDで情報が変わっている
            if (mNewsId == newsId && (mMajor != a_Major || !mUUID.equals(a_UUID) || mMinor != a_Minor)) {
                return -2;
            }

            // 前にポップアップさせた情報だった
            if (mUUID.equals(a_UUID) && mNewsId == newsId && mMajor == a_Major && mMinor == a_Minor) {
                // 時間を比較
                if (a_lTime - mTime > 43200000) {
                    return 1;
                } else {
                    return -1;
                }
            }

            // 新しい情報(記事ID)がとれた
            return 0;

        }

        // <summary>
        // 時間チェック
        // </summary>
        public boolean isNowTimeCheck() {
            // True once more than 12 hours have passed since mTime.
            return (System.currentTimeMillis() - mTime > 43200000) ? true : false;
        }
    }
}
