/*
 * Plays one audio URI in a non-cancelable dialog with MediaPlayer, showing album art, album text,
 * elapsed and total time, a seek bar and five-second skip buttons. The constructor stores its
 * arguments, inflates the layout and calls initViews, which binds the views, starts the album-art
 * load and ends by calling startPlayback, so playback begins while the dialog is being built.
 * startPlayback creates the player, wires the play/pause, completion and seek-bar listeners and
 * starts a progress loop that reposts itself each second. onDetachedFromWindow stops and releases
 * the player and removes the pending progress callback.
 */
package brinomex.audiocutter.ringtonecutter.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.steamcrafted.materialiconlib.MaterialIconView;

import brinomex.audiocutter.ringtonecutter.AppConfig;
import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.utils.MediaUtils;
import brinomex.audiocutter.ringtonecutter.widget.IconDrawable;

public class PlayerDialog extends Dialog implements View.OnClickListener {
    private MediaPlayer mediaPlayer;
    private SeekBar seekBar;
    private FloatingActionButton playPauseButton;
    private TextView albumText;
    private MaterialIconView closeButton, previousButton, nextButton;

    private String uri;
    private String albumName;
    private long songId;
    private IconDrawable playIcon = new IconDrawable();
    private Handler handler = new Handler();
    /**
     * A single Runnable instance, so the removeCallbacks call in onDetachedFromWindow matches the
     * callback that updateProgress posts.
     */
    private Runnable progressUpdater = () -> updateProgress();
    private TextView elapsedText;
    private TextView durationText;
    /**
     * Skip distances are in milliseconds, the same unit as MediaPlayer positions and the seek bar
     * range.
     */
    private int skipForwardMs = 5 * 1000;
    private int skipBackMs = 5 * 1000;
    /**
     * Toggles on isPlaying rather than on a stored flag; it is attached only in startPlayback,
     * after the player has been created.
     */
    private final View.OnClickListener playPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mediaPlayer.isPlaying()) {
                playIcon.setPauseState(true);
                mediaPlayer.pause();
            } else {
                playIcon.setPlayState(true);
                mediaPlayer.start();
            }
        }
    };

    /**
     * The fields must be set before initViews, because initViews reads albumName and songId and
     * startPlayback reads uri.
     */
    public PlayerDialog(Context context, String uri, String albumName, long id) {
        super(context);

        this.uri = uri;
        this.albumName = albumName;
        this.songId = id;

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.player_dialog);
        // Back and outside touches do not dismiss the dialog; it closes only through the close
        // button or when playback completes.
        setCancelable(false);

        initViews();
    }

    /**
     * Clamps at the start: at 3200 ms, 3200 - 5000 is negative, so it seeks to 0; at 12000 ms it
     * seeks to 7000.
     */
    private void seekBack() {
        if (mediaPlayer != null) {
            int currentPosition = mediaPlayer.getCurrentPosition();
            if (currentPosition - skipBackMs >= 0) {
                mediaPlayer.seekTo(currentPosition - skipBackMs);
            } else {
                mediaPlayer.seekTo(0);
            }
        }
    }

    /**
     * Setting the progress fires onProgressChanged with fromUser false, which updates the elapsed
     * text without seeking. The runnable reposts itself every 1000 ms until onDetachedFromWindow
     * removes it.
     */
    private void updateProgress() {
        seekBar.setProgress(mediaPlayer.getCurrentPosition());
        handler.postDelayed(progressUpdater, 1000);
    }

    @Override
    public void onClick(View v) {
        // Only the previous and next buttons are registered with this listener; the floating
        // play/pause button has its own listener.
        switch (v.getId()) {
            case R.id.playpause:
                //Do nothing
                break;
            case R.id.previous:
                seekBack();
                break;
            case R.id.next:
                seekForward();
                break;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The player is null when MediaPlayer.create failed, so the check avoids calling stop on
        // nothing.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        handler.removeCallbacks(progressUpdater);
    }

    private void startPlayback() {
        // MediaPlayer.create returns an already prepared player, so start and getDuration can be
        // called at once; it returns null on failure.
        mediaPlayer = MediaPlayer.create(getContext(), Uri.parse(uri));
        if (mediaPlayer == null) {
            // On failure no listeners or progress loop are set up, and the dialog stays open until
            // the close button is used.
            Toast.makeText(getContext(), R.string.cannot_play, Toast.LENGTH_SHORT).show();
            return;
        }

        mediaPlayer.start();

        // The duration in milliseconds becomes the seek-bar maximum, so progress values are
        // playback positions.
        seekBar.setMax(mediaPlayer.getDuration());
        elapsedText.setText(MediaUtils.formatDuration(mediaPlayer.getCurrentPosition()));
        durationText.setText(MediaUtils.formatDuration(mediaPlayer.getDuration()));

        playPauseButton.setOnClickListener(playPauseListener);
        if (playPauseButton != null) {
            playIcon.setColorFilter(AppConfig.getInstance().getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
            playPauseButton.setImageDrawable(playIcon);
        }

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Dismissing detaches the window, which triggers the release and callback removal
                // in onDetachedFromWindow.
                mediaPlayer.stop();
                dismiss();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int newPosition, boolean fromUser) {
                // Only user drags seek the player; timer updates from updateProgress just redraw
                // the elapsed time.
                if (fromUser) {
                    mediaPlayer.seekTo(newPosition);
                }

                elapsedText.setText(MediaUtils.formatDuration(newPosition));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Starts the once-per-second position loop after all listeners are in place.
        updateProgress();
    }

    /**
     * Clamps at the end: with a 30000 ms track at 27000 ms, 32000 exceeds the duration, so it
     * seeks to 30000.
     */
    private void seekForward() {
        if (mediaPlayer != null) {
            int currentPosition = mediaPlayer.getCurrentPosition();
            if (currentPosition + skipForwardMs <= mediaPlayer.getDuration()) {
                mediaPlayer.seekTo(currentPosition + skipForwardMs);
            } else {
                mediaPlayer.seekTo(mediaPlayer.getDuration());
            }
        }
    }

    /**
     * Runs inside the constructor after setContentView, so every findViewById lookup resolves
     * against the inflated player layout.
     */
    private void initViews() {
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        playPauseButton = (FloatingActionButton) findViewById(R.id.playpausefloating);
        closeButton = (MaterialIconView) findViewById(R.id.close);
        final ImageView image = (ImageView) findViewById(R.id.image);


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }
                dismiss();
            }
        });

        albumText = (TextView) findViewById(R.id.song_album);
        elapsedText = (TextView) findViewById(R.id.song_elapsed_time);
        durationText = (TextView) findViewById(R.id.song_duration);
        albumText.setText(albumName);

        // The album-art URI is built from songId; ImageLoader shows track_ic while loading and
        // caches the result in memory and on disk.
        Uri albumArtUri = MediaUtils.getAlbumArtUri(songId);
        ImageLoader imageLoader = ImageLoader.getInstance();
        String path = albumArtUri.toString();
        ImageView imageView = (ImageView) findViewById(R.id.image);
        DisplayImageOptions.Builder imageConfig = new DisplayImageOptions.Builder();
        imageConfig.cacheInMemory(true);
        imageConfig.showImageOnLoading(R.drawable.track_ic);
        imageConfig.cacheOnDisk(true);
        imageLoader.displayImage(path, imageView, imageConfig.build());


        previousButton = (MaterialIconView) findViewById(R.id.previous);
        nextButton = (MaterialIconView) findViewById(R.id.next);

        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // Called last because startPlayback uses seekBar, elapsedText, durationText and
        // playPauseButton, which must already be bound.
        startPlayback();
    }

}
