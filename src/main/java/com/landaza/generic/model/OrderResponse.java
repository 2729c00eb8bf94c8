/*
 * Orders answer; the commandes list starts empty, so an answer without that key reads as no
 * orders.
 */
package com.landaza.generic.model;

import java.util.ArrayList;
import java.util.List;

public class OrderResponse {
    private List<Order> commandes = new ArrayList<>();

    public List<Order> getCommandes() {
        return commandes;
    }
}
