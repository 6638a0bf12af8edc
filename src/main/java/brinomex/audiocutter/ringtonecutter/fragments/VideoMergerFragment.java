/*
 * Plays a chosen video next to a separately picked audio track and, on save, writes a new MP4 that
 * keeps the video stream and replaces its audio with that track. The options menu drives the flow.
 * The reset item opens VideoSelectFragment in AUDIO mode, and a pick there calls back into
 * setAudioUri to start the audio player. The save item needs that audio, opens a name dialog,
 * measures both durations and keeps the shorter one, then calls mergeAndSave. mergeAndSave inserts
 * a MediaStore row for the output path and runs FFmpeg, whose callbacks drive a progress dialog, a
 * foreground service and refresh events.
 */
package brinomex.audiocutter.ringtonecutter.fragments;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

import brinomex.audiocutter.ringtonecutter.AppConfig;
import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.activities.MainActivity;
import brinomex.audiocutter.ringtonecutter.processing.ffmpeg.FFmpegCallback;
import brinomex.audiocutter.ringtonecutter.processing.ffmpeg.FFmpegManager;
import brinomex.audiocutter.ringtonecutter.lib.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import brinomex.audiocutter.ringtonecutter.services.MyForeGroundService;
import brinomex.audiocutter.ringtonecutter.utils.IconUtils;
import brinomex.audiocutter.ringtonecutter.utils.MediaChangedEvent;
import brinomex.audiocutter.ringtonecutter.utils.MediaUtils;
import brinomex.audiocutter.ringtonecutter.utils.RefreshEvent;

public class VideoMergerFragment extends Fragment {
    /**
     * Plays the picked audio in step with videoView; it stays null until setAudioUri creates it,
     * so every use checks for null first.
     */
    MediaPlayer audioPlayer;
    /**
     * The host activity, captured in onCreateView; getMainActivity casts it, and the FFmpeg
     * callbacks read it to start the service and show dialogs.
     */
    Context context;
    ImageView playIcon;
    /**
     * Durations are in milliseconds; trimDuration is the shorter of the two and is stored as the
     * length of the merged file.
     */
    int trimDuration, audioDuration, videoDuration;
    VideoView videoView;
    /**
     * Created in onCreateView but replaced by a fresh instance once FFmpeg starts; the progress
     * and finish callbacks update whichever instance is current.
     */
    private ProgressDialog progressDialog;
    /**
     * audioUri holds the audio track set by setAudioUri, and videoPath holds
     * the video passed in the arguments.
     */
    private Uri audioUri;
    String videoPath = "";

    /**
     * The video's playing state decides the direction, and the icon is switched to the action the
     * next tap will perform; the audio only follows when it exists and is not already in the
     * target state.
     */
    private void togglePlayback() {
        if (videoView.isPlaying()) {
            playIcon.setImageDrawable(IconUtils.createWhiteTitleButton(CommunityMaterial.Icon.cmd_play));
            videoView.pause();
            if (audioPlayer != null && audioPlayer.isPlaying()) {
                audioPlayer.pause();
            }
        } else {
            playIcon.setImageDrawable(IconUtils.createWhiteTitleButton(CommunityMaterial.Icon.cmd_pause));
            videoView.start();
            if (audioPlayer != null && !audioPlayer.isPlaying()) {
                audioPlayer.start();
            }
        }
    }

    private void showSaveDialog() {
        // Preview playback is paused while the user types a name; the cancel handler restarts both
        // players.
        videoView.pause();
        if (audioPlayer != null)
            audioPlayer.pause();
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getMainActivity());
        builder.title(getString(R.string.file_save_title));
        // The callback does nothing because the name is read from the edit text in the save
        // handler; the false flag disallows an empty name.
        builder.input(getString(R.string.enter_video_name), "", false, new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog dialog, CharSequence input) {
            }
        });
        builder.positiveText(getString(R.string.file_save_button_save));
        builder.negativeText(getString(R.string.file_save_button_cancel));
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                VideoMergerFragment fragment = VideoMergerFragment.this;
                // setTotalDuration is called for both inputs, so the video duration is the value
                // left in MediaUtils when the merge starts.
                audioDuration = (int) fragment.getDurationMs(getContext(), audioUri);
                MediaUtils.setTotalDuration(audioDuration);
                videoDuration = (int) fragment.getDurationMs(getContext(), Uri.parse(videoPath));
                MediaUtils.setTotalDuration(videoDuration);

                // The output is as long as the shorter of the two inputs
                if (audioDuration > videoDuration) {
                    // For example, audio of 45000 ms and video of 30000 ms gives trimDuration
                    // 30000, matching what -shortest makes FFmpeg produce.
                    trimDuration = videoDuration;
                } else {
                    // Equal durations also end here, which gives the same value either way.
                    trimDuration = audioDuration;
                }

                // The raw typed text is passed on; createOutputPath turns it into the display name
                // and the destination path.
                fragment.mergeAndSave(dialog.getInputEditText().getText().toString(), trimDuration);
            }
        });
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
                if (audioPlayer != null)
                    audioPlayer.start();
                videoView.start();
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_options, menu);
        // The save item gets a merge icon and the reset item an audiobook icon, because reset is
        // used to pick the audio track.
        menu.findItem(R.id.action_save).setIcon(IconUtils.createWhiteTitleButton(CommunityMaterial.Icon.cmd_call_merge));
        menu.findItem(R.id.action_reset).setIcon(IconUtils.createWhiteTitleButton(CommunityMaterial.Icon.cmd_audiobook));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before the getMainActivity calls below, since that method only casts this
        // field.
        context = getContext();
        View root = inflater.inflate(R.layout.audio_video, container, false);
        RelativeLayout relativeLayout = (RelativeLayout) root.findViewById(R.id.content);
        progressDialog = new ProgressDialog(getMainActivity());
        setHasOptionsMenu(true);
        getMainActivity().toolbar.setTitle(R.string.audio_video_merger);
        getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getMainActivity().getSupportActionBar().setHomeButtonEnabled(true);
        // Without arguments videoPath stays empty, and the video view is given an empty URI.
        if (getArguments() != null) {
            videoPath = getArguments().getString("EXTRA_VIDEO_PATH");
        }
        videoView = (VideoView) root.findViewById(R.id.video_loader);
        playIcon = (ImageView) root.findViewById(R.id.icon_video_play);
        playIcon.setImageDrawable(IconUtils.createWhiteTitleButton(CommunityMaterial.Icon.cmd_pause));
        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        // A failure to load the video is only printed, leaving the view without content.
        try {
            videoView.setVideoURI(Uri.parse(videoPath));
        } catch (Exception e) {
            e.printStackTrace();
        }
        videoView.setOnPreparedListener(MediaUtils.silentPreparedListener);
        videoView.requestFocus();
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops and releases the extra audio player and closes any progress dialog still on screen.
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Cleared so the dialog is not dismissed a second time.
            progressDialog = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Playback is paused before the picker opens; the picker resumes both players itself
            // by calling setAudioUri.
            case R.id.action_reset:
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
                if (audioPlayer != null && audioPlayer.isPlaying()) {
                    audioPlayer.pause();
                }
                Bundle bundle = new Bundle();
                // The AUDIO type makes the picker list audio and hand the pick back to this
                // fragment instead of opening a new merger screen.
                bundle.putString("CONSTANT_ID_TYPE", "AUDIO");
                FragmentManager supportFragmentManager = getMainActivity().getSupportFragmentManager();
                VideoSelectFragment audioPicker = new VideoSelectFragment();
                audioPicker.setArguments(bundle);
                audioPicker.show(supportFragmentManager, VideoSelectFragment.class.getName());
                break;
            case R.id.action_save:
                // Saving is blocked until an audio track has been chosen, because the merge
                // command and the duration check both read audioUri.
                if (audioUri == null) {
                    Snackbar.make(getMainActivity().toolbar, getResources().getString(R.string.select_audio), Snackbar.LENGTH_LONG).show();
                    break;
                }
                showSaveDialog();
                break;
        }
        // Every item, handled or not, is reported as consumed.
        return true;
    }

    /**
     * Returns null until onCreateView has captured the context.
     */
    public MainActivity getMainActivity() {
        return (MainActivity) context;
    }

    public void setAudioUri(Uri uri) {
        audioUri = uri;
        // Both players restart from the beginning so that the new audio lines up with the start of
        // the video.
        videoView.setOnPreparedListener(MediaUtils.silentPreparedListener);
        videoView.seekTo(0);
        videoView.start();
        try {
            // Any previous player is stopped and released before the new one is created, so only
            // one audio stream plays.
            if (audioPlayer != null) {
                audioPlayer.stop();
                audioPlayer.reset();
                audioPlayer.release();
                audioPlayer = MediaPlayer.create(getActivity(), uri);
                audioPlayer.start();
            } else {
                audioPlayer = MediaPlayer.create(getActivity(), uri);
                audioPlayer.start();
            }
        } catch (Exception e) {
            // Any failure is only printed; audioUri stays set even when no player could be
            // started.
            e.printStackTrace();
        }
    }

    private void mergeAndSave(CharSequence name, int trim) {

        if (MediaUtils.isProVersion()) {
            Toast.makeText(getContext(), getResources().getString(R.string.alreadyRunning), Toast.LENGTH_SHORT).show();

        }
        // Element 0 is the display name and element 1 is the absolute output path.
        String[] outputPath = MediaUtils.createOutputPath(name, ".mp4", "VIDEO");
        final String displayName = outputPath[0];
        final String dst = outputPath[1];
        String artistName = "" + AppConfig.getInstance().getText(R.string.artist_name);
        final ContentValues values = new ContentValues();
        values.put("_data", dst);
        values.put("_display_name", displayName);
        values.put("artist", artistName);
        // The row is inserted before FFmpeg runs, so the failure paths delete it again by matching
        // _data against dst.
        Uri uri = getMainActivity().getContentResolver().insert(MediaStore.Video.Media.getContentUri("external"), values);
        // Copies the video stream and replaces its audio with the selected track, stopping at the shorter input
        final String[] command = {"-i", videoPath, "-i", audioUri.getPath(), "-c:v", "copy", "-c:a", "aac", "-strict", "experimental", "-map", "0:v:0", "-map", "1:a:0", "-shortest", dst};

        try {
            FFmpegManager.getInstance(getContext()).execute(command, new FFmpegCallback() {

                @Override
                public void onSuccess(String message) {
                    // Writes the display name, path and trimmed length into the media metadata,
                    // then offers to open the file if the context is still held.
                    MediaUtils.updateVideoMetadata(displayName, dst, trim);
                    Context context1 = context;
                    if (context1 != null) {
                        MediaUtils.showOpenFileDialog((MainActivity) context1, context1.getResources().getString(R.string.file_created), "VIDEO");
                    }

                }

                @Override
                public void onProgress(String message) {
                    // A progress line that mentions the output path posts a sticky RefreshEvent,
                    // so media lists reload while the file is being written.
                    if (message.contains(dst)) {
                        EventBus.getDefault().postSticky(new RefreshEvent());
                    }

                    Log.i("g", "onProgress: " + message);

                    // The dialog may not exist yet, because onStart builds it later on the UI
                    // thread.
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.setProgress((int) MediaUtils.getSpeedRatio(message));

                    // The same ratio is broadcast as a MediaChangedEvent for other listeners.
                    EventBus.getDefault().post(new MediaChangedEvent((int) MediaUtils.getSpeedRatio(message)));

                }

                @Override
                public void onFailure(String message) {
                    Log.i("g", "onFailure: " + message);


                    // Shows an error, stops the foreground service and removes the MediaStore row
                    // inserted for dst, so no entry points to a missing file.
                    Toast.makeText(context, context.getResources().getString(R.string.mergeFailed), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(context, MyForeGroundService.class);
                    intent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                    intent.putExtra("https://play.google.com/store/apps/details?id=", dst);
                    context.startService(intent);

                    if (dst != null) {
                        context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{dst});
                    }
                    Log.i("g", "onFailure: " + message);
                }

                @Override
                public void onStart() {
                    try {
                        // Sleeps 200 ms on the calling thread before starting the foreground
                        // service; an interrupt skips both the service start and the dialog.
                        Thread.sleep(200);
                        Intent intent = new Intent(context, MyForeGroundService.class);
                        intent.setAction("ACTION_START_FOREGROUND_SERVICE");
                        intent.putExtra("https://play.google.com/store/apps/details?id=", displayName);
                        intent.putExtra("CONSTANT_ID_TYPE", context.getResources().getString(R.string.merge));
                        context.startService(intent);

                        MainActivity activity = (MainActivity) context;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog is only built while the activity is alive and the
                                // fragment is attached; otherwise the merge runs without a
                                // progress dialog.
                                if (!activity.isFinishing() && isAdded()) {
                                    progressDialog = new ProgressDialog(activity);
                                    progressDialog.setMessage(context.getString(R.string.merge));
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    progressDialog.setIndeterminate(false);
                                    progressDialog.setMax(100);
                                    progressDialog.setCancelable(false);
                                    // Stop ends the FFmpeg job and dismisses the dialog.
                                    progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getString(R.string.stop), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            FFmpegManager.getInstance(context).killRunningProcess();
                                            dialog.dismiss();
                                        }
                                    });
                                    progressDialog.show();
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFinish() {
                    // Dismisses the progress dialog, stops the foreground service for dst and
                    // posts a sticky RefreshEvent so lists pick up the result.
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The stop request is sent only when the notification service is available.
                    if (notificationManager != null) {
                        Intent intent = new Intent(context, MyForeGroundService.class);
                        intent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                        intent.putExtra("https://play.google.com/store/apps/details?id=", dst);
                        context.startService(intent);
                    }
                    EventBus.getDefault().postSticky(new RefreshEvent());
                }


            }, context, uri, "VIDEO");
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            // Nothing is merged: the placeholder row is removed again.
            Toast.makeText(getContext(), getResources().getString(R.string.alreadyRunning), Toast.LENGTH_SHORT).show();
            getMainActivity().getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{dst});
        }
    }

    /**
     * Reads the duration metadata string, which is in milliseconds, and parses it as an int, so a
     * missing or non-numeric value throws NumberFormatException; for example "30000" returns
     * 30000.
     */
    public long getDurationMs(Context context, Uri videoPickedUri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(context, videoPickedUri);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            // Release is wrapped because it is declared to throw IOException; a failure there is
            // only printed and the duration is still returned.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Integer.parseInt(duration);
    }
}
