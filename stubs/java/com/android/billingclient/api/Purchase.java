// Stand-in for Play Billing's Purchase; only tests create one (see unnamed.BillingClientWrapper.recordPurchaseForTests).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String purchaseToken = UUID.randomUUID().toString();
    private final List<String> products;
    private final long purchaseTime = System.currentTimeMillis();
    private final long expireTime;
    private boolean acknowledged;

    public Purchase(String productId, boolean subscription) {
        products = Collections.singletonList(productId);
        expireTime = subscription ? purchaseTime + 30L * 24 * 60 * 60 * 1000 : 0;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Always PURCHASED in this stub, unlike Play Billing, where a pending purchase reports
     * PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public List<String> getProducts() {
        return products;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void acknowledge() {
        acknowledged = true;
    }
}
