package com.galmemex.schnopsn.iap;

import com.galmemex.schnopsn.json.JSONObject;

/**
 * Result of GameListener.purchaseProduct / restoreProducts. Result 1 means the purchase went through;
 * any other value counts as failed or cancelled.
 */
public interface IAPPurchaseFlowListener {

    void purchaseFinished(IAPProduct product, int purchaseResult);

    /** Form with the billing details (may be null); by default it forwards to the two-argument form. */
    default void purchaseFinished(IAPProduct product, int purchaseResult, JSONObject details) {
        purchaseFinished(product, purchaseResult);
    }

    /** Called after restoreProducts with the number of owned products found. */
    default void restoreFinished(long owned) {
    }

    /** Analytics fields the platform adds to its purchase log entries; null for none. */
    default JSONObject getAnalyticsContext() {
        return null;
    }
}
