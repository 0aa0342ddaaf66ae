package com.galvevo.news.vpn.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings kept in SharedPreferences. init must run before any other call.
 */
public class PreferenceHelper {
    private static final String PREFERENCE_NAME = "app_settings";
    private static final String KEY_SERVER_NODE_LIST_RAW_DATA = "server_node_list_raw_data";
    private static final String KEY_RATING_APP = "rating_app";
    private static PreferenceHelper sInstance;
    private SharedPreferences preferences;

    public static PreferenceHelper getInstance() {
        if (sInstance == null) {
            sInstance = new PreferenceHelper();
        }
        return sInstance;
    }

    public void init(Context context) {
        preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The encrypted node list as the node API last sent it, or "" when none was kept.
     */
    public String getServerNodeListRawData() {
        return preferences.getString(KEY_SERVER_NODE_LIST_RAW_DATA, "");
    }

    public void setServerNodeListRawData(String rawData) {
        preferences.edit().putString(KEY_SERVER_NODE_LIST_RAW_DATA, rawData).apply();
    }

    public void setRatingApp(boolean rated) {
        preferences.edit().putBoolean(KEY_RATING_APP, rated).apply();
    }
}
