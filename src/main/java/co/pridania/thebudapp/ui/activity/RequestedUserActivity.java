package co.pridania.thebudapp.ui.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.mediators.ui.UiProgressMediator;
import co.pridania.thebudapp.ui.utils.ActivityUtils;
import co.pridania.thebudapp.ui.utils.CircleTransform;

import com.belravan.client.sdk.dataobjects.SdkErrorMessage;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.ListItemsResult;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.squareup.picasso.Picasso;

import org.puremvc.java.multicore.interfaces.INotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The people who asked to join a group (its id under "EXTRA_GROUP_ID"): each can be approved or
 * rejected, and leaves the list once the answer went through.
 */
public class RequestedUserActivity extends BaseActivity {

    private static final String MEDIATOR_NAME = "IRequestedUserMediator";

    private GroupId mGroupId;
    private RequestedUserMediator mMediator;
    private final List<User> mUsers = new ArrayList<>();
    /**
     * Users whose answer is on its way; their row shows a spinner instead of the buttons.
     */
    private final Set<UserId> mAnswering = new HashSet<>();
    private UsersAdapter mAdapter;
    private TextView mEmptyView;
    private View mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.requested_user_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.join_requests);
        ab.setDisplayHomeAsUpEnabled(true);
        setUpBackArrow(ab);

        mEmptyView = (TextView) findViewById(R.id.empty_view);
        mProgressBar = findViewById(R.id.pb_search);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new UsersAdapter();
        recyclerView.setAdapter(mAdapter);

        mGroupId = getIntent().getParcelableExtra("EXTRA_GROUP_ID");
        mMediator = new RequestedUserMediator();
    }

    @Override
    protected void onStart() {
        super.onStart();
        getFacade().registerMediator(mMediator);
        checkConnectionAndSetUI();
        mProgressBar.setVisibility(View.VISIBLE);
        mMediator.sendNotification("PendingList", mGroupId);
    }

    @Override
    protected void onStop() {
        getFacade().removeMediator(MEDIATOR_NAME);
        super.onStop();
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
        ActivityUtils.activityCloseFromRight(this);
    }

    private void answer(User user, boolean accepted) {
        mAnswering.add(user.getUserId());
        mAdapter.notifyDataSetChanged();
        Map<String, Object> body = new HashMap<>();
        body.put("groupId", mGroupId);
        body.put("userId", user.getUserId());
        body.put("accepted", accepted);
        mMediator.sendNotification("RequestAnwsear", body);
    }

    @SuppressWarnings("unchecked")
    private void onPendingUsers(ListItemsResult result) {
        mProgressBar.setVisibility(View.GONE);
        mUsers.clear();
        if (result != null && result.getItems() != null) {
            mUsers.addAll((List<User>) result.getItems());
        }
        mAnswering.clear();
        refresh();
    }

    private void onAnswered(UserId userId) {
        mAnswering.remove(userId);
        for (int i = 0; i < mUsers.size(); i++) {
            if (mUsers.get(i).getUserId().equals(userId)) {
                mUsers.remove(i);
                break;
            }
        }
        refresh();
    }

    private void onAnswerFailed(UserId userId) {
        mAnswering.remove(userId);
        refresh();
    }

    private void refresh() {
        mEmptyView.setVisibility(mUsers.isEmpty() ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    private class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.requested_user_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final User user = mUsers.get(position);
            holder.mName.setText(user.getDisplayName() != null ? user.getDisplayName()
                    : user.getPhoneNumber() != null ? user.getPhoneNumber().getNumber() : null);
            if (user.getPicture() != null && user.getPicture().getUrlString() != null) {
                Picasso.with(RequestedUserActivity.this).load(user.getPicture().getUrlString())
                        .placeholder(R.drawable.ic_default_user_avatar).transform(new CircleTransform())
                        .into(holder.mPicture);
            } else {
                Picasso.with(RequestedUserActivity.this).cancelRequest(holder.mPicture);
                holder.mPicture.setImageResource(R.drawable.ic_default_user_avatar);
            }
            boolean answering = mAnswering.contains(user.getUserId());
            holder.mApprove.setVisibility(answering ? View.GONE : View.VISIBLE);
            holder.mReject.setVisibility(answering ? View.GONE : View.VISIBLE);
            holder.mProgress.setVisibility(answering ? View.VISIBLE : View.GONE);
            holder.mApprove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(user, true);
                }
            });
            holder.mReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(user, false);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mUsers.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView mPicture;
            final TextView mName;
            final View mApprove;
            final View mReject;
            final View mProgress;

            ViewHolder(View view) {
                super(view);
                mPicture = (ImageView) view.findViewById(R.id.profile_image);
                mName = (TextView) view.findViewById(R.id.title_group);
                mApprove = view.findViewById(R.id.bt_approve);
                mReject = view.findViewById(R.id.bt_reject);
                mProgress = view.findViewById(R.id.pb_answer);
            }
        }
    }

    /**
     * Hears the pending list and the answers to the join requests.
     */
    private class RequestedUserMediator extends UiProgressMediator {

        RequestedUserMediator() {
            super(MEDIATOR_NAME, RequestedUserActivity.this);
        }

        @Override
        public String[] listNotificationInterests() {
            return new String[]{
                    "SdkPendingUsersListReceived",
                    "SdkPendingUsersListError",
                    "SdkAnswerToJoinGroupRequestSucceededNotification",
                    "SdkAnswerToJoinGroupRequestErrorNotification"
            };
        }

        @Override
        public void handleNotification(final INotification notification) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Object body = notification.getBody();
                    switch (notification.getName()) {
                        case "SdkPendingUsersListReceived":
                            onPendingUsers((ListItemsResult) body);
                            break;
                        case "SdkPendingUsersListError":
                            mProgressBar.setVisibility(View.GONE);
                            refresh();
                            showError(body);
                            break;
                        case "SdkAnswerToJoinGroupRequestSucceededNotification":
                            onAnswered((UserId) ((Map) body).get("userId"));
                            break;
                        case "SdkAnswerToJoinGroupRequestErrorNotification":
                            if (body instanceof SdkErrorMessage && ((SdkErrorMessage) body).getBody() instanceof UserId) {
                                onAnswerFailed((UserId) ((SdkErrorMessage) body).getBody());
                            } else {
                                mAnswering.clear();
                                refresh();
                            }
                            showError(body);
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        private void showError(Object body) {
            if (body instanceof SdkErrorMessage) {
                showNetworkErrorMessageFromError((SdkErrorMessage) body);
            }
        }

        @Override
        protected boolean hasCorePart() {
            return false;
        }
    }
}
