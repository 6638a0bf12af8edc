/*
 * Keeps startPosition and endPosition in step with the range bar and the VideoView. Moving a thumb
 * clamps the span to maxDuration, pauses playback and seeks to the new start. Playing resumes
 * within the selection, and a 100 ms poll pauses it at the end. setMaxDuration must be called
 * before setVideoURI, because the initial end is min(duration, maxDuration), and maxDuration is 0
 * until it is set. saveTrimmedVideo hands the current selection to a CutSaver, which runs ffmpeg
 * and reports through the trim listener.
 */
package brinomex.audiocutter.ringtonecutter.videotrim;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.material.snackbar.Snackbar;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.activities.MainActivity;
import brinomex.audiocutter.ringtonecutter.gif.CustomRangeSeekbar;
import brinomex.audiocutter.ringtonecutter.utils.IconUtils;
import brinomex.audiocutter.ringtonecutter.utils.MediaUtils;
import brinomex.audiocutter.ringtonecutter.videotrim.interfaces.OnTrimVideoListener;
import brinomex.audiocutter.ringtonecutter.videotrim.interfaces.OnVideoListener;

/**
 * The trimming view: the video with a play button, the range bar for the start and the end, and
 * the times. The selection is at most maxDuration long. saveTrimmedVideo writes the chosen part
 * with FFmpeg to CV_Editor/video. Positions are in milliseconds.
 */
public class VideoTrimmer extends FrameLayout {
    /**
     * Set by the CutSaver in saveTrimmedVideo so the host can reach the dialog of the running
     * save.
     */
    public ProgressDialog progressDialog;
    /**
     * Milliseconds; start and end lie within 0..duration and are written only by setVideoURI and
     * the range listener.
     */
    public int startPosition, endPosition, duration;
    /**
     * Milliseconds; 0 until setMaxDuration is called, which would make the first selection empty.
     */
    private int maxDuration;
    private Uri videoUri;
    private VideoView videoView;
    private ImageView playIcon;
    private CustomRangeSeekbar<Integer> rangeSeekbar;
    private View infoLayout;
    private TextView startText, lengthText, endText;
    private OnTrimVideoListener onTrimVideoListener;
    private OnVideoListener onVideoListener;
    /**
     * Bound to the looper of the thread that builds the view; it runs stopAtEnd.
     */
    private final Handler handler = new Handler();

    // Pauses playback once it reaches the end of the selection.
    private final Runnable stopAtEnd = new Runnable() {
        @Override
        public void run() {
            // Checked every 100 ms while playing, so playback can run past endPosition by up to
            // about one interval before it pauses.
            if (videoView.getCurrentPosition() >= endPosition) {
                videoView.pause();
                playIcon.setImageDrawable(IconUtils.createWhiteTitleButton(CommunityMaterial.Icon.cmd_play));
            } else if (videoView.isPlaying()) {
                // Polling stops once playback has stopped for another reason, such as a pause from
                // togglePlayback or the range listener.
                handler.postDelayed(this, 100);
            }
        }
    };

    public VideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_video_trimmer, this, true);
        videoView = findViewById(R.id.trim_video_view);
        playIcon = findViewById(R.id.trim_play);
        rangeSeekbar = findViewById(R.id.trim_range_bar);
        infoLayout = findViewById(R.id.trim_info);
        startText = findViewById(R.id.trim_start_text);
        lengthText = findViewById(R.id.trim_length_text);
        endText = findViewById(R.id.trim_end_text);
        playIcon.setImageDrawable(IconUtils.createWhiteTitleButton(CommunityMaterial.Icon.cmd_play));
        playIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        rangeSeekbar.setOnRangeSeekBarChangeListener(new CustomRangeSeekbar.RangeChangeListener<Integer>() {
            @Override
            public void onRangeChanged(CustomRangeSeekbar<?> customRangeSeekbar, Integer minValue, Integer maxValue) {
                // A selection longer than the limit is cut back from the thumb that was not moved.
                if (maxValue - minValue > maxDuration) {
                    // If the start thumb moved (minValue differs from the stored start), the end
                    // is pulled to start plus the limit; otherwise the start is pushed to end
                    // minus the limit. Example: with a 30000 ms limit, a stored start of 0 and the
                    // end dragged to 45000, minValue equals the start, so the start becomes 15000.
                    if (minValue != startPosition) {
                        maxValue = minValue + maxDuration;
                        rangeSeekbar.setSelectedMaxValue(maxValue);
                    } else {
                        minValue = maxValue - maxDuration;
                        rangeSeekbar.setSelectedMinValue(minValue);
                    }
                }
                startPosition = minValue;
                endPosition = maxValue;
                // Any change pauses playback and shows the new start frame, so playback never
                // continues outside the new range.
                videoView.pause();
                videoView.seekTo(startPosition);
                playIcon.setImageDrawable(IconUtils.createWhiteTitleButton(CommunityMaterial.Icon.cmd_play));
                showTimes();
            }
        });
    }

    /**
     * The limit in seconds.
     */
    public void setMaxDuration(int seconds) {
        // Multiplied as a long and capped, so large inputs cannot overflow: 3000000 seconds gives
        // 3000000000, which is above the int range and is stored as 2147483647.
        maxDuration = (int) Math.min(Integer.MAX_VALUE, seconds * 1000L);
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        onTrimVideoListener = listener;
    }

    public void setOnVideoListener(OnVideoListener listener) {
        onVideoListener = listener;
    }

    /**
     * Reads the length, selects from 0 to the length or the limit, whichever is shorter.
     */
    public void setVideoURI(Uri uri) {
        videoUri = uri;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(getContext(), uri);
        // The duration metadata is a millisecond string; parseInt throws if the key is missing and
        // null is returned.
        duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        startPosition = 0;
        // Example: a 90000 ms video with a 30-second limit selects 0 to 30000, while a 20000 ms
        // video is selected in full.
        endPosition = Math.min(duration, maxDuration);
        // The bar spans the whole video; only the selection inside it is limited.
        rangeSeekbar.setRangeValues(0, duration);
        rangeSeekbar.setSelectedMinValue(startPosition);
        rangeSeekbar.setSelectedMaxValue(endPosition);
        videoView.setVideoURI(uri);
        showTimes();
        if (onVideoListener != null) {
            // The listener is told only after the bar, the view and the times are set up.
            onVideoListener.onVideoUriSet(uri);
        }
    }

    public void setVideoInformationVisibility(boolean visible) {
        infoLayout.setVisibility(visible ? VISIBLE : GONE);
    }

    private void showTimes() {
        startText.setText(MediaUtils.formatDuration(startPosition));
        // The shown length is end minus start, which is the same value saveTrimmedVideo passes as
        // the output length.
        lengthText.setText(MediaUtils.formatDuration(endPosition - startPosition));
        endText.setText(MediaUtils.formatDuration(endPosition));
    }

    private void togglePlayback() {
        if (videoView.isPlaying()) {
            videoView.pause();
            playIcon.setImageDrawable(IconUtils.createWhiteTitleButton(CommunityMaterial.Icon.cmd_play));
        } else {
            // Resumes from the current position only when it lies in [start, end); otherwise
            // playback restarts at the start, for example after stopAtEnd paused at the end.
            if (videoView.getCurrentPosition() < startPosition || videoView.getCurrentPosition() >= endPosition) {
                videoView.seekTo(startPosition);
            }
            videoView.start();
            playIcon.setImageDrawable(IconUtils.createWhiteTitleButton(CommunityMaterial.Icon.cmd_pause));
            // Starts the polling that pauses playback at endPosition.
            handler.postDelayed(stopAtEnd, 100);
        }
    }

    /**
     * Writes the selection to CV_Editor/video/name.mp4 with a CutSaver. layout shows the note
     * when another job is running.
     */
    public void saveTrimmedVideo(CharSequence name, MainActivity activity, View layout) {
        // Pauses the preview so it does not keep playing while the save runs.
        videoView.pause();
        // outputPath is {display name, full path}, the shape CutSaver's constructor reads.
        String[] outputPath = MediaUtils.createOutputPath(name, ".mp4", "VIDEO");
        int length = endPosition - startPosition;
        // -ss before -i seeks the input; -t is the length of the output.
        String[] command = {"-ss", startPosition + "ms", "-i", videoUri.getPath(), "-t", length + "ms", "-preset", "ultrafast", outputPath[1]};
        CutSaver saver = new CutSaver(activity, outputPath, length, "VIDEO", onTrimVideoListener) {
            @Override
            protected void show(ProgressDialog dialog) {
                // Stored in the public progressDialog field before it is shown.
                progressDialog = dialog;
                dialog.show();
            }
        };
        // save returns false only when another ffmpeg command is running, and its inserted row has
        // already been removed by then.
        if (!saver.save(command)) {
            Snackbar.make(layout, activity.getString(R.string.alreadyRunning), Snackbar.LENGTH_SHORT).show();
        }
    }
}
