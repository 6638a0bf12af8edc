/*
 * Robolectric tests of the home grid, the Pro screen, the main menu and back handling. Each test
 * begins through TestHost in the @Before method, so storage, the media provider and the task
 * executor are set up fresh. texts lays screens out at 480 by 800 pixels so that lists bind their
 * rows, then gathers TextView texts. menu clicks a main-menu item and returns the Intent it
 * started. Billing is tested by handing an Inventory to InventoryListener directly.
 */
package brinomex.audiocutter.ringtonecutter.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import brinomex.audiocutter.ringtonecutter.AppConfig;
import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.TestHost;
import brinomex.audiocutter.ringtonecutter.activities.MainActivity;
import brinomex.audiocutter.ringtonecutter.activities.PreferencesActivity;
import brinomex.audiocutter.ringtonecutter.billing.IabResult;
import brinomex.audiocutter.ringtonecutter.billing.Inventory;
import brinomex.audiocutter.ringtonecutter.billing.Purchase;
import brinomex.audiocutter.ringtonecutter.fragments.HomeGridFragment;
import brinomex.audiocutter.ringtonecutter.fragments.VideoMergerFragment;
import brinomex.audiocutter.ringtonecutter.playerthemeColor.SkinActivity;
import brinomex.audiocutter.ringtonecutter.proapp.InAppActivity;
import brinomex.audiocutter.ringtonecutter.proapp.InAppFragment;
import brinomex.audiocutter.ringtonecutter.proapp.InventoryListener;

/** Home grid, first launch, Pro screen, main menu and back press, each from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private MainActivity main;

    @Before
    public void host() {
        TestHost.host();
    }

    /**
     * A RecyclerView creates and binds rows only during layout, so measuring and laying out first
     * makes the rows' texts and view holders exist.
     */
    private static List<String> texts(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Every TextView counts, hidden or not, empty texts included.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private Intent menu(int id) {
        shadowOf(main).clickMenuItem(id);
        ShadowLooper.idleMainLooper();
        // Takes the Intent off the started-activity queue, so each call sees only what this click
        // started, or null.
        return shadowOf(main).getNextStartedActivity();
    }

    private InAppFragment openPro() {
        main = TestHost.startMain();
        InAppActivity pro = Robolectric.buildActivity(InAppActivity.class, menu(R.id.action_pro)).setup().get();
        ShadowLooper.idleMainLooper();
        // InAppActivity hosts its fragment in android.R.id.content, so it is found there by id.
        return (InAppFragment) pro.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void homeShowsTheSixTools() {
        main = TestHost.startMain();
        // Only presence is checked, not order.
        assertTrue(texts(main.getWindow().getDecorView()).containsAll(Arrays.asList("Audio Cutter",
                "Audio Merger", "Video Cutter", "Video Merger", "Audio + Video Merger", "Library")));
    }

    @Test
    public void proScreenListsItsItemsAndPayEndsInPlayServicesError() {
        InAppFragment pro = openPro();
        assertTrue(texts(pro.getView().getRootView()).containsAll(Arrays.asList("Remove ads", "VIP support",
                "Support the developer", "Buy Pro")));
        // No Play services are available under Robolectric, so pay ends in this toast and
        // IS_PREMIUM stays false.
        pro.paymentButton.performClick();
        assertEquals("Google Play services are not available", ShadowToast.getTextOfLatestToast());
        assertFalse(AppConfig.getPreferences().readBoolean("IS_PREMIUM", false));
    }

    @Test
    public void inventoryHoldingThePurchaseMarksItPurchased() throws Exception {
        InAppFragment pro = openPro();
        // Inventory's constructor and addPurchase are called through reflection with access
        // forced, building an inventory that holds the Pro SKU.
        Constructor<Inventory> constructor = Inventory.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Inventory inventory = constructor.newInstance();
        Method addPurchase = Inventory.class.getDeclaredMethod("addPurchase", Purchase.class);
        addPurchase.setAccessible(true);
        addPurchase.invoke(inventory, new Purchase("inapp", "brinomex.audiocutter.ringtonecutter_pro"));
        // Result code 0 with this inventory is expected to make the listener mark the button
        // Purchased and store IS_PREMIUM.
        new InventoryListener(pro).onQueryInventoryFinished(new IabResult(0, null), inventory);
        assertEquals("Purchased", pro.paymentButton.getText().toString());
        assertTrue(AppConfig.getPreferences().readBoolean("IS_PREMIUM", false));
    }

    @Test
    public void menuRateShareSettingsSkin() {
        main = TestHost.startMain();
        assertEquals("market://details?id=brinomex.audiocutter.ringtonecutter", menu(R.id.action_rate).getDataString());
        Intent chooser = menu(R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share Intent itself travels inside the chooser as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Cut and merge your audio and video files with this app: https://play.google.com/store/apps/"
                + "details?id=brinomex.audiocutter.ringtonecutter\n\n", share.getStringExtra(Intent.EXTRA_TEXT));
        Intent settings = menu(R.id.action_setting);
        assertFalse(Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get().isFinishing());
        Intent skin = menu(R.id.action_skin);
        assertFalse(Robolectric.buildActivity(SkinActivity.class, skin).setup().get().isFinishing());
        // From here on, starting an Intent that no activity handles throws
        // ActivityNotFoundException. The market: link therefore fails and the app's toast is
        // checked. This is done last because it applies to every later start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu(R.id.action_rate);
        assertEquals("No app found to open the store", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backOnHomeAsksAgainAndASecondPressWithinTwoSecondsFinishes() {
        main = TestHost.startMain();
        main.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // 2100 ms moves the clock past the two-second window, so the next press counts as a first
        // press again and only the one after it finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backOnAudioVideoMergerPopsToHome() throws Exception {
        TestHost.video("clip.mp4", 2);
        main = TestHost.startMain();
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        // Lays out the window so the grid binds its tiles before view holders are looked up.
        texts(main.getWindow().getDecorView());
        // Position 4 is the fifth tile; clicking its image opens the picker dialog tagged "Sample
        // Fragment".
        grid.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.image).performClick();
        TestHost.idle();
        View picker = ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("Sample Fragment")).getDialog().getWindow().getDecorView();
        // The dialog's own window is laid out for the same reason, so its list rows exist.
        texts(picker);
        RecyclerView list = picker.findViewById(R.id.view);
        // Row 0 is picked; TestHost.idle lets background loading and any ffmpeg work finish before
        // the fragment is checked.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_listitem).performClick();
        TestHost.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof VideoMergerFragment);
        // Back while the merger is shown pops it and returns to the home grid rather than
        // finishing the activity.
        main.onBackPressed();
        TestHost.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeGridFragment);
    }
}
