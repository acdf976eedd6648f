package co.pridania.thebudapp.api.mediators.core;

/**
 * Changes of the top group's photo and live-video sharing.
 */
public interface OnMediaShareStateChangedListener {
    void onTopGroupPhotoShareStateChange(boolean wasSharingPhoto, boolean isSharingPhoto);

    void onTopGroupVideoShareStateChange(boolean wasSharingVideo, boolean isSharingVideo);

    void onTopGroupVideoSharePauseResume(boolean wasPaused, boolean isPaused);
}
