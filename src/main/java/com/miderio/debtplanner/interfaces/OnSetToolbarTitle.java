package com.miderio.debtplanner.interfaces;

public interface OnSetToolbarTitle {
    /**
     * Sets the toolbar to name, alongside the given ledger count.
     */
    void setTitle(String name, int ledgerCount);
}
