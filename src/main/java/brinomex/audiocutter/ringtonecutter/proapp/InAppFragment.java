/*
 * Shows a purchase screen with three benefit rows and a payment button, and runs the in-app
 * billing purchase of the pro product. onCreateView builds the list, creates an IabHelper from the
 * host activity's licenseKey and starts setup; once setup succeeds it queries the inventory for
 * the pro product through InventoryListener. A tap on the button launches the purchase flow, whose
 * result returns through onActivityResult to the helper and then to purchaseListener. onDestroy
 * disposes the helper and sets it to null, and each callback checks for that null before touching
 * billing.
 */
package brinomex.audiocutter.ringtonecutter.proapp;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.adapters.ItemAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import brinomex.audiocutter.ringtonecutter.AppConfig;
import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.billing.IabHelper;
import brinomex.audiocutter.ringtonecutter.billing.IabResult;
import brinomex.audiocutter.ringtonecutter.billing.Purchase;
import brinomex.audiocutter.ringtonecutter.utils.IconUtils;
import brinomex.audiocutter.ringtonecutter.utils.MediaUtils;
import brinomex.audiocutter.ringtonecutter.utils.PurchaseSuccessEvent;
import brinomex.audiocutter.ringtonecutter.utils.ResourceStrings;

public class InAppFragment extends Fragment implements View.OnClickListener {
    public Button paymentButton;
    /**
     * Created in onCreateView and set to null in onDestroy; a null value means the fragment is
     * torn down, so late callbacks return early.
     */
    public IabHelper iabHelper;
    public InAppActivity activity;

    private Purchase purchase;
    /**
     * Request code handed to launchPurchaseFlow; the purchase screen's result arrives in
     * onActivityResult with this code.
     */
    private int requestCode = 10001;

    /**
     * Runs when a purchase flow ends. A failed result with response -1005 is ignored silently.
     * Response 7 shows the "already donated" dialog. Any other failure goes to handleError(null),
     * which also opens support contact. A successful result marks the user premium.
     */
    private IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase2) {
            if (iabHelper == null) {
                return;
            }
            if (activity == null && result == null) {
                return;
            }

            if (result.isFailure()) {
                // -1005: purchase cancelled, 7: item already owned
                if (result.getResponse() != -1005) {
                    if (result.getResponse() == 7)
                        showDialog(null, getString(R.string.already_donated_text));
                    else
                        handleError(null);
                }
                return;
            }

            showDialog(getString(R.string.processed_successfully), getString(R.string.processed_quotes));
            paymentButton.setText(R.string.purchased);
            // The stored flag is written first, and then the cached premiumStatus is reset to null
            // so it no longer holds the earlier value.
            AppConfig.getInstance().putBoolean("IS_PREMIUM", true);
            MediaUtils.premiumStatus = null;
            // Posted as a sticky event, so a subscriber that registers later still receives it.
            EventBus.getDefault().postSticky(new PurchaseSuccessEvent());
        }
    };

    private IabHelper.QueryInventoryFinishedListener inventoryListener = new InventoryListener(this);

    /**
     * Asks for the single pro product with details requested (true). A failure to start the query
     * is only logged to Crashlytics; the user sees nothing.
     */
    private void queryInventory() {
        List<String> list = new ArrayList<>();
        list.add("brinomex.audiocutter.ringtonecutter_pro");
        try {
            iabHelper.queryInventoryAsync(true, list, null, inventoryListener);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * The helper consumes results from its own purchase flow; any other result falls through to
     * the default handling. After onDestroy the helper is null and results are dropped.
     */
    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        if (iabHelper == null) {
            return;
        }

        if (!iabHelper.handleActivityResult(i, i2, intent)) {
            super.onActivityResult(i, i2, intent);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.payment:
                // The button is disabled here and re-enabled after 800 ms whatever the launch
                // outcome, so rapid repeat taps cannot start a second flow in that window.
                paymentButton.setEnabled(false);
                try {
                    iabHelper.launchPurchaseFlow(getActivity(), "brinomex.audiocutter.ringtonecutter_pro", requestCode, purchaseListener, "");
                } catch (IabHelper.IabAsyncInProgressException e) {
                    // Raised when another helper operation, such as the inventory query, is still
                    // running; it shows only a toast and is not treated as an error.
                    Toast.makeText(activity, R.string.async_operation_error, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    handleError(e);
                }
                // The Handler binds to the current thread's looper, which is the main thread
                // inside onClick, so the button is touched on the UI thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        paymentButton.setEnabled(true);
                    }
                }, 800L);
                return;
            default:
                return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pro_fragment, container, false);
        ((RecyclerView) view.findViewById(R.id.recycleView)).setLayoutManager(new LinearLayoutManager(getContext()));
        ItemAdapter<InAppItem> itemAdapter = new ItemAdapter<>();
        ((RecyclerView) view.findViewById(R.id.recycleView)).setAdapter(FastAdapter.with(itemAdapter));
        itemAdapter.add(buildItems());
        activity = (InAppActivity) getActivity();
        paymentButton = (Button) view.findViewById(R.id.payment);
        paymentButton.setOnClickListener(this);
        iabHelper = new IabHelper(getActivity(), activity.licenseKey);
        iabHelper.enableDebugLogging(false);
        // Setup finishes asynchronously. On failure the user gets an error toast. On success the
        // null check skips the query if onDestroy already disposed the helper.
        this.iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    handleError(null);
                } else if (iabHelper == null) {
                    return;
                } else {
                    queryInventory();
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        if (iabHelper != null) {
            try {
                // dispose can throw while an async operation is running; the exception is printed,
                // and the helper reference is still dropped below.
                iabHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
            iabHelper = null;
        }
        super.onDestroy();
    }

    /**
     * Builds three fixed rows, each a colored circular icon with a title and subtitle from string
     * resources, in the order shown in the list.
     */
    public ArrayList<InAppItem> buildItems() {
        ArrayList<InAppItem> items = new ArrayList<>();
        Drawable icon = IconUtils.createFabButton(CommunityMaterial.Icon.cmd_block_helper, R.color.red_500);
        items.add(new InAppItem(icon, ResourceStrings.getString2(R.string.remove_ads), ResourceStrings.getString2(R.string.annoyed_with_ads)));
        icon = IconUtils.createFabButton(CommunityMaterial.Icon.cmd_crown, R.color.indigo_600);
        items.add(new InAppItem(icon, ResourceStrings.getString2(R.string.vip_support), ResourceStrings.getString2(R.string.premium_support)));
        icon = IconUtils.createFabButton(CommunityMaterial.Icon.cmd_console, R.color.green_600);
        items.add(new InAppItem(icon, ResourceStrings.getString2(R.string.support_developer), ResourceStrings.getString2(R.string.support_developer_sub_title)));
        return items;
    }

    private void showMessage(String message) {
        showDialog(null, message);
    }

    /**
     * Does nothing once the fragment is detached. An empty or null title gives a dialog with only
     * the message and OK, and no check icon.
     */
    private void showDialog(String title, String message) {
        if (getActivity() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
            builder.setIcon(IconUtils.createGreyButton(CommunityMaterial.Icon.cmd_check));
        }

        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }

    /**
     * Picks one toast by checking in order: Play services availability, then network, then a
     * generic failure. With no exception it also opens the support contact; with an exception it
     * logs to Crashlytics instead.
     */
    public void handleError(Exception e) {

        if (getActivity() == null) {
            return;
        }

        if (!MediaUtils.isGooglePlayServicesAvailable(getActivity())) {
            Toast.makeText(getActivity(), ResourceStrings.getString2(R.string.google_play_service_error), Toast.LENGTH_SHORT).show();
        } else if (!MediaUtils.isNetworkConnected()) {
            Toast.makeText(getActivity(), ResourceStrings.getString2(R.string.no_network), Toast.LENGTH_SHORT).show();
        } else {
            if (e != null) {
                Crashlytics.logException(e);
                Toast.makeText(getActivity(), ResourceStrings.getString2(R.string.unable_to_process_request), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), ResourceStrings.getString2(R.string.unable_to_process_request), Toast.LENGTH_SHORT).show();
                EmailHelper.contactSupport(getActivity());
            }
        }
    }
}
