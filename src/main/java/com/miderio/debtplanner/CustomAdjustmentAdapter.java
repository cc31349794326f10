package com.miderio.debtplanner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.model.CustomAdjustment;

import java.util.List;

/**
 * Lists custom adjustments with the debt's name, month, amount and kind, and a per-row menu to
 * delete one.
 */
public class CustomAdjustmentAdapter extends ArrayAdapter<CustomAdjustment> {

    private final Context context;
    private DebtDataSource dataSource;

    CustomAdjustmentAdapter(Context context, List<CustomAdjustment> values) {
        super(context, R.layout.row_custom_payment, values);
        this.context = context;
        dataSource = new DebtDataSource(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.row_custom_payment, parent, false);

            holder.nameLabel = convertView.findViewById(R.id.labelName);
            holder.monthLabel = convertView.findViewById(R.id.labelMonth);
            holder.amountLabel = convertView.findViewById(R.id.labelAmount);
            holder.typeLabel = convertView.findViewById(R.id.labelType);
            holder.popUpButton = convertView.findViewById(R.id.ibPopUp);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final CustomAdjustment customAdjustment = getItem(position);

        holder.nameLabel.setText(dataSource.getDebtName(customAdjustment.debt_id));
        holder.monthLabel.setText(customAdjustment.getMonth());
        holder.amountLabel.setText(DebtPlanner.getCurrencyFormat(getContext(), customAdjustment.amount));

        // Expenses are added to the balance; persistent payments carry on into later months.
        if (customAdjustment.is_expense == 1) {
            holder.typeLabel.setText(R.string.custom_payment_type_expense);
        } else if (customAdjustment.persistent == 1 || customAdjustment.isPersistent) {
            holder.typeLabel.setText(R.string.custom_payment_type_continuous);
        } else {
            holder.typeLabel.setText(R.string.custom_payment_type_single);
        }

        holder.popUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getContext(), v);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.custom_payment_delete:
                                dataSource.deleteCustomPayment(customAdjustment.id);
                                remove(customAdjustment);
                                notifyDataSetChanged();
                                Toast.makeText(getContext(), R.string.custom_payment_removed, Toast.LENGTH_SHORT).show();
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                popup.inflate(R.menu.pop_up_custom_payment);
                popup.show();
            }
        });

        return convertView;
    }

    static class ViewHolder {
        public TextView nameLabel;
        public TextView monthLabel;
        public TextView amountLabel;
        public TextView typeLabel;
        ImageButton popUpButton;
    }
}
