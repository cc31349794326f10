/*
 * Moves an entered amount from one ledger account to another. Both spinners show the same adapter
 * of LedgerAccount rows loaded from the data source. Their selection listeners copy the chosen
 * account's id and type into the transferTo and transferFrom fields, which the transfer button
 * reads. The button refuses same-account transfers and empty amounts. Otherwise it calls
 * doTransfer with bracketed types, dismisses, and notifies the listener.
 */
package com.miderio.debtplanner.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.miderio.debtplanner.R;
import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.interfaces.OnTransferMoneyListener;
import com.miderio.debtplanner.model.LedgerAccount;

import java.util.List;

public class TransferMoneyDialog extends AppCompatDialog {
    private final String TAG = "TransferMoneyDialog";
    private FirebaseAnalytics firebaseAnalytics;

    private Context mContext;
    private DebtDataSource mDataSource;
    private OnTransferMoneyListener mCallback;

    /**
     * Start at 0 and are overwritten by each spinner's selection callback; if the account list is
     * empty both stay 0, so the same-account check below rejects any transfer.
     */
    private long transferToId;
    private long transferFromId;
    private String transferToCat;
    private String transferFromCat;

    public TransferMoneyDialog(Context context, DebtDataSource dataSource, OnTransferMoneyListener onTransferMoneyListener) {
        super(context);
        mContext = context;
        mDataSource = dataSource;
        mCallback = onTransferMoneyListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.dialog_transfer);
        setTitle("Make a Transfer");

        final TextInputEditText etTransferAmount = findViewById(R.id.etTransferAmount);
        final Spinner spinnerTo = findViewById(R.id.spinnerTransferTo);
        Spinner spinnerFrom = findViewById(R.id.tvBankFrom);

        List<LedgerAccount> accountList = mDataSource.getLedgerAccounts();
        // Each LedgerAccount is labelled by its toString(), since a plain ArrayAdapter displays
        // that text.
        final ArrayAdapter<LedgerAccount> spAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, accountList);

        spinnerTo.setAdapter(spAdapter);
        spinnerTo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                LedgerAccount toAcc = spAdapter.getItem(i);
                transferToId = toAcc._id;
                transferToCat = toAcc.type;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Sharing one adapter means both spinners start on the first account, so an untouched
        // dialog has equal from and to ids and Transfer only shows the same-account toast until
        // one spinner is changed.
        spinnerFrom.setAdapter(spAdapter);
        spinnerFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                LedgerAccount fromAcc = spAdapter.getItem(i);
                transferFromId = fromAcc._id;
                transferFromCat = fromAcc.type;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        final Button bCancel = findViewById(R.id.bClose);
        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        final Button bTransfer = findViewById(R.id.b1);
        bTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked before the amount so a same-account choice is reported even when the
                // amount is blank.
                if(transferFromId==transferToId) {
                    Toast.makeText(getContext(), "You can not transfer between the same account", Toast.LENGTH_SHORT).show();
                    return;
                }
                String transferAmount = etTransferAmount.getText().toString();
                if(transferAmount.length()>0) {
                    // Account types are wrapped in brackets before being stored, e.g. type
                    // "Checking" becomes "[Checking]".
                    String fromCat = "[" + transferFromCat + "]";
                    String toCat = "[" + transferToCat + "]";
                    // The amount is passed as the raw text, with no parsing or comma conversion
                    // here.
                    mDataSource.doTransfer(transferFromId,fromCat,transferToId,toCat,transferAmount);
                    dismiss();
                    // Called after dismiss so the listener can refresh the screen once the dialog
                    // is gone.
                    mCallback.onMoneyTransferred();
                } else {
                    Toast.makeText(getContext(), "Please enter an amount", Toast.LENGTH_SHORT).show();

                }
            }
        });

        // Applied after the content view is set so the dialog spans the screen width.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        firebaseAnalytics.logEvent("transfer_money_popup", null);
    }
}
