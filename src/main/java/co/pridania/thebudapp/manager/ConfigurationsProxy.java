/*
 * Keeps the SDK's configuration and user state for the app as a PureMVC proxy registered under the
 * name ConfigurationsProxy. The signed-in user is cached in memory and stored as JSON text in the
 * default SharedPreferences. getUserProfile reads it back, and setUserProfile and clearUserProfile
 * write through to storage. Server settings arrive through setupSettingsData, and most getters
 * simply read that object, so they need it set first. Two message counters, also kept in
 * preferences, choose which raw-resource audio file to offer next for connect and
 * disconnect-to-silence events.
 */
package co.pridania.thebudapp.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.belravan.client.sdk.IConfigurationsProxy;
import com.belravan.client.sdk.dataobjects.SettingsData;
import com.belravan.client.sdk.dataobjects.group.GroupSettingsTemplate;
import com.belravan.client.sdk.dataobjects.invite.InvitePrize;
import com.belravan.client.sdk.dataobjects.user.ThemeId;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.util.Logger;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class ConfigurationsProxy extends Proxy implements IConfigurationsProxy {

    public static final String VERSION = "version";

    /**
     * Preference keys; all three live in the app's default SharedPreferences file, shared with
     * anything else that writes there.
     */
    private static final String USER_PROFILE_PREFERENCES_KEY = "user_profile_preferences";
    private static final String USER_CONNECTED_MESSAGE_INDEX_KEY = "user_connected_index";
    private static final String USER_DISCONNECTED_TO_SILENCE_MESSAGE_INDEX_KEY = "user_disconnected_index";

    /**
     * Raw resource ids for the message files, handed out in order by the index counters below;
     * while an array is empty, its URL method returns null on every call.
     */
    public static final int[] CONNECTED_MESSAGES_ARRAY = new int[]{

    };

    public static final int[] DISCONNECT_TO_SILENCE_MESSAGES_ARRAY = new int[]{

    };

    /**
     * One Jackson mapper shared by every instance for both directions of the JSON conversion.
     */
    private static ObjectMapper MAPPER = new ObjectMapper();

    private final WeakReference<BaseApp> app;
    private Logger mLogger = new Logger(this);
    private SettingsData settingsData;

    /**
     * A value of -1 means not yet read from preferences; the first index call loads it, and
     * clearUserProfile sets it to 0 directly.
     */
    private int connectedMessageIndex;
    private int disconnectedToSilenceMessageIndex;

    /**
     * In-memory copy of the profile. Absent means either no user or not yet loaded, so
     * getUserProfile rereads preferences each time it finds it absent.
     */
    private Optional<User> mActiveUser = Optional.absent();

    /**
     * Same literal as the version AppResources puts into the SDK configuration.
     */
    private String appVersion = "1.3.26";

    // ----------------------------- public methods -----------------------------

    public ConfigurationsProxy(BaseApp app) {
        super("ConfigurationsProxy");
        this.app = new WeakReference<BaseApp>(app);
        connectedMessageIndex = -1;
        disconnectedToSilenceMessageIndex = -1;
    }

    public String toUtf8String(Map<String, Object> content) throws IOException {
        return MAPPER.writeValueAsString(content);
    }

    public Map<String, Object> fromUtf8String(String content) throws IOException {
        // Parses JSON text into a raw Map whose nested objects come back as plain Map and List
        // values; blank input is turned away by getUserProfile before reaching here.
        return MAPPER.readValue(content, Map.class);
    }

    // ----------------------- implementation of IConfigurationsProxy-------------------------

    @Override
    public Optional<User> getUserProfile() {
        // A cached profile is returned without touching preferences.
        if (mActiveUser.isPresent()) {
            return mActiveUser;
        } else {
            final Context context = app.get().getApplicationContext();
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            final String userProfileData = sharedPreferences.getString(USER_PROFILE_PREFERENCES_KEY, "");

            mLogger.d("User profile data loaded");

            // Empty or whitespace-only text means no profile. This covers the default when the key
            // was never written and the empty marker written by clearUserProfile.
            if (userProfileData.trim().length() == 0) {
                // No user profile
                return Optional.absent();
            }

            final Map<String, Object> userProfileStruct;
            try {
                userProfileStruct = fromUtf8String(userProfileData);
            } catch (IOException e) {
                mLogger.e("Can't get user profile", e);
                // A parse failure is not cached, so the next call tries the stored text again.
                return Optional.absent();
            }

            mLogger.d("User profile parsed");
            // Only a successfully parsed profile is cached.
            mActiveUser = Optional.of(User.from(userProfileStruct));
            return mActiveUser;
        }
    }

    @Override
    public void setUserProfile(User user) {
        // The cache is updated before serializing, so if the write fails this instance still
        // returns the new user while preferences keep the old text.
        mActiveUser = Optional.of(user);

        final ImmutableMap<String, Object> userStruct = userToStruct(user).build();

        mLogger.d("Saving user profile");

        try {
            final String userData = toUtf8String(userStruct);
            saveUserData(userData);
        } catch (IOException e) {
            mLogger.e("Can't set user profile", e);
        }
    }

    /**
     * Copies only fields that are non-null and non-empty, under the keys _id, phone_number,
     * password and display_name. It returns the builder unbuilt, and ImmutableMap.Builder rejects
     * duplicate keys at build(), so a caller adding entries must avoid these four.
     */
    public ImmutableMap.Builder<String, Object> userToStruct(User user) {
        ImmutableMap.Builder<String, Object> userStructBuilder = ImmutableMap.builder();
        if (user.getUserId() != null && !Strings.isNullOrEmpty(user.getUserId().getIdentifier())) {
            userStructBuilder.put("_id", user.getUserId().getIdentifier());
        }

        if (user.getPhoneNumber() != null && !Strings.isNullOrEmpty(user.getPhoneNumber().getNumber())) {
            userStructBuilder.put("phone_number", user.getPhoneNumber().getNumber());
        }

        if (!Strings.isNullOrEmpty(user.getPassword())) {
            userStructBuilder.put("password", user.getPassword());
        }

        if (!Strings.isNullOrEmpty(user.getDisplayName())) {
            userStructBuilder.put("display_name", user.getDisplayName());
        }
        return userStructBuilder;
    }

    @Override
    public void clearUserProfile() {
        mActiveUser = Optional.absent();
        mLogger.d("Clearing user profile");
        // An empty string marks that no profile is stored.
        saveUserData("");

        final SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(app.get().getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Counters are reset to 0, not -1, so the next message index call starts from the first
        // entry without rereading preferences.
        connectedMessageIndex = 0;
        editor.putInt(USER_CONNECTED_MESSAGE_INDEX_KEY, connectedMessageIndex);

        disconnectedToSilenceMessageIndex = 0;
        editor.putInt(USER_DISCONNECTED_TO_SILENCE_MESSAGE_INDEX_KEY, disconnectedToSilenceMessageIndex);

        // apply() writes in the background, unlike the commit() calls in the index methods, which
        // finish the write before returning.
        editor.apply();
    }


    // ------------------------------ private methods --------------------------------

    private void saveUserData(String data) {
        SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(app.get().getApplicationContext());
        mLogger.d( "Saving user profile data");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(USER_PROFILE_PREFERENCES_KEY, data);
        // apply() returns before the write reaches disk, but later reads of the same preferences
        // in this process already see the new value.
        editor.apply();
    }

    // ------------------------------ api data --------------------------------


    @Override
    public boolean hasValidSettings() {
        // The null check comes first because && short-circuits; the two getters would otherwise
        // dereference a null settingsData.
        return settingsData != null
                && getMaxGroupsForUser() > 0
                && getMaxUsersInGroup() > 0;
    }

    @Override
    public String getAppVersion() {
        mLogger.d("getAppVersion");
        return appVersion;
    }

    @Override
    public SettingsData getSettingsData() {
        return settingsData;
    }

    @Override
    public void setupSettingsData(SettingsData settingsData) {
        // Replaces the settings wholesale; passing null makes hasValidSettings false and makes the
        // delegating getters below throw NullPointerException.
        this.settingsData = settingsData;
    }

    @Override
    public ThemeId getDefaultThemeId() {
        // This getter and those that follow read straight from settingsData with no fallback, so
        // they may only run after setupSettingsData has received a non-null value, which
        // hasValidSettings checks.
        return settingsData.getDefaultThemeId();
    }

    @Override
    public int getMaxUsersInGroup() {
        return settingsData.getMaxUsersInGroup();
    }

    @Override
    public int getMaxGroupsForUser() {
        return settingsData.getMaxGroupsForUser();
    }

    @Override
    public int getMaxAvatarImageSizeInBytes() {
        return settingsData.getMaxAvatarImageSizeInBytes();
    }

    @Override
    public int getUserDisplayNameMaxLength() {
        return settingsData.getUserDisplayNameMaxLength();
    }

    @Override
    public int getGroupNameMaxLength() {
        return settingsData.getGroupNameMaxLength();
    }

    @Override
    public int getUserAndGroupPictureEdgeLength() {
        return settingsData.getUserAndGroupPictureEdgeLength();
    }

    @Override
    public int getPasswordMinLength() {
        return settingsData.getPasswordMinLength();
    }

    @Override
    public int getPasswordMaxLength() {
        return settingsData.getPasswordMaxLength();
    }

    @Override
    public int getGroupConnectionDelay() {
        return settingsData.getGroupConnectionDelay();
    }

    @Override
    public int getTemporaryDisconnectedTimeout() {
        return settingsData.getTemporaryDisconnectedTimeout();
    }

    @Override
    public boolean isMediaSharingEnabled() {
        return settingsData.isMediaSharingEnabled();
    }

    @Override
    public float getSharingPhotoMaxWidth() {
        return settingsData.getSharingPhotoMaxWidth();
    }

    @Override
    public float getSharingSmallPhotoQuality() {
        return settingsData.getSharingSmallPhotoQuality();
    }

    @Override
    public float getSharingLargePhotoQuality() {
        return settingsData.getSharingLargePhotoQuality();
    }

    @Override
    public int getSharingUploadPhotosBehindNumber() {
        return settingsData.getSharingUploadPhotosBehindNumber();
    }

    @Override
    public int getSharingUploadPhotosAheadNumber() {
        return settingsData.getSharingUploadPhotosAheadNumber();
    }

    @Override
    public int getAutoDisconnectTimeout() {
        return settingsData.getAutoDisconnectTimeout();
    }

    @Override
    public int getAutoDisconnectTimeoutOnNeverLiveGroup() {
        return settingsData.getAutoDisconnectTimeoutOnNeverLiveGroup();
    }

    @Override
    public int getCallFeedbackRingingPeriod() {
        return settingsData.getCallFeedbackRingingPeriod();
    }

    @Override
    public int getCallFeedbackMissedCallPeriod() {
        return settingsData.getCallFeedbackMissedCallPeriod();
    }

    @Override
    public int getCallFeedbackTookActionDelay() {
        return settingsData.getCallFeedbackTookActionDelay();
    }

    @Override
    public int getCallFeedbackMissedCallNotificationPeriod() {
        return settingsData.getCallFeedbackMissedCallNotificationPeriod();
    }

    @Override
    public int getConsolidatedNotificationRefreshTime() {
        return settingsData.getConsolidatedNotificationRefreshTime();
    }

    @Override
    public String getMissedCallTemplate() {
        return settingsData.getMissedCallTemplate();
    }

    @Override
    public SettingsData.DefaultCreateGroupType getDefaultCreateGroupType() {
        return settingsData.getDefaultCreateGroupType();
    }

    @Override
    public List<GroupSettingsTemplate> getGroupSettingsTemplates() {
        return settingsData.getGroupSettingsTemplates();
    }

    @Override
    public int getGroupListPageSize() {
        return settingsData.getGroupListPageSize();
    }

    @Override
    public int getGroupSearchPageSize() {
        return settingsData.getGroupSearchPageSize();
    }

    @Override
    public int getExploreGroupsPageSize() {
        return settingsData.getExploreGroupsPageSize();
    }

    @Override
    public int getMainExploreSectionGroupsLimit() {
        return settingsData.getMainExploreSectionGroupsLimit();
    }

    @Override
    public int getUserDirectoryPageSize() {
        return settingsData.getUserDirectoryPageSize();
    }

    @Override
    public int getMessagingPageSize() {
        return settingsData.getMessagingPageSize();
    }

    @Override
    public int getShowUserMissedCallInGroupTimeLimit() {
        return settingsData.getShowUserMissedCallInGroupTimeLimit();
    }

    @Override
    public int getPointsForInvite() {
        return settingsData.getPointsForInvite();
    }

    @Override
    public int getPointsForInvitedContactJoined() {
        return settingsData.getPointsForInvitedContactJoined();
    }

    @Override
    public List<InvitePrize> getInvitePrizes() {
        return settingsData.getInvitePrizes();
    }
    // -------------------------------------------------------

    @Override
    public Uri connectedMessageFileURL() {
        // Takes the current index and advances the stored one in a single step; -1 or an index
        // past the array end yields null instead of a URI.
        int messageIndex = getAndIncrementConnectedMessageIndex();
        return (messageIndex != -1 && messageIndex < CONNECTED_MESSAGES_ARRAY.length) ?
                getRawResourceUri(CONNECTED_MESSAGES_ARRAY[messageIndex], app.get().getApplicationContext()) : null;
    }

    private int getAndIncrementConnectedMessageIndex() {
        int resultMessageIndex;
        SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(app.get().
                getApplicationContext());
        SharedPreferences.Editor editor;

        // The stored index is read once per proxy instance. A stored value past the last entry is
        // reset to 0 and saved at once.
        if (connectedMessageIndex == -1) {
            connectedMessageIndex = sharedPreferences.getInt(USER_CONNECTED_MESSAGE_INDEX_KEY, 0);
            if (connectedMessageIndex > CONNECTED_MESSAGES_ARRAY.length - 1) {
                connectedMessageIndex = 0;
                editor = sharedPreferences.edit();
                editor.putInt(USER_CONNECTED_MESSAGE_INDEX_KEY, connectedMessageIndex);
                editor.commit();
            }
        }
        resultMessageIndex = connectedMessageIndex;

        // Advances only while a next entry exists, so the sequence stops on the last file rather
        // than wrapping. With three entries, calls return 0, 1, 2, 2, 2 and the stored value goes
        // 1, 2, then stays 2. With an empty array the index stays 0, which the caller rejects as
        // out of range.
        if (connectedMessageIndex + 1 <= CONNECTED_MESSAGES_ARRAY.length - 1) {
            ++connectedMessageIndex;
            editor = sharedPreferences.edit();
            editor.putInt(USER_CONNECTED_MESSAGE_INDEX_KEY, connectedMessageIndex);
            // commit() writes synchronously on the calling thread, so the advanced index is on
            // disk when the method returns.
            editor.commit();
        }

        return  resultMessageIndex;
    }

    @Override
    public Uri disconnectToSilenceMessageFileURL() {
        // Same take-and-advance rule as connectedMessageFileURL, with its own counter and
        // preference key.
        int messageIndex = getAndIncrementDisconnectedToSilenceMessageIndex();
        return (messageIndex != -1 && messageIndex < DISCONNECT_TO_SILENCE_MESSAGES_ARRAY.length) ?
                getRawResourceUri(DISCONNECT_TO_SILENCE_MESSAGES_ARRAY[messageIndex], app.get().
                        getApplicationContext()) : null;
    }

    /**
     * Mirrors getAndIncrementConnectedMessageIndex step for step over
     * DISCONNECT_TO_SILENCE_MESSAGES_ARRAY.
     */
    private int getAndIncrementDisconnectedToSilenceMessageIndex() {
        int resultMessageIndex;
        SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(app.get()
                .getApplicationContext());
        SharedPreferences.Editor editor;

        if (disconnectedToSilenceMessageIndex == -1) {
            disconnectedToSilenceMessageIndex = sharedPreferences.
                    getInt(USER_DISCONNECTED_TO_SILENCE_MESSAGE_INDEX_KEY, 0);
            if (disconnectedToSilenceMessageIndex > DISCONNECT_TO_SILENCE_MESSAGES_ARRAY.length - 1) {
                disconnectedToSilenceMessageIndex = 0;
                editor = sharedPreferences.edit();
                editor.putInt(USER_DISCONNECTED_TO_SILENCE_MESSAGE_INDEX_KEY, disconnectedToSilenceMessageIndex);
                editor.commit();
            }
        }
        resultMessageIndex = disconnectedToSilenceMessageIndex;

        if (disconnectedToSilenceMessageIndex + 1 <= DISCONNECT_TO_SILENCE_MESSAGES_ARRAY.length - 1) {
            ++disconnectedToSilenceMessageIndex;
            editor = sharedPreferences.edit();
            editor.putInt(USER_DISCONNECTED_TO_SILENCE_MESSAGE_INDEX_KEY, disconnectedToSilenceMessageIndex);
            editor.commit();
        }

        return resultMessageIndex;
    }

    @Override
    public Uri lastInGroupMessageFileURL() {
        // No file is offered for this message; callers always get null.
        return null;
    }

    // -------------------------- static methods --------------------------
    /**
     * Get URI to a resource
     *
     * @return URI to the resource
     */
    private static Uri getRawResourceUri(int rawResourceId, Context context) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + context.getPackageName() + "/" + rawResourceId);
    }
}
