package co.pridania.thebudapp.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.mediators.ui.UiProgressMediator;
import co.pridania.thebudapp.customized.subscaleview.ImageSource;
import co.pridania.thebudapp.customized.subscaleview.SubsamplingScaleImageView;
import co.pridania.thebudapp.ui.utils.ActivityUtils;
import co.pridania.thebudapp.util.PhotoShareUtils;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.SdkErrorMessage;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.group.SdkGroupUpdate;
import com.belravan.client.sdk.dataobjects.picture.IPhotoInfo;

import org.puremvc.java.multicore.interfaces.INotification;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

import java.util.ArrayList;
import java.util.List;

/**
 * The presenter side of sharing in a group (under "SDK_GROUP"): photos from the gallery or the
 * camera, or the live video of the camera, as "MEDIA_SHARE_MODE" says. The sharing can be paused,
 * resumed and stopped; leaving the screen ends it. When the sharing fails the screen closes with
 * RESULT_CANCELED and the reason under "MEDIA_SHARE_ERROR".
 */
public class ShareMediaActivity extends SimpleActivity {

    public enum Mode {
        PHOTOS,
        CAMERA,
        LIVE_VIDEO
    }

    private static final String MEDIATOR_NAME = "ShareMediaMediator";
    private static final String PHOTO_URIS = "PHOTO_URIS";
    private static final String SESSION_STARTED = "SESSION_STARTED";

    private SdkGroup mSdkGroup;
    private GroupId mGroupId;
    private Mode mMode;
    private ShareMediaMediator mMediator;

    private SubsamplingScaleImageView mImageView;
    private GLSurfaceView mVideoView;
    private View mProgress;
    private Button mPickButton;
    private Button mPauseButton;

    private VideoRenderer.Callbacks mLocalVideoRenderer;
    private final ArrayList<Uri> mPhotoUris = new ArrayList<>();
    private boolean mSessionStarted;
    private boolean mPaused;
    private boolean mEnded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setKeepScreenOn();
        setContentView(R.layout.share_media_activity);
        findCommonViews();
        mImageView = (SubsamplingScaleImageView) findViewById(R.id.share_media_image);
        mVideoView = (GLSurfaceView) findViewById(R.id.share_media_video);
        mProgress = findViewById(R.id.pb_share);
        mPickButton = (Button) findViewById(R.id.bt_pick_photo);
        mPauseButton = (Button) findViewById(R.id.bt_pause_sharing);

        mSdkGroup = getIntent().getParcelableExtra("SDK_GROUP");
        mMode = (Mode) getIntent().getSerializableExtra("MEDIA_SHARE_MODE");
        if (mSdkGroup == null || mMode == null) {
            fail(getString(R.string.sharing_failed), false);
            return;
        }
        mGroupId = mSdkGroup.getGroup().getGroupId();
        mActivityTitle.setText(mSdkGroup.getGroup().getName());
        mMediator = new ShareMediaMediator();
        PhotoShareUtils.initScaleImageViewParams(mImageView);

        mPickButton.setText(mMode == Mode.CAMERA ? R.string.camera : R.string.gallery);
        mPickButton.setVisibility(mMode == Mode.LIVE_VIDEO ? View.GONE : View.VISIBLE);
        mPickButton.setOnClickListener(Utils.getDefaultClickListenerDecorator(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPhoto();
            }
        }));
        mPauseButton.setOnClickListener(Utils.getDefaultClickListenerDecorator(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSessionStarted || mEnded) {
                    return;
                }
                if (mPaused) {
                    Utils.getSdkProxy().resumeMediaSharingOnGroup(mGroupId);
                } else {
                    Utils.getSdkProxy().pauseMediaSharingOnGroup(mGroupId);
                }
            }
        }));
        findViewById(R.id.bt_stop_sharing).setOnClickListener(Utils.getDefaultClickListenerDecorator(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop();
            }
        }));

        if (savedInstanceState != null) {
            mSessionStarted = savedInstanceState.getBoolean(SESSION_STARTED);
            ArrayList<Uri> uris = savedInstanceState.getParcelableArrayList(PHOTO_URIS);
            if (uris != null) {
                mPhotoUris.addAll(uris);
            }
        }
        if (mMode == Mode.LIVE_VIDEO) {
            startLiveVideo();
        } else if (!mPhotoUris.isEmpty()) {
            showPhoto(mPhotoUris.get(mPhotoUris.size() - 1));
        } else if (savedInstanceState == null) {
            pickPhoto();
        }
    }

    @Override
    protected void init() {
        if (mMediator != null) {
            getFacade().registerMediator(mMediator);
        }
    }

    @Override
    protected void cleanup() {
        getFacade().removeMediator(MEDIATOR_NAME);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(SESSION_STARTED, mSessionStarted);
        outState.putParcelableArrayList(PHOTO_URIS, mPhotoUris);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            endSharing();
        }
        if (mLocalVideoRenderer != null) {
            VideoRendererGui.remove(mLocalVideoRenderer);
            VideoRendererGui.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        stop();
    }

    private void pickPhoto() {
        if (mMode == Mode.CAMERA) {
            takeImage();
        } else {
            pickImage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Leaving the first pick without a photo leaves the screen too, with nothing to tell.
        if ((requestCode == REQUEST_PICK_IMAGE || requestCode == REQUEST_TAKE_IMAGE)
                && resultCode != RESULT_OK && mPhotoUris.isEmpty()) {
            finish();
        }
    }

    @Override
    protected void onImagePicked(Uri imageUri) {
        sharePhoto(imageUri);
    }

    @Override
    protected void onImageWithPathPicked(Uri imageUri) {
        sharePhoto(imageUri);
    }

    /**
     * The new photo is shown and shared; the first one starts the session, later ones are added
     * to it.
     */
    private void sharePhoto(Uri uri) {
        mPhotoUris.add(uri);
        showPhoto(uri);
        List<IPhotoInfo> photos = new ArrayList<>();
        for (Uri photoUri : mPhotoUris) {
            photos.add(new PhotoInfo(photoUri));
        }
        int index = photos.size() - 1;
        if (!mSessionStarted) {
            mSessionStarted = true;
            mProgress.setVisibility(View.VISIBLE);
            Utils.getSdkProxy().startMediaSharingOnGroup(mGroupId, photos, index);
        } else {
            Utils.getSdkProxy().continuePhotoSharingOnGroup(mGroupId, photos, index);
        }
    }

    private void showPhoto(Uri uri) {
        mVideoView.setVisibility(View.GONE);
        mImageView.setVisibility(View.VISIBLE);
        Bitmap bitmap = Utils.getSdkProxy().getResizedBitmap(uri);
        if (bitmap != null) {
            mImageView.setImage(ImageSource.bitmap(bitmap));
        } else {
            mLogger.e("Can't load the photo " + uri);
        }
    }

    /**
     * The camera's picture is drawn in the video view and sent to the group.
     */
    private void startLiveVideo() {
        mImageView.setVisibility(View.GONE);
        mVideoView.setVisibility(View.VISIBLE);
        VideoRendererGui.setView(mVideoView, null);
        mLocalVideoRenderer = VideoRendererGui.create(0, 0, 100, 100,
                RendererCommon.ScalingType.SCALE_ASPECT_FILL, true);
        if (!mSessionStarted) {
            mSessionStarted = true;
            mProgress.setVisibility(View.VISIBLE);
            Utils.getSdkProxy().startMediaSharingOnGroup(mGroupId, mLocalVideoRenderer);
        } else {
            Utils.getSdkProxy().startSharingLiveVideoInRenderer(mLocalVideoRenderer);
        }
    }

    private void stop() {
        endSharing();
        setResult(RESULT_OK);
        finish();
    }

    private void endSharing() {
        if (mSessionStarted && !mEnded) {
            mEnded = true;
            Utils.getSdkProxy().endMediaSharingOnGroup(mGroupId);
        }
    }

    /**
     * Closes the screen and tells the caller why.
     */
    private void fail(String message, boolean endSession) {
        if (endSession) {
            endSharing();
        } else {
            mEnded = true;
        }
        Intent data = new Intent();
        data.putExtra("MEDIA_SHARE_ERROR", message);
        setResult(RESULT_CANCELED, data);
        finish();
    }

    private void onPausedChanged(boolean paused) {
        mPaused = paused;
        mPauseButton.setText(paused ? R.string.resume : R.string.pause);
    }

    @Override
    public void finish() {
        super.finish();
        ActivityUtils.activityCloseFromRight(this);
    }

    /**
     * A photo to share, by its address.
     */
    private static class PhotoInfo implements IPhotoInfo {
        private final Uri mUri;

        PhotoInfo(Uri uri) {
            mUri = uri;
        }

        @Override
        public Uri getPhotoUri(Context context) {
            return mUri;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof PhotoInfo && mUri.equals(((PhotoInfo) o).mUri);
        }

        @Override
        public int hashCode() {
            return mUri.hashCode();
        }
    }

    /**
     * Hears how the sharing session of this group goes.
     */
    private class ShareMediaMediator extends UiProgressMediator {

        ShareMediaMediator() {
            super(MEDIATOR_NAME, ShareMediaActivity.this);
        }

        @Override
        public String[] listNotificationInterests() {
            return new String[]{
                    "SdkGroupSharingSessionStarted",
                    "SdkGroupSharingSessionStartFailed",
                    "SdkGroupSharingPhotoFailed",
                    "SdkGroupSharingVideoFailed",
                    "SdkGroupSharingSessionPaused",
                    "SdkGroupSharingSessionResumed",
                    "SdkGroupSharingSessionEnded",
                    "SdkGroupConnectionStateUpdated"
            };
        }

        @Override
        public void handleNotification(final INotification notification) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        onNotification(notification);
                    }
                }
            });
        }

        private void onNotification(INotification notification) {
            Object body = notification.getBody();
            switch (notification.getName()) {
                case "SdkGroupSharingSessionStarted":
                    mProgress.setVisibility(View.GONE);
                    break;
                case "SdkGroupSharingSessionStartFailed": {
                    String message = body instanceof SdkErrorMessage ? ((SdkErrorMessage) body).getErrorMessage() : null;
                    fail(message != null ? message : getString(R.string.sharing_failed), false);
                    break;
                }
                case "SdkGroupSharingPhotoFailed":
                case "SdkGroupSharingVideoFailed":
                    fail(getString(R.string.sharing_failed), true);
                    break;
                case "SdkGroupSharingSessionPaused":
                    onPausedChanged(true);
                    break;
                case "SdkGroupSharingSessionResumed":
                    onPausedChanged(false);
                    break;
                case "SdkGroupSharingSessionEnded":
                    // Ended elsewhere, for example by the server: nothing is left to end here.
                    if (!(body instanceof SdkGroup) || ((SdkGroup) body).isEqualById(mSdkGroup)) {
                        mEnded = true;
                        setResult(RESULT_OK);
                        finish();
                    }
                    break;
                case "SdkGroupConnectionStateUpdated": {
                    SdkGroupUpdate update = (SdkGroupUpdate) body;
                    Group.ConnectionState state = update.getConnectionState();
                    if (state == Group.ConnectionState.TEMPORARY_DISCONNECTED
                            && update.getSdkGroup() != null && update.getSdkGroup().isEqualById(mSdkGroup)) {
                        fail(getString(R.string.temporary_disconnect_text), true);
                    } else if (state == Group.ConnectionState.DISCONNECTED
                            && update.getSdkGroup() != null && update.getSdkGroup().isEqualById(mSdkGroup)) {
                        fail(getString(R.string.sharing_failed), false);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        protected boolean hasCorePart() {
            return false;
        }
    }
}
