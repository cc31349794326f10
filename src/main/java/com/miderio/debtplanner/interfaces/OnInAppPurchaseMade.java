/*
 * Callback that reports a purchase identifier together with its PurchaseResult.
 */
package com.miderio.debtplanner.interfaces;

import com.miderio.debtplanner.model.PurchaseResult;

public interface OnInAppPurchaseMade {
    void onInAppPurchase(String id, PurchaseResult result);
}
