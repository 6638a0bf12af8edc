// Stand-in for the app's banner ad service (not rebuilt): no banner ever loads or shows.
package brinomex.audiocutter.ringtonecutter.proapp;

import android.app.Activity;
import android.view.View;

public class BannerAdManager {
    private static final BannerAdManager INSTANCE = new BannerAdManager();

    public static BannerAdManager getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity, View rootView) {
    }

    public void show() {
    }
}
