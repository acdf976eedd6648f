/*
 * Shows the members of the group passed as the SDK_GROUP extra through the members fragment. A
 * cancel button acts as back. An add button opens PlusBudOrganizationActivity with the group's id,
 * sliding it in from the right, and finishing plays the close-to-right transition.
 */
package co.pridania.thebudapp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.ui.fragment.GroupMembersFragment;
import co.pridania.thebudapp.ui.utils.ActivityUtils;

import com.belravan.client.sdk.dataobjects.group.SdkGroup;

public class GroupMembersActivity extends BaseActivity {

  private GroupMembersFragment mGroupMembersFragment;
  private SdkGroup mSdkGroup;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.group_members_activity);

    mSdkGroup = getIntent().getParcelableExtra("SDK_GROUP");

    mGroupMembersFragment = (GroupMembersFragment) getFragmentManager().findFragmentById(R.id.group_members);

    // The fragment gets the group before any button can act on it.
    mGroupMembersFragment.initSdkGroup(mSdkGroup);

    Toolbar mToolbar = (Toolbar) findViewById(R.id.group_member_toolbar);
    setSupportActionBar(mToolbar);

    findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });

    findViewById(R.id.add_buds).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         Intent intent = new Intent(GroupMembersActivity.this, PlusBudOrganizationActivity.class);
          Bundle bundle = new Bundle();
          // Only the group id is passed, under SDK_GROUP_ID, not the whole group.
          bundle.putParcelable("SDK_GROUP_ID",mSdkGroup.getGroup().getGroupId());
          intent.putExtras(bundle);
          GroupMembersActivity.this.startActivity(intent);
          ActivityUtils.activityAppearFromRight(GroupMembersActivity.this);
      }
    });
  }

  @Override
  public void finish() {
    super.finish();
    ActivityUtils.activityCloseFromRight(this);
  }
}
