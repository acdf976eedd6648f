/*
 * Feeds a RecyclerView of groups and tracks which rows are swiped open, keyed by a row id derived
 * from the group, so that binding, user swipes and server updates agree. List index i sits at
 * adapter position i + 1 because of the header spacer, and the footer sits at size + 1. Callers
 * set the list and listeners, then drive the adapter with openItem, closeItem, onBeforeBigUpdate
 * and onGroupsChanged. bindGroup reads the open map to restore each row, and each holder's swipe
 * listener writes back to it. A tap hint may be posted at most once per list refresh.
 */
package co.pridania.thebudapp.ui.adapter;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.customized.onboarding.ToolTipRelativeLayout;
import co.pridania.thebudapp.customized.swipe.SwipeLayout;
import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.manager.PreferenceManager;
import co.pridania.thebudapp.ui.interfaces.RecyclerViewItemCloser;

import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The old screen's list of groups: a spacer at position 0, one swipeable row per group (list
 * index + 1), and a footer with the new-group button. The adapter shares the caller's list: the
 * caller edits it and notifies. A row swiped open to the left shows the group's info button; which
 * rows are open is kept by item id, so rows recycled or rebound keep their state.
 */
public class GroupsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_GROUP = 1;
    private static final int TYPE_FOOTER = 2;

    public interface OnGroupClickListener {
        void onGroupClicked(View groupView, SdkGroup sdkGroup, int position);

        void onGroupMoreClicked(View moreButton, SdkGroup sdkGroup);
    }

    public interface FooterActionsListener {
        void onNewGroupClicked();
    }

    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by getItemId(SdkGroup) rather than by position, so an entry survives reordering. The
     * same map is handed to callers by getOpenItems and is written by each holder's swipe
     * listener.
     */
    private final Map<Integer, SwipeLayout.DragEdge> mOpenItems = new HashMap<>();
    /**
     * After setSdkGroups this holds the caller's own list object. Edits the caller makes show only
     * after one of the notify calls.
     */
    private List<SdkGroup> mSdkGroups = new ArrayList<>();
    private ToolTipRelativeLayout mTooltipContainer;
    private OnGroupClickListener mGroupClickListener;
    private FooterActionsListener mFooterActionsListener;
    private RecyclerViewItemCloser mItemCloser;
    /**
     * Read at bind time for the dimmed look and the footer button, and again at click time by the
     * listeners. Taps obey a change at once, but the looks need a notify before they refresh.
     */
    private boolean mNetworkEnabled = true;
    /**
     * Set once a hint has been posted and cleared only by onBeforeBigUpdate, so later binds skip
     * the hint.
     */
    private boolean mTapHintShown;

    public void setSdkGroups(List<SdkGroup> sdkGroups) {
        mSdkGroups = sdkGroups;
        notifyDataSetChanged();
    }

    public void setTooltipContainer(ToolTipRelativeLayout tooltipContainer) {
        mTooltipContainer = tooltipContainer;
    }

    public void setGroupClickListener(OnGroupClickListener groupClickListener) {
        mGroupClickListener = groupClickListener;
    }

    public void setFooterActionsListener(FooterActionsListener footerActionsListener) {
        mFooterActionsListener = footerActionsListener;
    }

    public void setItemCloser(RecyclerViewItemCloser itemCloser) {
        mItemCloser = itemCloser;
    }

    /**
     * The row id of a group, from its group id.
     */
    public int getItemId(SdkGroup sdkGroup) {
        // Every group without a group id gets 0, so all such groups share one open state.
        // Otherwise the id is the hash of the identifier string.
        Group group = sdkGroup.getGroup();
        return group.getGroupId() == null ? 0 : group.getGroupId().getIdentifier().hashCode();
    }

    /**
     * Open rows by item id, with the edge they are open at.
     */
    public Map<Integer, SwipeLayout.DragEdge> getOpenItems() {
        // Returns the live map, not a copy, so a caller's changes affect the next bind directly.
        return mOpenItems;
    }

    public void openItem(SdkGroup sdkGroup, SwipeLayout.DragEdge edge) {
        // Records the edge, then rebinds the row so that bindGroup opens it without animation. If
        // the group is not in the list, only the map changes.
        mOpenItems.put(getItemId(sdkGroup), edge);
        notifyItemChanged(sdkGroup);
    }

    /**
     * Forgets that the row is open and lets the item closer slide it shut if it is on screen.
     */
    public void closeItem(int itemId) {
        mOpenItems.remove(itemId);
        // Unlike closeItemSilently, this requests no rebind. The closer animates the visible row,
        // and rows bound later read the cleared map.
        if (mItemCloser != null) {
            mItemCloser.closeItem(itemId);
        }
    }

    /**
     * Closes the row at once, without the slide.
     */
    public void closeItemSilently(int itemId) {
        mOpenItems.remove(itemId);
        // Rebinds every row with a matching id, offset by one for the header. With null group ids,
        // several rows can share id 0.
        for (int i = 0; i < mSdkGroups.size(); i++) {
            if (getItemId(mSdkGroups.get(i)) == itemId) {
                notifyItemChanged(i + 1);
            }
        }
    }

    public void notifyItemChanged(SdkGroup sdkGroup) {
        // Matches by item id rather than by equals, so a fresh SdkGroup object for the same group
        // still finds its row.
        int index = indexOf(sdkGroup);
        if (index >= 0) {
            notifyItemChanged(index + 1);
        }
    }

    private int indexOf(SdkGroup sdkGroup) {
        int itemId = getItemId(sdkGroup);
        for (int i = 0; i < mSdkGroups.size(); i++) {
            if (getItemId(mSdkGroups.get(i)) == itemId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * While the network is off, taps on rows and on the footer do nothing.
     */
    public void isNetworkEnabled(boolean networkEnabled) {
        mNetworkEnabled = networkEnabled;
    }

    public void notifyDataSetChangedInUiThread() {
        // Posting to the main looper lets callers on other threads ask for a refresh. The notify
        // runs later, not before this method returns.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Before the whole list is replaced: no row stays open and the hints go.
     */
    public void onBeforeBigUpdate() {
        mOpenItems.clear();
        mTapHintShown = false;
        if (mTooltipContainer != null) {
            mTooltipContainer.removeAllToolTips();
        }
    }

    /**
     * Groups changed on the server. With all, open rows of groups that left the list are
     * forgotten; a changed group with nobody online any more is closed. When the list shows its
     * top, it is kept there.
     */
    public void onGroupsChanged(List<SdkGroup> changedGroups, boolean all, LinearLayoutManager layoutManager) {
        // Example: open ids {A, B} and a full list holding A and C leave only A open. retainAll on
        // the key set also removes the map entries.
        if (all) {
            Set<Integer> ids = new HashSet<>();
            for (SdkGroup sdkGroup : changedGroups) {
                ids.add(getItemId(sdkGroup));
            }
            mOpenItems.keySet().retainAll(ids);
        }
        for (SdkGroup sdkGroup : changedGroups) {
            // Uses closeItem, so the row is also animated shut when an item closer is set.
            if (sdkGroup.getOnlineUserIds().isEmpty() && mOpenItems.containsKey(getItemId(sdkGroup))) {
                closeItem(getItemId(sdkGroup));
            }
        }
        // When the spacer at position 0 is fully visible, scrolling back to 0 keeps the list at
        // its top after these changes.
        if (layoutManager != null && layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
            layoutManager.scrollToPosition(0);
        }
    }

    @Override
    public int getItemCount() {
        // Adds two rows, the header and the footer. An empty list gives a count of 2, with
        // position 0 as the header and 1 as the footer.
        return mSdkGroups.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        // Example with three groups: the count is 5, so position 4 is the footer and positions 1
        // to 3 are groups.
        return position == getItemCount() - 1 ? TYPE_FOOTER : TYPE_GROUP;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_HEADER:
                return new PlainHolder(inflater.inflate(R.layout.group_list_header_spacer, parent, false));
            case TYPE_FOOTER:
                return new FooterHolder(inflater.inflate(R.layout.group_list_footer, parent, false));
            default:
                return new GroupHolder(inflater.inflate(R.layout.group_list_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header rows need no binding. Group rows map back to list index position - 1.
        if (holder instanceof GroupHolder) {
            bindGroup((GroupHolder) holder, mSdkGroups.get(position - 1));
        } else if (holder instanceof FooterHolder) {
            ((FooterHolder) holder).newGroupButton.setEnabled(mNetworkEnabled);
        }
    }

    private void bindGroup(final GroupHolder holder, final SdkGroup sdkGroup) {
        final int itemId = getItemId(sdkGroup);
        Group group = sdkGroup.getGroup();
        holder.container.setTag(itemId);
        holder.name.setText(group.getName());
        int online = sdkGroup.getOnlineUserIds().size();
        // When three users are online, the status is the live label followed by 3. With nobody
        // online, it shows the group description.
        holder.status.setText(online > 0
                ? holder.itemView.getContext().getString(R.string.live_cap) + " " + online
                : group.getGroupDescription());
        // A picture needs a non-empty URL. Otherwise any pending load for this recycled view is
        // cancelled, so an earlier group's image cannot land here later, and the placeholder is
        // set.
        if (group.getPicture() != null && !TextUtils.isEmpty(group.getPicture().getUrlString())) {
            Picasso.with(holder.itemView.getContext()).load(group.getPicture().getUrlString())
                    .placeholder(R.drawable.ic_group_placeholder).into(holder.avatar);
        } else {
            Picasso.with(holder.itemView.getContext()).cancelRequest(holder.avatar);
            holder.avatar.setImageResource(R.drawable.ic_group_placeholder);
        }
        holder.container.setAlpha(mNetworkEnabled ? 1f : 0.5f);

        // Swipe settings are applied on every bind because holders are recycled. The open state is
        // then restored from the map without animation.
        holder.swipeLayout.setRightSwipeEnabled(false);
        holder.swipeLayout.setClickToClose(true);
        // Updated on every bind because the swipe listener is created once per holder. This way
        // the listener records this group rather than the one bound before.
        holder.boundItemId = itemId;
        SwipeLayout.DragEdge edge = mOpenItems.get(itemId);
        if (edge != null) {
            holder.swipeLayout.open(false, edge);
        } else {
            holder.swipeLayout.close(false);
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so the group handed on reflects later list
                // changes. NO_POSITION means the row has no current place in the adapter, and
                // position - 1 skips the header.
                int position = holder.getAdapterPosition();
                if (mNetworkEnabled && mGroupClickListener != null && position != RecyclerView.NO_POSITION) {
                    mGroupClickListener.onGroupClicked(v, mSdkGroups.get(position - 1), position);
                }
            }
        });
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // Uses the same guards as the row tap; the listener gets the group but no
                // position.
                if (mNetworkEnabled && mGroupClickListener != null && position != RecyclerView.NO_POSITION) {
                    mGroupClickListener.onGroupMoreClicked(v, mSdkGroups.get(position - 1));
                }
            }
        });
        // Runs on every bind, since the target row may only now be bound.
        showTapHintIfNeeded(holder, sdkGroup);
    }

    /**
     * The tap-to-join hint goes next to the first group it applies to, once per list.
     */
    private void showTapHintIfNeeded(final GroupHolder holder, SdkGroup sdkGroup) {
        // Returns without a hint when there is no tooltip container, when a hint was already
        // posted for this list, or when preferences say not to show one.
        if (mTooltipContainer == null || mTapHintShown || !App.preferenceManager.shouldTapToConnectHintBeShown()) {
            return;
        }
        // The hint type decides which list index the preferences report as the target. Any other
        // type shows nothing.
        PreferenceManager.HintType hintType = App.preferenceManager.getCurrentHintType();
        int hintIndex;
        if (hintType == PreferenceManager.HintType.TAP_TO_JOIN_OFFLINE) {
            hintIndex = App.preferenceManager.firstOfflineGroupWithActiveUsersPosition();
        } else if (hintType == PreferenceManager.HintType.TAP_TO_JOIN_ONLINE) {
            hintIndex = App.preferenceManager.firstOnlineGroupPosition();
        } else {
            return;
        }
        // Checks that the target index is in range and compares by item id, so the hint is placed
        // only when the row being bound is the target group.
        if (hintIndex >= 0 && hintIndex < mSdkGroups.size() && getItemId(mSdkGroups.get(hintIndex)) == getItemId(sdkGroup)) {
            mTapHintShown = true;
            // Posted to the row view, so the tooltip is shown after the current binding finishes
            // and is placed against this row.
            holder.itemView.post(new Runnable() {
                @Override
                public void run() {
                    mTooltipContainer.showToolTip(holder.itemView.getContext().getString(R.string.join), holder.itemView);
                }
            });
        }
    }

    private static class PlainHolder extends RecyclerView.ViewHolder {
        PlainHolder(View itemView) {
            super(itemView);
        }
    }

    private class FooterHolder extends RecyclerView.ViewHolder {
        final View newGroupButton;

        FooterHolder(View itemView) {
            super(itemView);
            newGroupButton = itemView.findViewById(R.id.bt_new_group);
            // The listener is set once per footer holder and checks the network flag each time it
            // is clicked.
            newGroupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mNetworkEnabled && mFooterActionsListener != null) {
                        mFooterActionsListener.onNewGroupClicked();
                    }
                }
            });
        }
    }

    private class GroupHolder extends RecyclerView.ViewHolder {
        final SwipeLayout swipeLayout;
        final View container;
        final View more;
        final ImageView avatar;
        final TextView name;
        final TextView status;
        int boundItemId;

        GroupHolder(View itemView) {
            super(itemView);
            // The row's root view is itself the SwipeLayout.
            swipeLayout = (SwipeLayout) itemView;
            container = itemView.findViewById(R.id.group_list_item_container);
            more = itemView.findViewById(R.id.group_list_item_more);
            avatar = (ImageView) itemView.findViewById(R.id.group_list_item_avatar);
            name = (TextView) itemView.findViewById(R.id.group_list_item_name);
            status = (TextView) itemView.findViewById(R.id.group_list_item_status);
            // The open state follows the user's swipes.
            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                }

                @Override
                public void onOpen(SwipeLayout layout) {
                    // Uses boundItemId, so a recycled holder records the group it currently shows.
                    mOpenItems.put(boundItemId, layout.getDragEdge());
                }

                @Override
                public void onStartClose(SwipeLayout layout) {
                }

                @Override
                public void onClose(SwipeLayout layout) {
                    mOpenItems.remove(boundItemId);
                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                }
            });
        }
    }
}
