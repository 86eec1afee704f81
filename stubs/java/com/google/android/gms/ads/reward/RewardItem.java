// Stand-in for Google Mobile Ads' reward (not served). No reward is ever granted.
package com.google.android.gms.ads.reward;

/**
 * Unlike the SDK's RewardItem, this one has no getType or getAmount.
 */
public interface RewardItem {
}
