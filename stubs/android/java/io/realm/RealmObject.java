// Stand-in for Realm 0.88 (io.realm): base class of the stored model classes; an object is managed while its Realm store holds it.
package io.realm;

public abstract class RealmObject {

    /**
     * The store that holds this object, or null while it is unmanaged or after it was removed.
     */
    transient RealmStore store;

    /**
     * Deletes this object from its Realm. Links to it from other objects are cleared. Must run
     * inside a write transaction.
     */
    public void removeFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        store.checkInTransaction();
        store.delete(java.util.Collections.singletonList(this));
    }
}
