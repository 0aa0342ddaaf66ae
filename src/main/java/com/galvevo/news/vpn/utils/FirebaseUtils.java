package com.galvevo.news.vpn.utils;

import android.os.Bundle;

import com.galvevo.news.vpn.App;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Collections;
import java.util.Map;

/**
 * Analytics events, logged to Firebase Analytics. init must run before any report.
 */
public class FirebaseUtils {
    private static FirebaseUtils sInstance;
    private App app;

    public static FirebaseUtils getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseUtils();
        }
        return sInstance;
    }

    /**
     * Only keeps the app: the analytics instance is fetched on the first report, once App has
     * initialized Firebase.
     */
    public void init(App app) {
        this.app = app;
    }

    public void report(String event) {
        report(event, Collections.<String, Object>emptyMap());
    }

    public void report(String event, String key, String value) {
        report(event, Collections.singletonMap(key, value));
    }

    /**
     * Each value is logged as text (String.valueOf), so any value type is accepted.
     */
    public void report(String event, Map<String, ?> params) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, ?> param : params.entrySet()) {
            bundle.putString(param.getKey(), String.valueOf(param.getValue()));
        }
        FirebaseAnalytics.getInstance(app).logEvent(event, bundle);
    }
}
