/*
 * Full-screen incoming call screen that rings and vibrates and shows the calling group and caller.
 * It ends in one of four ways: sliding to answer, declining, timing out, or the group going
 * offline. onCreate reads the push type and group id from the launching intent, fills the layout,
 * and starts the missed call timer and the ringtone. onStart registers a mediator for offline
 * notices and onStop removes it. Answering and declining both report TOOK_ACTION through
 * onTookAction, but only answering opens GroupCallActivity. Every ending goes through
 * onFinishCall, and onDestroy cancels the timer and releases the player.
 */
package co.pridania.thebudapp.ui.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.mediators.ui.UiProgressMediator;
import co.pridania.thebudapp.manager.GcmIntentService;
import co.pridania.thebudapp.ui.component.AnswerSlidingButtonView;
import co.pridania.thebudapp.ui.utils.VisibilityBlockingClickListenerDecorator;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.IConfigurationsProxy;
import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.GroupUserState;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.internal.IUserNotificationsProxy;
import com.google.common.base.Strings;

import java.util.LinkedList;
import java.util.List;

import org.puremvc.java.multicore.interfaces.INotification;

public class IncomingCallActivity extends BaseActivityExtension {

    // fires the missed call notification when the call is not answered in time
    private CountDownTimer mTimer;
    private TextView mCallFromTextView;
    private TextView mGroupNameTextView;
    private AnswerSlidingButtonView mAnswerSlidingButtonView;
    private IncomingCallMediator mMediator;
    private Vibrator mVibrator;
    protected MediaPlayer mMediaPlayer;

    protected IUserNotificationsProxy.PushNotificationType mPushType;
    protected String mGroupIdentifierToConnect;
    protected int mIncomingCallNotificationId;

    private SdkGroup mCurrentSdkGroup;

    private String mUserCallFrom;

    /**
     * Posts under the fixed id 1, so a later missed call replaces the earlier notification instead
     * of adding another. When the group or its data is missing, the text is just the "from" label
     * followed by a space. Tapping it opens GroupCallActivity through
     * createPendingIntentToMainActivity.
     */
    private void callMissedNotification(){
        int id = 1;
        Notification.Builder mBuilder = new Notification.Builder(IncomingCallActivity.this)
                        .setContentTitle(getString(R.string.missed_bud))
                        .setContentText(getString(R.string.from)+ " " + (mCurrentSdkGroup == null
                                || mCurrentSdkGroup.getGroup() == null
                                ? "" : mCurrentSdkGroup.getGroup().getName()))
                        .setPriority(Notification.PRIORITY_MAX)
                        .setSmallIcon(R.drawable.ic_missed)
                        .setContentIntent(createPendingIntentToMainActivity());

            if (Build.VERSION.SDK_INT >= 21) {
                mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
                mBuilder.setSmallIcon(R.drawable.ic_missed);
            }
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(id, mBuilder.build());

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incoming_call_activity);
        IConfigurationsProxy configurationsProxy = (IConfigurationsProxy) getFacade()
                .retrieveProxy(
                "ConfigurationsProxy");

        // The configured period is in seconds, so a value of 30 gives 30000 ms.
        long missedCallDuration = configurationsProxy.getCallFeedbackMissedCallNotificationPeriod() * 1000;

        // The interval equals the total duration and onTick is empty, so only onFinish matters; a
        // timeout is then handled exactly like a decline.
        mTimer = new CountDownTimer(missedCallDuration, missedCallDuration) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                callMissedNotification();
                onTookAction(false);
                onFinishCall();
            }
        };

        // These defaults are used when the intent carries no "type" extra; the id stays -1 and is
        // forwarded as is to GroupCallActivity.
        mIncomingCallNotificationId = -1;
        mPushType = IUserNotificationsProxy.PushNotificationType.NOT_DEFINED;

        mLogger.d("called onCreate for incoming call");
        mCallFromTextView = (TextView) findViewById(R.id.tv_incoming_call_from);
        mGroupNameTextView = (TextView) findViewById(R.id.tv_incoming_call_title);

        final Intent intent = getIntent();
        // All three extras are read only when "type" is present, so an intent without it leaves
        // the group id null.
        if (intent != null && intent.getStringExtra("type") != null) {
            mPushType = IUserNotificationsProxy.PushNotificationType.getTypeByKey(intent.getStringExtra("type"));
            mGroupIdentifierToConnect = intent.getStringExtra("group_id");
            mIncomingCallNotificationId = intent.getIntExtra("NOTIFICATION_ID", -1);
        }

        // A decline shows the missed call notification and reports TOOK_ACTION without starting a
        // call.
        final View decline = findViewById(R.id.decline_layout);
        decline.setOnClickListener(new VisibilityBlockingClickListenerDecorator(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                callMissedNotification();
                onTookAction(false);
                onFinishCall();
            }
        }));
        mAnswerSlidingButtonView = (AnswerSlidingButtonView) findViewById(R.id.btn_sliding_call);
        // Reports the action first, which starts GroupCallActivity, and only then finishes this
        // screen.
        mAnswerSlidingButtonView.setOnCallAcceptedListener(new AnswerSlidingButtonView.CallAcceptedListener() {
            @Override
            public void callAccepted() {
                onTookAction(true);
                onFinishCall();
            }
        });

        // Group info comes from the SDK's current state for the id taken from the intent; a null
        // result leaves the layout's default texts in place.
        mCurrentSdkGroup = Utils.getSdkProxy().currentGroupInfoById(new GroupId(mGroupIdentifierToConnect));
        mLogger.d("called populate for answer layout with sdk group = " + mCurrentSdkGroup);
        populateAnswerLayout(mCurrentSdkGroup);

        // Started before the ringtone, so the timeout counts from screen creation.
        mTimer.start();

        mMediator = new IncomingCallMediator();
        playRingtoneAndVibrate();
    }

    /**
     * Picks the caller as the first user whose last connection time equals the group's last online
     * time. For example, with the group online at T and users A at T-5 and B at T, B's display
     * name is shown. If no user matches, the caller text is left unchanged and mUserCallFrom stays
     * null.
     */
    private void populateAnswerLayout(SdkGroup sdkGroup) {
        if (sdkGroup == null || sdkGroup.getGroup() == null) {
            return;
        }

        mGroupNameTextView.setText(sdkGroup.getGroup().getName());
        if (sdkGroup.getGroup().getUsers() == null || sdkGroup.getGroup().getUsers().isEmpty()) {
            return;
        }

        // the caller is the user whose last connection matches the group's last online time
        for (User user : sdkGroup.getGroup().getUsers()) {
            if (user.getLastConnectedAt() != null && sdkGroup.getGroup().getLastOnlineAt() != null && user.getLastConnectedAt().equals
                    (sdkGroup.getGroup().getLastOnlineAt())) {
                mUserCallFrom = user.getDisplayName();
                mCallFromTextView.setText(mUserCallFrom);
                break;
            }
        }
    }

    @Override
    protected void init() {

    }

    @Override
    protected void cleanup() {

    }

    @Override
    public void onStart() {
        super.onStart();
        // Lets the call screen appear over the lock screen, wake the display and keep it on while
        // ringing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Registered only while the activity is visible, so a group going offline is not handled
        // while it is stopped; removal in onStop uses the same shared NAME the inner mediator is
        // built with.
        Utils.getFacade().registerMediator(mMediator);
    }

    @Override
    public void onStop() {
        super.onStop();
        Utils.getFacade().removeMediator(co.pridania.thebudapp.api.mediators.IncomingCallMediator.NAME);
    }

    @Override
    protected void onDestroy() {
        // Cancelling here keeps the timer from posting a missed call notification or finishing
        // again after the activity is gone, for example after an answer.
        mTimer.cancel();
        mAnswerSlidingButtonView.stopShimmer();
        finishVibrationAndVolume();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both volume keys only silence the ringtone and vibration; returning true consumes the
        // key, so the system volume is not changed.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            finishVibrationAndVolume();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            finishVibrationAndVolume();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops without releasing the player, so it can safely run several times; the player is
     * released once, in onDestroy.
     */
    private void finishVibrationAndVolume() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }

        if (mVibrator != null) {
            mVibrator.cancel();
        }
    }

    private void playRingtoneAndVibrate() {
        // Ringing and vibration happen only for push types in the incoming call set; any other
        // type shows a silent screen.
        if (IUserNotificationsProxy.INCOMING_CALL_PUSH_NOTIFICATION_TYPES.contains(mPushType)) {
            // Falls back to the default notification sound when the device has no default
            // ringtone.
            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (notificationSound == null) {
                notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }

            if (notificationSound != null) {
                try {
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setDataSource(this, notificationSound);
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // With the ring stream muted, the player is created but never prepared or
                    // started, so the phone only vibrates.
                    if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                        mMediaPlayer.setLooping(true);
                        mMediaPlayer.prepare();
                        mMediaPlayer.start();
                    }
                } catch (Exception e) {
                    mLogger.e("incoming call sound: no default uri/sound for notifications on device or ringtone cannot be played for any reason");
                }
            }

            mVibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            // The pattern depends on the push type; a repeat index of -1 plays it once instead of
            // looping.
            mVibrator.vibrate(GcmIntentService.vibratePeriods(mPushType), -1);
        }
    }

    /**
     * Returns silently when the group id, facade or SdkProxy is missing; in that case no state is
     * reported and an accepted call does not open GroupCallActivity.
     */
    protected void onTookAction(boolean wasCallAccepted) {
        if (mGroupIdentifierToConnect == null || getFacade() == null) {
            return;
        }

        ISdkProxy sdkProxy = (ISdkProxy) getFacade().retrieveProxy("SdkProxy");
        if (sdkProxy == null) {
            return;
        }

        GroupId groupId = new GroupId(mGroupIdentifierToConnect);

        sdkProxy.setUserConnectCallState(GroupUserState.ConnectCallState.TOOK_ACTION, groupId);

        if (wasCallAccepted) {
            final Intent mainActivityIntent = createMainActivityIntent();
            startActivity(mainActivityIntent);
        }
    }

    /**
     * Carries the same three extras that onCreate reads, so GroupCallActivity receives the
     * notification id, push type and group id under the same keys.
     */
    private Intent createMainActivityIntent() {
        Intent intent = new Intent(this, GroupCallActivity.class);
        intent.putExtra("NOTIFICATION_ID", mIncomingCallNotificationId);
        intent.putExtra("type", mPushType.toString());
        intent.putExtra("group_id", mGroupIdentifierToConnect);
        return intent;
    }

    private PendingIntent createPendingIntentToMainActivity() {
        // Request code 0 with FLAG_UPDATE_CURRENT means an existing matching pending intent is
        // reused but gets the latest extras.
        return PendingIntent.getActivity(this, 0, createMainActivityIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Silences before finishing, so the sound stops at once rather than when onDestroy runs.
     */
    protected void onFinishCall() {
        finishVibrationAndVolume();
        finish();
    }

    /**
     * Listens for groups going offline while the screen is visible, and ends the call as missed
     * when the calling group is among them.
     */
    private class IncomingCallMediator extends UiProgressMediator
            implements co.pridania.thebudapp.api.mediators.IncomingCallMediator {

        private IncomingCallMediator() {
            super(co.pridania.thebudapp.api.mediators.IncomingCallMediator.NAME, IncomingCallActivity.this, null,
                    IncomingCallActivity.this);
        }

        @Override
        public void handleNotification(INotification notification) {
            if (notification.getName().equalsIgnoreCase("SdkGroupsRealTimeWentOffline")) {
                final String groupIdentifier = mGroupIdentifierToConnect;
                if (Strings.isNullOrEmpty(groupIdentifier)) {
                    mLogger.e("somehow mediator for incoming call activity has been created and received notification about updated groups, " +
                            "but there was no group identifier = " + groupIdentifier, new Throwable("Bad group identifier on incoming call"));
                    return;
                }
                GroupId groupId = new GroupId(groupIdentifier);
                // The body is expected to be a list of GroupId values and is copied before it is
                // searched.
                List<GroupId> groupIds = new LinkedList<>((List<GroupId>) notification.getBody());

                // the calling group went offline, so the call is missed
                for (GroupId changedGroupId : groupIds) {
                    if (groupId.equals(changedGroupId)) {
                        // Unlike decline and timeout, this path does not report TOOK_ACTION to the
                        // SDK.
                        callMissedNotification();
                        onFinishCall();
                        return;
                    }
                }
            }
        }

        @Override
        public String[] listNotificationInterests() {
            return new String[]{"SdkGroupsRealTimeWentOffline"};
        }
    }
}
