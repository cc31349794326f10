package com.miderio.debtplanner.interfaces;

import com.miderio.debtplanner.model.Ledger;

public interface OnAddLedgerListener {
    /**
     * Passes the new entry plus the balance and connect values together.
     */
    void onLedgerAdded(Ledger ledger, double balance, boolean can_connect, double connect_value);
}
