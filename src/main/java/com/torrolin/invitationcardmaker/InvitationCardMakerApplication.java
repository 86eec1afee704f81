/*
 * Sets up app-wide services when the process starts: event tracking, a consent manager built from
 * string resources, stored preferences, and an ad controller built step by step and hooked into
 * activity and process lifecycle events. One activity at a time can register a listener, and the
 * controller's visibility callback pushes its ready state to that listener on the main thread.
 * Consent changes from the privacy manager are forwarded to the controller, and a consent grant
 * reported by the controller sets up remote config once.
 */
package com.torrolin.invitationcardmaker;

import common.AdPlacement;
import common.EventTracker;
import common.Preferences;
import common.RemoteConfigInitializer;
import common.ShareListener;

import callback.VisibilityCallback;

import ads.AdController;

import theme.ThemeConfig;

import result.UnitResult;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import privacy.PrivacyManager;

public class InvitationCardMakerApplication extends Application {

    public Preferences preferences;
    public AdController adManager;

    private PrivacyManager privacyManager;
    private FirebaseRemoteConfig remoteConfig;

    private VisibilityCallback visibilityCallback;

    private Activity currentActivity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Callback yang menerima status kesiapan iklan */
    public interface AdReadyListener {
        void onAdReady(boolean isReady);
    }

    private AdReadyListener stateListener;

    /**
     * Re-posts itself to the main handler when called off the main thread. It then copies both
     * fields into locals, so an unregister running between the checks and the call cannot null
     * them. Nothing is sent when no activity is registered or the registered one is finishing or
     * destroyed, and the listener gets false whenever the controller failed to build.
     */
    private void notifyListener() {
        // Selalu dijalankan di main thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::notifyListener);
            return;
        }
        final Activity activity = currentActivity;
        final AdReadyListener listener = stateListener;

        if (activity == null || listener == null) return;
        if (activity.isFinishing() || activity.isDestroyed()) return;

        listener.onAdReady(adManager != null && adManager.isReady());
    }

    public PrivacyManager getPrivacyManager() { return privacyManager; }
    /**
     * With no privacy manager, consent counts as needed yet not given, so both checks fall back to
     * the stricter answer.
     */
    public boolean isConsentNeeded() { return privacyManager == null || privacyManager.needsConsent(); }
    public boolean isConsentGiven() { return privacyManager != null && privacyManager.hasConsent(); }

    /**
     * Dipanggil Activity untuk mendaftarkan diri sebagai listener AdController.
     * Langsung panggil onAdReady(status saat ini) setelah registrasi.
     */
    public void registerActivity(Activity activity, AdReadyListener listener) {
        // An activity that is already finishing or destroyed is ignored and any earlier
        // registration stays in place. Otherwise the new activity and listener replace the
        // previous pair.
        if (activity == null || listener == null || activity.isFinishing() || activity.isDestroyed()) return;
        currentActivity = activity;
        stateListener = listener;
        // Langsung sync status awal
        listener.onAdReady(adManager != null && adManager.isReady());
    }

    /**
     * Lepas referensi agar tidak ada memory leak.
     */
    public void unregisterActivity(Activity activity) {
        // Compares by reference, so an older activity unregistering after a newer one has
        // registered leaves the newer registration intact.
        if (currentActivity == activity) {
            currentActivity = null;
            stateListener = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        EventTracker.init(this);

        privacyManager = new PrivacyManager(
                this,
                getString(R.string.privacy_policy_title),
                getString(R.string.privacy_consent_message),
                getString(R.string.privacy_settings_label)
        );

        preferences = new Preferences(this);
        // Reads the stored open-ad count, defaulting to 0 when no value is stored, and passes it
        // to the open-ad setup below.
        int openAdsLimit = preferences.getInt(AdPlacement.OPEN_ADS, 0);
        try {
            adManager = AdController.create(this, true, getPackageName())
                    .withAppId(getString(R.string.ad_app_id))
                    .withBannerId(getString(R.string.banner_ad_unit_id))
                    .withInterstitialId(getString(R.string.interstitial_ad_unit_id))
                    .withRewardedId(getString(R.string.rewarded_ad_unit_id))
                    .withOpenAd(getString(R.string.open_ad_unit_id), openAdsLimit)
                    .withDebugLogging(false)
                    .withTestMode(false)
                    .withShareListener(new ShareListener())
                    .withTheme(new ThemeConfig(
                            R.drawable.ad_theme_icon,
                            R.mipmap.ic_launcher,
                            getResources().getString(R.string.ad_theme_label),
                            ContextCompat.getColor(this, R.color.ad_theme_background),
                            ContextCompat.getColor(this, R.color.ad_theme_button),
                            ContextCompat.getColor(this, R.color.ad_theme_button_text),
                            ContextCompat.getColor(this, R.color.ad_theme_accent),
                            ContextCompat.getColor(this, R.color.ad_theme_text)
                    ))
                    .build();

            // The controller is registered both for per-activity callbacks and as a process
            // lifecycle observer, and only when the build succeeded.
            registerActivityLifecycleCallbacks(adManager);
            ProcessLifecycleOwner.get().getLifecycle().addObserver(adManager);

        } catch (Exception | Error e) {
            e.getMessage();
            // Catat exception saat inisialisasi iklan gagal
            ShareListener listener = new ShareListener();
            listener.logException(e, "Exception");
        }

        // The lambda returns the unit result instance because the setter's callback type requires
        // a return value.
        privacyManager.setOnConsentChanged(granted -> {
            if (adManager != null) adManager.setConsent(granted);
            return UnitResult.INSTANCE;
        });

        visibilityCallback = new VisibilityCallback() {
            @Override
            public void onStateChanged(boolean isReady) {
                notifyListener();
            }

            @Override
            public void onConsentUpdated(boolean isGiven) {
                // Runs only on a grant and only while remoteConfig is still null, so repeated
                // grants skip it. The 3600-second minimum allows at most one fetch per hour.
                if (isGiven && remoteConfig == null) {
                    remoteConfig = FirebaseRemoteConfig.getInstance();
                    FirebaseRemoteConfigSettings configSettings =
                            new FirebaseRemoteConfigSettings.Builder()
                                    .setMinimumFetchIntervalInSeconds(3600)
                                    .build();
                    remoteConfig.setConfigSettingsAsync(configSettings);
                    remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

                    RemoteConfigInitializer initializer = new RemoteConfigInitializer(preferences);
                    initializer.initialize(remoteConfig);
                }
            }
        };

        // Without a built controller this callback is never attached, so neither the ready-state
        // pushes nor the remote config setup can happen.
        if (adManager != null) adManager.setVisibilityCallback(visibilityCallback);
    }
}
