/*
 * Keeps mMediaInfos and the thumbnail children of mThumbnailsContainer in the same order, so one
 * index is both a pager page and a thumbnail; addMedia and removeItem change both together. Pages
 * come from a FragmentStatePagerAdapter made in setFragmentManager, which builds a
 * GalleryImageFragment from the list entry at each position. addMedia and removeItem notify that
 * adapter, so it must exist before they run. A page listener scrolls the thumbnail strip to centre
 * the current page's thumbnail.
 */
package co.pridania.thebudapp.customized.scrollgalleryview;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.customized.scrollgalleryview.loader.MediaLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager of pictures and videos over a strip of their thumbnails. Tapping a thumbnail shows its
 * page; turning a page brings its thumbnail into view. The setters return the view, so they can
 * be chained; setFragmentManager must come before addMedia.
 */
public class ScrollGalleryView extends LinearLayout {
    private final List<MediaInfo> mMediaInfos = new ArrayList<>();
    private final ViewPager mViewPager;
    private final HorizontalScrollView mThumbnailsScrollView;
    private final LinearLayout mThumbnailsContainer;
    /**
     * Side length in pixels, since it goes straight into LayoutParams; it is read as each
     * thumbnail is added, so a later change affects only new thumbnails.
     */
    private int mThumbnailSize = 100;
    private boolean mZoomEnabled;
    /**
     * Null until setFragmentManager is called.
     */
    private PagerAdapter mPagerAdapter;

    public ScrollGalleryView(Context context) {
        this(context, null);
    }

    public ScrollGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.scroll_gallery_view, this, true);
        mViewPager = (ViewPager) findViewById(R.id.gallery_view_pager);
        mThumbnailsScrollView = (HorizontalScrollView) findViewById(R.id.thumbnails_scroll_view);
        mThumbnailsContainer = (LinearLayout) findViewById(R.id.thumbnails_container);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Runs for swipes, thumbnail taps and setCurrentItem alike, so the strip follows
                // every page change.
                scrollThumbnailsTo(position);
            }
        });
    }

    public ScrollGalleryView setThumbnailSize(int thumbnailSize) {
        mThumbnailSize = thumbnailSize;
        return this;
    }

    public ScrollGalleryView setZoom(boolean zoomEnabled) {
        mZoomEnabled = zoomEnabled;
        return this;
    }

    public ScrollGalleryView setFragmentManager(FragmentManager fragmentManager) {
        // A second call replaces the adapter; the new one reads the same list.
        mPagerAdapter = new FragmentStatePagerAdapter(fragmentManager) {
            @Override
            public Fragment getItem(int position) {
                // The zoom flag is read when a page is made, so pages built before a setZoom call
                // keep the earlier value.
                return GalleryImageFragment.newInstance(mMediaInfos.get(position), mZoomEnabled);
            }

            @Override
            public int getCount() {
                return mMediaInfos.size();
            }

            @Override
            public int getItemPosition(Object object) {
                // Pages are rebuilt after a removal, so none keeps a stale medium.
                return POSITION_NONE;
            }
        };
        mViewPager.setAdapter(mPagerAdapter);
        return this;
    }

    public ScrollGalleryView addMedia(List<MediaInfo> infos) {
        for (MediaInfo info : infos) {
            mMediaInfos.add(info);
            addThumbnail(info);
        }
        // A single notify covers the whole batch.
        mPagerAdapter.notifyDataSetChanged();
        return this;
    }

    public ScrollGalleryView setCurrentItem(int position) {
        // Jumps without animation; any page change then reaches the listener that scrolls the
        // strip.
        mViewPager.setCurrentItem(position, false);
        return this;
    }

    public int getCurrentItem() {
        return mViewPager.getCurrentItem();
    }

    public ScrollGalleryView addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPager.addOnPageChangeListener(listener);
        return this;
    }

    /**
     * Shows the page at the position and brings its thumbnail into view.
     */
    public void scroll(int position) {
        // Out-of-range positions, including any position on an empty gallery, are ignored.
        if (position < 0 || position >= mMediaInfos.size()) {
            return;
        }
        mViewPager.setCurrentItem(position, false);
        // The strip is scrolled directly as well, without relying on the page listener.
        scrollThumbnailsTo(position);
    }

    public void removeItem(int position) {
        if (position < 0 || position >= mMediaInfos.size()) {
            return;
        }
        // The list and the container lose the same index, so they stay aligned: removing 1 from
        // [A, B, C] leaves [A, C] in both, with C's thumbnail now at 1.
        mMediaInfos.remove(position);
        mThumbnailsContainer.removeViewAt(position);
        mPagerAdapter.notifyDataSetChanged();
    }

    private void addThumbnail(MediaInfo info) {
        final ImageView thumbnail = new ImageView(getContext());
        LayoutParams params = new LayoutParams(mThumbnailSize, mThumbnailSize);
        // The margin is a twentieth of the side: at 100 px it is 5 px a side, so each thumbnail
        // takes 110 px of the row.
        int margin = mThumbnailSize / 20;
        params.setMargins(margin, margin, margin, margin);
        thumbnail.setLayoutParams(params);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbnail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is looked up at tap time rather than captured, so it stays right
                // after removals shift the children.
                int position = mThumbnailsContainer.indexOfChild(v);
                if (position >= 0) {
                    mViewPager.setCurrentItem(position, true);
                }
            }
        });
        mThumbnailsContainer.addView(thumbnail);
        // Both callbacks do nothing, so a thumbnail that fails to load stays blank.
        info.getLoader().loadThumbnail(getContext(), thumbnail, new MediaLoader.SuccessCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void OnError(Uri uri) {
            }
        });
    }

    private void scrollThumbnailsTo(int position) {
        if (position < 0 || position >= mThumbnailsContainer.getChildCount()) {
            return;
        }
        View thumbnail = mThumbnailsContainer.getChildAt(position);
        // Centres the thumbnail: with left 550, width 110 and a 400 px scroll view, target = 550 -
        // 145 = 405. Math.max keeps the first thumbnails from giving a negative scroll.
        int target = thumbnail.getLeft() - (mThumbnailsScrollView.getWidth() - thumbnail.getWidth()) / 2;
        mThumbnailsScrollView.smoothScrollTo(Math.max(0, target), 0);
    }
}
