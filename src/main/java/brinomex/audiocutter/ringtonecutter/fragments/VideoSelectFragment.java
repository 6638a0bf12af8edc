/*
 * The pick list is loaded off the main thread and attached once the load finishes. onCreate reads
 * the media type from the CONSTANT_ID_TYPE argument, which loadMedia and onSongClick both compare
 * against AUDIO, so callers must supply it. onCreateView builds the toolbar and list and starts
 * LoadAdapterTask, which shows a loading dialog, fills mediaItems and the adapter in the
 * background, then attaches the adapter on the UI thread. The search item filters that adapter as
 * the user types. onStart stretches the dialog to full screen, and a tapped item is routed by
 * onSongClick before the picker dismisses itself.
 */
package brinomex.audiocutter.ringtonecutter.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;

import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.activities.MainActivity;
import brinomex.audiocutter.ringtonecutter.adapter.SongAdapter;
import brinomex.audiocutter.ringtonecutter.videolist.AudioLoader;
import brinomex.audiocutter.ringtonecutter.videolist.MediaItem;
import brinomex.audiocutter.ringtonecutter.videoloader.VideoRepository;
import brinomex.audiocutter.ringtonecutter.widget.BaseRecyclerView;

/**
 * Full-screen picker listing audio or video. In AUDIO mode a pick feeds the merger screen; any
 * other type opens the video through navigator.
 */
public class VideoSelectFragment extends DialogFragment implements SongAdapter.OnSongClickListener {
    /**
     * Built on the background thread by loadMedia and attached in onPostExecute; the search
     * listeners filter it.
     */
    SongAdapter adapter;
    Dialog dialog;
    ProgressDialog loadingDialog;
    BaseRecyclerView recyclerView;
    private SearchView searchView;
    Toolbar toolbar;
    String mediaType;
    /**
     * Replaced as a whole by whichever loader matches mediaType.
     */
    ArrayList<MediaItem> mediaItems = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Stays null when no arguments are given, and both loadMedia and onSongClick call
            // equals on it.
            mediaType = getArguments().getString("CONSTANT_ID_TYPE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audio_video_select, null);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.select_options);
        toolbar.getMenu().findItem(R.id.menu_sort_by).setVisible(false);
        toolbar.setTitle(getResources().getString(R.string.select));
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Shown in onPreExecute and dismissed in onPostExecute, or cancelled in onDestroy if the
        // load is still running.
        loadingDialog = new ProgressDialog(getActivity());
        recyclerView = (BaseRecyclerView) view.findViewById(R.id.view);
        recyclerView.setEmptyView(getContext(), view.findViewById(R.id.list_empty), getResources().getString(R.string.nomedia));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The search view is set up on every tap of the search item, and its listeners are
                // attached again each time; any other item is still reported as handled.
                if (item.getItemId() == R.id.action_search) {
                    SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
                    searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
                    searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
                    searchView.setMaxWidth(Integer.MAX_VALUE);
                    EditText searchTextView = (EditText) searchView.findViewById(R.id.search_src_text);
                    searchTextView.setTextColor(getResources().getColor(R.color.white));
                    searchTextView.setHintTextColor(getResources().getColor(R.color.white));
                    searchTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // GO and SEARCH only drop focus, which hides the keyboard; other
                            // editor actions keep their default handling.
                            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH) {
                                clearSearchFocus();
                                return true;
                            }
                            return false;
                        }
                    });
                    // Filtering runs on every keystroke as well as on submit, so the list narrows
                    // as the user types; returning false keeps SearchView's own handling.
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String s) {
                            adapter.getFilter().filter(s);
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String s) {
                            adapter.getFilter().filter(s);
                            return false;
                        }
                    });
                }
                return true;
            }
        });
        // The thread-pool executor lets the load run without waiting behind other AsyncTasks on
        // the default serial executor.
        new LoadAdapterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            // Cancels a loading dialog left open when the picker is destroyed before the load
            // finishes.
            loadingDialog.cancel();
        }
    }

    private void clearSearchFocus() {
        if (searchView != null) {
            searchView.clearFocus();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if (dialog != null) {
            // MATCH_PARENT in both directions makes the dialog window fill the screen, and the
            // custom animation style applies on show and dismiss.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.getWindow().setLayout(width, height);
        }
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    // Shows the dialog on the back stack; a state-loss failure is only logged
    @Override
    public void show(FragmentManager fragmentManager, String fragmentName) {
        try {
            // The fragment name becomes the transaction tag, and adding to the back stack lets
            // Back remove the picker.
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(this, fragmentName);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {
            Log.e("IllegalStateException", "Exception", e);
        }
    }

    @Override
    public void onSongClick(MediaItem item) {

        // In AUDIO mode the first fragment in the activity's manager is cast to
        // VideoMergerFragment, so this relies on the merger screen sitting at index 0; the item
        // path is parsed into a URI for it.
        if (mediaType.equals("AUDIO")) {
            MainActivity activity = getMainActivity();
            VideoMergerFragment mergerFragment = (VideoMergerFragment) activity.getSupportFragmentManager().getFragments().get(0);
            mergerFragment.setAudioUri(Uri.parse(item.path));
        } else {
            getMainActivity().navigator.showVideoMergerFragment(item.path);
        }
        // The picker closes after either branch.
        dismiss();
    }

    /**
     * onPreExecute shows the loading dialog on the UI thread, doInBackground runs loadMedia and
     * returns the adapter field, and onPostExecute attaches it and dismisses the dialog.
     */
    class LoadAdapterTask extends AsyncTask<Void, Void, SongAdapter> {
        @Override
        protected SongAdapter doInBackground(Void... params) {
            loadMedia();
            return adapter;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.setMessage("Loading...");
            loadingDialog.show();
        }

        @Override
        protected void onPostExecute(SongAdapter result) {
            super.onPostExecute(result);
            recyclerView.setAdapter(result);
            loadingDialog.dismiss();

        }
    }

    /**
     * Only the source differs between the branches: AudioLoader for AUDIO and VideoRepository
     * otherwise. Both adapters get mediaType and this fragment as the click listener, so taps come
     * back to onSongClick.
     */
    private void loadMedia() {
        if (mediaType.equals("AUDIO")) {
            mediaItems = AudioLoader.loadAudios(getContext());
            adapter = new SongAdapter((AppCompatActivity) getActivity(), mediaItems, mediaType, this);
        } else {
            mediaItems = VideoRepository.getVideos(getContext());
            adapter = new SongAdapter((AppCompatActivity) getActivity(), mediaItems, mediaType, this);
        }
    }

}
