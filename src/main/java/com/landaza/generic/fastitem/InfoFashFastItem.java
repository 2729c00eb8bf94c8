/*
 * A text row for one InfoFlash, which must be set before binding; its title and URL pass straight
 * through.
 */
package com.landaza.generic.fastitem;

import com.landaza.generic.R;
import com.landaza.generic.model.InfoFlash;
import com.landaza.generic.utils.StringUtils;

public class InfoFashFastItem extends TextRowFastItem<InfoFashFastItem> {
    private InfoFlash mInfoFlash;

    public InfoFashFastItem withInfoFlash(InfoFlash infoFlash) {
        mInfoFlash = infoFlash;
        return this;
    }

    @Override
    String getTitle() {
        return mInfoFlash.getTitle();
    }

    /**
     * The flash's date, then its text.
     */
    @Override
    String getText() {
        // An empty date gives just the text; otherwise the date and the text are joined by a
        // newline and show as two lines.
        return StringUtils.isEmpty(mInfoFlash.getDate()) ? mInfoFlash.getText() : mInfoFlash.getDate() + "\n" + mInfoFlash.getText();
    }

    @Override
    String getUrl() {
        return mInfoFlash.getUrl();
    }

    @Override
    public int getType() {
        return R.id.item_type_info_flash;
    }
}
