package com.miderio.debtplanner.interfaces;

public interface OnOpenManageDebtsListener {
    /**
     * Opens the debts screen; on a tablet it is added over the current screen.
     */
    void openDebts(boolean isTablet);
}
