/*
 * Bundles a Group with its live session data (online user ids, shared media, balancer info,
 * per-user states and avatar states) and converts that bundle between Realm storage objects,
 * Android Parcels and independent copies. The Group and realm constructors seed a default
 * GroupUserState for each group user, while setupRealmObject writes back only the identifier,
 * group, sort order and online ids, so media, balancer and state data never reach Realm.
 * setOffline clears the live parts but keeps the group and the user keys of the state map. Static
 * helpers match groups by id and order group lists, and the Filterable methods expose name-prefix
 * filtering, the name and the picture path. Equality and hashing look only at the wrapped group.
 */
package com.belravan.client.sdk.dataobjects.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.belravan.client.sdk.dataobjects.group.GroupUserState.UserAvatarState;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.belravan.client.sdk.internal.Filterable;
import com.belravan.client.sdk.internal.realm.group.GroupRealmObject;
import com.belravan.client.sdk.internal.realm.group.sdkGroup.OnlineUserIdRealmObject;
import com.belravan.client.sdk.internal.realm.group.sdkGroup.SdkGroupRealmObject;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTimeComparator;

/**
 * Group combined with data about its online users, their states and the media shared in it
 */

public class SdkGroup implements Parcelable, Filterable<String> {

    /**
     * Maps an SdkGroup to its group id; throws if the wrapped group is null.
     */
    public static final Function<SdkGroup, GroupId> GET_GROUP_ID = new Function<SdkGroup, GroupId>() {
        @Override
        public GroupId apply(final SdkGroup input) {
            return input.getGroup().getGroupId();
        }
    };

    /**
     * Shared placeholder with an empty online list; the copy constructor refuses to clone it, and
     * isSilenceGroup identifies it through the wrapped Group.
     */
    public static final SdkGroup SILENCE = new SdkGroup()
            .setGroup(Group.SILENCE).setOnlineUserIds(ImmutableList.<OnlineUserId>of());

    private Group group;
    private List<OnlineUserId> onlineUserIds;
    private SharedMediaInfo sharedMediaInfo;
    private BalancerInfo balancerInfo;
    private Map<UserId, GroupUserState> usersStates;
    private Map<UserId, GroupUserState.UserAvatarState> avatarStates;

    public SdkGroup() {
    }

    /**
     * The group, shared media and balancer info are copied through their own copy constructors,
     * while the list and maps become new containers holding the same element objects. Fields that
     * are null in the source stay null here, and the list is copied as it stands, without
     * re-sorting.
     */
    public SdkGroup(SdkGroup sourceSdkGroup) {
        // The null test must come first, because isSilenceGroup on a null source would throw
        // before the clearer message could be built.
        if (sourceSdkGroup == null || sourceSdkGroup.isSilenceGroup()) {
            throw new RuntimeException("Cloning Silence or null sdkGroup object is forbidden: " +
                                               "source =" + sourceSdkGroup);
        }
        group = new Group(sourceSdkGroup.getGroup());
        if (sourceSdkGroup.getOnlineUserIds() != null) {
            onlineUserIds = new ArrayList<>(sourceSdkGroup.getOnlineUserIds());
        }
        if (sourceSdkGroup.getSharedMediaInfo() != null) {
            this.setSharedMediaInfo(new SharedMediaInfo(sourceSdkGroup.getSharedMediaInfo()));
        }
        if (sourceSdkGroup.getBalancerInfo() != null) {
            this.setBalancerInfo(new BalancerInfo(sourceSdkGroup.getBalancerInfo()));
        }
        if (sourceSdkGroup.getUsersStates() != null) {
            this.setUsersStates(new HashMap<>(sourceSdkGroup.getUsersStates()));
        }
        if (sourceSdkGroup.getAvatarStates() != null) {
            this.setAvatarStates(new HashMap<>(sourceSdkGroup.getAvatarStates()));
        }
    }

    /**
     * group.getUsers() must be non-null; avatar states, shared media and balancer info stay null
     * until set.
     */
    public SdkGroup(final Group group) {
        this.group = group;
        this.onlineUserIds = new ArrayList<>();
        this.usersStates = new HashMap<>();
        for (final User user : group.getUsers()) {
            usersStates.put(user.getUserId(), GroupUserState.defaultUserState(user
                                                                                      .getUserId()));
        }
    }

    /**
     * Online ids are copied in the order Realm returns them, not re-sorted. Users with a null id
     * are skipped, and a repeated id keeps its first default state.
     */
    public SdkGroup(final SdkGroupRealmObject sdkGroupRealmObject) {
        this.group = new Group(sdkGroupRealmObject.getGroup());
        this.onlineUserIds = new ArrayList<>();
        for (final OnlineUserIdRealmObject onlineUserId : sdkGroupRealmObject.getOnlineUserIds()) {
            onlineUserIds.add(new OnlineUserId(onlineUserId));
        }
        this.usersStates = new HashMap<>();
        final List<User> users = group.getUsers();
        for (final User user : users) {
            UserId userId = user.getUserId();
            if (userId != null && !this.usersStates.containsKey(userId)) {
                this.usersStates.put(userId, GroupUserState.defaultUserState(userId));
            }
        }
    }

    /**
     * The caller supplies the realm object; only the id, group, sort order and online ids are
     * written here.
     */
    public void setupRealmObject(final SdkGroupRealmObject sdkGroupRealmObject,
                                 final Realm realm) {
        sdkGroupRealmObject.setIdentifier(this.group.getGroupId().getIdentifier());

        final GroupRealmObject groupRealmObject = new GroupRealmObject();
        this.group.setupRealmObject(groupRealmObject, realm);
        sdkGroupRealmObject.setGroup(groupRealmObject);
        // Must run after the group's setupRealmObject, because the sort order is read from the
        // freshly filled GroupRealmObject.
        sdkGroupRealmObject.setSortOrder(groupRealmObject.getSortOrder());

        // With a null online list the realm object's existing list is left untouched.
        if (this.onlineUserIds != null) {
            // A fresh RealmList replaces any earlier one before appending, so calling this twice
            // does not duplicate entries.
            sdkGroupRealmObject.setOnlineUserIds(new RealmList<>());
            for (final OnlineUserId onlineUserId : this.onlineUserIds) {
                final OnlineUserIdRealmObject onlineUserIdRealmObject = new
                        OnlineUserIdRealmObject();
                onlineUserId.setupRealmObject(onlineUserIdRealmObject);
                sdkGroupRealmObject.getOnlineUserIds().add(onlineUserIdRealmObject);
            }
        }
    }

    public Group getGroup() {
        return group;
    }

    public SdkGroup setGroup(final Group group) {
        this.group = group;
        return this;
    }

    public List<OnlineUserId> getOnlineUserIds() {
        return onlineUserIds;
    }

    /**
     * Stores a sorted copy, so the caller's list is never reordered and may be immutable. Ids are
     * ordered by connect date ascending, so an id connected at 09:50 comes before one connected at
     * 10:05. Joda's comparator treats a null date as the current time, and a null argument stores
     * null.
     */
    public SdkGroup setOnlineUserIds(final List<OnlineUserId> onlineUserIds) {
        List<OnlineUserId> updatedOnlineUserIds = null;
        if (onlineUserIds != null) {
            updatedOnlineUserIds = new ArrayList<>(onlineUserIds);
            Collections.sort(updatedOnlineUserIds, new Comparator<OnlineUserId>() {
                @Override
                public int compare(final OnlineUserId user1, final OnlineUserId user2) {
                    return DateTimeComparator.getInstance().compare(
                            user1.getConnectOnlineDate(), user2.getConnectOnlineDate());
                }
            });
        }
        this.onlineUserIds = updatedOnlineUserIds;
        return this;
    }

    public BalancerInfo getBalancerInfo() {
        return balancerInfo;
    }

    public SdkGroup setBalancerInfo(BalancerInfo balancerInfo) {
        this.balancerInfo = balancerInfo;
        return this;
    }

    public SharedMediaInfo getSharedMediaInfo() {
        return sharedMediaInfo;
    }

    public SdkGroup setSharedMediaInfo(final SharedMediaInfo sharedMediaInfo) {
        this.sharedMediaInfo = sharedMediaInfo;
        return this;
    }

    public Map<UserId, GroupUserState> getUsersStates() {
        return usersStates;
    }

    public void setUsersStates(final Map<UserId, GroupUserState> usersStates) {
        this.usersStates = usersStates;
    }

    public Map<UserId, GroupUserState.UserAvatarState> getAvatarStates() {
        return avatarStates;
    }

    public void setAvatarStates(final Map<UserId, GroupUserState.UserAvatarState> avatarStates) {
        this.avatarStates = avatarStates;
    }

    /**
     * Resolves each online id to the group's User with that id, keeping the connect-date order of
     * onlineUserIds. Ids with no matching group user are dropped. The returned list is immutable
     * and empty when the group, its users or the online list is null.
     */
    public List<User> onlineUsers() {
        final Group group = this.getGroup();
        Map<UserId, User> groupUsersById;
        if (group != null && group.getUsers() != null) {
            groupUsersById = usersMapFromUsers(group.getUsers());
        }
        else {
            groupUsersById = ImmutableMap.of();
        }
        final ImmutableList.Builder<User> resultBuilder = new ImmutableList.Builder<>();
        if (this.onlineUserIds != null) {
            // Each OnlineUserId is used as a UserId key, so the lookup depends on UserId equality
            // between the two types.
            for (final UserId userId : this.onlineUserIds) {
                final User user = groupUsersById.get(userId);
                if (user != null) {
                    resultBuilder.add(user);
                }
            }
        }
        return resultBuilder.build();
    }

    /**
     * If two users share an id, the later one in the list wins.
     */
    private Map<UserId, User> usersMapFromUsers(final List<User> users) {
        final Map<UserId, User> usersMap = new HashMap<>();
        for (final User user : users) {
            usersMap.put(user.getUserId(), user);
        }
        return usersMap;
    }

    /**
     * usersStates must be non-null here or the copy below throws. An already empty online list is
     * kept, while a null or non-empty one is replaced by an immutable empty list, so later changes
     * must go through setOnlineUserIds rather than adding to the list.
     */
    public void setOffline() {
        if (onlineUserIds == null || onlineUserIds.size() > 0) {
            onlineUserIds = ImmutableList.of();
        }
        balancerInfo = null;
        sharedMediaInfo = null;

        // Every existing key is overwritten with a default state built from the stored state's own
        // user id, so the key set stays the same and only the values reset.
        Map<UserId, GroupUserState> freshUsersMap = new HashMap<>(this.usersStates);
        for (final Map.Entry<UserId, GroupUserState> entry : this.usersStates.entrySet()) {
            freshUsersMap.put(entry.getKey(),
                               GroupUserState.defaultUserState(entry.getValue().getUserId()));
        }
        this.usersStates = new HashMap<>(freshUsersMap);

        // Avatar states become null rather than empty, which makes isAnyoneRinging return false.
        avatarStates = null;
    }

    @Override
    public String toString() {
        // Balancer info and the state maps are left out of this text.
        final StringBuilder sb = new StringBuilder("SdkGroup{");
        sb.append("group=").append(group);
        sb.append(", onlineUserIds=").append(onlineUserIds);
        sb.append(", sharedMediaInfo=").append(sharedMediaInfo);
        sb.append('}');
        return sb.toString();
    }

    /**
     * groupId must be non-null, and every tested SdkGroup needs a non-null group.
     */
    public static Predicate<SdkGroup> equalsIdPredicate(final GroupId groupId) {
        return new Predicate<SdkGroup>() {
            @Override
            public boolean apply(final SdkGroup input) {
                return groupId.equals(input.getGroup().getGroupId());
            }
        };
    }

    public boolean isSilenceGroup() {
        return this.group.isSilenceGroup();
    }

    /**
     * Returns a new list and leaves the input order alone. Higher sort order comes first, and ties
     * fall back to a case-insensitive name order. Sort orders 5 and 2 give 5 first; two groups at
     * order 3 named "beta" and "Alpha" give "Alpha" first. Names must be non-null when orders tie.
     */
    public static List<SdkGroup> sortedGroups(final List<SdkGroup> groups) {
        List<SdkGroup> sortedGroups = new ArrayList<>(groups);
        Collections.sort(sortedGroups, new Comparator<SdkGroup>() {
            @Override
            public int compare(final SdkGroup group1, final SdkGroup group2) {
                int comparison = 0;

                if (group2.getGroup().getSortOrder() > group1.getGroup().getSortOrder()) {
                    comparison = 1;
                }
                else if (group2.getGroup().getSortOrder() < group1.getGroup().getSortOrder()) {
                    comparison = -1;
                }
                if (comparison == 0) {
                    comparison = group1.getGroup().getName().compareToIgnoreCase(
                            group2.getGroup().getName());
                }
                return comparison;
            }
        });
        return sortedGroups;
    }

    /**
     * A session counts as started only when shared media exists and names the sharing user.
     */
    public boolean isSharingSessionStarted() {
        final SharedMediaInfo sharedMediaInfo = getSharedMediaInfo();
        return sharedMediaInfo != null && sharedMediaInfo.getUserId() != null;
    }

    /**
     * A photo counts as running only while it holds pictures, and only within a started session.
     */
    public boolean hasRunningSharedPhoto() {
        boolean hasRunningSharedPhoto = false;
        if (isSharingSessionStarted()) {
            final SharedPhoto sharedPhoto = this.getSharedMediaInfo().getSharedPhoto();
            hasRunningSharedPhoto = sharedPhoto != null && sharedPhoto.isHoldingAnyPictures();
        }
        return hasRunningSharedPhoto;
    }

    /**
     * True whenever a started session has a video, regardless of the paused flag.
     */
    public boolean hasRunningOrPausedSharedVideo() {
        boolean hasRunningOrPausedSharedVideo = false;
        if (isSharingSessionStarted()) {
            final SharedMediaInfo sharedMediaInfo = getSharedMediaInfo();
            final SharedVideo sharedVideo = sharedMediaInfo.getSharedVideo();
            hasRunningOrPausedSharedVideo = sharedVideo != null;
        }
        return hasRunningOrPausedSharedVideo;
    }

    /**
     * Narrows the previous check to sessions whose paused flag is false.
     */
    public boolean hasRunningSharedVideo() {
        return this.hasRunningOrPausedSharedVideo() &&
                       !this.getSharedMediaInfo().isPaused();
    }

    /**
     * Scans avatar states for RINGING and stops at the first match; a null map returns false.
     */
    public boolean isAnyoneRinging() {
        boolean anyoneRinging = false;

        if (this.avatarStates != null) {
            final Collection<UserAvatarState> avatarStates = this.avatarStates.values();
            for (final UserAvatarState avatarState : avatarStates) {
                if (avatarState == UserAvatarState.RINGING) {
                    anyoneRinging = true;
                    break;
                }
            }
        }
        return anyoneRinging;
    }

    /**
     * Picks the first user whose last connection time equals the group's last online time, so the
     * user who brought the group online is taken as the caller. Returns an empty string when
     * nothing matches or either time is null.
     */
    public String getCallFromUserName() {
        String userName = "";
        for (final User user : this.getGroup().getUsers()) {
            if (user.getLastConnectedAt() != null &&
                        this.getGroup().getLastOnlineAt() != null &&
                        user.getLastConnectedAt().equals(this.getGroup().getLastOnlineAt())) {
                userName = user.getDisplayName();
                break;
            }
        }

        return userName;
    }

    // //////////////////////////////////// PARCELABLE STUFF
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order here must match the read order in CREATOR exactly, because a Parcel has
        // no field names.
        dest.writeParcelable(group, flags);
        dest.writeTypedList(onlineUserIds);
        dest.writeParcelable(sharedMediaInfo, flags);
        dest.writeParcelable(balancerInfo, flags);
        // The count -1 marks a null map, so an empty map (count 0) reads back as an empty map
        // rather than null.
        if (usersStates == null) {
            dest.writeInt(-1);
        }
        else {
            dest.writeInt(usersStates.size());
            for (final Map.Entry<UserId, GroupUserState> userState : usersStates.entrySet()) {
                dest.writeParcelable(userState.getKey(), flags);
                dest.writeParcelable(userState.getValue(), flags);
            }
        }
        if (avatarStates == null) {
            dest.writeInt(-1);
        }
        else {
            dest.writeInt(avatarStates.size());
            for (final Map.Entry<UserId, UserAvatarState> userAvatarState :
                    avatarStates.entrySet()) {
                dest.writeParcelable(userAvatarState.getKey(), flags);
                dest.writeParcelable(userAvatarState.getValue(), flags);
            }
        }
    }

    public static final Parcelable.Creator<SdkGroup> CREATOR =
            new Parcelable.Creator<SdkGroup>() {
                @Override
                public SdkGroup createFromParcel(Parcel source) {
                    // Reads the fields back in the order writeToParcel wrote them. Maps whose
                    // count is -1 stay null, as the default constructor leaves them.
                    SdkGroup sdkGroup = new SdkGroup();
                    sdkGroup.setGroup(source.<Group> readParcelable(Group.class.getClassLoader()));
                    // The reader starts from a new empty list, so the restored online list is
                    // never null even if it was written as null.
                    List<OnlineUserId> onlineUserIds = new ArrayList<>();
                    source.readTypedList(onlineUserIds, OnlineUserId.CREATOR);
                    // Going through the setter re-sorts the ids by connect date and copies them.
                    sdkGroup.setOnlineUserIds(onlineUserIds);
                    sdkGroup.setSharedMediaInfo(source.<SharedMediaInfo>readParcelable(SharedMediaInfo.class.getClassLoader()));
                    sdkGroup.setBalancerInfo(source.<BalancerInfo>readParcelable(BalancerInfo.class.getClassLoader()));

                    int usersStatesLength = source.readInt();
                    if (usersStatesLength != -1) {
                        Map<UserId, GroupUserState> usersStates = new HashMap<>();
                        for (int i = 0; i < usersStatesLength; i++) {
                            UserId userId = source.readParcelable(UserId.class.getClassLoader());
                            GroupUserState userState = source.readParcelable
                                    (GroupUserState.class
                                             .getClassLoader());
                            usersStates.put(userId, userState);
                        }
                        sdkGroup.setUsersStates(usersStates);
                    }

                    int avatarStatesLength = source.readInt();
                    if (avatarStatesLength != -1) {
                        Map<UserId, GroupUserState.UserAvatarState> avatarStates = new HashMap<>();
                        for (int i = 0; i < avatarStatesLength; i++) {
                            UserId userId = source.readParcelable(UserId.class.getClassLoader());
                            GroupUserState.UserAvatarState
                                    userAvatarState = source.readParcelable(GroupUserState.UserAvatarState.class.getClassLoader());
                            avatarStates.put(userId, userAvatarState);
                        }
                        sdkGroup.setAvatarStates(avatarStates);
                    }

                    return sdkGroup;
                }

                @Override
                public SdkGroup[] newArray(int size) {
                    return new SdkGroup[size];
                }
            };

    /**
     * Compares only the groups' identities; the argument and both groups must be non-null.
     */
    public boolean isEqualById(final SdkGroup sdkGroup) {
        return this.getGroup().isEqualById(sdkGroup.getGroup());
    }


    /**
     * Only the wrapped group takes part, so two SdkGroups for an equal group are equal even if
     * their online users or media differ; hashCode follows the same rule.
     */
    @Override
    public boolean equals(final Object o) {
        boolean result = true;
        if (this != o) {
            if (o == null || getClass() != o.getClass()) {
                result = false;
            }
            else {
                final SdkGroup sdkGroup = (SdkGroup) o;

                result = !(group != null ? !group.equals(sdkGroup.group) : sdkGroup.group != null);
            }
        }
        return result;
    }


    @Override
    public int hashCode() {
        return group != null ? group.hashCode() : 0;
    }

    /**
     * Only the group name is lower-cased, not the filter, so the filter must already be lower
     * case: the name "Team" matches "te" but not "Te".
     */
    @Override
    public boolean filter(final String filter) {
        return this.group.getName().toLowerCase().startsWith(filter);
    }

    @Override
    public String name() {
        return this.group.getName();
    }

    /**
     * Null when the group has no picture, otherwise the picture's URL string.
     */
    @Override
    public String imagePath() {
        final String imagePath;
        if (this.group.getPicture() == null) {
            imagePath = null;
        }
        else {
            imagePath = this.group.getPicture().getUrlString();
        }
        return imagePath;
    }
}
