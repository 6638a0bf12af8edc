/*
 * Hosts a VideoTrimmer view for the path passed in the arguments. It sets the trimmer's maximum
 * length from the "video" preference and registers itself as the trimmer's trim and video
 * listener. The options menu adds a save item. Choosing it opens a name dialog and passes the
 * entered name, the activity and the content layout to the trimmer's saveTrimmedVideo, but only
 * when the trimmer's start and end positions mark a strict sub-range of its duration. Messages
 * from the trimmer are shown as toasts on the UI thread through the owning MainActivity.
 */
package brinomex.audiocutter.ringtonecutter.fragments;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.io.File;

import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.activities.MainActivity;
import brinomex.audiocutter.ringtonecutter.utils.IconUtils;
import brinomex.audiocutter.ringtonecutter.videotrim.VideoTrimmer;
import brinomex.audiocutter.ringtonecutter.videotrim.interfaces.OnTrimVideoListener;
import brinomex.audiocutter.ringtonecutter.videotrim.interfaces.OnVideoListener;

public class TrimmerFragment extends Fragment implements OnTrimVideoListener, OnVideoListener {

    private VideoTrimmer trimmer;
    /**
     * Layout passed to saveTrimmedVideo. It is looked up from R.id.main_content in onCreateView,
     * so it is null before the view exists.
     */
    RelativeLayout contentLayout;
    /**
     * Parsed from the "video" preference string. The values 1, 2 and 3 select distinct limits, and
     * any other number falls to the default branch.
     */
    int quality;
    private SharedPreferences preferences;


    @Override
    public void onTrimReady() {
        getMainActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        }
        );
    }

    @Override
    public void onTrimCancelled() {

    }

    @Override
    public void onVideoUriSet(Uri uri) {
    }

    @Override
    public void showMessage(final String message) {
        getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu, menu);
        // The save item's icon is replaced by a white content-save glyph built by IconUtils.
        // R.menu.menu must contain an item with id R.id.select, or findItem returns null.
        menu.findItem(R.id.select).setIcon(IconUtils.createWhiteTitleButton(CommunityMaterial.Icon.cmd_content_save));

    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_trimmer, container, false);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
        contentLayout = view.findViewById(R.id.main_content);

        getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getMainActivity().getSupportActionBar().setHomeButtonEnabled(true);
        // The arguments must carry EXTRA_VIDEO_PATH. It is used both as a File path for the size
        // rule and parsed as a Uri for playback.
        String videoPath = getArguments().getString("EXTRA_VIDEO_PATH");

         preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
         // The preference is stored as a string and defaults to "3". A value that is not a decimal
         // integer makes Integer.valueOf throw NumberFormatException.
         quality = Integer.valueOf(preferences.getString("video", "3"));


        trimmer = (VideoTrimmer) view.findViewById(R.id.timeLine);
        if (trimmer != null) {
            // Maximum trim length depends on the "video" preference
            switch (quality) {
                case 1:
                    trimmer.setMaxDuration(120);
                    break;

                case 2:
                    trimmer.setMaxDuration(180);
                    break;

                case 3:
                    // The limit scales with file size: the byte length divided by 1000, truncated
                    // to int. For example, a 45,000,000-byte file gives 45000. A missing file has
                    // length 0 and so gives 0.
                    File file = new File(videoPath);
                    long file_size = file.length();
                    trimmer.setMaxDuration((int) (file_size / 1000));
                    break;

                default:
                    // Any other preference value, including 0 or a negative number, gets the same
                    // limit as case 1.
                    trimmer.setMaxDuration(120);

            }

            // This fragment is registered for both listener interfaces. showMessage is the only
            // callback here with a visible effect.
            trimmer.setOnTrimVideoListener(this);
            trimmer.setOnVideoListener(this);
            trimmer.setVideoURI(Uri.parse(videoPath));
            trimmer.setVideoInformationVisibility(true);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a progress dialog the trimmer left showing, and clears the field so it is not
        // dismissed twice.
        if ((trimmer.progressDialog != null) && trimmer.progressDialog.isShowing()) {
            trimmer.progressDialog.dismiss();
            trimmer.progressDialog = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.select) {
            // Only offer saving when the selection is shorter than the whole video
            if (trimmer.startPosition > 0 || trimmer.endPosition < trimmer.duration) {

                // Example: with start 0 and end equal to duration, the else branch shows the
                // length_video toast instead. With start 2000, the dialog opens.
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getMainActivity());
                builder.title(getString(R.string.file_save_title));
                // The false argument disallows an empty name. The input callback does nothing
                // because the name is read when the positive button is pressed.
                builder.input(getString(R.string.enter_video_name),
                        "",
                        false,
                        new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {

                            }
                        });
                builder.positiveText(getString(R.string.file_save_button_save));
                builder.negativeText(getString(R.string.file_save_button_cancel));
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The typed text is used exactly as entered, with no trimming or extension
                        // added here.
                        String fileName = dialog.getInputEditText().getText().toString();
                        trimmer.saveTrimmedVideo(fileName, getMainActivity(), contentLayout);
                    }
                });
                builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            } else {
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.length_video), Toast.LENGTH_SHORT).show();
            }
        }

        // Returns the superclass result, so a tap on select is not reported as consumed.
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Casts the host activity. The fragment relies on MainActivity for the action bar, the UI
     * thread and the dialog context.
     */
    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

}
