// Stand-in for Realm 0.88 (io.realm): one class of a Realm as a migration sees it; adding a field gives every stored object that field's default value.
package io.realm;

public class RealmObjectSchema {

    private final RealmStore store;
    private final Class<? extends RealmObject> clazz;

    RealmObjectSchema(RealmStore store, Class<? extends RealmObject> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        RealmStore.Model.Column column = store.model(clazz).column(fieldName);
        if (column.field.getType() != fieldType) {
            throw new IllegalArgumentException("Field '" + fieldName + "' of " + clazz.getSimpleName()
                    + " is a " + column.field.getType().getSimpleName() + ", not a " + fieldType.getSimpleName());
        }
        // This stub ignores the attributes, makes no column and only resets an existing field of
        // exactly this type; Realm adds the column and applies attributes such as PRIMARY_KEY.
        clearField(column);
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        RealmStore.Model.Column column = store.model(clazz).column(fieldName);
        if (column.field.getType() != objectSchema.clazz) {
            throw new IllegalArgumentException("Field '" + fieldName + "' of " + clazz.getSimpleName()
                    + " does not link to " + objectSchema.clazz.getSimpleName());
        }
        clearField(column);
        return this;
    }

    private void clearField(RealmStore.Model.Column column) {
        store.checkInTransaction();
        for (RealmObject object : store.select(clazz, null)) {
            column.set(object, null);
        }
    }
}
