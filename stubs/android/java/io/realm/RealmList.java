// Stand-in for Realm 0.88 (io.realm): an ordered list of links to stored objects.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmList<E extends RealmObject> extends AbstractList<E> {

    private final List<E> items = new ArrayList<>();

    public RealmList() {
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int location, E object) {
        items.add(location, checkNotNull(object));
    }

    @Override
    public E set(int location, E object) {
        return items.set(location, checkNotNull(object));
    }

    @Override
    public E remove(int location) {
        return items.remove(location);
    }

    /**
     * Removes the links only. The linked objects stay in the Realm.
     */
    @Override
    public void clear() {
        items.clear();
    }

    private E checkNotNull(E object) {
        if (object == null) {
            throw new IllegalArgumentException("RealmList does not accept null values");
        }
        return object;
    }
}
