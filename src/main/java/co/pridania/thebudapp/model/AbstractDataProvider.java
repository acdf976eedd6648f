/*
 * An adapter reads rows through getCount and getItem and applies the user's swipes and drags
 * through the remove, move and undo methods. Each Data row carries its display fields, a pinned
 * flag and per-direction swipe permissions.
 */
package co.pridania.thebudapp.model;

import com.belravan.client.sdk.dataobjects.user.User;

/**
 * The rows of a swipeable list: a provider of items that can be removed, moved and restored.
 */
public abstract class AbstractDataProvider {

    public static abstract class Data {
        public abstract long getId();

        public abstract String getText();

        /**
         * Pinned is the only state of Data that can be changed through this type; everything else
         * is read-only here.
         */
        public abstract void setPinned(boolean pinned);

        public abstract boolean isPinned();

        public abstract boolean isLeftSwipe();

        public abstract boolean isRightSwipe();

        public abstract boolean isSectionHeader();

        public abstract int getViewType();

        public abstract String getImagePath();

        public abstract String getPhone();

        public abstract boolean isOwner();

        public abstract User getUser();
    }

    public abstract int getCount();

    public abstract Data getItem(int index);

    public abstract void removeItem(int position);

    public abstract void moveItem(int fromPosition, int toPosition);

    public abstract int undoLastRemoval();
}
