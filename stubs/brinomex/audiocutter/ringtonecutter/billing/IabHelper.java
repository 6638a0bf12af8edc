// Stands in for the Play in-app billing helper (IabHelper): the billing service is not rebuilt
// here, so it answers unpaid: setup succeeds, the inventory holds no purchase, and a purchase
// flow ends in a "billing unavailable" failure result.
package brinomex.audiocutter.ringtonecutter.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Calls each listener at once on the caller's thread, before returning, where the sample helper
 * answers after the billing service replies; setup and inventory report response 0, a purchase
 * ends with code 3 and no Purchase, and handleActivityResult always returns false.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> itemSkus, List<String> subsSkus,
                                    QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory());
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable."), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() throws IabAsyncInProgressException {
    }

    public static String getResponseDesc(int code) {
        switch (code) {
            case 0:
                return "0:OK";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                return "3:Billing Unavailable";
            default:
                return code + ":Unknown";
        }
    }
}
