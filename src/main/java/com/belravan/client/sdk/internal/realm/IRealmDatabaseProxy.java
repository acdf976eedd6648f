package com.belravan.client.sdk.internal.realm;

import io.realm.Realm;

/**
 * A proxy that keeps its data in one Realm database. All access goes through runExecutor, which
 * opens an instance of the proxy's Realm and closes it again.
 */
public interface IRealmDatabaseProxy {

    /**
     * Opens an instance of this proxy's Realm. The caller must close it.
     */
    Realm getRealmInstance();

    <T> T runExecutor(RealmUtils.RealmExecutor<T> executor);

    /**
     * Removes every object this proxy stores.
     */
    void clear();
}
