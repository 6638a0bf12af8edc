/*
 * Shows a full-screen, title-less dialog describing one video, whose path arrives under the
 * "VIDEO" argument in onCreate. onCreateView fills the views from three sources: a frame grabbed
 * with MediaMetadataRetriever, the title from VideoRepository, and the size and modification time
 * from java.io.File. onStart then stretches the dialog window to match its parent with a black
 * background, and onActivityCreated attaches the InfoDialogAnimation window style.
 */
package brinomex.audiocutter.ringtonecutter.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.videoloader.VideoRepository;
import brinomex.audiocutter.ringtonecutter.utils.IconUtils;

public class VideoInfoFragment extends DialogFragment {

    ImageView videoIcon;
    TextView locationView, sizeView, modifiedView;
    String videoPath;
    ImageView calendarIcon;
    ImageView albumArt;
    Toolbar toolbar;
    Dialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is removed here because a window feature must be requested before the
        // dialog's content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets the enter and exit animation style through the dialog window's layout attributes.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.InfoDialogAnimation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading the path in onCreate sets videoPath before onCreateView uses it. A missing key
        // leaves it null.
        videoPath = getArguments().getString("VIDEO");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.info_fragment, null);
        albumArt = (ImageView) fragmentView.findViewById(R.id.album_art);
        calendarIcon = (ImageView) fragmentView.findViewById(R.id.calender);
        videoIcon = (ImageView) fragmentView.findViewById(R.id.video);
        locationView = (TextView) fragmentView.findViewById(R.id.song_location);
        sizeView = (TextView) fragmentView.findViewById(R.id.song_size);
        modifiedView = (TextView) fragmentView.findViewById(R.id.modified);
        // getVideoByPath below assumes it finds a record for this path.
        long dateModified = new File(videoPath).lastModified();
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(videoPath);
        // The time is given in microseconds, so 1000000 asks for a frame near the one-second mark.
        // The retriever is released right after, since only this bitmap is needed.
        Bitmap bmp = mediaMetadataRetriever.getFrameAtTime(1000000);
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        albumArt.setImageBitmap(bmp);

        toolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);
        toolbar.setTitle(VideoRepository.getVideoByPath(videoPath, getContext()).title);
        toolbar.setTitleTextColor(this.getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        locationView.setText(videoPath);
        File file = new File(videoPath);
        // Integer division truncates at each step. 700,000 bytes give 683 KB and 0 MB, so the KB
        // text is shown. 3,500,000 bytes give 3417 KB and 3 MB, so "3" plus the mb string is
        // shown.
        long fileSizeInKB = file.length() / 1024;
        long fileSizeInMB = fileSizeInKB / 1024;
        if (fileSizeInMB == 0) {
            sizeView.setText(String.valueOf(fileSizeInKB + getString(R.string.kb)));
        } else {
            sizeView.setText(String.valueOf(fileSizeInMB + getString(R.string.mb)));
        }
        Date lastModDate = new Date(file.lastModified());
        // Uses Date.toString, so the text follows that method's fixed pattern rather than a
        // formatter.
        modifiedView.setText(String.valueOf((lastModDate)));
        videoIcon.setBackground(IconUtils.createIconButton(CommunityMaterial.Icon.cmd_video
                , getResources().getColor(R.color.white)));
        calendarIcon.setBackground(IconUtils.createIconButton(CommunityMaterial.Icon.cmd_calendar
                , getResources().getColor(R.color.white)));
        return fragmentView;
    }


    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Runs in onStart because the dialog window exists by then. MATCH_PARENT on both axes
            // makes the dialog fill the screen.
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawableResource(R.color.black);
        }

    }
}
