/*
 * Argument-free callback the implementer receives after a money transfer.
 */
package com.miderio.debtplanner.interfaces;

public interface OnTransferMoneyListener {
    void onMoneyTransferred();
}
