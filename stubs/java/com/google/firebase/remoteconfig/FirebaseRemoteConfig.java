// Stand-in for Firebase Remote Config (not served): nothing is ever fetched, and without a Context
// the XML defaults are not read, so every value is Firebase's static default 0.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
    }

    /**
     * The resource is ignored here, while Firebase would load it as the in-app defaults.
     */
    public void setDefaultsAsync(int resourceId) {
    }

    public long getLong(String key) {
        return 0;
    }
}
