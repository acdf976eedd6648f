/*
 * Models one group member's call presence: an optional user id, a list of per-session states, and
 * a connect call state. It is built from a server map by from(), from defaultUserState(), by
 * copying another state, or by unparcelling. Queries such as isMuted, getInPhoneCall and
 * getSessionIdentifier read only the first session in the list, and equals and hashCode compare
 * that first session's flags rather than the whole list. The lookup and removal helpers match
 * sessions by identifier. The parcel form writes the user id, then the session list, then the
 * call-state text, and CREATOR reads them back in that same order.
 */
package com.belravan.client.sdk.dataobjects.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.belravan.client.sdk.dataobjects.user.UserId;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import info.quavinia.base.net.httpclient.StructContentUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the state of a group user: its user id, session states and connect call state.
 *
 */
public class GroupUserState implements Parcelable {

    /**
     * All possible avatar states.
     *
     */
    @SuppressWarnings("unused")
    public enum AvatarState implements Parcelable {
        OFFLINE,
        RINGING,
        MISSED_CALL,
        ONLINE,
        IN_PHONE_CALL,
        MUTED;

        public static final Creator<AvatarState> CREATOR = new Creator<AvatarState>() {
            @Override
            public AvatarState createFromParcel(final Parcel source) {
                // An int outside 0..5 makes the array index throw instead of returning a default.
                return AvatarState.values()[source.readInt()];
            }

            @Override
            public AvatarState[] newArray(final int size) {
                return new AvatarState[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeInt(this.ordinal());
        }
    }

    private UserId userId;
    private List<GroupUserSessionState> sessionStates;
    private ConnectCallState callState;

    public GroupUserState() {
    }

    public GroupUserState(final ConnectCallState callState) {
        this.callState = callState;
    }

    /**
     * Returns an "idle" user state with no session states,
     * not really a default user state because we don't know a session id,
     * just an user id.
     *
     * @param userId
     *         what user to create default state for, may be null.
     *
     * @return The default user state.
     */
    public static GroupUserState defaultUserState(final UserId userId) {
        // The call state is IDLE rather than NOT_DEFINED, and the session list is empty but
        // non-null, so the first-session queries return false instead of failing.
        GroupUserState result = new GroupUserState(ConnectCallState.IDLE);
        if (userId != null) {
            // Builds a new UserId from the identifier, so the result does not share the caller's
            // UserId object.
            result.setUserId(new UserId(userId.getIdentifier()));
        }
        result.setSessionStates(new ArrayList<GroupUserSessionState>());
        return result;
    }

    /**
     * Deep-copies the state: a null source or a source without a user id throws, and each session
     * entry goes through GroupUserSessionState's copy constructor. A null session list stays null
     * in the copy.
     */
    public GroupUserState(final GroupUserState groupUserState) {
        if (groupUserState == null || groupUserState.getUserId() == null) {
            throw new RuntimeException("GroupUserState is wrong groupUserState=" + groupUserState);
        }
        this.userId = new UserId(groupUserState.getUserId().getIdentifier());

        if (groupUserState.getSessionStates() != null) {
            this.sessionStates = new ArrayList<>();
            for (GroupUserSessionState groupUserSessionState : groupUserState.getSessionStates()) {
                this.sessionStates.add(new GroupUserSessionState(groupUserSessionState));
            }
        }

        this.callState = groupUserState.getCallState();
    }

    /**
     * Gets the user id of this state.
     *
     * @return user id
     */
    public UserId getUserId() {
        return userId;
    }

    /**
     * Sets the user id of this state.
     *
     * @param userId
     *            user id to set
     */
    public void setUserId(final UserId userId) {
        this.userId = userId;
    }

    /**
     * Gets the session identifier of the first session state.
     *
     * @return session identifier, or null if there are no session states
     */
    public String getSessionIdentifier() {
        // The first session stands for the user; with no sessions or a null list the result is
        // null.
        return sessionStates != null && !sessionStates.isEmpty() ? sessionStates.get(0)
                .getSessionIdentifier() : null;
    }

    /**
     * @return true if the user is muted.
     */
    public boolean isMuted() {
        // Reads only the first session, so a mute flag on a later session is ignored.
        return !sessionStates.isEmpty() && sessionStates.get(0).isMuted();
    }

    /**
     * @return true if user that has the state is in phone call.
     */
    public boolean getInPhoneCall() {
        return !sessionStates.isEmpty() && sessionStates.get(0).isInPhoneCall();
    }

    /**
     * Removes every session flagged as in a phone call and keeps the order of the rest. For
     * [A(phone), B, C(phone)]: A is removed and the size drops to 2; B stays and i becomes 1; C is
     * removed and the size drops to 1; the result is [B].
     */
    public void removeInPhoneCallStates() {
        // the index only advances when nothing was removed at it
        for (int i = 0, sessionsSize = sessionStates.size(); i < sessionsSize; ) {
            final GroupUserSessionState sessionState = sessionStates.get(i);
            if (sessionState.isInPhoneCall()) {
                sessionStates.remove(i);
                sessionsSize--;
            } else {
                i++;
            }
        }
    }

    /**
     * @return the session states.
     */
    public List<GroupUserSessionState> getSessionStates() {
        return sessionStates;
    }

    /**
     * @param sessionStates
     *        session states.
     */
    public void setSessionStates(final List<GroupUserSessionState> sessionStates) {
        this.sessionStates = sessionStates;
    }

    /**
     * @return connect call state.
     */
    public ConnectCallState getCallState() {
        return callState;
    }

    /**
     * @param callState
     *            connect call state to set.
     */
    public void setCallState(final ConnectCallState callState) {
        this.callState = callState;
    }

    @Override
    public boolean equals(final Object obj) {
        boolean isEqual = true;
        if (this == obj) {
            isEqual = true;
        } else if (obj == null) {
            isEqual = false;
        } else if (!GroupUserState.class.isAssignableFrom(obj.getClass())) {
            isEqual = false;
        } else {
            final GroupUserState other = (GroupUserState) obj;
            if (userId == null) {
                if (other.getUserId() != null) {
                    return false;
                }
            } else if (!userId.equals(other.getUserId())) {
                return false;
            }

            if (isMuted() != other.isMuted()) {
                isEqual = false;
            } else if (getInPhoneCall() != other.getInPhoneCall()) {
                isEqual = false;
            } else if (getCallState() != other.getCallState()) {
                isEqual = false;
            }
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals. A null session list hashes as having no flags set.
        final boolean hasSessions = sessionStates != null;
        int result = userId != null ? userId.hashCode() : 0;
        result = 31 * result + (hasSessions && isMuted() ? 1 : 0);
        result = 31 * result + (hasSessions && getInPhoneCall() ? 1 : 0);
        result = 31 * result + (callState != null ? callState.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("userId", this.userId)
                .add("sessionStates", this.sessionStates)
                .add("callState", this.callState)
                .toString();
    }

    /**
     * Returns null for a null or empty map. A missing or empty user_id leaves userId null, and the
     * session list is always set, possibly empty.
     */
    public static GroupUserState from(final Map<String, Object> userMap) {
        GroupUserState userState = null;
        if (userMap != null && userMap.size() > 0) {
            userState = new GroupUserState();

            // filling of user id
            final String userIdString = StructContentUtil.getString(userMap, "user_id");
            if (!Strings.isNullOrEmpty(userIdString)) {
                final UserId userId = new UserId();
                userId.setIdentifier(userIdString);
                userState.setUserId(userId);
            }

            // filling of connect call state
            String connectCallStateString;
            // NOT_DEFINED is the fallback when connect_call_state is absent or empty. Text that
            // matches no state still ends up as null, because getEnum returns null for unknown
            // text.
            userState.setCallState(ConnectCallState.NOT_DEFINED);
            connectCallStateString = StructContentUtil.getString(userMap,
                    "connect_call_state");
            if (!Strings.isNullOrEmpty(connectCallStateString)) {
                userState.setCallState(ConnectCallState.getEnum(connectCallStateString));
            }

            // filling of user session states
            final List<GroupUserSessionState> sessionStates = new ArrayList<>();
            final List<Map<String, Object>> sessionStateMapsList =
                    StructContentUtil.getListOfMaps(userMap, "session_states");
            for (final Map<String, Object> map : sessionStateMapsList) {
                final GroupUserSessionState groupUserSessionState = GroupUserSessionState.from(map);
                // Sessions without an identifier are dropped, so every entry built here has a
                // non-empty identifier for the identifier lookups below.
                if (groupUserSessionState != null
                        && !Strings.isNullOrEmpty(groupUserSessionState.getSessionIdentifier())) {
                    sessionStates.add(groupUserSessionState);
                }
            }
            userState.setSessionStates(sessionStates);
        }
        return userState;
    }

    /**
     * Returns the first session whose identifier equals sessionId, or null; a null sessionId
     * matches nothing.
     */
    public GroupUserSessionState sessionStateBySessionId(final String sessionId) {
        GroupUserSessionState groupUserSessionState = null;
        for (final GroupUserSessionState sessionState : sessionStates) {
            if (sessionState.getSessionIdentifier().equals(sessionId)) {
                groupUserSessionState = sessionState;
                break;
            }
        }
        return groupUserSessionState;
    }

    /**
     * Removes only the first matching session and returns whether one was removed. A null or empty
     * id returns false and leaves the list alone. The loop breaks right after the removal because
     * count no longer matches the shrunk list.
     */
    public boolean removeSessionStateBySessionId(final String sessionId) {
        boolean removed = false;
        if (!Strings.isNullOrEmpty(sessionId)) {
            final int count = sessionStates.size();
            for (int i = 0; i < count; i++) {
                final GroupUserSessionState sessionState = sessionStates.get(i);
                if (sessionState.getSessionIdentifier().equals(sessionId)) {
                    sessionStates.remove(i);
                    removed = true;
                    break;
                }
            }
        }
        return removed;
    }

    /**
     * All possible session states.
     *
     */
    @SuppressWarnings("unused")
    public enum UserAvatarState implements Parcelable {
        OFFLINE,
        RINGING,
        MISSED_CALL,
        ONLINE,
        IN_PHONE_CALL,
        MUTED;

        public static final Creator<UserAvatarState> CREATOR = new Creator<UserAvatarState>() {
            @Override
            public UserAvatarState createFromParcel(final Parcel source) {
                return UserAvatarState.values()[source.readInt()];
            }

            @Override
            public UserAvatarState[] newArray(final int size) {
                return new UserAvatarState[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeInt(this.ordinal());
        }
    }

    /**
     * All possible call states.
     *
     */
    public enum ConnectCallState {
        NOT_DEFINED("not_defined"),
        IDLE("idle"),
        SENT("sent"),
        RECEIVED("received"),
        TOOK_ACTION("acted");

        private final String text;

        /**
         * Maps wire text to state for getEnum. Enum static fields are initialised after the
         * constants exist, so values() is complete inside this initializer.
         */
        private static final Map<String, ConnectCallState> CONNECT_CALL_STATES =
                new HashMap<String, ConnectCallState>() {
                    {
                        for (ConnectCallState callState : ConnectCallState.values()) {
                            put(callState.text, callState);
                        }
                    }
                };

        private ConnectCallState(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            // Returns the wire text, not the constant name; writeToParcel relies on this so that
            // getEnum can read it back.
            return text;
        }

        /**
         * Gets the enumeration from its string equivalent.
         *
         * @param text
         *            text from which to get enum, null or empty maps to NOT_DEFINED
         * @return a {@link ConnectCallState} equivalent to the text, or null if no state
         *         matches the text.
         */
        public static ConnectCallState getEnum(final String text) {
            // An empty or null text gives NOT_DEFINED, and an unknown text such as "ACTED" gives
            // null because lookups are case-sensitive.
            return Strings.isNullOrEmpty(text)
                    ? NOT_DEFINED
                    : CONNECT_CALL_STATES.get(text);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order (user id, session list, call-state text) must match the read order in
        // CREATOR.
        dest.writeParcelable(this.userId, flags);
        dest.writeTypedList(this.sessionStates);
        // A null call state is written as "", which getEnum reads back as NOT_DEFINED, so null
        // does not survive a round trip.
        dest.writeString(this.callState == null ? "" : this.callState.toString());
    }

    public static final Parcelable.Creator<GroupUserState> CREATOR =
            new Parcelable.Creator<GroupUserState>() {
                @Override
                public GroupUserState createFromParcel(final Parcel source) {
                    final GroupUserState groupUserState = new GroupUserState();
                    // readParcelable needs a class loader that can load the concrete UserId type
                    // stored in the parcel.
                    final ClassLoader classLoader = UserId.class.getClassLoader();
                    groupUserState
                            .setUserId((UserId) source.readParcelable(classLoader));
                    // The session list starts empty and is always set, so an unparcelled state
                    // never has a null session list.
                    final List<GroupUserSessionState> sessionStates = new ArrayList<>();
                    source.readTypedList(sessionStates, GroupUserSessionState.CREATOR);
                    groupUserState.setSessionStates(sessionStates);
                    groupUserState.setCallState(ConnectCallState.getEnum(source.readString()));

                    return groupUserState;
                }

                @Override
                public GroupUserState[] newArray(final int size) {
                    return new GroupUserState[size];
                }

            };
}
