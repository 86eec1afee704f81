/*
 * Copies each listed ad placement key from Firebase Remote Config into Preferences under the same
 * name. Screens then read stable values from preferences rather than querying remote config.
 */
package common;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Copies the ad placement values from remote config into the preferences, where the screens read
 * them.
 */
public class RemoteConfigInitializer {

    private static final String[] PLACEMENT_KEYS = {
            AdPlacement.OPEN_ADS,
            AdPlacement.PREMIUM_ACTIVITY_REWARDED,
            AdPlacement.SELECT_IMAGE_ACTIVITY_TOP_BANNER,
            AdPlacement.SELECT_IMAGE_TWO_ACTIVITY_TOP_BANNER,
            AdPlacement.TEMPLATES_ACTIVITY_TOP_BANNER,
            AdPlacement.DESIGNER_INVITATION_ACTIVITY_TOP_BANNER
    };

    private final Preferences preferences;

    public RemoteConfigInitializer(Preferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Should be called after the config is fetched and activated, or the stored values are the
     * defaults. A key with no remote or default value reads as 0.
     */
    public void initialize(FirebaseRemoteConfig remoteConfig) {
        for (String key : PLACEMENT_KEYS) {
            // Narrowing the long to an int keeps only its low 32 bits.
            preferences.putInt(key, (int) remoteConfig.getLong(key));
        }
    }
}
