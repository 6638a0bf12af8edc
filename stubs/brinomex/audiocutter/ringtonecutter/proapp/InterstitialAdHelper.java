// Stand-in for the app's interstitial ad helper (the ad service is not rebuilt): no ad ever loads,
// so no ad is ever due and callers take their no-ad branch. A listener handed over anyway is
// told at once that the (absent) ad is dismissed.
package brinomex.audiocutter.ringtonecutter.proapp;

import android.content.Context;

public class InterstitialAdHelper {

    public interface AdDismissListener {
        void onAdDismissed();
    }

    public void init(Context context) {
    }

    public void loadAd(Context context) {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean shouldShowFirstAd() {
        return false;
    }

    public boolean shouldShowSecondAd() {
        return false;
    }

    public void setListener(AdDismissListener listener) {
        listener.onAdDismissed();
    }

    public void showAd(AdDismissListener listener) {
        listener.onAdDismissed();
    }

    public void showIfLoaded() {
    }
}
