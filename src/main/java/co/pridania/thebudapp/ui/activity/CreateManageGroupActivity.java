/*
 * Builds a group on a create-or-manage screen and sends it to the group service through
 * CreateManageGroupMediator. In edit mode the given SdkGroup is copied into mOutput, and both
 * fragments edit that copy; in create mode mOutput is a fresh group holding the current user and
 * default settings. Done validates the limits from the configurations proxy and builds the Group
 * to send. For an edit, that Group is an EditGroup carrying the phone numbers added and the user
 * ids removed. The overridden actionDoneOk returns mOutput to the caller once the mediator reports
 * success.
 */
package co.pridania.thebudapp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.mediators.ui.CreateManageGroupMediator;
import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.model.CropSpec;
import co.pridania.thebudapp.ui.fragment.GroupEditFragment;
import co.pridania.thebudapp.ui.fragment.MembersFragment;
import co.pridania.thebudapp.ui.interfaces.IGroupRemoveLeaveCallback;

import com.belravan.client.sdk.IConfigurationsProxy;
import com.belravan.client.sdk.dataobjects.group.EditGroup;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupSettingsTemplate;
import com.belravan.client.sdk.dataobjects.group.OnlineUserId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.organization.Organization;
import com.belravan.client.sdk.dataobjects.user.PhoneNo;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.google.common.collect.Lists;

import org.puremvc.java.multicore.patterns.observer.Notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The older screen that creates a group (no extras) or manages one (the SdkGroup under
 * "MANAGED_GROUP"): name, type and picture (GroupEditFragment), members (MembersFragment), and
 * leaving or deleting the group. With "FORCE_ADDING_USERS" it opens the people picker at once.
 * Done sends the create or update request; when it succeeds the screen closes with RESULT_OK and
 * the group under "SDK_GROUP".
 */
public class CreateManageGroupActivity extends SimpleActivity implements IGroupRemoveLeaveCallback {

    /**
     * Holds the name, type and picture editing; Done reads the name from it and lets it fill in
     * the outgoing group.
     */
    private GroupEditFragment mGroupEditFragment;
    /**
     * Holds the member list; Done reads the current users from it and asks whether it changed
     * anything.
     */
    private MembersFragment mMembersFragment;
    private CreateManageGroupMediator mMediator;
    /**
     * The group passed in under "MANAGED_GROUP", or null when creating; member diffs and leave or
     * delete use it.
     */
    private SdkGroup mInput;
    /**
     * The working copy that both fragments are given; after Done it holds the group that was sent,
     * which becomes the result.
     */
    private SdkGroup mOutput;
    /**
     * True when a group was passed in; it picks the title, the request names, the error names and
     * the mediator name.
     */
    private boolean mIsEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_manage_group_activity);
        findCommonViews();
        mGroupEditFragment = (GroupEditFragment) getFragmentManager().findFragmentById(R.id.group_detail_fragment);
        mMembersFragment = (MembersFragment) getFragmentManager().findFragmentById(R.id.group_members_fragment);

        // Both fragments are populated from mOutput below, so initOutput must run after this and
        // before they are.
        mInput = getIntent().getParcelableExtra("MANAGED_GROUP");
        mIsEdit = mInput != null;
        initOutput();
        mActivityTitle.setText(mIsEdit ? R.string.group_info : R.string.new_group);
        mGroupEditFragment.populateSdk(mOutput, mIsEdit);
        mMembersFragment.populateMembers(mOutput, mIsEdit, getIntent().getBooleanExtra("IS_CONNECTED", false));

        // The mediator closes the screen only on success, returning mOutput (the group last sent)
        // under "SDK_GROUP".
        mMediator = new CreateManageGroupMediator(this, mIsEdit) {
            @Override
            public void actionDoneOk() {
                super.actionDoneOk();
                Intent intent = getIntent();
                intent.putExtra("SDK_GROUP", mOutput);
                setResult(RESULT_OK, intent);
                finish();
            }
        };

        findViewById(R.id.bt_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name sends nothing and puts the cursor back in the name field.
                if (mGroupEditFragment.isGroupNameEmpty()) {
                    mGroupEditFragment.showKeyboard();
                } else {
                    mGroupEditFragment.hideKeyboard();
                    onDoneClicked();
                }
            }
        });

        // Asked to add people: the members' own add row opens the picker, so its result goes
        // back to the members list.
        View addBuds = findViewById(R.id.add_buds_layout);
        // The picker opens only on the first creation, not after a restore, so it doesn't reopen
        // on rotation; the add row must exist and be visible.
        if (savedInstanceState == null && getIntent().getBooleanExtra("FORCE_ADDING_USERS", false)
                && addBuds != null && addBuds.getVisibility() == View.VISIBLE) {
            addBuds.performClick();
        }
    }

    @Override
    protected void init() {
        // The mediator is registered here and removed in cleanup, so only a visible screen reacts
        // to group results.
        checkConnectionAndSetUI();
        getFacade().registerMediator(mMediator);
    }

    @Override
    protected void cleanup() {
        mGroupEditFragment.hideKeyboard();
        // It is removed by the name CreateManageGroupMediator.getMediatorName gives for the same
        // mIsEdit flag it was built with.
        getFacade().removeMediator(CreateManageGroupMediator.getMediatorName(mIsEdit));
    }

    @Override
    protected void setUIAccordingToNetworkState(boolean isNetworkAvailable) {
        // Done is disabled offline, since every path past validation sends a request.
        findViewById(R.id.bt_done).setEnabled(isNetworkAvailable);
    }

    @Override
    protected void handleCrop(String path, CropSpec cropSpec) {
        mGroupEditFragment.setImage(path, cropSpec);
    }

    /**
     * The limits are checked first (groups of the user when creating, name length, members); a
     * broken one is told through the mediator. Without any change the screen just closes.
     */
    private void onDoneClicked() {
        // The checks run in order and only the first broken limit is reported. For example, with a
        // limit of 10 groups and 10 groups already stored, creating fails even if the name and
        // members are fine. A name exactly as long as the maximum passes, since only a longer one
        // fails.
        IConfigurationsProxy configurationsProxy = getConfigurationsProxy();
        List<User> currentUsers = mMembersFragment.getCurrentUsersList();
        String errorName = mIsEdit ? "SdkUpdateGroupError" : "SdkCreateGroupError";
        if (!mIsEdit && App.preferenceManager.getGroupsList().size() >= configurationsProxy.getMaxGroupsForUser()) {
            mMediator.handleNotification(new Notification(errorName, null, "SdkUserHasTooManyGroupsErrorType"));
        } else if (mGroupEditFragment.getGroupNameName().length() > configurationsProxy.getGroupNameMaxLength()) {
            mMediator.handleNotification(new Notification(errorName, null, "SdkGroupNameIsNotValidErrorType"));
        } else if (currentUsers.size() > configurationsProxy.getMaxUsersInGroup()) {
            mMediator.handleNotification(new Notification(errorName, null, "SdkUpdateGroupTooManyUsersErrorType"));
        } else if (!mIsEdit || mGroupEditFragment.isAnythingChanged() || mMembersFragment.isAnythingChanged()) {
            Group group;
            if (mIsEdit) {
                group = new EditGroup(mInput.getGroup());
                // Added people are told by phone number, removed ones by user id.
                List<User> oldUsers = mInput.getGroup().getUsers();
                // The diff compares current users with the original ones by equality of phone
                // number and of user id. For example, old members A and B with current B and C
                // give C's phone as added and A's id as removed.
                List<PhoneNo> addedPhones = new ArrayList<>(Lists.transform(currentUsers, User.GET_PHONE_NO));
                addedPhones.removeAll(Lists.transform(oldUsers, User.GET_PHONE_NO));
                List<UserId> removedIds = new ArrayList<>(Lists.transform(oldUsers, User.GET_USER_ID));
                removedIds.removeAll(Lists.transform(currentUsers, User.GET_USER_ID));
                ((EditGroup) group).setAddedPhoneNumbers(addedPhones);
                ((EditGroup) group).setRemoveUserIds(removedIds);
            } else {
                group = new Group();
                group.setCreatorId(App.preferenceManager.getCurrentUser().getUserId());
                group.setUsers(currentUsers);
            }
            // Settings come from the working copy, so defaults from initOutput (or the managed
            // group's settings) go out with the request.
            group.setSettings(mOutput.getGroup().getSettings());
            mGroupEditFragment.setGroup(group);
            List<Organization> organizations = App.preferenceManager.getCurrentUser().getOrganizations();
            if (organizations != null && !organizations.isEmpty()) {
                // Only the user's first organization is used; with no organizations the field is
                // left unset.
                group.setOrganizationId(organizations.get(0).getIdentifier());
            }
            // The sent group replaces the copy so that actionDoneOk returns exactly what was
            // requested.
            mOutput.setGroup(group);
            mMediator.sendNotification(mIsEdit ? "UpdateGroupRequest" : "CreateGroupRequest", group);
            mMediator.actionInProgressForceDisplay();
        } else {
            close();
        }
    }

    /**
     * Managing works on a copy of the group. A new group starts with the user as its only member
     * and creator, an empty name, public with asking to join, and the settings' default values.
     */
    private void initOutput() {
        // The copy keeps mInput untouched, so the diff in onDoneClicked still sees the original
        // member list.
        if (mIsEdit) {
            mOutput = new SdkGroup(mInput);
            return;
        }
        User currentUser = App.preferenceManager.getCurrentUser();
        mOutput = new SdkGroup();
        mOutput.setOnlineUserIds(new ArrayList<OnlineUserId>());
        Group group = new Group();
        List<User> users = new ArrayList<>();
        users.add(currentUser);
        group.setUsers(users);
        group.setCreatorId(currentUser.getUserId());
        group.setName("");
        group.setIsPublic(true);
        group.setPublicType(Group.GroupPublicType.ASK_TO_JOIN);
        group.setAllowMembersToInviteNewUsers(true);
        Map<String, Object> userSettings = new HashMap<>();
        Map<String, Object> groupWideSettings = new HashMap<>();
        // Each template goes to the user map when its type is GROUP_USER_SETTINGS and to the
        // group-wide map otherwise; a repeated key keeps the later template's default.
        for (GroupSettingsTemplate template : getConfigurationsProxy().getGroupSettingsTemplates()) {
            if (template.getSettingType() == Group.SettingsType.GROUP_USER_SETTINGS) {
                userSettings.put(template.getSettingKey(), template.getDefaultValue());
            } else {
                groupWideSettings.put(template.getSettingKey(), template.getDefaultValue());
            }
        }
        // Both maps are stored even when empty, so later code finds an entry for each settings
        // type.
        Map<Group.SettingsType, Map<String, Object>> settings = new HashMap<>();
        settings.put(Group.SettingsType.GROUP_USER_SETTINGS, userSettings);
        settings.put(Group.SettingsType.GROUP_WIDE_SETTINGS, groupWideSettings);
        group.setSettings(settings);
        mOutput.setGroup(group);
    }

    @Override
    public void onGroupRemoveLeave(boolean isRemoveLeaveConfirmed) {
        // Nothing is sent when the dialog was declined or the group is new; an owner deletes the
        // group, any other member leaves it.
        if (isRemoveLeaveConfirmed && mIsEdit) {
            boolean isOwner = mInput.getGroup().userIsOwner(App.preferenceManager.getCurrentUser().getUserId());
            mMediator.sendNotification(isOwner ? "DeleteGroupRequest" : "LeaveGroupRequest", mInput.getGroup());
            mMediator.actionInProgressForceDisplay();
        }
    }
}
