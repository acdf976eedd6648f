package co.pridania.thebudapp.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.pridania.thebudapp.R;

/**
 * Holder of the vertical member rows: avatar, call-state overlay, name and owner label. Used for
 * the stub row too, where the views are absent and the fields null.
 */
public class UserAvatarHolder_v3 extends RecyclerView.ViewHolder {

    public final ImageView avatarImageView;
    public final ImageView overlayImageView;
    public final TextView userNameTextView;
    public final View userOwnerTextView;

    public UserAvatarHolder_v3(View itemView) {
        super(itemView);
        avatarImageView = (ImageView) itemView.findViewById(R.id.top_group_user_avatar);
        overlayImageView = (ImageView) itemView.findViewById(R.id.top_group_user_avatar_overlay);
        userNameTextView = (TextView) itemView.findViewById(R.id.top_group_user_name);
        userOwnerTextView = itemView.findViewById(R.id.top_group_user_owner);
    }
}
