package com.miderio.debtplanner.interfaces;

public interface OnOpenManageDebtsListener {
    /**
     * Opens the debts screen; refresh asks for a reload.
     */
    void openDebts(boolean refresh);
}
