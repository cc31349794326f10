/*
 * Builds one list row per PlannerMonth: a header with the month's date, debt total and
 * interest/fee total, above a stack of inner rows, one per PlannerMonthDebt. getView inflates a
 * fresh row when there is no recycled view or when the recycled one holds a different number of
 * inner rows; otherwise it reuses the view and the ViewHolder kept in its tag. Inner cells are
 * found again by string tags made of a field prefix plus the row index, so the tags set at
 * inflation must match the lookups used while filling in values.
 */
package com.miderio.debtplanner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.miderio.debtplanner.model.PlannerMonth;
import com.miderio.debtplanner.model.PlannerMonthDebt;

import java.util.ArrayList;

public class PlannerAdapter extends ArrayAdapter<PlannerMonth> {
    /**
     * Kept so getView can reach a LayoutInflater; it is cast to Activity there, so any other kind
     * of Context throws ClassCastException.
     */
    private final Context context;

    public PlannerAdapter(Context context, ArrayList<PlannerMonth> data) {
        super(context, 0, data);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Activity activity = (Activity) context;
        LayoutInflater inflater = activity.getLayoutInflater();
        // Get the data item for this position
        PlannerMonth month = getItem(position);
        // This list sets both how many inner rows are built and which values fill them, so its
        // size must match the view being reused.
        ArrayList<PlannerMonthDebt> list = month.debtList;
        int listSize = list.size();
        View res = null;
        ViewHolder holder = null;
        // Check if an existing view is being reused, otherwise inflate the view; a recycled view
        // built for another number of debts is not reused
        if (convertView == null || ((ViewHolder) convertView.getTag()).debtRows.getChildCount() != listSize) {
            // This is new view
            res = inflater.inflate(R.layout.row_planner_month, parent, false);
            holder = new ViewHolder();

            holder.monthLabel = res.findViewById(R.id.tvPlannerMonth);
            holder.debtTotalLabel = res.findViewById(R.id.tvPlannerDebtTotal);
            holder.feeTotalLabel = res.findViewById(R.id.tvPlannerIntFeeTotal);
            holder.feeHeader = res.findViewById(R.id.tvPlannerFeeHeader);
            holder.debtHeader = res.findViewById(R.id.tvPlannerDebtHeader);
            holder.debtRows = res.findViewById(R.id.rlInnerDebtHolder);

            // Read only when a row is inflated, so a recycled row keeps whatever click state it
            // was built with.
            boolean showAd = DebtPlanner.getShowAdPreference(this.getContext());
            if (showAd) {
                // remove click listener when ads are shown
                res.setOnClickListener(null);
            }
            // One inner row per debt, with alternating background colors
            for (int i = 0; i < listSize; i++) {
                // Not attached on inflation; it is added to debtRows below, in index order.
                View debtView = inflater.inflate(R.layout.inner_debt_row, parent, false);

                // Rows alternate by index: with three debts, rows 0 and 2 are transparent and row
                // 1 is light green.
                if (i % 2 == 1) {
                    debtView.setBackgroundColor(Color.parseColor("#E6F2DE")); //  lighter green
                } else {
                    debtView.setBackgroundColor(Color.parseColor("#00000000")); // transparent
                }

                // Tag each cell so it can be found again when the view is reused
                debtView.findViewById(R.id.tvInnerDebtName).setTag("tvName" + i);
                // Tags such as "tvPayment0" and "tvPayment1" are unique within one month row, so
                // findViewWithTag on that row returns the cell for the matching debt.
                debtView.findViewById(R.id.tvInnerDebtPayment).setTag("tvPayment" + i);
                debtView.findViewById(R.id.tvInnerDebtBalance).setTag("tvDebt" + i);
                debtView.findViewById(R.id.tvInnerDebtFee).setTag("tvFees" + i);
                debtView.findViewById(R.id.tvInnerDebtPrinciple).setTag("tvPrincipal" + i);

                holder.debtRows.addView(debtView);
            }
            // Stored so a later call can reuse this row, and so the reuse check can count its
            // inner rows.
            res.setTag(holder);
        } else {
            // This is existing view
            holder = (ViewHolder)convertView.getTag();
            res = convertView;
        }

        String valMonth = month.date;
        String valDebt = month.debtTotal;
        String valFees = month.intTotal;
        holder.monthLabel.setText(valMonth);
        holder.debtTotalLabel.setText(valDebt);
        holder.feeTotalLabel.setText(valFees);

        // Populate each debt entry to its corresponding view
        int rowID = 0;
        for(PlannerMonthDebt debtEntry : list) {
            // Logs each entry's payment every time a row is bound.
            Log.wtf("DEBT_LIST", "DEBT_LIST: " + debtEntry.payment);
            // Debt Name
            TextView tvName = res.findViewWithTag("tvName" + rowID);
            // A custom payment with an added expense gets a second line naming the expense, shown
            // in red; colours are set in both branches because a recycled cell may still carry the
            // previous debt's colour.
            if (debtEntry.isCustomPayment && debtEntry.addedExpense != null && debtEntry.addedExpense.length() > 0){
                tvName.setText(debtEntry.name + "\n[Add " + debtEntry.addedExpense+ "]");
                tvName.setTextColor(ResourcesCompat.getColor(this.getContext().getResources(), R.color.red, null));
            } else {
                tvName.setText(debtEntry.name);
                tvName.setTextColor(ResourcesCompat.getColor(this.getContext().getResources(), R.color.black_all, null));
            }

            // Debt Payment
            TextView tvPayment = res.findViewWithTag("tvPayment" + rowID);
            tvPayment.setText(debtEntry.payment);
            // Red bold payment is used only for a custom payment without an added expense, so a
            // custom entry highlights either its name or its payment.
            if (debtEntry != null && debtEntry.isCustomPayment && (debtEntry.addedExpense == null || debtEntry.addedExpense.length()==0)) {
                tvPayment.setTypeface(null, Typeface.BOLD);
                tvPayment.setTextColor(ResourcesCompat.getColor(this.getContext().getResources(), R.color.red, null));
            }else {
                tvPayment.setTypeface(null, Typeface.NORMAL);
                tvPayment.setTextColor(ResourcesCompat.getColor(this.getContext().getResources(), R.color.black_all, null));
            }

            // Debt Balance
            TextView tvDebt = res.findViewWithTag("tvDebt" + rowID);
            tvDebt.setText(debtEntry.balance);
            tvDebt.setTextColor(ResourcesCompat.getColor(this.getContext().getResources(), R.color.black_all, null));

            // Debt Fees
            TextView tvFees = res.findViewWithTag("tvFees" + rowID);
            tvFees.setText(debtEntry.fees);
            tvFees.setTextColor(ResourcesCompat.getColor(this.getContext().getResources(), R.color.black_all, null));

            // Debt Principle
            TextView tvPrincipal = res.findViewWithTag("tvPrincipal" + rowID);
            tvPrincipal.setTextColor(ResourcesCompat.getColor(this.getContext().getResources(), R.color.black_all, null));
            // The comparison is on exact text: a payment of "0" shows "--" in place of the
            // principal, while any other string, even "0.00", shows the principal.
            if (!debtEntry.payment.equals("0")) {
                tvPrincipal.setText(debtEntry.principal);
            } else {
                tvPrincipal.setText("--");
            }

            // Summary entries show their four numeric cells in italics; the name cell is left
            // alone.
            if (debtEntry.isSummary){
                tvDebt.setTypeface(null, Typeface.ITALIC);
                tvFees.setTypeface(null, Typeface.ITALIC);
                tvPayment.setTypeface(null, Typeface.ITALIC);
                tvPrincipal.setTypeface(null, Typeface.ITALIC);
            } else {
                tvDebt.setTypeface(null, Typeface.NORMAL);
                tvFees.setTypeface(null, Typeface.NORMAL);
                // a custom payment keeps the typeface set with its colour above
                if (!debtEntry.isCustomPayment) tvPayment.setTypeface(null, Typeface.NORMAL);
                tvPrincipal.setTypeface(null, Typeface.NORMAL);
            }
            // Advances in the same order as the index used when tagging, so entry n fills the
            // cells tagged n.
            rowID++;
        }

        // Return the completed view to render on screen
        return res;
    }
    /**
     * Cached in each inflated row's tag to avoid repeated lookups of the header views and the
     * inner-row container.
     */
    static class ViewHolder {
        public TextView monthLabel;
        public TextView debtTotalLabel;
        public TextView feeTotalLabel;
        public TextView feeHeader;
        public TextView debtHeader;
        /**
         * Its child count is the number of inner rows built, which decides whether a recycled row
         * can be reused.
         */
        private LinearLayout debtRows;
    }
}
