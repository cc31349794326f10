/*
 * Callback passing the Debt on which a payment was recorded.
 */
package com.miderio.debtplanner.interfaces;

import com.miderio.debtplanner.model.Debt;

public interface OnRecordPaymentListener {
    void onPaymentRecorded(Debt debt);
}
