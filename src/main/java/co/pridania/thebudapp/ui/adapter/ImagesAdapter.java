/*
 * Shows Image thumbnails in a RecyclerView and tracks at most one selected row. Each bind loads
 * the image through Picasso into a square of the resource-defined size and styles the row as
 * selected or not. A row click calls setSelectedItem, which toggles the selection and redraws the
 * affected rows. setSelectedItem reports the new position to the selection listener before the
 * click listener is told. Replacing the list through setImages clears the selection.
 */
package co.pridania.thebudapp.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.model.Image;
import co.pridania.thebudapp.ui.interfaces.ImageSelectionListener;

import com.belravan.client.sdk.util.Logger;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ImagesAdapter extends RecyclerView.Adapter<ImageHolder> {

    private List<Image> mImages;
    private ImageClickListener mImageClickListener;
    private Context mContext;
    private ImageSelectionListener mImageSelectionListener ;

    /**
     * Edge length in pixels used for both sides of every thumbnail, read once in the constructor.
     */
    private int mThumbnailSize ;

    /**
     * Index of the selected row, or -1 when none is selected; -1 equals RecyclerView.NO_POSITION,
     * which the rest of the class uses to mean no selection.
     */
    private int mSelectedPosition = -1;
    private Logger mLogger = new Logger(this);

    public ImagesAdapter(Context context, List<Image> images) {
        this(context);
        setImages(images);
    }

    public ImagesAdapter(Context context) {
        mContext = context ;
        mThumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.album_image_slide_thumbnail_size);
    }

    /**
     * Static so other code can apply the same look to an ImageHolder. A selected row shows the
     * sharing badge with the rotation animation and a border background. An unselected one hides
     * the badge, clears its animation and gets a transparent background, so a recycled holder
     * never keeps the previous row's look.
     */
    public static void initSharingStatus(Context mContext, ImageHolder holder, boolean isSelected) {
        holder.sharingStatus.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        holder.layoutBackground.setBackgroundResource(isSelected ? R.drawable.image_item_image_border_background : R.drawable.transparent);
        if (isSelected) {
            holder.sharingStatus.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.rotation));
        } else {
            holder.sharingStatus.clearAnimation();
        }
    }

    public int getSelectedPosition() {
        return mSelectedPosition ;
    }


    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View imageItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_item, parent, false);
        return new ImageHolder(imageItem);
    }

    @Override
    public void onBindViewHolder(final ImageHolder holder, final int position) {
        // Both resize arguments are mThumbnailSize, and centerCrop fills that square by trimming
        // the longer side of the image.
        Picasso.with(mContext).load(getItem(position).getPhotoUri(mContext)).resize(mThumbnailSize, mThumbnailSize).centerCrop().into(holder.image);

        final boolean isSelected = (position == mSelectedPosition);
        initSharingStatus(mContext, holder, isSelected);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while no click listener is set, so the selection also stays
                // unchanged then.
                if (mImageClickListener != null) {
                    int adapterPosition = holder.getAdapterPosition();
                    // NO_POSITION means the holder is no longer tied to an item, for example while
                    // its row is being removed, so the click is dropped.
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        setSelectedItem(position);
                        // The flag is true when the click left a row selected and false when it
                        // toggled the selection off.
                        mImageClickListener.onImageClicked(getItem(position), adapterPosition, mSelectedPosition != RecyclerView.NO_POSITION);
                    }
                }
            }
        });
    }

    /**
     * Tapping the selected row again clears the selection and redraws only that row; tapping
     * another row moves the selection and redraws both the old and the new row. Example: with 2
     * selected, setSelectedItem(5) selects 5 and refreshes rows 2 and 5; calling
     * setSelectedItem(5) again sets -1 and refreshes row 5.
     */
    public void setSelectedItem(int position){
        int oldSelectedPosition = mSelectedPosition ;
        if (mSelectedPosition == position) {
            mSelectedPosition = RecyclerView.NO_POSITION;
            notifyItemChanged(position);
        } else{
            mSelectedPosition = position ;
            notifyItemChanged(oldSelectedPosition);
            notifyItemChanged(mSelectedPosition);
        }
        // The listener receives -1 when the selection was cleared.
        if (mImageSelectionListener != null){
            mImageSelectionListener.onImageSelected(mSelectedPosition);
        }

    }

    public void setImageSelectionListener(ImageSelectionListener imageSelectionListener) {
        mImageSelectionListener = imageSelectionListener;
    }

    /**
     * No bounds check; valid only for indexes below getItemCount.
     */
    private Image getItem(int index) {
        return mImages.get(index);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before any images are set.
        return mImages == null ? 0 : mImages.size();
    }

    public void setImages(List<Image> images) {
        mImages = images;
        // Old positions mean nothing in a new list, so the selection is dropped before the full
        // redraw.
        mSelectedPosition = RecyclerView.NO_POSITION;
        notifyDataSetChanged();
    }

    public void setImageClickListener(ImageClickListener imageClickListener) {
        mImageClickListener = imageClickListener;
    }

    public interface ImageClickListener {
        void onImageClicked(Image image, int position, boolean isSelected);
    }
}
