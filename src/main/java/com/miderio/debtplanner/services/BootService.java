/*
 * A background job that reruns AlarmUtils.setRepeatingAlarm on the application context, rebuilding
 * every debt's reminder alarm.
 */
package com.miderio.debtplanner.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

public class BootService extends JobIntentService {
    /**
     * All work for this service must be enqueued under this same job id.
     */
    public static final int JOB_ID = 1;

    private static final String TAG = BootService.class.getSimpleName();

    public BootService() {
    }

    // Convenience method for enqueuing work in to this service.
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, BootService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.i(TAG, "onHandleWork()");
        // The application context is passed because AlarmUtils keeps it in a field beyond this
        // call.
        AlarmUtils alarmUtils = new AlarmUtils(getApplicationContext());
        alarmUtils.setRepeatingAlarm();
    }
}
