/*
 * Static helpers that read and write Order and User objects in the default Realm. Each write runs
 * as a synchronous transaction on the default instance of the calling thread, and each query
 * returns results that follow later changes to the store. Saves replace stored objects that share
 * a primary key.
 */
package com.landaza.generic.realm;

import com.landaza.generic.model.Order;
import com.landaza.generic.model.User;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

/**
 * The local store of orders and the user. Queries return live results.
 */
public class RealmManager {

    public static Realm getRealmSharedInstance() {
        // The default configuration's Realm for the calling thread; every helper below goes
        // through it.
        return Realm.getDefaultInstance();
    }

    public static void saveOrder(final List<Order> orders) {
        // executeTransaction returns once the change is committed, and cancels the whole
        // transaction if execute throws.
        getRealmSharedInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Replaces stored orders with the same orderNumber and adds the rest; stored
                // orders absent from the list are kept.
                realm.insertOrUpdate(orders);
            }
        });
    }

    public static void deleteOrders() {
        getRealmSharedInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Removes every Order and leaves the User untouched.
                realm.delete(Order.class);
            }
        });
    }

    public static RealmResults<Order> getOrders() {
        // Unfiltered findAll: every stored order, given as empty results rather than null when
        // none are saved.
        return getRealmSharedInstance().where(Order.class).findAll();
    }

    public static void saveUser(final User user) {
        getRealmSharedInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Replaces the stored user that has the same id.
                realm.insertOrUpdate(user);
            }
        });
    }

    public static void deleteUser() {
        getRealmSharedInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.delete(User.class);
            }
        });
    }

    public static RealmResults<User> getUser() {
        // Returned as results, not a single user; they are empty when no user is saved.
        return getRealmSharedInstance().where(User.class).findAll();
    }

    public static void deleteAll() {
        getRealmSharedInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Clears every class in the Realm, orders and users alike.
                realm.deleteAll();
            }
        });
    }
}
