/*
 * Turns one decoded realtime message map into an object whose fields are set once in from and only
 * read afterwards. The two nested enums map server type strings to constants through a lookup
 * table built from each constant's text. An unknown string falls back to a NOT_DEFINED constant
 * instead of throwing. from reads each key on its own and leaves a field null when the key is
 * absent or its sub-map is empty. For an update built by from, getType is never null and the
 * balancer-invalidation flag defaults to false; every other getter may return null.
 */
package com.belravan.client.sdk.dataobjects.session;

import com.belravan.client.sdk.dataobjects.ApiConfiguration;
import com.belravan.client.sdk.dataobjects.group.BalancerInfo;
import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.GroupUserState;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.group.SharedMediaInfo;
import com.belravan.client.sdk.dataobjects.user.User;
import com.google.common.base.Strings;

import info.quavinia.base.net.httpclient.StructContentUtil;

import org.joda.time.DateTime;

import java.util.HashMap;
import java.util.Map;

/**
 * One message of a realtime channel: what happened ("type"), in which group ("group_id"), when
 * ("update_time"), and the data that goes with it: "user", "session_id", "group_user_state",
 * "balancer_info", "shared_media_info", "group", "group_last_online_at", "user_group_sort_order",
 * "incoming_call_notification_text" and "should_invalidate_balancer_info".
 */
public class RealTimeUpdate {

    /**
     * The kinds of realtime messages; the text of each is the server's "type" string.
     */
    public enum ActionType {
        /**
         * getEnum returns this constant as its fallback, so it also stands for any type string the
         * client does not know.
         */
        ACTION_NOT_DEFINED("not_defined"),
        ACTION_GROUP_DETAILS_UPDATED("group_details_updated"),
        ACTION_USER_ADDED_TO_GROUP("user_added_to_group"),
        ACTION_USER_ADDED_TO_GROUP_AS_TRANSIENT("user_added_to_group_as_transient"),
        ACTION_USER_LEFT_GROUP("user_left_group"),
        ACTION_USER_CONNECTED_TO_GROUP("user_connected_to_group"),
        ACTION_USER_DISCONNECTED_FROM_GROUP("user_disconnected_from_group"),
        ACTION_GROUP_PHOTO_SHARED("group_photo_shared"),
        ACTION_GROUP_LIVE_VIDEO_SHARED("group_live_video_shared"),
        ACTION_GROUP_SHARING_STARTED("group_sharing_started"),
        ACTION_GROUP_SHARING_ENDED("group_sharing_ended"),
        ACTION_GROUP_SHARING_PAUSED("group_sharing_paused"),
        ACTION_GROUP_SHARING_RESUMED("group_sharing_resumed"),
        ACTION_GROUP_USER_STATE_MUTE_CHANGED("group_user_state_mute_changed"),
        ACTION_GROUP_USER_STATE_IN_PHONE_CALL_CHANGED("group_user_state_in_phone_call_changed"),
        ACTION_GROUP_USER_CONNECT_CALL_STATE_CHANGED("group_user_state_connect_call_state_changed"),
        ACTION_GROUP_USER_STATES_RESET("group_user_states_reset"),
        ACTION_REMOVED_TRANSIENT_USERS_FROM_GROUP("removed_transient_users_from_group"),
        ACTION_INVITED_TO_GROUP("invited_to_group"),
        ACTION_REMOVED_FROM_GROUP("removed_from_group"),
        ACTION_INVITED_TO_GROUP_AS_TRANSIENT("invited_to_group_as_transient"),
        ACTION_REMOVED_FROM_GROUP_AS_TRANSIENT("removed_from_group_as_transient");

        private final String text;

        /**
         * Filled when the enum class initializes, after all constants exist, so values() is
         * complete here. If two constants shared a text, only the later one in declaration order
         * would stay in the map.
         */
        private static final Map<String, ActionType> TYPES = new HashMap<String, ActionType>() {{
            for (ActionType type : ActionType.values()) {
                put(type.text, type);
            }
        }};

        ActionType(String text) {
            this.text = text;
        }

        /**
         * Returns the server string, so a printed constant reads as group_sharing_ended rather
         * than ACTION_GROUP_SHARING_ENDED.
         */
        @Override
        public String toString() {
            return text;
        }

        /**
         * Null, empty or unknown text gives ACTION_NOT_DEFINED.
         */
        public static ActionType getEnum(String text) {
            // Empty text is handled like null. The lookup is exact and case-sensitive:
            // "user_left_group" gives ACTION_USER_LEFT_GROUP, while any other spelling falls
            // through to ACTION_NOT_DEFINED.
            ActionType type = Strings.isNullOrEmpty(text) ? null : TYPES.get(text);
            return type == null ? ACTION_NOT_DEFINED : type;
        }
    }

    /**
     * The kinds of realtime channels; the text of each is the server's channel "type".
     */
    public enum ChannelType {
        /**
         * getEnum returns this for a missing or unknown channel type, so a RealTimeChannel built
         * by its from method never has a null type.
         */
        CHANNEL_NOT_DEFINED("not_defined"),
        CHANNEL_USERS_GROUPS("users_groups"),
        CHANNEL_GROUPS("groups"),
        CHANNEL_ONLINE_USERS("online_users"),
        CHANNEL_SHARED_MEDIA("shared_media"),
        CHANNEL_GROUP_USERS_STATES("group_users_states");

        private final String text;

        /**
         * Same lookup pattern as ActionType, built from each constant's text when the class
         * initializes.
         */
        private static final Map<String, ChannelType> TYPES = new HashMap<String, ChannelType>() {{
            for (ChannelType type : ChannelType.values()) {
                put(type.text, type);
            }
        }};

        ChannelType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * Null, empty or unknown text gives CHANNEL_NOT_DEFINED.
         */
        public static ChannelType getEnum(String text) {
            // For example, "shared_media" gives CHANNEL_SHARED_MEDIA, and an absent "type" key
            // gives CHANNEL_NOT_DEFINED.
            ChannelType type = Strings.isNullOrEmpty(text) ? null : TYPES.get(text);
            return type == null ? CHANNEL_NOT_DEFINED : type;
        }
    }

    /**
     * Only from assigns these fields and the class has no setters, so an update does not change
     * after it has been parsed.
     */
    private ActionType type;
    private GroupId groupId;
    private DateTime updateTime;
    private User userInfo;
    private SdkGroup sdkGroup;
    private GroupUserState groupUserState;
    private String sessionIdentifier;
    private BalancerInfo balancerInfo;
    private SharedMediaInfo sharedMediaInfo;
    private DateTime groupLastOnlineAt;
    private String incomingCallNotificationText;
    /**
     * Primitive, so a missing or null server value reads as false rather than null.
     */
    private boolean shouldInvalidateBalancerInfo;

    /**
     * Never returns null; a message without a known type reads as ACTION_NOT_DEFINED.
     */
    public static RealTimeUpdate from(Map<String, Object> message) {
        RealTimeUpdate update = new RealTimeUpdate();
        // Parsed first and never null, so a message without "type" still yields an update, typed
        // ACTION_NOT_DEFINED.
        update.type = ActionType.getEnum(StructContentUtil.getString(message, "type"));
        String groupIdentifier = StructContentUtil.getString(message, "group_id");
        // An empty group id counts as absent. This also rules out the sort-order-only branch
        // below, which needs a group id.
        if (!Strings.isNullOrEmpty(groupIdentifier)) {
            update.groupId = new GroupId(groupIdentifier);
        }
        update.updateTime = ApiConfiguration.parseServerSpecifiedDateTimeIso(StructContentUtil.getString(message, "update_time"));

        Map<String, Object> user = StructContentUtil.getMap(message, "user");
        // An empty user map is skipped, so userInfo stays null rather than holding a user with no
        // fields.
        if (user != null && !user.isEmpty()) {
            update.userInfo = User.from(user);
        }

        Map<String, Object> groupMap = StructContentUtil.getMap(message, "group");
        // Read up front, but used only when the message has no "group" map.
        Long sortOrder = StructContentUtil.getLong(message, "user_group_sort_order");
        if (groupMap != null && !groupMap.isEmpty()) {
            Group group = Group.from(groupMap);
            // A group that arrives with its users goes through the SdkGroup constructor that takes
            // a group. A group without users is set on an empty SdkGroup instead.
            update.sdkGroup = group.getUsers() != null ? new SdkGroup(group) : new SdkGroup().setGroup(group);
        } else if (sortOrder != null && update.groupId != null) {
            // The message carries only the user's sort order of the group.
            Group group = new Group();
            // Builds a bare group holding only the id and sort order. For example, {"group_id":
            // "g1", "user_group_sort_order": 3} with no "group" key gives an SdkGroup whose group
            // has id g1 and sort order 3. With neither a group map nor both of these keys,
            // sdkGroup stays null.
            group.setGroupId(update.groupId);
            group.setSortOrder(sortOrder);
            update.sdkGroup = new SdkGroup().setGroup(group);
        }

        // Unlike the other sub-maps, this one is passed on without a null or empty check, so the
        // result for a missing key is whatever GroupUserState.from returns.
        update.groupUserState = GroupUserState.from(StructContentUtil.getMap(message, "group_user_state"));
        update.sessionIdentifier = StructContentUtil.getString(message, "session_id");
        Map<String, Object> balancer = StructContentUtil.getMap(message, "balancer_info");
        // As with user, an empty map leaves the field null.
        if (balancer != null && !balancer.isEmpty()) {
            update.balancerInfo = BalancerInfo.from(balancer);
        }
        Map<String, Object> sharedMedia = StructContentUtil.getMap(message, "shared_media_info");
        // An empty map leaves sharedMediaInfo null.
        if (sharedMedia != null && !sharedMedia.isEmpty()) {
            update.sharedMediaInfo = SharedMediaInfo.from(sharedMedia);
        }
        update.groupLastOnlineAt = ApiConfiguration.parseServerSpecifiedDateTimeIso(StructContentUtil.getString(message, "group_last_online_at"));
        update.incomingCallNotificationText = StructContentUtil.getString(message, "incoming_call_notification_text");
        Boolean invalidate = StructContentUtil.getBoolean(message, "should_invalidate_balancer_info");
        // The null check keeps unboxing from throwing: an absent key gives false and true gives
        // true.
        update.shouldInvalidateBalancerInfo = invalidate != null && invalidate;
        return update;
    }

    public ActionType getType() {
        return type;
    }

    public GroupId getGroupId() {
        return groupId;
    }

    public DateTime getUpdateTime() {
        return updateTime;
    }

    public User getUserInfo() {
        return userInfo;
    }

    public SdkGroup getSdkGroup() {
        return sdkGroup;
    }

    public GroupUserState getGroupUserState() {
        return groupUserState;
    }

    public String getSessionIdentifier() {
        return sessionIdentifier;
    }

    public BalancerInfo getBalancerInfo() {
        return balancerInfo;
    }

    public SharedMediaInfo getSharedMediaInfo() {
        return sharedMediaInfo;
    }

    public DateTime getGroupLastOnlineAt() {
        return groupLastOnlineAt;
    }

    public String getIncomingCallNotificationText() {
        return incomingCallNotificationText;
    }

    public boolean isShouldInvalidateBalancerInfo() {
        return shouldInvalidateBalancerInfo;
    }

    @Override
    public String toString() {
        // Shows only the type, group and time; the other fields are kept out of logs.
        return "RealTimeUpdate{" + type + " group=" + groupId + " at " + updateTime + "}";
    }
}
