// Stand-in for Realm (io.realm), which runs only on Android's native libraries: an in-memory
// store with the members this app calls. Objects are kept per class, in insertion order; a field
// marked @PrimaryKey makes insertOrUpdate replace the object with the same key. Results from
// where(..).findAll() stay live and tell their listeners after each transaction.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Realm {
    private static Realm defaultInstance;

    private final Map<Class<?>, List<Object>> tables = new HashMap<>();
    private final List<WeakReference<RealmResults<?>>> liveResults = new ArrayList<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    /**
     * Opens the store for this process; it starts empty.
     */
    public static synchronized void init(Context context) {
        defaultInstance = new Realm();
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultInstance == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        return defaultInstance;
    }

    /**
     * Listeners run at once on the calling thread, and a transaction that throws leaves its
     * changes in place. Realm differs: it notifies later and cancels a transaction that throws.
     */
    public void executeTransaction(Transaction transaction) {
        transaction.execute(this);
        for (Iterator<WeakReference<RealmResults<?>>> it = liveResults.iterator(); it.hasNext(); ) {
            RealmResults<?> results = it.next().get();
            if (results == null) {
                it.remove();
            } else {
                results.refresh();
            }
        }
    }

    public void insertOrUpdate(Collection<?> objects) {
        for (Object object : objects) {
            insertOrUpdate(object);
        }
    }

    /**
     * No open transaction is needed here, unlike Realm, which throws IllegalStateException outside
     * one.
     */
    public void insertOrUpdate(Object object) {
        List<Object> table = table(object.getClass());
        Field key = primaryKey(object.getClass());
        if (key != null) {
            for (int i = 0; i < table.size(); i++) {
                if (Objects.equals(read(key, table.get(i)), read(key, object))) {
                    table.set(i, object);
                    return;
                }
            }
        }
        table.add(object);
    }

    public void delete(Class<?> clazz) {
        table(clazz).clear();
    }

    public void deleteAll() {
        tables.clear();
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Detached copies, safe to hand to another thread.
     */
    public <E> List<E> copyFromRealm(Iterable<E> objects) {
        // Adds the stored objects themselves, so edits to them reach the store, unlike Realm,
        // whose copies are detached.
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(object);
        }
        return copies;
    }

    <E> RealmResults<E> track(RealmResults<E> results) {
        liveResults.add(new WeakReference<RealmResults<?>>(results));
        return results;
    }

    @SuppressWarnings("unchecked")
    <E> List<E> objects(Class<E> clazz) {
        return new ArrayList<>((List<E>) table(clazz));
    }

    private List<Object> table(Class<?> clazz) {
        List<Object> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(clazz, table);
        }
        return table;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
