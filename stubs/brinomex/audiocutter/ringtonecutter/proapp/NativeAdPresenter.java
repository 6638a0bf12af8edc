// Stand-in for the app's native ad screen shown on a home back press (the ad service is not
// rebuilt): there is never an ad to show, so the back press leaves the app.
package brinomex.audiocutter.ringtonecutter.proapp;

import android.app.Activity;

public class NativeAdPresenter {

    public static void show(Activity activity, NativeAdLoader loader) {
        activity.finish();
    }
}
