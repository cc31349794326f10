/*
 * Holds one adjustment amount tied to a debt and a month string.
 */
package com.miderio.debtplanner.model;

public class CustomAdjustment {
    public double amount;
    public long id;
    public int debt_id;
    public String month;
    public boolean isPersistent = false;
    public int persistent = 0;
    public int replace_in_full = 1;
    public int is_expense = 0;
    public long timestamp;
    public double raw_amount = 0;

    public String getMonth() {

        // Splits on a literal "| "; for "A| B" it keeps "A" in month and sets isPersistent,
        // changing both fields.
        String[] monthSplit = month.split("\\| ");


        if (monthSplit.length > 1) {
            month = monthSplit[0];
            isPersistent = true;

        }

        return month;
    }
}
