/*
 * Purchase outcome with a message; the package-private constructor starts everything empty or
 * false.
 */
package com.miderio.debtplanner.model;

public class PurchaseResult {
    public String message;
    public boolean result;
    public boolean cancel;

    PurchaseResult() {
        this.message = "";
        this.result = false;
        this.cancel = false;
    }
}
