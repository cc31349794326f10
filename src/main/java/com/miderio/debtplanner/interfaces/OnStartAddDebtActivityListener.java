/*
 * Argument-free callback asking the implementer to open the add-debt screen.
 */
package com.miderio.debtplanner.interfaces;

public interface OnStartAddDebtActivityListener {
    void openAddDebtActivity();
}
