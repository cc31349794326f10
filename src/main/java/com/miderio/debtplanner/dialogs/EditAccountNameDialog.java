/*
 * Renames one existing account. The field starts with the current name, and on Save the trimmed
 * text is written through the data source under the account's _id and passed to the listener. A
 * name that is empty after trimming shows a toast and keeps the dialog open.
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
import com.miderio.debtplanner.interfaces.OnAccountNameEditedListener;
import com.miderio.debtplanner.model.LedgerAccount;

/**
 * Renames one money account and hands the new name to the listener.
 */
public class EditAccountNameDialog extends AppCompatDialog {
    private DebtDataSource mDataSource;
    private OnAccountNameEditedListener mCallback;
    private LedgerAccount mLedgerAccount;

    public EditAccountNameDialog(Context context, DebtDataSource dataSource,
                                 OnAccountNameEditedListener callback, LedgerAccount ledgerAccount) {
        super(context);
        mDataSource = dataSource;
        mCallback = callback;
        mLedgerAccount = ledgerAccount;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_ledger_name);
        setTitle(getContext().getString(R.string.pop_up_menu_accounts_edit_name));

        final TextInputEditText etName = findViewById(R.id.etLAname);
        // The field is pre-filled with the current name so the user edits it rather than retyping
        // it.
        etName.setText(mLedgerAccount.name);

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
                // Leading and trailing spaces are dropped, so " Bills " is saved as "Bills".
                String name = etName.getText().toString().trim();
                if (name.length() == 0) {
                    Toast.makeText(getContext(), getContext().getString(R.string.toast_fillin_fields), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The argument order is id, then name, the reverse of updateLedgerAccountBalance's
                // value-then-id order.
                mDataSource.updateLedgerName(mLedgerAccount._id, name);
                dismiss();
                // The listener gets the trimmed name that was written.
                mCallback.onAccountNameEdited(name);
            }
        });
    }
}
