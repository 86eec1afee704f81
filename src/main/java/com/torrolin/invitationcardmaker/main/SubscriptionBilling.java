/*
 * Sells a yearly subscription through an IabHelper and, once bought, sets the same isAdsDisabled
 * preference that RemoveAdsBilling sets. setup loads preferences, the key and the product id,
 * starts the helper and queries the inventory when that succeeds. launchSubscriptionPurchase
 * starts the flow on the UI thread, and the host activity forwards results to handleActivityResult
 * so purchaseListener gets the outcome. The helper field is the shared state: dispose nulls it and
 * every callback checks for that first.
 */
package com.torrolin.invitationcardmaker.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.util.IabHelper;
import com.torrolin.invitationcardmaker.util.IabResult;
import com.torrolin.invitationcardmaker.util.Inventory;
import com.torrolin.invitationcardmaker.util.Purchase;

public class SubscriptionBilling {

    // Debug tag, for logging
    String logTag = "Yearly Subs Invitation Maker";

    Activity activity;
    /**
     * Null before setup and after dispose; the setup, inventory and purchase callbacks all stop
     * when it is null.
     */
    IabHelper helper;
    SharedPreferences prefs;

    /**
     * Filled from resources by setup; a completed purchase only counts when its product id equals
     * this.
     */
    String sku = "";

    /**
     * Differs from the code RemoveAdsBilling uses, keeping the two purchase flows' activity
     * results apart.
     */
    int requestCode = 10116;
    String base64Key = "";
    String payload = "ANY_PAYLOAD_STRING";
    /**
     * Refreshed after a failed purchase and after a successful one for this product, never after a
     * failed verification.
     */
    Refreshable callback = null;

    public SubscriptionBilling(Activity activity, Refreshable callback) {
        super();
        this.activity = activity;
        this.callback = callback;
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.InventoryListener inventoryListener = new IabHelper.InventoryListener() {
        // Only logs the outcome; the inventory argument is never read, so ownership is not
        // restored from it here.
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(logTag, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (helper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            Log.d(logTag, "Query inventory was successful.");

            Log.d(logTag, "Initial inventory query finished; enabling main UI.");
        }
    };

    // Callback for when a purchase is finished
    IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(logTag, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (helper == null) return;

            if (result.isFailure()) {
                reportError("Error purchasing: " + result);
                callback.refresh();
                return;
            }
            if (!verifyPurchase(purchase)) {
                reportError("Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(logTag, "Purchase successful.");

            // A purchase of another product is logged as successful but saves nothing and triggers
            // no refresh.
            if (purchase.getSku().equals(sku)) {
                saveAdsDisabled();

                callback.refresh();
            }

        }
    };

    /**
     * Writes the same key as RemoveAdsBilling, so either purchase yields the same ads-off flag;
     * prefs must already be set by setup.
     */
    private void saveAdsDisabled() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isAdsDisabled", true);
        editor.commit();
    }

    /**
     * Unlike RemoveAdsBilling.dispose, the in-progress exception is caught here; when it happens
     * helper stays set, so callbacks keep running.
     */
    public void dispose()
    {
        Log.d(logTag, "Destroying helper.");
        try {
            if (helper != null) {
                helper.dispose();
                helper = null;
            }
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the UI thread, runOnUiThread runs the action at once, so an unchecked exception
     * from it reaches the outer catch and is shown in an alert; from another thread the action is
     * posted and that catch never sees it.
     */
    public void launchSubscriptionPurchase() {

        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        helper.launchSubscriptionPurchaseFlow(
                                activity, sku, requestCode,
                                purchaseListener, payload);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        // Another async helper operation blocks the flow; the exception is only
                        // printed, so the user sees nothing.
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            showAlert(e.getMessage().toString());
        }

    }

    /**
     * Must precede the other methods. The inventory query is chained inside the setup listener so
     * it runs only after setup succeeded and only if dispose has not run in the meantime.
     */
    public void setup() {

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        base64Key = activity.getResources().getString(R.string.base64encodedKey);
        sku = activity.getResources().getString(R.string.sku_premium_yearly_subs);

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(logTag, "Creating IAB helper.");
        helper = new IabHelper(activity, base64Key);

        // disable debug logging
        helper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(logTag, "Starting setup.");

        helper.startSetup(new IabHelper.SetupListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(logTag, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (helper == null) return;

                Log.d(logTag, "Setup successful. Querying inventory.");
                try {
                    helper.queryInventoryAsync(inventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    void reportError(String error) {
        Log.e(logTag, "**** TrivialDrive Error: " + error);
        showAlert(error);
    }

    /**
     * The requestCode parameter shadows the field; returns true once the helper is disposed,
     * otherwise whatever the helper reports.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(logTag, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (helper == null) return true;

        // Pass on the activity result to the helper for handling
        if (!helper.handleActivityResult(requestCode, resultCode, data)) {
            return false;
        } else {
            Log.d(logTag, "onActivityResult handled by IABUtil.");
            return true;
        }

    }

    /** Reads the developer payload of a purchase; every purchase is accepted. */
    boolean verifyPurchase(Purchase purchase) {

        String payload = purchase.getDeveloperPayload();

        return true;
    }

    /**
     * Shows the dialog on the UI thread; its OK button has no listener and simply closes it.
     */
    void showAlert(final String message){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder bld = new AlertDialog.Builder(activity);
                bld.setMessage(message);
                bld.setNeutralButton("OK", null);
                Log.d(logTag, "Showing alert dialog: " + message);
                bld.create().show();
            }
        });
    }

}
