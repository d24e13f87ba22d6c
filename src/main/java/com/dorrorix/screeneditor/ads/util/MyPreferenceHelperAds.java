package com.dorrorix.screeneditor.ads.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's stored settings and counters, in its default SharedPreferences.
 */
public class MyPreferenceHelperAds {
    public static final String PAY = "PAY";
    public static final String RateSuccess = "RateSuccess";
    public static final String use_trial = "use_trial";
    public static final String checkClickPay = "checkClickPay";
    public static final String mainSub = "mainSub";
    public static final String notifiSub = "notifiSub";
    public static final String notifi_old = "notifi_old";
    public static final String screen_first = "screen_first";
    public static final String share_first = "share_first";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Null while nothing is stored under key. */
    public static String getString(String key, Context context) {
        return prefs(context).getString(key, null);
    }

    public static void setString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBooleanValue(String key, Context context) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putBooleanValue(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getIntValue(String key, Context context) {
        return prefs(context).getInt(key, 0);
    }

    public static void putIntValue(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static int getInt(String key, Context context) {
        return getIntValue(key, context);
    }

    public static void setInt(String key, int value, Context context) {
        putIntValue(key, value, context);
    }
}
