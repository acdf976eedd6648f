/*
 * Feeds a RecyclerView with a group's members as avatars, preceded by one spacer item at position
 * 0. onGroupUpdate swaps in the latest SdkGroup and redraws everything. Every position lookup
 * reads that group's member list, shifted by one to skip the spacer. Each avatar shows the
 * member's picture or a default image, dimmed when the member is not in the group's online set,
 * with an overlay chosen by the member's call state. Item ids are stable: the spacer has a fixed
 * id and each member's id is derived from their identifier.
 */
package co.pridania.thebudapp.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.ui.component.AvatarsAndUserMenu;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.picture.Picture;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.util.Logger;
import com.google.common.base.Preconditions;
import com.squareup.picasso.Picasso;

public class TopGroupAvatarsAdapter extends RecyclerView.Adapter<UserAvatarHolder> {

    /**
     * View type codes for the spacer at position 0 and for member avatars; they only need to
     * differ from each other.
     */
    private final static int STUB = 6451;
    private final static int AVATAR = 8629;
    /**
     * Fixed stable id reported for the spacer row.
     */
    private static final int STUB_ID = -6451;
    private final Handler mUiThreadHandler;
    private final Logger mLogger;

    /**
     * Group currently shown; null until the first onGroupUpdate, and while it is null getItemCount
     * reports no items.
     */
    private SdkGroup mSdkGroup;

    private SdkGroup mLastRenderedSdkGroup;

    public TopGroupAvatarsAdapter() {
        mUiThreadHandler = new Handler();
        mLogger = new Logger(this);
        // Stable ids let RecyclerView match rows across notifyDataSetChanged by id rather than by
        // position, so getItemId must give each member the same value on every call.
        setHasStableIds(true);
    }

    @Override
    public UserAvatarHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        UserAvatarHolder holder = null;
        // Only the two codes returned by getItemViewType reach this switch.
        switch (viewType) {
            case AVATAR:
                View avatarItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.top_group_user_avatar_layout, parent, false);
                holder = new UserAvatarHolder(avatarItem);
                break;
            case STUB:
                final View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_list_item_avatar_stub_margin, parent, false);
                holder = new UserAvatarHolder(item);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(UserAvatarHolder holder, int position) {
        final Context context = holder.itemView.getContext();
        // The spacer needs no binding; only avatar rows are filled in.
        switch (getItemViewType(position)) {
            case AVATAR:
                ImageView userAvatar = holder.avatarImageView;
                final User user = getUser(position);

                Picture picture = user.getPicture();
                // An empty URL is treated like a missing picture.
                if (picture != null && !TextUtils.isEmpty(picture.getUrlString())) {
                    Picasso.with(context).load(picture.getUrlString()).placeholder(R.drawable.default_user_avatar).into(userAvatar);
                } else {
                    // Cancelling first stops a load started for an earlier occupant of this
                    // recycled view from later replacing the default image.
                    Picasso.with(context).cancelRequest(userAvatar);
                    userAvatar.setImageResource(R.drawable.default_user_avatar);
                }

                final AvatarsAndUserMenu.CallState userCallState = Utils.getUserStatus(user, mSdkGroup);

                if (userCallState != AvatarsAndUserMenu.CallState.ONLINE && userCallState != AvatarsAndUserMenu.CallState.MUTED) {
                    // intentionally empty
                }

                // Members in the group's online id set are drawn at full opacity, all others at
                // half.
                boolean online = mSdkGroup.getOnlineUserIds().contains(user.getUserId());

                userAvatar.setAlpha((online) ? 1.0f : 0.5f);


                ImageView userAvatarOverlay = holder.overlayImageView;
                // A background resource of 0 removes any background left from an earlier bind.
                userAvatarOverlay.setBackgroundResource(userCallState.darkOverlayNeeded ?
                        R.drawable.black_circular_background_for_overlay : 0);

                userAvatarOverlay.setImageResource(userCallState.imageResId);
                // Only the calling state starts the overlay drawable's animation.
                if (userCallState == AvatarsAndUserMenu.CallState.CALLING) {
                    ((Animatable) userAvatarOverlay.getDrawable()).start();
                }
                break;

        }
    }

    @Override
    public int getItemViewType(int position) {
        final int groupUsersSize = mSdkGroup.getGroup().getUsers().size();
        // Valid positions run from 0 to the member count inclusive, which matches getItemCount's
        // member count plus one spacer; any other position throws IllegalArgumentException.
        Preconditions.checkArgument(position >= 0 && position <= groupUsersSize, "invalid position " + position);

        return ( position == 0 ?
                STUB :
                AVATAR);
    }

    @Override
    public int getItemCount() {
        // A silence group shows nothing, not even the spacer. Example: 3 members give 4 items, at
        // positions 0 to 3.
        return (mSdkGroup == null || mSdkGroup.isSilenceGroup()) ?
                0 :
                mSdkGroup.getGroup().getUsers().size() + 1;
    }

    @Override
    public long getItemId(int position) {
        switch (getItemViewType(position)) {
            case STUB:
                return STUB_ID;
            case AVATAR:
                return getItemId(getUser(position));
            // getItemViewType returns only the two codes, so this branch is reached only if that
            // changes; it logs the whole group before throwing.
            default:
                mLogger.e("Dumping illegal state");
                mLogger.e("Items = " + mSdkGroup.toString());
                throw new IllegalArgumentException("Something wrong in position " + position);
        }
    }

    /**
     * Replaces the group and redraws every item; like any adapter notification it belongs on the
     * thread that owns the RecyclerView.
     */
    public void onGroupUpdate(SdkGroup sdkGroup) {
        mSdkGroup = sdkGroup;
        notifyDataSetChanged();
    }

    private int getCorrectedPosition(int position) {
        // Adapter position 1 maps to member index 0 because position 0 is the spacer.
        return position-1;
    }

    private int getItemId (User userOvers) {
        // The int hash of the member's identifier, widened to long by getItemId(int), serves as
        // the member's stable id.
        return userOvers.getUserId().getIdentifier().hashCode();
    }

    private User getUser(int position) {
        return mSdkGroup.getGroup().getUsers().get(getCorrectedPosition(position));
    }

}
