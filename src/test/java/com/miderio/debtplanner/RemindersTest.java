/*
 * A Robolectric test of payment reminders: AlarmUtils schedules an alarm for a debt due later this
 * month, the fired alarm posts a notification, and a boot broadcast queues BootService, whose work
 * schedules the alarm again. On a month's last day the debt is due on the first, which has passed,
 * so the test then expects no alarm at every step.
 */
package com.miderio.debtplanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.services.AlarmUtils;
import com.miderio.debtplanner.services.BootService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    @Test
    public void aDebtDueLaterThisMonthGetsAnAlarmThatNotifiesAndBootSetsItAgain() {
        TestState.reset();
        Context app = RuntimeEnvironment.getApplication();
        // With USD the notification's amounts read as dollars, such as $25.00.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("currency_type_v2", "USD").commit();
        Calendar due = Calendar.getInstance();
        int today = due.get(Calendar.DAY_OF_MONTH);
        // on the month's last day no day is later this month: the first is past and gets no alarm
        boolean dueLater = today < due.getActualMaximum(Calendar.DAY_OF_MONTH);
        // On the 15th of a 30-day month the debt is due on the 16th; on the 30th it is due on the
        // 1st.
        int day = dueLater ? today + 1 : 1;
        due.set(Calendar.DAY_OF_MONTH, day);
        // 8:59:59 on the due day is the trigger time the test expects.
        due.set(Calendar.HOUR_OF_DAY, 8);
        due.set(Calendar.MINUTE, 59);
        due.set(Calendar.SECOND, 59);
        // 1000 is the balance and 25 the payment shown in the notification below.
        DashboardTest.addDebt(new DebtDataSource(app), "Visa", "1000", "25", String.valueOf(day), "5000");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        new AlarmUtils(app).setRepeatingAlarm();
        assertEquals(dueLater ? 1 : 0, alarms.getScheduledAlarms().size());
        if (dueLater) {
            // Dividing by 1000 compares whole seconds, dropping the milliseconds left in the
            // Calendar from getInstance.
            assertEquals(due.getTimeInMillis() / 1000, alarms.peekNextScheduledAlarm().triggerAtTime / 1000);
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            shadowOf(Looper.getMainLooper()).idle();
            Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getAllNotifications().get(0);
            assertEquals("Payment Due [$25.00]", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Visa: Update Current Balance of $1,000.00", notification.extras.getString(Notification.EXTRA_TEXT));
            // Once fired and handled, no alarm is left scheduled until something sets them again.
            assertEquals(0, alarms.getScheduledAlarms().size());
        }

        // after a reboot the boot receiver queues BootService, whose work sets the alarms again
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The boot broadcast must have queued a job under BootService.JOB_ID that targets
        // BootService.
        assertEquals(BootService.class.getName(), jobs.getPendingJob(BootService.JOB_ID).getService().getClassName());
        BootService service = Robolectric.setupService(BootService.class);
        // onHandleWork is not public, so it is called by reflection and runs at once on the test
        // thread.
        ReflectionHelpers.callInstanceMethod(BootService.class, service, "onHandleWork",
                ClassParameter.from(Intent.class, new Intent(Intent.ACTION_BOOT_COMPLETED)));
        // The alarm count after boot must match the first scheduling.
        assertEquals(dueLater ? 1 : 0, alarms.getScheduledAlarms().size());
    }
}
