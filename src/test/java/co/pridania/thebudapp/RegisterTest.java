/*
 * A single Robolectric test walks the registration screen through its three steps: phone number,
 * activation code and name. After each bad input it checks the register_error view and getStep().
 * Mistakes the screen finds itself show at once after the tap; those the server returns are
 * awaited. The activation code is read from the backend. After a valid name the server asks for a
 * first group, which is created on GroupEditActivity. The test then checks the groups screen and
 * the name shown on the profile.
 */
package co.pridania.thebudapp;

import static co.pridania.thebudapp.Screens.showsText;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.pridania.thebudapp.ui.activity.GroupEditActivity;
import co.pridania.thebudapp.ui.activity.GroupsActivity_v3;
import co.pridania.thebudapp.ui.activity.SettingsActivity_v3;
import co.pridania.thebudapp.ui.activity.RegisterActivity_v3;

import org.junit.Test;

public class RegisterTest extends AppTestBase {

    /**
     * Phone number (one the server refuses is told as not valid), code sent, a wrong code
     * told as wrong, the right code, a name (one the server refuses as too long is told as not
     * valid); a new user of no organisation, with no groups, is asked by the server to create a
     * first group, and then is on the groups screen, which lists it, and can open the profile
     * screen.
     */
    @Test
    public void registerReachesGroups() {
        // The registration screen is the first one the app shows.
        final RegisterActivity_v3 activity = waitForActivity(RegisterActivity_v3.class, 10000).get();
        final TextView error = (TextView) activity.findViewById(R.id.register_error);

        // "12ab" is refused on the device: the error is visible right after the click and the step
        // stays at PHONE_NUMBER.
        type(activity, R.id.register_phone, "12ab");
        activity.findViewById(R.id.register_next).performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(RegisterActivity_v3.Step.PHONE_NUMBER, activity.getStep());

        // This number passes the screen's own check, so the error is hidden after the tap and only
        // shows again once the server refuses it.
        type(activity, R.id.register_phone, "0123456789");
        activity.findViewById(R.id.register_next).performClick();
        assertEquals(View.GONE, error.getVisibility());
        waitUntil("the server to refuse the number", 10000, () -> error.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.register_invalid_phone_number), error.getText().toString());

        String phone = "+36201230001";
        type(activity, R.id.register_phone, phone);
        activity.findViewById(R.id.register_next).performClick();
        waitUntil("the code step", 10000, () -> activity.getStep() == RegisterActivity_v3.Step.ACTIVATION_CODE);
        // The code the backend made for this number; the test would fail if none was sent.
        String code = backend.lastActivationCode(phone);
        assertNotNull(code);

        // Picks a code that surely differs from the real one: 1111 when the real code is 0000,
        // otherwise 0000.
        type(activity, R.id.register_code, code.equals("0000") ? "1111" : "0000");
        activity.findViewById(R.id.register_next).performClick();
        waitUntil("the wrong code to be refused", 10000, () -> error.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.register_wrong_code), error.getText().toString());
        assertEquals(RegisterActivity_v3.Step.ACTIVATION_CODE, activity.getStep());

        type(activity, R.id.register_code, code);
        activity.findViewById(R.id.register_next).performClick();
        waitUntil("the name step", 10000, () -> activity.getStep() == RegisterActivity_v3.Step.NAME);

        // An empty name is refused on the device, with no wait needed.
        type(activity, R.id.register_name, "");
        activity.findViewById(R.id.register_next).performClick();
        assertEquals(View.VISIBLE, error.getVisibility());

        // This long name passes the screen's own check, so the refusal has to come from the
        // server.
        type(activity, R.id.register_name, "Tölgyesi-Nagy Zsófia Boglárka Erzsébet Mária");
        activity.findViewById(R.id.register_next).performClick();
        String nameRefused = activity.getString(R.string.user_name_not_valid_error_message);
        // The text is checked too because the error view is still visible from the empty name at
        // 415.
        waitUntil("the server to refuse the name", 10000,
                () -> error.getVisibility() == View.VISIBLE && nameRefused.equals(error.getText().toString()));

        type(activity, R.id.register_name, "Anna Test");
        activity.findViewById(R.id.register_next).performClick();
        // A new user with no groups is sent to the group editor to make a first group.
        GroupEditActivity edit = waitForActivity(GroupEditActivity.class, 15000).get();
        type(edit, R.id.textfield_et_label_name, "Anna's First");
        // Clicking through the shadow does not wait for the item to be enabled, unlike
        // Screens.tapMenu.
        shadowOf(edit).clickMenuItem(R.id.menu_check);
        GroupsActivity_v3 groups = waitForActivity(GroupsActivity_v3.class, 15000).get();
        waitUntil("the new group listed", 15000, () -> showsText(groups.getRootView(), "Anna's First"));
        groups.findViewById(R.id.user_profile).performClick();
        SettingsActivity_v3 settings = waitForActivity(SettingsActivity_v3.class, 10000).get();
        // The profile shows the name the server accepted, not the refused one.
        assertEquals("Anna Test", ((EditText) settings.findViewById(R.id.textfield_et_label_name)).getText().toString());
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
