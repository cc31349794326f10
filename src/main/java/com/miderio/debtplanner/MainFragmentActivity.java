/*
 * Hosts the app's main screen: a toolbar, a bottom navigation bar and a locked navigation drawer
 * around one fragment container, R.id.main_frag, whose content the open… methods swap. Fragments
 * and dialogs reach the activity through the listener interfaces it implements. The mAllowCommit
 * flag is cleared in onSaveInstanceState and set again in onResumeFragments, and it keeps most of
 * those methods from committing transactions after state is saved. At start it also schedules the
 * repeating alarm, may load an interstitial ad, runs a walkthrough showcase and asks for external
 * storage access. Once access is granted and a first login is pending, it asks the sync server
 * about a stored database and lets the user either download and restore it, then restart the
 * process, or upload the local one.
 */
package com.miderio.debtplanner;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.facebook.FacebookSdk;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.dialogs.ManageDebtDialog;
import com.miderio.debtplanner.interfaces.Api;
import com.miderio.debtplanner.interfaces.OnBottomNavCheckedListener;
import com.miderio.debtplanner.interfaces.OnDebtManagedListener;
import com.miderio.debtplanner.interfaces.OnInAppPurchaseMade;
import com.miderio.debtplanner.interfaces.OnOpenBankAccountsListener;
import com.miderio.debtplanner.interfaces.OnOpenCustomPaymentListener;
import com.miderio.debtplanner.interfaces.OnOpenManageDebtsListener;
import com.miderio.debtplanner.interfaces.OnOpenPlannerListener;
import com.miderio.debtplanner.interfaces.OnSetToolbarTitle;
import com.miderio.debtplanner.interfaces.OnStartAddDebtActivityListener;
import com.miderio.debtplanner.interfaces.OnUpgradeDialogListener;
import com.miderio.debtplanner.model.Debt;
import com.miderio.debtplanner.model.PurchaseResult;
import com.miderio.debtplanner.services.AlarmUtils;
import com.miderio.debtplanner.utilities.BillingHelper;
import com.miderio.debtplanner.utilities.UserSessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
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

public class MainFragmentActivity extends AppCompatActivity implements OnOpenBankAccountsListener,
        OnOpenManageDebtsListener, OnOpenPlannerListener, OnStartAddDebtActivityListener, OnUpgradeDialogListener,
        OnDebtManagedListener, OnBottomNavCheckedListener, OnOpenCustomPaymentListener, OnSetToolbarTitle, OnInAppPurchaseMade {
    public BottomNavigationView bottomNavigationView;
    private static final String TAG = MainFragmentActivity.class.getSimpleName();
    /**
     * The transaction most recently begun by an open… method. Each such method assigns a new one
     * before using it, so nothing carries over between calls.
     */
    private FragmentTransaction t;
    /**
     * Set by the first back press on an empty back stack and cleared 2 seconds later by a posted
     * Runnable. While it is set, the next back press goes to super.onBackPressed.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private DebtDataSource dataSource;
    private DrawerAdapter dAdapter;
    private BillingHelper mBillingHelper;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * False between onSaveInstanceState and onResumeFragments. A transaction committed with
     * commit() after state is saved throws IllegalStateException, so the guarded open… methods and
     * the bottom navigation handler skip their commits while this is false.
     */
    private boolean mAllowCommit = true;
    /**
     * Created only when the ad preference is on; otherwise it stays null.
     */
    InterstitialAd interstitialAd;
    /**
     * Supplies login state, the first-login flag, the user token and the walkthrough id. The
     * first-login flag decides whether the server sync check runs at all.
     */
    UserSessionManager session;

    /**
     * Only REQUEST_CODE_WRITE_SD_MANUAL_BACKUP is requested in this class.
     * onRequestPermissionsResult acts on that code and on REQUEST_CODE_WRITE_SD_MANUAL_RESTORE,
     * and returns early for every other code.
     */
    private static final int REQUEST_CODE_WRITE_SD_EMAIL_BACKUP = 1;
    private static final int REQUEST_CODE_WRITE_SD_MANUAL_BACKUP = 2;
    private static final int REQUEST_CODE_WRITE_SD_MANUAL_RESTORE = 3;
    private static final int REQUEST_CODE_WRITE_SD_AUTO = 4;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_layout);
        FacebookSdk.setAutoLogAppEventsEnabled(true);
        session = new UserSessionManager(getApplicationContext());
        // With readAgain false the XML defaults are applied only the first time, so values the
        // user has already changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);


        // The visible title is the toolbarTitle TextView filled by setTitle, so the built-in title
        // is blanked and the elevation removed. The later setDisplayHomeAsUpEnabled(false) leaves
        // the up arrow hidden.
        Toolbar myToolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        // Targets for presentShowcase at the end of onCreate. They must be looked up before that
        // call.
        dashBtn = findViewById(R.id.iv_add);
        tab1 = findViewById(R.id.tab1);
        tab2 = findViewById(R.id.tab2);
        tab3 = findViewById(R.id.tab3);
        tab4 = findViewById(R.id.tab4);
        tab5 = findViewById(R.id.tab5);

        // Used by the add-debt dialogs. sentFileToServer closes it, and its failure callback
        // replaces it.
        dataSource = new DebtDataSource(this);

        new AlarmUtils(this).setRepeatingAlarm();

        final long appVersion = DebtPlanner.getAppVersion(this);
        final long lastShownChangeLog = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getLong("pref_show_change_log", 0);

        if (!getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("verSevenFirstRun", true) && lastShownChangeLog < appVersion && appVersion != -1) {
            getSharedPreferences("PREFERENCE", MODE_PRIVATE)
                    .edit().putLong("pref_show_change_log", appVersion).apply();

        }
        // The upgrade dialog reads the price from this helper and starts purchases through it.
        mBillingHelper = new BillingHelper(this, this);

        // Must run before setUpNavList, which sets an adapter on mDrawerList.
        setupDrawerList();
        mDrawerLayout = findViewById(R.id.drawer_layout);
        // While locked closed the drawer cannot be swiped open. toggleSlidingMenu still opens it
        // in code, from the home action or after a drawer click.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            /**
             * Called when a drawer has settled in a completely closed state.
             */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };


        // With the indicator off, the toggle draws no drawer icon but stays registered as the
        // drawer listener.
        mDrawerToggle.setDrawerIndicatorEnabled(false);

        mDrawerLayout.addDrawerListener(mDrawerToggle);

        setUpNavList();

        setUpBottomNavigation(savedInstanceState);
        // The start screen is chosen only on a fresh start; after recreation the fragment manager
        // restores what was shown. The 'start' preference decides: "Bank Accounts" opens the
        // ledger, "Manage Debts" opens the debts list, and any other value, including the empty
        // default, opens the dashboard.
        if (savedInstanceState == null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String def = preferences.getString("start", "");
            switch (def) {
                case "Bank Accounts":
                    this.openBanking(false);
                    break;
                case "Manage Debts":
                    this.openDebts(false);
                    break;
                default:
                    this.openDashboard();
                    break;
            }
        }

        // The same preference also decides whether the drawer gets its upgrade entry. When it is
        // false, no interstitial is created or loaded.
        boolean showBannerAds = DebtPlanner.getShowAdPreference(this);
        if(showBannerAds) {
            // Instantiate an InterstitialAd object.
            interstitialAd = new InterstitialAd(this, "YOUR_PLACEMENT_ID");
            // Every callback only logs except onAdLoaded, so a failed load shows nothing to the
            // user.
            InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    // Interstitial ad displayed callback
                    Log.e(TAG, "Interstitial ad displayed.");
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Interstitial dismissed callback
                    Log.e(TAG, "Interstitial ad dismissed.");
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // Interstitial ad failed to load
                    Log.e(TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());
                    Log.e(TAG, "Interstitial ad failed Code: " + adError.getErrorCode());
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Interstitial ad is loaded and ready to be displayed
                    Log.d(TAG, "Interstitial ad is loaded and ready to be displayed!");
                    // Show the ad
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs after 20s = 20000ms
                            interstitialAd.show();
                        }
                    }, 20000);
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Ad clicked callback
                    Log.d(TAG, "Interstitial ad clicked!");
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                    Log.d(TAG, "Interstitial ad impression logged!");
                }
            };

            // Loading is asynchronous; the listener above receives the outcome.
            interstitialAd.loadAd(
                    interstitialAd.buildLoadAdConfig()
                            .withAdListener(interstitialAdListener)
                            .build());
        }

        // Runs on every create. presentShowcase relies on the showcase library to skip a sequence
        // already completed under the same id.
        presentShowcase();
        // Storage access comes before the sync check because download and upload both use
        // debt_planner/backup on external storage. When access is missing, the request uses
        // REQUEST_CODE_WRITE_SD_MANUAL_BACKUP, and onRequestPermissionsResult starts the same
        // check once access is granted.
        if (ActivityCompat.checkSelfPermission(getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_SD_MANUAL_BACKUP);
        } else {

            // Only a logged-in user still marked as first login triggers the check. The flag is
            // cleared when the server reports no file, after a successful upload, or when the
            // restart button is pressed.
            if (session.isLogin() && session.isFirstLogin()) {
                checkIfFileExistOnServer();
            }
        }
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent("main_dashboard_screen", null);
    }

    /**
     * Asks the sync server, using the user's token, whether a stored database exists. A 2xx
     * response counts as yes and opens the sync dialog. Any other status clears the first-login
     * flag, so later starts skip the check. A network failure only logs and leaves the flag set,
     * so the next start asks again.
     */
    public void checkIfFileExistOnServer() {
        // Builds a fresh Retrofit instance for each call. Retrofit rejects a base URL that does
        // not end in '/', which this one does.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://sync-server.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Api api = retrofit.create(Api.class);
        // Same request as getFileFromServer; here only the response status decides what happens.
        Call<ResponseBody> call = api.fetchFileUrl(session.getUserToken());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                Log.d("GGGGGG", "RESPONSEEE:" + response.body());
                if (response.isSuccessful()) {
                    showSyncDialog();

                    Log.wtf(TAG, "FileExist:" + response.body().toString() + " ::::" + response);
                } else {
                    session.setFirstLogin(false);
                    Log.d("GGGGGG", "In_failed");

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.wtf(TAG, "sentFileToServerRespose_fail:" + call);

            }
        });
    }

    /**
     * Shows a dialog that cannot be cancelled and offers both directions. Restore downloads the
     * server copy, and Sync uploads the local database. Both buttons need the agreement box
     * ticked; otherwise a toast appears and the dialog stays open. Cancel closes it without
     * touching the first-login flag, so a later start can show it again.
     */
    public void showSyncDialog() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent("sync_popup", null);
        Dialog dialog = new Dialog(MainFragmentActivity.this);
        dialog.setCancelable(false);
        final View dialog_synchronization = getLayoutInflater().inflate(R.layout.dialog_sync, null);
        dialog.setContentView(dialog_synchronization);

        final Button buttonRestore = dialog_synchronization.findViewById(R.id.btnRestore);
        final CheckBox checkbox_agree = dialog_synchronization.findViewById(R.id.checkbox_agree);
        final Button buttonSync = dialog_synchronization.findViewById(R.id.btnSync);
        final Button buttonCancel = dialog_synchronization.findViewById(R.id.btnCancel);


        buttonRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkbox_agree.isChecked()) {
                    Toast.makeText(getApplicationContext(), "Please read and agree to above information!", Toast.LENGTH_SHORT).show();
                } else {
                    // getFileFromServer needs the user token, so when logged out Restore only
                    // closes the dialog.
                    if (session.isLogin()) {
                        getFileFromServer();
                    }
                    dialog.dismiss();
                }
            }
        });
        buttonSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkbox_agree.isChecked()) {
                    Toast.makeText(getApplicationContext(), "Please read and agree to above information!", Toast.LENGTH_SHORT).show();
                } else {
                    // Uploads only while the first-login flag is set. sentFileToServer clears the
                    // flag after a 2xx reply.
                    if (session.isFirstLogin()) {
                        sentFileToServer(); //THIS WILL UPLOAD OUR DATABASE TO SERVER
                    }
                    dialog.dismiss();
                }
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Downloads the server copy with fetchFileUrl, writes it to debt_planner/backup/debt.db on
     * external storage, has DebtPlanner.restoreFromServer apply it, then asks for a restart. A
     * non-2xx status or a network failure only logs, and a failed write skips the restore.
     */
    public void getFileFromServer() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://sync-server.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Api api = retrofit.create(Api.class);
        Call<ResponseBody> call = api.fetchFileUrl(session.getUserToken());
        Log.d("GGGGGG", "RESPONSEEE1:");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d("GGGGGG", "RESPONSEEE:" + response.body());
                if (response.isSuccessful()) {
                    boolean writtenToDisk = writeResponseBodyToDisk(response.body());
                    Log.d(TAG, "file download was a success? " + writtenToDisk);
                    if (writtenToDisk) {
                        // This toast appears before the restore runs. The restart itself happens
                        // through the dialog opened next.
                        Toast.makeText(MainFragmentActivity.this, "Kill and restart your app.", Toast.LENGTH_LONG).show();
                        try {
                            // An IOException from the restore shows a toast and skips the restart
                            // dialog.
                            DebtPlanner.restoreFromServer(getApplication(), true);
                            restartDialog();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(MainFragmentActivity.this, "Could not restore backup", Toast.LENGTH_SHORT).show();
                        }
                    }

                    Log.wtf(TAG, "sentFileToServerRespose_success_download:" + response.body() + " ::::" + response);

                    Log.d("GGGGGG", "RESPONSEEE:" + response.body().toString());
                } else {
                    Log.d("GGGGGG", "In_failed");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.wtf(TAG, "sentFileToServerRespose_fail:" + call);

            }
        });


    }

    /**
     * Makes the user restart after a restore. The dialog cannot be cancelled, and its only button
     * clears the first-login flag before restarting, so the relaunched app does not run the sync
     * check again.
     */
    public void restartDialog() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent("relaunch_app_popup", null);
        Dialog dialog = new Dialog(MainFragmentActivity.this);
        dialog.setCancelable(false);
        final View dialog_relaunch = getLayoutInflater().inflate(R.layout.dialog_relaunch, null);
        dialog.setContentView(dialog_relaunch);


        final Button buttonRestart = dialog_relaunch.findViewById(R.id.buttonRestart);


        buttonRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                session.setFirstLogin(false);
                restartApp();
            }
        });
        dialog.show();
    }

    /**
     * Relaunches through AccessCheckActivity. It schedules a PendingIntent with AlarmManager 100
     * ms ahead, then ends the process with System.exit(0); the alarm fires after the process is
     * gone and starts the activity in a new one. FLAG_CANCEL_CURRENT drops any earlier intent
     * under request code 123456. Android 12 and later require a mutability flag such as
     * FLAG_IMMUTABLE.
     */
    private void restartApp() {
        Intent i = new Intent(getApplicationContext(), AccessCheckActivity.class);
        PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), 123456, i,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }

    /**
     * Streams a download into debt_planner/backup/debt.db under the external storage root,
     * overwriting any file there. Returns false when the root is not writable or when any read,
     * write or close fails. Returns true only after the data is flushed.
     */
    private boolean writeResponseBodyToDisk(ResponseBody body) {
        try {
            File backupDirectory = null;
            File backupDBFile = null;
            if (Environment.getExternalStorageDirectory().canWrite()) {
                Log.i("FILE", "CREATING BACKUP_RESTORE!");

                backupDirectory = new File(Environment.getExternalStorageDirectory(), "debt_planner/backup/");
                // mkdirs returns false when the folders already exist, and its result is ignored.
                // A folder that truly cannot be made surfaces as an IOException from
                // FileOutputStream.
                backupDirectory.mkdirs();

                backupDBFile = new
                        File(Environment.getExternalStorageDirectory() + "/debt_planner/backup/",
                        "debt.db");

            } else {
                // nowhere to write the download
                return false;
            }
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                // Copies in 4096-byte chunks and writes exactly the count each read returns. For a
                // 10000-byte body with full reads, the chunks are 4096, 4096 and 1808, then -1
                // ends the loop.
                byte[] fileReader = new byte[4096];

                // contentLength is -1 when the length is unknown. It only appears in the progress
                // log.
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();

                outputStream = new FileOutputStream(backupDBFile);

                while (true) {
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);

                    fileSizeDownloaded += read;

                    Log.d(TAG, "file download: " + fileSizeDownloaded + " of " + fileSize);
                }

                outputStream.flush();

                return true;
            } catch (IOException e) {
                return false;
            } finally {
                // The streams are closed even after a failure. An IOException from close reaches
                // the outer catch, which returns false even when every byte was written.
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Uploads the local database as the multipart field dbFile. The data source is closed first,
     * then DebtPlanner.writeToSD runs. The upload happens only if debt_planner/backup/debt.db
     * exists on writable external storage. A 2xx reply clears the first-login flag.
     */
    public void sentFileToServer() {
        // Closed before the backup is written. Only the failure callback below creates a new data
        // source.
        dataSource.close(getApplicationContext());
        try {
            DebtPlanner.writeToSD(getApplication(), false);

            if (Environment.getExternalStorageDirectory().canWrite()) {
                File debtDatabase = new
                        File(Environment.getExternalStorageDirectory() + "/debt_planner/backup/",
                        "debt.db");

                if (debtDatabase.exists()) {
                    // The FileProvider URI, under the authority packageName + ".provider", is
                    // built only so the content resolver can report the file's MIME type. The
                    // request body reads the File directly.
                    Uri fileURI = FileProvider.getUriForFile(this.getApplication(), getApplication().getApplicationContext().getPackageName() + ".provider", debtDatabase);
                    RequestBody file = RequestBody.create(MediaType.parse(getContentResolver().getType(fileURI)), debtDatabase);
                    MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("dbFile", debtDatabase.getName(), file);
                    Log.wtf(TAG, "sentFileToServer1:" + fileToUpload);


                    // This base URL ends in sync/, unlike the one used with fetchFileUrl, and
                    // uploadFile's path resolves under it.
                    Retrofit retrofit = new Retrofit.Builder()
                            .baseUrl("https://sync-server.example/sync/")
                            .addConverterFactory(GsonConverterFactory.create())
                            .build();
                    Api api = retrofit.create(Api.class);
                    Call<ResponseBody> call = api.uploadFile(session.getUserToken(), fileToUpload);

                    call.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            Log.wtf(TAG, "sentFileToServerRespose_success_11:" + response + " ::" + call);
                            if (response.isSuccessful()) {
                                session.setFirstLogin(false);
                                Log.wtf(TAG, "sentFileToServerRespose_success:" + response + " ::" + call);
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            // Replaces the data source closed at the start of this method, so
                            // later screens have one to use.
                            dataSource = new DebtDataSource(MainFragmentActivity.this);
                            Log.wtf(TAG, "sentFileToServerRespose_fail:" + call);

                        }
                    });
                }
            }
        } catch (IOException e) {
            // When an IOException occurs, nothing is uploaded and the first-login flag stays set.
            e.printStackTrace();
        }

    }

    /**
     * Looked up in onCreate and used as showcase targets.
     */
    ImageView dashBtn;
    View tab1, tab2, tab3, tab4, tab5;

    /**
     * Builds a five-step walkthrough over the dashboard button, tab1, tab2, tab4 and tab5, each
     * step dismissed by a touch.
     */
    public void presentShowcase() {
        final ShowcaseConfig config = new ShowcaseConfig();
        // Each step waits 1 ms before it appears.
        config.setDelay(1);

        // The sequence id combines "dash" with the session's walkthrough id. The showcase library
        // records a finished sequence under its id and does not replay it, so a new walkthrough id
        // shows the walkthrough again.
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "dash" + session.getWalkthroughId());
        sequence.setConfig(config);

        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder(this)
                        .setTarget(dashBtn)
                        .setDismissOnTouch(true)
                        .setTitleText("Dashboard")
                        .setContentText("This is dashboard tab")
                        .setMaskColour(getResources().getColor(R.color.black_trans))
                        .setDismissTextColor(getResources().getColor(R.color.orange))
                        .withCircleShape()
                        .build()
        );

        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder(this)
                        .setTarget(tab1)
                        .setDismissOnTouch(true)
                        .setTitleText("Manage Debt")
                        .setContentText("You can add and manage your debts here.")
                        .setMaskColour(getResources().getColor(R.color.black_trans))
                        .setDismissTextColor(getResources().getColor(R.color.orange))
                        .withCircleShape()
                        .build()
        );


        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder(this)
                        .setTarget(tab2)
                        .setDismissOnTouch(true)
                        .setTitleText("Bank Accounts")
                        .setContentText("You can add and manage your bank accounts here.")
                        .setMaskColour(getResources().getColor(R.color.black_trans))
                        .setDismissTextColor(getResources().getColor(R.color.orange))
                        .withCircleShape()
                        .build()
        );


        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder(this)
                        .setTarget(tab4)
                        .setDismissOnTouch(true)
                        .setTitleText("Settings")
                        .setContentText("App settings screen")
                        .setMaskColour(getResources().getColor(R.color.black_trans))
                        .setDismissTextColor(getResources().getColor(R.color.orange))
                        .withCircleShape()
                        .build()
        );

        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder(this)
                        .setTarget(tab5)
                        .setDismissOnTouch(true)
                        .setTitleText("Profile")
                        .setContentText("Manage your profile here.")
                        .setMaskColour(getResources().getColor(R.color.black_trans))
                        .setDismissTextColor(getResources().getColor(R.color.orange))
                        .withCircleShape()
                        .build()
        );


        sequence.start();
    }

    /**
     * Commits become allowed again at this point, pairing with the flag cleared in
     * onSaveInstanceState.
     */
    @Override
    protected void onResumeFragments() {
        mAllowCommit = true;
        super.onResumeFragments();
    }


    /**
     * Opens ManageDebtDialog rather than an activity. The first time, a tip dialog comes first,
     * and only its button opens the add dialog and clears the flag. Dismissing the tip by back or
     * an outside touch leaves the flag set, so the tip returns next time.
     */
    @Override
    public void openAddDebtActivity() {
        final SharedPreferences prefs = getSharedPreferences("prefs_add_debt", MODE_PRIVATE);
        boolean firstAddDebt = prefs.getBoolean("verFourFirstAddDebt", true);

        if (firstAddDebt) {
            // One-time tip shown the first time a debt is added
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setMessage(getString(R.string.message_enter_tip));
            builder.setPositiveButton(getString(R.string.message_button_got_it),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ManageDebtDialog mDialog = new ManageDebtDialog(MainFragmentActivity.this, dataSource, null, MainFragmentActivity.this, true);
                            mDialog.show();
                            getSharedPreferences("prefs_add_debt", MODE_PRIVATE)
                                    .edit()
                                    .putBoolean("verFourFirstAddDebt", false)
                                    .apply();

                        }
                    });
            builder.show();
        } else {
            ManageDebtDialog mDialog = new ManageDebtDialog(this, dataSource, null, this, true);
            mDialog.show();
        }
    }

    /**
     * Builds the drawer entries. The click handler maps them by position, so this order is what
     * the handler relies on: 1 Dashboard, 4 About, 5 Help, 6 Share, 7 Rate Us, 8 other apps, 9
     * upgrade. Positions 0, 2 and 3 do nothing beyond the back stack pop and drawer toggle that
     * every click gets.
     */
    private void setUpNavList() {
        Log.d(TAG, "User has not made purchases_1");
        List<String> titles = new ArrayList<>();
        titles.add("Debt Planner");
        titles.add("Dashboard");
        titles.add("Debt Snowball");
        titles.add(getString(R.string.nav_settings));
        titles.add(getString(R.string.nav_about));
        titles.add(getString(R.string.nav_help));
        titles.add("Share");
        titles.add("Rate Us");
        titles.add("Check out our other apps");
        if (DebtPlanner.getShowAdPreference(this)) {
            // Present only while ads are shown. It becomes position 9, the entry onInAppPurchase
            // removes.
            titles.add("Unlock Pro Features");
        }

        // Covers a call made before setupDrawerList; onCreate already runs it first.
        if (mDrawerList == null) {
            setupDrawerList();
        }
        dAdapter = new DrawerAdapter(this, titles);
        mDrawerList.setAdapter(dAdapter);

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every entry first clears the whole back stack, so a screen opened with
                // addToBackStack is gone before the entry's action runs.
                getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                if (position == 1) {
                    mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    openDashboard();
                } else if (position == 3) {
                    // Settings entry opens nothing from the drawer
                } else if (position == 4) {
                    Intent i = new Intent(MainFragmentActivity.this, AboutActivity.class);
                    startActivity(i);
                } else if (position == 5) {
                    Intent i = new Intent(MainFragmentActivity.this, HelpActivity.class);
                    startActivity(i);
                } else if (position == 6) {
                    share(MainFragmentActivity.this);
                } else if (position == 7) {
                    // Uses the market: scheme unless getPackageInfo fails for the hard-coded
                    // package name, in which case it falls back to the https store URL. Either
                    // way, the id appended is this app's own package name.
                    Context context = MainFragmentActivity.this;
                    String marketKey = "market://details?id=";
                    String urlKey = "https://play.google.com/store/apps/details?id=";

                    try {
                        context.getPackageManager().getPackageInfo("com.miderio.debtplanner", 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        marketKey = urlKey;
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketKey + context.getPackageName()));

                    startActivity(intent);
                } else if (position == 8) {
                    Intent i = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/developer?id=" + getString(R.string.MORE_APP_LINK)));
                    startActivity(i);
                } else if (position == 9) {
                    openUpgradeDialog();
                }
                // Runs after every entry. With the drawer open, this closes it.
                toggleSlidingMenu();
            }
        });
    }

    /**
     * Static so any Context can call it. Sends the app's store link plus a line separator as plain
     * text through a chooser titled "Share via".
     */
    public static void share(Context context) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=" + context.getPackageName() +
                        System.getProperty("line.separator"));

        context.startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    /**
     * Single-choice mode keeps one drawer row highlighted, and rows have no divider.
     */
    private void setupDrawerList() {
        mDrawerList = findViewById(R.id.drawer_list);
        mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerList.setDivider(null);
    }

    /**
     * Wires the bottom bar. Each selection first pops the whole back stack and logs a screen
     * event. Then, only while commits are allowed, it makes the item checkable and opens its
     * screen. Every branch returns true, which lets the bar show the item as selected.
     */
    private void setUpBottomNavigation(Bundle savedInstanceState) {
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        MenuItem debtsItem = bottomNavigationView.getMenu().getItem(0);
        // An uncheckable item is not drawn as selected, so the bar shows no debts selection until
        // openDebts makes it checkable.
        debtsItem.setCheckable(false);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                try {
                    // popBackStackImmediate throws IllegalStateException after state is saved. The
                    // catch logs it, and the switch below then skips its commit through
                    // allowFragmentCommit.
                    while (getSupportFragmentManager().getBackStackEntryCount() > 0)
                        getSupportFragmentManager().popBackStackImmediate();
                } catch (IllegalStateException e) {
                    Log.e(TAG, e.getMessage());
                }
                switch (item.getItemId()) {
                    case R.id.action_debt:
                        firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                        firebaseAnalytics.logEvent("debts_listing_screen", null);
                        if (allowFragmentCommit()) {
                            item.setCheckable(true);
                            openDebts(false);
                        }
                        return true;
                    case R.id.action_ledger:
                        firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                        firebaseAnalytics.logEvent("banks_listing_screen", null);
                        if (allowFragmentCommit()) {
                            item.setCheckable(true);
                            openBanking(false);
                        }
                        return true;
                    case R.id.setting:
                        firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                        firebaseAnalytics.logEvent("settings_screen", null);
                        if (allowFragmentCommit()) {
                            item.setCheckable(true);
                            openSettings(false);
                        }
                        return true;
                    // R.id.hidden opens the dashboard through openDash, which marks position 2.
                    case R.id.hidden:
                        firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                        firebaseAnalytics.logEvent("main_dashboard_screen", null);
                        if (allowFragmentCommit()) {
                            item.setCheckable(true);
                            openDash(false);
                        }
                        return true;

                    case R.id.profile:
                        firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                        firebaseAnalytics.logEvent("profile_screen", null);
                        if (allowFragmentCommit()) {
                            item.setCheckable(true);
                            openProfile(false);
                        }
                        return true;

                    default:
                        break;
                }
                return true;
            }
        });

        // a recreated activity keeps the screen that its fragment manager restores
        if (savedInstanceState == null) {
            // Commits a dashboard first; the start preference below then replaces it. With the
            // default value, the replacement is a second dashboard.
            openDashboard();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String def = preferences.getString("start", "");
            switch (def) {
                case "Bank Accounts":
                    this.openBanking(false);
                    break;
                case "Manage Debts":
                    this.openDebts(false);
                    break;
                default:
                    this.openDashboard();
                    break;
            }
        }
    }

    private boolean allowFragmentCommit() {
        return mAllowCommit;
    }

    /**
     * Cleared before super saves state, so callbacks arriving afterwards skip their commits until
     * onResumeFragments.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mAllowCommit = false;
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.manage_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * home toggles the drawer. lock returns to AccessCheckActivity and finishes this activity, but
     * only when a non-empty passcode is stored; otherwise a toast explains why nothing happens.
     * Other items return false so they can be handled elsewhere.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                toggleSlidingMenu();
                return true;
            case R.id.lock:
                String passcode = PreferenceManager.getDefaultSharedPreferences(this).getString("passcode", "");
                if (passcode.length() > 0) {
                    startActivity(new Intent(this, AccessCheckActivity.class));
                    finish();
                } else {
                    Toast.makeText(this, "This option is only available if you have a Passcode set", Toast.LENGTH_LONG).show();
                }
                return true;
        }
        return false;
    }

    /**
     * Cancels and re-registers the repeating alarm on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AlarmUtils util = new AlarmUtils(this);
        util.cancelRepeatingAlarm();
        util.setRepeatingAlarm();
    }

    /**
     * syncState runs after restored drawer state is applied, keeping the toggle in step with it.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Opens the drawer when it is closed and closes it when it is open. Does nothing if either
     * drawer view is still null.
     */
    public void toggleSlidingMenu() {
        if (mDrawerLayout != null && mDrawerList != null) {
            if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                mDrawerLayout.closeDrawer(mDrawerList);
            } else {
                mDrawerLayout.openDrawer(mDrawerList);
            }
        }
    }

    /**
     * With an empty back stack, leaving takes two presses within 2 seconds. The first press only
     * shows a toast and sets the flag, and the posted Runnable clears the flag after 2000 ms. When
     * there are back stack entries, or the flag is set, super pops a fragment or finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, String.valueOf(getSupportFragmentManager().getBackStackEntryCount()));
        if (!doubleBackToExitPressedOnce && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Click BACK again to exit", Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        } else {
            super.onBackPressed();
        }

    }

    /**
     * After a debt is managed, the debts list is reopened as a new fragment.
     */
    @Override
    public void onDebtManaged(Debt debt) {
        openDebts(false);
    }

    /**
     * position indexes the bar's menu. The open methods pass 0 for debts, 1 for ledger, 2 for
     * dashboard, 3 for settings and 4 for profile. Making an item not checkable keeps it from
     * being drawn as selected.
     */
    @Override
    public void setBottomNavChecked(int position, boolean checkable) {
        bottomNavigationView.getMenu().getItem(position).setCheckable(checkable);
    }

    /**
     * Replaces the container with a new dashboard without adding a back stack entry, and unmarks
     * the debts and ledger items. Unlike the other open methods it does not consult
     * allowFragmentCommit. Being private, it is called only during onCreate and from the drawer's
     * Dashboard entry.
     */
    private void openDashboard() {
        this.t = getSupportFragmentManager().beginTransaction();
        Fragment frag_dash = new DashboardFragment();
        this.t.replace(R.id.main_frag, frag_dash, "frag_dashboard");
        this.t.commit();
        if (this.bottomNavigationView != null) {
            setBottomNavChecked(0, false);
            setBottomNavChecked(1, false);
        }
    }

    private void setUpAds() {
    }

    private void requestNewInterstitial() {
    }

    /**
     * The planner always goes on the back stack, so Back returns to the screen beneath it. The
     * bottom bar and drawer remove it by clearing the stack.
     */
    @Override
    public void openPlanner() {
        if (allowFragmentCommit()) {
            this.t = getSupportFragmentManager().beginTransaction();
            Fragment pf = new PlannerFragment();
            this.t.replace(R.id.main_frag, pf, "calc_frag_tag");
            this.t.addToBackStack(null);
            this.t.commit();
        }
    }

    /**
     * On a tablet the list is added on top of whatever the container holds instead of replacing
     * it. Neither path adds a back stack entry.
     */
    @Override
    public void openDebts(boolean isTablet) {
        if (allowFragmentCommit()) {
            this.t = getSupportFragmentManager().beginTransaction();
            Fragment manageDebtFrag = new ManageDebtFragment();
            if (!isTablet) {
                this.t.replace(R.id.main_frag, manageDebtFrag, "manage_debts");
            } else {
                this.t.add(R.id.main_frag, manageDebtFrag, "manage_debts");
            }
            this.t.commit();
            setBottomNavChecked(0, true);
        }
    }

    /**
     * Only the tablet path adds a back stack entry. On phones, Back from this screen therefore
     * reaches the double-press exit check.
     */
    @Override
    public void openBanking(boolean isTablet) {
        if (allowFragmentCommit()) {
            this.t = getSupportFragmentManager().beginTransaction();
            Fragment frag = new LedgerAccountFragment();
            this.t.replace(R.id.main_frag, frag, "ledger_frag");

            if (isTablet) {
                this.t.addToBackStack(null);
            }
            this.t.commit();
            setBottomNavChecked(1, true);
        }
    }

    /**
     * Same pattern as openBanking, marking position 3.
     */
    public void openSettings(boolean isTablet) {
        if (allowFragmentCommit()) {
            this.t = getSupportFragmentManager().beginTransaction();
            Fragment frag = new SettingsFragment();
            this.t.replace(R.id.main_frag, frag, "settings_frag");

            if (isTablet) {
                this.t.addToBackStack(null);
            }
            this.t.commit();
            setBottomNavChecked(3, true);
        }
    }

    /**
     * Same pattern as openBanking, marking position 4.
     */
    public void openProfile(boolean isTablet) {
        if (allowFragmentCommit()) {
            this.t = getSupportFragmentManager().beginTransaction();
            Fragment frag = new ProfileFragment();
            this.t.replace(R.id.main_frag, frag, "fragment_profile");
            if (isTablet) {
                this.t.addToBackStack(null);
            }
            this.t.commit();
            setBottomNavChecked(4, true);
        }
    }

    /**
     * Same pattern as openBanking, showing the dashboard and marking position 2.
     */
    public void openDash(boolean isTablet) {
        if (allowFragmentCommit()) {
            this.t = getSupportFragmentManager().beginTransaction();
            Fragment dash = new DashboardFragment();
            this.t.replace(R.id.main_frag, dash, "frag_dashboard");
            if (isTablet) {
                this.t.addToBackStack(null);
            }
            this.t.commit();
            setBottomNavChecked(2, true);
        }
    }

    /**
     * Like openPlanner, always adds a back stack entry.
     */
    @Override
    public void openCustomPayments() {
        if (allowFragmentCommit()) {
            this.t = getSupportFragmentManager().beginTransaction();
            Fragment frag_custom_pay = new CustomAdjustmentFragment();
            this.t.replace(R.id.main_frag, frag_custom_pay, "frag_custom_payments");
            this.t.addToBackStack(null);
            this.t.commit();
        }
    }

    /**
     * The title carries the price from BillingHelper. The fifth benefit line is added only when
     * getInEU is false, so inside the EU the list stops at item 4. "Subscribe Now" starts the
     * purchase through BillingHelper, and with no other button the dialog closes by back or an
     * outside touch.
     */
    @Override
    public void openUpgradeDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);

        String sUpgradeLine1 = "";
        if (!DebtPlanner.getInEU(this)) {
            sUpgradeLine1 = "(5) Remove All Ads";
        }


        builder.setTitle("Unlock Pro Features" + " for " + mBillingHelper.getPremiumUpgradePrice());
        builder.setMessage("Enhance your experience!" + "\n\n"
                + "Why Pay to Unlock?" + "\n\n"
                + "(1) Unlimited Debt" + "\n"
                + "(2) Unlimited Bank Accounts" + "\n"
                + "(3) Unlimited Custom Payments" + "\n"
                + "(4) Support Development" + "\n"
                + sUpgradeLine1

                + "\n\nAll other features are available without limitations.");

        builder.setPositiveButton("Subscribe Now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mBillingHelper.initiatePurchase();
            }
        });
        builder.show();
    }

    /**
     * A failed result shows its message. A success for either known product id turns both ad
     * preferences off and removes the drawer entry at position 9, which exists only if ads were on
     * when setUpNavList built the list. A success for any other id changes nothing.
     */
    @Override
    public void onInAppPurchase(String productId, PurchaseResult purchaseResult) {
        if (!purchaseResult.result) {
            Toast.makeText(this, purchaseResult.message, Toast.LENGTH_LONG).show();
        } else if (productId.equals("debt_planner_upgrade_v1")) {
            DebtPlanner.setShowAdPreference(this, false);
            DebtPlanner.setShowAdPreferenceSubs(this, false);
            Toast.makeText(this, "Upgrade Successful!", Toast.LENGTH_LONG).show();
            dAdapter.remove(dAdapter.getItem(9));
            dAdapter.notifyDataSetChanged();
        } else if (productId.equals("dp_monthly_sub")) {
            DebtPlanner.setShowAdPreference(this, false);
            DebtPlanner.setShowAdPreferenceSubs(this, false);
            Toast.makeText(this, "Upgrade Successful!", Toast.LENGTH_LONG).show();
            dAdapter.remove(dAdapter.getItem(9));
            dAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // hands the answers to the fragments' own requests (SettingsFragment) on to them
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the manual backup and restore codes continue past this point; onCreate's own
        // request uses the backup code.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SD_MANUAL_RESTORE:
            case REQUEST_CODE_WRITE_SD_MANUAL_BACKUP:
                break;
            default:
                return;
        }
        // An empty result array means the request was interrupted, and it is treated as denied.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission Granted
            if (session.isLogin() && session.isFirstLogin()) {
                checkIfFileExistOnServer();
            }

        } else {
            Toast.makeText(getApplicationContext(), "Write to External Storage Permission has not been granted yet!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes into the toolbarTitle TextView rather than the action bar title, which onCreate
     * blanks. color is a color value passed to setTextColor, not a resource id.
     */
    @Override
    public void setTitle(String title, int color) {
        TextView titleTV = findViewById(R.id.toolbarTitle);
        titleTV.setText(title);
        titleTV.setTextColor(color);

    }

    public void getFile(String url) {
        // Not implemented
    }
}
