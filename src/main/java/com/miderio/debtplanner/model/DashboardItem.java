/*
 * Data holder for one dashboard row, whose type string picks the kind of row; the no-argument
 * constructor sets type to "notify", the others take it from the caller.
 */
package com.miderio.debtplanner.model;

public class DashboardItem {
    public String status;
    public String balance;
    public String type;
    public int totalLimit;
    public long currentDebt;
    public long debtId;
    public String debtName;

    /**
     * No constructor fills these day and payment fields; callers assign them directly.
     */
    public String prettyDay;
    public String digitDay;
    public String debtPayment;

    public DashboardItem() {
        this.type = "notify";
    }

    public DashboardItem(String status, String balance, String type) {

        this.balance = balance;
        this.status = status;
        this.type = type;

    }

    public DashboardItem(String status, String balance, int totalLimit, long currentDebt, String type) {

        this.balance = balance;
        this.status = status;
        this.totalLimit = totalLimit;
        this.currentDebt = currentDebt;
        this.type = type;

    }
}
