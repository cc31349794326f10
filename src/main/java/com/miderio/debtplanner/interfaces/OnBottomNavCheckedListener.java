package com.miderio.debtplanner.interfaces;

public interface OnBottomNavCheckedListener {
    /**
     * Marks bottom navigation item id as checked; refresh asks for a reload.
     */
    void setBottomNavChecked(int id, boolean refresh);
}
