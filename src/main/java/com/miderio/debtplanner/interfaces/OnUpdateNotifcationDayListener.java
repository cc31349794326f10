/*
 * Callback passing the previous notification day after an update.
 */
package com.miderio.debtplanner.interfaces;

public interface OnUpdateNotifcationDayListener {
    void onNotificationUpdated(int oldDay);
}
