// Stands in for the Android media store that the Robolectric host lacks: a SQLite-backed provider
// under authority "media" answering content://media/<volume>/{audio,video,images}/media[/id].
// Not registered in the manifest; the start and the tests register it with
// Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
package host.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Keeps rows in an in-memory SQLite database, because the helper is given no file name, so the
 * rows are lost with the provider. Any volume name maps to the same three tables, where the
 * phone's media provider keeps separate volumes and many more tables. A path other than
 * <volume>/audio, video or images/media[/id] gives null or 0 here instead of an error. Insert
 * takes a missing display name, size and modification time from the file at _data, the title from
 * the name without its last extension, and title_key by lowercasing the title; the phone fills
 * these by scanning the file.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
            + " title_key TEXT, _display_name TEXT, artist TEXT, album TEXT, album_id INTEGER, track INTEGER,"
            + " duration INTEGER, _size INTEGER, mime_type TEXT, date_added INTEGER, date_modified INTEGER,"
            + " width INTEGER, height INTEGER, is_music INTEGER, is_ringtone INTEGER, is_alarm INTEGER,"
            + " is_notification INTEGER)";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio " + COLUMNS);
                db.execSQL("CREATE TABLE video " + COLUMNS);
                db.execSQL("CREATE TABLE images " + COLUMNS);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** content://media/<volume>/<audio|video|images>/media[/id] -> table name; anything else is unknown. */
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3 || !segments.get(2).equals("media")) return null;
        String type = segments.get(1);
        return type.equals("audio") || type.equals("video") || type.equals("images") ? type : null;
    }

    private static boolean hasId(Uri uri) {
        return uri.getPathSegments().size() > 3;
    }

    private static String where(Uri uri, String selection) {
        if (!hasId(uri)) return selection;
        String byId = "_id=" + ContentUris.parseId(uri);
        return selection == null || selection.isEmpty() ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        if (table == null) return null;
        Cursor cursor = helper.getReadableDatabase().query(table, projection, where(uri, selection), selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        if (table == null) return null;
        ContentValues row = new ContentValues(values);
        // What the phone's scanner fills in when the caller leaves it out.
        String data = row.getAsString("_data");
        if (data != null) {
            File file = new File(data);
            if (!row.containsKey("_display_name")) row.put("_display_name", file.getName());
            if (!row.containsKey("_size")) row.put("_size", file.length());
            if (!row.containsKey("date_modified")) row.put("date_modified", file.lastModified() / 1000);
        }
        if (!row.containsKey("title") && row.getAsString("_display_name") != null) {
            String name = row.getAsString("_display_name");
            row.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        }
        if (!row.containsKey("title_key") && row.getAsString("title") != null) {
            row.put("title_key", row.getAsString("title").toLowerCase());
        }
        if (!row.containsKey("date_added")) row.put("date_added", System.currentTimeMillis() / 1000);
        long id = helper.getWritableDatabase().insert(table, null, row);
        if (id < 0) return null;
        Uri base = hasId(uri) ? uri.buildUpon().path(uri.getPath().substring(0, uri.getPath().lastIndexOf('/'))).build() : uri;
        Uri result = ContentUris.withAppendedId(base, id);
        getContext().getContentResolver().notifyChange(result, null);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        if (table == null) return 0;
        int count = helper.getWritableDatabase().update(table, values, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        if (table == null) return 0;
        int count = helper.getWritableDatabase().delete(table, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String table = table(uri);
        if (table == null || !hasId(uri)) return null;
        try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** Opens the file named by the row's _data. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String table = table(uri);
        if (table == null || !hasId(uri)) throw new FileNotFoundException(uri.toString());
        String path = null;
        try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
            if (cursor.moveToFirst()) path = cursor.getString(0);
        }
        if (path == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }
}
