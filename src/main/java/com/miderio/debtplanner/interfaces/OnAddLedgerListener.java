package com.miderio.debtplanner.interfaces;

import com.miderio.debtplanner.model.Ledger;

public interface OnAddLedgerListener {
    /**
     * Passes the saved entry, the account's new balance, whether the list is reloaded (a new
     * entry) and the change in the entry's amount.
     */
    void onLedgerAdded(Ledger ledger, double newBalance, boolean reload, double difference);
}
