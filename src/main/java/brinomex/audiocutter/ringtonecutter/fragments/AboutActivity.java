/*
 * Activity that builds a single TextView in code showing the app name followed by the installed
 * version name.
 */
package brinomex.audiocutter.ringtonecutter.fragments;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import brinomex.audiocutter.ringtonecutter.R;

/**
 * About screen, started by PreferencesActivity: shows the app's name and version.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        TextView textView = new TextView(this);
        String text = getString(R.string.app_name);
        try {
            // If the package lookup fails, the stack trace is printed and the text stays as the
            // app name alone.
            text += " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        textView.setText(text);
        setContentView(textView);
    }
}
