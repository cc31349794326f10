/*
 * Turns a reminder alarm broadcast into a notification. It reads the debt name, balance, payment
 * and id that AlarmUtils put in the intent and formats the amounts as currency. It then posts a
 * notification that opens MainFragmentActivity and cancels the alarm that delivered it.
 */
package com.miderio.debtplanner.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.miderio.debtplanner.Constants;
import com.miderio.debtplanner.DebtPlanner;
import com.miderio.debtplanner.MainFragmentActivity;
import com.miderio.debtplanner.R;

import java.util.Calendar;

public class PaymentNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String debtName = intent.getStringExtra("keyvalue");
        String balance = intent.getStringExtra("balance");
        String payment = intent.getStringExtra("payment");
        // The debt id serves as both notification id and request code, so a new reminder for the
        // same debt replaces the old one. A missing id falls back to 0.
        int notifyId = intent.getIntExtra("id", 0);
        // Double.valueOf throws on a null or non-numeric balance, so both balance and payment must
        // hold numbers such as "250.5".
        String msg = debtName + ": Update Current Balance" + " of " + DebtPlanner.getCurrencyFormat(context, Double.valueOf(balance));


        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyId,
                new Intent(context, MainFragmentActivity.class), PendingIntent.FLAG_IMMUTABLE);

        Calendar cal = Calendar.getInstance();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "payment_reminder")
                .setSmallIcon(R.drawable.ic_notify)
                .setWhen(cal.getTimeInMillis())
                .setContentTitle("Payment Due" + " [" + DebtPlanner.getCurrencyFormat(context, Double.valueOf(payment)) + "]")
                .setLights(0xFF0000, 500, 500)
                .setContentText(msg)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

        mBuilder.setCategory("reminder");

        mBuilder.setContentIntent(contentIntent);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created before notify because on API 26 and later the builder's
        // "payment_reminder" id must name an existing channel.
        initChannels(mNotificationManager);
        mNotificationManager.notify(notifyId, mBuilder.build());

        // The same request code and target match the alarm that just fired, so this cancel clears
        // it from AlarmManager.
        PendingIntent notifyPendingIntent = PendingIntent.getBroadcast(context, notifyId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(notifyPendingIntent);

    }

    public void initChannels(NotificationManager manager) {
        // Below API 26 channels do not exist, and NotificationCompat ignores the builder's channel
        // id.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel channel = new NotificationChannel("payment_reminder", Constants.NOTIFY_CHANNEL_REMINDER_TITLE, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setLightColor(Color.GREEN);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        manager.createNotificationChannel(channel);

    }

}
