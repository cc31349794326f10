/*
 * Drives the ledger in two tests. The first goes from the main screen's account list into
 * LedgerActivity, adds, edits and deletes rows through the row dialog, then hands the result back.
 * The second filters rows with a search intent and queries the suggestion provider for payees and
 * recent searches. Each test starts from one "Checking" account named "Everyday" with balance 100,
 * which the tests address as id 1. Rows are checked through running totals, the account balance in
 * DebtDataSource, and the summary views.
 */
package com.miderio.debtplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.miderio.debtplanner.database.DebtDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LedgerTest {
    private Application app;
    private DebtDataSource db;

    @Before
    public void setUp() {
        // Spinners report a selection after layout, as on a device (the default shadow reports it
        // at once, and the ledger dialog's category listener then selects again without end).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
        // Shared by the tests for seeding rows and reading balances back.
        db = new DebtDataSource(app);
        db.addNewLedgerAccount("Everyday", "Checking", 100);
    }

    @After
    public void tearDown() {
        // The property is cleared so later test classes get the default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String row(ListView list, int position, int id) {
        // The row view is built fresh from the adapter, so it reflects the data as loaded now.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private String money(double value) {
        // Expected amounts use the same formatter as the app, so they follow the currency
        // preference.
        return DebtPlanner.getCurrencyFormat(app, value);
    }

    /**
     * A null payee keeps whatever the field already holds. Type 0 subtracts from the balance and
     * type 1 adds to it, as the balances in the first test show.
     */
    private static void saveRow(String payee, String amount, int type) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (payee != null) ((EditText) dialog.findViewById(R.id.actvLPayeeName)).setText(payee);
        ((Spinner) dialog.findViewById(R.id.sLtype)).setSelection(type);
        idle();
        ((EditText) dialog.findViewById(R.id.etLAmount)).setText(amount);
        // This button saves the row and closes the dialog.
        dialog.findViewById(R.id.button1).performClick();
        idle();
    }

    @Test
    public void addEditAndDeleteRowsKeepTheRunningBalanceAndHandItBack() {
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        idle();
        // Shows the account list without starting the ledger itself.
        main.openBanking(false);
        idle();
        ListView accounts = main.getSupportFragmentManager().findFragmentByTag("ledger_frag").getView().findViewById(android.R.id.list);
        // Clicking the first account starts LedgerActivity for a result and remembers id 1 as the
        // last ledger.
        accounts.performItemClick(null, 0, 1);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(1L, app.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getLong("last_ledger_id", 0));

        // Robolectric does not start the activity on its own, so it is built from the captured
        // intent.
        LedgerActivity ledger = Robolectric.buildActivity(LedgerActivity.class, open).setup().get();
        idle();
        // The title is the account name followed by " Ledger".
        assertEquals("Everyday Ledger", ledger.getSupportActionBar().getTitle().toString());
        ListView rows = ledger.findViewById(android.R.id.list);
        View fab = ledger.findViewById(R.id.button_floating_action);
        fab.performClick();
        idle();
        saveRow("Grocer", "20", 0);
        fab.performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.actvLPayeeName)).setText("Salary");
        ((Spinner) dialog.findViewById(R.id.sLtype)).setSelection(1);
        idle();
        Spinner category = dialog.findViewById(R.id.sLCategory);
        category.setSelection(((ArrayAdapter<String>) category.getAdapter()).getPosition("Income:Salary"));
        idle();
        // Choosing an income category is expected to leave the type on deposit.
        assertEquals("an income category keeps a deposit", 1, ((Spinner) dialog.findViewById(R.id.sLtype)).getSelectedItemPosition());
        saveRow(null, "50", 1);
        assertEquals("Income:Salary", db.getLedger(1, 0, "Salary").get(0).category);
        // 100 - 20 + 50 = 130.
        assertEquals(130, db.getAccountBalance(1), 0.001);

        // On the same day the payment is listed first; mark it Pending, then edit it.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.ibPopUp).performClick();
        idle();
        TestPopup.click(R.id.pop_ledger_pending);
        // Clicking row 0, the Grocer payment, opens it for editing.
        rows.performItemClick(null, 0, 0);
        idle();
        // The amount changes to 30, so the balance becomes 100 - 30 + 50 = 120.
        saveRow(null, "30", 0);
        assertEquals("Pending", db.getLedger(1, 0, "Grocer").get(0).status); // the edit keeps the status
        // After the edit the rows are sorted by time of entry, so either may be on top.
        int grocer = row(rows, 0, R.id.tvLpayee).equals("Grocer") ? 0 : 1;
        // Totals are shown as they stand after each row. The top row always shows 120, and the
        // second row shows 150 if Grocer is on top, or 70 if Salary is.
        assertEquals(money(120), row(rows, 0, R.id.tvLtotal));
        assertEquals(money(grocer == 0 ? 150 : 70), row(rows, 1, R.id.tvLtotal));

        // Row 1 - grocer is the Salary row, which the delete menu removes after confirmation.
        rows.getAdapter().getView(1 - grocer, null, rows).findViewById(R.id.ibPopUp).performClick();
        idle();
        TestPopup.click(R.id.pop_ledger_delete);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(money(70), row(rows, 0, R.id.tvLtotal));
        // Only Grocer is left: 100 - 30 = 70.
        assertEquals(70, db.getAccountBalance(1), 0.001);

        ledger.finish();
        // The ledger is expected to finish with result code 100.
        assertEquals(100, shadowOf(ledger).getResultCode());
        // Delivering the result makes the main screen reload its accounts, so the list shows the
        // new balance.
        shadowOf(main).receiveResult(open, 100, shadowOf(ledger).getResultIntent());
        idle();
        assertEquals(money(70), row(accounts, 0, R.id.labelBalance));
    }

    @Test
    public void aSearchListsOnlyMatchingRowsAndPayeesAreSuggested() throws Exception {
        // Row times are in seconds.
        long now = System.currentTimeMillis() / 1000;
        db.addNewLedgerRow(1, "Grocer", "20", now, "", "", "Payment", "Cleared", "Groceries");
        db.addNewLedgerRow(1, "Grocer", "5", now, "", "", "Payment", "Cleared", "Groceries");
        db.addNewLedgerRow(1, "Rent Co", "40", now, "", "", "Payment", "Cleared", "Rent");
        Intent open = new Intent(app, LedgerActivity.class).putExtra("ledger_name", "Everyday").putExtra("ledger_id", 1L);
        ActivityController<LedgerActivity> controller = Robolectric.buildActivity(LedgerActivity.class, open).setup();
        idle();
        ListView rows = controller.get().findViewById(android.R.id.list);
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("Summary for 3 Transactions", ((TextView) controller.get().findViewById(R.id.summaryTitle)).getText().toString());
        // The three payments add up to 20 + 5 + 40 = 65.
        assertEquals("- " + money(65), ((TextView) controller.get().findViewById(R.id.summaryNegative)).getText().toString());

        // A search intent delivered to the running activity filters the rows, and "rent" matches
        // "Rent Co".
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "rent"));
        idle();
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Rent Co", row(rows, 0, R.id.tvLpayee));

        // a row added while the search holds reloads the matching rows with their summary and no
        // running totals
        controller.get().findViewById(R.id.button_floating_action).performClick();
        idle();
        saveRow("Rent Co", "10", 0);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Summary for 2 Transactions", ((TextView) controller.get().findViewById(R.id.summaryTitle)).getText().toString());
        // 40 + 10 = 50, with running totals hidden while the search holds.
        assertEquals("- " + money(50), ((TextView) controller.get().findViewById(R.id.summaryNegative)).getText().toString());
        assertEquals(View.INVISIBLE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.tvLtotal).getVisibility());

        // The last ledger id is set to account 1 before the provider is queried for payees.
        app.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putLong("last_ledger_id", 1).commit();
        // The typed text goes in as the selection arguments of a query on the suggestion path.
        Uri uri = Uri.parse("content://" + MyCustomSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        Cursor payees = app.getContentResolver().query(uri, null, null, new String[]{"gro"}, null);
        // Two Grocer rows give one suggestion, so payees are listed once each.
        assertEquals(1, payees.getCount());
        payees.moveToFirst();
        assertEquals("Grocer", payees.getString(payees.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));

        boolean saved = false;
        // The recent search is stored asynchronously. This polls up to 100 times, idling 100 ms
        // between tries, until "re" returns one suggestion.
        for (int i = 0; i < 100 && !saved; i++) {
            Cursor recent = app.getContentResolver().query(uri, null, null, new String[]{"re"}, null);
            saved = recent.getCount() == 1;
            idle();
        }
        assertTrue("the search is kept as a recent suggestion", saved);

        // the search box, set up from the manifest as SearchManager does, asks the provider from
        // the first character, so the recent search is offered for "re"
        controller.get().findViewById(R.id.search).performClick();
        idle();
        SearchView.SearchAutoComplete box = controller.get().findViewById(R.id.search_src_text);
        View search = box;
        while (!(search instanceof SearchView)) search = (View) search.getParent();
        // GET_META_DATA is needed for the searchable meta-data to be read from the manifest.
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, LedgerActivity.class), PackageManager.GET_META_DATA);
        ((SearchView) search).setSearchableInfo(SearchableInfo.getActivityMetaData(app, info, 0));
        box.setText("re");
        assertTrue(box.enoughToFilter());
    }
}
