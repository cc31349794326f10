/*
 * Collects a name, a type and an opening balance for a new money account, writes it through the
 * data source, then closes and notifies the listener. The Save handler checks only that both text
 * fields are non-blank after trimming. If either is blank it shows a toast and keeps the dialog
 * open. The row is written before dismiss() and the callback, so a listener that reloads from the
 * data source already sees it.
 */
package com.miderio.debtplanner.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import com.google.android.material.textfield.TextInputEditText;
import com.miderio.debtplanner.R;
import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.interfaces.OnAddLedgerAccountListener;

/**
 * Adds a money account (name, type, starting balance) and tells the listener.
 */
public class AddLedgerAccountDialog extends AppCompatDialog {
    /**
     * Supplied by the caller and used only by the Save handler.
     */
    private DebtDataSource mDataSource;
    private OnAddLedgerAccountListener mCallback;

    public AddLedgerAccountDialog(Context context, DebtDataSource dataSource, OnAddLedgerAccountListener callback) {
        super(context);
        mDataSource = dataSource;
        mCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_add_ledger_account);
        setTitle(getContext().getString(R.string.ledger_add_account));

        final TextInputEditText etName = findViewById(R.id.etLAname);
        final TextInputEditText etBalance = findViewById(R.id.etLAbalance);
        final AppCompatSpinner spType = findViewById(R.id.sLAtype);
        // The spinner's choices come from the ledger_account_type string array, and the selected
        // entry's text is what Save passes to addNewLedgerAccount as the type.
        ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.ledger_account_type, android.R.layout.simple_spinner_dropdown_item);
        spType.setAdapter(typeAdapter);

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
                String name = etName.getText().toString().trim();
                // A decimal comma is read as a dot, as the ledger dialog does.
                String balance = etBalance.getText().toString().replaceAll(",", ".").trim();
                // Trimming comes first, so a name of only spaces counts as empty.
                if (name.length() == 0 || balance.length() == 0) {
                    Toast.makeText(getContext(), getContext().getString(R.string.toast_fillin_fields), Toast.LENGTH_SHORT).show();
                    return;
                }
                // For example, a balance typed as "12,50" becomes "12.50" and is stored as 12.5.
                mDataSource.addNewLedgerAccount(name, spType.getSelectedItem().toString(), Double.parseDouble(balance));
                dismiss();
                // Called after the row is written and the dialog is closed, so the listener can
                // reload the accounts straight away.
                mCallback.onLedgerAccountAdded();
            }
        });
    }
}
