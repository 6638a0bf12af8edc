// Stand-in for the app's banner ad helper (the ad service is not rebuilt): no banner loads, the
// AdView stays empty.
package brinomex.audiocutter.ringtonecutter.proapp;

import android.app.Activity;

import com.google.android.gms.ads.AdView;

public class BannerAdHelper {

    public BannerAdHelper(Activity activity, AdView adView) {
    }

    public void loadAd() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void destroy() {
    }
}
