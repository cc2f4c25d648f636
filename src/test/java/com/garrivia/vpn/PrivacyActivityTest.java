/*
 * Checks the privacy consent screen. Accepting opens sign-in and finishes, and a second launch
 * forwards to sign-in straight away. Rejecting finishes without starting anything and leaves the
 * stored privacy_ok flag false.
 */
package com.garrivia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {
    @Test public void acceptIsRememberedAndOpensSignIn() {
        PrivacyActivity activity = Robolectric.setupActivity(PrivacyActivity.class);
        activity.findViewById(R.id.privacy_accept).performClick();
        // Accept hands over to AuthActivity instead of staying on the consent screen.
        assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Accepted once: the next launch passes straight through without a screen.
        PrivacyActivity next = Robolectric.setupActivity(PrivacyActivity.class);
        assertEquals(AuthActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertTrue(next.isFinishing());
    }

    @Test public void rejectClosesTheTask() {
        PrivacyActivity activity = Robolectric.setupActivity(PrivacyActivity.class);
        activity.findViewById(R.id.privacy_reject).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // The default here is false, so both a missing key and a stored false pass.
        assertTrue(!Api.prefs(activity).getBoolean("privacy_ok", false));
    }
}
