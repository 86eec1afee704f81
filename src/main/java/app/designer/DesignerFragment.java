/*
 * Shows a two-column grid of sample invitation templates once the event details saved in
 * preferences are complete, and lets the user open one in the poster editor or buy a premium plan.
 * When the fragment becomes visible, setUserVisibleHint checks the saved fields and counts SAMPLE
 * templates in the database. It then either starts SampleLoadTask or asks the
 * DesignerInvitationActivity instance to show page 1. SampleLoadTask fills the shared items list
 * on a worker thread and builds a TemplateAdapter whose click listener opens PosterActivity once,
 * until onResume allows selection again. Three billing helpers are created in onCreateView,
 * receive activity results in onActivityResult and are disposed in onDestroyView.
 */
package app.designer;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.TemplateAdapter;

import com.bumptech.glide.Glide;

import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.create.DatabaseHandler;
import com.torrolin.invitationcardmaker.create.Template;
import com.torrolin.invitationcardmaker.main.AppUtils;
import com.torrolin.invitationcardmaker.main.BitmapCache;
import com.torrolin.invitationcardmaker.main.DesignerInvitationActivity;
import com.torrolin.invitationcardmaker.main.MonthlySubscriptionManager;
import com.torrolin.invitationcardmaker.main.PosterActivity;
import com.torrolin.invitationcardmaker.main.Refreshable;
import com.torrolin.invitationcardmaker.main.RemoveAdsBilling;
import com.torrolin.invitationcardmaker.main.SubscriptionBilling;
import com.torrolin.invitationcardmaker.utility.ImageUtils;
import com.torrolin.invitationcardmaker.util.IabHelper;

import java.util.ArrayList;

public class DesignerFragment extends Fragment implements Refreshable {

    /**
     * Set in onCreateView by casting the host activity, so that activity must implement
     * ResultCallback or onCreateView throws ClassCastException.
     */
    ResultCallback resultCallback;
    /**
     * Replaced as a whole by SampleLoadTask.doInBackground on a worker thread, read in
     * onPostExecute and handed to TemplateAdapter. It is cleared by setUserVisibleHint and
     * onDestroy.
     */
    private ArrayList<Template> items = new ArrayList<Template>();
    RecyclerView gridView;
    /**
     * Both sizes are pixel values passed to TemplateAdapter: the display width, and the display
     * height minus ImageUtils.dpToPx of 105 dp.
     */
    float screenWidth;
    float gridHeight;
    TemplateAdapter adapter = null;
    TextView designerText;
    ProgressBar progressBar = null;
    Typeface typeface;
    private Animation hideAnimation;
    PlaceholderTask pendingTask = null;
    SampleLoadTask sampleLoadTask = null;
    /**
     * The billing helpers are null until onCreateView builds them, which is why onActivityResult
     * checks each one for null.
     */
    MonthlySubscriptionManager monthlyPurchase = null;
    SubscriptionBilling yearlyPurchase = null;
    RemoveAdsBilling premiumPurchase = null;
    RelativeLayout dialogLayout;
    /**
     * Item-click state: the template last picked and its position, kept so refresh can reopen it.
     * selectionEnabled blocks a second open until onResume resets it.
     */
    int currentPosition = 0;
    boolean selectionEnabled = true;
    Template selectedItem = null;

    /**
     * Every result goes to each non-null billing helper, so each one can check its own request
     * code. Request 2299 is the code that sendFeedbackEmail starts the mail app with.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (monthlyPurchase != null)
            monthlyPurchase.handleActivityResult(requestCode, resultCode, data);

        if (yearlyPurchase != null)
            yearlyPurchase.handleActivityResult(requestCode, resultCode, data);

        if (premiumPurchase != null)
            premiumPurchase.handleActivityResult(requestCode, resultCode, data);

        // Reports true to the host activity whatever resultCode the mail app returned.
        if (requestCode == 2299) {
            resultCallback.onResult(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework adds it to
        // the container.
        View view = inflater.inflate(R.layout.fragment_designer_template,
                container, false);
        // Each helper gets this fragment and starts setup here, before the premium dialog's
        // buttons can call its launch methods.
        monthlyPurchase = new MonthlySubscriptionManager(getActivity(), this);
        monthlyPurchase.startSetup();

        yearlyPurchase = new SubscriptionBilling(getActivity(), this);
        yearlyPurchase.setup();

        premiumPurchase = new RemoveAdsBilling(getActivity(), this);
        premiumPurchase.setup();

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        dialogLayout = (RelativeLayout) view.findViewById(R.id.lay_dialog);
        designerText = (TextView) view.findViewById(R.id.txt_dialog);
        AppUtils.init(getActivity());
        hideAnimation = AppUtils.getHideAnimation(getActivity());
        typeface = AppUtils.getTextTypeface(getActivity());

        designerText.setTypeface(typeface);
        TextView txtPrimimum = (TextView) view.findViewById(R.id.txtPrimimum);
        txtPrimimum.setTypeface(typeface);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;

        // Leaves 105 dp of the screen height out of the size given to the adapter.
        gridHeight = metrics.heightPixels - ImageUtils.dpToPx(getActivity(), 105.0F);
        resultCallback = (ResultCallback) getActivity();
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // Stays hidden until SampleLoadTask.onPreExecute shows it.
        progressBar.setVisibility(View.GONE);

        gridView = (RecyclerView) view.findViewById(R.id.gridview);
        gridView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        gridView.setHasFixedSize(true);
        gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Hides the overlay only when the user starts dragging. Settling and idle states
                // leave it as it is.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (dialogLayout.getVisibility() == View.VISIBLE) {
                        dialogLayout.startAnimation(hideAnimation);
                        dialogLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
        // The root view must be focusable in touch mode and hold focus, or its key listener never
        // receives the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back cancels a sample load that is pending or running. It returns true,
                // consuming the key, only when it hid a visible overlay. Otherwise it returns
                // false so the activity handles back as usual.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (sampleLoadTask != null) {
                        if (sampleLoadTask.getStatus() == AsyncTask.Status.PENDING) {
                            sampleLoadTask.cancel(true);
                        }
                        if (sampleLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
                            sampleLoadTask.cancel(true);
                        }
                    }
                    if (dialogLayout.getVisibility() == View.VISIBLE) {
                        dialogLayout.startAnimation(hideAnimation);
                        dialogLayout.setVisibility(View.GONE);
                        return true;
                    }
                }
                return false;
            }
        });

        // Returning false does not consume touches, so the layout's own touch handling still runs.
        dialogLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        // The premium button only opens the purchase dialog. The purchase itself starts from that
        // dialog's buttons.
        RelativeLayout btn_inapp = (RelativeLayout) view
                .findViewById(R.id.btn_inapp);
        btn_inapp.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                showPremiumDialog();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The two Glide calls run concurrently: clearDiskCache() runs on this new thread, while
            // clearMemory() runs right after start() on the calling thread without waiting for it.
            // Their order is not fixed, and the thread's 100 ms sleep does not delay clearMemory().
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Glide.get(getActivity())
                                .clearDiskCache();
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            t.start();
            Glide.get(getActivity())
                    .clearMemory();
            // Cancels the load again, then drops view and data references so this fragment stops
            // holding them.
            if (sampleLoadTask != null) {
                if (sampleLoadTask.getStatus() == AsyncTask.Status.PENDING) {
                    sampleLoadTask.cancel(true);
                }
                if (sampleLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
                    sampleLoadTask.cancel(true);
                }
            }
            gridView = null;
            adapter = null;
            // The adapter was given this same list, so clearing it also empties what that adapter
            // held.
            items.clear();
            // progressBar is set to null only when a task still exists here.
            if (sampleLoadTask != null) {
                sampleLoadTask.cancel(true);
                sampleLoadTask = null;
                progressBar = null;
            }
            designerText = null;
            typeface = null;
            hideAnimation = null;
            dialogLayout = null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppUtils.release();
    }

    /**
     * A cancelled AsyncTask calls onCancelled instead of onPostExecute. Because the task is also
     * set to null here, its result never touches the destroyed grid.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (sampleLoadTask != null) {
            sampleLoadTask.cancel(true);
            sampleLoadTask = null;
            progressBar = null;
        }
        gridView = null;
        adapter = null;
        if (pendingTask != null) {
            if (pendingTask.getStatus() == AsyncTask.Status.PENDING) {
                pendingTask.cancel(true);
            }
            if (pendingTask.getStatus() == AsyncTask.Status.RUNNING) {
                pendingTask.cancel(true);
            }
        }
        // Empties the shared bitmap cache that the template grid used.
        BitmapCache.getInstance().clear();
        AppUtils.release();
        // All three dispose calls share one try block, so if the first throws, the other two are
        // skipped. A helper that is still null, because onCreateView never ran, throws
        // NullPointerException, which is caught.
        try {
            monthlyPurchase.disposeHelper();
            yearlyPurchase.dispose();
            premiumPurchase.dispose();
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null after onDestroyView or onDestroy has cleared the field.
     */
    public RecyclerView getRecyclerView() {
        return gridView;
    }

    /**
     * Implemented by the host activity. It is called with true when the feedback mail activity
     * returns.
     */
    public interface ResultCallback {
        void onResult(Boolean result);
    }

    /**
     * Resets the static click flag that openPoster sets and rebinds the rows. It also lets taps
     * open a template again after returning from PosterActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        TemplateAdapter.clicked = false;
        if (adapter != null)
            adapter.notifyDataSetChanged();
        selectionEnabled = true;
    }

    /**
     * Acts only when the page becomes visible. Any earlier load is cancelled and the list is
     * cleared before the saved details are checked again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            try {
                if (sampleLoadTask != null) {
                    sampleLoadTask.cancel(true);
                    sampleLoadTask = null;
                }
                this.items.clear();
                // The details come from the MY_PREFS_NAME file of the DesignerInvitationActivity
                // static instance. EventTitle, Host1, Date, Time and Venue must be non-empty.
                // Host2 must also be set when EventTitle is Wedding, Baby Shower or Valentine's
                // Day, and PartyEventTitle when it is Party. For example, EventTitle "Party" with
                // an empty PartyEventTitle loads nothing. A missing EventTitle makes equals throw
                // NullPointerException, which is handled below.
                SharedPreferences prefs = DesignerInvitationActivity.instance
                        .getSharedPreferences("MY_PREFS_NAME", Context.MODE_PRIVATE);
                // Samples are only loaded once the required event details are filled in
                if (((prefs.getString("Host2", null) != null
                        && !prefs.getString("Host2", null).equals("")) || (!prefs
                        .getString("EventTitle", null).equals("Wedding") &&
                        !prefs.getString("EventTitle", null).equals("Baby Shower") &&
                        !prefs.getString("EventTitle", null).equals("Valentine's Day")))
                        && (((prefs.getString("PartyEventTitle", null) != null
                        && !prefs.getString("PartyEventTitle", null).equals(""))) || (!prefs
                        .getString("EventTitle", null).equals("Party")))
                        && ((prefs.getString("EventTitle", null) != null && !prefs
                        .getString("EventTitle", null).equals("")))
                        && (prefs.getString("Host1", null) != null && !prefs
                        .getString("Host1", null).equals(""))
                        && (prefs.getString("Date", null) != null && !prefs
                        .getString("Date", null).equals(""))
                        && (prefs.getString("Time", null) != null && !prefs
                        .getString("Time", null).equals(""))
                        && (prefs.getString("Venue", null) != null && !prefs
                        .getString("Venue", null).equals(""))) {
                    Log.e("activity", "calll" + DesignerInvitationActivity.instance);
                    // With no SAMPLE rows in the database, the activity is switched to page 1
                    // instead of showing an empty grid.
                    int sampleCount = DatabaseHandler.fromContext(DesignerInvitationActivity.instance)
                            .countTemplatesByType("SAMPLE");
                    if (sampleCount > 0) {
                        sampleLoadTask = new SampleLoadTask(DesignerInvitationActivity.instance);
                        // doInBackground ignores its argument, so the empty string only satisfies
                        // execute.
                        sampleLoadTask.execute("");
                    } else {
                        DesignerInvitationActivity.instance.showPage(1);
                    }
                }

            } catch (NullPointerException e) {
                e.printStackTrace();
                DesignerInvitationActivity.instance.showPage(1);
            }
        }
    }

    /**
     * Builds the URI from the developer_mail string followed by a query with an empty cc and a
     * subject and body escaped by Uri.encode. It starts ACTION_SENDTO for result 2299, so
     * returning to this fragment triggers resultCallback. If no app can handle it, a toast is
     * shown instead.
     */
    private void sendFeedbackEmail() {
        String emailUrl = getResources().getString(R.string.developer_mail) +
                "?cc=" +
                "&subject=" + Uri.encode(getResources().getString(R.string.app_name) + " V1.5 7") +
                "&body=" + Uri.encode(getResources().getString(R.string.designer_msg));
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(emailUrl));
        try {
            startActivityForResult(intent, 2299);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), getResources().getString(R.string.email_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shown by SampleLoadTask when the load yields no templates. It can be cancelled. OK starts
     * the feedback email and then closes the dialog.
     */
    private void showErrorDialog() {
        final Dialog dialog = new Dialog(getActivity(),
                android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.error_designer_dialog);
        TextView txt_heater = (TextView) dialog.findViewById(R.id.heater);
        txt_heater.setTypeface(AppUtils.getHeaderTypeface(getActivity()));
        TextView txt_free = (TextView) dialog.findViewById(R.id.txt_free);
        txt_free.setTypeface(AppUtils.getTextTypeface(getActivity()));
        Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);
        btn_ok.setTypeface(AppUtils.getTextTypeface(getActivity()));
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFeedbackEmail();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Cannot be cancelled, so only the three purchase buttons or No Thanks close it. Prices shown
     * come from the default preferences, with hard-coded strings used when a key is absent.
     */
    private void showPremiumDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.premium_dialog);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(false);
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        TextView txtheadt = (TextView) dialog.findViewById(R.id.txtHeadet);
        txtheadt.setTypeface(typeface);
        TextView txt2 = (TextView) dialog.findViewById(R.id.txt2);
        txt2.setTypeface(typeface);
        TextView txt3 = (TextView) dialog.findViewById(R.id.txt3);
        txt3.setTypeface(typeface);
        TextView txtoneTime = (TextView) dialog.findViewById(R.id.txtoneTime);
        txtoneTime.setTypeface(typeface);
        TextView txt1 = (TextView) dialog.findViewById(R.id.txt_1);
        txt1.setTypeface(typeface);
        TextView txt_2 = (TextView) dialog.findViewById(R.id.txt_2);
        txt_2.setTypeface(typeface);
        TextView txt_3 = (TextView) dialog.findViewById(R.id.txt_3);
        txt_3.setTypeface(typeface);
        TextView txt_4 = (TextView) dialog.findViewById(R.id.txt_4);
        txt_4.setTypeface(typeface);

        // An introductory price wins when it is non-empty. For example, BMS_introprice "" with no
        // BMS_price shows "$2.99". In the else branch the key is known to be non-empty, so its
        // "$1.99" default is never used.
        if (prefs.getString("BMS_introprice", "").equals("")) {
            ((TextView) dialog.findViewById(R.id.txt5)).setText(prefs
                    .getString("BMS_price", "$2.99"));
        } else {
            ((TextView) dialog.findViewById(R.id.txt5)).setText(prefs
                    .getString("BMS_introprice", "$1.99"));
        }
        ((TextView) dialog.findViewById(R.id.txt5)).setTypeface(typeface);
        if (prefs.getString("BYS_introprice", "").equals("")) {
            ((TextView) dialog.findViewById(R.id.txt6)).setText(prefs
                    .getString("BYS_price", "$5.99"));
        } else {
            ((TextView) dialog.findViewById(R.id.txt6)).setText(prefs
                    .getString("BYS_introprice", "$2.99"));
        }

        ((TextView) dialog.findViewById(R.id.txt7)).setText(prefs.getString(
                "baprice", "$7.99"));
        ((TextView) dialog.findViewById(R.id.txt7)).setTypeface(typeface);
        ((TextView) dialog.findViewById(R.id.txt6)).setTypeface(typeface);
        ((Button) dialog.findViewById(R.id.no_thanks)).setTypeface(typeface);
        ((RelativeLayout) dialog.findViewById(R.id.btn_PremiumMonthly))
                .setOnClickListener(new View.OnClickListener() {
                    // Each purchase button starts its helper's purchase flow and closes the
                    // dialog. The purchase result comes back through onActivityResult.
                    @Override
                    public void onClick(View v) {
                        monthlyPurchase.launchPurchase();
                        dialog.dismiss();
                    }
                });
        ((RelativeLayout) dialog.findViewById(R.id.btn_PremiumYearly))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        yearlyPurchase.launchSubscriptionPurchase();
                        dialog.dismiss();
                    }
                });
        ((RelativeLayout) dialog.findViewById(R.id.btn_Premium))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        premiumPurchase.launchPurchase();
                        dialog.dismiss();
                    }
                });
        dialog.findViewById(R.id.no_thanks).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                    }
                });

        // The animation style is set before show so that it applies when the window appears. The
        // dim flag is added once the window exists.
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.DialogAnimation_;
        dialog.show();
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Sets the static TemplateAdapter.clicked flag that onResume clears. The template id is passed
     * under the extra "resourceName", with loadUserFrame false and an empty Temp_Type.
     */
    public void openPoster(Template item, int pos) {
        TemplateAdapter.clicked = true;
        int templateId = item.getTemplateId();
        Intent activityIntent = new Intent(getActivity(), PosterActivity.class);
        activityIntent.putExtra("resourceName", templateId);
        activityIntent.putExtra("loadUserFrame", false);
        activityIntent.putExtra("Temp_Type", "");
        startActivity(activityIntent);
    }

    /**
     * Does something only when isAdsDisabled is true and the overlay is visible. It then hides the
     * overlay and reopens the template picked last, if there is one.
     */
    @Override
    public void refresh() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        if (prefs.getBoolean("isAdsDisabled", false)) {
            if (dialogLayout.getVisibility() == View.VISIBLE) {
                dialogLayout.startAnimation(hideAnimation);
                dialogLayout.setVisibility(View.GONE);
                if (selectedItem != null) {
                    openPoster(selectedItem, currentPosition);
                }
            }
        }
    }

    private abstract class PlaceholderTask extends AsyncTask<String, String, Boolean> {

    }

    /**
     * Loads SAMPLE templates in random order into the fragment's items list and installs a new
     * adapter on the grid.
     */
    public class SampleLoadTask extends AsyncTask<String, Void, String> {
        Activity activity;

        /**
         * Uses the fragment's own activity when it is attached, and the activity passed in
         * otherwise.
         */
        public SampleLoadTask(Activity activity) {
            if (getActivity() != null)
                this.activity = getActivity();
            else
                this.activity = activity;
        }

        /**
         * Runs on a worker thread and replaces the items field with the database result. A
         * NullPointerException is only logged, leaving items as the list setUserVisibleHint
         * cleared, which onPostExecute treats as empty.
         */
        protected String doInBackground(String... filetype) {
            try {
                Log.e("SAMPLE size", "ccccc " + this.activity);
                DatabaseHandler db = DatabaseHandler.fromContext(this.activity);
                items = db.getTemplatesByTypeOrdered("SAMPLE", "RANDOM");
                db.close();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // The result is always "yes", so onPostExecute always goes on to check the list size.
            return "yes";
        }

        /**
         * Runs on the main thread before doInBackground. The bar is null once onDestroyView has
         * run.
         */
        protected void onPreExecute() {
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(final String result) {
            if (result.equals("yes")) {
                Log.e("SAMPLE size", "" + items.size());
                if (items.size() != 0) {
                    // Empties the bitmap cache before the new adapter starts binding images.
                    BitmapCache.getInstance().clear();
                    adapter = new TemplateAdapter(this.activity, items,
                            (int) screenWidth, (int) gridHeight, true);

                    adapter.setListener(new TemplateAdapter.TemplateListener() {
                        @Override
                        public void onItemClick(int position, Template item) {
                            // Only the first tap opens a poster. selectionEnabled then stays false
                            // until onResume, so repeated taps cannot start PosterActivity twice.
                            if (selectionEnabled) {
                                selectedItem = item;
                                currentPosition = position;
                                openPoster(item, position);
                                selectionEnabled = false;
                            }
                        }

                        @Override
                        public void onItemLongClick(int position, Template item) {
                        }
                    });
                    // Drops view holders left from the previous adapter before the new one is
                    // attached.
                    gridView.getRecycledViewPool().clear();
                    gridView.setAdapter(adapter);
                } else {
                    showErrorDialog();
                }
            }
            // Hides the bar both after a load and after the error dialog is shown.
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        }
    }
}
