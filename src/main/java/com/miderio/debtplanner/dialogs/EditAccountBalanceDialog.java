/*
 * Edits one existing account's balance. The field is pre-filled with the current value, and on
 * Save the text is parsed, written through the data source under the account's _id and passed to
 * the listener as a double. A blank field shows a toast and leaves the dialog open. Nothing is
 * written on Cancel.
 */
package com.miderio.debtplanner.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.miderio.debtplanner.R;
import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.interfaces.OnAccountBalanceEditedListener;
import com.miderio.debtplanner.model.LedgerAccount;
import com.miderio.debtplanner.utilities.NumbersHelper;

/**
 * Sets one money account's balance and hands the new balance to the listener.
 */
public class EditAccountBalanceDialog extends AppCompatDialog {
    private DebtDataSource mDataSource;
    private OnAccountBalanceEditedListener mCallback;
    /**
     * The account being edited: its balance fills the field and its _id picks the row to update.
     */
    private LedgerAccount mLedgerAccount;

    public EditAccountBalanceDialog(Context context, DebtDataSource dataSource,
                                    OnAccountBalanceEditedListener callback, LedgerAccount ledgerAccount) {
        super(context);
        mDataSource = dataSource;
        mCallback = callback;
        mLedgerAccount = ledgerAccount;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update_ledger_balance);
        setTitle(getContext().getString(R.string.pop_up_menu_accounts_edit_balance));

        final TextInputEditText etBalance = findViewById(R.id.etLAbalance);
        // Save reads this same field, so pressing Save without editing re-parses this formatted
        // text.
        etBalance.setText(NumbersHelper.getDoubleAsNumberFormattedString(getContext(), mLedgerAccount.balance));

        Button bCancel = findViewById(R.id.bCancel);
        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button bSave = findViewById(R.id.buttonSave);
        bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A decimal comma is read as a dot, as the ledger dialog does.
                String balance = etBalance.getText().toString().replaceAll(",", ".").trim();
                // Only blankness is checked before parsing.
                if (balance.length() == 0) {
                    Toast.makeText(getContext(), getContext().getString(R.string.please_fill_out_amount), Toast.LENGTH_SHORT).show();
                    return;
                }
                double newBalance = Double.parseDouble(balance);
                // The value goes to the data source as a string built from the parsed double, so
                // "100" is written as "100.0" and "250,5" as "250.5". The argument order is value,
                // then id.
                mDataSource.updateLedgerAccountBalance(String.valueOf(newBalance), mLedgerAccount._id);
                dismiss();
                // The listener gets the parsed double, not the typed text.
                mCallback.onAccountBalanceEdited(newBalance);
            }
        });
    }
}
