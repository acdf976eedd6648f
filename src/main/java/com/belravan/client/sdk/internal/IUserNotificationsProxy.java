/*
 * Declares the contract for push notification handling as a PureMVC proxy. It covers registration,
 * processing a remote notification for a group with a callback, and a queue of delayed
 * notifications later processed against a group map. It also maps the server's notification type
 * strings onto an enum.
 */
package com.belravan.client.sdk.internal;

import com.belravan.client.sdk.dataobjects.ChatNotificationsInfo;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.google.common.base.Strings;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.puremvc.java.multicore.interfaces.IProxy;

public interface IUserNotificationsProxy extends IProxy {

  public final String NAME = "UserNotificationsProxy";

	void registerForPushNotifications();

	void unregisterForPushNotifications();

	/**
	 * Reports only whether the notification was handled. The chat variant below also delivers the
	 * target group, the chat info and a separate signal that a lock may be released.
	 */
	public interface OnRemoteNotificationProcessedListener {
		void onNotificationProcessed(final boolean wasProcessed);
	}

	public interface OnRemoteChatMessageNotificationProcessedListener {
		void onNotificationProcessed(final boolean wasProcessed, SdkGroup targetGroup, ChatNotificationsInfo chatNotificationsInfo);

		void onLockCanBeReleased();
	}

	void processRemoteNotification(GroupId groupId, OnRemoteNotificationProcessedListener pushNotification);

	void resetDelayedNotificationsQueue();

	/**
	 * Takes a GroupId-to-SdkGroup map, so the queued notifications can be matched to group objects
	 * that were not available when they arrived.
	 */
	void processNotificationsInQueueWithGroups(Map<GroupId, SdkGroup> groupMap);

	/**
	 * Each constant carries the exact string the server sends, which can differ from the
	 * constant's name; for example, TEXT_MESSAGE is "push_message".
	 */
	public enum PushNotificationType {
		NOT_DEFINED("not_defined"),
		USER_ADDED_TO_GROUP("user_added_to_group"),
		USER_ACCEPTED_INVITATION("user_accepted_invitation"),
		DOORBELL("doorbell"),
		GROUPWIDE_DOORBELL("groupwide_doorbell"),
		TEXT_MESSAGE("push_message"),
		GETTING_TOGETHER("user_connected_to_group"),
		INCOMING_CALL("incoming_call"),
		PLUS_BUD_INCOMING_CALL("user_added_to_group_as_transient"),
		GROUP_WENT_OFFLINE("group_went_offline"),
		GROUP_CHAT_MESSAGE("group_chat_message"),
		USER_JOINED_PUBLIC_GROUP_FOR_CREATOR("user_joined_public_group_for_creator"),
		USER_CREATED_PUBLIC_GROUP("user_created_public_group"),
		USER_JOINED_PUBLIC_GROUP("user_joined_public_group"),
		SOMEONE_ASKED_TO_JOIN_YOUR_GROUP("someone_asked_to_join_your_group"),
		CONTACT_JOINED_BUD_BY_INVITE("contact_joined_bud_by_invite");

		private final String typeText;

		/**
		 * Reverse lookup from wire string to constant, filled once when the enum class is
		 * initialised. Two constants with the same text would leave only the later one in the map.
		 */
		private static final Map<String, PushNotificationType> PUSH_NOTIFICATION_TYPES = new HashMap<String, PushNotificationType>() {{
			for (final PushNotificationType pushNotificationType : PushNotificationType.values()) {
				put(pushNotificationType.typeText, pushNotificationType);
			}
		}};

		PushNotificationType(String type) {
			typeText = type;
		}

		/**
		 * A null or empty key, or any string not in the map, yields NOT_DEFINED rather than null.
		 * The lookup is case-sensitive, so "doorbell" gives DOORBELL but "Doorbell" gives
		 * NOT_DEFINED.
		 */
		public static PushNotificationType getTypeByKey(final String notificationType) {
			if (!Strings.isNullOrEmpty(notificationType)) {
				PushNotificationType pushNotificationType = PUSH_NOTIFICATION_TYPES.get(notificationType);
				return pushNotificationType != null ? pushNotificationType : NOT_DEFINED;
			}

			return NOT_DEFINED;
		}

		/**
		 * Returns the wire string rather than the constant name, so
		 * String.valueOf(GETTING_TOGETHER) is "user_connected_to_group".
		 */
		@Override
		public String toString() {
			return typeText;
		}
	}

	/**
	 * The notification types listed as supported in the foreground: the two doorbell kinds and the
	 * text message.
	 */
	public static final Collection<PushNotificationType> PUSH_NOTIFICATION_TYPES_SUPPORTED_IN_FOREGROUND = new HashSet<PushNotificationType>(){{
		add(PushNotificationType.DOORBELL);
		add(PushNotificationType.GROUPWIDE_DOORBELL);
		add(PushNotificationType.TEXT_MESSAGE);
	}};

	/**
	 * Types grouped together as incoming-call notifications, including GETTING_TOGETHER, whose
	 * wire text is "user_connected_to_group".
	 */
	public static final Collection<PushNotificationType> INCOMING_CALL_PUSH_NOTIFICATION_TYPES = new HashSet<PushNotificationType>() {{
		this.add(PushNotificationType.INCOMING_CALL);
		this.add(PushNotificationType.PLUS_BUD_INCOMING_CALL);
		this.add(PushNotificationType.GETTING_TOGETHER);
	}};
}
