package co.pridania.thebudapp;

import static co.pridania.thebudapp.Screens.showsText;
import static org.junit.Assert.assertEquals;

import co.pridania.thebudapp.ui.activity.GroupsActivity_v3;
import co.pridania.thebudapp.ui.activity.RegisterActivity_v3;

import org.junit.Test;

public class RestartTest extends AppTestBase {

    /**
     * After an earlier run stored the credentials, a new start logs in with them, opens a
     * session, listens for realtime updates and shows the groups screen.
     */
    @Test
    public void restartLogsInAndListens() {
        String phone = "+36203000001";
        registerMemberOfGroup(phone, "Cecil Restart");
        Peer other = Peer.register(backend, phone + "9", "Dora Other");

        restartApp();
        GroupsActivity_v3 groups = waitForActivity(GroupsActivity_v3.class, 15000).get();
        waitUntil("the stored group", 15000, () -> showsText(groups.getRootView(), "Cecil Restart's group"));

        // Only a live realtime listener brings a group created now onto the open screen.
        other.createGroup("After restart", phone);
        waitUntil("the group created after the start", 15000, () -> showsText(groups.getRootView(), "After restart"));
    }

    /**
     * The same number signed up again on another phone, so the stored password is refused at the
     * next start: the credentials are dropped and registration is shown, also at the start after.
     */
    @Test
    public void refusedCredentialsLeadToRegistration() {
        String phone = "+36203000002";
        registerMemberOfGroup(phone, "Ida Refused");
        Peer.register(backend, phone, "Ida Elsewhere").call("user/update.json", "password", "pw" + phone);

        restartApp();
        assertEquals(RegisterActivity_v3.Step.PHONE_NUMBER, waitForActivity(RegisterActivity_v3.class, 15000).get().getStep());
        restartApp();
        assertEquals(RegisterActivity_v3.Step.PHONE_NUMBER, waitForActivity(RegisterActivity_v3.class, 15000).get().getStep());
    }
}
