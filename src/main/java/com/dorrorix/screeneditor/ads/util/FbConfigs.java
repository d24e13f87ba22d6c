package com.dorrorix.screeneditor.ads.util;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's remote settings: key_free and key_paid are the trial and paid subscription products,
 * countryRate the comma-separated lowercase country codes whose users are asked for a rating.
 */
public class FbConfigs {
    private static FbConfigs instance;
    private final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();

    private FbConfigs() {
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("key_free", "sub_week_trial");
        defaults.put("key_paid", "sub_week");
        defaults.put("countryRate", "vn,in");
        config.setDefaults(defaults);
    }

    public static synchronized FbConfigs getInstance() {
        if (instance == null) {
            instance = new FbConfigs();
        }
        return instance;
    }

    public FirebaseRemoteConfig getConfig() {
        return config;
    }
}
