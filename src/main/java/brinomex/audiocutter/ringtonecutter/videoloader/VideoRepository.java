/*
 * Reads video entries from the Android media store and turns them into MediaItem objects. Every
 * query uses the same six-column projection, so columns 0 to 5 are id, display name, artist,
 * album, file path and duration wherever a cursor is read. The list queries first remove unwanted
 * rows from the store, restarting the query after each removal, then pass the cursor to
 * readVideos, which rewinds it, converts each row and closes it. getVideoByPath returns the first
 * matching entry or an empty MediaItem.
 */
package brinomex.audiocutter.ringtonecutter.videoloader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import brinomex.audiocutter.ringtonecutter.utils.MediaRepository;
import brinomex.audiocutter.ringtonecutter.utils.MediaUtils;
import brinomex.audiocutter.ringtonecutter.videolist.MediaItem;
import shared.debug.log.LogTags;

public class VideoRepository {
    public static ArrayList<MediaItem> getVideos(Context context) {
        Cursor cursor = queryVideos(context);
        // readVideos rewinds with moveToFirst, because queryVideos leaves the cursor past its last
        // row.
        return readVideos(cursor);
    }

    private static Cursor queryVideos(Context context) {
        String sortOrder = MediaRepository.getInstance(context).getVideoSortOrder();
        String[] mProjection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.ARTIST,
                MediaStore.Video.Media.ALBUM,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION,
        };
        ContentResolver contentResolver = context.getContentResolver();
        // The selection itself excludes rows with an empty title or a duration of '0'.
        Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mProjection, MediaStore.Video.Media.TITLE + " != '' AND " + MediaStore.Video.Media.DURATION + " !='0'", null, sortOrder);
        // Entries whose file is gone are removed, then the query starts over
        while (cursor != null && cursor.moveToNext()) {
            // Column 4 is the file path. A missing file sends its id to MediaUtils.deleteVideos.
            File file = new File(cursor.getString(4));
            if (!file.exists()) {
                long videoId=cursor.getLong(0);
                MediaUtils.deleteVideos(context, new long[]{videoId});
                // The old cursor is closed and the new one is read from its start.
                cursor.close();
                // The scan ends only after a full pass over a fresh cursor finds every file
                // present. The work therefore grows with the number of missing files times the
                // rows read before each one.
                cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mProjection, MediaStore.Video.Media.TITLE + " != '' AND " + MediaStore.Video.Media.DURATION + " !='0'", null, sortOrder);
            }
        }
        return cursor;
    }

    public static ArrayList<MediaItem> getVideosSorted(Context context, Boolean ringtone) {
        Cursor cursor = queryVideosSorted(context, ringtone);
        return readVideos(cursor);
    }


    public static MediaItem getVideoByPath(String path, Context context) {

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // Audio.Media.DATA and Video.Media.DATA both come from MediaColumns.DATA, so this matches
        // the video's file path exactly.
        String selection = MediaStore.Audio.Media.DATA + "=?";
         String[] selectionArgs = new String[]{
                path};
         String[] mProjection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.ARTIST,
                MediaStore.Video.Media.ALBUM,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION,

        };
        Cursor cursor = contentResolver.query(uri, mProjection, selection, selectionArgs, null);
        // Only the first matching row is read.
        if (cursor != null && cursor.getCount() > 0) {
            MediaItem video = readVideo(cursor);
            cursor.close();
            return video;
        }
        if (cursor != null) {
            cursor.close();
        }
        // No match or a null cursor gives the placeholder MediaItem with -1 ids and empty strings.
        return new MediaItem();
    }

    private static Cursor queryVideosSorted(Context context, Boolean ringtone) {
        String sortOrder;
        // A null ringtone throws on unboxing. true lists the newest additions first; false uses
        // the stored video sort order.
        if (!ringtone) {
            sortOrder = MediaRepository.getInstance(context).getVideoSortOrder();
        } else
            sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC";
        ArrayList<MediaItem> audioList = new ArrayList<MediaItem>();
        String[] mProjection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.ARTIST,
                MediaStore.Video.Media.ALBUM,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION,
        };
        ContentResolver contentResolver = context.getContentResolver();

        // Only entries whose path contains CV_Editor/video are listed, and the query applies no
        // title or duration filter.
        Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mProjection,
                MediaStore.Video.Media.DATA + " like ? ",
                new String[]{"%CV_Editor/video%"},
                sortOrder);
        // Outside the pro version, entries with zero duration are deleted and the query starts over
        while (cursor != null && cursor.moveToNext()) {
            // Column 5 is the duration. Zero-duration rows are deleted only when not the pro
            // version; otherwise they stay in the result.
            if (cursor.getInt(5) == 0) {
                if (!MediaUtils.isProVersion()) {
                    long videoId = cursor.getLong(0);
                    context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Video.Media._ID + "=?",
                            new String[]{String.valueOf(videoId)});
                    // Restarting after each delete rescans from the first row; the old cursor is
                    // closed first.
                    cursor.close();
                    cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mProjection,
                            MediaStore.Video.Media.DATA + " like ? ",
                            new String[]{"%CV_Editor/video%"},
                            sortOrder);

                }
            }
        }
        return cursor;
    }

    /**
     * Reads only the first row and closes the cursor; a null or empty cursor gives the placeholder
     * MediaItem.
     */
    private static MediaItem readVideo(Cursor cursor) {
        MediaItem video = new MediaItem();
        if (cursor != null && cursor.moveToFirst()) {
            long id = cursor.getLong(0);
            String title = cursor.getString(1);
            String artist = cursor.getString(2);
            String album = cursor.getString(3);
            String path = cursor.getString(4);
            int duration = cursor.getInt(5);
            // The media store id becomes videoId. mediaId stays -1, and the album goes into a
            // parameter that MediaItem does not store.
            video = new MediaItem(id, -1, -1, title, artist, album, duration, -1, path);
            Log.i(LogTags.TAG, "getVideoFor: " + video);
        }
        if (cursor != null) {
            cursor.close();
        }
        return video;
    }

    /**
     * Converts each row in cursor order and closes the cursor; a null or empty cursor yields an
     * empty list.
     */
    private static ArrayList<MediaItem> readVideos(Cursor cursor) {
        ArrayList<MediaItem> result = new ArrayList<MediaItem>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(0);
                String title = cursor.getString(1);
                String artist = cursor.getString(2);
                String album = cursor.getString(3);
                String path = cursor.getString(4);
                int duration = cursor.getInt(5);
                MediaItem video = new MediaItem(id,-1,-1, title, artist, album, duration, -1, path);
                result.add(video);
            }
            while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

}
