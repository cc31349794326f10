/*
 * Robolectric tests for custom payments on the debts screen. Each test starts with one debt,
 * "Visa". The tests open the list from the toolbar, add and edit entries through the dialog, and
 * check the list rows, the planner cells and storage. They also cover the free-tier prompt after
 * two entries and adding an entry by tapping a planner month once upgraded.
 */
package com.miderio.debtplanner;

import static com.miderio.debtplanner.DebtsTest.debt;
import static com.miderio.debtplanner.DebtsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.model.CustomAdjustment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CustomPaymentsTest {
    private Application app;
    private MainFragmentActivity activity;
    private DebtDataSource dataSource;

    @Before
    public void setUp() {
        // A fresh state and a single "Visa" debt are set up before any activity is built.
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
        debt("Visa", "1000", "0", "100", false);
        dataSource = new DebtDataSource(app);
    }

    /**
     * Formats the month offset months from now the way the list label and the stored month field
     * show it. For example, offset -3 gives the name of the month three months back, followed by
     * its year.
     */
    private static String month(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, offset);
        return new SimpleDateFormat("MMM yyyy", Locale.ENGLISH).format(cal.getTime());
    }

    private ListView openCustomPayments() {
        activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        activity.findViewById(R.id.action_debt).performClick();
        idle();
        Toolbar toolbar = activity.findViewById(R.id.my_awesome_toolbar);
        // the toolbar shows the item's title beside its placeholder icon; a tap opens the list
        TextView action = (TextView) toolbar.getMenu().findItem(R.id.customPayments).getActionView();
        assertTrue(action.isShown());
        assertEquals("Custom Payments", action.getText().toString());
        action.performClick();
        idle();
        return activity.findViewById(android.R.id.list);
    }

    /** Adds through the FAB and ManageCustomPaymentDialog; kind is rbPayment or rbExpense. */
    private void add(int monthOffset, String amount, int kind, boolean continuous) {
        activity.findViewById(R.id.button_floating_action).performClick();
        idle();
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.sDate)).setSelection(monthOffset);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etSPAmount)).setText(amount);
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(kind)).setChecked(true);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.persistant)).setChecked(continuous);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads the payment cell for debt row debtRow in the given planner row, after switching the
     * planner with bOrder.
     */
    private String payment(int month, int debtRow) throws InterruptedException {
        return PlannerTest.cell(PlannerTest.plan(activity, R.id.bOrder), month, "tvPayment" + debtRow);
    }

    @Test
    public void addShowsInTheListAndThePlanThenDelete() throws Exception {
        // An entry stored directly three months back. The size check after opening the list shows
        // that it is gone before anything is added.
        CustomAdjustment old = new CustomAdjustment();
        old.debt_id = 1;
        old.amount = 10;
        old.month = month(-3);
        dataSource.createCustomPayment(old);

        ListView list = openCustomPayments();
        assertEquals(0, dataSource.getCustomPayments().size());
        add(1, "250", R.id.rbPayment, false);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Visa", text(row, R.id.labelName));
        assertEquals(month(1), text(row, R.id.labelMonth));
        assertEquals(DebtPlanner.getCurrencyFormat(app, 250), text(row, R.id.labelAmount));
        assertEquals("Single payment", text(row, R.id.labelType));

        // Tapping the row opens the same dialog for editing, and saving replaces 250 with 275.
        list.performItemClick(row, 0, 0);
        idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etSPAmount)).setText("275");
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        idle();
        // The list is looked up again rather than reusing the earlier reference.
        list = activity.findViewById(android.R.id.list);
        assertEquals(DebtPlanner.getCurrencyFormat(app, 275), text(list.getAdapter().getView(0, null, list), R.id.labelAmount));
        // The single payment changes only its own month: planner row 1 shows 275, and rows 0 and 2
        // keep the regular 100.
        assertEquals(DebtPlanner.getCurrencyFormat(app, 100), payment(0, 0));
        assertEquals(DebtPlanner.getCurrencyFormat(app, 275), payment(1, 0));
        assertEquals(DebtPlanner.getCurrencyFormat(app, 100), payment(2, 0));

        // Reopening gives a fresh list, whose first row's menu is used for the delete.
        list = openCustomPayments();
        row = list.getAdapter().getView(0, null, list);

        row.findViewById(R.id.ibPopUp).performClick();
        idle();
        TestPopup.click(R.id.custom_payment_delete);
        idle();
        assertEquals("Custom payment removed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, dataSource.getCustomPayments().size());
        // Footer views are subtracted so that an empty list counts as 0.
        assertEquals(0, list.getAdapter().getCount() - list.getFooterViewsCount());
    }

    @Test
    public void continuousAndExpenseKindsThenTheFreeTierStopsTheThird() throws Exception {
        ListView list = openCustomPayments();
        add(1, "250", R.id.rbPayment, true);
        add(3, "50", R.id.rbExpense, false);
        String kinds = text(list.getAdapter().getView(0, null, list), R.id.labelType) + "|"
                + text(list.getAdapter().getView(1, null, list), R.id.labelType);
        assertTrue(kinds, kinds.equals("Continuous payment|Expense") || kinds.equals("Expense|Continuous payment"));

        // A third add shows the prompt about more than two adjustments, and its positive button
        // leads to a dialog listing "(3) Unlimited Custom Payments".
        activity.findViewById(R.id.button_floating_action).performClick();
        idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To enter more than two custom adjustments, please upgrade today!",
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .contains("(3) Unlimited Custom Payments"));

        // The continuous payment still shows 250 in planner row 2, and the expense appears in row
        // 3 as "[Add …]" beside the debt's name.
        ListView plan = PlannerTest.plan(activity, R.id.bOrder);
        assertEquals(DebtPlanner.getCurrencyFormat(app, 250), PlannerTest.cell(plan, 2, "tvPayment0"));
        assertEquals("Visa\n[Add " + DebtPlanner.getCurrencyFormat(app, 50) + "]", PlannerTest.cell(plan, 3, "tvName0"));
        assertEquals(DebtPlanner.getCurrencyFormat(app, 200), PlannerTest.cell(plan, 3, "tvDebt0"));
    }

    @Test
    public void anUpgradedUserAddsOneFromAPlannerMonth() throws Exception {
        // With ads off, tapping a planner row opens the dialog directly, with no upgrade prompt.
        DebtPlanner.setShowAdPreference(app, false);
        activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        ListView plan = PlannerTest.plan(activity, R.id.bOrder);
        // Tapping the view at adapter position 2 stores the entry for month(1), as the check below
        // shows.
        plan.performItemClick(plan.getAdapter().getView(2, null, plan), 2, 0);
        idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etSPAmount)).setText("300");
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        // Saving recalculates the plan, so the test waits for the new list before reading the
        // cell.
        plan = PlannerTest.waitForPlan(activity);
        assertEquals(month(1), dataSource.getCustomPayments().get(0).month);
        assertEquals(DebtPlanner.getCurrencyFormat(app, 300), PlannerTest.cell(plan, 1, "tvPayment0"));
    }
}
