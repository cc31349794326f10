/*
 * One planner month's debt rows plus totals; the constructor starts the list empty and text totals
 * as empty strings, leaving monthTotal 0.
 */
package com.miderio.debtplanner.model;

import java.util.ArrayList;

public class PlannerMonth {
    public ArrayList<PlannerMonthDebt> debtList;
    public int monthTotal;
    public String debtTotal;
    public String intTotal;
    public String date;

    public PlannerMonth() {
        this.debtList = new ArrayList<>();
        this.debtTotal = "";
        this.intTotal = "";
        this.date = "";

    }
}
