/*
 * Receives the position of the image the user chose in a list.
 */
package co.pridania.thebudapp.ui.interfaces;

public interface ImageSelectionListener {
    void onImageSelected(int position);
}
