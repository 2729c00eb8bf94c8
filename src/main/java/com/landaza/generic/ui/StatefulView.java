/*
 * A placeholder laid over a list: setDataView gives it the list, and setState picks which of the
 * two is visible and fills the spinner, image, title, subtitle and button for the state. The
 * drawables and texts for the empty, error and no-connection states are set beforehand and read
 * only by the next setState. An optional SwipeRefreshLayout has its spinner stopped whenever a
 * result state is set, and the button's tap goes to the listener.
 */
package com.landaza.generic.ui;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.landaza.generic.R;

/**
 * Shows a list's data view, or in its place a loading spinner, an empty or error placeholder, or
 * the no-connection message with its login button.
 */
public class StatefulView extends FrameLayout {

    /**
     * DATA hides this view and shows the data view; every other state hides the data view and
     * shows this one.
     */
    public enum State {
        LOADING,
        DATA,
        EMPTY,
        ERROR,
        NO_CONNECTION
    }

    /**
     * Told when the button shown in NO_CONNECTION is tapped; with no listener set the tap does
     * nothing.
     */
    public interface StatefulViewListener {
        void onConnectionBtnClick();
    }

    private final View mProgress;
    private final View mMessage;
    private final ImageView mImage;
    private final TextView mTitle;
    private final TextView mSubtitle;
    private final View mButton;

    /**
     * Set to LOADING by the constructor, so it is never null after construction.
     */
    private State mState;
    /**
     * While null, setState changes only this view's own children.
     */
    private View mDataView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private StatefulViewListener mListener;
    /**
     * Drawable ids and the texts below are read only inside setState, so a change shows up on the
     * next setState call, not at once.
     */
    private int mErrorDrawable;
    private int mEmptyDrawable;
    private String mErrorTitle;
    private String mEmptyTitle;
    private String mNoConnectionTitle;
    private String mNoConnectionSubtitle;

    public StatefulView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attached to this FrameLayout, so the inflated children become its own and the lookups
        // below find them.
        LayoutInflater.from(context).inflate(R.layout.view_stateful, this, true);
        mProgress = findViewById(R.id.stateful_progress);
        mMessage = findViewById(R.id.stateful_message);
        mImage = findViewById(R.id.stateful_image);
        mTitle = findViewById(R.id.stateful_title);
        mSubtitle = findViewById(R.id.stateful_subtitle);
        mButton = findViewById(R.id.stateful_button);
        mButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onConnectionBtnClick();
                }
            }
        });
        // The view starts out with the spinner until a caller sets another state.
        setState(State.LOADING);
    }

    public State getState() {
        return mState;
    }

    /**
     * Any state but LOADING is a result, so it ends the swipe spinner.
     */
    public void setState(State state) {
        mState = state;
        if (mDataView != null) {
            // Only DATA shows the list; LOADING, EMPTY, ERROR and NO_CONNECTION all hide it.
            mDataView.setVisibility(state == State.DATA ? VISIBLE : GONE);
        }
        if (state != State.LOADING && mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        // The view removes itself from layout in DATA so it takes no space over the list.
        setVisibility(state == State.DATA ? GONE : VISIBLE);
        mProgress.setVisibility(state == State.LOADING ? VISIBLE : GONE);
        mMessage.setVisibility(state == State.LOADING ? GONE : VISIBLE);
        mImage.setVisibility(state == State.EMPTY || state == State.ERROR ? VISIBLE : GONE);
        // The image is set even when hidden: LOADING and NO_CONNECTION load the error drawable
        // into an invisible image.
        mImage.setImageResource(state == State.EMPTY ? mEmptyDrawable : mErrorDrawable);
        // EMPTY and ERROR use their own titles; every other state gets the no-connection title,
        // which in LOADING stays unseen because the message block is hidden.
        mTitle.setText(state == State.EMPTY ? mEmptyTitle : state == State.ERROR ? mErrorTitle : mNoConnectionTitle);
        mSubtitle.setVisibility(state == State.NO_CONNECTION ? VISIBLE : GONE);
        // The subtitle text is always refreshed but shown only in NO_CONNECTION.
        mSubtitle.setText(mNoConnectionSubtitle);
        mButton.setVisibility(state == State.NO_CONNECTION ? VISIBLE : GONE);
    }

    public void setDataView(View dataView) {
        mDataView = dataView;
        // Re-applies the current state so the new data view's visibility matches at once; a view
        // attached while LOADING is hidden straight away.
        setState(mState);
    }

    public void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        // Does not change the spinner itself; the next setState with a result state stops it.
        mSwipeRefreshLayout = swipeRefreshLayout;
    }

    public void setListener(StatefulViewListener listener) {
        mListener = listener;
    }

    public void setErrorDrawable(@DrawableRes int errorDrawable) {
        mErrorDrawable = errorDrawable;
    }

    public void setErrorTitle(String errorTitle) {
        mErrorTitle = errorTitle;
    }

    public void setEmptyDrawable(@DrawableRes int emptyDrawable) {
        mEmptyDrawable = emptyDrawable;
    }

    public void setEmptyTitle(String emptyTitle) {
        mEmptyTitle = emptyTitle;
    }

    public void setNoConnectionTitle(String noConnectionTitle) {
        mNoConnectionTitle = noConnectionTitle;
    }

    public void setNoConnectionSubtitle(String noConnectionSubtitle) {
        mNoConnectionSubtitle = noConnectionSubtitle;
    }
}
