/*
 * Feeds a RecyclerView with a group's members, preceded by one spacer item at position 0. Each
 * member row has an avatar, the display name and an owner label. onGroupUpdate stores the latest
 * SdkGroup and its creator id, then redraws everything. Every position lookup reads that group's
 * member list, shifted by one to skip the spacer. Avatars are dimmed for members outside the
 * group's online set and topped by an overlay for their call state. The spacer has a fixed stable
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
import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.ui.component.AvatarsAndUserMenu;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.picture.Picture;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.belravan.client.sdk.util.Logger;
import com.google.common.base.Preconditions;
import com.squareup.picasso.Picasso;

public class TopGroupAvatarsAdapter_v3 extends RecyclerView.Adapter<UserAvatarHolder_v3> {

    /**
     * View type codes for the spacer at position 0 and for member rows; they only need to differ
     * from each other.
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
    /**
     * Creator of the current group, refreshed on every onGroupUpdate; the matching member's row
     * shows the owner label.
     */
    private UserId mCreatorId;

    public TopGroupAvatarsAdapter_v3() {
        mUiThreadHandler = new Handler();
        mLogger = new Logger(this);
        // Stable ids let RecyclerView match rows across notifyDataSetChanged by id, so each member
        // must map to the same id on every call.
        setHasStableIds(true);
    }

    @Override
    public UserAvatarHolder_v3 onCreateViewHolder(ViewGroup parent, int viewType) {
        UserAvatarHolder_v3 holder = null;
        switch (viewType) {
            case AVATAR:
                View avatarItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.top_group_user_avatar_layout_v3, parent, false);
                holder = new UserAvatarHolder_v3(avatarItem);
                break;
            case STUB:
                // The spacer uses its own layout and is never bound afterwards.
                final View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_list_item_avatar_stub_margin_vertical, parent, false);
                holder = new UserAvatarHolder_v3(item);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(UserAvatarHolder_v3 holder, int position) {
        final Context context = holder.itemView.getContext();
        // Only member rows are filled in; the spacer falls through untouched.
        switch (getItemViewType(position)) {
            case AVATAR:
                ImageView userAvatar = holder.avatarImageView;

                final User user = getUser(position);
                final Picture picture = user.getPicture();
                // An empty URL is treated like a missing picture.
                if (picture != null && !TextUtils.isEmpty(picture.getUrlString())) {
                    Picasso.with(context).load(picture.getUrlString()).placeholder(R.drawable.default_user_avatar).into(userAvatar);
                } else {
                    // Cancelling first stops a load started for an earlier occupant of this
                    // recycled view from later replacing the default image.
                    Picasso.with(context).cancelRequest(userAvatar);
                    userAvatar.setImageResource(R.drawable.default_user_avatar);
                }
                holder.userNameTextView.setText(user.getDisplayName());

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
                // Both branches set the label explicitly, so a recycled row cannot keep the owner
                // label of its previous member; with no creator id known the visibility is left as
                // it was.
                if (mCreatorId != null) {
                    boolean mUserIsOwner = mCreatorId.equals(user.getUserId());
                    if (mUserIsOwner) {
                        holder.userOwnerTextView.setVisibility(View.VISIBLE);
                    } else {
                        holder.userOwnerTextView.setVisibility(View.GONE);
                    }
                }


                break;

        }
    }

    @Override
    public int getItemViewType(int position) {
        final int groupUsersSize = mSdkGroup.getGroup().getUsers().size();
        // Valid positions run from 0 to the member count inclusive, matching getItemCount's count
        // plus one spacer; anything else throws IllegalArgumentException.
        Preconditions.checkArgument(position >= 0 && position <= groupUsersSize, "invalid position " + position);

        return ( position == 0 ?
                STUB :
                AVATAR);
    }

    @Override
    public int getItemCount() {
        // A silence group shows nothing, not even the spacer. Example: 5 members give 6 items, at
        // positions 0 to 5.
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

    public void onGroupUpdate(SdkGroup sdkGroup) {
        mSdkGroup = sdkGroup;
        // The creator id is read from the argument before notifying, so a non-null group is
        // expected here.
        mCreatorId = sdkGroup.getGroup().getCreatorId();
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
