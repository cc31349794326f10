/*
 * Callback taking no arguments; implementers react to an added ledger account.
 */
package com.miderio.debtplanner.interfaces;

public interface OnAddLedgerAccountListener {
    void onLedgerAccountAdded();
}
