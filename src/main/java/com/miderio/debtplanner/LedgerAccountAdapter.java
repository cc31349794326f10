/*
 * Lists ledger accounts with their name, formatted balance and type, each row carrying a pop-up
 * menu to edit the name, edit the balance or delete the account. Choosing a menu item records that
 * row in mPosition and, for edits, opens a dialog given the shared DebtDataSource and this adapter
 * as its listener; the listener callbacks then write the new value into the in-memory account at
 * mPosition and redraw the list. Deleting asks for confirmation, removes the account from the data
 * source by its _id and from the adapter, then backs up the database. mPosition is the only link
 * between a menu choice and the later callback, so it must be set before either edit dialog is
 * shown.
 */
package com.miderio.debtplanner;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.dialogs.EditAccountBalanceDialog;
import com.miderio.debtplanner.dialogs.EditAccountNameDialog;
import com.miderio.debtplanner.interfaces.OnAccountBalanceEditedListener;
import com.miderio.debtplanner.interfaces.OnAccountNameEditedListener;
import com.miderio.debtplanner.model.LedgerAccount;

import java.util.List;

/**
 * Adapter that also receives name and balance edits for the row whose menu was last used.
 */
public class LedgerAccountAdapter extends ArrayAdapter<LedgerAccount> implements
        OnAccountNameEditedListener, OnAccountBalanceEditedListener {

    private final Context context;
    private List<LedgerAccount> ledgerAccounts;
    private DebtDataSource dataSource;
    /**
     * Position of the row whose pop-up menu item was last chosen; read by both edit callbacks.
     */
    private int mPosition = 0;

    LedgerAccountAdapter(Context context, List<LedgerAccount> ledgerAccounts) {
        super(context, 0, ledgerAccounts);
        this.context = context;
        this.ledgerAccounts = ledgerAccounts;
        // One data source per adapter, shared by the edit dialogs and the delete action.
        dataSource = new DebtDataSource(context);
    }

    @Override
    public long getItemId(int position) {
        LedgerAccount ledgerAccount = getItem(position);
        // Returns the account's database _id rather than the list position; delete relies on this
        // to find the stored record.
        return ledgerAccount._id;
    }

    /**
     * Updates only the in-memory account object; nothing here writes to the data source.
     */
    void setLedgerName(int position, String name) {
        LedgerAccount ledgerAccount = getItem(position);
        ledgerAccount.name = name;
    }

    void setLedgerBalance(int position, double balance) {
        LedgerAccount ledgerAccount = getItem(position);
        ledgerAccount.balance = balance;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // The inflater comes from the system service, so unlike a cast to Activity, any Context
        // works here.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.row_ledger_accounts, parent, false);

            holder.nameLabel = convertView.findViewById(R.id.labelName);
            holder.balanceLabel = convertView.findViewById(R.id.labelBalance);
            holder.typeLabel = convertView.findViewById(R.id.labelType);
            holder.popUpButton = convertView.findViewById(R.id.ibPopUp);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        LedgerAccount ledgerAccount = getItem(position);

        holder.nameLabel.setText(ledgerAccount.name);
        holder.balanceLabel.setText(DebtPlanner.getCurrencyFormat(getContext(), ledgerAccount.balance));
        // For example, a type of "Savings" is shown as "Savings Account".
        String typeString = ledgerAccount.type + " Account";
        holder.typeLabel.setText(typeString);

        // The listener is replaced on every bind, so a recycled row's button acts on the position
        // it now shows, captured as the final parameter.
        holder.popUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getContext(), v);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        LedgerAccount ledgerAccount = getItem(position);
                        // Recorded before any dialog opens so that onAccountNameEdited or
                        // onAccountBalanceEdited later updates this same row.
                        mPosition = position;
                        switch (item.getItemId()) {
                            case R.id.accounts_edit_name:
                                Log.d("LedgerAccountAdapter", "accounts_edit_name");
                                EditAccountNameDialog editAccountNameDialog = new EditAccountNameDialog(getContext(), dataSource, LedgerAccountAdapter.this, ledgerAccount);
                                editAccountNameDialog.show();
                                return true;
                            case R.id.accounts_edit_balance:
                                EditAccountBalanceDialog editAccountBalanceDialog = new EditAccountBalanceDialog(getContext(), dataSource, LedgerAccountAdapter.this, ledgerAccount);
                                editAccountBalanceDialog.show();
                                return true;
                            case R.id.accounts_delete:
                                MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(getContext());
                                alertDialog.setMessage(getContext().getString(R.string.dialog_delete_entry));
                                alertDialog.setPositiveButton(getContext().getString(R.string.general_OK), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The value is the account's _id from getItemId, which is
                                        // what deleteLedgerAccount is given.
                                        long pos = getItemId(position);
                                        dataSource.deleteLedgerAccount(pos);
                                        LedgerAccount ledgerAccount = getItem(position);
                                        // The account is removed from the adapter only after it
                                        // has been deleted from the data source.
                                        remove(ledgerAccount);
                                        notifyDataSetChanged();
                                        // The backup runs after both the data source and the
                                        // adapter reflect the deletion.
                                        DebtPlanner.backupDB(getContext());
                                        Toast.makeText(getContext(), "Money Account Removed", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                alertDialog.setNegativeButton(getContext().getString(R.string.general_nevermind), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                alertDialog.show();
                                return true;
                            default:
                                // Menu items not handled above report false, leaving the click
                                // unconsumed.
                                return false;
                        }
                    }
                });
                // Menu ids from this resource are matched against the cases in onMenuItemClick.
                popup.inflate(R.menu.pop_up_accounts);
                popup.show();
            }
        });
        return convertView;
    }

    @Override
    public void onAccountNameEdited(String name) {
        setLedgerName(mPosition, name);
        // Redraws every row so the edited name appears; the balance callback below does the same
        // for the new balance.
        notifyDataSetInvalidated();
    }

    @Override
    public void onAccountBalanceEdited(double balance) {
        setLedgerBalance(mPosition, balance);
        notifyDataSetInvalidated();
    }

    /**
     * Caches the row's three labels and menu button so each bind avoids repeated view lookups.
     */
    static class ViewHolder {
        public TextView nameLabel;
        public TextView balanceLabel;
        public TextView typeLabel;
        ImageButton popUpButton;
    }
}
