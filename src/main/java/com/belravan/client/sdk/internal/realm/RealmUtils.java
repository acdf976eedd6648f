package com.belravan.client.sdk.internal.realm;

import io.realm.Realm;

/**
 * Runs work on an instance of a proxy's Realm that is open only for the duration of that work.
 */
public final class RealmUtils {

    /**
     * Work to run on an open Realm instance. The instance is closed when execute returns, so
     * the result must not be a managed object that is read afterwards.
     */
    public interface RealmExecutor<T> {
        T execute(Realm realm);
    }

    private RealmUtils() {
    }

    public static <T> T runExecutor(IRealmDatabaseProxy proxy, RealmExecutor<T> executor) {
        Realm realm = proxy.getRealmInstance();
        try {
            return executor.execute(realm);
        } finally {
            realm.close();
        }
    }
}
