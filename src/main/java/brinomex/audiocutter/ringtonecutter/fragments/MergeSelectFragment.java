/*
 * Lists the device's audio or video items, lets the user pick two to four of them in an action
 * mode and joins them into one file with FFmpeg. onCreateView reads the media type and starts
 * LoadItemsTask, which builds the adapter over allItems and the shared selectedItems list.
 * onSongSelect and toggleSelection maintain that selection, and the action mode's merge item opens
 * a name dialog that calls startAudioMerge or startVideoMerge. These build an FFmpeg argument
 * array for executeMerge, which registers the output in MediaStore and drives a progress dialog, a
 * foreground service and RefreshEvents from the FFmpeg callback. Sort choices and finished merges
 * post a sticky RefreshEvent that reloads the list.
 */
package brinomex.audiocutter.ringtonecutter.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import brinomex.audiocutter.ringtonecutter.AppConfig;
import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.activities.MainActivity;
import brinomex.audiocutter.ringtonecutter.adapter.SelectableSongAdapter;
import brinomex.audiocutter.ringtonecutter.videolist.AudioLoader;
import brinomex.audiocutter.ringtonecutter.videolist.MediaItem;
import brinomex.audiocutter.ringtonecutter.videoloader.VideoRepository;
import brinomex.audiocutter.ringtonecutter.lib.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import brinomex.audiocutter.ringtonecutter.processing.ffmpeg.FFmpegCallback;
import brinomex.audiocutter.ringtonecutter.processing.ffmpeg.FFmpegManager;
import brinomex.audiocutter.ringtonecutter.services.MyForeGroundService;
import brinomex.audiocutter.ringtonecutter.utils.IconUtils;
import brinomex.audiocutter.ringtonecutter.utils.MediaChangedEvent;
import brinomex.audiocutter.ringtonecutter.utils.MediaRepository;
import brinomex.audiocutter.ringtonecutter.utils.MediaUtils;
import brinomex.audiocutter.ringtonecutter.utils.RefreshEvent;
import brinomex.audiocutter.ringtonecutter.widget.BaseRecyclerView;

public class MergeSelectFragment extends Fragment implements SelectableSongAdapter.OnSongSelectListener {
    /**
     * Read from the fragment arguments; only the exact value "AUDIO" takes the audio branches, and
     * any other value is handled as video everywhere.
     */
    String mediaType;
    /**
     * False until the first tap on an item; onSongSelect uses it to choose between opening the
     * action mode and toggling, and onDestroyActionMode sets it back.
     */
    boolean selectionMode = false;
    /**
     * Selection in tap order, which becomes the input order of the merge. It is replaced with a
     * new list rather than cleared, so refreshAdapter must run afterwards to point the adapter at
     * the current list.
     */
    ArrayList<MediaItem> selectedItems = new ArrayList<>();
    /**
     * Replaced by every load; refreshAdapter hands it back to the adapter as the unfiltered list.
     */
    ArrayList<MediaItem> allItems = new ArrayList<>();
    /**
     * Built on the background thread by loadItems and replaced on every reload; the search
     * listeners and refreshAdapter call it directly.
     */
    SelectableSongAdapter adapter;
    ActionMode actionMode;
    Context context;
    ProgressDialog loadingDialog;
    private BaseRecyclerView recyclerView;
    private SearchView searchView;
    private SearchView actionModeSearchView;
    /**
     * Sort orders are written here from the options menu, and the sticky RefreshEvent posted after
     * each write reloads the list.
     */
    private MediaRepository sortPrefs;
    /**
     * Created on the UI thread when FFmpeg starts, fed from onProgress, and dismissed in onFinish;
     * onPause dismisses and nulls it, so every use checks for null first.
     */
    private ProgressDialog mergeProgressDialog;
    /**
     * Drives the selection action mode: its menu holds the merge action and a second search field,
     * and closing it resets the whole selection.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                case R.id.select:
                    // A merge needs at least two inputs; with fewer only a toast is shown and the
                    // mode stays open.
                    if (selectedItems.size() < 2) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.select_min), Toast.LENGTH_SHORT).show();
                    } else {
                        showSaveDialog();
                    }
                    return true;
                // Returning false leaves the search item to its own action view.
                case R.id.action_search:
                    return false;
                default:
                    return false;
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.home, menu);
            // Takes the first item of the inflated menu as the merge action and gives it a white
            // merge icon at size 35.
            MenuItem mergeMenuItem = menu.getItem(0);
            mergeMenuItem.setIcon(IconUtils.createSizedButton(CommunityMaterial.Icon.cmd_call_merge, getResources().getColor(R.color.white), 35));

            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

            // The action-mode menu wraps its search view in a RelativeLayout, so the view is
            // looked up inside that layout.
            RelativeLayout searchLayout = (RelativeLayout) menu.findItem(R.id.menu_search_item).getActionView();
            actionModeSearchView = searchLayout.findViewById(R.id.edt_search);
            actionModeSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            // Without a maximum width the search field would not stretch across the bar.
            actionModeSearchView.setMaxWidth(Integer.MAX_VALUE);

            if (actionModeSearchView != null) {

                EditText search_src_text = actionModeSearchView.findViewById(R.id.search_src_text);
                search_src_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // The search or go key only clears focus, which hides the keyboard;
                        // returning true consumes the key so nothing else handles it.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO) {
                            clearSearchFocus();
                            return true;
                        }
                        return false;
                    }
                });
                actionModeSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Filters on every keystroke, so submitting repeats the same filter rather
                        // than adding a step.
                        adapter.getFilter().filter(newText);
                        return false;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        adapter.getFilter().filter(query);
                        return false;
                    }
                });
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, whether by the back key, by toggleSelection removing the
            // last item, or after a merge starts; all selection state goes back to its start.
            actionMode = null;
            selectionMode = false;
            // A fresh list keeps any list already handed to a merge intact, since those callbacks
            // still read item durations from it.
            selectedItems = new ArrayList<>();
            // Also resets the adapter's filtered list to allItems, which drops any search filter
            // applied in the action mode.
            refreshAdapter();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            return true;
        }
    };

    /**
     * Either search view may not exist yet, so each is checked before its focus is cleared.
     */
    private void clearSearchFocus() {
        if (searchView != null)
            searchView.clearFocus();
        if (actionModeSearchView != null)
            actionModeSearchView.clearFocus();
    }

    private void showSaveDialog() {
        // Only the prompt text differs between audio and video; the dialog itself is the same.
        String message = mediaType.equals("AUDIO") ? getString(R.string.enter_name) : getString(R.string.enter_video_name);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(getString(R.string.file_save_title));

        // With allowEmptyInput set to false, MaterialDialogs keeps the save button disabled while
        // the field is empty; the callback does nothing because the name is read in onPositive.
        builder.input(message, "", false, new MaterialDialog.InputCallback() {

            @Override
            public void onInput(MaterialDialog dialog, CharSequence input) {
            }
        });

        builder.positiveText(getString(R.string.file_save_button_save));
        builder.negativeText(getString(R.string.file_save_button_cancel));

        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                String outputFileName = dialog.getInputEditText().getText().toString();
                // A reference to the current list, not a copy; actionMode.finish below replaces
                // selectedItems rather than clearing it, so this list keeps its items for the
                // running merge.
                ArrayList<MediaItem> items = selectedItems;
                if (mediaType.equals("AUDIO")) {
                    // The helper's result is used as a pair: index 0 is the name shown for the
                    // file, index 1 is the output path given to FFmpeg.
                    String outputSampleFile[] = MediaUtils.createOutputPath(outputFileName, ".mp3", "AUDIO");
                    String newFileName = outputSampleFile[0];
                    String outputFile = outputSampleFile[1];
                    startAudioMerge(newFileName, outputFile, items);
                    // Finishing after the merge has started clears the selection for the next one.
                    actionMode.finish();
                } else {
                    String outputSampleFile[] = MediaUtils.createOutputPath(outputFileName, ".mp4", "VIDEO");
                    String newFileName = outputSampleFile[0];
                    String outputFile = outputSampleFile[1];
                    startVideoMerge(newFileName, outputFile, items);
                    actionMode.finish();
                }
            }
        });

        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Runs on the AsyncTask worker thread; both branches build the same adapter over the fresh
     * list and the live selectedItems list.
     */
    private void loadItems() {
        if (mediaType.equals("AUDIO")) {
            allItems = AudioLoader.loadAudios(getContext());
            adapter = new SelectableSongAdapter((AppCompatActivity) getActivity(), allItems, selectedItems, mediaType, this);
        } else {
            allItems = VideoRepository.getVideos(getContext());
            adapter = new SelectableSongAdapter((AppCompatActivity) getActivity(), allItems, selectedItems, mediaType, this);
        }
    }

    /**
     * Loads the media list off the main thread and installs the resulting adapter. Queued on the
     * serial executor, so loads never overlap.
     */
    class LoadItemsTask extends AsyncTask<Void, Void, SelectableSongAdapter> {

        @Override
        protected SelectableSongAdapter doInBackground(Void... voids) {
            // A load queued behind another finds no activity once the screen has closed.
            if (getActivity() == null) {
                return null;
            }
            loadItems();
            // Returns the field that loadItems has just set, so this task's result is the adapter
            // built in this run.
            return adapter;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog is shared by every load, so a queued reload shows the same dialog
            // again.
            loadingDialog.setMessage("Loading...");
            loadingDialog.show();
        }

        @Override
        protected void onPostExecute(SelectableSongAdapter selectableSongAdapter) {
            super.onPostExecute(selectableSongAdapter);
            // When doInBackground skipped the load, the result is null and the list is given no
            // adapter.
            recyclerView.setAdapter(selectableSongAdapter);
            loadingDialog.dismiss();
        }
    }

    private void showAlreadyRunningToast() {
        Toast.makeText(getContext(), R.string.alreadyRunning, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.select_options, menu);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setMaxWidth(Integer.MAX_VALUE);

        EditText search_src_text = searchView.findViewById(R.id.search_src_text);
        search_src_text.setTextColor(getResources().getColor(R.color.white));
        search_src_text.setHintTextColor(getResources().getColor(R.color.white));
        search_src_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO) {
                    clearSearchFocus();
                    return true;
                }

                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.getFilter().filter(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                adapter.getFilter().filter(query);
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.media_select, container, false);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
        // Cached for getMainActivity, which casts it, so the host must be a MainActivity.
        context = getContext();
        // A missing type argument falls back to audio.
        mediaType = getArguments().getString("CONSTANT_ID_TYPE", "AUDIO");
        if (mediaType.equals("AUDIO")) {
            getMainActivity().toolbar.setTitle(getResources().getString(R.string.audio_merger));
        } else {
            getMainActivity().toolbar.setTitle(getResources().getString(R.string.video_merger));
        }
        getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getMainActivity().getSupportActionBar().setHomeButtonEnabled(true);
        sortPrefs = MediaRepository.getInstance(getContext());
        loadingDialog = new ProgressDialog(getActivity());
        recyclerView = rootView.findViewById(R.id.view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Shows the no-media text while the list is empty.
        recyclerView.setEmptyView(getContext(), rootView.findViewById(R.id.list_empty), getResources().getString(R.string.nomedia));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // SERIAL_EXECUTOR runs this load and the reloads one after another, so the last one started
        // sets the adapter and allItems.
        LoadItemsTask loadItemsTask = new LoadItemsTask();
        loadItemsTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling a showing dialog on destroy keeps it from outliving the fragment's window.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }
    }

    /**
     * Sticky delivery means a RefreshEvent posted while the fragment was stopped still arrives
     * when onStart registers again; it always runs on the main thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshEvent event) {
        // Removing the sticky copy makes each posted event trigger one reload only, not one on
        // every later registration.
        EventBus.getDefault().removeStickyEvent(event);
        LoadItemsTask loadItemsTask = new LoadItemsTask();
        loadItemsTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_search:
                return false;
            // Each sort case stores a MediaStore sort clause for the current media type and posts
            // a sticky RefreshEvent, which onMessageEvent turns into a reload.
            case R.id.menu_sort_by_az:
                if (mediaType.equals("AUDIO")) {
                    sortPrefs.setAlbumSongSortOrder(MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
                } else {
                    sortPrefs.setVideoSortOrder(MediaStore.Video.Media.TITLE);
                }
                EventBus.getDefault().postSticky(new RefreshEvent());
                return true;
            case R.id.menu_sort_by_za:
                if (mediaType.equals("AUDIO")) {
                    // Appending " DESC" to the same column reverses the A to Z order.
                    sortPrefs.setAlbumSongSortOrder(MediaStore.Audio.Media.DEFAULT_SORT_ORDER + " DESC");
                } else {
                    sortPrefs.setVideoSortOrder(MediaStore.Video.Media.TITLE + " DESC");
                }
                EventBus.getDefault().postSticky(new RefreshEvent());
                return true;
            case R.id.menu_sort_by_date:
                if (mediaType.equals("AUDIO")) {
                    // Date, size and duration orders are all descending, so the newest, largest or
                    // longest items come first.
                    sortPrefs.setAlbumSongSortOrder(MediaStore.Audio.Media.DATE_ADDED + " DESC");
                } else {
                    sortPrefs.setVideoSortOrder(MediaStore.Audio.Media.DATE_ADDED + " DESC");
                }
                EventBus.getDefault().postSticky(new RefreshEvent());
                return true;
            case R.id.menu_sort_by_size:
                if (mediaType.equals("AUDIO")) {
                    sortPrefs.setAlbumSongSortOrder(MediaStore.Audio.Media.SIZE + " DESC");
                } else {
                    sortPrefs.setVideoSortOrder(MediaStore.Audio.Media.SIZE + " DESC");
                }
                EventBus.getDefault().postSticky(new RefreshEvent());
                return true;
            case R.id.menu_sort_by_duration:
                if (mediaType.equals("AUDIO")) {
                    sortPrefs.setAlbumSongSortOrder(MediaStore.Audio.Media.DURATION + " DESC");
                } else {
                    sortPrefs.setVideoSortOrder(MediaStore.Audio.Media.DURATION + " DESC");
                }
                EventBus.getDefault().postSticky(new RefreshEvent());
                return true;
        }

        // Items not handled here, such as the home button, go to the base handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the dialog is dropped on pause; the FFmpeg job keeps running, and its callbacks
        // null-check the dialog field before use.
        if (mergeProgressDialog != null && mergeProgressDialog.isShowing())
            mergeProgressDialog.dismiss();
        mergeProgressDialog = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so events are delivered only while the fragment is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public MainActivity getMainActivity() {
        return (MainActivity) context;
    }


    /**
     * Pushes the current selection and the full list into the adapter, because both fields may
     * have been replaced since the adapter was built.
     */
    public void refreshAdapter() {
        adapter.selectedSongs = selectedItems;
        adapter.filteredSongs = allItems;
        adapter.refresh();
    }

    /**
     * Does nothing unless the action mode is open. Tapping a selected item removes it; tapping a
     * new one adds it unless four are already selected. For example, with four selected a fifth
     * tap shows the limit toast and the title stays at 4.
     */
    public void toggleSelection(MediaItem item) {
        if (searchView != null)
            searchView.clearFocus();
        if (actionMode != null) {
            if (selectedItems.contains(item)) {
                selectedItems.remove(item);
            } else {
                // Four is the upper limit, which keeps startAudioMerge's input count within its
                // cases of 2, 3 and 4.
                if (selectedItems.size() == 4) {
                    if (mediaType.equals("AUDIO")) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.select_max_songs), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.select_max_video), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    selectedItems.add(item);
                }
            }
            if (selectedItems.size() > 0)
                actionMode.setTitle(selectedItems.size() + " " + getResources().getString(R.string.file));
            else {
                // Removing the last item closes the mode, and onDestroyActionMode then resets the
                // selection.
                actionMode.finish();
            }

            refreshAdapter();
        }
    }

    /**
     * Builds an FFmpeg command that trims each input's timestamps, scales every video to one shape
     * and concatenates video and audio streams in selection order. Durations are summed first for
     * the 30-minute check at the end.
     */
    private void startVideoMerge(CharSequence songName, String outputPath, List<MediaItem> items) {
        int totalDuration = 0;
        for (int i = 0; i < items.size(); i++) {
            totalDuration = totalDuration + items.get(i).duration;
        }

        List<String> commandList = new ArrayList<>();

        // Writes an "-i path" pair per input: even indexes get "-i", and odd index i gets item
        // i/2, so for two items the list is -i a -i b.
        for (int i = 0; i < items.size() * 2; i++) {

            if (i % 2 == 0) {
                commandList.add(i, "-i");
            } else {
                commandList.add(i, items.get(i / 2).path);
            }
        }
        commandList.add("-strict");
        commandList.add("experimental");
        commandList.add("-filter_complex");
        StringBuilder stringBuilder = new StringBuilder();

        // For each input n this adds a chain labelled [vn] for video and [an] for audio, reading
        // stream [n:a], so every selected video needs an audio track.
        for (int n = 0; n < items.size(); n++) {
            stringBuilder.append("[" + n + ":v]setpts=PTS-STARTPTS,setsar=1,setdar=4/3,scale=" +
                    "1280" + "*" + "720" + "[v" + n + "]; [" + n + ":a]asetpts=PTS-STARTPTS[a" + n + "];");
        }
        // The concat filter takes its inputs as interleaved pairs, e.g. [v0][a0][v1][a1] for two
        // items, giving one video and one audio output.
        for (int n = 0; n < items.size(); n++) {
            stringBuilder.append("[v" + n + "][a" + n + "]");
        }

        // For two items the filter ends in concat=n=2:v=1:a=1[v][a]; the [v] and [a] labels are
        // the ones mapped below.
        stringBuilder.append("concat=n=" + items.size() + ":v=1:a=1[v][a]");

        commandList.add(stringBuilder.toString());
        commandList.add("-map");
        commandList.add("[v]");
        commandList.add("-map");
        commandList.add("[a]");
        // The fastest x264 preset with a very low CRF of 5 trades file size for speed and quality.
        commandList.add("-preset");
        commandList.add("ultrafast");
        commandList.add("-crf");
        commandList.add("5");
        commandList.add(outputPath);
        // -y lets FFmpeg overwrite an existing file at the output path.
        commandList.add("-y");

        String[] amergeCommand = new String[commandList.size()];
        commandList.toArray(amergeCommand);

        // Durations are compared with 1800000, which is 30 minutes in milliseconds, so item
        // durations are read as milliseconds here.
        int milliseconds = totalDuration;

        // Merged videos are limited to 30 minutes in total
        if (milliseconds > 1800000) {
            Toast.makeText(getContext(), getResources().getString(R.string.videolength), Toast.LENGTH_SHORT).show();
        } else {
            executeMerge(amergeCommand, songName.toString(), outputPath, items);
        }
    }


    /**
     * Concatenates only the first stream of each input ([n:0]) as audio into a single [out]
     * stream. The filter string is written out for 2, 3 and 4 inputs, the only counts that the
     * selection limits allow.
     */
    public void startAudioMerge(String songName, String outputPath, List<MediaItem> items) {
        List<String> commandList = new ArrayList<>();

        // Same "-i path" pairing as in startVideoMerge: odd index i holds the path of item i/2.
        for (int i = 0; i < items.size() * 2; i++) {

            if (i % 2 == 0) {
                commandList.add(i, "-i");
            } else {
                commandList.add(i, items.get(i / 2).path);
            }
        }

        // The filter and mapping are appended to a copy of the input arguments.
        ArrayList<String> listOfCommands = new ArrayList<>();
        listOfCommands.addAll(commandList);
        listOfCommands.add("-filter_complex");
        switch (items.size()) {
            case 2:
                listOfCommands.add("[0:0][1:0]concat=n=2:v=0:a=1[out]");
                break;
            case 3:
                listOfCommands.add("[0:0][1:0][2:0]concat=n=3:v=0:a=1[out]");
                break;
            case 4:
                listOfCommands.add("[0:0][1:0][2:0][3:0]concat=n=4:v=0:a=1[out]");
                break;
        }
        listOfCommands.add("-map");
        listOfCommands.add("[out]");
        listOfCommands.add(outputPath);
        String[] amergeCommand = new String[listOfCommands.size()];
        listOfCommands.toArray(amergeCommand);

        executeMerge(amergeCommand, songName, outputPath, items);
    }

    /**
     * Adds a MediaStore row for the output and reports RESULT_OK with its Uri before FFmpeg runs,
     * then starts the job. The callbacks update or remove that row: onSuccess writes metadata,
     * onFailure deletes the row by path, and an already-running job takes back both the row and
     * the result.
     */
    private void executeMerge(String[] amergeCommand, String songName, String outputPath, List<MediaItem> items) {
        if (MediaUtils.isProVersion()) {
            showAlreadyRunningToast();
        }

        // Concatenating with "" turns the stored CharSequence into a String for ContentValues.
        String artistname = "" + AppConfig.getInstance().getText(R.string.artist_name);
        Uri mNewUri = null;
        if (mediaType.equals("AUDIO")) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, outputPath);
            values.put(MediaStore.MediaColumns.TITLE, songName);
            values.put(MediaStore.Audio.AudioColumns.ARTIST, artistname);
            values.put(MediaStore.Audio.Media.IS_MUSIC, true);
            // The content Uri is chosen from the output path, so the row goes to whichever volume
            // holds that path.
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(outputPath);
            mNewUri = getActivity().getContentResolver().insert(uri, values);
        } else {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, outputPath);
            values.put(MediaStore.MediaColumns.TITLE, songName);
            values.put(MediaStore.Audio.AudioColumns.ARTIST, artistname);
            // Video rows always go to the external volume.
            Uri uri = MediaStore.Video.Media.getContentUri("external");
            mNewUri = getActivity().getContentResolver().insert(uri, values);
        }

        // The Uri may be null when the insert fails; the result is still set.
        getActivity().setResult(Activity.RESULT_OK, new Intent().setData(mNewUri));
        try {
            FFmpegManager.getInstance(getContext()).execute(amergeCommand, new FFmpegCallback() {
                // Filled in onStart with the summed input durations and read in onSuccess for the
                // metadata.
                int duration;

                @Override
                public void onStart() {
                    try {
                        // Waits 200 ms before starting the service; if the wait is interrupted,
                        // neither the service, the total duration nor the progress dialog is set
                        // up.
                        Thread.sleep(200);
                        Intent intent = new Intent(context, MyForeGroundService.class);
                        intent.setAction("ACTION_START_FOREGROUND_SERVICE");
                        intent.putExtra("https://play.google.com/store/apps/details?id=", songName);
                        // The service receives the merge label as its type extra, and the song
                        // name under the other key.
                        intent.putExtra("CONSTANT_ID_TYPE", context.getResources().getString(R.string.merge));
                        context.startService(intent);
                        int totalDuration = 0;
                        for (int i = 0; i < items.size(); i++) {
                            totalDuration = totalDuration + items.get(i).duration;
                        }
                        duration = totalDuration;

                        // The total duration is stored in MediaUtils before any progress arrives.
                        MediaUtils.setTotalDuration(duration);

                        final MainActivity activity = (MainActivity) context;
                        // The callback may run off the UI thread, so the dialog is built inside
                        // runOnUiThread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Skips the dialog when the activity is closing or the fragment is
                                // detached, since it would have no window to show in.
                                if (!activity.isFinishing() && isAdded()) {
                                    mergeProgressDialog = new ProgressDialog(activity);

                                    mergeProgressDialog.setMessage(context.getString(R.string.merge));
                                    mergeProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    mergeProgressDialog.setIndeterminate(false);
                                    // ProgressDialog clamps the values that onProgress passes in
                                    // to the range 0 to 100.
                                    mergeProgressDialog.setMax(100);
                                    // Not cancelable, so only the Stop button closes the dialog.
                                    // That button also ends the FFmpeg job.
                                    mergeProgressDialog.setCancelable(false);
                                    mergeProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.stop), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            FFmpegManager.getInstance(context).killRunningProcess();
                                            dialog.dismiss();
                                        }
                                    });
                                    mergeProgressDialog.show();
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onProgress(String message) {
                    // A progress line that mentions the output path posts a sticky RefreshEvent so
                    // the list reloads.
                    if (message.contains(outputPath)) {
                        EventBus.getDefault().postSticky(new RefreshEvent());
                    }
                    // The dialog is updated only while it exists and is showing, because onPause
                    // may have removed it.
                    if (mergeProgressDialog != null && mergeProgressDialog.isShowing())
                        mergeProgressDialog.setProgress((int) MediaUtils.getSpeedRatio(message));

                    // The same progress value goes out as a plain, non-sticky event for any other
                    // subscriber.
                    EventBus.getDefault().post(new MediaChangedEvent((int) MediaUtils.getSpeedRatio(message)));
                }

                @Override
                public void onFailure(String message) {
                    // A full disk gets its own message; every other failure shows the general
                    // merge-failed text.
                    if (message.contains("No space left on device")) {
                        Toast.makeText(context, context.getResources().getString(R.string.no_space), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.mergeFailed), Toast.LENGTH_SHORT).show();
                    }

                    // Stops the foreground service started in onStart, under the same song-name
                    // extra.
                    Intent intent = new Intent(context, MyForeGroundService.class);
                    intent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                    intent.putExtra("https://play.google.com/store/apps/details?id=", songName);
                    context.startService(intent);
                    // Deletes the row inserted in executeMerge by matching its DATA column against
                    // the output path, so no entry is left for a file that was never written.
                    if (mediaType.equals("AUDIO")) {
                        if (outputPath != null) {
                            context.getContentResolver().delete(
                                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    MediaStore.MediaColumns.DATA + "=?",
                                    new String[]{outputPath}
                            );
                        }
                    } else {
                        if (outputPath != null) {
                            context.getContentResolver().delete(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    MediaStore.MediaColumns.DATA + "=?",
                                    new String[]{outputPath}
                            );
                        }
                    }
                    // The raw FFmpeg failure text goes only to the log.
                    Log.i("g", "onFailure: " + message);
                }

                @Override
                public void onSuccess(String message) {
                    // Writes the name, path and summed duration into the output's metadata.
                    if (mediaType.equals("AUDIO")) {
                        MediaUtils.updateAudioMetadata(songName, outputPath, duration);
                    } else {
                        MediaUtils.updateVideoMetadata(songName.toString(), outputPath, duration);
                    }
                    // The open-file dialog needs the MainActivity, so it is shown only while the
                    // context is set.
                    if (context != null) {
                        MediaUtils.showOpenFileDialog((MainActivity) context, context.getResources().getString(R.string.file_created), mediaType);
                    }
                }

                @Override
                public void onFinish() {
                    // The dialog may already be gone after onPause, so it is checked first.
                    if (mergeProgressDialog != null && mergeProgressDialog.isShowing())
                        mergeProgressDialog.dismiss();

                    // The stop request is sent only when a NotificationManager is available.
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        Intent intent = new Intent(context, MyForeGroundService.class);
                        intent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                        intent.putExtra("https://play.google.com/store/apps/details?id=", songName);
                        context.startService(intent);
                    }
                    // Sticky, so a fragment that is stopped when the job ends still reloads on its
                    // next onStart.
                    EventBus.getDefault().postSticky(new RefreshEvent());
                }
            }, getContext(), mNewUri, mediaType);

        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            // Nothing is merged: the row and the OK result set above are taken back.
            showAlreadyRunningToast();
            if (mNewUri != null) {
                getActivity().getContentResolver().delete(mNewUri, null, null);
            }
            // RESULT_CANCELED replaces the OK result set before the job started.
            getActivity().setResult(Activity.RESULT_CANCELED);
        }

    }

    @Override
    public void onSongSelect(MediaItem item) {
        if (selectionMode) {
            toggleSelection(item);
        } else {
            selectedItems = new ArrayList<>();
            selectionMode = true;
            // The check keeps a second action mode from being opened while one is still active.
            if (actionMode == null) {
                actionMode = getActivity().startActionMode(actionModeCallback);
            }
            toggleSelection(item);
        }
    }
}
