// Stand-in for Realm 0.88 (io.realm): a stored object seen by a migration, with its fields reached by name.
package io.realm;

public class DynamicRealmObject extends RealmObject {

    final RealmObject target;
    private final RealmStore owner;

    DynamicRealmObject(RealmStore owner, RealmObject target) {
        this.owner = owner;
        this.target = target;
    }

    /**
     * The field's value; a linked object comes back as a DynamicRealmObject.
     */
    @SuppressWarnings("unchecked")
    public <E> E get(String fieldName) {
        Object value = owner.model(target.getClass()).column(fieldName).get(target);
        if (value instanceof RealmObject) {
            value = new DynamicRealmObject(owner, (RealmObject) value);
        }
        return (E) value;
    }

    public void set(String fieldName, Object value) {
        owner.checkInTransaction();
        if (value instanceof DynamicRealmObject) {
            value = ((DynamicRealmObject) value).target;
        }
        owner.model(target.getClass()).column(fieldName).set(target, value);
    }

    public void setBoolean(String fieldName, boolean value) {
        set(fieldName, value);
    }

    public void setInt(String fieldName, int value) {
        set(fieldName, value);
    }

    @Override
    public void removeFromRealm() {
        target.removeFromRealm();
    }
}
