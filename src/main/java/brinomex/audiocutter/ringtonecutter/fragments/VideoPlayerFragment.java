/*
 * Plays one video full screen inside a dialog, with a toolbar on top and a bottom bar of seek,
 * play/pause, share, info and delete buttons. onCreate reads the path and title arguments.
 * onCreateView wraps the inflated layout in a FrameLayout, wires the controls through initViews
 * and starts playback. It also starts two Handler loops: a one-second poll that syncs the seek bar
 * and duration, and an eight-second timer that slides the bars off screen. Leaving through the
 * toolbar arrow or the back key first shows a loaded interstitial. A configuration change rebuilds
 * the views in the same container and resumes from the saved position.
 */
package brinomex.audiocutter.ringtonecutter.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import org.greenrobot.eventbus.EventBus;

import brinomex.audiocutter.ringtonecutter.AppConfig;
import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.activities.MainActivity;
import brinomex.audiocutter.ringtonecutter.proapp.InterstitialAdHelper;
import brinomex.audiocutter.ringtonecutter.utils.IconUtils;
import brinomex.audiocutter.ringtonecutter.utils.MediaUtils;
import brinomex.audiocutter.ringtonecutter.utils.RefreshEvent;

public class VideoPlayerFragment extends DialogFragment implements View.OnClickListener {

    /**
     * The current inflated layout. It is replaced on each configuration change, after which
     * initViews re-reads every view field from it.
     */
    View fragmentView;
    public VideoView videoView;
    ImageView previousButton, nextButton, shareButton, infoButton, deleteButton;
    ImageView playPauseButton;
    SeekBar seekBar;
    String videoPath, videoTitle;
    Toolbar toolbar;
    /**
     * The outer FrameLayout returned from onCreateView. It stays in place while its single child
     * is swapped, so the dialog keeps its content view across configuration changes.
     */
    FrameLayout container;
    /**
     * Drives progressRunnable, while hideHandler drives hideControlsRunnable, so each loop can be
     * cancelled separately.
     */
    private Handler progressHandler = new Handler();
    View bottomPlayer;
    TextView elapsedTimeView, durationView;
    /**
     * Step sizes in milliseconds for the next and previous buttons. seekForward and seekBackward
     * clamp the target to the range 0 to duration.
     */
    private int seekForwardMs = 5000;
    private int seekBackMs = 5000;
    Handler hideHandler = new Handler();

    /**
     * Slides the bottom bar down by its own height and the toolbar up by its own height, then
     * reposts itself. It therefore fires every 8 seconds until onDestroy removes it. A tap on the
     * layout brings both bars back, and they hide again at the next firing.
     */
    Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            bottomPlayer.animate().translationY(bottomPlayer.getHeight());
            toolbar.animate().translationY(-toolbar.getHeight());
            scheduleHideControls();
        }
    };

    /**
     * Must run after fragmentView is inflated. It reassigns every view field and listener, which
     * lets onConfigurationChanged call it again on a fresh layout.
     */
    private void initViews() {
        videoView = (VideoView) fragmentView.findViewById(R.id.video_loader);
        videoView.requestFocus();
        seekBar = (SeekBar) fragmentView.findViewById(R.id.seek_bar);
        // mutate gives this seek bar its own copy of the progress drawable, so the white SRC_IN
        // tint does not spread to other views sharing that drawable's state.
        seekBar.getProgressDrawable()
                .mutate()
                .setColorFilter(AppConfig.getInstance().getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        playPauseButton = (ImageView) fragmentView.findViewById(R.id.playpause);
        playPauseButton.setBackground(IconUtils.createIconButton(CommunityMaterial.Icon.cmd_pause
                , getResources().getColor(R.color.white)));
        bottomPlayer = fragmentView.findViewById(R.id.bottomplayer);

        toolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);
        toolbar.setTitle(videoTitle);
        toolbar.setTitleTextColor(this.getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving through the arrow waits for the interstitial to close before dismissing.
                // With no ad manager or no loaded ad, it dismisses at once.
                if (getMainActivity().adManager != null && getMainActivity().adManager.isAdLoaded()) {
                    getMainActivity().adManager.showAd(new InterstitialAdHelper.AdDismissListener() {
                        @Override
                        public void onAdDismissed() {
                            dismiss();
                        }
                    });

                } else {
                    dismiss();
                }
            }
        });

        previousButton = (ImageView) fragmentView.findViewById(R.id.previous);
        previousButton.setBackground(IconUtils.createIconButton(CommunityMaterial.Icon.cmd_skip_previous
                , getResources().getColor(R.color.white)));
        nextButton = (ImageView) fragmentView.findViewById(R.id.next);
        nextButton.setBackground(IconUtils.createIconButton(CommunityMaterial.Icon.cmd_skip_next
                , getResources().getColor(R.color.white)));


        shareButton = (ImageView) fragmentView.findViewById(R.id.share);
        infoButton = (ImageView) fragmentView.findViewById(R.id.info);
        deleteButton = (ImageView) fragmentView.findViewById(R.id.delete);
        shareButton.setBackground(IconUtils.createIconButton(CommunityMaterial.Icon.cmd_share
                , getResources().getColor(R.color.white)));
        infoButton.setBackground(IconUtils.createIconButton(CommunityMaterial.Icon.cmd_information
                , getResources().getColor(R.color.white)));
        deleteButton.setBackground(IconUtils.createIconButton(CommunityMaterial.Icon.cmd_delete
                , getResources().getColor(R.color.white)));

        elapsedTimeView = (TextView) fragmentView.findViewById(R.id.song_elapsed_time);
        durationView = (TextView) fragmentView.findViewById(R.id.duration);
        // At both call sites the video URI is not set yet, so this shows the formatted initial
        // position. The seek bar listener keeps the text current afterwards.
        elapsedTimeView.setText(MediaUtils.formatDuration(videoView.getCurrentPosition()));

        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        fragmentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomPlayer.animate().translationY(0);
                toolbar.animate().translationY(0);
            }
        });
        // When playback reaches the end, the player stops and the whole dialog closes.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.stopPlayback();
                dismiss();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the video. Progress set by progressRunnable updates the
                // elapsed text without seeking the player back onto itself.
                if (fromUser) videoView.seekTo(progress);
                elapsedTimeView.setText(MediaUtils.formatDuration(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * The icon shows the action the next tap performs: a play icon once paused, a pause icon once
     * playing.
     */
    private void togglePlayback() {
        if (videoView.isPlaying()) {
            playPauseButton.setBackground(IconUtils.createIconButton(CommunityMaterial.Icon.cmd_play
                    , getResources().getColor(R.color.white)));
            videoView.pause();
        } else {
            playPauseButton.setBackground(IconUtils.createIconButton(CommunityMaterial.Icon.cmd_pause
                    , getResources().getColor(R.color.white)));
            videoView.start();
        }
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads position and duration in milliseconds each second. The max is reset on every
            // tick, so the bar picks up the real duration once the player reports it.
            seekBar.setProgress(videoView.getCurrentPosition());
            seekBar.setMax(videoView.getDuration());
            durationView.setText(MediaUtils.formatDuration(videoView.getDuration()));
            progressHandler.postDelayed(this, 1000);
        }
    };

    private void startProgressUpdates() {
        // A zero delay runs the first update on the next pass of the message loop. The runnable
        // then reposts itself every 1000 ms.
        progressHandler.postDelayed(progressRunnable, 0);
    }

    public void shareVideo(String videoPath) {
        MediaScannerConnection.scanFile(getActivity(), new String[]{videoPath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("video/*");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                    }
                });
    }

    public void deleteVideo(final String videoPath) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getMainActivity());
        builder.title(getContext().getString(R.string.delete_music));
        builder.content(getContext().getString(R.string.confirm_delete) + " " + videoTitle + " ?");
        builder.positiveText(getContext().getString(R.string.delete_music));
        builder.negativeText(getContext().getString(R.string.cancel));
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // Removes the MediaStore rows whose DATA column equals the path. It then posts a
                // sticky RefreshEvent, so sticky subscribers that register later still receive it
                // after the player closes.
                getMainActivity().getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Video.Media.DATA + "=?", new String[]{videoPath});
                EventBus.getDefault().postSticky(new RefreshEvent());
                dismiss();
            }
        });
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }


    @Override
    public void onClick(View v) {
        // Dispatches clicks from the six buttons registered in initViews by view id.
        switch (v.getId()) {
            case R.id.playpause: {
                togglePlayback();
                break;
            }
            case R.id.previous: {
                seekBackward();
                break;
            }
            case R.id.next:
                seekForward();
                break;
            case R.id.share: {
                shareVideo(videoPath);
                break;
            }
            case R.id.info: {
                // Pauses before opening the info dialog. The "VIDEO" key matches the one
                // VideoInfoFragment reads in its onCreate.
                videoView.pause();
                Bundle bundle = new Bundle();
                bundle.putString("VIDEO", videoPath);
                FragmentManager fm = getMainActivity().getSupportFragmentManager();
                VideoInfoFragment videoInfoFragment = new VideoInfoFragment();
                videoInfoFragment.setArguments(bundle);
                videoInfoFragment.show(fm, "Sample Fragment");
                break;
            }
            case R.id.delete: {
                deleteVideo(videoPath);
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pauses and captures the position first, because the new layout holds a new VideoView.
        // That view must be given the URI again and sought to the same millisecond before
        // starting.
        videoView.pause();
        int pos = videoView.getCurrentPosition();
        container.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getMainActivity().getSystemService(Context.
                LAYOUT_INFLATER_SERVICE);
        fragmentView = inflater.inflate(R.layout.fragment_video, null);
        container.addView(fragmentView);
        initViews();
        videoView.setVideoURI(Uri.parse(videoPath));
        videoView.seekTo(pos);
        videoView.start();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both keys are optional. Without arguments, the path and title stay null.
        if (getArguments() != null) {
            videoPath = getArguments().getString("VIDEO");
            videoTitle = getArguments().getString("AUDIO");
        }

    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The FrameLayout is created in code rather than inflated, so onConfigurationChanged can
        // swap its child while this view stays the fragment's root.
        this.container = new FrameLayout(getMainActivity());
        fragmentView = inflater.inflate(R.layout.fragment_video, null);
        this.container.addView(fragmentView);
        initViews();
        videoView.setVideoURI(Uri.parse(videoPath));
        // A system MediaController is attached in addition to the custom bottom bar.
        videoView.setMediaController(new MediaController(getMainActivity()));
        videoView.start();
        startProgressUpdates();
        scheduleHideControls();
        return this.container;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the one-second poll and the self-rescheduling hide.
        progressHandler.removeCallbacks(progressRunnable);
        // removeCallbacks drops every pending post of the runnable, including the extra posts
        // queued by onResume after onCreateView had already started both loops.
        hideHandler.removeCallbacks(hideControlsRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only playback pauses here. The progress poll keeps running until onDestroy.
        videoView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume queues another post of both runnables alongside any still pending.
        startProgressUpdates();
        scheduleHideControls();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Stretches the dialog window to the full screen with a black background once the
            // window exists.
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawableResource(R.color.black);
        }

    }


    public void seekForward() {
        if (videoView != null) {
            int currentPosition = videoView.getCurrentPosition();
            // Example: at 58,000 ms of a 60,000 ms video, 63,000 exceeds the duration, so the seek
            // goes to 60,000.
            if (currentPosition + seekForwardMs <= videoView.getDuration()) {
                videoView.seekTo(currentPosition + seekForwardMs);

            } else {
                videoView.seekTo(videoView.getDuration());

            }
        }
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public void seekBackward() {
        if (videoView != null) {
            int currentPosition = videoView.getCurrentPosition();

            // Example: at 3,000 ms the target of -2,000 is below zero, so the seek goes to 0.
            if (currentPosition - seekBackMs >= 0) {
                videoView.seekTo(currentPosition - seekBackMs);

            } else {
                videoView.seekTo(0);

            }
        }
    }

    public void scheduleHideControls() {
        // Posts hideControlsRunnable with an 8000 ms delay. Each call adds another pending post.
        hideHandler.postDelayed(hideControlsRunnable, 8000);
    }

    @Override
    public Dialog onCreateDialog(Bundle saveInstanceState) {
        Dialog dialog = super.onCreateDialog(saveInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Returns a new Dialog built with the fragment's theme, so its back-key behaviour can be
        // overridden.
        return new Dialog(getMainActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // Playback stops before any ad is shown. The dialog then closes after the
                // interstitial is dismissed, or at once when no ad is loaded.
                videoView.stopPlayback();
                if (getMainActivity().adManager != null && getMainActivity().adManager.isAdLoaded()) {
                    getMainActivity().adManager.showAd(new InterstitialAdHelper.AdDismissListener() {
                        @Override
                        public void onAdDismissed() {
                            dismiss();
                        }
                    });

                } else {
                    dismiss();
                }

            }
        };
    }
}
