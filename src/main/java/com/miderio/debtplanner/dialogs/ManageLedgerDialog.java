/*
 * Shows a dialog for adding a ledger transaction or editing an existing one, then saves it through
 * the data source and reports the result to the caller's listener. onCreate wires every field:
 * autocomplete lists, type, category and status spinners, a free-text category box and a date
 * button. In add mode, typing a payee name fills category, amount and memo from earlier matching
 * entries. The date is held in the static newTransTime in milliseconds, shared with the static
 * date-picker fragment, and is stored and passed around as seconds. Editing reads the public
 * ledger field, so it must be set before the dialog is shown.
 */
package com.miderio.debtplanner.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.miderio.debtplanner.R;
import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.interfaces.OnAddLedgerListener;
import com.miderio.debtplanner.model.Ledger;
import com.miderio.debtplanner.utilities.CurrencyHelper;
import com.miderio.debtplanner.utilities.NumbersHelper;

import java.text.DateFormat;
import java.text.Format;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ManageLedgerDialog extends AppCompatDialog {
    /**
     * Attached to the payee field in add mode only; it prefills the other inputs from a previous
     * transaction whose payee matches the typed text.
     */
    public class OnTextChangeListener implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            // Lookups start at two characters; shorter text clears amount and memo and resets the
            // category to the first entry.
            if (s.toString().length() > 1) {
                // The list is read by position: category, amount, memo. Any other size is treated
                // as no match.
                List<String> strings = mDataSource.getMatchingLedgerItems(s.toString());
                if (categoryAdapter != null && strings != null &&
                        strings.size() == 3 && strings.get(0).length() > 0) {
                    // Example: ["Food", "12.50", "lunch"] selects "Food" in the category spinner,
                    // and the two lines below put "12.50" and "lunch" in the amount and memo
                    // fields.
                    int spinnerPosition = categoryAdapter.getPosition(strings.get(0));
                    categorySpinner.setSelection(spinnerPosition);
                } else {
                    categorySpinner.setSelection(0);
                }
                // Each of the three values is checked on its own, so an empty amount or memo in a
                // match clears that field rather than keeping what was typed.
                if (strings != null && strings.size() == 3 && strings.get(1).length() > 0) {
                    amountField.setText(strings.get(1));
                } else amountField.setText("");
                if (strings != null && strings.size() == 3 && strings.get(2).length() > 0) {
                    memoField.setText(strings.get(2));
                } else memoField.setText("");
            } else {
                amountField.setText("");
                memoField.setText("");
                categorySpinner.setSelection(0);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //nothing
        }
    }

    /**
     * Static, so it can't reach the dialog instance; it shares state only through the static
     * pickDateButton and newTransTime fields.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use current date as the default date in the picker
            long dateTimeLong = System.currentTimeMillis();
            // Arguments are only passed when editing. They hold the dialog's date as seconds in
            // text, so "86400" becomes 86400000 ms here.
            if (getArguments() != null) {
                String dateTimeString = getArguments().getString("dateAsText");
                dateTimeLong = Long.valueOf(dateTimeString) * 1000;
            }
            // The instant is split into year, month and day in the device's default time zone;
            // Calendar.MONTH is zero-based, which matches what DatePickerDialog expects.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(dateTimeLong);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Starts from the current moment and replaces only the date parts, so the stored time
            // keeps the current time of day.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DATE, day);
            //update date string
            newTransTime = cal.getTimeInMillis();
            // The label uses the locale derived from the currency preference, not the device
            // locale.
            Format formatter = DateFormat.getDateInstance(DateFormat.LONG, CurrencyHelper.getLocaleFromCurrencyCodeUsingPrefs(getActivity()));
            String s = formatter.format(newTransTime);
            pickDateButton.setText(s);
        }
    }

    /**
     * Read by onCreate and the save handler in edit mode; updated in place on save and handed to
     * the listener.
     */
    public Ledger ledger;
    /**
     * Static so DatePickerFragment can relabel the button after a date is picked.
     */
    private static Button pickDateButton;
    /**
     * Milliseconds since the epoch; set in onCreate and overwritten by onDateSet.
     */
    private static long newTransTime;
    private Context mContext;
    private DebtDataSource mDataSource;
    private OnAddLedgerListener mCallback;
    /**
     * Chooses between add mode, which inserts a row, and edit mode, which updates ledger.
     */
    private boolean mIsNew;
    private AutoCompleteTextView memoField;
    private AutoCompleteTextView amountField;
    private Spinner categorySpinner;
    /**
     * Passed to addNewLedgerRow as the first argument when adding.
     */
    private long mLedgerId;
    private Fragment mFragment;
    /**
     * type, status and category are filled in by the spinner listeners and read when saving.
     */
    private String type;
    private String status;
    private String category;
    private ArrayAdapter<String> categoryAdapter;
    private final String TAG = "ManageLedgerDialog";
    private FirebaseAnalytics firebaseAnalytics;

    public ManageLedgerDialog(Context context, DebtDataSource dataSource, OnAddLedgerListener callback,
                              boolean isNew, long ledgerId, Fragment fragment) {
        super(context);
        this.mContext = context;
        this.mDataSource = dataSource;
        this.mCallback = callback;
        this.mIsNew = isNew;
        this.mLedgerId = ledgerId;
        this.mFragment = fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.dialog_add_ledger_row);
        if (mIsNew) {
            setTitle(mContext.getString(R.string.dialog_ledger_add_header));
        } else {
            setTitle(mContext.getString(R.string.dialog_edit_button));
        }

        Button cancelButton = findViewById(R.id.bCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManageLedgerDialog.this.dismiss();
            }
        });

        final AutoCompleteTextView payeeField = findViewById(R.id.actvLPayeeName);
        final List<String> namesList = mDataSource.getAllPayeeNames();
        final ArrayAdapter<String> payeeAdapter = new ArrayAdapter<String>(mContext,
                android.R.layout.select_dialog_item, namesList);
        payeeField.setAdapter(payeeAdapter);
        if (mIsNew) {
            payeeField.addTextChangedListener(new OnTextChangeListener());
        }
        // The text watcher is attached only in add mode, so setting the payee here doesn't
        // overwrite the stored amount, memo or category.
        if (!mIsNew) payeeField.setText(ledger.payee_name.trim());
        payeeField.dismissDropDown();

        amountField = findViewById(R.id.etLAmount);
        final List<String> amountList = mDataSource.getAllSameAmounts();
        final ArrayAdapter<String> amountAdapter = new ArrayAdapter<String>(mContext,
                android.R.layout.select_dialog_item, amountList);
        amountField.setAdapter(amountAdapter);
        if (!mIsNew)
            amountField.setText(NumbersHelper.getDoubleAsNumberFormattedString(mContext, ledger.amount));
        amountField.dismissDropDown();

        memoField = findViewById(R.id.etLmemo);
        final List<String> memoList = mDataSource.getAllSameMemos();
        final ArrayAdapter<String> memoAdapter = new ArrayAdapter<String>(mContext,
                android.R.layout.select_dialog_item, memoList);
        memoField.setAdapter(memoAdapter);
        memoField.dismissDropDown();
        if (!mIsNew) memoField.setText(ledger.memo.trim());

        final EditText checkNumField = findViewById(R.id.etLchecknum);
        if (!mIsNew) {
            // A check number of 0 means none, so the field is left blank.
            if (ledger.check_num != 0) {
                checkNumField.setText(String.valueOf(ledger.check_num));
            }
        }
        Spinner typeSpinner = findViewById(R.id.sLtype);
        final ArrayAdapter<CharSequence> transTypeAdapter = ArrayAdapter.createFromResource(
                mContext, R.array.ledger_trans_type,
                android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(transTypeAdapter);
        if (!mIsNew) {
            // The type can't be changed when editing; update reuses ledger.type instead of the
            // spinner value.
            typeSpinner.setEnabled(false);
            int position = transTypeAdapter.getPosition(ledger.type);
            typeSpinner.setSelection(position);
        }
        typeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                type = typeSpinner.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Built-in categories are merged into those already used, skipping duplicates, then sorted
        // ignoring case. Example: used ["rent"] plus built-in ["Food", "Income:Salary"] gives
        // ["Food", "Income:Salary", "rent"].
        final String[] categories = mContext.getResources().getStringArray(R.array.ledger_categories);
        // This list is the one the loop below adds to.
        final List<String> matchingCategories = mDataSource.getUsedCategories();
        for (String category : categories) {
            if (!matchingCategories.contains(category)) {
                matchingCategories.add(category);
            }
        }
        Collections.sort(matchingCategories, String.CASE_INSENSITIVE_ORDER);
        final String[] allCategories = matchingCategories.toArray(new String[matchingCategories.size()]);
        categoryAdapter = new ArrayAdapter<String>(mContext,
                android.R.layout.simple_spinner_dropdown_item, allCategories);
        categorySpinner = findViewById(R.id.sLCategory);
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                category = categorySpinner.getSelectedItem().toString();
                // In add mode, picking a category containing "Income:" selects type entry 1 and
                // any other category selects entry 0, so this depends on the order of the
                // ledger_trans_type array.
                if (mIsNew && category.contains("Income:")) {
                    typeSpinner.setSelection(1);
                }
                if (mIsNew && !category.contains("Income:")) {
                    typeSpinner.setSelection(0);
                }
                // Looks up the position of the chosen value and selects it again.
                int spinnerPosition = categoryAdapter.getPosition(category);
                categorySpinner.setSelection(spinnerPosition);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        if (!mIsNew) {
            // The stored category is matched by text against the merged list.
            int spinnerPosition = categoryAdapter.getPosition(ledger.category);
            categorySpinner.setSelection(spinnerPosition);
        }

        final Button cancelNewCategory = findViewById(R.id.bCancelCat);
        final Button addNewCategory = findViewById(R.id.bAddCat);

        // Swaps the spinner for a free-text box for a new category. Only visibility changes; the
        // chosen category is read at save time.
        addNewCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText editText = findViewById(R.id.etNewCat);
                editText.setVisibility(View.VISIBLE);
                categorySpinner.setVisibility(View.GONE);
                addNewCategory.setVisibility(View.GONE);
                cancelNewCategory.setVisibility(View.VISIBLE);
            }
        });
        // Restores the spinner but leaves any text typed into the new-category box.
        cancelNewCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText editText = findViewById(R.id.etNewCat);
                editText.setVisibility(View.GONE);
                categorySpinner.setVisibility(View.VISIBLE);
                addNewCategory.setVisibility(View.VISIBLE);
                cancelNewCategory.setVisibility(View.GONE);
            }
        });

        final ArrayAdapter<CharSequence> statusAdapter = ArrayAdapter.createFromResource(
                mContext, R.array.ledger_status,
                android.R.layout.simple_spinner_dropdown_item);
        final Spinner statusSpinner = findViewById(R.id.sLstatus);
        statusSpinner.setAdapter(statusAdapter);
        statusSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                status = statusSpinner.getSelectedItem().toString();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        if (!mIsNew) {
            int position = 0;
            // The stored status text maps to spinner positions, so these must follow the order of
            // the ledger_status array. Any other value, including one stored at position 0,
            // selects position 0.
            switch (ledger.status) {
                case "Cleared":
                    position = 1;
                    break;
                case "Reconciled":
                    position = 2;
                    break;
                case "Pending":
                    position = 3;
                    break;
                case "Allocated":
                    position = 4;
                    break;
            }
            statusSpinner.setSelection(position);
        }

        pickDateButton = findViewById(R.id.pickDate);
        pickDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new ManageLedgerDialog.DatePickerFragment();
                // Only edit mode passes the current date to the picker, as seconds. In add mode
                // the picker opens on today even if a date was already picked.
                if (!mIsNew) {
                    Bundle bundle = new Bundle();
                    // the date picked last, held in milliseconds, as seconds in text
                    bundle.putString("dateAsText", String.valueOf(newTransTime / 1000));
                    newFragment.setArguments(bundle);
                }
                // Needs the hosting fragment's FragmentManager, so mFragment must be attached
                // while the dialog is open.
                newFragment.show(mFragment.getFragmentManager(), "datePicker");
            }
        });

        Calendar calendar = Calendar.getInstance();
        if (!mIsNew) {
            // transaction_date holds seconds as text, e.g. "1700000000" becomes 1700000000000 ms.
            newTransTime = (Long.valueOf(ledger.transaction_date) * 1000);
        } else newTransTime = calendar.getTimeInMillis();
        Format formatter = DateFormat.getDateInstance(DateFormat.LONG, CurrencyHelper.getLocaleFromCurrencyCodeUsingPrefs(mContext));
        String s = formatter.format(newTransTime);
        pickDateButton.setText(s);

        final Button saveButton = findViewById(R.id.button1);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText editText = findViewById(R.id.etNewCat);
                // Text typed in the new-category box takes precedence over the spinner choice,
                // even if the box was hidden again with cancel.
                if (editText != null && editText.getText().toString().length() > 0) {
                    category = editText.getText().toString();
                }


                String payeeName = payeeField.getText().toString();
                // Commas become dots so that a value such as "1,5" parses as 1.5.
                String amount = amountField.getText().toString().replaceAll(",", ".");
                // Payee and amount are the only required fields; the dialog stays open when either
                // is empty.
                if (payeeName.equals("") || amount.equals("")) {
                    Toast.makeText(mContext, "Please fill out name and amount fields", Toast.LENGTH_SHORT).show();
                } else {
                    String memo = memoField.getText().toString();
                    String checkNum = "0";
                    if (!checkNumField.getText().toString().equals("")) {
                        checkNum = checkNumField.getText().toString();
                    }
                    // Stored dates are seconds, so the milliseconds are divided by 1000.
                    long transTime = newTransTime / 1000;
                    // The dialog closes before the database write; the result reaches the caller
                    // only through the listener below.
                    dismiss();
                    double oldAmount;
                    double newBalance;
                    double changeInAmount = 0;
                    if (mIsNew) {
                        newBalance = mDataSource.addNewLedgerRow(mLedgerId, payeeName, amount,
                                transTime, memo, checkNum,
                                type, status, category);
                        // In add mode changeInAmount stays 0 and oldAmount is 0.
                        oldAmount = 0;
                    } else {
                        oldAmount = ledger.amount;
                        // Example: old amount 40 and new amount 55 give a change of 15, so
                        // amountChanged is true and updateLedger receives oldAmount 40.
                        changeInAmount = Double.valueOf(amount) - oldAmount;
                        boolean amountChanged = false;
                        if (!mIsNew && (changeInAmount > 0 || changeInAmount < 0)) {
                            amountChanged = true;
                        }
                        // The in-memory ledger is updated too, so the listener receives the edited
                        // values without reading them back.
                        ledger.amount = Double.valueOf(amount.trim());
                        ledger.memo = memo.trim();
                        ledger.category = category;
                        ledger.check_num = Long.valueOf(checkNum.trim());
                        ledger.payee_name = payeeName.trim();
                        ledger.status = status;
                        ledger.transaction_date = String.valueOf(transTime);
                        // Both updateLedger and addNewLedgerRow return the new balance, which is
                        // passed on to the listener.
                        newBalance = mDataSource.updateLedger(ledger._id, payeeName, status, amount,
                                Integer.parseInt(checkNum), memo, ledger.category, ledger.type,
                                String.valueOf(transTime), ledger.account_id, amountChanged, oldAmount);
                    }

                    // In add mode the ledger passed is whatever the field held before; the new
                    // row's data is not copied into it.
                    mCallback.onLedgerAdded(ledger, newBalance, mIsNew, changeInAmount);
                }
            }
        });

        if (!mIsNew) {
            saveButton.setText("Update");
        }

        // The window's existing attributes are copied first so that only the width changes,
        // stretching the dialog to the full screen width.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(this.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        this.getWindow().setAttributes(layoutParams);
        // An analytics event is logged each time the dialog is created, in both add and edit mode.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this.getContext());
        firebaseAnalytics.logEvent("add_ledger_transaction_popup", null);
    }


}
