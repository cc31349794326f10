package com.miderio.debtplanner;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.ListFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.interfaces.OnOpenBankAccountsListener;
import com.miderio.debtplanner.interfaces.OnOpenManageDebtsListener;
import com.miderio.debtplanner.interfaces.OnSetToolbarTitle;
import com.miderio.debtplanner.interfaces.OnUpdateNotifcationDayListener;
import com.miderio.debtplanner.model.DashboardItem;
import com.miderio.debtplanner.model.Debt;
import com.miderio.debtplanner.services.AlarmUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The dashboard: the bank accounts total, the debt total against the credit limit, then the
 * payments whose reminder day falls later this month. The host activity must implement
 * OnSetToolbarTitle, OnOpenBankAccountsListener and OnOpenManageDebtsListener.
 */
public class DashboardFragment extends ListFragment implements OnUpdateNotifcationDayListener {
    private DebtDataSource dataSource;
    private DashboardAdapter adapter;
    private OnSetToolbarTitle mToolbarCallback;
    private OnOpenBankAccountsListener mBankingCallback;
    private OnOpenManageDebtsListener mDebtsCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dashboard, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            mToolbarCallback = (OnSetToolbarTitle) context;
            mBankingCallback = (OnOpenBankAccountsListener) context;
            mDebtsCallback = (OnOpenManageDebtsListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mToolbarCallback = null;
        mBankingCallback = null;
        mDebtsCallback = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        dataSource = new DebtDataSource(getActivity());

        //set title
        mToolbarCallback.setTitle(getString(R.string.dashboard), ResourcesCompat.getColor(getResources(), R.color.black, null));

        adapter = new DashboardAdapter(getActivity(), new ArrayList<DashboardItem>());
        setListAdapter(adapter);
        fillDashboard();
    }

    /**
     * Adds the rows in the order DashboardAdapter expects: bank accounts, debts, the title, then
     * one row per upcoming payment.
     */
    private void fillDashboard() {
        //bank accounts row
        if (dataSource.getLedgerAccountCount() > 0) {
            String bankTotal = DebtPlanner.getCurrencyFormat(getActivity(), Double.parseDouble(dataSource.sumBanking("balance")));
            adapter.add(new DashboardItem("", bankTotal, "ledger"));
        } else {
            adapter.add(new DashboardItem(getString(R.string.dashboard_no_accounts), "", "ledger"));
        }

        //debts row: an empty balance shows the debt-free message
        double debtTotal = parseSum(dataSource.sumDebt("debt_total", false, getActivity()));
        double limitTotal = parseSum(dataSource.sumDebt("credit_limit", false, getActivity()));
        String debtBalance = "";
        if (debtTotal > 0) {
            debtBalance = DebtPlanner.getCurrencyFormat(getActivity(), debtTotal);
        }
        adapter.add(new DashboardItem("", debtBalance, (int) limitTotal, (long) debtTotal, "debt"));

        //title row
        adapter.add(new DashboardItem("", "", "title"));

        //one row per debt whose reminder day is still to come this month
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        List<Debt> debts = dataSource.getAllDebt("CAST(pay_date AS INTEGER)");
        for (Debt debt : debts) {
            int day = 0;
            try {
                day = Integer.parseInt(debt.getDay());
            } catch (NumberFormatException e) {
                // "--", empty or no day: no reminder
            }
            if (day > today) {
                DashboardItem item = new DashboardItem();
                item.debtId = debt.getId();
                item.debtName = debt.getName();
                item.debtPayment = debt.getPayment();
                adapter.add(item);
                adapter.setNewDay(adapter.getCount() - 1, String.valueOf(day));
            }
        }
    }

    // SUM gives null when there are no rows
    private static double parseSum(String sum) {
        if (sum == null) {
            return 0;
        }
        return Double.parseDouble(sum);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        switch (adapter.getItem(position).type) {
            case "ledger":
                mBankingCallback.openBanking(false);
                break;
            case "debt":
                mDebtsCallback.openDebts(false);
                break;
            case "title":
                break;
            default:
                changeNotificationDay(position);
                break;
        }
    }

    /**
     * Lets the user pick a new reminder day for the payment row at position, stores it and sets
     * the alarms again.
     */
    private void changeNotificationDay(final int position) {
        final DashboardItem item = adapter.getItem(position);
        final int oldDay = Integer.parseInt(item.digitDay);

        View view = getLayoutInflater().inflate(R.layout.dialog_change_notify, null);
        final AppCompatSpinner daySpinner = view.findViewById(R.id.spDay);
        // position n of R.array.days holds day n, with "--" (no reminder) at position 0
        ArrayAdapter<String> dayAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.days));
        daySpinner.setAdapter(dayAdapter);
        daySpinner.setSelection(oldDay);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setTitle(getString(R.string.change_notification_day));
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.dialog_edit_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newDay = String.valueOf(daySpinner.getSelectedItemPosition());
                dataSource.updateNotificationDay(item.debtId, newDay);
                // the list is filled again, so a day that is past or "--" leaves it
                adapter.clear();
                fillDashboard();
                onNotificationUpdated(oldDay);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.show();
    }

    @Override
    public void onNotificationUpdated(int oldDay) {
        // the alarm for each debt is keyed by its id, so setting them again replaces the old day's
        new AlarmUtils(getActivity()).setRepeatingAlarm();
    }
}
