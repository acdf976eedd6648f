// Stand-in for Realm 0.88 (io.realm): the classes of a Realm as a migration sees them; the model classes themselves define the fields.
package io.realm;

public class RealmSchema {

    private final RealmStore store;

    RealmSchema(RealmStore store) {
        this.store = store;
    }

    /**
     * The class's schema, or null when the Realm has no class of that name.
     */
    public RealmObjectSchema get(String className) {
        try {
            return new RealmObjectSchema(store, store.classNamed(className));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Creates the class in the stored schema. It must be one of the configuration's model classes.
     */
    public RealmObjectSchema create(String className) {
        return new RealmObjectSchema(store, store.classNamed(className));
    }
}
