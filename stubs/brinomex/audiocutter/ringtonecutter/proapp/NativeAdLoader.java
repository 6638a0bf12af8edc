// Stand-in for the app's native ad loader used on the home back press (the ad service is not
// rebuilt): it never loads an ad.
package brinomex.audiocutter.ringtonecutter.proapp;

import android.app.Activity;

public class NativeAdLoader {

    public NativeAdLoader(Activity activity) {
    }
}
