package com.miderio.debtplanner.interfaces;

public interface OnSetToolbarTitle {
    /**
     * Sets the toolbar title and its text colour.
     */
    void setTitle(String title, int color);
}
