/*
 * Hosts the tabs. On a fresh start, one fragment per bottom-bar menu entry is added to a single
 * container, tagged with its menu item id, and all but the first are hidden. Switching tabs shows
 * the fragment whose tag matches, hides the rest and takes the title from the shown one. The
 * activity is every fragment's FragmentListener and opens LoginActivity for a result. A successful
 * login broadcasts USER_CONNECTION_CHANGED and starts the syncs.
 */
package com.landaza.generic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.landaza.generic.BuildConfig;
import com.landaza.generic.R;
import com.landaza.generic.fragment.ActuFragment;
import com.landaza.generic.fragment.BaseFragment;
import com.landaza.generic.fragment.MesDossiersFragment;
import com.landaza.generic.fragment.MonCeFragment;
import com.landaza.generic.fragment.MonCompteFragment;
import com.landaza.generic.interfaces.FragmentListener;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.manager.OrderSyncManager;
import com.landaza.generic.manager.UserSyncManager;

/**
 * The four tabs, switched by the bottom bar. The orders tab exists only with SUPPORT_MY_ORDER.
 */
public class MainActivity extends BaseActivity implements FragmentListener {
    private static final int REQUEST_LOGIN = 1;

    private BottomNavigationView mNavigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mNavigation = findViewById(R.id.main_navigation);
        mNavigation.inflateMenu(R.menu.tabs);
        // The item is removed before the fragments are built, so the loop below never creates the
        // orders fragment.
        if (!BuildConfig.SUPPORT_MY_ORDER) {
            mNavigation.getMenu().removeItem(R.id.tab_files);
        }

        FragmentManager manager = getSupportFragmentManager();
        // After a recreation the fragment manager restores the tabs itself, so they are added only
        // on a fresh start; adding them again would give duplicates with the same tags.
        if (savedInstanceState == null) {
            // Started before the tabs, so they open on the sync's LOADING state.
            if (ConnectionManager.isUserConnected(this)) {
                startSyncs();
            }
            FragmentTransaction transaction = manager.beginTransaction();
            for (int i = 0; i < mNavigation.getMenu().size(); i++) {
                int tab = mNavigation.getMenu().getItem(i).getItemId();
                Fragment fragment = newTab(tab);
                // The tag is the menu id as decimal text, and showTab finds the fragment through
                // the same String.valueOf conversion.
                transaction.add(R.id.main_container, fragment, String.valueOf(tab));
                if (i > 0) {
                    transaction.hide(fragment);
                }
            }
            // commitNow makes the added fragments visible to getFragments at once, which the loop
            // below depends on.
            transaction.commitNow();
        }
        // Runs on both fresh and restored starts, because restored fragments are new instances
        // without a listener; the one visible tab supplies the title.
        for (Fragment fragment : manager.getFragments()) {
            ((BaseFragment) fragment).setListener(this);
            if (!fragment.isHidden()) {
                setTitle(((BaseFragment) fragment).getTitle());
            }
        }

        mNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                showTab(item.getItemId());
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkAppVersion();
    }

    public void showTab(int tab) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for (Fragment fragment : manager.getFragments()) {
            // Every fragment with another tag is hidden, so one tab shows when the id matches a
            // menu entry, and an unknown id hides them all.
            if (fragment.getTag().equals(String.valueOf(tab))) {
                transaction.show(fragment);
                setTitle(((BaseFragment) fragment).getTitle());
            } else {
                transaction.hide(fragment);
            }
        }
        transaction.commitNow();
        // The options menu is rebuilt so that menu entries from the newly hidden fragments are
        // dropped and those of the shown fragment appear.
        invalidateOptionsMenu();
    }

    private Fragment newTab(int tab) {
        if (tab == R.id.tab_news) {
            return new ActuFragment();
        } else if (tab == R.id.tab_ce) {
            return new MonCeFragment();
        } else if (tab == R.id.tab_files) {
            return new MesDossiersFragment();
        }
        // Any id not matched above falls back to MonCompteFragment.
        return new MonCompteFragment();
    }

    private void startSyncs() {
        UserSyncManager.getInstance().synchronize(this, false, null);
        if (BuildConfig.SUPPORT_MY_ORDER) {
            OrderSyncManager.getInstance().synchronize(this, false, null);
        }
    }

    @Override
    public void callLoginForResult(String source) {
        startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled login leaves the connection unchanged, so nothing is broadcast or synced.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ConnectionManager.USER_CONNECTION_CHANGED));
            startSyncs();
        }
    }
}
