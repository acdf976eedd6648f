/*
 * Holds the avatar and overlay image views of one avatar row, looked up by id once when the holder
 * is created.
 */
package co.pridania.thebudapp.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import co.pridania.thebudapp.R;

public class UserAvatarHolder extends RecyclerView.ViewHolder {

    public final ImageView avatarImageView;
    public final ImageView overlayImageView;

    public UserAvatarHolder(View itemView) {
        super(itemView);
        // Looking these up once here spares every later bind a findViewById call.
        avatarImageView = (ImageView) itemView.findViewById(R.id.top_group_user_avatar);
        overlayImageView = (ImageView) itemView.findViewById(R.id.top_group_user_avatar_overlay);
    }


}
