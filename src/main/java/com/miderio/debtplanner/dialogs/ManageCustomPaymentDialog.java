/*
 * Shows a form for adding a new custom adjustment to a debt or editing an existing one, as either
 * a payment (with persistent and replace-in-full options) or an expense. onCreate fills the form
 * from the existing adjustment, if any. It loads the debt spinner from DebtDataSource and builds a
 * 96-month spinner. The two spinner listeners store the chosen debt id and month in fields, and
 * the add button reads them to build a CustomAdjustment. It then creates or updates that record
 * and, on success, dismisses the dialog and notifies OnAddCustomPaymentListener.
 */
package com.miderio.debtplanner.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.preference.PreferenceManager;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.miderio.debtplanner.R;
import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.interfaces.OnAddCustomPaymentListener;
import com.miderio.debtplanner.model.CustomAdjustment;
import com.miderio.debtplanner.model.CustomAdjustmentMonth;
import com.miderio.debtplanner.model.Debt;
import com.miderio.debtplanner.utilities.CurrencyHelper;
import com.miderio.debtplanner.utilities.NumbersHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ManageCustomPaymentDialog extends AppCompatDialog {

    private final String TAG = ManageCustomPaymentDialog.class.getSimpleName();
    private Context mContext;
    private DebtDataSource mDataSource;
    private OnAddCustomPaymentListener mCallback;
    /**
     * When true, the month spinner and its label are hidden, so mDateToAdd is never set by the
     * dialog itself.
     */
    private boolean mSingleMonthOnly;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Null means add mode; non-null means edit mode, which changes the title and button text and
     * makes the save an update that keeps this record's id.
     */
    private CustomAdjustment mCustomAdjustment;
    /**
     * Written only by the debt spinner listener; stays 0 if that listener never fires, for example
     * when there are no debts.
     */
    private int iDebtId;
    /**
     * English-locale "MMM yyyy" month key read by the save step. It is public so a caller can set
     * it when the month spinner is hidden; left empty, every save is rejected with the fill-out
     * prompt.
     */
    public String mDateToAdd = "";

    public ManageCustomPaymentDialog(Context context, DebtDataSource dataSource, CustomAdjustment customAdjustment, OnAddCustomPaymentListener callback, boolean singleMonthOnly){
        super(context);
        mContext = context;
        mDataSource = dataSource;
        mCallback = callback;
        mSingleMonthOnly = singleMonthOnly;
        mCustomAdjustment = customAdjustment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resizes the window for the soft keyboard so the amount field and buttons stay reachable
        // while typing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setContentView(R.layout.dialog_manage_custom_payment);

        if(mCustomAdjustment == null){
            setTitle(mContext.getString(R.string.add_custom_payment));
        }else{
            setTitle(mContext.getString(R.string.edit_custom_payment));
        }

        final LinearLayout llPaymentOptions = findViewById(R.id.llPaymentOptions);

        final RadioGroup rdGroup = findViewById(R.id.rgType);
        // Payment options only apply to payments, so selecting expense hides them and selecting
        // payment shows them again.
        rdGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch(rdGroup.getCheckedRadioButtonId()){
                    case R.id.rbPayment:
                        llPaymentOptions.setVisibility(View.VISIBLE);
                        break;
                    case R.id.rbExpense:
                        llPaymentOptions.setVisibility(View.GONE);
                        break;
                }

            }
        });

        final RadioButton rbExpense = findViewById(R.id.rbExpense);

        final CheckBox chkPersistent = findViewById(R.id.persistant);
        final CheckBox chkReplaceInFull = findViewById(R.id.replaceInFull);

        // An existing expense hides the payment options and checks expense; otherwise the stored
        // flags are restored, and a brand-new adjustment starts with replace-in-full checked.
        if(mCustomAdjustment != null && mCustomAdjustment.is_expense == 1){
            llPaymentOptions.setVisibility(View.GONE);
            rbExpense.setChecked(true);
        }else{
            if(mCustomAdjustment != null && mCustomAdjustment.persistent == 1){
                chkPersistent.setChecked(true);
            }
            if(mCustomAdjustment != null && mCustomAdjustment.replace_in_full == 1){
                chkReplaceInFull.setChecked(true);
            }else if(mCustomAdjustment == null){
                chkReplaceInFull.setChecked(true);
            }
        }

        final TextInputEditText etDialogAmount = findViewById(R.id.etSPAmount);

        if(mCustomAdjustment != null){
            etDialogAmount.setText(NumbersHelper.getDoubleAsNumberFormattedString(mContext, mCustomAdjustment.amount));
        }

        List<Debt> debts = mDataSource.getAllDebt();

        final ArrayAdapter<Debt> spinnerDebtAdapter = new ArrayAdapter<Debt>(mContext, android.R.layout.simple_spinner_dropdown_item, debts);
        Spinner sDebt = findViewById(R.id.sSPDebt);
        sDebt.setAdapter(spinnerDebtAdapter);
        // A Spinner also reports its initial selection, so iDebtId follows whichever debt is
        // shown, not only ones the user picks.
        sDebt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Debt dialogDebt = spinnerDebtAdapter.getItem(position);
                iDebtId = (int) dialogDebt.getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        // Selects the edited adjustment's debt by id; if no debt matches, the spinner keeps its
        // default first item.
        if(mCustomAdjustment != null){
            Debt selectDebt = null;
            for(Debt debt : debts){
                if(debt.getId() == mCustomAdjustment.debt_id){
                    selectDebt = debt;
                }
            }
            if(selectDebt != null){
                sDebt.setSelection(spinnerDebtAdapter.getPosition(selectDebt));
            }

        }

        // The start_month preference defaults to "1" when unset; only the value "0" changes the
        // list's start.
        String start_at_option = "1";
        if(PreferenceManager.getDefaultSharedPreferences(mContext).getString("start_month",1 + "").equals("0")){
            start_at_option = "0";
        }

        // Each loop pass increments offset before use. With the default "1", offset begins at -1,
        // so the first entry is the current month. With "0" it begins at 0, so the first entry is
        // next month. Either way there are 96 consecutive months.
        int offset = 0;
        if(start_at_option.equals("1")){
            offset = -1;
        }

        final List<CustomAdjustmentMonth> caMonths = new ArrayList<>();

        //start at offset
        for(int i = 0; i < 8*12 ; i++){
            offset++;
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MONTH, offset);
            // The label shown in the spinner uses the locale derived from the currency preference.
            SimpleDateFormat localFormat = new SimpleDateFormat("MMM yyyy", CurrencyHelper.getLocaleFromCurrencyCodeUsingPrefs(getContext()));
            String formattedMonth = localFormat.format(c.getTime());

            // The stored key always uses English month names, so saved months and the comparison
            // against getMonth() do not vary with the display locale.
            SimpleDateFormat format = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH);
            String dbFormattedMonth = format.format(c.getTime());

            CustomAdjustmentMonth pm = new CustomAdjustmentMonth();
            pm.dbMonth = dbFormattedMonth;
            pm.spinnerMonth = formattedMonth;

            caMonths.add(pm);
        }

        final Spinner sDate = findViewById(R.id.sDate);
        if(mSingleMonthOnly){
            sDate.setVisibility(View.GONE);
            findViewById(R.id.tv3).setVisibility(View.GONE);
        }else{
            final ArrayAdapter<CustomAdjustmentMonth> spinnerDateAdapter = new ArrayAdapter<CustomAdjustmentMonth>(mContext, android.R.layout.simple_spinner_dropdown_item, caMonths);
            sDate.setAdapter(spinnerDateAdapter);
            sDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    CustomAdjustmentMonth date = spinnerDateAdapter.getItem(position);
                    mDateToAdd = date.dbMonth;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }

            });

            // Looks for the edited adjustment's month among the 96 entries. If it lies outside
            // that window, index stays 0 and the first month is selected instead.
            if(mCustomAdjustment != null){
                int index = 0;
                for(CustomAdjustmentMonth cam : caMonths){
                    if(cam.dbMonth.equals(mCustomAdjustment.getMonth())){
                        index = spinnerDateAdapter.getPosition(cam);
                    }
                }

                sDate.setSelection(index);
            }
        }

        final Button bClose = findViewById(R.id.bClose);
        bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        final Button bAdd = findViewById(R.id.button1);
        if(mCustomAdjustment == null){
            bAdd.setText(mContext.getString(R.string.add));
        }else{
            bAdd.setText(mContext.getString(R.string.dialog_edit_button));
        }
        bAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty amount or an unset month shows the fill-out prompt without touching the
                // database.
                String sTempAmount = "0.00";
                if(etDialogAmount != null && etDialogAmount.getText() != null){
                    sTempAmount = etDialogAmount.getText().toString();
                }

                if(sTempAmount.equals("") || mDateToAdd.equals("")){
                    Toast.makeText(mContext, R.string.please_fill_out_amount, Toast.LENGTH_SHORT).show();
                }else{

                    double dTempAmount = 0;
                    boolean canCreate = false;
                    try{
                        // Double.valueOf accepts only Java's numeric syntax. Text it cannot parse
                        // leaves canCreate false, and the same fill-out prompt is shown.
                        dTempAmount = Double.valueOf(sTempAmount);
                        canCreate = true;
                    }catch(NumberFormatException e){
                        e.printStackTrace();
                    }

                    if(canCreate){
                        CustomAdjustment customAdjustment = new CustomAdjustment();

                        // Copying the id makes the update target the record being edited rather
                        // than a new row.
                        if(mCustomAdjustment != null){
                            customAdjustment.id = mCustomAdjustment.id;
                        }

                        customAdjustment.debt_id = iDebtId;

                        customAdjustment.amount = dTempAmount;
                        customAdjustment.month = mDateToAdd;

                        // Expenses always store persistent and replace_in_full as 0, whatever the
                        // hidden checkboxes hold.
                        if(rbExpense != null && rbExpense.isChecked()){
                            customAdjustment.persistent = 0;
                            customAdjustment.replace_in_full = 0;
                            customAdjustment.is_expense = 1;
                        }else{
                            customAdjustment.persistent = chkPersistent.isChecked() ? 1 : 0;
                            customAdjustment.replace_in_full = chkReplaceInFull.isChecked() ? 1 : 0;
                            customAdjustment.is_expense = 0;
                        }

                        long retValue = -1;
                        if(mCustomAdjustment == null){
                            retValue = mDataSource.createCustomPayment(customAdjustment);
                        }else{
                            // The flag passed to updateCustomPayment is true only when the month
                            // or the debt differs from the stored record. For example, moving an
                            // adjustment from one month to another on the same debt passes true.
                            boolean same_date = false;
                            if(mDateToAdd.equals(mCustomAdjustment.month) && iDebtId == mCustomAdjustment.debt_id){
                                same_date = true;
                            }

                            retValue = mDataSource.updateCustomPayment(customAdjustment, !same_date);
                        }

                        // A positive result dismisses the dialog and then calls the listener. Zero
                        // shows the already-scheduled message. A negative result, including the
                        // initial -1, shows a generic error and keeps the dialog open.
                        if(retValue > 0){
                            dismiss();
                            mCallback.onCustomPaymentAdded();
                        }else if(retValue == 0){
                            Toast.makeText(mContext, R.string.already_scheduled_custom_payment, Toast.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(mContext, "There was a problem adding the custom payment", Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(mContext, R.string.please_fill_out_amount, Toast.LENGTH_SHORT).show();
                    }
                }
            }

        });

        // Runs after setContentView and copies the current window attributes, so only the width
        // changes to fill the screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(this.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        this.getWindow().setAttributes(params);

        // Logs the same event each time the dialog is created, in both add and edit modes.
        firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        firebaseAnalytics.logEvent("add_custom_payment_popup", null);
    }
}
