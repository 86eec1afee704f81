/*
 * Shows a saved card image or video, lets the user share it, and runs a one-time rating panel
 * beside banner, rewarded and interstitial ads. onCreate sets up ads, the three billing helpers
 * and the fonts, then calls readIntentExtras, which reads the file URI and picks the image or
 * video preview. Clicks go through onClick to shareMedia, the rating panel or navigation. The
 * "feedBack" flag in the MY_PREFS_NAME store records that the user reached a rating action, and it
 * hides the panel on later visits. Request code 2299 marks a return from the rating or email
 * screens, after which onActivityResult hides the panel.
 */
package com.torrolin.invitationcardmaker.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.inhouse.adslibrary.AdsManager;
import com.inhouse.adslibrary.MoreAppAd;
import com.torrolin.invitationcardmaker.R;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.torrolin.invitationcardmaker.util.IabHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Result screen for a saved card image or video. It previews the file, shares it, runs a one-time
 * rating and feedback panel, and drives the banner, rewarded and interstitial ads plus three
 * billing helpers. refresh from Refreshable does nothing here.
 */
public class ShareImageActivity extends Activity implements View.OnClickListener,
        RewardedVideoAdListener, Refreshable {

    /**
     * Rating icons indexed 0 bad, 1 good, 2 excellent, filled in onCreate; onClick sets all three
     * backgrounds at once so only the chosen one shows its highlighted drawable.
     */
    View feedbackIcons[] = new View[3];
    /**
     * Follow-up panels in the same bad, good, excellent order; showUseLayout keeps exactly the one
     * whose id matches visible.
     */
    RelativeLayout useLayouts[] = new RelativeLayout[3];
    /**
     * Rating labels in the same order; highlightRating colours the matching one green and resets
     * the others.
     */
    TextView ratingTexts[] = new TextView[3];
    Typeface titleFont, bodyFont;
    /**
     * The MY_PREFS_NAME store that holds the "feedBack" flag; this is separate from defaultPrefs,
     * which holds "isAdsDisabled".
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    LinearLayout instructionsLayout;
    LinearLayout helpFeedbackLayout;
    MoreAppAd moreAppAd;
    RelativeLayout moreAppLayout;
    /**
     * Both come from the launching intent; an absent extra reads as false, so a missing forImages
     * puts the screen in video mode.
     */
    private boolean fromEditor, forImages;
    private SubsamplingScaleImageView imageView;
    /**
     * Stays null until readIntentExtras parses the "uri" extra; shareMedia and saveAndRefreshImage
     * treat its path as a local file path.
     */
    private Uri mediaUri = null;
    private VideoView videoView;
    /**
     * Assigned only in the video view's onPrepared callback, the same place that first wires
     * muteListener, so the mute listeners never see it null.
     */
    private MediaPlayer mediaPlayer;
    private MediaController mediaController;
    private Button muteButton;
    SharedPreferences defaultPrefs;
    AdView adView;
    RemoveAdsBilling adManager;
    SubscriptionBilling consentManager;
    MonthlySubscriptionManager iabManager;
    /**
     * Created only when ads are enabled at onCreate, so onPause, onResume and onDestroy check the
     * same flag before touching it.
     */
    private RewardedVideoAd rewardedVideoAd;

    /**
     * Silences playback and swaps the button to the unmute listener, so one button toggles between
     * the two listeners.
     */
    View.OnClickListener muteListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            mediaPlayer.setVolume(0, 0);
            muteButton.setBackgroundResource(R.drawable.mute);
            muteButton.setOnClickListener(unmuteListener);
        }
    };

    /**
     * Restores full volume and hands the button back to muteListener.
     */
    View.OnClickListener unmuteListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            mediaPlayer.setVolume(1, 1);
            muteButton.setBackgroundResource(R.drawable.unmute);
            muteButton.setOnClickListener(muteListener);
        }
    };

    /**
     * Builds a URI from the developer_mail resource followed by cc, subject and body query
     * parameters; subject and body go through Uri.encode so spaces and symbols survive parsing.
     */
    private void sendFeedbackEmail() {
        String email = getResources().getString(R.string.developer_mail) + "?cc=&subject="
                + Uri.encode(getResources().getString(R.string.app_name) + " V1.5 7") + "&body="
                + Uri.encode(getResources().getString(R.string.email_msg));
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse(email));
        try {
            // Uses request code 2299 so that onActivityResult hides the rating panel when the user
            // comes back from the mail app.
            startActivityForResult(emailIntent, 2299);
        } catch (ActivityNotFoundException e) {
            // Thrown when no installed app handles ACTION_SENDTO for this URI; the user gets a
            // toast and the panel stays as it is.
            Toast.makeText(ShareImageActivity.this, getResources().getString(R.string.email_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the file through a chooser, then tries to show an ad. Any failure while building the
     * share intent is only printed, and the ad step still runs afterwards.
     */
    private void shareMedia() {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // Works only when the URI's path is a real file path, as with a plain path string or a
            // file URI.
            File media = new File(mediaUri.getPath());
            if (forImages)
                intent.setType("image/*");
            else
                intent.setType("video/*");

            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            String shareBody = getResources().getString(R.string.sharetext) + " " + getResources().getString(R.string.app_name) + ". " + getResources().getString(R.string.sharetext1);
            // Share text is the three resource strings followed by the store page link built from
            // this package name.
            intent.putExtra(Intent.EXTRA_TEXT, shareBody + "https://play.google.com/store/apps/details?id=" + this.getPackageName());
            // Grant temporary read permission to the content URI
            Uri imageUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", media);
            // Chooser targets get the content URI through EXTRA_STREAM without grant flags on the
            // intent. So each app that can handle the send is granted read access explicitly.
            List<ResolveInfo> resInfoList = this.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // Queries the same intent that will be sent, so the granted packages match the apps
            // the chooser can list.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                this.grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // Attached after the grants have been made; the chooser then passes this content URI
            // to whichever app is picked.
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            startActivity(Intent.createChooser(intent,
                    getString(R.string.share_via).toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // / for my Ads code start----
        if (!defaultPrefs.getBoolean("isAdsDisabled", false)) {
            // The shared interstitial manager gets the first chance; only when it shows nothing
            // does the in-house ad library step in.
            if (!InterstitialAdManager.showAdIfDue()) {
                if (AdsManager.isAdLoaded()) {
                    // A loaded in-house ad is shown now; otherwise a load starts here, so an ad
                    // can be ready for the next share.
                    AdsManager.showAd(getApplicationContext(), getPackageName(), getResources().getString(R.string.dev_name));
                } else {
                    new AdsManager(getApplicationContext(), getPackageName(), getResources().getString(R.string.dev_name)).loadAd();
                }
            }
        }
        // / for my Ads code end----

    }

    /**
     * Every result goes to all three billing helpers first, so each can pick out its own request
     * codes; then code 2299 is handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        adManager.handleActivityResult(requestCode, resultCode, data);
        iabManager.handleActivityResult(requestCode, resultCode, data);
        consentManager.handleActivityResult(requestCode, resultCode, data);

        // 2299 covers both the store rating page and the feedback email. The panel is hidden in
        // both network states, and the more-apps block appears only when a connection is up.
        if (requestCode == 2299) {
            if (isNetworkAvailable()) {
                helpFeedbackLayout.setVisibility(View.GONE);
                moreAppLayout.setVisibility(View.VISIBLE);
            } else {
                helpFeedbackLayout.setVisibility(View.GONE);
                moreAppLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Dispatches the toolbar buttons, the three rating choices and their follow-up actions by view
     * id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_home:
                Intent intent = new Intent(ShareImageActivity.this, HomeActivity.class);
                // With CLEAR_TOP and SINGLE_TOP, an existing home screen in the task is brought to
                // the front and the screens above it are closed, rather than a new one being
                // stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            case R.id.btn_share:
                shareMedia();
                break;
            case R.id.btn_more:
                String link = "https://play.google.com/store/apps/developer?id=" + getResources().getString(R.string.dev_name);
                Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
                playStoreIntent.setData(Uri.parse(link));
                startActivity(playStoreIntent);
                break;
            // Both the visible rating item and its _Hide twin lead to the same state, so either
            // one selects "good".
            case R.id.lay_good:
            case R.id.lay_good_Hide:
                instructionsLayout.setVisibility(View.GONE);
                feedbackIcons[0].setBackgroundResource(R.drawable.bad);
                feedbackIcons[1].setBackgroundResource(R.drawable.good_2);
                feedbackIcons[2].setBackgroundResource(R.drawable.excellent);
                // For example, txt_g sits at index 1 of ratingTexts, so index 1 turns green while
                // indexes 0 and 2 get colorText.
                highlightRating(R.id.txt_g);
                showUseLayout(R.id.lay_UseGood);
                break;
            case R.id.lay_excellent:
            case R.id.lay_excellent_Hide:
                instructionsLayout.setVisibility(View.GONE);
                feedbackIcons[0].setBackgroundResource(R.drawable.bad);
                feedbackIcons[1].setBackgroundResource(R.drawable.good);
                feedbackIcons[2].setBackgroundResource(R.drawable.excellent_2);
                highlightRating(R.id.txt_e);
                showUseLayout(R.id.lay_UseExcellent);
                break;
            case R.id.lay_bad:
            case R.id.lay_bad_Hide:
                instructionsLayout.setVisibility(View.GONE);
                feedbackIcons[0].setBackgroundResource(R.drawable.bad_2);
                feedbackIcons[1].setBackgroundResource(R.drawable.good);
                feedbackIcons[2].setBackgroundResource(R.drawable.excellent);
                highlightRating(R.id.txt_b);
                showUseLayout(R.id.lay_UseBad);
                break;

            // Each of the three follow-up actions sets "feedBack" first; commit writes it
            // synchronously, before the next screen opens.
            case R.id.lay_TabExcelent:
                prefsEditor.putBoolean("feedBack", true);
                prefsEditor.commit();
                String appLink = "https://play.google.com/store/apps/details?id=" + getPackageName();
                Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                rateIntent.setData(Uri.parse(appLink));
                // Opened with request code 2299, like the email, so returning here hides the
                // rating panel.
                startActivityForResult(rateIntent, 2299);
                break;

            case R.id.lay_TabBad:
                prefsEditor.putBoolean("feedBack", true);
                prefsEditor.commit();
                sendFeedbackEmail();
                break;
            case R.id.lay_TabGood:
                prefsEditor.putBoolean("feedBack", true);
                prefsEditor.commit();
                sendFeedbackEmail();
                break;
        }

    }
    /**
     * Order matters: the fonts are set before readIntentExtras because showSavedDialog uses
     * bodyFont. If readIntentExtras calls finish, only its own remaining lines are skipped, and
     * this method still wires up the rating panel.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_image);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // / for my Ads code Start----

        adView = findViewById(R.id.adView);
        // Banner and rewarded ads are set up only while ads are not disabled; rewardedVideoAd is
        // left null otherwise.
        if (!defaultPrefs.getBoolean("isAdsDisabled", false)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            // The banner request is still made when offline; only the view is hidden.
            if (!isNetworkAvailable())
                adView.setVisibility(View.GONE);
            rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
            rewardedVideoAd.setRewardedVideoAdListener(this);
            loadRewardedAd();
        }

        moreAppAd = findViewById(R.id.moreAppAd);
        // Reuses an app list the library already holds, and otherwise starts fetching one.
        if (AdsManager.isAppListLoaded()) {
            moreAppAd.showApps(getResources().getString(R.string.dev_name));
        } else {
            moreAppAd.loadApps(getPackageName(), getResources().getString(R.string.dev_name));
        }
        // Styles the library's shared title view and text colour, which are static members of
        // MoreAppAd rather than of this view instance.
        MoreAppAd.titleText.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        MoreAppAd.titleText.setTextColor(getResources().getColor(R.color.white));
        MoreAppAd.settextcolor(getResources().getColor(R.color.colorPrimaryDark));
        // / for my Ads code end----
        //for Ads Disable start
        adManager = new RemoveAdsBilling(this, this);
        // Three billing helpers are created with this activity as both context and callback, and
        // each is released in onDestroy.
        adManager.setup();

        iabManager = new MonthlySubscriptionManager(this, this);
        iabManager.startSetup();
        consentManager = new SubscriptionBilling(this, this);
        consentManager.setup();
        //for Ads Disable end
        prefs = this.getSharedPreferences("MY_PREFS_NAME", MODE_PRIVATE);
        // Opens an editor on the same MY_PREFS_NAME store that prefs reads, so the writes in
        // onClick are visible to the check below on later visits.
        prefsEditor = this.getSharedPreferences("MY_PREFS_NAME", MODE_PRIVATE).edit();
        titleFont = AppUtils.getHeaderTypeface(this);
        bodyFont = AppUtils.getTextTypeface(this);
        TextView textView = findViewById(R.id.txt_toolbar);
        textView.setTypeface(titleFont);

        readIntentExtras();
        // ----------- For Feedback
        findViewById(R.id.lay_good).setOnClickListener(this);
        findViewById(R.id.lay_bad).setOnClickListener(this);
        findViewById(R.id.lay_excellent).setOnClickListener(this);
        findViewById(R.id.lay_good_Hide).setOnClickListener(this);
        findViewById(R.id.lay_bad_Hide).setOnClickListener(this);
        findViewById(R.id.lay_excellent_Hide).setOnClickListener(this);

        feedbackIcons[0] = findViewById(R.id.img_b);
        feedbackIcons[1] = findViewById(R.id.img_g);
        feedbackIcons[2] = findViewById(R.id.img_e);

        ratingTexts[0] = findViewById(R.id.txt_b);
        ratingTexts[1] = findViewById(R.id.txt_g);
        ratingTexts[2] = findViewById(R.id.txt_e);

        useLayouts[0] = findViewById(R.id.lay_UseBad);
        useLayouts[1] = findViewById(R.id.lay_UseGood);
        useLayouts[2] = findViewById(R.id.lay_UseExcellent);

        findViewById(R.id.lay_TabBad).setOnClickListener(this);
        findViewById(R.id.lay_TabGood).setOnClickListener(this);
        findViewById(R.id.lay_TabExcelent).setOnClickListener(this);

        helpFeedbackLayout = findViewById(R.id.lay_helpFeedback);
        instructionsLayout = findViewById(R.id.lay_instructions);
        moreAppLayout = findViewById(R.id.LayOutmoreAppAd);

        // When "feedBack" is already set, the rating panel is skipped. The more-apps block then
        // appears only when a connection is up; before any rating, only the panel shows.
        if (prefs.getBoolean("feedBack", false)) {
            if (isNetworkAvailable()) {
                helpFeedbackLayout.setVisibility(View.GONE);
                moreAppLayout.setVisibility(View.VISIBLE);
            } else {
                helpFeedbackLayout.setVisibility(View.GONE);
                moreAppLayout.setVisibility(View.GONE);
            }
        } else {
            helpFeedbackLayout.setVisibility(View.VISIBLE);
            moreAppLayout.setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.txt_helpTitle)).setTypeface(titleFont);
        ((TextView) findViewById(R.id.txt_g)).setTypeface(titleFont);
        ((TextView) findViewById(R.id.txt_b)).setTypeface(titleFont);
        ((TextView) findViewById(R.id.txt_e)).setTypeface(titleFont);
        ((TextView) findViewById(R.id.txt_g_h)).setTypeface(titleFont);
        ((TextView) findViewById(R.id.txt_b_h)).setTypeface(titleFont);
        ((TextView) findViewById(R.id.txt_e_h)).setTypeface(titleFont);

        ((TextView) findViewById(R.id.txt1)).setTypeface(titleFont);
        ((TextView) findViewById(R.id.txt2)).setTypeface(titleFont);
        ((TextView) findViewById(R.id.txt3)).setTypeface(titleFont);
        ((TextView) findViewById(R.id.txt4)).setTypeface(titleFont);
        ((TextView) findViewById(R.id.txt5)).setTypeface(titleFont);
        ((TextView) findViewById(R.id.txt6)).setTypeface(titleFont);
        ((TextView) findViewById(R.id.txt7)).setTypeface(titleFont);
        ((TextView) findViewById(R.id.txt8)).setTypeface(titleFont);
        ((TextView) findViewById(R.id.txt9)).setTypeface(titleFont);
        ((TextView) findViewById(R.id.txt11)).setTypeface(titleFont);
    }

    /**
     * Ends with disposing the three billing helpers. An async-in-progress or illegal-argument
     * exception from any step in the try block is printed, and the steps after it are skipped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (!defaultPrefs.getBoolean("isAdsDisabled", false)) {
                rewardedVideoAd.destroy(this);
            }
            adManager.dispose();
            iabManager.disposeHelper();
            consentManager.dispose();
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // Pauses the rewarded ad only if it was created, going by the same flag checked in
        // onCreate.
        if (!defaultPrefs.getBoolean("isAdsDisabled", false)) {
            rewardedVideoAd.pause(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // The flag is checked again on every resume, so the banner hides if ads were disabled
        // while this screen was in the background.
        super.onResume();
        if (defaultPrefs.getBoolean("isAdsDisabled", false)) {
            adView.setVisibility(View.GONE);
        }
        if (!defaultPrefs.getBoolean("isAdsDisabled", false)) {
            rewardedVideoAd.resume(this);
        }
    }

    /**
     * Granting the reward rewrites the file from the editor's bitmap and reloads the preview.
     */
    @Override
    public void onRewarded(RewardItem reward) {
        saveAndRefreshImage();
    }

    /**
     * Starts loading the next rewarded ad as soon as one closes, so another is ready for a later
     * request.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        loadRewardedAd();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    /**
     * Reports true only when an active network exists and says it is connected; without an active
     * network the result is false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    /**
     * Loads the unit named by video_ad_unit_id with a fresh request; results arrive through the
     * listener methods above.
     */
    private void loadRewardedAd() {
        rewardedVideoAd.loadAd(getResources().getString(R.string.video_ad_unit_id), new AdRequest.Builder().build());
    }

    /**
     * A modal, non-cancelable progress dialog stays up while a background thread writes
     * PosterActivity.finalBitmap over the file at mediaUri. Dismissing the dialog triggers the
     * preview reload.
     */
    private void saveAndRefreshImage() {

        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getResources().getString(R.string.plzwait));
        pDialog.setCancelable(false);
        pDialog.show();

        Thread background = new Thread(new Runnable() {
            public void run() {
                try {
                    File file = new File(mediaUri.getPath());
                    // Create new file to store image
                    try {
                        // Creates the file if it is missing, so the output stream always has a
                        // target, then truncates and overwrites it.
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        FileOutputStream out = new FileOutputStream(file);
                        // compressing and writing file to outputStream
                        PosterActivity.finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

                        // flushing and closing file
                        out.flush();
                        out.close();
                        // call media scanner to this file for particular time update in
                        // gallery
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                                .fromFile(file)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Keeps the dialog up for at least one more second after the write.
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                // dismiss the dialog after the file was saved
                pDialog.dismiss();
            }
        });
        background.start();
        // The preview is reloaded only after the dialog is dismissed, which is after the write
        // finished or failed.
        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    // Builds a file URI from the stored path. Running out of memory while decoding
                    // shows an error toast and closes the screen.
                    imageView.setImage(ImageSource.uri(Uri.fromFile(new File(mediaUri.getPath()))));
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error).toString(),
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

        });

    }

    /**
     * Reads "uri", "fromEditor" and "forImages" from the launching intent. Without extras, or with
     * a null or empty uri, it shows a toast, finishes and returns before the toolbar buttons are
     * wired.
     */
    public void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String uriExtra = extras.getString("uri");
            fromEditor = extras.getBoolean("fromEditor");
            forImages = extras.getBoolean("forImages");
            // Video mode swaps the toolbar and panel titles for their video wording before the uri
            // is validated.
            if (!forImages) {
                ((TextView) findViewById(R.id.txt_toolbar)).setText(getResources().getString(R.string.share_video));
                ((TextView) findViewById(R.id.txt_helpTitle)).setText(getResources().getString(R.string.txt_helpFeed_video));
            }
            if (uriExtra == null || uriExtra.equals("")) {
                Toast.makeText(ShareImageActivity.this, getResources().getString(R.string.picUpImg), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            mediaUri = Uri.parse(uriExtra);

            // A confirmation dialog showing the raw uri string appears only when the screen was
            // opened straight from the editor.
            if (fromEditor)
                showSavedDialog(uriExtra);

            imageView = findViewById(R.id.image);
            videoView = findViewById(R.id.video_view);
            muteButton = findViewById(R.id.mute);

            // Only one preview is visible: the video view with its mute button, or the zoomable
            // image view.
            if (!forImages) {
                videoView.setVisibility(View.VISIBLE);
                muteButton.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                videoView.setVideoURI(mediaUri);

                // Playback starts only once the player is prepared; it then loops at full volume,
                // and the mute button is wired at that point.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        mediaPlayer = mp;
                        mp.setLooping(true);
                        videoView.start();
                        mediaPlayer.setVolume(1, 1);
                        muteButton.setBackgroundResource(R.drawable.unmute);
                        muteButton.setOnClickListener(muteListener);
                    }
                });

                // create an object of media controller class
                mediaController = new MediaController(this);
                // Anchoring to the video view positions the playback controls over it.
                mediaController.setAnchorView(videoView);
                // set the media controller for video view
                videoView.setMediaController(mediaController);
            } else {
                try {
                    imageView.setImage(ImageSource.uri(Uri.fromFile(new File(mediaUri.getPath()))));
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error).toString(), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        } else {
            Toast.makeText(ShareImageActivity.this, getResources().getString(R.string.picUpImg), Toast.LENGTH_SHORT)
                    .show();
            finish();
            return;
        }

        // Reached only with a valid uri; the early-return paths above never wire these buttons.
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_home).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_more).setOnClickListener(this);
    }

    /**
     * Shows a titleless, cancelable dialog whose body has the image or video saved message on one
     * line and the given file name on the next.
     */
    private void showSavedDialog(String fileName) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.save_success_dialog);
        // / Typeface
        TextView savedText = dialog.findViewById(R.id.txt_free);
        savedText.setTypeface(bodyFont);
        ((TextView) dialog.findViewById(R.id.header)).setText(getString(R.string.image_saved));
        if (forImages)
            savedText.setText(getString(R.string.saved) + "\n" + fileName);
        else
            savedText.setText(getString(R.string.saved_video) + "\n" + fileName);

        Button btn_ok = dialog.findViewById(R.id.btn_ok);
        btn_ok.setTypeface(bodyFont, Typeface.BOLD);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows the follow-up panel whose view id equals id and hides the other two. An id that
     * matches none hides all three.
     */
    public void showUseLayout(int id) {
        for (int i = 0; i < useLayouts.length; i++) {
            if (useLayouts[i].getId() == id) {
                useLayouts[i].setVisibility(View.VISIBLE);
            } else {
                useLayouts[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * Colours the label whose view id equals id and resets the rest to colorText. An id that
     * matches none leaves every label in colorText.
     */
    public void highlightRating(int id) {
        for (int i = 0; i < ratingTexts.length; i++) {
            if (ratingTexts[i].getId() == id) {
                ratingTexts[i].setTextColor(ContextCompat.getColor(this, R.color.green1));
            } else {
                ratingTexts[i].setTextColor(ContextCompat.getColor(this, R.color.colorText));
            }
        }
    }
}
