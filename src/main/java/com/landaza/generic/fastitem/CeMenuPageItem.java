/*
 * A text row for one CeMenuPage, which must be set before binding. Its title, page URL and pass
 * flag come from the page, and it never has text.
 */
package com.landaza.generic.fastitem;

import com.landaza.generic.R;
import com.landaza.generic.model.CeMenuPage;

public class CeMenuPageItem extends TextRowFastItem<CeMenuPageItem> {
    private CeMenuPage mCeMenuPage;

    public CeMenuPageItem withCeMenuPage(CeMenuPage ceMenuPage) {
        mCeMenuPage = ceMenuPage;
        return this;
    }

    @Override
    String getTitle() {
        return mCeMenuPage.getTitle();
    }

    @Override
    String getText() {
        return null;
    }

    @Override
    String getUrl() {
        return mCeMenuPage.getUrl();
    }

    @Override
    boolean shouldPass() {
        return mCeMenuPage.isShouldPass();
    }

    @Override
    public int getType() {
        return R.id.item_type_ce_menu_page;
    }
}
