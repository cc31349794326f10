/*
 * Robolectric tests for the bank-accounts tab of the main screen. They drive the add, rename,
 * balance, delete, free-tier limit and transfer flows through the real dialogs, then check the
 * list rows and the rows read back through a separate DebtDataSource. Accounts seeded through that
 * data source show up in the tab, so the tests and the activity share the same storage.
 */
package com.miderio.debtplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.dialogs.AddLedgerAccountDialog;
import com.miderio.debtplanner.model.LedgerAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BankAccountsTest {
    private Application app;
    private DebtDataSource db;

    /**
     * Each test starts from TestState.reset() and opens a data source on the Robolectric
     * application before seeding any rows.
     */
    @Before
    public void setUp() {
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
        db = new DebtDataSource(app);
    }

    private static void idle() {
        // Runs main-looper tasks that are due now or within the next 100 ms, so posted work such
        // as list refreshes and dialog showing completes before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The bank-accounts tab of the main screen; returns its list. */
    private ListView openAccounts() {
        // The activity is built and set up, then the ledger item of the bottom navigation is
        // tapped. The title check confirms the tab switched before the fragment tagged
        // "ledger_frag" is looked up.
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.bottom_navigation).findViewById(R.id.action_ledger).performClick();
        idle();
        assertEquals("Bank Accounts", ((TextView) activity.findViewById(R.id.toolbarTitle)).getText().toString());
        return activity.getSupportFragmentManager().findFragmentByTag("ledger_frag").getView().findViewById(android.R.id.list);
    }

    private static Dialog dialog() {
        idle();
        // Idling first lets a dialog opened by the last click be shown, so it is the latest one.
        return ShadowDialog.getLatestDialog();
    }

    private static String row(ListView list, int position, int id) {
        // Binds a fresh row view with a null convertView, so the text is what the adapter would
        // show now rather than what an on-screen view last held.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static void rowMenu(ListView list, int itemId) {
        // Always opens the menu of row 0, which is the only or first row in every use here.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ibPopUp).performClick();
        idle();
        TestPopup.click(itemId);
    }

    @Test
    public void addRenameChangeBalanceAndDeleteAnAccount() {
        ListView list = openAccounts();
        ((android.view.View) list.getParent().getParent()).findViewById(R.id.button_floating_action).performClick();
        // The floating action button is found two levels above the list.
        Dialog add = dialog();
        ((EditText) add.findViewById(R.id.etLAname)).setText("Everyday");
        ((Spinner) add.findViewById(R.id.sLAtype)).setSelection(1);
        ((EditText) add.findViewById(R.id.etLAbalance)).setText("100");
        // Spinner position 1 is shown in the list as "Savings Account" but read back from storage
        // as "Savings".
        add.findViewById(R.id.buttonSave).performClick();
        idle();
        assertEquals("Everyday", row(list, 0, R.id.labelName));
        assertEquals("Savings Account", row(list, 0, R.id.labelType));
        assertEquals(DebtPlanner.getCurrencyFormat(app, 100), row(list, 0, R.id.labelBalance));

        rowMenu(list, R.id.accounts_edit_name);
        // Clearing the name and saving must produce the fill-in toast without closing the dialog,
        // so the same dialog is reused for the valid name.
        Dialog rename = dialog();
        ((EditText) rename.findViewById(R.id.etLAname)).setText("");
        rename.findViewById(R.id.buttonSave).performClick();
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
        ((EditText) rename.findViewById(R.id.etLAname)).setText("Bills");
        rename.findViewById(R.id.buttonSave).performClick();
        idle();
        assertEquals("Bills", row(list, 0, R.id.labelName));

        rowMenu(list, R.id.accounts_edit_balance);
        Dialog balance = dialog();
        ((EditText) balance.findViewById(R.id.etLAbalance)).setText("250.5");
        balance.findViewById(R.id.buttonSave).performClick();
        idle();
        assertEquals(DebtPlanner.getCurrencyFormat(app, 250.5), row(list, 0, R.id.labelBalance));
        // Reads back the stored row to confirm that the name and balance changes were written to
        // storage, not only shown in the list.
        LedgerAccount stored = db.getLedgerAccounts().get(0);
        assertEquals("Bills", stored.name);
        assertEquals("Savings", stored.type);
        assertEquals(250.5, stored.balance, 0.001);

        // Deleting needs the confirmation dialog's positive button before the list and the stored
        // count both drop to 0.
        rowMenu(list, R.id.accounts_delete);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, db.getLedgerAccountCount());
    }

    @Test
    public void aThirdAccountOnTheFreeTierLeadsToTheUpgradeDialog() {
        db.addNewLedgerAccount("One", "Checking", 1);
        db.addNewLedgerAccount("Two", "Checking", 2);
        ListView list = openAccounts();
        android.view.View fab = ((android.view.View) list.getParent().getParent()).findViewById(R.id.button_floating_action);
        fab.performClick();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView message = dialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("Unlimited Bank Accounts"));

        DebtPlanner.setShowAdPreference(app, false);
        fab.performClick();
        assertTrue(dialog() instanceof AddLedgerAccountDialog);
    }

    @Test
    public void aTransferMovesTheAmountBetweenTwoAccounts() {
        db.addNewLedgerAccount("From", "Checking", 100);
        db.addNewLedgerAccount("To", "Savings", 50);
        ListView list = openAccounts();
        ((android.view.View) list.getParent()).findViewById(R.id.transfer).performClick();
        Dialog transfer = dialog();
        ((Spinner) transfer.findViewById(R.id.spinnerTransferTo)).setSelection(1);
        // Lets work posted by the spinner selection run before the amount is typed.
        idle();
        ((EditText) transfer.findViewById(R.id.etTransferAmount)).setText("30");
        transfer.findViewById(R.id.b1).performClick();
        idle();
        assertEquals(DebtPlanner.getCurrencyFormat(app, 70), row(list, 0, R.id.labelBalance));
        assertEquals(DebtPlanner.getCurrencyFormat(app, 80), row(list, 1, R.id.labelBalance));
        List<LedgerAccount> stored = db.getLedgerAccounts();
        assertEquals(70, stored.get(0).balance, 0.001);
        assertEquals(80, stored.get(1).balance, 0.001);
    }
}
