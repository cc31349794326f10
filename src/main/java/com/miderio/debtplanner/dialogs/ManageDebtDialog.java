/*
 * Shows a dialog that either builds a new Debt or edits the one passed in, prefilling every field
 * from that Debt when editing. When Submit is pressed, it checks the four required fields, the
 * pairing of promo rate and promo time, and, in snowball mode, that the minimum payment does not
 * exceed the payment. It then copies the field text into the Debt and works out a first monthly
 * interest fee. After that it cancels the repeating alarm through AlarmUtils and creates or
 * updates the Debt through DebtDataSource. Finally it notifies the OnDebtManagedListener and
 * dismisses. The isNew flag, fixed at construction, decides the title, the prefilling, the button
 * label and whether the Debt is created or updated.
 */
package com.miderio.debtplanner.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.miderio.debtplanner.DebtPlanner;
import com.miderio.debtplanner.R;
import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.interfaces.OnDebtManagedListener;
import com.miderio.debtplanner.model.Debt;
import com.miderio.debtplanner.services.AlarmUtils;
import com.miderio.debtplanner.utilities.NumbersHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ManageDebtDialog extends AppCompatDialog {

    private final String TAG = "ManageDebtDialog";
    /**
     * Either a fresh Debt or the caller's own object. Submit changes it in place through setters,
     * so when editing, the caller's reference sees the edits too.
     */
    private Debt mDebt;
    private boolean mIsNew;
    private Context mContext;
    private OnDebtManagedListener mCallback;
    private DebtDataSource mDataSource;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     *constructor
     * @param context Application context.
     * @param dataSource Debt database datasource.
     * @param debt Debt to be edited.
     * @param callback Callback to notify activity of change(s)
     * @param isNew Boolean for whether a new debt is to be created.
     */
    public ManageDebtDialog(Context context, DebtDataSource dataSource, Debt debt,
                            OnDebtManagedListener callback, boolean isNew) {
        super(context);
        mCallback = callback;
        mContext = context;
        mDataSource = dataSource;
        mIsNew = isNew;
        // When isNew is true, the debt argument is ignored and a blank Debt is used instead.
        if (isNew) {
            mDebt = new Debt();
        } else {
            mDebt = debt;
        }
    }

    //Start/Initialize
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Resize mode makes the window shrink when the soft keyboard opens, so the lower fields
        // and buttons stay reachable instead of being covered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.dialog_manage_debt);

        if(mIsNew){
            setTitle(mContext.getString(R.string.add_debt));
        }else{
            setTitle(mContext.getString(R.string.dialog_edit_debt_details));
        }

        Resources res = mContext.getResources();
        String[] financeArray = res.getStringArray(R.array.finance_array);
        ArrayAdapter<String> adapter = new ArrayAdapter<>
                (mContext, android.R.layout.simple_dropdown_item_1line, financeArray);

        final AutoCompleteTextView etDebtName = findViewById(R.id.etName);

        // Name suggestions from finance_array are offered only for new debts, starting after one
        // typed character. When editing, the stored name is shown as it is with no dropdown.
        if(!mIsNew){
            etDebtName.setText(mDebt.getName());
        } else{
            etDebtName.setThreshold(1);
            etDebtName.setAdapter(adapter);
        }

        final TextInputEditText etDebtBalance = findViewById(R.id.etDebtBalance);
        if(!mIsNew){
            // The stored balance string is parsed and rounded to two places. RoundingMode.UP
            // rounds away from zero, so 12.341 shows as 12.35, and the result is formatted through
            // NumbersHelper for the device's locale.
            BigDecimal debtBalance = new BigDecimal(mDebt.getBalance())
                    .setScale(2, RoundingMode.UP);
            etDebtBalance.setText(NumbersHelper.getBigDecimalAsNumberFormattedString(mContext, debtBalance));
        }
        final TextInputEditText etDebtApr = findViewById(R.id.etAPR);
        if(!mIsNew){
            etDebtApr.setText(mDebt.getApr());
        }
        final TextInputEditText etDebtPaymentAmount = findViewById(R.id.etAddPay);
        if(!mIsNew){
            BigDecimal debtPayment = new BigDecimal(mDebt.getPayment())
                    .setScale(2, RoundingMode.UP);
            etDebtPaymentAmount.setText(NumbersHelper.getBigDecimalAsNumberFormattedString(mContext, debtPayment));
        }
        final TextInputEditText etDebtSpecialRate = findViewById(R.id.etProAPRfee);
        if(!mIsNew){
            etDebtSpecialRate.setText(mDebt.getPromoRate());
        }
        final TextInputEditText etDebtSpecialRateTime = findViewById(R.id.etProAPRlength);
        if(!mIsNew){
            etDebtSpecialRateTime.setText(mDebt.getPromoTime());
        }
        final TextInputEditText etDebtOrder = findViewById(R.id.etCustomOrder);
        if(!mIsNew){
            etDebtOrder.setText(String.valueOf(mDebt.getOrder()));
        }
        final TextInputEditText etDebtLimit = findViewById(R.id.etCreditLimit);
        if(!mIsNew){
            BigDecimal debtLimit = new BigDecimal(mDebt.getCreditLimit())
                    .setScale(2, RoundingMode.UP);
            etDebtLimit.setText(NumbersHelper.getBigDecimalAsNumberFormattedString(mContext, debtLimit));
        }
        final TextInputEditText etDebtPaymentMinimum = findViewById(R.id.etMinPayment);

        // In snowball mode the minimum-payment row is shown, and when editing it is filled only if
        // the stored value is non-empty and above zero. With snowball off, the row is hidden when
        // editing but still shown for a new debt.
        if(DebtPlanner.getSnowballState(mContext)){
            findViewById(R.id.llMinPayment).setVisibility(View.VISIBLE);
            if(!mIsNew){
                if(mDebt.getMinPayment().length() > 0){
                    BigDecimal debtMinPayment = new BigDecimal(mDebt.getMinPayment())
                            .setScale(2, RoundingMode.UP);
                    if(debtMinPayment.compareTo(BigDecimal.ZERO) > 0) {
                        Log.d(TAG, debtMinPayment.toString());
                        etDebtPaymentMinimum
                                .setText(NumbersHelper.getBigDecimalAsNumberFormattedString(mContext, debtMinPayment));
                    }
                } else {
                    etDebtPaymentMinimum.setText("");
                }
            }
        } else if(!mIsNew){
            findViewById(R.id.llMinPayment).setVisibility(View.GONE);
        } else {
            findViewById(R.id.llMinPayment).setVisibility(View.VISIBLE);
        }

        final CheckBox chkFixed = findViewById(R.id.cb1);
        if(!mIsNew){
            if(mDebt.getFixed() == 1){
                chkFixed.setChecked(true);
            }
        }
        final CheckBox chkReAllocate = findViewById(R.id.cb2);
        if(!mIsNew){
            if(mDebt.getReAllocate() == 1){
                chkReAllocate.setChecked(true);
            }
        }
        final CheckBox chkBiWeekly = findViewById(R.id.cb3);
        if(!mIsNew){
            if(mDebt.getBiWeekly() == 1){
                chkBiWeekly.setChecked(true);
            }
        }
        final Spinner daySpinner = findViewById(R.id.spDay);
        Resources mRes = mContext.getResources();
        String[] modeArray = mRes.getStringArray(R.array.days);
        ArrayAdapter<String> mAdapter = new ArrayAdapter<String>
                (mContext, android.R.layout.simple_spinner_dropdown_item, modeArray);
        daySpinner.setAdapter(mAdapter);
        if(!mIsNew){
            // The day is stored as text and used here as the spinner position. A null, empty or
            // "--" day is first rewritten to "0" on mDebt, so the spinner selects position 0 and
            // Integer.valueOf gets a number.
            if(mDebt.getDay() == null || mDebt.getDay().equals("--") || mDebt.getDay().equals("")){
                mDebt.setDay("0");
            }
            daySpinner.setSelection(Integer.valueOf(mDebt.getDay()));
        }
        //Close Dialog Button
        Button bClose = findViewById(R.id.bClose);
        bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        Button bSubmitNewDebt = findViewById(R.id.bSubmitNewDebt);
        if(!mIsNew){
            bSubmitNewDebt.setText(mContext.getString(R.string.dialog_edit_button));
        }
        //Listener for Add Debt Button
        bSubmitNewDebt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, getTextField(etDebtBalance));
                Log.d(TAG, getTextField(etDebtApr));
                Log.d(TAG, getTextField(etDebtLimit));
                Log.d(TAG, getTextField(etDebtPaymentAmount));

            //Required Fields Validation
            if(!getTextField(etDebtBalance).equals("")
                    && !getTextField(etDebtApr).equals("")
                    && !getTextField(etDebtLimit).equals("")
                    && !getTextField(etDebtPaymentAmount).equals("")){

                // The fields are copied into mDebt before the promo and minimum-payment checks. If
                // a later check fails, the in-memory Debt already holds the typed values, but
                // nothing is saved.
                mDebt.setName(getDebtNameField(etDebtName));
                mDebt.setCreditLimit(getTextField(etDebtLimit));
                mDebt.setApr(getTextField(etDebtApr));
                mDebt.setPromoRate(getTextField(etDebtSpecialRate));
                mDebt.setPromoTime(getTextField(etDebtSpecialRateTime));
                mDebt.setBalance(getTextField(etDebtBalance));
                // An empty order field becomes 0. Otherwise the text must parse as an int.
                if(getTextField(etDebtOrder).equals("")){
                    mDebt.setOrder(0);
                } else {
                    mDebt.setOrder(Integer.parseInt(getTextField(etDebtOrder)));
                }
                // The placeholder "--" is saved as "0", the same value the prefill step uses for a
                // missing day.
                if(!daySpinner.getSelectedItem().toString().equals("--")){
                    mDebt.setDay(daySpinner.getSelectedItem().toString());
                } else {
                    mDebt.setDay("0");
                }
                // Checkbox states are stored as 1 or 0, which is the form the prefill step tests
                // with == 1.
                mDebt.setFixed(chkFixed.isChecked() ? 1 : 0);
                mDebt.setReAllocate(chkReAllocate.isChecked() ? 1 : 0);
                mDebt.setBiWeekly(chkBiWeekly.isChecked() ? 1 : 0);

                //Validate special interest fields entries (need rate and time or neither)
                if((getTextField(etDebtSpecialRate).equals("") && !getTextField(etDebtSpecialRateTime).equals("")
                        || !getTextField(etDebtSpecialRate).equals("") && getTextField(etDebtSpecialRateTime).equals(""))){
                    Toast.makeText(mContext, "Both special interest fields " +
                            "need to be filled out (rate and time)", Toast.LENGTH_LONG).show();
                } else {
                    //Minimum Payment Validations
                    if(DebtPlanner.getSnowballState(mContext)){
                        // Equal values are allowed, so a payment of 50 with a minimum of 50 passes
                        // while a minimum of 60 does not. The return leaves the dialog open so the
                        // user can correct the field.
                        if(etDebtPaymentMinimum != null && getTextField(etDebtPaymentMinimum).length() > 0){
                            if(Double.valueOf(getTextField(etDebtPaymentMinimum))
                                    > Double.valueOf(getTextField(etDebtPaymentAmount))){
                                Toast.makeText(mContext, "Minimum payment has to be lower than or " +
                                        "equal to the regular payment", Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    }
                    //We only get here if all validations checkout
                    Log.d(TAG, "Debt validation is ok");

                    //Create/Save debt
                    double monthlyFee;
                    // The first fee is one month of interest on the balance. With an APR of 18 and
                    // a balance of 1000, the rate is 18/100/12 = 0.015 and the fee is 15.0. When a
                    // promo rate is filled, that rate replaces the APR in the same formula.
                    if(getTextField(etDebtSpecialRate).equals("") && !getTextField(etDebtApr).equals("")){
                        double interestRate = ((Double.valueOf(getTextField(etDebtApr)) / 100) / 12);
                        double balance = Double.valueOf(getTextField(etDebtBalance));
                        monthlyFee = interestRate * balance;
                    } else if(getTextField(etDebtApr).equals("")){
                        monthlyFee = 0.00;
                    } else {
                        double promoRate = ((Double.valueOf(getTextField(etDebtSpecialRate)) / 100) / 12);
                        double balance = Double.valueOf(getTextField(etDebtBalance));
                        monthlyFee = promoRate * balance;
                    }
                    mDebt.setFirstFee(String.valueOf(monthlyFee));

                    // A balance above the credit limit only triggers a warning. The save still
                    // goes ahead.
                    if(Double.parseDouble(mDebt.getBalance()) > Double.parseDouble(getTextField(etDebtLimit))){
                        Toast.makeText(mContext, "Your balance is higher than your credit limit " +
                                "(or starting balance).", Toast.LENGTH_LONG).show();
                    }
                    String paymentAmount = getTextField(etDebtPaymentAmount);
                    mDebt.setPayment(paymentAmount);

                    // The minimum payment is written only in snowball mode. Otherwise whatever
                    // value mDebt already held is kept.
                    if(DebtPlanner.getSnowballState(mContext)){
                        String minPaymentAmount = getTextField(etDebtPaymentMinimum);
                        mDebt.setMinPayment(minPaymentAmount);
                    }

                    //Cancel the repeating alarm before saving the debt
                    AlarmUtils alarmUtils = new AlarmUtils(mContext);
                    // The alarm is cancelled before the create or update call, and the callback
                    // and dismiss run only after the save.
                    alarmUtils.cancelRepeatingAlarm();

                    if(mIsNew){
                        mDataSource.createDebt(mDebt);
                    } else {
                        mDataSource.updateDebt(mDebt);
                    }

                    // The listener receives the same mDebt instance that was just saved.
                    mCallback.onDebtManaged(mDebt);
                    dismiss();
                }
            } else{
                //Warn user that required fields are missing
                Toast.makeText(mContext, "Please fill in (1) Balance, (2) Interest Rate, (3) " +
                                "Credit Limit and (4) Payment.",
                        Toast.LENGTH_LONG).show();
                }
            }
        });

        // Copies the current window attributes and changes only the width, so the dialog spans the
        // full screen width. This runs after setContentView in onCreate.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        //firebase event log
        firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        // The same analytics event name is logged each time the dialog is created, whether it is
        // adding or editing a debt.
        firebaseAnalytics.logEvent("add_debt_popup", null);
    }

    //Grab the text from edit text fields.
    private String getTextField (EditText field){

        String result;
        if (field.toString().equals("")) {
            result = "0";
        }
        else {
            // Commas become periods so that decimal-comma input such as "12,50" is stored as
            // "12.50", which Double.valueOf and the BigDecimal prefill can parse.
            result = field.getText().toString().replaceAll(",", ".");
        }
        return result;
    }

    //Grab debt name field
    private String getDebtNameField (AutoCompleteTextView field){

        // A blank name is saved as "Some Debt", so a Debt never reaches the data source with an
        // empty name from this dialog.
        String result = field.getText().toString();
        if (result.equals("")) {
            result = "Some Debt";
        }
        return result;
    }
}
