/*
 * A text row fed by an optional HomePageHeader. While no header is set, every getter returns null,
 * so binding never dereferences a missing header.
 */
package com.landaza.generic.fastitem;

import com.landaza.generic.R;
import com.landaza.generic.model.HomePageHeader;

/**
 * The news tab's first row; it may have no header to show.
 */
public class HeaderFastItem extends TextRowFastItem<HeaderFastItem> {
    private HomePageHeader mHomePageHeader;

    /**
     * Passing null is allowed and clears any header set earlier.
     */
    public HeaderFastItem withHomePageHeader(HomePageHeader homePageHeader) {
        mHomePageHeader = homePageHeader;
        return this;
    }

    @Override
    String getTitle() {
        return mHomePageHeader == null ? null : mHomePageHeader.getTitle();
    }

    @Override
    String getText() {
        return mHomePageHeader == null ? null : mHomePageHeader.getText();
    }

    @Override
    String getUrl() {
        return mHomePageHeader == null ? null : mHomePageHeader.getUrl();
    }

    @Override
    public int getType() {
        return R.id.item_type_header;
    }
}
