// Stand-in for the ads library's placement keys (not served). Each key names a remote-config value
// that common.RemoteConfigInitializer copies into common.Preferences.
package common;

public final class AdPlacement {

    public static final String OPEN_ADS = "OPEN_ADS";
    public static final String PREMIUM_ACTIVITY_REWARDED = "PREMIUM_ACTIVITY_REWARDED";
    public static final String SELECT_IMAGE_ACTIVITY_TOP_BANNER = "SELECT_IMAGE_ACTIVITY_TOP_BANNER";
    public static final String SELECT_IMAGE_TWO_ACTIVITY_TOP_BANNER = "SELECT_IMAGE_TWO_ACTIVITY_TOP_BANNER";
    public static final String TEMPLATES_ACTIVITY_TOP_BANNER = "TEMPLATES_ACTIVITY_TOP_BANNER";
    public static final String DESIGNER_INVITATION_ACTIVITY_TOP_BANNER = "DESIGNER_INVITATION_ACTIVITY_TOP_BANNER";

    private AdPlacement() {
    }
}
