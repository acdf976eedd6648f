/*
 * Lets the user pick people of their organization through PlusBudFragment, and works in one of two
 * modes chosen at start. With a group id in the intent it builds a CreateManageGroupMediator that
 * is registered only while the screen is visible. Confirming then sends the picked people's phone
 * numbers to the SDK as an update of that group, and the mediator closes the screen when the
 * update finishes. Without a group id, confirming returns the picked users to the caller.
 */
package co.pridania.thebudapp.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.mediators.ui.CreateManageGroupMediator;
import co.pridania.thebudapp.api.mediators.ui.UiProgressMediator;
import co.pridania.thebudapp.ui.fragment.PlusBudFragment;
import co.pridania.thebudapp.ui.utils.ActivityUtils;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SdkGroupUpdate;
import com.belravan.client.sdk.dataobjects.user.PhoneNo;
import com.belravan.client.sdk.dataobjects.user.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks people of the user's organization (PlusBudFragment). With a group id under "SDK_GROUP_ID"
 * the picked people are added to that group at once; without one they go back to the caller as
 * RESULT_OK with "selected_users".
 */
public class PlusBudOrganizationActivity extends BaseActivity {

    /**
     * The result key that callers read the picked users from.
     */
    public final static String EXTRA_SELECTED_USERS = "selected_users";

    private PlusBudFragment mPlusBudFragment;
    private GroupId mGroupId;
    /**
     * True only when a group id was given; the mediator and registration exist only then.
     */
    private boolean isPlusBud;
    protected UiProgressMediator mMediator;
    /**
     * The single progress dialog shown while the group update runs, or null when none is showing.
     */
    private ProgressDialog mProgressDialog;
    private String mSearchTerm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plus_bud_organization_activity);
        mPlusBudFragment = (PlusBudFragment) getFragmentManager().findFragmentById(R.id.frg_plus_bud);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setTitle(getString(R.string.add_others));
        ab.setDisplayHomeAsUpEnabled(true);
        setUpBackArrow(ab);
        mGroupId = getIntent().getParcelableExtra("SDK_GROUP_ID");
        // Without a group id no mediator is built, so onStart, onStop and selectFinish must test
        // isPlusBud before using it.
        if (mGroupId != null) {
            isPlusBud = true;
            initMediator();
        }
    }

    private void initMediator() {
        // Closes this screen once the group update is done, or when the group gets disconnected.
        mMediator = new CreateManageGroupMediator(this, true) {
            @Override
            public void actionDoneOk() {
                super.actionDoneOk();
                PlusBudOrganizationActivity.this.finish();
            }

            @Override
            protected void showProgressDialog() {
                // Any open dialog is dismissed first, so repeated calls never stack dialogs.
                hideProgressDialog();
                mProgressDialog = ProgressDialog.show(PlusBudOrganizationActivity.this,
                        getString(R.string.loading), getString(R.string.adding_buds), false);
            }

            @Override
            protected void hideProgressDialog() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }

            @Override
            public void onDisconnectedFromGroup(SdkGroupUpdate sdkGroupUpdate) {
                PlusBudOrganizationActivity.this.finish();
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isPlusBud) {
            Utils.getFacade().registerMediator(mMediator);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isPlusBud) {
            // Removed by the edit-mode name CreateManageGroupMediator.getMediatorName(true),
            // matching the mediator built with true in initMediator.
            Utils.getFacade().removeMediator(CreateManageGroupMediator.getMediatorName(true));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        getMenuInflater().inflate(R.menu.check_menu, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                if (!TextUtils.equals(mSearchTerm, newFilter)) {
                    mSearchTerm = newFilter;
                    // The fragment gets the raw text, so a cleared field passes an empty string
                    // while the stored filter is null.
                    mPlusBudFragment.searchText(newText);
                }
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_check:
                selectFinish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Nobody picked closes the screen. Otherwise the picks are added to the group, or returned.
     */
    private void selectFinish() {
        // The fragment's current picks; an empty list closes the screen with no result set.
        List<User> users = mPlusBudFragment.check();
        if (users.isEmpty()) {
            finish();
        } else if (isPlusBud) {
            List<PhoneNo> phoneNos = new ArrayList<>();
            for (User user : users) {
                phoneNos.add(user.getPhoneNumber());
            }
            // The mediator hides the progress and closes the screen when the update is done.
            mMediator.actionInProgressForceDisplay();
            // The people are added by phone number, and no other groups are passed along.
            Utils.getSdkProxy().updateGroupWithTransientUsersAndGroups(mGroupId, phoneNos, new ArrayList<GroupId>());
        } else {
            Intent intent = getIntent();
            // The picks are copied into an ArrayList because the intent extra takes that type.
            intent.putParcelableArrayListExtra(EXTRA_SELECTED_USERS, new ArrayList<>(users));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        ActivityUtils.activityCloseFromRight(this);
    }
}
