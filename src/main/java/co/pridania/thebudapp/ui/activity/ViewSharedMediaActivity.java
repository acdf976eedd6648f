/*
 * Shows, on the receiving side, a photo or live video that a group's presenter shares, together
 * with mute and speaker buttons. onCreate reads the group from saved state or the launching
 * intent. It then picks the pause overlay, the image, or the video, and sets up a GL surface whose
 * EGL-ready callback starts video playback. A private mediator receives later group updates and
 * share-state changes and turns them into image pan/zoom, video start or cancel, pause overlay
 * changes, or closing the screen. mSdkGroup is the state they all share: it is replaced on each
 * update, saved across recreation, and handed back to the caller in finish().
 */
package co.pridania.thebudapp.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.interfaces.OnMicStateChangedListener;
import co.pridania.thebudapp.api.mediators.core.CoreMediaShareMediator;
import co.pridania.thebudapp.api.mediators.ui.UiSharedMediaViewerMediator;
import co.pridania.thebudapp.customized.subscaleview.ImageSource;
import co.pridania.thebudapp.customized.subscaleview.ImageViewState;
import co.pridania.thebudapp.customized.subscaleview.SubsamplingScaleImageView;
import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.ui.component.AnimationHelper;
import co.pridania.thebudapp.ui.utils.ActivityUtils;
import co.pridania.thebudapp.ui.utils.DoubleClickBlockingClickListenerDecorator;
import co.pridania.thebudapp.util.PhotoShareUtils;
import co.pridania.thebudapp.util.Utils;
import co.pridania.thebudapp.util.ViewUtils;
import co.pridania.thebudapp.util.stub.AnimationListenerStub;

import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.group.SharedMediaInfo;
import com.belravan.client.sdk.dataobjects.picture.IPictureLoadListener;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.squareup.picasso.Picasso;

import org.webrtc.EglBase;
import org.webrtc.EglBase14;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

public class ViewSharedMediaActivity extends SimpleActivity implements OnMicStateChangedListener {

    /**
     * The mediator is registered and removed under this name, so init and cleanup must use this
     * same constant.
     */
    private static final String MEDIATOR_NAME = SharedMediaViewerMediator.class.getSimpleName();

    private ImageButton mMuteButton;

    private ImageButton mSpeakerButton;

    private GLSurfaceView mSharedVideoView;

    private ImageView mPresenterAvatar;

    private SubsamplingScaleImageView mSharedImageView;

    private View mPauseView;

    private TextView mPauseViewText;

    private EglBase.Context mSharedVideoEglContext;

    private VideoRenderer.Callbacks mSharedVideoRenderer;

    /**
     * Flipped only when the header slide animation ends, so a tap that arrives mid-animation still
     * sees the old value and starts the same direction again.
     */
    private boolean mAreControlsVisible = true;

    private SharedMediaViewerMediator mMediator;

    private SdkGroup mSdkGroup;

    /**
     * URL of the small picture shown last; update handling compares against it to choose between
     * re-panning the current bitmap and loading a new one.
     */
    private String mLastLoadedBitmapUrl;

    /**
     * Screen density, used when converting the sender's pan/zoom values for this display.
     */
    private float mDisplayDensity;

    /**
     * On the first call this creates and registers the mediator. On later calls it re-registers
     * the kept mediator and compares mSdkGroup with the top group in preferences, so share-state
     * callbacks fire for whatever changed while it was unregistered. It then replays a full
     * shared-media update.
     */
    @Override
    protected void init() {
        if (mMediator == null) {
            mMediator = new SharedMediaViewerMediator(MEDIATOR_NAME, this);
            getFacade().registerMediator(mMediator);
        } else {
            getFacade().registerMediator(mMediator);
            SdkGroup currentTopGroup = App.preferenceManager.getTopGroup();
            CoreMediaShareMediator.detectChangesAndNotifyListener(mSdkGroup, currentTopGroup, mMediator);
            mMediator.onSharedMediaUpdate(currentTopGroup);
        }
    }

    /**
     * Only unregisters; the mediator object stays in mMediator so the next init reuses it.
     */
    @Override
    protected void cleanup() {
        getFacade().removeMediator(MEDIATOR_NAME);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setKeepScreenOn();
        setContentView(R.layout.view_shared_media_activity);

        findCommonViews();
        findSpecificViews();

        mActivityTitle.setVisibility(View.INVISIBLE);

        mDisplayDensity = Utils.getDisplayDensity(getWindowManager().getDefaultDisplay());

        PhotoShareUtils.initScaleImageViewParams(mSharedImageView);

        // One listener serves both the image and the video view; taps closer together than 600 ms
        // are dropped, so a double tap doesn't hide and reshow the controls.
        View.OnClickListener toggleControlsOnClickListener = new DoubleClickBlockingClickListenerDecorator(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleControlsVisibility();
            }
        }) {
            @Override
            protected int minTimeBetweenAdjacentClicks() {
                return 600;
            }
        };
        mSharedImageView.setOnClickListener(toggleControlsOnClickListener);
        mSharedVideoView.setOnClickListener(toggleControlsOnClickListener);

        // Runs once the renderer's EGL context exists: it keeps the context and, if the group
        // already has a running shared video, starts playback on the UI thread. mSdkGroup is read
        // when the callback runs, not when it is set up, so it sees whatever group is current by
        // then.
        mSharedVideoRenderer = initLiveVideoView(mSharedVideoView, new Runnable() {
            @Override
            public void run() {
                mSharedVideoEglContext = VideoRendererGui.getEglBaseContext();
                if (mSdkGroup.hasRunningSharedVideo()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.getSdkProxy().playSharedVideo(mSdkGroup.getSharedMediaInfo(),
                                    mSdkGroup.getGroup().getGroupId(), mSharedVideoRenderer,
                                    mSharedVideoEglContext);
                        }
                    });
                }
            }
        });

        // A button shows as selected when its mic or speaker is off.
        refreshMicState();
        refreshSpeakerState();

        mMuteButton.setOnClickListener(Utils.getDefaultClickListenerDecorator(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.getSdkProxy().switchMicEnabledState();
                refreshMicState();
            }
        }));

        mSpeakerButton.setOnClickListener(Utils.getDefaultClickListenerDecorator(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles by inverting the app-wide speaker state, then re-reads that state for
                // the button.
                Utils.getSdkProxy().setSpeakerModeEnabled(!App.stateManager.isSpeakerEnabled());
                refreshSpeakerState();
            }
        }));

        // After recreation the group comes from the bundle written by onSaveInstanceState under
        // the same key; on first launch it comes from the intent.
        if (savedInstanceState != null) {
            mSdkGroup = savedInstanceState.getParcelable("SDK_GROUP");
        } else {
            mSdkGroup = getIntent().getParcelableExtra("SDK_GROUP");
        }

        // Matches the share's user id against group members; the loop does not stop early, so if
        // two members match, the last one is used.
        User presenter = null;
        SharedMediaInfo sharedMediaInfo = mSdkGroup.getSharedMediaInfo();
        UserId presenterId = sharedMediaInfo.getUserId();
        for (User user : mSdkGroup.getGroup().getUsers()) {
            if (user.getUserId().equals(presenterId)) {
                presenter = user;
            }
        }

        // A failure while loading the avatar or label is logged and the screen carries on; a
        // missing presenter is logged with a new NullPointerException only to capture a stack
        // trace.
        if (presenter != null) {
            try {
                Picasso.with(this).load(presenter.getPicture().getUrlString()).into(mPresenterAvatar);
                mPauseViewText.setText(getString(R.string.just_a_sec, presenter.getDisplayName()));
            } catch (Exception e) {
                mLogger.e("Bad presenter=" + presenter);
                mLogger.e("mSdkGroup=" + mSdkGroup);
                mLogger.e("Can't set presenter avatar", e);
            }
        } else {
            mLogger.e("Bad SdkGroup=" + mSdkGroup);
            mLogger.e("No presenter in ViewSharedMediaActivity", new NullPointerException());
        }

        // A paused share shows only the pause overlay; otherwise a photo is preferred over a
        // video, and with neither one the activity throws.
        GroupId groupId = mSdkGroup.getGroup().getGroupId();
        if (mSdkGroup.getSharedMediaInfo().isPaused()) {
            ViewUtils.setViewVisibility(mPauseView, true);
        } else if (sharedMediaInfo.getSharedPhoto() != null) {
            loadSharedImage(sharedMediaInfo, groupId);
        } else if (sharedMediaInfo.getSharedVideo() != null) {
            loadSharedVideo(sharedMediaInfo, groupId);
        } else {
            throw new IllegalStateException("Nothing to show in receiver side");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("SDK_GROUP", mSdkGroup);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // The renderer is removed before the shared renderer state is disposed.
        VideoRendererGui.remove(mSharedVideoRenderer);
        VideoRendererGui.dispose();
        super.onDestroy();
    }

    /**
     * Attaches the GL view and creates one renderer that fills the whole surface (position 0,0,
     * size 100 by 100 in percent), aspect-fill and not mirrored. The update call re-applies that
     * same layout. The returned callbacks are what playSharedVideo draws into.
     */
    public VideoRenderer.Callbacks initLiveVideoView(GLSurfaceView glSurfaceView,
                                                     Runnable onEglContextReadyCallback) {
        VideoRendererGui.setView(glSurfaceView, onEglContextReadyCallback);
        VideoRenderer.Callbacks renderer = VideoRendererGui.create(0, 0,
                100, 100, RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
        VideoRendererGui.update(renderer, 0, 0,
                100, 100, RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
        return renderer;
    }

    /**
     * Hides the video and shows the image view, then requests the photo. A missing picture
     * anywhere in the sharedPhoto to smallPicture chain ends the activity through finish(). On
     * success the URL is stored so that later updates for the same picture only re-pan.
     */
    private void loadSharedImage(final SharedMediaInfo sharedMediaInfo, GroupId groupId) {
        ViewUtils.setViewVisibility(mSharedVideoView, false);
        ViewUtils.setViewVisibility(mSharedImageView, true);
        String smallPictureUrl;
        try {
            smallPictureUrl = sharedMediaInfo.getSharedPhoto().getSmallPicture().getUrlString();
        } catch (NullPointerException e) {
            mLogger.e(String.format("bad mSdkGroup=%s, topGroupInPrefs=%s", mSdkGroup,
                    App.preferenceManager.getTopGroup()));
            finish();
            return;
        }
        final String pictureUrl = smallPictureUrl;
        IPictureLoadListener loadListener = new IPictureLoadListener() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                mLogger.d("initial bitmap loaded for " + pictureUrl);
                mLogger.d(String.format("initial bitmap size = %dx%d", bitmap.getWidth(), bitmap.getHeight()));
                mLastLoadedBitmapUrl = pictureUrl;
                initSharedImageView(bitmap, sharedMediaInfo);
            }

            @Override
            public void onBitmapFailed() {
                mLogger.e("Failed to load bitmap under url " + pictureUrl);
                Toast.makeText(ViewSharedMediaActivity.this, R.string.cant_load_image, Toast.LENGTH_SHORT).show();
            }
        };
        Utils.getSdkProxy().retrieveSharedPhoto(sharedMediaInfo, groupId, loadListener);
    }

    private void loadSharedVideo(SharedMediaInfo mediaInfo, GroupId groupId) {
        ViewUtils.setViewVisibility(mSharedImageView, false);
        // Plays at once only if the EGL context is ready or EGL14 is unsupported. Otherwise
        // playback waits for the callback set in onCreate, which starts it only when the group has
        // a running shared video.
        if (mSharedVideoEglContext != null || !EglBase14.isEGL14Supported()) {
            Utils.getSdkProxy().playSharedVideo(mediaInfo, groupId, mSharedVideoRenderer, mSharedVideoEglContext);
        }
    }

    /**
     * Converts the sender's zoom and center to this screen. The zero pair is checked by reference,
     * so only that exact constant opens the image at its default fit; any other pair sets scale
     * and center with orientation 0.
     */
    private void initSharedImageView(Bitmap bitmap, SharedMediaInfo sharedMediaInfo) {
        Pair<Float, PointF> innerPanZoomPair = PhotoShareUtils.convertOuterParamsToInner(sharedMediaInfo, mDisplayDensity);
        if (innerPanZoomPair != PhotoShareUtils.ZERO_PAN_ZOOM_PAIR) {
            mSharedImageView.setImage(ImageSource.bitmap(bitmap),
                    new ImageViewState(innerPanZoomPair.first, innerPanZoomPair.second, 0));
        } else {
            mSharedImageView.setImage(ImageSource.bitmap(bitmap));
        }
    }

    private void refreshMicState() {
        mMuteButton.setSelected(!App.stateManager.isMicEnabled());
    }

    private void refreshSpeakerState() {
        mSpeakerButton.setSelected(!App.stateManager.isSpeakerEnabled());
    }

    @Override
    public void onMicStateChanged(boolean isMicEnabled) {
        refreshMicState();
    }

    /**
     * If the same URL is already shown and the view is ready, it only animates to the new
     * pan/zoom. Otherwise it fetches the photo and checks the URL again on arrival, since another
     * load may have shown that picture in the meantime. It then either sets the new bitmap or just
     * pans, and hides the video view in both cases.
     */
    private void onSharedImageUpdate(final SharedMediaInfo sharedMediaInfo) {
        mLogger.d("onSharedImageUpdate");
        final String urlString = sharedMediaInfo.getSharedPhoto().getSmallPicture().getUrlString();
        if (isSamePicture(urlString) && mSharedImageView.isReady()) {
            panAndZoom(sharedMediaInfo);
        } else {
            IPictureLoadListener loadListener = new IPictureLoadListener() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    mLogger.d("updated bitmap loaded for " + urlString);
                    mLogger.d(String.format("updated bitmap size = %dx%d", bitmap.getWidth(), bitmap.getHeight()));
                    // don't need to update image if it's the same one here
                    if (!isSamePicture(urlString)) {
                        initSharedImageView(bitmap, sharedMediaInfo);
                        mLastLoadedBitmapUrl = urlString;
                    } else {
                        panAndZoom(sharedMediaInfo);
                    }
                    ViewUtils.setViewVisibility(mSharedVideoView, false);
                }

                @Override
                public void onBitmapFailed() {
                    mLogger.e("Failed to load bitmap under url " + urlString);
                    Toast.makeText(ViewSharedMediaActivity.this, R.string.cant_load_image, Toast.LENGTH_SHORT).show();
                }
            };
            GroupId groupId = mSdkGroup.getGroup().getGroupId();
            Utils.getSdkProxy().retrieveSharedPhoto(sharedMediaInfo, groupId, loadListener);
        }
    }

    /**
     * Only reveals the video surface; starting and cancelling playback happen in
     * onTopGroupVideoShareStateChange.
     */
    private void onSharedVideoUpdate(SharedMediaInfo sharedMediaInfo) {
        mLogger.d("onSharedVideoUpdate?");
        ViewUtils.setViewVisibility(mSharedVideoView, true);
    }

    private boolean isSamePicture(String urlString) {
        return mLastLoadedBitmapUrl != null && mLastLoadedBitmapUrl.equals(urlString);
    }

    /**
     * Animates to the converted scale and center unless the result is the zero pair, and logs the
     * pair in both cases.
     */
    private void panAndZoom(SharedMediaInfo sharedMediaInfo) {
        Pair<Float, PointF> innerPanZoomPair = PhotoShareUtils.convertOuterParamsToInner(sharedMediaInfo, mDisplayDensity);
        if (innerPanZoomPair != PhotoShareUtils.ZERO_PAN_ZOOM_PAIR) {
            mSharedImageView.animateScaleAndCenter(innerPanZoomPair.first, innerPanZoomPair.second).start();
        }
        mLogger.d(String.format("inner pan-zoom pair are %f(%.0fx%.0f)",
                innerPanZoomPair.first, innerPanZoomPair.second.x, innerPanZoomPair.second.y));
    }

    /**
     * Hides the header by sliding it up by its own height, or shows it by sliding back from that
     * offset. The same animation object runs on the header and the presenter avatar so both move
     * together.
     */
    private void toggleControlsVisibility() {
        Animation headerLayoutAnimation;
        if (mAreControlsVisible) {
            headerLayoutAnimation = new TranslateAnimation(0, 0, 0, -mHeaderLayout.getHeight());
            headerLayoutAnimation.setAnimationListener(new AnimationListenerStub() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    mAreControlsVisible = false;
                }
            });
        } else {
            headerLayoutAnimation = new TranslateAnimation(0, 0, -mHeaderLayout.getHeight(), 0);
            headerLayoutAnimation.setAnimationListener(new AnimationListenerStub() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    mAreControlsVisible = true;
                }
            });
        }
        AnimationHelper.initDefaultsForControlsVisibilityToggle(headerLayoutAnimation);
        mHeaderLayout.startAnimation(headerLayoutAnimation);
        mPresenterAvatar.startAnimation(headerLayoutAnimation);
    }

    private void findSpecificViews() {
        mMuteButton = (ImageButton) findViewById(R.id.view_shared_media_mute_button);
        mSpeakerButton = (ImageButton) findViewById(R.id.view_shared_media_speaker_button);
        mSharedVideoView = (GLSurfaceView) findViewById(R.id.view_shared_media_shared_video);
        mPresenterAvatar = (ImageView) findViewById(R.id.view_shared_media_presenter_avatar);
        mSharedImageView = (SubsamplingScaleImageView) findViewById(R.id.view_shared_media_shared_image);
        mPauseView = findViewById(R.id.view_shared_media_pause_view);
        mPauseViewText = (TextView) findViewById(R.id.tv_find_else);
    }

    /**
     * Sends the latest group back to the caller in the intent extras with result code 9457, then
     * plays the close-from-right transition. Because setResult runs here, it replaces any result
     * code set just before finish is called.
     */
    @Override
    public void finish() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("SDK_GROUP", mSdkGroup);
        Intent intent = getIntent();
        intent.putExtras(bundle);
        setResult(9457, intent);
        super.finish();
        ActivityUtils.activityCloseFromRight(this);
    }

    /**
     * Relays group events to the enclosing activity, reading and replacing its mSdkGroup.
     */
    private class SharedMediaViewerMediator extends UiSharedMediaViewerMediator {

        public SharedMediaViewerMediator(String mediatorName, SimpleActivity simpleActivity) {
            super(mediatorName, simpleActivity);
        }

        @Override
        public void onSharedMediaUpdate(SdkGroup topGroup) {
            Utils.TRACE_LOGGER.d("onSharedMediaUpdate");
            mSdkGroup = new SdkGroup(topGroup);
            SharedMediaInfo sharedMediaInfo = topGroup.getSharedMediaInfo();
            if (mSdkGroup.hasRunningSharedPhoto()) {
                onSharedImageUpdate(sharedMediaInfo);
            } else {
                if (mSdkGroup.hasRunningOrPausedSharedVideo()) {
                    onSharedVideoUpdate(sharedMediaInfo);
                } else {
                    ViewSharedMediaActivity.this.finish();
                }
            }
        }

        @Override
        public void onTemporaryDisconnect() {
            ViewSharedMediaActivity.this.setResult(RESULT_CANCELED);
            ViewSharedMediaActivity.this.finish();
        }

        /**
         * Exposes the activity's current group to the base mediator.
         */
        @Override
        protected SdkGroup getSdkGroup() {
            return mSdkGroup;
        }

        @Override
        public void onMicStateChanged(boolean isMicEnabled) {
            ViewSharedMediaActivity.this.onMicStateChanged(isMicEnabled);
        }

        @Override
        public void onTopGroupPhotoShareStateChange(boolean wasSharingPhoto, boolean isSharingPhoto) {
            mLogger.d("onTopGroupPhotoShareStateChange, was=%s" + wasSharingPhoto);
            ViewUtils.setViewVisibility(mSharedImageView, isSharingPhoto);
            // if was sharing photo, now is paused
            ViewUtils.setViewVisibility(mPauseView, wasSharingPhoto);
        }

        @Override
        public void onTopGroupVideoShareStateChange(boolean wasSharingVideo, boolean isSharingVideo) {
            mLogger.d("onTopGroupVideoShareStateChange, was=%s" + wasSharingVideo);
            if (wasSharingVideo) {
                Utils.getSdkProxy().cancelPlayingSharedVideo(mSdkGroup.getSharedMediaInfo(),
                        mSdkGroup.getGroup().getGroupId());
            } else {
                loadSharedVideo(mSdkGroup.getSharedMediaInfo(), mSdkGroup.getGroup().getGroupId());
                ViewUtils.setViewVisibility(mPauseView, false);
            }
        }

        @Override
        public void onTopGroupVideoSharePauseResume(boolean wasPaused, boolean isPaused) {
            mLogger.d("onTopGroupVideoSharePauseResume, was=%s" + wasPaused);
            ViewUtils.setViewVisibility(mPauseView, isPaused);
        }

    }

}
