/*
 * Shows one account's ledger, or search results within it, as a list with a summary of plus and
 * minus totals and a floating button for adding entries. The account id, name, position and any
 * search query come from the launching intent's extras. getLedger loads the entries, builds a
 * fresh LedgerAdapter and fills the summary. The fragment acts as the adapter's search and delete
 * callbacks and as the entry dialog's listener. Balance changes from either are returned to the
 * launching activity with result code 100, the new balance and the account's position.
 */
package com.miderio.debtplanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.dialogs.ManageLedgerDialog;
import com.miderio.debtplanner.interfaces.OnAddLedgerListener;
import com.miderio.debtplanner.interfaces.OnLedgerBalanceChange;
import com.miderio.debtplanner.interfaces.OnSearchReceived;
import com.miderio.debtplanner.model.Ledger;
import com.melnykov.fab.FloatingActionButton;

import java.util.Comparator;
import java.util.List;

public class LedgerFragment extends ListFragment implements OnSearchReceived, OnLedgerBalanceChange, OnAddLedgerListener {
    private static final String TAG = "LedgerFragment";
    private ListView lv;
    private DebtDataSource dataSource;
    private List<Ledger> values;
    private LedgerAdapter adapter;
    private LinearLayout llSummary;
    private TextView tvSummaryPlus;
    private TextView tvSummaryMinus;
    private TextView tvSummaryTotals;
    private long ledgerID;
    private FloatingActionButton floatingActionButton;
    /**
     * Empty means no search; the query goes to the data source on each load, and reloads after an
     * added entry hide running totals while it is non-empty.
     */
    private String query = "";
    private OnToolbarTitleChange mTitleCallback;
    /**
     * Load position passed to getLedger when a reload follows an added entry.
     */
    public int lastPos = 0;
    /**
     * The account's position in the launching screen, from the "pos" extra, sent back with each
     * balance result.
     */
    private int ledgerAccountPosition;
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.ledger, container, false);
        if (getActivity() != null) {

            // The summary views, button and list are kept for onActivityCreated and getLedger.
            llSummary = view.findViewById(R.id.summaryLayout);
            tvSummaryTotals = view.findViewById(R.id.summaryTitle);
            tvSummaryPlus = view.findViewById(R.id.summaryPlus);
            tvSummaryMinus = view.findViewById(R.id.summaryNegative);
            floatingActionButton = view.findViewById(R.id.button_floating_action);

            lv = view.findViewById(android.R.id.list);
        }
        return view;
    }

    public interface OnToolbarTitleChange{
        void setTitle(String title);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            // The hosting activity must implement OnToolbarTitleChange or this cast throws;
            // onActivityCreated sets the title through it.
            mTitleCallback = (OnToolbarTitleChange) context;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String title;
        // Stays 0 when the activity was started without extras.
        ledgerID = 0;


        if (getActivity().getIntent().getExtras() != null) {
            // A ledger_name of "Checking" gives the title "Checking Ledger"; a missing
            // search_query falls back to empty, meaning no search.
            title = getActivity().getIntent().getExtras().getString("ledger_name") + " Ledger";
            ledgerID = getActivity().getIntent().getExtras().getLong("ledger_id");
            ledgerAccountPosition = getActivity().getIntent().getExtras().getInt("pos");
            query = getActivity().getIntent().getExtras().getString("search_query","");
        } else {
            title = "Ledger";
        }
        mTitleCallback.setTitle(title);

        dataSource = new DebtDataSource(getActivity());

        lv.setEmptyView(getActivity().findViewById(android.R.id.empty));

        // Remove List Divider
        lv.setDivider(null);

        floatingActionButton.attachToListView(lv);
        // Opens the dialog with true and this fragment as both listeners, so a saved entry comes
        // back through onLedgerAdded.
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dataSource = new DebtDataSource(getActivity());
                new ManageLedgerDialog(getActivity(), dataSource, LedgerFragment.this, true, ledgerID, LedgerFragment.this).show();
            }
        });



        // The first load is at position 0 and not treated as a search, so running totals and the
        // add button stay visible even when a search_query extra was given.
        getLedger(0, getActivity(),false);
        firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        firebaseAnalytics.logEvent("ledger_transaction_screen", null);
    }

    public void getLedger(int pos, Context context, boolean isSearch){
        // The plus and minus totals read below are fields of this same data source, read right
        // after this call.
        values = dataSource.getLedger(ledgerID, pos, query);

        // isSearch doubles as the adapter's hideRunningTotal flag; the new adapter reads the
        // balance for ledgerID when built.
        adapter = new LedgerAdapter(context, values, ledgerID, isSearch, LedgerFragment.this, LedgerFragment.this);
        lv.setAdapter(adapter);

        if(isSearch){
            floatingActionButton.hide();
        }


        // The heading counts the entries, e.g. 12 gives "Summary for 12 Transactions". Both plus
        // and minus lines show only when either total is positive, and each gets a sign only when
        // its own total is positive, so a minus total of 0 shows unsigned.
        if (values.size() > 0) {

            llSummary.setVisibility(LinearLayout.VISIBLE);
            String summaryHeading = "Summary for " + values.size() + " Transactions";
            tvSummaryTotals.setText(summaryHeading);

            if (dataSource.ledgerPlusTotal > 0 || dataSource.ledgerMinusTotal > 0) {
                tvSummaryPlus.setVisibility(View.VISIBLE);
                tvSummaryMinus.setVisibility(View.VISIBLE);
            }
            else {
                tvSummaryPlus.setVisibility(View.GONE);
                tvSummaryMinus.setVisibility(View.GONE);
            }

            String plusSign = dataSource.ledgerPlusTotal > 0 ? "+ " : "";
            String minusSign = dataSource.ledgerMinusTotal > 0 ? "- " : "";
            plusSign = plusSign + DebtPlanner.getCurrencyFormat(getActivity(), dataSource.ledgerPlusTotal);
            minusSign = minusSign + DebtPlanner.getCurrencyFormat(getActivity(), dataSource.ledgerMinusTotal);
            tvSummaryPlus.setText(plusSign);
            tvSummaryMinus.setText(minusSign);

        } else {
            llSummary.setVisibility(LinearLayout.GONE);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Opened with false and the tapped entry; values is the same list the adapter was built
        // from.
        ManageLedgerDialog dialog = new ManageLedgerDialog(getActivity(), dataSource, this, false, ledgerID, this);
        dialog.ledger = values.get(position);
        dialog.show();
    }

    @Override
    public void setUpAdapter(String query, long ledgerID) {
        this.query = query;
        this.ledgerID = ledgerID;
        getLedger(0, getActivity(), true);
    }

    @Override
    public void setAccountBalance(double newBalance) {
        Intent intent = new Intent();
        intent.putExtra("new_balance", newBalance);
        intent.putExtra("pos", ledgerAccountPosition);
        getActivity().setResult(100, intent);
    }

    @Override
    public void onLedgerAdded(Ledger ledger, double newBalance, boolean reload, double difference) {
        Intent intent = new Intent();
        intent.putExtra("new_balance", newBalance);
        intent.putExtra("pos", ledgerAccountPosition);
        getActivity().setResult(100, intent);

        // Newest entries first
        adapter.sort(new Comparator<Ledger>() {
            @Override
            public int compare(Ledger lhs, Ledger rhs) {
                return rhs.transaction_date.compareTo(lhs.transaction_date);
            }
        });
        if  (!reload) {
            // Together the two comparisons test for a non-zero difference.
            if (difference > 0 || difference < 0)
                adapter.updateSubTotals(difference, ledger.type, false);
            else
                adapter.reSortLedgerWithNewTotals();
        }

        else {
            adapter.clear();

            // Reloaded with its summary; a search still applied keeps the running totals hidden.
            getLedger(lastPos, getActivity(), !query.equals(""));
        }

        DebtPlanner.backupDB(getActivity());
    }

    private class LoadAdTask extends AsyncTask<Void, String, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            getActivity();

        }
    }

}
