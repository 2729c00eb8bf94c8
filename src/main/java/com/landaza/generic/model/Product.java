/*
 * A product of an order: its label and the list of ticket URLs to download, empty when the answer
 * has none.
 */
package com.landaza.generic.model;

import java.util.ArrayList;
import java.util.List;

public class Product {
    private String label;
    private List<String> downloadEBilletsUrls = new ArrayList<>();

    public String getLabel() {
        return label;
    }

    public List<String> getDownloadEBilletsUrls() {
        return downloadEBilletsUrls;
    }
}
