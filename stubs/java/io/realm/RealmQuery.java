// Stand-in for Realm (io.realm), which runs only on Android's native libraries: see Realm.java.
package io.realm;

public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * Every stored object of the class, in insertion order, as live results.
     */
    public RealmResults<E> findAll() {
        return realm.track(new RealmResults<>(realm, clazz));
    }
}
