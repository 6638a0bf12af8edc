/*
 * Home screen that shows a grid of six tools and opens the one tapped. onCreateView builds the
 * titles and icons lists in parallel, and setupRecycler hands them to GridAdapter. A tapped cell's
 * position comes back through onItemClick, which either opens the tool at once or leaves openTool
 * to the ad manager's dismissal callback. openTool maps positions 0 to 5 to navigator screens or a
 * dialog, so its cases must follow the order of the two lists.
 */
package brinomex.audiocutter.ringtonecutter.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.activities.MainActivity;
import brinomex.audiocutter.ringtonecutter.adapter.GridAdapter;
import brinomex.audiocutter.ringtonecutter.videolist.AudioLoader;
import brinomex.audiocutter.ringtonecutter.videoloader.VideoRepository;
import brinomex.audiocutter.ringtonecutter.proapp.InterstitialAdHelper;
import brinomex.audiocutter.ringtonecutter.widget.SpanningGridLayoutManager;

public class HomeGridFragment extends Fragment implements GridAdapter.OnGridItemClickListener {
    View rootView;
    private RecyclerView recyclerView;
    /**
     * Parallel to icons: entry i of both lists is cell i, and openTool switches on the same index.
     * Reordering one list means reordering the other list and the switch too.
     */
    private ArrayList titles;
    private ArrayList icons;

    private void setupRecycler() {
        this.recyclerView = (RecyclerView) this.rootView.findViewById(R.id.recyclerView);
        this.recyclerView.setLayoutManager(new SpanningGridLayoutManager(this.getContext(), 2));
        GridAdapter gridAdapter = new GridAdapter(this.getContext(), this.titles, this.icons, this);
        this.recyclerView.setAdapter(gridAdapter);
        // Both media loads run each time the view is built; their return values are not kept here.
        AudioLoader.preloadAudios(this.getContext(), false);
        VideoRepository.getVideos(this.getContext());
    }

    public void onItemClick(View view, final int position) {
        // Show the interstitial first when it is due, and open the tool once it is dismissed.
        if (this.getMainActivity().adManager != null && this.getMainActivity().adManager.shouldShowFirstAd()) {
            // position is final, so the callback opens the cell that was tapped, even though it
            // runs later, when the ad is closed.
            this.getMainActivity().adManager.setListener(new InterstitialAdHelper.AdDismissListener() {
                public void onAdDismissed() {
                    HomeGridFragment.this.openTool(position);
                }
            });
        } else {
            this.openTool(position);
        }

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Home is the top screen, so each time its view is built the title is reset to the app name
     * and the up arrow is turned off.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.activity_grid, container, false);
        this.titles = new ArrayList(Arrays.asList(new String[]{this.getResources().getString(R.string.audio_cutter), this.getResources().getString(R.string.audio_merger), this.getResources().getString(R.string.video_cutter), this.getResources().getString(R.string.video_merger), this.getResources().getString(R.string.audio_video_merger), this.getResources().getString(R.string.library)}));
        this.icons = new ArrayList(Arrays.asList(new Integer[]{R.drawable.ic_audio_cutter, R.drawable.ic_audio_mixer, R.drawable.ic_video_cutter, R.drawable.ic_video_mixer, R.drawable.ic_audio_video_mixer, R.drawable.ic_library}));
        this.getMainActivity().toolbar.setTitle(R.string.app_name);
        this.getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        this.getMainActivity().getSupportActionBar().setHomeButtonEnabled(false);
        this.setupRecycler();
        return this.rootView;
    }

    /**
     * The cast assumes the host is MainActivity, and every caller dereferences the result, so this
     * fragment must be attached to one when they run.
     */
    public MainActivity getMainActivity() {
        return (MainActivity) this.getActivity();
    }

    /**
     * Positions follow the titles list: 0 and 2 open the media picker, and 1 and 3 open the merge
     * picker, for audio and then video.
     */
    void openTool(int position) {
        switch (position) {
            case 0:
                this.getMainActivity().navigator.showMediaSelectFragment("AUDIO");
                return;
            case 1:
                this.getMainActivity().navigator.showMergeSelectFragment("AUDIO");
                return;
            case 2:
                this.getMainActivity().navigator.showMediaSelectFragment("VIDEO");
                return;
            case 3:
                this.getMainActivity().navigator.showMergeSelectFragment("VIDEO");
                return;
            case 4:
                // Audio-video merge shows VideoSelectFragment as a dialog over this screen,
                // limited to video by its CONSTANT_ID_TYPE argument.
                Bundle args = new Bundle();
                args.putString("CONSTANT_ID_TYPE", "VIDEO");
                FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();
                VideoSelectFragment selectFragment = new VideoSelectFragment();
                selectFragment.setArguments(args);
                selectFragment.show(fragmentManager, "Sample Fragment");
                return;
            case 5:
                // The library opens on the audio tab. Control then reaches the empty default,
                // which is also where any position outside 0 to 5 ends with nothing opened.
                this.getMainActivity().navigator.showViewPagerFragment(false, "AUDIO");
            default:
        }
    }
}
