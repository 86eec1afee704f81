// Stand-in for the interstitial ads manager (not served): no interstitial is ever due or shown.
package com.torrolin.invitationcardmaker.main;

public class InterstitialAdManager {

    private InterstitialAdManager() {
    }

    public static boolean showAdIfDue() {
        return false;
    }
}
