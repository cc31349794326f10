/*
 * Callback that passes a Debt object back to its implementer.
 */
package com.miderio.debtplanner.interfaces;

import com.miderio.debtplanner.model.Debt;

public interface OnDebtManagedListener {
    void onDebtManaged(Debt debt);
}
