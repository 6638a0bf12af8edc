/*
 * Lists either audio or video items in a RecyclerView, choosing by the "section_number" argument
 * (1 means audio, any other value video) and passing "was_get_content_intent" on to the loaders.
 * Each load runs as a LoadLibraryTask on AsyncTask's serial executor: onPreExecute shows the
 * shared progress dialog, doInBackground calls loadContent to build a fresh VideoListAdapter into
 * the adapter field, and onPostExecute installs it. Loads start from onCreateView, from every
 * onResume and from each sticky RefreshEvent. EventBus registration spans onStart to onStop. Item
 * clicks and popup-menu actions open PlayerDialog for audio or VideoPlayerFragment for video, and
 * hand set-as, info and delete to MediaUtils.
 */
package brinomex.audiocutter.ringtonecutter.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.activities.MainActivity;
import brinomex.audiocutter.ringtonecutter.videolist.AudioLoader;
import brinomex.audiocutter.ringtonecutter.videolist.MediaItem;
import brinomex.audiocutter.ringtonecutter.videolist.VideoListAdapter;
import brinomex.audiocutter.ringtonecutter.videoloader.VideoRepository;
import brinomex.audiocutter.ringtonecutter.dialogs.PlayerDialog;
import brinomex.audiocutter.ringtonecutter.utils.MediaChangedEvent;
import brinomex.audiocutter.ringtonecutter.utils.MediaUtils;
import brinomex.audiocutter.ringtonecutter.utils.RefreshEvent;
import brinomex.audiocutter.ringtonecutter.widget.BaseRecyclerView;

public class LibraryFragment extends Fragment
        implements VideoListAdapter.OnItemClickListener {
    private BaseRecyclerView recyclerView;
    /**
     * Replaced by every load; written on the background thread in loadContent and read on the main
     * thread by events, the delete dialog and onPostExecute.
     */
    public VideoListAdapter adapter;
    /**
     * One dialog shared by every load, created before the first task so onPreExecute can show it.
     */
    ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_library, container, false);
        recyclerView = (BaseRecyclerView) rootView.findViewById(R.id.recyclerview);
        RelativeLayout mainContent = (RelativeLayout) (rootView.findViewById(R.id.main_content));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setEmptyView(getActivity(), rootView.findViewById(R.id.list_empty), getResources().getString(R.string.nomedia));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(
                recyclerView.getContext(),
                LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
        progressDialog = new ProgressDialog(getActivity());
        LoadLibraryTask libraryTask = new LoadLibraryTask();
        // A load also starts in onResume, so the first display runs two loads, one after another
        // on the serial executor. The last one sets the adapter.
        libraryTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a still-visible loading dialog so it does not outlive the fragment.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    /**
     * An inner class so the background step can write the fragment's adapter field and the
     * callbacks can reach recyclerView and progressDialog.
     */
    class LoadLibraryTask extends AsyncTask<Void, Void, VideoListAdapter> {

        @Override
        protected VideoListAdapter doInBackground(Void... args) {
            // Returns the field, not a local: when getActivity() is null, loadContent assigns
            // nothing, so the result is the previous adapter or null.
            loadContent();
            return adapter;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(VideoListAdapter result) {
            super.onPostExecute(result);
            // Runs on the main thread, the only place the list adapter is swapped.
            recyclerView.setAdapter(result);
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMediaChangedEvent(MediaChangedEvent event) {
        // Removing the sticky event keeps it from being delivered again at the next registration
        // in onStart.
        EventBus.getDefault().removeStickyEvent(event);
        // adapter is still null if a sticky event arrives before the first load completes.
        if (adapter != null) {
            adapter.setProgress(event.value);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshEvent event) {
        // Consumes the sticky refresh so it triggers a single reload, queued behind any load
        // already on the serial executor.
        EventBus.getDefault().removeStickyEvent(event);
        LoadLibraryTask libraryTask = new LoadLibraryTask();
        libraryTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list each time the fragment returns to the foreground.
        LoadLibraryTask libraryTask = new LoadLibraryTask();
        libraryTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart delivers any sticky MediaChangedEvent or RefreshEvent posted
        // while the fragment was stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Casts the host activity, so it assumes the fragment is hosted by MainActivity.
     */
    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    void loadContent() {
        // The stored int is boxed to an Integer, and equals(1) matches only section 1; every other
        // section loads videos.
        if (getArguments().get("section_number").equals(1)) {
            // Each branch tags the menu callback with "AUDIO" or "VIDEO" and passes this fragment
            // as the item-click listener.
            if (getActivity() != null)
                adapter = new VideoListAdapter(getMainActivity(), AudioLoader.getAudios(getActivity(), Boolean.valueOf(getArguments().getBoolean("was_get_content_intent"))), new VideoListAdapter.OnMenuClickListener() {
                    @Override
                    public void onMenuClick(View view, MediaItem mediaItem) {
                        showItemMenu(view, mediaItem, "AUDIO");
                    }
                }, this, "AUDIO");
        } else {
            if (getActivity() != null)
                adapter = new VideoListAdapter(getMainActivity(), VideoRepository.getVideosSorted(getActivity(), Boolean.valueOf(getArguments().getBoolean("was_get_content_intent"))), new VideoListAdapter.OnMenuClickListener() {
                    @Override
                    public void onMenuClick(View view, MediaItem mediaItem) {
                        showItemMenu(view, mediaItem, "VIDEO");
                    }
                }, this, "VIDEO");
        }
    }

    /**
     * Keeping the values in the arguments Bundle lets them survive when the system recreates the
     * fragment.
     */
    public static LibraryFragment newInstance(int sectionNumber, Boolean wasGetContentIntent) {
        LibraryFragment fragment = new LibraryFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putBoolean("was_get_content_intent", wasGetContentIntent);
        fragment.setArguments(args);
        return fragment;
    }

    private void showItemMenu(final View v, final MediaItem item, final String mediaType) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        popupMenu.inflate(R.menu.popup_filter);
        Menu menu = popupMenu.getMenu();
        // The edit entry is always hidden here; set-as is also hidden for videos.
        menu.findItem(R.id.action_edit).setVisible(false);
        if (mediaType.equals("VIDEO")) {
            menu.findItem(R.id.action_setAs).setVisible(false);

        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_setAs:
                        // From API 23 on, setting a ringtone needs the write-settings permission,
                        // so without it the user is sent to the dialog for granting it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!Settings.System.canWrite(getContext())) {
                                MediaUtils.showWriteSettingsDialog(getActivity());
                            } else {
                                MediaUtils.showSetAsDialog(getActivity(), item);
                            }
                        } else {
                            MediaUtils.showSetAsDialog(getActivity(), item);
                        }
                        return true;
                    case R.id.action_play:

                        if (mediaType.equals("AUDIO")) {

                            // Audio plays in PlayerDialog with id 0; video goes to
                            // VideoPlayerFragment with the path under "VIDEO" and the title under
                            // "AUDIO".
                            new PlayerDialog(getActivity(), item.path, item.title, 0).show();

                        } else {
                            Bundle arguments = new Bundle();
                            arguments.putString("VIDEO", item.path);
                            arguments.putString("AUDIO", item.title);
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            VideoPlayerFragment dialog = new VideoPlayerFragment();
                            dialog.setArguments(arguments);
                            dialog.show(fm, "Sample Fragment");
                        }

                        return true;
                    case R.id.action_info:
                        MediaUtils.showFileProperties(getActivity(), item, mediaType);
                        return true;
                    case R.id.action_delete:
                        // A one-element id array from videoId; the adapter is passed so the delete
                        // dialog can update the list.
                        long[] ids = {item.videoId};
                        MediaUtils.showDeleteDialog(getActivity(), item, ids, adapter, mediaType);
                        return true;


                }
                // Returning false leaves unhandled menu ids to other handlers.
                return false;
            }
        });
        popupMenu.show();
    }

    @Override
    public void onItemClick(MediaItem item) {

        // Items with zero duration are ignored; the audio or video choice follows the same
        // section_number rule as loadContent.
        if (item.duration != 0 && getArguments() != null) {

            if (getArguments().get("section_number").equals(1)) {
                new PlayerDialog(getActivity(), item.path, item.title, 0).show();

            } else {
                Bundle arguments = new Bundle();
                arguments.putString("VIDEO", item.path);
                arguments.putString("AUDIO", item.title);
                FragmentManager fm = getMainActivity().getSupportFragmentManager();
                VideoPlayerFragment dialog = new VideoPlayerFragment();
                dialog.setArguments(arguments);
                dialog.show(fm, "Sample Fragment");
            }
        }
    }
}
