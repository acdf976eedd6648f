// Stand-in for Realm 0.88 (io.realm): attributes of a field added by a schema migration.
package io.realm;

public enum FieldAttribute {
    PRIMARY_KEY
}
