// Stand-in for the Play in-app billing helper (not served). The store always answers "not
// purchased": setup and inventory queries succeed with no purchases, and every purchase flow fails.
// Only a test's own call to recordPurchaseForTest makes the next purchase flow for that sku succeed.
package com.torrolin.invitationcardmaker.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {

    private static final Set<String> purchasesForTest = new HashSet<>();

    public static class IabAsyncInProgressException extends Exception {
    }

    public interface SetupListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** For tests only; nothing in the app calls it. */
    public static void recordPurchaseForTest(String sku) {
        purchasesForTest.add(sku);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(SetupListener listener) {
        // Calls the listener before returning, unlike the Play in-app billing helper, which
        // answers only once its billing service connection is made.
        listener.onIabSetupFinished(new IabResult(true, "Setup successful."));
    }

    public void queryInventoryAsync(InventoryListener listener) throws IabAsyncInProgressException {
        listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful."), new Inventory());
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseFinishedListener listener, String payload)
            throws IabAsyncInProgressException {
        finishPurchase(sku, listener, payload);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               PurchaseFinishedListener listener, String payload)
            throws IabAsyncInProgressException {
        finishPurchase(sku, listener, payload);
    }

    private void finishPurchase(String sku, PurchaseFinishedListener listener, String payload) {
        if (purchasesForTest.remove(sku)) {
            listener.onIabPurchaseFinished(new IabResult(true, "Success"), new Purchase(sku, payload));
        } else {
            listener.onIabPurchaseFinished(new IabResult(false, "not purchased"), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false here, while the Play in-app billing helper returns true and finishes the
        // purchase when the request code is its own purchase flow's.
        return false;
    }

    public void dispose() throws IabAsyncInProgressException {
    }
}
