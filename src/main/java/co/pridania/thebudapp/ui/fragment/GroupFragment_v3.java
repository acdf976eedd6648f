/*
 * Shows the user's groups as a paged, sorted RecyclerView list and opens a group call screen when
 * a row is tapped. The list starts from groups cached in preferences, is refreshed from a local
 * SDK dump on each resume, and then changes through callbacks on an inner mediator that is
 * subscribed between onStart and onStop. Pages are requested by sending a "GroupNextListRequest"
 * notification with the current row count, either when the scroll listener reaches the end or when
 * a full page arrives while the footer is already on screen. The adapter owns the row list and
 * keeps one footer row after it, which shows paging progress or a retry button.
 */
package co.pridania.thebudapp.ui.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.mediators.core.CoreGroupsMediator;
import co.pridania.thebudapp.api.mediators.ui.GroupsListMediator;
import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.ui.activity.BaseActivity;
import co.pridania.thebudapp.ui.activity.GroupCallActivity;
import co.pridania.thebudapp.ui.activity.GroupsActivity_v3;
import co.pridania.thebudapp.ui.component.EndlessRecyclerOnScrollListener;
import co.pridania.thebudapp.ui.component.SimpleDividerItemDecoration;
import co.pridania.thebudapp.ui.utils.ActivityUtils;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.chat.ChatMessage;
import com.belravan.client.sdk.dataobjects.chat.GroupMissedMessagesMetadata;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.group.SdkGroupUpdate;
import com.belravan.client.sdk.dataobjects.group.SdkGroupsUpdate;
import com.belravan.client.sdk.util.Logger;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class GroupFragment_v3 extends BaseFragment {

    private static final String TAG = GroupFragment_v3.class.getSimpleName();

    /**
     * Page size used to guess whether more groups exist: a batch whose size is a non-zero multiple
     * of this value is taken to mean another page may follow.
     */
    private static final int CHUNK_SIZE = 15;

    private com.belravan.client.sdk.util.Logger logger = new Logger(this);
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private GroupAdapter mAdapter;
    private TextView emptyView;
    private GroupsListMediator mMediator;
    /**
     * Kept as a field because the adapter turns paging on or off and resets its totals each time
     * the list is replaced.
     */
    private EndlessRecyclerOnScrollListener mEndlessRecyclerOnScrollListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.group_fragment_v3, container, false);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.lv_group_list);
        // The page number passed in is not used; the request offset comes from the adapter's
        // current row count instead.
        mEndlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener() {
            @Override
            public void onLoadMore(int current_page) {
                loadMoreGroup();
            }
        };
        mRecyclerView.addOnScrollListener(mEndlessRecyclerOnScrollListener);
        emptyView = (TextView) v.findViewById(R.id.tv_empty);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter gets its own ArrayList built from the cached groups, so its later clear and
        // add calls change that list only, not the one returned by the preference manager.
        mAdapter = new GroupAdapter(new ArrayList<SdkGroup>(App.preferenceManager.getGroupsList()));
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity(), true));
        mRecyclerView.setAdapter(mAdapter);
        // With no item animator, the frequent inserts, removals and changes from group updates are
        // applied without animation.
        mRecyclerView.setItemAnimator(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The mediator is created once and reused, so stopping and restarting the fragment only
        // re-subscribes it. It is built here rather than at field setup because its constructor
        // needs the attached activity.
        if (mMediator == null) {
            mMediator = new UiGroupsListMediator();
        }
        mMediator.subscribeToCallbacks();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume asks the SDK for its locally held groups and passes the result to the
        // mediator registered under "GroupsListMediator".
        getSdkProxy().sdkGroupsLocalDump(new ISdkProxy.onSdkGroupsDumpReceivedListener() {
            @Override
            public void onGroupsDumpReceived(SdkGroupsUpdate sdkGroupsUpdate) {
                getCoreGroupsMediator().onLocalDump(sdkGroupsUpdate);
            }
        });
    }

    @Override
    public void onStop() {
        // Unsubscribes before the superclass stop, pairing with the subscribe in onStart so no
        // callbacks reach a stopped fragment.
        mMediator.unsubscribeFromCallbacks();
        super.onStop();
    }

    private void loadMoreGroup() {
        logger.d("GROUPS_NEXT_LIST_REQUEST_NOTIFICATION count " + mAdapter.getDataCount());
        // The number of loaded rows is the offset for the next page; for example, with 30 rows
        // loaded the request carries 30.
        getFacade().sendNotification("GroupNextListRequest", Integer.valueOf(mAdapter.getDataCount()));
    }

    private void localRefreshAdapter(List<SdkGroup> groups) {
        mAdapter.updateList(groups);
    }

    private class UiGroupsListMediator extends GroupsListMediator {

        public UiGroupsListMediator() {
            // The host activity must be both a BaseActivity and an IBaseMediatorSupport, or these
            // casts throw ClassCastException.
            super("GroupsListMediator", (BaseActivity) getActivity(), (IBaseMediatorSupport) getActivity());
        }

        @Override
        public void onMicStateChanged(boolean isMicEnabled) {

        }

        @Override
        public void onTopGroupPhotoShareStateChange(boolean wasSharingPhoto, boolean isSharingPhoto) {

        }

        @Override
        public void onTopGroupVideoShareStateChange(boolean wasSharingVideo, boolean isSharingVideo) {

        }

        @Override
        public void onTopGroupVideoSharePauseResume(boolean wasPaused, boolean isPaused) {

        }

        @Override
        public void onTopGroupUpdated(SdkGroup topGroup) {

        }

        @Override
        public void onGroupsSet(List<SdkGroup> groups) {
            logger.d("onGroupsSet");
            localRefreshAdapter(groups);
        }

        @Override
        public void onFullDumpAcquired(SdkGroupsUpdate sdkGroupsUpdate) {
            logger.d("onFullDumpAcquired");
            mAdapter.updateList(sdkGroupsUpdate);
        }

        @Override
        public void refreshChangedGroups(List<SdkGroup> changedGroups, boolean isResortingNeeded) {
            // Changed groups are moved to the top first; the full list is re-sorted and reloaded
            // only when the callback says their order may have changed.
            mAdapter.updateGroup(changedGroups);
            if (isResortingNeeded) {
                localRefreshAdapter(SdkGroup.sortedGroups(mAdapter.mDataSet));
            }
        }

        @Override
        public void onConnectedToGroup(SdkGroupUpdate sdkGroupUpdate) {

        }

        @Override
        public void onDisconnectedFromGroup(SdkGroupUpdate sdkGroupUpdate) {

        }

        @Override
        public void switchToSilence() {

        }

        @Override
        public void onTemporaryDisconnected(SdkGroupUpdate sdkGroupUpdate) {

        }

        @Override
        public void onTemporaryReconnecting(SdkGroupUpdate sdkGroupUpdate) {

        }

        @Override
        public void onTempDisconnectTimerTick(long millisUntilFinished) {

        }

        @Override
        public void onConnectedTimeTimerTick(long millisSinceConnected) {

        }

        @Override
        public void onUserWasRemovedFromGroup() {

        }

        @Override
        public void onGroupNotFoundError() {

        }

        @Override
        public void isNetworkEnabled(boolean isNetworkEnabled) {

        }

        @Override
        public void onLocalDump(SdkGroupsUpdate sdkGroupsUpdate) {
            // Handles the local dump requested in onResume by replacing the whole list; an empty
            // dump shows the empty view.
            localRefreshAdapter(sdkGroupsUpdate.getGroups());
        }

        @Override
        public void onGroupUpdated(SdkGroup sdkGroup) {

        }

        @Override
        public void onGroupUpdated(Group mGroup) {
            // Updates every matching row in place without moving or re-sorting it.
            mAdapter.updateGroup(mGroup);
        }

        @Override
        public void onLoadGroupFail() {
            // Switches the footer to its retry state.
            mAdapter.setLoadFail(true);
        }

        @Override
        public void onUserLeftAloneChanged(boolean isAlone, String aloneName) {

        }
    }

    /**
     * The list holds the group rows, and the adapter adds one more position after them for the
     * footer, so a list of n groups has n + 1 items with the footer at index n.
     */
    public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ViewHolder> {
        private List<SdkGroup> mDataSet;

        private static final int TYPE_ITEM = 0;
        private static final int TYPE_FOOTER = 1;
        private boolean isLoadFail;

        public void setLoadFail(boolean isLoadFail) {
            logger.d("setLoadFail loadFail = "+isLoadFail);
            this.isLoadFail = isLoadFail;
            // The footer sits at index getDataCount(), so only the footer is rebound to show or
            // hide the retry button.
            notifyItemChanged(getDataCount());
        }

        /**
         * Replaces all rows with a non-paged list, clearing any load failure and resetting the
         * scroll listener so paging starts over.
         */
        public void updateList(List<SdkGroup> data) {
            setLoadFail(false);
            logger.d("updateList  size = "+data.size());
            mEndlessRecyclerOnScrollListener.invalidateTotal();
            // Paging stays on only for a non-empty batch that fills whole pages: 30 groups gives
            // 30 % 15 == 0 and keeps it on, 22 or 0 groups turn it off.
            boolean caLoadMore = !data.isEmpty() && (data.size() % CHUNK_SIZE) == 0;
            logger.d("caLoadMore "+caLoadMore);
            mEndlessRecyclerOnScrollListener.setCanLoadMore(caLoadMore);
            if (data.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                mDataSet.clear();
                notifyDataSetChanged();
            } else {
                emptyView.setVisibility(View.GONE);
                // The list is passed to the SDK sort helper before it is copied into the adapter.
                SdkGroup.sortedGroups(data);
                mDataSet.clear();
                mDataSet.addAll(data);
                notifyDataSetChanged();
            }
        }

        /**
         * Merges an SDK batch: a paged batch is appended after the current rows, and any other
         * batch replaces them. An empty paged batch keeps the current rows and hides the empty
         * view, because it only means the last page held nothing.
         */
        public void updateList(SdkGroupsUpdate groupsUpdate) {
            setLoadFail(false);
            logger.d("SdkGroupsUpdate size = "+groupsUpdate.getGroups().size()+" sdkExploreGroupsResult.isPaginated() = "+groupsUpdate.isPaginated());
            List<SdkGroup> data = groupsUpdate.getGroups();
            boolean caLoadMore = !data.isEmpty() && (data.size() % CHUNK_SIZE) == 0;
            logger.d("caLoadMore "+caLoadMore);
            mEndlessRecyclerOnScrollListener.setCanLoadMore(caLoadMore);
            if (!groupsUpdate.isPaginated() && data.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                mDataSet.clear();
                notifyDataSetChanged();
            } else {
                emptyView.setVisibility(View.GONE);
                // Recorded before appending so the insert notification can start at the first new
                // row.
                int oldCount = mDataSet.size();
                if (!groupsUpdate.isPaginated()) {
                    // The scroll listener is reset only when the list is replaced, not when a page
                    // is appended.
                    mEndlessRecyclerOnScrollListener.invalidateTotal();
                    mDataSet.clear();
                }
                mDataSet.addAll(data);
                if (groupsUpdate.isPaginated()) {
                    // With 15 rows already present and 15 appended, rows 15 to 29 are announced as
                    // inserted and the footer, now at 30, is rebound to update its spinner.
                    notifyItemRangeInserted(oldCount, data.size());
                    notifyItemChanged(mDataSet.size());
                } else {
                    notifyDataSetChanged();
                }

                if (caLoadMore) {
                    // If the footer is already visible after a full page, no scroll event will
                    // come to trigger the listener, so the next page is requested right away.
                    if (mLayoutManager.findLastVisibleItemPosition() == getItemCount() - 1) {
                        loadMoreGroup();
                    }
                }
            }
        }

        public GroupAdapter(List<SdkGroup> myDataset) {
            mDataSet = myDataset;
        }

        /**
         * The footer is the position just past the last group, as set up by getItemCount.
         */
        private boolean isPositionFooter(int position) {
            return position == mDataSet.size();
        }

        @Override
        public int getItemViewType(int position) {
            return isPositionFooter(position) ? TYPE_FOOTER : TYPE_ITEM;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create a new view.
            ViewHolder holder = null;
            View v;
            switch (viewType) {
                case TYPE_ITEM:
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.group_item_v3, parent, false);
                    // Item rows and the footer share one holder class; views missing from the
                    // inflated layout come back null from findViewById, so item holders have no
                    // progress bar or retry button and footer holders have no title or image.
                    holder = new ViewHolder(v);
                    break;
                case TYPE_FOOTER:
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.footer_list_view, parent, false);
                    holder = new ViewHolder(v);
                    break;
            }
            // Stays null only for a view type other than the two that getItemViewType returns.
            return holder;
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView mCircleImageView;
            TextView groupLastOnline;
            TextView groupTitle;
            TextView groupDescription;
            TextView groupDescriptionMessage;
            TextView groupMessageCount;
            ProgressBar mProgressBar;
            Button retryButton;
            View content;

            public ViewHolder(View v) {
                super(v);
                mCircleImageView = (ImageView) v.findViewById(R.id.profile_image);
                groupTitle = (TextView) v.findViewById(R.id.title_group);
                groupDescription = (TextView) v.findViewById(R.id.tv_description_group);
                groupDescriptionMessage = (TextView) v.findViewById(R.id.tv_description_message);
                groupLastOnline = (TextView) v.findViewById(R.id.group_last_online);
                groupMessageCount = (TextView) v.findViewById(R.id.tv_group_message_count);
                mProgressBar = (ProgressBar) v.findViewById(R.id.pb_pagination);
                retryButton = (Button) v.findViewById(R.id.btRetry);
                content = v;
                View groupLayout = v.findViewById(R.id.group_layout);
                // Only item layouts contain this view, so the footer never gets a row click
                // handler.
                if (groupLayout != null) {
                    groupLayout.setOnClickListener(this);
                }
            }

            /**
             * Replaced on every bind, so a recycled holder always opens the group it currently
             * shows.
             */
            private MyViewHolderClickListener myViewHolderClickListener;

            public void setMyViewHolderClickListener(MyViewHolderClickListener myViewHolderClickListener) {
                this.myViewHolderClickListener = myViewHolderClickListener;
            }

            @Override
            public void onClick(View view) {
                // Clicks are ignored until a bind has set a listener.
                if (myViewHolderClickListener != null) {
                    myViewHolderClickListener.onClick(view);
                }
            }
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case TYPE_ITEM:
                    // - get element from your dataset at this position
                    // - replace the contents of the view with that element
                    SdkGroup group = mDataSet.get(position);
                    // A group counts as live while its set of online user ids is non-empty.
                    boolean groupIsLive = !group.getOnlineUserIds().isEmpty();

                    holder.groupTitle.setText(group.getGroup().getName());
                    GroupId groupId = group.getGroup().getGroupId();
                    GroupMissedMessagesMetadata missedMessagesMetadata =
                            getSdkProxy().getMissedMessagesMetadata(groupId);
                    String lastChatCommandText = null, lastChatMessageSenderName = null;
                    // When the group has a last message, the sender's first name goes in the
                    // description line and the message body goes in the second line; otherwise the
                    // second line is hidden and the group's own description is shown.
                    ChatMessage lastMessage = missedMessagesMetadata.getLastMessage();
                    if (lastMessage != null) {
                        lastChatCommandText = lastMessage.getBody();
                        lastChatMessageSenderName = lastMessage.getSenderName();
                    }
                    if (lastChatCommandText != null) {
                        holder.groupDescription.setText(getName(lastChatMessageSenderName));
                        holder.groupDescriptionMessage.setVisibility(View.VISIBLE);
                        holder.groupDescriptionMessage.setText(lastChatCommandText);
                    } else {
                        holder.groupDescriptionMessage.setVisibility(View.GONE);
                        holder.groupDescription.setText(group.getGroup().getGroupDescription());
                    }

                    // Every attribute the live branch sets is set again in the other branch,
                    // because holders are reused across rows in both states.
                    if (groupIsLive) {
                        holder.groupLastOnline.setAlpha(1.0f);
                        holder.groupLastOnline.setBackgroundResource(R.drawable.group_live);
                        holder.groupLastOnline.setText(getString(R.string.live_cap));
                        holder.groupLastOnline.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                    } else {
                        boolean isMissedCall = group.getGroup().isCurrentUserMissedCall();
                        // Clears the live badge that a recycled holder may still carry.
                        holder.groupLastOnline.setBackgroundResource(0);
                        // A missed call shows the time in red at full opacity; otherwise the time
                        // is grey at half opacity.
                        if (isMissedCall) {
                            holder.groupLastOnline.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_v3));
                            holder.groupLastOnline.setAlpha(1.0f);
                        } else {
                            holder.groupLastOnline.setTextColor(ContextCompat.getColor(getActivity(), R.color.black_light_v3));
                            holder.groupLastOnline.setAlpha(0.5f);
                        }
                        setLastGroupOnLine(holder.groupLastOnline, group.getGroup());
                    }

                    holder.setMyViewHolderClickListener(new MyViewHolderClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the position at click time rather than the bound position,
                            // because updateGroup moves rows after binding; NO_POSITION means the
                            // row is being removed, so the click is dropped.
                            int pos = holder.getAdapterPosition();
                            if (pos != RecyclerView.NO_POSITION) {
                                SdkGroup group = mDataSet.get(pos);
                                ((GroupsActivity_v3) getActivity()).set(group);
                                Intent intent = new Intent(getActivity(), GroupCallActivity.class);
                                Bundle b = new Bundle();
                                b.putParcelable("EXTRA_GROUP", group);
                                intent.putExtras(b);
                                startActivity(intent);
                                ActivityUtils.activityAppearFromRight(getActivity());
                            }
                        }
                    });
                    if (group.getGroup().getPicture() != null && group.getGroup().getPicture().getUrlString() != null) {
                        Picasso.with(getActivity())
                                .load(group.getGroup().getPicture().getUrlString())
                                .placeholder(R.drawable.ic_group_placeholder)
                                .into(holder.mCircleImageView);
                    } else {
                        // Cancelling any pending Picasso load for this image view stops an image
                        // requested for an earlier row from replacing the placeholder after
                        // recycling.
                        Picasso.with(getActivity()).cancelRequest(holder.mCircleImageView);
                        holder.mCircleImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_group_placeholder));
                    }

                    // Unread messages make the title bold and show their count in a badge; a zero
                    // count restores normal text and hides the badge.
                    if (missedMessagesMetadata.getMissedMessagesCount() > 0) {
                        holder.groupTitle.setTypeface(null, Typeface.BOLD);
                        holder.groupMessageCount.setVisibility(View.VISIBLE);
                        holder.groupMessageCount.setText(String.valueOf(missedMessagesMetadata.getMissedMessagesCount()));
                    } else {
                        holder.groupTitle.setTypeface(null, Typeface.NORMAL);
                        holder.groupMessageCount.setVisibility(View.GONE);
                    }
                    break;
                case TYPE_FOOTER:
                    mLogger.d("TYPE_FOOTER isLoadFail "+isLoadFail);
                    // After a failed load the footer shows a retry button that requests the same
                    // page again, since loadMoreGroup still sends the current row count.
                    if (isLoadFail) {
                        holder.content.setVisibility(View.VISIBLE);
                        holder.mProgressBar.setVisibility(View.GONE);
                        holder.retryButton.setVisibility(View.VISIBLE);
                        holder.retryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadMoreGroup();
                            }
                        });
                    } else {
                        holder.retryButton.setVisibility(View.INVISIBLE);
                        // Without a failure, the footer shows a spinner while more pages may exist
                        // and hides itself completely once paging is off.
                        if (mEndlessRecyclerOnScrollListener.isCanLoadMore()) {
                            holder.mProgressBar.setVisibility(View.VISIBLE);
                            holder.content.setVisibility(View.VISIBLE);
                        } else {
                            holder.mProgressBar.setVisibility(View.GONE);
                            holder.content.setVisibility(View.GONE);
                            holder.retryButton.setVisibility(View.GONE);
                        }
                    }
                    break;
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // The extra item is the footer, so the count is at least 1 even when there are no
            // groups.
            return mDataSet.size() + 1;
        }

        /**
         * Counts group rows only, leaving out the footer; this is the offset used for page
         * requests.
         */
        public int getDataCount() {
            return mDataSet.size();
        }

        /**
         * Moves each changed group to the index equal to its place in the argument list, so the
         * changed groups end up at the top in that order. For example, rows [A,B,C,D] with changes
         * [C,A] become [C,A,B,D]. Groups not already present are inserted as new rows; matching
         * depends on SdkGroup equality.
         */
        public void updateGroup(List<SdkGroup> groups) {
            for (int j = 0; j < groups.size(); j++) {
                SdkGroup group = groups.get(j);
                int oldPos = mDataSet.indexOf(group);
                if (oldPos != -1) {
                    mDataSet.remove(oldPos);
                    notifyItemRemoved(oldPos);
                }
                mDataSet.add(j, group);
                notifyItemInserted(j);
                // When the list was already showing its first row, scrolling back to 0 keeps a
                // group inserted at the top visible instead of pushing it off screen.
                if (j == 0) {
                    if (mLayoutManager.findFirstVisibleItemPosition() == 0) {
                        mLayoutManager.scrollToPosition(0);
                    }
                }
            }
        }

        /**
         * Swaps the updated Group into every row whose group is equal to it and rebinds those
         * rows; the loop does not stop at the first match.
         */
        public void updateGroup(Group mGroup) {
            if (mDataSet != null && !mDataSet.isEmpty()) {
                for (int j = 0; j < mDataSet.size(); j++) {
                    SdkGroup group = mDataSet.get(j);
                    if (group.getGroup().equals(mGroup)) {
                        group.setGroup(mGroup);
                        notifyItemChanged(j);
                    }
                }
            }
        }
    }

    /**
     * Callback a holder forwards its row clicks to, so the adapter can attach row-specific
     * behaviour at bind time.
     */
    public interface MyViewHolderClickListener {
        void onClick(View view);
    }

    /**
     * Shows how long ago the group's last event happened, falling back to its creation time when
     * it has no last event date.
     */
    private void setLastGroupOnLine(TextView lastGroupOnline, Group group) {
        DateTime mGroupDate = group.getLastEventDate();
        if (mGroupDate == null) {
            setTimeText(lastGroupOnline, group.getCreatedAt().getMillis(), System.currentTimeMillis());
        } else {
            setTimeText(lastGroupOnline, mGroupDate.getMillis(), System.currentTimeMillis());
        }
    }

    private ISdkProxy getSdkProxy() {
        // Looks the SDK proxy up by name through the facade on each call.
        return (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
    }

    private CoreGroupsMediator getCoreGroupsMediator() {
        return (CoreGroupsMediator) getFacade().retrieveMediator("GroupsListMediator");
    }

    private void setTimeText(TextView timeTv, long time, long currentTime) {
        // Anything under 10 seconds old is shown as the "now" string; for example, 4,000 ms ago
        // gives "now" and 90,000 ms ago gives a relative span.
        if ((currentTime - time) < 10000) {
            timeTv.setText(R.string.now);
        } else {
            // The last argument is the minimum resolution in milliseconds; at 10 ms the span is
            // given in the largest unit that fits the gap, such as minutes or hours.
            timeTv.setText(DateUtils.getRelativeTimeSpanString(time, currentTime, 10L).toString());
        }
    }

    private String getName(String name) {
        // Keeps the text before the first space and adds a colon, so a sender named "Team Lead"
        // becomes "Team:"; a null or empty name gives an empty label.
        return TextUtils.isEmpty(name) ? "" : name.split(" ")[0].concat(":");
    }
}
