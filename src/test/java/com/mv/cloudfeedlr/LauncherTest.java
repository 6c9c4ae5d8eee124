/*
 * Checks the launch flow and the login state with Robolectric. With no account, the launcher sends
 * the user to service selection. Cancelling the login leaves that screen open. A service that has
 * been reset counts as logged out even while its account is still stored. Every test first resets
 * shared state through TestHost.
 */
package com.mv.cloudfeedlr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mv.cloudfeedlr.preferences.AccountUtils;
import com.mv.cloudfeedlr.service.ServiceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherWithoutAccountOpensServiceSelection() throws Exception {
        TestHost.reset();
        // setup runs the launcher through its start-up; with no account it starts service
        // selection at once.
        SubscriptionListActivity activity = Robolectric.buildActivity(SubscriptionListActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ServiceSelectionActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backingOutOfLoginStaysOnServiceSelection() throws Exception {
        TestHost.reset();
        ServiceSelectionActivity select = Robolectric.buildActivity(ServiceSelectionActivity.class).setup().get();
        select.findViewById(R.id.btnCommafeedSelect).performClick();
        // Feeds a cancelled result back for the login screen the CommaFeed button started.
        shadowOf(select).receiveResult(shadowOf(select).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(select).getNextStartedActivity());
        assertFalse(select.isFinishing());
    }

    @Test
    public void loggedOutServiceIsNotLoggedIn() throws Exception {
        TestHost.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        for (ServiceType type : ServiceType.values()) {
            AccountUtils.addAccount(ctx, type, "reader", "reader", "secret12", "token", "");
            // Clearing currentService makes isLoggedIn build it again from the account just added.
            AppUtils.currentService = null;
            assertTrue(type.name(), AppUtils.isLoggedIn(ctx));
            AppUtils.currentService.reset(); // as log out does, while the account may still be listed
            assertFalse(type.name(), AppUtils.isLoggedIn(ctx));
            // Logs out so the next service type starts without an account.
            AccountUtils.logout(ctx);
        }
    }
}
