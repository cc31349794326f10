/*
 * Row values for one debt in a planner month, mostly held as text.
 */
package com.miderio.debtplanner.model;

public class PlannerMonthDebt {
    public String name;
    public String balance;
    public String fees;
    public String principal;
    public String payment;
    public String addedExpense;
    public boolean isCustomPayment;
    public long debt_id;
    public boolean isSummary;

    /**
     * Starts text fields empty and flags false, but addedExpense is left null.
     */
    public PlannerMonthDebt() {
        this.name = "";
        this.balance = "";
        this.fees = "";
        this.principal = "";
        this.payment = "";
        this.isCustomPayment = false;
        this.debt_id = 0;
        this.isSummary = false;

    }
}
