/*
 * Singleton store for media sort-order strings in the default SharedPreferences, with a getter and
 * setter for the video key and the album-song key.
 */
package brinomex.audiocutter.ringtonecutter.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MediaRepository {
    private static MediaRepository instance;
    /**
     * Static and reassigned by every constructor call, so constructing an instance directly also
     * changes which preferences the shared instance reads.
     */
    private static SharedPreferences preferences;

    public MediaRepository(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static final MediaRepository getInstance(Context context) {
        if (instance == null) {
            // Passes the application context, so the long-lived preferences lookup is not tied to
            // the caller's short-lived context.
            instance = new MediaRepository(context.getApplicationContext());
        }
        return instance;
    }

    public final String getVideoSortOrder() {
        String value = preferences.getString("video_sort_order", "title");
        return value;
    }

    public void setVideoSortOrder(String sortOrder) {
        saveString("video_sort_order", sortOrder);
    }

    public final String getAlbumSongSortOrder() {
        String value = preferences.getString("album_song_sort_order", "track, title_key");
        return value;
    }

    private void saveString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // apply writes to disk asynchronously, but the getters see the new value in memory at
        // once.
        editor.apply();
    }

    public void setAlbumSongSortOrder(String sortOrder) {
        saveString("album_song_sort_order", sortOrder);
    }
}
