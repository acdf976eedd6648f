/*
 * Sets up an encrypted Realm database as the global default and acts as the PureMVC proxy that
 * reads and writes the current user, groups, server settings and chat-notification state in it.
 * The constructor builds the configuration, including a migration that upgrades old files step by
 * step to schema version 4. Most reads and writes go through runExecutor, which supplies a Realm
 * to a small executor object; writes usually start an asynchronous transaction on a background
 * Realm, so callers get no completion signal. setupServerConfigurations opens its own Realm, keeps
 * it open until the async callbacks run, and then pushes the fresh settings to the proxy
 * registered as "ConfigurationsProxy". MainModule fixes the set of model classes that both the
 * schema and clear() work with.
 */
package com.belravan.client.sdk.internal;

import android.content.Context;

import com.belravan.client.sdk.IConfigurationsProxy;
import com.belravan.client.sdk.dataobjects.ChatNotificationsInfo;
import com.belravan.client.sdk.dataobjects.SettingsData;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.GroupSettingsTemplate;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.invite.InvitePrize;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.belravan.client.sdk.internal.realm.IRealmDatabaseProxy;
import com.belravan.client.sdk.internal.realm.RealmUtils;
import com.belravan.client.sdk.internal.realm.chat.ChatNotificationsInfoRealmObject;
import com.belravan.client.sdk.internal.realm.group.GroupRealmObject;
import com.belravan.client.sdk.internal.realm.group.UserPerGroupInfoRealmObject;
import com.belravan.client.sdk.internal.realm.group.organization.OrganizationRealmObject;
import com.belravan.client.sdk.internal.realm.group.sdkGroup.OnlineUserIdRealmObject;
import com.belravan.client.sdk.internal.realm.group.sdkGroup.OnlineUserSessionInfoRealmObject;
import com.belravan.client.sdk.internal.realm.group.sdkGroup.SdkGroupRealmObject;
import com.belravan.client.sdk.internal.realm.group.settings.GroupSettingRealmObject;
import com.belravan.client.sdk.internal.realm.group.settings.GroupSettingsBoolTemplateRealmObject;
import com.belravan.client.sdk.internal.realm.group.settings.GroupSettingsStringTemplateRealmObject;
import com.belravan.client.sdk.internal.realm.group.settings.GroupSettingsTemplateBoolValueRealmObject;
import com.belravan.client.sdk.internal.realm.group.settings.GroupSettingsTemplateStringValueRealmObject;
import com.belravan.client.sdk.internal.realm.invite.InvitePrizeRealmObject;
import com.belravan.client.sdk.internal.realm.settings.SettingsDataRealmObject;
import com.belravan.client.sdk.internal.realm.user.ThemeIdRealmObject;
import com.belravan.client.sdk.internal.realm.user.UserRealmObject;
import com.belravan.client.sdk.internal.realm.user.UserSettingsRealmObject;
import com.belravan.client.sdk.util.Logger;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmMigration;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.RealmSchema;
import io.realm.annotations.RealmModule;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.puremvc.java.multicore.interfaces.IFacade;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Realm proxy used as data source for the current user and groups.
 */
public class MainDatabaseProxy extends Proxy implements IRealmDatabaseProxy {
    /**
     * Name this proxy is registered under in the facade, passed to the Proxy superclass.
     */
    public static final String NAME = "MainDatabaseProxy";
    /**
     * Key in the server configuration map whose value is only compared with the app version for
     * logging.
     */
    public static final String VERSION = "version";

    private Logger logger = new Logger(this);

    /**
     * Held weakly, so this proxy does not by itself keep the facade alive.
     */
    private final WeakReference<IFacade> facadeWeakReference;

    /**
     * Must run before any other method here, because every Realm.getDefaultInstance call uses the
     * configuration this constructor installs globally. The file name is the given name plus
     * ".realm", so "main" gives "main.realm". Realm needs a 64-byte encryption key, so databaseKey
     * must encode to 64 bytes in the platform default charset, and the same key must be used on
     * each start or the existing file cannot be opened.
     */
    public MainDatabaseProxy(Context context, IFacade facade, String databaseName, String databaseKey) {
        super(NAME);
        this.facadeWeakReference = new WeakReference<>(facade);

        RealmConfiguration config = new RealmConfiguration.Builder(context)
                .name(databaseName + ".realm")
                .encryptionKey(databaseKey.getBytes())
                .setModules(new MainModule())
                .schemaVersion(4)
                .migration(new RealmMigration() {
                    @Override
                    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
                        RealmSchema schema = realm.getSchema();

                        // Step to version 2: adds the user settings class, links it from users,
                        // adds new group and settings fields, and creates the chat notifications
                        // class.
                        if (oldVersion <= 1) {
                            String userSettingsRealmObjectName = UserSettingsRealmObject.class.getSimpleName();
                            schema.create(userSettingsRealmObjectName)
                                    .addField("consolidateDirectMessageNotifications", boolean.class)
                                    .addField("consolidateGroupNotifications", boolean.class)
                                    .addField("notifyMeWhenContactCreatesPublicGroup", boolean.class)
                                    .addField("notifyMeWhenContactJoinsPublicGroup", boolean.class)
                                    .addField("notifyMeWhenUserIInvitedJoinsBud", boolean.class)
                                    .addField("notifyMeWhenUserJoinsAGroupICreated", boolean.class)
                                    .addField("notifyOthersWhenICreateAPublicGroup", boolean.class)
                                    .addField("notifyOthersWhenIJoinAPublicGroup", boolean.class)
                                    .addField("saveMediaToCameraRoll", boolean.class);

                            // The new "settings" link starts empty on every existing user row and
                            // is filled only below.
                            schema.get(UserRealmObject.class.getSimpleName())
                                    .addRealmObjectField("settings", schema.get(userSettingsRealmObjectName));

                            // Scans users for the first row with a non-null jabberId; only that
                            // one row gets a settings object, and rows found after it keep an
                            // empty link.
                            DynamicRealmObject userRealmObject = null;
                            RealmResults<DynamicRealmObject> userRealmObjects = realm.allObjects(UserRealmObject.class.getSimpleName());
                            for (DynamicRealmObject realmObject : userRealmObjects) {
                                if (null != realmObject.get("jabberId")) {
                                    userRealmObject = realmObject;
                                    break;
                                }
                            }
                            // With no matching user nothing is created, and settings are then left
                            // to whatever code later writes the user.
                            if (null != userRealmObject) {
                                // Fields added by the migration start at false, so each default is
                                // set here explicitly, including the ones that stay false.
                                DynamicRealmObject settingsRealmObject = realm.createObject(userSettingsRealmObjectName);
                                settingsRealmObject.setBoolean("consolidateDirectMessageNotifications", true);
                                settingsRealmObject.setBoolean("consolidateGroupNotifications", true);
                                settingsRealmObject.setBoolean("notifyMeWhenContactCreatesPublicGroup", true);
                                settingsRealmObject.setBoolean("notifyMeWhenContactJoinsPublicGroup", false);
                                settingsRealmObject.setBoolean("notifyMeWhenUserIInvitedJoinsBud", true);
                                settingsRealmObject.setBoolean("notifyMeWhenUserJoinsAGroupICreated", true);
                                settingsRealmObject.setBoolean("notifyOthersWhenICreateAPublicGroup", true);
                                settingsRealmObject.setBoolean("notifyOthersWhenIJoinAPublicGroup", true);
                                settingsRealmObject.setBoolean("saveMediaToCameraRoll", false);
                                userRealmObject.set("settings", settingsRealmObject);
                            }

                            schema.get(GroupRealmObject.class.getSimpleName())
                                    .addField("publicTypeRaw", String.class)
                                    .addField("isAnnouncementsOnly", boolean.class);

                            schema.get(SettingsDataRealmObject.class.getSimpleName())
                                    .addField("defaultCreateGroupTypeRaw", String.class);

                            schema.create(ChatNotificationsInfoRealmObject.class.getSimpleName())
                                    .addField("identifier", String.class, FieldAttribute.PRIMARY_KEY)
                                    .addField("chatGroupIds", String.class)
                                    .addField("groupNewMessages", int.class)
                                    .addField("groupName", String.class)
                                    .addField("notificationId", int.class);
                        }
                        // Step to version 3: adds the notification refresh time and the last-show
                        // timestamp.
                        if (oldVersion <= 2) {
                            schema.get(SettingsDataRealmObject.class.getSimpleName())
                                    .addField("consolidatedNotificationRefreshTime", int.class);

                            // Only the first settings row gets 60; an existing database is
                            // expected to hold at most one such row, since getSettings and
                            // setupServerConfigurations also read only the first.
                            RealmResults<DynamicRealmObject> settingsRealmObjects = realm.allObjects(SettingsDataRealmObject.class.getSimpleName());
                            if (!settingsRealmObjects.isEmpty()) {
                                settingsRealmObjects.first().setInt("consolidatedNotificationRefreshTime", 60);
                            }

                            schema.get(ChatNotificationsInfoRealmObject.class.getSimpleName())
                                    .addField("lastNotificationShowTimeMillis", long.class);
                        }
                        // Step to version 4: adds the raw settings string to groups.
                        if (oldVersion <= 3) {
                            schema.get(GroupRealmObject.class.getSimpleName())
                                    .addField("settingsRaw", String.class);
                        }
                    }
                })
                .build();

        // Replacing the default configuration affects every later Realm.getDefaultInstance call in
        // the process.
        Realm.setDefaultConfiguration(config);
    }

    @Override
    public Realm getRealmInstance() {
        // Each call returns an instance that the caller must close; setupServerConfigurations does
        // this in its callbacks.
        return Realm.getDefaultInstance();
    }

    @Override
    public <T> T runExecutor(RealmUtils.RealmExecutor<T> executor) {
        // Hands this proxy and the executor to RealmUtils.runExecutor; the Realm each executor
        // below receives comes from that helper.
        return RealmUtils.runExecutor(this, executor);
    }

    @Override
    public void clear() {
        // Full wipe: with false no model class is spared.
        clear(false);
    }

    /**
     * Deletes the stored objects of every model class, or on logout all but themes, group settings
     * templates, invite prizes and the server settings row. The delete runs as an async
     * transaction, so data may still be present right after this returns.
     */
    public void clear(final boolean onLogout) {
        runExecutor(new RealmUtils.RealmExecutor<Void>() {
            @Override
            public Void execute(Realm realmInstance) {
                RealmConfiguration configuration = realmInstance.getConfiguration();
                // Copied into a HashSet so the removals below do not touch the configuration's own
                // set; the classes come from MainModule.
                final Set<Class<? extends RealmObject>> classes = new HashSet<>(configuration.getRealmObjectClasses());
                if (onLogout) {
                    // Keep themes, server settings and templates on logout
                    classes.remove(ThemeIdRealmObject.class);
                    classes.remove(GroupSettingsTemplateBoolValueRealmObject.class);
                    classes.remove(GroupSettingsBoolTemplateRealmObject.class);
                    classes.remove(GroupSettingsTemplateStringValueRealmObject.class);
                    classes.remove(GroupSettingsStringTemplateRealmObject.class);
                    classes.remove(InvitePrizeRealmObject.class);
                    classes.remove(SettingsDataRealmObject.class);
                }

                realmInstance.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm bgRealm) {

                        // The set is read in the background transaction after this method has
                        // returned, which is why it is final and never changed after the async
                        // call.
                        for (Class<? extends RealmObject> classRO : classes) {
                            bgRealm.clear(classRO);
                        }
                    }
                });
                return null;
            }
        });
    }

    /**
     * Looks up the configurations proxy by name on each call; it must already be registered with
     * the facade or the cast target is null.
     */
    private String getAppVersion() {
        IConfigurationsProxy proxy = (IConfigurationsProxy) getFacade().retrieveProxy("ConfigurationsProxy");
        return proxy.getAppVersion();
    }

    /**
     * Public methods
     */
    public SettingsData getSettings() {
        return runExecutor(new RealmUtils.RealmExecutor<SettingsData>() {
            @Override
            public SettingsData execute(Realm realmInstance) {
                SettingsDataRealmObject realmObject = realmInstance.where(SettingsDataRealmObject.class)
                        .findFirst();
                return realmObject != null ? new SettingsData(realmObject) : null;
            }
        });
    }

    /**
     * Writes the server configuration map into the single settings row in an async transaction,
     * creating the row on first use. Most numeric keys are read as get(key).toString() and parsed,
     * so both 60 and "60" become 60, while a missing key or a value that does not parse throws
     * inside the transaction; Realm then cancels it and calls the error callback, and nothing from
     * this call is stored.
     */
    public void setupServerConfigurations(final Map<String, Object> configurations){
        // Opened here rather than through runExecutor because it must stay open until one of the
        // async callbacks below closes it.
        final Realm realm = getRealmInstance();
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm bgRealm) {
                SettingsDataRealmObject settingsData = bgRealm.where(SettingsDataRealmObject.class).findFirst();
                if (settingsData == null) {
                    settingsData = bgRealm.createObject(SettingsDataRealmObject.class);
                }
                logger.d("-setupServerConfigurations-");

                // Only a diagnostic: a different server version does not stop the settings from
                // being applied.
                if (configurations.containsKey(VERSION)) {
                    // Log when the server config version differs from the app version
                    if(!configurations.get(VERSION).equals(getAppVersion())) {
                        logger.d("-server settings version is " + configurations.get(VERSION) + " when app version is " + getAppVersion());
                    }
                }

                // A theme id is stored only when the value is non-empty; copyToRealmOrUpdate
                // reuses an existing theme row with the same key instead of adding a duplicate.
                if (configurations.containsKey("default_theme_id")) {
                    String themeIdentifier = configurations.get("default_theme_id").toString();
                    if (!Strings.isNullOrEmpty(themeIdentifier)) {
                        ThemeIdRealmObject themeIdRealmObject = new ThemeIdRealmObject();
                        themeIdRealmObject.setIdentifier(themeIdentifier);
                        settingsData.setDefaultThemeId(bgRealm.copyToRealmOrUpdate(themeIdRealmObject));
                    }
                }
                settingsData.setMaxUsersInGroup(Integer.parseInt(configurations.get("max_group_users").toString()));
                settingsData.setMaxGroupsForUser(Integer.parseInt(configurations.get("max_user_groups").toString()));
                settingsData.setMaxAvatarImageSizeInBytes(Integer.parseInt(configurations.get("user_avatar_max_bytes").toString()));
                settingsData.setUserDisplayNameMaxLength(Integer.parseInt(configurations.get("user_display_name_max_length").toString()));
                settingsData.setGroupNameMaxLength(Integer.parseInt(configurations.get("group_name_max_length").toString()));
                settingsData.setUserAndGroupPictureEdgeLength(Integer.parseInt(configurations.get("user_and_group_picture_edge_len").toString()));
                // Unlike its neighbours, this value is cast rather than parsed, so it must already
                // be a String or null.
                settingsData.setDefaultCreateGroupTypeRaw((String) configurations.get("default_create_group_type"));
                settingsData.setGroupConnectionDelay(Integer.parseInt(configurations.get("group_connection_delay").toString()));
                settingsData.setTemporaryDisconnectedTimeout(Integer.parseInt(configurations.get("temporary_disconnected_timeout").toString()));

                // Media sharing defaults to on and is switched off only by an explicit value in
                // the map.
                settingsData.setMediaSharingEnabled(true);
                final String MEDIA_SHARING_ENABLED_KEY = "enable_media_sharing";
                Object mediaSharingEnabledValue = configurations.get(MEDIA_SHARING_ENABLED_KEY);
                if (mediaSharingEnabledValue != null) {
                    // A Boolean is used as is; any other value is cast to String and parsed, so
                    // "TRUE" gives true while "yes" or "1" give false.
                    if (mediaSharingEnabledValue instanceof Boolean) {
                        settingsData.setMediaSharingEnabled((Boolean) mediaSharingEnabledValue);
                    } else {
                        settingsData.setMediaSharingEnabled(Boolean.parseBoolean((String) mediaSharingEnabledValue));
                    }
                }
                settingsData.setSharingPhotoMaxWidth(Float.parseFloat(configurations.get("group_photo_sharing_photo_width").toString()));
                settingsData.setSharingSmallPhotoQuality(Float.parseFloat(configurations.get("group_photo_sharing_small_photo_quality").toString()));
                settingsData.setSharingLargePhotoQuality(Float.parseFloat(configurations.get("group_photo_sharing_large_photo_quality").toString()));
                settingsData.setSharingUploadPhotosBehindNumber(Integer.parseInt(configurations.get("group_photo_sharing_upload_behind").toString()));
                settingsData.setSharingUploadPhotosAheadNumber(Integer.parseInt(configurations.get("group_photo_sharing_upload_ahead").toString()));
                settingsData.setAutoDisconnectTimeout(Integer.parseInt(configurations.get("auto_disconnect_when_left_alone_timeout").toString()));
                settingsData.setAutoDisconnectTimeoutOnNeverLiveGroup(Integer.parseInt(configurations.get("auto_disconnect_group_user_timeout_sec").toString()));
                settingsData.setCallFeedbackRingingPeriod(Integer.parseInt(configurations.get("call_feedback_ringing_period_sec").toString()));
                settingsData.setCallFeedbackMissedCallPeriod(Integer.parseInt(configurations.get("call_feedback_missed_call_period_sec").toString()));
                settingsData.setCallFeedbackTookActionDelay(Integer.parseInt(configurations.get("call_feedback_took_action_delay_sec").toString()));
                settingsData.setCallFeedbackMissedCallNotificationPeriod(Integer.parseInt(configurations.get("call_feedback_missed_call_notification_period_sec").toString()));
                settingsData.setConsolidatedNotificationRefreshTime(Integer.parseInt(configurations.get("consolidated_notification_refresh_time").toString()));
                // Optional: without this key the previously stored template is kept.
                if (configurations.containsKey("missed_call_template")) {
                    settingsData.setMissedCallTemplate(configurations.get("missed_call_template").toString());
                }


                // Invite campaign data is optional; points and prizes are each applied only when
                // present and non-empty, so an empty list keeps the old values.
                if (configurations.containsKey("contact_invite_campaign")) {
                    Map<String, Object> inviteCampaign = (Map<String, Object>) configurations.get("contact_invite_campaign");
                    if (inviteCampaign != null && !inviteCampaign.isEmpty()) {
                        Map<String, Object> points = (Map<String, Object>) inviteCampaign.get("points");
                        if (points != null && !points.isEmpty()) {
                            settingsData.setPointsForInvite(Integer.parseInt(points.get("invite").toString()));
                            settingsData.setPointsForInvitedContactJoined(Integer.parseInt(points.get("invited_contact_joined").toString()));
                        }

                        List<Map<String, Object>> prizes = (List<Map<String, Object>>) inviteCampaign.get("prizes");
                        if (prizes != null && !prizes.isEmpty()) {
                            // Old prizes are deleted only when a new non-empty list arrives, so
                            // the stored list is replaced rather than appended to.
                            bgRealm.clear(InvitePrizeRealmObject.class);
                            RealmList<InvitePrizeRealmObject> prizesList = new RealmList<InvitePrizeRealmObject>();
                            for (Map<String, Object> invMap : prizes) {
                                // Entries that InvitePrize.from rejects by returning null are
                                // skipped, so the stored list can be shorter than the server list.
                                InvitePrize prize = InvitePrize.from(invMap);
                                if (prize != null) {
                                    InvitePrizeRealmObject realmObject = bgRealm.createObject(InvitePrizeRealmObject.class);
                                    prize.setupRealmObject(realmObject, bgRealm);
                                    prizesList.add(realmObject);
                                }
                            }
                            settingsData.setInvitePrizes(prizesList);
                        }
                    }
                }

                // Templates are parsed here but written only after the old ones are cleared below;
                // if group_settings is missing or empty this stays empty and all stored templates
                // are removed.
                List<GroupSettingsTemplate> templates = new ArrayList<>();
                List<Map<String, Object>> groupSettings = (List<Map<String, Object>>) configurations.get("group_settings");
                if (groupSettings != null && groupSettings.size() > 0) {
                    for (Map<String, Object> dictionary : groupSettings) {
                        GroupSettingsTemplate template = GroupSettingsTemplate.from(dictionary);
                        if (template != null) {
                            templates.add(template);
                        }
                    }
                }
                settingsData.setGroupListPageSize(Integer.parseInt(configurations.get("my_groups_page_size").toString()));
                settingsData.setGroupSearchPageSize(Integer.parseInt(configurations.get("search_groups_page_size").toString()));
                settingsData.setExploreGroupsPageSize(Integer.parseInt(configurations.get("explore_groups_page_size").toString()));
                settingsData.setMainExploreSectionGroupsLimit(Integer.parseInt(configurations.get("main_page_explore_section_limit").toString()));
                settingsData.setUserDirectoryPageSize(Integer.parseInt(configurations.get("user_directory_page_size").toString()));
                settingsData.setMessagingPageSize(Integer.parseInt(configurations.get("messaging_page_size").toString()));
                settingsData.setShowUserMissedCallInGroupTimeLimit(Integer.parseInt(configurations.get("missed_call_view_limit_sec").toString()));

                //------------ Group Settings templates ---------------//
                //First we clear all previous data
                bgRealm.clear(GroupSettingsTemplateBoolValueRealmObject.class);
                bgRealm.clear(GroupSettingsBoolTemplateRealmObject.class);
                bgRealm.clear(GroupSettingsTemplateStringValueRealmObject.class);
                bgRealm.clear(GroupSettingsStringTemplateRealmObject.class);

                RealmList<GroupSettingsBoolTemplateRealmObject> settingsBoolTemplateRealmObjectsList =
                        new RealmList<GroupSettingsBoolTemplateRealmObject>();
                RealmList<GroupSettingsStringTemplateRealmObject> settingsStringTemplateRealmObjectsList =
                        new RealmList<GroupSettingsStringTemplateRealmObject>();
                // The index counts every parsed template, including ones without a default that
                // are not stored, so it records the template's place in the server list. For
                // example, a list of bool, no-default, string stores positions 0 and 2, and
                // sorting both lists by position restores the server order.
                int index = 0;
                for (GroupSettingsTemplate settingsTemplate : templates) {
                    if (settingsTemplate.getDefaultValue() != null) {
                        // Boolean defaults go to the bool template list; every other non-null
                        // default type goes to the string template list.
                        if (settingsTemplate.getDefaultValue() instanceof Boolean) {
                            GroupSettingsBoolTemplateRealmObject realmObject = bgRealm.createObject(GroupSettingsBoolTemplateRealmObject.class);
                            settingsTemplate.setupRealmObject(realmObject, bgRealm);
                            realmObject.setPositionIndex(index);
                            settingsBoolTemplateRealmObjectsList.add(realmObject);

                        } else {
                            GroupSettingsStringTemplateRealmObject realmObject = bgRealm.createObject(GroupSettingsStringTemplateRealmObject.class);
                            settingsTemplate.setupRealmObject(realmObject, bgRealm);
                            realmObject.setPositionIndex(index);
                            settingsStringTemplateRealmObjectsList.add(realmObject);
                        }
                    }

                    index++;
                }

                settingsData.setGroupSettingsBoolTemplates(settingsBoolTemplateRealmObjectsList);
                settingsData.setGroupSettingsStringTemplates(settingsStringTemplateRealmObjectsList);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                try {
                    IConfigurationsProxy proxy = (IConfigurationsProxy) getFacade().retrieveProxy("ConfigurationsProxy");
                    proxy.setupSettingsData(getSettings());
                } finally {
                    // Closed in finally on both the success and error paths, so the instance
                    // opened at the start is released even if the proxy update throws.
                    realm.close();
                }
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                try {
                    logger.d("-setupServerConfigurations failed: " + error);
                } finally {
                    realm.close();
                }
            }
        });
    }

    /**
     * User data methods
     */
    public User getCurrentUser(final UserId userId) {
        return runExecutor(new RealmUtils.RealmExecutor<User>() {
            @Override
            public User execute(Realm realmInstance) {
                UserRealmObject realmObject = realmInstance.where(UserRealmObject.class)
                        .equalTo("identifier", userId.getIdentifier())
                        .findFirst();

                User currentUser = null;
                if (realmObject != null) {
                    currentUser = new User(realmObject);
                }

                return currentUser;
            }
        });
    }

    /**
     * Upserts the user in an async transaction: the existing row is filled in place, or a new
     * unmanaged object is built and then copied in. copyToRealmOrUpdate needs the class to have a
     * primary key, and that key decides whether a row is updated or inserted.
     */
    public void createOrUpdateCurrentUser(final User user) {
        runExecutor(new RealmUtils.RealmExecutor<Void>() {
            @Override
            public Void execute(Realm realmInstance) {
                realmInstance.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm bgRealm) {
                        UserRealmObject realmObject = bgRealm.where(UserRealmObject.class)
                                .equalTo("identifier", user.getUserId().getIdentifier())
                                .findFirst();
                        if (null == realmObject) {
                            realmObject = new UserRealmObject();
                        }

                        user.setupRealmObject(realmObject, bgRealm);
                        bgRealm.copyToRealmOrUpdate(realmObject);
                    }
                });
                return null;
            }
        });
    }


    /**
     * Group data methods
     */
    public List<SdkGroup> getAllGroupsList() {
        return runExecutor(new RealmUtils.RealmExecutor<List<SdkGroup>>() {
            @Override
            public List<SdkGroup> execute(Realm realmInstance) {
                RealmResults<SdkGroupRealmObject> groupRealmObjects = realmInstance
                        .where(SdkGroupRealmObject.class)
                        .findAll();
                List<SdkGroup> sdkGroupList = new ArrayList<>();

                for (SdkGroupRealmObject groupRealmObject : groupRealmObjects) {
                    SdkGroup sdkGroup = new SdkGroup(groupRealmObject);
                    sdkGroupList.add(sdkGroup);
                }

                return sdkGroupList;
            }
        });
    }

    /**
     * Returns the group whose identifier matches, or null when it is not stored.
     */
    public SdkGroup getGroupDetailsById(final GroupId groupId) {
        final String groupIdentifier = groupId.getIdentifier();
        return runExecutor(new RealmUtils.RealmExecutor<SdkGroup>() {
            @Override
            public SdkGroup execute(Realm realmInstance) {
                SdkGroupRealmObject groupRealmObject = realmInstance.where(SdkGroupRealmObject.class).
                        equalTo("identifier", groupIdentifier).
                        findFirst();

                SdkGroup sdkGroup = null;
                if (groupRealmObject != null) {
                    sdkGroup = new SdkGroup(groupRealmObject);
                }

                return sdkGroup;
            }
        });
    }

    public void updateDatabaseWithGroup(final SdkGroup sdkGroup) {
        // Guava's ImmutableList rejects null elements, so a null group throws here instead of
        // being skipped.
        updateDatabaseWithGroups(new ImmutableList.Builder<SdkGroup>().add(sdkGroup).build());
    }

    public void updateDatabaseWithGroups(final List<SdkGroup> sdkGroups) {
        // Null or empty input returns at once without opening a Realm.
        if (sdkGroups == null || sdkGroups.isEmpty()) {
            return;
        }

        // Copied so that later changes to the caller's list cannot affect the background
        // transaction, which reads it after this method returns.
        final List<SdkGroup> sdkGroupsList = new ArrayList<>(sdkGroups);
        runExecutor(new RealmUtils.RealmExecutor<Void>() {
            @Override
            public Void execute(Realm realmInstance) {
                realmInstance.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm bgRealm) {
                        for (SdkGroup sdkGroup : sdkGroupsList) {
                            // Each group starts from a fresh unmanaged object that
                            // copyToRealmOrUpdate merges into any row with the same primary key,
                            // so stored fields come entirely from setupRealmObject.
                            SdkGroupRealmObject sdkGroupRealmObject = new SdkGroupRealmObject();
                            sdkGroup.setupRealmObject(sdkGroupRealmObject, bgRealm);
                            bgRealm.copyToRealmOrUpdate(sdkGroupRealmObject);
                        }
                    }
                });
                return null;
            }
        });
    }

    public void updateDatabaseByRemovingAllGroups() {
    }

    /**
     * Removes a group and the rows tied to it in one async transaction.
     */
    public void updateDatabaseByRemovingGroup(final GroupId groupId) {
        final String groupIdentifier = groupId.getIdentifier();
        runExecutor(new RealmUtils.RealmExecutor<Void>() {
            @Override
            public Void execute(Realm realmInstance) {
                realmInstance.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm bgRealm) {
                        SdkGroupRealmObject realmObject = bgRealm.where(SdkGroupRealmObject.class).
                                equalTo("identifier", groupIdentifier).
                                findFirst();

                        // Dependent objects are removed manually
                        GroupRealmObject groupRealmObject = null;
                        if (realmObject != null) {
                            if (!realmObject.getOnlineUserIds().isEmpty()) {
                                // Iterates over a snapshot because removing an object also removes
                                // it from the live RealmList, which would skip elements during
                                // iteration.
                                for (OnlineUserIdRealmObject onlineUserIdRealmObject : new ArrayList<>(realmObject.getOnlineUserIds())) {
                                    // The session list is emptied before its owner is removed.
                                    onlineUserIdRealmObject.getOnlineSessionInfos().clear();
                                    onlineUserIdRealmObject.removeFromRealm();
                                }
                            }

                            groupRealmObject = realmObject.getGroup();
                        }

                        // Falls back to looking up the group row by the same identifier when there
                        // is no SdkGroup row or it has no linked group.
                        if (null == groupRealmObject) {
                            groupRealmObject = bgRealm.where(GroupRealmObject.class).
                                    equalTo("identifier", groupIdentifier).
                                    findFirst();
                        }

                        if (null != groupRealmObject) {
                            // The special-info list is emptied before the group row is removed.
                            groupRealmObject.getUsersSpecialInfos().clear();
                            groupRealmObject.removeFromRealm();
                        }

                        // Removed last because its link to the group row is read above.
                        if (realmObject != null) {
                            realmObject.removeFromRealm();
                        }
                    }
                });
                return null;
            }
        });
    }

    /**
     * Marks a group offline either by upserting the given snapshot or, when it is null, by
     * deleting the stored online user rows only. The assert takes effect only when assertions are
     * enabled, so a null groupId otherwise fails at getIdentifier.
     */
    public void updateDatabaseOnSetGroupAsOffline(final GroupId groupId, final SdkGroup sdkGroup) {
        assert groupId != null;

        if (sdkGroup != null) {
            updateDatabaseWithGroups(new ImmutableList.Builder<SdkGroup>()
                    .add(sdkGroup)
                    .build());
        } else {
            final String groupIdentifier = groupId.getIdentifier();
            runExecutor(new RealmUtils.RealmExecutor<Void>() {
                @Override
                public Void execute(Realm realmInstance) {
                    realmInstance.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm bgRealm) {
                            SdkGroupRealmObject realmObject = bgRealm.where(SdkGroupRealmObject.class).
                                    equalTo("identifier", groupIdentifier).
                                    findFirst();

                            if (realmObject != null && !realmObject.getOnlineUserIds().isEmpty()) {
                                // Same snapshot pattern as in group removal, since each
                                // removeFromRealm shrinks the live list.
                                for (OnlineUserIdRealmObject onlineUserIdRealmObject : new ArrayList<>(realmObject.getOnlineUserIds())) {
                                    onlineUserIdRealmObject.getOnlineSessionInfos().clear();
                                    onlineUserIdRealmObject.removeFromRealm();
                                }
                            }
                        }
                    });
                    return null;
                }
            });
        }
    }

    /**
     * Chat notifications info, stored as a single object with a unique identifier.
     */
    public ChatNotificationsInfo loadChatNotificationsInfo() {
        return runExecutor(new RealmUtils.RealmExecutor<ChatNotificationsInfo>() {
            @Override
            public ChatNotificationsInfo execute(final Realm realmInstance) {
                ChatNotificationsInfoRealmObject realmObject = realmInstance.where(ChatNotificationsInfoRealmObject.class).
                        equalTo("identifier", ChatNotificationsInfoRealmObject.ChatNotificationsInfoUniqueId).
                        findFirst();

                if (null == realmObject) {
                    final ChatNotificationsInfoRealmObject newRealmObject = new ChatNotificationsInfoRealmObject();
                    newRealmObject.setIdentifier(ChatNotificationsInfoRealmObject.ChatNotificationsInfoUniqueId);
                    realmInstance.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            realm.copyToRealmOrUpdate(newRealmObject);
                        }
                    });
                    // The wrapper is built from the unmanaged object, which holds only the
                    // identifier, not from the managed copy that copyToRealmOrUpdate returns.
                    realmObject = newRealmObject;
                }

                return new ChatNotificationsInfo(realmObject);
            }
        });
    }

    /**
     * Writes the given info into the single row in an async transaction, creating the row with the
     * fixed identifier if it does not exist.
     */
    public void createOrUpdateChatNotificationsInfo(final ChatNotificationsInfo info) {
        runExecutor(new RealmUtils.RealmExecutor<Void>() {
            @Override
            public Void execute(final Realm realmInstance) {
                realmInstance.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm bgRealm) {
                        ChatNotificationsInfoRealmObject realmObject = bgRealm.where(ChatNotificationsInfoRealmObject.class).
                                equalTo("identifier", ChatNotificationsInfoRealmObject.ChatNotificationsInfoUniqueId).
                                findFirst();
                        if (null == realmObject) {
                            realmObject = new ChatNotificationsInfoRealmObject();
                            realmObject.setIdentifier(ChatNotificationsInfoRealmObject.ChatNotificationsInfoUniqueId);
                        }

                        info.setupRealmObject(realmObject, bgRealm);
                        bgRealm.copyToRealmOrUpdate(realmObject);
                    }
                });
                return null;
            }
        });
    }

    /**
     * Deletes every chat notifications row in an async transaction; the next load creates a fresh
     * empty one.
     */
    public void clearChatNotificationsInfo() {
        runExecutor(new RealmUtils.RealmExecutor<Void>() {
            @Override
            public Void execute(final Realm realmInstance) {
                realmInstance.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm bgRealm) {
                        bgRealm.clear(ChatNotificationsInfoRealmObject.class);
                    }
                });
                return null;
            }
        });
    }

    /**
     * The full list of model classes in this database; clear() works from this set, and adding a
     * class here also needs a schema version bump and a matching migration step.
     */
    @RealmModule(classes = {ThemeIdRealmObject.class, OnlineUserIdRealmObject.class, OnlineUserSessionInfoRealmObject.class,
            UserRealmObject.class, UserSettingsRealmObject.class, GroupRealmObject.class, SdkGroupRealmObject.class,
            UserPerGroupInfoRealmObject.class, GroupSettingRealmObject.class, GroupSettingsStringTemplateRealmObject.class,
            GroupSettingsBoolTemplateRealmObject.class, GroupSettingsTemplateStringValueRealmObject.class,
            GroupSettingsTemplateBoolValueRealmObject.class, SettingsDataRealmObject.class,
            OrganizationRealmObject.class, InvitePrizeRealmObject.class, ChatNotificationsInfoRealmObject.class})
    public class MainModule {
    }

}
