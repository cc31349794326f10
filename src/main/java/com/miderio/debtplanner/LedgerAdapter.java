/*
 * Binds an account's ledger entries to list rows and runs a per-row pop-up menu that edits them.
 * The constructor reads the account's current balance from the data source, and the running totals
 * start from that balance. The walk goes from the first list entry onward, and each row's subtotal
 * is the balance before that entry is stepped back past. Menu actions write the change to the data
 * source, update the in-memory entry, then redraw; date changes also re-sort the list by
 * descending date and recompute every subtotal. Deletions and payee or category searches are
 * reported to the two callbacks passed in.
 */
package com.miderio.debtplanner;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.interfaces.OnLedgerBalanceChange;
import com.miderio.debtplanner.interfaces.OnSearchReceived;
import com.miderio.debtplanner.model.Ledger;
import com.miderio.debtplanner.utilities.CurrencyHelper;

import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class LedgerAdapter extends ArrayAdapter<Ledger> {
    private static final String TAG = "LedgerAdapter";
    private final Context context;
    /**
     * Same list reference handed to the superclass constructor; the two subtotal walks below read
     * and write its entries directly by index.
     */
    private List<Ledger> list;
    private DebtDataSource dataSource;
    /**
     * When true the total label is made INVISIBLE rather than GONE, so the column keeps its space;
     * the fragment passes its search flag here.
     */
    private boolean hideRunningTotal;
    private OnSearchReceived mSearchCallback;
    private OnLedgerBalanceChange mDeleteCallback;
    /**
     * Starting balance for the subtotal walks, read once when the adapter is built;
     * updateSubTotals shifts it, while reSortLedgerWithNewTotals only reads it.
     */
    private double accountBalance;

    /**
     * _id is the account whose balance seeds the running totals; the data source is kept for the
     * row menu's updates.
     */
    LedgerAdapter(Context context, List<Ledger> list, long _id,
                  boolean hideRunningTotal, OnSearchReceived searchCallback,
                  OnLedgerBalanceChange deleteCallback) {
        super(context, 0, list);
        dataSource = new DebtDataSource(context);
        accountBalance = dataSource.getAccountBalance(_id);
        this.context = context;
        this.list = list;
        this.hideRunningTotal = hideRunningTotal;
        this.mSearchCallback = searchCallback;
        this.mDeleteCallback = deleteCallback;
    }


    /**
     * Holds a row's child views and is stored as the row's tag, so a recycled row is rebound
     * without looking its views up again.
     */
    static class ViewHolder {
        RelativeLayout rowLayout;
        TextView dateLabel;
        TextView checkNumLabel;
        TextView statusLabel;
        TextView payeeLabel;
        TextView memoLabel;
        TextView amountLabel;
        TextView totalLabel;
        TextView categoryLabel;
        ImageButton popUpButton;

    }

    /**
     * Returns the entry's database id, not its position; the menu actions pass it to the data
     * source so the matching record is updated.
     */
    @Override
    public long getItemId(int position) {
        Ledger ledger = getItem(position);
        return ledger._id;
    }

    /**
     * Changes only the in-memory entry; callers write the same value to the data source and call
     * notifyDataSetChanged themselves.
     */
    private void setLedgerStatus(int position, String status) {
        Ledger ledger = getItem(position);
        ledger.status = status;
    }

    /**
     * In-memory only, like setLedgerStatus; the caller saves the same value to the data source.
     */
    private void setLedgerDate(int position, String date) {
        Ledger ledger = getItem(position);
        ledger.transaction_date = date;
    }

    /**
     * Inflates a row or reuses a recycled one, then sets the entry's text, visibility and colours
     * again, since a recycled row still carries the last entry's values.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final View rowView;
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            holder = new ViewHolder();
            rowView = inflater.inflate(R.layout.row_ledger, parent, false);
            holder.rowLayout = rowView.findViewById(R.id.rlLedger);
            holder.dateLabel = rowView.findViewById(R.id.tvLdate);
            holder.checkNumLabel = rowView.findViewById(R.id.tvLchecknum);
            holder.statusLabel = rowView.findViewById(R.id.tvLstatus);
            holder.payeeLabel = rowView.findViewById(R.id.tvLpayee);
            holder.memoLabel = rowView.findViewById(R.id.tvLmemo);
            holder.amountLabel = rowView.findViewById(R.id.tvLpayment);
            holder.totalLabel = rowView.findViewById(R.id.tvLtotal);
            holder.categoryLabel = rowView.findViewById(R.id.tvLcategory);
            holder.popUpButton = rowView.findViewById(R.id.ibPopUp);

            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
        }


        final Ledger ledger = getItem(position);
        ///////// DATE ////////////////////
        try {
            // transaction_date holds seconds since the epoch as a string, so it is scaled to
            // milliseconds. For example, "86400" becomes 86400000 ms, one day after the epoch,
            // formatted in the short date style of the locale taken from the currency preference.
            Date date = new Date(Long.parseLong(ledger.transaction_date) * 1000);
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, CurrencyHelper.getLocaleFromCurrencyCodeUsingPrefs(getContext()));
            String formattedDate = df.format(date);
            holder.dateLabel.setText(formattedDate);

        }catch(Exception e){
            // A null, empty or non-numeric date is reset to "0" both in the row and in the
            // database, so later binds parse it without failing; this bind shows no date.
            holder.dateLabel.setText("");
            setLedgerDate(position, String.valueOf(0));
            dataSource.updateLedgerDate(String.valueOf(0), getItemId(position));
        }


        ///////// CHECK NUMBER /////////////////

        if(ledger.check_num == 0){
            holder.checkNumLabel.setVisibility(View.GONE);
        }
        else{
            holder.checkNumLabel.setVisibility(View.VISIBLE);
            String checkNum = "#" + ledger.check_num;
            holder.checkNumLabel.setText(checkNum);
        }

        ///////// STATUS  ////////////////////
        holder.statusLabel.setText(ledger.status);


        // Cleared and Pending get a bold status and a solid background. Any other status, such as
        // Reconciled, resets to the normal typeface and the selector background, clearing whatever
        // a recycled row had.
        switch (ledger.status) {
            case "Cleared":
                holder.statusLabel.setTypeface(null, Typeface.BOLD);
                holder.rowLayout.setBackgroundResource(R.color.light_greenish);
                break;
            case "Pending":
                holder.statusLabel.setTypeface(null, Typeface.BOLD);
                holder.rowLayout.setBackgroundResource(R.color.yellow);
                break;
            default:
                holder.statusLabel.setTypeface(null, Typeface.NORMAL);
                holder.rowLayout.setBackgroundResource(R.drawable.ledger_row_selector);
                break;
        }
        ////////// PAYEE NAME //////////////
        holder.payeeLabel.setText(ledger.payee_name);

        ////////// MEMO //////////////
        holder.memoLabel.setText(ledger.memo);


        ////////// TRANSACTION (DEPOSITS/PAYMENTS) //////////////
        if (ledger.type.equals("Payment")) {
            // Payments and deposits are told apart by the colour of the amount, payee and date.
            holder.amountLabel.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.ledger_primary, null));
            holder.payeeLabel.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.ledger_primary, null));
            holder.dateLabel.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.ledger_primary, null));
        } else if (ledger.type.equals("Deposit")) {
            holder.amountLabel.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.primary, null));
            holder.payeeLabel.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.primary, null));
            holder.dateLabel.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.primary, null));
        }
        holder.amountLabel.setText(DebtPlanner.getCurrencyFormat(getContext(), ledger.amount));

        ////////// TOTALS //////////////
        if (hideRunningTotal) {
            holder.totalLabel.setVisibility(View.INVISIBLE);
        } else {
            holder.totalLabel.setText(DebtPlanner.getCurrencyFormat(getContext(), ledger.subTotal));
            holder.totalLabel.setVisibility(View.VISIBLE);
        }

        ////////// CATEGORY //////////////
        holder.categoryLabel.setText(ledger.category);

        ////////// POP UP MENU //////////////

        holder.popUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getContext(), v);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.pop_ledger_delete:
                                // Deletion waits for the user to confirm; choosing the negative
                                // button only cancels the dialog and changes nothing.
                                MaterialAlertDialogBuilder dlg = new MaterialAlertDialogBuilder(context);
                                dlg.setMessage(context.getString(R.string.dialog_delete_entry));

                                dlg.setPositiveButton(context.getString(R.string.general_OK), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The entry is fetched again when confirmed; the data
                                        // source call returns the account balance after the
                                        // deletion, which goes to the delete callback.
                                        Ledger ledger = getItem(position);
                                        double newBalance = dataSource.deleteLedger(ledger._id, ledger.type, ledger.amount, ledger.account_id);
                                        remove(ledger);
                                        // Removal happens first so updateSubTotals, with reverse
                                        // true, undoes the entry's effect on the stored balance
                                        // and then walks only the remaining entries.
                                        updateSubTotals(ledger.amount, ledger.type, true);
                                        notifyDataSetChanged();
                                        DebtPlanner.backupDB(context);
                                        Toast.makeText(context, "Entry Removed", Toast.LENGTH_SHORT).show();
                                        mDeleteCallback.setAccountBalance(newBalance);
                                    }
                                });

                                dlg.setNegativeButton(context.getString(R.string.general_nevermind), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });

                                dlg.show();
                                return true;
                            case R.id.pop_ledger_mark_clear:
                                // Status changes leave amounts alone, so subtotals stay as they
                                // are; notifyDataSetChanged rebinds the row with its new status
                                // background.
                                setLedgerStatus(position, "Cleared");
                                dataSource.updateLedgerStatus("Cleared", getItemId(position));
                                notifyDataSetChanged();
                                return true;
                            case R.id.pop_ledger_pending:
                                setLedgerStatus(position, "Pending");
                                dataSource.updateLedgerStatus("Pending", getItemId(position));
                                notifyDataSetChanged();
                                return true;
                            case R.id.pop_ledger_set_today:
                                // Stored dates are epoch seconds, so the millisecond clock is
                                // divided by 1000.
                                long setTodayDate = System.currentTimeMillis() / 1000;
                                // Saved and mirrored in memory before sorting, because the sort
                                // reads transaction_date.
                                dataSource.updateLedgerDate(String.valueOf(setTodayDate), getItemId(position));
                                setLedgerDate(position, String.valueOf(setTodayDate));
                                // Whatever the parameter names, compare(a, b) returns b's date
                                // string compared with a's, giving descending order. Subtotals are
                                // recomputed only after sorting because each depends on the
                                // entries before it, and the final notify redraws rows with those
                                // new values.
                                sort(new Comparator<Ledger>() {
                                    @Override
                                    public int compare(Ledger rhs, Ledger lhs) {
                                        return lhs.transaction_date.compareTo(rhs.transaction_date);
                                    }
                                });
                                reSortLedgerWithNewTotals();
                                notifyDataSetChanged();
                                return true;
                            case R.id.pop_ledger_set_yesterday:
                                // The day is subtracted before dividing down to seconds.
                                long setYesterdayDate = (System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS) / 1000;
                                dataSource.updateLedgerDate(String.valueOf(setYesterdayDate), getItemId(position));
                                setLedgerDate(position, String.valueOf(setYesterdayDate));
                                sort(new Comparator<Ledger>() {
                                    @Override
                                    public int compare(Ledger rhs, Ledger lhs) {
                                        return lhs.transaction_date.compareTo(rhs.transaction_date);
                                    }
                                });
                                reSortLedgerWithNewTotals();
                                notifyDataSetChanged();
                                return true;
                            case R.id.pop_ledger_set_tomorrow:
                                // One day of milliseconds past now, reduced to seconds like the
                                // other date options.
                                long setTomorrowDate = (System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS) / 1000;
                                dataSource.updateLedgerDate(String.valueOf(setTomorrowDate), getItemId(position));
                                setLedgerDate(position, String.valueOf(setTomorrowDate));
                                sort(new Comparator<Ledger>() {
                                    @Override
                                    public int compare(Ledger rhs, Ledger lhs) {
                                        return lhs.transaction_date.compareTo(rhs.transaction_date);
                                    }
                                });
                                reSortLedgerWithNewTotals();
                                notifyDataSetChanged();
                                return true;
                            case R.id.pop_ledger_search_payee:
                                // The adapter changes nothing here; the fragment receives the
                                // payee and account id and reloads the list as a search with a new
                                // adapter.
                                mSearchCallback.setUpAdapter(ledger.payee_name, ledger.account_id);
                                return true;
                            case R.id.pop_ledger_search_category:
                                // Same as the payee search, using the entry's category as the
                                // query.
                                mSearchCallback.setUpAdapter(ledger.category, ledger.account_id);
                                return true;
                            case R.id.pop_ledger_mark_reconciled:
                                setLedgerStatus(position, "Reconciled");
                                dataSource.updateLedgerStatus("Reconciled", getItemId(position));
                                notifyDataSetChanged();
                                return true;

                            default:
                                return false;
                        }

                    }

                });

                // The menu resource is inflated on each click, after its listener is set, and
                // shown anchored to the tapped button.
                popup.inflate(R.menu.pop_up_menu_ledger);
                popup.show();
            }
        });


        return rowView;
    }

    /**
     * Recomputes every subtotal from the stored balance without changing it, walking the list in
     * its current order. Each entry gets the running balance, then a payment is added back and
     * anything else subtracted. With a balance of 100, a first payment of 20 gets 100 and a next
     * deposit of 50 gets 120, leaving 70 for the entry after.
     */
    void reSortLedgerWithNewTotals(){
        double accountBalance = this.accountBalance;
        for(int i = 0; i < list.size(); i++){
            Ledger ledger = list.get(i);
            ledger.subTotal = accountBalance;
            if (ledger.type.equals("Payment"))
                accountBalance += ledger.amount;
            else
                accountBalance -= ledger.amount;
        }
    }


    /**
     * Shifts the stored balance by one entry's amount, then runs the same walk as
     * reSortLedgerWithNewTotals. With reverse false, a payment lowers the balance and anything
     * else raises it; reverse true undoes that, as after a delete. Deleting a 20 payment from a
     * balance of 100 gives 120, which the first remaining entry then shows.
     */
    void updateSubTotals(double amount, String type, boolean reverse){
        double lastSubTotal = this.accountBalance;
        if(reverse){
            if (!type.equals("Payment"))
                lastSubTotal -= amount;
            else
                lastSubTotal += amount;
        }else{
            if (type.equals("Payment"))
                lastSubTotal -= amount;
            else
                lastSubTotal += amount;
        }

        // Saved before the walk, since the walk reuses lastSubTotal as its running value.
        this.accountBalance = lastSubTotal;
        for(int i = 0; i < list.size(); i++){
            Ledger ledger = list.get(i);
            ledger.subTotal = lastSubTotal;
            if (ledger.type.equals("Payment"))
                lastSubTotal += ledger.amount;
            else
                lastSubTotal -= ledger.amount;
        }
    }
}
