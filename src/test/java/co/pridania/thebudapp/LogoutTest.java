/*
 * Logs out through the settings screen's confirmation dialog. Declining must leave settings open
 * and start no screen; accepting must reach registration at its phone step. Restarting the app
 * checks that the logout also cleared what a later start reads.
 */
package co.pridania.thebudapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import co.pridania.thebudapp.ui.activity.GroupsActivity_v3;
import co.pridania.thebudapp.ui.activity.RegisterActivity_v3;
import co.pridania.thebudapp.ui.activity.SettingsActivity_v3;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LogoutTest extends AppTestBase {

    /**
     * Log out from the settings screen; "No" keeps the user in, "Yes" goes back to
     * registration, and the next start finds no credentials.
     */
    @Test
    public void logoutReturnsToRegistration() {
        GroupsActivity_v3 groups = registerMemberOfGroup("+36204000001", "Edith Logout");
        groups.findViewById(R.id.user_profile).performClick();
        SettingsActivity_v3 settings = waitForActivity(SettingsActivity_v3.class, 10000).get();

        settings.findViewById(R.id.tv_log_out).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil("the dialog to close", 5000, () -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(settings.isFinishing());
        // No next started activity means declining launched nothing.
        assertNull(org.robolectric.Shadows.shadowOf(settings).getNextStartedActivity());

        settings.findViewById(R.id.tv_log_out).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RegisterActivity_v3 register = waitForActivity(RegisterActivity_v3.class, 10000).get();
        assertEquals(RegisterActivity_v3.Step.PHONE_NUMBER, register.getStep());

        // After a fresh start, registration at the phone number step shows that no credentials
        // survived.
        restartApp();
        assertEquals(RegisterActivity_v3.Step.PHONE_NUMBER, waitForActivity(RegisterActivity_v3.class, 10000).get().getStep());
    }
}
