// Stand-in for the ads library's controller (not served): no ad is ever ready, no banner or
// rewarded ad is ever shown and no reward is granted.
package ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleObserver;

import billing.BillingPaywall;
import callback.VisibilityCallback;
import common.ShareListener;
import theme.ThemeConfig;

public class AdController implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    public static Builder create(Context context, boolean enabled, String packageName) {
        return new Builder();
    }

    public static class Builder {

        public Builder withAppId(String appId) {
            return this;
        }

        public Builder withBannerId(String bannerId) {
            return this;
        }

        public Builder withInterstitialId(String interstitialId) {
            return this;
        }

        public Builder withRewardedId(String rewardedId) {
            return this;
        }

        public Builder withOpenAd(String openAdId, int limit) {
            return this;
        }

        public Builder withDebugLogging(boolean debug) {
            return this;
        }

        public Builder withTestMode(boolean testMode) {
            return this;
        }

        public Builder withShareListener(ShareListener listener) {
            return this;
        }

        public Builder withTheme(ThemeConfig theme) {
            return this;
        }

        public AdController build() {
            return new AdController();
        }
    }

    public boolean isReady() {
        return false;
    }

    public boolean isAdsEnabled() {
        return false;
    }

    public void setConsent(boolean granted) {
    }

    public void updateConsent(boolean needed) {
    }

    public void setVisibilityCallback(VisibilityCallback callback) {
    }

    /** Returns null: no banner is ever loaded. */
    public BannerAdHandle loadBanner(ViewGroup container, int placement, boolean top) {
        return null;
    }

    /** Returns false: no rewarded ad is available, so the callback is never rewarded. */
    public Boolean showRewardedAd(Activity activity, int count, BillingPaywall.Callback callback) {
        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
