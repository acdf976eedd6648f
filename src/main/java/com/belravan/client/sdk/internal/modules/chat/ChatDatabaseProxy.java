/*
 * Stores group chat rooms and their messages in a per-user encrypted Realm file and exposes that
 * store as a PureMVC proxy. Each public operation wraps its work in a RealmUtils.RealmExecutor
 * that runExecutor hands to RealmUtils together with this proxy, and the executor's execute
 * receives a Realm to work on. Reads query that Realm directly and convert hits into ChatMessage
 * or GroupChatRoom values. Writes are queued with executeTransactionAsync, so they are applied on
 * a background Realm after the method has returned, and a read issued straight after a write may
 * not see it yet. getMessagesFromRoom also writes status changes back while it loads.
 */
package com.belravan.client.sdk.internal.modules.chat;

import android.content.Context;

import com.belravan.client.sdk.dataobjects.chat.ChatMessage;
import com.belravan.client.sdk.dataobjects.chat.GroupChatRoom;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.internal.realm.IRealmDatabaseProxy;
import com.belravan.client.sdk.internal.realm.RealmUtils;
import com.belravan.client.sdk.internal.realm.chat.GroupChatMessageRealmObject;
import com.belravan.client.sdk.internal.realm.chat.GroupChatRoomRealmObject;
import com.belravan.client.sdk.util.Logger;
import com.google.common.collect.ImmutableList;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.RealmModule;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.puremvc.java.multicore.interfaces.IFacade;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class ChatDatabaseProxy extends Proxy implements IRealmDatabaseProxy {
    /**
     * Registration name for the PureMVC facade, passed to the Proxy constructor so the facade can
     * retrieve this proxy by it.
     */
    public static final String NAME = "ChatDatabaseProxy";

    private Logger logger = new Logger(this);

    /**
     * Held weakly so this proxy does not by itself keep the facade reachable.
     */
    private final WeakReference<IFacade> facadeWeakReference;
    /**
     * Built once in the constructor and used by every getRealmInstance call, so all instances open
     * the same file with the same key and schema.
     */
    private final RealmConfiguration realmConfiguration;

    public ChatDatabaseProxy(Context context, IFacade facade, String userUuid, String databaseKey) {
        super(NAME);
        facadeWeakReference = new WeakReference<>(facade);

        // Each user gets a separate file named userUuid plus _chat.realm. The key is databaseKey
        // encoded with the platform default charset; Realm accepts only a 64-byte encryption key,
        // so the string must encode to exactly 64 bytes. The schema holds only the ChatModule
        // classes, and because of deleteRealmIfMigrationNeeded, a file whose schema does not match
        // version 1 is deleted and recreated rather than migrated, dropping its stored rooms and
        // messages.
        realmConfiguration = new RealmConfiguration.Builder(context).name(userUuid + "_chat.realm")
                .encryptionKey(databaseKey.getBytes())
                .setModules(new ChatModule())
                .deleteRealmIfMigrationNeeded()
                .schemaVersion(1)
                .build();
    }

    @Override
    public Realm getRealmInstance() {
        // Opens or reuses a Realm for the calling thread with the shared configuration; Realm
        // counts instances per thread, so each one obtained must be closed once.
        return Realm.getInstance(realmConfiguration);
    }

    @Override
    public <T> T runExecutor(RealmUtils.RealmExecutor<T> executor) {
        // Returns whatever the executor's execute returns; this proxy is passed as the
        // IRealmDatabaseProxy that RealmUtils works against.
        return RealmUtils.runExecutor(this, executor);
    }

    /**
     * Restricts the Realm schema to these two classes; it is what setModules receives in the
     * constructor.
     */
    @RealmModule(classes = {
            GroupChatRoomRealmObject.class,
            GroupChatMessageRealmObject.class,
    })
    public class ChatModule {
    }

    @Override
    public void clear() {
        // No-argument variant from IRealmDatabaseProxy; delegates with onLogout set to false.
        clear(false);
    }

    public void clear(boolean onLogout) {
        runExecutor(new RealmUtils.RealmExecutor<Void>() {
            @Override
            public Void execute(Realm realmInstance) {
                RealmConfiguration configuration = realmInstance.getConfiguration();
                // The class set is read from the caller's instance and copied into a HashSet,
                // which the async transaction captures and iterates on its background Realm.
                final Set<Class<? extends RealmObject>> classes = new HashSet<>(configuration.getRealmObjectClasses());
                realmInstance.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm bgRealm) {
                        for (Class<? extends RealmObject> classRO : classes) {
                            // Empties each table, removing all rooms and all messages; the file
                            // and schema remain.
                            bgRealm.clear(classRO);
                        }
                    }
                });
                // Returns before the background transaction has run, so rows may still be readable
                // right after clear returns.
                return null;
            }
        });
    }

    // Group Chat Methods
    public GroupChatRoom getOrCreateGroupChatRoom(final GroupId groupId, final String roomId) {
        return runExecutor(new RealmUtils.RealmExecutor<GroupChatRoom>() {
            @Override
            public GroupChatRoom execute(Realm realmInstance) {
                // Rooms are looked up by the group's identifier string; roomId plays no part in
                // the lookup.
                String groupIdentifier = groupId.getIdentifier();
                GroupChatRoomRealmObject groupRealmObject = realmInstance
                        .where(GroupChatRoomRealmObject.class)
                        .equalTo("identifier", groupIdentifier)
                        .findFirst();
                // When no room is stored, an unmanaged object is built and written asynchronously,
                // and the GroupChatRoom is converted from that unmanaged copy, so it carries the
                // given roomId even before the write commits. When a room already exists, its
                // stored values are returned and roomId is ignored.
                if (groupRealmObject == null) {
                    groupRealmObject = new GroupChatRoomRealmObject();
                    groupRealmObject.setIdentifier(groupIdentifier);
                    groupRealmObject.setJabberRoom(roomId);
                    // Starts a nested executor from inside this one; the write is queued, not
                    // awaited.
                    createGroupRoom(groupRealmObject);
                }
                return GroupChatRoom.toGroupChatRoom(groupRealmObject);
            }
        });
    }

    private void createGroupRoom(final GroupChatRoomRealmObject groupRealmObject) {
        runExecutor(new RealmUtils.RealmExecutor<Void>() {
            @Override
            public Void execute(Realm realmInstance) {
                realmInstance.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // copyToRealmOrUpdate needs a primary key on the class; a stored row with
                        // the same key is overwritten instead of duplicated.
                        realm.copyToRealmOrUpdate(groupRealmObject);
                    }
                });
                return null;
            }
        });
    }

    /**
     * Newest message of the room whose readStatusRaw equals OFFLINE_READ, or null. Statuses are
     * stored as enum name() strings, so renaming an enum constant stops stored rows from matching.
     */
    public ChatMessage getMostRecentOfflineReadMessageFromRoom(final String roomJid) {
        return runExecutor(new RealmUtils.RealmExecutor<ChatMessage>() {
            @Override
            public ChatMessage execute(Realm realmInstance) {
                RealmResults<GroupChatMessageRealmObject> realmResults = realmInstance
                        .where(GroupChatMessageRealmObject.class)
                        .equalTo("roomJid", roomJid)
                        .equalTo("readStatusRaw", ChatMessage.ReadStatus.OFFLINE_READ.name())
                        .findAllSorted("sentDate", Sort.DESCENDING);
                ChatMessage message;
                if (realmResults.isEmpty()) {
                    message = null;
                } else {
                    // Sorted by sentDate descending, so first() is the message with the latest
                    // sentDate.
                    GroupChatMessageRealmObject groupChatMessageRealmObject = realmResults.first();
                    message = ChatMessage.fromGroupChatMessageRealmObject(groupChatMessageRealmObject);
                }
                return message;
            }
        });
    }

    /**
     * Same lookup without the read-status filter: the newest message of any status, or null when
     * the room has none.
     */
    public ChatMessage getMostRecentMessageForRoom(final String roomJid) {
        return runExecutor(new RealmUtils.RealmExecutor<ChatMessage>() {
            @Override
            public ChatMessage execute(Realm realmInstance) {
                RealmResults<GroupChatMessageRealmObject> realmResults = realmInstance
                        .where(GroupChatMessageRealmObject.class)
                        .equalTo("roomJid", roomJid)
                        .findAllSorted("sentDate", Sort.DESCENDING);
                ChatMessage message;
                if (realmResults.isEmpty()) {
                    message = null;
                } else {
                    GroupChatMessageRealmObject groupChatMessageRealmObject = realmResults.first();
                    message = ChatMessage.fromGroupChatMessageRealmObject(groupChatMessageRealmObject);
                }
                return message;
            }
        });
    }

    /**
     * beginGroup and endGroup scope the or() to the two status tests, giving roomJid AND (SENT OR
     * DELIVERED); messages in any other delivery status are passed over. Returns null when none
     * match.
     */
    public ChatMessage getMostRecentSuccessfulMessageForRoom(final String roomJid) {
        return runExecutor(new RealmUtils.RealmExecutor<ChatMessage>() {
            @Override
            public ChatMessage execute(Realm realmInstance) {
                RealmResults<GroupChatMessageRealmObject> realmResults = realmInstance
                        .where(GroupChatMessageRealmObject.class)
                        .equalTo("roomJid", roomJid)
                        .beginGroup()
                        .equalTo("deliveryStatusRaw", ChatMessage.DeliveryStatus.SENT.name())
                        .or()
                        .equalTo("deliveryStatusRaw", ChatMessage.DeliveryStatus.DELIVERED.name())
                        .endGroup()
                        .findAllSorted("sentDate", Sort.DESCENDING);
                ChatMessage message;
                if (realmResults.isEmpty()) {
                    message = null;
                } else {
                    GroupChatMessageRealmObject groupChatMessageRealmObject = realmResults.first();
                    message = ChatMessage.fromGroupChatMessageRealmObject(groupChatMessageRealmObject);
                }
                return message;
            }
        });
    }

    /**
     * Returns at most limit messages of the room sent strictly before beforeDate, oldest first,
     * taken from the newest end of that range. A beforeDate of zero or less removes the date
     * bound, and a limit of zero or less removes the cap. While converting, READY messages become
     * SENDING and NOT_READ ones become OFFLINE_READ; the returned objects carry the new statuses
     * at once, while the store is updated later by an async write.
     */
    public List<ChatMessage> getMessagesFromRoom(final String roomJid,
                                                 final long beforeDate,
                                                 final int limit) {
        return runExecutor(new RealmUtils.RealmExecutor<List<ChatMessage>>() {
            @Override
            public List<ChatMessage> execute(Realm realmInstance) {
                RealmQuery<GroupChatMessageRealmObject> query = realmInstance
                        .where(GroupChatMessageRealmObject.class)
                        .equalTo("roomJid", roomJid);
                if (beforeDate > 0) {
                    query = query.lessThan("sentDate", beforeDate);
                }
                RealmResults<GroupChatMessageRealmObject> realmResults = query.findAllSorted("sentDate", Sort.ASCENDING);
                List<ChatMessage> chatMessages;
                if (realmResults.isEmpty()) {
                    chatMessages = new ArrayList<>();
                } else {
                    int size = realmResults.size();
                    List<GroupChatMessageRealmObject> dbMessages;
                    // Example: 10 matches and limit 3 gives subList(7, 10), the three newest in
                    // ascending order; with size equal to limit it is subList(0, size), the whole
                    // list, and with fewer rows than limit all are used.
                    if (limit > 0 && size >= limit) {
                        dbMessages = realmResults.subList(size - limit, size);
                    } else {
                        dbMessages = realmResults;
                    }
                    chatMessages = new ArrayList<>(dbMessages.size());
                    List<ChatMessage> chatMessageListToUpdate = new ArrayList<>();
                    for (GroupChatMessageRealmObject groupChatMessageRealmObject : dbMessages) {
                        boolean shouldUpdateMessage = false;
                        ChatMessage message = ChatMessage.fromGroupChatMessageRealmObject(groupChatMessageRealmObject);
                        // Each status change is applied to the returned object and also recorded
                        // so that all changed messages are written back together.
                        if (message.getDeliveryStatus() == ChatMessage.DeliveryStatus.READY) {
                            message.setDeliveryStatus(ChatMessage.DeliveryStatus.SENDING);
                            shouldUpdateMessage = true;
                        }
                        if (message.getReadStatus() == ChatMessage.ReadStatus.NOT_READ) {
                            message.setReadStatus(ChatMessage.ReadStatus.OFFLINE_READ);
                            shouldUpdateMessage = true;
                        }
                        if (shouldUpdateMessage) {
                            chatMessageListToUpdate.add(message);
                        }
                        chatMessages.add(message);
                    }
                    // All changed messages are written in one async transaction via
                    // updateMessages; when nothing changed, no write is queued.
                    if (!chatMessageListToUpdate.isEmpty()) {
                        updateMessages(chatMessageListToUpdate);
                    }
                }
                return chatMessages;
            }
        });
    }

    /**
     * Deletes all messages of the room in a background transaction; the room row itself is kept.
     */
    public void deleteMessagesFromRoom(final String roomJid) {
        runExecutor(new RealmUtils.RealmExecutor<Void>() {
            @Override
            public Void execute(Realm realmInstance) {
                realmInstance.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm bgRealm) {
                        RealmResults<GroupChatMessageRealmObject> realmResults = bgRealm
                                .where(GroupChatMessageRealmObject.class)
                                .equalTo("roomJid", roomJid)
                                .findAll();
                        if (!realmResults.isEmpty()) {
                            realmResults.clear();
                        }
                    }
                });
                return null;
            }
        });
    }

    /**
     * Matches on the stored identifier equal to chatMessage.getId(); only committed rows count, so
     * a message whose async insert is still pending reads as absent.
     */
    public boolean isMessageExists(final ChatMessage chatMessage) {
        return runExecutor(new RealmUtils.RealmExecutor<Boolean>() {
            @Override
            public Boolean execute(Realm realmInstance) {
                GroupChatMessageRealmObject groupRealmObject = realmInstance
                        .where(GroupChatMessageRealmObject.class)
                        .equalTo("identifier", chatMessage.getId())
                        .findFirst();
                return groupRealmObject != null;
            }
        });
    }

    /**
     * Looks up a single message by identifier and converts it, returning null when no row has that
     * identifier.
     */
    public ChatMessage messageInDatabase(final String identifier) {
        return runExecutor(new RealmUtils.RealmExecutor<ChatMessage>() {
            @Override
            public ChatMessage execute(Realm realmInstance) {
                GroupChatMessageRealmObject groupChatMessageRealmObject = realmInstance
                        .where(GroupChatMessageRealmObject.class)
                        .equalTo("identifier", identifier)
                        .findFirst();
                ChatMessage chatMessage = null;
                if (groupChatMessageRealmObject != null) {
                    chatMessage = ChatMessage.fromGroupChatMessageRealmObject(groupChatMessageRealmObject);
                }
                return chatMessage;
            }
        });
    }

    /**
     * Reads first and writes only when no committed row has this id, so an already stored message
     * is left as it is; updateMessage is the path that overwrites.
     */
    public void insertMessage(final ChatMessage chatMessage) {
        if (!isMessageExists(chatMessage)) {
            runExecutor(new RealmUtils.RealmExecutor<Void>() {
                @Override
                public Void execute(Realm realmInstance) {
                    realmInstance.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm bgRealm) {
                            // The row comes from chatMessage.toGroupChatRoomRealmObject and is
                            // written under its primary key.
                            bgRealm.copyToRealmOrUpdate(chatMessage.toGroupChatRoomRealmObject());
                        }
                    });
                    return null;
                }
            });
        }
    }

    /**
     * The lookup runs inside the background transaction, so it sees the state committed at that
     * time; when no row matches, nothing is removed.
     */
    public void removeMessage(final ChatMessage chatMessage) {
        runExecutor(new RealmUtils.RealmExecutor<Void>() {
            @Override
            public Void execute(Realm realmInstance) {
                realmInstance.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm bgRealm) {
                        GroupChatMessageRealmObject groupChatMessageRealmObject = bgRealm
                                .where(GroupChatMessageRealmObject.class)
                                .equalTo("identifier", chatMessage.getId())
                                .findFirst();
                        if (groupChatMessageRealmObject != null) {
                            groupChatMessageRealmObject.removeFromRealm();
                        }
                    }
                });
                return null;
            }
        });
    }

    public void updateMessage(ChatMessage chatMessage) {
        // Wraps the message in a one-element immutable list so that the single update uses the
        // same async upsert as a batch.
        updateMessages(new ImmutableList.Builder<ChatMessage>().add(chatMessage).build());
    }

    /**
     * Upserts every message of the list in one async transaction, replacing rows with matching
     * keys and inserting the rest. The list is read later on the background thread, so callers
     * must not modify it after the call.
     */
    public void updateMessages(final List<ChatMessage> chatMessages) {
        runExecutor(new RealmUtils.RealmExecutor<Void>() {
            @Override
            public Void execute(Realm realmInstance) {
                realmInstance.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm bgRealm) {
                        for (ChatMessage chatMessage : chatMessages) {
                            bgRealm.copyToRealmOrUpdate(chatMessage.toGroupChatRoomRealmObject());
                        }
                    }
                });
                return null;
            }
        });
    }

    /**
     * Moves every OFFLINE_READ message of the room to READ in one background transaction.
     */
    public void updateAllOfflineReadMessagesInRoom(final String roomJid) {
        runExecutor(new RealmUtils.RealmExecutor<Void>() {
            @Override
            public Void execute(Realm realmInstance) {
                realmInstance.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm bgRealm) {
                        RealmResults<GroupChatMessageRealmObject> realmResults = bgRealm
                                .where(GroupChatMessageRealmObject.class)
                                .equalTo("roomJid", roomJid)
                                .equalTo("readStatusRaw", ChatMessage.ReadStatus.OFFLINE_READ.name())
                                .findAll();
                        // Loops over an ArrayList snapshot, so the iteration does not depend on
                        // whether the live results change as rows stop matching OFFLINE_READ.
                        for (GroupChatMessageRealmObject realmObject : new ArrayList<>(realmResults)) {
                            realmObject.setReadStatusRaw(ChatMessage.ReadStatus.READ.name());
                        }
                    }
                });
                return null;
            }
        });
    }
}
