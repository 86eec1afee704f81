/*
 * Tests of the premium purchase flows, run the way the app's screens run them and with the billing
 * helper used through its test hook. When a purchase is recorded for a SKU, the subscription and
 * remove-ads flows set "isAdsDisabled" in the default preferences and refresh the screen once; the
 * refreshes are counted through the screen callback. The other tests open real screens (the
 * texture tab and the editor's sticker panel) and tap a locked item, which shows the premium
 * dialog. They press a buy button with nothing recorded, then check that an "Error purchasing"
 * alert appears, the flag stays false and the item stays locked.
 */
package com.torrolin.invitationcardmaker.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.create.DatabaseHandler;
import com.torrolin.invitationcardmaker.create.Template;
import com.torrolin.invitationcardmaker.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The purchase flows the premium dialogs start, through the billing helpers as the screens call them. */
@RunWith(RobolectricTestRunner.class)
public class BillingGateTest {

    private Activity activity;
    private SharedPreferences prefs;
    /**
     * Counts calls to the screen callback; each test starts at zero because JUnit creates a new
     * instance for every test.
     */
    private int refreshes;
    private final Refreshable screen = () -> refreshes++;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    // Each flow set up and launched the way TextureFragment, CategoryFragment and TemplateListFragment do.
    private void buyYearly() {
        // setup() runs before the purchase is launched, in the same order as in the screens.
        SubscriptionBilling yearly = new SubscriptionBilling(activity, screen);
        yearly.setup();
        yearly.launchSubscriptionPurchase();
        // Runs the work posted to the main thread, so the purchase result arrives before the test
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    private void buyRemoveAds() {
        RemoveAdsBilling removeAds = new RemoveAdsBilling(activity, screen);
        removeAds.setup();
        removeAds.launchPurchase();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Checks a failed purchase: ads are still enabled and the newest alert reports the error. The
     * alert is then dismissed so it is not still showing during the taps that follow.
     */
    private void assertUnpaid() {
        assertFalse(prefs.getBoolean("isAdsDisabled", false));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("Error purchasing"));
        alert.dismiss();
    }

    @Test
    public void aRecordedYearlyPurchaseDisablesAds() {
        // Records the yearly SKU first, so the launched purchase succeeds and the flow sets the
        // ads flag and refreshes exactly once.
        IabHelper.recordPurchaseForTest(activity.getString(R.string.sku_premium_yearly_subs));
        buyYearly();
        assertTrue(prefs.getBoolean("isAdsDisabled", false));
        assertEquals(1, refreshes);
    }

    @Test
    public void aRecordedRemoveAdsPurchaseDisablesAds() {
        IabHelper.recordPurchaseForTest(activity.getString(R.string.sku_remove_ads));
        buyRemoveAds();
        assertTrue(prefs.getBoolean("isAdsDisabled", false));
        assertEquals(1, refreshes);
    }

    // The texture tab of the background screen: textures past the first nine are premium.
    private GridView textureGrid() {
        SelectImageActivity select = Robolectric.buildActivity(SelectImageActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((ViewPager) select.findViewById(R.id.pager)).setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        return select.textureFragment.getView().findViewById(R.id.gridview);
    }

    private static void tap(GridView grid, int position) {
        // The item view is freshly inflated rather than taken from the grid, and its position is
        // also passed as the item id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    private static boolean locked(GridView grid, int position) {
        // Builds a new view from the adapter, so the answer reflects the adapter's state at the
        // moment of the call and not a stale on-screen child.
        return grid.getAdapter().getView(position, null, grid).findViewById(R.id.img_lock).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aLockedTextureOffersPremiumAndStaysLockedWhenUnpaid() {
        GridView grid = textureGrid();
        // Positions 8 and 9 straddle the boundary: nine free textures use indexes 0–8, so index 9
        // is the first locked one.
        assertTrue(locked(grid, 9));
        assertFalse(locked(grid, 8));

        tap(grid, 9);
        Dialog premium = ShadowDialog.getLatestDialog();
        assertTrue(premium.isShowing());
        // No purchase is recorded, so the monthly purchase fails.
        premium.findViewById(R.id.btn_PremiumMonthly).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(premium.isShowing());
        assertUnpaid();
        assertTrue(locked(grid, 9));
        tap(grid, 9);
        // Tapping the still-locked texture offers premium again.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_PremiumMonthly).isShown());
    }

    // The editor's sticker panel: every category but "mixed" is premium.
    private PosterActivity editorWithPlainDesign() {
        AppUtils.screenWidth = 0;
        AppUtils.screenHeight = 0;
        int id = 0;
        // Of the FREESTYLE templates, the last one whose profile type is "Color" is used; if there
        // is none, id stays 0.
        for (Template template : DatabaseHandler.fromContext(activity).getTemplatesByType("FREESTYLE")) {
            if ("Color".equals(template.getProfileType())) id = template.getTemplateId();
        }
        Intent intent = new Intent(activity, PosterActivity.class).putExtra("resourceName", id)
                .putExtra("loadUserFrame", false).putExtra("Temp_Type", "FREE_TEMP");
        PosterActivity poster = Robolectric.buildActivity(PosterActivity.class, intent).setup().get();
        // Waits at most ten seconds for the editor's loading dialog to close, running main-thread
        // work every 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (poster.loadingDialog.isShowing() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            SystemClock.sleep(10);
        }
        return poster;
    }

    @Test
    public void aLockedStickerCategoryOffersPremiumAndAddsNothingWhenUnpaid() {
        PosterActivity poster = editorWithPlainDesign();
        ViewGroup card = poster.findViewById(R.id.card_layout);
        // The layer count before the tap; a sticker added to the card would raise it.
        int layers = card.getChildCount();
        poster.findViewById(R.id.btn_add_sticker).performClick();
        ((ViewGroup) poster.findViewById(R.id.lay_categories)).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        GridView grid = poster.findViewById(R.id.sticker_container).findViewById(R.id.grid);
        assertTrue(locked(grid, 0));

        tap(grid, 0);
        Dialog premium = ShadowDialog.getLatestDialog();
        premium.findViewById(R.id.btn_Premium).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(premium.isShowing());
        assertUnpaid();
        // The failed purchase added no sticker layer to the card.
        assertEquals(layers, card.getChildCount());
        assertTrue(locked(grid, 0));
    }
}
