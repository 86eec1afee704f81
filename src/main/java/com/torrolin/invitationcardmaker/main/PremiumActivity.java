/*
 * Shows a billing paywall and, when asked through the intent, a reward dialog that offers a
 * rewarded ad in place of the paywall. It then returns RESULT_OK with whether a reward was earned
 * and which reward type was shown. Back, paywall close and paywall dismiss all go through
 * onBackOrClose. Every finishing path goes through finishWithResult, which releases the paywall
 * first. Three report flags, kept across recreation, let the activity finish once the user comes
 * back from the e-mail app started by the error dialog. paywall_viewed is logged at most once,
 * retried on layout, resume and focus.
 */
package com.torrolin.invitationcardmaker.main;

import common.AdPlacement;
import common.EventTracker;

import util.DeviceUtils;
import util.EdgeToEdgeUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.torrolin.invitationcardmaker.InvitationCardMakerApplication;
import com.torrolin.invitationcardmaker.R;

import java.util.ArrayList;
import java.util.List;

import billing.BillingPaywall;
import billing.ReportMailer;

import paywall.PaywallView;

import privacy.PrivacyManager;

import purchase.PurchaseListener;

import reward.RewardDialog;
import reward.RewardDialogBuilder;
import reward.RewardDialogTexts;

public class PremiumActivity extends AppCompatActivity implements PaywallView.Listener,
        PurchaseListener, BillingPaywall.Callback {

    /**
     * Chooses the reward dialog texts; it is read from and returned under the
     * "rewardVideoDialogType" extra.
     */
    public enum RewardDialogType {
        WATERMARK,
        BACKGROUND,
        TEXTURE,
        STICKER,
    }

    // Whether paywall_viewed has been logged, so it is logged only once.
    private boolean paywallViewed = false;

    // Set when a report e-mail was started; the activity finishes once the user comes back.
    private boolean reportReturnPending = false;

    // Set when the activity was paused while a report e-mail was pending.
    private boolean reportWasPaused = false;

    // Set once the activity has finished after returning from the report e-mail.
    private boolean reportReturnFinished = false;

    /**
     * Stays null when the Application is not an InvitationCardMakerApplication; every use checks
     * for that.
     */
    private InvitationCardMakerApplication app = null;
    private boolean showRewardVideoDialog = false;
    /**
     * Set only by onRewardEarned and returned as "isGetRewarded" when the activity finishes.
     */
    private boolean isRewarded = false;
    private RewardDialogType rewardDialogType = RewardDialogType.WATERMARK;
    private PaywallView paywallFragment;
    private RewardDialog.Listener rewardDialogListener;
    private RewardDialog rewardDialog = null;
    /**
     * Replaced by the stored PREMIUM_ACTIVITY_REWARDED value, which defaults to 0, when app is
     * present. When it is 0, closing finishes instead of offering the reward dialog.
     */
    int count = 1;
    private OnBackPressedCallback backPressedCallback;

    private void finishWithResult() {
        // The paywall is released before the result is set, on every finishing path.
        if (paywallFragment != null) paywallFragment.release();
        Intent data = new Intent();
        data.putExtra("isGetRewarded", isRewarded);
        data.putExtra("rewardVideoDialogType", rewardDialogType);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void onBackOrClose() {
        // Consent is pushed to the ad manager on every close attempt, before deciding whether to
        // offer the reward.
        if (app != null) app.adManager.updateConsent(app.isConsentNeeded());
        // Example: with showRewardVideoDialog true, consent not given and count 2, the paywall is
        // hidden and the reward dialog is shown, so the activity stays open. Any false condition
        // finishes instead.
        if (app != null && !app.isConsentGiven() && showRewardVideoDialog && count != 0) {
            hideRewardView();
        } else {
            finishWithResult();
        }
    }

    @Override
    public void onPaywallShown() {
    }

    @Override
    public void onPaywallClosed() {
        onBackOrClose();
    }

    @Override
    public void onPaywallDismissed() {
        onBackOrClose();
    }

    @Override
    public void onRewardEarned() {
        // Only records the reward; the result carries it whenever the activity later finishes.
        isRewarded = true;
    }

    @Override
    public void onPaywallFinished() {
        finishWithResult();
    }

    @Override
    public void onPurchaseFailed(String result) {
        finishWithResult();
    }

    @Override
    public void showPurchaseError(List purchaseResultList) {
        // Opens a purchase report e-mail without finishing and without setting the report-return
        // flags that the error dialog uses.
        ReportMailer.sendEmail(this, getString(R.string.contact_email), ReportMailer.appendVersion(getString(R.string.bug_report_email_body), "2.2.1", 15), ReportMailer.buildPurchaseDetails(this, purchaseResultList));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the paywall-logged and report-return flags, so a recreated activity neither
        // logs twice nor loses track of a pending e-mail return.
        if (savedInstanceState != null) {
            paywallViewed = savedInstanceState.getBoolean("analyticsPaywallViewed", false);
            reportReturnPending = savedInstanceState.getBoolean("reportReturnPending", false);
            reportWasPaused = savedInstanceState.getBoolean("reportWasPaused", false);
            reportReturnFinished = savedInstanceState.getBoolean("reportReturnFinished", false);
        }
        Window window = getWindow();
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.decor_view_bg));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.decor_view_bg));

            WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(window, window.getDecorView());
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            windowInsetsController.show(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
            // Iconos y textos de las barras en blanco.
            windowInsetsController.setAppearanceLightStatusBars(false);
            windowInsetsController.setAppearanceLightNavigationBars(false);
        } else {
            // Must precede setContentView, as the title feature cannot be requested after the
            // layout is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.activity_premium);

        backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackOrClose();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            EdgeToEdgeUtils.applyInsets(findViewById(R.id.root_view), 15);
        }

        // For Android 7 and below
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Locks portrait only below API 26.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            showRewardVideoDialog = intent.getBooleanExtra("showRewardVideoDialog", false);
            Object extra = intent.getSerializableExtra("rewardVideoDialogType");
            // The instanceof check keeps the WATERMARK default when the extra is missing or of
            // another type.
            if (extra instanceof RewardDialogType) rewardDialogType = (RewardDialogType) extra;
        }

        if (getApplication() instanceof InvitationCardMakerApplication)
            app = (InvitationCardMakerApplication) getApplication();
        if (app != null) count = app.preferences.getInt(AdPlacement.PREMIUM_ACTIVITY_REWARDED, 0);


        // Product ids come from four string resources and are handed to the paywall before its
        // view is attached.
        List<String> knownInappProductIds = new ArrayList<String>();
        knownInappProductIds.add(getResources().getString(R.string.remove_ads));
        knownInappProductIds.add(getResources().getString(R.string.remove_watermark));
        knownInappProductIds.add(getResources().getString(R.string.pro_purchase));
        knownInappProductIds.add(getResources().getString(R.string.PostCardPuzzle));

        if (app != null) {
            // The activity is passed twice along with the app's privacy manager. It receives the
            // paywall and purchase callbacks declared on this class.
            paywallFragment = new BillingPaywall(this, this, app.getPrivacyManager());

            paywallFragment.setProductIds(knownInappProductIds);
            View paywallView = paywallFragment.getView();
            RelativeLayout relLayoutLatteHolder = findViewById(R.id.relLayout_LatteHolder);
            relLayoutLatteHolder.addView(paywallView);

            // The listener stays registered and fires on each layout; once paywallViewed is set,
            // later calls return early.
            paywallView.getViewTreeObserver().addOnGlobalLayoutListener(() -> trackPaywallViewed());

        } else {
            // Without app there is no paywall, so only the error dialog is shown; its OK button
            // finishes the activity.
            showErrorDialog(getResources().getString(R.string.error),
                    getResources().getString(R.string.stuffs_wrong), "ERROR CODE:4444");
        }

        rewardDialogListener = new RewardDialog.Listener() {
            @Override
            public void onDismissed() {
                // Both reward dialog outcomes dismiss the dialog first. Declining finishes with
                // the current isRewarded value.
                if (rewardDialog != null) rewardDialog.dismiss();
                finishWithResult();
            }

            @Override
            public void onAccepted() {
                if (rewardDialog != null) rewardDialog.dismiss();
                if (app != null) {
                    Boolean isRewardAvailable = app.adManager.showRewardedAd(PremiumActivity.this, count
                            , PremiumActivity.this);
                    // A false or null answer means no ad was shown, so the activity finishes at
                    // once. Otherwise it stays open.
                    if (!Boolean.TRUE.equals(isRewardAvailable)) finishWithResult();
                }
            }
        };
        // Built on every start, even when showRewardVideoDialog is false and it is never shown.
        rewardDialog = RewardDialogBuilder.create(this, rewardDialogListener).setMessageFont("VERDANA.ttf").setTitleFont("Acumin-BdPro.otf").setTitleColor(getResources().getColor(R.color.white)).setTitleStyle(0).setTitleSize(20).setHeaderColor(getResources().getColor(R.color.colorWarning)).setMessageStyle(0).setMessageColor(getResources().getColor(R.color.white)).setMessageSize(18).setBackgroundColor(getResources().getColor(R.color.black_semi_transparent)).setButtonTextColor(getResources().getColor(R.color.white)).setButtonTextSize(16).setPositiveButtonBackground("round_solid_bg_yellow_border").setNegativeButtonBackground("round_solid_bg_yellow_border").setButtonPadding(DeviceUtils.dpToPx(this, 10.0F), DeviceUtils.dpToPx(this, 5.0F), DeviceUtils.dpToPx(this, 10.0F), DeviceUtils.dpToPx(this, 5.0F)).setButtonCornerRadius(DeviceUtils.dpToPx(this, 30.0F)).build();
        RewardDialogTexts texts = new RewardDialogTexts();
        // Every case sets all four texts. WATERMARK has its own strings; the other three share a
        // title and close text and differ only in the message.
        switch (rewardDialogType) {
            case BACKGROUND:
                texts.setTitle(getString(R.string.reward_dialog_title_1));
                texts.setMessage(getString(R.string.reward_dialog_message_3));
                texts.setButtonText(getString(R.string.rewarded_video_reward_btn));
                texts.setCloseText(getResources().getString(R.string.rewarded_video_close_text));
                break;
            case WATERMARK:
                texts.setTitle(getString(R.string.remove_watermark_reward_title));
                texts.setMessage(getString(R.string.remove_watermark_reward_msg));
                texts.setButtonText(getString(R.string.rewarded_video_reward_btn));
                texts.setCloseText(getResources().getString(R.string.remove_watermark_close_text));
                break;
            case TEXTURE:
                texts.setTitle(getString(R.string.reward_dialog_title_1));
                texts.setMessage(getString(R.string.reward_dialog_message_8));
                texts.setButtonText(getString(R.string.rewarded_video_reward_btn));
                texts.setCloseText(getResources().getString(R.string.rewarded_video_close_text));
                break;
            case STICKER:
                texts.setTitle(getString(R.string.reward_dialog_title_1));
                texts.setMessage(getString(R.string.reward_dialog_message_9));
                texts.setButtonText(getString(R.string.rewarded_video_reward_btn));
                texts.setCloseText(getResources().getString(R.string.rewarded_video_close_text));
                break;
        }
        rewardDialog.setTexts(texts);
    }

    @Override
    protected void onDestroy() {
        if (paywallFragment != null) {
            // The paywall is destroyed before the activity's own teardown.
            paywallFragment.onDestroy();
        }
        super.onDestroy();
    }

    private void hideRewardView() {
        // Hides the paywall holder so only the reward dialog is visible in its place.
        findViewById(R.id.relLayout_LatteHolder).setVisibility(View.GONE);
        if (rewardDialog != null) rewardDialog.show();
    }

    private void showErrorDialog(String title, String message, String errorCode) {
        final Dialog dialog = new Dialog(PremiumActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the dialog closes only through OK, which finishes, or Report.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.errorlayout12);
        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        txtTitle.setText(title);
        TextView txtMessage = dialog.findViewById(R.id.txtMessage);
        txtMessage.setText(message);
        Button btnOK = dialog.findViewById(R.id.btnOK);
        btnOK.setText(getResources().getString(R.string.ok));
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finishWithResult();
            }
        });
        Button btnReport = dialog.findViewById(R.id.btnReport);
        btnReport.setText(getResources().getString(R.string.report));
        btnReport.setVisibility(View.VISIBLE);
        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                String recipient = getString(R.string.contact_email);
                String bodyWithVersion = ReportMailer.appendVersion(getString(R.string.bug_report_email_body), "2.2.1", 15);
                String detailsWithErrorCode = ReportMailer.buildErrorDetails(PremiumActivity.this, errorCode, DeviceUtils.getDeviceInfo(PremiumActivity.this));
                // The activity finishes when the user comes back from the e-mail app.
                reportReturnPending = true;
                reportWasPaused = false;
                reportReturnFinished = false;
                // When sendEmail returns false, the flags are cleared so the next resume does not
                // finish; the dialog is already dismissed.
                if (!ReportMailer.sendEmail(PremiumActivity.this, recipient, bodyWithVersion, detailsWithErrorCode)) {
                    // No e-mail was sent, so nothing is pending.
                    reportReturnPending = false;
                    reportWasPaused = false;
                }
            }
        });
        // getWindow can return null, so the transparent background and zoom animation are applied
        // only when a window exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationZoomOnly;
        }
        dialog.show();
    }

    private void refreshSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            EdgeToEdgeUtils.reapplyInsets(findViewById(R.id.root_view));
        }
    }

    @Override
    protected void onPause() {
        // Marks the pause only while a report is pending and not yet handled, so ordinary pauses
        // leave the flag alone.
        if (reportReturnPending && !reportReturnFinished) reportWasPaused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshSystemBars();
        if (paywallFragment != null) {
            View v = paywallFragment.getView();
            // Posting delays the check until after the pending layout pass, when the view has a
            // size and a shown state.
            if (v != null) v.post(() -> trackPaywallViewed());
        }
        // Back from the report e-mail: finish the activity.
        if (reportReturnPending && reportWasPaused && !reportReturnFinished) {
            // Marked finished and no longer pending before finishing, so a later resume cannot
            // finish again.
            reportReturnFinished = true;
            reportReturnPending = false;
            finishWithResult();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the same four flags that onCreate restores, under the same keys.
        outState.putBoolean("analyticsPaywallViewed", paywallViewed);
        outState.putBoolean("reportReturnPending", reportReturnPending);
        outState.putBoolean("reportWasPaused", reportWasPaused);
        outState.putBoolean("reportReturnFinished", reportReturnFinished);
        super.onSaveInstanceState(outState);
    }

    // Logs paywall_viewed once, when the paywall is laid out and focused and either shows
    // one of its product views or has a completed state.
    private void trackPaywallViewed() {
        View v = paywallFragment == null ? null : paywallFragment.getView();
        if (v == null) return;
        if (paywallViewed) return;
        if (!v.isShown()) return;
        if (!v.hasWindowFocus()) return;
        // Skips until the view is shown, focused and laid out with a nonzero size. Any later
        // layout, resume or focus gain retries.
        if (v.getWidth() <= 0 || v.getHeight() <= 0) return;
        View gProdRow = v.findViewById(R.id.lifecyclePaywallGoogleProduct);
        View activityProductWrap = v.findViewById(R.id.results_wrap);
        boolean gRowVisible = gProdRow != null && gProdRow.isShown();
        boolean activityWrapVisible = activityProductWrap != null && activityProductWrap.isShown();

        // Reads the privacy manager's current state and treats consent as ready when it is
        // completed or has any entries.
        boolean activityConsentReady = app != null &&
                (((PrivacyManager.State) app.getPrivacyManager().getState().getValue()).isCompleted() ||
                        !((PrivacyManager.State) app.getPrivacyManager().getState().getValue()).getEntries().isEmpty());

        // Example: if neither product view is shown and the state is not completed and has no
        // entries, nothing is logged, and a later trigger tries again.
        if (!gRowVisible && !activityWrapVisible && !activityConsentReady) return;

        // The flag is set before logging, so later triggers return early and the event is sent at
        // most once per activity, including across recreation.
        paywallViewed = true;

        EventTracker.logEvent(this, "paywall_viewed");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Gaining focus re-applies insets and retries the paywall log, because trackPaywallViewed
        // requires window focus.
        if (hasFocus) {
            refreshSystemBars();
            if (paywallFragment != null) {
                View v = paywallFragment.getView();
                if (v != null) v.post(() -> trackPaywallViewed());
            }
        }
    }
}
