/*
 * Asks a list to close the item with the given item id.
 */
package co.pridania.thebudapp.ui.interfaces;

public interface RecyclerViewItemCloser {
    void closeItem(int itemId);
}
