package co.pridania.thebudapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import co.pridania.thebudapp.ui.activity.GroupCallActivity;
import co.pridania.thebudapp.ui.activity.GroupMembersActivity;
import co.pridania.thebudapp.ui.activity.PlusBudActivity;
import co.pridania.thebudapp.ui.activity.PlusBudOrganizationActivity;
import co.pridania.thebudapp.ui.fragment.GroupCallFragment.CallState;
import co.pridania.thebudapp.ui.fragment.GroupSelectFragment;

import com.belravan.client.sdk.dataobjects.group.GroupId;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Fragment;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;

public class PlusBudTest extends AppTestBase {

    /** Job 15: from a live call, the members view adds a person of the organisation to the call's group. */
    @Test
    public void addPersonToLiveCall() {
        Map<String, String> people = new LinkedHashMap<>();
        people.put("+3620015001", "Bela");
        people.put("+3620015002", "Anna");
        people.put("+3620015003", "Cili");
        backend.seedOrganization("Org 15", false, people);
        Peer bela = Peer.register(backend, "+3620015001", "Bela");
        String groupId = bela.createGroup("Call 15", "+3620015002");
        GroupCallActivity call = GroupCallTest.openGroup("+3620015002");
        call.findViewById(R.id.fab_group_call_header).performClick();
        waitUntil("the server connection", 15000, () -> GroupCallActivity.mCallState == CallState.SERVER_CONNECTED);
        bela.call("session/connect.json", "group_id", groupId);
        waitUntil("the call to go live", 10000, () -> GroupCallActivity.mCallState == CallState.CONNECTED);

        call.findViewById(R.id.iv_participants).performClick();
        waitForActivity(GroupMembersActivity.class, 5000).get().findViewById(R.id.add_buds).performClick();
        PlusBudOrganizationActivity plus = waitForActivity(PlusBudOrganizationActivity.class, 5000).get();
        RecyclerView list = plus.findViewById(R.id.my_recycler_view);
        RecyclerView.ViewHolder[] cili = new RecyclerView.ViewHolder[1];
        waitUntil("Cili in the organisation list", 10000, () -> {
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
                if (h != null && "Cili".equals(((TextView) h.itemView.findViewById(R.id.title_group)).getText().toString())) {
                    cili[0] = h;
                    return true;
                }
            }
            return false;
        });
        cili[0].itemView.findViewById(R.id.content).performClick();
        shadowOf(plus).clickMenuItem(R.id.menu_check);
        waitUntil("the screen to close", 10000, plus::isFinishing);
        assertTrue(bela.call("group/get.json", "group_id", groupId).toString().contains("+3620015003"));
    }

    /**
     * The +Bud screen of the older groups screen, opened for the live call as that screen opens it
     * (that screen is not reached from the start): ticking another group adds its members.
     */
    @Test
    public void addGroupToLiveCall() {
        Peer cili = Peer.register(backend, "+3620015011", "Cili");
        cili.createGroup("Friends 15", "+3620015013", "+3620015014");
        Peer bela = Peer.register(backend, "+3620015012", "Bela");
        String groupId = bela.createGroup("Call 15", "+3620015013");
        GroupCallActivity call = GroupCallTest.openGroup("+3620015013");
        call.findViewById(R.id.fab_group_call_header).performClick();
        waitUntil("the server connection", 15000, () -> GroupCallActivity.mCallState == CallState.SERVER_CONNECTED);

        Intent intent = new Intent(call, PlusBudActivity.class).putExtra("group_id", new GroupId(groupId));
        PlusBudActivity plus = Robolectric.buildActivity(PlusBudActivity.class, intent).setup().get();
        RecyclerView list = null;
        for (Fragment f : plus.getFragmentManager().getFragments()) {
            if (f instanceof GroupSelectFragment) {
                list = f.getView().findViewById(R.id.my_recycler_view);
            }
        }
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            if ("Friends 15".equals(((TextView) h.itemView.findViewById(R.id.title_group)).getText().toString())) {
                h.itemView.performClick();
            }
        }
        shadowOf(plus).clickMenuItem(R.id.menu_check);
        waitUntil("the screen to close", 10000, plus::isFinishing);
        assertTrue(bela.call("group/get.json", "group_id", groupId).toString().contains("+3620015014"));
    }
}
