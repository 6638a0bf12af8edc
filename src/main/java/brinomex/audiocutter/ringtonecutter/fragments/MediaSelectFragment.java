/*
 * Lists audio or video items, chosen by the CONSTANT_ID_TYPE argument, so that one can be opened
 * in the matching editor. onCreateView starts a LoadMediaTask on the serial executor. The task
 * builds a VideoListAdapter on a worker thread under the shared loading dialog and then attaches
 * it to the list. The search field filters that adapter, and the sort items write an order to
 * MediaRepository and post a sticky RefreshEvent. While started, the fragment is registered on
 * EventBus, so that event, or one posted elsewhere, reaches onMessageEvent and starts a fresh
 * load. Tapping a row opens the editor, and each row's menu offers play, edit, info, delete and,
 * for audio only, set-as.
 */
package brinomex.audiocutter.ringtonecutter.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.crashlytics.android.Crashlytics;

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
import brinomex.audiocutter.ringtonecutter.utils.MediaRepository;
import brinomex.audiocutter.ringtonecutter.utils.MediaUtils;
import brinomex.audiocutter.ringtonecutter.utils.RefreshEvent;
import brinomex.audiocutter.ringtonecutter.widget.BaseRecyclerView;

public class MediaSelectFragment extends Fragment implements VideoListAdapter.OnItemClickListener {
   /**
    * Written by whichever load ran last, and read by the search listeners and the delete dialogs,
    * so they act on the most recently built adapter.
    */
   VideoListAdapter adapter;
   BaseRecyclerView recyclerView;
   /**
    * A single dialog, created in onCreateView and reused by every load task.
    */
   ProgressDialog loadingDialog;
   private InputMethodManager inputMethodManager;
   /**
    * Set in onCreateView, and AUDIO when the argument is absent; any other value is handled as
    * video.
    */
   private String mediaType;
   private MediaRepository repository;
   private SearchView searchView;

   private void hideKeyboard() {
      if (this.searchView != null) {
         if (this.inputMethodManager != null) {
            this.inputMethodManager.hideSoftInputFromWindow(this.searchView.getWindowToken(), 0);
         }
         this.searchView.clearFocus();
      }

   }

   /**
    * Runs on the load task's worker thread. Rows send taps to this fragment and open the audio
    * popup from their menu button, and the new adapter replaces the field.
    */
   private void buildAudioAdapter() {
      this.adapter = new VideoListAdapter(this.getMainActivity(), AudioLoader.loadAudios(this.getContext()), new VideoListAdapter.OnMenuClickListener() {
         public void onMenuClick(View view, MediaItem item) {
            MediaSelectFragment.this.showAudioPopup(view, item);
         }
      }, this, this.mediaType);
   }

   private void buildVideoAdapter() {
      // Same as the audio builder, but with the video list and the video popup.
      this.adapter = new VideoListAdapter(this.getMainActivity(), VideoRepository.getVideos(this.getContext()), new VideoListAdapter.OnMenuClickListener() {
         public void onMenuClick(View view, MediaItem item) {
            MediaSelectFragment.this.showVideoPopup(view, item);
         }
      }, this, this.mediaType);
   }

   /**
    * When storage is not mounted read-write, only the error dialog is shown, and
    * inputMethodManager stays null.
    */
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Set before the storage check, so it is non-null in every branch and the sort items can use
      // it.
      this.repository = MediaRepository.getInstance(this.getContext());
      // Checks run in this order: read-only, then shared, then any state other than mounted. Each
      // failure shows one dialog that cannot be cancelled.
      String storageState = Environment.getExternalStorageState();
      if (storageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
         this.showErrorDialog(this.getResources().getText(R.string.sdcard_readonly));
      } else if (storageState.equals(Environment.MEDIA_SHARED)) {
         this.showErrorDialog(this.getResources().getText(R.string.sdcard_shared));
      } else if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
         this.showErrorDialog(this.getResources().getText(R.string.no_sdcard));
      } else {
         this.inputMethodManager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      }
   }

   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);
      inflater.inflate(R.menu.select_options, menu);
      SearchManager searchManager = (SearchManager) this.getActivity().getSystemService(Context.SEARCH_SERVICE);
      this.searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
      this.searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getActivity().getComponentName()));
      // Integer.MAX_VALUE removes the width cap, so the open search field can span the toolbar.
      this.searchView.setMaxWidth(Integer.MAX_VALUE);
      // search_src_text is the id of the editable text field inside the appcompat SearchView.
      EditText searchText = (EditText) this.searchView.findViewById(R.id.search_src_text);
      searchText.setTextColor(this.getResources().getColor(R.color.white));
      searchText.setHintTextColor(this.getResources().getColor(R.color.white));
      searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // GO and SEARCH close the keyboard and consume the event; any other action falls
            // through to the default handling.
            if (actionId != EditorInfo.IME_ACTION_GO && actionId != EditorInfo.IME_ACTION_SEARCH) {
               return false;
            } else {
               MediaSelectFragment.this.hideKeyboard();
               return true;
            }
         }
      });
      // Both callbacks apply the same filter, so the list narrows on every keystroke as well as on
      // submit. They do nothing until the adapter has been built, and each returns false so that
      // the search view keeps its default behaviour.
      this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
         public boolean onQueryTextChange(String query) {
            if (MediaSelectFragment.this.adapter != null) {
               MediaSelectFragment.this.adapter.getFilter().filter(query);
            }
            return false;
         }

         public boolean onQueryTextSubmit(String query) {
            if (MediaSelectFragment.this.adapter != null) {
               MediaSelectFragment.this.adapter.getFilter().filter(query);
            }
            return false;
         }
      });
   }

   public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
      final View view = inflater.inflate(R.layout.media_select, container, false);
      this.setHasOptionsMenu(true);
      // getArguments must not be null here. The type decides the toolbar title, the builder each
      // load uses and which editor a tap opens.
      this.mediaType = this.getArguments().getString("CONSTANT_ID_TYPE", "AUDIO");
      if (this.mediaType.equals("AUDIO")) {
         this.getMainActivity().toolbar.setTitle(this.getResources().getString(R.string.audio_cutter));
      } else {
         this.getMainActivity().toolbar.setTitle(this.getResources().getString(R.string.video_cutter));
      }

      this.getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      this.getMainActivity().getSupportActionBar().setHomeButtonEnabled(true);
      this.recyclerView = (BaseRecyclerView) view.findViewById(R.id.view);
      this.loadingDialog = new ProgressDialog(this.getActivity());
      this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
      this.recyclerView.setEmptyView(this.getContext(), view.findViewById(R.id.list_empty), this.getResources().getString(R.string.no_result));
      (new LoadMediaTask()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
      return view;
   }

   /**
    * Cancels the loading dialog of a load that is still running, so it does not outlive the
    * fragment's activity.
    */
   public void onDestroy() {
      super.onDestroy();
      if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
         this.loadingDialog.cancel();
      }

   }

   // The refresh event is sticky: consume it, then reload the list.
   @Subscribe(
      sticky = true,
      threadMode = ThreadMode.MAIN
   )
   public void onMessageEvent(RefreshEvent event) {
      // Removing the event stops it from being delivered again at the next onStart; without this,
      // each return to this screen would start another load.
      EventBus.getDefault().removeStickyEvent(event);
      (new LoadMediaTask()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
   }

   /**
    * The mediaType, not a tab, picks the audio or video order. Example: on a video list, sort by
    * duration stores "duration DESC" as the video order, and the posted event reaches
    * onMessageEvent on the main thread while this fragment is registered.
    */
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case R.id.action_search:
            // The search item consumes the click; the search view attached to it handles the
            // query.
            return true;
         case R.id.menu_sort_by_az:
            if (this.mediaType.equals("AUDIO")) {
               this.repository.setAlbumSongSortOrder("title_key");
            } else {
               this.repository.setVideoSortOrder("title");
            }

            EventBus.getDefault().postSticky(new RefreshEvent());
            // break reaches the final return true, the same result as the other sort cases.
            break;
         case R.id.menu_sort_by_date:
            if (this.mediaType.equals("AUDIO")) {
               this.repository.setAlbumSongSortOrder("date_added DESC");
            } else {
               this.repository.setVideoSortOrder("date_added DESC");
            }

            EventBus.getDefault().postSticky(new RefreshEvent());
            return true;
         case R.id.menu_sort_by_duration:
            if (this.mediaType.equals("AUDIO")) {
               this.repository.setAlbumSongSortOrder("duration DESC");
            } else {
               this.repository.setVideoSortOrder("duration DESC");
            }

            EventBus.getDefault().postSticky(new RefreshEvent());
            return true;
         case R.id.menu_sort_by_size:
            if (this.mediaType.equals("AUDIO")) {
               this.repository.setAlbumSongSortOrder("_size DESC");
            } else {
               this.repository.setVideoSortOrder("_size DESC");
            }

            EventBus.getDefault().postSticky(new RefreshEvent());
            return true;
         case R.id.menu_sort_by_za:
            if (this.mediaType.equals("AUDIO")) {
               this.repository.setAlbumSongSortOrder("title_key DESC");
            } else {
               this.repository.setVideoSortOrder("title DESC");
            }

            EventBus.getDefault().postSticky(new RefreshEvent());
            return true;
         default:
            return super.onOptionsItemSelected(item);
      }

      return true;
   }

   public void onStart() {
      super.onStart();
      // Pairs with the unregister in onStop. While stopped, the latest sticky RefreshEvent is kept
      // and delivered when the fragment registers again.
      EventBus.getDefault().register(this);
   }

   public void onStop() {
      super.onStop();
      EventBus.getDefault().unregister(this);
   }

   /**
    * The cast assumes the host is MainActivity, and callers dereference the result, so the
    * fragment must be attached.
    */
   public MainActivity getMainActivity() {
      return (MainActivity) this.getActivity();
   }

   /**
    * Hands the item's path to the navigator's video editor screen.
    */
   private void editVideo(String path) {
      this.getMainActivity().navigator.showVideoEditorFragment(path);
   }

   @SuppressLint("RestrictedApi")
   private void showAudioPopup(View anchor, final MediaItem item) {
      PopupMenu popupMenu = new PopupMenu(this.getActivity(), anchor);
      popupMenu.inflate(R.menu.popup_filter);
      popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
         public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
               case R.id.action_delete:
                  // Delete passes a one-element id array built from videoId, together with the
                  // adapter and the AUDIO type; break then leads to return false, like every other
                  // branch.
                  long[] ids = new long[]{item.videoId};
                  MediaUtils.showDeleteDialog(MediaSelectFragment.this.getActivity(), item, ids, MediaSelectFragment.this.adapter, "AUDIO");
                  break;
               case R.id.action_edit:
                  MediaSelectFragment.this.editAudio(item.path);
                  return false;
               case R.id.action_info:
                  MediaUtils.showFileProperties(MediaSelectFragment.this.getActivity(), item, MediaSelectFragment.this.mediaType);
                  return false;
               case R.id.action_play:
                  // Audio plays in a PlayerDialog given the path, title and mediaId.
                  PlayerDialog playerDialog = new PlayerDialog(MediaSelectFragment.this.getActivity(), item.path, item.title, item.mediaId);
                  playerDialog.show();
                  return false;
               case R.id.action_setAs:
                  // Android M and later need write-settings access, checked with
                  // Settings.System.canWrite; without it the permission dialog is shown instead of
                  // set-as. Older versions go straight to set-as.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                     if (!Settings.System.canWrite(MediaSelectFragment.this.getContext())) {
                        MediaUtils.showWriteSettingsDialog(MediaSelectFragment.this.getActivity());
                        return false;
                     }

                     MediaUtils.showSetAsDialog(MediaSelectFragment.this.getActivity(), item);
                     return false;
                  }

                  MediaUtils.showSetAsDialog(MediaSelectFragment.this.getActivity(), item);
                  return false;
               default:
                  return false;
            }

            return false;
         }
      });
      popupMenu.show();
   }

   @SuppressLint("RestrictedApi")
   private void showVideoPopup(View anchor, final MediaItem item) {
      PopupMenu popupMenu = new PopupMenu(this.getActivity(), anchor);
      popupMenu.inflate(R.menu.popup_filter);
      // Set-as is hidden for video, so this menu handles only delete, edit, info and play.
      popupMenu.getMenu().findItem(R.id.action_setAs).setVisible(false);
      popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
         public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
               case R.id.action_delete:
                  long[] ids = new long[]{item.videoId};
                  MediaUtils.showDeleteDialog(MediaSelectFragment.this.getActivity(), item, ids, MediaSelectFragment.this.adapter, "VIDEO");
                  break;
               case R.id.action_edit:
                  MediaSelectFragment.this.editVideo(item.path);
                  return false;
               case R.id.action_info:
                  MediaUtils.showFileProperties(MediaSelectFragment.this.getContext(), item, MediaSelectFragment.this.mediaType);
                  return false;
               case R.id.action_play:
                  Bundle args = new Bundle();
                  // The player gets the path under the key VIDEO and the title under the key
                  // AUDIO, and VideoPlayerFragment is shown as a dialog.
                  args.putString("VIDEO", item.path);
                  args.putString("AUDIO", item.title);
                  FragmentManager fragmentManager = MediaSelectFragment.this.getActivity().getSupportFragmentManager();
                  VideoPlayerFragment playerFragment = new VideoPlayerFragment();
                  playerFragment.setArguments(args);
                  playerFragment.show(fragmentManager, "Sample Fragment");
               // Play runs on into default and returns false, like the other actions.
               default:
                  return false;
            }

            return false;
         }
      });
      popupMenu.show();
   }

   /**
    * The dialog cannot be dismissed by back or by an outside tap; its OK button only closes it.
    */
   private void showErrorDialog(CharSequence message) {
      (new AlertDialog.Builder(this.getActivity())).setTitle(this.getResources().getText(R.string.alert_title_failure)).setMessage(message).setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
         }
      }).setCancelable(false).show();
   }

   /**
    * Any exception from opening the audio editor is logged to Crashlytics and not rethrown.
    */
   private void editAudio(String path) {
      try {
         this.getMainActivity().navigator.showAudioFragment(path);
      } catch (Exception e) {
         Crashlytics.logException(e);
      }

   }

   /**
    * A row tap opens the audio editor for AUDIO and the video editor for every other type, passing
    * the item's path.
    */
   public void onItemClick(MediaItem item) {
      if (this.mediaType.equals("AUDIO")) {
         this.editAudio(item.path);
      } else {
         this.editVideo(item.path);
      }

   }

   /**
    * The adapter is built on a worker thread and attached on the main thread. The fragment's
    * loadingDialog covers the load, so the view must exist when the task is constructed.
    */
   class LoadMediaTask extends AsyncTask<Void, Void, VideoListAdapter> {
      ProgressDialog progressDialog = MediaSelectFragment.this.loadingDialog;

      protected VideoListAdapter doInBackground(Void... params) {
         // A load queued behind another finds no activity once the screen has closed.
         if (MediaSelectFragment.this.getActivity() == null) {
            return null;
         }
         if (MediaSelectFragment.this.mediaType.equals("AUDIO")) {
            MediaSelectFragment.this.buildAudioAdapter();
         } else {
            MediaSelectFragment.this.buildVideoAdapter();
         }

         // Returns the shared field; loads run one after another, so it holds this task's adapter.
         return MediaSelectFragment.this.adapter;
      }

      /**
       * Runs on the main thread. A null result, from a load that found no activity, is set as it
       * is, and the shared dialog is dismissed in both cases.
       */
      protected void onPostExecute(VideoListAdapter result) {
         super.onPostExecute(result);
         MediaSelectFragment.this.recyclerView.setAdapter(result);
         this.progressDialog.dismiss();
      }

      /**
       * Runs on the main thread before the worker starts; each queued task calls show on the same
       * dialog.
       */
      protected void onPreExecute() {
         super.onPreExecute();
         this.progressDialog.setMessage("Loading...");
         this.progressDialog.show();
      }
   }
}
