package co.pridania.thebudapp.ui.component;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for older items when the user scrolls up to the top of a list (chat history). After a
 * request it waits until the item count changes (or setCanLoadMore is called) before it asks
 * again; while canLoadMore is false it never asks.
 */
public abstract class UpEndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {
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
        // Only a scroll towards the top counts.
        if (dy >= 0 || mLoading || !mCanLoadMore) {
            return;
        }
        int firstVisibleItem = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        if (firstVisibleItem != RecyclerView.NO_POSITION && firstVisibleItem <= VISIBLE_THRESHOLD) {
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

    public void invalidateTotal() {
        mPreviousTotal = 0;
        mCurrentPage = 0;
        mLoading = false;
    }

    public abstract void onLoadMore(int currentPage);
}
