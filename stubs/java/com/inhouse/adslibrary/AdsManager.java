// Stand-in for the in-house ads library (not served): no interstitial or app list ever loads or
// shows.
package com.inhouse.adslibrary;

import android.content.Context;

public class AdsManager {

    public AdsManager(Context context, String packageName, String devName) {
    }

    public static boolean isAdLoaded() {
        return false;
    }

    public static boolean isAppListLoaded() {
        return false;
    }

    public static void showAd(Context context, String packageName, String devName) {
    }

    public void loadAd() {
    }

    public void prepareAds() {
    }
}
