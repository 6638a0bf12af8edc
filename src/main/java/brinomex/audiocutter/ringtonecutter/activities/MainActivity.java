/*
 * Main screen that holds the fragment container, toolbar, banner and exit ads, and the top menu.
 * On first launch it hands over to the intro and finishes. Otherwise it builds the toolbar, the
 * navigator and the ad helpers, then shows the first fragment once storage permission is granted.
 * Back presses on the home grid go through an ad or exit-dialog cycle, or through a double-press
 * exit for premium users. EventBus is registered only between onStart and onStop, and sticky
 * events delivered in that window refresh the ad holders or show a purchase offer.
 */
package brinomex.audiocutter.ringtonecutter.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdView;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import brinomex.audiocutter.ringtonecutter.AppConfig;
import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.utils.IconUtils;
import brinomex.audiocutter.ringtonecutter.utils.MediaUtils;
import brinomex.audiocutter.ringtonecutter.utils.RatingDialog;
import brinomex.audiocutter.ringtonecutter.utils.ExitConfirmedEvent;
import brinomex.audiocutter.ringtonecutter.utils.ProStatusEvent;
import brinomex.audiocutter.ringtonecutter.utils.SkuDetailsEvent;
import brinomex.audiocutter.ringtonecutter.fragments.HomeGridFragment;
import brinomex.audiocutter.ringtonecutter.fragments.LibraryPagerFragment;
import brinomex.audiocutter.ringtonecutter.fragments.VideoMergerFragment;
import brinomex.audiocutter.ringtonecutter.intro.IntroActivity;
import brinomex.audiocutter.ringtonecutter.playerthemeColor.SkinActivity;
import brinomex.audiocutter.ringtonecutter.proapp.NativeAdPresenter;
import brinomex.audiocutter.ringtonecutter.proapp.BannerAdHelper;
import brinomex.audiocutter.ringtonecutter.proapp.ExitDialogHelper;
import brinomex.audiocutter.ringtonecutter.proapp.InAppActivity;
import brinomex.audiocutter.ringtonecutter.proapp.InterstitialAdHelper;
import brinomex.audiocutter.ringtonecutter.proapp.NativeAdHolder;
import brinomex.audiocutter.ringtonecutter.proapp.NativeAdLoader;

public class MainActivity extends ThemedActivity
        implements EasyPermissions.PermissionCallbacks {
    /**
     * Static, so the count survives this activity being recreated within the same process; it
     * starts at 1 and cycles 1, 2, 3, 1.
     */
    private static int homeBackPressCount = 1;
    public InterstitialAdHelper adManager;
    public BannerAdHelper bannerAdManager;
    public InterstitialAdHelper purchaseManager;
    public NativeAdHolder nativeAdHolder;
    public NativeAdLoader nativeAdLoader;
    public Toolbar toolbar;
    public FragmentNavigator navigator;
    String viewPagerPosition;
    /**
     * True only during the two seconds after a first back press; the posted Runnable resets it.
     */
    boolean backPressedOnce = false;
    private RatingDialog ratingDialog;

    /**
     * The first call arms the flag and shows a toast, and a second call within 2000 ms finishes
     * the activity. After that the handler clears the flag, so the next press starts the cycle
     * again.
     */
    private void exitOnDoubleBack() {
        if (backPressedOnce) {
            finish();
        } else {
            backPressedOnce = true;
            Toast.makeText(this, R.string.press_again_to_exit, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        }
    }

    private void showInitialFragment() {


        // A launch intent with a viewpager_position extra opens the library pager straight away,
        // with no home grid beneath it.
        if (getIntent().getStringExtra("viewpager_position") != null) {
            Boolean wasGetContentIntent = getIntent().getBooleanExtra("was_get_content_intent", false);
            viewPagerPosition = getIntent().getStringExtra("viewpager_position");
            Bundle bundle = new Bundle();
            bundle.putBoolean("was_get_content_intent", false);
            bundle.putString("viewpager_position", viewPagerPosition);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new LibraryPagerFragment();
            fragment.setArguments(bundle);
            transaction.replace(R.id.fragment_container, fragment);
            // Committed without a back stack entry, so the pager is the bottom screen in this
            // path, just as the home grid is in the other one.
            transaction.commit();
        } else {
            navigator.showHomeFragment();
        }


    }

    private void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        // The shared text is the recommendation string followed directly by the store listing
        // address.
        intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.recommendation) + "https://play.google.com/store/apps/details?id=brinomex.audiocutter.ringtonecutter\n\n");
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.select)));
    }

    /**
     * EasyPermissions calls this method again by itself once request 122 is fully granted, which
     * is how showInitialFragment runs after the user accepts.
     */
    @AfterPermissionGranted(122)
    private void requestStoragePermissions() {
        String[] perms = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        // Both permissions must be held; if either one is missing, both are requested again under
        // code 122.
        if (EasyPermissions.hasPermissions(getApplicationContext(), perms[0], perms[1])) {
            showInitialFragment();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.readPerm), 122, perms);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // When the user has chosen not to be asked again, the settings dialog is the only way left
        // to grant access, so it is shown before leaving.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
        // The activity closes on any denial, permanent or not, so no screen is ever shown without
        // storage access.
        finish();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    public void initNativeAdHolder() {
        this.nativeAdHolder = new NativeAdHolder(this);
    }

    public void initNativeAdLoader() {
        this.nativeAdLoader = new NativeAdLoader(this);
    }

    // Every third back press on the home screen shows the native ad dialog, otherwise the interstitial.
    public void onHomeBackPressed() {
        // Premium users skip all ads and only get the double-press exit.
        if (MediaUtils.isPremiumUser()) {
            exitOnDoubleBack();
        } else if (homeBackPressCount == 3 && this.nativeAdHolder != null) {
            ExitDialogHelper.showExitDialog(this, this.nativeAdHolder);
            homeBackPressCount = 1;
        } else if (this.nativeAdLoader != null) {
            NativeAdPresenter.show(this, this.nativeAdLoader);
            homeBackPressCount++;
        } else {
            // Reached when neither ad helper exists, so back still leads to an exit.
            exitOnDoubleBack();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwards each result to every attached fragment, whatever its request code, so a
        // fragment that started an activity through the activity still receives the reply.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Compares exact class names, so a subclass of either fragment falls through to the
        // default back handling.
        if (fragment != null && fragment.getClass().getName().equals(HomeGridFragment.class.getName())) {
            onHomeBackPressed();
        } else if (fragment != null && fragment.getClass().getName().equals(VideoMergerFragment.class.getName())) {
            // Flag 0 pops every entry added above the one tagged with VideoMergerFragment's name
            // but keeps that entry; super.onBackPressed then handles the back press from there.
            getSupportFragmentManager().popBackStack(VideoMergerFragment.class.getName(), 0);
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.grids);

        // The flag is written false before the intro starts, so the intro appears once even if it
        // is closed early.
        if (AppConfig.getPreferences().readBoolean("CV_FIRST_TIME_INTRO", true)) {
            AppConfig.getPreferences().writeBoolean("CV_FIRST_TIME_INTRO", false);
            startActivity(new Intent(this, IntroActivity.class));
            finish();
            // Returning here skips all later setup, so toolbar, ad helpers and ratingDialog stay
            // null; the null checks in onDestroy, onPause, onResume, onStop and the share action
            // rely on that.
            return;
        }

        RelativeLayout relativeLayout = findViewById(R.id.main_content);
        this.toolbar = findViewById(R.id.toolbar);
        this.toolbar.setTitle(R.string.app_name);
        setSupportActionBar(this.toolbar);
        // Returns the navigator ThemedActivity.onCreate has already built, so both classes share
        // one instance.
        this.navigator = getNavigator();
        this.ratingDialog = new RatingDialog(this);
        AdView adView = findViewById(R.id.adView);
        this.bannerAdManager = new BannerAdHelper(this, adView);
        this.bannerAdManager.loadAd();
        initNativeAdHolder();
        initNativeAdLoader();
        this.adManager = new InterstitialAdHelper();
        this.adManager.init(AppConfig.getInstance());
        // Runtime permissions only apply from Marshmallow on; older devices show the first
        // fragment at once.
        if (MediaUtils.isAtLeastMarshmallow()) {
            requestStoragePermissions();
        } else {
            showInitialFragment();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bottom_navigation, menu);
        // The icon is set in both branches, but the pro item is visible only to non-premium users.
        if (MediaUtils.isPremiumUser()) {
            menu.findItem(R.id.action_pro).setVisible(false);
            menu.findItem(R.id.action_pro).setIcon(IconUtils.createYellowButton(CommunityMaterial.Icon.cmd_crown));
        } else {
            menu.findItem(R.id.action_pro).setVisible(true);
            menu.findItem(R.id.action_pro).setIcon(IconUtils.createYellowButton(CommunityMaterial.Icon.cmd_crown));
        }


        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.bannerAdManager != null) {
            this.bannerAdManager.destroy();
        }
    }

    /**
     * Sticky delivery means an event posted while the activity was stopped still arrives when
     * onStart registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageAdRefresh(ExitConfirmedEvent exitConfirmedEvent) {
        // Removing the sticky copy first makes each event handled once, not again on every later
        // registration.
        EventBus.getDefault().removeStickyEvent(exitConfirmedEvent);
        initNativeAdHolder();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ProStatusEvent proStatusEvent) {
        // The event's product replaces any earlier one and is shown only if it is not null.
        this.purchaseManager = proStatusEvent.product;
        EventBus.getDefault().removeStickyEvent(proStatusEvent);
        if (this.purchaseManager != null) {
            this.purchaseManager.showIfLoaded();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageRefresh(SkuDetailsEvent skuDetails) {
        EventBus.getDefault().removeStickyEvent(skuDetails);
        initNativeAdLoader();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_pro:
                startActivity(new Intent(this, InAppActivity.class));
                break;
            case R.id.action_rate:
                // Opens the store app by its market scheme; a device with no app for that scheme
                // raises ActivityNotFoundException, which becomes a toast.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                    break;
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, getResources().getString(R.string.no_app), Toast.LENGTH_SHORT).show();
                    break;
                }
            case R.id.action_setting:
                startActivity(new Intent(this, PreferencesActivity.class));
                break;
            case R.id.action_share:
                try {
                    // With no ad manager, or no second ad due, sharing happens immediately;
                    // otherwise sharing waits for the listener the ad manager calls.
                    if (this.adManager == null || !this.adManager.shouldShowSecondAd()) {
                        shareApp();
                    } else {
                        this.adManager.setListener(() -> shareApp());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.action_skin:
                startActivity(new Intent(this, SkinActivity.class));
                break;
            case android.R.id.home:
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                // On the merger screen Up pops back to the merger entry, then falls through to the
                // superclass like every other item.
                if (fragment != null && fragment.getClass().getName().equals(VideoMergerFragment.class.getName())) {
                    getSupportFragmentManager().popBackStack(VideoMergerFragment.class.getName(), 0);
                    break;
                }
        }
        // In ThemedActivity the Home item then calls the framework's back handling, which does not
        // go through this class's onBackPressed override.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.bannerAdManager != null) {
            this.bannerAdManager.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the raw result to EasyPermissions, which calls onPermissionsGranted,
        // onPermissionsDenied and the annotated method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.ratingDialog != null) {
            this.ratingDialog.showIfNeeded();
        }
        if (this.bannerAdManager != null) {
            this.bannerAdManager.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here, paired with unregistering in onStop, means the @Subscribe methods run
        // only while the activity is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        if (this.ratingDialog != null) {
            // Counted on each stop, while onResume asks the same dialog whether to show.
            this.ratingDialog.countLaunch();
        }
    }
}
