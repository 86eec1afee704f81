/*
 * Lets the user pick a card background and an aspect ratio, then returns the choice to the calling
 * activity as a result and finishes. Picks arrive through applyBackground, applyAlternateGradient
 * and applyGradient, and all three end in onBackgroundSelected and sendResult. An image URI from
 * request 9062 or 9072 goes to onImagePicked, which starts CropActivity under request 4, and a
 * complete crop result is returned directly from onActivityResult. The ratio string comes from the
 * launch extras or from the sliding RatioFragment panel, and every path sends it along. Listeners
 * on the tab host and the pager keep the two in step, and the banner ad follows the lifecycle and
 * the application's ad callbacks.
 */
package com.torrolin.invitationcardmaker.main;

import common.AdPlacement;
import common.ErrorLogger;
import common.PagerScroller;
import common.PagerTransformer;
import common.ScreenMetrics;
import common.ShareListener;

import it.neokree.materialtabs.MaterialTab;
import it.neokree.materialtabs.MaterialTabListener;

import ads.BannerAdHandle;

import util.DeviceUtils;
import util.EdgeToEdgeUtils;
import util.ShareHelper;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torrolin.invitationcardmaker.InvitationCardMakerApplication;
import com.torrolin.invitationcardmaker.R;

import it.neokree.materialtabs.MaterialTabHost;

import java.io.File;
import java.lang.reflect.Field;

import listener.ImagePickListener;

import ratio.RatioFragment;
import ratio.RatioListener;

/**
 * Implements every listener the pages and the ratio panel report to, and getItem hands this
 * instance to the gradient and color pages, so all picks land in this one object.
 */
public class SelectImageTwoActivity extends AppCompatActivity implements MaterialTabListener, View.OnClickListener, GradientStyleListener, RatioListener, ImagePickListener {

    private MaterialTabHost mTabHost;
    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    private TextView ratioText;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    private RelativeLayout panelLayout;
    /**
     * The request-9062 result is read from this file, not from the result intent; onCreate places
     * it as temp.jpg in the app's external files directory.
     */
    private File tempFile;
    private float screenWidth;
    private float screenHeight;
    private Typeface titleTypeFace;
    private Typeface boldTypeface;
    private RelativeLayout mainPanel;
    /**
     * resourceName, color and typeGradient hold the latest pick for sendResult; color and
     * typeGradient start as empty strings rather than null, though onCreate may overwrite
     * typeGradient from the extras.
     */
    private String resourceName, profile, color = "", typeGradient = "";
    /**
     * gradientOrientation is the picked value sent back; savedOrientation comes from the launch
     * extras and only seeds the gradient page.
     */
    private GradientDrawable.Orientation gradientOrientation, savedOrientation;
    /**
     * Holds either "w:h" or, after onSizeSelected, "w:h:pixelWidth:pixelHeight", for example
     * "16:9:1920:1080"; CropActivity and the result intent receive it in whichever form it has.
     */
    private String ratio = "1:1";
    /**
     * Passed to the background page under the key "backgrndName" when getItem builds that page.
     */
    private String backgroundName = "";
    /**
     * colorArray is the picked gradient sent back; savedColorArray comes from the launch extras
     * and seeds the gradient page.
     */
    private int[] colorArray = null, savedColorArray = null;
    /**
     * Seeded from the extras for the gradient page, then replaced by the picked value in
     * onBackgroundSelected.
     */
    int progRadius = 0;
    private String hexColor = "";
    private InvitationCardMakerApplication app = null;
    boolean flag = false;
    BackgroundFragment backgroundFragment = null;
    TextureFragment textureFragment = null;
    CameraFragment cameraFragment = null;
    ColorFragment colorFragment = null;
    GradientFragment gradientFragment = null;
    /**
     * False while the user must choose a first ratio; togglePanel then keeps the panel open and
     * hands back to the default back handling instead. Both ratio callbacks set it to true again.
     */
    private boolean panelEnabled = true;
    /**
     * Set from a request-4 crop result. sendResult forwards these too, so they stay null or zero
     * unless an earlier crop result arrived without a URI or bounds.
     */
    Uri resultUri = null;
    Rect sourceBounds = null;
    int bitWidth = 0, bitHeight = 0;
    /**
     * Lives inside the ratio panel and is added in onCreate; onActivityResult forwards results to
     * it.
     */
    RatioFragment ratioFragment = null;
    private BannerAdHandle bannerHandle = null;
    /**
     * Kept in a field so dispatchBackPress can switch it off while it hands a back press to the
     * dispatcher.
     */
    private OnBackPressedCallback backCallback;


    /**
     * Returns the chosen background to the calling activity.
     *
     * @param cardRatio   is a String value of ratio.
     * @param profileType is a String value of profile.
     */
    private void sendResult(String cardRatio, String profileType) {
        // Packs the current pick into the result extras. The keys "colorArr", "typeGradient",
        // "orintation" and "prog_radious" are the same ones onCreate reads from the launch extras,
        // so a change to one side must be matched on the other.
        Bundle bundle = new Bundle();
        bundle.putString("ratio", cardRatio);
        bundle.putString("resourceName", resourceName);
        bundle.putString("profile", profileType);
        bundle.putString("color", color);
        bundle.putString("typeGradient", typeGradient);
        bundle.putIntArray("colorArr", colorArray);
        // Orientation is an enum and so goes in as Serializable; it is null when no gradient was
        // picked.
        bundle.putSerializable("orintation", gradientOrientation);
        bundle.putInt("prog_radious", progRadius);
        Intent result = new Intent();
        result.putExtras(bundle);
        result.setData(resultUri);
        result.setSourceBounds(sourceBounds);
        result.putExtra("bitWidth", bitWidth);
        result.putExtra("bitHeight", bitHeight);
        // The result must be set before finish so the caller receives it.
        setResult(RESULT_OK, result);
        finish();
    }

    private void changePagerScroller() {
        // If the field lookup or the set fails, the exception is only logged and the pager keeps
        // the scroller it already has.
        try {
            // ViewPager keeps its scroller private, so replace it via reflection
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            PagerScroller scroller = new PagerScroller(mViewPager.getContext());
            mScroller.set(mViewPager, scroller);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("texting", "error of change scroller ", e);
            ErrorLogger.logException(e, "Exception: changePagerScroller()");
        }
    }

    /**
     * Positions 0 to 4 must stay in the same order as the tabs added in onCreate and as the
     * setCurrentItem indexes that onCreate picks from the profile extra.
     */
    private class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment exists yet for a position. Each
         * branch stores the new instance in its field, and onBackgroundsUpdated, onRatioSelected
         * and onActivityResult reach the pages through those fields.
         */
        @Override
        public Fragment getItem(int num) {
            if (num == 0) {
                backgroundFragment = new BackgroundFragment();
                Bundle args = new Bundle();
                args.putString("backgrndName", backgroundName);
                backgroundFragment.setArguments(args);
                return backgroundFragment;
            }

            if (num == 1) {
                textureFragment = new TextureFragment();
                return textureFragment;
            }

            if (num == 2) {
                cameraFragment = new CameraFragment();
                return cameraFragment;
            }

            if (num == 3) {
                gradientFragment = new GradientFragment();
                gradientFragment.attachContext(SelectImageTwoActivity.this);
                // The gradient page gets the restored state twice, once directly through restore
                // and once in its arguments, together with the current ratio.
                gradientFragment.restore(typeGradient, savedColorArray, savedOrientation, progRadius);
                Bundle args = new Bundle();
                args.putString("ratio", ratio);
                args.putString("typeGradient", typeGradient);
                args.putIntArray("colorArr", savedColorArray);
                args.putSerializable("orintation", savedOrientation);
                args.putInt("prog_radious", progRadius);
                gradientFragment.setArguments(args);
                return gradientFragment;
            }

            if (num == 4) {
                colorFragment = new ColorFragment();
                colorFragment.setContext(SelectImageTwoActivity.this);
                // The hex color reaches the page both through the setter and through the
                // "hexColor" argument.
                colorFragment.setColorFromHex(hexColor);
                Bundle args = new Bundle();
                args.putString("hexColor", hexColor);
                colorFragment.setArguments(args);
                return colorFragment;
            }

            // Only reached for positions outside 0 to 4, which getCount excludes.
            return null;
        }

        @Override
        public int getCount() {
            // Must equal the number of tabs added in onCreate and the number of branches in
            // getItem.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Uses the same string resources and typeface as the tabs built in onCreate.
            if (position == 0)
                return DeviceUtils.getStyledText(SelectImageTwoActivity.this, boldTypeface, R.string.background);

            if (position == 1)
                return DeviceUtils.getStyledText(SelectImageTwoActivity.this, boldTypeface, R.string.texture);

            if (position == 2)
                return DeviceUtils.getStyledText(SelectImageTwoActivity.this, boldTypeface, R.string.solid);

            if (position == 3)
                return DeviceUtils.getStyledText(SelectImageTwoActivity.this, boldTypeface, R.string.gradient);

            if (position == 4)
                return DeviceUtils.getStyledText(SelectImageTwoActivity.this, boldTypeface, R.string.Hex);

            return "";
        }
    }

    /**
     * Called last in onDestroy, after super.onDestroy and the banner teardown.
     */
    public void freeMemory() {
        try {
            backgroundFragment = null;
            textureFragment = null;
            cameraFragment = null;
            colorFragment = null;
            gradientFragment = null;
            mTabHost = null;
            mViewPager = null;
            ratioFragment = null;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(e, "Exception: freeMemory()");
        }
    }

    /**
     * Euclid's algorithm by recursion, ending when the remainder is zero; gcd(1920, 1080) goes to
     * (1080, 840), (840, 240), (240, 120), (120, 0) and returns 120.
     */
    private int gcd(int p, int q) {
        if (q == 0) {
            return p;
        }
        return gcd(q, p % q);
    }

    /**
     * Back press and the back button both land here: an open panel that the user may close is slid
     * out, and in every other case the press goes to the default handling.
     */
    private void togglePanel() {
        if (panelLayout.getVisibility() == View.VISIBLE && panelEnabled) {
            panelLayout.startAnimation(slideOutAnimation);
            panelLayout.setVisibility(View.GONE);
            applyInsets();
        } else {
            // The callback that called togglePanel is switched off during this dispatch, so the
            // press reaches the next handler and does not loop back here.
            dispatchBackPress();
        }
    }

    /**
     * Any page change selects the matching tab and slides out an open ratio panel.
     */
    private void setupViewPager() {
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        mPagerAdapter.notifyDataSetChanged();
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                mTabHost.setSelectedNavigationItem(position);
                if (panelLayout.getVisibility() == View.VISIBLE) {
                    panelLayout.startAnimation(slideOutAnimation);
                    panelLayout.setVisibility(View.GONE);
                }
            }
        });
        mViewPager.setPageTransformer(true, new PagerTransformer());
        // The scroller is replaced after the adapter and the transformer are set.
        changePagerScroller();
    }

    @Override
    public void onTabSelected(MaterialTab tab) {
        // mViewPager is null once freeMemory has run.
        if (mViewPager != null) {
            mViewPager.setCurrentItem(tab.getPosition(), true);
        }

    }

    @Override
    public void onTabReselected(MaterialTab tab) {

    }

    @Override
    public void onTabUnselected(MaterialTab tab) {

    }

    /**
     * Insets are reapplied only on Android 15 and later, the same versions for which onCreate
     * turns on edge-to-edge layout.
     */
    private void applyInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            View mainLayout = findViewById(R.id.create_card_layout_s);
            EdgeToEdgeUtils.reapplyInsets(mainLayout);
        }
    }

    /**
     * Shown when an image URI is null or when a crop result lacks a URI or bounds; tapping OK or
     * cancelling dismisses it.
     */
    private void showErrorDialog() {
        final Dialog errorDialog = new Dialog(SelectImageTwoActivity.this, android.R.style.Theme_DeviceDefault_Dialog);
        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorDialog.setCancelable(true);
        errorDialog.setContentView(R.layout.slidemenu_dialog_for_ram_error);

        TextView titleText = errorDialog.findViewById(R.id.txtversion);
        titleText.setText(getResources().getString(R.string.error_title));

        TextView textView = errorDialog.findViewById(R.id.textView6);
        textView.setText(getResources().getString(R.string.texture_error_msg));

        Button okButton = errorDialog.findViewById(R.id.imgok);
        okButton.setTypeface(boldTypeface, Typeface.BOLD);
        okButton.setOnClickListener(v -> errorDialog.dismiss());

        errorDialog.show();
    }

    /**
     * Results go first to ShareHelper and the pages, then request 4 (crop) returns to the caller,
     * while requests 9062 and 9072 start a crop.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        ShareHelper.handleActivityResult(this, requestCode, responseCode, this, new ShareListener());
        ShareHelper.handleActivityResultData(this, requestCode, responseCode, data, this, new ShareListener());
        // The three forwards share one try, so an exception in one skips the ones after it.
        try {
            backgroundFragment.onActivityResult(requestCode, responseCode, data);
            textureFragment.onActivityResult(requestCode, responseCode, data);
            ratioFragment.onActivityResult(requestCode, responseCode, data);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(e, "Exception: onActivityResult");
        }

        if (responseCode == RESULT_OK) {
            if (data != null) {
                // Crop result: the caller receives the cropped image, not a background pick.
                if (requestCode == 4) {
                    resultUri = data.getData();

                    sourceBounds = data.getSourceBounds();
                    bitWidth = data.getIntExtra("bitWidth", 0);
                    bitHeight = data.getIntExtra("bitHeight", 0);

                    // Both the URI and the crop bounds are needed; if either is missing, the error
                    // dialog is shown and the activity stays open.
                    if (resultUri != null && sourceBounds != null) {

                        Bundle bundle = new Bundle();
                        bundle.putString("ratio", ratio);
                        // The profile "no" marks an image result; when it comes back in the launch
                        // extras, onCreate restores the saved fields but selects no page.
                        bundle.putString("profile", "no");
                        bundle.putInt("bitWidth", bitWidth);
                        bundle.putInt("bitHeight", bitHeight);
                        Intent result = new Intent();
                        result.putExtras(bundle);
                        result.setData(resultUri);
                        result.setSourceBounds(sourceBounds);
                        setResult(RESULT_OK, result);
                        finish();

                    } else {
                        showErrorDialog();
                    }
                }
            }
            // This check sits outside the data null test because the photo is read from tempFile,
            // not from the intent.
            if (requestCode == 9062) {
                // The camera tab's photo was written to tempFile.
                onImagePicked(Uri.fromFile(tempFile));
            } else if (data != null && requestCode == 9072) {
                // A null URI here reaches onImagePicked, which shows the error dialog.
                onImagePicked(data.getData());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The ratio label slides the panel in, and the back button goes through the same
        // togglePanel path as a system back press.
        switch (v.getId()) {

            case R.id.ratio:
                panelLayout.startAnimation(slideInAnimation);
                panelLayout.setVisibility(View.VISIBLE);
                break;

            case R.id.back_button_s:
                togglePanel();
                break;
        }
        // Runs after any click, since both branches can change what is on screen.
        applyInsets();
    }

    /**
     * Configures the window, builds the tabs, pager and ratio panel, then restores the previous
     * pick and ratio from the launch extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Navigation bar uses the window background color
        Window w = getWindow();
        w.setNavigationBarColor(
                ContextCompat.getColor(this, R.color.window_background));

        // On Android 15 and later the layout runs edge-to-edge with visible bars and dark-themed
        // bar icons; older versions go full screen with no title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(w, false);
            w.setStatusBarColor(ContextCompat.getColor(this, R.color.window_background));
            WindowInsetsControllerCompat controller =
                    new WindowInsetsControllerCompat(w, w.getDecorView());
            w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            controller.show(WindowInsetsCompat.Type.statusBars()
                    | WindowInsetsCompat.Type.navigationBars());
            controller.setAppearanceLightStatusBars(false);
            controller.setAppearanceLightNavigationBars(false);
        } else {
            // requestWindowFeature must run before setContentView, or the framework throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow()
                    .setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_select_image_s);
        // Back presses go through togglePanel first, so an open panel closes before the activity
        // does.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                togglePanel();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            View mainLayout = findViewById(R.id.create_card_layout_s);
            EdgeToEdgeUtils.applyInsets(mainLayout, 15);
        }

        boldTypeface = AppUtils.getHeaderTypeface(this);
        titleTypeFace = AppUtils.getHeaderTypeface(this);

        mTabHost = findViewById(R.id.tabHost_s);
        mViewPager = findViewById(R.id.viewpager_s);

        if (getApplication() instanceof InvitationCardMakerApplication) {
            app = (InvitationCardMakerApplication) getApplication();
        }
        // The banner is set up only when the application object and its ad manager both exist.
        if (app != null && app.adManager != null) {
            updateBannerAd(app.adManager.isAdsEnabled());
        }


        // The tabs are added in the order that matches the adapter positions 0 to 4.
        MaterialTab backgroundTab = new MaterialTab(this, false);
        MaterialTab textureTab = new MaterialTab(this, false);
        MaterialTab solidTab = new MaterialTab(this, false);
        MaterialTab gradientTab = new MaterialTab(this, false);
        MaterialTab hexTab = new MaterialTab(this, false);

        // add tabs to tabHost
        mTabHost.addTab(backgroundTab.setText(DeviceUtils.getStyledText(this, boldTypeface, R.string.background)).setTabListener(this));
        mTabHost.addTab(textureTab.setText(DeviceUtils.getStyledText(this, boldTypeface, R.string.texture)).setTabListener(this));
        mTabHost.addTab(solidTab.setText(DeviceUtils.getStyledText(this, boldTypeface, R.string.solid)).setTabListener(this));
        mTabHost.addTab(gradientTab.setText(DeviceUtils.getStyledText(this, boldTypeface, R.string.gradient)).setTabListener(this));
        mTabHost.addTab(hexTab.setText(DeviceUtils.getStyledText(this, boldTypeface, R.string.Hex)).setTabListener(this));
        try {
            // The tab's text view is private, so its typeface is set via reflection
            Field f = MaterialTab.class.getDeclaredField("f");
            f.setAccessible(true);
            TextView textView = (TextView) f.get(backgroundTab);
            textView.setTypeface(boldTypeface, Typeface.BOLD);
            textView = (TextView) f.get(textureTab);
            textView.setTypeface(boldTypeface, Typeface.BOLD);
            textView = (TextView) f.get(solidTab);
            textView.setTypeface(boldTypeface, Typeface.BOLD);
            textView = (TextView) f.get(gradientTab);
            textView.setTypeface(boldTypeface, Typeface.BOLD);
            textView = (TextView) f.get(hexTab);
            textView.setTypeface(boldTypeface, Typeface.BOLD);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(e, "Exception: onCreate()");
        }

        setupViewPager();

        slideInAnimation = AppUtils.getShowAnimation(this);
        slideOutAnimation = AppUtils.getHideAnimation(this);

        ratioText = findViewById(R.id.ratio);
        panelLayout = findViewById(R.id.ratio_panel_s);
        mainPanel = findViewById(R.id.main_panel_s);

        ratioText.setOnClickListener(this);

        // RatioFragment is added through the platform FragmentManager, not the support one that
        // holds the pages.
        android.app.FragmentManager fragmentManager = getFragmentManager();
        ratioFragment = new RatioFragment();
        fragmentManager.beginTransaction().replace(R.id.ratio_panel_s, ratioFragment, "fragment").commit();

        Size screenSize = ScreenMetrics.getScreenSize(this);

        screenWidth = screenSize.getWidth();
        screenHeight = screenSize.getHeight();

        tempFile = new File(getExternalFilesDir(null), "temp.jpg");

        TextView txtTitle = findViewById(R.id.title_s);
        txtTitle.setTypeface(titleTypeFace);

        // The extras are read only when loadUserFrame is true; otherwise ratio stays at its "1:1"
        // default.
        if (getIntent().getBooleanExtra("loadUserFrame", false)) {
            Bundle extras = getIntent().getExtras();

            ratio = extras.getString("ratio");

            // Temp_Path opens page 2 and restores none of the saved gradient or color fields.
            if (extras.getString("profile").equals("Temp_Path")) {

                if (extras.getString("profile").equals("Temp_Path")) {
                    if (mViewPager != null)
                        mViewPager.setCurrentItem(2, true);
                }

            } else {
                // getItem reads these fields when it builds the background, gradient and color
                // pages.
                savedColorArray = extras.getIntArray("colorArr");
                typeGradient = extras.getString("typeGradient");
                savedOrientation = (GradientDrawable.Orientation) extras.get("orintation");
                progRadius = extras.getInt("prog_radious");
                backgroundName = extras.getString("backgroundName");
                hexColor = extras.getString("hex");

                // The profile picks the starting page: Color is 4, Gradient is 3, Texture is 1,
                // any other value except "no" is 0, and "no" selects no page.
                if (!extras.getString("profile").equals("no")) {

                    if (extras.getString("profile").equals("Color")) {
                        if (mViewPager != null)
                            mViewPager.setCurrentItem(4, true);
                    } else if (extras.getString("profile").equals("Gradient")) {
                        if (mViewPager != null)
                            mViewPager.setCurrentItem(3, true);
                    } else if (extras.getString("profile").equals("Texture")) {
                        if (mViewPager != null)
                            mViewPager.setCurrentItem(1, true);
                    } else {
                        if (mViewPager != null)
                            mViewPager.setCurrentItem(0, true);
                    }
                }
            }
        }

        // An empty ratio becomes "1:1", and the panel opens with panelEnabled false, so the user
        // must pick a ratio before back can close it.
        if (("").equals(ratio = ratio.trim())) {
            ratio = "1:1";
            ratioText.setText(getResources().getString(R.string.ratio) + ": (1:1)");
            panelLayout.startAnimation(slideInAnimation);
            panelLayout.setVisibility(View.VISIBLE);
            panelEnabled = false;
        }

        // "16:9:1920:1080" has four parts and shows "1920 x 1080" pixels, while "4:5" has two and
        // shows "(4:5)"; a parse failure is logged and the label keeps its text.
        String prevRatio[] = ratio.split(":");
        try {
            if (prevRatio.length > 2) {
                int width = Integer.parseInt(prevRatio[2]);
                int height = Integer.parseInt(prevRatio[3]);
                ratioText.setText(getResources().getString(R.string.pixels) + ": " + width + " x " + height);
            } else {
                int width = Integer.parseInt(prevRatio[0]);
                int height = Integer.parseInt(prevRatio[1]);
                ratioText.setText(getResources().getString(R.string.ratio) + ": (" + width + ":" + height + ")");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(e, "Exception: prevRatio.split");
        }

        // Consume touches so they don't reach the views behind the panel
        panelLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Unregisters from the application, destroys the banner and then clears the page and view
     * references.
     */
    @Override
    protected void onDestroy() {
        if (app != null) {
            app.unregisterActivity(this);
        }
        super.onDestroy();
        if (bannerHandle != null) {
            bannerHandle.destroy();
            bannerHandle = null;
        }
        freeMemory();
    }

    /**
     * Unregisters here to pair with the registration in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (app != null) {
            app.unregisterActivity(this);
        }
        if (bannerHandle != null) {
            bannerHandle.pause();
        }
    }

    /**
     * When consent is reported, an existing banner is destroyed instead of resumed. Registering
     * hands updateBannerAd to the application, which pairs with the unregistration in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        applyInsets();
        if (app != null && app.isConsentGiven()) {
            if (bannerHandle != null) {
                bannerHandle.destroy();
                bannerHandle = null;
            }
        } else if (bannerHandle != null) {
            bannerHandle.resume();
        }

        if (app != null) {
            app.registerActivity(this, this::updateBannerAd);
        }
    }

    /**
     * Insets are applied again each time the window regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyInsets();
        }
    }

    /**
     * Refreshes the grids of the background and texture pages if they have been created.
     */
    public void onBackgroundsUpdated() {
        // A tab fragment is null until getItem creates it, and after the activity is recreated.
        if (backgroundFragment != null) backgroundFragment.refreshGrid();
        if (textureFragment != null) textureFragment.refreshGrid();
    }

    /**
     * Stores a plain "w:h" ratio, which drops any pixel size set before, closes the panel and
     * passes the new ratio to the gradient page.
     */
    @Override
    public void onRatioSelected(String ratio) {
        this.ratio = ratio;
        ratioText.setText(getResources().getString(R.string.ratio) + ": (" + ratio + ")");
        panelLayout.startAnimation(slideOutAnimation);
        panelLayout.setVisibility(View.GONE);
        if (gradientFragment != null) {
            gradientFragment.setRatio(this.ratio);
        }
        panelEnabled = true;
    }

    /**
     * Reduces a pixel size to its ratio and appends the size: "1920:1080" has a gcd of 120, giving
     * "16:9", and is stored as "16:9:1920:1080".
     */
    @Override
    public void onSizeSelected(String ratio) {
        String parts[] = ratio.split(":");
        int width = Integer.parseInt(parts[0]);
        int height = Integer.parseInt(parts[1]);
        int gcd = gcd(width, height);
        this.ratio = (width / gcd) + ":" + (height / gcd);
        this.ratio = this.ratio + ":" + width + ":" + height;
        ratioText.setText(getResources().getString(R.string.pixels) + ": " + width + " x " + height);
        panelLayout.startAnimation(slideOutAnimation);
        panelLayout.setVisibility(View.GONE);
        if (gradientFragment != null) {
            gradientFragment.setRatio(this.ratio);
        }
        panelEnabled = true;
    }

    /**
     * Sends the image to CropActivity with the current ratio; the crop comes back as request 4 in
     * onActivityResult.
     */
    @Override
    public void onImagePicked(Uri uri) {
        if (uri != null) {
            Intent intent = new Intent(this, CropActivity.class);
            intent.putExtra("ratio", this.ratio);
            intent.setData(uri);
            startActivityForResult(intent, 4);
        } else {
            showErrorDialog();
        }
    }

    /**
     * Every background pick ends here: the values are stored in the fields sendResult reads, then
     * the activity finishes with the current ratio.
     */
    public void onBackgroundSelected(
            String resourceName,
            String profile,
            String color,
            GradientDrawable.Orientation gradientOrientation,
            int[] colorArray,
            String gradientType,
            int progressRadius,
            String bgType) {
        this.resourceName = resourceName;
        this.profile = profile;
        this.color = color;
        this.colorArray = colorArray;
        this.gradientOrientation = gradientOrientation;
        typeGradient = gradientType;
        progRadius = progressRadius;
        sendResult(ratio, profile);
    }

    /**
     * Until the ad callback runs, nothing is stored and the activity stays open.
     */
    @Override
    public void applyGradient(String resourceName, String profile, String color, GradientDrawable.Orientation gradientOrientation, int[] colorArray, String gradientType, int progressRadius, String bgType) {
        // A locked item: applied only once the rewarded ad is watched.
        AppUtils.showRewardedAd(this, () -> onBackgroundSelected(resourceName, profile, color, gradientOrientation, colorArray, gradientType, progressRadius, bgType));
    }

    /**
     * Applies the gradient at once, with no rewarded ad.
     */
    @Override
    public void applyAlternateGradient(String resourceName, String profile, String color, GradientDrawable.Orientation gradientOrientation, int[] colorArray, String gradientType, int progressRadius, String bgType) {
        onBackgroundSelected(resourceName, profile, color, gradientOrientation, colorArray, gradientType, progressRadius, bgType);
    }

    /**
     * Applies the background at once, with no rewarded ad.
     */
    @Override
    public void applyBackground(String resourceName, String profile, String color, GradientDrawable.Orientation gradientOrientation, int[] colorArray, String gradientType, int progressRadius, String bgType) {
        onBackgroundSelected(resourceName, profile, color, gradientOrientation, colorArray, gradientType, progressRadius, bgType);
    }

    /**
     * The finally block switches the callback back on even if the dispatch throws, so later back
     * presses still go through togglePanel.
     */
    private void dispatchBackPress() {
        androidx.activity.OnBackPressedDispatcher dispatcher = getOnBackPressedDispatcher();
        backCallback.setEnabled(false);
        try {
            dispatcher.onBackPressed();
        } finally {
            backCallback.setEnabled(true);
        }
    }

    /**
     * Called from onCreate and, through the registration in onResume, by the application when ad
     * readiness changes.
     */
    private void updateBannerAd(boolean adsReady) {
        if (app == null || app.adManager == null) {
            return;
        }
        // A banner is created only once, when ads are ready and consent is not reported. Any other
        // state removes an existing banner.
        if (adsReady && !app.isConsentGiven()) {
            if (bannerHandle == null) {
                // The stored variant for this placement, or 0 when none is stored, is passed to
                // loadBanner.
                int variant = app.preferences.getInt(AdPlacement.SELECT_IMAGE_TWO_ACTIVITY_TOP_BANNER, 0);
                bannerHandle = app.adManager.loadBanner(findViewById(R.id.adContainer_s), variant, true);
            }
        } else if (bannerHandle != null) {
            bannerHandle.destroy();
            bannerHandle = null;
        }
    }
	
}
