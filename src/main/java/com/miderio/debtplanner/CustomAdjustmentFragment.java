/*
 * Lists the user's custom adjustments from DebtDataSource, deleting old ones before the first
 * read, and shows a banner ad when the ad preference is on. The floating button opens
 * ManageCustomPaymentDialog to create an adjustment, and tapping a row opens the same dialog to
 * edit it. The dialog calls back into onCustomPaymentAdded, which reloads the rows into a new
 * adapter. The host activity must implement both the upgrade and toolbar-title interfaces, because
 * onActivityCreated and the upgrade button call them.
 */
package com.miderio.debtplanner;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.ListFragment;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.dialogs.ManageCustomPaymentDialog;
import com.miderio.debtplanner.interfaces.OnAddCustomPaymentListener;
import com.miderio.debtplanner.interfaces.OnSetToolbarTitle;
import com.miderio.debtplanner.interfaces.OnUpgradeDialogListener;
import com.miderio.debtplanner.model.CustomAdjustment;
import com.melnykov.fab.FloatingActionButton;

import java.util.List;

/**
 * Passes itself to every ManageCustomPaymentDialog it opens, so a save in the dialog comes back
 * through onCustomPaymentAdded.
 */
public class CustomAdjustmentFragment extends ListFragment implements OnAddCustomPaymentListener {
    private final String TAG = CustomAdjustmentFragment.class.getSimpleName();
    private OnUpgradeDialogListener mUpgradeCallback;
    private OnSetToolbarTitle mToolbarCallback;
    //db objects
    private DebtDataSource dataSource;
    /**
     * Refreshed only in onActivityCreated and onListItemClick; onCustomPaymentAdded loads into a
     * local list that shadows this field.
     */
    private List<CustomAdjustment> paymentList;
    private CustomAdjustmentAdapter adapter;
    private ListView lv;
    /**
     * Found in onCreateView and later given to setEmptyView, so it shows whenever the adapter has
     * no rows.
     */
    private LinearLayout empty;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Stays null while ads are off, which is why onDestroy checks it before destroying.
     */
    private AdView adView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View myView = inflater.inflate(R.layout.custom_payments, container, false);
        if (getActivity() != null) {
            lv = myView.findViewById(android.R.id.list);
            empty = myView.findViewById(android.R.id.empty);
            if (DebtPlanner.getShowAdPreference(getActivity())) {
                // a view made again (back navigation) releases the banner of the one before
                if (adView != null) adView.destroy();
                adView = new AdView(getActivity(), "YOUR_PLACEMENT_ID",
                        AdSize.BANNER_HEIGHT_50);
                LinearLayout adHolder = myView.findViewById(R.id.adHolder);
                adHolder.addView(adView);
                adView.loadAd();
            }
        }
        return myView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        //the host activity provides the upgrade and toolbar callbacks
        if (context instanceof Activity) {
            // Both casts throw ClassCastException if the host activity does not implement both
            // interfaces.
            mUpgradeCallback = (OnUpgradeDialogListener) context;
            mToolbarCallback = (OnSetToolbarTitle) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to an activity it has left. onActivityCreated
        // depends on mToolbarCallback still being set at that point.
        mUpgradeCallback = null;
        mToolbarCallback = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //change Title in activity toolbar
        mToolbarCallback.setTitle(getString(R.string.custom_payments_title),
                ResourcesCompat.getColor(getResources(), R.color.black, null));

        //get all custom adjustments from database
        dataSource = new DebtDataSource(getActivity());
        // Runs before the query so that rows removed here are never loaded into the list.
        dataSource.deleteOldCustomPayments();

        paymentList = dataSource.getCustomPayments();

        //instantiate list view
        lv = getListView();
        lv.setDivider(null);
        lv.setEmptyView(empty);

        //display paymentList into listview adapter
        adapter = new CustomAdjustmentAdapter(getActivity(), paymentList);
        lv.setAdapter(adapter);

        // The footer is added as not selectable and sits after the last row. Row positions
        // therefore still match list indexes in onListItemClick.
        ViewGroup footer = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.blank_footer, lv, false);
        lv.addFooterView(footer, null, false);

        //setup FAB
        FloatingActionButton fab = getView().findViewById(R.id.button_floating_action);
        // Ties the button's showing and hiding to this list's scrolling.
        fab.attachToListView(lv);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The count is read fresh from the database on each click. With ads on and 2
                // stored adjustments, 2 < 2 is false and the upgrade prompt appears. With 1
                // stored, or with ads off, the create path runs.
                if (dataSource.getCustomPayments().size() < 2 || !DebtPlanner.getShowAdPreference(getActivity())) {
                    //open ManageCustomAdjustment for creation of new
                    //Adjustment
                    dataSource = new DebtDataSource(getActivity());
                    // A new adjustment needs at least one debt, so zero debts only shows a toast.
                    if (dataSource.getDebtCount() < 1) {
                        Toast.makeText(getActivity(), "Please add a debt first!", Toast.LENGTH_SHORT).show();
                    } else {
                        // A null adjustment tells the dialog to create a new one rather than edit.
                        ManageCustomPaymentDialog mDialog = new ManageCustomPaymentDialog(getActivity(),
                                dataSource, null, CustomAdjustmentFragment.this, false);
                        mDialog.show();
                    }
                } else {
                    //Show dialog informing user to upgrade for more custom adjustments
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                    builder.setTitle(getResources().getString(R.string.upgrade_today));
                    builder.setMessage("To enter more than two custom adjustments, please upgrade today!");

                    builder.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mUpgradeCallback.openUpgradeDialog();
                        }
                    });

                    // The empty listener adds no action; the button only dismisses the dialog.
                    builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    builder.show();
                }
            }
        });
        registerForContextMenu(getListView());

        firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        // Logged with no parameters each time the activity is created for this fragment.
        firebaseAnalytics.logEvent("custom_adjustment_screen", null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        //get all custom adjustments from db
        paymentList = dataSource.getCustomPayments();

        //open ManageCustomAdjustment for edit
        CustomAdjustment currAdjust = paymentList.get(position);
        // Passing the existing adjustment puts the dialog in edit mode.
        ManageCustomPaymentDialog mDialog = new ManageCustomPaymentDialog(getActivity(),
                dataSource, currAdjust, this, false);
        mDialog.show();

    }

    @Override
    public void onCustomPaymentAdded() {
        // Empties the old adapter before a new one is built from a fresh database read and
        // attached to the list.
        adapter.clear();
        List<CustomAdjustment> paymentList = dataSource.getCustomPayments();

        adapter = new CustomAdjustmentAdapter(getActivity(), paymentList);
        lv.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        // Null when ads are off, so there is no banner to release.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
