package com.miderio.debtplanner;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.ListFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.dialogs.AddLedgerAccountDialog;
import com.miderio.debtplanner.dialogs.TransferMoneyDialog;
import com.miderio.debtplanner.interfaces.OnAddLedgerAccountListener;
import com.miderio.debtplanner.interfaces.OnSetToolbarTitle;
import com.miderio.debtplanner.interfaces.OnTransferMoneyListener;
import com.miderio.debtplanner.interfaces.OnUpgradeDialogListener;
import com.miderio.debtplanner.model.LedgerAccount;
import com.melnykov.fab.FloatingActionButton;

import java.util.List;

/**
 * Lists the money accounts. The floating action button adds one (two while not upgraded), the
 * transfer button moves money between two of them, and tapping one opens its ledger, which hands
 * the account's new balance back with result code 100.
 */
public class LedgerAccountFragment extends ListFragment implements OnAddLedgerAccountListener, OnTransferMoneyListener {
    private static final int REQUEST_LEDGER = 1;
    private OnUpgradeDialogListener mUpgradeCallback;
    private OnSetToolbarTitle mToolbarCallback;
    private DebtDataSource dataSource;
    private LedgerAccountAdapter adapter;
    private ListView lv;
    private View empty;
    private FloatingActionButton fab;
    private Button bTransfer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ledger_accounts, container, false);
        lv = view.findViewById(android.R.id.list);
        empty = view.findViewById(android.R.id.empty);
        fab = view.findViewById(R.id.button_floating_action);
        bTransfer = view.findViewById(R.id.transfer);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mUpgradeCallback = (OnUpgradeDialogListener) context;
            mToolbarCallback = (OnSetToolbarTitle) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mUpgradeCallback = null;
        mToolbarCallback = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mToolbarCallback.setTitle(getString(R.string.action_bar_ledger_accounts),
                ResourcesCompat.getColor(getResources(), R.color.black, null));

        dataSource = new DebtDataSource(getActivity());
        lv.setEmptyView(empty);
        loadAccounts();

        fab.attachToListView(lv);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With ads on, 0 or 1 stored accounts open the dialog and 2 or more show the
                // upgrade prompt. With ads off, there is no limit.
                if (dataSource.getLedgerAccountCount() < 2 || !DebtPlanner.getShowAdPreference(getActivity())) {
                    new AddLedgerAccountDialog(getActivity(), dataSource, LedgerAccountFragment.this).show();
                } else {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                    builder.setTitle(getResources().getString(R.string.upgrade_today));
                    builder.setMessage(getString(R.string.ledger_upgrade_message));
                    builder.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mUpgradeCallback.openUpgradeDialog();
                        }
                    });
                    builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.show();
                }
            }
        });

        bTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TransferMoneyDialog(getActivity(), dataSource, LedgerAccountFragment.this).show();
            }
        });
    }

    private void loadAccounts() {
        List<LedgerAccount> accounts = dataSource.getLedgerAccounts();
        adapter = new LedgerAccountAdapter(getActivity(), accounts);
        lv.setAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        LedgerAccount ledgerAccount = adapter.getItem(position);
        // MyCustomSuggestionProvider suggests payees from the last opened account.
        getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                .putLong("last_ledger_id", ledgerAccount._id).apply();
        Intent intent = new Intent(getActivity(), LedgerActivity.class);
        intent.putExtra("ledger_name", ledgerAccount.name);
        intent.putExtra("ledger_id", ledgerAccount._id);
        intent.putExtra("pos", position);
        startActivityForResult(intent, REQUEST_LEDGER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // LedgerFragment answers 100 with the account's new balance and its list position.
        if (resultCode == 100 && data != null) {
            adapter.setLedgerBalance(data.getIntExtra("pos", 0), data.getDoubleExtra("new_balance", 0));
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLedgerAccountAdded() {
        loadAccounts();
        DebtPlanner.backupDB(getActivity());
    }

    @Override
    public void onMoneyTransferred() {
        loadAccounts();
        DebtPlanner.backupDB(getActivity());
    }
}
