package co.pridania.thebudapp.ui.component;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the user scrolls down to the end of a list. After a request it
 * waits until the list's item count changes (or setCanLoadMore/invalidateTotal is called) before
 * it asks again; while canLoadMore is false it never asks.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {
    /**
     * How many rows before the end the next page is asked for.
     */
    private static final int VISIBLE_THRESHOLD = 1;

    private int mPreviousTotal = 0;
    private boolean mLoading = false;
    private boolean mCanLoadMore = true;
    private int mCurrentPage = 0;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }
        int totalItemCount = layoutManager.getItemCount();
        if (mLoading && totalItemCount != mPreviousTotal) {
            mLoading = false;
        }
        mPreviousTotal = totalItemCount;
        // Only a scroll towards the end counts, not the layout passes that report 0.
        if (dy <= 0 || mLoading || !mCanLoadMore) {
            return;
        }
        int lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        if (lastVisibleItem >= totalItemCount - 1 - VISIBLE_THRESHOLD) {
            mLoading = true;
            mCurrentPage++;
            onLoadMore(mCurrentPage);
        }
    }

    public void setCanLoadMore(boolean canLoadMore) {
        mCanLoadMore = canLoadMore;
        mLoading = false;
    }

    public boolean isCanLoadMore() {
        return mCanLoadMore;
    }

    /**
     * The list was emptied or replaced: forget the counted items and pages.
     */
    public void invalidateTotal() {
        mPreviousTotal = 0;
        mCurrentPage = 0;
        mLoading = false;
    }

    public abstract void onLoadMore(int currentPage);
}
