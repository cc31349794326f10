/*
 * Drives the debts screen of MainFragmentActivity through add, edit, record-payment, exclude,
 * delete with undo, and sorting. It also checks upgrading a database built with the first schemas
 * and the free-tier limit. Debts are seeded straight into the database with debt() before
 * openDebts() builds the activity, so the list loads them on start. Dialogs are found through
 * ShadowDialog.getLatestDialog(), so each helper acts on whichever dialog opened last. After each
 * click the test calls idle(), so posted work such as dialogs, popups and list reloads has run
 * before it asserts.
 */
package com.miderio.debtplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.dialogs.ManageDebtDialog;
import com.miderio.debtplanner.model.Debt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DebtsTest {
    private Application app;
    /**
     * Set by openDebts() and used by the tests for the FAB, totals and snackbar.
     */
    private MainFragmentActivity activity;

    @Before
    public void setUp() {
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
        // Marks the first-add tip as seen, so the FAB opens the add dialog at once; the one test
        // that wants the tip clears this file again.
        app.getSharedPreferences("prefs_add_debt", 0).edit().putBoolean("verFourFirstAddDebt", false).commit();
    }

    static void idle() {
        // Advances the main looper by 100 ms of simulated time, running whatever the clicks
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A stored debt; promo: 0% for 6 months. */
    static void debt(String name, String balance, String apr, String payment, boolean promo) {
        Debt debt = new Debt();
        debt.setName(name);
        debt.setBalance(balance);
        debt.setApr(apr);
        debt.setPayment(payment);
        // The credit limit is set equal to the balance. Values are stored as the strings given, so
        // a decimal comma such as "5,5" reaches the database unchanged.
        debt.setCreditLimit(balance);
        if (promo) {
            debt.setPromoRate("0");
            debt.setPromoTime("6");
        }
        new DebtDataSource(RuntimeEnvironment.getApplication()).createDebt(debt);
    }

    private ListView openDebts() {
        activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        activity.findViewById(R.id.action_ledger).performClick(); // a screen with its own FAB
        idle();
        // The list returned is the debts screen's android.R.id.list, looked up after the tab click
        // so it belongs to that screen.
        activity.findViewById(R.id.action_debt).performClick();
        idle();
        return activity.findViewById(android.R.id.list);
    }

    private static View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static void type(int id, String text) {
        ((EditText) dialogView(id)).setText(text);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void rowMenu(ListView list, int position, int itemId) {
        // A fresh row view is built through the adapter and its popup button clicked.
        // TestPopup.click then picks the menu item, and the idles let the popup appear and its
        // action run.
        list.getAdapter().getView(position, null, list).findViewById(R.id.ibPopUp).performClick();
        idle();
        TestPopup.click(itemId);
        idle();
    }

    private static boolean addDebtDialogShowing() {
        // Every shown dialog is scanned, not only the latest, because the tip AlertDialog can be
        // the latest while the add dialog's state still matters.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ManageDebtDialog && dialog.isShowing()) return true;
        }
        return false;
    }

    @Test
    public void addWithTipAndChecksThenEdit() {
        app.getSharedPreferences("prefs_add_debt", 0).edit().clear().commit(); // the first add-debt
        openDebts();
        activity.findViewById(R.id.button_floating_action).performClick();
        idle();
        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        // On a first add, the tip message comes up first and the add dialog is not yet open.
        assertEquals(app.getString(R.string.message_enter_tip), ((TextView) tip.findViewById(android.R.id.message)).getText().toString());
        assertFalse(addDebtDialogShowing());
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        type(R.id.etName, "Visa");
        type(R.id.etDebtBalance, "1000");
        // With only name and balance filled in, submitting is refused with a toast naming the
        // missing fields, and the dialog stays open.
        dialogView(R.id.bSubmitNewDebt).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please fill in (1) Balance"));
        type(R.id.etAPR, "18");
        type(R.id.etCreditLimit, "2000");
        type(R.id.etAddPay, "100");
        type(R.id.etProAPRfee, "0");
        dialogView(R.id.bSubmitNewDebt).performClick();
        // A promo rate without a promo length is refused.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Both special interest fields"));
        type(R.id.etProAPRlength, "6");
        dialogView(R.id.bSubmitNewDebt).performClick();
        idle();
        assertFalse(addDebtDialogShowing());

        ListView list = activity.findViewById(android.R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Visa", text(row, R.id.labelName));
        // A promo debt shows the promo rate first and the regular APR in parentheses.
        assertEquals("0.00%   (18.00%)", text(row, R.id.labelApr));
        // The total is the one balance, 1000.
        assertEquals(DebtPlanner.getCurrencyFormat(app, 1000), text(activity.findViewById(R.id.llDebtTotal), R.id.tvDebtTotal));

        // Clicking a row reopens the dialog on that debt. Saving it replaces the debt rather than
        // adding one, so the total becomes 800, not 1800.
        list.performItemClick(row, 0, 1);
        type(R.id.etName, "Visa Gold");
        type(R.id.etDebtBalance, "800");
        dialogView(R.id.bSubmitNewDebt).performClick();
        idle();
        assertEquals("Visa Gold", new DebtDataSource(app).getAllDebt().get(0).getName());
        assertEquals("Visa Gold", text(list.getAdapter().getView(0, null, list), R.id.labelName));
        assertEquals(DebtPlanner.getCurrencyFormat(app, 800), text(activity.findViewById(R.id.llDebtTotal), R.id.tvDebtTotal));
    }

    @Test
    public void recordPaymentExcludeDeleteAndUndo() {
        // Visa: balance 1000, payment 100, promo 0% for 6 months; the Bank account starts at 500
        // and is addressed as id 1.
        debt("Visa", "1000", "18", "100", true);
        DebtDataSource dataSource = new DebtDataSource(app);
        dataSource.addNewLedgerAccount("Bank", "Checking", 500);
        ListView list = openDebts();

        rowMenu(list, 0, R.id.debt_list_record);
        // The record dialog offers the promo length one month lower, 6 to 5, and that value is
        // stored with the payment.
        assertEquals("5", ((EditText) dialogView(R.id.etProAPRLength)).getText().toString());
        ((CheckBox) dialogView(R.id.cbAddToLedger)).setChecked(true);
        idle();
        dialogView(R.id.bRecordPayment).performClick();
        idle();
        Debt paid = dataSource.getAllDebt().get(0);
        // The default payment of 100 is taken off: 1000 - 100 = 900.
        assertEquals(900, Double.parseDouble(paid.getBalance()), 0.001);
        assertEquals("5", paid.getPromoTime());
        assertEquals(400, dataSource.getAccountBalance(1), 0.001);
        assertEquals(DebtPlanner.getCurrencyFormat(app, 900), text(list.getAdapter().getView(0, null, list), R.id.labelBalance));

        // a payment that is not a number is refused; one with a decimal comma updates the estimate
        rowMenu(list, 0, R.id.debt_list_record);
        type(R.id.etBal, "1,2.5");
        dialogView(R.id.bRecordPayment).performClick();
        // "1,2.5" is not a number, so a toast is shown and the same dialog stays open, which the
        // next entry reuses.
        assertEquals("Bad value entered", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        type(R.id.etBal, "50,5");
        dialogView(R.id.bRecordPayment).performClick();
        idle();
        // "50,5" is read as 50.5, so 900 - 50.5 = 849.5.
        assertEquals(849.5, Double.parseDouble(dataSource.getAllDebt().get(0).getBalance()), 0.001);

        rowMenu(list, 0, R.id.action_include_payoff);
        // Excluding a debt from the payoff is kept as a default preference keyed by the debt id,
        // here "do_not_include_1".
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("do_not_include_1", false));

        rowMenu(list, 0, R.id.debt_list_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, dataSource.getDebtCount());
        // Footer views are subtracted, so only debt rows are counted.
        assertEquals(0, list.getAdapter().getCount() - list.getFooterViewsCount());
        // The snackbar's undo action brings the deleted debt back, both in the database and in the
        // list.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertEquals("Visa", dataSource.getAllDebt().get(0).getName());
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
    }

    @Test
    public void sortByNameIsKept() {
        debt("Car", "100", "5,5", "10", false); // a rate stored with a decimal comma
        debt("Amex", "100", "5", "10", false);
        debt("Bank", "100", "5", "10", false);
        ListView list = openDebts();
        ((Spinner) activity.findViewById(R.id.sort)).setSelection(1);
        idle();
        list = activity.findViewById(android.R.id.list);
        assertEquals("Amex", text(list.getAdapter().getView(0, null, list), R.id.labelName));
        assertEquals("Car", text(list.getAdapter().getView(2, null, list), R.id.labelName));
        // The rate stored as "5,5" is shown as "5.50%".
        assertEquals("5.50%", text(list.getAdapter().getView(2, null, list), R.id.labelApr));
        // The chosen sort is kept as the default, so it is still applied the next time the screen
        // opens.
        assertEquals(1, DebtPlanner.getSortDebtDefault(app));
    }

    @Test
    public void aDatabaseOfTheFirstVersionsIsUpgraded() {
        // Two passes: version 1 has only the first columns, and version 2 adds credit_limit,
        // my_order and timestamp.
        for (int version = 1; version <= 2; version++) {
            TestState.reset();
            // Each pass resets state and deletes the file, so the table is built from nothing.
            app.deleteDatabase("debt.db");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("debt.db"), null);
            old.execSQL("create table debt(_id integer primary key autoincrement, debt_name text not null, "
                    + "debt_total text not null, apr text not null, payment text not null, s_rate text, "
                    + "s_time text, first_apr_fee text, pay_date text)");
            if (version == 2) {
                old.execSQL("ALTER TABLE debt ADD COLUMN credit_limit INT NOT NULL DEFAULT 0");
                old.execSQL("ALTER TABLE debt ADD COLUMN my_order INT NOT NULL DEFAULT 0");
                old.execSQL("ALTER TABLE debt ADD COLUMN timestamp TIMESTAMP NOT NULL DEFAULT 0");
            }
            // The payment is stored in the older combined form "50|min:20", which the upgrade is
            // expected to split into payment 50 and minimum 20.
            old.execSQL("insert into debt(debt_name, debt_total, apr, payment) values ('Visa', '500', '18', '50|min:20')");
            // The stored version decides which upgrade steps run when DebtDataSource next opens
            // the file.
            old.setVersion(version);
            old.close();

            DebtDataSource dataSource = new DebtDataSource(app);
            Debt visa = dataSource.getAllDebt().get(0);
            assertEquals("Visa 50 20", visa.getName() + " " + visa.getPayment() + " " + visa.getMinPayment());
            // The upgrade is expected to create no custom payments.
            assertEquals(0, dataSource.getCustomPayments().size());
        }
    }

    @Test
    public void freeTierLimitInTheEuLeadsToTheUpgradeWhichStaysUnpaid() {
        // A German locale places the app in the EU case.
        RuntimeEnvironment.setQualifiers("de-rDE");
        // Four stored debts fill the free tier, so the FAB shows the limit dialog instead of the
        // add dialog.
        for (int i = 0; i < 4; i++) debt("D" + i, "100", "5", "10", false);
        openDebts();
        activity.findViewById(R.id.button_floating_action).performClick();
        idle();
        AlertDialog limit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To get more than 4 debts (and other features), upgrade today!",
                ((TextView) limit.findViewById(android.R.id.message)).getText().toString());
        limit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) upgrade.findViewById(android.R.id.message)).getText().toString().contains("(1) Unlimited Debt"));
        // Accepting the upgrade is expected to end in the network toast, with ads still on.
        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Please check network and try again later!", ShadowToast.getTextOfLatestToast());
        assertTrue(DebtPlanner.getShowAdPreference(app));
    }
}
