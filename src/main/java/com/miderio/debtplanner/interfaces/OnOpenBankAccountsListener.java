package com.miderio.debtplanner.interfaces;

public interface OnOpenBankAccountsListener {
    /**
     * Opens the bank accounts screen; refresh asks for a reload.
     */
    void openBanking(boolean refresh);
}
