/*
 * Works through MainDatabaseProxy against a Realm store named main-db-test, opened with KEY. It
 * stores a current user and three groups, each with two members and two online users. It then
 * checks reads, marking a group offline, removing a group and clearing everything. An empty
 * transaction follows each write before the reads. Beginning a Realm write transaction moves the
 * instance to the latest version, so the reads see what the proxy wrote.
 */
package com.belravan.client.sdk.internal;

import static org.junit.Assert.*;
import com.belravan.client.sdk.dataobjects.group.*;
import com.belravan.client.sdk.dataobjects.user.*;

import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.joda.time.DateTime;

@RunWith(RobolectricTestRunner.class)
@Config(manifest = Config.NONE)
public class MainDatabaseProxyTest {
    static final String KEY = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    /**
     * The phone number is "+1555" plus the id, so "u3" gives "+1555u3"; later checks use only the
     * id and the display name.
     */
    static User user(String id, String name) {
        User u = new User(); u.setUserId(new UserId(id)); u.setPhoneNumber(new PhoneNo("+1555" + id)); u.setDisplayName(name); return u;
    }
    @Test public void userAndGroups() throws Exception {
        MainDatabaseProxy db = new MainDatabaseProxy(RuntimeEnvironment.getApplication(), null, "main-db-test", KEY);
        User me = user("u1", "Me"); me.setJabberId("u1@x");
        db.createOrUpdateCurrentUser(me);
        db.getRealmInstance().executeTransaction(r -> {});
        User back = db.getCurrentUser(new UserId("u1"));
        assertEquals("Me", back.getDisplayName());
        assertEquals("u1@x", back.getJabberId());
        List<SdkGroup> groups = new ArrayList<>();
        // Group i holds u1 and u(i+2), so g0, g1 and g2 pair u1 with u2, u3 and u4. Their online
        // lists hold the same two ids, with session ids "s" plus the id, such as "su1".
        for (int i = 0; i < 3; i++) {
            Group g = new Group(new GroupId("g" + i), "Group " + i, "d");
            g.setCreatorId(new UserId("u1")); g.setJabberRoom("room" + i);
            g.setUsers(new ArrayList<>(Arrays.asList(me, user("u" + (i + 2), "Other " + i))));
            g.setCreatedAt(new DateTime()); g.setMaxUsers(10); g.setSpotsLeft(8);
            SdkGroup sg = new SdkGroup(g);
            List<OnlineUserId> on = new ArrayList<>();
            for (String uid : new String[]{"u1", "u" + (i + 2)}) {
                OnlineUserSessionInfo si = new OnlineUserSessionInfo(); si.setUserIdentifier(uid); si.setSessionIdentifier("s" + uid); si.setConnectOnlineDate(new DateTime());
                on.add(new OnlineUserId(si));
            }
            sg.setOnlineUserIds(on);
            groups.add(sg);
        }
        db.updateDatabaseWithGroups(groups);
        db.getRealmInstance().executeTransaction(r -> {});
        List<SdkGroup> all = db.getAllGroupsList();
        assertEquals(3, all.size());
        assertEquals("Group 1", db.getGroupDetailsById(new GroupId("g1")).getGroup().getName());
        assertEquals(2, db.getGroupDetailsById(new GroupId("g1")).getGroup().getUsers().size());
        assertEquals(2, db.getGroupDetailsById(new GroupId("g2")).getOnlineUserIds().size());
        // The first online entry of g2 is expected to be u1's, in the order the entries were
        // added.
        assertEquals("su1", db.getGroupDetailsById(new GroupId("g2")).getOnlineUserIds().get(0).getOnlineSessionInfos().get(0).getSessionIdentifier());
        db.updateDatabaseOnSetGroupAsOffline(new GroupId("g2"), null);
        db.getRealmInstance().executeTransaction(r -> {});
        assertEquals(0, db.getGroupDetailsById(new GroupId("g2")).getOnlineUserIds().size());
        // Six online-id rows were stored. Four remaining means g2's two rows were deleted from the
        // store, not only unlinked from g2.
        assertEquals(4, db.getRealmInstance().where(com.belravan.client.sdk.internal.realm.group.sdkGroup.OnlineUserIdRealmObject.class).findAll().size());
        // Removing g1 must leave the other two groups and the current user untouched.
        db.updateDatabaseByRemovingGroup(new GroupId("g1"));
        db.getRealmInstance().executeTransaction(r -> {});
        assertEquals(2, db.getAllGroupsList().size());
        assertNull(db.getGroupDetailsById(new GroupId("g1")));
        assertEquals("Me", db.getCurrentUser(new UserId("u1")).getDisplayName());
        // After clear(true) both the groups and the current user are expected to be gone.
        db.clear(true);
        db.getRealmInstance().executeTransaction(r -> {});
        assertTrue(db.getAllGroupsList().isEmpty());
        assertNull(db.getCurrentUser(new UserId("u1")));
    }
}
