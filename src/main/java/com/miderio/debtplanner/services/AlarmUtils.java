/*
 * Schedules or cancels one payment reminder per stored debt through AlarmManager. Each debt's due
 * day of the month decides whether a one-shot alarm is set for 8:59:59 on that day of the current
 * month or any existing alarm is cancelled. The broadcast carries name, id, balance and payment to
 * PaymentNotificationReceiver, keyed by the debt id as request code.
 */
package com.miderio.debtplanner.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.model.Debt;

import java.util.Calendar;
import java.util.List;

public class AlarmUtils {
    private static final String TAG = AlarmUtils.class.getSimpleName();
    private Context mContext;
    private final DebtDataSource dataSource;
    private final AlarmManager am;

    public AlarmUtils(Context context) {
        mContext = context;
        dataSource = new DebtDataSource(context);
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public void setRepeatingAlarm() {
        // getting debt information from the database
        List<Debt> debts = dataSource.getAllDebt();
        for (Debt debt : debts) {

            // Stays 0 when the day is null, empty, "0", "--" or not a number, and since
            // DAY_OF_MONTH is at least 1, a 0 always leads to the cancel branch.
            int dayNumber = 0;
            if (debt.getDay() != null && !debt.getDay().equals("") &&
                    !debt.getDay().equals("0") && !debt.getDay().equals("--")) {
                try {
                    dayNumber = Integer.parseInt(debt.getDay());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            //setting alarm here
            Calendar currentTime = Calendar.getInstance();
            // Schedules only if the due day is still ahead this month, or is today before 9:00.
            // For example, on the 10th a day of "15" sets the 15th at 8:59:59, while "5" cancels.
            if (currentTime.get(Calendar.DAY_OF_MONTH) < dayNumber
                    || (currentTime.get(Calendar.DAY_OF_MONTH) == dayNumber && currentTime.get(Calendar.HOUR_OF_DAY) < 9)) {
                // a day past this month's end falls on its last day
                currentTime.set(Calendar.DAY_OF_MONTH, Math.min(dayNumber, currentTime.getActualMaximum(Calendar.DAY_OF_MONTH)));
                currentTime.set(Calendar.HOUR_OF_DAY, 8);
                currentTime.set(Calendar.MINUTE, 59);
                currentTime.set(Calendar.SECOND, 59);

                Log.d(TAG, "setRepeatingAlarm() - setting alarm " + debt.getName());

                Intent notifyIntent = new Intent(mContext, PaymentNotificationReceiver.class);
                Bundle bundle = new Bundle();
                bundle.putString("keyvalue", debt.getName());
                bundle.putInt("id", (int) debt.getId());
                bundle.putString("balance", debt.getBalance());
                bundle.putString("payment", debt.getPayment());
                notifyIntent.putExtras(bundle);
                // The request code is the id cast to int, so each debt owns one alarm.
                // FLAG_UPDATE_CURRENT refreshes the extras of a matching intent, and set()
                // replaces any earlier alarm for it.
                PendingIntent notifyPendingIntent = PendingIntent.getBroadcast(mContext, (int) debt.getId(), notifyIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                // set() fires once and nothing here repeats it, so this pass has to run again to
                // cover a later month.
                am.set(AlarmManager.RTC_WAKEUP, currentTime.getTimeInMillis(), notifyPendingIntent);

            } else {
                Intent notifyIntent = new Intent(mContext, PaymentNotificationReceiver.class);
                Bundle bundle = new Bundle();
                bundle.putString("keyvalue", debt.getName());
                bundle.putInt("id", (int) debt.getId());
                bundle.putString("balance", debt.getBalance());
                bundle.putString("payment", debt.getPayment());
                notifyIntent.putExtras(bundle);
                PendingIntent notifyPendingIntent = PendingIntent.getBroadcast(mContext, (int) debt.getId(), notifyIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                // Cancelling matches on request code and target, not extras, so this removes
                // whatever alarm this debt had.
                am.cancel(notifyPendingIntent);
            }
        }
    }

    /**
     * Visits only debts currently stored, so an alarm for a debt no longer in the data source is
     * left alone.
     */
    public void cancelRepeatingAlarm() {
        // getting debt information from the database
        List<Debt> debts = dataSource.getAllDebt();
        for (Debt debt : debts) {
            Intent notifyIntent = new Intent(mContext, PaymentNotificationReceiver.class);
            Bundle bundle = new Bundle();
            bundle.putString("keyvalue", debt.getName());
            bundle.putInt("id", (int) debt.getId());
            bundle.putString("balance", debt.getBalance());
            bundle.putString("payment", debt.getPayment());
            notifyIntent.putExtras(bundle);
            PendingIntent notifyPendingIntent = PendingIntent.getBroadcast(mContext, (int) debt.getId(), notifyIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(notifyPendingIntent);
        }
    }
}
