/*
 * An order read from the orders API and stored in Realm under its number, together with its
 * products. getOrderName gives the display title, falling back to a localized title built from the
 * number when the name is blank.
 */
package com.landaza.generic.model;

import android.content.Context;

import com.landaza.generic.R;
import com.landaza.generic.utils.StringUtils;

import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

public class Order {
    /**
     * The key RealmManager.saveOrder's insertOrUpdate matches on, so a synced order replaces the
     * stored one with the same number.
     */
    @PrimaryKey
    private String orderNumber;
    private String name;
    private String date;
    private String url;
    /**
     * Starts as an empty list, so an answer without products reads as none.
     */
    private List<Product> products = new ArrayList<>();

    public String getOrderNumber() {
        return orderNumber;
    }

    /**
     * An order without a name is titled by its number.
     */
    public String getOrderName(Context context) {
        // A name that is null or blank, such as "  ", gives the myFiles_order_title string
        // formatted with the order number.
        return StringUtils.isEmpty(name) ? context.getString(R.string.myFiles_order_title, orderNumber) : name;
    }

    public String getDate() {
        return date;
    }

    public String getUrl() {
        return url;
    }

    public List<Product> getProducts() {
        return products;
    }
}
