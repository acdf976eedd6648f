// Stand-in for Realm 0.88 (io.realm): thrown when a Realm's stored schema version is older than its configuration's and no migration is given.
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {

    private final String path;

    public RealmMigrationNeededException(String path, String detailMessage) {
        super(detailMessage);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
