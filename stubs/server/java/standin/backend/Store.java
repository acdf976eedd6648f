// Stand-in for the app's backend: its in-memory state (users, tokens, sessions, groups, organisations, invites, photos, files), realtime queues and the pushes sent to devices.
package standin.backend;

import static standin.backend.BackendServer.iso;
import static standin.backend.BackendServer.map;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All state; every access is synchronized on the Store instance.
 *
 * Wire shapes chosen here for objects whose parsers are the SDK's own (keys in snake_case like the rest of the API):
 * Session {_id, expires_at, subscribed}; Picture {url}; Organization {_id, name, has_active_invite_campaign};
 * PendingUser = User fields + {requested_at}; SharedPhoto {_id, user_id, group_id, small_picture{url}, large_picture{url}, created_at};
 * InvitePhoneNo {phone_number, status: "registered"|"invited"|"not_invited"};
 * realtime channel rt_info {channel, type}, type one of users_groups, groups, online_users, shared_media, group_users_states;
 * realtime message {type (ActionType name without "ACTION_", lower case), group_id, update_time, user, group, session_id,
 * group_user_state, balancer_info, shared_media_info, group_last_online_at, user_group_sort_order,
 * incoming_call_notification_text, should_invalidate_balancer_info}.
 */
final class Store {

    static final String XMPP_DOMAIN = "xmpp.service.example";
    static final long TOKEN_LIFETIME_MS = 30L * 24 * 3600 * 1000;
    static final long SESSION_LIFETIME_MS = 3600L * 1000;

    /** The notification settings an account starts with: told about the people and groups around, not consolidated. */
    static final Map<String, Object> NEW_USER_SETTINGS = Map.of("consolidate_group_notifications", false,
            "notify_me_when_contact_creates_public_group", true, "notify_me_when_contact_joins_public_group", true,
            "notify_me_when_user_i_invited_joins_bud", true, "notify_me_when_user_joins_a_group_i_created", true,
            "notify_others_when_i_create_a_public_group", true, "notify_others_when_i_join_a_public_group", true);

    static final class User {
        String id, phone, password, displayName, email, pictureUrl, platform, notifDeviceId, themeId, xmppPassword;
        Map<String, Object> settings = new LinkedHashMap<>(NEW_USER_SETTINGS);
        boolean active;
        final List<String> orgIds = new ArrayList<>();
        final Set<String> contacts = new HashSet<>();
        int invitePoints;
        long createdAt;
        Long lastConnectedAt;
    }

    static final class Org {
        String id, name;
        String ownerId; // the user whose own organisation this is; null for a shared one
        boolean inviteCampaign;
    }

    static final class Member {
        String userId;
        long joinedAt, sortOrder;
        boolean isTransient, inPhoneCall;
        String callState = "idle";
        Map<String, Object> userSettings = new LinkedHashMap<>();
    }

    static final class Online {
        String userId, sessionId;
        long since;
        boolean muted;
    }

    static final class Sharing {
        String userId, mediaType;
        boolean paused;
        Photo photo;
        Map<String, Object> viewArgs;
    }

    static final class Photo {
        String id, userId, groupId, smallUrl, largeUrl;
        long createdAt;
    }

    static final class Group {
        String id, name, description, pictureUrl, type = "default", creatorId, orgId, publicType = "default";
        long createdAt;
        Long lastOnlineAt, lastMessageAt;
        boolean isPublic, announcementsOnly;
        int maxUsers;
        Map<String, Object> settings = new LinkedHashMap<>();
        final Map<String, Member> members = new LinkedHashMap<>();
        final Map<String, Long> joinRequests = new LinkedHashMap<>();
        final Set<String> banned = new HashSet<>(), rejected = new HashSet<>(), reports = new HashSet<>();
        final Map<String, Online> online = new LinkedHashMap<>();
        final Map<String, Integer> reinvites = new HashMap<>();
        Sharing sharing;
    }

    static final class Session {
        String id, userId;
        long expiresAt;
        boolean subscribed;
        /** Counts the session's long polls: only the newest one, which replaced any before it, takes messages. */
        long polls;
        /** Pending realtime messages: [channel type, message]. */
        final Deque<Object[]> queue = new ArrayDeque<>();
    }

    static final class Token {
        String token, userId;
        long expiresAt;
    }

    static final class Invite {
        final Set<String> invitedBy = new HashSet<>();
        final Map<String, Integer> counts = new HashMap<>();
    }

    final String baseUrl;
    volatile long longPollMillis = 25000;
    private final SecureRandom random = new SecureRandom();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> userIdByPhone = new HashMap<>();
    final Map<String, Org> orgs = new LinkedHashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    final Map<String, String> activationCodes = new HashMap<>();
    final Map<String, Photo> photos = new HashMap<>();
    final Map<String, Invite> invites = new HashMap<>();
    final Map<String, BackendServer.Upload> files = new HashMap<>();
    /** The pushes sent to each user's device, by user id, for the device's push service to deliver. */
    final Map<String, List<Map<String, Object>>> pushes = new HashMap<>();

    Store(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    String newId() {
        StringBuilder sb = new StringBuilder(Long.toHexString(System.currentTimeMillis() / 1000));
        while (sb.length() < 24) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }

    String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    static boolean validPhone(String phone) {
        return phone != null && phone.matches("\\+[1-9]\\d{7,14}");
    }

    synchronized String seedOrganization(String name, boolean inviteCampaign, Map<String, String> usersByPhone) {
        Org org = new Org();
        org.id = newId();
        org.name = name;
        org.inviteCampaign = inviteCampaign;
        orgs.put(org.id, org);
        for (Map.Entry<String, String> e : usersByPhone.entrySet()) {
            User u = userByPhone(e.getKey(), true);
            u.active = true;
            if (u.displayName == null) {
                u.displayName = e.getValue();
            }
            u.orgIds.add(org.id);
        }
        return org.id;
    }

    /** The user with this phone number; with create, a new inactive one when there is none. */
    User userByPhone(String phone, boolean create) {
        String id = userIdByPhone.get(phone);
        if (id != null || !create) {
            return id == null ? null : users.get(id);
        }
        User u = new User();
        u.id = newId();
        u.phone = phone;
        u.createdAt = System.currentTimeMillis();
        u.xmppPassword = newId();
        users.put(u.id, u);
        userIdByPhone.put(phone, u.id);
        return u;
    }

    String storeFile(BackendServer.Upload upload) {
        String id = newId();
        files.put(id, upload);
        String name = upload.filename == null || upload.filename.isEmpty() ? "file" : upload.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        return baseUrl + "/files/" + id + "/" + name;
    }

    // ---------------------------------------------------------------- sessions and expiry

    /** Drops expired tokens and sessions; a dropped session leaves its groups as a disconnect does. */
    void expire() {
        long now = System.currentTimeMillis();
        tokens.values().removeIf(t -> t.expiresAt < now);
        for (Session s : new ArrayList<>(sessions.values())) {
            if (s.expiresAt < now) {
                endSession(s);
            }
        }
    }

    void endSession(Session s) {
        for (Group g : groups.values()) {
            if (g.online.containsKey(s.id)) {
                disconnect(g, s.id);
            }
        }
        sessions.remove(s.id);
        notifyAll();
    }

    /** Removes a session from a group's online list, ends its sharing, and tells the others. */
    void disconnect(Group g, String sessionId) {
        Online o = g.online.remove(sessionId);
        if (o == null) {
            return;
        }
        User u = users.get(o.userId);
        if (g.sharing != null && g.sharing.userId.equals(o.userId) && g.online.values().stream().noneMatch(x -> x.userId.equals(o.userId))) {
            g.sharing = null;
            toGroup(g, sessionId, "shared_media", message("group_sharing_ended", g, "user", userJson(u, false), "shared_media_info", map("group_id", g.id, "paused", false, "user_id", o.userId)));
        }
        Member m = g.members.get(o.userId);
        if (m != null && g.online.values().stream().noneMatch(x -> x.userId.equals(o.userId))) {
            m.callState = "idle";
        }
        toGroup(g, sessionId, "online_users", message("user_disconnected_from_group", g, "user", userJson(u, false), "session_id", sessionId,
                "group_user_state", stateJson(g, o.userId), "should_invalidate_balancer_info", g.online.isEmpty()));
        if (g.online.isEmpty()) {
            List<Object> states = new ArrayList<>();
            for (Member each : g.members.values()) {
                each.callState = "idle";
                each.inPhoneCall = false;
                states.add(stateJson(g, each.userId));
            }
            toGroup(g, sessionId, "group_users_states", message("group_user_states_reset", g, "group_users_states", states));
            dropTransients(g);
        }
    }

    /** When nobody is online any more, transient ("+Bud") members leave the group. */
    void dropTransients(Group g) {
        List<String> removed = new ArrayList<>();
        for (Member m : new ArrayList<>(g.members.values())) {
            if (m.isTransient) {
                g.members.remove(m.userId);
                removed.add(m.userId);
                toUser(m.userId, "users_groups", message("removed_from_group_as_transient", g));
            }
        }
        if (!removed.isEmpty()) {
            toGroup(g, null, "groups", message("removed_transient_users_from_group", g, "user_ids", removed));
        }
    }

    // ---------------------------------------------------------------- realtime

    Map<String, Object> message(String type, Group g, Object... more) {
        Map<String, Object> msg = map("type", type, "group_id", g.id, "update_time", iso(System.currentTimeMillis()));
        msg.putAll(map(more));
        return msg;
    }

    static Map<String, Object> channel(String type, String userId) {
        return map("channel", type + "_" + userId, "type", type);
    }

    /** Queues a message for every session of the user. */
    void toUser(String userId, String channelType, Map<String, Object> msg) {
        for (Session s : sessions.values()) {
            if (s.userId.equals(userId)) {
                s.queue.add(new Object[] {channelType, msg});
            }
        }
        notifyAll();
    }

    /** Queues a message for every session of the group's members, except the session that caused it. */
    void toGroup(Group g, String exceptSessionId, String channelType, Map<String, Object> msg) {
        for (Session s : sessions.values()) {
            if (g.members.containsKey(s.userId) && !s.id.equals(exceptSessionId)) {
                s.queue.add(new Object[] {channelType, msg});
            }
        }
        notifyAll();
    }

    /** Sends a push with this data to the user's device; a user whose app registered no device gets none. */
    void push(String userId, Map<String, Object> data) {
        User u = users.get(userId);
        if (u.notifDeviceId != null && !u.notifDeviceId.isEmpty()) {
            pushes.computeIfAbsent(userId, k -> new ArrayList<>()).add(data);
            System.out.println("[backend] push to " + userId + " (device " + u.notifDeviceId + "): " + data);
        }
    }

    // ---------------------------------------------------------------- JSON views

    Map<String, Object> picture(String url) {
        return url == null ? null : map("url", url);
    }

    Map<String, Object> orgJson(Org o) {
        return map("_id", o.id, "name", o.name, "has_active_invite_campaign", o.inviteCampaign);
    }

    Map<String, Object> userJson(User u, boolean self) {
        if (u == null) {
            return null;
        }
        List<Object> orgList = new ArrayList<>();
        for (String orgId : u.orgIds) {
            orgList.add(orgJson(orgs.get(orgId)));
        }
        return map("_id", u.id, "phone_number", u.phone, "display_name", u.displayName, "email", u.email,
                "picture", picture(u.pictureUrl), "active", u.active, "is_transient", false,
                "contact_invite_points", u.invitePoints, "organizations", orgList.isEmpty() ? null : orgList, "platform", u.platform,
                "notif_device_id", self ? u.notifDeviceId : null, "theme_id", u.themeId,
                "user_settings", self && !u.settings.isEmpty() ? u.settings : null,
                "last_connected_at", u.lastConnectedAt == null ? null : iso(u.lastConnectedAt),
                "ejabberd_jid", u.id + "@" + XMPP_DOMAIN, "ejabberd_password", self ? u.xmppPassword : null);
    }

    /** A member; one who hasn't registered yet goes by the invited phone number. */
    Map<String, Object> memberJson(Group g, Member m) {
        Map<String, Object> json = userJson(users.get(m.userId), false);
        json.putIfAbsent("display_name", json.get("phone_number"));
        json.put("is_transient", m.isTransient);
        json.put("joined_at", iso(m.joinedAt));
        return json;
    }

    Map<String, Object> sessionJson(Session s) {
        return map("_id", s.id, "expires_at", iso(s.expiresAt), "subscribed", s.subscribed);
    }

    /** A group as one user sees it; a one-to-one group is named after the other person. */
    Map<String, Object> groupJson(Group g, String viewerId) {
        List<Object> userList = new ArrayList<>();
        String name = g.name;
        for (Member m : g.members.values()) {
            Map<String, Object> member = memberJson(g, m);
            userList.add(member);
            if (g.type.equals("1on1") && !m.userId.equals(viewerId)) {
                name = (String) member.get("display_name");
            }
        }
        List<Object> pending = new ArrayList<>();
        for (Map.Entry<String, Long> e : g.joinRequests.entrySet()) {
            Map<String, Object> p = userJson(users.get(e.getKey()), false);
            p.put("requested_at", iso(e.getValue()));
            pending.add(p);
        }
        Member viewer = g.members.get(viewerId);
        return map("_id", g.id, "name", name, "description", g.description, "picture", picture(g.pictureUrl),
                "type", g.type, "creator", g.creatorId, "organization_id", g.orgId,
                "ejabberd_room_jid", g.id + "@conference." + XMPP_DOMAIN, "created_at", iso(g.createdAt),
                "last_online_at", g.lastOnlineAt == null ? null : iso(g.lastOnlineAt),
                "last_message_at", g.lastMessageAt == null ? null : iso(g.lastMessageAt),
                "user_group_sort_order", viewer == null ? 0L : viewer.sortOrder, "is_public", g.isPublic,
                "public_type", g.publicType, "announcements_only", g.announcementsOnly,
                "max_users", g.maxUsers, "spots_left", Math.max(0, g.maxUsers - g.members.size()),
                "is_member", viewer != null, "is_pending", g.joinRequests.containsKey(viewerId),
                "is_rejected", g.rejected.contains(viewerId), "is_banned", g.banned.contains(viewerId),
                "group_settings", g.settings, "group_user_settings", viewer == null ? null : viewer.userSettings,
                "users", userList, "pending", pending.isEmpty() ? null : pending);
    }

    List<Object> onlineJson(Group g) {
        List<Object> list = new ArrayList<>();
        for (Online o : g.online.values()) {
            list.add(map("user_id", o.userId, "session_id", o.sessionId, "timestamp", iso(o.since)));
        }
        return list;
    }

    Map<String, Object> stateJson(Group g, String userId) {
        Member m = g.members.get(userId);
        List<Object> sessionStates = new ArrayList<>();
        for (Online o : g.online.values()) {
            if (o.userId.equals(userId)) {
                sessionStates.add(map("session_id", o.sessionId, "mute_state", o.muted));
            }
        }
        return map("user_id", userId, "connect_call_state", m == null ? "idle" : m.callState,
                "in_phone_call", m != null && m.inPhoneCall, "session_states", sessionStates);
    }

    Map<String, Object> balancerJson(Group g) {
        return map("groupId", g.id, "sipAddress", "sip:" + g.id + "@127.0.0.1",
                "iceServers", List.of(map("uri", "stun:127.0.0.1:3478", "username", "", "password", "")));
    }

    Map<String, Object> photoJson(Photo p) {
        return map("_id", p.id, "user_id", p.userId, "group_id", p.groupId, "small_picture", picture(p.smallUrl),
                "large_picture", picture(p.largeUrl), "created_at", iso(p.createdAt));
    }

    /** SharedMediaInfo fields (without group_id); null when nobody shares. */
    Map<String, Object> sharingJson(Group g) {
        Sharing s = g.sharing;
        if (s == null) {
            return null;
        }
        return map("paused", s.paused, "user_id", s.userId, "media_type", s.mediaType,
                "photo", s.photo == null ? null : photoJson(s.photo), "view_args", s.viewArgs);
    }
}
