// Stand-in for the ads library's state callback (not served). The stand-in ads.AdController never
// calls it.
package callback;

public interface VisibilityCallback {

    void onStateChanged(boolean isReady);

    void onConsentUpdated(boolean isGiven);
}
