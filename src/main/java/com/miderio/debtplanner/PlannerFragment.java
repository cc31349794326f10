/*
 * Shows a month-by-month debt payoff plan in a list, with summary totals and payoff dates above
 * it, and lets the user share the plan as a CSV file. When the host activity is created,
 * PlannerTask reads sums and fees from DebtDataSource on a background thread. It builds the plan
 * into debtList only if total payments exceed combined monthly fees, then fills the header views
 * and the list adapter on the main thread. The export button and list clicks both read that same
 * debtList, so they have nothing to work with until the task has built a plan. The host activity
 * supplies two navigation callbacks: one reopens the planner after a custom payment is added, the
 * other sends the user back to the debt list when no plan can be made.
 */
package com.miderio.debtplanner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.ListFragment;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.dialogs.ManageCustomPaymentDialog;
import com.miderio.debtplanner.interfaces.OnAddCustomPaymentListener;
import com.miderio.debtplanner.interfaces.OnOpenManageDebtsListener;
import com.miderio.debtplanner.interfaces.OnOpenPlannerListener;
import com.miderio.debtplanner.model.Debt;
import com.miderio.debtplanner.model.PlannerMonth;
import com.miderio.debtplanner.model.PlannerMonthDebt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds the plan state that the background task shares with the UI, and receives the callback from
 * ManageCustomPaymentDialog once a custom payment is saved.
 */
public class PlannerFragment extends ListFragment implements OnAddCustomPaymentListener {
    private static final String TAG = "PlannerFragment";
    private PlannerAdapter plannerAdapter;
    /**
     * Months of the built plan. It is null until PlannerTask builds a plan, and it stays untouched
     * when payments don't cover fees; the export button checks it for null.
     */
    private ArrayList<PlannerMonth> debtList;
    /**
     * Created in onActivityCreated before PlannerTask starts, because both of the task's steps
     * read it, including its payOffDates map after the task has run.
     */
    private DebtDataSource dataSource;
    private Context mContext;
    /**
     * progressLayout is shown while the plan builds and hidden afterwards; payOffLayout is looked
     * up only once the task finishes.
     */
    private LinearLayout llSnackbar,payOffLayout,progressLayout;
    private FirebaseAnalytics firebaseAnalytics;
    private ListView lv;
    private AdView adView;
    private Button bExport;

    /**
     * Both callbacks point at the host activity. They are set in onAttach and cleared in onDetach.
     */
    private OnOpenPlannerListener mPlannerCallback;
    private OnOpenManageDebtsListener mDebtCallback;

    public PlannerFragment() {
        //empty constructor for fragments
    }

    /**
     * Inflates the planner layout and, for users with the ad preference on, adds a banner to the
     * ad holder.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.planner, container, false);

        // progressLayout must be found here, because PlannerTask's onPreExecute and onPostExecute
        // show and hide it.
        if (getActivity() != null) {
            progressLayout = v.findViewById(R.id.pb);
            llSnackbar = v.findViewById(R.id.parent);

            // The same preference that shows the banner also turns off month taps and the tip
            // dialog further down.
            if(DebtPlanner.getShowAdPreference(getActivity())) {
                String placementId = "YOUR_PLACEMENT_ID";
                // a view made again (back navigation) releases the banner of the one before
                if (adView != null) adView.destroy();
                adView = new AdView(getActivity(), placementId, AdSize.BANNER_HEIGHT_50);
                LinearLayout adHolder = v.findViewById(R.id.adHolder);

                adHolder.addView(adView);
                adView.loadAd();
            }
        }
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;

        // The casts throw ClassCastException if an activity host implements only one of the two
        // listener interfaces. A non-Activity context leaves both callbacks null.
        if (context instanceof Activity) {
            mPlannerCallback = (OnOpenPlannerListener) context;
            mDebtCallback = (OnOpenManageDebtsListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropping the callbacks stops the detached fragment from holding on to the activity.
        mDebtCallback = null;
        mPlannerCallback = null;
    }

    /**
     * Sets up the list, the export button and the one-time tip, then starts building the plan in
     * the background.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        dataSource = new DebtDataSource(getActivity());
        lv = getListView();
        lv.setFastScrollEnabled(true);
        lv.setDivider(null);

        ViewGroup header = (ViewGroup) getActivity().getLayoutInflater()
                .inflate(R.layout.planner_listview_header, lv, false);

        // The header is not selectable and takes list position 0, which is why onListItemClick
        // subtracts one before reading the adapter.
        lv.addHeaderView(header, null, false);

        bExport = getView().findViewById(R.id.bExportPlanner);
        bExport.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // no plan has been built yet, or none can be built
                        if (debtList == null) {
                            Toast.makeText(getActivity(), "Your list is empty.  Please try again or change your data.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The export runs off the main thread and writes whatever debtList holds
                        // when it is started.
                        new ExportTask(getActivity()).execute();
                    }
                }
        );

        // The "verTwoPlannerMessage" flag defaults to true, so the tip keeps appearing until the
        // user presses its button.
        SharedPreferences plannerVersionPreference = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        boolean showMessage = plannerVersionPreference.getBoolean("verTwoPlannerMessage",true);

        // The tip is only for users with ads off, the same group that can tap a month to add a
        // custom payment.
        if ( getActivity()!= null && !DebtPlanner.getShowAdPreference(getActivity()) && showMessage) {
            MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(getActivity());

            alertDialog.setTitle("Tip");
            alertDialog.setMessage("Would you prefer that the Planner begins with the current month instead?  Change the option in Settings!\n\n" +
                    "Click on the month to adjust custom payments.  Payments can then be managed in the \"Custom Payments\" section found in the Nav Drawer.");
            alertDialog.setPositiveButton(getString(R.string.message_button_got_it), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing the flag is the only thing that stops the tip on later visits.
                    // Dismissing the dialog any other way leaves the flag set.
                    getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("verTwoPlannerMessage",false).apply();
                }
            });

            alertDialog.show();
        }

        // Build the payoff plan and fill the list
        new PlannerTask().execute();

        // An analytics event is logged each time the plan screen is set up.
        firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        firebaseAnalytics.logEvent("debt_plan_listing", null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // With ads on, tapping a month does nothing.
        if(DebtPlanner.getShowAdPreference(getActivity())) return;

        List<Debt> debtList = new ArrayList<>();
        // One is subtracted for the header row. For example, the first month row at list position
        // 1 maps to adapter item 0.
        PlannerMonth month = plannerAdapter.getItem(position - 1);

        // Only rows that are not custom payments and whose balance string is not "0" count as
        // payable. This list only decides whether the dialog opens; it is not handed to the
        // dialog.
        for (PlannerMonthDebt d : month.debtList) {
            if (!d.isCustomPayment && !d.balance.equals("0"))
                debtList.add(new Debt(d.name, d.debt_id));
        }

        if (debtList.size() == 0) {
            Toast.makeText(getActivity(), "There are no available payments this month left.", Toast.LENGTH_SHORT).show();
        } else {
            ManageCustomPaymentDialog dialog = new ManageCustomPaymentDialog(getActivity(), dataSource,
                    null, PlannerFragment.this, true);
            dialog.mDateToAdd = month.date;
            dialog.show();
        }
    }
    @Override
    public void onCustomPaymentAdded() {
    	Snackbar.make(llSnackbar, "Custom Payment Added", Snackbar.LENGTH_SHORT).show();
        // Backs up the database after the change, then asks the host to open the planner again,
        // which rebuilds the plan with the new payment included.
        DebtPlanner.backupDB(getActivity());
        mPlannerCallback.openPlanner();
    }

    @Override
    public void onDestroy() {
        // adView is null when the ad preference was off, so nothing needs releasing.
        if (adView != null)
            adView.destroy();

        super.onDestroy();
    }

    private class LoadAdTask extends AsyncTask<Void, String, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Writes the current plan to a CSV file in app-specific external storage, then offers that
     * file through a share intent.
     */
    private class ExportTask extends AsyncTask<String, String, Boolean> {
        /**
         * This context comes from getActivity() at creation. It is used to find the files
         * directory from the background thread.
         */
        private Context mContext;
        /**
         * Set in doInBackground and read in onPostExecute to build the content URI.
         */
        private File file;

        public ExportTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            Toast.makeText(getActivity(), getString(R.string.toast_creating_csv), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            StringBuilder sb = new StringBuilder();

            // The header row has eight columns.
            sb.append("Date,Debt Name,Interest,Principal,Payment,New Balance,Total Fees,Total Debt");
            sb.append("\n\n");

            for (PlannerMonth pm : debtList) {
                sb.append(pm.date);
                // Month rows put the date in column 1, then six commas skip to column 7 for the
                // interest total and column 8 for the debt total, matching the header.
                sb.append(",,,,,, ");
                // Commas are removed from every value so that formatted amounts don't split into
                // extra cells. For example, "1,250.00" is written as "1250.00".
                sb.append(pm.intTotal.replace(",", ""));
                sb.append(", ");
                sb.append(pm.debtTotal.replace(",", ""));
                sb.append("\n");

                // Debt rows leave column 1 blank under the month's date, then write name, fees,
                // principal, payment and balance.
                for (PlannerMonthDebt debt : pm.debtList) {
                    sb.append(",");
                    sb.append(debt.name.replace(",", ""));
                    sb.append(", ");
                    sb.append(debt.fees.replace(",", ""));
                    sb.append(", ");
                    sb.append(debt.principal.replace(",", ""));
                    sb.append(", ");
                    sb.append(debt.payment.replace(",", ""));
                    sb.append(", ");
                    sb.append(debt.balance.replace(",", ""));
                    sb.append("\n");
                }
            }

            FileOutputStream fOut = null;
            file = null;
            // getExternalFilesDir can return null when external storage is unavailable. That case
            // and an unwritable directory both end with false.
            File externalFilesDir = mContext.getExternalFilesDir(null);

            if (externalFilesDir != null && externalFilesDir.canWrite()) {
                File extDir = new File(externalFilesDir.getAbsolutePath());

                extDir.mkdirs();

                // The file name is fixed, so each export overwrites the previous one.
                file = new File(extDir, "debt_planner.csv");

                try {
                    fOut = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                // A file that could not be opened is reported as a failure without attempting the
                // write.
                if (fOut == null) return false;

                // a failed write reports failure rather than sharing an incomplete file
                boolean written = true;
                try {
                    fOut.write(sb.toString().getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                    written = false;
                }

                try {
                    // Closing is attempted even after a failed write. A failure to close does not
                    // change the result on its own.
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return written;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The UI steps are skipped if the fragment has left its activity during the export.
            if (getActivity() != null) {
                if (!result) {
                    Toast.makeText(getActivity(), "Unable to write to External Storage!", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // getUriForFile needs a FileProvider declared with this authority, the
                        // package name plus ".provider". Any exception it throws falls to the
                        // generic catch below.
                        Uri x = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", file);

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // Grants the receiving app read access to the shared file's URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Export Debt Planner");
                        intent.putExtra(Intent.EXTRA_TEXT, "Import this CSV file into a spreadsheet program (such as Microsoft Excel, Google Docs or OpenOffice) and choose Comma Delimited option.  This file is unformated by default.");
                        intent.putExtra(Intent.EXTRA_STREAM, x);
                        intent.setType("text/html");
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(), "You do not have an email app to handle this request!", Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(getActivity(), "CSV not able to be created.  Please contact the developer if this continues!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Builds the plan off the main thread, then fills the payoff lines, the summary views and the
     * list. Its fields carry the results from doInBackground to onPostExecute.
     */
    private class PlannerTask extends AsyncTask<String, String, Void> {
        /**
         * allFee is the combined fees for the current month; allFeeLife is the total fees over the
         * whole plan.
         */
        private double allFee,allFeeLife;
        /**
         * Boxed because it is unboxed in the comparison with allFee in onPostExecute. It is set
         * from the summed payment column, or to 0.0 when reading data hits a null.
         */
        private Double paymentTotal;

        /**
         * Stays 0 when no plan is built.
         */
        private int totalMonths;
        private String columnPaymentTotal;
        private String columnDebtTotal;
        private String finalDate;

        @Override
        protected void onPreExecute() {
            if (getActivity() != null)
                progressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // The sums come back as strings. The debt total becomes a BigDecimal for
                // payoffDebt, and the payment total becomes a Double for comparing with fees.
                columnDebtTotal = dataSource.sumDebt("debt_total", true, getActivity());

                BigDecimal debtAll = new BigDecimal(columnDebtTotal);

                columnPaymentTotal = dataSource.sumDebt("payment", true, getActivity());
                paymentTotal = Double.valueOf(columnPaymentTotal);

                //get combined apr for all debts
                allFee = dataSource.getCombinedAprThisMonth(getActivity(), true);

                // The plan is built only when payments exceed fees. For example, payments of 500
                // against fees of 120 build it, while 100 against 120 leaves debtList untouched
                // and onPostExecute shows the fee warning.
                if (paymentTotal > allFee) {
                    try {
                        debtList = dataSource.payoffDebt(debtAll, getActivity());

                        // The month count comes from the last planner month; a value of exactly
                        // 1000 is treated below as the point where payoff was stopped, which is
                        // when payoffDebt's safety valve ends the plan at 1000 months.
                        totalMonths = debtList.size() == 1000 ? 1000 : debtList.get(debtList.size() - 1).monthTotal;
                        // finalDate comes from the data source for totalMonths and is displayed as
                        // the payoff date unless the count is 1000.
                        finalDate = dataSource.getDate(getActivity(), totalMonths);

                        allFeeLife = dataSource.getLifetimeFees();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (NullPointerException n) {
                // Zeroing both values makes paymentTotal > allFee false, so onPostExecute shows
                // the fee warning, unless every debt is excluded.
                paymentTotal = 0.0;
                allFee = 0.0;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            //Get all Debts / amounts paid off per each Debt
            if (getActivity() != null) {
                Iterator<Map.Entry<String, String>> it = dataSource.payOffDates.entrySet().iterator();

                // The section is looked up from the activity because onCreateView does not keep a
                // reference to it.
                payOffLayout = getActivity().findViewById(R.id.payOffDates);

                // When there are no payoff dates, the section is hidden.
                if (dataSource.payOffDates.size() > 0) {
                    List<Debt> debts = dataSource.getAllDebt();
                    List<String> debtsNotIncluded = dataSource.getDebtsNotIncluded(getActivity());
                    StringBuilder sbLastDebt = new StringBuilder();
                    String  last = " is the last debt to be paid off";

                    // A debt counts as one of the last to be paid off when it has a positive
                    // balance, is not excluded and has no payoff date. For example, if A is in the
                    // map and B and C qualify, the text reads "B, C are the last debts to be paid
                    // off".
                    for(Debt debt : debts) {
                        if(Float.parseFloat(debt.getBalance()) >0 &&
                                (!debtsNotIncluded.contains(String.valueOf(debt.getId()))) &&
                                (!dataSource.payOffDates.containsKey(debt.getName()))) {

                            // The wording switches to the plural once a second name is added.
                            if(sbLastDebt.length() > 0) {
                                sbLastDebt.append(", ");
                                last = " are the last debts to be paid off";
                            }

                            sbLastDebt.append(debt.getName());
                        }
                    }

                    sbLastDebt.append(last);

                    //Add a line for each paid off debt
                    while (it.hasNext() && getActivity() != null) {
                        Map.Entry pairs = it.next();
                        TextView tv = new TextView(getActivity());

                        tv.setTextColor(ContextCompat.getColor(getActivity(),R.color.orange));
                        tv.setText(pairs.getKey() + " paid off by " + pairs.getValue());
                        tv.setGravity(Gravity.CENTER);
                        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        payOffLayout.addView(tv);

                        it.remove(); // avoids a ConcurrentModificationException
                    }

                    //at the end only show the last one
                    TextView tv = new TextView(getActivity());

                    tv.setTextColor(ContextCompat.getColor(getActivity(),R.color.orange));
                    tv.setText(sbLastDebt);
                    tv.setGravity(Gravity.CENTER);
                    tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    payOffLayout.addView(tv);
                } else {
                    payOffLayout.setVisibility(View.GONE);
                }
            }

            if (getActivity() != null) {
                TextView goal = getActivity().findViewById(R.id.tvGoal);
                TextView tvFeeAll = getActivity().findViewById(R.id.tvFeeAll);
                TextView tvAllDebt = getActivity().findViewById(R.id.tvAllDebt);
                TextView tvDebtOutMonths = getActivity().findViewById(R.id.tvDebtOutMonths);
                TextView tvDebtOutDate = getActivity().findViewById(R.id.tvDebtOutDate);
                TextView tvMonthlyPlan = getActivity().findViewById(R.id.tvMonthlyTitle);

                // The 1000-month dialog is shown independently of the branches below, alongside
                // the totals.
                if(totalMonths == 1000) {
                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(getActivity());

                    alertDialog.setMessage(
                            "We stopped processing after 1000 months of payments.  Either your debt is too large or more likely your fees are too high making it impossible to pay off your debt thereby causing an infinite loop.");
                    alertDialog.setPositiveButton(getString(R.string.general_OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alertDialog.show();
                }

                // The checks run in order: all debts excluded first, then payments against fees.
                // Both failure branches send the user to the debts screen.
                long debtCount = dataSource.getDebtCount();

                // Requiring debtCount > 0 keeps an empty debt list from triggering this dialog.
                if(debtCount == dataSource.getDebtsNotIncluded(getActivity()).size() && debtCount > 0) {
                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(getActivity());

                    alertDialog.setMessage(
                            "You have nothing to calculate.  All debts were not included in the payoff plan by request.  Please include at least one.");
                    alertDialog.setPositiveButton(getString(R.string.general_OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alertDialog.show();

                    mDebtCallback.openDebts(false);
                } else if (paymentTotal > allFee) {
                    // The raw sums are replaced by currency-formatted text for display.
                    columnDebtTotal = DebtPlanner.getCurrencyFormat(getActivity(), Double.parseDouble(columnDebtTotal));

                    if(tvAllDebt!=null)
                        tvAllDebt.setText(columnDebtTotal);

                    columnPaymentTotal = DebtPlanner.getCurrencyFormat(getActivity(), Double.parseDouble(columnPaymentTotal));

                    if (goal != null)
                        goal.setText(columnPaymentTotal);

                    // PlanType picks the plan title. Any other value keeps the title from the
                    // layout.
                    if(DebtPlanner.PlanType.equals("highint") && tvMonthlyPlan!=null)
                        tvMonthlyPlan.setText(getString(R.string.nav_type_highrate));

                    if(DebtPlanner.PlanType.equals("lowbal") && tvMonthlyPlan!=null)
                        tvMonthlyPlan.setText(getString(R.string.nav_type_lowbal));

                    if(DebtPlanner.PlanType.equals("highbal") && tvMonthlyPlan!=null)
                        tvMonthlyPlan.setText(getString(R.string.nav_type_highbal));

                    if(DebtPlanner.PlanType.equals("askeyedin") && tvMonthlyPlan!=null)
                        tvMonthlyPlan.setText(getString(R.string.nav_type_entry));

                    //total interest
                    String feeLife = DebtPlanner.getCurrencyFormat(getActivity(), allFeeLife);

                    if (tvFeeAll != null)
                        tvFeeAll.setText(feeLife);

                    //total Months to payoff all Debts
                    if (totalMonths == 1000) {
                        tvDebtOutMonths.setText("In 1000+" + " Months");
                        tvDebtOutDate.setText(getString(R.string.infinite));
                    } else {
                        tvDebtOutMonths.setText("In about " + totalMonths + " " + getString(R.string.months));
                        tvDebtOutDate.setText(finalDate);
                    }

                    // Set the adapter
                    if (debtList != null && debtList.size() > 0) {
                        plannerAdapter = new PlannerAdapter(getActivity(), debtList);

                        lv.setAdapter(plannerAdapter);
                    } else {
                        Toast.makeText(getActivity(), "Your list is empty.  Please try again or change your data.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(getActivity());

                    alertDialog.setMessage(
                            "Your payment is less than your monthly fees meaning your debt will only go up leading to an infinite loop.\n\nPlease change your strategy by increasing your monthly payments.");
                    alertDialog.setPositiveButton(getString(R.string.general_OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alertDialog.show();

                    mDebtCallback.openDebts(false);
                }

                // The progress view is hidden only while the fragment is attached. All three
                // branches above reach this line.
                progressLayout.setVisibility(View.GONE);
            }
        }
    }
}
