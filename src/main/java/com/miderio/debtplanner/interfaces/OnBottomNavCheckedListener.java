package com.miderio.debtplanner.interfaces;

public interface OnBottomNavCheckedListener {
    /**
     * Makes the bottom navigation item at position checkable or not.
     */
    void setBottomNavChecked(int position, boolean checkable);
}
