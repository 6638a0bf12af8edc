/*
 * Plays and cuts one audio file. onCreateView creates a MediaPlayer for the path argument and
 * selects the whole duration. The range bar's listener then updates startPosition and endPosition,
 * and togglePlayback with the stopAtEnd runnable keeps playback inside that choice. The save menu
 * item pauses playback, asks for a name in a dialog and hands an argument list built from the two
 * positions to a CutSaver. The player is released in onDestroyView and any progress dialog is
 * dismissed in onDestroy.
 */
package brinomex.audiocutter.ringtonecutter.fragments;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.io.File;

import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.activities.MainActivity;
import brinomex.audiocutter.ringtonecutter.gif.CustomRangeSeekbar;
import brinomex.audiocutter.ringtonecutter.utils.IconUtils;
import brinomex.audiocutter.ringtonecutter.utils.MediaUtils;
import brinomex.audiocutter.ringtonecutter.videotrim.CutSaver;

/**
 * Audio cutting screen for the path passed as "EXTRA_AUDIO_PATH": the range bar chooses a start
 * and an end, the play button plays the choice, and the save action writes it under a name asked
 * for to CV_Editor/audio. Positions are in milliseconds.
 */
public class AudioFragment extends Fragment {

    /**
     * Created in onCreateView and released in onDestroyView; every handler here uses it without a
     * null check.
     */
    MediaPlayer player;
    String audioPath;
    /**
     * Milliseconds. The range bar clamps both positions to 0..duration and keeps startPosition at
     * or below endPosition.
     */
    int startPosition, endPosition, duration;
    ImageView playIcon;
    TextView startText, lengthText, endText;
    private ProgressDialog progressDialog;
    /**
     * Built with the no-argument constructor, so it posts to the thread that creates the fragment,
     * and stopAtEnd runs there.
     */
    private final Handler handler = new Handler();

    // Pauses playback once it reaches the end of the choice.
    private final Runnable stopAtEnd = new Runnable() {
        @Override
        public void run() {
            // Polls every 100 ms, so playback can run up to about 100 ms past endPosition before
            // it is paused. If playback stopped for another reason, the loop ends without posting
            // again.
            if (player.getCurrentPosition() >= endPosition) {
                player.pause();
                playIcon.setImageDrawable(IconUtils.createGreyButton(CommunityMaterial.Icon.cmd_play));
            } else if (player.isPlaying()) {
                handler.postDelayed(this, 100);
            }
        }
    };

    private void togglePlayback() {
        if (player.isPlaying()) {
            player.pause();
            playIcon.setImageDrawable(IconUtils.createGreyButton(CommunityMaterial.Icon.cmd_play));
        } else {
            // A position outside [start, end) rewinds to the start. For example, with a range of
            // 2000–5000 and a player paused at 5000 by stopAtEnd, playback restarts from 2000.
            if (player.getCurrentPosition() < startPosition || player.getCurrentPosition() >= endPosition) {
                player.seekTo(startPosition);
            }
            player.start();
            playIcon.setImageDrawable(IconUtils.createGreyButton(CommunityMaterial.Icon.cmd_pause));
            handler.postDelayed(stopAtEnd, 100);
        }
    }

    private void showTimes() {
        startText.setText(MediaUtils.formatDuration(startPosition));
        // The length is the difference of the two positions: start 2000 and end 5000 show 3000
        // formatted.
        lengthText.setText(MediaUtils.formatDuration(endPosition - startPosition));
        endText.setText(MediaUtils.formatDuration(endPosition));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu, menu);
        // R.id.select is the item that onOptionsItemSelected answers with the save dialog.
        menu.findItem(R.id.select).setIcon(IconUtils.createWhiteTitleButton(CommunityMaterial.Icon.cmd_content_save));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audio_editor, container, false);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getMainActivity().getSupportActionBar().setHomeButtonEnabled(true);
        // The one path is used as the player's Uri, for the title's file name and as the -i input
        // of the cut.
        audioPath = getArguments().getString("EXTRA_AUDIO_PATH");

        player = MediaPlayer.create(getContext(), Uri.parse(audioPath));
        duration = player.getDuration();
        startPosition = 0;
        endPosition = duration;

        ((TextView) view.findViewById(R.id.audio_title)).setText(new File(audioPath).getName());
        startText = view.findViewById(R.id.audio_start_text);
        lengthText = view.findViewById(R.id.audio_length_text);
        endText = view.findViewById(R.id.audio_end_text);
        showTimes();

        CustomRangeSeekbar<Integer> rangeSeekbar = view.findViewById(R.id.audio_range_bar);
        // The bounds must be set before the selected values, because valueToNormalized reads
        // absoluteMinValue and absoluteMaxValue and would fail while they are null.
        rangeSeekbar.setRangeValues(0, duration);
        rangeSeekbar.setSelectedMinValue(startPosition);
        rangeSeekbar.setSelectedMaxValue(endPosition);
        rangeSeekbar.setOnRangeSeekBarChangeListener(new CustomRangeSeekbar.RangeChangeListener<Integer>() {
            @Override
            public void onRangeChanged(CustomRangeSeekbar<?> customRangeSeekbar, Integer minValue, Integer maxValue) {
                // Called on every move of either thumb. Each call pauses playback and seeks to the
                // new start, so dragging always leaves the player at startPosition.
                startPosition = minValue;
                endPosition = maxValue;
                if (player.isPlaying()) {
                    player.pause();
                    playIcon.setImageDrawable(IconUtils.createGreyButton(CommunityMaterial.Icon.cmd_play));
                }
                player.seekTo(startPosition);
                showTimes();
            }
        });

        playIcon = view.findViewById(R.id.audio_play);
        playIcon.setImageDrawable(IconUtils.createGreyButton(CommunityMaterial.Icon.cmd_play));
        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending stopAtEnd callbacks are removed before release, because they call
        // getCurrentPosition on the player.
        handler.removeCallbacks(stopAtEnd);
        player.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // progressDialog is only set by the CutSaver show override in cutAndSave; it is dismissed
        // here so it does not outlive the fragment.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.select) {
            if (player.isPlaying()) {
                // Pausing through togglePlayback also resets the icon to play.
                togglePlayback();
            }
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getMainActivity());
            builder.title(getString(R.string.file_save_title));
            // The third argument disallows empty input. The callback does nothing, because the
            // text is read from the dialog's EditText in onPositive.
            builder.input(getString(R.string.enter_name), "", false, new MaterialDialog.InputCallback() {
                @Override
                public void onInput(MaterialDialog dialog, CharSequence input) {
                }
            });
            builder.positiveText(getString(R.string.file_save_button_save));
            builder.negativeText(getString(R.string.file_save_button_cancel));
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    cutAndSave(dialog.getInputEditText().getText().toString());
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
        // Every item, including select, is still passed on to the superclass.
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Writes the choice to CV_Editor/audio/name.mp3 with a CutSaver.
     */
    private void cutAndSave(CharSequence name) {
        final MainActivity activity = getMainActivity();
        // Only element 1 of the returned array goes into the command as the output file; the whole
        // array is passed to the CutSaver.
        String[] outputPath = MediaUtils.createOutputPath(name, ".mp3", "AUDIO");
        // For a start of 2000 and an end of 5000, length is 3000, and the command is -ss 2000ms -i
        // path -t 3000ms followed by the output path.
        int length = endPosition - startPosition;
        // -ss before -i seeks the input; -t is the length of the output.
        String[] command = {"-ss", startPosition + "ms", "-i", audioPath, "-t", length + "ms", outputPath[1]};
        CutSaver saver = new CutSaver(activity, outputPath, length, "AUDIO", null) {
            @Override
            protected void show(ProgressDialog dialog) {
                // The dialog is shown only while the fragment is still added. Its reference is
                // kept so that onDestroy can dismiss it.
                if (isAdded()) {
                    progressDialog = dialog;
                    dialog.show();
                }
            }
        };
        // A false result from save is only reported with the alreadyRunning toast.
        if (!saver.save(command)) {
            Toast.makeText(activity, activity.getString(R.string.alreadyRunning), Toast.LENGTH_SHORT).show();
        }
    }

    public MainActivity getMainActivity() {
        // Throws ClassCastException if the fragment is hosted by any other activity type.
        return (MainActivity) getActivity();
    }
}
