package co.pridania.thebudapp.customized.mediaPicker.mediapicker;

import java.util.List;

/**
 * Told by a MediaPickerFragment whenever its selection changes.
 */
public interface MediaSelectedListener {
    void onHasNoSelected();

    void onHasSelected(List<MediaItem> mediaSelectedList);
}
