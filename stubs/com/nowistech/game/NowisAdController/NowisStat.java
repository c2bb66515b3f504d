/*
 * Stand-in for the maker's NowisStat statistics SDK, which can't be had: only the members the app calls.
 * Its settings come from the manifest's <meta-data>; each stat is logged with android.util.Log, not sent.
 */
package com.nowistech.game.NowisAdController;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.util.Locale;

public class NowisStat {
    public static final String TAG = "NowisStat";
    public static final String action_list = "list";
    public static final String action_view = "view";
    public static final String action_launch = "launch";
    public static final String action_bookmark = "bookmark";
    public static final String action_deny_adult = "deny_adult";

    private static NowisStat _instance;
    private Context mContext;
    private String mGameId;
    private String mDeviceId;
    private String mRegionId;

    public static NowisStat getInstance() {
        if (_instance == null) {
            _instance = new NowisStat();
        }
        return _instance;
    }

    public void init(Activity activity) {
        mContext = activity.getApplicationContext();
        mDeviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        mRegionId = Locale.getDefault().getCountry();
        mGameId = getResourceBundle("NOWIS_GAME_ID");
    }

    public String getMGameId() {
        return mGameId;
    }

    public void setMGameId(String gameId) {
        mGameId = gameId;
    }

    public String getMDeviceId() {
        return mDeviceId;
    }

    public String getMRegionId() {
        return mRegionId;
    }

    /** The manifest's meta-data value for key as a string, null when absent. */
    public String getResourceBundle(String key) {
        try {
            Bundle metaData = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public int getResourceBundleAsInt(String key) {
        String value = getResourceBundle(key);
        return value == null ? 0 : Integer.parseInt(value);
    }

    public void sendStat(String action) {
        sendStat(action, mGameId);
    }

    public void sendStat(String action, String gameId) {
        Log.i(TAG, action + " game=" + gameId + " device=" + mDeviceId + " region=" + mRegionId);
    }
}
