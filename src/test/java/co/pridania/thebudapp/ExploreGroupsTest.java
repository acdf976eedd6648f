package co.pridania.thebudapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import co.pridania.thebudapp.ui.activity.GroupExploreActivity;
import co.pridania.thebudapp.ui.activity.GroupsActivity_v3;

import java.util.Map;

import org.junit.Test;

public class ExploreGroupsTest extends AppTestBase {

    /** Job 10: the explore list shows the public groups; joining an open one and asking to join another reach the server. */
    @Test
    public void exploreJoinAndAsk() {
        String me = "+362010001", owner = "+362010002";
        String org = backend.seedOrganization("Explorers", false, Map.of(me, "Mia", owner, "Olga"));
        backend.seedGroup("Home 10", org, false, false, owner, me);
        String open = backend.seedGroup("Open 10", org, true, false, owner);
        String ask = backend.seedGroup("Ask 10", org, true, true, owner);
        registerThroughScreen(me, "Mia");
        GroupsActivity_v3 groups = waitForActivity(GroupsActivity_v3.class, 15000).get();
        groups.findViewById(R.id.tv_all_chats).performClick();
        GroupExploreActivity explore = waitForActivity(GroupExploreActivity.class, 5000).get();
        RecyclerView list = (RecyclerView) explore.findViewById(R.id.my_recycler_view);
        waitUntil("the public groups", 10000, () -> row(list, "Open 10") != null && row(list, "Ask 10") != null);
        row(list, "Open 10").findViewById(R.id.iv_add_group).performClick();
        row(list, "Ask 10").findViewById(R.id.iv_ask_to_join).performClick();
        waitUntil("the join and the request", 10000,
                () -> backend.groupPhones(open, "members").contains(me) && backend.groupPhones(ask, "pending").contains(me));
        waitUntil("the request shown as sent", 5000, () -> explore.getString(R.string.request_sent).equals(
                ((TextView) row(list, "Ask 10").findViewById(R.id.spots_number_group)).getText().toString()));
    }

    static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.title_group);
            if (name != null && title.equals(name.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
