package brinomex.audiocutter.ringtonecutter.proapp;

import brinomex.audiocutter.ringtonecutter.AppConfig;
import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.billing.IabHelper;
import brinomex.audiocutter.ringtonecutter.billing.IabResult;
import brinomex.audiocutter.ringtonecutter.billing.Inventory;
import brinomex.audiocutter.ringtonecutter.utils.MediaUtils;

/**
 * An inventory that holds the pro purchase marks the Pro screen purchased, as a finished purchase
 * does; otherwise the screen stays open for purchase.
 */
public class InventoryListener implements IabHelper.QueryInventoryFinishedListener {
    private InAppFragment fragment;

    public InventoryListener(InAppFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        if (fragment.iabHelper == null || result.isFailure()) {
            return;
        }

        if (inventory.getPurchase("brinomex.audiocutter.ringtonecutter_pro") != null) {
            fragment.paymentButton.setText(R.string.purchased);
            AppConfig.getInstance().putBoolean("IS_PREMIUM", true);
            MediaUtils.premiumStatus = null;
        }
    }
}
