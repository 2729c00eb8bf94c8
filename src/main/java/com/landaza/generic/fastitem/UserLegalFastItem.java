/*
 * A row of the account tab with two click targets, privacy and terms, each wired to the listener
 * given through its own chained setter. bindView applies both listeners on every bind, so a
 * recycled view always takes this item's listeners.
 */
package com.landaza.generic.fastitem;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.landaza.generic.R;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.List;

/**
 * The privacy policy and terms rows.
 */
public class UserLegalFastItem extends AbstractItem<UserLegalFastItem, UserLegalFastItem.ViewHolder> {
    private View.OnClickListener mPrivacyClick;
    private View.OnClickListener mTermsClick;

    public UserLegalFastItem withPrivacyClick(View.OnClickListener privacyClick) {
        mPrivacyClick = privacyClick;
        return this;
    }

    public UserLegalFastItem withTermsClick(View.OnClickListener termsClick) {
        mTermsClick = termsClick;
        return this;
    }

    @Override
    public int getType() {
        return R.id.item_type_user_legal;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_user_legal;
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    @Override
    public void bindView(ViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);
        // A null listener is set as it stands and replaces any earlier one, while
        // setOnClickListener still marks the view clickable.
        holder.privacy.setOnClickListener(mPrivacyClick);
        holder.terms.setOnClickListener(mTermsClick);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final View privacy;
        final View terms;

        ViewHolder(View view) {
            super(view);
            // Both views are looked up once per holder and reused on every bind.
            privacy = view.findViewById(R.id.legal_privacy);
            terms = view.findViewById(R.id.legal_terms);
        }
    }
}
