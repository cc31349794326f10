package com.miderio.debtplanner;

public class Constants {
    public static final String NOTIFY_CHANNEL_REMINDER_TITLE = "Payment Reminders";
}
