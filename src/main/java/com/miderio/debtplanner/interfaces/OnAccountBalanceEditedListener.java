/*
 * Callback that hands the edited account balance to its implementer.
 */
package com.miderio.debtplanner.interfaces;

public interface OnAccountBalanceEditedListener {
    void onAccountBalanceEdited(double balance);
}
