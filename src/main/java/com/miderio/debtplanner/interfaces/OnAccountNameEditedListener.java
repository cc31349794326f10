/*
 * Callback that hands the edited account name to its implementer.
 */
package com.miderio.debtplanner.interfaces;

public interface OnAccountNameEditedListener {
    void onAccountNameEdited(String name);
}
