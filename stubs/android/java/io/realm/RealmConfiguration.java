// Stand-in for Realm 0.88 (io.realm): the settings of a Realm; Realms with the same file (files folder and name) share one in-memory store.
package io.realm;

import android.content.Context;

import io.realm.annotations.RealmModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class RealmConfiguration {

    private final String name;
    private final String path;
    private final byte[] key;
    private final long schemaVersion;
    private final RealmMigration migration;
    private final boolean deleteRealmIfMigrationNeeded;
    private final Set<Class<? extends RealmObject>> classes;

    private RealmConfiguration(Builder builder) {
        this.name = builder.name;
        this.path = builder.dir + "/" + builder.name;
        this.key = builder.key;
        this.schemaVersion = builder.schemaVersion;
        this.migration = builder.migration;
        this.deleteRealmIfMigrationNeeded = builder.deleteRealmIfMigrationNeeded;
        this.classes = Collections.unmodifiableSet(builder.classes);
    }

    String getName() {
        return name;
    }

    /** The file the Realm would have: the app's files folder and the name (one store per file). */
    String getPath() {
        return path;
    }

    byte[] getEncryptionKey() {
        return key;
    }

    long getSchemaVersion() {
        return schemaVersion;
    }

    RealmMigration getMigration() {
        return migration;
    }

    boolean shouldDeleteRealmIfMigrationNeeded() {
        return deleteRealmIfMigrationNeeded;
    }

    /**
     * The model classes of the configured modules. Empty when no module was set, in which case
     * every model class belongs to the schema.
     */
    public Set<Class<? extends RealmObject>> getRealmObjectClasses() {
        return classes;
    }

    public static class Builder {
        private String name = "default.realm";
        private byte[] key;
        private long schemaVersion;
        private RealmMigration migration;
        private boolean deleteRealmIfMigrationNeeded;
        private final Set<Class<? extends RealmObject>> classes = new LinkedHashSet<>();

        private final String dir;

        public Builder(Context context) {
            // A null context gives an empty folder in this stub, so the path becomes "/" plus the
            // name; Realm's Builder throws IllegalArgumentException for a null context.
            dir = context == null ? "" : context.getFilesDir().getPath();
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            this.name = filename;
            return this;
        }

        public Builder encryptionKey(byte[] key) {
            if (key == null) {
                throw new IllegalArgumentException("A non-null key must be provided");
            }
            if (key.length != 64) {
                throw new IllegalArgumentException("The provided key must be 64 bytes. Yours was: " + key.length);
            }
            this.key = Arrays.copyOf(key, key.length);
            return this;
        }

        @SuppressWarnings("unchecked")
        public Builder setModules(Object module) {
            RealmModule realmModule = module == null ? null : module.getClass().getAnnotation(RealmModule.class);
            if (realmModule == null) {
                throw new IllegalArgumentException((module == null ? "null" : module.getClass().getCanonicalName())
                        + " is not a RealmModule. Add @RealmModule to the class definition.");
            }
            classes.clear();
            for (Class<?> modelClass : realmModule.classes()) {
                if (!RealmObject.class.isAssignableFrom(modelClass)) {
                    throw new IllegalArgumentException(modelClass.getName() + " is not a RealmObject");
                }
                classes.add((Class<? extends RealmObject>) modelClass);
            }
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            this.deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null) {
                throw new IllegalArgumentException("A non-null migration must be provided");
            }
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
