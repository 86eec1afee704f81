/*
 * Shows a grid of texture images and hands the tapped one to the host activity, locking every cell
 * after the first nine until the "isAdsDisabled" preference is true. A tap on a locked cell
 * remembers its index and opens a premium dialog offering three purchases from the billing objects
 * built in onCreateView. Declining leads to a second dialog that applies the locked texture
 * directly. Purchase results reach the billers through onActivityResult, and their callbacks call
 * refresh, which rebuilds the grid and applies the remembered texture once the flag is set.
 * Tearing down the view disposes the billers and shows an ad.
 */
package com.torrolin.invitationcardmaker.main;

import android.app.Dialog;
import androidx.fragment.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.PickerGridAdapter;
import app.ads.manager.AdManager;
import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.util.IabHelper;

public class TextureFragment extends Fragment implements Refreshable {


	private GridView gridView;
	/**
	 * The activity, cast in onCreateView; it must implement GradientStyleListener or that cast
	 * throws.
	 */
	GradientStyleListener host;
	Typeface typeface;
	/**
	 * Both hold the default shared preferences, the store MonthlySubscriptionManager writes the
	 * flag into.
	 */
	SharedPreferences prefs, defaultPrefs;

	/**
	 * Set only by a tap on a locked cell. The watermark dialog and refresh apply the item at this
	 * index, which stays 0 until such a tap.
	 */
	int selectedIndex = 0;
	// The grid's table and the profile sent with a chosen item; BackgroundFragment sets its own.
	String category = "Texture";
	String[] items = AppUtils.textures;

	/**
	 * Created and set up on every onCreateView and disposed in onDestroyView and onDestroy; the
	 * premium dialog buttons and onActivityResult need them to exist.
	 */
	SubscriptionBilling yearlyPurchase;
	RemoveAdsBilling oneTimePurchase;
	MonthlySubscriptionManager monthlySubscription;

	/**
	 * The dialog cannot be cancelled, so it closes only through one of its four buttons, each of
	 * which dismisses it after acting.
	 */
	private void showPremiumDialog() {
		// custom dialog
		final Dialog dialog = new Dialog(getActivity());

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.premium_dialog);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		dialog.setCancelable(false);

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		TextView txtHeadet = (TextView) dialog.findViewById(R.id.txtHeadet);
		txtHeadet.setTypeface(typeface);
		TextView txt2 = (TextView) dialog.findViewById(R.id.txt2);
		txt2.setTypeface(typeface);
		TextView txt3 = (TextView) dialog.findViewById(R.id.txt3);
		txt3.setTypeface(typeface);
		TextView txtoneTime = (TextView) dialog.findViewById(R.id.txtoneTime);
		txtoneTime.setTypeface(typeface);
		TextView txt_1 = (TextView) dialog.findViewById(R.id.txt_1);
		txt_1.setTypeface(typeface);
		TextView txt_2 = (TextView) dialog.findViewById(R.id.txt_2);
		txt_2.setTypeface(typeface);
		TextView txt_3 = (TextView) dialog.findViewById(R.id.txt_3);
		txt_3.setTypeface(typeface);
		TextView txt_4 = (TextView) dialog.findViewById(R.id.txt_4);
		txt_4.setTypeface(typeface);

		// Each plan shows its intro price when the stored one is not empty, otherwise its regular
		// price; for example, with neither "BMS_introprice" nor "BMS_price" stored, txt5 reads
		// $2.99.
		if (sp.getString("BMS_introprice", "").equals("")) {
			TextView txt5 = (TextView) dialog.findViewById(R.id.txt5);
			txt5.setText(sp.getString("BMS_price", "$2.99"));
		} else {
			TextView txt5 = (TextView) dialog.findViewById(R.id.txt5);
			txt5.setText(sp.getString("BMS_introprice", "$1.99"));
		}
		TextView txt5 = (TextView) dialog.findViewById(R.id.txt5);
		txt5.setTypeface(typeface);

		if (sp.getString("BYS_introprice", "").equals("")) {
			TextView txt6 = (TextView) dialog.findViewById(R.id.txt6);
			txt6.setText(sp.getString("BYS_price", "$5.99"));
		} else {
			TextView txt6 = (TextView) dialog.findViewById(R.id.txt6);
			txt6.setText(sp.getString("BYS_introprice", "$2.99"));
		}
		// The one-time price has no intro variant and falls back to $7.99.
		TextView txt7 = (TextView) dialog.findViewById(R.id.txt7);
		txt7.setText(sp.getString("baprice", "$7.99"));
		txt7.setTypeface(typeface);
		TextView txt6 = (TextView) dialog.findViewById(R.id.txt6);
		txt6.setTypeface(typeface);

		Button btn_noPremium = (Button) dialog.findViewById(R.id.no_thanks);
		btn_noPremium.setTypeface(typeface);

		final RelativeLayout layoutMothlySub, layoutYearSub, layoutOneTime;

		layoutOneTime = (RelativeLayout) dialog.findViewById(R.id.btn_Premium);
		layoutOneTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only starts the flow; the outcome arrives later through onActivityResult and the
				// biller's callback to refresh.
				oneTimePurchase.launchPurchase();
				dialog.dismiss();
			}
		});

		layoutMothlySub = (RelativeLayout) dialog
				.findViewById(R.id.btn_PremiumMonthly);
		layoutMothlySub.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				monthlySubscription.launchPurchase();
				dialog.dismiss();
			}
		});

		layoutYearSub = (RelativeLayout) dialog
				.findViewById(R.id.btn_PremiumYearly);
		layoutYearSub.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				yearlyPurchase.launchSubscriptionPurchase();
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.no_thanks).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Declining premium still offers the locked texture through the watermark
						// dialog.
						showWatermarkDialog();
						dialog.dismiss();
					}
				});

		// The animation is set before show, while the dim flag is added only after the window is
		// shown.
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
		dialog.show();
		dialog.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	/**
	 * Needs gridView from onCreateView; it redraws the existing adapter, whereas refresh replaces
	 * it.
	 */
	public void refreshGrid() {
		PickerGridAdapter adapter = (PickerGridAdapter) gridView.getAdapter();
		adapter.notifyDataSetChanged();
	}
	
	public void showWatermarkDialog() {
		final Dialog dialog = new Dialog(getActivity(),
				android.R.style.Theme_DeviceDefault_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.remove_watermark_vidadv_dialog);
		dialog.setCancelable(true);

		// Copied from the window's current attributes and applied only after show, so the full
		// width, wrapped height and 0.7 dim act on the shown window.
		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();

		wmlp.copyFrom(dialog.getWindow().getAttributes());
		wmlp.width = LayoutParams.MATCH_PARENT;
		wmlp.height = LayoutParams.WRAP_CONTENT;

		TextView headertText = (TextView) dialog.findViewById(R.id.headertext);
		headertText.setText(getActivity().getResources().getString(
				R.string.useart));
		headertText.setTypeface(typeface);

		TextView watermarkmsgTxt = (TextView) dialog
				.findViewById(R.id.remove_watermark_msg);
		watermarkmsgTxt.setText(getActivity().getResources().getString(
				R.string.use_texture));
		watermarkmsgTxt.setTypeface(typeface);

		Button noBtn = (Button) dialog.findViewById(R.id.no_thanks);
		noBtn.setTypeface(typeface);
		noBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button btnWatchText = (Button) dialog.findViewById(R.id.watch_ad);
		btnWatchText.setText(getActivity().getResources().getString(
				R.string.watchnow));
		btnWatchText.setTypeface(typeface);

		btnWatchText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Applies the locked texture chosen in onItemClick through applyGradient, while
				// unlocked taps use applyAlternateGradient.
				host.applyGradient(items[selectedIndex], category, "", null, null, "", 0, "");
				dialog.dismiss();
			}
		});

		wmlp.dimAmount = 0.7f;

		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
		dialog.show();
		dialog.getWindow().setAttributes(wmlp);
		dialog.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to all three billers and their return values are ignored, so each must
		// tell its own request apart.
		oneTimePurchase.handleActivityResult(requestCode, resultCode, data);
		monthlySubscription.handleActivityResult(requestCode, resultCode, data);
		yearlyPurchase.handleActivityResult(requestCode, resultCode, data);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_my_backgund,
				container, false);

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		oneTimePurchase = new RemoveAdsBilling(getActivity(), this);
		oneTimePurchase.setup();

		monthlySubscription = new MonthlySubscriptionManager(getActivity(),
				this);
		monthlySubscription.startSetup();

		yearlyPurchase = new SubscriptionBilling(getActivity(), this);
		yearlyPurchase.setup();

		typeface = AppUtils.getTextTypeface(getActivity());
		// Cast again each time the view is created; the grid listener, both dialogs and refresh
		// call into it.
		host = (GradientStyleListener) getActivity();

		gridView = (GridView) rootView.findViewById(R.id.gridview);
		PickerGridAdapter adapter = new PickerGridAdapter(getActivity(),
				category, prefs);
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// items after the first nine need premium unless ads are disabled
				if (position > 8) {
					// Example: tapping position 9 with the flag unset stores 9 and opens the
					// premium dialog; with the flag set, items[9] is applied at once.
					if (!prefs.getBoolean("isAdsDisabled", false)) {
						selectedIndex = position;
						showPremiumDialog();
					} else {
						host.applyAlternateGradient(items[position], category, "", null, null, "", 0, "");
					}
				} else {
					host.applyAlternateGradient(items[position], category, "", null, null, "", 0, "");
				}

			}
		});
		return rootView;
	}

	/**
	 * Runs after onDestroyView, so the billers are disposed a second time, and for
	 * MonthlySubscriptionManager that call finds no helper and returns. An exception from one
	 * dispose call skips the ones after it but is printed, never thrown out of onDestroy.
	 */
	public void onDestroy() {
		super.onDestroy();
		try {

			oneTimePurchase.dispose();
			monthlySubscription.disposeHelper();
			yearlyPurchase.dispose();

		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onDestroyView() {
		super.onDestroyView();
		try {
			// The preload runs on a new thread, while show is called right after start without
			// waiting for it, so the two calls are not ordered.
			final Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						AdManager.getInstance(getActivity()).preload();
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			});
			thread.start();
			AdManager.getInstance(getActivity()).show();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// One dispose call that throws skips the ones after it.
		try {

			oneTimePurchase.dispose();
			monthlySubscription.disposeHelper();
			yearlyPurchase.dispose();

		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after both try blocks, so it still happens when showing the ad or disposing threw
		// an exception.
		AppUtils.clearCache();
	}

	public void setMenuVisibility(boolean visible) {
		super.setMenuVisibility(visible);
	}

	/**
	 * MonthlySubscriptionManager calls this after every purchase attempt. It re-reads the flag,
	 * and while the flag is false, as after a failed purchase, nothing changes. Once it is true,
	 * refresh swaps in a new adapter with the same category and prefs and applies the texture at
	 * selectedIndex, the one whose tap opened the premium dialog.
	 */
	@Override
	public void refresh() {
		defaultPrefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		if (defaultPrefs.getBoolean("isAdsDisabled", false)) {
			PickerGridAdapter adapter = new PickerGridAdapter(getActivity(),
					category, prefs);
			gridView.setAdapter(adapter);
			host.applyAlternateGradient(items[selectedIndex], category, "", null, null, "", 0, "");
		}
	}

}
