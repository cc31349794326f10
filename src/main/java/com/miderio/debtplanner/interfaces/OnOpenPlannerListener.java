/*
 * Argument-free callback asking the implementer to open the planner.
 */
package com.miderio.debtplanner.interfaces;

public interface OnOpenPlannerListener {
    void openPlanner();
}
