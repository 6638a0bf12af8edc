package brinomex.audiocutter.ringtonecutter.videolist;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

import brinomex.audiocutter.ringtonecutter.utils.MediaRepository;
import brinomex.audiocutter.ringtonecutter.utils.MediaUtils;

/**
 * Loads audio rows from MediaStore into MediaItem objects, as VideoRepository does for video.
 * mediaId holds the album id, which the lists use for the album art.
 */
public class AudioLoader {
    private static final String[] PROJECTION = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ALBUM_ID,
    };

    /**
     * All audio in the stored audio sort order. Rows whose file is gone are removed from MediaStore
     * and left out.
     */
    public static ArrayList<MediaItem> loadAudios(Context context) {
        String sortOrder = MediaRepository.getInstance(context).getAlbumSongSortOrder();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                MediaStore.Audio.Media.TITLE + " != '' AND " + MediaStore.Audio.Media.DURATION + " != '0'", null, sortOrder);
        ArrayList<MediaItem> result = new ArrayList<MediaItem>();
        ArrayList<Long> goneIds = new ArrayList<Long>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (new File(cursor.getString(4)).exists()) {
                    result.add(readAudio(cursor));
                } else {
                    goneIds.add(cursor.getLong(0));
                }
            }
            cursor.close();
        }
        if (!goneIds.isEmpty()) {
            long[] ids = new long[goneIds.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = goneIds.get(i);
            }
            MediaUtils.deleteAudios(context, ids);
        }
        return result;
    }

    /**
     * The app's own outputs under CV_Editor/audio. Ringtone mode lists newest first; otherwise the
     * stored sort order applies. Outside the pro version rows with zero duration are removed.
     */
    public static ArrayList<MediaItem> getAudios(Context context, Boolean ringtone) {
        String sortOrder;
        if (!ringtone) {
            sortOrder = MediaRepository.getInstance(context).getAlbumSongSortOrder();
        } else
            sortOrder = MediaStore.Audio.Media.DATE_ADDED + " DESC";
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                MediaStore.Audio.Media.DATA + " like ? ", new String[]{"%CV_Editor/audio%"}, sortOrder);
        ArrayList<MediaItem> result = new ArrayList<MediaItem>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (cursor.getInt(5) == 0 && !MediaUtils.isProVersion()) {
                    resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID + "=?",
                            new String[]{String.valueOf(cursor.getLong(0))});
                } else {
                    result.add(readAudio(cursor));
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Loads ahead so the select screens open faster: the app's outputs in ringtone mode, otherwise
     * all audio.
     */
    public static ArrayList<MediaItem> preloadAudios(Context context, Boolean ringtone) {
        return ringtone ? getAudios(context, true) : loadAudios(context);
    }

    private static MediaItem readAudio(Cursor cursor) {
        return new MediaItem(cursor.getLong(0), cursor.getLong(6), -1, cursor.getString(1), cursor.getString(2),
                cursor.getString(3), cursor.getInt(5), -1, cursor.getString(4));
    }
}
