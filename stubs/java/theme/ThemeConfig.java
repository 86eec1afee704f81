// Stand-in for the ads library's theme settings (not served). The stand-in ads.AdController shows
// nothing, so the values are not kept.
package theme;

public class ThemeConfig {

    public ThemeConfig(int iconDrawable, int appIcon, String label, int backgroundColor, int buttonColor,
                       int buttonTextColor, int accentColor, int textColor) {
    }
}
