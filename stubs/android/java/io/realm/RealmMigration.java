// Stand-in for Realm 0.88 (io.realm): brings a stored Realm from an older schema version to the configured one.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
