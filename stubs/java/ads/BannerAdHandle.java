// Stand-in for the ads library's banner handle (not served). The stand-in ads.AdController never
// loads a banner, so no handle is ever created.
package ads;

public interface BannerAdHandle {

    void destroy();

    void pause();

    void resume();
}
