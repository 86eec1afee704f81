/*
 * Runs the home screen, which shows up to five horizontal rows: saved images, saved videos, the
 * user's own templates, free-style templates and designer categories. Each row and its tab are
 * hidden when the row has nothing to show. onCreate binds the views, records the screen size in
 * AppUtils, sets up ads and fills every row. Saved images and videos come from one listing of a
 * DCIM subfolder held in storedFiles, which two AsyncTasks sort newest first before attaching
 * adapters. Templates and categories are read from DatabaseHandler on the main thread. onResume
 * reloads the saved rows when the "isChanged1" preference is set.
 */
package com.torrolin.invitationcardmaker.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.MobileAds;
import com.inhouse.adslibrary.AdsManager;
import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.create.DatabaseHandler;
import com.torrolin.invitationcardmaker.create.Template;
import com.torrolin.invitationcardmaker.utility.ImageUtils;

import app.adapter.RecyclerItemClickListener;
import app.adapter.SavedAdapter;
import app.adapter.TemplateAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is itself the click listener for the section layouts, the tabs and the privacy
 * link; onClick routes them by view id.
 */
public class HomeActivity extends Activity implements OnClickListener {

    Typeface headerTypeface;
    Typeface bodyTypeface;
    ScrollView scrollView;
    LinearLayout myVideoLayout;
    LinearLayout myInvitationLayout;
    LinearLayout myDesignLayout;
    LinearLayout designerLayout;
    LinearLayout freeDesignLayout;
    BillingManager appConfig;
    TemplateAdapter myDesignAdapter;
    TemplateAdapter freeDesignAdapter;
    /**
     * Full display width, and display height minus 105dp, in pixels; both are cast to int and
     * passed to each TemplateAdapter.
     */
    float screenWidth;
    float screenHeight;
    SharedPreferences defaultPrefs;
    SharedPreferences appPrefs;
    SharedPreferences.Editor appPrefsEditor;
    RelativeLayout myInvitationTab;
    RelativeLayout myDesignTab;
    RelativeLayout designerTab;
    RelativeLayout freeDesignTab;
    Button refreshButton;
    RecyclerView designerRecycler;
    RecyclerView myInvitationRecycler;
    RecyclerView myVideoRecycler = null;
    RecyclerView myDesignRecycler = null;
    RecyclerView freeDesignRecycler;
    SavedAdapter imageAdapter;
    SavedAdapter designerAdapter;
    ImageView imageLoadingIcon;
    ImageView videoLoadingIcon;
    AnimationDrawable imageLoadingAnim;
    AnimationDrawable videoLoadingAnim;
    /**
     * Replaced by ImageLoadTask on every run; adapter positions index into it, so click handlers
     * always read the latest list.
     */
    ArrayList<Uri> imageUris;
    ArrayList<Uri> videoUris;
    SavedAdapter videoAdapter;
    /**
     * Written by both loadMyInvitations and loadMyVideos from the same directory listing, and read
     * on background threads by both load tasks.
     */
    File[] storedFiles;
    /**
     * Matched as plain name suffixes, so each case variant must be listed on its own.
     */
    String[] imageExtensions = new String[]{"jpg", "png", "jpeg", "JPG", "PNG", "JPEG"};
    String[] videoExtensions = new String[]{"mp4", "m4v", "mov"};
    ArrayList<Template> myDesignItems = new ArrayList<>();
    ArrayList<Template> freeDesignItems = new ArrayList<>();
    ArrayList<String> designerCategories = new ArrayList<>();
    private boolean dataStored = false;
    /**
     * Created on the UI thread, so it is bound to the main looper.
     */
    Handler handler = new Handler();

    /**
     * Cleared after one openPoster call and set again in onResume, so several quick taps open only
     * one poster screen.
     */
    boolean posterOpenAllowed = true;
    /**
     * Must be filled before loadDesignerCategories runs, because setupDesignerList hands this same
     * map to SavedAdapter.
     */
    Map<String,String> categoryCodes = new HashMap<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; the platform throws if they are
        // requested afterward.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_home);


        appConfig = new BillingManager();
        appConfig.init(getApplicationContext());

        MobileAds.initialize(HomeActivity.this, getResources().getString(R.string.app_ad_id));
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // appPrefs and appPrefsEditor both point at the same private preferences file; onResume
        // reads the "isChanged1" flag through one and clears it through the other.
        appPrefs = getSharedPreferences("MY_PREFS_NAME", MODE_PRIVATE);
        appPrefsEditor = getSharedPreferences("MY_PREFS_NAME", MODE_PRIVATE).edit();
        // Must run before any load method, because each of them sets the visibility of the layout
        // and tab fields bound here.
        bindViews();
        headerTypeface = AppUtils.getHeaderTypeface(this);
        bodyTypeface = AppUtils.getTextTypeface(this);

        dataStored = defaultPrefs.getBoolean("isDataStored", false);

        // get display metrics
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        AppUtils.screenWidth = metrics.widthPixels;
        // The bottom 105dp is left out of the usable height; for example, if 105dp converts to 315
        // px, a 1920 px display gives 1605.
        AppUtils.screenHeight = (int) (metrics.heightPixels - ImageUtils.dpToPx(this, 105f));
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels - ImageUtils.dpToPx(this, 105f);

        // On the first launch the database is opened once and closed, and the flag is written with
        // commit, which saves synchronously, so later launches skip this block.
        if (!dataStored) {
            DatabaseHandler db = DatabaseHandler.fromContext(getApplicationContext());
            defaultPrefs.edit()
                    .putBoolean("isDataStored", true)
                    .commit();
            dataStored = false;
            db.close();
        }

        if (!defaultPrefs.getBoolean("isAdsDisabled", false))
            isNetworkAvailable();


        // The ad object is always prepared, but an ad is loaded only when "isAdsDisabled" is
        // false.
        AdsManager ads = new AdsManager(getApplicationContext(), getPackageName(), getResources().getString(R.string.dev_name));


        if(!defaultPrefs.getBoolean("isAdsDisabled", false)) {
            ads.loadAd();
        }

        ads.prepareAds();

        imageLoadingIcon = findViewById(R.id.img_drawable);
        // The layout's image must hold an AnimationDrawable, or this cast throws
        // ClassCastException.
        imageLoadingAnim = (AnimationDrawable) imageLoadingIcon.getDrawable();

        videoLoadingIcon = findViewById(R.id.img_drawable_video);
        videoLoadingAnim = (AnimationDrawable) videoLoadingIcon.getDrawable();

        TextView privacyPolicy = findViewById(R.id.privacypolicy);
        privacyPolicy.setTypeface(bodyTypeface);
        privacyPolicy.setOnClickListener(this);
        // loadMyInvitations and loadMyVideos each list the folder again into storedFiles and start
        // their own task; the two template rows load synchronously.
        loadMyInvitations(true);
        loadMyVideos(true);

        loadMyDesigns(true);
        loadFreeDesignCategories();


        // Maps category names to short codes for SavedAdapter; it is cleared first so the map
        // never keeps stale entries.
        categoryCodes.clear();
        categoryCodes.put("Valentine's Day", 		"vl");
        categoryCodes.put("Barbeque", 		"bb");
        categoryCodes.put("Birthday", 				"bd");
        categoryCodes.put("Party", 				"pt");
        categoryCodes.put("Wedding", 				"wd");
        categoryCodes.put("Baby Shower", 	"bs");
        categoryCodes.put("Potluck", 				"pl");
        categoryCodes.put("Housewarming", 	"hw");
        categoryCodes.put("New Year", 					"ny");
        loadDesignerCategories();


        // Posting defers the scroll until after the first layout pass, once the rows have their
        // sizes.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0,0);
            }
        });

        // Recomputes the same AppUtils sizes as above from a fresh DisplayMetrics.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        AppUtils.screenWidth = displayMetrics.widthPixels;
        AppUtils.screenHeight = (int) (displayMetrics.heightPixels - ImageUtils.dpToPx(this, 105f));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets a static flag on TemplateAdapter each time the screen returns to the front.
        TemplateAdapter.clicked = false;
        // Rebinds the rows on screen so the template rows redraw on return.
        if(myDesignAdapter != null)
            myDesignAdapter.notifyDataSetChanged();
        if(freeDesignAdapter != null)
            freeDesignAdapter.notifyDataSetChanged();

        posterOpenAllowed = true;
        // reload the saved lists when content was changed elsewhere
        if (appPrefs.getBoolean("isChanged1", false)) {

            // Catching Error as well as Exception means a failure while clearing the cache,
            // including OutOfMemoryError, is printed instead of ending the app.
            try {
                BitmapCache.getInstance().clear();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error err) {
                err.printStackTrace();
            }
            // These calls only ask the runtime to finalize and collect; they do not force it.
            System.runFinalization();
            Runtime.getRuntime().gc();
            System.gc();

            // The flag is cleared and committed before reloading, so a later resume reloads again
            // only if the flag is set again.
            appPrefsEditor.putBoolean("isChanged1", false);
            appPrefsEditor.commit();
            myDesignItems.clear();
            // loadMyDesigns builds a new adapter anyway; passing false to the loaders keeps the
            // existing recyclers and their touch listeners.
            if(myDesignAdapter != null)
                myDesignAdapter = null;
            loadMyInvitations(false);
            loadMyVideos(false);
            loadMyDesigns(false);
            scrollView.scrollTo(0,0);
        }
    }

    /**
     * Must run after setContentView, because findViewById finds nothing before the layout is
     * inflated.
     */
    private void bindViews() {

        scrollView = findViewById(R.id.scrollView);
        myVideoLayout = findViewById(R.id.lay_MyInvitation_video);
        myInvitationLayout = findViewById(R.id.lay_MyInvitation);
        myDesignLayout = findViewById(R.id.lay_MyDesign);
        designerLayout = findViewById(R.id.lay_Designer);
        freeDesignLayout = findViewById(R.id.lay_FreeDesigner);
        myInvitationTab = findViewById(R.id.tab_myInvi);
        myDesignTab = findViewById(R.id.tab_MyDesign);
        designerTab = findViewById(R.id.tab_Designer);
        freeDesignTab = findViewById(R.id.tab_FreeDesign);
        refreshButton = findViewById(R.id.btnScresh);

        // The refresh button has its own listener, which opens SelectImageActivity; all other
        // views here share the activity's onClick.
        refreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, SelectImageActivity.class);
                startActivity(intent);
            }
        });

        myVideoLayout.setOnClickListener(this);
        myInvitationLayout.setOnClickListener(this);
        myDesignLayout.setOnClickListener(this);
        designerLayout.setOnClickListener(this);
        freeDesignLayout.setOnClickListener(this);
        myInvitationTab.setOnClickListener(this);
        myDesignTab.setOnClickListener(this);
        designerTab.setOnClickListener(this);
        freeDesignTab.setOnClickListener(this);
    }

    /**
     * Returns true only when an active network exists and is connected; getActiveNetworkInfo
     * returns null when there is no network.
     */
    private boolean isNetworkAvailable() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null
                && activeNetwork.isConnected();
    }

    /**
     * No adapter is set here; ImageLoadTask attaches one in onPostExecute once the images are
     * sorted.
     */
    private void setupMyInvitationList() {
        myInvitationRecycler = findViewById(R.id.recylr_myInvitation);

        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        myInvitationRecycler.setLayoutManager(mLinearLayoutManager);
        myInvitationRecycler.setHasFixedSize(true);
        myInvitationRecycler.setHasFixedSize(true);
        myInvitationRecycler.addOnItemTouchListener(new RecyclerItemClickListener(HomeActivity.this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    Intent intent = new Intent(HomeActivity.this,ShareImageActivity.class);
                    // The tapped position indexes imageUris, and the file path rather than the Uri
                    // is passed on; forImages true tells ShareImageActivity that this is an image.
                    intent.putExtra("uri",imageUris.get(position).getPath());
                    intent.putExtra("fromEditor", false);
                    intent.putExtra("forImages", true);
                    startActivity(intent);
                    // After the share screen starts, and unless ads are disabled, showAdIfDue is
                    // tried first. If it returns false, a loaded library ad is shown; otherwise a
                    // new load is started.
                    if (!defaultPrefs.getBoolean("isAdsDisabled", false)) {
                        if(!InterstitialAdManager.showAdIfDue()){
                            if(AdsManager.isAdLoaded()){
                                AdsManager.showAd(getApplicationContext(), getPackageName(), getResources().getString(R.string.dev_name));
                            }else {
                                AdsManager aInterstitial = new AdsManager(getApplicationContext(), getPackageName(), getResources().getString(R.string.dev_name));
                                aInterstitial.loadAd();
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }));
    }

    /**
     * Same setup as the image row, but it reads videoUris and sends forImages false.
     */
    private void setupMyVideoList() {
        myVideoRecycler = findViewById(R.id.recylr_myInvitation_video);

        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        myVideoRecycler.setLayoutManager(mLinearLayoutManager);
        myVideoRecycler.setHasFixedSize(true);
        myVideoRecycler.setHasFixedSize(true);
        myVideoRecycler.addOnItemTouchListener(new RecyclerItemClickListener(HomeActivity.this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    Intent intent = new Intent(HomeActivity.this,ShareImageActivity.class);
                    intent.putExtra("uri",videoUris.get(position).getPath());
                    intent.putExtra("fromEditor", false);
                    intent.putExtra("forImages", false);
                    startActivity(intent);
                    if (!defaultPrefs.getBoolean("isAdsDisabled", false)) {
                        if(!InterstitialAdManager.showAdIfDue()){
                            if(AdsManager.isAdLoaded()){
                                AdsManager.showAd(getApplicationContext(), getPackageName(), getResources().getString(R.string.dev_name));
                            }else {
                                AdsManager aInterstitial = new AdsManager(getApplicationContext(), getPackageName(), getResources().getString(R.string.dev_name));
                                aInterstitial.loadAd();
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }));
    }

    /**
     * A tap opens DesignerInvitationActivity at step "1" with the tapped category's name; the
     * section itself opens step "0" with an empty name.
     */
    private void setupDesignerList() {
        designerRecycler = findViewById(R.id.recylr_Designer);

        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        designerRecycler.setLayoutManager(mLinearLayoutManager);
        designerRecycler.setHasFixedSize(true);
        designerRecycler.setHasFixedSize(true);
        designerRecycler.addOnItemTouchListener(new RecyclerItemClickListener(HomeActivity.this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(HomeActivity.this,DesignerInvitationActivity.class);
                intent.putExtra("step", "1");
                intent.putExtra("cateName", designerCategories.get(position));
                startActivity(intent);
            }
        }));

        // The adapter gets no Uris, only the category names and the code map filled in onCreate.
        designerAdapter = new SavedAdapter(HomeActivity.this, null, designerCategories,categoryCodes, false);
        designerRecycler.setAdapter(designerAdapter);
    }

    /**
     * Called only from loadFreeDesignCategories in onCreate, so this row is not rebuilt on resume.
     */
    private void setupFreeDesignerList() {
        freeDesignRecycler = findViewById(R.id.recylr_FreeDesigner);

        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        freeDesignRecycler.setLayoutManager(mLinearLayoutManager);
        freeDesignRecycler.setHasFixedSize(true);
        freeDesignRecycler.setHasFixedSize(true);

        freeDesignAdapter = new TemplateAdapter(HomeActivity.this, freeDesignItems,
                (int) screenWidth, (int) screenHeight, false);
        // Taps reach openPoster through the adapter's listener; the touch listener added below has
        // an empty body.
        freeDesignAdapter.setListener(new TemplateAdapter.TemplateListener() {
            @Override
            public void onItemClick(int position, Template template) {
                if(posterOpenAllowed) {
                    openPoster(template);
                    posterOpenAllowed = false;
                }
            }

            @Override
            public void onItemLongClick(int position, Template template) {

            }
        });
        // Clearing the pool before setting the adapter stops views built by an earlier adapter
        // from being reused.
        freeDesignRecycler.getRecycledViewPool().clear();
        freeDesignRecycler.setAdapter(freeDesignAdapter);
        freeDesignRecycler.addOnItemTouchListener(new RecyclerItemClickListener(HomeActivity.this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
            }
        }));
    }

    /**
     * isFromOnCreate forces the row setup; from onResume the row is set up only when it does not
     * exist yet, so touch listeners are not added twice.
     */
    private void loadMyInvitations(boolean isFromOnCreate) {
        // get files from dir
        File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File directory = new File(dcimDir + "/Invitation Card Maker");
        if(directory.isDirectory()) {
            // listFiles returns null on an I/O error. The layout and tab become visible when the
            // folder holds any file, even if none is an image; ImageLoadTask later hides the
            // layout if no image is found.
            storedFiles = directory.listFiles();
            if(storedFiles != null && storedFiles.length > 0) {
                myInvitationLayout.setVisibility(View.VISIBLE);
                myInvitationTab.setVisibility(View.VISIBLE);
                if(isFromOnCreate || myInvitationRecycler == null)
                    setupMyInvitationList();
                // show my invitations
                ImageLoadTask task = new ImageLoadTask();
                task.execute(new String[]{""});
            } else {
                myInvitationLayout.setVisibility(View.GONE);
                myInvitationTab.setVisibility(View.GONE);
            }
        } else {
            myInvitationLayout.setVisibility(View.GONE);
            myInvitationTab.setVisibility(View.GONE);
        }
    }

    /**
     * Shares myInvitationTab with the image row. Because this runs after loadMyInvitations both in
     * onCreate and in onResume, its visibility setting is the one that stands.
     */
    private void loadMyVideos(boolean isFromOnCreate) {
        // get files from dir
        File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File directory = new File(dcimDir + "/Invitation Card Maker");
        if(directory.isDirectory()) {
            storedFiles = directory.listFiles();
            if(storedFiles != null && storedFiles.length > 0) {
                myVideoLayout.setVisibility(View.VISIBLE);
                myInvitationTab.setVisibility(View.VISIBLE);
                if(isFromOnCreate || myVideoRecycler == null)
                    setupMyVideoList();
                // show my videos
                VideoLoadTask task = new VideoLoadTask();
                task.execute(new String[]{""});
            } else {
                myVideoLayout.setVisibility(View.GONE);
                myInvitationTab.setVisibility(View.GONE);
            }
        } else {
            myVideoLayout.setVisibility(View.GONE);
            myInvitationTab.setVisibility(View.GONE);
        }
    }

    /**
     * Loads "FREESTYLE" templates in "DESC" order. When the list is not empty, the layout and tab
     * keep the visibility the layout file gives them.
     */
    private void loadFreeDesignCategories() {
        DatabaseHandler db = DatabaseHandler.fromContext(this);
        freeDesignItems = db.getTemplatesByTypeOrdered("FREESTYLE", "DESC");
        db.close();
        if(freeDesignItems.size() > 0)
            setupFreeDesignerList();
        else {
            freeDesignLayout.setVisibility(View.GONE);
            freeDesignTab.setVisibility(View.GONE);
        }
    }

    /**
     * The database is closed only after setupDesignerList has built the adapter from
     * designerCategories.
     */
    private void loadDesignerCategories() {
        DatabaseHandler db = new DatabaseHandler(this);
        designerCategories = db.getCategories();
        if(designerCategories.size() > 0)
            setupDesignerList();
        else {
            designerLayout.setVisibility(View.GONE);
            designerTab.setVisibility(View.GONE);
        }
        db.close();
    }

    /**
     * Each call replaces myDesignItems with a new list, and initMyDesignList then builds a new
     * adapter around it.
     */
    private void loadMyDesigns(boolean isFromOnCreate) {
        DatabaseHandler db = DatabaseHandler.fromContext(this);
        myDesignItems = db.getTemplatesByTypeOrdered("USER", "DESC");
        db.close();
        if(myDesignItems.size() > 0) {
            myDesignLayout.setVisibility(View.VISIBLE);
            myDesignTab.setVisibility(View.VISIBLE);
            initMyDesignList(isFromOnCreate);
        }
        else {
            myDesignLayout.setVisibility(View.GONE);
            myDesignTab.setVisibility(View.GONE);
        }

    }

    /**
     * Passes the template id as "resourceName", with loadUserFrame false and Temp_Type "MY_TEMP",
     * and starts PosterActivity for a result with request code 1124.
     */
    public void openPoster(Template template){
        Intent intent = new Intent(HomeActivity.this,PosterActivity.class);
        intent.putExtra("resourceName",template.getTemplateId());
        intent.putExtra("loadUserFrame", false);
        intent.putExtra("Temp_Type", "MY_TEMP");
        startActivityForResult(intent, 1124);
    }

    /**
     * The adapter is rebuilt on every call, while the recycler, its layout manager and its touch
     * listener are created only the first time.
     */
    private void initMyDesignList(boolean isFromOnCreate) {

        myDesignAdapter = new TemplateAdapter(HomeActivity.this, myDesignItems,
                (int) screenWidth, (int) screenHeight, false);

        if(isFromOnCreate || myDesignRecycler == null) {
            myDesignRecycler = findViewById(R.id.recylr_myDesign);
            LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            myDesignRecycler.setLayoutManager(mLinearLayoutManager);
            myDesignRecycler.setHasFixedSize(true);
            myDesignRecycler.setHasFixedSize(true);
            // Added once per recycler, not on each reload.
            myDesignRecycler.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                }
            }));
        }

        myDesignAdapter.setListener(new TemplateAdapter.TemplateListener() {
            @Override
            public void onItemClick(int position, Template template) {
                if(posterOpenAllowed) {
                    openPoster(template);
                    posterOpenAllowed = false;
                }
            }

            @Override
            public void onItemLongClick(int position, Template template) {

            }
        });

        // The old recycled views are dropped so none built for the previous adapter are bound to
        // the new one.
        myDesignRecycler.getRecycledViewPool().clear();
        myDesignRecycler.setAdapter(myDesignAdapter);

    }

    @Override
    public void onClick(View v) {


        switch (v.getId()) {

            // If no app can open the link, startActivity throws ActivityNotFoundException, which
            // is caught and printed.
            case R.id.privacypolicy:
                try {
                    String link = getResources().getString(R.string.privacy_policy_link);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse( link));
                    startActivity(i);

                } catch (Exception e) {
                    e.printStackTrace();

                }
                break;

            case R.id.lay_MyDesign:
            case R.id.tab_MyDesign:
                // TemplatesActivity receives "USER" or "FREESTYLE" under "edit" to pick which
                // templates to list.
                Intent intent = new Intent(HomeActivity.this,TemplatesActivity.class);
                intent.putExtra("edit","USER");
                startActivity(intent);
                break;

            case R.id.lay_FreeDesigner:
            case R.id.tab_FreeDesign:
                intent = new Intent(HomeActivity.this,TemplatesActivity.class);
                intent.putExtra("edit","FREESTYLE");
                startActivity(intent);
                break;

            case R.id.lay_Designer:
            case R.id.tab_Designer:
                intent = new Intent(HomeActivity.this,DesignerInvitationActivity.class);
                intent.putExtra("step","0");
                intent.putExtra("cateName", "");
                startActivity(intent);
                break;

            case R.id.lay_MyInvitation:
            case R.id.tab_myInvi:
                // The video section has no tab case of its own; the shared invitation tab always
                // opens the image gallery.
                Intent imagesIntent = new Intent(HomeActivity.this,GalleryActivity.class);
                imagesIntent.putExtra("forVideos", false);
                startActivity(imagesIntent);
                break;

            case R.id.lay_MyInvitation_video:
                Intent videosIntent = new Intent(HomeActivity.this,GalleryActivity.class);
                videosIntent.putExtra("forVideos", true);
                startActivity(videosIntent);
                break;

        }

    }
    /**
     * Back never finishes the activity directly; it shows the exit dialog instead.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }
    /**
     * The String parameter and the "yes" result are not used; the task works only through the
     * activity's fields.
     */
    public class ImageLoadTask extends AsyncTask<String, Void, String> {



        @Override
        protected String doInBackground(String... params) {
            // The new list is assigned while on a background thread; the click handler reads this
            // field on the UI thread.
            imageUris = new ArrayList<Uri>();
            Map<Long, List<Uri>> imageMap = new HashMap<>();

            for(File file: storedFiles) {
                for(int i = 0; i < imageExtensions.length; i++) {
                    // The extension test is a plain suffix match with no dot, so "xjpg" also
                    // counts. Case variants are listed separately, so ".Jpg" matches nothing. No
                    // name matches two entries.
                    if(file.getAbsolutePath().endsWith(imageExtensions[i])) {
                        // Files are grouped by modification time, so two images with the same
                        // lastModified are both kept.
                        AppUtils.addByModifiedTime(imageMap, file);
                    }
                }
            }
            // The keys are sorted ascending and then read from the end, so the newest times come
            // first; for example, keys 100, 300 and 200 sort to 100, 200, 300 and are added as
            // 300, 200, 100.
            List<Long> keys = new ArrayList<Long>(imageMap.keySet());
            Collections.sort(keys);

            for(int i = keys.size() - 1; i >= 0; i--) {
                imageUris.addAll(imageMap.get(keys.get(i)));
            }
            return "yes";
        }
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the loading animation shows during
            // the scan.
            imageLoadingAnim.start();
            imageLoadingIcon.setVisibility(View.VISIBLE);
        }
        @Override
        protected void onPostExecute(String result) {
            try {

                imageLoadingIcon.setVisibility(View.GONE);
                imageLoadingAnim.stop();
                // Only the layout is hidden when no image is found; the tab keeps the state set by
                // the loaders.
                if(imageUris.size() > 0)
                    myInvitationLayout.setVisibility(View.VISIBLE);
                else
                    myInvitationLayout.setVisibility(View.GONE);
                // A new adapter is built on each run, so it always reflects the list just built.
                imageAdapter = new SavedAdapter(HomeActivity.this, imageUris, null,null, false);
                myInvitationRecycler.setAdapter(imageAdapter);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same work as ImageLoadTask, but it uses the video extensions and fields.
     */
    public class VideoLoadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            videoUris = new ArrayList<Uri>();
            Map<Long, List<Uri>> videoMap = new HashMap<>();

            for(File file: storedFiles) {
                for(int i = 0; i < videoExtensions.length; i++) {
                    if(file.getAbsolutePath().endsWith(videoExtensions[i])) {
                        // As with images, videos with identical modification times are all kept,
                        // and the list comes out newest first.
                        AppUtils.addByModifiedTime(videoMap, file);
                    }
                }
            }
            List<Long> keys = new ArrayList<Long>(videoMap.keySet());
            Collections.sort(keys);

            for(int i = keys.size() - 1; i >= 0; i--) {
                videoUris.addAll(videoMap.get(keys.get(i)));
            }
            return "yes";
        }
        @Override
        protected void onPreExecute() {
            videoLoadingAnim.start();
            videoLoadingIcon.setVisibility(View.VISIBLE);
        }
        @Override
        protected void onPostExecute(String result) {
            try {

                videoLoadingIcon.setVisibility(View.GONE);
                videoLoadingAnim.stop();
                if(videoUris.size() > 0)
                    myVideoLayout.setVisibility(View.VISIBLE);
                else
                    myVideoLayout.setVisibility(View.GONE);
                // The final true argument separates this adapter from the image adapter, which
                // passes false.
                videoAdapter = new SavedAdapter(HomeActivity.this, videoUris, null,null, true);
                myVideoRecycler.setAdapter(videoAdapter);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The "yes" button only closes the dialog. The "no" button closes it, finishes the activity
     * and calls System.exit(0), which ends the whole process.
     */
    public void showExitDialog() {
        final Dialog dialog = new Dialog(HomeActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        dialog.setContentView(R.layout.exitalert_dialog);
        dialog.setCancelable(true);
        ((TextView) dialog.findViewById(R.id.header_text)).setTypeface(headerTypeface);
        ((TextView) dialog.findViewById(R.id.msg)).setTypeface(bodyTypeface);
        ((Button) dialog.findViewById(R.id.yes)).setTypeface(bodyTypeface);
        ((Button) dialog.findViewById(R.id.no)).setTypeface(bodyTypeface);
        dialog.findViewById(R.id.yes).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.no).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                HomeActivity.this.finish();
                System.exit(0);
            }
        });
        dialog.show();
        // When ads are enabled, a dismiss listener is set after show; its body is empty, so
        // dismissing does nothing more.
        if (!defaultPrefs.getBoolean("isAdsDisabled", false)) {
            dialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {

                        }
                    });
        }
    }

}
