// Stand-in for Realm 0.88 (io.realm): the objects a query found, in query order.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmStore store;
    private final List<E> rows;

    RealmResults(RealmStore store, List<E> rows) {
        this.store = store;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public E first() {
        if (rows.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return rows.get(0);
    }

    /**
     * Deletes every object of these results from the Realm. Must run inside a write transaction.
     */
    @Override
    public void clear() {
        store.checkInTransaction();
        List<RealmObject> objects = new ArrayList<>(rows.size());
        for (E row : rows) {
            objects.add(row instanceof DynamicRealmObject ? ((DynamicRealmObject) row).target : row);
        }
        store.delete(objects);
        rows.clear();
    }
}
