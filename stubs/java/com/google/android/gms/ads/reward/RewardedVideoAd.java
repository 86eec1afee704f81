// Stand-in for Google Mobile Ads' rewarded video (not served): no ad ever loads or shows.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
    }

    /**
     * Does nothing here, while the SDK's loadAd fetches an ad and reports the outcome to the set
     * listener.
     */
    public void loadAd(String adUnitId, AdRequest request) {
    }

    public void pause(Context context) {
    }

    public void resume(Context context) {
    }

    public void destroy(Context context) {
    }
}
