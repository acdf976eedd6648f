/*
 * Routes each class-keyed persistence request to the proxy class written for that model type. The
 * covered requests are table creation and validation, field and table names, proxy construction,
 * copying objects into a realm, building objects from JSON, and making detached copies. Every
 * dispatch method compares the requested class with Class.equals against the seventeen model
 * classes in turn, calls the matching static method or constructor on the corresponding RealmProxy
 * class, and throws the exception built by getMissingProxyClassException when nothing matches. The
 * only shared state is MODEL_CLASSES, which is filled once during class initialisation and never
 * changed afterwards. A new model type needs an entry in that set and a branch in every chain
 * below, or requests for it end in the else branch.
 */
package io.realm;

import android.util.JsonReader;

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

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mediator serves a fixed set of model classes and keeps no instance fields, so one instance
 * can answer requests for any listed class. Each override only picks the proxy for the class it is
 * given and forwards its arguments unchanged, so the behaviour of a request lives in the chosen
 * proxy's static method. The branch order is the same in every chain and matches the order the set
 * is filled in, which makes it easy to check all methods when a type is added or removed.
 */
@RealmModule
class MainModuleMediator extends RealmProxyMediator {

    /**
     * Holds exactly the seventeen classes added in the static block below, and is handed out
     * directly by getModelClasses. Because it is wrapped as unmodifiable, a caller that tries to
     * add or remove a class gets an UnsupportedOperationException instead of changing what the
     * mediator reports.
     */
    private static final Set<Class<? extends RealmObject>> MODEL_CLASSES;
    static {
        // A plain HashSet is built first and wrapped only at the end, so the set can be filled
        // here and then frozen. Iteration order over it is not the insertion order, so code
        // walking getModelClasses must not rely on the order shown.
        Set<Class<? extends RealmObject>> modelClasses = new HashSet<Class<? extends RealmObject>>();
        modelClasses.add(GroupRealmObject.class);
        modelClasses.add(InvitePrizeRealmObject.class);
        modelClasses.add(GroupSettingsBoolTemplateRealmObject.class);
        modelClasses.add(ChatNotificationsInfoRealmObject.class);
        modelClasses.add(SettingsDataRealmObject.class);
        modelClasses.add(UserRealmObject.class);
        modelClasses.add(GroupSettingsTemplateStringValueRealmObject.class);
        modelClasses.add(GroupSettingsTemplateBoolValueRealmObject.class);
        modelClasses.add(SdkGroupRealmObject.class);
        modelClasses.add(OnlineUserIdRealmObject.class);
        modelClasses.add(GroupSettingRealmObject.class);
        modelClasses.add(GroupSettingsStringTemplateRealmObject.class);
        modelClasses.add(OrganizationRealmObject.class);
        modelClasses.add(UserSettingsRealmObject.class);
        modelClasses.add(OnlineUserSessionInfoRealmObject.class);
        modelClasses.add(ThemeIdRealmObject.class);
        modelClasses.add(UserPerGroupInfoRealmObject.class);
        // The wrapper is a read-only view over the local set, and no other reference to that set
        // escapes this block. The published set therefore cannot change after class initialisation
        // finishes.
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    /**
     * Asks the matching proxy to set up its table inside the supplied transaction and returns that
     * Table. The transaction is passed through untouched, so whether the table is written or
     * committed depends on the caller's transaction and the proxy's initTable, not on this method.
     */
    @Override
    public Table createTable(Class<? extends RealmObject> clazz, ImplicitTransaction transaction) {
        // checkClass, inherited from the base mediator, runs before any branch is tried, so
        // anything it raises comes before any proxy code runs. The same call opens every
        // class-taking method here except copyOrUpdate and createDetachedCopy, which work out the
        // class from an object instead.
        checkClass(clazz);

        // The branch test is exact identity of Class objects, not assignability. A class that
        // extends GroupRealmObject without being GroupRealmObject itself matches no branch and
        // reaches the throw.
        Table table;
        if (clazz.equals(GroupRealmObject.class)) {
            table = GroupRealmObjectRealmProxy.initTable(transaction);
        } else if (clazz.equals(InvitePrizeRealmObject.class)) {
            table = InvitePrizeRealmObjectRealmProxy.initTable(transaction);
        } else if (clazz.equals(GroupSettingsBoolTemplateRealmObject.class)) {
            table = GroupSettingsBoolTemplateRealmObjectRealmProxy.initTable(transaction);
        } else if (clazz.equals(ChatNotificationsInfoRealmObject.class)) {
            table = ChatNotificationsInfoRealmObjectRealmProxy.initTable(transaction);
        } else if (clazz.equals(SettingsDataRealmObject.class)) {
            table = SettingsDataRealmObjectRealmProxy.initTable(transaction);
        } else if (clazz.equals(UserRealmObject.class)) {
            table = UserRealmObjectRealmProxy.initTable(transaction);
        } else if (clazz.equals(GroupSettingsTemplateStringValueRealmObject.class)) {
            table = GroupSettingsTemplateStringValueRealmObjectRealmProxy.initTable(transaction);
        } else if (clazz.equals(GroupSettingsTemplateBoolValueRealmObject.class)) {
            table = GroupSettingsTemplateBoolValueRealmObjectRealmProxy.initTable(transaction);
        } else if (clazz.equals(SdkGroupRealmObject.class)) {
            table = SdkGroupRealmObjectRealmProxy.initTable(transaction);
        } else if (clazz.equals(OnlineUserIdRealmObject.class)) {
            table = OnlineUserIdRealmObjectRealmProxy.initTable(transaction);
        } else if (clazz.equals(GroupSettingRealmObject.class)) {
            table = GroupSettingRealmObjectRealmProxy.initTable(transaction);
        } else if (clazz.equals(GroupSettingsStringTemplateRealmObject.class)) {
            table = GroupSettingsStringTemplateRealmObjectRealmProxy.initTable(transaction);
        } else if (clazz.equals(OrganizationRealmObject.class)) {
            table = OrganizationRealmObjectRealmProxy.initTable(transaction);
        } else if (clazz.equals(UserSettingsRealmObject.class)) {
            table = UserSettingsRealmObjectRealmProxy.initTable(transaction);
        } else if (clazz.equals(OnlineUserSessionInfoRealmObject.class)) {
            table = OnlineUserSessionInfoRealmObjectRealmProxy.initTable(transaction);
        } else if (clazz.equals(ThemeIdRealmObject.class)) {
            table = ThemeIdRealmObjectRealmProxy.initTable(transaction);
        } else if (clazz.equals(UserPerGroupInfoRealmObject.class)) {
            table = UserPerGroupInfoRealmObjectRealmProxy.initTable(transaction);
        } else {
            // Reached only when clazz equals none of the seventeen listed classes. For example, a
            // RealmObject subclass that was never added to MODEL_CLASSES lands here, and the
            // exception built by getMissingProxyClassException is thrown instead of a Table being
            // returned.
            throw getMissingProxyClassException(clazz);
        }
        return table;
    }

    /**
     * Has the proxy for clazz check its table within the transaction and returns the ColumnInfo
     * that proxy reports. newInstance takes a ColumnInfo of this same type and hands it to the
     * proxy constructor, so the value produced here fits that parameter.
     */
    @Override
    public ColumnInfo validateTable(Class<? extends RealmObject> clazz, ImplicitTransaction transaction) {
        // Runs before dispatch in the same way as in createTable, so an unsuitable class is dealt
        // with before any proxy's validateTable sees the transaction.
        checkClass(clazz);

        ColumnInfo columnInfo;
        if (clazz.equals(GroupRealmObject.class)) {
            columnInfo = GroupRealmObjectRealmProxy.validateTable(transaction);
        } else if (clazz.equals(InvitePrizeRealmObject.class)) {
            columnInfo = InvitePrizeRealmObjectRealmProxy.validateTable(transaction);
        } else if (clazz.equals(GroupSettingsBoolTemplateRealmObject.class)) {
            columnInfo = GroupSettingsBoolTemplateRealmObjectRealmProxy.validateTable(transaction);
        } else if (clazz.equals(ChatNotificationsInfoRealmObject.class)) {
            columnInfo = ChatNotificationsInfoRealmObjectRealmProxy.validateTable(transaction);
        } else if (clazz.equals(SettingsDataRealmObject.class)) {
            columnInfo = SettingsDataRealmObjectRealmProxy.validateTable(transaction);
        } else if (clazz.equals(UserRealmObject.class)) {
            columnInfo = UserRealmObjectRealmProxy.validateTable(transaction);
        } else if (clazz.equals(GroupSettingsTemplateStringValueRealmObject.class)) {
            columnInfo = GroupSettingsTemplateStringValueRealmObjectRealmProxy.validateTable(transaction);
        } else if (clazz.equals(GroupSettingsTemplateBoolValueRealmObject.class)) {
            columnInfo = GroupSettingsTemplateBoolValueRealmObjectRealmProxy.validateTable(transaction);
        } else if (clazz.equals(SdkGroupRealmObject.class)) {
            columnInfo = SdkGroupRealmObjectRealmProxy.validateTable(transaction);
        } else if (clazz.equals(OnlineUserIdRealmObject.class)) {
            columnInfo = OnlineUserIdRealmObjectRealmProxy.validateTable(transaction);
        } else if (clazz.equals(GroupSettingRealmObject.class)) {
            columnInfo = GroupSettingRealmObjectRealmProxy.validateTable(transaction);
        } else if (clazz.equals(GroupSettingsStringTemplateRealmObject.class)) {
            columnInfo = GroupSettingsStringTemplateRealmObjectRealmProxy.validateTable(transaction);
        } else if (clazz.equals(OrganizationRealmObject.class)) {
            columnInfo = OrganizationRealmObjectRealmProxy.validateTable(transaction);
        } else if (clazz.equals(UserSettingsRealmObject.class)) {
            columnInfo = UserSettingsRealmObjectRealmProxy.validateTable(transaction);
        } else if (clazz.equals(OnlineUserSessionInfoRealmObject.class)) {
            columnInfo = OnlineUserSessionInfoRealmObjectRealmProxy.validateTable(transaction);
        } else if (clazz.equals(ThemeIdRealmObject.class)) {
            columnInfo = ThemeIdRealmObjectRealmProxy.validateTable(transaction);
        } else if (clazz.equals(UserPerGroupInfoRealmObject.class)) {
            columnInfo = UserPerGroupInfoRealmObjectRealmProxy.validateTable(transaction);
        } else {
            // A non-null class outside the set gets the same exception here as in createTable, so
            // a caller sees the same failure whichever of these methods it calls first.
            throw getMissingProxyClassException(clazz);
        }
        return columnInfo;
    }

    /**
     * Returns the list the matching proxy's static getFieldNames gives back, as that exact object.
     * This method does not copy or wrap the list.
     */
    @Override
    public List<String> getFieldNames(Class<? extends RealmObject> clazz) {
        checkClass(clazz);

        List<String> fieldNames;
        if (clazz.equals(GroupRealmObject.class)) {
            fieldNames = GroupRealmObjectRealmProxy.getFieldNames();
        } else if (clazz.equals(InvitePrizeRealmObject.class)) {
            fieldNames = InvitePrizeRealmObjectRealmProxy.getFieldNames();
        } else if (clazz.equals(GroupSettingsBoolTemplateRealmObject.class)) {
            fieldNames = GroupSettingsBoolTemplateRealmObjectRealmProxy.getFieldNames();
        } else if (clazz.equals(ChatNotificationsInfoRealmObject.class)) {
            fieldNames = ChatNotificationsInfoRealmObjectRealmProxy.getFieldNames();
        } else if (clazz.equals(SettingsDataRealmObject.class)) {
            fieldNames = SettingsDataRealmObjectRealmProxy.getFieldNames();
        } else if (clazz.equals(UserRealmObject.class)) {
            fieldNames = UserRealmObjectRealmProxy.getFieldNames();
        } else if (clazz.equals(GroupSettingsTemplateStringValueRealmObject.class)) {
            fieldNames = GroupSettingsTemplateStringValueRealmObjectRealmProxy.getFieldNames();
        } else if (clazz.equals(GroupSettingsTemplateBoolValueRealmObject.class)) {
            fieldNames = GroupSettingsTemplateBoolValueRealmObjectRealmProxy.getFieldNames();
        } else if (clazz.equals(SdkGroupRealmObject.class)) {
            fieldNames = SdkGroupRealmObjectRealmProxy.getFieldNames();
        } else if (clazz.equals(OnlineUserIdRealmObject.class)) {
            fieldNames = OnlineUserIdRealmObjectRealmProxy.getFieldNames();
        } else if (clazz.equals(GroupSettingRealmObject.class)) {
            fieldNames = GroupSettingRealmObjectRealmProxy.getFieldNames();
        } else if (clazz.equals(GroupSettingsStringTemplateRealmObject.class)) {
            fieldNames = GroupSettingsStringTemplateRealmObjectRealmProxy.getFieldNames();
        } else if (clazz.equals(OrganizationRealmObject.class)) {
            fieldNames = OrganizationRealmObjectRealmProxy.getFieldNames();
        } else if (clazz.equals(UserSettingsRealmObject.class)) {
            fieldNames = UserSettingsRealmObjectRealmProxy.getFieldNames();
        } else if (clazz.equals(OnlineUserSessionInfoRealmObject.class)) {
            fieldNames = OnlineUserSessionInfoRealmObjectRealmProxy.getFieldNames();
        } else if (clazz.equals(ThemeIdRealmObject.class)) {
            fieldNames = ThemeIdRealmObjectRealmProxy.getFieldNames();
        } else if (clazz.equals(UserPerGroupInfoRealmObject.class)) {
            fieldNames = UserPerGroupInfoRealmObjectRealmProxy.getFieldNames();
        } else {
            throw getMissingProxyClassException(clazz);
        }
        return fieldNames;
    }

    /**
     * Gives the table name the matching proxy reports for clazz. Because each branch reads a
     * static method, the result depends only on the class and not on any realm or transaction
     * state.
     */
    @Override
    public String getTableName(Class<? extends RealmObject> clazz) {
        checkClass(clazz);

        String tableName;
        if (clazz.equals(GroupRealmObject.class)) {
            tableName = GroupRealmObjectRealmProxy.getTableName();
        } else if (clazz.equals(InvitePrizeRealmObject.class)) {
            tableName = InvitePrizeRealmObjectRealmProxy.getTableName();
        } else if (clazz.equals(GroupSettingsBoolTemplateRealmObject.class)) {
            tableName = GroupSettingsBoolTemplateRealmObjectRealmProxy.getTableName();
        } else if (clazz.equals(ChatNotificationsInfoRealmObject.class)) {
            tableName = ChatNotificationsInfoRealmObjectRealmProxy.getTableName();
        } else if (clazz.equals(SettingsDataRealmObject.class)) {
            tableName = SettingsDataRealmObjectRealmProxy.getTableName();
        } else if (clazz.equals(UserRealmObject.class)) {
            tableName = UserRealmObjectRealmProxy.getTableName();
        } else if (clazz.equals(GroupSettingsTemplateStringValueRealmObject.class)) {
            tableName = GroupSettingsTemplateStringValueRealmObjectRealmProxy.getTableName();
        } else if (clazz.equals(GroupSettingsTemplateBoolValueRealmObject.class)) {
            tableName = GroupSettingsTemplateBoolValueRealmObjectRealmProxy.getTableName();
        } else if (clazz.equals(SdkGroupRealmObject.class)) {
            tableName = SdkGroupRealmObjectRealmProxy.getTableName();
        } else if (clazz.equals(OnlineUserIdRealmObject.class)) {
            tableName = OnlineUserIdRealmObjectRealmProxy.getTableName();
        } else if (clazz.equals(GroupSettingRealmObject.class)) {
            tableName = GroupSettingRealmObjectRealmProxy.getTableName();
        } else if (clazz.equals(GroupSettingsStringTemplateRealmObject.class)) {
            tableName = GroupSettingsStringTemplateRealmObjectRealmProxy.getTableName();
        } else if (clazz.equals(OrganizationRealmObject.class)) {
            tableName = OrganizationRealmObjectRealmProxy.getTableName();
        } else if (clazz.equals(UserSettingsRealmObject.class)) {
            tableName = UserSettingsRealmObjectRealmProxy.getTableName();
        } else if (clazz.equals(OnlineUserSessionInfoRealmObject.class)) {
            tableName = OnlineUserSessionInfoRealmObjectRealmProxy.getTableName();
        } else if (clazz.equals(ThemeIdRealmObject.class)) {
            tableName = ThemeIdRealmObjectRealmProxy.getTableName();
        } else if (clazz.equals(UserPerGroupInfoRealmObject.class)) {
            tableName = UserPerGroupInfoRealmObjectRealmProxy.getTableName();
        } else {
            throw getMissingProxyClassException(clazz);
        }
        return tableName;
    }

    /**
     * Builds a proxy object for clazz around the given ColumnInfo. The result is a proxy instance
     * typed as the model class, not an instance of the plain model class itself.
     */
    @Override
    public <E extends RealmObject> E newInstance(Class<E> clazz, ColumnInfo columnInfo) {
        // Unlike the table methods, the generic signature ties the return type to clazz. The check
        // still runs before any proxy constructor is invoked.
        checkClass(clazz);

        E obj;
        if (clazz.equals(GroupRealmObject.class)) {
            // Class.cast checks at run time that the new proxy is an instance of clazz and only
            // then returns it as E. If it were not, a ClassCastException would be thrown here
            // rather than at the caller.
            obj = clazz.cast (new GroupRealmObjectRealmProxy(columnInfo));
        } else if (clazz.equals(InvitePrizeRealmObject.class)) {
            obj = clazz.cast (new InvitePrizeRealmObjectRealmProxy(columnInfo));
        } else if (clazz.equals(GroupSettingsBoolTemplateRealmObject.class)) {
            obj = clazz.cast (new GroupSettingsBoolTemplateRealmObjectRealmProxy(columnInfo));
        } else if (clazz.equals(ChatNotificationsInfoRealmObject.class)) {
            obj = clazz.cast (new ChatNotificationsInfoRealmObjectRealmProxy(columnInfo));
        } else if (clazz.equals(SettingsDataRealmObject.class)) {
            obj = clazz.cast (new SettingsDataRealmObjectRealmProxy(columnInfo));
        } else if (clazz.equals(UserRealmObject.class)) {
            obj = clazz.cast (new UserRealmObjectRealmProxy(columnInfo));
        } else if (clazz.equals(GroupSettingsTemplateStringValueRealmObject.class)) {
            obj = clazz.cast (new GroupSettingsTemplateStringValueRealmObjectRealmProxy(columnInfo));
        } else if (clazz.equals(GroupSettingsTemplateBoolValueRealmObject.class)) {
            obj = clazz.cast (new GroupSettingsTemplateBoolValueRealmObjectRealmProxy(columnInfo));
        } else if (clazz.equals(SdkGroupRealmObject.class)) {
            obj = clazz.cast (new SdkGroupRealmObjectRealmProxy(columnInfo));
        } else if (clazz.equals(OnlineUserIdRealmObject.class)) {
            obj = clazz.cast (new OnlineUserIdRealmObjectRealmProxy(columnInfo));
        } else if (clazz.equals(GroupSettingRealmObject.class)) {
            obj = clazz.cast (new GroupSettingRealmObjectRealmProxy(columnInfo));
        } else if (clazz.equals(GroupSettingsStringTemplateRealmObject.class)) {
            obj = clazz.cast (new GroupSettingsStringTemplateRealmObjectRealmProxy(columnInfo));
        } else if (clazz.equals(OrganizationRealmObject.class)) {
            obj = clazz.cast (new OrganizationRealmObjectRealmProxy(columnInfo));
        } else if (clazz.equals(UserSettingsRealmObject.class)) {
            obj = clazz.cast (new UserSettingsRealmObjectRealmProxy(columnInfo));
        } else if (clazz.equals(OnlineUserSessionInfoRealmObject.class)) {
            obj = clazz.cast (new OnlineUserSessionInfoRealmObjectRealmProxy(columnInfo));
        } else if (clazz.equals(ThemeIdRealmObject.class)) {
            obj = clazz.cast (new ThemeIdRealmObjectRealmProxy(columnInfo));
        } else if (clazz.equals(UserPerGroupInfoRealmObject.class)) {
            obj = clazz.cast (new UserPerGroupInfoRealmObjectRealmProxy(columnInfo));
        } else {
            // Every branch above either assigns obj or this line throws, so obj is always set when
            // the return below runs.
            throw getMissingProxyClassException(clazz);
        }
        return obj;
    }

    /**
     * Hands out the shared unmodifiable set itself, without copying it, so repeated calls return
     * the same object.
     */
    @Override
    public Set<Class<? extends RealmObject>> getModelClasses() {
        return MODEL_CLASSES;
    }

    /**
     * Forwards the object, the update flag and the cache to the proxy chosen by the object's own
     * class. Nothing here inspects or changes the cache, so any reuse of already copied objects is
     * decided inside the proxy's copyOrUpdate.
     */
    @Override
    public <E extends RealmObject> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>)((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // The branch is chosen from the class worked out above. A proxy object of UserRealmObject
        // resolves through getSuperclass to UserRealmObject, and a plain UserRealmObject resolves
        // through getClass to the same class, so both reach the UserRealmObject branch.
        E realmObject;
        if (clazz.equals(GroupRealmObject.class)) {
            // The downcast to the model type is needed because the proxy's static method takes
            // that concrete type. It is valid because the branch test proved that the object's
            // resolved class is GroupRealmObject.
            realmObject = clazz.cast(GroupRealmObjectRealmProxy.copyOrUpdate(realm, (GroupRealmObject) obj, update, cache));
        } else if (clazz.equals(InvitePrizeRealmObject.class)) {
            realmObject = clazz.cast(InvitePrizeRealmObjectRealmProxy.copyOrUpdate(realm, (InvitePrizeRealmObject) obj, update, cache));
        } else if (clazz.equals(GroupSettingsBoolTemplateRealmObject.class)) {
            realmObject = clazz.cast(GroupSettingsBoolTemplateRealmObjectRealmProxy.copyOrUpdate(realm, (GroupSettingsBoolTemplateRealmObject) obj, update, cache));
        } else if (clazz.equals(ChatNotificationsInfoRealmObject.class)) {
            realmObject = clazz.cast(ChatNotificationsInfoRealmObjectRealmProxy.copyOrUpdate(realm, (ChatNotificationsInfoRealmObject) obj, update, cache));
        } else if (clazz.equals(SettingsDataRealmObject.class)) {
            realmObject = clazz.cast(SettingsDataRealmObjectRealmProxy.copyOrUpdate(realm, (SettingsDataRealmObject) obj, update, cache));
        } else if (clazz.equals(UserRealmObject.class)) {
            realmObject = clazz.cast(UserRealmObjectRealmProxy.copyOrUpdate(realm, (UserRealmObject) obj, update, cache));
        } else if (clazz.equals(GroupSettingsTemplateStringValueRealmObject.class)) {
            realmObject = clazz.cast(GroupSettingsTemplateStringValueRealmObjectRealmProxy.copyOrUpdate(realm, (GroupSettingsTemplateStringValueRealmObject) obj, update, cache));
        } else if (clazz.equals(GroupSettingsTemplateBoolValueRealmObject.class)) {
            realmObject = clazz.cast(GroupSettingsTemplateBoolValueRealmObjectRealmProxy.copyOrUpdate(realm, (GroupSettingsTemplateBoolValueRealmObject) obj, update, cache));
        } else if (clazz.equals(SdkGroupRealmObject.class)) {
            realmObject = clazz.cast(SdkGroupRealmObjectRealmProxy.copyOrUpdate(realm, (SdkGroupRealmObject) obj, update, cache));
        } else if (clazz.equals(OnlineUserIdRealmObject.class)) {
            realmObject = clazz.cast(OnlineUserIdRealmObjectRealmProxy.copyOrUpdate(realm, (OnlineUserIdRealmObject) obj, update, cache));
        } else if (clazz.equals(GroupSettingRealmObject.class)) {
            realmObject = clazz.cast(GroupSettingRealmObjectRealmProxy.copyOrUpdate(realm, (GroupSettingRealmObject) obj, update, cache));
        } else if (clazz.equals(GroupSettingsStringTemplateRealmObject.class)) {
            realmObject = clazz.cast(GroupSettingsStringTemplateRealmObjectRealmProxy.copyOrUpdate(realm, (GroupSettingsStringTemplateRealmObject) obj, update, cache));
        } else if (clazz.equals(OrganizationRealmObject.class)) {
            realmObject = clazz.cast(OrganizationRealmObjectRealmProxy.copyOrUpdate(realm, (OrganizationRealmObject) obj, update, cache));
        } else if (clazz.equals(UserSettingsRealmObject.class)) {
            realmObject = clazz.cast(UserSettingsRealmObjectRealmProxy.copyOrUpdate(realm, (UserSettingsRealmObject) obj, update, cache));
        } else if (clazz.equals(OnlineUserSessionInfoRealmObject.class)) {
            realmObject = clazz.cast(OnlineUserSessionInfoRealmObjectRealmProxy.copyOrUpdate(realm, (OnlineUserSessionInfoRealmObject) obj, update, cache));
        } else if (clazz.equals(ThemeIdRealmObject.class)) {
            realmObject = clazz.cast(ThemeIdRealmObjectRealmProxy.copyOrUpdate(realm, (ThemeIdRealmObject) obj, update, cache));
        } else if (clazz.equals(UserPerGroupInfoRealmObject.class)) {
            realmObject = clazz.cast(UserPerGroupInfoRealmObjectRealmProxy.copyOrUpdate(realm, (UserPerGroupInfoRealmObject) obj, update, cache));
        } else {
            // No checkClass call precedes this chain, so a class that resolves to none of the
            // listed types comes straight here. For example, an object of a non-proxy subclass of
            // a model class resolves to that subclass, matches no equals test and reaches this
            // throw.
            throw getMissingProxyClassException(clazz);
        }
        return realmObject;
    }

    /**
     * Passes the realm, the JSON object and the update flag to the matching proxy and returns the
     * object it creates or updates. A JSONException raised by the proxy while reading fields is
     * not caught, so it reaches the caller.
     */
    @Override
    public <E extends RealmObject> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // Checking the class first means a call for an unlisted class fails before any JSON field
        // is read or any realm write is tried.
        checkClass(clazz);

        // Each branch casts the proxy's result to E with Class.cast, so the caller gets a value of
        // the exact requested type or a ClassCastException.
        E obj;
        if (clazz.equals(GroupRealmObject.class)) {
            obj = clazz.cast(GroupRealmObjectRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(InvitePrizeRealmObject.class)) {
            obj = clazz.cast(InvitePrizeRealmObjectRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(GroupSettingsBoolTemplateRealmObject.class)) {
            obj = clazz.cast(GroupSettingsBoolTemplateRealmObjectRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ChatNotificationsInfoRealmObject.class)) {
            obj = clazz.cast(ChatNotificationsInfoRealmObjectRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(SettingsDataRealmObject.class)) {
            obj = clazz.cast(SettingsDataRealmObjectRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(UserRealmObject.class)) {
            obj = clazz.cast(UserRealmObjectRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(GroupSettingsTemplateStringValueRealmObject.class)) {
            obj = clazz.cast(GroupSettingsTemplateStringValueRealmObjectRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(GroupSettingsTemplateBoolValueRealmObject.class)) {
            obj = clazz.cast(GroupSettingsTemplateBoolValueRealmObjectRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(SdkGroupRealmObject.class)) {
            obj = clazz.cast(SdkGroupRealmObjectRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(OnlineUserIdRealmObject.class)) {
            obj = clazz.cast(OnlineUserIdRealmObjectRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(GroupSettingRealmObject.class)) {
            obj = clazz.cast(GroupSettingRealmObjectRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(GroupSettingsStringTemplateRealmObject.class)) {
            obj = clazz.cast(GroupSettingsStringTemplateRealmObjectRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(OrganizationRealmObject.class)) {
            obj = clazz.cast(OrganizationRealmObjectRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(UserSettingsRealmObject.class)) {
            obj = clazz.cast(UserSettingsRealmObjectRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(OnlineUserSessionInfoRealmObject.class)) {
            obj = clazz.cast(OnlineUserSessionInfoRealmObjectRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ThemeIdRealmObject.class)) {
            obj = clazz.cast(ThemeIdRealmObjectRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(UserPerGroupInfoRealmObject.class)) {
            obj = clazz.cast(UserPerGroupInfoRealmObjectRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else {
            throw getMissingProxyClassException(clazz);
        }
        return obj;
    }

    /**
     * Reads one object from the stream through the matching proxy. An IOException from the
     * JsonReader is not caught here and reaches the caller.
     */
    @Override
    public <E extends RealmObject> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException {
        // The class check comes before the first read, so a call that fails on an unlisted class
        // never reaches the reader.
        checkClass(clazz);

        E obj;
        // Unlike createOrUpdateUsingJsonObject, this path takes no update flag; the chosen proxy
        // gets only the realm and the reader.
        if (clazz.equals(GroupRealmObject.class)) {
            obj = clazz.cast(GroupRealmObjectRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(InvitePrizeRealmObject.class)) {
            obj = clazz.cast(InvitePrizeRealmObjectRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(GroupSettingsBoolTemplateRealmObject.class)) {
            obj = clazz.cast(GroupSettingsBoolTemplateRealmObjectRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ChatNotificationsInfoRealmObject.class)) {
            obj = clazz.cast(ChatNotificationsInfoRealmObjectRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(SettingsDataRealmObject.class)) {
            obj = clazz.cast(SettingsDataRealmObjectRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(UserRealmObject.class)) {
            obj = clazz.cast(UserRealmObjectRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(GroupSettingsTemplateStringValueRealmObject.class)) {
            obj = clazz.cast(GroupSettingsTemplateStringValueRealmObjectRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(GroupSettingsTemplateBoolValueRealmObject.class)) {
            obj = clazz.cast(GroupSettingsTemplateBoolValueRealmObjectRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(SdkGroupRealmObject.class)) {
            obj = clazz.cast(SdkGroupRealmObjectRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(OnlineUserIdRealmObject.class)) {
            obj = clazz.cast(OnlineUserIdRealmObjectRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(GroupSettingRealmObject.class)) {
            obj = clazz.cast(GroupSettingRealmObjectRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(GroupSettingsStringTemplateRealmObject.class)) {
            obj = clazz.cast(GroupSettingsStringTemplateRealmObjectRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(OrganizationRealmObject.class)) {
            obj = clazz.cast(OrganizationRealmObjectRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(UserSettingsRealmObject.class)) {
            obj = clazz.cast(UserSettingsRealmObjectRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(OnlineUserSessionInfoRealmObject.class)) {
            obj = clazz.cast(OnlineUserSessionInfoRealmObjectRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ThemeIdRealmObject.class)) {
            obj = clazz.cast(ThemeIdRealmObjectRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(UserPerGroupInfoRealmObject.class)) {
            obj = clazz.cast(UserPerGroupInfoRealmObjectRealmProxy.createUsingJsonStream(realm, reader));
        } else {
            // The reader is untouched when this branch is taken, because no branch method was
            // called.
            throw getMissingProxyClassException(clazz);
        }
        return obj;
    }

    /**
     * Asks the matching proxy for a detached copy of realmObject, passing maxDepth and the cache
     * through unchanged. The cache values are CacheData entries rather than proxies, unlike the
     * cache given to copyOrUpdate.
     */
    @Override
    public <E extends RealmObject> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmObject, RealmObjectProxy.CacheData<RealmObject>> cache) {
        // realmObject is expected to be a generated RealmProxy, so its superclass is the model class
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        // The class is taken only from getSuperclass, so a plain model object that is not a proxy
        // resolves to its own superclass. A plain UserRealmObject, for instance, resolves to
        // RealmObject and reaches the else branch.
        E unmanagedObject;
        if (clazz.equals(GroupRealmObject.class)) {
            // The starting depth is always 0, so the proxy's depth counting begins at the object
            // handed in. With maxDepth 2, for example, the count starts at 0 for realmObject, and
            // the proxy compares later depths against 2.
            unmanagedObject = clazz.cast(GroupRealmObjectRealmProxy.createDetachedCopy((GroupRealmObject)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(InvitePrizeRealmObject.class)) {
            unmanagedObject = clazz.cast(InvitePrizeRealmObjectRealmProxy.createDetachedCopy((InvitePrizeRealmObject)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(GroupSettingsBoolTemplateRealmObject.class)) {
            unmanagedObject = clazz.cast(GroupSettingsBoolTemplateRealmObjectRealmProxy.createDetachedCopy((GroupSettingsBoolTemplateRealmObject)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ChatNotificationsInfoRealmObject.class)) {
            unmanagedObject = clazz.cast(ChatNotificationsInfoRealmObjectRealmProxy.createDetachedCopy((ChatNotificationsInfoRealmObject)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(SettingsDataRealmObject.class)) {
            unmanagedObject = clazz.cast(SettingsDataRealmObjectRealmProxy.createDetachedCopy((SettingsDataRealmObject)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(UserRealmObject.class)) {
            unmanagedObject = clazz.cast(UserRealmObjectRealmProxy.createDetachedCopy((UserRealmObject)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(GroupSettingsTemplateStringValueRealmObject.class)) {
            unmanagedObject = clazz.cast(GroupSettingsTemplateStringValueRealmObjectRealmProxy.createDetachedCopy((GroupSettingsTemplateStringValueRealmObject)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(GroupSettingsTemplateBoolValueRealmObject.class)) {
            unmanagedObject = clazz.cast(GroupSettingsTemplateBoolValueRealmObjectRealmProxy.createDetachedCopy((GroupSettingsTemplateBoolValueRealmObject)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(SdkGroupRealmObject.class)) {
            unmanagedObject = clazz.cast(SdkGroupRealmObjectRealmProxy.createDetachedCopy((SdkGroupRealmObject)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(OnlineUserIdRealmObject.class)) {
            unmanagedObject = clazz.cast(OnlineUserIdRealmObjectRealmProxy.createDetachedCopy((OnlineUserIdRealmObject)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(GroupSettingRealmObject.class)) {
            unmanagedObject = clazz.cast(GroupSettingRealmObjectRealmProxy.createDetachedCopy((GroupSettingRealmObject)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(GroupSettingsStringTemplateRealmObject.class)) {
            unmanagedObject = clazz.cast(GroupSettingsStringTemplateRealmObjectRealmProxy.createDetachedCopy((GroupSettingsStringTemplateRealmObject)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(OrganizationRealmObject.class)) {
            unmanagedObject = clazz.cast(OrganizationRealmObjectRealmProxy.createDetachedCopy((OrganizationRealmObject)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(UserSettingsRealmObject.class)) {
            unmanagedObject = clazz.cast(UserSettingsRealmObjectRealmProxy.createDetachedCopy((UserSettingsRealmObject)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(OnlineUserSessionInfoRealmObject.class)) {
            unmanagedObject = clazz.cast(OnlineUserSessionInfoRealmObjectRealmProxy.createDetachedCopy((OnlineUserSessionInfoRealmObject)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ThemeIdRealmObject.class)) {
            unmanagedObject = clazz.cast(ThemeIdRealmObjectRealmProxy.createDetachedCopy((ThemeIdRealmObject)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(UserPerGroupInfoRealmObject.class)) {
            unmanagedObject = clazz.cast(UserPerGroupInfoRealmObjectRealmProxy.createDetachedCopy((UserPerGroupInfoRealmObject)realmObject, 0, maxDepth, cache));
        } else {
            // As in copyOrUpdate, checkClass is not called first, so an unresolvable class reaches
            // this throw directly with whatever class getSuperclass produced.
            throw getMissingProxyClassException(clazz);
        }
        return unmanagedObject;
    }

    /**
     * Returns a fixed true, whatever the class or realm state, to any caller of the base mediator
     * that asks.
     */
    @Override
    public boolean transformerApplied() {
        return true;
    }
}
