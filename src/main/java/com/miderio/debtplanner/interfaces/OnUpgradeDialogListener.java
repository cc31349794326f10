/*
 * Argument-free callback asking the implementer to open the upgrade dialog.
 */
package com.miderio.debtplanner.interfaces;

public interface OnUpgradeDialogListener {
    void openUpgradeDialog();
}
