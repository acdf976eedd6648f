/*
 * Binds member rows from an AbstractDataProvider and answers the swipe manager: which directions
 * each row may take, and what a finished swipe does. The provider is the only store of rows, so
 * counts, ids and view types all come from it. removeItem or setPinned changes the provider before
 * the matching notify, and the EventListener hears of each swipe only after the adapter has
 * updated itself.
 */
package co.pridania.thebudapp.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.customized.swipe.SwipeLayout;
import co.pridania.thebudapp.model.AbstractDataProvider;
import co.pridania.thebudapp.ui.utils.CircleTransform;
import co.pridania.thebudapp.util.Utils;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;
import com.squareup.picasso.Picasso;

/**
 * Member rows of a group for the swipe manager. A row whose data allows it can be swiped right to
 * remove it from the provider, or left to pin it (re-invite a pending member); the event listener
 * hears of both, and of taps on a row.
 */
public class MySwipeableItemAdapter extends RecyclerView.Adapter<MySwipeableItemAdapter.MyViewHolder>
        implements SwipeableItemAdapter<MySwipeableItemAdapter.MyViewHolder>, SwipeableItemConstants {

    public interface EventListener {
        void onItemRemoved(int position);

        void onItemPinned(int position);

        void onItemViewClicked(View v, boolean pinned);
    }

    private final AbstractDataProvider mProvider;
    private final Context mContext;
    private EventListener mEventListener;

    public MySwipeableItemAdapter(AbstractDataProvider dataProvider, Context context) {
        mProvider = dataProvider;
        mContext = context;
        // Stable ids come from the provider's item ids, so the swipe manager can follow a row
        // while positions change.
        setHasStableIds(true);
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    @Override
    public long getItemId(int position) {
        return mProvider.getItem(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // View types come from the provider, but onCreateViewHolder inflates the same layout for
        // every type.
        return mProvider.getItem(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return mProvider.getCount();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_list_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final AbstractDataProvider.Data item = mProvider.getItem(position);
        // Shows the item's text, or the phone number when the text is empty.
        holder.userName.setText(TextUtils.isEmpty(item.getText()) ? item.getPhone() : item.getText());
        holder.userRole.setText(getRole(item));
        if (!TextUtils.isEmpty(item.getImagePath())) {
            // Cancelling before the default avatar is set stops a load started for an earlier row
            // in this recycled view from replacing it.
            Picasso.with(mContext).load(item.getImagePath()).placeholder(R.drawable.default_user_avatar)
                    .transform(new CircleTransform()).into(holder.userAvatar);
        } else {
            Picasso.with(mContext).cancelRequest(holder.userAvatar);
            holder.userAvatar.setImageResource(R.drawable.default_user_avatar);
        }
        // The item is captured at bind time, and isPinned is read at click time. A row pinned
        // after binding therefore reports true.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEventListener != null) {
                    mEventListener.onItemViewClicked(v, item.isPinned());
                }
            }
        });
    }

    /**
     * The checks run in order, so a pinned owner shows the reinvite text. With no match, the role
     * line is empty.
     */
    private String getRole(AbstractDataProvider.Data item) {
        if (item.isPinned()) {
            return mContext.getString(R.string.reinvite_sent);
        }
        if (item.isOwner()) {
            return mContext.getString(R.string.group_role_owner);
        }
        if (item.getUser() != null && Utils.isUserPending(item.getUser())) {
            return mContext.getString(R.string.group_role_pending);
        }
        return "";
    }

    @Override
    public int onGetSwipeReactionType(MyViewHolder holder, int position) {
        AbstractDataProvider.Data item = mProvider.getItem(position);
        // The flags are combined into a bit set. An unpinned row that allows both directions gets
        // left and right; once pinned, left is withheld while right still works.
        int reaction = REACTION_CAN_NOT_SWIPE_ANY;
        if (item.isLeftSwipe() && !item.isPinned()) {
            reaction |= REACTION_CAN_SWIPE_LEFT;
        }
        if (item.isRightSwipe()) {
            reaction |= REACTION_CAN_SWIPE_RIGHT;
        }
        return reaction;
    }

    @Override
    public void onSwipeItem(MyViewHolder holder, int position, int result) {
        // The provider is changed before notifyItemRemoved so the counts agree. The listener gets
        // the old position, which now belongs to the next row.
        if (result == RESULT_SWIPED_RIGHT) {
            mProvider.removeItem(position);
            notifyItemRemoved(position);
            if (mEventListener != null) {
                mEventListener.onItemRemoved(position);
            }
        } else if (result == RESULT_SWIPED_LEFT) {
            // Pinning changes the data and rebinds the row, so its role line shows the reinvite
            // text.
            mProvider.getItem(position).setPinned(true);
            notifyItemChanged(position);
            if (mEventListener != null) {
                mEventListener.onItemPinned(position);
            }
        } else {
            // Any other result rebinds the row so it is redrawn in place.
            notifyItemChanged(position);
        }
    }

    public static class MyViewHolder extends AbstractSwipeableItemViewHolder {
        final TextView userName;
        final TextView userRole;
        final ImageView userAvatar;

        public MyViewHolder(View itemView) {
            super(itemView);
            userName = (TextView) itemView.findViewById(R.id.user_name);
            userRole = (TextView) itemView.findViewById(R.id.user_role);
            userAvatar = (ImageView) itemView.findViewById(R.id.user_avatar);
            // The swipe manager moves the whole row; the row's own swipe stays off.
            if (itemView instanceof SwipeLayout) {
                ((SwipeLayout) itemView).setLeftSwipeEnabled(false);
                ((SwipeLayout) itemView).setRightSwipeEnabled(false);
            }
        }

        @Override
        public View getSwipeableContainerView() {
            // The whole row is what slides.
            return itemView;
        }
    }
}
