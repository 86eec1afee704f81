/*
 * Hosts the template picker: a ViewPager of category pages built from CategoryPagerAdapter,
 * mirrored by a MaterialTabHost whose selection stays in step with the pager but which is hidden
 * once built. onCreate sets up the window and reads the "edit" extra, and only then builds the
 * tabs, because the adapter takes the edit mode when it is created. onResume reloads the first
 * page when the shared "isChanged" preference is true, then clears it. A top banner ad follows the
 * application's ad state through a callback registered in onResume and unregistered in onPause and
 * onDestroy. A one-time "templates_opened" event is logged once the current page has visibly
 * finished loading.
 */
package com.torrolin.invitationcardmaker.main;

import common.AdPlacement;
import common.ErrorLogger;
import common.EventTracker;

import it.neokree.materialtabs.MaterialTab;
import it.neokree.materialtabs.MaterialTabListener;

import ads.BannerAdHandle;

import util.EdgeToEdgeUtils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.torrolin.invitationcardmaker.InvitationCardMakerApplication;
import com.torrolin.invitationcardmaker.R;

import it.neokree.materialtabs.MaterialTabHost;

import java.lang.reflect.Field;

import app.adapter.CategoryPagerAdapter;

public class TemplatesActivity extends Activity implements MaterialTabListener {


    MaterialTabHost tabHost;
    ViewPager viewPager;
    CategoryPagerAdapter pagerAdapter;

    SharedPreferences preferences;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Copy of the "isChanged" preference, read on each resume.
     */
    boolean changed = false;
    /**
     * Passed to the adapter in setupTabs; replaced by the "edit" extra whenever the intent has
     * extras.
     */
    String editMode = "USER";

    private InvitationCardMakerApplication app = null;
    private BannerAdHandle bannerAd = null;
    /**
     * Makes logTemplatesOpened fire at most once; saved in onSaveInstanceState so recreating the
     * activity does not log again.
     */
    private boolean analyticsEntryLogged = false;

    private Typeface fontTypeface;
    private Typeface headerTypeface;

    private void setupTabs()
    {
        tabHost = this.findViewById(R.id.tabHost); //link this tab host to our layout variable

        viewPager = this.findViewById(R.id.viewPager);
        // ViewPager raises limits below 1 to its default of 1, so neighbouring pages are still
        // kept alive.
        viewPager.setOffscreenPageLimit(0);

        // Create an adapter that when requested, will return a fragment representing an object in the collection
        pagerAdapter = new CategoryPagerAdapter(this, getFragmentManager(), editMode);

        pagerAdapter.notifyDataSetChanged();

        viewPager.setAdapter(pagerAdapter);

        // Pager-to-tab sync; onTabSelected handles the other direction.
        ViewPager.SimpleOnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position){ //when viewpager we selet the page, we also selected the tab in the tabhost
                tabHost.setSelectedNavigationItem(position);
            }
        };

        viewPager.setOnPageChangeListener(listener); //set the viewPager onchange listener

        for (int i = 0; i < pagerAdapter.getCount(); i++)
        {
            MaterialTab tab = new MaterialTab(this, false);

            tabHost.addTab(tab.setText(pagerAdapter.getPageTitle(i)).setTabListener(this));

            // The tab's text view is private, so its typeface is set through reflection
            try
            {
                Field field = MaterialTab.class.getDeclaredField("f");
                field.setAccessible(true);
                TextView tv = (TextView) field.get(tab);
                tv.setTypeface(fontTypeface);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                // On failure the tab keeps its default typeface and setup goes on with the next
                // tab.
                ErrorLogger.logException(ex, "Exception: initUI()");
            }

        }

        // The tabs stay in sync but hidden, so pages are changed by swiping.
        tabHost.setVisibility(View.GONE);
    }

    public void onTabReselected(MaterialTab tab)
    {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Forwards the result only to the fragment of the visible page, and only once the pager
        // has created page views.
        if(viewPager.getChildCount() != 0){
            Fragment frag = pagerAdapter.getFragment(viewPager.getCurrentItem());
            frag.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onTabUnselected(MaterialTab tab)
    {

    }


    @Override
    public void onTabSelected(MaterialTab tab) {
        // Guards against tab callbacks arriving before setupTabs has created the pager.
        if(viewPager != null)
            viewPager.setCurrentItem(tab.getPosition(), true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null on first launch, so logging starts out pending.
        analyticsEntryLogged = savedInstanceState != null
                && savedInstanceState.getBoolean("analyticsTemplatesEntryLogged", false);


        android.view.Window window = getWindow();
        window.setNavigationBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.header));



        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false);
            window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.header));

            // Safe initialization of the controller
            androidx.core.view.WindowInsetsControllerCompat windowInsetsController =
                    new androidx.core.view.WindowInsetsControllerCompat(window, window.getDecorView());

            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            windowInsetsController.show(androidx.core.view.WindowInsetsCompat.Type.statusBars() | androidx.core.view.WindowInsetsCompat.Type.navigationBars());

            windowInsetsController.setAppearanceLightStatusBars(false);
            windowInsetsController.setAppearanceLightNavigationBars(false);
        } else {
            // Must come before setContentView, which this method calls further down; window
            // features cannot be requested after content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.activity_temp);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // The 15 is passed unchanged to EdgeToEdgeUtils.applyInsets, which is given the root
            // layout here.
            EdgeToEdgeUtils.applyInsets(findViewById(R.id.linLayoutTemp), 15);
        }


        fontTypeface = AppUtils.getTextTypeface(this);
        headerTypeface = AppUtils.getHeaderTypeface(this);






        preferences = this.getSharedPreferences("MY_PREFS_NAME", MODE_PRIVATE);

        prefsEditor = this.getSharedPreferences("MY_PREFS_NAME", MODE_PRIVATE).edit();
        // Starts each creation with the flag cleared, so onResume reloads only if the flag is set
        // to true after this point.
        prefsEditor.putBoolean("isChanged", false);
        prefsEditor.commit();

        if (getApplication() instanceof InvitationCardMakerApplication) {
            app = (InvitationCardMakerApplication) getApplication();
        }
        if (app != null) {
            // Sets the initial banner state; later changes come through the callback registered in
            // onResume.
            updateBanner(app.adManager != null && app.adManager.isAdsEnabled());
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            // Read before setupTabs so the adapter gets the requested mode.
            editMode = bundle.getString("edit");

        }

        TextView textView = findViewById(R.id.dialogHeader );
        textView.setTypeface(headerTypeface);

        setupTabs();

        if (viewPager != null) {
            // This listener is never removed, but the method returns at once after the first
            // successful log.
            viewPager.getViewTreeObserver().addOnGlobalLayoutListener(this::logTemplatesOpened);
        }

        ImageButton backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                onBackPressed();

            }
        });


    }

    @Override
    protected void onDestroy() {
        if (app != null) {
            // Unregistered before super.onDestroy, matching onPause, so no banner update reaches a
            // destroyed activity.
            app.unregisterActivity(this);
        }
        super.onDestroy();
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
        applyWindowInsets();

        if (!analyticsEntryLogged && viewPager != null) {
            viewPager.post(this::logTemplatesOpened);
        }

        // With consent given, an existing banner is destroyed rather than resumed, the same rule
        // updateBanner applies.
        if (app == null || !app.isConsentGiven()) {
            if (bannerAd != null) {
                bannerAd.resume();
            }
        } else if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
        if (app != null) {
            // The callback re-runs updateBanner whenever the application passes a new show/hide
            // decision.
            app.registerActivity(this,
                    this::updateBanner);
        }


        changed = preferences.getBoolean("isChanged", false);

        // When true: select the first tab and page, refresh the adapter, reload that page's
        // templates, then clear the flag so the reload happens once per time it is set.
        if (changed == true) {

            tabHost.setSelectedNavigationItem(0);

            pagerAdapter.notifyDataSetChanged();

            viewPager.setCurrentItem(0, true);

            Fragment frag = pagerAdapter.getFragment(viewPager.getCurrentItem());
            // Only TemplateListFragment pages can be reloaded; other fragment types are left as
            // they are.
            if (frag instanceof TemplateListFragment) {
                TemplateListFragment templatesFragment = (TemplateListFragment) frag;
                templatesFragment.reloadTemplates();
            }


            viewPager.postInvalidate();
            prefsEditor.putBoolean("isChanged", false);
            prefsEditor.commit();
        }


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("analyticsTemplatesEntryLogged", analyticsEntryLogged);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Insets are reapplied on focus as well as resume; logging is retried here because
            // logTemplatesOpened needs the pager to have window focus.
            applyWindowInsets();
            if (!analyticsEntryLogged && viewPager != null) {
                viewPager.post(this::logTemplatesOpened);
            }
        }
    }

    private void applyWindowInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            EdgeToEdgeUtils.reapplyInsets(findViewById(R.id.linLayoutTemp));
        }
    }

    private void updateBanner(boolean showBanner) {
        // Without the application or its ad manager, the banner is left as it is.
        if (app == null || app.adManager == null) {
            return;
        }
        // A banner is created only when showing is requested and consent is not given; in every
        // other case an existing banner is destroyed.
        if (showBanner && !app.isConsentGiven()) {
            if (bannerAd == null) {
                // The placement comes from the application's preferences and is 0 when no value is
                // stored.
                int bannerPlacement = app.preferences.getInt(
                        AdPlacement.TEMPLATES_ACTIVITY_TOP_BANNER, 0);
                bannerAd = app.adManager.loadBanner(
                        findViewById(R.id.ad_view), bannerPlacement, true);
            }
        } else if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
    }

    private void logTemplatesOpened() {
        // Bails out, to be retried by the next layout pass, resume or focus gain, until the pager
        // is shown and focused.
        if (analyticsEntryLogged || isFinishing() || viewPager == null
                || pagerAdapter == null || !viewPager.isShown()
                || !viewPager.hasWindowFocus()) {
            return;
        }

        // Finds the current page's fragment by a tag built from the pager id and index; for
        // example, pager id 7 on page 2 gives "android:switcher:7:2".
        Fragment frag = getFragmentManager().findFragmentByTag(
                "android:switcher:" + viewPager.getId() + ":" + viewPager.getCurrentItem());
        if (!(frag instanceof TemplateListFragment)) {
            return;
        }

        View view = frag == null ? null : frag.getView();
        // A page that is detached, hidden or not yet measured is not counted as opened.
        if (view == null || !view.isShown()
                || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }

        RecyclerView grid = view.findViewById(R.id.recyclerView);
        View loading = view.findViewById(R.id.progress_bar);
        View empty = view.findViewById(R.id.lay_dialog);
        boolean hasItems = grid != null && grid.getAdapter() != null
                && grid.getAdapter().getItemCount() > 0;
        boolean showsEmpty = empty != null && empty.isShown();

        // Logs only when the grid has a size, the page shows either items or its empty layout, and
        // the progress bar is not visible, so a page that is still loading is not counted.
        if (grid != null && grid.getWidth() > 0 && grid.getHeight() > 0
                && (hasItems || showsEmpty)
                && (loading == null || loading.getVisibility() != View.VISIBLE)) {
            analyticsEntryLogged = true;
            EventTracker.logEvent(this, "templates_opened");
        }
    }

}
