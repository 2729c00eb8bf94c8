// Stand-in for Realm (io.realm), which runs only on Android's native libraries: see Realm.java.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Live results: they follow the store after each transaction and tell their change listeners
 * when their content changed.
 */
public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private List<E> snapshot;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new ArrayList<>();

    RealmResults(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        this.snapshot = realm.objects(clazz);
    }

    void refresh() {
        List<E> now = realm.objects(clazz);
        // Only a changed object list, compared by equals, notifies listeners; editing a stored
        // object in place does not, unlike Realm.
        if (!now.equals(snapshot)) {
            snapshot = now;
            for (RealmChangeListener<RealmResults<E>> listener : new ArrayList<>(listeners)) {
                listener.onChange(this);
            }
        }
    }

    @Override
    public E get(int index) {
        return snapshot.get(index);
    }

    @Override
    public int size() {
        return snapshot.size();
    }

    public E first() {
        return snapshot.get(0);
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
    }
}
