/*
 * Lets the user choose a card background and a canvas ratio, then opens the poster editor with
 * that choice. A ViewPager of five fragments, kept in step with a MaterialTabHost, offers the
 * background sources. The fragments report back through the listener methods implemented here, and
 * a RatioFragment shown in a sliding panel reports the chosen ratio. Picked images go to
 * CropActivity under cropRequestCode; the crop result's URI, bounds and bitmap size are stored in
 * fields before launchPosterActivity forwards them with the gradient and color state. onResume
 * registers the banner callback with the application, and onPause and onDestroy unregister it.
 */
package com.torrolin.invitationcardmaker.main;

import common.AdPlacement;
import common.ErrorLogger;
import common.PagerTransformer;
import common.ScreenMetrics;
import common.ShareListener;
import common.PagerScroller;

import it.neokree.materialtabs.MaterialTab;
import it.neokree.materialtabs.MaterialTabListener;

import ads.AdController;
import ads.BannerAdHandle;

import util.DeviceUtils;
import util.EdgeToEdgeUtils;
import util.ShareHelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import ratio.RatioListener;
import ratio.RatioFragment;

import listener.ImagePickListener;

/**
 * Implements the tab, click, gradient, ratio and image-pick callbacks itself, so every fragment
 * result lands in the same fields that launchPosterActivity later reads.
 */
public class SelectImageActivity extends AppCompatActivity implements MaterialTabListener, View.OnClickListener, GradientStyleListener, RatioListener, ImagePickListener {

    private TextView ratioText;
    MaterialTabHost tabHost;
    private OnBackPressedCallback backCallback;
    private Typeface typeface, titleTypeface;
    ViewPager viewPager;
    ImagePagerAdapter pagerAdapter;
    private Animation showAnimation, hideAnimation;
    RelativeLayout panelLayout;
    float screenWidth, screenHeight;
    File tempFile;
    RelativeLayout overlayLayout;
    String profile;
    /**
     * Passed to startActivityForResult when opening CropActivity; onActivityResult reads the crop
     * result only under this code.
     */
    private final int cropRequestCode = 4;
    /**
     * When a successful result arrives with this code, the pager is rebuilt and returns to the
     * first tab.
     */
    private final int pickRequestCode = 1123;
    String resourceName = "";

    String hexColor = "";

    /**
     * Default two-stop gradient colors, replaced by onGradientSelected and sent to the poster
     * screen as the colorArr extra.
     */
    int[] colorArray = {Color.parseColor("#ffb400"), Color.parseColor("#f50c0c")};

    private GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;

    String gradientType = "LINEAR";

    int progressRadius = 50;
    /**
     * Holds either a plain ratio such as 1:1 from onRatioSelected or a four-part value such as
     * 9:16:1080:1920 from onSizeSelected. It goes unchanged to CropActivity, PosterActivity and
     * GradientFragment.
     */
    private String ratio = "1:1";

    /**
     * Set by either ratio callback; until then a back press does not just close the ratio panel
     * but leaves the screen (see hidePanelOrBack).
     */
    private boolean ratioSelected = false;

    private boolean pendingState = false;

    /**
     * The fragment fields are filled by ImagePagerAdapter.getItem as pages are created and cleared
     * in freeMemory, so each may be null.
     */
    BackgroundFragment backgroundFragment = null;
    TextureFragment textureFragment = null;
    CameraFragment cameraFragment = null;
    ColorFragment colorFragment = null;
    GradientFragment gradientFragment = null;
    RatioFragment ratioFragment = null;
    /**
     * Crop output kept between onActivityResult and launchPosterActivity: the URI, source bounds
     * and bitmap size from CropActivity's result intent.
     */
    Uri cropUri = null;
    Rect sourceBounds = null;
    int bitWidth = 0;
    int bitHeight = 0;
    private InvitationCardMakerApplication invitationApp = null;
    private BannerAdHandle bannerAd = null;


    /**
     * Hides the ratio panel if it is open, then packs every stored choice into the intent. The
     * extra keys, including orintation and prog_radious, are spelled as written here and must
     * match what PosterActivity reads.
     */
    private void launchPosterActivity(String cardRatio, String profileType) {
        if (panelLayout.getVisibility() == View.VISIBLE) {
            panelLayout.startAnimation(hideAnimation);
            panelLayout.setVisibility(View.GONE);
        }
        Intent intent = new Intent(SelectImageActivity.this, PosterActivity.class);
        intent.putExtra("ratio", cardRatio);
        intent.putExtra("resourceName", resourceName);
        intent.putExtra("profile", profileType);
        intent.putExtra("hex", hexColor);
        intent.putExtra("loadUserFrame", true);
        intent.putExtra("typeGradient",gradientType);
        intent.putExtra("colorArr",colorArray);
        intent.putExtra("orintation",orientation);
        intent.putExtra("prog_radious",progressRadius);
        // cropUri and sourceBounds hold the last crop result, or null when no crop has finished in
        // this activity. They are sent with every launch, including gradient and color launches.
        intent.setData(cropUri);
        intent.setSourceBounds(sourceBounds);
        intent.putExtra("bitWidth",bitWidth);
        intent.putExtra("bitHeight",bitHeight);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Both ShareHelper handlers see every result before the fragments and the activity's own
        // branches do.
        ShareHelper.handleActivityResult(SelectImageActivity.this, requestCode, resultCode, this, new ShareListener());
        ShareHelper.handleActivityResultData(SelectImageActivity.this, requestCode, resultCode, data, this, new ShareListener());

        // The result is forwarded to three fragments inside one try. If the first call throws, for
        // example because its field is still null, the later fragments are skipped and the
        // exception is logged.
        try {
            backgroundFragment.onActivityResult(requestCode, resultCode, data);
            textureFragment.onActivityResult(requestCode, resultCode, data);
            ratioFragment.onActivityResult(requestCode, resultCode, data);
        }catch (Exception e){
            e.printStackTrace();
            ErrorLogger.logException(e, "Exception: onActivityResult");
        }

        if (resultCode == Activity.RESULT_OK) {

            // For a crop result, both the URI and the source bounds are needed to open the poster
            // screen with the Temp_Path profile. If either is missing, the error dialog is shown
            // instead.
            if (data != null && requestCode == cropRequestCode) {

                cropUri = data.getData();
                sourceBounds = data.getSourceBounds();
                Bundle extras = data.getExtras();
                // bitWidth and bitHeight come from the result extras; getInt returns 0 for an
                // absent key.
                bitWidth = extras.getInt("bitWidth");
                bitHeight = extras.getInt("bitHeight");
                if (cropUri != null && sourceBounds != null) {
                    launchPosterActivity(ratio, "Temp_Path");
                }else{
                    showErrorDialog();
                }
            } else if (requestCode == pickRequestCode){
                // A fresh adapter recreates the pages through getItem, which replaces the stored
                // fragment references. The tab and the pager then return to page 0.
                tabHost.setSelectedNavigationItem(0);
                pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager());
                pagerAdapter.notifyDataSetChanged();
                viewPager.setAdapter(pagerAdapter);
                viewPager.setCurrentItem(0, true);
            } else if (requestCode == 9062) {
                // The camera tab's photo was written to tempFile.
                onImagePicked(Uri.fromFile(tempFile));
            } else if (data != null && requestCode == 9072) {
                // The picked URI starts the same crop flow through onImagePicked, where a null URI
                // shows the error dialog.
                onImagePicked(data.getData());
            }
        }
    }

    @Override
    public void onTabSelected(MaterialTab tab) {
        // viewPager is set to null in freeMemory after onDestroy, so late tab events are ignored.
        if (viewPager != null)
        viewPager.setCurrentItem(tab.getPosition(), true);
    }

    @Override
    public void onTabReselected(MaterialTab tab) {
    }

    @Override
    public void onTabUnselected(MaterialTab tab) {
    }

    @Override
    public void onClick(View v) {
        // The ratio label opens the panel, and the back button follows the same path as a system
        // back press. Insets are reapplied after any click.
        int id = v.getId();
        if (id == R.id.ratio_text) {
            panelLayout.startAnimation(showAnimation);
            panelLayout.setVisibility(View.VISIBLE);
        } else if (id == R.id.back_btn) {
            hidePanelOrBack();
        }
        applyEdgeToEdgeInsets();
    }

    /**
     * Builds each page on demand and records the new fragment in the matching activity field. This
     * is how onActivityResult, refreshFragments and the ratio callbacks reach the live pages.
     */
    private class ImagePagerAdapter extends FragmentPagerAdapter {
        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            Bundle bundle;
            // Indexes 0 to 4 map to the background, texture, camera, gradient and color pages.
            // getCount keeps requests within that range; any other index gets null.
            if (index == 0) {
                backgroundFragment = new BackgroundFragment();
                bundle = new Bundle();
                bundle.putString("backgrndName", "");
                backgroundFragment.setArguments(bundle);
                return backgroundFragment;
            }else if (index == 1) {
                textureFragment = new TextureFragment();
                return textureFragment;
            }else if (index == 2) {
                cameraFragment = new CameraFragment();
                return cameraFragment;
            }else if (index == 3) {
                // Of these arguments, only ratio carries the current state; later ratio changes
                // reach this fragment through setRatio.
                gradientFragment = new GradientFragment();
                bundle = new Bundle();
                bundle.putString("typeGradient",  "");
                bundle.putIntArray("colorArr",  null);
                bundle.putSerializable("orintation", null);
                bundle.putInt("prog_radious", 0);
                bundle.putString("ratio", ratio);
                gradientFragment.setArguments(bundle);
                return gradientFragment;
            }else if (index == 4) {
                colorFragment = new ColorFragment();
                // ColorFragment is given this activity directly through setContext, in addition to
                // its arguments.
                colorFragment.setContext(SelectImageActivity.this);
                bundle = new Bundle();
                bundle.putString("hexColor", "");
                colorFragment.setArguments(bundle);
                return colorFragment;
            }
            return null;
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) return DeviceUtils.getStyledText(SelectImageActivity.this, typeface, R.string.tab_title);
            else if (position == 1) return DeviceUtils.getStyledText(SelectImageActivity.this, typeface, R.string.tab_bckgrnd);
            else if (position == 2) return DeviceUtils.getStyledText(SelectImageActivity.this, typeface, R.string.tab_images);
            else if (position == 3) return DeviceUtils.getStyledText(SelectImageActivity.this, typeface, R.string.tab_shapes);
            else if (position == 4) return DeviceUtils.getStyledText(SelectImageActivity.this, typeface, R.string.tab_gradient);
            else if (position == 5) return DeviceUtils.getStyledText(SelectImageActivity.this, typeface, R.string.tab_color);
            return "";
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Window window = getWindow();
        int navigationBackground = ContextCompat.getColor(this, R.color.navigation_bar_background);
        window.setNavigationBarColor(navigationBackground);
        // On API 35 and above, the window draws behind visible system bars with light-on-dark
        // icons, and insets are handled through EdgeToEdgeUtils. Older versions use a title-less
        // fullscreen window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.navigation_bar_background));
            WindowInsetsControllerCompat insetsController =
                    new WindowInsetsControllerCompat(window, window.getDecorView());
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            insetsController.show(
                    WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
            insetsController.setAppearanceLightStatusBars(false);
            insetsController.setAppearanceLightNavigationBars(false);
        } else {
            // requestWindowFeature must run before setContentView, which is why the window setup
            // comes first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_salian_image);
        // The callback is enabled and registered with this activity as its lifecycle owner, so
        // every system back press goes through hidePanelOrBack.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                hidePanelOrBack();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);

        // Applies the root view insets once here; applyEdgeToEdgeInsets reapplies them later on
        // clicks, resume and focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            EdgeToEdgeUtils.applyInsets(findViewById(R.id.root_layout), 15);
        }

        typeface = AppUtils.getHeaderTypeface(this);
        titleTypeface = AppUtils.getHeaderTypeface(this);
        showAnimation = AppUtils.getShowAnimation(this);
        hideAnimation = AppUtils.getHideAnimation(this);

        ratioText = findViewById(R.id.ratio_text);
        panelLayout = findViewById(R.id.panel_layout);
        overlayLayout = findViewById(R.id.activity_main);

        ratioText.setOnClickListener(this);

        // The initial label matches the default ratio field value of 1:1.
        ratioText.setText(getResources().getString(R.string.field_hint) + ": (1:1)");

        // invitationApp stays null if the Application is another type; every ad and registration
        // path checks for that.
        if (getApplication() instanceof InvitationCardMakerApplication) {
            invitationApp = (InvitationCardMakerApplication) getApplication();
        }
        {
            InvitationCardMakerApplication appRef = invitationApp;
            if (appRef != null) {
                AdController adController = appRef.adManager;
                // The first banner state follows whether the ad manager exists and reports ads
                // enabled; onResume later registers for changes.
                updateBannerAd(adController != null && adController.isAdsEnabled());
            }
        }

        Size screenSize = ScreenMetrics
                .getScreenSize(this);
        screenWidth = screenSize.getWidth();
        screenHeight = screenSize.getHeight();

        // Target file in the app's external files directory, read back as a URI when the camera
        // result arrives.
        tempFile = new File(getExternalFilesDir(null), "temp.jpg");

        TextView mTextViewHeader = findViewById(R.id.header_text);
        mTextViewHeader.setTypeface(titleTypeface);

        // Consumes every touch on the panel, so taps do not fall through to the pager and tabs
        // underneath.
        panelLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        initTabs();

        // The task only defers showing the ratio panel: its background step returns at once, and
        // onPostExecute adds the RatioFragment.
        new LoadFragmentTask(this).execute("");
    }

    /**
     * Tabs are added in the same order as the adapter's pages, because tab position and page index
     * are used interchangeably.
     */
    private void initTabs() {

        tabHost = findViewById(R.id.tabHost);
        viewPager = findViewById(R.id.pager);

        MaterialTab bgTab = new MaterialTab(this, false);
        MaterialTab imageTab = new MaterialTab(this, false);
        MaterialTab shapeTab = new MaterialTab(this, false);
        MaterialTab gradientTab = new MaterialTab(this, false);
        MaterialTab colorTab = new MaterialTab(this, false);

        tabHost.addTab(bgTab.setText(DeviceUtils.getStyledText(this, typeface, R.string.tab_bckgrnd)).setTabListener(this));
        tabHost.addTab(imageTab.setText(DeviceUtils.getStyledText(this, typeface, R.string.tab_images)).setTabListener(this));
        tabHost.addTab(shapeTab.setText(DeviceUtils.getStyledText(this, typeface, R.string.tab_shapes)).setTabListener(this));
        tabHost.addTab(gradientTab.setText(DeviceUtils.getStyledText(this, typeface, R.string.tab_gradient)).setTabListener(this));
        tabHost.addTab(colorTab.setText(DeviceUtils.getStyledText(this, typeface, R.string.tab_color)).setTabListener(this));

        try {
            // Reads MaterialTab's field f by reflection and casts each value to TextView to apply
            // the header typeface. Any failure is logged, and the tabs keep their default text
            // styling.
            Field field = MaterialTab.class.getDeclaredField("f");
            field.setAccessible(true);
            ((TextView) field.get(bgTab)).setTypeface(typeface);
            ((TextView) field.get(imageTab)).setTypeface(typeface);
            ((TextView) field.get(shapeTab)).setTypeface(typeface);
            ((TextView) field.get(gradientTab)).setTypeface(typeface);
            ((TextView) field.get(colorTab)).setTypeface(typeface);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(e, "Exception: initialization()");
        }

        // Must come after the findViewById calls above, because setupPager uses viewPager and
        // tabHost.
        setupPager();
    }

    private void setupPager(){
        pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager());
        pagerAdapter.notifyDataSetChanged();
        viewPager.setAdapter(pagerAdapter);

        // Page swipes select the matching tab, and onTabSelected moves the pager, so the two stay
        // in step in both directions.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabHost.setSelectedNavigationItem(position);
            }
        });

        // The true argument makes the pager draw pages in reverse order while PagerTransformer
        // animates them.
        viewPager.setPageTransformer(true, new PagerTransformer());

        changePagerScroller();
    }

    public class LoadFragmentTask extends AsyncTask<String, Integer,String> {

        /**
         * A weak reference, so a finished activity can be collected while the task is pending;
         * showFragment checks it before touching the UI.
         */
        private final WeakReference activityRef;

        public LoadFragmentTask(Activity context) {
            activityRef = new WeakReference(context);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // No background work; the fixed result is passed straight to onPostExecute on the main
            // thread.
            return "yes";
        }

        @Override
        protected void onPostExecute(String result) {
            showFragment(result);
        }

        protected void showFragment(String result) {
            Activity activity = (Activity) activityRef.get();

            if (activity == null || activity.isFinishing())
                return;

            // getFragmentManager returns the platform android.app manager, so RatioFragment is
            // added as a platform fragment, separate from the support manager that owns the pager
            // pages.
            android.app.FragmentManager fm = getFragmentManager();

            ratioFragment = new RatioFragment();
            fm.beginTransaction().replace(R.id.panel_layout, ratioFragment, "fragment").commit();

            // The panel opens with the ratio choices in it. ratioSelected is still false, so a
            // back press leaves the screen rather than only closing the panel.
            if (panelLayout != null) {
                panelLayout.startAnimation(showAnimation);
                panelLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    // Swaps the ViewPager's private scroller for a custom one via reflection
    private void changePagerScroller(){
        try {
            // If the field cannot be found or set, the exception is logged and the pager keeps its
            // default scroller.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            PagerScroller scroller = new PagerScroller(viewPager.getContext());
            mScroller.set(viewPager, scroller);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(e, "Exception: changePagerScroller()");
        }
    }

    /**
     * Only the background and texture grids reload; each is skipped while its page has not been
     * created.
     */
    public void refreshFragments() {
        if (backgroundFragment != null) backgroundFragment.refreshGrid();
        if (textureFragment != null) textureFragment.refreshGrid();
    }

    /**
     * The application callback and the banner are released first. freeMemory then drops the
     * fragment and view references.
     */
    @Override protected void onDestroy() {
        InvitationCardMakerApplication appRef = invitationApp;
        if (appRef != null) {
            appRef.unregisterActivity(this);
        }
        super.onDestroy();
        // The banner field is cleared after destroy, so no later path uses the released handle.
        BannerAdHandle banner = bannerAd;
        if (banner != null) {
            banner.destroy();
            bannerAd = null;
        }
        freeMemory();
    }

    /**
     * Clearing these references keeps the pager, tabs and fragments from staying reachable through
     * this activity once it is destroyed.
     */
    public void freeMemory() {
        try {
            backgroundFragment = null;
            textureFragment = null;
            cameraFragment = null;
            colorFragment = null;
            gradientFragment = null;
            tabHost = null;
            viewPager = null;
            ratioFragment = null;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(e, "Exception: freeMemory()");
        }
    }

    /**
     * Stores every value the poster screen needs and launches it at once with the current ratio.
     * The profile argument also becomes the profile extra of that launch.
     */
    public void onGradientSelected(String resourceName, String profile, String hexColor, GradientDrawable.Orientation orientation, int[] colorArray, String gradientType, int progressRadius, String bgType) {
        this.resourceName = resourceName;
        this.profile = profile;
        this.hexColor = hexColor;
        this.colorArray = colorArray;
        this.orientation = orientation;
        this.gradientType = gradientType;
        this.progressRadius = progressRadius;
        launchPosterActivity(ratio, profile);
    }

    @Override
    public void applyGradient(String resourceName, String profile, String hexColor, GradientDrawable.Orientation orientation, int[] colorArray, String gradientType, int progressRadius, String bgType) {
        // A locked item: applied only once the rewarded ad is watched.
        AppUtils.showRewardedAd(this, () -> onGradientSelected(resourceName, profile, hexColor, orientation, colorArray, gradientType, progressRadius, bgType));
    }

    /**
     * Goes straight to onGradientSelected, without the rewarded ad that applyGradient requires.
     */
    @Override
    public void applyAlternateGradient(String resourceName, String profile, String hexColor, GradientDrawable.Orientation orientation, int[] colorArray, String gradientType, int progressRadius, String bgType) {
        onGradientSelected(resourceName, profile, hexColor, orientation, colorArray, gradientType, progressRadius, bgType);
    }

    /**
     * Background picks use the same direct path as alternate gradients, with no ad step.
     */
    @Override
    public void applyBackground(String resourceName, String profile, String hexColor, GradientDrawable.Orientation orientation, int[] colorArray, String gradientType, int progressRadius, String bgType) {
        onGradientSelected(resourceName, profile, hexColor, orientation, colorArray, gradientType, progressRadius, bgType);
    }

    @Override
    public void onSizeSelected(String ratio) {
        // The ratio must be two integers joined by a colon. For example, 1080:1920 gives a gcd of
        // 120, is stored as 9:16:1080:1920, and the label reads 1080 x 1920.
        String[] parts = ratio.split(":");
        int width = Integer.parseInt(parts[0]);
        int height = Integer.parseInt(parts[1]);
        // A 0:0 size makes gcd return 0, and the division then throws ArithmeticException.
        int gcd = gcd(width, height);
        String finalRatio = (width / gcd) + ":" + (height / gcd);
        this.ratio = finalRatio+":"+width+":"+height;

        ratioText.setText(getResources().getString(R.string.ratio) + ": " + width + " x " + height);

        panelLayout.startAnimation(hideAnimation);
        panelLayout.setVisibility(View.GONE);

        if (gradientFragment != null) {
            gradientFragment.setRatio(this.ratio);
        }
        ratioSelected = true;
    }

    /**
     * Euclid's algorithm. gcd(1080, 1920) calls gcd(1920, 1080), then (1080, 840), (840, 240),
     * (240, 120) and (120, 0), and returns 120.
     */
    private int gcd(int a, int b) {
        return (b == 0) ? a : gcd(b, a % b);
    }
    @Override
    public void onRatioSelected(String ratio) {
        // Stored exactly as given, without the four-part reduced form that onSizeSelected builds.
        this.ratio = ratio;
        ratioText.setText(getResources().getString(R.string.field_hint) + ": (" + ratio + ")");
        panelLayout.startAnimation(hideAnimation);
        panelLayout.setVisibility(View.GONE);

        if (gradientFragment != null) {
            gradientFragment.setRatio(this.ratio);
        }
        ratioSelected = true;
    }

    @Override
    public void onImagePicked(Uri inputUri) {
        if (inputUri != null) {
            Intent intent = new Intent(this, CropActivity.class);
            intent.putExtra("ratio", this.ratio);
            intent.setData(inputUri);
            startActivityForResult(intent, cropRequestCode);
        }else{
            showErrorDialog();
        }
    }

    /**
     * Shared by the missing-URI and failed-crop paths. The dialog is cancelable, and the OK button
     * only dismisses it.
     */
    private void showErrorDialog() {
        final Dialog dialog = new Dialog(SelectImageActivity.this, android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.alert_dialog);

        ((TextView) dialog.findViewById(R.id.alert_title)).setText(getResources().getString(R.string.alert_label));
        ((TextView) dialog.findViewById(R.id.alert_text)).setText(getResources().getString(R.string.crop_error_text));

        Button ok_btn = dialog.findViewById(R.id.ok_btn);
        ok_btn.setTypeface(typeface, Typeface.BOLD);

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override protected void onPause() {
        super.onPause();
        // Unregistering here pairs with registerActivity in onResume, so banner updates stop
        // arriving while the activity is paused.
        InvitationCardMakerApplication appRef = invitationApp;
        if (appRef != null) {
            appRef.unregisterActivity(this);
        }
        BannerAdHandle banner = bannerAd;
        if (banner != null) {
            banner.pause();
        }
    }
    @Override protected void onResume() {
        super.onResume();
        applyEdgeToEdgeInsets();
        InvitationCardMakerApplication appRef = invitationApp;
        // When appRef.isConsentGiven() is true, the banner is destroyed instead of resumed. Registering the
        // callback again lets later changes create or remove the banner.
        if (appRef != null && appRef.isConsentGiven()) {
            BannerAdHandle banner = bannerAd;
            if (banner != null) {
                banner.destroy();
                bannerAd = null;
            }
        } else {
            BannerAdHandle banner = bannerAd;
            if (banner != null) {
                banner.resume();
            }
        }
        InvitationCardMakerApplication adProvider = invitationApp;
        if (adProvider != null) {
            // The callback passes each new active flag to updateBannerAd, which creates or removes
            // the banner.
            adProvider.registerActivity(this, active -> updateBannerAd(active));
        }
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Insets are reapplied whenever the window regains focus.
        if (hasFocus) {
            applyEdgeToEdgeInsets();
        }
    }

    private void hidePanelOrBack() {
        // The panel closes on back only after a ratio has been chosen. Before that, or while the
        // panel is hidden, back leaves the screen.
        if (panelLayout.getVisibility() == View.VISIBLE && ratioSelected) {
            panelLayout.startAnimation(hideAnimation);
            panelLayout.setVisibility(View.GONE);
            applyEdgeToEdgeInsets();
        } else {
            performBackPress();
        }
    }

    private void performBackPress() {
        // Disabling this callback first lets the dispatcher fall through to the next handler or
        // the default finish, instead of calling hidePanelOrBack again. The finally block
        // re-enables it even if that call throws.
        backCallback.setEnabled(false);
        try {
            getOnBackPressedDispatcher().onBackPressed();
        } finally {
            backCallback.setEnabled(true);
        }
    }

    private void applyEdgeToEdgeInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            EdgeToEdgeUtils.reapplyInsets(findViewById(R.id.root_layout));
        }
    }

    private void updateBannerAd(boolean active) {
        InvitationCardMakerApplication appRef = invitationApp;
        // Nothing to do without the application or its ad manager.
        if (appRef == null || appRef.adManager == null) {
            return;
        }
        // An inactive state or appRef.isConsentGiven() removes any existing banner. Otherwise at most one
        // banner is created, and an existing one is kept.
        if (!active || appRef.isConsentGiven()) {
            BannerAdHandle banner = bannerAd;
            if (banner != null) {
                banner.destroy();
                bannerAd = null;
            }
            return;
        }
        if (bannerAd != null) {
            return;
        }
        // The placement id comes from the application preferences and defaults to 0 when unset;
        // the banner loads into ad_banner_container.
        int bannerPlacementId = appRef.preferences.getInt(AdPlacement.SELECT_IMAGE_ACTIVITY_TOP_BANNER, 0);
        bannerAd = appRef.adManager.loadBanner(
                findViewById(R.id.ad_banner_container),
                bannerPlacementId,
                true);
    }
}
