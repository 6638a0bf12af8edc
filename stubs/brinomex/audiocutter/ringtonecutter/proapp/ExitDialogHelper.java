// Stand-in for the app's exit dialog with a native ad (the ad service is not rebuilt): there is
// never an ad to show, so the back press leaves the app.
package brinomex.audiocutter.ringtonecutter.proapp;

import android.app.Activity;

public class ExitDialogHelper {

    public static void showExitDialog(Activity activity, NativeAdHolder holder) {
        activity.finish();
    }
}
