/*
 * Shows the design items of one category in a grid and hands a tapped item to the hosting
 * activity, which must implement ResultListener. The "categoryName" argument selects both an item
 * array from AppUtils and a color mode that travels with the chosen item. Outside the "mixed"
 * category, taps are gated by the "isAdsDisabled" preference. Without it, a premium dialog offers
 * three purchases through billing helpers created in onCreateView, or a watermark dialog that
 * reports the item through onRejected. refresh() rebuilds the grid and delivers the remembered
 * item once the preference becomes true.
 */
package app.designer;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.main.AppUtils;
import com.torrolin.invitationcardmaker.main.MonthlySubscriptionManager;
import com.torrolin.invitationcardmaker.main.RemoveAdsBilling;
import com.torrolin.invitationcardmaker.main.Refreshable;
import com.torrolin.invitationcardmaker.main.SubscriptionBilling;
import com.torrolin.invitationcardmaker.util.IabHelper;

public class CategoryFragment extends Fragment implements Refreshable {

    String categoryName;
    SnapAdapter adapter;
    GridView gridView;
    Typeface typeface;
    String[] items;
    /**
     * Passed to onAccepted and onRejected with the item; every category is "colored" except
     * "shapes" and "sports", which set "white".
     */
    String colorMode="colored";

    /**
     * The hosting activity, cast in onCreateView; it receives every accepted or rejected item
     * choice.
     */
    ResultListener itemHandler;

    SharedPreferences prefs;
    /**
     * Grid position of the last item tapped behind the premium gate; refresh() and the watch-ad
     * button read it after the dialogs close, so it must be set before showPremiumDialog runs.
     */
    int selectedIndex=0;

    /**
     * Each of the three billing helpers is built and set up in onCreateView, fed activity results
     * in onActivityResult and disposed in onDestroy.
     */
    MonthlySubscriptionManager monthlyBilling;

    SubscriptionBilling yearlyBilling;

    RemoveAdsBilling premiumBilling;

    /**
     * Forwards each activity result to all three billing helpers in turn, so this relies on
     * onCreateView having created them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        premiumBilling.handleActivityResult(requestCode, resultCode, data);
        monthlyBilling.handleActivityResult(requestCode, resultCode, data);
        yearlyBilling.handleActivityResult(requestCode, resultCode, data);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.item_frag, container, false);

        // Holds the "isAdsDisabled" flag read on each tap, and is also handed to the adapter.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Each helper receives this fragment, which implements Refreshable, and is set up right
        // after construction.
        premiumBilling = new RemoveAdsBilling(getActivity(), CategoryFragment.this);


        premiumBilling.setup();

        monthlyBilling = new MonthlySubscriptionManager(getActivity(), CategoryFragment.this);
        monthlyBilling.startSetup();

        yearlyBilling = new SubscriptionBilling(getActivity(), CategoryFragment.this);

        yearlyBilling.setup();

        typeface = AppUtils.getTextTypeface(getActivity());
        // Matched below by exact string comparison; for example "wedd" selects weddingItems with
        // "colored", while "sports" selects sportsItems with "white".
        categoryName = getArguments().getString("categoryName");
        // The cast throws ClassCastException if the host activity does not implement
        // ResultListener.
        itemHandler = (ResultListener) getActivity();
        gridView = (GridView) view.findViewById(R.id.grid);
        if (categoryName.equals("mixed")) {
            items = AppUtils.mixedItems;
            colorMode = "colored";
        } else if (categoryName.equals("birth")) {
            items = AppUtils.birthdayItems;
            colorMode = "colored";

        } else if (categoryName.equals("wedd")) {
            items = AppUtils.weddingItems;
            colorMode = "colored";

        } else if (categoryName.equals("engagement")) {
            items = AppUtils.engagementItems;
            colorMode = "colored";
        } else if (categoryName.equals("house")) {
            items = AppUtils.houseItems;
            colorMode = "colored";
        } else if (categoryName.equals("baby")) {
            items = AppUtils.babyItems;
            colorMode = "colored";
        } else if (categoryName.equals("party")) {
            items = AppUtils.partyItems;
            colorMode = "colored";
        } else if (categoryName.equals("anni")) {
            items = AppUtils.anniversaryItems;
            colorMode = "colored";
        } else if (categoryName.equals("college")) {
            items = AppUtils.collegeItems;
            colorMode = "colored";
        } else if (categoryName.equals("cars")) {
            items = AppUtils.carsItems;
            colorMode = "colored";
        } else if (categoryName.equals("cartoons")) {
            items = AppUtils.cartoonsItems;
            colorMode = "colored";
        } else if (categoryName.equals("decoration")) {
            items = AppUtils.decorationItems;
            colorMode = "colored";
        } else if (categoryName.equals("food")) {
            items = AppUtils.foodItems;
            colorMode = "colored";
        } else if (categoryName.equals("ribbon")) {
            items = AppUtils.ribbonItems;
            colorMode = "colored";
        } else if (categoryName.equals("shapes")) {
            items = AppUtils.shapesItems;
            colorMode = "white";
        } else if (categoryName.equals("sports")) {
            items = AppUtils.sportsItems;
            colorMode = "white";
        } else if (categoryName.equals("festival")) {
            items = AppUtils.festivalItems;
            colorMode = "colored";
        } else if (categoryName.equals("hallow")) {
            items = AppUtils.halloweenItems;
            colorMode = "colored";
        } else if (categoryName.equals("music")) {
            items = AppUtils.musicItems;
            colorMode = "colored";
        } else if (categoryName.equals("circle")) {
            items = AppUtils.circleItems;
            colorMode = "colored";
        } else if (categoryName.equals("love")) {
            items = AppUtils.loveItems;
            colorMode = "colored";
        } else if (categoryName.equals("nature")) {
            items = AppUtils.natureItems;
            colorMode = "colored";
        } else if (categoryName.equals("animal")) {
            items = AppUtils.animalItems;
            colorMode = "colored";
        }

        // An empty array leaves the grid without an adapter, so nothing is shown and no item click
        // can arrive.
        if (items.length > 0) {
            adapter = new SnapAdapter(getActivity(), items, prefs, categoryName);
            gridView.setAdapter(adapter);

        }
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {


                // The "mixed" category is never gated; for example, tapping position 3 there calls
                // onAccepted(items[3], colorMode, "") at once.
                if (!categoryName.equals("mixed")) {

                    if (!prefs.getBoolean("isAdsDisabled", false)) {
                        // Remembered so refresh() or the watch-ad button can deliver this same
                        // item after the dialog closes.
                        selectedIndex = position;
                        showPremiumDialog();
                    } else {
                        // Once "isAdsDisabled" is true, any category behaves like "mixed" and
                        // accepts the tap directly.
                        itemHandler.onAccepted(items[position], colorMode, "");
                    }

                } else {
                    itemHandler.onAccepted(items[position], colorMode, "");

                }

            }
        });
        return view;
    }

    /**
     * Disposes the billing helpers with every exception printed and swallowed, so releaseMemory
     * still runs afterwards.
     */
    @Override
    public void onDestroy() {


        super.onDestroy();
        try {
            premiumBilling.dispose();
            monthlyBilling.disposeHelper();
            yearlyBilling.dispose();

        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        releaseMemory();
    }

    /**
     * Drops view references whenever the view is torn down, which happens before onDestroy for the
     * same fragment.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseMemory();

    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
    }

    /**
     * Builds the premium offer from the premium_dialog layout, applying the shared typeface to
     * each text view.
     */
    private void showPremiumDialog() {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.premium_dialog);
        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Back presses and outside taps do not close it; only its four buttons dismiss it.
        dialog.setCancelable(false);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences((getActivity()));

        ((TextView) dialog.findViewById(R.id.txtHeadet)).setTypeface(typeface);
        ((TextView) dialog.findViewById(R.id.txt2)).setTypeface(typeface);
        ((TextView) dialog.findViewById(R.id.txt3)).setTypeface(typeface);
        ((TextView) dialog.findViewById(R.id.txtoneTime)).setTypeface(typeface);
        ((TextView) dialog.findViewById(R.id.txt_1)).setTypeface(typeface);
        ((TextView) dialog.findViewById(R.id.txt_2)).setTypeface(typeface);
        ((TextView) dialog.findViewById(R.id.txt_3)).setTypeface(typeface);
        ((TextView) dialog.findViewById(R.id.txt_4)).setTypeface(typeface);

        // A stored introductory price takes precedence: with "BMS_introprice" empty or absent, the
        // monthly label shows "BMS_price", defaulting to "$2.99".
        if (sp.getString("BMS_introprice", "").equals(""))
            ((TextView) dialog.findViewById(R.id.txt5)).setText(sp.getString("BMS_price", "$2.99"));
        else
            ((TextView) dialog.findViewById(R.id.txt5)).setText(sp.getString("BMS_introprice", "$1.99"));

        ((TextView) dialog.findViewById(R.id.txt5)).setTypeface(typeface);

        // The yearly label follows the same rule, using "BYS_introprice" when non-empty, else
        // "BYS_price" with a default of "$5.99".
        if (sp.getString("BYS_introprice", "").equals(""))
            ((TextView) dialog.findViewById(R.id.txt6)).setText(sp.getString("BYS_price", "$5.99"));
        else
            ((TextView) dialog.findViewById(R.id.txt6)).setText(sp.getString("BYS_introprice", "$2.99"));


        ((TextView) dialog.findViewById(R.id.txt7)).setText(sp.getString("baprice", "$7.99"));
        ((TextView) dialog.findViewById(R.id.txt7)).setTypeface(typeface);

        ((TextView) dialog.findViewById(R.id.txt6)).setTypeface(typeface);
        ((Button) dialog.findViewById(R.id.no_thanks)).setTypeface(typeface);

        RelativeLayout rootMonthly = (RelativeLayout) dialog.findViewById(R.id.btn_PremiumMonthly);

        // Each purchase button starts its helper's flow and then dismisses the dialog.
        rootMonthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthlyBilling.launchPurchase();
                dialog.dismiss();
            }
        });

        RelativeLayout rootYearly = (RelativeLayout) dialog.findViewById(R.id.btn_PremiumYearly);
        rootYearly.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                yearlyBilling.launchSubscriptionPurchase();
                dialog.dismiss();
            }
        });
        RelativeLayout root = (RelativeLayout) dialog.findViewById(R.id.btn_Premium);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                premiumBilling.launchPurchase();
                dialog.dismiss();
            }
        });

        // Declining opens the watermark dialog instead of returning to the grid, so the user still
        // has the watch-ad route to the item.
        dialog.findViewById(R.id.no_thanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWatermarkDialog();
                dialog.dismiss();
            }
        });

        // The animation style is set before show(), and the dim flag is added after the window is
        // shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Clears Glide's disk cache on a background thread and its memory cache on the calling thread.
     * It then drops the grid and adapter references and requests finalization and garbage
     * collection; any exception or OutOfMemoryError is only printed.
     */
    public void releaseMemory() {

        try {
            // The disk cache may only be cleared off the main thread
            new Thread(new Runnable() {
                public void run() {
                    try {

                        Glide.get(getActivity()).clearDiskCache();

                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            Glide.get(getActivity()).clearMemory();


            // The holder's views are cleared before the adapter reference is dropped, because they
            // are reached through it. After this, gridView and adapter stay null until
            // onCreateView runs again.
            gridView = null;
            adapter.holder.thumbnail = null;
            adapter.holder.lockIcon = null;
            adapter = null;
        } catch (java.lang.OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * Acts only once "isAdsDisabled" is true. It then rebuilds the adapter from the same items and
     * prefs and accepts items[selectedIndex], the item tapped before the premium dialog appeared.
     */
    @Override
    public void refresh() {

        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("isAdsDisabled", false)) {

            adapter = new SnapAdapter(getActivity(), items, prefs, categoryName);
            gridView.setAdapter(adapter);
            itemHandler.onAccepted(items[selectedIndex], colorMode, "");
        }

    }

    /**
     * Builds a cancelable dialog whose "no thanks" button only closes it, while "watch now"
     * reports the remembered item through onRejected.
     */
    public void showWatermarkDialog() {

        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.remove_watermark_vidadv_dialog);
        dialog.setCancelable(true);
        // These copied attributes, with full width, wrap-content height and a 0.7 dim, are applied
        // only after show() through setAttributes.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        TextView headertext = (TextView) dialog.findViewById(R.id.headertext);
        headertext.setText(getActivity().getResources().getString(R.string.useart));
        headertext.setTypeface(typeface);
        TextView remove_watermark_msg = (TextView) dialog.findViewById(R.id.remove_watermark_msg);
        remove_watermark_msg.setText(getActivity().getResources().getString(R.string.useart_msg));
        remove_watermark_msg.setTypeface(typeface);
        Button no_thanks = (Button) dialog.findViewById(R.id.no_thanks);
        no_thanks.setTypeface(typeface);
        no_thanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button watch_ad = (Button) dialog.findViewById(R.id.watch_ad);
        watch_ad.setText(getActivity().getResources().getString(R.string.watchnow));
        watch_ad.setTypeface(typeface);
        watch_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemHandler.onRejected(items[selectedIndex], colorMode, "");
                dialog.dismiss();
            }
        });
        // The dim amount shows through FLAG_DIM_BEHIND, which is added after the attributes are
        // applied.
        lp.dimAmount = 0.7f;
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();

        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

}
