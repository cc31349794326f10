/*
 * Search suggestion provider that keeps the platform's stored recent queries, but for typed text
 * of three or more characters replaces them with payee names from the ledger whose id is saved
 * under last_ledger_id. Each distinct payee becomes one row with its category as the subtitle, its
 * name as the query and intent data, its account id as extra data, and ACTION_SEARCH as the
 * action.
 */
package com.miderio.debtplanner;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.model.Ledger;

import java.util.ArrayList;
import java.util.List;

public class MyCustomSuggestionProvider extends SearchRecentSuggestionsProvider {

    @SuppressWarnings("unused")
    private static final String TAG = MyCustomSuggestionProvider.class.getSimpleName();
    /**
     * Must match the authority this provider is registered under, because setupSuggestions uses it
     * for the recent-query table.
     */
    public final static String AUTHORITY = "com.miderio.debtplanner.MyCustomSuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;
    /**
     * Column order of the payee cursor; each row passed to addRow lists its values in this same
     * order.
     */
    private static final String[] COLUMN_NAMES = new String[]{
            "_id",
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_QUERY,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
            SearchManager.SUGGEST_COLUMN_ICON_1,
            SearchManager.SUGGEST_COLUMN_INTENT_ACTION
    };

    public MyCustomSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The superclass cursor of recent queries is what gets returned when the typed text is
        // shorter than three characters.
        Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);

        String query = selectionArgs[0];
        // For example, "ca" keeps the recent-query history, while "car" closes that cursor and
        // searches the ledger's payees.
        if (query != null && query.length() >= 3) {
            cursor.close();
            cursor = new MatrixCursor(COLUMN_NAMES);
            DebtDataSource dataSource = new DebtDataSource(getContext());
            SharedPreferences preference = this.getContext().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
            // Uses ledger id 0 when no last ledger id has been saved.
            long id = preference.getLong("last_ledger_id", 0);
            List<Ledger> allPayee = dataSource.getLedger(id, 0, query);

            // one suggestion per distinct payee name
            List<String> payeeName = new ArrayList<>();
            for (Ledger ledger : allPayee) {
                // Keeps only the first row for each payee name, so that payee's category and
                // account come from the earliest matching ledger entry in the result.
                if (payeeName.contains(ledger.payee_name)) {
                    continue;
                }
                payeeName.add(ledger.payee_name);
                ((MatrixCursor) cursor).addRow(new Object[]{
                        ledger._id, ledger.payee_name, ledger.category, ledger.payee_name, ledger.payee_name, ledger.account_id, null, Intent.ACTION_SEARCH
                });
            }
        }
        return cursor;
    }
}
