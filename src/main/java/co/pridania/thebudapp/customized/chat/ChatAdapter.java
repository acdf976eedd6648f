/*
 * Backs a chat screen's RecyclerView with one list of messages framed by two extra rows: a history
 * header at adapter position 0 and a typing indicator as the last row. Messages are kept oldest
 * first. History pages are prepended, and live or resent messages are appended. Each such change
 * also updates a side list of image and video messages that the media preview opens from. Typing
 * state is tracked per sender and cleared by delayed runnables on a shared main-thread handler.
 * Video thumbnails are decoded on a background executor, cached, and pushed back to the list by
 * posting row refreshes to the main thread.
 */
package co.pridania.thebudapp.customized.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.customized.animation.AVLoadingIndicatorView;
import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.ui.activity.GroupCallActivity;
import co.pridania.thebudapp.ui.activity.MediaPreviewActivity;
import co.pridania.thebudapp.ui.utils.RoundedTransformation;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.chat.ChatMessage;
import com.belravan.client.sdk.dataobjects.chat.ResendMessageInfo;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.belravan.client.sdk.util.Logger;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.FileDescriptor;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smackx.chatstates.ChatState;

/**
 * Adapter positions are offset by the header, so message index i is shown at adapter position i +
 * 1. With 3 messages, position 0 is the header, positions 1 to 3 are messages, and position 4 is
 * the typing row.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {
    private static final String TAG = ChatAdapter.class.getSimpleName();

    /**
     * One static handler on the main looper is shared by every adapter instance. It runs the
     * typing timeouts and the thumbnail refreshes posted from the executor thread.
     */
    private static Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * These four constants are the view types returned by getItemViewType and switched on in
     * onCreateViewHolder; each one selects a different layout.
     */
    private static final int TYPE_MESSAGE_OTHER = 0;
    private static final int TYPE_MESSAGE_MINE = 1;
    private static final int TYPE_TYPING = 2;
    private static final int TYPE_HEADER = 3;

    /**
     * Ordered oldest to newest: uploadHistory inserts older pages at index 0, and addMessage
     * appends at the end.
     */
    private List<ChatMessage> mChatMessages;
    /**
     * Maps each typing sender's id to the display name shown in the typing row. The map's key set
     * decides whether that row is visible.
     */
    private Map<String, String> mTypingUsers;
    private Context mContext;
    private SdkGroup mSdkGroup;
    private LruCache mLruCache;
    /**
     * Local URLs whose thumbnail could not be decoded. bindVideo checks it so that a failed video
     * is not queued for decoding again.
     */
    private Set<String> failedVideos;
    /**
     * Image and video messages that have a local URL, passed whole to the media preview screen. It
     * is sorted by date only when a media item is tapped.
     */
    private ArrayList<ChatMessage> mediaUrls;
    /**
     * A single worker thread, so thumbnails are decoded one at a time in the order they were
     * requested.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * When set, the header row shows the retry button instead of the progress bar.
     */
    private boolean isChatLoadFailed;

    private OnChatHandlerListener mOnChatHandlerListener;

    private Set<Character> patterns;

    /**
     * Adapter position of the row whose delivery state is forced visible, or -1 when no row is
     * expanded.
     */
    private int expandedPosition = -1;
    /**
     * Read once at construction; it decides which messages count as the current user's own.
     */
    private final String currentUserId;

    private Logger logger = new Logger(this);

    /**
     * Requires the preference manager to already hold a current user, because its id is read here
     * without a null check.
     */
    public ChatAdapter(Context context,
                       SdkGroup sdkGroup,
                       OnChatHandlerListener onChatHandlerListener) {
        currentUserId = App.preferenceManager.getCurrentUser().getUserId().getIdentifier();
        mLruCache = new LruCache(context);
        mTypingUsers = new HashMap<>();
        mChatMessages = new ArrayList<>();
        failedVideos = new HashSet<>();
        mediaUrls = new ArrayList<>();
        mSdkGroup = sdkGroup;
        mContext = context;
        mOnChatHandlerListener = onChatHandlerListener;

        patterns = new HashSet<>();
        initPatterns();

    }

    /**
     * Fills the character set with three characters.
     */
    private void initPatterns() {
        patterns.add('@');
        patterns.add('#');
        patterns.add('/');
    }

    /**
     * Prepends an older page of history. An empty page still refreshes the header, so the header
     * can drop its spinner once the listener reports that no more history can be loaded.
     */
    public void uploadHistory(List<ChatMessage> chatMessages) {
        isChatLoadFailed = false;
        if (chatMessages.isEmpty()) {
            notifyItemChanged(0);
        } else {
            ArrayList<ChatMessage> media = new ArrayList<>();
            // The header is refreshed before the insert, while it is still at position 0 and the
            // old rows have not yet shifted.
            notifyItemChanged(0);
            mChatMessages.addAll(0, chatMessages);
            // The range starts at 1 because the header occupies position 0. For example, 10 older
            // messages become positions 1 to 10 and push the existing messages down by 10.
            notifyItemRangeInserted(1, chatMessages.size());

            // Media messages from the page go to the front of the media list, in page order.
            // Messages already in that list are skipped so the list has no duplicates.
            for (ChatMessage chatMessage : chatMessages) {
                if (chatMessage.getMediaType() == ChatMessage.MediaType.IMAGE
                        || chatMessage.getMediaType() == ChatMessage.MediaType.VIDEO) {
                    if (!TextUtils.isEmpty(chatMessage.getLocalUrl()) &&
                            !mediaUrls.contains(chatMessage)) {
                        media.add(chatMessage);
                    }
                }
            }

            if (!media.isEmpty()) {
                mediaUrls.addAll(0, media);
            }

        }
    }

    /**
     * Replaces a failed message with its resent copy. The old entry is removed wherever it sits,
     * and the new one is appended at the end like any new message.
     */
    public void updateMessage(ResendMessageInfo chatMessage) {
        int position = -1;
        ChatMessage oldMessage = chatMessage.getOldFailedMessage();
        for (int i = 0; i < mChatMessages.size(); i++) {
            // Matches by id, not by object, because the failed message the listener holds may be a
            // different instance from the one in the list.
            if (mChatMessages.get(i).getId().equals(oldMessage.getId())) {
                position = i;
                break;
            }
        }
        if (position != -1) {
            if (oldMessage.isMedia()) {
                mediaUrls.remove(oldMessage);
            }
            mChatMessages.remove(position);
            // The removal notice uses position + 1 to skip the header; notifying index i would
            // animate the wrong row.
            notifyItemRemoved(position + 1);
        }
        // Runs even when the old message was not found, so the resent copy is always shown.
        addMessage(chatMessage.getNewSentMessage());
    }

    /**
     * Swaps in a newer copy of a message that has the same id, for example after its delivery
     * status changes, and redraws only that row.
     */
    public void updateMessage(ChatMessage message) {
        int position = -1;
        // The search runs from the newest message backwards, since updates most often concern
        // recent messages. The first match found is the latest one with that id.
        for (int i = mChatMessages.size() - 1; i >= 0; i--) {
            if (mChatMessages.get(i).getId().equals(message.getId())) {
                position = i;
                break;
            }
        }

        if (position != -1) {
            mChatMessages.set(position, message);
            notifyItemChanged(position + 1);
        }

        // A media message may gain its local URL only through an update, so it is added to the
        // media list here if it is not already there.
        if (message.getMediaType() == ChatMessage.MediaType.IMAGE
                || message.getMediaType() == ChatMessage.MediaType.VIDEO) {
            if (!TextUtils.isEmpty(message.getLocalUrl()) &&
                    !mediaUrls.contains(message)) {
                mediaUrls.add(message);
            }
        }

    }

    /**
     * Called when a history page fails to load. It makes the header show the retry button.
     */
    public void loadHistoryFailed() {
        logger.d("-loadHistoryFailed-");
        isChatLoadFailed = true;
        notifyItemChanged(0);
    }

    /**
     * Appends one live message and feeds its chat state into the typing tracker. Messages with no
     * body are dropped entirely, including their typing state.
     */
    public void addMessage(ChatMessage chatMessage) {
        if (chatMessage == null || chatMessage.getBody() == null) return;

        if (chatMessage.getMediaType() == ChatMessage.MediaType.IMAGE
                || chatMessage.getMediaType() == ChatMessage.MediaType.VIDEO) {
            if (!TextUtils.isEmpty(chatMessage.getLocalUrl()) &&
                    !mediaUrls.contains(chatMessage)) {
                mediaUrls.add(chatMessage);
            }
        }

        // The typing state is applied before the insert. The typing row's position is read from
        // getItemCount while the new message is not yet counted.
        updateState(chatMessage);
        int size = mChatMessages.size();
        mChatMessages.add(chatMessage);

        // With an empty list the first message lands at position 1, just after the header.
        if (size == 0) {
            notifyItemInserted(1);
        } else {
            // After the add, with k + 1 messages, the count is k + 3. The previous last message at
            // position k is redrawn because its avatar and delivery-state visibility depend on the
            // next sender. The new message is inserted at position k + 1. For example, going from
            // 3 to 4 messages redraws 3 and inserts 4.
            notifyItemChanged(getItemCount() - 3);
            notifyItemInserted(getItemCount() - 2);
        }
    }

    /**
     * Returns the adapter's own list, so a caller that changes it bypasses the adapter's change
     * notifications.
     */
    public List<ChatMessage> getChatMessages() {
        return mChatMessages;
    }

    /**
     * Takes a message index, not an adapter position.
     */
    public ChatMessage getMessage(int position) {
        return mChatMessages.get(position);
    }

    /**
     * Bulk load of messages. Every media item with a local URL is added at the front of the media
     * list with no duplicate check; that list's order is restored by sorting when media is opened.
     */
    public void addMessage(List<ChatMessage> chatMessages) {
        if (chatMessages == null || chatMessages.isEmpty()) return;

        for (ChatMessage chatMessage : chatMessages) {
            if (chatMessage.getMediaType() == ChatMessage.MediaType.IMAGE
                    || chatMessage.getMediaType() == ChatMessage.MediaType.VIDEO) {
                if (!TextUtils.isEmpty(chatMessage.getLocalUrl())) {
                    mediaUrls.add(0, chatMessage);
                }
            }
        }

        // A batch of exactly 25 replaces the whole list and redraws everything. Any other size is
        // appended after the current messages.
        if (chatMessages.size() == 25) {
            mChatMessages.clear();
            mChatMessages.addAll(chatMessages);
            notifyDataSetChanged();
        } else {
            int size = mChatMessages.size();
            mChatMessages.addAll(chatMessages);
            // The insert starts at size + 1 because of the header. For example, 5 existing
            // messages plus 3 new ones inserts positions 6 to 8.
            notifyItemRangeInserted(size + 1, chatMessages.size());
        }

    }

    /**
     * Updates the typing map from a message's chat state. Composing adds the sender and schedules
     * removal; active or paused removes the sender at once. Any other state leaves the map
     * unchanged.
     */
    public void updateState(ChatMessage message) {
        if (message.getChatState() == ChatState.composing) {
            if (!mTypingUsers.containsKey(message.getSenderID())) {
                mTypingUsers.put(message.getSenderID(), message.getSenderName());
                // The last adapter position is always the typing row, so refreshing it redraws the
                // list of names.
                notifyItemChanged(getItemCount() - 1);
                // The interned sender id is the Handler token, the same object for every message
                // of the sender. The runnable clears this sender's typing entry 3000 ms after the
                // last composing state unless a newer composing message reschedules it first.
                sHandler.postAtTime(new TypingRunnable(message.getSenderID(), this),
                        message.getSenderID().intern(),
                        SystemClock.uptimeMillis() + 3000);
            } else {
                // A sender who is already typing keeps the same displayed text, so only the timer
                // is reset. Pending runs for this sender are cancelled first, which leaves at most
                // one timeout queued per sender.
                sHandler.removeCallbacksAndMessages(message.getSenderID().intern());
                sHandler.postAtTime(new TypingRunnable(message.getSenderID(), this),
                        message.getSenderID().intern(),
                        SystemClock.uptimeMillis() + 3000);
            }
        } else if (message.getChatState() == ChatState.active
                || message.getChatState() == ChatState.paused) {
            // Only redraws when the sender was actually listed, so repeated active or paused
            // states cause no extra redraws.
            if (mTypingUsers.containsKey(message.getSenderID())) {
                mTypingUsers.remove(message.getSenderID());
                notifyItemChanged(getItemCount() - 1);
            }
        }
    }

    /**
     * Inflates one of four layouts but always wraps it in the same ViewHolder type. A view type
     * outside the four constants falls through and yields a null holder.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        ViewHolder vh = null;
        switch (viewType) {
            case TYPE_MESSAGE_OTHER: {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.chat_message_other, parent, false);
                vh = new ViewHolder(v);
                break;
            }
            case TYPE_MESSAGE_MINE: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message_mine, parent, false);
                vh = new ViewHolder(v);
                break;
            }
            case TYPE_TYPING: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_typing_layout, parent, false);
                vh = new ViewHolder(v);
                break;
            }
            case TYPE_HEADER: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_chat_list_view, parent, false);
                vh = new ViewHolder(v);
                break;
            }
        }
        return vh;
    }

    /**
     * Binds one of three kinds of row by view type. Message rows use index position - 1 to reach
     * the list, and that index is what the time, name, avatar and delivery helpers take.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        int type = getItemViewType(position);
        // Typing row: the whole row is hidden when nobody is typing, so it takes no visible space
        // at the bottom of the list.
        if (type == TYPE_TYPING) {
            if (!mTypingUsers.isEmpty()) {
                holder.typeContent.setVisibility(View.VISIBLE);
                holder.mAVLoadingIndicatorView.setVisibility(View.VISIBLE);
                holder.messageTyping.setVisibility(View.VISIBLE);
                holder.mAVLoadingIndicatorView.setVisibility(View.VISIBLE);
                holder.messageTyping.setText(getTypingUsers());
            } else {
                holder.typeContent.setVisibility(View.GONE);
                holder.mAVLoadingIndicatorView.setVisibility(View.GONE);
                holder.messageTyping.setVisibility(View.GONE);
            }
        } else if (type == TYPE_HEADER) {
            // Header row: in the failed state it shows retry. Otherwise the spinner stays visible
            // only while the listener says more history can be loaded.
            if (isChatLoadFailed) {
                holder.mProgressBar.setVisibility(View.GONE);
                holder.content.setVisibility(View.VISIBLE);
                holder.retryButton.setVisibility(View.VISIBLE);
                holder.retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is cleared and the header redrawn before the reload is
                        // requested, so the spinner replaces the retry button at once.
                        isChatLoadFailed = false;
                        notifyItemChanged(0);
                        mOnChatHandlerListener.retryHistoryLoad();
                    }
                });
            } else {
                holder.retryButton.setVisibility(View.GONE);
                if (mOnChatHandlerListener.isCanLoadHistory()) {
                    holder.mProgressBar.setVisibility(View.VISIBLE);
                    holder.content.setVisibility(View.VISIBLE);
                } else {
                    holder.mProgressBar.setVisibility(View.GONE);
                    holder.content.setVisibility(View.GONE);
                }
            }
        } else {
            // Holders are recycled, so every listener and visibility below is set again on each
            // bind rather than left from a previous message.
            final ChatMessage chatMessage = mChatMessages.get(position - 1);
            // Only layouts that contain a profile image get this listener. The member menu is
            // offered only in groups that are not one-on-one and only when the sender is known.
            if (holder.mCircleImageView != null) {
                holder.mCircleImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mSdkGroup != null
                                && mSdkGroup.getGroup().getType() != Group.GroupType.ONE_ON_ONE
                                && chatMessage.getSenderID() != null) {
                            showPopupMenu(v, chatMessage.getSenderID());
                        }
                    }
                });
            }


            // Exactly one of the three bind helpers resets the content views for the message's
            // media type. Any other type leaves the recycled views as they were.
            if (chatMessage.getMediaType() == ChatMessage.MediaType.IMAGE) {
                bindImage(chatMessage, holder);
            } else if (chatMessage.getMediaType() == ChatMessage.MediaType.VIDEO) {
                bindVideo(chatMessage, holder);
            } else if (chatMessage.getMediaType() == ChatMessage.MediaType.TEXT) {
                bindText(chatMessage, holder);
            }

            switch (type) {
                case TYPE_MESSAGE_OTHER:
                    // A failed incoming message shows a retry icon, and the callback receives the
                    // message itself.
                    if (chatMessage.getDeliveryStatus() == ChatMessage.DeliveryStatus.FAILED_TO_SEND) {
                        holder.messageState.setVisibility(View.VISIBLE);
                        holder.messageState.setText(R.string.fail_to_download);
                        holder.messageError.setVisibility(View.VISIBLE);
                        holder.progress.setVisibility(View.GONE);
                        holder.messageAction.setVisibility(View.GONE);
                        holder.messagePhoto.setImageBitmap(null);
                        holder.messageError.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mOnChatHandlerListener.retryMessage(chatMessage);
                                    }
                                });
                        holder.messageState.setTextColor(
                                ContextCompat.getColor(mContext, R.color.red_v3));
                        // These early returns skip setting the time, the expansion state and the
                        // delivery-state logic, so the red failure text stays visible.
                        return;
                    } else {
                        holder.messageState.setVisibility(View.GONE);
                        holder.messageError.setVisibility(View.GONE);
                        setUserPicture(chatMessage.getSenderID(), holder.mCircleImageView, position - 1);
                        setSenderName(chatMessage.getSenderID(), holder.senderName, position - 1);
                        holder.senderName.setText(chatMessage.getSenderName());
                        holder.messageState.setTextColor(
                                ContextCompat.getColor(mContext, R.color.black_light_v3));
                    }
                    break;
                case TYPE_MESSAGE_MINE:
                    // A failed outgoing message passes a list index to the listener. The index is
                    // read from getAdapterPosition at tap time, so it stays correct if rows above
                    // have shifted since the bind.
                    if (chatMessage.getDeliveryStatus() == ChatMessage.DeliveryStatus.FAILED_TO_SEND) {
                        holder.messageState.setVisibility(View.VISIBLE);
                        holder.messageState.setText(R.string.not_delivered);
                        holder.messageError.setVisibility(View.VISIBLE);
                        holder.messageError.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Subtracting 1 turns the adapter position into a list
                                        // index by removing the header offset.
                                        mOnChatHandlerListener.retryMessage(holder.getAdapterPosition() - 1);
                                    }
                                });
                        holder.messageState.setTextColor(
                                ContextCompat.getColor(mContext, R.color.red_v3));
                        return;
                    } else {
                        holder.messageError.setVisibility(View.GONE);
                        holder.messageState.setText(getDeliveryState(chatMessage.getDeliveryStatus()));
                        holder.messageState
                                .setTextColor(ContextCompat.getColor(mContext, R.color.black_light_v3));
                    }
                    break;
            }

            // Time, sender-name and avatar helpers all compare with neighbouring list indexes to
            // group runs of messages.
            setTime(holder.messageTime, chatMessage, position - 1);

            // Expansion is compared in adapter positions, because expandedPosition is set from
            // getAdapterPosition in ViewHolder.onClick.
            boolean isExpanded = (position == expandedPosition);

            if (isExpanded) {
                holder.messageState.setVisibility(View.VISIBLE);
            } else {
                holder.messageState.setVisibility(View.GONE);
            }

            // The final visibility of the state text comes from this call. It shows the text when
            // the row is expanded, when it is the last message, or when the next message is from a
            // different sender.
            setDeliveryStatus(holder.messageState, chatMessage.getSenderID(), position - 1 , isExpanded);
        }

    }

    /**
     * Counts only messages, excluding the header and typing rows.
     */
    public int getMessageCount() {
        return mChatMessages.size();
    }

    /**
     * Adds two rows for the header and the typing indicator, so an empty chat still has 2 rows.
     */
    @Override
    public int getItemCount() {
        return mChatMessages.size() + 1 + 1;
    }

    /**
     * Returns a list index, not an adapter position, or -1 when no message has the id. With
     * duplicate ids the newest match wins, because the search runs backwards.
     */
    public int getMessagePosition(String messageId) {
        for (int i = mChatMessages.size() - 1; i >= 0; i--) {
            if (mChatMessages.get(i).getId().equals(messageId)) {
                return i;
            }
        }
        return -1;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    /**
     * The typing check comes before the header check. With no messages the count is 2, so position
     * 1 is the typing row and position 0 is the header.
     */
    @Override
    public int getItemViewType(int position) {
        int type;
        if (position == getItemCount() - 1) {
            type = TYPE_TYPING;
        } else if (isPositionHeader(position)) {
            type = TYPE_HEADER;
        } else {
            // A message with a null sender id is always shown as someone else's.
            ChatMessage item = mChatMessages.get(position - 1);
            type = item.getSenderID() != null && item.getSenderID().equals(currentUserId)
                    ? TYPE_MESSAGE_MINE
                    : TYPE_MESSAGE_OTHER;
        }
        return type;
    }

    /**
     * Shows an image message. A missing local URL means the media is not yet available, so a
     * placeholder background and spinner are shown instead of a picture.
     */
    private void bindImage(ChatMessage chatMessage, ViewHolder holder) {
        holder.messagePhoto.setVisibility(View.VISIBLE);
        holder.messageText.setVisibility(View.GONE);
        holder.messageVideo.setVisibility(View.GONE);
        holder.videoLayout.setVisibility(View.VISIBLE);
        holder.messageAction.setVisibility(View.GONE);
        holder.mediaContent.setVisibility(View.VISIBLE);


        if (chatMessage.getLocalUrl() == null) {
            holder.progress.setVisibility(View.VISIBLE);
            holder.messagePhoto.setImageDrawable(null);
            holder.messagePhoto.setBackground(ContextCompat.getDrawable(mContext, R.drawable.chat_background));
        } else {
            logger.d(chatMessage.getLocalUrl());
            if (holder.messageState != null)
                holder.messageState.setVisibility(View.GONE);
            holder.progress.setVisibility(View.GONE);
            holder.uploadProgress.setVisibility(View.GONE);
            holder.messagePhoto.setBackground(null);
            // Tapping opens the preview at this message's place in the date-sorted media list. If
            // the message is not in that list, no position extra is added.
            holder.messagePhoto.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!mediaUrls.isEmpty()) {
                                // The media list is sorted only here, so its order is correct when
                                // the preview opens even though additions may be out of order.
                                Collections.sort(mediaUrls, new TimeStampComparator());
                                int position = findMediaPosition(chatMessage);


                                Intent mediaIntent = new Intent(
                                        mContext, MediaPreviewActivity.class);
                                mediaIntent.putParcelableArrayListExtra(
                                        "extra_media", mediaUrls);
                                if (position != -1) {
                                    mediaIntent.putExtra(
                                            "extra_media_position",
                                            position);
                                }
                                mContext.startActivity(mediaIntent);
                            }
                        }
                    });

            // Bare file paths need a scheme before Picasso can load them.
            String path = prepareUrl(chatMessage.getLocalUrl());
            Log.d(TAG, "position: " + holder.getAdapterPosition() + " Path:" + path);
            // The image is scaled and cropped to 250 by 200 dp with rounded corners, the same size
            // DownloadThumbnail uses for video thumbnails.
            Picasso.with(mContext)
                    .load(path)
                    .placeholder(R.drawable.chat_background)
                    .resize(Utils.dpToPx(250), Utils.dpToPx(200))
                    .centerCrop()
                    .transform(new RoundedTransformation(Utils.dpToPx(18), 0))
                    .into(holder.messagePhoto);

        }

        // Default captions are compared without regard to case and are not shown, so only a
        // caption the user typed appears under the image.
        if (TextUtils.isEmpty(chatMessage.getBody())
                || chatMessage.getBody().equalsIgnoreCase("shared photo")
                || chatMessage.getBody().equalsIgnoreCase("sent photo")) {
            holder.mediaDescription.setVisibility(View.GONE);
        } else {
            holder.mediaDescription.setVisibility(View.VISIBLE);
            holder.mediaDescription.setText(chatMessage.getBody());
        }
    }

    /**
     * Shows a video message's thumbnail from the cache. If no thumbnail is cached and decoding has
     * not failed before, decoding is queued on the executor, and the row shows a spinner until
     * that finishes.
     */
    private void bindVideo(ChatMessage chatMessage, ViewHolder holder) {
        holder.mediaContent.setVisibility(View.VISIBLE);
        holder.messageText.setVisibility(View.GONE);
        holder.messagePhoto.setVisibility(View.GONE);
        holder.videoLayout.setVisibility(View.VISIBLE);
        holder.messageVideo.setVisibility(View.VISIBLE);
        holder.messageVideo.setBackground(null);
        holder.messageVideo.setImageDrawable(null);

        if (chatMessage.getLocalUrl() == null) {
            holder.messageVideo.setBackground(
                    ContextCompat.getDrawable(mContext, R.drawable.chat_background));
            holder.progress.setVisibility(View.VISIBLE);
            holder.messageAction.setVisibility(View.GONE);
        } else {
            logger.d(chatMessage.getLocalUrl());
            // The cache key is the raw local URL, which is the same string DownloadThumbnail
            // stores under.
            Bitmap videoThumbnail = mLruCache.get(chatMessage.getLocalUrl());
            if (videoThumbnail != null) {
                holder.progress.setVisibility(View.GONE);
                holder.messageAction.setVisibility(View.VISIBLE);
                holder.messageVideo.setImageBitmap(videoThumbnail);
                holder.messageVideo.setBackground(null);
            } else {
                // A known failure shows the play icon over the plain background without retrying
                // the decode.
                if (failedVideos.contains(chatMessage.getLocalUrl())) {
                    holder.progress.setVisibility(View.GONE);
                    holder.messageVideo.setBackground(
                            ContextCompat.getDrawable(mContext, R.drawable.chat_background));
                    holder.messageAction.setVisibility(View.VISIBLE);
                } else {
                    holder.messageVideo.setImageDrawable(null);
                    holder.messageVideo.setBackground(
                            ContextCompat.getDrawable(mContext, R.drawable.chat_background));
                    holder.progress.setVisibility(View.VISIBLE);
                    holder.messageAction.setVisibility(View.GONE);
                    // The adapter position captured here is the row that is refreshed when
                    // decoding ends. Rebinding the row before that finishes queues another decode
                    // for the same URL.
                    mExecutor.execute(new DownloadThumbnail(
                            chatMessage.getLocalUrl(), holder.getAdapterPosition()));
                }
            }
            // The play handler and the hidden upload bar apply only when a local URL exists.
            // Without one, the earlier reset has already cleared the image.
            holder.uploadProgress.setVisibility(View.GONE);
            holder.messageVideo.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!mediaUrls.isEmpty()) {
                                Collections.sort(mediaUrls, new TimeStampComparator());
                                int position = findMediaPosition(chatMessage);

                                Intent mediaIntent = new Intent(
                                        mContext, MediaPreviewActivity.class);
                                mediaIntent.putParcelableArrayListExtra(
                                        "extra_media", mediaUrls);
                                if (position != -1) {
                                    mediaIntent.putExtra(
                                            "extra_media_position",
                                            position);
                                }
                                mContext.startActivity(mediaIntent);
                            }
                        }
                    });
        }

        // Same caption rule as for images, but with the video default texts.
        if (TextUtils.isEmpty(chatMessage.getBody())
                || chatMessage.getBody().equalsIgnoreCase("shared video")
                || chatMessage.getBody().equalsIgnoreCase("sent video")) {
            holder.mediaDescription.setVisibility(View.GONE);
        } else {
            holder.mediaDescription.setVisibility(View.VISIBLE);
            holder.mediaDescription.setText(chatMessage.getBody());
        }
    }

    /**
     * True only when the current user's id equals the group creator's id. It is false whenever the
     * group or the current user is unknown.
     */
    private boolean isOwner() {
        if (mSdkGroup != null
                && mSdkGroup.getGroup() != null && currentUserId != null) {
            UserId creatorId = mSdkGroup.getGroup().getCreatorId();
            return currentUserId.equals(creatorId.getIdentifier());
        }
        return false;
    }

    /**
     * Shows the menu only for a sender found among the group's users. The group creator gets a
     * different menu from other members.
     */
    private void showPopupMenu(View v, String id) {
        User sdkUser = findUser(id);
        if (sdkUser != null) {
            PopupMenu popup = new PopupMenu(mContext, v);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(isOwner()
                            ? R.menu.chat_owner_menu : R.menu.chat_member_menu,
                    popup.getMenu());
            popup.setOnMenuItemClickListener(new MyMenuItemClickListener(sdkUser));
            popup.show();
        }
    }

    /**
     * Linear scan of the group's users by id; it returns null if no user has that id. mSdkGroup
     * and its group must be set, because both are dereferenced directly.
     */
    public User findUser(String id) {
        for (User sdkUser : mSdkGroup.getGroup().getUsers()) {
            if (sdkUser.getUserId().getIdentifier().equals(id)) {
                return sdkUser;
            }
        }
        return null;
    }

    private String prepareUrl(String url) {
        return !(url.contains("file://") || url.contains("content://"))
                ? "file://" + url
                : url;
    }

    /**
     * Shows a text message and hides every media view that a recycled holder may still show from
     * an image or video message.
     */
    private void bindText(final ChatMessage chatMessage, ViewHolder holder) {
        holder.mediaContent.setVisibility(View.GONE);
        holder.messageAction.setVisibility(View.GONE);
        holder.messageText.setVisibility(View.VISIBLE);
        // A long press copies the message body through the listener and consumes the event.
        holder.messageText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mOnChatHandlerListener.copyToClipBoard(chatMessage.getBody());
                return true;
            }
        });
        holder.videoLayout.setVisibility(View.GONE);
        holder.messageVideo.setVisibility(View.GONE);
        holder.messagePhoto.setVisibility(View.GONE);
        holder.progress.setVisibility(View.GONE);
        holder.uploadProgress.setVisibility(View.GONE);
        holder.mediaDescription.setVisibility(View.GONE);

        bindMention(chatMessage, holder);
    }

    /**
     * Sets the body as plain text.
     */
    private void bindMention(ChatMessage chatMessage, ViewHolder holder) {
        holder.messageText.setText(chatMessage.getBody());
    }

    /**
     * Joins the typing users' names into one line. Two names give "X, Y are typing" and one name
     * gives "X is typing". Names come out in HashMap order, which is not the order they started
     * typing.
     */
    private String getTypingUsers() {

        String typing = "";
        Set<Map.Entry<String, String>> entries = mTypingUsers.entrySet();
        Iterator<Map.Entry<String, String>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            typing += entry.getValue();
            // A comma goes between names and a space after the last one, so the verb phrase is
            // separated by one space.
            typing += (iterator.hasNext()) ? ", " : " ";
        }
        typing += (mTypingUsers.size() > 1) ? "are typing" : "is typing";

        return typing;
    }

    /**
     * Takes a list index. A timestamp is shown at the start of the list and whenever more than
     * five minutes have passed since the previous message.
     */
    private void setTime(TextView time, ChatMessage chatMessage, int position) {
        if (chatMessage.getDate() == null) {
            time.setVisibility(View.GONE);
        } else if (position <= 1 || position >= mChatMessages.size()) {
            time.setVisibility(View.VISIBLE);
            time.setText(DateUtils.getRelativeTimeSpanString(chatMessage.getDate(),
                    System.currentTimeMillis(),
                    1000,
                    DateUtils.FORMAT_ABBREV_ALL).toString());
            setTimeText(time, chatMessage.getDate(), System.currentTimeMillis());
        } else {
            // Requires both messages to have a date, because the dates are subtracted directly.
            ChatMessage previousChat = mChatMessages.get(position - 1);
            long diff = chatMessage.getDate() - previousChat.getDate();
            // The limit is 300000 ms. For example, messages at 10:00 and 10:06 differ by 360000
            // ms, so the later one shows its time.
            if (diff > 1000 * 60 * 5) {
                time.setVisibility(View.VISIBLE);
                setTimeText(time, chatMessage.getDate(), System.currentTimeMillis());
            } else {
                time.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the name only at the start of a run of messages from the same sender. Indexes 0 and 1
     * always show it.
     */
    private void setSenderName(String senderId, TextView textView, int position) {
        if (senderId == null || senderId.isEmpty()) {
            textView.setVisibility(View.GONE);
        } else {
            // Compares with the previous message's sender. For example, three messages in a row
            // from one sender show the name only on the first.
            if (position > 1
                    && senderId.equals(mChatMessages.get(position - 1).getSenderID())) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Takes a list index. The delivery state shows on the last message of each sender's run, on
     * the very last message, and on any expanded row.
     */
    private void setDeliveryStatus(TextView textView, String senderId, int position,
                                   boolean isExpanded) {
        if (senderId == null || senderId.isEmpty()) {
            textView.setVisibility(View.GONE);
        } else {
            // The checks are evaluated in order, and the bounds check comes before get(position +
            // 1), so the last message never reads past the end of the list.
            if (isExpanded
                    || position >= mChatMessages.size() - 1
                    || !senderId.equals(mChatMessages.get(position + 1).getSenderID())) {
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the avatar only on the last message of a run from the same sender. Earlier messages in
     * the run hide it while keeping its space, so the bubbles stay aligned.
     */
    private void setUserPicture(String senderId, ImageView imageView, int position) {
        if (senderId == null
                || senderId.isEmpty()
                || mSdkGroup == null
                || mSdkGroup.getGroup().getUsers().isEmpty()) {
            // Falls back to the default avatar when the sender or the group's users are unknown.
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_default_user_avatar));
        } else {
            // INVISIBLE rather than GONE keeps the avatar's space in the layout.
            if (position < mChatMessages.size() - 1
                    && senderId.equals(mChatMessages.get(position + 1).getSenderID())) {
                imageView.setVisibility(View.INVISIBLE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                // Loads the picture of the first group user whose id matches the sender. If no
                // user matches, the recycled image is left as it was.
                for (User sdkUser : mSdkGroup.getGroup().getUsers()) {
                    if (sdkUser.getUserId().getIdentifier().equals(senderId)) {
                        Picasso.with(mContext)
                                .load(sdkUser.getPicture() == null ? null : sdkUser.getPicture().getUrlString())
                                .placeholder(R.drawable.default_user_avatar)
                                .into(imageView);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Empties the messages and the typing map and redraws everything. The media list, the
     * failed-thumbnail set and the expanded position are kept.
     */
    public void clear() {
        mChatMessages.clear();
        mTypingUsers.clear();
        notifyDataSetChanged();
    }

    /**
     * Only swaps the reference; rows already bound are not redrawn.
     */
    public void setSdkGroup(SdkGroup sdkGroup) {
        mSdkGroup = sdkGroup;
    }

    public static Uri getStreamExtra(Uri streamUri) {
        if (streamUri.getAuthority().equals("com.google.android.apps.photos.contentprovider")
                && streamUri.toString().endsWith("/ACTUAL")) {
            String[] split = streamUri.toString().split("/");
            // At least four segments are needed before the second-to-last one is used as the inner
            // URI.
            if (split.length > 3) {
                streamUri = Uri.parse(URLDecoder.decode(split[split.length - 2]));
            }
        }
        return streamUri;
    }

    /**
     * Exposes the live map so TypingRunnable can remove senders from a static context.
     */
    public Map<String, String> getTyping() {
        return mTypingUsers;
    }


    /**
     * Maps a delivery status to its label. Ready and sending share one label, and any status not
     * listed yields an empty string.
     */
    private String getDeliveryState(ChatMessage.DeliveryStatus deliveryStatus) {
        String text = "";
        switch (deliveryStatus) {
            case READY:
            case SENDING:
                text = mContext.getString(R.string.sending);
                break;
            case SENT:
                text = mContext.getString(R.string.sent);
                break;
            case FAILED_TO_SEND:
                text = mContext.getString(R.string.failed_to_send);
                break;
            case DELIVERED:
                text = mContext.getString(R.string.delivered);
                break;

        }
        return text;
    }

    /**
     * Shows the now label for gaps under 10000 ms. Otherwise it shows a relative span, with a
     * resolution small enough that seconds can appear.
     */
    private void setTimeText(TextView textView, long timeFrom, long timeTo) {
        if (timeTo - timeFrom < 10000) {
            textView.setText(R.string.now);
        } else {
            textView.setText(DateUtils.getRelativeTimeSpanString(
                    timeFrom,
                    timeTo,
                    10L).toString());
        }
    }

    /**
     * Looks up the message in the media list with equals and returns -1 if it is absent. The
     * caller then omits the position extra.
     */
    private int findMediaPosition(ChatMessage chatMessage) {
        return mediaUrls.indexOf(chatMessage);
    }

    /**
     * Asks for confirmation before opening the group call screen for the given group. Yes passes
     * the group under EXTRA_GROUP; no just closes the dialog.
     */
    private void switchToGroupDialog(final SdkGroup sdkGroup) {
        String title = mContext.getString(R.string.switch_group);
        String description = mContext.getString(R.string.are_you_sure_want_to_switch_group);
        new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(description)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(mContext, GroupCallActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("EXTRA_GROUP", sdkGroup);
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * One holder type serves all four layouts. Each view field is looked up by id and is null when
     * the inflated layout lacks that view, which is why some binds check for null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CircleImageView mCircleImageView;
        ImageView messageError;
        ImageView messageAction;
        ImageView messagePhoto;
        ImageView messageVideo;
        TextView messageText;
        TextView senderName;
        TextView messageTime;
        TextView messageState;
        FrameLayout videoLayout;
        ProgressBar progress;
        ProgressBar uploadProgress;
        AVLoadingIndicatorView mAVLoadingIndicatorView;
        View typeContent;
        TextView messageTyping;
        ProgressBar mProgressBar;
        Button retryButton;
        View mediaContent;
        TextView mediaDescription;
        View content;

        public ViewHolder(View itemView) {
            super(itemView);

            // The whole row is clickable, which toggles whether its delivery state is expanded.
            itemView.setOnClickListener(this);
            mCircleImageView = (CircleImageView) itemView.findViewById(R.id.profile_image);
            messageError = (ImageView) itemView.findViewById(R.id.iv_message_error);
            messageAction = (ImageView) itemView.findViewById(R.id.iv_play);
            messagePhoto = (ImageView) itemView.findViewById(R.id.iv_image);
            messageVideo = (ImageView) itemView.findViewById(R.id.iv_video);
            messageText = (TextView) itemView.findViewById(R.id.tv_message_text);
            senderName = (TextView) itemView.findViewById(R.id.tv_sender_name);
            messageTime = (TextView) itemView.findViewById(R.id.tv_message_date);
            messageState = (TextView) itemView.findViewById(R.id.tv_message_state);
            videoLayout = (FrameLayout) itemView.findViewById(R.id.video_layout);
            progress = (ProgressBar) itemView.findViewById(R.id.pb_play);
            uploadProgress = (ProgressBar) itemView.findViewById(R.id.media_progress);
            mAVLoadingIndicatorView = (AVLoadingIndicatorView) itemView.findViewById(R.id.av_typing);
            typeContent = itemView.findViewById(R.id.typing_layout);
            messageTyping = (TextView) itemView.findViewById(R.id.tv_chat_typing);
            mProgressBar = (ProgressBar) itemView.findViewById(R.id.pb_pagination);
            retryButton = (Button) itemView.findViewById(R.id.bt_retry);
            mediaContent = itemView.findViewById(R.id.media_content);
            mediaDescription = (TextView) itemView.findViewById(R.id.tv_media_description);
            // content is the row root, so the header hides or shows as a whole.
            content = itemView;
        }

        /**
         * Keeps at most one row expanded, all tracked in adapter positions. For example, with row
         * 3 expanded, tapping row 5 redraws 3 collapsed, then sets 5 and redraws it expanded;
         * tapping 5 again collapses it.
         */
        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();

            // Check for an expanded view, collapse if you find one
            if (position == expandedPosition) {
                expandedPosition = -1;
                notifyItemChanged(position);
            } else {
                // Set the current position to "expanded"
                if (expandedPosition >= 0) {
                    int prev = expandedPosition;
                    notifyItemChanged(prev);
                }
                expandedPosition = position;
                notifyItemChanged(expandedPosition);
            }
        }
    }

    /**
     * Routes popup menu choices for the chosen group member to the listener. Report also passes
     * whether the current user owns the group.
     */
    private class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        private User user;

        public MyMenuItemClickListener(User user) {
            this.user = user;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_message:
                    if (user != null) {
                        mOnChatHandlerListener.oneToOneChat(user);
                    }
                    return true;
                case R.id.action_report:
                    if (user != null) {
                        mOnChatHandlerListener.reportUser(user, isOwner());
                    }
                    return true;
                case R.id.action_remove_from_group:
                    if (user != null) {
                        mOnChatHandlerListener.removeUser(user);
                    }
                    return true;
            }
            // Returning false for unknown items leaves the click unconsumed by this listener.
            return false;
        }
    }

    /**
     * Clears one sender's typing entry when its timeout fires. It is static and holds the adapter
     * weakly, so queued runs on the static handler do not keep the adapter alive.
     */
    private static class TypingRunnable implements Runnable {
        private String senderId;
        /**
         * If the adapter has been collected by the time the run fires, the run does nothing.
         */
        private WeakReference<ChatAdapter> mChatAdapter;

        public TypingRunnable(String senderId, ChatAdapter chatAdapter) {
            this.senderId = senderId;
            this.mChatAdapter = new WeakReference<>(chatAdapter);
        }

        /**
         * Only redraws the typing row when the sender was still listed, so a run left from an
         * earlier state change causes no redraw.
         */
        @Override
        public void run() {
            ChatAdapter chatAdapter = mChatAdapter.get();
            if (chatAdapter != null) {
                if (chatAdapter.getTyping().containsKey(senderId)) {
                    chatAdapter.getTyping().remove(senderId);
                    chatAdapter.notifyItemChanged(chatAdapter.getItemCount() - 1);
                }
            }
        }

        /**
         * Equality and hashing depend only on the sender id, so two runnables for the same sender
         * compare equal.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) return true;

            if (object == null || getClass() != object.getClass()) return false;

            TypingRunnable that = (TypingRunnable) object;
            if (senderId != null ? !senderId.equals(that.senderId) : that.senderId != null) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return this.senderId != null ? this.senderId.hashCode() : 0;
        }
    }

    /**
     * Sorts media oldest first by date. Every media message must have a date, because the dates
     * are compared directly.
     */
    private class TimeStampComparator implements Comparator<ChatMessage> {
        @Override
        public int compare(ChatMessage lhs, ChatMessage rhs) {
            return lhs.getDate().compareTo(rhs.getDate());
        }
    }

    /**
     * Decodes one video thumbnail on the executor thread, then posts a refresh of the row that
     * requested it to the main thread. Adapter notifications must run on that thread.
     */
    private class DownloadThumbnail implements Runnable {
        private String url;
        private int position;
        RoundedTransformation roundedTransformation ;

        public DownloadThumbnail(String url, int position) {
            this.url = url;
            this.position = position;
            this.roundedTransformation = new RoundedTransformation(Utils.dpToPx(18), 0);
        }

        @Override
        public void run() {
            Bitmap bMap = null;
            // Any URL containing "content" is read through the content resolver and decoded as a
            // bitmap, instead of having a frame extracted from a video file.
            if (url.contains("content")) {
                try {
                    ParcelFileDescriptor parcelFileDescriptor =
                            mContext.getContentResolver().openFileDescriptor(Uri.parse(url), "r");
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                    bMap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                    parcelFileDescriptor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The file scheme is stripped because the thumbnail utility takes a plain
                // filesystem path.
                bMap = ThumbnailUtils.createVideoThumbnail(
                        url.replace("file://", ""),
                        2);
            }
            // A null bitmap is recorded as failed before the refresh, so the rebind shows the play
            // icon instead of starting another decode.
            if (bMap == null) {
                failedVideos.add(url);
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyItemChanged(position);
                    }
                });

            } else {
                // The bitmap is scaled and cropped to 250 by 200 dp and rounded, then cached under
                // the same URL key that bindVideo reads.
                bMap = roundedTransformation.transform(ThumbnailUtils.extractThumbnail(bMap, Utils.dpToPx(250), Utils.dpToPx(200)));
                mLruCache.set(url, bMap);
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyItemChanged(position);
                    }
                });
            }

        }
    }

    /**
     * Callbacks the adapter uses to hand row actions and history loading to its host.
     */
    public interface OnChatHandlerListener {
        void reportUser(User sdkUser, boolean isOwner);

        void removeUser(User sdkUser);

        void copyToClipBoard(String text);

        void oneToOneChat(User sdkUser);

        /**
         * Receives a list index, already adjusted for the header row.
         */
        void retryMessage(int position);

        /**
         * Receives the failed message itself, used for messages from other senders.
         */
        void retryMessage(ChatMessage chatMessage);

        void retryHistoryLoad();

        /**
         * Decides whether the header shows its loading spinner when history has not failed.
         */
        boolean isCanLoadHistory();
    }




}
