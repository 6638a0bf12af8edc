/*
 * Opens each screen of the app inside the activity's fragment_container. Every show method builds
 * an argument Bundle and a new fragment, then replaces the container's content. All of them except
 * showHomeFragment add a back stack entry, park the transaction in the activity's shared
 * pendingTransaction field, and commit it at once through commitPendingTransaction.
 * showHomeFragment commits directly and leaves the back stack untouched, so the home grid acts as
 * the bottom screen.
 */
package brinomex.audiocutter.ringtonecutter.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.fragments.AudioFragment;
import brinomex.audiocutter.ringtonecutter.fragments.HomeGridFragment;
import brinomex.audiocutter.ringtonecutter.fragments.LibraryPagerFragment;
import brinomex.audiocutter.ringtonecutter.fragments.MediaSelectFragment;
import brinomex.audiocutter.ringtonecutter.fragments.MergeSelectFragment;
import brinomex.audiocutter.ringtonecutter.fragments.TrimmerFragment;
import brinomex.audiocutter.ringtonecutter.fragments.VideoMergerFragment;

public class FragmentNavigator {
    /**
     * Also the owner of the pendingTransaction slot that every show method writes before
     * committing.
     */
    public ThemedActivity activity;

    public FragmentNavigator(ThemedActivity themedActivity) {
        this.activity = themedActivity;
    }

    /**
     * Does nothing when no transaction is pending. The field is cleared after commit() so the same
     * transaction is not run twice.
     */
    public void commitPendingTransaction() {
        FragmentTransaction transaction = this.activity.pendingTransaction;
        if (transaction != null) {
            transaction.commit();
            this.activity.pendingTransaction = null;
        }
    }

    /**
     * No addToBackStack here, so the home grid replaces the container's content outright, and a
     * back press on it reaches MainActivity.onBackPressed rather than popping a fragment.
     */
    public void showHomeFragment() {
        HomeGridFragment homeGridFragment = new HomeGridFragment();
        FragmentTransaction transaction = this.activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, homeGridFragment);
        transaction.commit();
    }

    public void showMediaSelectFragment(String mediaType) {
        Bundle bundle = new Bundle();
        // The caller's type string goes in unchanged under CONSTANT_ID_TYPE;
        // showMergeSelectFragment uses the same key for its picker.
        bundle.putString("CONSTANT_ID_TYPE", mediaType);
        FragmentTransaction transaction = this.activity.getSupportFragmentManager().beginTransaction();
        MediaSelectFragment mediaSelectFragment = new MediaSelectFragment();
        mediaSelectFragment.setArguments(bundle);
        transaction.replace(R.id.fragment_container, mediaSelectFragment);
        // The entry is tagged with the fragment's class name, so it can be found by name in the
        // back stack later.
        transaction.addToBackStack(MediaSelectFragment.class.getName());
        // Storing the transaction before committing keeps the activity's slot in step with what is
        // being committed; commitPendingTransaction then clears it.
        this.activity.pendingTransaction = transaction;
        commitPendingTransaction();
    }

    public void showMergeSelectFragment(String mediaType) {
        Bundle bundle = new Bundle();
        bundle.putString("CONSTANT_ID_TYPE", mediaType);
        FragmentTransaction transaction = this.activity.getSupportFragmentManager().beginTransaction();
        MergeSelectFragment mergeSelectFragment = new MergeSelectFragment();
        mergeSelectFragment.setArguments(bundle);
        transaction.replace(R.id.fragment_container, mergeSelectFragment);
        transaction.addToBackStack(MergeSelectFragment.class.getName());
        this.activity.pendingTransaction = transaction;
        commitPendingTransaction();
    }

    public void showVideoEditorFragment(String videoPath) {
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_VIDEO_PATH", videoPath);
        FragmentTransaction transaction = this.activity.getSupportFragmentManager().beginTransaction();
        TrimmerFragment trimmerFragment = new TrimmerFragment();
        trimmerFragment.setArguments(bundle);
        transaction.replace(R.id.fragment_container, trimmerFragment);
        // Each named entry holds one replace, so popping it brings back whatever fragment was in
        // the container before.
        transaction.addToBackStack(TrimmerFragment.class.getName());
        this.activity.pendingTransaction = transaction;
        commitPendingTransaction();
    }

    public void showAudioFragment(String audioPath) {
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_AUDIO_PATH", audioPath);
        FragmentTransaction transaction = this.activity.getSupportFragmentManager().beginTransaction();
        AudioFragment audioFragment = new AudioFragment();
        audioFragment.setArguments(bundle);
        transaction.replace(R.id.fragment_container, audioFragment);
        // With a null name this entry can only be popped in order and can never be the target of a
        // popBackStack by name.
        transaction.addToBackStack(null);
        this.activity.pendingTransaction = transaction;
        commitPendingTransaction();
    }

    public void showVideoMergerFragment(String videoPath) {
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_VIDEO_PATH", videoPath);
        FragmentTransaction transaction = this.activity.getSupportFragmentManager().beginTransaction();
        VideoMergerFragment videoMergerFragment = new VideoMergerFragment();
        videoMergerFragment.setArguments(bundle);
        transaction.replace(R.id.fragment_container, videoMergerFragment);
        // MainActivity pops to this exact name when back or Up is pressed on the merger screen, so
        // the tag and that lookup must stay identical.
        transaction.addToBackStack(VideoMergerFragment.class.getName());
        this.activity.pendingTransaction = transaction;
        commitPendingTransaction();
    }
    public void showViewPagerFragment(boolean wasGetContentIntent, String viewPagerPosition) {
        Bundle bundle = new Bundle();
        // These two keys are the same ones MainActivity reads from its launch intent when it opens
        // the library pager directly.
        bundle.putBoolean("was_get_content_intent", wasGetContentIntent);
        bundle.putString("viewpager_position", viewPagerPosition);
        FragmentTransaction transaction = this.activity.getSupportFragmentManager().beginTransaction();
        LibraryPagerFragment libraryFragment = new LibraryPagerFragment();
        libraryFragment.setArguments(bundle);
        transaction.replace(R.id.fragment_container, libraryFragment);
        transaction.addToBackStack(null);
        this.activity.pendingTransaction = transaction;
        commitPendingTransaction();
    }

}
