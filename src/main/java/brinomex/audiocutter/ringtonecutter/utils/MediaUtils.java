/*
 * Static helpers for a media editing app: they read and write display preferences in the default
 * SharedPreferences (view mode, colors, background image path), pick output file paths on external
 * storage, delete or update MediaStore rows for audio and video, and show MaterialDialog prompts
 * for delete, properties, set-as-ringtone and open-file. Progress parsing shares one static value:
 * setTotalDuration must run before getSpeedRatio, because the percent is computed against it. For
 * the background image, saveDrawableAsTemp writes a PNG through saveBitmap, then setImageViewPath
 * stores its path, and getImageViewPath and setWindowBackground read it back later. The delete
 * dialog posts a sticky RefreshEvent after every route it takes.
 */
package brinomex.audiocutter.ringtonecutter.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import brinomex.audiocutter.ringtonecutter.AppConfig;
import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.activities.MainActivity;
import brinomex.audiocutter.ringtonecutter.videolist.MediaItem;
import brinomex.audiocutter.ringtonecutter.videolist.VideoListAdapter;
import brinomex.audiocutter.ringtonecutter.proapp.InterstitialAdHelper;

/**
 * Holds only static members; the mutable static state is totalDurationMs and premiumStatus, and
 * every caller in the process shares it.
 */
public class MediaUtils {
  // Starts the prepared player muted and without looping
  public static MediaPlayer.OnPreparedListener
      silentPreparedListener = new MediaPlayer.OnPreparedListener() {
          @Override
          public void onPrepared(MediaPlayer mp) {
              try {
                  if (mp.isPlaying()) {
                      mp.stop();
                      mp.release();
                      mp = new MediaPlayer();
                  }
                  // A volume of 0.0 on both the left and right channels mutes the output while
                  // playback still advances.
                  mp.setVolume(0.0F, 0.0F);

                  mp.setLooping(false);
                  mp.start();
              } catch (Exception e) {
                  e.printStackTrace();
              }
          }
      };

  /**
   * Arrays.asList returns a fixed-size list: entries can be replaced with set, but adding or
   * removing throws.
   */
  public static final List<String> testDeviceHashes = Arrays
      .asList("209F06064240D11AE0D07087325B70C6", "D015C8F42E30404DED7C15B1056CBA6C",
          "2FCF8ECDD1822996C52346A08FED5094", "259E484EDDC2A074EECAFF67E150B83E", "B3EEABB8EE11C2BE770B684D95219ECB");

  /**
   * Total media length in milliseconds; setTotalDuration writes it and getSpeedRatio divides by
   * it, so it must be set before progress lines are parsed.
   */
  static long totalDurationMs;

  public static Uri getAlbumArtUri(long albumId) {
    return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
  }

  /**
   * True on API 23 and above.
   */
  public static boolean isAtLeastMarshmallow() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  /**
   * True on API 26 and above.
   */
  public static boolean isAtLeastOreo() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }

  /**
   * When no path was saved, it falls back to an android.resource URI for R.drawable.temp;
   * setImageViewPath writes this key.
   */
  public static String getImageViewPath(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getString("CV_IMAGE_VIEW", getResourceUri(R.drawable.temp));
  }

  /**
   * Reads IS_PREMIUM through the app's own preference wrapper and returns false when the key was
   * never written.
   */
  public static boolean isProVersion() {
    return AppConfig.getPreferences().readBoolean("IS_PREMIUM", false);
  }

  /**
   * When the key is absent, the returned int is the resource id R.color.white; a stored value is
   * returned as written.
   */
  public static int getGradientTextColor(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getInt("GRADIENT_TEXT_COLOR", R.color.white);
  }

  // 101 = gradient, 102 = image, 103 = plain background
  public static int getViewMode(Context context) {
    // Gradient wins when both flags are true; with nothing stored, isGradientView is false and
    // isImageView defaults to true, so the result is 102.
    if (isGradientView(context))
      return 101;
    else if (isImageView(context))
      return 102;
    else
      return 103;
  }

  public static boolean isGradientView(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("IS_GRADIENT_VIEW", false);
  }

  /**
   * Defaults to true, so image mode stays on until this flag is written as false.
   */
  public static boolean isImageView(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("IS_IMAGE_VIEW", true);
  }

  /**
   * The dialog only opens the system write-settings screen when OK is pressed; it grants nothing
   * itself, and the user can dismiss it.
   */
  public static void showWriteSettingsDialog(Context context) {
    MaterialDialog.Builder builderSingle = new MaterialDialog.Builder(context);
    builderSingle.content(context.getResources().getString(R.string.permission));

    builderSingle.cancelable(true);
    builderSingle.positiveText(R.string.alert_ok_button);
    builderSingle.onPositive(new MaterialDialog.SingleButtonCallback() {

      @Override
      public void onClick(MaterialDialog dialog, DialogAction which) {

        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // A package: URI built from this app's package name takes the settings screen straight to
        // this app's entry.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
      }
    });
    builderSingle.show();
  }

  /**
   * commit writes synchronously and its boolean result is dropped; setImageViewPath uses apply
   * instead.
   */
  public static void commitPreferences(SharedPreferences.Editor edit) {
    edit.commit();
  }

  /**
   * A milliseconds-to-milliseconds conversion leaves the number as it is and only widens it to
   * long, e.g. 90000 stays 90000.
   */
  public static void setTotalDuration(int durationMs) {
    totalDurationMs = TimeUnit.MILLISECONDS.toMillis(durationMs);
  }

  /**
   * Splits milliseconds with integer division and drops the sub-second remainder; hours are not
   * wrapped. E.g. 3725000 gives 1 h, 2 min, 5 s, so "1:02:05", while 65000 has 0 hours and gives
   * "01:05".
   */
  public static String formatDuration(int duration) {
    int seconds = (duration / 1000) % 60;
    int minutes = (duration / (1000 * 60)) % 60;
    int hrs = (duration / (1000 * 60 * 60));
    final Formatter format = new Formatter();
    if (hrs == 0) {
      return format.format("%02d:%02d", minutes, seconds).toString();
    } else {
      return format.format("%d:%02d:%02d", hrs, minutes, seconds).toString();
    }
  }

  /**
   * Lazy cache for isPremiumUser; null means it has not been computed yet in this process.
   */
  public static Boolean premiumStatus = null;

  /**
   * The first call writes IS_PREMIUM as false to preferences and caches true; later calls return
   * the cached value without touching preferences.
   */
  public static boolean isPremiumUser() {
    if (premiumStatus == null) {
      AppConfig.getPreferences().writeBoolean("IS_PREMIUM", false);
      premiumStatus = true;
    }

    return premiumStatus;
  }

  /**
   * Returns one of two color resource ids: the first when a gradient or image background is
   * active, the second for plain mode.
   */
  public static int getBackgroundColor(Context context) {
    if (isGradientView(context) || isImageView(context))
      return R.color.white_transparent;
    else
      return R.color.grey900transparent;
  }

  public static boolean isTestLab() {
    // Calling equals on the literal makes a missing (null) setting return false instead of
    // throwing.
    if ("true".equals(Settings.System.getString(AppConfig.getContext().getContentResolver(), "firebase.test.lab"))) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns {name, path}. The name keeps only the letters and digits of fileName, and extension is
   * appended as the suffix. For example, "My Song!" with ".mp3" tries "MySong.mp3", then
   * "MySong1.mp3", and so on.
   */
  public static String[] createOutputPath(CharSequence fileName, String extension, String type_file) {
    // Index 0 gets the name of the last candidate tried; index 1 stays null if all 100 candidates
    // can be opened.
    String[] RootPathArr = new String[2];
    String RootPathString = Environment.getExternalStorageDirectory().getPath();

    // Makes sure exactly one slash joins the storage root and the subfolder.
    if (!RootPathString.endsWith("/")) {
      RootPathString = RootPathString + "/";
    }
    // Any type_file other than "AUDIO" goes to the video folder.
    String RootPath = RootPathString + (type_file.equals("AUDIO") ? "CV_Editor/audio/" : "CV_Editor/video/");
    File RootFile = new File(RootPath);
    // The result of mkdirs is ignored; the isDirectory check below decides whether the folder is
    // usable, which also covers a folder that already existed.
    RootFile.mkdirs();

    // fall back to the storage root when the folder can't be created
    if (!RootFile.isDirectory())
      RootPath = RootPathString;

    String outPath = null;
    String result = "";

    // With no letters or digits the name becomes empty, so the first path tried is just RootPath +
    // extension.
    for (int i = 0; i < fileName.length(); i++) {
      if (Character.isLetterOrDigit(fileName.charAt(i))) {
        result += fileName.charAt(i);
      }
    }
    // From here on fileName holds a String, so the later toString calls return it unchanged.
    fileName = result;

    // first name that can't be opened for reading is free
    for (int count = 0; count < 100; count++) {
      String testPath;
      String testName;
      // The counter sits before the extension and only from the second try on: "Song.mp3",
      // "Song1.mp3", up to "Song99.mp3".
      if (count > 0) {

        testPath = RootPath + fileName + count + extension;
        testName = fileName.toString() + count;
      } else {
        testPath = RootPath + fileName + extension;
        testName = fileName.toString();
      }
      RootPathArr[0] = testName;
      try {
        // Any exception counts as free, so a file that exists but cannot be read is also chosen.
        RandomAccessFile f1 = new RandomAccessFile(new File(testPath), "r");
        f1.close();
      } catch (Exception ignored) {
        outPath = testPath;
        break;
      }
    }
    RootPathArr[1] = outPath;


    return RootPathArr;
  }

  /**
   * Two passes over one cursor: first each MediaStore row is deleted by id, then the file at each
   * row's DATA path is removed.
   */
  public static void deleteVideos(Context context, long[] mVideosList) {
    String[] cols_video = new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
        BaseColumns._ID};
    StringBuilder where = new StringBuilder();
    where.append("_id IN (");
    // Builds an IN list from the numeric ids, e.g. {3, 7, 9} gives "_id IN (3,7,9)".
    for (int i = 0; i < mVideosList.length; i++) {
      where.append(mVideosList[i]);
      if (i < mVideosList.length - 1) {
        where.append(",");
      }
    }
    where.append(")");
    // The projection puts the id in column 0 and the file path in column 1; both loops below read
    // by those positions.
    Cursor c = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cols_video, where.toString(), null, null);

    if (c != null) {

      // remove selected tracks from the database
      c.moveToFirst();
      while (!c.isAfterLast()) {
        // Dumps the whole cursor to the verbose log on every iteration.
        Log.v("Cursor Object", DatabaseUtils.dumpCursorToString(c));

        // Each row is deleted through its own item URI, built from the id in column 0.
        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            Long.parseLong(c.getString(0)));
        context.getContentResolver().delete(uri, null, null);

        c.moveToNext();
      }

      // remove files from card
      c.moveToFirst();
      while (!c.isAfterLast()) {
        String name = c.getString(1);
        File f = new File(name);
        // The success branch and the SecurityException branch both advance the cursor, so one file
        // that cannot be removed does not stop the loop.
        try {
          if (!f.delete()) {
            Log.e("VideoUtils", "Failed to delete file " + name);
          }
          c.moveToNext();
        } catch (SecurityException ignored) {
          c.moveToNext();
        }
      }
      c.close();
    }

    // One change notification covers the whole media authority after all deletes; it is sent even
    // when the query returned null.
    context.getContentResolver().notifyChange(Uri.parse("content://media"), null);

  }

  /**
   * The default is a drawable resource id, used when no gradient color was stored.
   */
  public static int getGradientViewColor(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getInt("GRADIENT_VIEW_COLOR", R.drawable.background_1);
  }

  /**
   * typeOrPath picks the route: "AUDIO" deletes ids as audio even when an adapter is passed;
   * otherwise a non-null adapter deletes ids as videos.
   */
  public static void showDeleteDialog(final Context context, final MediaItem mediaItem, final long[] ids,
      final VideoListAdapter adapter, final String typeOrPath) {
    MaterialDialog.Builder builderSingle = new MaterialDialog.Builder(context);
    builderSingle.title(context.getString(R.string.delete_music));
    builderSingle.content(context.getString(R.string.confirm_delete) + " " + mediaItem.title + " ?");
    builderSingle.positiveText(context.getString(R.string.delete_music));
    builderSingle.negativeText(context.getString(R.string.cancel));

    builderSingle.onPositive(new MaterialDialog.SingleButtonCallback() {

      @Override
      public void onClick(MaterialDialog dialog, DialogAction which) {
        if (typeOrPath.equals("AUDIO")) {
          deleteAudios(context, ids);
        } else if (adapter == null) {
          // without an adapter the string is the path of the video to remove
          context.getContentResolver()
              .delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{typeOrPath});
        } else {
          deleteVideos(context, ids);
        }
        // A sticky event stays on the bus, so a subscriber that registers after the dialog closes
        // still gets the refresh; it is posted whichever route ran.
        EventBus.getDefault().postSticky(new RefreshEvent());
      }
    });

    builderSingle.onNegative(new MaterialDialog.SingleButtonCallback() {

      @Override
      public void onClick(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
      }
    });

    builderSingle.show();
  }

  /**
   * Labels come from the R.array.ids string array and are matched to values by position, so that
   * array needs at least as many entries as names.
   */
  public static void showFileProperties(Context context, final MediaItem mediaItem, final String mediaType) {

    File file = new File(mediaItem.path);
    // Size is truncated to whole units and switches to MB only from 1 MB up, e.g. 900,000 bytes
    // shows 878 KB, and 1,572,864 bytes is 1536 KB, which shows as 1 MB.
    long sizeKb = file.length() / 1024;
    long sizeMb = sizeKb / 1024;
    String sizeText = "";

    if (sizeMb == 0) {
      sizeText = sizeKb + context.getResources().getString(R.string.kb);
    } else {
      sizeText = sizeMb + context.getResources().getString(R.string.mb);
    }
    String[] labels = context.getResources().getStringArray(R.array.ids);
    // For a missing file, length and lastModified both return 0, so the size reads 0 KB and the
    // date is the epoch.
    final String[] names = {mediaItem.title, mediaItem.path, sizeText, mediaType, "" + new Date(file.lastModified())};

    MaterialDialog.Builder builderSingle = new MaterialDialog.Builder(context);
    builderSingle.title(context.getResources().getString(R.string.properties));
    builderSingle.positiveText(context.getResources().getString(R.string.cancel));

    builderSingle.adapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

      InfoViewHolder holder;


      @Override
      public int getItemCount() {
        // One row for each entry of names, so five rows.
        return names.length;
      }

      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.infoview, null);
        holder = new InfoViewHolder(view);
        return holder;
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder2, int position) {

        holder.nameView.setText(names[position]);
        holder.idView.setText(labels[position] + " ");

      }


      // Holds one row's label view (R.id.id) and value view (R.id.name).
      class InfoViewHolder extends RecyclerView.ViewHolder {
        TextView idView;
        TextView nameView;

        public InfoViewHolder(View itemView) {
          super(itemView);
          idView = itemView.findViewById(R.id.id);
          nameView = itemView.findViewById(R.id.name);

        }
      }
    }, new LinearLayoutManager(context));


    // The positive button carries the cancel label and only closes the dialog.
    builderSingle.onPositive(new MaterialDialog.SingleButtonCallback() {

      @Override
      public void onClick(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
      }
    });
    builderSingle.show();

  }

  /**
   * Unlike the other color getters, the fallback here is a color int parsed from hex, not a
   * resource id.
   */
  public static int getGradientSubTextColor(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getInt("GRADIENT_SUB_TEXT_COLOR", Color.parseColor("#ffb701"));

  }

  /**
   * The radio buttons in R.layout.alert_view choose whether the audio becomes the ringtone, alarm
   * or notification sound; the choice is applied only on OK.
   */
  public static void showSetAsDialog(final Context context, final MediaItem mediaItem) {
    MaterialDialog.Builder builderSingle = new MaterialDialog.Builder(context);
    builderSingle.title(context.getString(R.string.file_set));
    builderSingle.positiveText(context.getString(R.string.alert_ok_button));
    builderSingle.negativeText(context.getString(R.string.cancel));
    builderSingle.customView(R.layout.alert_view, false);

    builderSingle.onPositive(new MaterialDialog.SingleButtonCallback() {

      @Override
      public void onClick(MaterialDialog dialog, DialogAction which) {

        RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.radioGroup);
        // With no button checked this returns -1, no case matches, and nothing is written.
        int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();

        File file = new File(mediaItem.path);


        long AudioLength = file.length();

        // These fields are common to all three choices; each case only adds the four IS_* flags
        // that mark the sound's role.
        ContentValues values = new ContentValues();

        values.put(MediaStore.MediaColumns.DATA, mediaItem.path);
        values.put(MediaStore.MediaColumns.TITLE, mediaItem.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.MediaColumns.SIZE, AudioLength);
        // The item's videoId is reused as the _ID of the inserted row.
        values.put(MediaStore.MediaColumns._ID, mediaItem.videoId);
        values.put(MediaStore.Audio.Media.DURATION, mediaItem.duration);
        values.put(MediaStore.Audio.Media.ARTIST, mediaItem.artist);

        switch (checkedRadioButtonId) {

          case R.id.ringtone:
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, true);
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(mediaItem.path);
            // Deleting any row for the same path first means the insert makes one fresh row, and
            // its URI becomes the default.
            context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{mediaItem.path});
            Uri newUri = context.getContentResolver().insert(uri, values);

            try {
              // Setting the system default needs write-settings permission; on failure an error
              // toast shows and the method returns before the success toast.
              RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);
            } catch (Throwable error) {
              Toast.makeText(context.getApplicationContext(), context.getString(R.string.ringtone_error), Toast.LENGTH_SHORT).show();
              return;

            }
            Toast.makeText(context.getApplicationContext(), context.getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
            break;

          // Same delete, insert and set-default sequence as the ringtone case, with only IS_ALARM
          // among the role flags set and the alarm default targeted.
          case R.id.alarm:
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
            values.put(MediaStore.Audio.Media.IS_MUSIC, true);
            Uri uriAlarm = MediaStore.Audio.Media.getContentUriForPath(mediaItem.path);
            context.getContentResolver().delete(uriAlarm, MediaStore.MediaColumns.DATA + "=?", new String[]{mediaItem.path});
            Uri newAlarmUri = context.getContentResolver().insert(uriAlarm, values);
            try {
              RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, newAlarmUri);
            } catch (Throwable error) {
              Toast.makeText(context.getApplicationContext(), context.getString(R.string.alarm_error), Toast.LENGTH_SHORT).show();
              return;

            }
            Toast.makeText(context.getApplicationContext(), context.getString(R.string.alarm_set), Toast.LENGTH_SHORT).show();
            break;

          // Same sequence again, with only IS_NOTIFICATION among the role flags set and the
          // notification default targeted.
          case R.id.notification:

            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, true);

            Uri mUri = MediaStore.Audio.Media.getContentUriForPath(mediaItem.path);
            context.getContentResolver().delete(mUri, MediaStore.MediaColumns.DATA + "=?", new String[]{mediaItem.path});
            Uri newNotificationUri = context.getContentResolver().insert(mUri, values);
            try {
              RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, newNotificationUri);
            } catch (Throwable error) {
              Toast.makeText(context.getApplicationContext(), context.getString(R.string.notification_error), Toast.LENGTH_SHORT).show();
              return;
            }
            Toast.makeText(context.getApplicationContext(), context.getString(R.string.notification_set), Toast.LENGTH_SHORT).show();
            break;
        }

      }
    });

    builderSingle.onNegative(new MaterialDialog.SingleButtonCallback() {

      @Override
      public void onClick(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();

      }
    });

    builderSingle.show();

  }

  /**
   * Same two-pass order as deleteVideos, but rows are deleted through an _ID selection and the
   * media authority is notified after each row.
   */
  public static void deleteAudios(Context context, long[] toDelete) {
    String[] cols = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
        BaseColumns._ID};
    StringBuilder where = new StringBuilder();
    where.append("_id IN (");
    for (int i = 0; i < toDelete.length; i++) {
      where.append(toDelete[i]);
      if (i < toDelete.length - 1) {
        where.append(",");
      }
    }
    where.append(")");
    Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, where.toString(), null, null);

    if (c != null) {

      // remove selected tracks from the database
      c.moveToFirst();
      while (!c.isAfterLast()) {
        Log.v("Cursor Object", DatabaseUtils.dumpCursorToString(c));

        String id = c.getString(0);
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID + "=?", new String[]{id});

        context.getContentResolver().notifyChange(Uri.parse("content://media"), null);
        c.moveToNext();

      }

      // remove files from card
      c.moveToFirst();
      while (!c.isAfterLast()) {
        String name = c.getString(1);
        File f = new File(name);
        try {
          // The boolean from delete is ignored; the exists check after it decides whether a
          // failure is logged.
          f.delete();

          if (f.exists()) {
            Log.e("MusicUtils", "Failed to delete file " + name);
          }
          c.moveToNext();
        } catch (SecurityException ignored) {
          c.moveToNext();
        }
      }
      c.close();
    }
  }

  /**
   * Captures the text after "time=": eight digits, letters or colons, one separator, then digits,
   * e.g. "time=00:01:23.45" captures "00:01:23.45".
   */
  static Pattern speedTimePattern = Pattern.compile("time=([\\d\\w:]{8}[\\w.][\\d]+)");

  // Progress in percent of the total duration, read from a progress line that reports speed
  public static long getSpeedRatio(String message) {
    long currentDuration = 0;
    if (message.contains("speed")) {
      Matcher matcher = speedTimePattern.matcher(message);
      // A line that mentions "speed" without a "time=" value (e.g. in a file name) is no progress line.
      if (!matcher.find()) return 0;
      // group 1 holds the value after "time="
      String realTime = String.valueOf(matcher.group(1));
      // The class splits on ':', '|' or '.', so "00:01:23.45" becomes 00, 01, 23 and 45.
      String[] allSplit = realTime.split("[:|.]");
      // The last part is added as raw milliseconds: 0 h + 1 min + 23 s + 45 gives 83045 ms.
      currentDuration = TimeUnit.HOURS.toMillis(Long.parseLong(allSplit[0]))
          + TimeUnit.MINUTES.toMillis(Long.parseLong(allSplit[1]))
          + TimeUnit.SECONDS.toMillis(Long.parseLong(allSplit[2]))
          + Long.parseLong(allSplit[3]);

      // Integer division gives a whole percent, e.g. 83045 of a 166090 ms total gives 8304500 /
      // 166090 = 50; a message without "speed" returns 0.
      currentDuration = (currentDuration * 100) / totalDurationMs;
    }
    return currentDuration;
  }

  /**
   * Updates the existing MediaStore audio row whose DATA equals savedPath; it inserts nothing, and
   * the returned row count is ignored.
   */
  public static void updateAudioMetadata(CharSequence fileName, String savedPath, int duration) {
    File file = new File(savedPath);

    long AudioLength = file.length();
    // The artist is always the app's artist_name string, whatever the source file was.
    String artistName = AppConfig.getContext().getText(R.string.artist_name) + "";

    ContentValues values = new ContentValues();
    values.put(MediaStore.Audio.Media.DATA, savedPath);
    values.put(MediaStore.Audio.Media.TITLE, fileName.toString());
    values.put(MediaStore.Audio.Media.SIZE, AudioLength);
    values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
    values.put(MediaStore.Audio.Media.ARTIST, artistName);
    values.put(MediaStore.Audio.Media.DURATION, duration);
    values.put(MediaStore.Audio.Media.IS_MUSIC, true);
    String[] selectionArgs = new String[]{
        String.valueOf(savedPath)
    };
    // getContentUriForPath chooses the audio table URI that matches the storage volume of the
    // path.
    Uri uriFolders = MediaStore.Audio.Media.getContentUriForPath(savedPath);
    AppConfig.getContext().getContentResolver().update(uriFolders, values, MediaStore.Audio.AudioColumns.DATA + "= ?", selectionArgs);
    AppConfig.getContext().getContentResolver().notifyChange(Uri.parse("content://media"), null);
  }

  /**
   * Video counterpart of updateAudioMetadata: it sets DISPLAY_NAME instead of TITLE and always
   * targets the external video table.
   */
  public static void updateVideoMetadata(String newName, String savedPath, int duration) {
    File file = new File(savedPath);

    long videoLength = file.length();
    String artistName = AppConfig.getContext().getResources().getText(R.string.artist_name) + "";

    ContentValues values = new ContentValues();
    values.put(MediaStore.Video.Media.DATA, savedPath);
    values.put(MediaStore.Video.Media.DISPLAY_NAME, newName.toString());
    values.put(MediaStore.Video.Media.SIZE, videoLength);
    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
    values.put(MediaStore.Video.Media.ARTIST, artistName);
    values.put(MediaStore.Video.Media.DURATION, duration);
    String[] selectionArgs = new String[]{
        String.valueOf(savedPath)
    };

    Uri uriFolders = MediaStore.Video.Media.getContentUri("external");
    AppConfig.getContext().getContentResolver().update(uriFolders, values, MediaStore.Video.VideoColumns.DATA + "= ?", selectionArgs);
    AppConfig.getContext().getContentResolver().notifyChange(Uri.parse("content://media"), null);
  }

  //Backgrounds
  public static String getCurrentTheme(Context context) {
    // Delegates to ThemeHelper; no theme logic lives here.
    return ThemeHelper.getThemeName(context);
  }

  public static void setWindowBackground(Activity activity, int ColorResource) {
    final Window w = activity.getWindow();
    // On API 21 and up, the window draws behind the system bars and both bars are made
    // transparent, so the background below shows through.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      w.setStatusBarColor(activity.getResources().getColor(android.R.color.transparent));
      w.setNavigationBarColor(activity.getResources().getColor(android.R.color.transparent));
    }
    if (isImageView(activity)) {
      // The default from getImageViewPath is an android.resource URI, not a file, so it fails the
      // exists check and R.drawable.temp is used.
      File imgFile = new File(String.valueOf(getImageViewPath(activity)));

      if (imgFile.exists()) {
        final Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        w.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), myBitmap));
      } else {
        w.setBackgroundDrawableResource(R.drawable.temp);
      }

    } else {
      // ColorResource is passed to getDrawable, so it must be a drawable or color resource id.
      w.setBackgroundDrawable(activity.getResources().getDrawable(ColorResource));

    }
  }

  public static void saveDrawableAsTemp(Drawable drawable, Context context) {

    // The cast throws ClassCastException for any Drawable that is not a BitmapDrawable.
    Bitmap bitmap = ((BitmapDrawable) (drawable)).getBitmap();
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

    // Always writes temp.png in a dot-prefixed .temp folder, so each call overwrites the previous
    // image.
    File path = new File(Environment.getExternalStorageDirectory() + File.separator + "ER_Music" + File.separator + ".temp");

    // exists is checked first because mkdirs returns false when the folder is already there.
    if (path.exists() || path.mkdirs()) {
      final File saveTo = saveBitmap(path, "temp.png", bitmap, Bitmap.CompressFormat.PNG, 100);
      if (saveTo != null) {
        saveTo.getPath();
        // The stored background path is updated only after a successful save; setWindowBackground
        // loads it from there.
        setImageViewPath(saveTo.getPath(), context);
      }
    } else {
      Log.e("app", "Couldn't create target directory.");
    }




  }

  /**
   * Returns the written file on success and null after an IOException, closing the stream in both
   * cases.
   */
  public static File saveBitmap(final File dir, final String fileName, final Bitmap bitmap, final Bitmap.CompressFormat format, final int quality) {

    final File imageFile = new File(dir, fileName);
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(imageFile);
      bitmap.compress(format, quality, fos);
      fos.close();
      return imageFile;
    } catch (IOException e) {
      Log.e("app", e.getMessage());
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e1) {
          e1.printStackTrace();
        }
      }
    }
    return null;
  }

  public static void setImageViewPath(final String path, Context context) {

    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    final SharedPreferences.Editor e = sharedPreferences.edit();
    e.putString("CV_IMAGE_VIEW", path);
    // apply writes to disk asynchronously, but the in-memory preferences change at once, so a read
    // right after sees the new path.
    e.apply();
  }

  public static String getResourceUri(final int resId) {

    return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
        "://" + AppConfig.class.getPackage().getName() + "/" + resId)
        .toString();
  }

  public static void showOpenFileDialog(MainActivity mainActivity, String message, final String type_file) {
    // Does nothing when the activity is finishing; the dialog is not cancelable, so it stays until
    // one of its two buttons is pressed.
    if (!mainActivity.isFinishing()) {
      MaterialDialog.Builder builder = new MaterialDialog.Builder(mainActivity);
      builder.content(message);
      builder.cancelable(false);
      builder.positiveText(R.string.open_file);
      builder.negativeText(R.string.cancel);
      builder.onNegative((dialog, action) -> {
        InterstitialAdHelper interstitialAdHelper = mainActivity.adManager;
        // When the ad helper asks for a second ad, dismissal waits for the ad's dismiss callback;
        // otherwise the dialog closes at once.
        if (interstitialAdHelper != null && interstitialAdHelper.shouldShowSecondAd()) {
          mainActivity.adManager.setListener(new InterstitialAdHelper.AdDismissListener() {
            @Override
            public void onAdDismissed() {
              dialog.dismiss();
            }
          });
        } else {
          dialog.dismiss();
        }
      });
      builder.onPositive((dialog, action) -> {
        InterstitialAdHelper interstitialAdHelper = mainActivity.adManager;
        // Same deferral: navigation runs from the ad-dismissed listener when a second ad is due,
        // and right away otherwise.
        if (interstitialAdHelper != null && interstitialAdHelper.shouldShowSecondAd()) {
          mainActivity.adManager.setListener(new InterstitialAdHelper.AdDismissListener() {
            @Override
            public void onAdDismissed() {
              // Opens the view pager for the same media type the dialog was shown for.
              mainActivity.navigator.showViewPagerFragment(true, type_file);
            }
          });
        } else
          mainActivity.navigator.showViewPagerFragment(true, type_file);
      });
      builder.show();
    }
  }

  public static boolean isGooglePlayServicesAvailable(Activity activity) {

    GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
    int result = googleAPI.isGooglePlayServicesAvailable(activity);
    // Any result other than SUCCESS counts as unavailable, including ones the user could fix by
    // updating.
    if (result != ConnectionResult.SUCCESS) {
      return false;

    }

    return true;
  }

  public static boolean isNetworkConnected() {

    // Uses the application context from AppConfig, so no Activity is needed.
    ConnectivityManager cm = (ConnectivityManager) AppConfig.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    // if no network is available networkInfo will be null, otherwise check if we are connected
    if (networkInfo != null && networkInfo.isConnected()) {
      return true;
    }
    return false;
  }

  public static void noOp() {
  }

}
