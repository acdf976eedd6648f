// Stand-in for Realm 0.88 (io.realm): a query over the stored objects of one class; conditions are joined by AND unless or() separates them.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {

    private final RealmStore store;
    private final Class<E> clazz;
    private final RealmStore.Model model;
    private final Deque<Group> groups = new ArrayDeque<>();

    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
        this.model = store.model(clazz);
        groups.push(new Group());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        final RealmStore.Model.Column column = model.column(fieldName);
        // A field of another type just fails to match in this stub, whereas Realm rejects
        // equalTo(String) on a non-string field with an IllegalArgumentException.
        groups.peek().add(object -> Objects.equals(column.get(object), value));
        return this;
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        final RealmStore.Model.Column column = model.column(fieldName);
        groups.peek().add(object -> {
            Object fieldValue = column.get(object);
            // A field that holds no number just fails the condition here, where Realm throws on a
            // field that is not an integer.
            return fieldValue instanceof Number && ((Number) fieldValue).longValue() < value;
        });
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group());
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().alternatives.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new UnsupportedOperationException("Subgroup must be begun before it can be ended.");
        }
        Group group = groups.pop();
        groups.peek().add(group);
        return this;
    }

    public E findFirst() {
        List<E> found = find();
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        // The results are a snapshot of the matches at this call, unlike Realm, whose results are
        // live and follow later commits.
        return new RealmResults<>(store, find());
    }

    /**
     * Null values sort before every other value in ascending order.
     */
    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        final RealmStore.Model.Column column = model.column(fieldName);
        List<E> found = find();
        Comparator<E> comparator = (a, b) -> compare(column.get(a), column.get(b));
        Collections.sort(found, sortOrder == Sort.DESCENDING ? comparator.reversed() : comparator);
        return new RealmResults<>(store, found);
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    private List<E> find() {
        if (groups.size() != 1) {
            throw new UnsupportedOperationException("Missing endGroup() in query.");
        }
        return store.select(clazz, groups.peek());
    }

    /**
     * Alternatives joined by OR, each a list of conditions joined by AND.
     */
    private static final class Group implements Predicate<RealmObject> {
        final List<List<Predicate<RealmObject>>> alternatives = new ArrayList<>();

        Group() {
            alternatives.add(new ArrayList<>());
        }

        void add(Predicate<RealmObject> condition) {
            alternatives.get(alternatives.size() - 1).add(condition);
        }

        @Override
        public boolean test(RealmObject object) {
            for (List<Predicate<RealmObject>> conditions : alternatives) {
                boolean all = true;
                for (Predicate<RealmObject> condition : conditions) {
                    if (!condition.test(object)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    return true;
                }
            }
            return false;
        }
    }
}
