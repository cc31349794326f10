/*
 * Robolectric test for the dashboard list of the main screen. It seeds two accounts and two debts,
 * then checks the account total, the debt total and the limit bar. While the month still has a
 * later day, it also changes Visa's reminder day through the dialog and checks storage, the row
 * label and the scheduled alarm, then clears the day. Finally it checks that tapping the totals
 * rows opens the ledger and manage-debts fragments.
 */
package com.miderio.debtplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceManager;

import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.model.Debt;
import com.miderio.debtplanner.services.AlarmUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Every debt here gets an APR of "12" and a minimum payment equal to its payment. The day and
     * the credit limit are passed as strings.
     */
    static void addDebt(DebtDataSource db, String name, String balance, String payment, String day, String limit) {
        Debt debt = new Debt();
        debt.setName(name);
        debt.setBalance(balance);
        debt.setApr("12");
        debt.setPayment(payment);
        debt.setMinPayment(payment);
        debt.setDay(day);
        debt.setCreditLimit(limit);
        db.createDebt(debt);
    }

    private static MainFragmentActivity startOnDashboard() {
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // Lets the dashboard's posted loading finish before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    private static ListView dashboard(MainFragmentActivity activity) {
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("frag_dashboard")).getListView();
    }

    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void showsTotalsAndUpcomingPaymentsAndChangesAReminderDay() {
        TestState.reset();
        Context app = RuntimeEnvironment.getApplication();
        // The currency is set to USD so that totals format as "$150.50" and "$1,500.00".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("currency_type_v2", "USD").commit();
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_MONTH);
        int lastDay = now.getActualMaximum(Calendar.DAY_OF_MONTH);
        DebtDataSource db = new DebtDataSource(app);
        db.addNewLedgerAccount("Checking", "Checking", 100);
        db.addNewLedgerAccount("Savings", "Savings", 50.5);
        // a day later this month does not exist on the month's last day: the first of the month is past
        addDebt(db, "Visa", "1000", "25", String.valueOf(today < lastDay ? today + 1 : 1), "5000");
        // Loan's day is "0". Loan never appears among upcoming payments: the counts below leave
        // room only for Visa.
        addDebt(db, "Loan", "500", "50", "0", "1000");

        MainFragmentActivity activity = startOnDashboard();
        ListView list = dashboard(activity);
        // 100 + 50.5 gives "$150.50". The debt total is 1000 + 500, and the bar's max is the sum
        // of the limits, 5000 + 1000 = 6000.
        assertEquals("$150.50", text(list, 0, R.id.tvBalance));
        assertEquals("$1,500.00", text(list, 1, R.id.tvBalance));
        ProgressBar limitBar = list.getAdapter().getView(1, null, list).findViewById(R.id.progressBarLimit);
        assertEquals(6000, limitBar.getMax());
        assertEquals(1500, limitBar.getProgress());
        // On the month's last day Visa's due day is the 1st, which has passed, so only the "no
        // upcoming payments" row follows the two totals rows.
        if (today == lastDay) {
            assertEquals(3, list.getCount());
            assertEquals(app.getString(R.string.no_upcoming_payments), text(list, 2, R.id.tvTitle));
        } else {
            assertEquals(4, list.getCount());
            assertEquals("Visa", text(list, 3, R.id.tvTitle));
            assertEquals("$25.00", text(list, 3, R.id.tvName));

            // the alarms are cleared so only the dashboard's change can set Visa's again
            new AlarmUtils(app).cancelRepeatingAlarm();
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            assertEquals(0, alarms.getScheduledAlarms().size());

            // Tapping row 3 opens the reminder-day dialog. Spinner position n is day n, and
            // position 0 is "--".
            list.performItemClick(null, 3, 3);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((Spinner) dialog.findViewById(R.id.spDay)).setSelection(lastDay);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // Visa is at index 1 of the debts listed by debt_name, after Loan.
            assertEquals(String.valueOf(lastDay), db.getAllDebt("debt_name").get(1).getDay());
            String month = new SimpleDateFormat("MMM", Locale.US).format(now.getTime());
            assertEquals(month + " " + lastDay, text(list, 3, R.id.tvDay));
            // The alarm is expected at 08:59:59 on the new day. Milliseconds are not set on due,
            // so both times are compared in whole seconds.
            Calendar due = Calendar.getInstance();
            due.set(Calendar.DAY_OF_MONTH, lastDay);
            due.set(Calendar.HOUR_OF_DAY, 8);
            due.set(Calendar.MINUTE, 59);
            due.set(Calendar.SECOND, 59);
            assertEquals(due.getTimeInMillis() / 1000, alarms.peekNextScheduledAlarm().triggerAtTime / 1000);

            // "--" (no reminder) takes the payment off the list
            list.performItemClick(null, 3, 3);
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((Spinner) dialog.findViewById(R.id.spDay)).setSelection(0);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(3, list.getCount());
            assertEquals(app.getString(R.string.no_upcoming_payments), text(list, 2, R.id.tvTitle));
        }

        // Tapping the account-total row opens the ledger fragment. A fresh activity is then
        // started, and tapping its debt-total row opens the manage_debts fragment.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ledger_frag"));
        dashboard(activity = startOnDashboard()).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("manage_debts"));
    }
}
