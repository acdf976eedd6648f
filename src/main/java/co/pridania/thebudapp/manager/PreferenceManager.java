/*
 * Holds app-wide state in two places: flags, counters and version values persisted through
 * PreferenceHelper's store/get methods, and in-memory CachedValue wrappers for theme, contacts and
 * current user, which exist only after init has run. Group list, top group and connection state
 * are not stored here but delegated to a CachedStateProxy that is registered lazily in the PureMVC
 * facade. getCurrentHintType combines that proxy state with the persisted "was alone/together"
 * flags to pick one hint, and may set those flags as a side effect. Some values are also reported
 * to Crashlytics as keys or user details.
 */
package co.pridania.thebudapp.manager;

import android.content.Context;

import co.pridania.thebudapp.api.proxy.CachedStateProxy;
import co.pridania.thebudapp.model.Contact;
import co.pridania.thebudapp.model.Theme;
import co.pridania.thebudapp.util.PreferenceHelper;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.OnlineUserId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.belravan.client.sdk.util.ConfigurationConstants;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import org.puremvc.java.multicore.patterns.facade.Facade;

public class PreferenceManager extends PreferenceHelper implements AppManagerInitializer {
    /**
     * Persisted value is the theme's position as a string, produced by ThemeManager.getThemeId.
     */
    public static final String THEME_ID = "THEME_ID";
    private static final String DEFAULT_THEME_ID = "0";

    /**
     * Persisted one-way markers: once set true, getCurrentHintType stops returning FIRST_CONNECT
     * or, for the second, any hint past REINVITE_PENDINGS.
     */
    private static final String USER_WAS_ALONE_IN_GROUP = "USER_WAS_ALONE_IN_GROUP";
    private static final String USER_WAS_TOGETHER_IN_GROUP = "USER_WAS_TOGETHER_IN_GROUP";

    private static final String SHOULD_TAP_TO_CONNECT_HINT_BE_SHOWN = "SHOULD_TAP_TO_CONNECT_HINT_BE_SHOWN";
    private static final String SHOULD_GROUP_DOORBELL_HINT_BE_SHOWN = "SHOULD_GROUP_DOORBELL_HINT_BE_SHOWN";
    private static final String SHOULD_HANG_UP_HINT_BE_SHOWN = "SHOULD_HANG_UP_HINT_BE_SHOWN";
    private static final String SHOULD_PHONE_TO_EAR_HINT_BE_SHOWN = "SHOULD_PHONE_TO_EAR_HINT_BE_SHOWN";
    private static final String SHOULD_SHARE_VIDEO_HINT_BE_SHOWN = "SHOULD_SHARE_VIDEO_HINT_BE_SHOWN";
    private static final String SHOULD_SHARE_CAMERA_HINT_BE_SHOWN = "SHOULD_SHARE_CAMERA_HINT_BE_SHOWN";
    private static final String SHOULD_SHARE_PICTURE_HINT_BE_SHOWN = "SHOULD_SHARE_PICTURE_HINT_BE_SHOWN";
    private static final String SHOULD_EXPLORER_GROUP_BE_SHOWN = "SHOULD_EXPLORER_GROUP_BE_SHOWN";
    private static final String SHOULD_INVITE_FRIENDS_BE_SHOWN = "SHOULD_INVITE_FRIENDS_BE_SHOWN";
    /**
     * Limit used by prefIntChecker: starting from a stored count of 0, counted calls see 1, 2 and
     * 3 and return true, then from 4 return false.
     */
    private final int mDefaultCountHint = 3;

    private static final String LAST_INSTALLED_VERSION_NAME = "LAST_INSTALLED_VERSION_NAME";
    private static final String LAST_INSTALLED_VERSION_CODE = "LAST_INSTALLED_VERSION_CODE";
    private static final String GROUP_MANAGEMENT_SWIPES_COUNT = "GROUP_MANAGEMENT_SWIPES_COUNT";

    /**
     * Lets init run repeatedly while keeping the cached values; super.init still runs on every
     * call.
     */
    private boolean isInitialized = false;
    /**
     * These wrappers are null until init, so the theme, contact and user accessors need init to
     * have run first.
     */
    private CachedValue<Theme> currentTheme;
    private CachedValue<List<Contact>> contactList;
    private CachedValue<User> currentUser;
    /**
     * Kept only in memory, so it is false again in a new process until setKeepAlive is called.
     */
    private boolean keepAlive;

    private String lastInstalledVersionName;

    /**
     * The code values do not follow declaration order, e.g. FIRST_CONNECT has ordinal 3 but code
     * 4, so use code rather than ordinal() where the number matters.
     */
    public enum HintType {
        NO_TIP(-1),
        CREATE_GROUP(0),
        REINVITE_PENDINGS(1),
        FIRST_CONNECT(4),
        TAP_TO_JOIN_OFFLINE(2),
        FIRST_CALL(5),
        TAP_TO_JOIN_ONLINE(3);

        public final int code;

        private HintType(int code) {
            this.code = code;
        }
    }

    /**
     * Creates the cached wrappers once and records the build type in Crashlytics.
     */
    @Override
    public void init(BaseApp mContext) {
        super.init(mContext);
        if (!isInitialized) {
            currentTheme = new CachedValue<Theme>();
            contactList = new CachedValue<List<Contact>>();
            currentUser = new CachedValue<User>();
            isInitialized = true;
            Crashlytics.setBool("dev_build", ConfigurationConstants.DEVELOPMENT_ENVIRONMENT_ON);
        }
    }

    /**
     * Reads only the in-memory cache; the persisted THEME_ID is not consulted here.
     */
    public Theme getCurrentTheme(Context context) {
        return currentTheme.value;
    }

    /**
     * A non-null theme is cached and its position id persisted; null swaps in a fresh empty
     * wrapper and removes the key, so the current theme is cleared in memory and storage.
     */
    public void setCurrentTheme(Theme theme) {
        if (theme != null) {
            currentTheme.init(theme);
            storeValue(THEME_ID, ThemeManager.getThemeId(theme).getIdentifier());
        } else {
            currentTheme = new CachedValue<Theme>();
            clearValue(THEME_ID);
        }
    }

    public List<SdkGroup> getGroupsList() {
        CachedStateProxy cachedStateProxy = getOrCreateCachedStateProxy();
        return cachedStateProxy.getGroupsList();
    }

    public void setGroupsList(List<SdkGroup> groupList) {
        CachedStateProxy cachedStateProxy = getOrCreateCachedStateProxy();
        cachedStateProxy.setGroupsList(groupList);
    }

    public List<Contact> getContactList() {
        // Returns a new empty list when nothing is cached, so callers never get null, but adding
        // to that list does not change the cache.
        return contactList.value != null ? contactList.value : new ArrayList<Contact>();
    }

    public void setContactList(List<Contact> contacts) {
        contactList.init(contacts);
    }

    /**
     * Loads the profile once; after init marks the wrapper loaded, later calls return the cached
     * user without calling the proxy again.
     */
    public User getCurrentUser() {
        if (!currentUser.loaded) {
            try {
                Utils.TRACE_LOGGER.d("getCurrentUser");
                ConfigurationsProxy configurationsProxy = AppResources.getInstance()
                        .getOrCreateConfigurationsProxy();
                User user = configurationsProxy.getUserProfile().get();
                currentUser.init(user);
            } catch (Exception e) {
                // On any failure a placeholder user with an empty id is cached, so callers get a
                // non-null user and the load is not retried.
                currentUser.init(new User().setUserId(new UserId("")));
                Utils.TRACE_LOGGER.e("getCurrentUser FAILED");
            }
        }
        return currentUser.value;
    }

    /**
     * A null user is cached as well; only a non-null user fills the Crashlytics identity, with the
     * phone number sent in the email field.
     */
    public void setCurrentUser(User mCurrentUser) {
        currentUser.init(mCurrentUser);

        boolean isPresent = mCurrentUser != null;
        Crashlytics.setBool("user_is_present", isPresent);
        if (isPresent) {
            Crashlytics.setUserIdentifier(mCurrentUser.getUserId().getIdentifier());
            Crashlytics.setUserEmail(mCurrentUser.getPhoneNumber().getNumber());
            Crashlytics.setUserName(mCurrentUser.getDisplayName());
        }
    }

    public SdkGroup getTopGroup() {
        CachedStateProxy cachedStateProxy = getOrCreateCachedStateProxy();
        return cachedStateProxy.getConnectedGroup();
    }

    public void setTopGroup(SdkGroup groupToBeChecked) {
        CachedStateProxy cachedStateProxy = getOrCreateCachedStateProxy();
        cachedStateProxy.setConnectedGroup(groupToBeChecked);
        // The log line dereferences groupToBeChecked, so it must be non-null.
        Utils.TRACE_LOGGER.d(String.format("updating top group, isSharingSessionStarted = %s, " +
                "hasRunningSharedPhoto = %s", groupToBeChecked.isSharingSessionStarted(),
                groupToBeChecked.hasRunningSharedPhoto()));
    }

    public Group.ConnectionState getConnectionState() {
        CachedStateProxy cachedStateProxy = getOrCreateCachedStateProxy();
        return cachedStateProxy.getConnectionState();
    }

    public void setConnectionState(Group.ConnectionState newState) {
        CachedStateProxy cachedStateProxy = getOrCreateCachedStateProxy();
        cachedStateProxy.setConnectionState(newState);
    }

    public boolean areGroupsAvailable() {
        CachedStateProxy cachedStateProxy = getOrCreateCachedStateProxy();
        return cachedStateProxy.areGroupsAvailable();
    }

    /**
     * Registers the proxy on first use so every accessor here shares the one instance stored in
     * the facade under CachedStateProxy.NAME.
     */
    private CachedStateProxy getOrCreateCachedStateProxy() {
        Facade facade = Utils.getFacade();
        if (!facade.hasProxy(CachedStateProxy.NAME)) {
            Utils.MVC_TRACE_LOGGER.d(CachedStateProxy.NAME + " is missing");
            facade.registerProxy(new CachedStateProxy(CachedStateProxy.NAME));
        }
        CachedStateProxy cachedStateProxy = (CachedStateProxy) facade
                .retrieveProxy(CachedStateProxy.NAME);
        return cachedStateProxy;
    }

    /**
     * Branches are checked in order and the first match wins. Example: groups available, some
     * group has non-pending users, no "together" flag, connected with only the current user online
     * and no "alone" flag gives FIRST_CONNECT.
     */
    public HintType getCurrentHintType() {
        HintType type;
        if (!areGroupsAvailable()) {
            type = HintType.NO_TIP;
        } else if (userHasNoGroups()) {
            type = HintType.CREATE_GROUP;
        } else if (onlyPendingUsersInGroups()) {
            type = HintType.REINVITE_PENDINGS;
        } else if (userWasTogetherInGroup()) {
            type = HintType.NO_TIP;
        } else if (isConnected() && isAloneInGroup() && !userWasAloneInGroup()) {
            // The alone flag is stored only in SERVER_CONNECTED state, so FIRST_CONNECT keeps
            // being returned until that state is seen.
            if (getConnectionState() == Group.ConnectionState.SERVER_CONNECTED) {
                setUserWasAloneInGroup(true);
            }
            type = HintType.FIRST_CONNECT;
        } else if (isConnected() && !isAloneInGroup() && !userWasTogetherInGroup()) {
            if (getConnectionState() == Group.ConnectionState.CONNECTED) {
                setUserWasTogetherInGroup(true);
            }
            type = HintType.FIRST_CALL;
        } else if (!isConnected() && !liveGroupExists() && !userWasAloneInGroup()) {
            type = HintType.TAP_TO_JOIN_OFFLINE;
        } else if (!isConnected() && liveGroupExists() && !userWasTogetherInGroup()) {
            type = HintType.TAP_TO_JOIN_ONLINE;
        } else {
            type = HintType.NO_TIP;
        }
        return type;
    }

    private boolean userHasNoGroups() {
        // True only when the list is empty and the top group is a silence group, the same test
        // isConnected negates.
        return getGroupsList().size() == 0 && getTopGroup().isSilenceGroup();
    }

    /**
     * Adds the top group to the checked set when it is not a silence group; with nothing to check
     * the loop returns true.
     */
    private boolean onlyPendingUsersInGroups() {
        List<SdkGroup> groups = getGroupsList();
        SdkGroup group = getTopGroup();
        if (!group.isSilenceGroup()) {
            groups.add(group);
        }

        for (SdkGroup g : groups) {
            if (!Utils.onlyPendingUsersInGroup(g)) {
                return false;
            }
        }
        return true;
    }

    private boolean isConnected() {
        return !getTopGroup().isSilenceGroup();
    }

    private boolean isAloneInGroup() {
        List<OnlineUserId> onlineUsers = getTopGroup().getOnlineUserIds();
        // Example: online [me] or [] gives true; [me, other] or [other] gives false. Calling
        // getCurrentUser may trigger the one-time profile load.
        return onlineUsers.size() == 0
                || (onlineUsers.size() == 1 && onlineUsers.contains(getCurrentUser().getUserId()));
    }

    private boolean liveGroupExists() {
        // True as soon as any listed group has at least one online user.
        for (SdkGroup group : getGroupsList()) {
            if (group.getOnlineUserIds().size() > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean shouldShowCreateGroupHint() {
        // Same conditions that make getCurrentHintType return CREATE_GROUP.
        return areGroupsAvailable() && userHasNoGroups();
    }

    public void setUserWasAloneInGroup(boolean wasAlone) {
        storeValue(USER_WAS_ALONE_IN_GROUP, wasAlone);
    }

    public boolean userWasAloneInGroup() {
        return getBooleanValue(USER_WAS_ALONE_IN_GROUP, false);
    }

    public void setUserWasTogetherInGroup(boolean wasTogether) {
        storeValue(USER_WAS_TOGETHER_IN_GROUP, wasTogether);
    }

    public boolean userWasTogetherInGroup() {
        return getBooleanValue(USER_WAS_TOGETHER_IN_GROUP, false);
    }

    /**
     * These hint flags default to true, so a hint shows until its setter stores false.
     */
    public boolean shouldTapToConnectHintBeShown() {
        return getBooleanValue(SHOULD_TAP_TO_CONNECT_HINT_BE_SHOWN, true);
    }

    public void setTapToConnectHintShouldBeShown(boolean shouldBeShown) {
        storeValue(SHOULD_TAP_TO_CONNECT_HINT_BE_SHOWN, shouldBeShown);
    }

    public boolean shouldGroupDoorbellHintBeShown() {
        return getBooleanValue(SHOULD_GROUP_DOORBELL_HINT_BE_SHOWN, true);
    }

    public void setGroupDoorbellHintShouldBeShown(boolean shouldBeShown) {
        storeValue(SHOULD_GROUP_DOORBELL_HINT_BE_SHOWN, shouldBeShown);
    }

    public boolean shouldHangUpHintBeShown() {
        return getBooleanValue(SHOULD_HANG_UP_HINT_BE_SHOWN, true);
    }

    public void setHangUpHintShouldBeShown(boolean shouldBeShown) {
        storeValue(SHOULD_HANG_UP_HINT_BE_SHOWN, shouldBeShown);
    }

    public boolean shouldPhoneToEarHintBeShown() {
        return getBooleanValue(SHOULD_PHONE_TO_EAR_HINT_BE_SHOWN, true);
    }

    public void setPhoneToEarHintShouldBeShown(boolean shouldBeShown) {
        storeValue(SHOULD_PHONE_TO_EAR_HINT_BE_SHOWN, shouldBeShown);
    }

    /**
     * Passing countHint true consumes one of the limited showings; false only checks.
     */
    public boolean shouldLiveVideoHintBeShown(boolean countHint) {
        return prefIntChecker(SHOULD_SHARE_VIDEO_HINT_BE_SHOWN, countHint);
    }

    public boolean shouldCameraHintBeShown(boolean countHint) {
        return prefIntChecker(SHOULD_SHARE_CAMERA_HINT_BE_SHOWN, countHint);
    }

    public boolean shouldPictureHintBeShown(boolean countHint) {
        return prefIntChecker(SHOULD_SHARE_PICTURE_HINT_BE_SHOWN, countHint);
    }

    public boolean shouldExplorerGroupBeShown() {
        return getBooleanValue(SHOULD_EXPLORER_GROUP_BE_SHOWN, true);
    }

    public void setShouldExplorerGroupBeShown(boolean shouldBeShown) {
        storeValue(SHOULD_EXPLORER_GROUP_BE_SHOWN, shouldBeShown);
    }

    public boolean shouldInviteFriendsBeShown() {
        return getBooleanValue(SHOULD_INVITE_FRIENDS_BE_SHOWN, true);
    }

    public void setshouldInviteFriendsBeShown(boolean shouldBeShown) {
        storeValue(SHOULD_INVITE_FRIENDS_BE_SHOWN, shouldBeShown);
    }

    private boolean prefIntChecker(String preference, boolean countHint) {
        // Read, optionally increment and write, then compare after the increment, so the call that
        // stores 4 is the first to return false.
        int currentCount = getPrefIntValue(preference);
        if (countHint) {
            setPrefIntValue(preference, ++currentCount);
        }
        return currentCount <= mDefaultCountHint;
    }

    public void setKeepAlive(boolean value) {
        keepAlive = value;
        Crashlytics.setBool("keep_alive", value);
        Utils.TRACE_LOGGER.d("setKeepAlive = " + value);
    }

    public boolean shouldKeepAlive() {
        return keepAlive;
    }

    public String getLastInstalledVersionName() {
        return getStringValue(LAST_INSTALLED_VERSION_NAME);
    }

    public void setLastInstalledVersionName(String value) {
        storeValue(LAST_INSTALLED_VERSION_NAME, value);
    }

    public int getLastInstalledVersionCode() {
        return getIntValue(LAST_INSTALLED_VERSION_CODE);
    }

    public void setLastInstalledVersionCode(int value) {
        storeValue(LAST_INSTALLED_VERSION_CODE, value);
    }

    /**
     * Clamps a negative stored value to 0.
     */
    public int getGroupManagementSwipesCount() {
        int swipesCount = getIntValue(GROUP_MANAGEMENT_SWIPES_COUNT);
        if (swipesCount < 0) {
            swipesCount = 0;
        }
        return swipesCount;
    }

    public void setGroupManagementSwipesCount(int swipesCount) {
        storeValue(GROUP_MANAGEMENT_SWIPES_COUNT, swipesCount);
    }

    /**
     * Example: stored -2 reads as 0 and is stored and returned as 1.
     */
    public int increaseAndGetGroupManagementSwipesCount() {
        int swipesCount = getGroupManagementSwipesCount();
        swipesCount += 1;
        setGroupManagementSwipesCount(swipesCount);
        return swipesCount;
    }

    /**
     * Returns the index within getGroupsList of the first group with nobody online and not only
     * pending users, or -1 if none.
     */
    public int firstOfflineGroupWithActiveUsersPosition() {
        int position = 0;
        for (SdkGroup group : getGroupsList()) {
            if (group.getOnlineUserIds().size() == 0 && !Utils.onlyPendingUsersInGroup(group)) {
                return position;
            }
            position++;
        }
        return -1;
    }

    /**
     * Returns the index of the first group with at least one online user, or -1 if none.
     */
    public int firstOnlineGroupPosition() {
        int position = 0;
        for (SdkGroup group : getGroupsList()) {
            if (group.getOnlineUserIds().size() > 0) {
                return position;
            }
            position++;
        }
        return -1;
    }
}
