/*
 * Builds the settings screen from a preference XML resource, keeps the summaries of the start
 * screen, currency and planner start month lists matched to their stored values, and reacts to
 * passcode and auto backup changes. onAttach must run before onCreatePreferences, because
 * onCreatePreferences sets the toolbar title through the host activity callback that onAttach
 * stores. Stored choices are read from the default SharedPreferences by the summary methods, and
 * onSharedPreferenceChanged calls those same methods again whenever a matching key changes. The
 * share, backup and restore actions each check the storage write permission first. When it is
 * missing, each requests it with its own request code, so onRequestPermissionsResult can resume
 * that same action once the permission is granted.
 */
package com.miderio.debtplanner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.miderio.debtplanner.interfaces.OnSetToolbarTitle;
import com.miderio.debtplanner.utilities.CurrencyHelper;
import com.miderio.debtplanner.utilities.UserSessionManager;

import java.io.File;
import java.io.IOException;
import java.util.Currency;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "SettingsFragment";
    /**
     * Each request code tells onRequestPermissionsResult which action to resume, so the four
     * values must stay distinct or a granted permission would start the wrong action.
     */
    private static final int REQUEST_CODE_WRITE_SD_EMAIL_BACKUP = 1;
    private static final int REQUEST_CODE_WRITE_SD_MANUAL_BACKUP = 2;
    private static final int REQUEST_CODE_WRITE_SD_MANUAL_RESTORE = 3;
    private static final int REQUEST_CODE_WRITE_SD_AUTO = 4;
    /**
     * Host activity callback; it is set in onAttach and cleared in onDetach, so it is null outside
     * that window.
     */
    private OnSetToolbarTitle mToolbarCallback;
    /**
     * Default SharedPreferences of the host activity; the summary methods read the user's current
     * choices from it.
     */
    private SharedPreferences settings;
    /**
     * Session store for user data; this screen uses it only for the walkthrough counter.
     */
    UserSessionManager session;

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // Load the preferences from an XML resource
        setPreferencesFromResource(R.xml.preferences, s);
        // The title is set on every call, so recreating the screen resets the toolbar to a black
        // "Settings" title.
        mToolbarCallback.setTitle("Settings", ResourcesCompat.getColor(getResources(), R.color.black, null));

        // The summary methods below read from settings, so it has to be assigned before they run.
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        settings.registerOnSharedPreferenceChangeListener(this);
        session = new UserSessionManager(getContext());

        // Each call fills one preference's summary from its stored value; getCurrencyData also
        // builds the currency list's entries, which must exist before the user opens that list.
        getStartingScreen();
        getCurrencyData();

        getPlannerStartingMonth();
        setUpBackupOptions();
        reWalkThroughOption();

        // Restrict the user to only be able enter a number for the passcode
        EditTextPreference passcode = findPreference("passcode");
        // Runs each time the passcode dialog binds its EditText, so the numeric password keyboard
        // and the four character cap apply every time the dialog opens.
        passcode.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
            @Override
            public void onBindEditText(@NonNull EditText editText) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                // The filter only caps input at four characters; shorter entries are still saved
                // and are handled in onSharedPreferenceChanged.
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Checks to make sure the Activity has implemented the callback interface.
        // If not, it throws an exception
        if (context instanceof Activity) {
            mToolbarCallback = (OnSetToolbarTitle) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mToolbarCallback = null; // => Avoid leaking
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here pairs with the unregistration in onPause, so summary refreshes and
        // passcode checks happen only while the screen is in the foreground.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Gets the users last selection of the planner start month preference and displays it in the "summary"
     * section of this preference.  The summary is displayed just below the option title.
     */
    private void getPlannerStartingMonth() {
        ListPreference listPreference = findPreference("start_month");

        // Set the summary of the preference based off starting month
        String startMonth = settings.getString("start_month", "1");
        // With the default "1", a user who never chose sees "This Month"; any stored value other
        // than "0" or "1" clears the summary.
        switch (startMonth) {
            case "0":
                listPreference.setSummary("Next Month");
                break;

            case "1":
                listPreference.setSummary("This Month");
                break;

            default:
                listPreference.setSummary("");
                break;
        }
    }

    /**
     * Gets the users last selection of the currency preference and displays it in the "summary"
     * section of this preference.  The summary is displayed just below the option title.
     */
    private void getCurrencyData() {
        ListPreference listPreference = findPreference("currency_type_v2");

        // Create a sorted map with needed currency data for mapping
        Map<CharSequence, CharSequence> currencyMap = new TreeMap<>();
        for (String iso : CurrencyHelper.getCurrencyMap().keySet()) {

            try {
                // Currency.getInstance throws IllegalArgumentException for a code the platform
                // does not know; the catch below skips that code and keeps building the list.
                Currency currency = Currency.getInstance(iso);

                // The "XXX" entry gets the label "None" but keeps "XXX" as its value, and that is
                // the value the summary logic below recognises.
                if (iso.equals("XXX")) {
                    currencyMap.put("None", currency.getCurrencyCode());
                } else {
                    // The label joins the display name in the device locale with the symbol as
                    // shown in the locale CurrencyHelper returns for that code, giving "name
                    // (symbol)".
                    currencyMap.put(currency.getDisplayName(Locale.getDefault()) + " (" + currency.getSymbol(CurrencyHelper.getLocaleFromCurrencyCode(iso)) + ")", currency.getCurrencyCode());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        listPreference.setEntries(currencyMap.keySet().toArray(new CharSequence[currencyMap.size()]));
        listPreference.setEntryValues(currencyMap.values().toArray(new CharSequence[currencyMap.size()]));

        // Get the users last box selection and display it in the summary
        String currencyValue = settings.getString("currency_type_v2", "");
        // Only a three-character value is treated as a stored ISO code. The empty default, meaning
        // nothing has been chosen yet, has length 0 and falls to the device locale's currency.
        if (currencyValue.length() == 3) {
            if (currencyValue.equals("XXX")) {
                listPreference.setSummary("None Selected");
            } else {
                Currency currency = Currency.getInstance(currencyValue);
                listPreference.setSummary(currency.getDisplayName(Locale.getDefault()));
            }
        } else {
            Currency currency = Currency.getInstance(Locale.getDefault());
            listPreference.setSummary(currency.getDisplayName(Locale.getDefault()));
        }
    }

    /**
     * Gets the users last selection of the start activity preference and displays it in the "summary"
     * section of this preference.  The summary is displayed just below the option title.
     */
    private void getStartingScreen() {
        ListPreference listPreference = findPreference("start");

        // Set the summary of the preference based off starting screen
        String startScreen = settings.getString("start", "Dashboard");
        // For the three known screens the summary equals the stored value. An unknown value leaves
        // whatever summary was set before. With nothing stored, "Dashboard" is shown.
        switch (startScreen) {

            case "Manage Debts":
                listPreference.setSummary("Manage Debts");
                break;

            case "Dashboard":
                listPreference.setSummary("Dashboard");
                break;

            case "Bank Accounts":
                listPreference.setSummary("Bank Accounts");
                break;

            default:
                break;
        }
    }

    private void reWalkThroughOption() {
        Preference walkThroughBtn = findPreference("ReWalkThrough");
        // Returning true from the click listener marks the click as handled.
        walkThroughBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                builder.setTitle("Replay walkthrough tutorials");
                builder.setMessage("Would you like to go through the walkthrough that was displayed when you installed the app? This would help you get accustomed to our new user interface and help you use the app more effectively. Click on the \u201cOkay\u201d button below to get another round of a walkthrough of our app.");
                builder.setPositiveButton("Okay",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Raises the stored walkthrough id by one before
                                // MainFragmentActivity is started, for example 2 becomes 3.
                                int walkthroughId = session.getWalkthroughId();
                                session.setWalkthroughId(walkthroughId + 1);
                                Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                                // CLEAR_TOP removes any activities above an existing
                                // MainFragmentActivity in the task, and finishing the current
                                // activity afterwards keeps this screen from staying behind it.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getActivity().startActivity(intent);
                                getActivity().finish();
                            }
                        });
                // Cancel only closes the dialog; no stored value changes.
                builder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                builder.show();
                return true;
            }
        });
    }

    private void setUpBackupOptions() {
        Preference backupOnline = findPreference("EmailBackup");
        backupOnline.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Calls the fragment's own requestPermissions, so the result arrives in this
                // fragment's onRequestPermissionsResult, where code 1 routes back to
                // backupOnlineOptions.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_SD_EMAIL_BACKUP);
                } else {
                    backupOnlineOptions();
                }
                return true;
            }
        });

        // Same permission gate as above; code 2 resumes backupToSD after the permission is
        // granted.
        Preference backupToSD = findPreference("ManualBackup");
        backupToSD.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_SD_MANUAL_BACKUP);
                } else {
                    backupToSD();
                }
                return true;
            }
        });

        // Same permission gate; code 3 resumes restoreFromSD after the permission is granted.
        Preference manualRestore = findPreference("ManualRestore");
        manualRestore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_SD_MANUAL_RESTORE);
                } else {
                    restoreFromSD();
                }
                return true;
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Update the planner start summary when the user makes changes for the preference
        if (key.equals("start_month")) {
            getPlannerStartingMonth();
        }

        // Update the summary when the user makes changes for the preference
        if (key.equals("currency_type_v2")) {
            getCurrencyData();
        }

        // Update the summary when the user makes changes for the preference
        if (key.equals("start")) {
            getStartingScreen();
        }

        // These are looked up on every change whatever the key, because several branches below
        // need them.
        CheckBoxPreference enablePasscode = findPreference("EnablePasscode");
        EditTextPreference passcode = findPreference("passcode");
        CheckBoxPreference enableAutoBackup = findPreference("AutoBackup");

        // Unchecking the passcode option wipes the stored passcode. setText persists the empty
        // string, which calls this listener again with the "passcode" key; there an empty text
        // with the box unchecked changes nothing.
        if (key.equals("EnablePasscode") && !enablePasscode.isChecked()) {
            passcode.setText("");
            passcode.setSummary("");
        }

        if (key.equals("passcode")) {
            // Lengths 1 to 3 only warn: for example "12" shows the toast and returns, keeping the
            // short value stored and the summary as it was. Length 0 with the passcode enabled
            // marks it as not set, and length 4 clears that mark.
            if (passcode.getText().length() < 4 && (passcode.getText().length() > 0)) {
                Toast.makeText(getActivity(), "We recommend a passcode of 4 digits", Toast.LENGTH_LONG).show();
                return;
            } else if (passcode.getText().length() == 0 && enablePasscode.isChecked()) {
                passcode.setSummary("Passcode not set!");
            }

            if (passcode.getText().length() > 0) {
                passcode.setSummary("");
            }
        }

        // getActivity is null once the fragment is detached, so the permission check and the write
        // are skipped then.
        if (key.equals("AutoBackup") && getActivity() != null) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The checkbox value is already stored at this point; setAutoBackup runs only
                // after the grant arrives through code 4.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_SD_AUTO);
            } else {
                setAutoBackup(enableAutoBackup);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Each case resumes the action whose request code was passed; a denial shows the same
        // toast for all four.
        switch (requestCode) {

            case REQUEST_CODE_WRITE_SD_EMAIL_BACKUP:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    backupOnlineOptions();
                } else {
                    // Permission denied, boo!
                    Toast.makeText(getActivity(), "Write to External Storage Permission has not been granted yet!", Toast.LENGTH_SHORT).show();
                }
                break;

            case REQUEST_CODE_WRITE_SD_MANUAL_BACKUP:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    backupToSD();
                } else {
                    // Permission denied, boo!
                    Toast.makeText(getActivity(), "Write to External Storage Permission has not been granted yet!", Toast.LENGTH_SHORT).show();
                }
                break;

            case REQUEST_CODE_WRITE_SD_MANUAL_RESTORE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    restoreFromSD();
                } else {
                    // Permission denied, boo!
                    Toast.makeText(getActivity(), "Write to External Storage Permission has not been granted yet!", Toast.LENGTH_SHORT).show();
                }
                break;

            case REQUEST_CODE_WRITE_SD_AUTO:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The checkbox is looked up again because the permission callback holds no
                    // reference to it.
                    setAutoBackup(findPreference("AutoBackup"));
                } else {
                    // Permission denied, boo!
                    Toast.makeText(getActivity(), "Write to External Storage Permission has not been granted yet!", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes the checkbox state back under "AutoBackup" in the default preferences, true when
     * checked and false otherwise; it does nothing while the fragment is detached.
     */
    private void setAutoBackup(CheckBoxPreference enableAutoBackup) {

        if (getActivity() != null) {
            // Store the auto backup choice from the checkbox
            if (enableAutoBackup.isChecked()) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putBoolean("AutoBackup", true);
                editor.apply();
            } else {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putBoolean("AutoBackup", false);
                editor.apply();
            }
        }

    }

    // Save a copy of the database to external storage and create a send intent to share it
    private void backupOnlineOptions() {
        // The backup is written first, and then the file debt_planner/backup/debt.db on external
        // storage is shared only if it exists. An IOException from the write ends in the same
        // toast as the failed checks.
        try {
            DebtPlanner.writeToSD(getActivity(), true);

            if (Environment.getExternalStorageDirectory().canWrite()) {
                File backupDB = new File(Environment.getExternalStorageDirectory(), "debt_planner/backup/");
                // The result of mkdirs is ignored, since it is also false when the folder already
                // exists; whether the file exists is what decides the next step.
                backupDB.mkdirs();
                File fileLocation = new File(Environment.getExternalStorageDirectory() + "/debt_planner/backup/", "debt.db");

                if (fileLocation.exists()) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("application/octet-stream");
                    // Lets the app the user picks read the content URI placed in EXTRA_STREAM.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The authority, package name plus ".provider", must match a FileProvider
                    // declared for the app, and getUriForFile throws IllegalArgumentException for
                    // a file outside that provider's configured paths.
                    Uri path = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", fileLocation);
                    intent.putExtra(Intent.EXTRA_STREAM, path);
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Debt Planner Backup File");
                    intent.putExtra(Intent.EXTRA_TEXT, "Instructions to restore are found in the help section of the Debt Planner App.  You will need access to the file system on your device and may need to download an app that will be able to help you move this backup file back to its proper place so you can restore.  One recommended app is Astro File Manager.");
                    // The chooser asks the user to pick a target app on each share.
                    startActivity(Intent.createChooser(intent, "Send Backup with... "));
                } else {
                    Toast.makeText(getActivity(), "There was a problem creating the attachment!", Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(getActivity(), "There was a problem creating the attachment!", Toast.LENGTH_SHORT).show();
            }

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "There was a problem creating the attachment!", Toast.LENGTH_SHORT).show();
        }
    }

    // Save a copy of the database to external storage
    private void backupToSD() {
        try {
            // A successful write shows no message; only a failure shows a toast.
            DebtPlanner.writeToSD(getActivity(), true);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Could not create backup", Toast.LENGTH_SHORT).show();
        }
    }

    // Restore the database from the backup file on external storage
    private void restoreFromSD() {
        try {
            DebtPlanner.restoreFromSD(getActivity(), true);
            // This prompt appears only when restoreFromSD returns without an IOException.
            Toast.makeText(getActivity(), "Now, please restart the app...", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Could not restore backup", Toast.LENGTH_SHORT).show();
        }
    }
}
