/*
 * Runs a three-page invitation builder in a ViewPager with matching MaterialTabHost tabs. Page
 * changes, tab taps and start-up are gated by field values kept in the "MY_PREFS_NAME"
 * SharedPreferences: EventTitle, PartyEventTitle, Host1, Host2, Date, Time and Venue.
 * startGeneration reads and normalises those fields and runs GenerationTask, which stores them
 * through DatabaseHandler off the main thread and opens page 2 when the insert returns a nonzero
 * id. Numbered generation ids in generationCounter, awaitingGenerationId and resultGenerationId
 * tie each generation to at most one "designer_success" or "designer_failed" event. trackSuccess
 * logs success only once page 2's DesignerFragment list is actually drawn, and trackOpened logs
 * "designer_opened" once. A top banner ad is loaded, paused, resumed or destroyed as the
 * application reports ad availability and consent.
 */
package com.torrolin.invitationcardmaker.main;

import common.AdPlacement;

import it.neokree.materialtabs.MaterialTab;
import it.neokree.materialtabs.MaterialTabListener;

import ads.BannerAdHandle;

import util.EdgeToEdgeUtils;
import util.DeviceUtils;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.torrolin.invitationcardmaker.InvitationCardMakerApplication;
import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.create.DatabaseHandler;

import it.neokree.materialtabs.MaterialTabHost;

import app.adapter.StepsPagerAdapter;

import app.designer.DesignerFragment;
import fragment.OnStepChangeListener;

/**
 * Receives tab taps from the tab host, step signals from the pages and result callbacks from
 * DesignerFragment, and routes each of them into pager moves or a generation.
 */
public class DesignerInvitationActivity extends AppCompatActivity implements
        MaterialTabListener,
        OnStepChangeListener,
        DesignerFragment.ResultCallback {
    private ViewPager viewPager;
    private MaterialTabHost tabHost;
    /**
     * Both prefs and prefsEditor point at the same preferences file, and writes use commit(), so a
     * value written here can be read straight back in the next check.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Set to the most recently created activity in onCreate so that other code can reach the live
     * screen.
     */
    public static DesignerInvitationActivity instance;
    private StepsPagerAdapter pagerAdapter;
    /**
     * Holds the latest task started by startGeneration; it stays null until the first generation
     * runs.
     */
    private GenerationTask generationTask = null;

    private InvitationCardMakerApplication app = null;
    private OnBackPressedCallback backPressCallback;
    private BannerAdHandle bannerAd = null;
    /**
     * Becomes true once "designer_opened" has been logged, and is saved in onSaveInstanceState so
     * that a recreated activity does not log it a second time.
     */
    private boolean openedTracked = false;
    /**
     * Source of generation ids, restored from saved state so ids keep rising across recreation;
     * after two generations it holds 2, and the next generation gets 3.
     */
    private long generationCounter;
    /**
     * Id of the generation whose outcome has not been logged yet, or -1 when none is pending;
     * success, an empty result or a failed insert each reset it to -1.
     */
    private long awaitingGenerationId = -1L;
    /**
     * Set by onFragmentReady once the fragment for the awaited id has arrived; trackSuccess fires
     * only while this value equals awaitingGenerationId.
     */
    private long resultGenerationId = -1L;
    private DesignerFragment currentFragment;

    /**
     * Turns off this activity's own callback so the dispatcher falls through to the next handler
     * or the default back action, then turns it back on in finally so later presses come here
     * again even if dispatch throws.
     */
    private void dispatchBackPress() {
        backPressCallback.setEnabled(false);
        try {
            getOnBackPressedDispatcher().onBackPressed();
        } finally {
            backPressCallback.setEnabled(true);
        }
    }

    /**
     * Backs out one step at a time: page 2 goes to 1, page 1 goes to 0, and page 0 hands over to
     * the default back behaviour. A pending or running generation is cancelled before any move.
     */
    private void handleBackNavigation() {
        // cancel(true) makes the task finish through onCancelled, which closes the loading dialog,
        // instead of onPostExecute, which would jump to page 2. Tasks that have already finished
        // are left as they are.
        if (generationTask != null) {
            if (generationTask.getStatus() == AsyncTask.Status.PENDING) {
                generationTask.cancel(true);
            }
            if (generationTask.getStatus() == AsyncTask.Status.RUNNING) {
                generationTask.cancel(true);
            }
        }
        // viewPager is null after onDestroy, so a late back press does nothing here.
        if (viewPager == null) {
            return;
        }
        if (viewPager.getCurrentItem() == 2) {
            viewPager.setCurrentItem(1, true);
        } else if (viewPager.getCurrentItem() == 1) {
            viewPager.setCurrentItem(0, true);
        } else {
            dispatchBackPress();
        }
    }

    /**
     * Counts the results as shown only when the fragment is marked visible to the user, its view
     * is on screen, and its RecyclerView has an adapter with items, a nonzero size and at least
     * one laid-out child, meaning rows have actually been drawn.
     */
    private boolean isDesignerFragmentVisible() {
        DesignerFragment fragment = currentFragment;
        View fragmentView = fragment == null ? null : fragment.getView();
        if (fragment == null || !fragment.getUserVisibleHint() || fragmentView == null || !fragmentView.isShown()) {
            return false;
        }

        RecyclerView recyclerView = fragment.getRecyclerView();
        return recyclerView != null
                && recyclerView.isShown()
                && recyclerView.getAdapter() != null
                && recyclerView.getAdapter().getItemCount() > 0
                && recyclerView.getWidth() > 0
                && recyclerView.getHeight() > 0
                && recyclerView.getChildCount() > 0;
    }

    private void initPager() {
        tabHost = findViewById(R.id.tabHost);
        tabHost.setVisibility(View.VISIBLE);

        viewPager = findViewById(R.id.viewPagerInvitation);
        pagerAdapter = new StepsPagerAdapter(this, getFragmentManager());
        pagerAdapter.notifyDataSetChanged();
        viewPager.setAdapter(pagerAdapter);
        // With three pages, a limit of 2 keeps both other pages attached from any position, so
        // their views and input survive swiping.
        viewPager.setOffscreenPageLimit(2);
        // Each page change retries both analytics checks after the new page has settled. Posting
        // to the view queue delays them until the pending layout has run.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                viewPager.post(() -> trackOpened());
                viewPager.post(() -> trackSuccess());
            }
        });

        // Layout passes fire again as the grid or list fill in, so both trackers are retried on
        // each pass. They return early until their conditions hold and do nothing once they have
        // logged.
        viewPager
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(() -> {
                    trackOpened();
                    trackSuccess();
                });
        viewPager.post(() -> trackOpened());

        // Extras carry "step" and "cateName". When extras exist, cateName is expected to be
        // present, and a non-empty value overwrites the stored EventTitle.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            String step = extras.getString("step");
            String cateName = extras.getString("cateName");

            if (!cateName.equals("")) {
                prefsEditor.putString("EventTitle", cateName);
                prefsEditor.commit();
            }

            // Picks the starting page when step is "0". Page 0 is chosen when a Wedding, Baby
            // Shower or Valentine's Day card has no Host2, or a Party card has no PartyEventTitle.
            // Page 2 is chosen when all five required fields are filled, and page 0 otherwise. Any
            // other step opens page 1; for example, EventTitle "Party" with an empty
            // PartyEventTitle starts on page 0.
            try {
                if (step.equals("0")) {
                    if ((prefs.getString("Host2", null) == null || prefs.getString("Host2", null).equals("")) && (prefs.getString("EventTitle", null).equals("Wedding") || prefs.getString("EventTitle", null).equals("Baby Shower") || prefs.getString("EventTitle", null).equals("Valentine's Day"))) {
                        viewPager.setCurrentItem(0, true);
                    } else if ((prefs.getString("PartyEventTitle", null) == null || prefs.getString("PartyEventTitle", null).equals("")) && prefs.getString("EventTitle", null).equals("Party")) {
                        viewPager.setCurrentItem(0, true);
                    } else if ((prefs.getString("EventTitle", null) != null && !prefs.getString("EventTitle", null).equals("")) && (prefs.getString("Host1", null) != null && !prefs.getString("Host1", null).equals("")) && (prefs.getString("Date", null) != null && !prefs.getString("Date", null).equals("")) && (prefs.getString("Time", null) != null && !prefs.getString("Time", null).equals("")) && (prefs.getString("Venue", null) != null && !prefs.getString("Venue", null).equals(""))) {
                        viewPager.setCurrentItem(2, true);
                    } else {
                        viewPager.setCurrentItem(0, true);
                    }
                } else {
                    viewPager.setCurrentItem(1, true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                common.ErrorLogger.logException(ex, "Exception: initUI()");
            }
        }

        // Enforces the same field rules during scrolling. onPageScrolled reports the page at the
        // left edge, so a check runs as soon as that page becomes the leftmost one shown. A
        // blocked move snaps back one page, re-syncs the tab and shows the matching error message.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                try {
                    // Page 1 only needs EventTitle; without it the pager returns to page 0 and
                    // shows message 1.
                    if (position == 1) {
                        if (prefs.getString("EventTitle", null) != null && !prefs.getString("EventTitle", null).equals("")) {
                            tabHost.setSelectedNavigationItem(position);
                        } else {
                            viewPager.setCurrentItem(0);
                            tabHost.setSelectedNavigationItem(0);
                            showGenerationErrorDialog(0);
                        }

                    } else if (position == 2) {

                        // Page 2 uses the three-way rule from the start-up check; for example,
                        // EventTitle "Wedding" with an empty Host2 sends the pager back to page 1
                        // with message 2.
                        if ((prefs.getString("Host2", null) == null || prefs.getString("Host2", null).equals("")) && (prefs.getString("EventTitle", null).equals("Wedding") || prefs.getString("EventTitle", null).equals("Baby Shower") || prefs.getString("EventTitle", null).equals("Valentine's Day"))) {
                            viewPager.setCurrentItem(1);
                            tabHost.setSelectedNavigationItem(1);
                            showGenerationErrorDialog(1);
                        } else if ((prefs.getString("PartyEventTitle", null) == null || prefs.getString("PartyEventTitle", null).equals("")) && prefs.getString("EventTitle", null).equals("Party")) {
                            viewPager.setCurrentItem(1);
                            tabHost.setSelectedNavigationItem(1);
                            showGenerationErrorDialog(1);
                        } else if ((prefs.getString("EventTitle", null) != null && !prefs.getString("EventTitle", null).equals("")) && (prefs.getString("Host1", null) != null && !prefs.getString("Host1", null).equals("")) && (prefs.getString("Date", null) != null && !prefs.getString("Date", null).equals("")) && (prefs.getString("Time", null) != null && !prefs.getString("Time", null).equals("")) && (prefs.getString("Venue", null) != null && !prefs.getString("Venue", null).equals(""))) {
                            tabHost.setSelectedNavigationItem(position);
                        } else {
                            viewPager.setCurrentItem(1);
                            tabHost.setSelectedNavigationItem(1);
                            showGenerationErrorDialog(1);
                        }
                    } else {
                        tabHost.setSelectedNavigationItem(position);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    common.ErrorLogger.logException(ex, "Exception: pager -> onPageScrolled");
                }

            }

            @Override
            public void onPageSelected(int position) {

                // Closes the soft keyboard on every page change, so a field focused on the
                // previous page does not leave it open.
                View view = getCurrentFocus();

                if (view != null) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                }

                try {
                    viewPager.post(() -> trackSuccess());
                    if (position == 0) {
                        if (prefs.getString("EventTitle", null) == null || prefs.getString("EventTitle", null).equals("")) {
                            viewPager.setCurrentItem(0, true);
                        }
                    } else if (position == 1) {
                        if (((prefs.getString("Host2", null) == null || prefs.getString("Host2", null).equals("")) && (prefs.getString("EventTitle", null).equals("Wedding") || prefs.getString("EventTitle", null).equals("Baby Shower") || prefs.getString("EventTitle", null).equals("Valentine's Day")))) {
                            viewPager.setCurrentItem(1, true);
                        } else if (((prefs.getString("PartyEventTitle", null) == null || prefs.getString("PartyEventTitle", null).equals("")) && prefs.getString("EventTitle", null).equals("Party"))) {
                            viewPager.setCurrentItem(1, true);
                        } else if (prefs.getString("EventTitle", null) == null || prefs.getString("EventTitle", null).equals("") || prefs.getString("Host1", null) == null || prefs.getString("Host1", null).equals("") || prefs.getString("Date", null) == null || prefs.getString("Date", null).equals("") || prefs.getString("Time", null) == null || prefs.getString("Time", null).equals("") || prefs.getString("Venue", null) == null || prefs.getString("Venue", null).equals("")) {
                            viewPager.setCurrentItem(1, true);
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    common.ErrorLogger.logException(ex, "Exception: pager -> onPageSelected");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

        // add all the tabs inside the tab host
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            tabHost.addTab(tabHost.newTab().setText(pagerAdapter.getPageTitle(i)).setTabListener(this));
        }

    }

    @Override
    public void onResult(Boolean isNew) {
        // Moves to page 2 and syncs the tab whatever value isNew carries.
        viewPager.setCurrentItem(2);
        tabHost.setSelectedNavigationItem(2);
    }

    /**
     * Results are forwarded only when the current page's fragment is a DesignerFragment, and only
     * after the pager has children.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (viewPager != null && viewPager.getChildCount() != 0) {
            if (pagerAdapter.getFragment(viewPager.getCurrentItem()) instanceof DesignerFragment) {
                pagerAdapter.getFragment(viewPager.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onStepChanged(String step, String r, String cardType) {
        // The "step2" signal with an empty r starts a generation. A non-empty cardType also stores
        // it as EventTitle and moves to page 1.
        if (step.equals("step2") && r.equals("") && viewPager != null) {
            startGeneration();
        }

        // Runs after the generation check, so a call that meets both conditions starts the task
        // and then selects page 1.
        if (!cardType.equals("")) {
            prefsEditor.putString("EventTitle", cardType);
            prefsEditor.commit();
            viewPager.setCurrentItem(1);
            tabHost.setSelectedNavigationItem(1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // With no saved bundle, openedTracked is false, the counter stays 0 and the awaited id
        // stays -1.
        openedTracked = savedInstanceState != null && savedInstanceState.getBoolean("analyticsDesignerOpened", false);
        if (savedInstanceState != null) {
            generationCounter = savedInstanceState.getLong("analyticsDesignerGeneration", 0L);
            awaitingGenerationId = savedInstanceState.getLong("analyticsAwaitingDesignerGeneration", -1L);
        }

        Window window = getWindow();
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.activity_background_outer));

        // On Android 15 and later the window draws edge to edge with both system bars shown, and
        // passing false for the light appearances gives light bar icons. Older versions drop the
        // title and go full screen; requestWindowFeature has to run before setContentView.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.activity_background_outer));
            WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(window, window.getDecorView());
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            windowInsetsController.show(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
            windowInsetsController.setAppearanceLightStatusBars(false);
            windowInsetsController.setAppearanceLightNavigationBars(false);
        } else {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_designer_invitation);
        // Starts enabled and sends system back presses through handleBackNavigation. Registering
        // with this activity as owner ties the callback to the activity's lifecycle.
        backPressCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackNavigation();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backPressCallback);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            EdgeToEdgeUtils.applyInsets(findViewById(R.id.designer_invitation_root), 15);
        }

        // The preferences have to be ready before initPager runs, because initPager reads them at
        // once to choose the starting page.
        prefsEditor = getSharedPreferences("MY_PREFS_NAME", MODE_PRIVATE).edit();
        prefs = getSharedPreferences("MY_PREFS_NAME", MODE_PRIVATE);

        instance = this;

        // When the application is another class, app stays null and every ad and registration step
        // is skipped.
        if (getApplication() instanceof InvitationCardMakerApplication) {
            app = (InvitationCardMakerApplication) getApplication();
        }
        if (app != null) {
            boolean canRequestAds = app.adManager != null && app.adManager.isAdsEnabled();
            updateBannerAd(canRequestAds);
        }

        TextView txt_title = findViewById(R.id.txt_title);
        txt_title.setText(getResources().getString(R.string.create_self_made_card));
        txt_title.setTypeface(AppUtils.getHeaderTypeface(this));

        initPager();

        ImageButton btn_back = findViewById(R.id.button_left);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackNavigation();
            }
        });

    }

    /**
     * Unlike showPage, this also starts a generation from the stored fields, and it does so even
     * when the pager is gone.
     */
    public void selectPage(int pageNumber) {

        if (viewPager != null) {
            viewPager.setCurrentItem(pageNumber, true);
        }

        startGeneration();

    }

    /**
     * Moves to the given page without starting a generation.
     */
    public void showPage(int pageNumber) {
        if (viewPager != null) {
            viewPager.setCurrentItem(pageNumber, true);
        }
    }

    /**
     * Reads the seven fields with "" as the default, turns newlines into spaces and trims them, so
     * "Grand\nHall " becomes "Grand Hall". An empty EventTitle only shows a toast and starts no
     * task.
     */
    private void startGeneration() {
        String eventTitle = prefs.getString("EventTitle", "");
        String partyTitle = prefs.getString("PartyEventTitle", "");
        String host1 = prefs.getString("Host1", "");
        String host2 = prefs.getString("Host2", "");
        String date = prefs.getString("Date", "");
        String time = prefs.getString("Time", "");
        String venue = prefs.getString("Venue", "");

        eventTitle = eventTitle.replaceAll("\n", " ");
        partyTitle = partyTitle.replaceAll("\n", " ");
        host1 = host1.replaceAll("\n", " ");
        host2 = host2.replaceAll("\n", " ");
        date = date.replaceAll("\n", " ");
        time = time.replaceAll("\n", " ");
        venue = venue.replaceAll("\n", " ");

        if (eventTitle.equals("")) {
            Toast.makeText(DesignerInvitationActivity.this, getResources().getString(R.string.enter_card_type_error), Toast.LENGTH_LONG).show();
        } else {
            common.EventTracker.logEvent(this, "designer_started");
            // Pre-increment makes ids start at 1, so they never clash with the -1 sentinel.
            // Clearing the result id and fragment means a fragment from an older generation cannot
            // count toward this one.
            long generationId = ++generationCounter;
            awaitingGenerationId = generationId;
            resultGenerationId = -1L;
            currentFragment = null;

            // The array order must match the parameters of insertEventDetails: title, party title,
            // Host1, Host2, date, time, venue.
            String[] valueEntered = new String[]{
                    eventTitle.trim(),
                    partyTitle.trim(),
                    host1.trim(),
                    host2.trim(),
                    date.trim(),
                    time.trim(),
                    venue.trim()
            };
            generationTask = new GenerationTask(generationId);
            generationTask.execute(valueEntered);
        }
    }

    /**
     * Lets fragments tag their results with the current generation; it returns -1 while no
     * generation is pending.
     */
    public long getAwaitingGenerationId() {
        return awaitingGenerationId;
    }

    /**
     * Ignores the sentinel and stale ids, so only the awaited generation logs "empty_results", and
     * only once, because the ids are cleared right after.
     */
    public void onGenerationEmpty(long generationId) {
        if (generationId == -1L || generationId != awaitingGenerationId) {
            return;
        }

        awaitingGenerationId = -1L;
        resultGenerationId = -1L;
        currentFragment = null;
        common.EventTracker.logEventWithReason(this, "designer_failed", "empty_results");
    }

    /**
     * Pairs the fragment with the awaited generation and tries to log success at once. If the list
     * is not drawn yet, later layout, focus or page callbacks retry.
     */
    public void onFragmentReady(long generationId, DesignerFragment fragment) {
        if (generationId == -1L || generationId != awaitingGenerationId) {
            return;
        }

        resultGenerationId = generationId;
        currentFragment = fragment;
        trackSuccess();
    }

    /**
     * Logs once, and only while page 0 is current, the pager is shown, focused and laid out, and a
     * grid_card_view with items is found. findViewById on the pager searches every attached page's
     * views.
     */
    private void trackOpened() {
        if (openedTracked || viewPager == null) {
            return;
        }
        if (viewPager.getCurrentItem() != 0 || !viewPager.isShown() || !viewPager.hasWindowFocus()) {
            return;
        }

        if (viewPager.getChildCount() <= 0 || viewPager.getWidth() <= 0 || viewPager.getHeight() <= 0) {
            return;
        }

        GridView gridCardView = viewPager.findViewById(R.id.grid_card_view);
        if (gridCardView == null || !gridCardView.isShown()
                || gridCardView.getAdapter() == null || gridCardView.getAdapter().getCount() == 0) {
            return;
        }

        openedTracked = true;
        common.EventTracker.logEvent(this, "designer_opened");
    }

    /**
     * Requires a matched result id, page 2, and a shown, focused pager before checking the
     * fragment's list.
     */
    private void trackSuccess() {
        if (resultGenerationId == -1L
                || resultGenerationId != awaitingGenerationId
                || viewPager == null
                || viewPager.getCurrentItem() != 2
                || !viewPager.isShown()
                || !viewPager.hasWindowFocus()) {
            return;
        }

        if (!isDesignerFragmentVisible()) {
            return;
        }

        // Clearing all three values makes a second call for the same generation return early, so
        // success is logged at most once per generation.
        awaitingGenerationId = -1L;
        resultGenerationId = -1L;
        currentFragment = null;
        common.EventTracker.logEvent(this, "designer_success");
    }

    /**
     * Runs on resume and on focus gain, because the root's insets can change while the activity is
     * away.
     */
    private void applyEdgeToEdge() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            EdgeToEdgeUtils.reapplyInsets(findViewById(R.id.designer_invitation_root));
        }
    }

    /**
     * Builds a mailto URI with an empty cc, and a URI-encoded subject and body that include the
     * device details. ACTION_SENDTO with a mailto URI limits the choice to email apps.
     */
    private void sendEmail() {
        String emailAddress = getResources().getString(R.string.support_email);
        String emailSubject = getResources().getString(R.string.app_name)+" V2.2.1 15";
        String emailBody = getResources().getString(R.string.contact_error_description)+ "\n" +
                "\n"+
                getResources().getString(R.string.headerEnd)+ "\n" +DeviceUtils.getDeviceInfo(this);

        String uriText = "mailto:" + emailAddress +
                "?cc=" +
                "&subject=" + Uri.encode(emailSubject) +
                "&body=" + Uri.encode(emailBody);

        Uri uri = Uri.parse(uriText);

        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(uri);

        try {
            // The result comes back through onActivityResult, which passes it on only if the
            // current page is a DesignerFragment.
            startActivityForResult(sendIntent, 2299);

        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getResources().getString(R.string.invalid_email), Toast.LENGTH_SHORT).show();
            common.ErrorLogger.logException(e, "ActivityNotFoundException: sendEmail()");
        }
    }

    @Override
    public void onTabSelected(MaterialTab tab) {

        try {
            // Moves the pager to the page index given by tab.getPosition() only when the same field
            // rules as swiping allow it. Index 0 is always allowed, 1 needs EventTitle, and 2 needs
            // every required field.
            if (tab.getPosition() == 2) {
                // For example, EventTitle "Party" with an empty PartyEventTitle fails the second
                // group, so the tap is ignored and the pager stays where it is.
                if (((prefs.getString("Host2", null) != null && !prefs.getString("Host2", null).equals("")) || (!prefs.getString("EventTitle", null).equals("Wedding") && !prefs.getString("EventTitle", null).equals("Baby Shower") && !prefs.getString("EventTitle", null).equals("Valentine's Day"))) && ((prefs.getString("PartyEventTitle", null) != null && !prefs.getString("PartyEventTitle", null).equals("")) || !prefs.getString("EventTitle", null).equals("Party")) && ((prefs.getString("EventTitle", null) != null && !prefs.getString("EventTitle", null).equals("")) && (prefs.getString("Host1", null) != null && !prefs.getString("Host1", null).equals("")) && (prefs.getString("Date", null) != null && !prefs.getString("Date", null).equals("")) && (prefs.getString("Time", null) != null && !prefs.getString("Time", null).equals("")) && (prefs.getString("Venue", null) != null && !prefs.getString("Venue", null).equals("")))) {
                    if (viewPager != null)
                        viewPager.setCurrentItem(tab.getPosition(), true);
                }
            } else if (tab.getPosition() == 1) {
                if (prefs.getString("EventTitle", null) != null && !prefs.getString("EventTitle", null).equals("")) {
                    if (viewPager != null)
                        viewPager.setCurrentItem(tab.getPosition(), true);
                }

            } else {
                if (viewPager != null)
                    viewPager.setCurrentItem(tab.getPosition(), true);
            }
        } catch (Exception ex) {
            common.ErrorLogger.logException(ex, "Exception: onTabSelected(MaterialTab tab)");
            ex.printStackTrace();
        }

    }

    @Override
    public void onTabReselected(MaterialTab tab) {
    }

    @Override
    public void onTabUnselected(MaterialTab tab) {
    }

    /**
     * Classe Asynchrone de chargement des données
     */

    public class GenerationTask extends AsyncTask<String, Void, Long> {
        AnimationDrawable frameAnimation;
        Dialog progressDialog;
        ImageView loadingImage;
        private final long generationId;

        GenerationTask(long generationId) {
            this.generationId = generationId;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(DesignerInvitationActivity.this, R.style.Theme_Transparent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_loading_progress);

            // The transparent background leaves only the animated loading image visible over the
            // screen.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // The loading dialog cannot be dismissed by the user, so it stays up until
            // onPostExecute, or onCancelled, closes it.
            progressDialog.setCancelable(false);

            loadingImage = progressDialog.findViewById(R.id.loadingView);
            // The loadingView image's drawable is cast to AnimationDrawable, so the layout has to
            // supply a frame animation there.
            frameAnimation = (AnimationDrawable) loadingImage.getDrawable();

            frameAnimation.start();
            progressDialog.show();//show the waiting screen to the user

        }

        /**
         * Stays 0 when the insert throws, which sends onPostExecute down its failure path.
         */
        long resultId = 0;

        @Override
        protected Long doInBackground(String... param) {

            try {
                Log.e("all value", param[0] + "," + param[1] + "," + param[2] + "," + param[3] + "," + param[4] + "," + param[5] + "," + param[6]);
                resultId = DatabaseHandler.fromContext(DesignerInvitationActivity.this)
                        .insertEventDetails(param[0], param[1], param[2], param[3],
                                param[4], param[5], param[6]);
            } catch (Exception e) {
                e.printStackTrace();
                common.ErrorLogger.logException(e, "Exception: LoadingDataOperationAsync -> doInBackground");
            }
            return resultId;
        }

        @Override
        protected void onCancelled() {
            frameAnimation.stop();
            progressDialog.dismiss();
            loadingImage = null;
        }

        @Override
        protected void onPostExecute(Long result) {

            frameAnimation.stop();
            progressDialog.dismiss();
            loadingImage = null;

            if (result != null) {
                if (result.intValue() != 0) {
                    if (viewPager != null)
                        viewPager.setCurrentItem(2, true);
                } else {
                    if (generationId == awaitingGenerationId) {
                        awaitingGenerationId = -1L;
                        common.EventTracker.logEventWithReason(DesignerInvitationActivity.this, "designer_failed", "generation_failed");
                    }
                    showRetryDialog();
                }
            } else {
                if (generationId == awaitingGenerationId) {
                    awaitingGenerationId = -1L;
                    common.EventTracker.logEventWithReason(DesignerInvitationActivity.this, "designer_failed", "generation_failed");
                }
                showRetryDialog();
            }
        }
    }

    /**
     * Cannot be dismissed by tapping outside; only the OK button closes it. stepNo 0 picks the
     * first message, and any other value picks the second.
     */
    private void showGenerationErrorDialog(int stepNo) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_generate_error_dialog);

        //Title...
        TextView text = dialog.findViewById(R.id.txt_dl);
        text.setTypeface(AppUtils.getHeaderTypeface(this));

        //Dialog Content...
        text = dialog.findViewById(R.id.txt_dialog);

        if (stepNo == 0) {
            text.setText(getResources().getString(R.string.dialog_skip_msg_1));
        } else {
            text.setText(getResources().getString(R.string.dialog_skip_msg_2));
        }

        text.setTypeface(AppUtils.getTextTypeface(this));

        //Button - Ok...
        Button dialogButton = dialog.findViewById(R.id.btn_dialog);
        dialogButton.setTypeface(AppUtils.getTextTypeface(this));
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        dialog.show();

    }

    /**
     * Can be cancelled; its button opens the email composer first and then closes the dialog.
     */
    private void showRetryDialog() {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.custom_submit_error_dialog);

        //Title...
        TextView text = dialog.findViewById(R.id.txt_dl);
        text.setTypeface(AppUtils.getHeaderTypeface(this));

        //Dialog Content...
        text = dialog.findViewById(R.id.txt_dialog);
        text.setTypeface(AppUtils.getTextTypeface(this));

        //Button - Send email...
        Button dialogButton = dialog.findViewById(R.id.btn_dialog);
        dialogButton.setTypeface(AppUtils.getTextTypeface(this));
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Destroys any banner when ads cannot be requested or app.isConsentGiven() returns true.
     * Otherwise it loads the banner into ll_adView just once, using the placement id stored in the
     * app preferences, or 0 if none is stored. Called from onCreate and from the callback given to
     * registerActivity.
     */
    private void updateBannerAd(boolean canRequestAds) {
        if (app == null || app.adManager == null) {
            return;
        }

        if (!canRequestAds || app.isConsentGiven()) {
            if (bannerAd != null) {
                bannerAd.destroy();
                bannerAd = null;
            }
            return;
        }

        if (bannerAd == null) {
            int bannerPlacementId = app.preferences.getInt(AdPlacement.DESIGNER_INVITATION_ACTIVITY_TOP_BANNER, 0);
            bannerAd = app.adManager.loadBanner(findViewById(R.id.ll_adView), bannerPlacementId, true);
        }
    }

    @Override
    public void onDestroy() {
        if (app != null) {
            app.unregisterActivity(this);
        }
        super.onDestroy();
        tabHost = null;
        viewPager = null;
        pagerAdapter = null;

        if (generationTask != null) {
            if (generationTask.getStatus() == AsyncTask.Status.PENDING) {
                generationTask.cancel(true);
                generationTask = null;
            }
            if (generationTask.getStatus() == AsyncTask.Status.RUNNING) {
                generationTask.cancel(true);
                generationTask = null;
            }
        }
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (app != null) {
            app.unregisterActivity(this);
        }
        if (bannerAd != null) {
            bannerAd.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyEdgeToEdge();
        if (app != null && app.isConsentGiven()) {
            if (bannerAd != null) {
                bannerAd.destroy();
                bannerAd = null;
            }
        } else if (bannerAd != null) {
            bannerAd.resume();
        }
        if (app != null) {
            app.registerActivity(this, canAdsLoad -> updateBannerAd(canAdsLoad));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("analyticsDesignerOpened", openedTracked);
        outState.putLong("analyticsDesignerGeneration", generationCounter);
        outState.putLong("analyticsAwaitingDesignerGeneration", awaitingGenerationId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyEdgeToEdge();
            if (viewPager != null) {
                viewPager.post(() -> {
                    trackOpened();
                    trackSuccess();
                });
            }
        }
    }
}
