/*
 * Hosts the groups list and sends group-management launches through it. onCreate adds a
 * GroupsFragment under the GROUPS_FRAGMENT tag and starts MediaService. onStart re-checks the
 * login each time the screen becomes visible. Both invite callbacks build an intent for
 * CreateManageGroupActivity carrying the chosen group. launchManageGroup then finds the fragment
 * by that same tag, so the manage screen's result goes to the fragment and not to the activity.
 */
package co.pridania.thebudapp.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.manager.GroupsFragment;
import co.pridania.thebudapp.manager.MediaService;
import co.pridania.thebudapp.ui.interfaces.IInviteFriendsCallback;
import co.pridania.thebudapp.ui.interfaces.IReinvitePendingsCallback;

import com.belravan.client.sdk.dataobjects.group.SdkGroup;

/**
 * Activity with list of groups
 */
public class GroupsActivity extends BaseActivityExtension implements
        IReinvitePendingsCallback, IInviteFriendsCallback {

    @Override
    protected void init() {
    }

    @Override
    protected void cleanup() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        checkLoginAndFixIfNeeded();
    }

    private static final String GROUPS_FRAGMENT = "GROUPS_FRAGMENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groups_activity);

        // After recreation the fragment manager restores the fragment by itself, so adding only
        // when there is no saved state keeps a second GroupsFragment out of the container.
        if (savedInstanceState == null) {
            addGroupsFragment();
        }

        // The service is started rather than bound, so no binding ties it to this activity's
        // lifetime.
        Intent serviceIntent = new Intent(this, MediaService.class);
        startService(serviceIntent);

    }

    public void addGroupsFragment() {
        getFragmentManager().beginTransaction()
                .add(R.id.container, new GroupsFragment(), GROUPS_FRAGMENT)
                .commit();
    }

    @Override
    public void onUsersReInvite(boolean inviteAccepted, SdkGroup group) {
        // A declined re-invite does nothing.
        if (inviteAccepted) {
            Intent data = new Intent(this, CreateManageGroupActivity.class);
            data.putExtra("MANAGED_GROUP", group);
            launchManageGroup(data);
        }
    }

    @Override
    public void onInviteFriends(boolean inviteAccepted, SdkGroup group) {
        if (inviteAccepted) {
            Intent data = new Intent(this, CreateManageGroupActivity.class);
            data.putExtra("MANAGED_GROUP", group);
            // These are the same extras as a re-invite plus FORCE_ADDING_USERS set to true, which
            // is the only difference between the two callbacks.
            data.putExtra("FORCE_ADDING_USERS", true);
            launchManageGroup(data);
        }
    }

    /**
     * Both paths use request code 1125, so whichever component receives the result can tell it
     * apart by that code.
     */
    protected void launchManageGroup(Intent data) {
        GroupsFragment fragment = (GroupsFragment) getFragmentManager().findFragmentByTag(GROUPS_FRAGMENT);
        if (fragment != null) {
            // Starting from the fragment makes the fragment's onActivityResult receive the result.
            fragment.startActivityForResult(data, 1125);
        } else {
            // If the tag lookup finds nothing, the error is logged with a synthetic exception and
            // the activity starts the screen itself, so the result arrives at the activity
            // instead.
            mLogger.e("groups fragment missing o_0", new NullPointerException("No GroupsFragment"));
            startActivityForResult(data, 1125);
        }
    }
}
