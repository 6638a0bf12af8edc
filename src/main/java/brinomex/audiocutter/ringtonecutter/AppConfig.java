/*
 * Application subclass whose onCreate stores itself and a new PrefsHelper in static fields and
 * initialises the ImageLoader singleton with its default configuration. The static getters only
 * return those fields, so they hold null until onCreate has run.
 */
package brinomex.audiocutter.ringtonecutter;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import brinomex.audiocutter.ringtonecutter.prefs.PrefsHelper;

/**
 * The Application: holds the app context and its default preferences, and sets up the image
 * loader that every list uses.
 */
public class AppConfig extends Application {
    private static AppConfig instance;
    private static PrefsHelper preferences;

    public static AppConfig getInstance() {
        return instance;
    }

    public static Context getContext() {
        // Throws NullPointerException if called before onCreate has set instance.
        return instance.getApplicationContext();
    }

    public static PrefsHelper getPreferences() {
        return preferences;
    }

    /**
     * Writes through the one static PrefsHelper, so the instance this is called on makes no
     * difference.
     */
    public void putBoolean(String key, boolean value) {
        preferences.writeBoolean(key, value);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        preferences = new PrefsHelper(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
