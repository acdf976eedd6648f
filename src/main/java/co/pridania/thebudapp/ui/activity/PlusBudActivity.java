/*
 * Lets the user pick contacts and groups in two tabs, then either adds them to an existing group
 * or returns them to the caller as users. A GroupId extra switches on add-to-group mode: a
 * mediator is built, registered in onStart and removed in onStop. In that mode selectFinish sends
 * phone numbers and group ids to the SDK proxy, and the mediator closes the screen when the action
 * completes or the group disconnects. Without the extra, selectFinish flattens the selected groups
 * into their members and returns everyone under EXTRA_SELECTED_USERS with RESULT_OK.
 */
package co.pridania.thebudapp.ui.activity;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.mediators.ui.CreateManageGroupMediator;
import co.pridania.thebudapp.api.mediators.ui.UiProgressMediator;
import co.pridania.thebudapp.ui.adapter.TabsFragmentPagerAdapter;
import co.pridania.thebudapp.ui.fragment.GroupSelectFragment;
import co.pridania.thebudapp.ui.fragment.UserSelectFragment;
import co.pridania.thebudapp.ui.utils.ActivityUtils;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SdkGroupUpdate;
import com.belravan.client.sdk.dataobjects.user.PhoneNo;
import com.belravan.client.sdk.dataobjects.user.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlusBudActivity extends BaseActivity implements GroupSelectFragment.OnGroupSelectListener,BaseActivityInterface {

    /**
     * Parcelable GroupId extra; its presence selects add-to-group mode.
     */
    public final static String EXTRA_GROUP_ID = "group_id";
    /**
     * Result key for the returned ArrayList of User.
     */
    public final static String EXTRA_SELECTED_USERS = "selected_users";
    /**
     * Every match of this pattern is removed from a number in parseAddedUsers.
     */
    private static final String PHONE_VALIDATION_REGEX = "[^[+][\\d]$]";
    /**
     * Latest value passed to setUIAccordingToNetworkState.
     */
    private boolean isNetworkAvailable;
    private GroupId mGroupId;
    /**
     * True only when a GroupId arrived. It gates mediator registration and removal and the
     * SDK-update branch of selectFinish.
     */
    private boolean isPlusBud;
    /**
     * Created only in add-to-group mode and stays null otherwise.
     */
    protected UiProgressMediator mMediator;


    private ProgressDialog mProgressDialog;
    private TabsFragmentPagerAdapter mTabsFragmentPagerAdapter;
    private TabLayout mTabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_user_group_activity);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        myToolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        mGroupId = (GroupId) getIntent().getParcelableExtra(EXTRA_GROUP_ID);
        if(mGroupId!=null){
            isPlusBud = true;
            initMediator();
        }
        ab.setTitle(getString(R.string.add_others));
        ab.setDisplayHomeAsUpEnabled(true);


        final ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        mTabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        // Uses the framework FragmentManager, matching the android.app.Fragment type checked in
        // selectFinish.
        mTabsFragmentPagerAdapter = new TabsFragmentPagerAdapter(getFragmentManager(),setupPagerItems());
        pager.setAdapter(mTabsFragmentPagerAdapter);
        mTabLayout.setupWithViewPager(pager);
    }

    private void initMediator() {
        // hideProgressDialog dismisses the dialog stored by showProgressDialog, so a show must
        // come before each hide. Both a completed action and a group disconnect close the screen.
        mMediator = new CreateManageGroupMediator(this,true){
            @Override
            public void actionDoneOk() {
                super.actionDoneOk();
                PlusBudActivity.this.finish();
            }
            @Override
            protected void showProgressDialog() {
                PlusBudActivity.this.mProgressDialog = ProgressDialog.show(PlusBudActivity.this, PlusBudActivity.this.getString(R.string.loading),PlusBudActivity.this.getString(R.string.adding_buds), false);
            }
            @Override
            protected void hideProgressDialog() {
                PlusBudActivity.this.mProgressDialog.dismiss();
            }
            @Override
            public void onDisconnectedFromGroup(SdkGroupUpdate sdkGroupUpdate) {
                PlusBudActivity.this.finish();
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        if(isPlusBud){
            // Registration is tied to the visible lifetime and paired with the removal in onStop.
            Utils.getFacade().registerMediator(mMediator);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(isPlusBud){
            // Removes by the name "ManageGroupMediator" rather than by the instance registered in
            // onStart.
            Utils.getFacade().removeMediator("ManageGroupMediator");
        }
    }

    /**
     * Tab 0 is contacts (UserSelectFragment) and tab 1 is groups (GroupSelectFragment);
     * selectFinish finds them by type, not position.
     */
    private List<TabsFragmentPagerAdapter.PagerItem> setupPagerItems(){
        List<TabsFragmentPagerAdapter.PagerItem> pagerItems = new ArrayList<>(2);
        TabsFragmentPagerAdapter.PagerItem pagerItem1 = new TabsFragmentPagerAdapter.PagerItem(UserSelectFragment.class,getString(R.string.contacts));
        TabsFragmentPagerAdapter.PagerItem pagerItem2 = new TabsFragmentPagerAdapter.PagerItem(GroupSelectFragment.class,getString(R.string.groups));
        pagerItems.add(pagerItem1);
        pagerItems.add(pagerItem2);
        return pagerItems;
    }

    @Override
    public void selectFinish() {
        // Starts as an empty list, so the branch below is taken unless getSelectedPhoneNumbers
        // returns null while groups also stays null.
        List<User> users = new ArrayList<>();
        List<Group> groups = null;
        for (int i=0;i<mTabsFragmentPagerAdapter.getCount();i++){
            Fragment fragment = mTabsFragmentPagerAdapter.getRegisteredFragment(i);
            if(fragment instanceof UserSelectFragment){
                users = ((UserSelectFragment) fragment).getSelectedPhoneNumbers();
            }else if(fragment instanceof GroupSelectFragment){
                groups = ((GroupSelectFragment) fragment).getSelectedGroupIds();
            }

        }
        if(users!=null || groups!=null){
            if(isPlusBud){
                List<PhoneNo> phoneNos = new ArrayList<>();
                List<GroupId> groupsId = new ArrayList<>();
                if(users!= null && !users.isEmpty()){
                    for(User user : users){
                        phoneNos.add(user.getPhoneNumber());
                    }
                }
                if(groups != null && !groups.isEmpty()){
                    for(Group group: groups){
                        groupsId.add(group.getGroupId());
                    }
                }
                // Forces the progress display before the SDK call; the mediator then handles
                // completion and closing.
                mMediator.actionInProgressForceDisplay();
                ISdkProxy sdkProxy = (ISdkProxy) Utils.getFacade().retrieveProxy("SdkProxy");
                sdkProxy.updateGroupWithTransientUsersAndGroups(mGroupId,phoneNos,groupsId);
            }else {
                // Group members are appended after the directly picked users. A user picked
                // directly and also found in a selected group appears twice.
                users.addAll(getUsersFromGroup(groups));
                // Reuses the launching intent as the result, so its original extras travel back
                // with the selection.
                Intent intent = getIntent();
                Bundle bundle = new Bundle();
                // Copied into an ArrayList because putParcelableArrayList takes that type.
                bundle.putParcelableArrayList(EXTRA_SELECTED_USERS, new ArrayList<>(users));
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        }else{
            finish();
        }
    }

    /**
     * A null group list gives an empty list from Collections.emptyList, which does not accept
     * additions. Otherwise every group's users are concatenated in group order.
     */
    private List<User> getUsersFromGroup(List<Group> groups) {
        List<User> users;
        if(groups == null){
            users = Collections.emptyList();
        }else{
            users = new ArrayList<>();
            for(Group group: groups){
                users.addAll(group.getUsers());
            }
        }
        return users;
    }
    @Override
    public boolean isWaitingForResult() {
        // Always reports that no result is pending.
        return false;
    }

    @Override
    protected void setUIAccordingToNetworkState(final boolean isNetworkAvailable) {
        this.isNetworkAvailable = isNetworkAvailable;
    }

    @Override
    public View getRootView() {
        // The content root that holds the inflated layout.
        return findViewById(android.R.id.content);
    }
    /**
     * Builds one User per number, each with a fixed display name and the number left after
     * removing PHONE_VALIDATION_REGEX matches. Numbers that become empty are skipped.
     */
    protected List<User> parseAddedUsers(List<PhoneNo> users){
        List<User> addedUsers = new ArrayList<>();
        for(PhoneNo phoneNo : users){
            User user = new User();
            user.setDisplayName("Sam");
            String phoneDigits = phoneNo.getNumber().replaceAll(PHONE_VALIDATION_REGEX,"");
            if(!phoneDigits.isEmpty()){
                user.setPhoneNumber(new PhoneNo(phoneDigits));
                addedUsers.add(user);
            }
        }
        return addedUsers;
    }

    /**
     * onFinish handle animation actvity on finish
     */
    @Override
    public void finish() {
        // Plays the close-to-right transition after the activity is marked finishing.
        super.finish();
        ActivityUtils.activityCloseFromRight(this);
    }
}
