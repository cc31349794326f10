/*
 * Robolectric tests that drive the main activity to its debt list, tap a payoff-strategy button
 * and read back the month-by-month plan, the totals, the payoff dates, the CSV export and the
 * plan's warning dialogs. Debts are seeded with DebtsTest.debt, and every read waits in
 * waitForPlan until the progress bar is gone. The helpers share the activity field: the first plan
 * call builds it and later calls in the same test reuse it, so a test can add debts between runs
 * and plan again on the same screen.
 */
package com.miderio.debtplanner;

import static com.miderio.debtplanner.DebtsTest.debt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.model.PlannerMonth;
import com.miderio.debtplanner.model.PlannerMonthDebt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PlannerTest {
    /**
     * Read by the private plan and text helpers; tests that build their own screen assign it so
     * text() reads from that screen.
     */
    private Application app;
    private MainFragmentActivity activity;

    @Before
    public void setUp() {
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
        // Granted before each test so any check of this permission during planning or export finds
        // it held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private ListView plan(int button) throws InterruptedException {
        // Built lazily on the first call; setup() takes the activity through create, start and
        // resume, and later calls reuse it.
        if (activity == null) activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        return plan(activity, button);
    }

    /** Opens the debts, taps a strategy button and waits for the plan (or its dialog). */
    static ListView plan(MainFragmentActivity activity, int button) throws InterruptedException {
        // The strategy buttons are looked up only after the debts screen is open, so this click
        // must come first.
        activity.findViewById(R.id.action_debt).performClick();
        DebtsTest.idle();
        activity.findViewById(button).performClick();
        return waitForPlan(activity);
    }

    static ListView waitForPlan(MainFragmentActivity activity) throws InterruptedException {
        DebtsTest.idle();
        // Polls at most 200 times with a 50 ms sleep, about 10 seconds, while the progress bar
        // exists and is not GONE; on timeout it returns the list anyway and the caller's
        // assertions fail instead.
        for (int i = 0; i < 200 && activity.findViewById(R.id.pb) != null
                && activity.findViewById(R.id.pb).getVisibility() != View.GONE; i++) {
            DebtsTest.idle();
            Thread.sleep(50);
        }
        return activity.findViewById(android.R.id.list);
    }

    static String cell(ListView list, int month, String tag) {
        // Adapter position 0 is the header row, so month 0 is position 1; cells are found by tags
        // such as "tvName0", whose number is the debt's column.
        return ((TextView) list.getAdapter().getView(month + 1, null, list).findViewWithTag(tag)).getText().toString();
    }

    private static String text(MainFragmentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void eachStrategyOrdersTheDebtsAsItsSqlSays() throws Exception {
        debt("Alpha", "300", "10", "50", false);
        debt("Bravo", "100", "25", "50", false);
        debt("Charlie", "200", "5", "50", false);
        DebtDataSource dataSource = new DebtDataSource(app);
        for (com.miderio.debtplanner.model.Debt d : dataSource.getAllDebt()) {
            // Alpha gets order 3, Charlie 1 and Bravo 0; the expected Order Entered row has
            // Charlie, then Alpha, with Bravo at 0 last.
            d.setOrder(d.getName().equals("Alpha") ? 3 : d.getName().equals("Charlie") ? 1 : 0);
            dataSource.updateDebt(d);
        }
        // The arrays are parallel by index. The second argument of debt() is the balance and the
        // third the rate, so lowest balance gives Bravo 100, Charlie 200, Alpha 300 and highest
        // rate gives Bravo 25, Alpha 10, Charlie 5.
        int[] buttons = {R.id.bOrder, R.id.bLowBalance, R.id.bHighBalance, R.id.bHighRate};
        String[] firsts = {"Charlie Alpha Bravo", "Bravo Charlie Alpha", "Alpha Charlie Bravo", "Bravo Alpha Charlie"};
        String[] titles = {"Order Entered", "Lowest Balance First", "Highest Balance First", "Highest Interest Rate First"};
        for (int b = 0; b < buttons.length; b++) {
            // Each round reopens the debts screen on the same activity and replaces the plan.
            ListView list = plan(buttons[b]);
            assertEquals(firsts[b], cell(list, 0, "tvName0") + " " + cell(list, 0, "tvName1") + " " + cell(list, 0, "tvName2"));
            assertEquals(titles[b], text(activity, R.id.tvMonthlyTitle));
        }
    }

    private static String month(String pattern, int offset) {
        // Expected dates are computed from today's date, so they match whatever month the test
        // runs in.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, offset);
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(cal.getTime());
    }

    private String money(double value) {
        // Uses the app's own currency formatting, so expected text follows the same currency
        // setting as the screen.
        return DebtPlanner.getCurrencyFormat(app, value);
    }

    @Test
    public void freedPaymentRollsOnAndTheTotalsAreShownAndExported() throws Exception {
        debt("Store", "100", "0", "100", false);
        debt("Visa", "1000", "12", "300", false);
        ListView list = plan(R.id.bOrder);
        // month 0: Visa 1000 + 10 interest - 300 = 710; month 1: Store's 100 rolls on: 710 + 7.10 - 400 = 317.10
        assertEquals(1 + 3, list.getCount()); // header and three months
        // 400 is Visa's own 300 plus Store's freed 100.
        assertEquals(money(400), cell(list, 1, "tvPayment1"));
        assertEquals(money(7.10), cell(list, 1, "tvFees1"));
        assertEquals(money(317.10), cell(list, 1, "tvDebt1"));
        // Total fees are the two months' interest, 10 + 7.10.
        assertEquals(money(17.10), text(activity, R.id.tvFeeAll));
        assertEquals("In about 2 months", text(activity, R.id.tvDebtOutMonths));
        assertEquals(month("MMMM yyyy", 2), text(activity, R.id.tvDebtOutDate));
        ViewGroup dates = activity.findViewById(R.id.payOffDates);
        assertEquals("Store paid off by " + month("MMM yyyy", 1), ((TextView) dates.getChildAt(0)).getText().toString());
        assertEquals("Visa is the last debt to be paid off", ((TextView) dates.getChildAt(1)).getText().toString());

        activity.findViewById(R.id.bExportPlanner).performClick();
        Intent share = null;
        // Export finishes asynchronously, so the share intent is polled for up to about 10
        // seconds, idling the looper each round.
        for (int i = 0; i < 200 && share == null; i++) {
            DebtsTest.idle();
            Thread.sleep(50);
            share = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through a content URI from the app's provider, not as a raw file
        // path.
        assertEquals("content://com.miderio.debtplanner.provider/external_files/debt_planner.csv", uri.toString());
        String csv = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "debt_planner.csv").toPath()));
        // The header is followed by an empty line, then a summary row for month 0 whose only
        // filled cells are total fees 10 and total debt 710, each written after a space.
        assertTrue(csv.startsWith("Date,Debt Name,Interest,Principal,Payment,New Balance,Total Fees,Total Debt\n\n"
                + month("MMM yyyy", 0) + ",,,,,, " + money(10) + ", " + money(710) + "\n"));
        // Visa's month-1 row: interest 7.10, principal 400 - 7.10 = 392.90, and new balance 710 -
        // 392.90 = 317.10.
        assertTrue(csv.contains(",Visa, " + money(7.10) + ", " + money(392.90) + ", " + money(400) + ", " + money(317.10) + "\n"));
    }

    @Test
    public void snowballMovesTheShrinkingPaymentToTheFirstDebt() throws Exception {
        // The snowball flag is stored before the plan is built, which reads it.
        DebtPlanner.setSnowballState(app, true);
        debt("Store", "1000", "0", "100", false);
        debt("Visa", "1000", "0", "100", false);
        ListView list = plan(R.id.bOrder);
        // month 1: Visa pays 10% of 900 = 90, the other 10 goes to Store; no total row in snowball mode
        assertEquals(money(110), cell(list, 1, "tvPayment0"));
        assertEquals(money(90), cell(list, 1, "tvPayment1"));
        // Position 2 is month 1; the third payment column, tag "tvPayment2", is absent from the
        // row.
        assertEquals(null, list.getAdapter().getView(2, null, list).findViewWithTag("tvPayment2"));
    }

    @Test
    public void snowballNeverPaysMoreThanTheMonthlyPayments() throws Exception {
        DebtPlanner.setSnowballState(app, true);
        debt("Loan", "100000", "0", "100", false);
        debt("Visa", "1000", "0", "200", false);
        ListView list = plan(R.id.bOrder);
        // Visa pays 20% of its shrinking balance and the rest of its 200 goes to the Loan, also
        // once that balance is below 200 (month 8 on)
        NumberFormat currency = NumberFormat.getCurrencyInstance(Locale.getDefault());
        for (int month = 0; month < 12; month++) {
            // Displayed amounts are parsed back with the default locale's currency format; the
            // 0.011 tolerance allows for each cell being rounded to cents.
            double paid = currency.parse(cell(list, month, "tvPayment0")).doubleValue()
                    + currency.parse(cell(list, month, "tvPayment1")).doubleValue();
            assertEquals("month " + month, 300, paid, 0.011);
        }
    }

    @Test
    public void aRecycledMonthRowShowsTheDebtsOfItsNewMonth() {
        // Builds month rows by hand to exercise view recycling in PlannerAdapter without running a
        // plan.
        PlannerMonth one = new PlannerMonth();
        one.debtList.add(new PlannerMonthDebt());
        one.debtList.get(0).name = "Visa";
        PlannerMonth two = new PlannerMonth();
        // The same PlannerMonthDebt object is shared between months one and two.
        two.debtList.add(one.debtList.get(0));
        two.debtList.add(new PlannerMonthDebt());
        two.debtList.get(1).name = "Store";
        two.debtList.get(1).isCustomPayment = true; // a custom payment with no added expense
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ListView parent = new ListView(screen);
        // Positions 0, 1 and 2 map to months one, two and one, so one row is reused for one debt,
        // then two, then one again.
        PlannerAdapter adapter = new PlannerAdapter(screen, new ArrayList<>(Arrays.asList(one, two, one)));
        View row = adapter.getView(0, null, parent);
        row = adapter.getView(1, row, parent);
        assertEquals("Store", ((TextView) row.findViewWithTag("tvName1")).getText().toString());
        row = adapter.getView(2, row, parent);
        // After shrinking back to one debt, the second debt's views must be gone from the reused
        // row.
        assertEquals(null, row.findViewWithTag("tvName1"));
    }

    @Test
    public void exportBeforeThePlanIsBuiltSaysTheListIsEmpty() {
        debt("Visa", "1000", "12", "300", false);
        // A no-op executor swallows every queued AsyncTask; the finally block restores the default
        // so later tests run their tasks.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the plan stays unbuilt
        try {
            activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
            activity.findViewById(R.id.action_debt).performClick();
            DebtsTest.idle();
            activity.findViewById(R.id.bOrder).performClick();
            DebtsTest.idle();
            activity.findViewById(R.id.bExportPlanner).performClick();
            // The two spaces inside the expected message are part of the app's text.
            assertEquals("Your list is empty.  Please try again or change your data.", ShadowToast.getTextOfLatestToast());
        } finally {
            ShadowPausedAsyncTask.reset();
        }
    }

    private static String latestDialogMessage() {
        // Reads the message view of the most recently shown dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aStoppedPlanPaymentBelowFeesAndAllExcludedShowTheirDialogs() throws Exception {
        // 100 interest a month against a payment of 150 outlasts the 1000-month stop, which is
        // reported with the default start month, "This Month"
        debt("Mortgage", "100000", "1.2", "150", false);
        plan(R.id.bHighRate);
        assertTrue(latestDialogMessage().startsWith("We stopped processing after 1000 months"));
        assertEquals("In 1000+ Months", text(activity, R.id.tvDebtOutMonths));

        // 24% of 10000 is 200 interest a month, above this debt's 100 payment.
        debt("Loan", "10000", "24", "100", false);
        plan(R.id.bHighRate);
        assertTrue(latestDialogMessage().startsWith("Your payment is less than your monthly fees"));
        // After the fee dialog the debt management fragment is expected to be present under the
        // tag "manage_debts".
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("manage_debts"));

        // The keys name ids 1 and 2, which the test expects to be the two debts added above, so no
        // debt is left to plan.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("do_not_include_1", true)
                .putBoolean("do_not_include_2", true).commit();
        plan(R.id.bHighRate);
        assertTrue(latestDialogMessage().startsWith("You have nothing to calculate."));
    }
}
