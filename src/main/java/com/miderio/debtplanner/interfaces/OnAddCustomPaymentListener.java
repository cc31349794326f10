/*
 * Callback taking no arguments; implementers react to an added custom payment.
 */
package com.miderio.debtplanner.interfaces;

public interface OnAddCustomPaymentListener {
    void onCustomPaymentAdded();
}
