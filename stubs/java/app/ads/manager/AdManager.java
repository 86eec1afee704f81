// Stand-in for the texture screen's ads manager (not served): no ad is ever preloaded or shown.
package app.ads.manager;

import android.content.Context;

public class AdManager {

    private static final AdManager INSTANCE = new AdManager();

    public static AdManager getInstance(Context context) {
        return INSTANCE;
    }

    public void preload() {
    }

    public void show() {
    }
}
