/*
 * Library screen with two tabs, audio and video, each a LibraryFragment built by the inner
 * LibraryPagerAdapter. A search field in the options menu filters the list of every added page,
 * both as the text changes and when it is submitted. Sort items write a sort order to the shared
 * MediaRepository for the tab in view, chosen by its page title, and post a sticky RefreshEvent so
 * that listening screens reload. The arguments pick the first tab shown and whether the pages were
 * opened for a get-content request.
 */
package brinomex.audiocutter.ringtonecutter.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.EventBus;

import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.activities.MainActivity;
import brinomex.audiocutter.ringtonecutter.utils.MediaRepository;
import brinomex.audiocutter.ringtonecutter.utils.MediaUtils;
import brinomex.audiocutter.ringtonecutter.utils.RefreshEvent;

public class LibraryPagerFragment extends Fragment {
   private LibraryPagerAdapter pagerAdapter;
   private SearchView searchView;
   private InputMethodManager inputMethodManager;
   private TabLayout tabLayout;
   private ViewPager viewPager;
   private MediaRepository repository;
   /**
    * Last page that received a filter; after a search pass it refers to the highest-indexed added
    * LibraryFragment.
    */
   LibraryFragment currentFragment;
   /**
    * Read from the arguments, false when absent, and passed to both pages.
    */
   Boolean wasGetContentIntent;

   /**
    * Does nothing until onCreateOptionsMenu has created the search view.
    */
   private void hideKeyboard() {
      if (this.searchView != null) {
         if (this.inputMethodManager != null) {
            this.inputMethodManager.hideSoftInputFromWindow(this.searchView.getWindowToken(), 0);
         }
         this.searchView.clearFocus();
      }

   }

   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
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
            // Only GO and SEARCH close the keyboard and consume the event; any other action
            // returns false and keeps the default handling.
            if (actionId != EditorInfo.IME_ACTION_GO && actionId != EditorInfo.IME_ACTION_SEARCH) {
               return false;
            } else {
               LibraryPagerFragment.this.hideKeyboard();
               return true;
            }
         }
      });
      // Apply the query to every page that is currently added.
      this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
         public boolean onQueryTextChange(String query) {
            for(int page = 0; page < LibraryPagerFragment.this.pagerAdapter.getCount(); ++page) {
               // instantiateItem returns the fragment the child fragment manager already holds for
               // this page, or makes one through getItem. Only pages that are added and are
               // LibraryFragment get the filter.
               Fragment fragment = (Fragment)LibraryPagerFragment.this.viewPager.getAdapter().instantiateItem(LibraryPagerFragment.this.viewPager, page);
               if (fragment.isAdded() && fragment instanceof LibraryFragment) {
                  LibraryPagerFragment.this.currentFragment = (LibraryFragment)fragment;
                  LibraryPagerFragment.this.currentFragment.adapter.getFilter().filter(query);
               }
            }

            // Returning false leaves the search view's default handling in place.
            return false;
         }

         public boolean onQueryTextSubmit(String query) {
            // Same pass as onQueryTextChange, so submitting applies the filter again to every
            // added page.
            for(int page = 0; page < LibraryPagerFragment.this.pagerAdapter.getCount(); ++page) {
               Fragment fragment = (Fragment)LibraryPagerFragment.this.viewPager.getAdapter().instantiateItem(LibraryPagerFragment.this.viewPager, page);
               if (fragment.isAdded() && fragment instanceof LibraryFragment) {
                  LibraryPagerFragment.this.currentFragment = (LibraryFragment)fragment;
                  LibraryPagerFragment.this.currentFragment.adapter.getFilter().filter(query);
               }
            }

            return false;
         }
      });
   }

   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.activity_library, container, false);
      // Required for onCreateOptionsMenu to be called for this fragment.
      this.setHasOptionsMenu(true);
      this.repository = MediaRepository.getInstance(this.getContext());
      this.getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      this.getMainActivity().getSupportActionBar().setHomeButtonEnabled(true);
      RelativeLayout mainContent = (RelativeLayout) view.findViewById(R.id.main_content);
      // getArguments must not be null: it is read here and again for viewpager_position.
      this.wasGetContentIntent = Boolean.valueOf(this.getArguments().getBoolean("was_get_content_intent", false));
      this.pagerAdapter = new LibraryPagerAdapter(this.getChildFragmentManager());
      // viewpager_position must be present, since equals is called on it. Any value other than
      // AUDIO, VIDEO included, selects tab 1.
      boolean isAudio = this.getArguments().getString("viewpager_position").equals("AUDIO");
      this.viewPager = (ViewPager) view.findViewById(R.id.container);
      this.viewPager.setAdapter(this.pagerAdapter);
      this.viewPager.setCurrentItem(!isAudio ? 1 : 0);
      // With only two pages, a limit of 2 keeps both fragments alive while either one is shown, so
      // a search reaches both lists.
      this.viewPager.setOffscreenPageLimit(2);
      this.tabLayout = (TabLayout) view.findViewById(R.id.tabs);
      this.tabLayout.setTabTextColors(ColorStateList.valueOf(this.getResources().getColor(MediaUtils.getGradientTextColor(this.getContext()))));
      // Tabs take their labels from getPageTitle, which gives the same strings that
      // onOptionsItemSelected compares.
      this.tabLayout.setupWithViewPager(this.viewPager);
      return view;
   }

   public void onDestroyView() {
      super.onDestroyView();
   }

   public boolean onOptionsItemSelected(MenuItem item) {
      // The title of the tab in view, AUDIO or VIDEO, decides which sort order a menu item
      // changes. It is read before the switch, so it is computed for every item.
      String pageTitle = this.pagerAdapter.getPageTitle(this.viewPager.getCurrentItem()).toString();
      switch (item.getItemId()) {
         case R.id.action_search:
            // The search item posts a refresh and consumes the click.
            EventBus.getDefault().postSticky(new RefreshEvent());
            return true;
         case R.id.menu_sort_by_az:
            if (pageTitle.equals("AUDIO")) {
               // Example: A to Z on the AUDIO tab stores "title_key", and Z to A stores "title_key
               // DESC". On the VIDEO tab the same items use "title" and "title DESC".
               this.repository.setAlbumSongSortOrder("title_key");
            } else {
               this.repository.setVideoSortOrder("title");
            }

            // Sticky, so a subscriber that registers later still receives the last refresh.
            EventBus.getDefault().postSticky(new RefreshEvent());
            // break reaches the final return true, the same result as the other sort cases.
            break;
         case R.id.menu_sort_by_date:
            if (pageTitle.equals("AUDIO")) {
               this.repository.setAlbumSongSortOrder("date_added DESC");
            } else {
               this.repository.setVideoSortOrder("date_added DESC");
            }

            EventBus.getDefault().postSticky(new RefreshEvent());
            return true;
         case R.id.menu_sort_by_duration:
            if (pageTitle.equals("AUDIO")) {
               this.repository.setAlbumSongSortOrder("duration DESC");
            } else {
               this.repository.setVideoSortOrder("duration DESC");
            }

            EventBus.getDefault().postSticky(new RefreshEvent());
            return true;
         case R.id.menu_sort_by_size:
            if (pageTitle.equals("AUDIO")) {
               this.repository.setAlbumSongSortOrder("_size DESC");
            } else {
               this.repository.setVideoSortOrder("_size DESC");
            }

            EventBus.getDefault().postSticky(new RefreshEvent());
            return true;
         case R.id.menu_sort_by_za:
            if (pageTitle.equals("AUDIO")) {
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

   public MainActivity getMainActivity() {
      return (MainActivity) this.getActivity();
   }

   /**
    * Two fixed pages, with position 0 for audio and 1 for video; getItem, getCount and
    * getPageTitle must agree on this.
    */
   public class LibraryPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
      private LibraryPagerAdapter(FragmentManager fragmentManager) {
         super(fragmentManager);
      }

      public Fragment getItem(int position) {
         switch (position) {
            case 0:
               // LibraryFragment receives a 1-based page number, 1 for audio and 2 for video,
               // together with the get-content flag.
               return LibraryFragment.newInstance(position + 1, LibraryPagerFragment.this.wasGetContentIntent);
            case 1:
               return LibraryFragment.newInstance(position + 1, LibraryPagerFragment.this.wasGetContentIntent);
            default:
               return null;
         }
      }

      public int getCount() {
         // Keeps positions at 0 and 1, so the pager never reaches the null defaults of getItem and
         // getPageTitle.
         return 2;
      }

      public CharSequence getPageTitle(int position) {
         switch (position) {
            case 0:
               // These titles are also compared with "AUDIO" when sorting, so changing their text
               // changes which repository order a sort item sets.
               return "AUDIO";
            case 1:
               return "VIDEO";
            default:
               return null;
         }
      }
   }
}
