package co.pridania.thebudapp.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import co.pridania.thebudapp.R;

/**
 * Holder of a gallery thumbnail (layout image_item): the picture, the spinning sharing status
 * shown on the selected one, and the background that draws its border.
 */
public class ImageHolder extends RecyclerView.ViewHolder {

    public final ImageView image;
    public final View sharingStatus;
    public final View layoutBackground;

    public ImageHolder(View itemView) {
        super(itemView);
        image = (ImageView) itemView.findViewById(R.id.image);
        sharingStatus = itemView.findViewById(R.id.sharing_status);
        layoutBackground = itemView.findViewById(R.id.layout_background);
    }
}
