package co.pridania.thebudapp.customized.mediaPicker.mediapicker.activities;

import co.pridania.thebudapp.customized.mediaPicker.mediapicker.imageloader.MediaImageLoader;

/**
 * The activity of a MediaPickerFragment lends it the loader of its thumbnails.
 */
public interface FragmentHost {
    MediaImageLoader getImageLoader();
}
