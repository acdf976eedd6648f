/*
 * Lets the user create a new group or edit an existing one, choosing the mode by whether the
 * intent carries a MANAGED_GROUP extra. A working copy, mOutput, is built from that group or from
 * default values and handed to the details and members fragments, which edit it. The check action
 * validates the group limit, name length and member count against configuration values. It then
 * sends a create request with a new Group, or an update request with an EditGroup that carries
 * only the added phone numbers and removed user ids. The mediator is registered in onStart and
 * removed in onStop, and closes the screen when the request succeeds.
 */
package co.pridania.thebudapp.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.mediators.ui.CreateManageGroupMediator;
import co.pridania.thebudapp.api.mediators.ui.UiProgressMediator;
import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.model.CropSpec;
import co.pridania.thebudapp.ui.component.AppBarStateChangeListener;
import co.pridania.thebudapp.ui.component.ControllableAppBarLayout;
import co.pridania.thebudapp.ui.fragment.GroupEditFragment;
import co.pridania.thebudapp.ui.fragment.GroupSelectFragment;
import co.pridania.thebudapp.ui.fragment.MembersFragment;
import co.pridania.thebudapp.ui.interfaces.IGroupRemoveLeaveCallback;
import co.pridania.thebudapp.ui.interfaces.IUserRemoveCallback;
import co.pridania.thebudapp.ui.utils.ActivityUtils;
import co.pridania.thebudapp.util.Utils;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.puremvc.java.multicore.patterns.observer.Notification;

public class GroupEditActivity extends BaseActivityExtension implements GroupSelectFragment.OnGroupSelectListener,
  IGroupRemoveLeaveCallback, IUserRemoveCallback {

  /**
   * Request code for the notification settings screen; onActivityResult acts only on results that
   * carry it.
   */
  private static final int MANAGE_NOTIFICATION = 1231;

  private GroupEditFragment mGroupEditFragment;
  private MembersFragment mMembersFragment;
  /**
   * Built in onCreate for the current mode. It is registered in onStart and removed in onStop by
   * the name for that same mode, so the mode must not change in between.
   */
  protected UiProgressMediator mMediator;
  /**
   * Updated by setUIAccordingToNetworkState. It enables the check menu item and gates clicks on
   * its action view.
   */
  private boolean isNetworkAvailable;
  /**
   * The caller's group, or null when a new group is being created. It is kept as received so the
   * edited copy can be compared and diffed against it.
   */
  private SdkGroup mInput;
  /**
   * Working copy shown by both fragments and sent with requests. The notification settings screen
   * can replace it.
   */
  private SdkGroup mOutput;
  private boolean isConnected;
  private boolean mIsEdit;
  /**
   * For a new group this is the current user, because initOutput makes them the creator.
   */
  private UserId mCreatorId;
  /**
   * Decides whether confirming remove/leave deletes the group or only leaves it.
   */
  private boolean mUserIsOwner;

  @Override
  protected void init() {
  }

  @Override
  protected void cleanup() {
  }

  @Override
  protected void handleCrop(String path, CropSpec cropSpec) {
    mGroupEditFragment.setImage(path, cropSpec);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.group_edit_activity);
    mGroupEditFragment = (GroupEditFragment) getFragmentManager().findFragmentById(R.id.group_detail_fragment);
    mMembersFragment = (MembersFragment) getFragmentManager().findFragmentById(R.id.group_members_fragment);
    final Toolbar myToolbar = (Toolbar) findViewById(R.id.group_detail_toolbar);
    myToolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.red_v3));
    setSupportActionBar(myToolbar);
    final ActionBar ab = getSupportActionBar();
    ab.setDisplayHomeAsUpEnabled(true);
    final ControllableAppBarLayout appBarLayout = (ControllableAppBarLayout) findViewById(R.id.appbar);
    AppBarStateChangeListener mAppBarStateChangeListener = new AppBarStateChangeListener() {
      @Override
      public void onStateChanged(AppBarLayout appBarLayout, State state) {
        if (state == State.IDLE) {
          mGroupEditFragment.hideKeyboard();
        }
      }
    };
    appBarLayout.addOnOffsetChangedListener(mAppBarStateChangeListener);
    // mInput must be read before initOutput, which branches on it, and mOutput must exist before
    // the creator id is read from it.
    mInput = getIntent().getParcelableExtra("MANAGED_GROUP");
    isConnected = getIntent().getBooleanExtra("IS_CONNECTED", false);
    initOutput();
    mCreatorId = mOutput.getGroup().getCreatorId();
    mUserIsOwner = mCreatorId.equals(getCurrentUser().getUserId());
    if (mInput != null) {
      mIsEdit = true;
      ab.setTitle(getString(R.string.group_info));
    } else {
      ab.setTitle(R.string.new_group);
    }
    mGroupEditFragment.populateSdk(mOutput, mIsEdit);
    mMembersFragment.populateMembers(mOutput, mIsEdit, isConnected);
    // On success, an edit returns the working copy under SDK_GROUP with result code 1125 on the
    // launching intent. A create returns no result. Either way the screen closes.
    mMediator = new CreateManageGroupMediator(this, mIsEdit, this) {

      @Override
      public void actionDoneOk() {
        super.actionDoneOk();
        if (mIsEdit) {
          Bundle bundle = new Bundle();
          bundle.putParcelable("SDK_GROUP", mOutput);
          Intent intent = GroupEditActivity.this.getIntent();
          intent.putExtras(bundle);
          GroupEditActivity.this.setResult(1125, intent);
        }
        ActivityUtils.activityCloseFromRight(GroupEditActivity.this);
        GroupEditActivity.this.finish();
      }
    };
    // Opens notification settings with the working copy; its result replaces mOutput in
    // onActivityResult.
    findViewById(R.id.tv_notification_setting).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("SDK_GROUP",mOutput);
        Intent intent = new Intent(GroupEditActivity.this, GroupNotificationSettingsActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent,MANAGE_NOTIFICATION);
        ActivityUtils.activityAppearFromRight(GroupEditActivity.this);
      }
    });
    // The report entry is shown only for an existing group, since the message quotes the group's
    // name and id.
    if (mIsEdit) {
      findViewById(R.id.tv_notification_report_group).setVisibility(View.VISIBLE);
      findViewById(R.id.tv_notification_report_group).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri
            .fromParts("mailto", "feedback@app.example", null));
          emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Report Group");
          emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\u201cFeedback on group " + mOutput.getGroup().getName()
            + " <" + mOutput.getGroup().getGroupId() + ">");
          // The chooser lets the user pick which mail app sends the report.
          startActivity(Intent.createChooser(emailIntent, "Send email..."));
        }
      });
    }
    setUpBackArrow(ab);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.check_menu, menu);
    final MenuItem inboxMenuItemVideo = menu.findItem(R.id.menu_check);
    // A custom action view takes its own clicks, so the listener repeats the network check and the
    // validation itself.
    inboxMenuItemVideo.setActionView(R.layout.menu_item_check);
    inboxMenuItemVideo.getActionView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isNetworkAvailable && checkConditions()) {
          onCheckClicked();
        }
      }
    });
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Re-run through invalidateOptionsMenu whenever the network state changes, so the item follows
    // connectivity.
    menu.findItem(R.id.menu_check).setEnabled(isNetworkAvailable);
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        mGroupEditFragment.hideKeyboard();
        finish();
        break;
      case R.id.menu_check:
        if (checkConditions()) {
          onCheckClicked();
        }
        break;
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Returns false only when the group name is empty, showing the keyboard so the user can type it.
   * Otherwise it hides the keyboard before the save goes on.
   */
  private boolean checkConditions() {
    boolean result = true;
    if (mGroupEditFragment.isGroupNameEmpty()) {
      mGroupEditFragment.showKeyboard();
      result = false;
    } else {
      mGroupEditFragment.hideKeyboard();
    }
    return result;
  }

  @Override
  protected void onStart() {
    super.onStart();
    checkConnectionAndSetUI();
    // The mediator starts receiving notifications only while the screen is started.
    getFacade().registerMediator(mMediator);
  }

  @Override
  public View getRootView() {
    return findViewById(R.id.main_content);
  }

  @Override
  protected void setUIAccordingToNetworkState(boolean isNetworkAvailable) {
    this.isNetworkAvailable = isNetworkAvailable;
    invalidateOptionsMenu();
  }

  @Override
  protected void onStop() {
    mGroupEditFragment.hideKeyboard();
    getFacade().removeMediator(CreateManageGroupMediator.getMediatorName(mIsEdit));
    super.onStop();
  }

  @Override
  protected IConfigurationsProxy getConfigurationsProxy() {
    return (IConfigurationsProxy) getFacade().retrieveProxy("ConfigurationsProxy");
  }

  private List<User> getCurrentUsersList() {
    return mMembersFragment.getCurrentUsersList();
  }

  /**
   * True for any new group, because isAnythingChange returns true when mInput is null. For an edit
   * it is true if the notification flags or either fragment changed.
   */
  public boolean isAnythingChanged() {
    return isAnythingChange()
      || mGroupEditFragment.isAnythingChanged()
      || mMembersFragment.isAnythingChanged();
  }

  public String getGroupNameName() {
    return mGroupEditFragment.getGroupNameName();
  }

  /**
   * Checks run in order, and the first failure goes to the mediator as an error notification with
   * no request sent. For example, with 10 saved groups and a maximum of 10, creating is refused,
   * while editing skips that check. A name one character over the configured maximum is refused,
   * and a name exactly at the maximum passes.
   */
  protected void onCheckClicked() {
    IConfigurationsProxy configurationsProxy = getConfigurationsProxy();
    List<User> currentUsersList = getCurrentUsersList();
    if (!mIsEdit && App.preferenceManager.getGroupsList().size() >= configurationsProxy.getMaxGroupsForUser()) {
      mMediator.handleNotification(new Notification("SdkCreateGroupError",
        null, "SdkUserHasTooManyGroupsErrorType"));
    } else if (getGroupNameName().length() > configurationsProxy.getGroupNameMaxLength()) {
      mMediator.handleNotification(new Notification(mIsEdit ? "SdkUpdateGroupError" :
        "SdkCreateGroupError", null, "SdkGroupNameIsNotValidErrorType"));
    } else if (currentUsersList.size() > configurationsProxy.getMaxUsersInGroup()) {
      mMediator.handleNotification(new Notification(mIsEdit ? "SdkUpdateGroupError" :
        "SdkCreateGroupError", null, "SdkUpdateGroupTooManyUsersErrorType"));
    } else if (isAnythingChanged()) {
      Group group;
      if (!mIsEdit) {
        User currentUser = App.preferenceManager.getCurrentUser();
        group = new Group();
        group.setCreatorId(currentUser.getUserId());
        group.setUsers(currentUsersList);
      } else {
        // Diffs the members. Old phones {A,B} with ids {1,2} against current phones {B,C} with ids
        // {2,3} give added phones {C} and removed ids {1}. The transformed views are copied into
        // new lists first, so removeAll changes only the copies and not the user lists.
        group = new EditGroup(mInput.getGroup());
        List<User> oldUsers = new ArrayList<>(mInput.getGroup().getUsers());
        List<UserId> oldUserIds = new ArrayList<>(Lists.transform(oldUsers, User.GET_USER_ID));
        List<PhoneNo> oldPhoneNo = new ArrayList<>(Lists.transform(oldUsers, User.GET_PHONE_NO));
        List<UserId> currentUserIds = new ArrayList<>(Lists.transform(currentUsersList, User.GET_USER_ID));
        List<PhoneNo> currentPhoneNo = new ArrayList<>(Lists.transform(currentUsersList, User.GET_PHONE_NO));
        currentPhoneNo.removeAll(oldPhoneNo);
        oldUserIds.removeAll(currentUserIds);
        ((EditGroup) group).setAddedPhoneNumbers(currentPhoneNo);
        ((EditGroup) group).setRemoveUserIds(oldUserIds);
      }
      // Settings come from the working copy, which may hold values returned by the notification
      // settings screen.
      group.setSettings(mOutput.getGroup().getSettings());
      mGroupEditFragment.setGroup(group);
      mOutput.setGroup(group);
      User user = App.preferenceManager.getCurrentUser();
      // The organization id is taken from the current user's first organization.
      group.setOrganizationId(user.getOrganizations().get(0).getIdentifier());
      mMediator.sendNotification(mIsEdit ? "UpdateGroupRequest"
              : "CreateGroupRequest", group);
      // The progress display stays up until the mediator reports success or failure.
      mMediator.actionInProgressForceDisplay();
    } else {
      close();
    }
  }

  /**
   * Editing copies the caller's group and sorts its members with UserComparator. Creating builds a
   * public, ask-to-join group with an empty name. Its only member and creator is the current user,
   * members may invite others, and its settings are the defaults from the configured templates.
   */
  private void initOutput() {
    if (mInput != null) {
      mOutput = new SdkGroup(mInput);
      Collections.sort(mOutput.getGroup().getUsers(), new UserComparator());
    } else {
      mOutput = new SdkGroup();
      // Starts with an empty online-user list rather than none.
      mOutput.setOnlineUserIds(new ArrayList<OnlineUserId>());
      Group group = new Group();
      List<User> users = new ArrayList<>();
      users.add(getCurrentUser());
      group.setUsers(users);
      group.setCreatorId(getCurrentUser().getUserId());
      group.setName("");
      group.setPublicType(Group.GroupPublicType.ASK_TO_JOIN);
      Map<Group.SettingsType, Map<String, Object>> groupSettings =
              new HashMap<>();

      List<GroupSettingsTemplate> groupSettingsTemplateList = getConfigurationsProxy().getGroupSettingsTemplates();
      Map<String, Object> entryMapGroup = new HashMap<>();
      Map<String, Object> entryMapUser = new HashMap<>();

      Map<String, Object> entryMap = new HashMap<>();

      // Per-user defaults go to the user settings, everything else is group-wide
      for (GroupSettingsTemplate curTemplate :groupSettingsTemplateList) {
        // Templates of the user-settings type fill the per-user map, and every other type goes to
        // the group-wide map. If two templates share a key, the later one's default wins.
        if (curTemplate.getSettingType().equals(Group.SettingsType.GROUP_USER_SETTINGS)) {
          entryMapUser.put(curTemplate.getSettingKey(), curTemplate.getDefaultValue());
        } else {
          entryMapGroup.put(curTemplate.getSettingKey(), curTemplate.getDefaultValue());
        }
      }
      // Both setting maps are always stored, even when empty.
      groupSettings.put(Group.SettingsType.GROUP_USER_SETTINGS, entryMapUser);
      groupSettings.put(Group.SettingsType.GROUP_WIDE_SETTINGS, entryMapGroup);

      group.setSettings(groupSettings);
      group.setIsPublic(true);
      group.setAllowMembersToInviteNewUsers(true);
      mOutput.setGroup(group);
    }
  }

  private User getCurrentUser() {
    return App.preferenceManager.getCurrentUser();
  }

  @Override
  public void onUserRemove(boolean isUserRemoved, int position) {

  }

  @Override
  public void selectFinish() {

  }

  /**
   * Compares four notification fields between the caller's group and the working copy, so it
   * detects changes returned by the notification settings screen. It is always true when creating.
   */
  public boolean isAnythingChange() {
    return mInput == null
      || mInput.getGroup().getNotifyUserOnNewMessages() != mOutput.getGroup().getNotifyUserOnNewMessages()
      || mInput.getGroup().getNotifyUsersOnNewMessages() != mOutput.getGroup().getNotifyUsersOnNewMessages()
      || mInput.getGroup().getNotifyUserOnGroupLiveType() != mOutput.getGroup().getNotifyUserOnGroupLiveType()
      || mInput.getGroup().getNotifyUsersOnGroupLiveType() != mOutput.getGroup().getNotifyUsersOnGroupLiveType();
  }


  @Override
  public void onGroupRemoveLeave(boolean isRemoveLeaveConfirmed) {
    if (isRemoveLeaveConfirmed) {
      // Owners delete the group and other members leave it; either request carries the group as
      // received.
      mMediator.sendNotification(mUserIsOwner ? "DeleteGroupRequest" :
        "LeaveGroupRequest", mInput.getGroup());
      mMediator.actionInProgressForceDisplay();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a successful return from notification settings replaces the working copy; cancelled or
    // other results leave it as it was.
    if (resultCode == RESULT_OK && requestCode == MANAGE_NOTIFICATION) {
      mOutput = data.getExtras().getParcelable("SDK_GROUP");
    }
  }

  // Owner (or, for a new group, the current user) first; active members by name, pending ones after them
  private class UserComparator implements Comparator<User> {
    /**
     * Starts from a default of 1, meaning the left user sorts after the right one. The owner or
     * current user wins first, and the remaining rules apply only when neither user is that user.
     */
    @Override
    public int compare(User lhs, User rhs) {
      int result = 1;
      boolean isLeftPending = Utils.isUserPending(lhs);
      boolean isRightPending = Utils.isUserPending(rhs);
      UserId currentUserId = getCurrentUser().getUserId();
      // When editing, a pending user is never treated as the owner. When creating, the current
      // user is placed first instead.
      if ((mIsEdit && !isLeftPending && mInput.getGroup().userIsOwner(lhs.getUserId())) || (!mIsEdit && currentUserId.equals(lhs.getUserId()))) {
        result = -1;
      } else if ((mIsEdit && !isRightPending && mInput.getGroup().userIsOwner(rhs.getUserId())) || (!mIsEdit && currentUserId.equals(rhs.getUserId()))) {
        result = 1;
      } else {
        boolean isLeftUnnamed = lhs.getDisplayName() == null;
        boolean isRightUnnamed = rhs.getDisplayName() == null;
        // Computed for every pair but used only when both users are pending and unnamed, e.g.
        // "+100" before "+200".
        int phonesCompareResult = lhs.getPhoneNumber().getNumber().
          compareToIgnoreCase(rhs.getPhoneNumber().getNumber());
        // Between two pending users, a named one comes before an unnamed one, two unnamed ones
        // order by phone number, and two named ones by display name. Other pending cases keep the
        // default of 1.
        if (isLeftPending && isRightPending) {
          if (isLeftUnnamed && isRightUnnamed) {
            result = phonesCompareResult;
          } else if (isLeftUnnamed) {
            result = 1;
          } else if (isRightUnnamed) {
            result = -1;
          } else {
            result = lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
          }
        }
        // An active left user sorts before a pending right user. Two active users order by display
        // name ignoring case, so "amy" comes before "Bob".
        if (!isLeftPending) {
          result = isRightPending ? -1 : lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
        }
      }
      return result;
    }
  }

  @Override
  public void finish() {
    super.finish();
    ActivityUtils.activityCloseFromRight(this);
  }
}
