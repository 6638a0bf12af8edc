package brinomex.audiocutter.ringtonecutter.proapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import brinomex.audiocutter.ringtonecutter.R;

/**
 * Opens a mail to support about a request the Pro screen could not process.
 */
public class EmailHelper {

    public static void contactSupport(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " - " + activity.getString(R.string.vip_support));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.contact_support)));
    }
}
