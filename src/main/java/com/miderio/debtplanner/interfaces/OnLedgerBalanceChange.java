/*
 * Callback that pushes a new account balance value to its implementer.
 */
package com.miderio.debtplanner.interfaces;

public interface OnLedgerBalanceChange {
    void setAccountBalance(double balance);
}
