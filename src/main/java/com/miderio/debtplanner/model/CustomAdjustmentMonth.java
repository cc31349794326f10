/*
 * Pairs display and stored month text; toString returns the display text.
 */
package com.miderio.debtplanner.model;

public class CustomAdjustmentMonth {
    public String spinnerMonth;
    public String dbMonth;

    public String toString() {
        return spinnerMonth;
    }
}
