/*
 * Wraps the app's default SharedPreferences: reads return the stored value or the given default,
 * and writes return an Editor that has not yet been saved.
 */
package com.solvivia.damchannel.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * SharedPreferences(アプリ既定のファイル)の読み書き.
 * put/removeはEditorを返すので、呼び出し側で commit() する.
 */
public class Pref {

    private static SharedPreferences fncGetPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return fncGetPref(context).getBoolean(key, defValue);
    }

    public static String getString(Context context, String key, String defValue) {
        // Returns defValue when the key is missing; a key stored with another type throws
        // ClassCastException.
        return fncGetPref(context).getString(key, defValue);
    }

    /**
     * Each call opens a new Editor, so separate put calls must each be committed; chaining further
     * puts on the returned Editor and committing once saves them together.
     */
    public static SharedPreferences.Editor putBoolean(Context context, String key, boolean value) {
        return fncGetPref(context).edit().putBoolean(key, value);
    }

    public static SharedPreferences.Editor putString(Context context, String key, String value) {
        return fncGetPref(context).edit().putString(key, value);
    }

    public static SharedPreferences.Editor remove(Context context, String key) {
        return fncGetPref(context).edit().remove(key);
    }
}
