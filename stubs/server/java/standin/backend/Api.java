// Stand-in for the app's backend: the REST endpoints ({API}), the realtime long-poll ({RTU}) and the balancer ({BAL}).
package standin.backend;

import static standin.backend.BackendServer.iso;
import static standin.backend.BackendServer.map;
import static standin.backend.BackendServer.parseJson;
import static standin.backend.BackendServer.stringList;

import standin.backend.BackendServer.ApiError;
import standin.backend.BackendServer.Req;
import standin.backend.Store.Group;
import standin.backend.Store.Member;
import standin.backend.Store.Online;
import standin.backend.Store.Org;
import standin.backend.Store.Photo;
import standin.backend.Store.Session;
import standin.backend.Store.User;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

final class Api {

    static final int MAX_GROUP_USERS = 50, MAX_USER_GROUPS = 100, NAME_MAX = 40, GROUP_NAME_MAX = 50, PICTURE_MAX_BYTES = 2_000_000;
    static final int MAX_REINVITES = 3, MAX_CONTACT_INVITES = 3;

    private final Store store;

    Api(Store store) {
        this.store = store;
    }

    /** Runs one {API}/{RTU} request; null for an unknown path. */
    Object dispatch(Req req) {
        if (req.path.equals("realtime_updates/listen.json")) {
            return listen(req);
        }
        synchronized (store) {
            store.expire();
            Map<String, Object> result = route(req);
            if (result != null && !result.containsKey("session")) {
                User u = tokenUser(req);
                Session s = u == null ? null : session(req, u);
                if (s != null) {
                    result.put("session", store.sessionJson(s));
                }
            }
            return result;
        }
    }

    private Map<String, Object> route(Req r) {
        switch (r.path) {
            case "settings/get.json": return settings();
            case "user/send_activation_token.json": return sendActivationToken(r);
            case "user/activate.json": return activate(r);
            case "user/login.json": return login(r);
            case "user/update.json": return updateUser(r);
            case "user/save_users_contacts.json": auth(r).contacts.addAll(stringList(r, "contacts")); return map();
            case "session/start.json": return startSession(r);
            case "session/end.json": return endSession(r);
            case "session/keep_alive.json": return keepAlive(r);
            case "session/connect.json": return connect(r);
            case "session/disconnect.json": return disconnect(r);
            case "user/groups.json": return listGroups(r);
            case "group/get.json": return getGroup(r);
            case "group/create.json": return createGroup(r);
            case "group/update.json": return updateGroup(r);
            case "group/add_transient_users_and_groups.json": return addTransients(r);
            case "group/leave_group.json": return leaveGroup(r);
            case "group/delete.json": return deleteGroup(r);
            case "group/join.json": return joinGroup(r);
            case "groups/ask_to_join.json": return askToJoin(r);
            case "groups/answer_join_request.json": return answerJoinRequest(r);
            case "groups/get_pending_group_users.json": return pendingUsers(r);
            case "group/reinvite_user.json": return reinvite(r);
            case "groups/report_group_user.json": return report(r);
            case "group/get_or_create_1on1_group.json": return oneOnOne(r);
            case "group_user_state/set_connect_call_state.json": return setUserState(r, "connect_call_state");
            case "group_user_state/set_mute_state.json": return setUserState(r, "is_muted");
            case "group_user_state/set_phone_call_state.json": return setUserState(r, "in_phone_call");
            case "push/doorbell.json": case "push/incoming_call.json": case "push/groupwide_doorbell.json":
            case "push/message.json": case "push/groupwide_message.json": return push(r);
            case "media_sharing/start_media_sharing.json": return startSharing(r);
            case "media_sharing/end_media_sharing.json": return changeSharing(r, "group_sharing_ended");
            case "media_sharing/pause_media_sharing.json": return changeSharing(r, "group_sharing_paused");
            case "media_sharing/resume_media_sharing.json": return changeSharing(r, "group_sharing_resumed");
            case "media_sharing/create_photo.json": return createPhoto(r);
            case "media_sharing/share_photo.json": return sharePhoto(r);
            case "media_sharing/share_live_video.json": return shareLiveVideo(r);
            case "search/my_groups.json": return searchMyGroups(r);
            case "search/groups.json": return searchGroups(r);
            case "search/organizations.json": return searchOrganizations(r);
            case "search/users.json": return searchUsers(r);
            case "organizations/list": return listOrganizations(r);
            case "users/org_users_list.json": return orgUsers(r);
            case "groups/public_lists.json": return publicLists(r);
            case "invited_contact/check_status.json": return inviteStatus(r);
            case "invited_contact/invite.json": return invite(r);
            case "groups/register_to_messaging.json": return registerToMessaging(r);
            case "groups/upload_file_for_messaging.json": return upload(r);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- helpers

    private User tokenUser(Req r) {
        Store.Token t = r.get("x_token") == null ? null : store.tokens.get(r.get("x_token"));
        return t == null ? null : store.users.get(t.userId);
    }

    private User auth(Req r) {
        User u = tokenUser(r);
        if (u == null) {
            throw ApiError.of("401.0004", "invalid x_token");
        }
        return u;
    }

    private Session session(Req r, User u) {
        Session s = r.get("session_id") == null ? null : store.sessions.get(r.get("session_id"));
        return s != null && s.userId.equals(u.id) ? s : null;
    }

    private Session requireSession(Req r, User u) {
        Session s = session(r, u);
        if (s == null) {
            throw ApiError.of("400.0030", "session not found or expired");
        }
        return s;
    }

    private Group group(Req r, String param) {
        Group g = store.groups.get(r.require(param));
        if (g == null) {
            throw ApiError.of("400.0015", "group not found");
        }
        return g;
    }

    private Member member(Group g, User u) {
        Member m = g.members.get(u.id);
        if (m == null) {
            throw ApiError.of("400.0016", "user is not a member of this group");
        }
        return m;
    }

    private Map<String, Object> issueToken(User u) {
        Store.Token t = new Store.Token();
        t.token = store.newId() + store.newId();
        t.userId = u.id;
        t.expiresAt = System.currentTimeMillis() + Store.TOKEN_LIFETIME_MS;
        store.tokens.put(t.token, t);
        long groupCount = store.groups.values().stream().filter(g -> g.members.containsKey(u.id)).count();
        return map("auth_token", map("token", t.token, "expires_at", iso(t.expiresAt)), "user", store.userJson(u, true),
                "extra", map("should_force_group_creation", groupCount == 0));
    }

    private List<Group> groupsOf(User u) {
        return store.groups.values().stream().filter(g -> g.members.containsKey(u.id)).collect(Collectors.toList());
    }

    private static <T> List<T> page(List<T> items, int skip, int limit) {
        int from = Math.min(Math.max(skip, 0), items.size());
        int to = limit > 0 ? Math.min(items.size(), from + limit) : items.size();
        return items.subList(from, to);
    }

    private static boolean matches(String query, String... fields) {
        if (query == null) {
            return true;
        }
        String q = query.toLowerCase(Locale.ROOT);
        for (String f : fields) {
            if (f != null && f.toLowerCase(Locale.ROOT).contains(q)) {
                return true;
            }
        }
        return false;
    }

    /** A search page by cursor (an offset); extra carries the next cursor while more remain, and the hit count. */
    private Map<String, Object> searchPage(Req r, List<Object> hits) {
        int from = r.integer("cursor", 0);
        int size = r.integer("size", 20);
        List<Object> results = page(hits, from, size);
        int next = from + results.size();
        return map("results", new ArrayList<>(results),
                "extra", map("cursor", next < hits.size() ? String.valueOf(next) : null, "hits", hits.size()));
    }

    private Map<String, Object> groupResponse(Group g, User viewer) {
        Map<String, Object> sharing = store.sharingJson(g);
        List<Object> states = new ArrayList<>();
        for (String uid : g.members.keySet()) {
            states.add(store.stateJson(g, uid));
        }
        return map("group", store.groupJson(g, viewer.id),
                "online_users_info", map("online_users", store.onlineJson(g), "group_balancer_info", g.online.isEmpty() ? null : store.balancerJson(g)),
                "shared_media_info", sharing,
                "group_users_states_info", map("group_users_states", states));
    }

    /** Adds users by phone number; returns add_users_errors keyed by phone. */
    private Map<String, Object> addUsersByPhone(Group g, List<String> phones, boolean asTransient, User actor) {
        Map<String, Object> errors = new LinkedHashMap<>();
        for (String phone : phones) {
            String error = null;
            User u = Store.validPhone(phone) ? store.userByPhone(phone, false) : null;
            if (!Store.validPhone(phone)) {
                error = "InvalidPhoneNumber";
            } else if (u != null && g.members.containsKey(u.id)) {
                continue;
            } else if (u != null && groupsOf(u).size() >= MAX_USER_GROUPS) {
                error = "TooManyGroups";
            }
            if (error != null) {
                errors.put(phone, map("user_details", map("phone_number", phone, "display_name", u == null ? null : u.displayName), "error", error));
                continue;
            }
            User added = store.userByPhone(phone, true);
            addMember(g, added, asTransient, actor);
            if (!added.active && actor != null) {
                store.invites.computeIfAbsent(phone, k -> new Store.Invite()).invitedBy.add(actor.id);
                System.out.println("[backend] invitation SMS to " + phone + " for group " + g.name + " from " + name(actor));
            }
        }
        return errors;
    }

    private Member addMember(Group g, User u, boolean asTransient, User actor) {
        Member m = new Member();
        m.userId = u.id;
        m.joinedAt = System.currentTimeMillis();
        m.sortOrder = m.joinedAt;
        m.isTransient = asTransient;
        m.userSettings.putAll(defaultSettings("group_user_settings"));
        g.members.put(u.id, m);
        g.joinRequests.remove(u.id);
        String text = actor == null ? null : name(actor) + " is calling you in " + (g.name == null ? "a group" : g.name);
        if (actor != null) {
            store.toUser(u.id, "users_groups", store.message(asTransient ? "invited_to_group_as_transient" : "invited_to_group", g,
                    "group", store.groupJson(g, u.id), "user", store.userJson(actor, false),
                    "incoming_call_notification_text", asTransient && !g.online.isEmpty() ? text : null));
        }
        store.toGroup(g, null, "groups", store.message(asTransient ? "user_added_to_group_as_transient" : "user_added_to_group", g,
                "user", store.memberJson(g, m)));
        return m;
    }

    private void removeMember(Group g, String userId) {
        for (Online o : new ArrayList<>(g.online.values())) {
            if (o.userId.equals(userId)) {
                store.disconnect(g, o.sessionId);
            }
        }
        User u = store.users.get(userId);
        g.members.remove(userId);
        store.toUser(userId, "users_groups", store.message("removed_from_group", g));
        store.toGroup(g, null, "groups", store.message("user_left_group", g, "user", store.userJson(u, false)));
    }

    private static String name(User u) {
        return u.displayName != null ? u.displayName : u.phone;
    }

    private void groupDetailsChanged(Group g) {
        for (String uid : g.members.keySet()) {
            store.toUser(uid, "groups", store.message("group_details_updated", g, "group", store.groupJson(g, uid)));
        }
    }

    // ---------------------------------------------------------------- configuration / account

    /** The group settings the app offers; a group and each of its members start with their defaults. */
    private static final List<Map<String, Object>> GROUP_SETTINGS_TEMPLATES = List.of(
            map("key", "allow_plus_bud", "type", "group_settings", "value_type", "bool", "default_value", true),
            map("key", "message_notifications", "type", "group_settings", "value_type", "bool", "default_value", true),
            map("key", "message_notifications", "type", "group_user_settings", "value_type", "bool", "default_value", true));

    private static Map<String, Object> defaultSettings(String type) {
        Map<String, Object> settings = new LinkedHashMap<>();
        for (Map<String, Object> template : GROUP_SETTINGS_TEMPLATES) {
            if (type.equals(template.get("type"))) {
                settings.put((String) template.get("key"), template.get("default_value"));
            }
        }
        return settings;
    }

    private Map<String, Object> settings() {
        Map<String, Object> s = map("version", "1.3.26", "max_group_users", MAX_GROUP_USERS, "max_user_groups", MAX_USER_GROUPS,
                "user_avatar_max_bytes", PICTURE_MAX_BYTES, "user_display_name_max_length", NAME_MAX,
                "group_name_max_length", GROUP_NAME_MAX, "user_and_group_picture_edge_len", 512,
                "default_create_group_type", "private", "group_connection_delay", 3, "temporary_disconnected_timeout", 30,
                "auto_disconnect_group_user_timeout_sec", 300, "auto_disconnect_when_left_alone_timeout", 120,
                "consolidated_notification_refresh_time", 60, "call_feedback_ringing_period_sec", 30,
                "call_feedback_missed_call_period_sec", 60, "call_feedback_took_action_delay_sec", 5,
                "call_feedback_missed_call_notification_period_sec", 300, "group_photo_sharing_large_photo_quality", "0.8",
                "group_photo_sharing_small_photo_quality", "0.5", "group_photo_sharing_photo_width", 1024,
                "group_photo_sharing_upload_ahead", 2, "group_photo_sharing_upload_behind", 1, "messaging_page_size", 25,
                "my_groups_page_size", 15, "explore_groups_page_size", 15, "search_groups_page_size", 15,
                "user_directory_page_size", 30, "main_page_explore_section_limit", 5, "missed_call_view_limit_sec", 3600,
                "enable_media_sharing", true,
                "group_settings", GROUP_SETTINGS_TEMPLATES);
        List<Object> policies = new ArrayList<>();
        for (String name : new String[] {"defaultRetryPolicy", "initializationModulePolicy", "sessionStartRetryPolicy",
                "subscribeSessionRetryPolicy", "fullDumpRetryPolicy", "regularKeepAliveRetryPolicy",
                "keepAliveOnListenFailureRetryPolicy", "createGroupRetryPolicy", "updateGroupRetryPolicy", "reinviteRetryPolicy",
                "updateUserWithPhotoRetryPolicy", "updateUserNoPhotoRetryPolicy", "updateUserPushesRetryPolicy",
                "getSipAddressRetryPolicy", "connectToGroupRetryPolicy", "disconnectToGroupRetryPolicy", "muteStateRetryPolicy",
                "userStatesRetryPolicy", "mediaSharingManagementRetryPolicy", "shareMediaRetryPolicy", "createPhotoRetryPolicy",
                "createGroupWithPhotoRetryPolicy", "updateGroupWithPhotoRetryPolicy", "uploadPhotoRetryPolicy",
                "registerToMessagingRetryPolicy", "saveContactsRetryPolicy", "checkPhonesInviteStatusRetryPolicy"}) {
            policies.add(map("policy_name", name, "request_timeout", 15000, "retries_before_client_failure", 3,
                    "total_time", 30000, "failure_action", name.startsWith("session") ? "show_overlay" : "show_dialog"));
        }
        int pollTimeout = (int) store.longPollMillis + 15000;
        policies.add(map("policy_name", "realtimeRetryPolicy", "request_timeout", pollTimeout, "retries_before_client_failure", 3,
                "total_time", pollTimeout + 15000, "failure_action", "show_overlay"));
        s.put("api_retry_policies", policies);
        s.put("media_retry_policy", map("connect_timeouts", List.of("5", "10", "20"), "retries_total_time", "60"));
        return map("settings", s);
    }

    private Map<String, Object> sendActivationToken(Req r) {
        String phone = r.get("phone_number");
        if (!Store.validPhone(phone)) {
            throw ApiError.of("400.0012", "invalid phone number");
        }
        String code = store.randomDigits(4);
        store.activationCodes.put(phone, code);
        System.out.println("[backend] activation code for " + phone + ": " + code);
        return map();
    }

    private Map<String, Object> activate(Req r) {
        String phone = r.require("phone_number");
        String code = store.activationCodes.get(phone);
        if (code == null || !code.equals(r.get("activation_token"))) {
            throw ApiError.of("401.0008", "wrong activation code");
        }
        store.activationCodes.remove(phone);
        User u = store.userByPhone(phone, true);
        u.active = true;
        if (u.orgIds.isEmpty()) { // every user belongs to an organisation: one of their own, until they pick another
            u.orgIds.add(store.seedOrganization("Personal", false, Map.of()));
            store.orgs.get(u.orgIds.get(0)).ownerId = u.id;
        }
        return issueToken(u);
    }

    private Map<String, Object> login(Req r) {
        User u = store.userByPhone(r.require("phone_number"), false);
        if (u == null || !u.active) {
            throw ApiError.of("401.0003", "user not found");
        }
        if (u.password == null || !u.password.equals(r.get("password"))) {
            throw ApiError.of("401.0007", "wrong password");
        }
        return issueToken(u);
    }

    private Map<String, Object> updateUser(Req r) {
        User u = auth(r);
        String displayName = r.get("display_name");
        if (displayName != null && displayName.trim().length() > NAME_MAX) {
            throw ApiError.argument("display_name", "display name is too long");
        }
        String platform = r.get("platform");
        if (platform != null && !platform.equals("android") && !platform.equals("ios")) {
            throw ApiError.argument("platform", "unsupported platform");
        }
        BackendServer.Upload picture = r.files.get("picture");
        if (picture != null && picture.bytes.length > PICTURE_MAX_BYTES) {
            throw ApiError.argument("picture", "picture is too large");
        }
        if (picture != null) {
            picture = cropped(picture, r);
        }
        if (displayName != null) {
            u.displayName = displayName.trim();
        }
        if (r.get("password") != null) {
            u.password = r.get("password");
        }
        if (platform != null) {
            u.platform = platform;
        }
        if (r.params.containsKey("notif_device_id")) {
            u.notifDeviceId = r.get("notif_device_id");
        }
        if (picture != null) {
            u.pictureUrl = store.storeFile(picture);
        }
        Object settings = parseJson(r.get("user_settings"));
        if (settings instanceof Map) {
            u.settings = BackendServer.castMap(settings);
        }
        if (r.get("organizations") != null) {
            u.orgIds.clear();
            for (String id : r.get("organizations").replaceAll("[\\[\\]\" ]", "").split(",")) {
                if (store.orgs.containsKey(id) && !u.orgIds.contains(id)) {
                    u.orgIds.add(id);
                }
            }
        }
        u.active = true;
        return map("user", store.userJson(u, true));
    }

    /** The square of the picture that picture_crop_edge_len and picture_crop_top_left name, as PNG; without them the whole picture. */
    private static BackendServer.Upload cropped(BackendServer.Upload picture, Req r) {
        int edge = r.integer("picture_crop_edge_len", -1);
        List<String> topLeft = stringList(r, "picture_crop_top_left");
        if (edge <= 0 || topLeft.size() != 2) {
            return picture;
        }
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture.bytes));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image.getSubimage((int) Double.parseDouble(topLeft.get(0)), (int) Double.parseDouble(topLeft.get(1)), edge, edge),
                    "png", png);
            return new BackendServer.Upload(picture.filename, "image/png", png.toByteArray());
        } catch (IOException | RuntimeException e) {
            throw ApiError.argument("picture", "the picture can't be cropped there");
        }
    }

    // ---------------------------------------------------------------- sessions / realtime

    private Map<String, Object> startSession(Req r) {
        User u = auth(r);
        Session old = r.get("old_session_id") == null ? null : store.sessions.get(r.get("old_session_id"));
        if (old != null && old.userId.equals(u.id)) {
            store.endSession(old);
        }
        Session s = new Session();
        s.id = store.newId();
        s.userId = u.id;
        s.expiresAt = System.currentTimeMillis() + Store.SESSION_LIFETIME_MS;
        s.subscribed = true;
        store.sessions.put(s.id, s);
        return map("session", store.sessionJson(s));
    }

    private Map<String, Object> endSession(Req r) {
        User u = auth(r);
        Session s = requireSession(r, u);
        for (Group g : store.groups.values()) {
            Member m = g.members.get(u.id);
            if (m != null && g.online.containsKey(s.id)) {
                m.inPhoneCall = r.flag("in_phone_call");
            }
        }
        store.endSession(s);
        return map();
    }

    private Map<String, Object> keepAlive(Req r) {
        Session s = requireSession(r, auth(r));
        s.expiresAt = System.currentTimeMillis() + Store.SESSION_LIFETIME_MS;
        return map();
    }

    /** The long poll: waits until the session has messages (or the poll time ends), then hands them out by channel; a newer poll of the session ends it empty. */
    private Object listen(Req r) {
        synchronized (store) {
            store.expire();
            User u = auth(r);
            Session s = requireSession(r, u);
            s.expiresAt = Math.max(s.expiresAt, System.currentTimeMillis() + store.longPollMillis + 60000);
            long end = System.currentTimeMillis() + store.longPollMillis, poll = ++s.polls;
            store.notifyAll();
            while (s.queue.isEmpty() && store.sessions.containsKey(s.id) && poll == s.polls) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    store.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (!store.sessions.containsKey(s.id)) {
                throw ApiError.of("400.0030", "session ended");
            }
            Map<String, List<Object>> byChannel = new LinkedHashMap<>();
            while (poll == s.polls && !s.queue.isEmpty()) {
                Object[] entry = s.queue.poll();
                byChannel.computeIfAbsent((String) entry[0], k -> new ArrayList<>()).add(entry[1]);
            }
            List<Object> data = new ArrayList<>();
            for (Map.Entry<String, List<Object>> e : byChannel.entrySet()) {
                data.add(map("rt_info", Store.channel(e.getKey(), u.id), "messages", e.getValue()));
            }
            return map("data", data, "extra_data", List.of(map("rt_info", Store.channel("groups", u.id))),
                    "session", store.sessionJson(s));
        }
    }

    private Map<String, Object> connect(Req r) {
        User u = auth(r);
        Session s = requireSession(r, u);
        Group g = group(r, "group_id");
        Member m = member(g, u);
        for (Group other : store.groups.values()) {
            if (other != g && other.online.containsKey(s.id)) {
                store.disconnect(other, s.id);
            }
        }
        long now = System.currentTimeMillis();
        boolean wasOffline = g.online.isEmpty();
        Online o = g.online.get(s.id);
        if (o == null) {
            o = new Online();
            o.userId = u.id;
            o.sessionId = s.id;
            o.since = now;
            g.online.put(s.id, o);
        }
        o.muted = r.flag("is_muted");
        if (wasOffline) {
            g.lastOnlineAt = now;
        }
        u.lastConnectedAt = now;
        m.sortOrder = now;
        String text = wasOffline ? name(u) + " is calling in " + (g.name == null ? "a group" : g.name) : null;
        store.toGroup(g, s.id, "online_users", store.message("user_connected_to_group", g, "user", store.memberJson(g, m),
                "session_id", s.id, "group_user_state", store.stateJson(g, u.id), "balancer_info", store.balancerJson(g),
                "group_last_online_at", iso(g.lastOnlineAt), "user_group_sort_order", m.sortOrder,
                "incoming_call_notification_text", text));
        if (wasOffline) {
            for (String id : g.members.keySet()) {
                if (!id.equals(u.id)) {
                    store.push(id, map("type", "incoming_call", "group_id", g.id, "message", text, "sound", "default"));
                }
            }
        }
        return map("group_connection_times", map("group_last_online_at", iso(g.lastOnlineAt),
                "user_last_connected_at", iso(now), "group_user_group_sort_order", m.sortOrder));
    }

    private Map<String, Object> disconnect(Req r) {
        User u = auth(r);
        Session s = requireSession(r, u);
        Group g = group(r, "group_id");
        if (!g.online.containsKey(s.id)) {
            throw ApiError.of("400.0017", "user is not connected to this group");
        }
        store.disconnect(g, s.id);
        return map();
    }

    private Map<String, Object> setUserState(Req r, String field) {
        User u = auth(r);
        Session s = requireSession(r, u);
        Group g = group(r, "group_id");
        Member m = member(g, u);
        String type;
        if (field.equals("connect_call_state")) {
            String state = r.require(field);
            if (!List.of("not_defined", "idle", "sent", "received", "acted").contains(state)) {
                throw ApiError.of("400.0027", "unknown connect call state");
            }
            m.callState = state;
            type = "group_user_state_connect_call_state_changed";
        } else {
            Online o = g.online.get(s.id);
            if (o == null) {
                throw ApiError.of("400.0017", "user is not connected to this group");
            }
            if (field.equals("is_muted")) {
                o.muted = r.flag(field);
                type = "group_user_state_mute_changed";
            } else {
                m.inPhoneCall = r.flag(field);
                type = "group_user_state_in_phone_call_changed";
            }
        }
        store.toGroup(g, s.id, "group_users_states", store.message(type, g, "user", store.userJson(u, false),
                "session_id", s.id, "group_user_state", store.stateJson(g, u.id)));
        return map();
    }

    // ---------------------------------------------------------------- groups

    private Map<String, Object> listGroups(Req r) {
        User u = auth(r);
        List<Group> mine = groupsOf(u);
        mine.sort(Comparator.comparingLong((Group g) -> g.members.get(u.id).sortOrder).reversed());
        List<Group> pageGroups = page(mine, r.integer("skip", 0), r.integer("limit", 0));
        List<Object> groups = new ArrayList<>(), online = new ArrayList<>(), shared = new ArrayList<>(), states = new ArrayList<>();
        for (Group g : pageGroups) {
            groups.add(store.groupJson(g, u.id));
            online.add(map("group_id", g.id, "online_users", store.onlineJson(g),
                    "group_balancer_info", g.online.isEmpty() ? null : store.balancerJson(g)));
            Map<String, Object> sharing = store.sharingJson(g);
            if (sharing != null) {
                sharing.put("group_id", g.id);
                shared.add(sharing);
            }
            List<Object> groupStates = new ArrayList<>();
            for (String uid : g.members.keySet()) {
                groupStates.add(store.stateJson(g, uid));
            }
            states.add(map("group_id", g.id, "group_users_states", groupStates));
        }
        return map("rt_info", Store.channel("users_groups", u.id), "groups", groups,
                "online_users_info", map("rt_info", Store.channel("online_users", u.id), "groups", online),
                "shared_media_info", map("rt_info", Store.channel("shared_media", u.id), "groups", shared),
                "group_users_states_info", map("rt_info", Store.channel("group_users_states", u.id), "groups", states));
    }

    private Map<String, Object> getGroup(Req r) {
        User u = auth(r);
        Group g = group(r, "group_id");
        if (!g.isPublic && !g.members.containsKey(u.id)) {
            throw ApiError.of("400.0029", "group is private");
        }
        return groupResponse(g, u);
    }

    private Group newGroup(User creator, Req r) {
        Group g = new Group();
        String wanted = r.get("group_id");
        g.id = wanted != null && !store.groups.containsKey(wanted) ? wanted : store.newId();
        g.creatorId = creator.id;
        g.createdAt = System.currentTimeMillis();
        g.maxUsers = MAX_GROUP_USERS;
        g.settings.putAll(defaultSettings("group_settings"));
        return g;
    }

    /** Applies the owner's fields of create/update. */
    private void applyGroupFields(Group g, Req r) {
        String name = r.get("name");
        if (name != null && name.trim().length() > GROUP_NAME_MAX) {
            throw ApiError.argument("name", "group name is too long");
        }
        BackendServer.Upload picture = r.files.get("picture");
        if (picture != null && picture.bytes.length > PICTURE_MAX_BYTES) {
            throw ApiError.argument("picture", "picture is too large");
        }
        if (name != null) {
            g.name = name.trim();
        }
        if (r.params.containsKey("description")) {
            g.description = r.params.get("description");
        }
        if (r.get("organization_id") != null) {
            g.orgId = r.get("organization_id");
        }
        if (r.get("is_public") != null) {
            g.isPublic = r.flag("is_public");
        }
        if (r.get("public_type") != null) {
            g.publicType = r.get("public_type").equals("ask_to_join") ? "ask_to_join" : "default";
        }
        if (r.get("announcements_only") != null) {
            g.announcementsOnly = r.flag("announcements_only");
        }
        int maxUsers = r.integer("max_users", 0);
        if (maxUsers > 0) {
            if (maxUsers < g.members.size()) {
                throw ApiError.of("400.0003", "too many users");
            }
            g.maxUsers = Math.min(maxUsers, MAX_GROUP_USERS);
        }
        Object settings = parseJson(r.get("group_settings"));
        if (settings instanceof Map) {
            g.settings.putAll(BackendServer.castMap(settings));
        }
        if (picture != null) {
            g.pictureUrl = store.storeFile(picture);
        }
    }

    private void applyUserSettings(Group g, User u, Req r) {
        Object settings = parseJson(r.get("group_user_settings"));
        if (settings instanceof Map && g.members.containsKey(u.id)) {
            g.members.get(u.id).userSettings.putAll(BackendServer.castMap(settings));
        }
    }

    private Map<String, Object> createGroup(Req r) {
        User u = auth(r);
        if (groupsOf(u).size() >= MAX_USER_GROUPS) {
            throw ApiError.of("400.0005", "user has too many groups");
        }
        if (r.get("name") == null) {
            throw ApiError.argument("name", "group name is required");
        }
        List<String> phones;
        try {
            phones = stringList(r, "add_phone_numbers");
        } catch (ApiError e) {
            throw new ApiError(400, "400.0013", "invalid phone numbers", map("argument_errors", map("add_phone_numbers", "invalid list")));
        }
        Group g = newGroup(u, r);
        applyGroupFields(g, r);
        if (phones.size() + 1 > g.maxUsers) {
            throw ApiError.of("400.0003", "too many users");
        }
        store.groups.put(g.id, g);
        addMember(g, u, false, null);
        applyUserSettings(g, u, r);
        Map<String, Object> errors = addUsersByPhone(g, phones, false, u);
        return map("group", store.groupJson(g, u.id), "extra", map("other_errors", map("add_users_errors", errors)));
    }

    String seedGroup(String name, List<String> phones) {
        Group g = null;
        for (String phone : phones) {
            User u = store.userByPhone(phone, true);
            u.active = true;
            if (g == null) {
                g = newGroup(u, new Req());
                g.name = name;
                store.groups.put(g.id, g);
            }
            addMember(g, u, false, null);
        }
        return g.id;
    }

    private Map<String, Object> updateGroup(Req r) {
        User u = auth(r);
        Group g = group(r, "group_id");
        member(g, u);
        boolean owner = u.id.equals(g.creatorId);
        if (owner) {
            applyGroupFields(g, r);
        }
        applyUserSettings(g, u, r);
        Map<String, Object> errors = new LinkedHashMap<>();
        Object usersJson = parseJson(r.get("users"));
        if (usersJson instanceof List) {
            List<String> keep = new ArrayList<>(), phones = new ArrayList<>();
            for (Object o : (List<?>) usersJson) {
                Map<?, ?> m = (Map<?, ?>) o;
                String id = (String) m.get("_id");
                String phone = (String) m.get("phone_number");
                User existing = id != null ? store.users.get(id) : phone != null ? store.userByPhone(phone, false) : null;
                if (existing != null && g.members.containsKey(existing.id)) {
                    keep.add(existing.id);
                } else if (phone != null) {
                    phones.add(phone);
                }
            }
            List<String> remove = g.members.keySet().stream().filter(id -> !keep.contains(id) && !id.equals(g.creatorId)).collect(Collectors.toList());
            if (!remove.isEmpty() && !owner) {
                throw ApiError.of("401.0011", "only the group's owner may remove users");
            }
            for (String id : remove) {
                if (g.online.values().stream().anyMatch(o -> o.userId.equals(id))) {
                    throw ApiError.of("400.0014", "users who are live can't be removed");
                }
            }
            if (keep.size() + phones.size() > g.maxUsers) {
                throw ApiError.of("400.0003", "too many users");
            }
            remove.forEach(id -> removeMember(g, id));
            errors = addUsersByPhone(g, phones, false, u);
        }
        List<String> removeIds = stringList(r, "remove_user_ids");
        removeIds.removeIf(id -> !g.members.containsKey(id) || id.equals(g.creatorId));
        if (!removeIds.isEmpty() && !owner) {
            throw ApiError.of("401.0011", "only the group's owner may remove users");
        }
        for (String id : removeIds) {
            if (g.online.values().stream().anyMatch(o -> o.userId.equals(id))) {
                throw ApiError.of("400.0014", "users who are live can't be removed");
            }
        }
        removeIds.forEach(id -> removeMember(g, id));
        errors.putAll(addUsersByPhone(g, stringList(r, "add_phone_numbers"), false, u));
        groupDetailsChanged(g);
        return map("group", store.groupJson(g, u.id), "extra", map("other_errors", map("add_users_errors", errors)));
    }

    private Map<String, Object> addTransients(Req r) {
        User u = auth(r);
        Session s = requireSession(r, u);
        Group g = group(r, "group_id");
        member(g, u);
        if (!g.online.containsKey(s.id)) {
            throw ApiError.of("400.0017", "user is not connected to this group");
        }
        if (Boolean.FALSE.equals(g.settings.get("allow_plus_bud")) && !u.id.equals(g.creatorId)) {
            throw ApiError.of("400.0028", "adding users is not allowed in this group");
        }
        List<String> phones = stringList(r, "phone_numbers_to_add");
        Map<String, Object> groupErrors = new LinkedHashMap<>();
        for (String id : stringList(r, "group_ids_to_add")) {
            Group other = store.groups.get(id);
            if (other == null || !other.members.containsKey(u.id)) {
                groupErrors.put(id, map("group_details", map("_id", id, "name", other == null ? null : other.name), "error", "GroupNotFound"));
                continue;
            }
            for (String uid : other.members.keySet()) {
                User member = store.users.get(uid);
                if (!g.members.containsKey(uid) && member.phone != null && !phones.contains(member.phone)) {
                    phones.add(member.phone);
                }
            }
        }
        Map<String, Object> userErrors = addUsersByPhone(g, phones, true, u);
        return map("group", store.groupJson(g, u.id),
                "extra", map("other_errors", map("add_users_errors", userErrors, "add_groups_errors", groupErrors)));
    }

    private Map<String, Object> leaveGroup(Req r) {
        User u = auth(r);
        Group g = group(r, "group_id");
        member(g, u);
        if (u.id.equals(g.creatorId) && g.members.size() > 1) {
            throw ApiError.of("400.0011", "the owner can't leave the group");
        }
        removeMember(g, u.id);
        if (g.members.isEmpty()) {
            store.groups.remove(g.id);
        }
        return map();
    }

    private Map<String, Object> deleteGroup(Req r) {
        User u = auth(r);
        Group g = group(r, "group_id");
        if (!u.id.equals(g.creatorId)) {
            throw ApiError.of("401.0011", "only the group's owner may delete it");
        }
        if (g.online.values().stream().anyMatch(o -> !o.userId.equals(u.id))) {
            throw ApiError.of("400.0014", "a live group can't be deleted");
        }
        for (String id : new ArrayList<>(g.members.keySet())) {
            removeMember(g, id);
        }
        store.groups.remove(g.id);
        return map();
    }

    private Map<String, Object> joinGroup(Req r) {
        User u = auth(r);
        Group g = group(r, "group_id");
        if (g.banned.contains(u.id)) {
            throw ApiError.of("400.0036", "user is banned from this group");
        }
        if (!g.isPublic || g.publicType.equals("ask_to_join")) {
            throw ApiError.of("400.0029", "group is private");
        }
        if (!g.members.containsKey(u.id)) {
            if (g.members.size() >= g.maxUsers) {
                throw ApiError.of("400.0003", "too many users");
            }
            addMember(g, u, false, null);
        }
        return groupResponse(g, u);
    }

    private Map<String, Object> askToJoin(Req r) {
        User u = auth(r);
        Group g = group(r, "group_id");
        if (g.members.containsKey(u.id)) {
            throw ApiError.of("400.0034", "user is already a member");
        }
        if (g.banned.contains(u.id)) {
            throw ApiError.of("400.0036", "user is banned from this group");
        }
        if (!g.isPublic) {
            throw ApiError.of("400.0029", "group is private");
        }
        if (!g.publicType.equals("ask_to_join")) {
            throw ApiError.of("400.0033", "group is not ask-to-join");
        }
        g.joinRequests.put(u.id, System.currentTimeMillis());
        g.rejected.remove(u.id);
        groupDetailsChanged(g);
        return map();
    }

    private Map<String, Object> answerJoinRequest(Req r) {
        User u = auth(r);
        Group g = group(r, "group_id");
        member(g, u);
        if (!g.isPublic) {
            throw ApiError.of("400.0029", "group is private");
        }
        if (!g.publicType.equals("ask_to_join")) {
            throw ApiError.of("400.0033", "group is not ask-to-join");
        }
        String userId = r.require("user_id");
        if (g.members.containsKey(userId)) {
            throw ApiError.of("400.0034", "user is already a member");
        }
        if (!g.joinRequests.containsKey(userId)) {
            throw ApiError.of("400.0037", "join request not found");
        }
        if ("approve".equals(r.get("answer"))) {
            if (g.members.size() >= g.maxUsers) {
                throw ApiError.of("400.0003", "too many users");
            }
            addMember(g, store.users.get(userId), false, u);
        } else {
            g.joinRequests.remove(userId);
            g.rejected.add(userId);
        }
        groupDetailsChanged(g);
        return groupResponse(g, u);
    }

    private Map<String, Object> pendingUsers(Req r) {
        User u = auth(r);
        Group g = group(r, "group_id");
        if (!g.isPublic && !g.members.containsKey(u.id)) {
            throw ApiError.of("400.0029", "group is private");
        }
        if (!g.publicType.equals("ask_to_join")) {
            throw ApiError.of("400.0033", "group is not ask-to-join");
        }
        Object pending = store.groupJson(g, u.id).get("pending");
        return map("users", pending == null ? List.of() : pending);
    }

    private Map<String, Object> reinvite(Req r) {
        User u = auth(r);
        Group g = group(r, "group_id");
        member(g, u);
        String userId = r.require("photo_id");
        User invited = store.users.get(userId);
        if (invited == null) {
            throw ApiError.of("400.0004", "user not found");
        }
        if (!g.members.containsKey(userId)) {
            throw ApiError.of("400.0016", "user was removed from this group");
        }
        if (!u.id.equals(g.creatorId) && !u.id.equals(userId)) {
            Member m = g.members.get(u.id);
            if (m.isTransient) {
                throw new ApiError(401, "401.0011", "not authorized to re-invite", null);
            }
        }
        if (invited.active) {
            throw ApiError.of("401.0010", "the re-invited user is already active");
        }
        int count = g.reinvites.merge(userId, 1, Integer::sum);
        if (count > MAX_REINVITES) {
            throw ApiError.of("400.0022", "re-invitation limit exceeded");
        }
        System.out.println("[backend] invitation SMS to " + invited.phone + " for group " + g.name + " from " + name(u));
        return map();
    }

    private Map<String, Object> report(Req r) {
        User u = auth(r);
        Group g = group(r, "group_id");
        String userId = r.require("user_id");
        if (!store.users.containsKey(userId)) {
            throw ApiError.of("400.0009", "user not found");
        }
        if (!g.members.containsKey(userId)) {
            throw ApiError.of("400.0016", "user was removed from this group");
        }
        if (userId.equals(g.creatorId)) {
            throw ApiError.of("400.0035", "the group's creator can't be reported");
        }
        if (!g.reports.add(u.id + "/" + userId)) {
            throw ApiError.of("400.0058", "user already reported");
        }
        System.out.println("[backend] report on " + userId + " in group " + g.id + " by " + u.id + ": " + r.get("report_text"));
        return map();
    }

    private Map<String, Object> oneOnOne(Req r) {
        User u = auth(r);
        User other = store.users.get(r.require("other_user_id"));
        if (other == null) {
            throw ApiError.of("400.0009", "user not found");
        }
        for (Group g : store.groups.values()) {
            if (g.type.equals("1on1") && g.members.containsKey(u.id) && g.members.containsKey(other.id)) {
                if (g.banned.contains(u.id)) {
                    throw ApiError.of("400.0014", "user is blocked");
                }
                Map<String, Object> result = groupResponse(g, u);
                result.put("extra", map("group_status", "exists"));
                return result;
            }
        }
        if ("0".equals(r.get("create_group"))) {
            throw ApiError.of("400.0015", "group not found");
        }
        Group g = newGroup(u, new Req());
        g.type = "1on1";
        g.maxUsers = 2;
        store.groups.put(g.id, g);
        addMember(g, u, false, null);
        addMember(g, other, false, u);
        Map<String, Object> result = groupResponse(g, u);
        result.put("extra", map("group_status", "created"));
        return result;
    }

    private Map<String, Object> push(Req r) {
        User u = auth(r);
        Group g = group(r, "group_id");
        member(g, u);
        String target = r.get("user_id");
        if (target != null && !g.members.containsKey(target)) {
            throw ApiError.of("400.0016", "user is not a member of this group");
        }
        String kind = r.path.substring("push/".length(), r.path.length() - ".json".length());
        List<String> to = target != null ? List.of(target)
                : g.members.keySet().stream().filter(id -> !id.equals(u.id)).collect(Collectors.toList());
        for (String id : to) {
            System.out.println("[backend] push " + kind + " to " + id + " (device " + store.users.get(id).notifDeviceId + ") in group "
                    + g.id + " from " + name(u) + (r.get("message") != null ? ": " + r.get("message") : ""));
        }
        return map();
    }

    // ---------------------------------------------------------------- media sharing

    private Map<String, Object> startSharing(Req r) {
        User u = auth(r);
        Session s = requireSession(r, u);
        Group g = group(r, "group_id");
        member(g, u);
        if (!g.online.containsKey(s.id) || (g.announcementsOnly && !u.id.equals(g.creatorId))) {
            throw ApiError.of("400.0028", "user may not share in this group");
        }
        if (g.sharing != null && !g.sharing.userId.equals(u.id)) {
            throw ApiError.of("400.0018", "another user is sharing in this group");
        }
        g.sharing = new Store.Sharing();
        g.sharing.userId = u.id;
        store.toGroup(g, s.id, "shared_media", store.message("group_sharing_started", g, "user", store.userJson(u, false),
                "shared_media_info", sharingWithGroup(g)));
        return map();
    }

    private Map<String, Object> sharingWithGroup(Group g) {
        Map<String, Object> info = store.sharingJson(g);
        if (info == null) {
            info = map("paused", false);
        }
        info.put("group_id", g.id);
        return info;
    }

    private Store.Sharing ownSharing(Group g, User u) {
        if (g.sharing == null || !g.sharing.userId.equals(u.id)) {
            throw ApiError.of("400.0019", "user is not sharing in this group");
        }
        return g.sharing;
    }

    private Map<String, Object> changeSharing(Req r, String type) {
        User u = auth(r);
        Session s = requireSession(r, u);
        Group g = group(r, "group_id");
        Store.Sharing sharing = ownSharing(g, u);
        if (type.equals("group_sharing_ended")) {
            g.sharing = null;
        } else {
            sharing.paused = type.equals("group_sharing_paused");
        }
        Map<String, Object> info = sharingWithGroup(g);
        info.put("user_id", u.id);
        store.toGroup(g, s.id, "shared_media", store.message(type, g, "user", store.userJson(u, false), "shared_media_info", info));
        return map();
    }

    private Map<String, Object> createPhoto(Req r) {
        User u = auth(r);
        requireSession(r, u);
        Group g = group(r, "group_id");
        member(g, u);
        if (r.files.isEmpty()) {
            throw ApiError.argument("photo", "no photo uploaded");
        }
        Photo p = new Photo();
        p.id = store.newId();
        p.userId = u.id;
        p.groupId = g.id;
        p.createdAt = System.currentTimeMillis();
        for (Map.Entry<String, BackendServer.Upload> e : r.files.entrySet()) {
            String url = store.storeFile(e.getValue());
            if (e.getKey().toLowerCase(Locale.ROOT).contains("large")) {
                p.largeUrl = url;
            } else {
                p.smallUrl = url;
            }
        }
        store.photos.put(p.id, p);
        return map("photo", store.photoJson(p));
    }

    private Map<String, Object> sharePhoto(Req r) {
        User u = auth(r);
        Session s = requireSession(r, u);
        Group g = group(r, "group_id");
        Photo p = store.photos.get(r.require("photo_id"));
        if (p == null || !p.groupId.equals(g.id)) {
            throw ApiError.of("400.0020", "photo not found");
        }
        Store.Sharing sharing = ownSharing(g, u);
        sharing.mediaType = "Photo";
        sharing.photo = p;
        sharing.paused = false;
        Object args = parseJson(r.get("view_args"));
        sharing.viewArgs = args instanceof Map && !((Map<?, ?>) args).isEmpty() ? BackendServer.castMap(args) : null;
        store.toGroup(g, s.id, "shared_media", store.message("group_photo_shared", g, "user", store.userJson(u, false),
                "shared_media_info", sharingWithGroup(g)));
        return map();
    }

    private Map<String, Object> shareLiveVideo(Req r) {
        User u = auth(r);
        Session s = requireSession(r, u);
        Group g = group(r, "group_id");
        Store.Sharing sharing = ownSharing(g, u);
        sharing.mediaType = "LiveVideo";
        sharing.photo = null;
        sharing.viewArgs = null;
        sharing.paused = false;
        store.toGroup(g, s.id, "shared_media", store.message("group_live_video_shared", g, "user", store.userJson(u, false),
                "shared_media_info", sharingWithGroup(g)));
        return map();
    }

    // ---------------------------------------------------------------- search / directory

    private Map<String, Object> searchMyGroups(Req r) {
        User u = auth(r);
        String q = r.get("query");
        return searchPage(r, groupsOf(u).stream().filter(g -> matches(q, g.name, g.description))
                .map(g -> (Object) store.groupJson(g, u.id)).collect(Collectors.toList()));
    }

    private Map<String, Object> searchGroups(Req r) {
        User u = auth(r);
        String q = r.get("query"), org = r.get("organization_id");
        return searchPage(r, store.groups.values().stream()
                .filter(g -> g.isPublic && matches(q, g.name, g.description) && (org == null || org.equals(g.orgId)))
                .map(g -> (Object) store.groupJson(g, u.id)).collect(Collectors.toList()));
    }

    private Map<String, Object> searchOrganizations(Req r) {
        User u = auth(r);
        String q = r.get("query");
        return searchPage(r, store.orgs.values().stream().filter(o -> (o.ownerId == null || o.ownerId.equals(u.id)) && matches(q, o.name))
                .map(o -> (Object) store.orgJson(o)).collect(Collectors.toList()));
    }

    /** Users the caller may see: those of the caller's organisations (or of the given one), in the caller's contacts, or sharing a group. */
    private List<Object> visibleUsers(User u, String orgId, Predicate<User> filter) {
        List<Object> result = new ArrayList<>();
        for (User other : store.users.values()) {
            boolean visible = orgId != null ? other.orgIds.contains(orgId)
                    : other.orgIds.stream().anyMatch(u.orgIds::contains) || u.contacts.contains(other.phone)
                    || store.groups.values().stream().anyMatch(g -> g.members.containsKey(u.id) && g.members.containsKey(other.id));
            if (other.active && !other.id.equals(u.id) && visible && filter.test(other)) {
                result.add(store.userJson(other, false));
            }
        }
        return result;
    }

    private Map<String, Object> searchUsers(Req r) {
        User u = auth(r);
        String q = r.get("query");
        return searchPage(r, visibleUsers(u, r.get("organization_id"), o -> matches(q, o.displayName, o.phone, o.email)));
    }

    private Map<String, Object> listOrganizations(Req r) {
        User u = auth(r);
        List<Object> mine = new ArrayList<>();
        for (String id : u.orgIds) {
            mine.add(store.orgJson(store.orgs.get(id)));
        }
        return map("results", new ArrayList<>(page(mine, r.integer("skip", 0), r.integer("limit", 0))));
    }

    private Map<String, Object> orgUsers(Req r) {
        User u = auth(r);
        List<Object> users = visibleUsers(u, null, o -> o.orgIds.stream().anyMatch(u.orgIds::contains));
        return map("results", new ArrayList<>(page(users, r.integer("skip", 0), r.integer("limit", 0))));
    }

    private Map<String, Object> publicLists(Req r) {
        User u = auth(r);
        List<Group> open = store.groups.values().stream().filter(g -> g.isPublic).collect(Collectors.toList());
        Map<String, Object> result = map("general", page(open, r.integer("skip", 0), r.integer("limit", 0)).stream()
                .map(g -> store.groupJson(g, u.id)).collect(Collectors.toList()));
        if (r.flag("fetch_fixed_size_lists")) {
            int n = 5;
            result.put("promoted", open.stream().sorted(Comparator.comparingInt((Group g) -> g.members.size()).reversed())
                    .limit(n).map(g -> store.groupJson(g, u.id)).collect(Collectors.toList()));
            result.put("recently_created", open.stream().sorted(Comparator.comparingLong((Group g) -> g.createdAt).reversed())
                    .limit(n).map(g -> store.groupJson(g, u.id)).collect(Collectors.toList()));
            result.put("full", open.stream().filter(g -> g.members.size() >= g.maxUsers)
                    .limit(n).map(g -> store.groupJson(g, u.id)).collect(Collectors.toList()));
        }
        return result;
    }

    // ---------------------------------------------------------------- contacts / messaging

    private String inviteStatusOf(String phone) {
        User u = store.userByPhone(phone, false);
        if (u != null && u.active) {
            return "registered";
        }
        return store.invites.containsKey(phone) ? "invited" : "not_invited";
    }

    private Map<String, Object> inviteStatus(Req r) {
        auth(r);
        List<Object> statuses = new ArrayList<>(), invalid = new ArrayList<>();
        for (String phone : stringList(r, "phone_numbers")) {
            if (Store.validPhone(phone)) {
                statuses.add(map("phone_number", phone, "status", inviteStatusOf(phone)));
            } else {
                invalid.add(phone);
            }
        }
        return map("statuses", statuses, "extra", map("invalid_phone_numbers", invalid));
    }

    private Map<String, Object> invite(Req r) {
        User u = auth(r);
        String phone = r.require("phone_number");
        if (!Store.validPhone(phone)) {
            throw ApiError.of("400.0012", "invalid phone number");
        }
        Org org = r.get("query") == null ? null : store.orgs.get(r.get("query"));
        if (r.get("query") != null && org == null) {
            throw ApiError.of("400.0015", "organization not found");
        }
        Store.Invite inv = store.invites.computeIfAbsent(phone, k -> new Store.Invite());
        int count = inv.counts.merge(u.id, 1, Integer::sum);
        if (count > MAX_CONTACT_INVITES) {
            throw ApiError.of("400.0022", "re-invitation limit exceeded");
        }
        boolean firstByUser = inv.invitedBy.add(u.id);
        if (firstByUser && org != null && org.inviteCampaign && u.orgIds.contains(org.id)) {
            u.invitePoints += 10;
        }
        System.out.println("[backend] invitation SMS to " + phone + " from " + name(u));
        return map("status", inviteStatusOf(phone), "user", store.userJson(u, true));
    }

    private Map<String, Object> registerToMessaging(Req r) {
        User u = auth(r);
        member(group(r, "group_id"), u);
        return map();
    }

    private Map<String, Object> upload(Req r) {
        User u = auth(r);
        Group g = group(r, "group_id");
        member(g, u);
        BackendServer.Upload file = r.files.get("file1");
        if (file == null) {
            throw ApiError.argument("file1", "no file uploaded");
        }
        g.lastMessageAt = System.currentTimeMillis();
        return map("files", map("file1", map("mime", file.mime, "filename", file.filename, "url", store.storeFile(file))));
    }

    // ---------------------------------------------------------------- balancer

    /** {BAL} groups/{id}: the group's conference address; no envelope. */
    Object balancer(Req r) {
        synchronized (store) {
            store.expire();
            if (!r.path.startsWith("groups/")) {
                return null;
            }
            User u = auth(r);
            Group g = store.groups.get(r.path.substring("groups/".length()));
            if (g == null) {
                throw ApiError.of("400.0015", "group not found");
            }
            member(g, u);
            return store.balancerJson(g);
        }
    }
}
