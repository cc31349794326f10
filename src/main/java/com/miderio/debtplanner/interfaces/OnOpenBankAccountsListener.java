package com.miderio.debtplanner.interfaces;

public interface OnOpenBankAccountsListener {
    /**
     * Opens the bank accounts screen; on a tablet it is put on the back stack.
     */
    void openBanking(boolean isTablet);
}
