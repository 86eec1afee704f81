/*
 * Robolectric tests for PremiumActivity's result: however the screen closes, it finishes with
 * RESULT_OK and isGetRewarded set to false, and it echoes back the rewardVideoDialogType it was
 * started with. With the app's own application class, a paywall view fills relLayout_LatteHolder.
 * Whether back offers a reward then depends on the PREMIUM_ACTIVITY_REWARDED value in the app
 * preferences. With a plain Application class the holder stays empty and an error dialog appears,
 * and its Report and OK paths are both checked.
 */
package com.torrolin.invitationcardmaker.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torrolin.invitationcardmaker.InvitationCardMakerApplication;
import com.torrolin.invitationcardmaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import common.AdPlacement;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

    /**
     * Passes showRewardVideoDialog and the TEXTURE dialog type as extras. setup() brings the
     * activity to resumed.
     */
    private static ActivityController<PremiumActivity> open(boolean showRewardVideoDialog) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PremiumActivity.class)
                .putExtra("showRewardVideoDialog", showRewardVideoDialog)
                .putExtra("rewardVideoDialogType", PremiumActivity.RewardDialogType.TEXTURE);
        return Robolectric.buildActivity(PremiumActivity.class, intent).setup();
    }

    private static void assertNotRewarded(PremiumActivity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The default is true, so a result intent without this extra also fails the check.
        assertFalse(result.getBooleanExtra("isGetRewarded", true));
        assertEquals(PremiumActivity.RewardDialogType.TEXTURE, result.getSerializableExtra("rewardVideoDialogType"));
    }

    @Test
    public void closingThePaywallReturnsUnrewardedWithoutAnOffer() {
        PremiumActivity activity = open(true).get();
        ViewGroup holder = activity.findViewById(R.id.relLayout_LatteHolder);
        // Exactly one paywall view is added to the holder.
        assertEquals(1, holder.getChildCount());
        ViewGroup paywall = (ViewGroup) holder.getChildAt(0);
        assertTrue(paywall.isShown());

        // No PREMIUM_ACTIVITY_REWARDED value is stored, so closing offers no reward.
        for (int i = 0; i < paywall.getChildCount(); i++) {
            if (paywall.getChildAt(i) instanceof Button) paywall.getChildAt(i).performClick();
        }

        // Closing without an offer leaves the holder visible.
        assertEquals(View.VISIBLE, holder.getVisibility());
        assertNotRewarded(activity);
    }

    @Test
    public void backOffersTheRewardWhenItsPreferenceAsksButGrantsNone() {
        ((InvitationCardMakerApplication) RuntimeEnvironment.getApplication()).preferences
                .putInt(AdPlacement.PREMIUM_ACTIVITY_REWARDED, 1);
        // The preference is stored before the activity is built, so it is already set when the
        // activity starts.
        PremiumActivity activity = open(true).get();

        activity.getOnBackPressedDispatcher().onBackPressed();

        // When a reward is offered, the holder is hidden with GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.relLayout_LatteHolder).getVisibility());
        assertNotRewarded(activity);
    }

    @Test
    @Config(application = Application.class)
    public void withoutTheAppClassTheErrorDialogReportsAndFinishesOnReturn() {
        ActivityController<PremiumActivity> controller = open(false);
        PremiumActivity activity = controller.get();
        ViewGroup holder = activity.findViewById(R.id.relLayout_LatteHolder);
        // Without the app class no paywall is added.
        assertEquals(0, holder.getChildCount());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error), ((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(activity.getString(R.string.stuffs_wrong), ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());

        dialog.findViewById(R.id.btnReport).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(activity.getString(R.string.contact_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail body contains the error code string checked here.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("ERROR CODE:4444"));
        assertFalse(activity.isFinishing());

        // Pausing and resuming acts as the return from the mail app. The activity is expected to
        // finish once the main looper runs.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertNotRewarded(activity);
    }

    @Test
    @Config(application = Application.class)
    public void errorDialogOkFinishesUnrewarded() {
        PremiumActivity activity = open(false).get();

        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();

        // OK dismisses the dialog as well as finishing the activity.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotRewarded(activity);
    }
}
