/*
 * Checks paging and read status in ChatDatabaseProxy for one room. Ten messages dated 1000 to
 * 10000 ms are stored, and a page before a given date is read. The test then follows how reading
 * that page marks its messages OFFLINE_READ and how those marks are cleared, before it deletes the
 * room's messages and clears the store.
 */
package com.belravan.client.sdk.internal.modules.chat;

import static org.junit.Assert.*;
import com.belravan.client.sdk.dataobjects.chat.ChatMessage;
import com.belravan.client.sdk.dataobjects.chat.GroupChatRoom;
import com.belravan.client.sdk.dataobjects.group.GroupId;

import io.realm.Realm;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(manifest = Config.NONE)
public class ChatDatabaseProxyTest {
    static final String KEY = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    @Test public void pagesByDate() throws Exception {
        ChatDatabaseProxy db = new ChatDatabaseProxy(RuntimeEnvironment.getApplication(), null, "chat-db-test", KEY);
        GroupChatRoom room = db.getOrCreateGroupChatRoom(new GroupId("g1"), "room@conf");
        for (int i = 1; i <= 10; i++) {
            ChatMessage m = new ChatMessage("hello " + i);
            m.setId("id" + i); m.setRoomJid("room@conf"); m.setDate(1000L * i);
            m.setDeliveryStatus(ChatMessage.DeliveryStatus.SENT); m.setReadStatus(ChatMessage.ReadStatus.NOT_READ);
            db.insertMessage(m);
        }
        db.getRealmInstance().executeTransaction(r -> {});
        // The page holds the three messages just before date 8000, oldest first: id5 to id7, dated
        // 5000 to 7000. id8, dated exactly 8000, is excluded.
        List<ChatMessage> page = db.getMessagesFromRoom("room@conf", 8000, 3);
        List<String> ids = new ArrayList<>(); for (ChatMessage m : page) ids.add(m.getId());
        assertEquals(Arrays.asList("id5", "id6", "id7"), ids);
        // Reading the page changed its messages from NOT_READ to OFFLINE_READ.
        assertEquals(ChatMessage.ReadStatus.OFFLINE_READ, page.get(0).getReadStatus());
        assertEquals("id10", db.getMostRecentMessageForRoom("room@conf").getId());
        db.getRealmInstance().executeTransaction(r -> {});
        // The newest message overall is id10, but the newest OFFLINE_READ one is id7, the last
        // message of the page.
        assertEquals("id7", db.getMostRecentOfflineReadMessageFromRoom("room@conf").getId());
        db.updateAllOfflineReadMessagesInRoom("room@conf");
        db.getRealmInstance().executeTransaction(r -> {});
        // Once the room's offline-read messages are updated, none is left in that state.
        assertNull(db.getMostRecentOfflineReadMessageFromRoom("room@conf"));
        // The room is found again by group id and keeps its first JID; "other" is not applied.
        assertEquals("room@conf", db.getOrCreateGroupChatRoom(new GroupId("g1"), "other").getRoomJID());
        db.deleteMessagesFromRoom("room@conf");
        db.getRealmInstance().executeTransaction(r -> {});
        assertTrue(db.getMessagesFromRoom("room@conf", 0, 0).isEmpty());
        db.clear();
    }
}
