// Stand-in for Realm (io.realm), which runs only on Android's native libraries: see Realm.java.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T element);
}
