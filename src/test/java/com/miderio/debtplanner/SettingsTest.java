/*
 * Robolectric tests of the settings screen's preferences: summaries that follow changes, the
 * passcode entry, manual backup and restore, sending the backup, auto-backup, and replaying the
 * walkthrough. Each test opens SettingsActivity and finds its preference fragment by the tag
 * "settings_frag"; the click helper acts on that fragment, and one test points it at the settings
 * fragment shown inside the main activity instead. Permission answers are fed back by the answer
 * helper, which imitates the system's reply to the latest request.
 */
package com.miderio.debtplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.utilities.UserSessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private SettingsActivity activity;
    /**
     * Reassigned when a test opens settings inside another activity, so click() acts on the
     * fragment on screen.
     */
    private PreferenceFragmentCompat settings;

    @Before
    public void setUp() {
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("settings_frag");
    }

    private void click(String key) {
        settings.findPreference(key).performClick();
        // Idling runs whatever the click posts to the main thread, such as toasts, dialogs or
        // started activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithItsPreferencesAndSummariesFollowChanges() {
        assertEquals("Settings", activity.getSupportActionBar().getTitle());
        ListPreference startScreen = settings.findPreference("start");
        assertEquals("Dashboard", startScreen.getSummary());
        // Setting the value updates the summary at once, with no click or idle needed.
        startScreen.setValue("Bank Accounts");
        assertEquals("Bank Accounts", startScreen.getSummary());
        ListPreference startMonth = settings.findPreference("start_month");
        startMonth.setValue("0");
        // Value "0" is shown as Next Month.
        assertEquals("Next Month", startMonth.getSummary());

        click("EnablePasscode");
        EditTextPreference passcode = settings.findPreference("passcode");
        // Two digits are accepted but warned about with a toast.
        passcode.setText("12");
        assertEquals("We recommend a passcode of 4 digits", ShadowToast.getTextOfLatestToast());
        passcode.setText("");
        assertEquals("Passcode not set!", passcode.getSummary());
    }

    @Test
    public void backupRestoreSendAndAutoBackupFromTheSettingsItems() {
        DebtDataSource db = new DebtDataSource(app);
        db.addNewLedgerAccount("Checking", "Checking", 100);
        click("ManualBackup");
        System.out.println("TOAST0 " + ShadowToast.getTextOfLatestToast());
        // Savings is added after the backup, so the restore must bring the count back from 2 to 1.
        db.addNewLedgerAccount("Savings", "Savings", 50);
        click("ManualRestore");
        assertEquals("Now, please restart the app...", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new DebtDataSource(app).getLedgerAccountCount());

        click("EmailBackup");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content", send.<android.net.Uri>getParcelableExtra(Intent.EXTRA_STREAM).getScheme());

        click("AutoBackup");
        // Clicking the item turns the AutoBackup preference on.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("AutoBackup", false));
    }

    /** Answers the activity's latest permission request as the system does. */
    private static void answer(Activity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The result array has one entry, paired with the request's permission names as the system
        // would report them.
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // The activity's result dispatch is not public, so it is called by reflection with the
        // request's own code, routing the answer to whoever asked.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBackupAskedOnTheMainScreenRunsOnceStorageIsGranted() {
        // Storage is denied at first, so the backup has to request it.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // Answering the start-up request first means the later answer goes to the backup's own
        // request.
        answer(main, PackageManager.PERMISSION_DENIED); // the main screen's own request at start
        main.findViewById(R.id.setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settings = (PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentByTag("settings_frag");
        DebtDataSource db = new DebtDataSource(app);
        db.addNewLedgerAccount("Checking", "Checking", 100);
        click("ManualBackup");
        // The grant is recorded before the answer, so a check of the permission when the result
        // arrives finds it held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answer(main, PackageManager.PERMISSION_GRANTED);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Backup saved to "));

        db.addNewLedgerAccount("Savings", "Savings", 50);
        click("ManualRestore");
        // A count of 1 after restore proves the backup ran once the grant arrived.
        assertEquals(1, new DebtDataSource(app).getLedgerAccountCount());
    }

    @Test
    public void replayWalkthroughBumpsTheWalkthroughId() {
        UserSessionManager session = new UserSessionManager(app);
        int id = session.getWalkthroughId();
        click("ReWalkThrough");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(id + 1, (int) session.getWalkthroughId());
        assertEquals(MainFragmentActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Settings finishes after starting the main activity.
        assertTrue(activity.isFinishing());
    }
}
