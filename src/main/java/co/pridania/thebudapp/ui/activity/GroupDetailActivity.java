/*
 * Shows a public group the user is not in and handles joining it or asking to join. An inner
 * JoinMediator, registered from onStart to onStop, asks for fresh details at each start, routes
 * the SDK's answers to the listener methods, and handles the ask-to-join results and join errors.
 * Every change runs through show, which redraws the screen from the current mGroup and decides
 * which button is visible. Pressing a button hides both buttons behind a progress view until an
 * answer redraws the screen.
 */
package co.pridania.thebudapp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.interfaces.JoinGroupListener;
import co.pridania.thebudapp.api.mediators.IJoinMediator;
import co.pridania.thebudapp.api.mediators.ui.GroupDetailsMediator;
import co.pridania.thebudapp.ui.utils.ActivityUtils;

import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.squareup.picasso.Picasso;

import org.puremvc.java.multicore.interfaces.INotification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A public group that the user is not a member of: its picture, name, description, spots left and
 * members, with Join (an open group) or Ask to join (an ask-to-join group). Joining opens the
 * group's call screen; asking marks the request as sent. Started with the Group under "GROUP".
 */
public class GroupDetailActivity extends BaseActivity implements JoinGroupListener {

    /**
     * Notification names handled by JoinMediator besides those of its parent.
     */
    private static final String ASK_TO_JOIN_SUCCEEDED = "SdkAskToJoinGroupSucceededNotification";
    private static final String ASK_TO_JOIN_ERROR = "SdkAskToJoinGroupErrorNotification";
    private static final String JOIN_ERROR = "SdkJoinGroupErrorNotification";

    /**
     * The group currently shown; it starts as the intent's group and is replaced by fresh details
     * for the same id.
     */
    private Group mGroup;
    private GroupDetailsMediator mMediator;
    private ImageView mPicture;
    private TextView mName;
    private TextView mDescription;
    private TextView mSpots;
    private TextView mMembers;
    private View mJoinButton;
    private View mAskButton;
    private View mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_detail_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.group_details);
        ab.setDisplayHomeAsUpEnabled(true);
        setUpBackArrow(ab);

        mPicture = (ImageView) findViewById(R.id.profile_image);
        mName = (TextView) findViewById(R.id.title_group);
        mDescription = (TextView) findViewById(R.id.tags_group);
        mSpots = (TextView) findViewById(R.id.tv_spots);
        mMembers = (TextView) findViewById(R.id.tv_members);
        mJoinButton = findViewById(R.id.bt_join);
        mAskButton = findViewById(R.id.bt_ask_to_join);
        mProgress = findViewById(R.id.pb_join);

        mGroup = getIntent().getParcelableExtra("GROUP");
        // Without a group the screen closes and mMediator stays null, which the null checks in
        // onStart and onStop rely on.
        if (mGroup == null) {
            finish();
            return;
        }
        // Registered under its own name, so that the call screen's details mediator, which uses
        // "IGroupDetailsMediator", is not shadowed.
        mMediator = new JoinMediator();

        mJoinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress();
                // The buttons stay hidden until an answer: joinGroup leaves the screen, and a
                // success or error redraws it through show.
                mMediator.sendNotification("JoinRequest", mGroup.getGroupId());
            }
        });
        mAskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress();
                mMediator.sendNotification("AskToJoin", mGroup.getGroupId());
            }
        });
        show(mGroup);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered at each start and removed at each stop, and fresh details are asked for each
        // time the screen becomes visible.
        if (mMediator != null) {
            getFacade().registerMediator(mMediator);
            mMediator.sendNotification("GroupDetailRequest", mGroup.getGroupId());
        }
        checkConnectionAndSetUI();
    }

    @Override
    protected void onStop() {
        if (mMediator != null) {
            // Removed under IJoinMediator.NAME, the same name JoinMediator passes to its parent's
            // constructor.
            getFacade().removeMediator(IJoinMediator.NAME);
        }
        super.onStop();
    }

    @Override
    protected void setUIAccordingToNetworkState(boolean isNetworkAvailable) {
        mJoinButton.setEnabled(isNetworkAvailable);
        mAskButton.setEnabled(isNetworkAvailable);
    }

    /**
     * Fresh details of this group replace the ones it was opened with.
     */
    @Override
    public void renderGroup(SdkGroup sdkGroup) {
        // Updates for other groups are ignored.
        if (isThisGroup(sdkGroup)) {
            mGroup = sdkGroup.getGroup();
            show(mGroup);
        }
    }

    /**
     * The user is now a member: the group's call screen replaces this one.
     */
    @Override
    public void joinGroup(SdkGroup sdkGroup) {
        if (isThisGroup(sdkGroup)) {
            Intent intent = new Intent(this, GroupCallActivity.class);
            intent.putExtra("EXTRA_GROUP", sdkGroup);
            startActivity(intent);
            ActivityUtils.activityAppearFromRight(this);
            finish();
        }
    }

    /**
     * The request to join was sent and waits for the owner's answer.
     */
    @Override
    public void updateGroup(GroupId groupId) {
        // Marking it pending makes show hide both buttons and show the request-sent text.
        if (mGroup.getGroupId().equals(groupId)) {
            mGroup.setPending(true);
            show(mGroup);
        }
    }

    @Override
    public void updateGroupForse(SdkGroup sdkGroup) {
        renderGroup(sdkGroup);
    }

    /**
     * A null update or an update without a group counts as another group; a match is by group id.
     */
    private boolean isThisGroup(SdkGroup sdkGroup) {
        return sdkGroup != null && sdkGroup.getGroup() != null
                && mGroup.getGroupId().equals(sdkGroup.getGroup().getGroupId());
    }

    private void showProgress() {
        mJoinButton.setVisibility(View.GONE);
        mAskButton.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
    }

    private void show(Group group) {
        mName.setText(group.getName());
        mDescription.setText(group.getGroupDescription());
        mDescription.setVisibility(group.getGroupDescription() != null ? View.VISIBLE : View.GONE);
        if (group.getPicture() != null && group.getPicture().getUrlString() != null) {
            Picasso.with(this).load(group.getPicture().getUrlString())
                    .placeholder(R.drawable.ic_group_placeholder).into(mPicture);
        } else {
            mPicture.setImageResource(R.drawable.ic_group_placeholder);
        }
        // A null or zero count means no spots, for example 3 shows "3 " followed by the spots-left
        // text and 0 shows the no-spots text.
        Integer spotsLeft = group.getSpotsLeft();
        boolean hasSpots = spotsLeft != null && spotsLeft != 0;
        mSpots.setText(hasSpots ? spotsLeft + " " + getString(R.string.spots_left) : getString(R.string.no_spots_left));
        List users = group.getUsers();
        // The member line is hidden when the user list is null; an empty list still shows a count
        // of 0.
        mMembers.setVisibility(users != null ? View.VISIBLE : View.GONE);
        if (users != null) {
            mMembers.setText(getString(R.string.members) + ": " + users.size());
        }
        // Every redraw ends the progress shown by showProgress.
        mProgress.setVisibility(View.GONE);
        // A sent, banned or rejected request leaves nothing to press; otherwise the group's public
        // type picks the button, and a full group can't be joined.
        boolean requested = group.isPending() || group.isBanned() || group.isRejected();
        // For example, an ask-to-join group with 2 spots and no request shows only Ask; the same
        // group when full shows neither button.
        boolean askToJoin = group.getPublicType() == Group.GroupPublicType.ASK_TO_JOIN;
        mJoinButton.setVisibility(!requested && !askToJoin && hasSpots ? View.VISIBLE : View.GONE);
        mAskButton.setVisibility(!requested && askToJoin && hasSpots ? View.VISIBLE : View.GONE);
        // This replaces the spots text set above.
        if (requested) {
            mSpots.setText(R.string.request_sent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // The closing animation runs after every finish, including the one after joining.
        ActivityUtils.activityCloseFromRight(this);
    }

    /**
     * The details mediator, also told when the request to join was sent or a join failed.
     */
    private class JoinMediator extends GroupDetailsMediator {

        JoinMediator() {
            super(IJoinMediator.NAME, GroupDetailActivity.this, GroupDetailActivity.this);
        }

        @Override
        public String[] listNotificationInterests() {
            // The parent's interests are kept and the two ask-to-join names are added to them.
            List<String> names = new ArrayList<>(Arrays.asList(super.listNotificationInterests()));
            names.addAll(Arrays.asList(ASK_TO_JOIN_SUCCEEDED, ASK_TO_JOIN_ERROR));
            return names.toArray(new String[names.size()]);
        }

        @Override
        public void handleNotification(INotification notification) {
            switch (notification.getName()) {
                case ASK_TO_JOIN_SUCCEEDED:
                    updateGroup((GroupId) notification.getBody());
                    break;
                case ASK_TO_JOIN_ERROR:
                case JOIN_ERROR:
                    // The buttons come back, so that the user may try again.
                    mLogger.w("Join failed: " + notification);
                    show(mGroup);
                    break;
                default:
                    // Everything else, such as details and join results, goes through the parent's
                    // handling to this activity's listener methods.
                    super.handleNotification(notification);
                    break;
            }
        }
    }
}
