/*
 * Base of each main-screen tab: a subclass gives a non-null title, reloads its data on refreshData
 * and takes a listener to report to.
 */
package com.landaza.generic.fragment;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.landaza.generic.interfaces.FragmentListener;

/**
 * A tab of the main screen.
 */
public abstract class BaseFragment extends Fragment {

    @NonNull
    public abstract String getTitle();

    public abstract void refreshData();

    public abstract void setListener(@NonNull FragmentListener listener);
}
