/*
 * Checks in the background whether the pro product is already owned and records it locally.
 * checkPremium assembles the license key, creates an IabHelper and starts setup. On success it
 * queries the pro product, and inventoryListener stores IS_PREMIUM when a purchase is found and
 * then disposes the helper.
 */
package brinomex.audiocutter.ringtonecutter.proapp;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import brinomex.audiocutter.ringtonecutter.AppConfig;
import brinomex.audiocutter.ringtonecutter.billing.IabHelper;
import brinomex.audiocutter.ringtonecutter.billing.IabResult;
import brinomex.audiocutter.ringtonecutter.billing.Inventory;
import brinomex.audiocutter.ringtonecutter.utils.MediaUtils;

public class PremiumChecker {
    private IabHelper iabHelper;
    public Context context;
    private IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // A null or failed result leaves the stored premium flag unchanged.
            if (result == null) {
                return;
            }

            if (result.isFailure()) {
                return;
            }

            // Only an owned purchase changes state: the flag is set to true and the cached
            // premiumStatus is reset. No purchase leaves the flag as it was, and this class never
            // sets it to false.
            if (inventory.getPurchase("brinomex.audiocutter.ringtonecutter_pro") != null) {
                AppConfig.getInstance().putBoolean("IS_PREMIUM", true);
                MediaUtils.premiumStatus = null;
            }

            // Disposes after the query and sets the field to null, so a later checkPremium call
            // builds a fresh helper.
            if (iabHelper != null) {
                try {
                    iabHelper.dispose();
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
                iabHelper = null;
            }
        }
    };

    public PremiumChecker(Context context) {
        this.context = context;
    }

    public void checkPremium() {
        String publicKey_1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzAfG7/BkoX8QluoBcPEeA+4xAPhjTbztS3lOUEOFhowM7gvFnVoZf6kkAwUl4r3T6igPqKMzJ68Gcb2Jeni/";
        String publicKey_2 = "1P1lNTFT8jPpp57ONrxe6TZGCmEXt7LL//8o3cke9BsH20wwIQK7IphjQIDAQAB";

        // The key is joined in a fixed order: the first piece, then the suffix, then the second
        // piece.
        iabHelper = new IabHelper(context, publicKey_1 + getPublicKeySuffix() + publicKey_2);
        iabHelper.enableDebugLogging(false);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // Queries only when setup succeeded and the helper still exists.
                if (result.isSuccess() && iabHelper != null) {
                    List<String> list = new ArrayList<>();
                    list.add("brinomex.audiocutter.ringtonecutter_pro");
                    try {
                        iabHelper.queryInventoryAsync(true, list, null, inventoryListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        Crashlytics.logException(e);
                    }
                }
            }
        });
    }

    private String getPublicKeySuffix() {
        // Supplies the middle piece of the key that checkPremium joins.
        return "9qOOMvNocYlRpcf++THA/HlgXmSpAF1aKjY1CkVHNpdRhBHY2E+3Hodz96Qu2Gqp5s/kLJR0ClbA52g8ke3ALzJ5ZjCrm6Kof7FXrhTpjxF1WO/4h0Wemq5rkV9CnuU/ymlnY2jZLzVs2u0U6VKEJNY3oyth9QT9h0O4H8faQaam1zetNdgSX1/lwVNmuK7RMA0QUHfN/";
    }
}
