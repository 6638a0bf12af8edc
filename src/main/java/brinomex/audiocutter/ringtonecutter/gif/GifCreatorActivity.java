/*
 * Screen for cutting a video range into a GIF. The video path and the start and end of the range
 * come in as intent extras. Once the VideoView is prepared, those bounds set up the range seekbar;
 * moving its thumbs updates startMs and endMs and rewinds playback to the start. Play runs the
 * video and polls it every 100 ms, stopping and rewinding when it reaches endMs. Save clamps the
 * clip length and runs mobile-ffmpeg asynchronously to write a palette-optimised GIF into the
 * app's external files directory. On success it shows an interstitial ad if one is loaded, and
 * then adds GifPreviewFragment for the result.
 */
package brinomex.audiocutter.ringtonecutter.gif;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.airbnb.lottie.LottieAnimationView;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textview.MaterialTextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.proapp.AdCallback;
import brinomex.audiocutter.ringtonecutter.proapp.BannerAdManager;
import brinomex.audiocutter.ringtonecutter.proapp.InterstitialAdManager;

public class GifCreatorActivity extends AppCompatActivity {

    private VideoView videoView;
    private FramePreviewView framePreview;
    private CustomRangeSeekbar<Integer> rangeSeekbar;
    private SeekBar videoSeekbar;
    private TextView speedSelection, startDurationText, endDurationText, differenceText;
    private ImageView playButton;
    private View anchorView;
    private LottieAnimationView processingAnimation;
    private FrameLayout processingLayout;
    private String videoPath;
    private int minSeek;
    /**
     * Range bounds from the intent, in milliseconds. onPrepared lowers maxSeek to the video
     * duration when the duration is shorter.
     */
    private int maxSeek;

    /**
     * Active selection in milliseconds. The range listener writes it, and playback, the progress
     * poller and createGif read it.
     */
    int startMs;
    int endMs;

    @SuppressLint("DefaultLocale")
    private String formatDuration(int duration) {
        return String.format(
                "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(duration),
                TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
        );
    }

    /**
     * Runs on the seekbar's message queue. It moves the progress bar to the current position, or
     * rewinds and pauses once playback reaches endMs.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (videoSeekbar != null) {
                if (videoView.getCurrentPosition() >= endMs) {
                    Log.d("GifCreatorActivity", "Pausing everything " + (videoSeekbar.getProgress() >= endMs));
                    videoSeekbar.setProgress(startMs);
                    videoView.pause();
                    playButton.setVisibility(View.VISIBLE);
                    videoView.seekTo(startMs);
                    videoSeekbar.setVisibility(View.INVISIBLE);
                } else {
                    Log.d("GifCreatorActivity", " updating seekbar " + videoView.getCurrentPosition());
                    videoSeekbar.setProgress(videoView.getCurrentPosition());
                }
            }

            if (videoView.isPlaying()) {
                // Schedules itself again only while more than 100 ms remain. Otherwise it stops
                // here, so the poller never reaches past endMs by a full tick.
                if ((endMs - videoView.getCurrentPosition()) > 100) {
                    Log.d("GifCreatorActivity", " Playing again and again " + videoView.getCurrentPosition());
                    videoSeekbar.postDelayed(progressUpdater, 100);
                } else {
                    videoSeekbar.setProgress(startMs);
                    videoView.pause();
                    playButton.setVisibility(View.VISIBLE);
                    videoView.seekTo(startMs);
                    videoSeekbar.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    /**
     * Called when the user drags either thumb. It pauses playback and seeks to the new start so
     * the preview always plays from the start of the selection.
     */
    CustomRangeSeekbar.RangeChangeListener<Integer> rangeChangeListener = new CustomRangeSeekbar.RangeChangeListener<Integer>() {
        @Override
        public void onRangeChanged(CustomRangeSeekbar<?> customRangeSeekbar, Integer minSeek, Integer maxSeek) {
            startMs = minSeek;
            endMs = maxSeek;
            playButton.setVisibility(View.VISIBLE);
            if (videoView.isPlaying()) {
                videoView.pause();
                videoSeekbar.setVisibility(View.INVISIBLE);
            }
            videoView.seekTo(minSeek);
            videoSeekbar.setProgress(minSeek);
            differenceText.setText(formatDuration(maxSeek - minSeek));
        }
    };

    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // Runs once the VideoView has loaded the file, because getDuration has no valid value
            // before then. This is also where the range seekbar first receives its bounds.
            int duration = videoView.getDuration();
            // Keeps the selected end within the real duration. For example, a maxSeek of 15000 on
            // a 9000 ms video becomes 9000.
            if (duration < maxSeek)
                maxSeek = duration;
            rangeSeekbar.setRangeValues(0, duration);
            rangeSeekbar.setSelectedMinValue(minSeek);
            rangeSeekbar.setSelectedMaxValue(maxSeek);
            videoSeekbar.setMax(duration);

            startDurationText.setText(formatDuration(0));
            differenceText.setText(formatDuration(maxSeek - minSeek));
            endDurationText.setText(formatDuration(duration));
            videoSeekbar.setProgress(minSeek);
            videoView.seekTo(minSeek);
            startMs = minSeek;
            endMs = maxSeek;
        }
    };

    private void createGif() {
        // Offsets are passed as ffmpeg duration strings with an ms suffix. The start stays as
        // selected; only the length is clamped below.
        String startOffset = startMs + "ms";
        String clipLength = endMs - startMs + "ms";
        int duration = endMs - startMs;
        // Clip length is held between 3000 and 11000 ms. For example, selecting 2000 to 20000
        // gives 18000, which becomes "11000ms", and selecting 1000 to 2500 becomes "3000ms".
        // anchorView is set by the save button before this runs, so the Snackbar only appears
        // after that click.
        if (duration > 11000) {
            clipLength = "11000ms";
            if (anchorView != null) {
                Snackbar.make(anchorView, "Gif can be of maximum 12 seconds", Snackbar.LENGTH_SHORT).show();
            }
        } else if (duration < 3000) {
            clipLength = "3000ms";
            if (anchorView != null) {
                Snackbar.make(anchorView, "Gif can be of minimum 3 seconds", Snackbar.LENGTH_SHORT).show();
            }
        }
        processingLayout.setVisibility(View.VISIBLE);
        processingAnimation.playAnimation();
        runFfmpeg(videoPath, startOffset, clipLength);
    }

    private InterstitialAdManager interstitialAdManager;
    private BannerAdManager bannerAdManager;

    private void runFfmpeg(String path, String ss, String t) {
        // Output name is built from the current time to the second, and the file goes in the
        // app-specific external files directory.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd_HHmmss");
        final Calendar cal = Calendar.getInstance();
        String fileName = "gifstudio_" + fmt.format(cal.getTime());
        final String outputPath = new File(getExternalFilesDir(null), fileName + ".gif").getAbsolutePath();

        // Seeking with -ss placed before -i, then reading length t. The filter samples 10 fps,
        // scales to 480 px wide while keeping the aspect ratio, and splits the stream so
        // palettegen builds a palette that paletteuse applies. -an drops audio.
        String cmd[] = {"-ss", ss,
                "-t", t,
                "-i", path,
                "-filter_complex", "[0:v] fps=10,scale=480:-1:flags=lanczos,split [a][b];[a] palettegen [p];[b][p] paletteuse",
                "-an",
                outputPath};
        Log.d("ffmpegCommand", "StartDuration: " + ss + " ::: EndDuration: " + t);
        // The callback reports the ffmpeg return code: 0 means success and 255 means the run was
        // cancelled.
        FFmpeg.executeAsync(cmd, new ExecuteCallback() {
            @Override
            public void apply(long executionId, int returnCode) {
                if (returnCode == 0) {
                    // When an ad is ready, the preview waits for the ad to close. Otherwise the
                    // overlay is hidden and the preview added at once.
                    if (interstitialAdManager.isAdLoaded()) {
                        interstitialAdManager.setAdCallback(new AdCallback() {
                            @Override
                            public void onAdClosed() {
                                processingAnimation.cancelAnimation();
                                processingLayout.setVisibility(View.GONE);
                                getSupportFragmentManager().beginTransaction().add(GifPreviewFragment.newInstance(new File(outputPath), false), "GifPreviewFragment").commitAllowingStateLoss();
                            }
                        });
                        interstitialAdManager.showAd(GifCreatorActivity.this);
                    } else {
                        processingAnimation.cancelAnimation();
                        processingLayout.setVisibility(View.GONE);
                        // Added allowing state loss, so a GIF finished while the screen is away
                        // shows its preview on return.
                        getSupportFragmentManager().beginTransaction().add(GifPreviewFragment.newInstance(new File(outputPath), false), "GifPreviewFragment").commitAllowingStateLoss();
                    }
                } else if (returnCode == 255) {
                    // On cancel only a toast is shown; the processing overlay is not hidden here.
                    Toast.makeText(GifCreatorActivity.this, "RETURN_CODE_CANCEL: " + returnCode, Toast.LENGTH_SHORT).show();
                } else {
                    processingAnimation.cancelAnimation();
                    processingLayout.setVisibility(View.GONE);
                    Toast.makeText(GifCreatorActivity.this, "Failed with : " + returnCode, Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_creator);
        new Handler(Looper.getMainLooper());
        Toolbar toolbar = findViewById(R.id.gif_toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Starts loading an interstitial early so it may be ready when a GIF finishes. The save
        // button requests another load before each run.
        interstitialAdManager = InterstitialAdManager.getInstance();
        interstitialAdManager.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        bannerAdManager = BannerAdManager.getInstance();
        bannerAdManager.init(GifCreatorActivity.this, findViewById(R.id.content).getRootView());
        bannerAdManager.show();
        videoView = findViewById(R.id.gif_video_view);
        videoSeekbar = findViewById(R.id.gif_videoSeekbar);
        rangeSeekbar = findViewById(R.id.gif_rangeSeekbar);
        playButton = findViewById(R.id.imageView_gif_play);
        speedSelection = findViewById(R.id.gif_speed_selection);
        framePreview = findViewById(R.id.gif_frame_preview);
        startDurationText = findViewById(R.id.textView_video_duration_start);
        differenceText = findViewById(R.id.textView_video_duration_difference);
        endDurationText = findViewById(R.id.textView_video_duration_end);
        framePreview = findViewById(R.id.gif_frame_preview);
        processingAnimation = findViewById(R.id.gif_images_anim_processing);
        processingLayout = findViewById(R.id.gif_edit_frameLayout_processing);

        findViewById(R.id.gif_button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                anchorView = view;
                if (videoView.isPlaying()) {
                    videoView.pause();
                    playButton.setVisibility(View.VISIBLE);
                    videoSeekbar.setVisibility(View.INVISIBLE);
                }
                interstitialAdManager.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                createGif();
            }
        });

        speedSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSpeedPopup(view);
            }
        });

        // Consuming every touch keeps the playback bar display-only, so it can only follow the
        // video.
        videoSeekbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });


        // Missing min and max extras default to 0, and onPrepared then applies them to the range
        // seekbar.
        videoPath = getIntent().getStringExtra("gif_video_path");
        Log.d("gifVideoPath123", videoPath);
        minSeek = getIntent().getIntExtra("gif_video_min_seek", 0);
        maxSeek = getIntent().getIntExtra("gif_video_max_seek", 0);
        Uri videoUri = Uri.parse(videoPath);
        framePreview.setVideo(videoUri);
        // Starts the thumbnail strip only if the preview already has a width. Otherwise its first
        // layout starts it.
        framePreview.setShouldDraw(true);
        videoView.setVideoPath(videoPath);
        videoView.setOnPreparedListener(preparedListener);


        videoSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Extra guard beside progressUpdater: any progress at or past endMs pauses
                // playback and rewinds to startMs.
                if (progress >= endMs) {
                    videoView.pause();
                    playButton.setVisibility(View.VISIBLE);
                    videoSeekbar.setVisibility(View.INVISIBLE);
                    videoSeekbar.setProgress(startMs);
                    videoView.seekTo(startMs);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        rangeSeekbar.setOnRangeSeekBarChangeListener(rangeChangeListener);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoView.start();
                playButton.setVisibility(View.GONE);
                videoSeekbar.setVisibility(View.VISIBLE);
                // Starts polling 100 ms after play. progressUpdater keeps rescheduling itself
                // while the video plays.
                videoSeekbar.postDelayed(progressUpdater, 100);
            }
        });
    }

    private void showSpeedPopup(View anchor) {
        final PopupWindow popup = new PopupWindow(this);
        View layout = getLayoutInflater().inflate(R.layout.gif_speed_layout, null);
        popup.setContentView(layout);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only this entry has a click handler, and all it does is dismiss the popup.
        MaterialTextView minusTwo = layout.findViewById(R.id.textViewMinusTwo);
        minusTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();

            }
        });
        // Being focusable and outside-touchable with a background drawable lets a tap outside the
        // popup dismiss it.
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        Rect anchorRect = getViewBounds(anchor);
        // With BOTTOM gravity, the y offset counts up from the bottom of the screen, so the bottom
        // value from getViewBounds sets the popup's height above that edge.
        popup.showAtLocation(layout, Gravity.BOTTOM | Gravity.START, anchorRect.left, anchorRect.bottom);
    }

    /**
     * Returns null for a null view. left is the view's horizontal centre on screen. bottom is the
     * screen height minus (view top minus twice its height). For example, with a 2000 px screen, a
     * view top at 1500 and a height of 100, bottom is 2000 - 1300 = 700.
     */
    public Rect getViewBounds(View view) {
        Rect rect;
        int[] location = new int[2];
        if (view == null) {
            return null;
        }
        try {
            view.getLocationOnScreen(location);
        } catch (NullPointerException e) {
            return null;
        }
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        rect = new Rect();
        rect.left = location[0] + (view.getWidth() / 2);
        rect.top = location[0];
        rect.right = location[1];
        rect.bottom = screenHeight - (location[1] - view.getHeight() * 2);
        return rect;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles both the app's own home id and the platform's Up button id, so the toolbar arrow
        // acts as back.
        if (item.getItemId() == R.id.home || item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
