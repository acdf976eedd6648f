/*
 * Checks that a fresh start without an account lands on RegisterActivity_v3 at the PHONE_NUMBER
 * step, with a prompt that mentions "phone number" and the phone field visible.
 */
package co.pridania.thebudapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import co.pridania.thebudapp.ui.activity.RegisterActivity_v3;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTestBase {

    /** A first start without an account loads the settings and shows registration. */
    @Test
    public void firstStartShowsRegistration() {
        // The wait fails the test if no RegisterActivity_v3 appears within 10 s.
        ActivityController<RegisterActivity_v3> controller = waitForActivity(RegisterActivity_v3.class, 10000);
        RegisterActivity_v3 activity = controller.get();
        assertEquals(RegisterActivity_v3.Step.PHONE_NUMBER, activity.getStep());
        TextView prompt = (TextView) activity.findViewById(R.id.register_prompt);
        assertTrue(prompt.getText().toString().contains("phone number"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.register_phone).getVisibility());
    }
}
