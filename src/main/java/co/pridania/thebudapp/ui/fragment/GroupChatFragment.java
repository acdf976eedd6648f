/*
 * Runs the screen for one group's chat. It shows messages in a RecyclerView and sends text,
 * images, videos, typing states, reports and member removals as named notifications through a
 * ChatMediator. Results come back through the ChatGroupListener callbacks. The mediator is created
 * and registered in onCreateView under IChatMediator.NAME plus this fragment's toString(), and
 * onDestroy removes it under the same name. initGroup or changeCalls must run after onViewCreated,
 * because they use the adapter; they set the group whose id every later notification reads. Older
 * history is paged in by scroll listeners, and the typing, pause and connecting-indicator timers
 * all run on one static Handler.
 */
package co.pridania.thebudapp.ui.fragment;

import android.animation.Animator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.interfaces.ChatGroupListener;
import co.pridania.thebudapp.api.mediators.IChatMediator;
import co.pridania.thebudapp.api.mediators.ui.ChatMediator;
import co.pridania.thebudapp.customized.chat.ChatAdapter;
import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.model.ChatHistory;
import co.pridania.thebudapp.model.ChatStateInfo;
import co.pridania.thebudapp.model.ReportUser;
import co.pridania.thebudapp.model.ResendMessage;
import co.pridania.thebudapp.ui.activity.BaseActivity;
import co.pridania.thebudapp.ui.activity.BaseActivityExtension;
import co.pridania.thebudapp.ui.activity.GroupCallActivity;
import co.pridania.thebudapp.ui.component.EndlessRecyclerOnScrollListener;
import co.pridania.thebudapp.ui.component.SoftKeyboard;
import co.pridania.thebudapp.ui.component.UpEndlessRecyclerOnScrollListener;
import co.pridania.thebudapp.ui.dialog.ErrorMessageDialog;

import com.belravan.client.sdk.dataobjects.chat.ChatMessage;
import com.belravan.client.sdk.dataobjects.chat.MediaProgress;
import com.belravan.client.sdk.dataobjects.chat.ResendMessageInfo;
import com.belravan.client.sdk.dataobjects.group.EditGroup;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.belravan.client.sdk.internal.Filterable;
import com.belravan.client.sdk.internal.modules.chat.MediaMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smackx.chatstates.ChatState;

/**
 * Implements three callback roles: ChatGroupListener for mediator results,
 * ChatAdapter.OnChatHandlerListener for actions taken on message rows, and
 * SoftKeyboard.SoftKeyboardChanged for keyboard visibility.
 */
public class GroupChatFragment extends BaseFragment implements ChatGroupListener,
        ChatAdapter.OnChatHandlerListener,
        SoftKeyboard.SoftKeyboardChanged {
    private static final String TAG = GroupChatFragment.class.getSimpleName();
    /**
     * Expected size of one history page. A batch whose size is a multiple of 25 is taken as a full
     * page, so more may exist. Example: 50 messages gives 50 % 25 == 0 and keeps paging on; 13
     * messages gives 13 and stops it.
     */
    private static final int CHUNK_SIZE = 25;
    private TextView buttonSend;
    private RecyclerView mRecyclerView;
    private ChatAdapter mChatAdapter;
    private View mNewMessage;
    private View mRevealView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Listens for scrolling toward the newest messages. Here its onLoadMore only hides the
     * new-message badge, and showNewMessage switches it on and off together with that badge.
     */
    private EndlessRecyclerOnScrollListener mEndlessRecyclerOnScrollListener;
    /**
     * Fires when the user scrolls to the top and asks for the next older page. Its can-load-more
     * flag is the gate that history, historyMore, messageMore and initGroup set and that
     * isCanLoadHistory reports.
     */
    private UpEndlessRecyclerOnScrollListener mUpEndlessRecyclerOnScrollListener = new UpEndlessRecyclerOnScrollListener() {

        @Override
        public void onLoadMore(int currentPage) {
            loadHistory();
        }
    };

    /**
     * Current group. Every notification built here reads its group id from this field, so it must
     * be set by initGroup, changeCalls or updateGroup(SdkGroup) before anything is sent.
     */
    private SdkGroup mSdkGroup;
    /**
     * This handler is static and shared by every instance of this fragment. All three runnables
     * are posted on it, and onDestroyView removes only this fragment's runnables from it.
     */
    private static Handler sHandler = new Handler();
    /**
     * True while a composing state was sent within the last two seconds. It limits composing
     * notifications to one per window and is cleared by SendTypingStateRunnable.
     */
    private boolean isSentTwoSecondAgo;
    /**
     * Set true once a room has been joined; onDestroyView checks it to decide whether to send a
     * leave notification.
     */
    private boolean isChatConnected;
    private boolean isNewMessagesShowing;

    /**
     * Sends the paused chat state once typing has stopped for three seconds. It holds the fragment
     * only weakly, so a delay still queued on the static handler does not keep a discarded
     * fragment alive; if the fragment has been collected, run does nothing.
     */
    private static class SendPauseStateRunnable implements Runnable {
        private final WeakReference<GroupChatFragment> mGroupChatFragmentWeakReference;

        public SendPauseStateRunnable(GroupChatFragment groupChatFragment) {
            mGroupChatFragmentWeakReference = new WeakReference<GroupChatFragment>(groupChatFragment);
        }

        @Override
        public void run() {
            GroupChatFragment groupChatFragment = mGroupChatFragmentWeakReference.get();
            if (groupChatFragment != null) {
                groupChatFragment.sendPauseChatState();
            }
        }
    }

    /**
     * Ends the two-second throttle window so that the next text change sends a new composing
     * state.
     */
    private static class SendTypingStateRunnable implements Runnable {
        private final WeakReference<GroupChatFragment> mGroupChatFragmentWeakReference;

        public SendTypingStateRunnable(GroupChatFragment groupChatFragment) {
            mGroupChatFragmentWeakReference = new WeakReference<GroupChatFragment>(groupChatFragment);
        }

        @Override
        public void run() {
            GroupChatFragment groupChatFragment = mGroupChatFragmentWeakReference.get();
            if (groupChatFragment != null) {
                groupChatFragment.setSentTwoSecondAgo(false);
            }
        }
    }

    /**
     * Turns the connecting indicator on when no reply has stopped the timer within four seconds of
     * startConnectingTimer. messageMore, isNetworkAvailable and onDestroyView cancel it before it
     * runs.
     */
    private static class ShowConnectionStateRunnable implements Runnable {
        private final WeakReference<GroupChatFragment> mGroupChatFragmentWeakReference;

        public ShowConnectionStateRunnable(GroupChatFragment groupChatFragment) {
            mGroupChatFragmentWeakReference = new WeakReference<GroupChatFragment>(groupChatFragment);
        }

        @Override
        public void run() {
            GroupChatFragment groupChatFragment = mGroupChatFragmentWeakReference.get();
            if (groupChatFragment != null) {
                groupChatFragment.mChatStateListener.showConnection(true);
            }
        }
    }


    /**
     * Each fragment has one instance of each runnable, so removeCallbacks on the shared handler
     * matches exactly the runnables this fragment posted.
     */
    private SendPauseStateRunnable mSendPauseStateRunnable = new SendPauseStateRunnable(this);
    private SendTypingStateRunnable mSendTypingStateRunnable = new SendTypingStateRunnable(this);
    private ShowConnectionStateRunnable showConnectionStateRunnable = new ShowConnectionStateRunnable(this);

    /**
     * Implemented by the host activity. onAttach keeps the activity only when it implements this
     * interface; otherwise mChatStateListener stays null.
     */
    public interface ChatStateListener {
        void showConnection(boolean isConnectionEstablished);

        void isChatNetworkAvailable(boolean isChatNetworkAvailable);

        void openGallery();

        void hideKeyBoard();

        void oneToOneChat(User user);

        void removeUserFromGroup(SdkGroup group);
    }

    private ChatStateListener mChatStateListener;
    private ChatMediator mChatMediator;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ChatStateListener) {
            mChatStateListener = (ChatStateListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_chat_fragment, container, false);

        buttonSend = (TextView) view.findViewById(R.id.tv_send);
        textInputEditText = (EditText) view.findViewById(R.id.et_message);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.chat_list_view);
        mNewMessage = view.findViewById(R.id.tv_new_message);
        mRevealView = view.findViewById(R.id.media_support_parent);

        mEndlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener() {
            @Override
            public void onLoadMore(int currentPage) {
                showNewMessage(false);
            }
        };
        // Starts the four-second connecting timer before any room is joined; the first messageMore
        // reply for the current group stops it.
        startConnectingTimer();
        // toString() is part of the mediator name so each fragment instance registers separately;
        // onDestroy removes it by the same string.
        mChatMediator = new ChatMediator(IChatMediator.NAME + toString(), (BaseActivity) getActivity(), this);
        getFacade().registerMediator(mChatMediator);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLayoutManager = new LinearLayoutManager(getActivity());
        // Stacking from the end keeps the newest messages at the bottom of the list.
        mLayoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mNewMessage.setOnClickListener(message);
        // The adapter starts with SdkGroup.SILENCE until initGroup or changeCalls sets the real
        // group.
        mChatAdapter = new ChatAdapter(getActivity(), SdkGroup.SILENCE, this);
        mRecyclerView.setAdapter(mChatAdapter);
        buttonSend.setOnClickListener(clickListener);
        ImageView arrow = (ImageView) view.findViewById(R.id.arrow_up);
        arrow.setColorFilter(ContextCompat.getColor(getActivity(), R.color.c10_black), PorterDuff.Mode.SRC_ATOP);
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                toggleMediaSupport();
            }
        });
        mRevealView.findViewById(R.id.iv_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mChatStateListener.openGallery();
                toggleMediaSupport();
            }
        });
        mRevealView.findViewById(R.id.iv_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ((BaseActivityExtension) getActivity()).takeImage();
                toggleMediaSupport();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are added in onStart and removed in onStop, so scroll and text events are
        // handled only while the fragment is started.
        textInputEditText.addTextChangedListener(messageWatcher);
        // Restores the blue send colour when text remains in the field, since the watcher only
        // recolours after an edit.
        if (textInputEditText.getText().toString().length() > 0) {
            buttonSend.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_text));
        }
        mRecyclerView.addOnScrollListener(mUpEndlessRecyclerOnScrollListener);
        mRecyclerView.addOnScrollListener(mEndlessRecyclerOnScrollListener);
        mRecyclerView.addOnScrollListener(mScrollClass);
    }

    @Override
    public void onStop() {
        mRecyclerView.removeOnScrollListener(mUpEndlessRecyclerOnScrollListener);
        mRecyclerView.removeOnScrollListener(mEndlessRecyclerOnScrollListener);
        mRecyclerView.removeOnScrollListener(mScrollClass);
        textInputEditText.removeTextChangedListener(messageWatcher);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Leaves the room only if one was joined. All three runnables are then removed from the
        // shared handler, because that handler outlives this view.
        if (isChatConnected) {
            mChatMediator.sendNotification("SdkGroupChatLeave", mSdkGroup.getGroup().getGroupId());
        }
        sHandler.removeCallbacks(mSendTypingStateRunnable);
        sHandler.removeCallbacks(mSendPauseStateRunnable);
        sHandler.removeCallbacks(showConnectionStateRunnable);
        // Reset so that a recreated view sends composing again on its first keystroke.
        isSentTwoSecondAgo = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy " + getClass().getSimpleName());
        getFacade().removeMediator(IChatMediator.NAME + toString());
        super.onDestroy();
    }

    /**
     * Switches to a group in every case: it leaves the previous room if there was one, clears the
     * messages, then joins the new room. It needs onViewCreated to have run, since mChatAdapter is
     * used here. Unlike changeCalls, it does not restart the connecting timer.
     */
    public void initGroup(SdkGroup sdkGroup) {
        if (mSdkGroup != null) {
            mChatMediator.sendNotification("SdkGroupChatLeave", mSdkGroup.getGroup().getGroupId());
        }
        // Paging is turned off during the switch, so no older page is requested until a history
        // reply for the new room turns it back on.
        mUpEndlessRecyclerOnScrollListener.setCanLoadMore(false);
        this.mSdkGroup = sdkGroup;
        mChatAdapter.clear();
        mChatAdapter.setSdkGroup(sdkGroup);
        mChatMediator.sendNotification("SdkGroupChatJoinRoom", sdkGroup.getGroup().getGroupId());
        isChatConnected = true;
    }

    /**
     * Requests the next older page. It sends the group id, the jabber room and the count of
     * messages already shown; that count grows with each page, so successive requests differ only
     * in it.
     */
    private void loadHistory() {
        mLogger.d("Load history with size " + mChatAdapter.getMessageCount());
        mChatMediator.sendNotification("SdkGroupChatLoadHistoryMessage",
                new ChatHistory(mSdkGroup.getGroup().getGroupId(),
                        mSdkGroup.getGroup().getJabberRoom(), mChatAdapter.getMessageCount()));
    }

    /**
     * Does the same switch as initGroup, but only when the new group is not equal to the current
     * one, and it also restarts the connecting timer. A current group must already be set, since
     * its room is left first.
     */
    public void changeCalls(SdkGroup sdkGroup) {
        if (!sdkGroup.equals(mSdkGroup)) {
            mChatMediator.sendNotification("SdkGroupChatLeave", mSdkGroup.getGroup().getGroupId());
            mUpEndlessRecyclerOnScrollListener.setCanLoadMore(false);
            mChatAdapter.clear();
            mChatAdapter.setSdkGroup(sdkGroup);
            mSdkGroup = sdkGroup;
            startConnectingTimer();
            mChatMediator.sendNotification("SdkGroupChatJoinRoom", sdkGroup.getGroup().getGroupId());
            isChatConnected = true;
        }
    }

    /**
     * Replaces only the Group inside the current SdkGroup and passes the result to the adapter;
     * mSdkGroup must already be set.
     */
    public void updateGroup(Group group) {
        this.mSdkGroup.setGroup(group);
        mChatAdapter.setSdkGroup(this.mSdkGroup);
    }

    /**
     * Replaces the whole SdkGroup without leaving or joining any room. It may be called before the
     * view exists, which is why the adapter is null-checked.
     */
    public void updateGroup(SdkGroup group) {
        this.mSdkGroup = group;
        if (mChatAdapter != null) {
            mChatAdapter.setSdkGroup(group);
        }
    }

    @Override
    public void messageReceived(ChatMessage message) {
        if (message != null) {
            // Index of the last item before the add. If that item was visible, the user was at the
            // bottom and the list follows the new message; otherwise the badge appears. Example:
            // with 10 items and last visible 9, the list scrolls to 10; with last visible 6, the
            // badge shows.
            int items = mChatAdapter.getItemCount() - 1;
            mChatAdapter.addMessage(message);
            if (mLayoutManager.findLastVisibleItemPosition() == items) {
                mLayoutManager.scrollToPosition(mChatAdapter.getItemCount() - 1);
            } else {
                showNewMessage(true);
            }
        }
    }

    @Override
    public void connectFailed(boolean isFailed) {
        // Inverts the failure flag so the host receives network availability.
        mChatStateListener.isChatNetworkAvailable(!isFailed);
    }

    /**
     * Handles the first history reply for a group: any non-empty page allows further paging, and
     * the list jumps to the bottom. Replies carrying another group id are ignored, which drops
     * late answers after a switch.
     */
    @Override
    public void history(List<ChatMessage> messagesHistory, GroupId groupId) {
        if (mSdkGroup.getGroup().getGroupId().equals(groupId)) {
            boolean canLoadMore = !messagesHistory.isEmpty();
            mLogger.d("setCanLoadMore on 'history': " + canLoadMore);
            mUpEndlessRecyclerOnScrollListener.setCanLoadMore(canLoadMore);
            mChatAdapter.uploadHistory(messagesHistory);
            mLayoutManager.scrollToPosition(mChatAdapter.getItemCount() - 1);
        }
    }

    /**
     * Handles an older page loaded by scrolling up. Paging continues only for a non-empty page
     * whose size is a multiple of CHUNK_SIZE: 25 continues, while 12 or 0 stops. No scroll is done
     * here, so the user's place in the list is kept.
     */
    @Override
    public void historyMore(List<ChatMessage> messagesHistory, GroupId groupId) {
        if (mSdkGroup.getGroup().getGroupId().equals(groupId)) {
            boolean canLoadMore = !messagesHistory.isEmpty();
            mLogger.d("setCanLoadMore on 'historyMore': history is not empty = " + canLoadMore);
            if (canLoadMore) {
                canLoadMore = messagesHistory.size() % CHUNK_SIZE == 0;
                mLogger.d("setCanLoadMore on 'historyMore': history size is page size = " + canLoadMore);
            }
            mUpEndlessRecyclerOnScrollListener.setCanLoadMore(canLoadMore);
            mChatAdapter.uploadHistory(messagesHistory);
        }
    }

    /**
     * Handles the reply after joining a room: it stops the connecting timer and hides the
     * indicator. If messages were already shown, paging stays on; otherwise the same full-page
     * rule as historyMore decides.
     */
    @Override
    public void messageMore(List<ChatMessage> messagesHistory, GroupId groupId) {
        if (mSdkGroup.getGroup().getGroupId().equals(groupId)) {
            stopTimer();
            mChatStateListener.showConnection(false);
            boolean canLoadMore = mChatAdapter.getMessageCount() > 0;
            mLogger.d("setCanLoadMore on 'messageMore': user already got some messages = " + canLoadMore);
            if (!canLoadMore) {
                canLoadMore = !messagesHistory.isEmpty();
                mLogger.d("setCanLoadMore on 'messageMore': history is not empty = " + canLoadMore);
                if (canLoadMore) {
                    canLoadMore = messagesHistory.size() % CHUNK_SIZE == 0;
                    mLogger.d("setCanLoadMore on 'messageMore': history size is page size = " + canLoadMore);
                }
            }
            mUpEndlessRecyclerOnScrollListener.setCanLoadMore(canLoadMore);
            if (!messagesHistory.isEmpty()) {
                mChatAdapter.addMessage(messagesHistory);
                mLayoutManager.scrollToPosition(mChatAdapter.getItemCount() - 1);
            }
            // When the top of the list is already visible, no scroll will fire the upward
            // listener, so the next older page is requested at once.
            if (mLayoutManager.findFirstVisibleItemPosition() == 0) {
                loadHistory();
            }
        }
    }

    /**
     * Updates a message's state and keeps the list at the bottom only if the last item was already
     * in view.
     */
    @Override
    public void userStateUpdate(ChatMessage chatMessage) {
        mChatAdapter.updateState(chatMessage);
        if (mChatAdapter.getItemCount() - 1 <= mLayoutManager.findLastVisibleItemPosition()) {
            mLayoutManager.scrollToPosition(mChatAdapter.getItemCount() - 1);
        }
    }

    /**
     * A failed message not yet in the list is added as if it had been received, which also applies
     * the bottom-or-badge rule; otherwise its row is updated in place. The contains check relies
     * on ChatMessage equality.
     */
    @Override
    public void failedToSend(ChatMessage chatMessage) {
        if (!mChatAdapter.getChatMessages().contains(chatMessage)) {
            messageReceived(chatMessage);
        } else {
            mChatAdapter.updateMessage(chatMessage);
        }
    }

    @Override
    public void resendSucceed(ResendMessageInfo sentUserMessage) {
        mChatAdapter.updateMessage(sentUserMessage);
    }

    @Override
    public void connectionSate(boolean isConnected) {
        // Any connection state report hides the connecting indicator before the network flag is
        // passed on.
        mChatStateListener.showConnection(false);
        mChatStateListener.isChatNetworkAvailable(isConnected);
    }

    @Override
    public void messageDelivered(ChatMessage chatMessage) {
        mChatAdapter.updateMessage(chatMessage);
    }

    @Override
    public void proximitySensor(boolean isNear) {
        if (isNear) hideKeyBoard();
    }

    @Override
    public void mediaProgress(MediaProgress mediaProgress) {
        // The row position is the message index plus one. When the lookup returns -1, the position
        // becomes 0 and nothing is drawn.
        int position = mChatAdapter.getMessagePosition(mediaProgress.getMessageId()) + 1;
        if (position != 0) {
            // Only a row that is currently laid out gets updated; off-screen rows give null, and
            // their progress is not kept here.
            View view = mLayoutManager.findViewByPosition(position);
            if (view != null) {
                ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.media_progress);
                if (progressBar != null) {
                    int progress = (int) mediaProgress.getProgress();
                    // Progress is truncated to int, and a value of 0 or above 99 hides the bar. So
                    // 99.7 becomes 99 and still shows, while 100 hides it.
                    if (progress == 0 || progress > 99) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        Log.d(TAG, "progress " + progress);
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(progress);
                    }
                }
            }
        }
    }

    @Override
    public void chatHistoryLoadFailed() {
        mChatAdapter.loadHistoryFailed();
    }

    @Override
    public void joinOneToOneGroup(SdkGroup group) {
        // Opens GroupCallActivity with the group stored as a parcelable under EXTRA_GROUP.
        Intent intent = new Intent(getActivity(), GroupCallActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("EXTRA_GROUP", group);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onSoftKeyboardHide() {

    }

    @Override
    public void onSoftKeyboardShow() {
        // Posts the scroll to the UI thread, since it touches views.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scrollRecycleDown();
            }
        });
    }

    public void sendMessage(final String messageText) {
        // Blank or whitespace-only text is dropped. Before sending, the list is scrolled to the
        // current last item.
        if (messageText.trim().length() == 0) return;
        Map<String, Object> bodyMap = new HashMap<>();
        bodyMap.put("message", messageText);
        bodyMap.put("groupId", mSdkGroup.getGroup().getGroupId());
        mLayoutManager.scrollToPosition(mChatAdapter.getItemCount() - 1);
        mChatMediator.sendNotification("SdkGroupChatSendMessage", bodyMap);
    }

    /**
     * Called on every non-empty edit. Composing is sent at most once per two seconds, and the
     * pause runnable is pushed back on each call, so paused goes out three seconds after the last
     * keystroke. Example: keystrokes at 0s and 1s send composing once at 0s and paused at 4s.
     */
    public void setOnTextChanged() {
        if (!isSentTwoSecondAgo) {
            mChatMediator.sendNotification("SdkGroupChatStateChange", new ChatStateInfo(mSdkGroup.getGroup().getGroupId(), ChatState.composing));
            isSentTwoSecondAgo = true;
            sHandler.postDelayed(mSendTypingStateRunnable, 2000);
        }
        sHandler.removeCallbacks(mSendPauseStateRunnable);
        sHandler.postDelayed(mSendPauseStateRunnable, 3000);
    }

    public void sendPauseChatState() {
        mChatMediator.sendNotification("SdkGroupChatStateChange",
                new ChatStateInfo(mSdkGroup.getGroup().getGroupId(), ChatState.paused));

    }

    public void setSentTwoSecondAgo(boolean sentTwoSecondAgo) {
        isSentTwoSecondAgo = sentTwoSecondAgo;
    }

    @Override
    public void retryMessage(int clickedPosition) {
        // Shows ErrorMessageDialog for the tapped row position.
        ErrorMessageDialog newFragment = ErrorMessageDialog.newInstance(clickedPosition);
        newFragment.show(getFragmentManager(), "dialog");
    }

    @Override
    public void retryMessage(ChatMessage chatMessage) {
        mChatMediator.sendNotification("SdkGroupChatLeaveReDownloadMessage",
                new ResendMessage(chatMessage, mSdkGroup.getGroup().getGroupId()));
    }

    @Override
    public void oneToOneChat(User user) {
        mChatStateListener.oneToOneChat(user);
    }

    /**
     * Looks up the message by adapter position, so the position must still point at the same row
     * when this runs.
     */
    public void reSendMessage(int clickedPosition) {
        mChatMediator.sendNotification("SdkGroupChatLeaveResendMessage",
                new ResendMessage(mChatAdapter.getMessage(clickedPosition), mSdkGroup.getGroup().getGroupId()));
    }

    @Override
    public void reportUser(final User user, boolean isBan) {
        String title;
        String des;
        if (isBan) {
            title = getString(R.string.ban_user);
            des = getString(R.string.are_you_sure_want_to_ban_user);
        } else {
            title = getString(R.string.report_user);
            des = getString(R.string.are_you_sure_want_to_report_user);
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(des)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mChatMediator.sendNotification("SdkGroupChatReportUser",
                                new ReportUser(user.getUserId(), mSdkGroup.getGroup().getGroupId(),
                                        "Reporting for bad behaviour " + user.getDisplayName()));
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    @Override
    public void removeUser(final User user) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.remove_user)
                .setMessage(R.string.are_you_sure_want_to_remove_user)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The user is removed from the local member list first. Only when that
                        // removal finds the user is the host told and an UpdateGroupRequest sent
                        // carrying that single user id.
                        if (mSdkGroup.getGroup().getUsers().remove(user)) {
                            mChatStateListener.removeUserFromGroup(mSdkGroup);
                            EditGroup editGroup = new EditGroup(mSdkGroup.getGroup());
                            List<UserId> ids = new ArrayList<>();
                            ids.add(user.getUserId());
                            editGroup.setRemoveUserIds(ids);
                            mChatMediator.sendNotification("UpdateGroupRequest", editGroup);
                        }
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    @Override
    public boolean isCanLoadHistory() {
        // Reports the flag that gates upward paging.
        return mUpEndlessRecyclerOnScrollListener.isCanLoadMore();
    }

    @Override
    public void retryHistoryLoad() {
        loadHistory();
    }

    @Override
    public void copyToClipBoard(String text) {
        // Shows a toast and puts the text on the clipboard, labelled with the same string
        // resource.
        Toast.makeText(getActivity(), R.string.copy_to_clip_board, Toast.LENGTH_LONG).show();
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getString(R.string.copy_to_clip_board), text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Hides the keyboard whenever the list scrolls up, which is a negative dy.
     */
    private class ScrollClass extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (dy < 0) {
                hideKeyBoard();
            }
        }
    }

    private ScrollClass mScrollClass = new ScrollClass();
    private EditText textInputEditText;
    private HashMap<String, String> mentionsPatterns;
    private boolean hidden;

    /**
     * Turns the send button grey when the field is empty and blue otherwise; only non-empty edits
     * count as typing.
     */
    private final TextWatcher messageWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() == 0) {
                buttonSend.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));
            } else {
                buttonSend.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_text));
                setOnTextChanged();
            }
        }
    };

    /**
     * Tapping the new-message badge hides it and jumps to the newest message.
     */
    private View.OnClickListener message = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showNewMessage(false);
            mLayoutManager.setSmoothScrollbarEnabled(true);
            mLayoutManager.scrollToPosition(mChatAdapter.getItemCount() - 1);
        }
    };

    /**
     * Sends the text and clears the field. Clearing it fires the watcher, which turns the button
     * grey again.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!textInputEditText.getText().toString().isEmpty()) {
                sendMessage(textInputEditText.getText().toString());
                textInputEditText.setText("");
            }
        }
    };

    // Mention candidates: group members other than the current user under '@', other non one-on-one groups under '#'
    private Map<Character, List<Filterable<String>>> userNames() {
        Map<Character, List<Filterable<String>>> result = new HashMap<>();
        List<Filterable<String>> users = new ArrayList<>();
        int i;
        for (i = 0; i < mSdkGroup.getGroup().getUsers().size(); i++) {
            User user = mSdkGroup.getGroup().getUsers().get(i);
            if (!App.preferenceManager.getCurrentUser().equals(user)) {
                users.add(user);
            }
        }
        result.put('@', users);
        List<Filterable<String>> groups = new ArrayList<>();
        for (i = 0; i < App.preferenceManager.getGroupsList().size(); i++) {
            SdkGroup group = App.preferenceManager.getGroupsList().get(i);
            if (group.getGroup().getType() != Group.GroupType.ONE_ON_ONE && !mSdkGroup.equals(group)) {
                groups.add(group);
            }
        }
        result.put('#', groups);
        return result;
    }

    /**
     * The badge is shown or hidden by scaling it to 1 or 0. The downward listener is enabled only
     * while the badge shows, so reaching the bottom hides it.
     */
    private void showNewMessage(boolean isShow) {
        if (isShow) {
            mEndlessRecyclerOnScrollListener.setCanLoadMore(true);
            mNewMessage.animate().scaleX(1).scaleY(1);
        } else {
            mEndlessRecyclerOnScrollListener.setCanLoadMore(false);
            mNewMessage.animate().scaleX(0).scaleY(0);
        }
    }

    /**
     * When offline, sending is disabled and the button is dimmed to half opacity. Losing the
     * network also hides the indicator and cancels the connecting timer.
     */
    public void isNetworkAvailable(boolean isNetworkAvailable) {
        buttonSend.setEnabled(isNetworkAvailable);
        buttonSend.setAlpha(isNetworkAvailable ? 1f : 0.5f);
        if (!isNetworkAvailable) {
            mChatStateListener.showConnection(false);
            stopTimer();
        }
    }

    public void sendImage(Uri uri, String messageBody) {
        mChatMediator.sendNotification("SdkGroupChatSendImage",
                new MediaMessage(uri, mSdkGroup.getGroup().getGroupId(), ChatMessage.MediaType.IMAGE, messageBody));
    }

    /**
     * Videos use the same send-image notification and are told apart by MediaType.VIDEO.
     */
    public void sendVideo(Uri uri, String messageBody) {
        mChatMediator.sendNotification("SdkGroupChatSendImage",
                new MediaMessage(uri, mSdkGroup.getGroup().getGroupId(), ChatMessage.MediaType.VIDEO, messageBody));
    }

    public void moveDown() {
        // Skips scrolling on an empty list, where the last index would be -1.
        if (mRecyclerView.getAdapter().getItemCount() - 1 != -1)
            mRecyclerView.smoothScrollToPosition(mRecyclerView.getAdapter().getItemCount() - 1);
    }

    public void scrollRecycleDown() {
        // Scrolls down only when the last item is already in view; otherwise the user's reading
        // place is kept.
        if (mLayoutManager.findLastVisibleItemPosition() == mRecyclerView.getAdapter().getItemCount() - 1)
            moveDown();
    }

    private void toggleMediaSupport() {
        // hidden is true while the panel is showing. Opening it on Lollipop or later grows a
        // circle from the left edge at the view's measured height, up to a radius equal to its
        // larger side, over 600 ms. Closing it simply hides the panel.
        if (hidden) {
            mRevealView.setVisibility(View.GONE);
            hidden = false;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int cy = mRevealView.getMeasuredHeight();
                int finalRadius = Math.max(mRevealView.getWidth(), mRevealView.getHeight());

                Animator anim = ViewAnimationUtils.createCircularReveal(mRevealView, 0, cy,
                        0, finalRadius);
                mRevealView.setVisibility(View.VISIBLE);
                anim.setDuration(600);
                anim.start();
            } else {
                mRevealView.setVisibility(View.VISIBLE);
            }
            hidden = true;
        }
    }

    private void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textInputEditText.getWindowToken(), 0);
    }

    private void stopTimer() {
        mLogger.d("stopTimer");
        // Cancels a pending connecting indicator.
        sHandler.removeCallbacks(showConnectionStateRunnable);
    }

    private void startConnectingTimer() {
        mLogger.d("startConnectingTimer");
        // Removes any pending run first, so repeated calls leave a single run due four seconds
        // after the latest call.
        sHandler.removeCallbacks(showConnectionStateRunnable);
        sHandler.postDelayed(showConnectionStateRunnable, 4000L);
    }
}
