/*
 * Routes Realm schema and object operations for two chat model classes, GroupChatRoomRealmObject
 * and GroupChatMessageRealmObject, to the matching static methods or constructors of their proxy
 * classes. Nearly every method runs the same pattern: compare the incoming class with each model
 * class in turn, delegate to the matching proxy, and otherwise throw the exception built by
 * getMissingProxyClassException. The set of supported classes is fixed once in a static block and
 * shared by every caller. Only getModelClasses and transformerApplied skip the dispatch.
 */
package io.realm;

import android.util.JsonReader;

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

@RealmModule
class ChatModuleMediator extends RealmProxyMediator {

    /**
     * Filled once when the class loads and then wrapped as unmodifiable, so getModelClasses can
     * return this same instance to every caller without letting any of them add or remove entries.
     */
    private static final Set<Class<? extends RealmObject>> MODEL_CLASSES;
    static {
        Set<Class<? extends RealmObject>> modelClasses = new HashSet<Class<? extends RealmObject>>();
        // A class added here also needs its own branch in every dispatch method below; otherwise
        // calls for it end in getMissingProxyClassException.
        modelClasses.add(com.belravan.client.sdk.internal.realm.chat.GroupChatRoomRealmObject.class);
        modelClasses.add(com.belravan.client.sdk.internal.realm.chat.GroupChatMessageRealmObject.class);
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    @Override
    public Table createTable(Class<? extends RealmObject> clazz, ImplicitTransaction transaction) {
        checkClass(clazz);

        // The match uses equals on Class objects, so only the exact model class is accepted; a
        // subclass or a proxy class passed in falls through to the exception.
        if (clazz.equals(com.belravan.client.sdk.internal.realm.chat.GroupChatRoomRealmObject.class)) {
            return GroupChatRoomRealmObjectRealmProxy.initTable(transaction);
        } else if (clazz.equals(com.belravan.client.sdk.internal.realm.chat.GroupChatMessageRealmObject.class)) {
            return GroupChatMessageRealmObjectRealmProxy.initTable(transaction);
        } else {
            // getMissingProxyClassException only builds the exception and the throw happens here,
            // which is also how this branch satisfies the return type without a return statement.
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public ColumnInfo validateTable(Class<? extends RealmObject> clazz, ImplicitTransaction transaction) {
        checkClass(clazz);

        if (clazz.equals(com.belravan.client.sdk.internal.realm.chat.GroupChatRoomRealmObject.class)) {
            return GroupChatRoomRealmObjectRealmProxy.validateTable(transaction);
        } else if (clazz.equals(com.belravan.client.sdk.internal.realm.chat.GroupChatMessageRealmObject.class)) {
            return GroupChatMessageRealmObjectRealmProxy.validateTable(transaction);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public List<String> getFieldNames(Class<? extends RealmObject> clazz) {
        checkClass(clazz);

        if (clazz.equals(com.belravan.client.sdk.internal.realm.chat.GroupChatRoomRealmObject.class)) {
            return GroupChatRoomRealmObjectRealmProxy.getFieldNames();
        } else if (clazz.equals(com.belravan.client.sdk.internal.realm.chat.GroupChatMessageRealmObject.class)) {
            return GroupChatMessageRealmObjectRealmProxy.getFieldNames();
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public String getTableName(Class<? extends RealmObject> clazz) {
        checkClass(clazz);

        if (clazz.equals(com.belravan.client.sdk.internal.realm.chat.GroupChatRoomRealmObject.class)) {
            return GroupChatRoomRealmObjectRealmProxy.getTableName();
        } else if (clazz.equals(com.belravan.client.sdk.internal.realm.chat.GroupChatMessageRealmObject.class)) {
            return GroupChatMessageRealmObjectRealmProxy.getTableName();
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends RealmObject> E newInstance(Class<E> clazz, ColumnInfo columnInfo) {
        checkClass(clazz);

        if (clazz.equals(com.belravan.client.sdk.internal.realm.chat.GroupChatRoomRealmObject.class)) {
            // Builds the proxy with the caller's column info; clazz.cast gives the generic result
            // a checked cast instead of an unchecked one.
            return clazz.cast(new GroupChatRoomRealmObjectRealmProxy(columnInfo));
        } else if (clazz.equals(com.belravan.client.sdk.internal.realm.chat.GroupChatMessageRealmObject.class)) {
            return clazz.cast(new GroupChatMessageRealmObjectRealmProxy(columnInfo));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public Set<Class<? extends RealmObject>> getModelClasses() {
        return MODEL_CLASSES;
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public <E extends RealmObject> E copyOrUpdate(Realm realm, E object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        // Unlike the other dispatchers, this one does not call checkClass and takes the class from
        // the object. For a RealmObjectProxy instance the code uses its superclass, so a
        // GroupChatRoomRealmObjectRealmProxy resolves to GroupChatRoomRealmObject; a plain object
        // keeps its own class.
        final Class<E> clazz = (Class<E>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());
        if (clazz.equals(com.belravan.client.sdk.internal.realm.chat.GroupChatRoomRealmObject.class)) {
            // The update flag and the cache are passed through unchanged to the proxy's
            // copyOrUpdate.
            return clazz.cast(GroupChatRoomRealmObjectRealmProxy.copyOrUpdate(realm, (com.belravan.client.sdk.internal.realm.chat.GroupChatRoomRealmObject) object, update, cache));
        } else if (clazz.equals(com.belravan.client.sdk.internal.realm.chat.GroupChatMessageRealmObject.class)) {
            return clazz.cast(GroupChatMessageRealmObjectRealmProxy.copyOrUpdate(realm, (com.belravan.client.sdk.internal.realm.chat.GroupChatMessageRealmObject) object, update, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends RealmObject> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
        throws JSONException {
        checkClass(clazz);

        if (clazz.equals(com.belravan.client.sdk.internal.realm.chat.GroupChatRoomRealmObject.class)) {
            return clazz.cast(GroupChatRoomRealmObjectRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.belravan.client.sdk.internal.realm.chat.GroupChatMessageRealmObject.class)) {
            return clazz.cast(GroupChatMessageRealmObjectRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends RealmObject> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException {
        checkClass(clazz);

        if (clazz.equals(com.belravan.client.sdk.internal.realm.chat.GroupChatRoomRealmObject.class)) {
            return clazz.cast(GroupChatRoomRealmObjectRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.belravan.client.sdk.internal.realm.chat.GroupChatMessageRealmObject.class)) {
            return clazz.cast(GroupChatMessageRealmObjectRealmProxy.createUsingJsonStream(realm, reader));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <E extends RealmObject> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmObject, RealmObjectProxy.CacheData<RealmObject>> cache) {
        // This always takes the superclass, so realmObject is expected to be a proxy instance. A
        // plain model object would resolve to its parent class, match neither branch and reach the
        // exception.
        Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        if (clazz.equals(com.belravan.client.sdk.internal.realm.chat.GroupChatRoomRealmObject.class)) {
            // The copy starts at depth 0 with the caller's maxDepth, and the cache is passed
            // through unchanged.
            return clazz.cast(GroupChatRoomRealmObjectRealmProxy.createDetachedCopy((com.belravan.client.sdk.internal.realm.chat.GroupChatRoomRealmObject) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.belravan.client.sdk.internal.realm.chat.GroupChatMessageRealmObject.class)) {
            return clazz.cast(GroupChatMessageRealmObjectRealmProxy.createDetachedCopy((com.belravan.client.sdk.internal.realm.chat.GroupChatMessageRealmObject) realmObject, 0, maxDepth, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public boolean transformerApplied() {
        // Returns true unconditionally; no state is consulted.
        return true;
    }
}
