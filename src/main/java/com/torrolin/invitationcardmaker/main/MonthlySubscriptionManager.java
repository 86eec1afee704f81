/*
 * Wraps an IabHelper to sell one monthly subscription and record it as a stored preference flag.
 * startSetup must run first: it loads the preferences, the key and the sku from resources, builds
 * the helper and, once setup succeeds, starts an inventory query. launchPurchase starts the flow
 * on the UI thread. The activity result must then be passed in through handleActivityResult, after
 * which purchaseListener saves the flag and calls the listener's refresh. disposeHelper nulls the
 * helper, and every callback checks for that before acting.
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

public class MonthlySubscriptionManager {

	String productName = "Monthly Subs Invitation Maker";
	/**
	 * Empty until startSetup reads it from resources; purchaseListener compares the bought sku
	 * against it.
	 */
	String sku = "";
	/**
	 * Passed to launchSubscriptionPurchaseFlow; the flow's result comes back through
	 * handleActivityResult carrying this code.
	 */
	int requestCode = 10115;
	String base64Key = "";
	IabHelper iabHelper;
	SharedPreferences prefs;
	String payload = "ANY_PAYLOAD_STRING";
	Refreshable listener = null;
	Activity activity;

	public MonthlySubscriptionManager(Activity activity, Refreshable listener) {
		this.activity = activity;
		this.listener = listener;
	}

	/**
	 * Writes true under "isAdsDisabled" in the default preferences, the same key TextureFragment
	 * reads to unlock items. commit writes synchronously, so the flag is stored before refresh
	 * runs. Needs prefs from startSetup.
	 */
	private void savePremiumState() {
		// save state
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("isAdsDisabled", true);
		editor.commit();
	}

	/**
	 * Only logs; the inventory is never read, so premium state here changes only through
	 * purchaseListener.
	 */
	IabHelper.InventoryListener inventoryListener = new IabHelper.InventoryListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(productName, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (iabHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				return;
			}

			Log.d(productName, "Query inventory was successful.");

			Log.d(productName, "Initial inventory query finished; enabling main UI.");
		}
	};

	IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(productName, "Purchase finished: " + result + ", purchase: " + purchase);

			if (iabHelper == null)
				return;

			// A failed flow still calls refresh, and TextureFragment's refresh does nothing unless
			// the flag is already set.
			if (result.isFailure()) {
				showError("Error purchasing: " + result);
				listener.refresh();
				return;
			}
			if (!verifyPurchase(purchase)) {
				showError("Error purchasing. Authenticity verification failed.");
				return;
			}

			Log.d(productName, "Purchase successful.");

			// A successful purchase of any other sku is only logged and changes nothing.
			if (purchase.getSku().equals(sku)) {
				savePremiumState();
				listener.refresh();
			}
		}
	};

	/**
	 * A second call finds iabHelper null and does nothing; nulling it also makes pending callbacks
	 * return early.
	 */
	public void disposeHelper() {
		Log.d(productName, "Destroying helper.");
		try {
			if (iabHelper != null) {
				iabHelper.dispose();
				iabHelper = null;
			}
		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requires startSetup to have run so iabHelper and sku are set. The launch happens inside the
	 * posted Runnable, so the outer try only sees exceptions from posting it, not from the launch
	 * itself.
	 */
	public void launchPurchase() {
		try {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try{
						iabHelper.launchSubscriptionPurchaseFlow(activity, sku, requestCode, purchaseListener,
								payload);
					} catch (IabHelper.IabAsyncInProgressException e) {
						e.printStackTrace();
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			showAlert(e.getMessage().toString());
		}
	}

	public void startSetup() {
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		base64Key = activity.getResources().getString(R.string.base64encodedKey);
		sku = activity.getResources().getString(R.string.sku_premium_monthly_subs);

		Log.d(productName, "Creating IAB helper.");
		iabHelper = new IabHelper(activity, base64Key);

		iabHelper.enableDebugLogging(false);

		Log.d(productName, "Starting setup.");
		iabHelper.startSetup(new IabHelper.SetupListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(productName, "Setup finished.");

				if (!result.isSuccess()) {
					return;
				}

				// Checked after the result because disposeHelper may have run while setup was
				// pending.
				if (iabHelper == null)
					return;
				Log.d(productName, "Setup successful. Querying inventory.");

				try {
					iabHelper.queryInventoryAsync(inventoryListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					e.printStackTrace();
				}
			}
		});
	}
	void showError(String message) {
		Log.e(productName, "**** TrivialDrive Error: " + message);
		showAlert(message);
	}

	/**
	 * Returns the helper's own answer, where false means the result was not its own; with no
	 * helper it returns true.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(productName, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if (iabHelper == null)
			return true;
		if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled by the helper
			return false;
		} else {
			Log.d(productName, "onActivityResult handled by IABUtil.");
			return true;
		}

	}

	boolean verifyPurchase(Purchase purchase) {
		purchase.getDeveloperPayload();
		return true;
	}

	/**
	 * Builds the dialog inside runOnUiThread, so callers on any thread can use it.
	 */
	void showAlert(final String message) {

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder bld = new AlertDialog.Builder(activity);
				bld.setMessage(message);
				bld.setNeutralButton("OK", null);
				Log.d(productName, "Showing alert dialog: " + message);
				bld.create().show();
			}
		});
	}
}
