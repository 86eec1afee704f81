/*
 * Lists the templates of one category in a two-column grid and opens a chosen template in
 * PosterActivity; for the "MY_TEMP" category a long click also offers open and delete. Loading
 * runs in LoadTemplatesTask: onPreExecute empties the list on the main thread, doInBackground
 * swaps in the database result, and onPostExecute rebuilds the adapter and updates a hint panel.
 * reloadTemplates repeats the same query and hint logic synchronously. onCreateView creates three
 * billing helpers that the premium dialog launches, onActivityResult feeds and onDestroy disposes;
 * refresh reacts once a preference marks ads as disabled. View teardown and destruction both
 * cancel any running load and drop view references.
 */
package com.torrolin.invitationcardmaker.main;

import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.TemplateAdapter;
import com.bumptech.glide.Glide;
import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.create.DatabaseHandler;
import com.torrolin.invitationcardmaker.create.Marker;
import com.torrolin.invitationcardmaker.create.SharedFlags;
import com.torrolin.invitationcardmaker.create.Template;
import com.torrolin.invitationcardmaker.utility.ImageUtils;
import com.torrolin.invitationcardmaker.util.IabHelper;
import com.reginald.editspinner.EditSpinner;

import java.util.ArrayList;

/**
 * Shows the templates of one category, loaded from the database off the main thread. It also opens
 * the purchase dialog and receives purchase changes through refresh.
 */
public class TemplateListFragment extends Fragment implements Marker, Refreshable {

    /**
     * Each load replaces this field with a new list instead of filling it in place, so
     * setupAdapter must run after a load to build an adapter on the list that is current at that
     * time.
     */
    private ArrayList<Template> templates = new ArrayList<>();
    private TemplateAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Stays "MY_TEMP" when no arguments are given. "MY_TEMP", "FREE_TEMP" and "TEMPLATE" each pick
     * a database query; "UPLOADED" only affects the hint panel; any other value leaves the list as
     * it was.
     */
    String category = "MY_TEMP";
    /**
     * Holds the most recently started load, so the back key, onDestroyView and onDestroy can
     * cancel it; a delete starts a new task and overwrites this reference.
     */
    LoadTemplatesTask loadTask = null;
    ProgressBar progressBar;
    /**
     * Set by openTemplate and read by refresh, which opens it again after a purchase.
     */
    Template selectedTemplate = null;
    /**
     * Blocks a second open while PosterActivity is starting: an item click or the options dialog's
     * open clears it, and onResume sets it again when the fragment comes back.
     */
    boolean canOpenTemplate = true;
    TextView dialogText;
    RelativeLayout dialogLayout;
    LinearLayout inAppLayout;
    RelativeLayout inAppDialogLayout;
    Typeface typeface;
    TextView inAppDialogText;
    TextView titleText;
    RemoveAdsBilling premiumHelper;
    MonthlySubscriptionManager monthlyHelper;
    SubscriptionBilling yearlyHelper;
    /**
     * Stored as floats but cast to int before they go to AppUtils and the adapter; the height
     * already excludes 105dp.
     */
    float screenWidth, screenHeight;
    private Animation hideAnimation, showAnimation;
    /**
     * Editor on the private "MY_PREFS_NAME" file; the delete flow writes "isChanged1" through it.
     * refresh uses its own editor on the default preferences instead.
     */
    SharedPreferences.Editor prefsEditor;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            premiumHelper.handleActivityResult(requestCode, resultCode, data);
            monthlyHelper.handleActivityResult(requestCode, resultCode, data);
            yearlyHelper.handleActivityResult(requestCode, resultCode, data);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_my_template, container, false);

        // When arguments exist, the "categoryName" value replaces the default, so the caller has
        // to supply that key.
        if (getArguments() != null)
            category = getArguments().getString("categoryName");
        // Each helper gets the activity and this fragment and is set up here, before the premium
        // dialog can call any of their launch methods.
        premiumHelper = new RemoveAdsBilling(getActivity(), this);
        premiumHelper.setup();
        monthlyHelper = new MonthlySubscriptionManager(getActivity(), this);
        monthlyHelper.startSetup();
        yearlyHelper = new SubscriptionBilling(getActivity(), this);
        yearlyHelper.setup();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        // With 2340 height pixels at density 3, this gives 2340 - 315 = 2025 usable pixels.
        screenHeight = metrics.heightPixels - ImageUtils.dpToPx(getActivity(), 105.0F);
        // The static AppUtils fields share the sizes with other code. The int cast drops any
        // fraction.
        AppUtils.screenWidth = (int) screenWidth;
        AppUtils.screenHeight = (int) screenHeight;
        int columnWidth = (int) (metrics.widthPixels - ImageUtils.dpToPx(getActivity(), 10.0F)) / 2;
        prefsEditor = getActivity().getSharedPreferences("MY_PREFS_NAME", Context.MODE_PRIVATE).edit();
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Two items per row; each cell's size is decided by the adapter from the screen sizes
        // passed to it.
        NpaGridLayoutManager gridLayoutManager = new NpaGridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        // Any change in scroll state hides the in-app panel without its hide animation.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (inAppDialogLayout.getVisibility() == View.VISIBLE)
                    inAppDialogLayout.setVisibility(View.GONE);
            }
        });
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
        dialogLayout = (RelativeLayout) view.findViewById(R.id.lay_dialog);
        inAppDialogLayout = (RelativeLayout) view.findViewById(R.id.lay_InAppdialog);
        dialogText = (TextView) view.findViewById(R.id.txt_dialog);
        inAppLayout = (LinearLayout) view.findViewById(R.id.lay_inApp);
        showAnimation = AppUtils.getShowAnimation(getActivity());
        hideAnimation = AppUtils.getHideAnimation(getActivity());
        typeface = AppUtils.getTextTypeface(getActivity());
        inAppDialogText = (TextView) view.findViewById(R.id.txt_inappdialog);
        dialogText.setTypeface(typeface);
        inAppDialogText.setTypeface(typeface);

        titleText = (TextView) view.findViewById(R.id.ttxt);
        titleText.setTypeface(typeface);

        inAppLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showPremiumDialog();
            }
        });

        // Posting defers the first load until after the current layout pass on the main thread, so
        // every view looked up below, including progressBar, is assigned before onPreExecute
        // touches it. The "" argument is never read.
        dialogLayout.post(new Runnable() {
            @Override
            public void run() {

                loadTask = new LoadTemplatesTask();
                loadTask.execute("");

            }
        });
        // The root view must be focused to receive the back key in the listener below.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back first closes a visible in-app panel and consumes the key. Otherwise it
                // cancels a running load and returns false, so the activity still handles back as
                // usual.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (inAppDialogLayout.getVisibility() == View.VISIBLE) {
                        inAppDialogLayout.startAnimation(hideAnimation);
                        inAppDialogLayout.setVisibility(View.GONE);
                        return true;
                    } else {
                        if (loadTask != null)
                            loadTask.cancel(true);

                        return false;
                    }

                }

                // Keys other than back are not consumed.
                return false;
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // All three disposals share one try block, so an exception from an earlier helper skips
        // the later ones; each is logged and destruction continues.
        try {

            premiumHelper.dispose();
            monthlyHelper.disposeHelper();
            yearlyHelper.dispose();
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (RuntimeException re) {
            re.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The load is cancelled in a separate try, so a failure while disposing the helpers does
        // not stop the cancel.
        try {
            if (loadTask != null)
                loadTask.cancel(true);
        } catch (IllegalArgumentException ie) {
            ie.printStackTrace();
        } catch (RuntimeException re) {
            re.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This second call runs after onDestroyView has already cleared the references.
        releaseMemory();
    }

    @Override
    public void onDestroyView() {
        // releaseMemory runs here and again in onDestroy, so it must cope with a second call when
        // recyclerView and adapter are already null. A load still running would set an adapter on
        // the released list, so it is cancelled first; onCreateView starts a new one.
        super.onDestroyView();
        if (loadTask != null)
            loadTask.cancel(true);
        releaseMemory();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the adapter's static click guard, redraws the items after returning from the
        // editor, and allows another open.
        TemplateAdapter.clicked = false;
        if (adapter != null)
            adapter.notifyDataSetChanged();
        canOpenTemplate = true;

    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }

    private void setupAdapter() {

        // The screen sizes go to the adapter as ints; the final true is passed through unchanged.
        adapter = new TemplateAdapter(getActivity(), templates, (int) screenWidth, (int) screenHeight, true);
        adapter.setListener(new TemplateAdapter.TemplateListener() {
            @Override
            public void onItemLongClick(int position, Template template) {
                // Only the user's own designs get the open/delete options on a long click; long
                // clicks in other categories do nothing.
                if (category.equals("MY_TEMP")) {
                    showOptionsDialog(position, template);

                }

            }

            @Override
            public void onItemClick(int position, Template template) {
                // The first click opens the template and blocks further clicks until onResume runs
                // again.
                if (canOpenTemplate) {
                    openTemplate(template);
                    canOpenTemplate = false;
                }


            }
        });
        // Views pooled for the previous adapter are discarded, so the new adapter does not reuse
        // them.
        recyclerView.getRecycledViewPool().clear();
        recyclerView.setAdapter(adapter);
    }

    private void showPremiumDialog() {

        // Not cancelable, so it closes only through its buttons; every purchase button launches
        // its helper's flow and then dismisses the dialog.
        final Dialog premiumDialog = new Dialog(getActivity());
        premiumDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        premiumDialog.setContentView(R.layout.premium_dialog);
        premiumDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        premiumDialog.setCancelable(false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        TextView txtHeadet = (TextView) premiumDialog.findViewById(R.id.txtHeadet);
        txtHeadet.setTypeface(typeface);
        TextView txt2 = (TextView) premiumDialog.findViewById(R.id.txt2);
        txt2.setTypeface(typeface);
        TextView txt3 = (TextView) premiumDialog.findViewById(R.id.txt3);
        txt3.setTypeface(typeface);

        txt3 = (TextView) premiumDialog.findViewById(R.id.txtoneTime);
        txt3.setTypeface(typeface);
        TextView txt4 = (TextView) premiumDialog.findViewById(R.id.txt_1);
        txt4.setTypeface(typeface);

        txt4 = (TextView) premiumDialog.findViewById(R.id.txt_2);
        txt4.setTypeface(typeface);

        txt4 = (TextView) premiumDialog.findViewById(R.id.txt_3);
        txt4.setTypeface(typeface);

        txt4 = (TextView) premiumDialog.findViewById(R.id.txt_4);
        txt4.setTypeface(typeface);

        TextView txt5 = (TextView) premiumDialog.findViewById(R.id.txt5);
        // An intro price, when one is stored and non-empty, is shown in place of the regular
        // price. With "BMS_introprice" absent, the text is "BMS_price", or "$2.99" when that is
        // absent too.
        if (prefs.getString("BMS_introprice", "").equals(""))
            txt5.setText(prefs.getString("BMS_price", "$2.99"));
        else
            txt5.setText(prefs.getString("BMS_introprice", "$1.99"));
        txt5.setTypeface(typeface);
        // The typeface for txt6 is applied further down, after txt7 has been filled.
        txt5 = (TextView) premiumDialog.findViewById(R.id.txt6);
        if (prefs.getString("BYS_introprice", "").equals(""))

            txt5.setText(prefs.getString("BYS_price", "$5.99"));
        else
            txt5.setText(prefs.getString("BYS_introprice", "$2.99"));

        txt5 = (TextView) premiumDialog.findViewById(R.id.txt7);

        txt5.setText(prefs.getString("baprice", "$7.99"));
        txt5.setTypeface(typeface);

        txt5 = (TextView) premiumDialog.findViewById(R.id.txt6);
        txt5.setTypeface(typeface);
        Button btn = (Button) premiumDialog.findViewById(R.id.no_thanks);
        btn.setTypeface(typeface);
        RelativeLayout layout = (RelativeLayout) premiumDialog.findViewById(R.id.btn_PremiumMonthly);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                monthlyHelper.launchPurchase();
                premiumDialog.dismiss();
            }
        });
        layout = (RelativeLayout) premiumDialog.findViewById(R.id.btn_PremiumYearly);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                yearlyHelper.launchSubscriptionPurchase();
                premiumDialog.dismiss();
            }
        });
        layout = (RelativeLayout) premiumDialog.findViewById(R.id.btn_Premium);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                premiumHelper.launchPurchase();
                premiumDialog.dismiss();

            }
        });

        premiumDialog.findViewById(R.id.no_thanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                premiumDialog.dismiss();
            }
        });
        // The animation style is set before show so that it applies to the opening.
        premiumDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;

        premiumDialog.show();
        // The dim flag is added after show, once the window exists.
        premiumDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    // Clears cached images and drops view references to free memory.
    public void releaseMemory() {
        try {
            // Glide requires clearDiskCache off the main thread and clearMemory on it, so the disk
            // cache is cleared on a separate thread while the memory cache is cleared here.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Glide.get(getActivity()).clearDiskCache();
                        Thread.sleep(100);
                    } catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                }
            }).start();

            Glide.get(getActivity()).clearMemory();
            // The recycler and adapter references are dropped so they can be collected; a second
            // call finds them already null and simply repeats the assignments.
            recyclerView = null;

            if (adapter != null) {

                adapter = null;
            }
        } catch (Error re) {
            re.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These calls only ask the runtime to finalize and collect; neither guarantees that memory
        // is reclaimed.
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * Runs the same query as LoadTemplatesTask, but on the calling thread, without the progress
     * bar and without clearing the old list first.
     */
    public void reloadTemplates() {
        DatabaseHandler db = DatabaseHandler.fromContext(getActivity());
        if (category.equals("MY_TEMP"))
            templates = db.getTemplatesByTypeOrdered("USER", "DESC");
        else if (category.equals("FREE_TEMP"))
            templates = db.getTemplatesByTypeOrdered("FREESTYLE", "DESC");
        else if (category.equals("TEMPLATE"))
            templates = db.getTemplatesByType("TEMPLATE");

       db.close();
        // A new adapter is built only for a non-empty result; an empty one keeps whatever adapter
        // is already attached.
        if (templates.size() != 0)
            setupAdapter();
        Log.i("testing", "Frame Updated");
        // Hint panel rule: 0 templates shows NoDesigns, 1 to 4 (for example 3) shows
        // DesignOptionsInstruction, and 5 or more hides the panel if it is visible.
        if (category.equals("MY_TEMP") || category.equals("UPLOADED")) {
            try {
                if (templates.size() == 0) {
                    dialogText.setText(getActivity().getResources().getString(R.string.NoDesigns));
                    dialogLayout.setVisibility(View.VISIBLE);
                    dialogLayout.startAnimation(showAnimation);
                } else if (templates.size() <= 4) {
                    dialogText.setText(getActivity().getResources().getString(R.string.DesignOptionsInstruction));
                    dialogLayout.setVisibility(View.VISIBLE);
                    dialogLayout.startAnimation(showAnimation);
                } else if (dialogLayout.getVisibility() == View.VISIBLE) {
                    dialogLayout.startAnimation(hideAnimation);
                    dialogLayout.setVisibility(View.GONE);

                }

            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void openTemplate(Template template) {

        // Kept so refresh can reopen this template after a purchase.
        selectedTemplate = template;
        // The editor gets the template id, the category as "Temp_Type" and loadUserFrame false.
        // Because the activity starts it with code 1124, the result goes to the activity's
        // onActivityResult, not to this fragment's.
        Intent intent = new Intent(getActivity(), PosterActivity.class);
        intent.putExtra("resourceName", template.getTemplateId());
        intent.putExtra("loadUserFrame", false);

        intent.putExtra("Temp_Type", category);

        getActivity().startActivityForResult(intent, 1124);

    }

    private void showOptionsDialog(final int position, final Template template) {
        // Built fresh on every long click, with position and template captured for its buttons.
        final Dialog optionsDialog = new Dialog(getActivity());
        optionsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        optionsDialog.setContentView(R.layout.options_dialog);
        TextView upload = (TextView) optionsDialog.findViewById(R.id.upload);
        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               new UploadTemplateTask(template.getTemplateId()).execute();

                optionsDialog.dismiss();
            }
        });
        // Upload is hidden together with its divider, so the reachable choices are open, delete
        // and cancel.
        upload.setVisibility(View.GONE);
        optionsDialog.findViewById(R.id.div_upload).setVisibility(View.GONE);

        TextView open = (TextView) optionsDialog.findViewById(R.id.open);
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsDialog.dismiss();
                // Works like openTemplate under the same canOpenTemplate guard, but leaves
                // selectedTemplate unchanged.
                if (canOpenTemplate) {
                    canOpenTemplate = false;
                    Intent intent = new Intent(getActivity(), PosterActivity.class);
                    intent.putExtra("resourceName", template.getTemplateId());
                    intent.putExtra("loadUserFrame", false);

                    intent.putExtra("Temp_Type", category);

                    getActivity().startActivityForResult(intent, 1124);


                }

            }
        });
        TextView delete = (TextView) optionsDialog.findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsDialog.dismiss();
                // A second, confirming dialog that reuses the exit alert layout with its header
                // hidden and the delete message shown.
                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
                dialog.setContentView(R.layout.exitalert_dialog);
                RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.header_rel);
                layout.setVisibility(View.GONE);
                TextView text = (TextView) dialog.findViewById(R.id.msg);
                text.setText(getActivity().getResources().getString(R.string.msg_del));
                // The view with id yes only closes the confirmation.
                dialog.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The template is looked up again by position in the current list; on a
                        // successful image delete the list is redrawn, reloaded by a new task, and
                        // "isChanged1" is committed so other code can notice the change.
                        Template t = templates.get(position);
                        if (ImageUtils.deleteCardImages(getActivity(), t.getTemplateId())) {
                            adapter.notifyDataSetChanged();
                            loadTask = new LoadTemplatesTask();
                            loadTask.execute("");
                            prefsEditor.putBoolean("isChanged1", true);
                            prefsEditor.commit();
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();


                        } else {

                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.del_error_toast), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                dialog.show();

            }
        });
        TextView cancel = (TextView) optionsDialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsDialog.dismiss();
            }
        });
        optionsDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        optionsDialog.show();

    }

    @Override
    public void refresh() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs
                .getBoolean("isAdsDisabled", false)) {
            if (inAppDialogLayout.getVisibility() == View.VISIBLE) {
                inAppDialogLayout.startAnimation(hideAnimation);
                inAppDialogLayout.setVisibility(View.GONE);
                if (selectedTemplate != null) {
                    openTemplate(selectedTemplate);
                }
            }
            // This local editor on the default preferences shadows the field, which writes to
            // "MY_PREFS_NAME".
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (SharedFlags.enabled) {

                for (int i = 0; i < TemplateCatalog.primaryTemplates.length; i++) {
                    // Marks each catalog entry purchased both in preferences and in memory; an
                    // entry whose category is "Party" gets the key "PartyisItemPurchased".
                    prefsEditor.putBoolean(TemplateCatalog.primaryTemplates[i].getCategory() + "isItemPurchased", true);

                    TemplateCatalog.primaryTemplates[i].setPurchased(true);
                }
                for (int i = 0; i < TemplateCatalog.secondaryTemplates.length; i++) {
                    prefsEditor.putBoolean(TemplateCatalog.extraTemplates[i].getCategory() + "isItemPurchased", true);

                    TemplateCatalog.extraTemplates[i].setPurchased(true);
                }
            }
            // commit writes synchronously on the calling thread.
            prefsEditor.commit();
        }
    }


    /**
     * Reads all category names off the main thread behind a progress dialog, then shows a dialog
     * where one can be picked or typed and the template id is stored under it.
     */
    private class UploadTemplateTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Both fields are created when the task is constructed, which needs an attached activity.
         */
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        DatabaseHandler database = new DatabaseHandler(getActivity());
        String[] templateNames;
        int templateId = 0;

        public UploadTemplateTask(int templateId) {
            this.templateId = templateId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                ArrayList<String> categories = database.getCategories();
                // The list is copied into an array for the ArrayAdapter in onPostExecute.
                templateNames = new String[categories.size()];

                for (int i = 0; i < categories.size(); i++) {
                    templateNames[i] = categories.get(i);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failed read is logged and reported as false.
                return false;
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getActivity().getResources().getString(R.string.plzwait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            final Dialog uploadDialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
            uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            uploadDialog.setCancelable(true);
            uploadDialog.setContentView(R.layout.upload_dialog);

            final EditSpinner spinner = (EditSpinner) uploadDialog.findViewById(R.id.edit_spinner);
            spinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, templateNames));
            final SharedPreferences prefs = getActivity().getSharedPreferences("MY_PREFS_NAME", Context.MODE_PRIVATE);
            // The field starts with the last category used, or "Birthday" the first time.
            spinner.setText(prefs.getString("lastUploadedCategory", "Birthday"));
            final Button button = (Button) uploadDialog.findViewById(R.id.btn_upload);
            button.setTypeface(typeface, Typeface.BOLD);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String categoryName = spinner.getText().toString().trim();
                    // A blank name, after trimming, shows a toast and leaves the dialog open.
                    if (categoryName.length() > 0) {

                        long rowId = database.addTemplateIdentifier(templateId, categoryName);
                        // A row id of -1 is treated as a failed insert; the typed category is
                        // saved as the last one whether or not the insert worked.
                        if (rowId == -1) {
                            Toast.makeText(getActivity(), "Error While inserting category", Toast.LENGTH_SHORT).show();

                        } else {
                            Toast.makeText(getActivity(), "Template " + templateId + " successfully inserted to row id " + rowId, Toast.LENGTH_SHORT).show();
                        }
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putString("lastUploadedCategory", categoryName);
                        prefsEditor.commit();
                        uploadDialog.dismiss();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.enter_cat), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            uploadDialog.show();

        }
    }


    /**
     * Order of one run: onPreExecute empties the list and shows the progress bar, doInBackground
     * replaces the list from the database, and onPostExecute hides the bar, rebuilds the adapter
     * and updates the hint panel.
     */
    public class LoadTemplatesTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                // The fresh list from the database replaces the field, which onPreExecute emptied.
                DatabaseHandler db = DatabaseHandler.fromContext(getActivity());
                // A category that matches none of these branches leaves the list that onPreExecute
                // emptied.
                if (category.equals("MY_TEMP"))
                    templates = db.getTemplatesByTypeOrdered("USER", "DESC");
                else if (category.equals("FREE_TEMP"))
                    templates = db.getTemplatesByTypeOrdered("FREESTYLE", "DESC");
                else if (category.equals("TEMPLATE"))
                    templates = db.getTemplatesByType("TEMPLATE");

               db.close();
            } catch (NullPointerException ex) {

            }
            return "yes";
        }

        @Override
        protected void onPreExecute() {
            // The list shown is emptied here on the main thread, together with its adapter.
            templates.clear();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            // An empty result builds no new adapter, so the grid keeps the adapter that was
            // attached when the list was cleared.
            if (templates.size() != 0)
                setupAdapter();

            // Applies the same 0, 1 to 4, and 5 or more hint rule as reloadTemplates.
            if (category.equals("MY_TEMP") || category.equals("UPLOADED")) {

                try {
                    if (templates.size() == 0) {
                        dialogText.setText(getActivity().getResources().getString(R.string.NoDesigns));

                        dialogLayout.setVisibility(View.VISIBLE);
                        dialogLayout.startAnimation(showAnimation);
                    } else if (templates.size() <= 4) {
                        dialogText.setText(getActivity().getResources().getString(R.string.DesignOptionsInstruction));
                        dialogLayout.setVisibility(View.VISIBLE);
                        dialogLayout.startAnimation(showAnimation);
                    } else if (dialogLayout.getVisibility() == View.VISIBLE) {
                        dialogLayout.startAnimation(hideAnimation);
                        dialogLayout.setVisibility(View.GONE);

                    }

                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
            }

        }
    }
}
