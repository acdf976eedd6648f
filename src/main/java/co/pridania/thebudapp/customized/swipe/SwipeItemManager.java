/*
 * Records the open rows by adapter position, together with the edge each one opened on, and
 * replays that record onto whichever SwipeLayout a position is bound to. bind attaches one
 * PositionListener to a SwipeLayout the first time it sees it, and on every later bind points that
 * listener at the new position; the listener's open and close callbacks keep the record current.
 * While bind opens or closes a layout itself, the listener's binding flag keeps those callbacks
 * from rewriting the record.
 */
package co.pridania.thebudapp.customized.swipe;

import android.view.View;

import co.pridania.thebudapp.customized.swipe.util.Attributes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Remembers which rows of a swipeable list are open, by position, so that a recycled row view
 * shows the state of the row it is bound to. In Mode.Single opening a row closes the others.
 */
public class SwipeItemManager {

    /**
     * The adapter side: which view of a row is its SwipeLayout.
     */
    public interface SwipeAdapter {
        int getSwipeLayoutResourceId(int position);
    }

    private final SwipeAdapter mAdapter;
    private Attributes.Mode mMode = Attributes.Mode.Single;
    /**
     * Position to the edge its row was opened on; a position missing from the map counts as
     * closed.
     */
    private final Map<Integer, SwipeLayout.DragEdge> mOpenPositions = new HashMap<>();
    private final Set<SwipeLayout> mShownLayouts = new HashSet<>();
    /**
     * One listener per layout; finding one here tells a recycled layout apart from a new one.
     */
    private final Map<SwipeLayout, PositionListener> mListeners = new WeakHashMap<>();

    public SwipeItemManager(SwipeAdapter adapter) {
        mAdapter = adapter;
    }

    public void setMode(Attributes.Mode mode) {
        mMode = mode;
        // Changing mode forgets every open position, but layouts already shown keep their current
        // state until they are bound again.
        mOpenPositions.clear();
    }

    public Attributes.Mode getMode() {
        return mMode;
    }

    public void bind(View view, int position) {
        int resId = mAdapter.getSwipeLayoutResourceId(position);
        SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(resId);
        // The adapter's id must name a SwipeLayout inside the row view.
        if (swipeLayout == null) {
            throw new IllegalStateException("No SwipeLayout with the id given by getSwipeLayoutResourceId");
        }
        PositionListener listener = mListeners.get(swipeLayout);
        if (listener == null) {
            listener = new PositionListener();
            mListeners.put(swipeLayout, listener);
            swipeLayout.addSwipeListener(listener);
            mShownLayouts.add(swipeLayout);
        }
        listener.position = position;
        SwipeLayout.DragEdge edge = mOpenPositions.get(position);
        // open(false) and close(false) can call onOpen or onClose synchronously through
        // onSurfaceMoved; with binding set, those calls leave mOpenPositions untouched, so
        // restoring a row does not close the others in Single mode.
        listener.binding = true;
        if (edge != null) {
            swipeLayout.open(false, edge);
        } else {
            swipeLayout.close(false);
        }
        listener.binding = false;
    }

    public boolean isOpen(int position) {
        return mOpenPositions.containsKey(position);
    }

    public void closeAllItems() {
        mOpenPositions.clear();
        // Each layout is closed smoothly; its onClose then finds its position already gone.
        for (SwipeLayout layout : mShownLayouts) {
            layout.close(true);
        }
    }

    private class PositionListener implements SwipeLayout.SwipeListener {
        int position;
        boolean binding;

        @Override
        public void onStartOpen(SwipeLayout layout) {
        }

        @Override
        public void onOpen(SwipeLayout layout) {
            if (binding) {
                return;
            }
            if (mMode == Attributes.Mode.Single) {
                // In Single mode the record is emptied and every other shown layout slides shut;
                // their onClose calls remove positions that are already gone.
                mOpenPositions.clear();
                for (SwipeLayout other : mShownLayouts) {
                    if (other != layout) {
                        other.close(true);
                    }
                }
            }
            // Stored under the position this layout was last bound to.
            mOpenPositions.put(position, layout.getDragEdge());
        }

        @Override
        public void onStartClose(SwipeLayout layout) {
        }

        @Override
        public void onClose(SwipeLayout layout) {
            if (!binding) {
                mOpenPositions.remove(position);
            }
        }

        @Override
        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
        }

        @Override
        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
        }
    }
}
