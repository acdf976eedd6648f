/*
 * Models one group chat message and converts it between three forms: XMPP stanzas, Realm rows
 * (GroupChatMessageRealmObject) and Android Parcels. For incoming messages, the Message
 * constructor reads the JSON body, the sender, media type, chat-state and timestamp extensions,
 * and the server id. For outgoing messages, the toXMPP* methods wrap the body as JSON and attach
 * extensions in the "jabber:client" namespace. The server id may look like "<counter>_<uid>", and
 * the static helpers split it into a read counter and a unique id. Equality and hashing use the
 * local id only.
 */
package com.belravan.client.sdk.dataobjects.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.internal.SdkUtils;
import com.belravan.client.sdk.internal.modules.chat.extensions.SimpleExtensionElement;
import com.belravan.client.sdk.internal.realm.chat.GroupChatMessageRealmObject;
import com.belravan.client.sdk.util.Logger;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gson.Gson;

import java.text.ParseException;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jxmpp.util.XmppDateTime;

public class ChatMessage implements Parcelable {

    public static final String TIMESTAMP_ELEMENT_NAME = "timestamp";
    public static final String DEFAULT_NAMESPACE = "jabber:client";
    public static final String READ_COUNTER_ID_SEPARATOR = "_";
    public static final String LAST_HISTORY_MESSAGE_ID_ELEMENT_NAME = "lastmsgid";
    public static final String END_OF_HISTORY_ELEMENT_NAME = "lasthistorymessage";
    /**
     * One Gson instance, shared by all messages, both parses incoming bodies into ChatTextMessage
     * and writes outgoing ones.
     */
    protected static Gson sGson = new Gson();
    protected static final Logger sLogger = new Logger(ChatMessage.class);
    public static final String SENDER_ELEMENT_NAME = "senderID";
    public static final String MESSAGE_ELEMENT_MEDIA_TYPE = "mediatype";
    //Attributes
    private String id;
    private String serverId; //the id received when the message is archived on the server - server ID
    private String body;
    private String senderID; //the id of the user who wrote the message, it is a part of the message xml
    private Long date; //send or received - TIMESTAMP_ELEMENT_NAME
    private String senderName; //name of the sender, taken from the nickname
    private String roomJid; //the room JID
    private DeliveryStatus deliveryStatus;
    private ReadStatus readStatus;
    private MediaType mMediaType;
    private String serverUrl;
    private String localUrl;
    private ChatState chatState;

    /**
     * Leaves id null and stamps the current time; fromGroupChatMessageRealmObject relies on this
     * and then overwrites every field it stores.
     */
    public ChatMessage() {
        date = System.currentTimeMillis();
    }

    /**
     * Builds a chat-state-only message with a fresh id but no body and no date, suited to
     * toXMPPMessageState.
     */
    public ChatMessage(ChatState chatState) {
        id = SdkUtils.generateChatUUID();
        this.chatState = chatState;
    }

    /**
     * Builds a new outgoing text message with a generated local id and the current time as its
     * date.
     */
    public ChatMessage(String body) {
        date = System.currentTimeMillis();
        this.body = body;
        this.id = SdkUtils.generateChatUUID();
    }

    /**
     * The date starts as the receive time and is replaced only if a readable timestamp extension
     * exists. Other fields stay null when their part of the stanza is missing, except mMediaType,
     * which falls back to TEXT.
     */
    public ChatMessage(Message message) {
        date = System.currentTimeMillis();
        serverId = message.getStanzaId();
        // Must run after serverId is set, because the local id is derived from it; an empty server
        // id gives an empty id.
        id = getUniqueIdFromCurrentIdentifier();

        // A sender like "roomjid/nick" gives roomJid "roomjid" and nickname "nick"; with no "/",
        // both roomJid and senderName stay null.
        String[] credentials = message.getFrom().split("/");
        if (credentials.length > 1) {
            roomJid = credentials[0];
            String nickname = credentials[1];
            senderName = User.senderNameFromNickname(nickname);
        }
        // The stanza body is JSON, not plain text; Gson returns null for a null body, and then
        // body and serverUrl stay unset.
        ChatTextMessage chatTextMessage = sGson.fromJson(message.getBody(), ChatTextMessage.class);
        if (chatTextMessage != null) {
            body = chatTextMessage.getBody();
            serverUrl = chatTextMessage.getMedia();
        }

        SimpleExtensionElement extensionElement = (SimpleExtensionElement) message.getExtension(SENDER_ELEMENT_NAME, DEFAULT_NAMESPACE);
        if (extensionElement != null) {
            senderID = extensionElement.getValue();
        }

        // Only "image" maps to IMAGE; any other value present maps to VIDEO, and a missing
        // extension means TEXT.
        extensionElement = (SimpleExtensionElement) message.getExtension(MESSAGE_ELEMENT_MEDIA_TYPE, DEFAULT_NAMESPACE);
        if (extensionElement != null) {
            String type = extensionElement.getValue();
            if (type.equals(MediaType.IMAGE.getType())) {
                mMediaType = MediaType.IMAGE;
            } else {
                mMediaType = MediaType.VIDEO;
            }
        } else {
            mMediaType = MediaType.TEXT;
        }
        // The chat state is looked up by namespace alone and used only when it really is a
        // ChatStateExtension.
        ExtensionElement chatStateExtension = message.getExtension("http://jabber.org/protocol/chatstates");
        if (chatStateExtension != null && chatStateExtension instanceof ChatStateExtension) {
            chatState = ((ChatStateExtension) chatStateExtension).getChatState();
        }
        // A timestamp that fails XEP-0082 parsing is only logged, so date keeps the receive time
        // set at the start.
        try {
            extensionElement = (SimpleExtensionElement) message.getExtension(TIMESTAMP_ELEMENT_NAME, DEFAULT_NAMESPACE);
            if (extensionElement != null) {
                date = XmppDateTime.parseXEP0082Date(extensionElement.getValue()).getTime();
            }
        } catch (ParseException e) {
            sLogger.e("error while parsing timestamp from message" + e);
        }
    }

    //Getters and setters

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getSenderID() {
        return senderID;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setSenderID(String senderID) {
        this.senderID = senderID;
    }

    public String getRoomJid() {
        return roomJid;
    }

    public void setRoomJid(String roomJid) {
        this.roomJid = roomJid;
    }

    public DeliveryStatus getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setDeliveryStatus(DeliveryStatus deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public ReadStatus getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(ReadStatus readStatus) {
        this.readStatus = readStatus;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    /**
     * Produces the JSON body used by toXMPPMessage; the url field is left out, so it is absent
     * from the payload.
     */
    public String toJson() {
        return sGson.toJson(new ChatTextMessage(body), ChatTextMessage.class);
    }

    /**
     * Same JSON body as toJson but with the given media url, which incoming parsing reads back
     * into serverUrl.
     */
    public String toJsonPhoto(String url) {
        return sGson.toJson(new ChatTextMessage(body, url), ChatTextMessage.class);
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public MediaType getMediaType() {
        return mMediaType;
    }

    /**
     * TEXT and a null media type both count as not media.
     */
    public boolean isMedia() {
        return mMediaType == MediaType.IMAGE || mMediaType == MediaType.VIDEO;
    }

    public ChatState getChatState() {
        return chatState;
    }

    public void setChatState(ChatState chatState) {
        this.chatState = chatState;
    }

    public void setMediaType(MediaType mediaType) {
        mMediaType = mediaType;
    }

    /**
     * Enums are stored by name(), so renaming a constant breaks reading older rows back. The chat
     * state is not copied.
     */
    public GroupChatMessageRealmObject toGroupChatRoomRealmObject() {
        GroupChatMessageRealmObject groupChatMessageRealmObject = new GroupChatMessageRealmObject();
        groupChatMessageRealmObject.setIdentifier(id);
        groupChatMessageRealmObject.setServerId(serverId);
        groupChatMessageRealmObject.setSenderId(senderID);
        groupChatMessageRealmObject.setBody(body);
        groupChatMessageRealmObject.setRoomJid(roomJid);
        groupChatMessageRealmObject.setSentDate(date);
        groupChatMessageRealmObject.setSenderName(senderName);
        groupChatMessageRealmObject.setLocalUrl(localUrl);
        groupChatMessageRealmObject.setServerUrl(serverUrl);
        if (deliveryStatus != null)
            groupChatMessageRealmObject.setDeliveryStatusRaw(deliveryStatus.name());
        if (readStatus != null)
            groupChatMessageRealmObject.setReadStatusRaw(readStatus.name());
        if (mMediaType != null)
            groupChatMessageRealmObject.setMediaTypeRaw(mMediaType.name());
        return groupChatMessageRealmObject;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored name that no longer matches an enum
     * constant; null or empty names leave the field null.
     */
    public static ChatMessage fromGroupChatMessageRealmObject(GroupChatMessageRealmObject realmObject) {
        ChatMessage message = new ChatMessage();
        message.setId(realmObject.getIdentifier());
        message.setServerId(realmObject.getServerId());
        message.setSenderID(realmObject.getSenderId());
        message.setBody(realmObject.getBody());
        message.setDate(realmObject.getSentDate());
        message.setRoomJid(realmObject.getRoomJid());
        message.setSenderName(realmObject.getSenderName());
        message.setServerUrl(realmObject.getServerUrl());
        message.setLocalUrl(realmObject.getLocalUrl());
        String deliveryStatusRaw = realmObject.getDeliveryStatusRaw();
        if (!Strings.isNullOrEmpty(deliveryStatusRaw)) {
            message.setDeliveryStatus(DeliveryStatus.valueOf(deliveryStatusRaw));
        }
        String readStatusRaw = realmObject.getReadStatusRaw();
        if (!Strings.isNullOrEmpty(readStatusRaw)) {
            message.setReadStatus(ReadStatus.valueOf(readStatusRaw));
        }
        String mediaType = realmObject.getMediaTypeRaw();
        if (!Strings.isNullOrEmpty(mediaType)) {
            message.setMediaType(MediaType.valueOf(mediaType));
        }

        return message;
    }

    /**
     * The stanza id is the local id, so receivers can match echoes. Every text message is sent
     * with the active chat state.
     */
    public Message toXMPPMessage() {
        Message message = new Message();
        if (this.body != null) {
            String jsonText = toJson();
            message.setBody(jsonText);
        }

        message.setStanzaId(id);

        message.addExtension(getSenderIDExtension());
        message.addExtension(getChatStateExtension(ChatState.active));
        return message;
    }

    /**
     * mMediaType must be set before this call, since getMessageTypeExtension reads its type
     * string.
     */
    public Message toXMPPMedia() {
        Message message = new Message();
        if (this.body != null) {
            String jsonText = toJsonPhoto(serverUrl);
            message.setBody(jsonText);
        }

        message.setStanzaId(id);

        message.addExtension(getSenderIDExtension());
        message.addExtension(getMessageTypeExtension());
        message.addExtension(getChatStateExtension(ChatState.active));
        return message;
    }

    /**
     * Carries no body, only the given state and the sender id, for typing or pause notifications.
     */
    public Message toXMPPMessageState(ChatState state) {
        Message message = new Message();
        message.setStanzaId(id);
        message.addExtension(getChatStateExtension(state));
        message.addExtension(getSenderIDExtension());
        return message;
    }

    /**
     * Overrides the namespace so receivers find it with getExtension(SENDER_ELEMENT_NAME,
     * DEFAULT_NAMESPACE), as the Message constructor does.
     */
    public ExtensionElement getSenderIDExtension() {
        return new SimpleExtensionElement(SENDER_ELEMENT_NAME, senderID) {
            @Override
            public String getNamespace() {
                return DEFAULT_NAMESPACE;
            }


        };
    }

    public ExtensionElement getChatStateExtension(ChatState state) {
        return new ChatStateExtension(state);
    }

    /**
     * Writes the MediaType wire string ("text", "image" or "video") that the Message constructor
     * maps back.
     */
    public ExtensionElement getMessageTypeExtension() {
        return new SimpleExtensionElement(MESSAGE_ELEMENT_MEDIA_TYPE, mMediaType.getType()) {
            @Override
            public String getNamespace() {
                return DEFAULT_NAMESPACE;
            }
        };
    }

    /**
     * Only the presence of the element matters; its value is ignored.
     */
    public static boolean lastHistoryTagExists(Message message) {

        SimpleExtensionElement extendedElement = (SimpleExtensionElement)
                message.getExtension(END_OF_HISTORY_ELEMENT_NAME, DEFAULT_NAMESPACE);
        return extendedElement != null;
    }

    /**
     * Returns null when the stanza has no last-message-id element.
     */
    public static String getLastHistoryMessageId(Message message) {

        SimpleExtensionElement extendedElement = (SimpleExtensionElement)
                message.getExtension(LAST_HISTORY_MESSAGE_ID_ELEMENT_NAME, DEFAULT_NAMESPACE);

        return (extendedElement == null ? null : extendedElement.getValue());
    }

    public boolean hasValidServerId() {
        return !Strings.isNullOrEmpty(getServerId());
    }

    /**
     * Example: "12_abc" gives 12, while "abc" or an empty id gives 0. Only the first part is
     * parsed, and a non-numeric first part throws NumberFormatException.
     */
    public static int readCounterFromString(String serverId) {
        if (Strings.isNullOrEmpty(serverId)) {
            return 0;
        }
        String[] messageParts = serverId.split(READ_COUNTER_ID_SEPARATOR);
        if (messageParts.length == 1) {
            return 0;
        } else {
            return Integer.parseInt(messageParts[0]);
        }
    }

    /**
     * Throws IllegalStateException when serverId is null or empty, before any parsing.
     */
    public int readCountNumberFromIdentifier() {
        Preconditions.checkState(hasValidServerId());
        return readCounterFromString(serverId);
    }

    /**
     * Logs a missing server id and returns an empty string rather than null.
     */
    private String getUniqueIdFromCurrentIdentifier() {
        String uid;
        if (Strings.isNullOrEmpty(serverId)) {
            sLogger.e("serverId == null");
            uid = "";
        } else {
            uid = getUniqueIdFromIdentifier(serverId);
        }
        return uid;
    }

    /**
     * Example: "12_abc" gives "abc", "abc" gives "abc", and null gives "". With more than two
     * parts, only the second is returned.
     */
    public static String getUniqueIdFromIdentifier(String serverId) {
        String uid;
        if (Strings.isNullOrEmpty(serverId))
            uid = "";
        else {
            String[] serverParts = serverId.split(READ_COUNTER_ID_SEPARATOR);
            if (serverParts.length == 1)
                uid = serverParts[0];
            else
                uid = serverParts[1];
        }
        return uid;
    }

    @Override
    public String toString() {
        // Leaves out senderID, the URLs and the chat state.
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("serverId", serverId)
                .add("body", body)
                .add("date", date)
                .add("senderName", senderName)
                .add("roomJid", roomJid)
                .add("deliveryStatus", deliveryStatus)
                .add("readStatus", readStatus)
                .add("mMediaType", mMediaType)
                .toString();
    }

    /**
     * Two messages are equal when their local ids match, even if bodies or statuses differ; two
     * null ids also count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChatMessage that = (ChatMessage) o;

        return id != null ? id.equals(that.id) : that.id == null;

    }

    @Override
    public int hashCode() {
        // Kept consistent with equals by hashing only the id.
        return id != null ? id.hashCode() : 0;
    }

    /**
     * The type string is the value sent in the media-type extension; the constant name is what
     * Realm stores.
     */
    public enum MediaType {
        TEXT("text"),
        IMAGE("image"),
        VIDEO("video");

        MediaType(String type) {
            this.type = type;
        }

        String type;

        public String getType() {
            return type;
        }
    }

    public enum ReadStatus {
        NOT_READ,
        OFFLINE_READ,
        READ
    }

    public enum DeliveryStatus {
        READY,
        SENDING,
        FAILED_TO_SEND,
        SENT,
        DELIVERED
    }

    //PARCELABLE CREATOR

    protected ChatMessage(Parcel in) {
        // The read order must match writeToParcel exactly; moving or adding a field on one side
        // only would misalign every later value.
        id = in.readString();
        serverId = in.readString();
        body = in.readString();
        // A flag byte stands in for the nullable Long: 0 means null, 1 means a long follows.
        if (in.readByte() == 0) {
            date = null;
        } else {
            date = in.readLong();
        }
        senderName = in.readString();
        senderID = in.readString();
        roomJid = in.readString();
        // Enums go through readValue or writeValue, which handle nulls; the ChatState class loader
        // is needed to restore the Smack enum.
        deliveryStatus = (DeliveryStatus) in.readValue(DeliveryStatus.class.getClassLoader());
        readStatus = (ReadStatus) in.readValue(ReadStatus.class.getClassLoader());
        mMediaType = (MediaType) in.readValue(MediaType.class.getClassLoader());
        serverUrl = in.readString();
        localUrl = in.readString();
        chatState = (ChatState) in.readValue(ChatState.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order mirrors the Parcel constructor field by field.
        dest.writeString(id);
        dest.writeString(serverId);
        dest.writeString(body);
        if (date == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(date);
        }
        dest.writeString(senderName);
        dest.writeString(senderID);
        dest.writeString(roomJid);
        dest.writeValue(deliveryStatus);
        dest.writeValue(readStatus);
        dest.writeValue(mMediaType);
        dest.writeString(serverUrl);
        dest.writeString(localUrl);
        dest.writeValue(chatState);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<ChatMessage> CREATOR = new Parcelable.Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel in) {
            return new ChatMessage(in);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };
}
