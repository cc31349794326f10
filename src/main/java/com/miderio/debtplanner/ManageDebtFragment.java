/*
 * Shows the saved debts as a list backed by DebtDataSource, with a running total bar, a sort
 * spinner, an add button and four strategy buttons that each set a plan type and then ask the host
 * activity to open the planner. onAttach casts the host to five callback interfaces, and
 * onActivityCreated builds the data source, session, adapter and every click handler from views
 * that onCreateView found. Tapping a row opens ManageDebtDialog, which reports back through
 * onDebtManaged, and lastPosition carries the tapped index between those two calls. For a
 * logged-in session whose first-login flag is false, the database backup is also uploaded to a
 * sync service.
 */
package com.miderio.debtplanner;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.ListFragment;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.dialogs.ManageDebtDialog;
import com.miderio.debtplanner.interfaces.Api;
import com.miderio.debtplanner.interfaces.OnDebtManagedListener;
import com.miderio.debtplanner.interfaces.OnOpenCustomPaymentListener;
import com.miderio.debtplanner.interfaces.OnOpenPlannerListener;
import com.miderio.debtplanner.interfaces.OnSetToolbarTitle;
import com.miderio.debtplanner.interfaces.OnStartAddDebtActivityListener;
import com.miderio.debtplanner.interfaces.OnUpgradeDialogListener;
import com.miderio.debtplanner.model.Debt;
import com.miderio.debtplanner.utilities.UserSessionManager;
import com.melnykov.fab.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Serves as the adapter's UpdateDebtTotalListener and the edit dialog's OnDebtManagedListener, so
 * both report changes back into updateDebtTotal and onDebtManaged here.
 */
@SuppressWarnings("ConstantConditions")
public class ManageDebtFragment extends ListFragment
        implements ManageDebtAdapter.UpdateDebtTotalListener,
        OnDebtManagedListener {
    @SuppressWarnings("unused")
    private static final String TAG = ManageDebtFragment.class.getName();
    private ListView lv;
    private TextView tvDebtTotal;
    private RelativeLayout llDebtTotal;
    private ManageDebtAdapter adapter;
    private List<Debt> values;
    private DebtDataSource dataSource;
    private ImageButton bCalculateByOrder;
    private ImageButton bCalculateByLowestBalance;
    private ImageButton bCalculateByHighestBalance;
    private ImageButton bCalculateByHighestRate;
    private AppCompatSpinner sort;
    private LinearLayout empty;
    private OnStartAddDebtActivityListener mAddDebtCallback;
    private OnUpgradeDialogListener mUpgradeCallback;
    private OnSetToolbarTitle mToolbarCallback;
    private OnOpenCustomPaymentListener mCustomPaymentCallback;
    private OnOpenPlannerListener mPlannerCallback;
    /**
     * Index of the last tapped row, -1 until onListItemClick first runs; onDebtManaged reads the
     * adapter item at this index.
     */
    private int lastPosition = -1;
    /**
     * Sort choice read from preferences in onActivityCreated: 1 orders debts by debt_name, and any
     * other value uses the data source's default order.
     */
    private int startSortPosition;
    private AdView adView;
    LinearLayout filterLayout;
    FloatingActionButton floatingActionButton;
    UserSessionManager session;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.debts, container, false);
        // The view fields are only assigned while an activity is present, and onActivityCreated
        // and the click handlers read them without further checks.
        if (getActivity() != null) {
            lv = rootView.findViewById(android.R.id.list);
            empty = rootView.findViewById(android.R.id.empty);
            bCalculateByOrder = rootView.findViewById(R.id.bOrder);
            bCalculateByLowestBalance = rootView.findViewById(R.id.bLowBalance);
            bCalculateByHighestBalance = rootView.findViewById(R.id.bHighBalance);
            bCalculateByHighestRate = rootView.findViewById(R.id.bHighRate);
            llDebtTotal = rootView.findViewById(R.id.llDebtTotal);
            sort = rootView.findViewById(R.id.sort);
            tvDebtTotal = rootView.findViewById(R.id.tvDebtTotal);
            filterLayout=rootView.findViewById(R.id.llDebtPayoff);
            //set ad
            if (DebtPlanner.getShowAdPreference(getActivity())) {
                // a view made again (back navigation) releases the banner of the one before
                if (adView != null) adView.destroy();
                // A new 50dp-high banner is built for each created view, added to the adHolder
                // container, and then loaded.
                adView = new AdView(getActivity(), "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
                LinearLayout adContainer = rootView.findViewById(R.id.adHolder);
                adContainer.addView(adView);
                adView.loadAd();
            }
            //-----
        }

        // Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

        return rootView;
    }
    /**
     * Call only after onActivityCreated has set session and floatingActionButton, because both are
     * read here. The sequence is keyed by "debts" plus the walkthrough id, so each distinct
     * getWalkthroughId value gets its own run.
     */
    public void presentShowcase(){
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(1);

        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(getActivity(), "debts"+session.getWalkthroughId());
        sequence.setConfig(config);

        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(floatingActionButton)
                        .setDismissOnTouch(true)
                        .setTitleText("Add Debts")
                        .setContentText("You can add new debts using this option.")
                        .setMaskColour(getResources().getColor(R.color.black_trans))
                        .setDismissTextColor(getResources().getColor(R.color.orange))
                        .build()
        );
        // The second step highlights the row of four strategy buttons, using a rectangle shape
        // because the target is a wide layout rather than a round button.
        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(filterLayout)
                        .setDismissOnTouch(true)
                        .setTitleText("Strategy Filters")
                        .setContentText("You can select between multiple payoff strategies by using these 4 filters - By Order, By Lowest Balance, By Highest Rate and By Highest Balance.")
                        .setMaskColour(getResources().getColor(R.color.black_trans))
                        .setDismissTextColor(getResources().getColor(R.color.orange))
                        .withRectangleShape()
                        .build()
        );

        sequence.start();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Each cast throws ClassCastException if the activity lacks that interface, so the host
        // must implement all five.
        if (context instanceof Activity) {
            mUpgradeCallback = (OnUpgradeDialogListener) context;
            mAddDebtCallback = (OnStartAddDebtActivityListener) context;
            mToolbarCallback = (OnSetToolbarTitle) context;
            mCustomPaymentCallback = (OnOpenCustomPaymentListener) context;
            mPlannerCallback = (OnOpenPlannerListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so no reference to the detached activity is held; the click handlers and dialogs
        // call these callbacks without null checks.
        mUpgradeCallback = null;
        mAddDebtCallback = null;
        mToolbarCallback = null;
        mCustomPaymentCallback = null;
        mPlannerCallback = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

         // This one data source is shared by the total, the spinner, the adapter loads, the debt
         // cap check, calculateDebt and the upload.
         dataSource = new DebtDataSource(getActivity());
         session=new UserSessionManager(getActivity());

        //set title

        mToolbarCallback.setTitle(getString(R.string.nav_manage), ResourcesCompat.getColor(getResources(), R.color.black, null));
        //get sort type
        startSortPosition = DebtPlanner.getSortDebtDefault(getActivity());

        //update debt total
        updateDebtTotal();
        //-----

        //set up sort spinner
        setUpSortSpinner();

        //pad the bottom of list (for FAB)
        ViewGroup footer = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.blank_footer, lv, false);
        // The empty layout shows while the adapter has no rows; the footer is added here, before
        // setListAdapter further down, as older ListView versions require.
        lv.setEmptyView(empty);
        // Passing false for isSelectable means the footer row never triggers onListItemClick, so
        // the positions there always index into values.
        lv.addFooterView(footer, null, false);
        //---------

        //Floating Action Button

         floatingActionButton = getView().findViewById(R.id.button_floating_action);
        // Lets the button hide and reappear as the list scrolls.
        floatingActionButton.attachToListView(lv);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Free-tier cap on the number of debts: 4 when getInEU reports true, 6 otherwise.
                int limit;
                if (DebtPlanner.getInEU(getActivity())) {
                    limit = 4;
                }else{
                    limit = 6;
                }
                // The cap applies only while ads are shown: with limit 6 and 6 saved debts, the
                // upgrade dialog opens instead of the add screen, while 5 saved debts still go
                // straight to adding. With ads off, adding is never blocked here.
                if (dataSource.getDebtCount() >= limit && DebtPlanner.getShowAdPreference(getActivity())) {
                    MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(getActivity());
                    dialogBuilder.setTitle("Upgrade Today!");
                    dialogBuilder.setMessage("To get more than " + limit + " debts (and other features), upgrade today!");
                    dialogBuilder.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mUpgradeCallback.openUpgradeDialog();
                        }
                    });
                    // The neutral Cancel button only dismisses the dialog.
                    dialogBuilder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    dialogBuilder.show();
                } else {
                    mAddDebtCallback.openAddDebtActivity();
                }
            }
        });

        //------

        //get all debts
        int position = startSortPosition;
        // Same rule as the spinner handler: position 1 loads debts ordered by debt_name, and
        // anything else uses getAllDebt's default order.
        if (position == 1) {
            values = dataSource.getAllDebt("debt_name");
            adapter = new ManageDebtAdapter(getActivity(), values, this);
            setListAdapter(adapter);
        } else {
            values = dataSource.getAllDebt();
            adapter = new ManageDebtAdapter(getActivity(), values, this);
            setListAdapter(adapter);
        }
        //-------

        //calculate options
        bCalculateByOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each strategy button writes its own value to the static PlanType field on
                // DebtPlanner before calling calculateDebt, so the value from the last tapped
                // button is the one in place when the planner opens.
                DebtPlanner.PlanType = "askeyedin";
                calculateDebt();
            }
        });

        bCalculateByLowestBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebtPlanner.PlanType = "lowbal";
                calculateDebt();
            }
        });

        bCalculateByHighestRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebtPlanner.PlanType = "highint";
                calculateDebt();
            }
        });

        bCalculateByHighestBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebtPlanner.PlanType = "highbal";
                calculateDebt();
            }
        });
        
        // Runs after session and floatingActionButton are assigned above, since the showcase reads
        // both.
        presentShowcase();

        // The upload runs only when the session is logged in and its first-login flag is already
        // false.
        if(session.isLogin() && !session.isFirstLogin()){
                sentFileToServer();
        }

    }
    /**
     * Closes the database, has writeToSD write the backup, then sends debt.db from
     * debt_planner/backup on external storage as the multipart field dbFile, along with the user
     * token, through Retrofit. It only sends when storage is writable and the file exists;
     * unwritable storage shows a toast, and an IOException from writing is printed and nothing is
     * sent.
     */
    public void sentFileToServer(){
        dataSource.close(getContext());
        try {
            DebtPlanner.writeToSD(getActivity(), false);

            if (Environment.getExternalStorageDirectory().canWrite()) {

                File filelocation = new File(Environment.getExternalStorageDirectory() + "/debt_planner/backup/", "debt" + ".db");
                if (filelocation.exists()) {

                    // The FileProvider uri under the package's .provider authority is used only to
                    // look up the content type, while the request body reads directly from the
                    // File.
                    Uri path = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", filelocation);

                    RequestBody reqFile = RequestBody.create(MediaType.parse(getActivity().getContentResolver().getType(path)), filelocation);
                    MultipartBody.Part body = MultipartBody.Part.createFormData("dbFile", filelocation.getName(), reqFile);
                    Log.wtf("TAG", "sentFileToServer1:" + body);
                    Retrofit retrofit = new Retrofit.Builder().baseUrl("https://api.example/sync/").addConverterFactory(GsonConverterFactory.create()).build();
                    Api api = retrofit.create(Api.class);

                    Call call = api.uploadFile(session.getUserToken(),body);

                    // enqueue runs the request asynchronously and later delivers exactly one of
                    // onResponse or onFailure.
                    call.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                            Log.wtf("TAG", "sentFileToServerRespose_success_11:" + response + " ::" + call);

                            // Only a 2xx response sets the first-login flag; other status codes
                            // and network failures are logged and leave session state unchanged.
                            if (response.isSuccessful()) {
                                session.setFirstLogin(false);
                                Log.wtf("TAG", "sentFileToServerRespose_success:"  + response+ " ::" + call);

                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                            Log.wtf("TAG", "sentFileToServerRespose_fail:" + call);

                        }
                    });
                }

            } else {
                Toast.makeText(getActivity(), "There was a problem creating the attachment!", Toast.LENGTH_SHORT).show();
            }


        } catch (IOException e) {
            e.printStackTrace();
        }


    }
    /**
     * Opens the planner only when at least one debt is saved; with zero debts it shows a toast
     * instead.
     */
    private void calculateDebt() {
        long numberDebt = dataSource.getDebtCount();
        if (numberDebt > 0) {
            mPlannerCallback.openPlanner();
        } else {
            Toast.makeText(getActivity(), "There is nothing to calculate.\nPlease add a debt first.", Toast.LENGTH_SHORT).show();
        }

    }

    private void setUpSortSpinner() {
        long numberDebt = dataSource.getDebtCount();
        // The spinner appears only when more than two debts are saved, so 3 debts show it and 2
        // hide it.
        if (getActivity() != null && numberDebt > 2) {
            ArrayAdapter<CharSequence> adapterSpinner = ArrayAdapter.createFromResource(getActivity(), R.array.debt_sort, android.R.layout.simple_spinner_dropdown_item);
            sort.setAdapter(adapterSpinner);
            // The selection is set before the listener is attached, but the spinner can still
            // report the initial selection once it is laid out, which reloads the list in that
            // order and saves the same value back.
            sort.setSelection(startSortPosition);
            sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    if (getActivity() != null) {
                        if (position == 1) {
                            values = dataSource.getAllDebt("debt_name");
                            // Both values and the adapter are replaced, because onListItemClick
                            // reads rows from values by position and onDebtManaged reads from the
                            // adapter.
                            adapter = new ManageDebtAdapter(getActivity(), values, ManageDebtFragment.this);
                            setListAdapter(adapter);
                        } else {
                            values = dataSource.getAllDebt();
                            adapter = new ManageDebtAdapter(getActivity(), values, ManageDebtFragment.this);
                            setListAdapter(adapter);
                        }
                        // Saved so the next onActivityCreated opens the list in this order.
                        DebtPlanner.setSortDebtDefault(getActivity(), position);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        } else {
            sort.setVisibility(View.GONE);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Remembered so onDebtManaged knows which adapter item to update once the dialog reports
        // back.
        lastPosition = position;
        Debt debt = values.get(position);
        // This fragment is the dialog's OnDebtManagedListener, so a saved edit comes back through
        // onDebtManaged.
        new ManageDebtDialog(getActivity(), dataSource, debt, this, false).show();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The custom payments item is made visible only here, when at least one debt is listed.
        // It shows as its action layout, which taps hand on to onOptionsItemSelected.
        if (values.size() > 0) {
            final MenuItem customPayment = menu.findItem(R.id.customPayments);
            customPayment.setVisible(true);
            customPayment.setIcon(R.drawable.ic_pen);
            customPayment.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(customPayment);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.customPayments) {
            mCustomPaymentCallback.openCustomPayments();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called once during setup and again after each edit, and also passed to ManageDebtAdapter as
     * its UpdateDebtTotalListener.
     */
    @Override
    public void updateDebtTotal() {
        String debtTotal = dataSource.sumDebt("debt_total", false,getActivity());
        // sumDebt returns the total as text: null or "0" hides the bar, while a value such as
        // "1250.5" is parsed and shown in currency format.
        if (debtTotal == null || debtTotal.equals("0")) {
            llDebtTotal.setVisibility(View.GONE);
        } else {
            tvDebtTotal.setText(DebtPlanner.getCurrencyFormat(getActivity(), Double.parseDouble(debtTotal)));
            llDebtTotal.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies every edited field onto the adapter's item at lastPosition instead of reloading from
     * the database, then refreshes the rows, the total and the backup.
     */
    @Override
    public void onDebtManaged(Debt debt) {
        Debt updateDebt = adapter.getItem(lastPosition);
        updateDebt.setName(debt.getName());
        updateDebt.setDay(debt.getDay());
        updateDebt.setPayment(debt.getPayment());
        updateDebt.setApr(debt.getApr());
        updateDebt.setOrder(debt.getOrder());
        updateDebt.setBalance(debt.getBalance());
        updateDebt.setCreditLimit(debt.getCreditLimit());
        updateDebt.setPromoRate(debt.getPromoRate());
        updateDebt.setPromoTime(debt.getPromoTime());
        updateDebt.setReAllocate(debt.getReAllocate());
        updateDebt.setFixed(debt.getFixed());
        updateDebt.setFirstFee(debt.getFirstFee());
        updateDebt.setBiWeekly(debt.getBiWeekly());
        adapter.notifyDataSetChanged();

        updateDebtTotal();
        DebtPlanner.backupDB(getActivity());
    }

    @Override
    public void onDestroy() {
        // adView exists only when ads were enabled in onCreateView, hence the null check.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
