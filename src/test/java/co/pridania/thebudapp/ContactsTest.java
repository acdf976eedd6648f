/*
 * Robolectric tests of address-book syncing and phone-number invitations, driven through the app's
 * PureMVC facade. AddressBook is a content provider registered under the contacts authority that
 * answers every query with its static rows. listen registers a mediator that keeps the last
 * notification of one name; statuses and inviteError send a request notification and wait for that
 * reply. Each reply must be listened for before its request is sent.
 */
package co.pridania.thebudapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import co.pridania.thebudapp.ui.activity.GroupEditActivity;
import co.pridania.thebudapp.ui.activity.GroupsActivity_v3;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.SdkErrorMessage;
import com.belravan.client.sdk.dataobjects.invite.InvitePhoneNo;
import com.belravan.client.sdk.dataobjects.invite.InvitePhoneNo.InvitePhoneStatus;
import com.belravan.client.sdk.dataobjects.invite.InvitePhoneResult;
import com.belravan.client.sdk.dataobjects.user.PhoneNo;

import org.junit.Test;
import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class ContactsTest extends AppTestBase {

    /** The phone's address book: contact id, name, number (a contact may have several numbers). */
    public static class AddressBook extends ContentProvider {
        /**
         * Static, so the test can set the rows before Robolectric creates the provider; starts
         * empty.
         */
        static List<String[]> rows = Collections.emptyList();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The columns are the caller's projection and selection and sort order are ignored, so
            // each row must have exactly one value per projected column or MatrixCursor.addRow
            // throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Hears one SDK notification that the app's commands lead to. */
    private static AtomicReference<INotification> listen(final String name) {
        final AtomicReference<INotification> heard = new AtomicReference<>();
        // PureMVC keeps the first mediator registered under a name, so the old one is removed to
        // make this one, with its fresh reference, the one that hears.
        Utils.getFacade().removeMediator(name + "Listener");
        Utils.getFacade().registerMediator(new Mediator(name + "Listener", null) {
            @Override
            public String[] listNotificationInterests() {
                return new String[]{name};
            }

            @Override
            public void handleNotification(INotification notification) {
                // Only the latest notification is kept; earlier ones are overwritten.
                heard.set(notification);
            }
        });
        return heard;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, InvitePhoneNo> statuses(String... phones) {
        AtomicReference<INotification> heard = listen("SdkInvitePhoneStatusesListReceived");
        // The reply body is read as a map from each asked-for number to its status.
        Utils.getFacade().sendNotification("ListDetailRequest", Arrays.asList(phones));
        waitUntil("the invitation statuses", 10000, () -> heard.get() != null);
        return (Map<String, InvitePhoneNo>) heard.get().getBody();
    }

    /**
     * The address book is synced to the server when the groups screen opens; the
     * invitation status of numbers is asked for, and a number is invited within a campaign.
     */
    @Test
    public void contactsSyncStatusAndInvite() {
        String me = "+362021001", friend = "+362021002", stranger = "+362021003";
        Map<String, String> members = new HashMap<>();
        members.put(me, "Paula");
        members.put(friend, "Rita");
        String org = backend.seedOrganization("Campaign 21", true, members);
        backend.seedGroup("Friends 21", me, friend);
        // The third contact has no number, so only the first two are expected on the server.
        AddressBook.rows = Arrays.asList(new String[]{"1", "Rita", friend}, new String[]{"2", "Nora", stranger},
                new String[]{"3", "Nobody", null});
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);

        registerThroughScreen(me, "Paula");
        waitForActivity(GroupsActivity_v3.class, 15000);
        waitUntil("the contacts to reach the server", 10000, () -> backend.contactsOf(me).size() == 2);
        assertTrue(backend.contactsOf(me).containsAll(Arrays.asList(friend, stranger)));

        // "12ab" is not a valid number, and its expected status is NOT_DEFINED.
        Map<String, InvitePhoneNo> before = statuses(friend, stranger, "12ab");
        assertEquals(InvitePhoneStatus.REGISTERED, before.get(friend).getInviteStatus());
        assertEquals(InvitePhoneStatus.NOT_INVITED, before.get(stranger).getInviteStatus());
        assertEquals(InvitePhoneStatus.NOT_DEFINED, before.get("12ab").getInviteStatus());

        AtomicReference<INotification> invited = listen("SdkPhoneContactInvited");
        // The organization id travels as the notification's type argument, the third parameter of
        // PureMVC's sendNotification.
        Utils.getFacade().sendNotification("InviteRequest", new PhoneNo(stranger), org);
        waitUntil("the invitation", 10000, () -> invited.get() != null);
        InvitePhoneResult result = (InvitePhoneResult) invited.get().getBody();
        assertEquals(InvitePhoneStatus.INVITED, result.getPhoneNo().getInviteStatus());
        // The reply also reports the invite points after the invitation; 10 is expected for this
        // seeded campaign.
        assertEquals(10, result.getUpdatedInvitePoints());
        assertEquals(InvitePhoneStatus.INVITED, statuses(stranger).get(stranger).getInviteStatus());
    }

    /**
     * Returns the notification's type, which names the error kind, after checking that the error's
     * body is the invited PhoneNo.
     */
    private static String inviteError(String phone, String organizationId) {
        AtomicReference<INotification> error = listen("SdkPhoneContactInvitationError");
        Utils.getFacade().sendNotification("InviteRequest", new PhoneNo(phone), organizationId);
        waitUntil("the invitation error", 10000, () -> error.get() != null);
        assertEquals(phone, ((PhoneNo) ((SdkErrorMessage) error.get().getBody()).getBody()).getNumber());
        return error.get().getType();
    }

    /** A refused invitation is told apart: a bad number, an unknown organisation, one invitation too many. */
    @Test
    public void invitationErrors() {
        String me = "+362021011", friend = "+362021012";
        String org = backend.seedOrganization("Org 21", false, Collections.singletonMap(me, "Ivo"));
        registerThroughScreen(me, "Ivo");
        // This user is in no group, so registration is expected to end on the group editing screen
        // instead of the groups list.
        waitForActivity(GroupEditActivity.class, 15000);

        assertEquals("SdkGeneralErrorType", inviteError("12ab", org));
        assertEquals("SdkGroupNotFoundErrorType", inviteError(friend, "no-such-org"));
        // Three invitations of the same number succeed, each with its own listener, so the fourth
        // must be refused as over the limit.
        for (int i = 0; i < 3; i++) {
            AtomicReference<INotification> invited = listen("SdkPhoneContactInvited");
            Utils.getFacade().sendNotification("InviteRequest", new PhoneNo(friend), org);
            waitUntil("invitation " + i, 10000, () -> invited.get() != null);
        }
        assertEquals("SdkReinvitationLimitExceededErrorType", inviteError(friend, org));
    }
}
