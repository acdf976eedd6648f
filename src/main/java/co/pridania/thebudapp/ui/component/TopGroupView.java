/*
 * Shows the top group's name, connection status and timer, and passes button taps on to a
 * HeaderActionsListener. The state lives in mSdkGroup and mState. setGroupAndState replaces both,
 * and render rebuilds every dependent view from them. The mic and speaker buttons act on the SDK
 * proxy themselves and then read the result back from the app state. The timer text is driven from
 * outside through the two tick methods. stretchOrCollapse animates the minimum height, and
 * refreshTipsAndContainerVisibility fills the tooltip layer from the current hint type.
 */
package co.pridania.thebudapp.ui.component;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.customized.onboarding.ToolTipRelativeLayout;
import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.manager.PreferenceManager;
import co.pridania.thebudapp.ui.interfaces.IKeyboardManagerExtended;
import co.pridania.thebudapp.util.Utils;
import co.pridania.thebudapp.util.stub.AnimatorListenerStub;

import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Header of the old groups screen: the group the user is in (the top group), its call state and
 * timers, and the actions on it. The menu button opens the side menu; a tap on the group's name
 * is the logo click. The action row (mic, speaker, media, photos, add people, manage, leave) is
 * shown while the user is in a group. stretchOrCollapse lets the header fill its parent (no
 * groups to list) or take its natural height.
 */
public class TopGroupView extends LinearLayout {

    /**
     * Each method is called from an ActionClickListener after the keyboard has been hidden and
     * focus cleared. With no listener set, taps do nothing more.
     */
    public interface HeaderActionsListener {
        void onDrawerButtonClicked();

        void onExpandButtonClicked();

        void onStartMediaShareButtonClicked();

        boolean onLeaveButtonClicked();

        void onManageButtonClicked();

        void onImageShareButtonClicked();

        void onPlusBudClicked(GroupId topGroup);
    }

    public interface GlobalAnimationListener {
        void onAnimationEnd();
    }

    private static final long STRETCH_DURATION = 300;

    private final TextView mName;
    private final TextView mStatus;
    private final TextView mTimer;
    private final View mExpandButton;
    private final View mActions;
    private final View mMicButton;
    private final View mSpeakerButton;
    /**
     * SILENCE stands for not being in any group. It is the default and replaces null in
     * setGroupAndState, so render can call its methods without a null check.
     */
    private SdkGroup mSdkGroup = SdkGroup.SILENCE;
    private Group.ConnectionState mState = Group.ConnectionState.DISCONNECTED;
    private HeaderActionsListener mHeaderActionsListener;
    private GlobalAnimationListener mGlobalAnimationListener;
    private IKeyboardManagerExtended mKeyboardManager;
    private ToolTipRelativeLayout mToolTipContainer;
    /**
     * Holds the running height animation so the next stretchOrCollapse call can cancel it first.
     */
    private ValueAnimator mStretchAnimator;

    public TopGroupView(Context context) {
        this(context, null);
    }

    public TopGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Inflates with attach set to true, so the ids below are found among this view's own
        // inflated children.
        LayoutInflater.from(context).inflate(R.layout.top_group_view, this, true);
        mName = (TextView) findViewById(R.id.top_group_name);
        mStatus = (TextView) findViewById(R.id.top_group_status);
        mTimer = (TextView) findViewById(R.id.top_group_timer);
        mExpandButton = findViewById(R.id.top_group_expand);
        mActions = findViewById(R.id.top_group_actions);
        mMicButton = findViewById(R.id.top_group_mic);
        mSpeakerButton = findViewById(R.id.top_group_speaker);

        // The logo view opens the drawer, while the group name gets its click listener from
        // setLogoClickListener.
        findViewById(R.id.top_group_logo).setOnClickListener(new ActionClickListener() {
            @Override
            void onAction(HeaderActionsListener listener) {
                listener.onDrawerButtonClicked();
            }
        });
        mExpandButton.setOnClickListener(new ActionClickListener() {
            @Override
            void onAction(HeaderActionsListener listener) {
                listener.onExpandButtonClicked();
            }
        });
        findViewById(R.id.top_group_media).setOnClickListener(new ActionClickListener() {
            @Override
            void onAction(HeaderActionsListener listener) {
                listener.onStartMediaShareButtonClicked();
            }
        });
        findViewById(R.id.top_group_image_share).setOnClickListener(new ActionClickListener() {
            @Override
            void onAction(HeaderActionsListener listener) {
                listener.onImageShareButtonClicked();
            }
        });
        findViewById(R.id.top_group_plus_bud).setOnClickListener(new ActionClickListener() {
            @Override
            void onAction(HeaderActionsListener listener) {
                // This button sits in the action row, which render shows only while mSdkGroup is
                // not the silence group.
                listener.onPlusBudClicked(mSdkGroup.getGroup().getGroupId());
            }
        });
        findViewById(R.id.top_group_manage).setOnClickListener(new ActionClickListener() {
            @Override
            void onAction(HeaderActionsListener listener) {
                listener.onManageButtonClicked();
            }
        });
        findViewById(R.id.top_group_leave).setOnClickListener(new ActionClickListener() {
            @Override
            void onAction(HeaderActionsListener listener) {
                listener.onLeaveButtonClicked();
            }
        });
        mMicButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the mic through the SDK proxy, then reads the result back from the app
                // state instead of assuming it flipped.
                Utils.getSdkProxy().switchMicEnabledState();
                refreshMicState();
            }
        });
        mSpeakerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new speaker mode is the opposite of what the app state reports now.
                Utils.getSdkProxy().setSpeakerModeEnabled(!App.stateManager.isSpeakerEnabled());
                refreshSpeakerState();
            }
        });
        // The first render uses the defaults, no group and disconnected, so the name shows the app
        // name and the action row is hidden.
        render();
    }

    /**
     * Header buttons hide the keyboard before they act.
     */
    private abstract class ActionClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // The keyboard is hidden even when no actions listener is set.
            if (mKeyboardManager != null) {
                mKeyboardManager.hideKeyboard();
                mKeyboardManager.clearFocus();
            }
            if (mHeaderActionsListener != null) {
                onAction(mHeaderActionsListener);
            }
        }

        abstract void onAction(HeaderActionsListener listener);
    }

    public void setLogoClickListener(OnClickListener logoClickListener) {
        mName.setOnClickListener(logoClickListener);
    }

    public void setKeyboardManager(IKeyboardManagerExtended keyboardManager) {
        mKeyboardManager = keyboardManager;
    }

    public void setToolTipContainer(ToolTipRelativeLayout toolTipContainer) {
        mToolTipContainer = toolTipContainer;
    }

    public void setHeaderActionsListener(HeaderActionsListener headerActionsListener) {
        mHeaderActionsListener = headerActionsListener;
    }

    public void setmGlobalAnimationListener(GlobalAnimationListener globalAnimationListener) {
        mGlobalAnimationListener = globalAnimationListener;
    }

    public SdkGroup getSdkGroup() {
        return mSdkGroup;
    }

    public void setGroupAndState(SdkGroup sdkGroup, Group.ConnectionState state) {
        setGroupAndState(sdkGroup, state, Group.ConnectionStateTransitionReason.UNKNOWN);
    }

    public void setGroupAndState(SdkGroup sdkGroup, Group.ConnectionState state, Group.ConnectionStateTransitionReason reason) {
        // Null inputs fall back to SILENCE and DISCONNECTED, so render always has a group and a
        // state.
        mSdkGroup = sdkGroup == null ? SdkGroup.SILENCE : sdkGroup;
        mState = state == null ? Group.ConnectionState.DISCONNECTED : state;
        render();
    }

    private void render() {
        boolean inGroup = !mSdkGroup.isSilenceGroup();
        mName.setText(inGroup ? mSdkGroup.getGroup().getName() : getContext().getString(R.string.app_name));
        mStatus.setText(statusText());
        mActions.setVisibility(inGroup ? VISIBLE : GONE);
        // Visible only while a shared photo is running or a shared video is running or paused.
        mExpandButton.setVisibility(inGroup && (mSdkGroup.hasRunningSharedPhoto() || mSdkGroup.hasRunningOrPausedSharedVideo())
                ? VISIBLE : GONE);
        // The timer shows only in a group that is connected or temporarily disconnected. In any
        // other state it is hidden and reset to the zero text, so it doesn't show an old time when
        // it reappears.
        boolean timerShown = inGroup && (mState == Group.ConnectionState.CONNECTED
                || mState == Group.ConnectionState.TEMPORARY_DISCONNECTED);
        mTimer.setVisibility(timerShown ? VISIBLE : GONE);
        if (!timerShown) {
            mTimer.setText(R.string.zero_timer);
        }
    }

    private String statusText() {
        // The status is empty outside a group, and for any state without a case below, such as
        // DISCONNECTED.
        if (mSdkGroup.isSilenceGroup()) {
            return "";
        }
        Context context = getContext();
        switch (mState) {
            case DELAYED_CONNECTION:
            case SERVER_CONNECTING:
                return context.getString(R.string.joining);
            case SERVER_CONNECTED:
                return context.getString(R.string.waiting_for, context.getString(R.string.others));
            case MEDIA_CONNECTING:
                return context.getString(R.string.establishing_audio);
            case CONNECTED:
                return context.getString(R.string.group_is_live);
            case TEMPORARY_DISCONNECTED:
                return context.getString(R.string.temporary_disconnect_text);
            case TEMPORARY_RECONNECTING:
                return context.getString(R.string.temporary_reconnect_text);
            default:
                return "";
        }
    }

    /**
     * With stretch the header grows to its parent's height, otherwise it shrinks back to its own;
     * the global animation listener hears when it is done.
     */
    public void stretchOrCollapse(final boolean stretch) {
        // Cancelling stops the old run's updates. An Android cancel also delivers onAnimationEnd,
        // so the global listener hears an end for that run too.
        if (mStretchAnimator != null) {
            mStretchAnimator.cancel();
        }
        ViewGroup parent = (ViewGroup) getParent();
        // Stretching targets the parent's current height. Collapsing, or having no parent, targets
        // 0, which lets the layout fall back to its content height.
        int target = stretch && parent != null ? parent.getHeight() : 0;
        // Starts from the current minimum height, so a call that reverses direction mid-way
        // continues from where the last one stopped.
        mStretchAnimator = ValueAnimator.ofInt(getMinimumHeight(), target);
        // Before the first layout the change is instant (0 ms), since nothing is on screen yet.
        mStretchAnimator.setDuration(isLaidOut() ? STRETCH_DURATION : 0);
        mStretchAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame sets the minimum height and asks for a new layout so the change takes
                // effect.
                setMinimumHeight((int) animation.getAnimatedValue());
                requestLayout();
            }
        });
        mStretchAnimator.addListener(new AnimatorListenerStub() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mGlobalAnimationListener != null) {
                    mGlobalAnimationListener.onAnimationEnd();
                }
            }
        });
        mStretchAnimator.start();
    }

    public void onMicStateChanged(boolean isMicEnabled) {
        // Selected means muted.
        mMicButton.setSelected(!isMicEnabled);
    }

    public void refreshMicState() {
        onMicStateChanged(App.stateManager.isMicEnabled());
    }

    public void refreshSpeakerState() {
        // As with the mic, selected means off: the button is selected while the speaker is
        // disabled.
        mSpeakerButton.setSelected(!App.stateManager.isSpeakerEnabled());
    }

    /**
     * Shows the hint that fits the user's situation under the header; the tooltip layer is shown
     * only while it holds a hint.
     */
    public void refreshTipsAndContainerVisibility() {
        if (mToolTipContainer == null) {
            return;
        }
        // Old tooltips are removed first so hints never stack across refreshes.
        mToolTipContainer.removeAllToolTips();
        int hintResId;
        PreferenceManager.HintType hintType = App.preferenceManager.getCurrentHintType();
        switch (hintType) {
            case CREATE_GROUP:
                hintResId = R.string.no_groups_yet;
                break;
            case REINVITE_PENDINGS:
                hintResId = R.string.reinvite_pendings_text;
                break;
            case FIRST_CONNECT:
                hintResId = R.string.invite_friends_text;
                break;
            case FIRST_CALL:
                hintResId = R.string.group_is_live;
                break;
            default:
                hintResId = 0;
                break;
        }
        if (hintResId != 0) {
            mToolTipContainer.showToolTip(getContext().getString(hintResId), this);
        }
        // The tap-to-join types add no text tooltip here but still keep the layer visible. Any
        // other type without text hides it.
        boolean tapHint = hintType == PreferenceManager.HintType.TAP_TO_JOIN_OFFLINE
                || hintType == PreferenceManager.HintType.TAP_TO_JOIN_ONLINE;
        mToolTipContainer.setVisibility(hintResId != 0 || tapHint ? VISIBLE : GONE);
    }

    /**
     * Seconds left before a temporary disconnect becomes a real one.
     */
    public void onTempDisconnectTimerTick(final long untilFinished) {
        // The value is formatted as milliseconds, like the connected time. post queues the update
        // on the view's UI thread, so ticks may come from another thread. Both tick methods make
        // the timer visible even if render had hidden it.
        post(new Runnable() {
            @Override
            public void run() {
                mTimer.setVisibility(VISIBLE);
                mTimer.setText(formatTime(untilFinished));
            }
        });
    }

    public void onConnectedTimeTimerTick(final long millisSinceConnected) {
        post(new Runnable() {
            @Override
            public void run() {
                mTimer.setVisibility(VISIBLE);
                mTimer.setText(formatTime(millisSinceConnected));
            }
        });
    }

    private static String formatTime(long millis) {
        // Hours appear only at one hour or more: 65000 ms gives 01:05, and 3725000 ms gives
        // 01:02:05. The UTC zone makes the Date read as a plain duration, and Locale.US keeps the
        // digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat(millis >= 3600000L ? "HH:mm:ss" : "mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
