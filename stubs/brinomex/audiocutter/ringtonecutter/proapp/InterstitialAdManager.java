// Stand-in for the app's interstitial ad service (not rebuilt): no ad ever loads, isAdLoaded is always
// false, so callers take their no-ad branch.
package brinomex.audiocutter.ringtonecutter.proapp;

import android.app.Activity;

public class InterstitialAdManager {
    private static final InterstitialAdManager INSTANCE = new InterstitialAdManager();

    public static InterstitialAdManager getInstance() {
        return INSTANCE;
    }

    public void loadAd(String adUnitId) {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void setAdCallback(AdCallback adCallback) {
    }

    public void showAd(Activity activity) {
    }
}
