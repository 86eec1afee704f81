/*
 * Tracks a purchase that sets a removeWatermark preference, using an IabHelper built from a key
 * held in the class. The constructor takes the product id, a prefix for the stored flag and a
 * Refreshable; setup loads preferences, starts the helper and queries the inventory once setup
 * succeeds. The host activity passes results to handleActivityResult so purchaseListener learns
 * the outcome, which for the matching product saves two flags and refreshes the caller. dispose
 * nulls the helper, which every callback checks.
 */
package com.torrolin.invitationcardmaker.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torrolin.invitationcardmaker.util.IabHelper;
import com.torrolin.invitationcardmaker.util.IabResult;
import com.torrolin.invitationcardmaker.util.Inventory;
import com.torrolin.invitationcardmaker.util.Purchase;

public class WatermarkRemovalBilling {
    Activity activity;
    /**
     * Default product id, always replaced by the constructor argument before any callback can read
     * it.
     */
    String sku = "com.example.invitationmaker.premium";
    /**
     * Prepended with no separator to the purchased-flag key, so different prefixes give separate
     * flags.
     */
    String itemPrefix = "";

    /**
     * Public key handed to the IabHelper in setup for signature checks; unlike the other billing
     * classes it is not read from resources.
     */
    String base64PublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoK+ydkEQIeMfvfwOOcjQaj5gp0ZdX1w2LwcG3S+YAOlDgs3hr6ckmhr9QDEPAhxMGfhn7DmloXrw/PD2JWysoEHi4kQ7K5xgi581eWSu+STJL4+IqW337w0YxzKrMd6D8iX/E5m7pcXrEjKbBMb6tgsfj09S/qa2C8XIPXlEf0oizmWKoDRlt5+N3necNrcz0+3OPmg/pZNhhEi8fGKAlkXYpe3R52zdwBETs6J73m227+KKNYE+2t0C+fN45tLu2hS1EyfexrZFg3iQz6Ur78TsTogV58MiF4TqDiWQJilhU1asX34MBgaBXnIKUvFUdkOG7iHQzEzVSSY6B2n8zwIDAQAB";
    /**
     * Null before setup and after dispose; the listeners stop when they find it null.
     */
    IabHelper helper;
    SharedPreferences prefs;
    Boolean isSubscribed = false;
    Refreshable callback = null;

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.InventoryListener inventoryListener = new IabHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("Invitation Maker", "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (helper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            Log.d("Invitation Maker", "Query inventory was successful.");

            Log.d("Invitation Maker", "Initial inventory query finished; enabling main UI.");
        }
    };

    // Callback for when a purchase is finished
    IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("Invitation Maker", "Purchase finished: " + result + ", purchase: " + purchase);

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

            Log.d("Invitation Maker", "Purchase successful.");

            // sku is read when the callback runs, so this compares against the product id given to
            // the constructor; other products save nothing and do not refresh.
            if (purchase.getSku().equals(sku)) {
                savePurchaseState();
                callback.refresh();
            }

        }
    };

    public WatermarkRemovalBilling(Activity activity, String itemPrefix, String sku, Refreshable callback) {
        super();
        this.activity = activity;
        this.itemPrefix = itemPrefix;
        this.sku = sku;
        this.callback = callback;
    }

    /**
     * Writes two flags in one commit: the prefixed purchase flag and the shared removeWatermark
     * flag. For example, prefix "gold" gives the key "goldisItemPurchased". prefs must already be
     * set by setup.
     */
    private void savePurchaseState() {
        Boolean isRemoveWatermark = true;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(itemPrefix + "isItemPurchased", true);
        editor.putBoolean("removeWatermark", isRemoveWatermark);
        editor.commit();
    }

    /**
     * If the helper throws because an async operation is running, the exception is printed and
     * helper stays set.
     */
    public void dispose(){
        Log.d("Invitation Maker", "Destroying helper.");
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
     * Must run before purchase results arrive, since it sets prefs and helper. The inventory query
     * starts inside the setup listener so it only runs after setup succeeded and if dispose has
     * not run.
     */
    public void setup() {
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d("Invitation Maker", "Creating IAB helper.");
        helper = new IabHelper(activity, base64PublicKey);

        // disable debug logging
        helper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d("Invitation Maker", "Starting setup.");
        helper.startSetup(new IabHelper.SetupListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d("Invitation Maker", "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (helper == null) return;

                Log.d("Invitation Maker", "Setup successful. Querying inventory.");
                try {
                    // Throws if another async operation is running; the query is then skipped
                    // after printing the trace.
                    helper.queryInventoryAsync(inventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    void reportError(String error) {
        Log.e("Invitation Maker", "**** TrivialDrive Error: " + error);
        showAlert(error);
    }

    /**
     * Forwards any request code, since this class keeps none of its own; returns true once the
     * helper is disposed, otherwise the helper's answer.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("Invitation Maker", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (helper == null) return true;

        // Pass on the activity result to the helper for handling
        if (!helper.handleActivityResult(requestCode, resultCode, data)) {
            return false;
        } else {
            Log.d("Invitation Maker", "onActivityResult handled by IABUtil.");
            return true;
        }

    }

    /** Reads the developer payload of a purchase; every purchase is accepted. */
    boolean verifyPurchase(Purchase purchase) {

        String payload = purchase.getDeveloperPayload();

        return true;
    }

    /**
     * Posts the dialog to the UI thread so it can be called from any thread; OK just closes it.
     */
    void showAlert(final String message){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder bld = new AlertDialog.Builder(activity);
                bld.setMessage(message);
                bld.setNeutralButton("OK", null);
                Log.d("Invitation Maker", "Showing alert dialog: " + message);
                bld.create().show();
            }
        });
    }

}
