/*
 * Checks the application's state right after launch, and that registering an activity reports no
 * ready ad.
 */
package com.torrolin.invitationcardmaker;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class InvitationCardMakerApplicationTest {

    @Test
    public void startsWithItsStandInsAndTellsAnActivityThatNoAdIsReady() {
        InvitationCardMakerApplication app = (InvitationCardMakerApplication) RuntimeEnvironment.getApplication();
        assertNotNull(app.preferences);
        assertNotNull(app.adManager);
        assertFalse(app.isConsentGiven());

        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // Starts as true so that the false checked below proves the callback ran and reported
        // false synchronously.
        boolean[] ready = {true};
        app.registerActivity(activity, isReady -> ready[0] = isReady);
        assertFalse(ready[0]);
    }
}
