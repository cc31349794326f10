/*
 * Adapts a list of Debt objects into rows that show name, balance, fee and APR, plus a progress
 * bar measured against the credit limit. Each row has a popup menu to record a payment, delete the
 * debt with an undo action, or toggle whether it is left out of the payoff. The exclusion is
 * stored in the default SharedPreferences under "do_not_include_" plus the debt id. Changes go
 * through DebtDataSource, then DebtPlanner.backupDB, then UpdateDebtTotalListener so the host can
 * recompute its totals. mPosition is set when a popup opens and is read later when
 * RecordPaymentDialog reports back through onPaymentRecorded.
 */
package com.miderio.debtplanner;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.dialogs.RecordPaymentDialog;
import com.miderio.debtplanner.interfaces.OnRecordPaymentListener;
import com.miderio.debtplanner.model.Debt;
import com.miderio.debtplanner.services.AlarmUtils;
import com.miderio.debtplanner.utilities.NumbersHelper;

import java.util.Calendar;
import java.util.List;

/**
 * Populates the My Debt UI
 * <ul>
 * <li>Debt Realtime balances, and progress bar</li>
 * <li>Item OnClick Popup Menu</li>
 * <li>UNDO debt delete item</li>
 * </ul>
 */

public class ManageDebtAdapter extends ArrayAdapter<Debt> implements OnRecordPaymentListener {
    /**
     * Must be an Activity, because the delete handler casts it to find the snackbar's anchor view.
     */
    private final Context context;
    /**
     * Row index of the popup opened most recently; onPaymentRecorded updates the item at this
     * index.
     */
    private int mPosition;
    private UpdateDebtTotalListener mDebtCallback;
    // Declarations
    private DebtDataSource dataSource;

    ManageDebtAdapter(Context context, List<Debt> values, UpdateDebtTotalListener callback) {
        super(context, R.layout.row_debt_list, values);
        this.context = context;
        // DataSource of DB debts
        dataSource = new DebtDataSource(getContext());
        //Callback
        mDebtCallback = callback;
    }

    /**
     * Returns the debt's own id, not its list position, so ids stay tied to debts when rows are
     * removed or re-added.
     */
    @Override
    public long getItemId(int position) {
        Debt item = getItem(position);
        return item.getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated only when there is no recycled view; otherwise its cached holder
        // is reused, so every value below must be reset for each position.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.row_debt_list, parent, false);

            holder.pb = convertView.findViewById(R.id.progressBarLimit);
            holder.nameLabel = convertView.findViewById(R.id.labelName);
            holder.balanceTitle = convertView.findViewById(R.id.tvTitleBalance);
            holder.aprTitle = convertView.findViewById(R.id.tvTitleAPR);
            holder.feeTitle = convertView.findViewById(R.id.tvTitleIntFee);
            holder.popUpButton = convertView.findViewById(R.id.ibPopUp);
            //DB Items
            holder.balanceLabel = convertView.findViewById(R.id.labelBalance);
            holder.aprLabel = convertView.findViewById(R.id.labelApr);
            holder.feeLabel = convertView.findViewById(R.id.labelFee);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Debt debt = getItem(position);

        // get debt name and new balance from adapter and pass to textview, and progress bar

        String stCl = debt.getCreditLimit().equals("") ? "0" : debt.getCreditLimit();
        // An empty credit limit becomes "0", which hides the bar. For example, a limit of
        // "1500.75" gives a max of 1500.
        double cl = Double.parseDouble(stCl);
        // set progress bar to credit limit
        if (cl > 0) {
            // a recycled row may have hidden the bar
            holder.pb.setVisibility(View.VISIBLE);
            int max = (int) cl; // cast the double to int
            holder.pb.setMax(max);
            if (debt.getBalance().equals("")) {
                holder.pb.setProgress(0);
            } else {
                // Commas become periods before parsing. A balance of "320,9" gives 320.9, which is
                // floored to a progress of 320.
                double d = Double.parseDouble(debt.getBalance().replace(",", "."));
                int pbNewValue = (int) Math.floor(d); // cast the double to int
                holder.pb.setProgress(pbNewValue);
            }
        } else {
            holder.pb.setVisibility(View.GONE);
        }

        //Set debt title color to red if its the date that payment is due!
        String st = debt.getDay();
        if (st != null && !st.equals("")) {
            // A day of "--" maps to 0, which DAY_OF_MONTH (1 to 31) never equals, so such debts
            // never turn red. A day of "15" turns the name red on the 15th of any month.
            if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == Integer.parseInt(st.equals("--") ? "0" : st)) {
                holder.nameLabel.setTextColor(Color.RED);
                holder.nameLabel.setText(debt.getName());
            } else {
                holder.nameLabel.setText(debt.getName());
                // The colour is reset explicitly because a recycled row may still be red from
                // another debt.
                holder.nameLabel.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.black_all, null));
            }
        } else {
            holder.nameLabel.setText(debt.getName());
            holder.nameLabel.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.black_all, null));
        }

        // Set the data
        holder.nameLabel.setText(debt.getName());

        // If any parse in this block throws, the labels after that point keep whatever text the
        // row held before.
        try {
            // replace the comma with a period so the value can be parsed
            String newBalance = debt.getBalance().replaceAll(",", ".");
            String newFee = debt.getFirstFee().replaceAll(",", ".");
            holder.balanceLabel.setText(DebtPlanner.getCurrencyFormat(getContext(), Double.parseDouble(newBalance)));
            holder.feeLabel.setText(DebtPlanner.getCurrencyFormat(getContext(), Double.parseDouble(newFee)));
            // Convert the APR to a locale formatted number string
            String newApr = NumbersHelper.getDoubleAsNumberFormattedString(getContext(), Double.parseDouble(debt.getApr().replaceAll(",", ".")));
            // Append the percent symbol
            newApr = newApr + "%";
            // If we have a promo apr, add it to the string
            if (!debt.getPromoRate().equals("")) {
                String promoApr = NumbersHelper.getDoubleAsNumberFormattedString(getContext(), Double.parseDouble(debt.getPromoRate().replaceAll(",", ".")));
                promoApr = promoApr + "%";
                // The promotional rate comes first and the regular APR goes in brackets. With a
                // formatter that yields "0" and "19.99", the label reads "0%   (19.99%)".
                promoApr = promoApr + "   (" + newApr + ")";
                holder.aprLabel.setText(promoApr);
            } else {
                holder.aprLabel.setText(newApr);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Set Up the Pop menu
        holder.popUpButton.setTag(position);
        // The position is stored in the button's tag so the click handler can read which row it
        // was bound to.
        holder.popUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // will save position when menu item is selected
                // types will be paying, deleting or excluding the debt from the payoff
                // cast the tag object back to an int to use it here
                mPosition = (int) v.getTag();

                PopupMenu dropDownMenu = new PopupMenu(getContext(), v);
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                final SharedPreferences.Editor editor = prefs.edit();

                dropDownMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            // if its payment then we will pay, elif its delete we will delete
                            case R.id.debt_list_record:
                                // The adapter passes itself as the listener, so the dialog's
                                // result comes back through onPaymentRecorded.
                                new RecordPaymentDialog(getContext(), dataSource, debt, ManageDebtAdapter.this).show();
                                return true;
                            case R.id.debt_list_delete:
                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                                builder.setMessage(getContext().getString(R.string.dialog_delete_entry));
                                builder.setPositiveButton(getContext().getString(R.string.general_OK), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        AlarmUtils alarmUtils = new AlarmUtils(getContext());
                                        // The repeating alarm is cancelled before any delete,
                                        // whichever debt is removed.
                                        alarmUtils.cancelRepeatingAlarm();

                                        // Delete from database and list view
                                        dataSource.deleteDebt(debt);
                                        // The debt is removed from the database and then from the
                                        // adapter's list; notifyDataSetChanged redraws the rows.
                                        remove(debt);
                                        notifyDataSetChanged();

                                        // Refresh external database file
                                        DebtPlanner.backupDB(getContext());

                                        // Show SnackBar message when delete is pressed
                                        final Debt lastItem = debt;

                                        final LinearLayout ll = ((Activity) context).findViewById(R.id.llDebts);
                                        // The snackbar stays for LENGTH_LONG; its UNDO action is
                                        // the only way to bring the debt back from here.
                                        Snackbar.make(ll, "Deleted", Snackbar.LENGTH_LONG)
                                                .setActionTextColor(Color.RED)
                                                .setAction("UNDO", new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        // Undo Delete
                                                        Snackbar.make(ll, "Debt is restored!", Snackbar.LENGTH_SHORT).show();
                                                        // add appends to the end of the list, so a restored
                                                        // debt reappears last rather than in its old row,
                                                        // and createDebt writes it back to the database.
                                                        add(lastItem);
                                                        dataSource.createDebt(lastItem);
                                                        notifyDataSetChanged();
                                                        mDebtCallback.updateDebtTotal();
                                                    }
                                                }).show();
                                        // Totals are refreshed as soon as the debt is deleted;
                                        // UNDO refreshes them again after the restore.
                                        mDebtCallback.updateDebtTotal();
                                    }
                                });
                                builder.setNegativeButton(getContext().getString(R.string.general_nevermind), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                builder.show();
                                return true;
                            case R.id.action_include_payoff:
                                // A checked item means the debt is excluded. Tapping an unchecked
                                // item stores true and checks it, and tapping a checked one stores
                                // false.
                                if (!item.isChecked()) {
                                    editor.putBoolean("do_not_include_" + debt.getId(), true);
                                    item.setChecked(true);
                                } else {
                                    editor.putBoolean("do_not_include_" + debt.getId(), false);
                                    item.setChecked(false);
                                }
                                // apply saves the edit asynchronously. The menu reads the value
                                // back the next time it opens.
                                editor.apply();
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                dropDownMenu.inflate(R.menu.pop_up_debt_list);
                dropDownMenu.show();
                // The checkbox is set from preferences after show(). The key uses the position
                // captured when getView ran, not mPosition.
                boolean isDoNotIncluded = prefs.getBoolean("do_not_include_" + getItem(position).getId(), false);
                dropDownMenu.getMenu().findItem(R.id.action_include_payoff).setChecked(isDoNotIncluded);
            }
        });

        return convertView;
    }

    @Override
    public void onPaymentRecorded(Debt debt) {
        // Copies only the new balance onto the item at mPosition, so it depends on the popup click
        // having set that index before the dialog opened.
        getItem(mPosition).setBalance(debt.getBalance());
        // database has been updated by the RecordPaymentDialog, so just back up the DB and refresh the listview adapter
        DebtPlanner.backupDB(getContext());
        notifyDataSetChanged();
        mDebtCallback.updateDebtTotal();
    }

    /**
     * Implemented by the host, which recomputes the overall debt total after each delete, undo or
     * recorded payment.
     */
    public interface UpdateDebtTotalListener {
        void updateDebtTotal();
    }

    /**
     * Caches one row's child views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public TextView nameLabel, balanceTitle, aprTitle, feeTitle, balanceLabel, aprLabel, feeLabel;
        public ProgressBar pb;
        public ImageButton popUpButton;
    }
}
