// Stand-in for Realm 0.88 (io.realm): the in-memory database behind every Realm of one configuration name, with its objects, schema version and writer thread.
package io.realm;

import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.exceptions.RealmMigrationNeededException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

final class RealmStore {

    /**
     * Stores live only in memory, one per path, for the life of the process, unlike Realm, which
     * keeps the data in a file that survives restarts.
     */
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, Model> MODELS = new ConcurrentHashMap<>();

    private final String name;
    private final byte[] key;
    private volatile long version;
    private volatile Set<Class<? extends RealmObject>> schema;

    /**
     * Stored objects per class, in insertion order. Guarded by lock.
     */
    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private final ReentrantLock lock = new ReentrantLock();
    private final ExecutorService writer;
    private volatile Thread writerThread;

    private Thread transactionThread;
    private Map<Class<?>, List<RealmObject>> savedTables;
    private Map<RealmObject, Object[]> savedValues;

    private RealmStore(RealmConfiguration configuration) {
        this.name = configuration.getName();
        this.key = configuration.getEncryptionKey();
        this.version = configuration.getSchemaVersion();
        this.schema = configuration.getRealmObjectClasses();
        this.writer = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "realm-writer-" + name);
            thread.setDaemon(true);
            writerThread = thread;
            return thread;
        });
    }

    static RealmStore open(RealmConfiguration configuration) {
        RealmStore store;
        synchronized (STORES) {
            store = STORES.get(configuration.getPath());
            if (store == null) {
                store = new RealmStore(configuration);
                STORES.put(configuration.getPath(), store);
                return store;
            }
        }
        store.checkConfiguration(configuration);
        return store;
    }

    private void checkConfiguration(final RealmConfiguration configuration) {
        // The key is only compared with the key given at the first open and encrypts nothing in
        // this stub, whereas Realm encrypts the file with it.
        if (!Arrays.equals(key, configuration.getEncryptionKey())) {
            throw new IllegalArgumentException("Wrong key used to decrypt Realm " + name + ".");
        }
        // Only the version number decides whether to migrate here; Realm also throws
        // RealmMigrationNeededException when the model classes' fields differ from the stored
        // schema at the same version.
        if (configuration.getSchemaVersion() != version) {
            runWrite(() -> migrate(configuration));
        }
    }

    /**
     * Brings the store to the configuration's schema version: by its migration, by deleting every
     * object when the configuration allows it, or not at all.
     */
    private void migrate(RealmConfiguration configuration) {
        long newVersion = configuration.getSchemaVersion();
        if (newVersion == version) {
            return;
        }
        if (newVersion < version) {
            throw new IllegalArgumentException("Provided schema version " + newVersion
                    + " is less than last set version " + version + ".");
        }
        if (!configuration.shouldDeleteRealmIfMigrationNeeded() && configuration.getMigration() == null) {
            throw new RealmMigrationNeededException(name, "Realm on disk need to migrate from v" + version + " to v" + newVersion);
        }
        Set<Class<? extends RealmObject>> oldSchema = schema;
        schema = configuration.getRealmObjectClasses();
        beginTransaction();
        try {
            if (configuration.shouldDeleteRealmIfMigrationNeeded()) {
                for (List<RealmObject> table : tables.values()) {
                    for (RealmObject object : table) {
                        object.store = null;
                    }
                }
                tables.clear();
            } else {
                configuration.getMigration().migrate(new DynamicRealm(this), version, newVersion);
            }
        } catch (RuntimeException | Error e) {
            cancelTransaction();
            schema = oldSchema;
            throw e;
        }
        commitTransaction();
        version = newVersion;
    }

    // ---- threads and transactions ----

    /**
     * Runs the work on the writer thread after the work queued before it, and waits for it.
     */
    void runWrite(Runnable work) {
        if (Thread.currentThread() == writerThread) {
            work.run();
            return;
        }
        Future<?> future = writer.submit(work);
        try {
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for a Realm transaction", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
    }

    void runWriteAsync(Runnable work) {
        writer.execute(work);
    }

    void beginTransaction() {
        lock.lock();
        if (transactionThread != null) {
            lock.unlock();
            throw new IllegalStateException("Nested transactions are not allowed. Use commitTransaction() after each beginTransaction().");
        }
        transactionThread = Thread.currentThread();
        savedTables = new HashMap<>();
        savedValues = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet()) {
            savedTables.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            for (RealmObject object : entry.getValue()) {
                savedValues.put(object, model(object.getClass()).read(object));
            }
        }
    }

    /**
     * Stores the unmanaged objects that managed objects were given during the transaction and
     * checks the required fields. A failure rolls the transaction back.
     */
    void commitTransaction() {
        checkInTransaction();
        try {
            adoptLinkedObjects();
            for (RealmObject object : allObjects()) {
                // A null in a @Required field is caught only at commit, where it rolls back the
                // whole transaction; Realm rejects the null as soon as the field is set.
                for (Model.Column column : model(object.getClass()).required) {
                    if (column.get(object) == null) {
                        throw new IllegalArgumentException("Field '" + column.field.getName() + "' of "
                                + object.getClass().getSimpleName() + " is required, but it is null.");
                    }
                }
            }
        } catch (RuntimeException e) {
            cancelTransaction();
            throw e;
        }
        endTransaction();
    }

    void cancelTransaction() {
        checkInTransaction();
        for (RealmObject object : allObjects()) {
            object.store = null;
        }
        tables.clear();
        tables.putAll(savedTables);
        for (Map.Entry<RealmObject, Object[]> entry : savedValues.entrySet()) {
            entry.getKey().store = this;
            model(entry.getKey().getClass()).write(entry.getKey(), entry.getValue());
        }
        endTransaction();
    }

    private void endTransaction() {
        savedTables = null;
        savedValues = null;
        transactionThread = null;
        lock.unlock();
    }

    void checkInTransaction() {
        if (transactionThread != Thread.currentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    // ---- reads ----

    @SuppressWarnings("unchecked")
    <E extends RealmObject> List<E> select(Class<E> clazz, Predicate<RealmObject> condition) {
        checkSchema(clazz);
        lock.lock();
        try {
            List<E> found = new ArrayList<>();
            List<RealmObject> table = tables.get(clazz);
            if (table != null) {
                for (RealmObject object : table) {
                    if (condition == null || condition.test(object)) {
                        // Every caller on any thread gets the same stored instance, whereas Realm
                        // gives each thread its own managed objects and throws when one is used
                        // from another thread.
                        found.add((E) object);
                    }
                }
            }
            return found;
        } finally {
            lock.unlock();
        }
    }

    private List<RealmObject> allObjects() {
        List<RealmObject> all = new ArrayList<>();
        for (List<RealmObject> table : tables.values()) {
            all.addAll(table);
        }
        return all;
    }

    Class<? extends RealmObject> classNamed(String className) {
        for (Class<? extends RealmObject> clazz : schema) {
            if (clazz.getSimpleName().equals(className)) {
                return clazz;
            }
        }
        for (Class<?> clazz : tables.keySet()) {
            if (clazz.getSimpleName().equals(className)) {
                return clazz.asSubclass(RealmObject.class);
            }
        }
        throw new IllegalArgumentException("Class " + className + " does not exist in the Realm " + name + ".");
    }

    // ---- writes (inside a transaction) ----

    <E extends RealmObject> E create(Class<E> clazz) {
        Model model = model(clazz);
        E object = clazz.cast(model.newInstance());
        for (Model.Column column : model.lists) {
            column.set(object, new RealmList<>());
        }
        add(object);
        return object;
    }

    <E extends RealmObject> E copyOrUpdate(E object) {
        return copyOrUpdate(object, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E copyOrUpdate(E object, Map<RealmObject, RealmObject> copies) {
        if (object.store == this) {
            return object;
        }
        RealmObject done = copies.get(object);
        if (done != null) {
            return (E) done;
        }
        Model model = model(object.getClass());
        RealmObject target = null;
        if (model.primaryKey != null) {
            Object key = model.primaryKey.get(object);
            for (RealmObject stored : table(object.getClass())) {
                if (Objects.equals(key, model.primaryKey.get(stored))) {
                    target = stored;
                    break;
                }
            }
        }
        // Without a primary key a new copy is stored on each call in this stub, whereas Realm's
        // copyToRealmOrUpdate throws for a class that has no primary key.
        boolean isNew = target == null;
        if (isNew) {
            target = model.newInstance();
        }
        copies.put(object, target);
        for (Model.Column column : model.columns) {
            Object value = column.get(object);
            if (value instanceof RealmObject) {
                value = copyOrUpdate((RealmObject) value, copies);
            } else if (value instanceof RealmList || column.isList()) {
                RealmList<RealmObject> list = new RealmList<>();
                if (value != null) {
                    for (Object item : (RealmList<RealmObject>) value) {
                        list.add(copyOrUpdate((RealmObject) item, copies));
                    }
                }
                value = list;
            } else if (value instanceof byte[]) {
                value = ((byte[]) value).clone();
            }
            column.set(target, value);
        }
        if (isNew) {
            add(target);
        }
        return (E) target;
    }

    private void add(RealmObject object) {
        checkSchema(object.getClass());
        object.store = this;
        table(object.getClass()).add(object);
    }

    /**
     * Gives unmanaged objects that stored objects link to a stored copy, and every stored list
     * field a list.
     */
    @SuppressWarnings("unchecked")
    private void adoptLinkedObjects() {
        Map<RealmObject, RealmObject> copies = new IdentityHashMap<>();
        for (RealmObject object : allObjects()) {
            Model model = model(object.getClass());
            for (Model.Column column : model.links) {
                Object value = column.get(object);
                if (value instanceof RealmObject && ((RealmObject) value).store != this) {
                    column.set(object, copyOrUpdate((RealmObject) value, copies));
                }
            }
            for (Model.Column column : model.lists) {
                RealmList<RealmObject> list = (RealmList<RealmObject>) column.get(object);
                if (list == null) {
                    column.set(object, new RealmList<>());
                } else {
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).store != this) {
                            list.set(i, copyOrUpdate(list.get(i), copies));
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes the objects and clears every link to them.
     */
    @SuppressWarnings("unchecked")
    void delete(Collection<? extends RealmObject> objects) {
        final Set<RealmObject> doomed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (RealmObject object : objects) {
            if (object.store == this) {
                doomed.add(object);
            }
        }
        if (doomed.isEmpty()) {
            return;
        }
        for (List<RealmObject> table : tables.values()) {
            table.removeIf(doomed::contains);
        }
        for (RealmObject object : doomed) {
            object.store = null;
        }
        for (RealmObject object : allObjects()) {
            Model model = model(object.getClass());
            for (Model.Column column : model.links) {
                if (doomed.contains(column.get(object))) {
                    column.set(object, null);
                }
            }
            for (Model.Column column : model.lists) {
                RealmList<RealmObject> list = (RealmList<RealmObject>) column.get(object);
                if (list != null) {
                    list.removeIf(doomed::contains);
                }
            }
        }
    }

    private List<RealmObject> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    // ---- model classes ----

    Model model(Class<?> clazz) {
        checkSchema(clazz);
        return MODELS.computeIfAbsent(clazz, Model::new);
    }

    private void checkSchema(Class<?> clazz) {
        Set<Class<? extends RealmObject>> classes = schema;
        if (!classes.isEmpty() && !classes.contains(clazz)) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " is not part of the schema for this Realm (" + name + ").");
        }
    }

    /**
     * The persisted fields of a model class: every instance field declared below RealmObject.
     */
    static final class Model {
        final Constructor<?> constructor;
        final List<Column> columns = new ArrayList<>();
        final List<Column> links = new ArrayList<>();
        final List<Column> lists = new ArrayList<>();
        final List<Column> required = new ArrayList<>();
        final Map<String, Column> byName = new LinkedHashMap<>();
        final Column primaryKey;

        Model(Class<?> clazz) {
            if (!RealmObject.class.isAssignableFrom(clazz) || clazz == DynamicRealmObject.class) {
                throw new IllegalArgumentException(clazz.getName() + " is not a RealmObject model class");
            }
            try {
                constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException(clazz.getName() + " needs a constructor without arguments", e);
            }
            List<Class<?>> hierarchy = new ArrayList<>();
            for (Class<?> c = clazz; c != RealmObject.class; c = c.getSuperclass()) {
                hierarchy.add(0, c);
            }
            Column key = null;
            for (Class<?> c : hierarchy) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                        continue;
                    }
                    field.setAccessible(true);
                    Column column = new Column(field);
                    columns.add(column);
                    byName.put(field.getName(), column);
                    if (RealmObject.class.isAssignableFrom(field.getType())) {
                        links.add(column);
                    } else if (column.isList()) {
                        lists.add(column);
                    }
                    if (field.isAnnotationPresent(Required.class)) {
                        required.add(column);
                    }
                    if (field.isAnnotationPresent(PrimaryKey.class)) {
                        key = column;
                    }
                }
            }
            primaryKey = key;
        }

        Column column(String fieldName) {
            Column column = byName.get(fieldName);
            if (column == null) {
                throw new IllegalArgumentException("Field '" + fieldName + "' does not exist.");
            }
            return column;
        }

        RealmObject newInstance() {
            try {
                return (RealmObject) constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not create " + constructor.getDeclaringClass().getName(), e);
            }
        }

        /**
         * The field values of the object; a list is saved with a copy of its items.
         */
        @SuppressWarnings("unchecked")
        Object[] read(RealmObject object) {
            Object[] values = new Object[columns.size() * 2];
            for (int i = 0; i < columns.size(); i++) {
                Object value = columns.get(i).get(object);
                values[2 * i] = value;
                if (value instanceof RealmList) {
                    values[2 * i + 1] = new ArrayList<>((RealmList<RealmObject>) value);
                }
            }
            return values;
        }

        @SuppressWarnings("unchecked")
        void write(RealmObject object, Object[] values) {
            for (int i = 0; i < columns.size(); i++) {
                Object value = values[2 * i];
                if (value instanceof RealmList) {
                    RealmList<RealmObject> list = (RealmList<RealmObject>) value;
                    list.clear();
                    list.addAll((List<RealmObject>) values[2 * i + 1]);
                }
                columns.get(i).set(object, value);
            }
        }

        static final class Column {
            final Field field;

            Column(Field field) {
                this.field = field;
            }

            boolean isList() {
                return RealmList.class.isAssignableFrom(field.getType());
            }

            Object get(Object object) {
                try {
                    return field.get(object);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }

            /**
             * Sets the value, converting numbers to the field's number type.
             */
            void set(Object object, Object value) {
                Class<?> type = field.getType();
                if (value instanceof Number) {
                    Number number = (Number) value;
                    if (type == int.class || type == Integer.class) {
                        value = number.intValue();
                    } else if (type == long.class || type == Long.class) {
                        value = number.longValue();
                    } else if (type == short.class || type == Short.class) {
                        value = number.shortValue();
                    } else if (type == byte.class || type == Byte.class) {
                        value = number.byteValue();
                    } else if (type == float.class || type == Float.class) {
                        value = number.floatValue();
                    } else if (type == double.class || type == Double.class) {
                        value = number.doubleValue();
                    }
                }
                if (value == null && type.isPrimitive()) {
                    value = type == boolean.class ? Boolean.FALSE : defaultNumber(type);
                }
                try {
                    field.set(object, value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }

            private static Object defaultNumber(Class<?> type) {
                if (type == char.class) {
                    return '\0';
                }
                return type == long.class ? (Object) 0L : type == float.class ? (Object) 0f
                        : type == double.class ? (Object) 0d : type == short.class ? (Object) (short) 0
                        : type == byte.class ? (Object) (byte) 0 : (Object) 0;
            }
        }
    }
}
