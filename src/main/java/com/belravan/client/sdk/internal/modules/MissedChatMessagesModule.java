package com.belravan.client.sdk.internal.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belravan.client.sdk.dataobjects.chat.ChatMessage;
import com.belravan.client.sdk.dataobjects.chat.GroupMissedMessagesMetadata;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.internal.SdkProxy;
import com.belravan.client.sdk.util.Logger;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.puremvc.java.multicore.interfaces.IFacade;

public class MissedChatMessagesModule {

    private static final String MISSED_CHAT_MESSAGES_METADATAS_KEY = "missedChatMessagesMetadata_v2";
    private static final String MISSED_CHAT_MESSAGES_DEPRECATED_METADATAS_KEY = "missedChatMessagesMetadata";
    private final Context context;
    private final WeakReference<IFacade> facade;
    private final ObjectMapper MAPPER = new ObjectMapper();
    private Map<GroupId, Map<String, Object>> missedChatsMessagesMetadatasMap;
    private final Lock groupsMetadatasAccessLock = new ReentrantLock();

    private Logger mLogger = new Logger(this);

    public MissedChatMessagesModule(Context context, IFacade facade) {
        this.context = context;
        this.facade = new WeakReference<IFacade>(facade);
        this.getMissedChatsMessagesMetadatasMap();
    }

    ////////////////////////////////////////////////////////////////////
    ///   Saved missed messages
    ////////////////////////////////////////////////////////////////////

    private SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private String toUtf8String(Map content) throws IOException {
        return MAPPER.writeValueAsString(content);
    }

    private Map<String, Object> fromUtf8String(String content) throws IOException {
        return MAPPER.readValue(content, Map.class);
    }


    private Map<GroupId, Map<String, Object>> getMissedChatsMessagesMetadatasMap() {
        groupsMetadatasAccessLock.lock();
        try {
            // return if already loaded
            if (this.missedChatsMessagesMetadatasMap != null) {
                return this.missedChatsMessagesMetadatasMap;
            }

            SharedPreferences prefs = getSharedPreferences();
            // remove old deprecated metadatas
            prefs.edit().remove(MISSED_CHAT_MESSAGES_DEPRECATED_METADATAS_KEY).commit();
            // try to get new metadatas
            String lastSeenDatesString = prefs.getString(MISSED_CHAT_MESSAGES_METADATAS_KEY, "");
            // if not exists return null
            if (Strings.isNullOrEmpty(lastSeenDatesString)) {
                return null;
            }

            // else parse and store in memory
            Map<String, Object> lastSeenDates;
            try {
                lastSeenDates = fromUtf8String(lastSeenDatesString);

                // fill data to typed map
                Map<GroupId, Map<String, Object>> result = new HashMap<>();
                for (Map.Entry<String, Object> dateObj : lastSeenDates.entrySet()) {
                    result.put(new GroupId(dateObj.getKey()), (Map)dateObj.getValue());
                }
                mLogger.d("Missed messages metadata parsed successfully " + lastSeenDates);
                this.missedChatsMessagesMetadatasMap = result;
            } catch (IOException e) {
                mLogger.e("Can't parse missed messages metadata from string", e);
                return null;
            }

            return this.missedChatsMessagesMetadatasMap;
        }
        finally {
            groupsMetadatasAccessLock.unlock();
        }
    }

    private void saveMissedChatsMessagesMetadatasMap() {
        groupsMetadatasAccessLock.lock();
        try {
            String metadataString = "";
            if (missedChatsMessagesMetadatasMap != null) {
                metadataString = toUtf8String(missedChatsMessagesMetadatasMap);
            }
            saveMissedChatsMessagesMetadatasString(metadataString);
            mLogger.d("saveMissedChatsMessages successfully: " + metadataString);
        } catch (IOException e) {
            mLogger.e("Can't save missed messages metadatas to preferences", e);
        }
        groupsMetadatasAccessLock.unlock();
    }

    private void saveMissedChatsMessagesMetadatasString(String data) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit().putString(MISSED_CHAT_MESSAGES_METADATAS_KEY, data).commit();
    }

    public void updateMissedMessagesMetadataForGroup(GroupId groupId, GroupMissedMessagesMetadata missedMessagesMetadata) {
        groupsMetadatasAccessLock.lock();
        if (missedChatsMessagesMetadatasMap == null) {
            this.missedChatsMessagesMetadatasMap = new HashMap<>();
        }

        Map<String, Object> metadataNew = new HashMap<>(missedMessagesMetadata.getMetadata());

        String newLastSeenMessageId = (String)metadataNew.get("metadataLastSeenMessageId");

        if (missedChatsMessagesMetadatasMap.containsKey(groupId)) {
            String lastSeenMessageId;

            Map<String, Object> metadataExisted = missedChatsMessagesMetadatasMap.get(groupId);

            // don't replace metadata if in new no pinned message
            if (metadataNew.get("metadataLastMissedMessageId") == null
                    && metadataExisted.get("metadataLastMissedMessageId") != null) {
                metadataNew.put("metadataLastMissedMessageId", metadataExisted.get("metadataLastMissedMessageId"));
                metadataNew.put("metadataLastMissedMessageText", metadataExisted.get("metadataLastMissedMessageText"));
                metadataNew.put("metadataLastMissedMessageSenderName", metadataExisted.get("metadataLastMissedMessageSenderName"));
            }

            String lastSeenMessageIdExisted = (String)metadataExisted.get("metadataLastSeenMessageId");

            int lastSeenMessageCounterExisted = ChatMessage.readCounterFromString(lastSeenMessageIdExisted);

            // don't let replace last seen message id if in new exists new one but less

            if (newLastSeenMessageId == null) {
                lastSeenMessageId = lastSeenMessageIdExisted;
                if (lastSeenMessageId != null) {
                    metadataNew.put("metadataLastSeenMessageId", lastSeenMessageId);
                }
            } else {
                int newLastSeenMessageCounter = ChatMessage.readCounterFromString(newLastSeenMessageId);
                if (lastSeenMessageCounterExisted > newLastSeenMessageCounter) {
                    String newPinId = (String)metadataNew.get("metadataLastMissedMessageId");
                    int newPinCounter = ChatMessage.readCounterFromString(newPinId);
                    if (newPinCounter <= 0 || (newPinCounter - lastSeenMessageCounterExisted) >= 0) {
                        lastSeenMessageId = lastSeenMessageIdExisted;
                        // correct new metadata
                        metadataNew.put("metadataLastSeenMessageId", lastSeenMessageId);
                    }
                }
            }
        }

        mLogger.d("updateMissedMessages with new metadata : " + metadataNew + " for group: " + groupId);
        missedChatsMessagesMetadatasMap.put(groupId, metadataNew);

        saveMissedChatsMessagesMetadatasMap();
        groupsMetadatasAccessLock.unlock();

        // notify about update
        SdkProxy sdkProxy = (SdkProxy)facade.get().retrieveProxy("SdkProxy");
        if (sdkProxy != null) {
            SdkGroup g = sdkProxy.currentGroupInfoById(groupId);
            if (g != null) {
                facade.get().sendNotification("SdkGroupMissedMessagesMetadataUpdate", g.getGroup());
            }
        }
    }

    public void resetMissedMessagesMetadatas() {
        mLogger.d("-resetMissedMessagesMetadata-");
        groupsMetadatasAccessLock.lock();
        missedChatsMessagesMetadatasMap = null;

        saveMissedChatsMessagesMetadatasMap();
        groupsMetadatasAccessLock.unlock();
    }

    public GroupMissedMessagesMetadata getMissedMessagesMetadata(GroupId groupId) {
        GroupMissedMessagesMetadata result;
        groupsMetadatasAccessLock.lock();
        if (missedChatsMessagesMetadatasMap == null) {
            this.missedChatsMessagesMetadatasMap = new HashMap<>();
        }


        Map<String, Object> metadataMap = missedChatsMessagesMetadatasMap.get(groupId);
        if (metadataMap != null && metadataMap.size() > 0) {
            int count = 0;
            ChatMessage lastMissedMessage = null;

            String lastMissedMessageId = (String)metadataMap.get("metadataLastMissedMessageId");
            if (!Strings.isNullOrEmpty(lastMissedMessageId)) {
                lastMissedMessage = new ChatMessage();
                lastMissedMessage.setId(lastMissedMessageId);
                lastMissedMessage.setBody((String)metadataMap.get("metadataLastMissedMessageText"));
                lastMissedMessage.setSenderName((String)metadataMap.get("metadataLastMissedMessageSenderName"));
            }

            int lastOpponentSequenceNumber = 0;

            if (lastMissedMessage != null) {
                lastOpponentSequenceNumber = ChatMessage.readCounterFromString(lastMissedMessage.getId());
            }

            if (lastOpponentSequenceNumber > 0) {
                String lastSeenMessageId = (String)metadataMap.get("metadataLastSeenMessageId");
                int lastSeenMessageSequenceNumber = ChatMessage.readCounterFromString(lastSeenMessageId);
                if (lastSeenMessageSequenceNumber > 0) {
                    count = lastOpponentSequenceNumber - lastSeenMessageSequenceNumber;
                } else {
                    count = lastOpponentSequenceNumber;
                }
            }

            if (count < 0) {
                mLogger.e("-Error: missedMessagesCount < 0 for groupid: " + groupId);
                count = 0;
            }

            mLogger.d("-getMissedMessagesMetadata unreadcount is : " + count + " for " + groupId);
            result = new GroupMissedMessagesMetadata(count, lastMissedMessage);
        } else {
            mLogger.d("-getMissedMessagesMetadata unreadcount is 0 (empty metadata)");
            result = new GroupMissedMessagesMetadata(0, null);
        }
        groupsMetadatasAccessLock.unlock();

        return result;
    }
}
