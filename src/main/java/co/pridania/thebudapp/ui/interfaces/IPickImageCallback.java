/*
 * Asked by BaseImageFragment, through its host activity, when the picture is tapped.
 */
package co.pridania.thebudapp.ui.interfaces;

public interface IPickImageCallback {
    void pickImage();
}
