/*
 * Keeps the state of one media sharing session and turns user requests and server callbacks into
 * events on a SharingSessionFSMContext, which is built with this object. That state is the group
 * id, the photos to share, the selected photo index and the video flag. Request methods store
 * photos and selection before they fire an event, so work started during that event reads the new
 * values. The methods under the guards-and-actions heading read this state and call the api proxy,
 * the photos proxy and the facade. The photo list is guarded by its own monitor, the group id is
 * atomic and the two flags are volatile, because callbacks can arrive off the main thread.
 */
package com.belravan.client.sdk.internal.sharing;

import android.os.Handler;
import android.os.Looper;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SharedMediaInfo;
import com.belravan.client.sdk.dataobjects.group.SharedPhoto;
import com.belravan.client.sdk.dataobjects.group.SharedVideo;
import com.belravan.client.sdk.dataobjects.picture.IPhotoInfo;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.belravan.client.sdk.internal.IApiProxy;
import com.belravan.client.sdk.internal.ISharePhotosProxy;
import com.belravan.client.sdk.internal.SdkProxy;
import com.belravan.client.sdk.util.Logger;
import com.belravan.client.sdk.util.LoggerPrintStream;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.puremvc.java.multicore.interfaces.IFacade;

/**
 * Drives the user's media sharing session on a group through a SharingSessionFSMContext: photos
 * to share are uploaded once the session has started on the server, and the selected photo (or
 * the live video) is shared. Server callbacks (started, startFailed, mediaSharingResumed) come
 * from the api proxy.
 */
public class SharingSessionFSMProxy {

    private final Logger logger = new Logger(this);
    /**
     * Bound to the main looper; startFailed and mediaSharingResumed post through it, so their
     * events reach the state machine on the main thread.
     */
    protected final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak references do not keep the sdk proxy or the facade alive.
     */
    private final WeakReference<SdkProxy> sdkProxy;
    private final WeakReference<IFacade> facade;
    /**
     * Request and callback methods compare against this id to drop events meant for another group.
     * resetSession sets it to null, so after a reset those checks fail for every group.
     */
    private final AtomicReference<GroupId> groupId = new AtomicReference<>();
    /**
     * Holds no duplicates because setPhotosToShare skips photos the list already contains.
     */
    private final List<IPhotoInfo> photoInfos = new ArrayList<>();
    private volatile int selectedPhotoIndex;
    private volatile boolean videoSharing;
    /**
     * Tracing from the state machine goes to this class's logger through the debug stream.
     */
    private final SharingSessionFSMContext _fsm;

    public SharingSessionFSMProxy(SdkProxy sdkProxy, IFacade facade, GroupId groupId) {
        this.sdkProxy = new WeakReference<>(sdkProxy);
        this.facade = new WeakReference<>(facade);
        this.groupId.set(groupId);

        _fsm = new SharingSessionFSMContext(this);
        _fsm.setDebugStream(new LoggerPrintStream(logger));
        _fsm.setDebugFlag(true);
    }

    /**
     * Looks the proxy up by its registered name on each call, then casts it.
     */
    private IApiProxy getApiProxy() {
        return (IApiProxy) facade.get().retrieveProxy("ApiProxy");
    }

    private ISharePhotosProxy getSharePhotosProxy() {
        return (ISharePhotosProxy) facade.get().retrieveProxy("SharePhotosProxy");
    }

    public GroupId getGroupId() {
        return groupId.get();
    }

    public int getSelectedPhotoIndex() {
        return selectedPhotoIndex;
    }

    // -------------------------------------------------------------------------------------------
    // Requests

    public void startOnGroup(GroupId groupId, List<IPhotoInfo> photoInfosToUpload, int selectedIndex) {
        // Passing false replaces any earlier list instead of appending to it.
        setPhotosToShare(photoInfosToUpload, selectedIndex, false);
        videoSharing = false;
        // The group id is not stored here. The state machine receives it with the event, and
        // setSessionGroupId is where it gets stored.
        _fsm.startOnGroup(groupId);
    }

    /**
     * Adds photos to a running session on the same group, or starts a session with them.
     */
    public void continueSharingOnGroup(GroupId groupId, List<IPhotoInfo> photoInfosToUpload, int selectedIndex) {
        // With the session on group G, a call for G appends its photos and keeps the video flag. A
        // call for another group, or for null, replaces the list and clears the flag.
        boolean sameSession = groupId != null && groupId.equals(getGroupId());
        setPhotosToShare(photoInfosToUpload, selectedIndex, sameSession);
        if (!sameSession) {
            videoSharing = false;
        }
        _fsm.continueSharingOnGroup(groupId);
    }

    public void startWithVideoSharingOnGroup(GroupId groupId) {
        // A video session starts with an empty photo list and index 0, so uploadPhotos sends
        // nothing.
        setPhotosToShare(null, 0, false);
        videoSharing = true;
        _fsm.startOnGroup(groupId);
    }

    public void pauseMediaSharing() {
        _fsm.pause();
    }

    public void resumeMediaSharing() {
        _fsm.resume();
    }

    /**
     * Ends the session only when it runs on this group. A null group ends nothing.
     */
    public void endSessionWithGroupId(GroupId groupId) {
        if (groupId != null && groupId.equals(getGroupId())) {
            _fsm.end();
        }
    }

    public void photoToShareSelectedAtIndex(int selectedIndex) {
        // Set before the event so that shareSelectedPhoto reads the new index.
        selectedPhotoIndex = selectedIndex;
        _fsm.photoSelected();
    }

    public void shareCreatedPhotoWithInfo(SharedMediaInfo sharedMediaInfo, GroupId groupId, int photoIndex) {
        // Shares of created photos for any other group are ignored.
        if (groupId != null && groupId.equals(getGroupId())) {
            _fsm.shareCreatedPhoto(sharedMediaInfo, photoIndex);
        }
    }

    public void shareLiveVideo() {
        videoSharing = true;
        _fsm.shareLiveVideo();
    }

    /**
     * Called by the photos proxy: the photo just created is shared when it is the selected one.
     */
    public void photoCreatedAtIndex(int photoIndex) {
        // With photo 2 selected, the creation of photo 0 does nothing, and the creation of photo 2
        // fires the selection event.
        if (photoIndex == selectedPhotoIndex) {
            _fsm.photoSelected();
        }
    }

    // -------------------------------------------------------------------------------------------
    // Server callbacks

    public void started(GroupId groupId) {
        // Unlike the two callbacks below, this event fires on the caller's thread.
        if (groupId != null && groupId.equals(getGroupId())) {
            _fsm.started();
        }
    }

    public void startFailed(final String errorType) {
        // The event runs later on the main thread, not inside this call.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                _fsm.startFailed(errorType);
            }
        });
    }

    public void mediaSharingResumed() {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                _fsm.resumed();
            }
        });
    }

    // -------------------------------------------------------------------------------------------
    // State machine guards and actions

    public boolean isVideoSharing() {
        return videoSharing;
    }

    public void setSessionGroupId(GroupId newGroupId) {
        groupId.set(newGroupId);
    }

    public void resetSession() {
        // Clearing the id makes later callbacks for the old group fail the equals check.
        groupId.set(null);
        videoSharing = false;
        setPhotosToShare(null, 0, false);
    }

    public void startSharingOnServer() {
        getApiProxy().startMediaSharingOnGroup(getGroupId());
    }

    public void endSharingOnServer() {
        getApiProxy().endMediaSharingOnGroup(getGroupId());
    }

    public void pauseSharingOnServer() {
        getApiProxy().pauseMediaSharingOnGroup(getGroupId());
    }

    public void resumeSharingOnServer() {
        getApiProxy().resumeMediaSharingOnGroup(getGroupId());
    }

    public void uploadPhotos() {
        List<IPhotoInfo> photos;
        // The list is copied under the lock, so the upload works on a snapshot that later
        // setPhotosToShare calls cannot change.
        synchronized (photoInfos) {
            photos = new ArrayList<>(photoInfos);
        }
        // An empty snapshot starts no upload, as in a video-only session.
        if (!photos.isEmpty()) {
            ((SharePhotosProxy) getSharePhotosProxy()).uploadPhotos(photos, selectedPhotoIndex);
        }
    }

    public void cancelUploads() {
        getSharePhotosProxy().cancelUploadingPhotosAndClearCache(false);
    }

    /**
     * Shares the selected photo once it has been created on the server; until then the creation
     * itself triggers the share.
     */
    public void shareSelectedPhoto() {
        // The volatile index is read once, so the same index is used for the lookup and for the
        // share even if the selection changes meanwhile.
        int index = selectedPhotoIndex;
        SharedPhoto sharedPhoto = ((SharePhotosProxy) getSharePhotosProxy()).createdPhotoAtIndex(index);
        if (sharedPhoto != null) {
            SharedMediaInfo sharedMediaInfo = new SharedMediaInfo();
            sharedMediaInfo.setUserId(currentUserId());
            sharedMediaInfo.setSharedPhoto(sharedPhoto);
            sharePhotoWithInfo(sharedMediaInfo, index);
        }
    }

    public void sharePhotoWithInfo(SharedMediaInfo sharedMediaInfo, int photoIndex) {
        getApiProxy().shareGroupPhotoWithInfo(sharedMediaInfo, photoIndex, getGroupId());
    }

    public void shareLiveVideoOnServer() {
        SharedVideo sharedVideo = new SharedVideo();
        // The user id goes on both the video and its envelope. It is null when no user is logged
        // in.
        sharedVideo.setUserId(currentUserId());
        SharedMediaInfo sharedMediaInfo = new SharedMediaInfo();
        sharedMediaInfo.setUserId(currentUserId());
        sharedMediaInfo.setSharedVideo(sharedVideo);
        getApiProxy().shareGroupLiveVideoWithInfo(sharedMediaInfo, getGroupId());
    }

    public void notifySessionStarted() {
        facade.get().sendNotification("SdkGroupSharingSessionStarted", getGroupId());
    }

    public void notifySessionStartFailed(String errorType) {
        // A null errorType falls back to "SdkGeneralErrorType", and the failure is reported with a
        // dialog transition.
        sdkProxy.get().sendErrorMessage("SdkGroupSharingSessionStartFailed", null, getGroupId(),
                ISdkProxy.OnFailureTransitionType.SHOW_DIALOG, ISdkProxy.SdkFailureType.GENERAL,
                errorType != null ? errorType : "SdkGeneralErrorType");
    }

    public void notifySessionPaused() {
        facade.get().sendNotification("SdkGroupSharingSessionPaused", getGroupId());
    }

    public void notifySessionResumed() {
        facade.get().sendNotification("SdkGroupSharingSessionResumed", getGroupId());
    }

    // -------------------------------------------------------------------------------------------

    private void setPhotosToShare(List<IPhotoInfo> photos, int selectedIndex, boolean append) {
        // Clearing and merging happen under one lock, so uploadPhotos never copies a half-built
        // list.
        synchronized (photoInfos) {
            if (!append) {
                photoInfos.clear();
            }
            if (photos != null) {
                for (IPhotoInfo photo : photos) {
                    // Duplicates are found with equals. For example, appending [B, C] to [A, B]
                    // gives [A, B, C].
                    if (!photoInfos.contains(photo)) {
                        photoInfos.add(photo);
                    }
                }
            }
        }
        // The index is stored in every case, including when photos are appended.
        selectedPhotoIndex = selectedIndex;
    }

    private UserId currentUserId() {
        User user = sdkProxy.get().loggedInUser();
        return user != null ? user.getUserId() : null;
    }
}
