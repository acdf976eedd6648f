package co.pridania.thebudapp.api.mediators.core;

import co.pridania.thebudapp.manager.App;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;

/**
 * The photo and live-video sharing of the top group: it tells listeners what changed between two
 * states of a group, and ends the user's own sharing.
 */
public class CoreMediaShareMediator extends CoreProgressMediator<OnMediaShareStateChangedListener> {

    public CoreMediaShareMediator(String mediatorName) {
        super(mediatorName);
    }

    /**
     * Compares the sharing state of a group before and after an update, and tells the listener of
     * each change: photo sharing started or ended, video sharing started or ended, video paused or
     * resumed.
     */
    public static void detectChangesAndNotifyListener(SdkGroup oldGroup, SdkGroup newGroup, OnMediaShareStateChangedListener listener) {
        boolean wasSharingPhoto = oldGroup != null && oldGroup.hasRunningSharedPhoto();
        boolean isSharingPhoto = newGroup != null && newGroup.hasRunningSharedPhoto();
        if (wasSharingPhoto != isSharingPhoto) {
            listener.onTopGroupPhotoShareStateChange(wasSharingPhoto, isSharingPhoto);
        }
        boolean wasSharingVideo = oldGroup != null && oldGroup.hasRunningOrPausedSharedVideo();
        boolean isSharingVideo = newGroup != null && newGroup.hasRunningOrPausedSharedVideo();
        if (wasSharingVideo != isSharingVideo) {
            listener.onTopGroupVideoShareStateChange(wasSharingVideo, isSharingVideo);
        } else if (isSharingVideo) {
            boolean wasPaused = !oldGroup.hasRunningSharedVideo();
            boolean isPaused = !newGroup.hasRunningSharedVideo();
            if (wasPaused != isPaused) {
                listener.onTopGroupVideoSharePauseResume(wasPaused, isPaused);
            }
        }
    }

    /**
     * Ends the sharing session on the top group.
     */
    public void stopSharing() {
        SdkGroup topGroup = App.preferenceManager.getTopGroup();
        if (topGroup == null || topGroup.isSilenceGroup()) {
            return;
        }
        ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
        sdkProxy.endMediaSharingOnGroup(topGroup.getGroup().getGroupId());
    }
}
