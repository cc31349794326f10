/*
 * Argument-free callback asking the implementer to open custom payments.
 */
package com.miderio.debtplanner.interfaces;

public interface OnOpenCustomPaymentListener {
    void openCustomPayments();
}
