package com.miderio.debtplanner.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Sets the payment reminder alarms again after the device restarts, since alarms do not survive a
 * reboot.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            BootService.enqueueWork(context, intent);
        }
    }
}
