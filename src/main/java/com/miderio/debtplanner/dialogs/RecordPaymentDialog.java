/*
 * Records one payment against a single Debt and optionally copies it to a ledger account. When the
 * dialog is built, the payment field is filled from the debt, and an estimated new balance is
 * shown and recomputed as the user edits the payment. The ledger account spinner stores its choice
 * in accountSelected, which the record button later reads. On confirm, the button writes the promo
 * months and new balance through the data source and mirrors them on the in-memory Debt. It may
 * then add a ledger row, and it dismisses before calling the listener with the updated Debt.
 */
package com.miderio.debtplanner.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.miderio.debtplanner.R;
import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.interfaces.OnRecordPaymentListener;
import com.miderio.debtplanner.model.Debt;
import com.miderio.debtplanner.utilities.NumbersHelper;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

public class RecordPaymentDialog extends AppCompatDialog {
    private final String TAG = "RecordPaymentDialog";
    private FirebaseAnalytics firebaseAnalytics;

    private Context mContext;
    private DebtDataSource mDataSource;
    private OnRecordPaymentListener mCallback;
    private Debt mDebt;
    /**
     * Stays null when the ledger has no accounts, because the spinner is then never given an
     * adapter or listener; the record button treats null or empty as "no account chosen".
     */
    private String accountSelected;

    /**
     * The Debt passed in is changed in place when a payment is recorded and then handed back
     * through the listener, so callers see the new balance and promo time on the same object.
     */
    public RecordPaymentDialog(Context context, DebtDataSource dataSource, Debt debt, OnRecordPaymentListener listener) {
        super(context);
        mContext = context;
        mDataSource = dataSource;
        mCallback = listener;
        mDebt = debt;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.dialog_record_payment);
        setTitle("Record a Payment");

        TextInputEditText etRecordPayment = findViewById(R.id.etBal);
        LinearLayout promoFields = findViewById(R.id.llProAPRLength);
        TextInputEditText etRecordPromoRemaining = findViewById(R.id.etProAPRLength);

        // Populate the promo time remaining edit text field and decrement it by one
        if(hasPromoField(mDebt)) {
            // Shows the promo months that will remain after this payment, e.g. a stored promo time
            // of "6" is shown as "5"; the user may edit it before saving.
            etRecordPromoRemaining.setText(new BigDecimal(mDebt.getPromoTime()).subtract(new BigDecimal("1")).toString());
        } else {
            promoFields.setVisibility(View.GONE);
            TextView tvExp = findViewById(R.id.tvPromoExplanation);
            tvExp.setVisibility(View.GONE);
        }

        // Commas are turned into dots so a fee stored as "2,50" parses as 2.5; it is final because
        // the text watcher below reuses it.
        final double firstFee = Double.parseDouble(mDebt.getFirstFee().replaceAll(",","."));

        double payment = Double.parseDouble(mDebt.getPayment());
        etRecordPayment.setText(NumbersHelper.getDoubleAsNumberFormattedString(mContext, payment));

        final TextInputEditText etNewBal = findViewById(R.id.etEstimatedNewBalance);
        double currentDebtBalance = Double.parseDouble(mDebt.getBalance());
        // The fee part of the payment does not reduce the balance: balance 1000, payment 100,
        // first fee 5 gives 1000 - (100 - 5) = 905.
        double newBalance = currentDebtBalance - (payment - firstFee);
        etNewBal.setText(NumbersHelper.getDoubleAsNumberFormattedString(mContext, newBalance));

        etRecordPayment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An emptied field is skipped, so the last estimate stays; text that does not
                // parse shows a toast and also leaves the old estimate in place.
                if(editable.toString().length() > 0) {
                    try {
                        double paymentEntered = Double.parseDouble(editable.toString().replaceAll(",","."));
                        double currentDebtBalance = Double.parseDouble(mDebt.getBalance());
                        double mNewBalance = currentDebtBalance - (paymentEntered - firstFee);
                        etNewBal.setText(NumbersHelper.getDoubleAsNumberFormattedString(mContext, mNewBalance));
                    } catch (NumberFormatException exc) {
                        Toast.makeText(getContext(), "Bad value entered" , Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Kept final because the record handler checks it again before adding a ledger row.
        final long accountsCount = mDataSource.getLedgerAccountCount();
        if(accountsCount>0) {
            // there are accounts in ledger, populate the dropdown
            final Spinner spAccounts = findViewById(R.id.spinnerAccounts);
            List<String> accountList = mDataSource.getLedgerAccountNames();
            ArrayAdapter<String> spAdapter = new ArrayAdapter<>(getContext(),
                    android.R.layout.simple_spinner_dropdown_item, accountList);
            spAccounts.setAdapter(spAdapter);
            spAccounts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // A spinner also reports its initial item through this listener once it is
                    // laid out, so the first account is normally chosen without a tap.
                    accountSelected = spAccounts.getSelectedItem().toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        } else {
            // there are no accounts, don't show these elements
            LinearLayout balanceUI = findViewById(R.id.llRecordWithLedgerBalance);
            LinearLayout ledgerUI = findViewById(R.id.llRecordWithLedger);
            LinearLayout noLedgerUI = findViewById(R.id.llRecordNoLedger);

            // With no accounts, the ledger picker and balance rows are replaced by the no-ledger
            // layout; the checkbox state is then ignored at record time because accountsCount is
            // 0.
            ledgerUI.setVisibility(View.GONE);
            balanceUI.setVisibility(View.GONE);
            noLedgerUI.setVisibility(View.VISIBLE);
        }

        final TextView tvLedgerDesc = findViewById(R.id.tvLedgerDesc);
        final TextView tvLedgerDesc2 = findViewById(R.id.tvLedgerDesc2);
        CheckBox cbAddToLedger = findViewById(R.id.cbAddToLedger);
        // Only greys out or darkens the explanation text; whether to write a ledger row is decided
        // from isChecked() when the payment is recorded.
        cbAddToLedger.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    tvLedgerDesc.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.black, null));
                    tvLedgerDesc2.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.black, null));
                }
                else {
                    tvLedgerDesc.setTextColor(Color.parseColor("#bbbbbb"));
                    tvLedgerDesc2.setTextColor(Color.parseColor("#bbbbbb"));
                }
            }
        });


        Button bRecordPayment = findViewById(R.id.bRecordPayment);
        bRecordPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String payment = etRecordPayment.getText().toString();
                String newBal = etNewBal.getText().toString();

                // Both fields must hold numbers. Otherwise a toast is shown and the dialog stays
                // open.
                if(payment.length()>0 && newBal.length()>0) {
                    double paymentDbl, newBalDbl;
                    try {
                        paymentDbl = Double.parseDouble(payment.replaceAll(",","."));
                        // The dot-form text, not the parsed double, is what makePayment stores,
                        // while the in-memory Debt gets String.valueOf of the double, e.g.
                        // "905.0".
                        newBal = newBal.replaceAll(",",".");
                        newBalDbl = Double.parseDouble(newBal);
                    } catch (NumberFormatException exc) {
                        Toast.makeText(getContext(), "Bad value entered" , Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // only record the new promo length if it had a promo field value
                    // and if the new value is set
                    if(hasPromoField(mDebt)) {
                        String newPromoLength = etRecordPromoRemaining.getText().toString();
                        if(newPromoLength.length()>0) {
                            // Uses the value the user left in the field, which need not be one
                            // less than before; a blank field leaves promo time unchanged.
                            mDataSource.decrementPromoTime(newPromoLength, mDebt.getId());
                            mDebt.setPromoTime(newPromoLength);
                        }
                    }

                    mDataSource.makePayment(mDebt.getId(), newBal);
                    mDebt.setBalance(String.valueOf(newBalDbl));

                    // Show a snack bar confirmation
                    Snackbar.make(((Activity)mContext).findViewById(R.id.llDebts) ,"Payment Applied", Snackbar.LENGTH_SHORT).show();

                    // check if we should add the payment to the ledger
                    long unixTime = Calendar.getInstance().getTimeInMillis()/1000;
                    CheckBox cbAddToLedger = findViewById(R.id.cbAddToLedger);

                    if(cbAddToLedger.isChecked() & accountsCount>0) {
                        if(accountSelected!=null && accountSelected.length()>0) {
                            int accountId = mDataSource.getAccountIdFromName(accountSelected);
                            // The amount is the parsed payment, so "100,5" is stored as "100.5";
                            // the remaining labels are fixed for every payment row.
                            mDataSource.addNewLedgerRow(accountId, mDebt.getName(), String.valueOf(paymentDbl), unixTime, "", "","Payment","Cleared", "Credit Card");
                        } else {
                            Toast.makeText(getContext(), "Could not add the payment to your ledger account.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    // The dialog closes before the listener runs, so the listener sees the Debt
                    // already updated above.
                    dismiss();
                    mCallback.onPaymentRecorded(mDebt);

                }
                else {
                    Toast.makeText(getContext(), "Values cannot be left blank." , Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button bCancel = findViewById(R.id.bCancel);
        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Runs after setContentView so the window stretches to the full screen width instead of
        // wrapping its content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        // Logged each time the dialog is created, whether or not a payment is then recorded.
        firebaseAnalytics.logEvent("add_record_payment_popup", null);

    }

    /**
     * True only when the promo rate is non-blank and the promo time parses to a positive integer:
     * time "" gives 0 and false, while time "3" with rate "0" gives true. A promo time that is not
     * an integer throws NumberFormatException.
     */
    private boolean hasPromoField(Debt debt) {
        int promoTime = 0;
        if(debt.getPromoTime().length()>0)
            promoTime = Integer.parseInt(debt.getPromoTime());
        if(debt.getPromoRate().length()>0 && promoTime>0)
            return true;
        return false;
    }
}
