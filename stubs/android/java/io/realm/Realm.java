// Stand-in for Realm 0.88 (io.realm): an open handle on the in-memory store of one configuration; writes run in transactions, one at a time per store.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Realm {

    private static RealmConfiguration defaultConfiguration;

    private final RealmConfiguration configuration;
    private final RealmStore store;
    private boolean closed;

    private Realm(RealmConfiguration configuration, RealmStore store) {
        this.configuration = configuration;
        this.store = store;
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        return new Realm(configuration, RealmStore.open(configuration));
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new NullPointerException("No default RealmConfiguration was found. Call setDefaultConfiguration() first");
        }
        return getInstance(configuration);
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(store, clazz);
    }

    /**
     * Runs the transaction after the writes queued before it and waits for it. A failing
     * transaction is rolled back and its exception is thrown here.
     */
    public void executeTransaction(final Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        checkOpen();
        store.runWrite(new Runnable() {
            @Override
            public void run() {
                store.beginTransaction();
                try {
                    transaction.execute(Realm.this);
                } catch (RuntimeException | Error e) {
                    store.cancelTransaction();
                    throw e;
                }
                store.commitTransaction();
            }
        });
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null, null);
    }

    /**
     * Queues the transaction on the store's writer thread and returns at once. The callbacks run
     * on the calling thread's Looper when it has one, otherwise on the writer thread.
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        checkOpen();
        Looper looper = Looper.myLooper();
        final Handler handler = looper != null && (onSuccess != null || onError != null) ? new Handler(looper) : null;
        store.runWriteAsync(new Runnable() {
            @Override
            public void run() {
                Throwable failure = null;
                Realm backgroundRealm = getInstance(configuration);
                try {
                    backgroundRealm.executeTransaction(transaction);
                } catch (RuntimeException | Error e) {
                    failure = e;
                } finally {
                    backgroundRealm.close();
                }
                final Throwable error = failure;
                if (error != null && onError == null) {
                    Logger.getLogger("io.realm").log(Level.SEVERE, "Async transaction on " + configuration.getName() + " failed", error);
                }
                Runnable callback = new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            if (onSuccess != null) {
                                onSuccess.onSuccess();
                            }
                        } else if (onError != null) {
                            onError.onError(error);
                        }
                    }
                };
                if (handler != null) {
                    handler.post(callback);
                } else {
                    callback.run();
                }
            }
        });
    }

    /**
     * Copies the object, and every object it links to, into the Realm. An object whose primary
     * key is already stored overwrites that object's fields. Returns the stored object.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkOpen();
        store.checkInTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        if (store.model(object.getClass()).primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        return store.copyOrUpdate(object);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkOpen();
        store.checkInTransaction();
        return store.create(clazz);
    }

    /**
     * Deletes every stored object of the class. Must run inside a write transaction.
     */
    public void clear(Class<? extends RealmObject> clazz) {
        checkOpen();
        store.checkInTransaction();
        store.delete(store.select(clazz, null));
    }

    public void close() {
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }
}
