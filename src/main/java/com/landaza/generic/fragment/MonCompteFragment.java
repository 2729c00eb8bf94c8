/*
 * Shows the account screen as a list of sections built from the locally stored user record,
 * followed by fixed rows for editing info, the legal pages, logout and the app version.
 * refreshData either switches the stateful view to NO_CONNECTION or lazily gets the user query
 * from RealmManager and attaches a change listener, so each later change to that result re-runs
 * dataToItems. dataToItems picks a view state from whether user rows exist and from
 * UserSyncManager's status, and only rebuilds the list once a sync has settled (OK or FAILED).
 * Local broadcasts for user-sync updates and connection changes, registered in onCreate and
 * removed in onDestroy, also lead to refreshData.
 */
package com.landaza.generic.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.fastadapter.IItem;
import com.landaza.generic.R;
import com.landaza.generic.fastitem.AppVersionFastItem;
import com.landaza.generic.fastitem.UserFastItem;
import com.landaza.generic.fastitem.UserLegalFastItem;
import com.landaza.generic.fastitem.UserLogoutFastItem;
import com.landaza.generic.fastitem.UserModifiyInfoFastItem;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.SyncCallback;
import com.landaza.generic.manager.BaseSyncManager;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.manager.DnsManager;
import com.landaza.generic.manager.EventLogManager;
import com.landaza.generic.manager.UserSyncManager;
import com.landaza.generic.model.Data;
import com.landaza.generic.model.User;
import com.landaza.generic.realm.RealmManager;
import com.landaza.generic.ui.StatefulView;
import com.landaza.generic.utils.StringUtils;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class MonCompteFragment extends RecyclerFragment implements StatefulView.StatefulViewListener {

    /**
     * Live query of users. It is null until refreshData runs while a user is connected, and logout
     * resets it to null so the next refreshData builds a new query and listener.
     */
    private RealmResults<User> mUserResult;
    /**
     * Click handler handed to the logout row by updateList. It asks for confirmation in a dialog,
     * and only the positive button logs out.
     */
    private View.OnClickListener logout = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The dialog builder needs a context, which is null while the fragment is detached.
            if (getContext()==null)
                return;
            MaterialDialog.SingleButtonCallback onPositive = new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    // Detaching the Realm listener and dropping the result before logout keeps
                    // further Realm changes from reaching dataToItems. It also makes refreshData
                    // create a fresh query after the next login.
                    if (mUserResult != null) {
                        mUserResult.removeAllChangeListeners();
                        mUserResult = null;
                    }
                    mItemAdapter.clear();

                    // When the connection is mandatory, only logOut is called. Otherwise the user
                    // is logged out without the login page, and USER_CONNECTION_CHANGED is
                    // broadcast locally, which mConnectionReceiver in this fragment turns into
                    // refreshData.
                    if (ConnectionManager.isConnectionMandatory(getActivity())) {
                        ConnectionManager.logOut(getActivity());
                    } else {
                        ConnectionManager.logOutWithoutShowingLoginPage(getActivity());
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(ConnectionManager.USER_CONNECTION_CHANGED));
                    }
                }
            };
            new MaterialDialog.Builder(getContext())
                    .title(R.string.myProfile_logout_title)
                    .content(R.string.myProfile_logout_message)
                    .positiveText(R.string.myProfile_logout_confirmation)
                    .positiveColorRes(android.R.color.holo_red_light)
                    .negativeText(R.string.common_cancel)
                    .onPositive(onPositive)
                    .show();
        }
    };

    /**
     * Created from the context in onCreate and handed to each UserFastItem that updateList builds.
     */
    private LayoutInflater mLayoutInflater;
    private BroadcastReceiver mSyncStatusReceiver;
    private BroadcastReceiver mConnectionReceiver;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutInflater = LayoutInflater.from(getContext());
        // Re-evaluates the screen on every USER_SYNC_UPDATE broadcast.
        mSyncStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshData();
            }
        };
        mConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // mStatefulView is only assigned once onCreateView has run, so connection changes
                // that arrive before the view exists are ignored.
                if (mStatefulView != null) {
                    refreshData();
                }
            }
        };
        // Registered in onCreate rather than onResume, so both receivers stay active while the
        // fragment is paused or hidden, until onDestroy.
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(mSyncStatusReceiver, new IntentFilter(UserSyncManager.USER_SYNC_UPDATE));
            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(mConnectionReceiver, new IntentFilter(ConnectionManager.USER_CONNECTION_CHANGED));
        }
    }

    @Override
    public void onDestroy() {
        if (getContext() != null) {
            if (mSyncStatusReceiver != null) {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mSyncStatusReceiver);
                mSyncStatusReceiver = null;
            }
            if (mConnectionReceiver != null) {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mConnectionReceiver);
                mConnectionReceiver = null;
            }
        }
        // Removes the Realm listener so no change callback reaches a destroyed fragment; unlike
        // logout, the field itself is kept.
        if (mUserResult != null) {
            mUserResult.removeAllChangeListeners();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fragment is its own stateful-view listener, and onConnectionBtnClick below handles
        // that view's connection button.
        mStatefulView.setListener(this);
    }

    @NonNull
    @Override
    public String getTitle() {
        // getString throws when the fragment is not attached, so an empty title is returned in
        // that case.
        return isAdded() ? getString(R.string.tabBar_title_myAccount) : "";
    }

    @Override
    public void refreshData() {
        if (getContext() == null) {
            return;
        }
        // With no connected user, NO_CONNECTION is shown and Realm is not queried.
        if (!ConnectionManager.isUserConnected(getContext())) {
            mStatefulView.setState(StatefulView.State.NO_CONNECTION);
        } else {
            // The query and its listener are created only once; later calls reuse them and just
            // recompute the items.
            if (mUserResult == null) {
                mUserResult = RealmManager.getUser();
                mUserResult.addChangeListener(new RealmChangeListener<RealmResults<User>>() {
                    @Override
                    public void onChange(@NonNull RealmResults<User> element) {
                        dataToItems();
                    }
                });
            }
            dataToItems();
        }
    }

    @Override
    protected void initSwipeRefresh() {
        // Replaces the base pull-to-refresh, which calls refreshData directly, with a forced user
        // sync (the true argument). The list itself is redrawn by the Realm listener or the sync
        // receiver; this callback only handles the failure toast and stops the spinner.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                UserSyncManager.getInstance().synchronize(getActivity(), true, new SyncCallback() {
                    @Override
                    public void updateUI() {
                        // updateUI may arrive after the fragment was detached, and then it touches
                        // no views.
                        if (!isAdded()) {
                            return;
                        }
                        // A failed sync while data is already on screen keeps the list and only
                        // shows a short toast.
                        if (UserSyncManager.getInstance().getSyncStatus() == BaseSyncManager.SyncStatus.FAILED && mStatefulView.getState() == StatefulView.State.DATA) {
                            Toast.makeText(getContext(), R.string.networking_noInternet_message, Toast.LENGTH_SHORT).show();
                        }
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }

    @Override
    public int getPlaceHolderDrawableRes() {
        return R.drawable.ic_mon_compte_new;
    }

    @Override
    public boolean withDivider() {
        return true;
    }

    /**
     * Decides the visible state. Example: a connected user with no stored row gives EMPTY when the
     * status is OK, ERROR when it is FAILED, and LOADING when it is IN_PROGRESS without the swipe
     * spinner. With a stored row and status IN_PROGRESS, nothing changes and the current list
     * stays.
     */
    @Override
    public void dataToItems() {
        if (getContext() == null) {
            return;
        }
        // A signed-out user also passes this test, so once sync has settled they get only the
        // fixed rows, with no profile sections.
        if ((mUserResult != null && !mUserResult.isEmpty()) || !ConnectionManager.isUserConnected(getContext())) {
            if (UserSyncManager.getInstance().getSyncStatus() == BaseSyncManager.SyncStatus.OK || UserSyncManager.getInstance().getSyncStatus() == BaseSyncManager.SyncStatus.FAILED) {
                updateList();
            }
        } else if (UserSyncManager.getInstance().getSyncStatus() == BaseSyncManager.SyncStatus.OK) {
            mStatefulView.setState(StatefulView.State.EMPTY);
        } else if (UserSyncManager.getInstance().getSyncStatus() == BaseSyncManager.SyncStatus.FAILED) {
            mStatefulView.setState(StatefulView.State.ERROR);
        } else if (UserSyncManager.getInstance().getSyncStatus() == BaseSyncManager.SyncStatus.IN_PROGRESS && !mSwipeRefreshLayout.isRefreshing()) {
            mStatefulView.setState(StatefulView.State.LOADING);
        }
    }

    /**
     * Rebuilds the whole list on each call. Identifiers count from 0 in insertion order. Example:
     * if only "my profile" and "contact me" are non-empty, they get 0 and 1, then the edit row
     * gets 2, legal 3, logout 4 and version 5.
     */
    private void updateList() {
        List<IItem> items = new ArrayList<>();
        long id = 0;
        if (mUserResult != null && !mUserResult.isEmpty()) {
            // Only the first user in the result is displayed.
            User user = mUserResult.first();
            if (user != null) {
                List<Data> profilList = new ArrayList<>();
                profilList.add(new Data(user.getCivilityFirstNameAndLastName()));
                profilList.add(new Data(user.getBirthdateString(getContext())));
                // A section is added only when at least one of its entries has non-empty text (see
                // isSectionEmpty). Each user section below follows the same rule.
                if (!isSectionEmpty(profilList)) {
                    items.add(new UserFastItem().withInflater(mLayoutInflater).withTitle(getString(R.string.user_sectionTitle_myProfile)).withData(profilList).withIdentifier(id++));
                }
                List<Data> contactInfoList = new ArrayList<>();
                contactInfoList.add(new Data(user.getAddresses()));
                contactInfoList.add(new Data(user.getCityAndZip()));
                if (!isSectionEmpty(contactInfoList)) {
                    items.add(new UserFastItem().withInflater(mLayoutInflater).withTitle(getString(R.string.user_sectionTitle_contactInformation)).withData(contactInfoList).withIdentifier(id++));
                }
                List<Data> companyList = new ArrayList<>();
                companyList.add(new Data(user.getStatut()));
                companyList.add(new Data(user.getSite()));
                companyList.add(new Data(user.getService()));
                if (!isSectionEmpty(companyList)) {
                    items.add(new UserFastItem().withInflater(mLayoutInflater).withTitle(getString(R.string.user_sectionTitle_myCompany)).withData(companyList).withIdentifier(id++));
                }
                List<Data> familyList = new ArrayList<>();
                familyList.add(new Data(user.getSituation()));
                familyList.add(new Data(user.getRighString(getContext())));
                familyList.add(new Data(user.getChildString(getContext())));
                if (!isSectionEmpty(familyList)) {
                    items.add(new UserFastItem().withInflater(mLayoutInflater).withTitle(getString(R.string.user_sectionTitle_myFamilly)).withData(familyList).withIdentifier(id++));
                }
                List<Data> contactList = new ArrayList<>();
                contactList.add(new Data(getString(R.string.user_workPhone_title), user.getWorkPhone()));
                contactList.add(new Data(getString(R.string.user_personalPhone_title), user.getPersonalPhone()));
                contactList.add(new Data(getString(R.string.user_cellPhone_title), user.getMobilePhone()));
                contactList.add(new Data(getString(R.string.user_workEmail_title), user.getWorkEmail()));
                contactList.add(new Data(getString(R.string.user_personalEmail_title), user.getPersonalEmail()));
                if (!isSectionEmpty(contactList)) {
                    items.add(new UserFastItem().withInflater(mLayoutInflater).withTitle(getString(R.string.user_sectionTitle_contactMe)).withData(contactList).withIdentifier(id++));
                }
            }
        }

        // The rows from here on are added whether or not a user row exists.
        UserModifiyInfoFastItem userModifiyInfoFastItem = new UserModifiyInfoFastItem();
        userModifiyInfoFastItem.withOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress overlay stays up while DnsManager resolves the URL, and both
                // callbacks hide it again.
                showLoading(true);
                DnsManager.getInstance().findUrlFromDns(getContext(), DnsManager.MY_ACCOUNT_URL, new GetUrlCallback() {
                    @Override
                    public void onUrlFound(String myAccountUrl) {
                        showLoading(false);
                        EventLogManager.INSTANCE.logWorkCouncilWebsite(myAccountUrl);
                        // Passing false for shouldPass makes openWebView append the token
                        // parameters to the resolved URL.
                        openWebView("", myAccountUrl, false);
                    }

                    @Override
                    public void onError(String error) {
                        showLoading(false);
                        Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        items.add(userModifiyInfoFastItem.withIdentifier(id++));


        UserLegalFastItem userLegalFastItem = new UserLegalFastItem();
        userLegalFastItem.withPrivacyClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoading(true);
                // Privacy and terms both resolve SERVER_URL and append a path taken from string
                // resources.
                DnsManager.getInstance().findUrlFromDns(getContext(), DnsManager.SERVER_URL, new GetUrlCallback() {
                    @Override
                    public void onUrlFound(String serverUrl) {
                        showLoading(false);
                        openWebView(getString(R.string.my_account_privacy_policy_row), serverUrl + getString(R.string.my_account_privacy_policy_path), false);
                    }

                    @Override
                    public void onError(String error) {
                        showLoading(false);
                        Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).withTermsClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoading(true);
                DnsManager.getInstance().findUrlFromDns(getContext(), DnsManager.SERVER_URL, new GetUrlCallback() {
                    @Override
                    public void onUrlFound(String serverUrl) {
                        showLoading(false);
                        openWebView(getString(R.string.my_account_terms_and_condition_row), serverUrl + getString(R.string.my_account_terms_and_condition_path), false);
                    }

                    @Override
                    public void onError(String error) {
                        showLoading(false);
                        Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        items.add(userLegalFastItem.withIdentifier(id++));

        UserLogoutFastItem userLogoutFastItem = new UserLogoutFastItem();
        userLogoutFastItem.withLogout(logout);
        items.add(userLogoutFastItem.withIdentifier(id++));

        AppVersionFastItem appVersionFastItem = new AppVersionFastItem();
        items.add(appVersionFastItem.withIdentifier(id++));

        // The new list replaces the adapter's entire previous content.
        mItemAdapter.setNewList(items);

        // setState is only called when the state actually changes, so repeated Realm updates leave
        // a DATA view as it is.
        if (mStatefulView.getState() != StatefulView.State.DATA) {
            mStatefulView.setState(StatefulView.State.DATA);
        }
    }

    @Override
    public String comingFrom() {
        // Passed by openWebView to WebViewActivity as the origin of the page.
        return "coming.from.account";
    }

    @Override
    public boolean needRetrieveConnectionManager() {
        // Returning false here and in needTimerRefresh means RecyclerFragment builds no
        // reconnection or timer helper for this screen; refreshes come from the receivers, Realm
        // and the swipe gesture instead.
        return false;
    }

    @Override
    public boolean needTimerRefresh() {
        return false;
    }

    @Override
    public void onConnectionBtnClick() {
        // mListener is only set through setListener; null is passed as the argument of the login
        // call.
        mListener.callLoginForResult(null);
    }

    /**
     * mLoadingView is null until onCreateView has run, and the call does nothing then.
     */
    private void showLoading(boolean display) {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(display ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns true only when every entry's text is empty per StringUtils.isEmpty, and also for an
     * empty list. Example: texts "" and "Paris" give false, so that section is shown.
     */
    private boolean isSectionEmpty(List<Data> dataList) {
        boolean isSectionEmpty = true;
        for (Data data : dataList) {
            isSectionEmpty = isSectionEmpty && StringUtils.isEmpty(data.getText());
        }
        return isSectionEmpty;
    }
}
