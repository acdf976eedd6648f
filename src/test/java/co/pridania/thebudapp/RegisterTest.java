package co.pridania.thebudapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.pridania.thebudapp.ui.activity.GroupEditActivity;
import co.pridania.thebudapp.ui.activity.RegisterActivity_v3;

import org.junit.Test;

public class RegisterTest extends AppTestBase {

    /**
     * Job 2: phone number, code sent, a wrong code refused, the right code, a name; a new user with
     * no groups is asked by the server to create a first group.
     */
    @Test
    public void registerReachesGroups() {
        final RegisterActivity_v3 activity = waitForActivity(RegisterActivity_v3.class, 10000).get();
        final TextView error = (TextView) activity.findViewById(R.id.register_error);

        type(activity, R.id.register_phone, "12ab");
        activity.findViewById(R.id.register_next).performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(RegisterActivity_v3.Step.PHONE_NUMBER, activity.getStep());

        String phone = "+36201230001";
        type(activity, R.id.register_phone, phone);
        activity.findViewById(R.id.register_next).performClick();
        waitUntil("the code step", 10000, () -> activity.getStep() == RegisterActivity_v3.Step.ACTIVATION_CODE);
        String code = backend.lastActivationCode(phone);
        assertNotNull(code);

        type(activity, R.id.register_code, code.equals("0000") ? "1111" : "0000");
        activity.findViewById(R.id.register_next).performClick();
        waitUntil("the wrong code to be refused", 10000, () -> error.getVisibility() == View.VISIBLE);
        assertEquals(RegisterActivity_v3.Step.ACTIVATION_CODE, activity.getStep());

        type(activity, R.id.register_code, code);
        activity.findViewById(R.id.register_next).performClick();
        waitUntil("the name step", 10000, () -> activity.getStep() == RegisterActivity_v3.Step.NAME);

        type(activity, R.id.register_name, "");
        activity.findViewById(R.id.register_next).performClick();
        assertEquals(View.VISIBLE, error.getVisibility());

        type(activity, R.id.register_name, "Anna Test");
        activity.findViewById(R.id.register_next).performClick();
        waitForActivity(GroupEditActivity.class, 15000);
    }

    private static void type(RegisterActivity_v3 activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
