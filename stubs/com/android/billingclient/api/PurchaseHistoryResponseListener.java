/*
 * Stand-in for Google Play Billing, which no registry serves here: only the members this app
 * calls. It answers unpaid; only a test's own code may add a purchase to it.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList);
}
