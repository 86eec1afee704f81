/*
 * Robolectric tests for the step-by-step invitation designer, opened as Home opens it: step "0"
 * with no card type, or step "1" with a card type already chosen. Step one picks a card type from
 * a grid and stores it as "EventTitle". Step two stores the host, date, time and venue in the
 * "MY_PREFS_NAME" preferences and, on Generate, creates the designs as "SAMPLE" templates in the
 * database. Step three lists those designs in a DesignerFragment, and tapping one opens the
 * editor. The tests read the pager's page, the preferences, the database and the latest dialog or
 * toast. setUp makes background tasks run inside the click that starts them, so each check can
 * follow straight after an idle of the main looper.
 */
package com.torrolin.invitationcardmaker.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.create.DatabaseHandler;
import com.torrolin.invitationcardmaker.create.Template;

import app.adapter.StepsPagerAdapter;
import app.designer.DesignerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DesignerInvitationActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // SplashActivity sets the screen size before Home opens the designer.
        AppUtils.screenWidth = 1080;
        AppUtils.screenHeight = 1920;
        // The generation and sample loading tasks finish within the click that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Opens the designer the way Home does: step "0" from its button, "1" from a card type. */
    private static DesignerInvitationActivity open(String step, String cateName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DesignerInvitationActivity.class)
                .putExtra("step", step)
                .putExtra("cateName", cateName);
        DesignerInvitationActivity activity = Robolectric.buildActivity(DesignerInvitationActivity.class, intent)
                .setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int page(Activity activity) {
        return ((ViewPager) activity.findViewById(R.id.viewPagerInvitation)).getCurrentItem();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("MY_PREFS_NAME", Context.MODE_PRIVATE);
    }

    private static void chooseCardType(Activity activity, String cardType) {
        GridView grid = activity.findViewById(R.id.grid_card_view);
        // Clicks every adapter item equal to the given name; if none matches, nothing is clicked
        // and the page stays put.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i).equals(cardType)) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            }
        }
        idle();
    }

    private static void enterDetailsAndGenerate(Activity activity, String host1, String date, String time, String venue) {
        ((EditText) activity.findViewById(R.id.edt_host1)).setText(host1);
        ((EditText) activity.findViewById(R.id.edt_date)).setText(date);
        ((EditText) activity.findViewById(R.id.edt_time)).setText(time);
        ((EditText) activity.findViewById(R.id.edt_venue)).setText(venue);
        // The fields are filled in before Generate is pressed, because generation reads them at
        // the time of the click.
        activity.findViewById(R.id.btn_generate).performClick();
        idle();
    }

    /** The list of the designs page (step 3). */
    private static RecyclerView designs(Activity activity) {
        // Searches the framework (android.app) fragment manager; it returns null if the designs
        // page has not been created, and callers then fail with a NullPointerException.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof DesignerFragment) {
                return ((DesignerFragment) fragment).getRecyclerView();
            }
        }
        return null;
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.txt_dialog)).getText().toString();
    }

    private List<Integer> sampleIds() {
        List<Integer> ids = new ArrayList<>();
        // Generated designs are stored as "SAMPLE" templates, so this count shows how many were
        // made.
        for (Template template : DatabaseHandler.fromContext(context).getTemplatesByType("SAMPLE")) {
            ids.add(template.getTemplateId());
        }
        return ids;
    }

    @Test
    public void stepOneChoosingACardTypeMovesToItsDetails() {
        DesignerInvitationActivity activity = open("0", "");
        assertEquals(0, page(activity));

        chooseCardType(activity, "Wedding");

        assertEquals("Wedding", prefs().getString("EventTitle", null));
        assertEquals(1, page(activity));
        assertEquals("Wedding", ((TextView) activity.findViewById(R.id.txt_event_type)).getText().toString());
        // A wedding asks for a second host and hides the party-title field.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edt_host2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.edt_party_title).getVisibility());
    }

    @Test
    public void stepTwoSavesTheDetailsAndShowsTheGeneratedDesigns() {
        DesignerInvitationActivity activity = open("1", "Birthday");
        assertEquals(1, page(activity));

        enterDetailsAndGenerate(activity, "Anna", "4 May", "6 PM", "Town Hall");

        assertEquals("Anna", prefs().getString("Host1", null));
        assertEquals("4 May", prefs().getString("Date", null));
        assertEquals("6 PM", prefs().getString("Time", null));
        assertEquals("Town Hall", prefs().getString("Venue", null));
        assertEquals(2, page(activity));
        // Two designs are generated, and the list shows every one of them.
        assertEquals(2, sampleIds().size());
        assertEquals(2, designs(activity).getAdapter().getItemCount());
    }

    @Test
    public void tappingADesignOpensItInTheEditor() {
        DesignerInvitationActivity activity = open("1", "Party");
        ((EditText) activity.findViewById(R.id.edt_party_title)).setText("Summer Bash");
        enterDetailsAndGenerate(activity, "Tom", "1 July", "8 PM", "The Garden");

        // The first laid-out design; its output image is the part that takes the click.
        designs(activity).getChildAt(0).findViewById(R.id.iv_OutputView).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PosterActivity.class.getName(), started.getComponent().getClassName());
        // The editor receives the template id of one of the generated designs.
        assertTrue(sampleIds().contains(started.getIntExtra("resourceName", -1)));
        assertEquals(false, started.getBooleanExtra("loadUserFrame", true));
    }

    @Test
    public void anEmptyCardTypeAsksForOneInsteadOfGenerating() {
        DesignerInvitationActivity activity = open("0", "");

        // With no card type chosen, Generate is refused with a toast, stays on page 0 and writes
        // no templates.
        enterDetailsAndGenerate(activity, "Anna", "4 May", "6 PM", "Town Hall");

        assertEquals(context.getString(R.string.enter_card_type_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, page(activity));
        assertEquals(0, sampleIds().size());
    }

    @Test
    public void skippingAStepShowsItsDialogAndStaysOnIt() {
        DesignerInvitationActivity activity = open("0", "");
        ViewPager pager = activity.findViewById(R.id.viewPagerInvitation);

        // Jumping to step two before choosing a card type brings up the first skip message and
        // keeps page 0.
        pager.setCurrentItem(1, false);
        idle();
        assertEquals(context.getString(R.string.dialog_skip_msg_1), dialogMessage());
        assertEquals(0, page(activity));

        // A wedding's designs need its details, the second host among them.
        chooseCardType(activity, "Wedding");
        // With a card type but no details, jumping to step three brings up the second skip message
        // and keeps page 1.
        pager.setCurrentItem(2, false);
        idle();
        assertEquals(context.getString(R.string.dialog_skip_msg_2), dialogMessage());
        assertEquals(1, page(activity));
    }

    @Test
    public void aCardTypeWithoutDesignsShowsTheRetryDialog() {
        // "Graduation" yields no designs, so the retry dialog appears and the pager stays on the
        // details page.
        DesignerInvitationActivity activity = open("1", "Graduation");

        enterDetailsAndGenerate(activity, "Anna", "4 May", "6 PM", "Town Hall");

        assertEquals(context.getString(R.string.designer_error_message), dialogMessage());
        assertEquals(1, page(activity));
    }

    @Test
    public void aRecreatedScreenStillFindsItsDesignsPage() {
        Intent intent = new Intent(context, DesignerInvitationActivity.class).putExtra("step", "0").putExtra("cateName", "");
        ActivityController<DesignerInvitationActivity> controller = Robolectric.buildActivity(DesignerInvitationActivity.class, intent).setup();
        // After recreation, the restored pager adapter must still hand back a DesignerFragment for
        // page 2.
        controller.recreate();
        idle();

        ViewPager pager = controller.get().findViewById(R.id.viewPagerInvitation);
        assertTrue(((StepsPagerAdapter) pager.getAdapter()).getFragment(2) instanceof DesignerFragment);
    }
}
