// Stand-in for the app's native ad holder used by the exit dialog (the ad service is not rebuilt):
// it never holds an ad.
package brinomex.audiocutter.ringtonecutter.proapp;

import android.app.Activity;

public class NativeAdHolder {

    public NativeAdHolder(Activity activity) {
    }
}
