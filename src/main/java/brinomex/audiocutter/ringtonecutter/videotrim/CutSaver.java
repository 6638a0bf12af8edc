/*
 * Drives one ffmpeg save through FFmpegManager's callbacks. save inserts the MediaStore row and
 * starts the command. onStart runs on the worker thread: it starts the service and posts the
 * dialog's creation to the UI thread. Then onProgress, onSuccess or onFailure, and onFinish follow
 * on the main thread. progressDialog is the state these callbacks share, and a subclass decides
 * through show how the dialog appears. The output path, type and table are fixed at construction,
 * so every call to save targets the same row.
 */
package brinomex.audiocutter.ringtonecutter.videotrim;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;

import brinomex.audiocutter.ringtonecutter.AppConfig;
import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.activities.MainActivity;
import brinomex.audiocutter.ringtonecutter.lib.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import brinomex.audiocutter.ringtonecutter.processing.ffmpeg.FFmpegCallback;
import brinomex.audiocutter.ringtonecutter.processing.ffmpeg.FFmpegManager;
import brinomex.audiocutter.ringtonecutter.services.MyForeGroundService;
import brinomex.audiocutter.ringtonecutter.utils.MediaChangedEvent;
import brinomex.audiocutter.ringtonecutter.utils.MediaUtils;
import brinomex.audiocutter.ringtonecutter.utils.RefreshEvent;
import brinomex.audiocutter.ringtonecutter.videotrim.interfaces.OnTrimVideoListener;

/**
 * One save of a cutter (type "AUDIO" or "VIDEO") to outputPath {display name, path}: the
 * MediaStore row is inserted before FFmpeg runs and deleted again on failure. While it runs, the
 * foreground service and a progress dialog show it; on success the row gets its metadata and the
 * user is offered to open the file. listener (the video trimmer's) is told how it went; without
 * one, a failure is shown as a toast.
 */
public abstract class CutSaver implements FFmpegCallback {
    /**
     * Created on the UI thread in onStart and read by onProgress and onFinish; it stays null if
     * the activity was already finishing, which both of those methods check for.
     */
    private ProgressDialog progressDialog;
    private final MainActivity activity;
    private final String displayName, dst, type;
    private final int length;
    private final Uri table;
    private final OnTrimVideoListener listener;

    public CutSaver(MainActivity activity, String[] outputPath, int length, String type, OnTrimVideoListener listener) {
        this.activity = activity;
        displayName = outputPath[0];
        dst = outputPath[1];
        this.length = length;
        this.type = type;
        this.listener = listener;
        // Audio rows go to the table MediaStore picks for dst's path; video always uses the
        // external video table. Both the insert and the later deletes by path use this table.
        table = type.equals("AUDIO") ? MediaStore.Audio.Media.getContentUriForPath(dst) : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    // Inserts the row and runs command; false, with the row deleted again, when a job is running.
    public boolean save(String[] command) {
        ContentValues values = new ContentValues();
        values.put("_data", dst);
        // The empty-string concatenation turns getText's CharSequence into the String that
        // ContentValues.put needs.
        values.put("artist", "" + AppConfig.getInstance().getText(R.string.artist_name));
        // Audio rows are named by title and flagged as music; video rows are named by display
        // name.
        if (type.equals("AUDIO")) {
            values.put("title", displayName);
            values.put("is_music", true);
        } else {
            values.put("_display_name", displayName);
        }
        // Inserted before ffmpeg starts; the returned uri is handed to execute, which does not
        // read it.
        Uri uri = activity.getContentResolver().insert(table, values);
        MediaUtils.setTotalDuration(length);
        try {
            // execute throws only when a command is already running; otherwise it returns at once,
            // and the callbacks arrive later.
            FFmpegManager.getInstance(activity).execute(command, this, activity, uri, type);
            return true;
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Undoes the insert above, matching by path, because no ffmpeg run will follow to
            // report a failure and delete it.
            activity.getContentResolver().delete(table, "_data=?", new String[]{dst});
            return false;
        }
    }

    // Shows the progress dialog; the cutter keeps it to dismiss it when it goes away.
    protected abstract void show(ProgressDialog dialog);

    @Override
    public void onStart() {
        // onStart is called on FFmpegManager's worker thread, so the service is started directly,
        // but the dialog is built through runOnUiThread.
        Intent intent = new Intent(activity, MyForeGroundService.class);
        intent.setAction("ACTION_START_FOREGROUND_SERVICE");
        intent.putExtra("https://play.google.com/store/apps/details?id=", displayName);
        intent.putExtra("CONSTANT_ID_TYPE", activity.getString(R.string.cutting));
        activity.startService(intent);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A finishing activity cannot show a dialog; progressDialog then stays null, and
                // the later callbacks skip it.
                if (!activity.isFinishing()) {
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage(activity.getString(R.string.cutting));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setIndeterminate(false);
                    progressDialog.setMax(100);
                    // Back and outside touches are ignored, so the Stop button is the only way to
                    // close the dialog.
                    progressDialog.setCancelable(false);
                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.stop), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closes the dialog and informs the listener; the ffmpeg run itself
                            // goes on and still reports its result and onFinish.
                            dialog.dismiss();
                            if (listener != null)
                                listener.onTrimCancelled();
                        }
                    });
                    show(progressDialog);
                }
            }
        });
    }

    @Override
    public void onProgress(String message) {
        // The dialog is null if the activity was finishing at onStart, and it is not showing after
        // Stop; the EventBus event is posted in every case.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.setProgress((int) MediaUtils.getSpeedRatio(message));
        EventBus.getDefault().post(new MediaChangedEvent((int) MediaUtils.getSpeedRatio(message)));
    }

    @Override
    public void onFailure(String message) {
        if (listener != null)
            listener.showMessage(activity.getString(R.string.cut_failed));
        else
            Toast.makeText(activity, activity.getString(R.string.cut_failed), Toast.LENGTH_SHORT).show();
        // Removes the row inserted by save, matching by path, so a failed cut leaves no MediaStore
        // entry behind.
        activity.getContentResolver().delete(table, "_data=?", new String[]{dst});
    }

    @Override
    public void onSuccess(String message) {
        // Fills in the row inserted by save; length is the value given to the constructor, not one
        // measured from the output.
        if (type.equals("AUDIO")) {
            MediaUtils.updateAudioMetadata(displayName, dst, length);
        } else {
            MediaUtils.updateVideoMetadata(displayName, dst, length);
        }
        // The listener is told before the open-file dialog is offered.
        if (listener != null)
            listener.onTrimReady();
        MediaUtils.showOpenFileDialog(activity, activity.getString(R.string.file_created), type);
    }

    @Override
    public void onFinish() {
        // Called on the main thread after onSuccess or onFailure in both cases, so the dialog is
        // always closed here if it is still showing.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        Intent intent = new Intent(activity, MyForeGroundService.class);
        intent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
        // The stop request carries the output path, where the start request carried the display
        // name.
        intent.putExtra("https://play.google.com/store/apps/details?id=", dst);
        activity.startService(intent);
        // Posted as sticky, so a subscriber that registers later still receives the refresh.
        EventBus.getDefault().postSticky(new RefreshEvent());
    }
}
