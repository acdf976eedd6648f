// Stand-in for Realm 0.88 (io.realm): the Realm a migration works on, reaching classes and fields by name.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class DynamicRealm {

    private final RealmStore store;
    private final RealmSchema schema;

    DynamicRealm(RealmStore store) {
        this.store = store;
        this.schema = new RealmSchema(store);
    }

    public RealmSchema getSchema() {
        return schema;
    }

    public RealmResults<DynamicRealmObject> allObjects(String className) {
        List<DynamicRealmObject> objects = new ArrayList<>();
        for (RealmObject object : store.select(store.classNamed(className), null)) {
            objects.add(new DynamicRealmObject(store, object));
        }
        return new RealmResults<>(store, objects);
    }

    public DynamicRealmObject createObject(String className) {
        store.checkInTransaction();
        return new DynamicRealmObject(store, store.create(store.classNamed(className)));
    }
}
