/*
 * Checks the DebtPlanner helpers against the Robolectric application. It covers currency
 * formatting driven by the "currency_type_v2" preference, the free-tier defaults, and copying the
 * database to and from external storage. Each test calls TestState.reset() first and grants
 * WRITE_EXTERNAL_STORAGE, because the backup and restore calls write under external storage.
 * Preferences are saved with commit(), which writes synchronously, so the helper reads the new
 * value on its very next call.
 */
package com.miderio.debtplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.utilities.CurrencyHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DebtPlannerTest {
    private Application app;

    @Before
    public void setUp() {
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void currencyFollowsTheSettingsCurrency() {
        // A GBP code is expected to give the pound sign, grouping and two decimals: 1234.5 becomes
        // "£1,234.50".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("currency_type_v2", "GBP").commit();
        assertEquals("£1,234.50", DebtPlanner.getCurrencyFormat(app, 1234.5));
        // An unknown code such as "XXX" is expected to give the same grouping and decimals with no
        // symbol.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("currency_type_v2", "XXX").commit();
        assertEquals("1,234.50", DebtPlanner.getCurrencyFormat(app, 1234.5));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("currency_type_v2", "EGP").commit();
        assertEquals(new Locale("ar", "EG"), CurrencyHelper.getLocaleFromCurrencyCodeUsingPrefs(app));
    }

    @Test
    public void freeTierIsTheDefault() {
        // With nothing stored, ads are expected to be on and no purchase to be cached.
        assertTrue(DebtPlanner.getShowAdPreference(app));
        assertEquals("", DebtPlanner.getInAppPurchaseCache(app));
    }

    @Test
    public void backupThenRestoreBringsBackTheDatabase() throws Exception {
        DebtDataSource dataSource = new DebtDataSource(app);
        dataSource.addNewLedgerAccount("Checking", "Checking", 100);
        // The snapshot is taken while only "Checking" exists.
        DebtPlanner.writeToSD(app, true);

        new DebtDataSource(app).addNewLedgerAccount("Savings", "Savings", 50);
        // Fresh data sources are used for each count, so every read goes to the database as it is
        // at that moment.
        assertEquals(2, new DebtDataSource(app).getLedgerAccountCount());

        // Restoring replaces the live database with the snapshot, so the count drops from 2 back
        // to 1.
        DebtPlanner.restoreFromSD(app, true);
        assertEquals(1, new DebtDataSource(app).getLedgerAccountCount());
    }

    @Test
    public void backupDbWritesOnlyWithAutoBackupOn() {
        new DebtDataSource(app);
        File backup = new File(Environment.getExternalStorageDirectory(), "debt_planner/backup/debt.db");
        // Any file left by an earlier run is removed, so exists() reflects only the calls below.
        backup.delete();
        // "AutoBackup" is unset here, so no file is expected; setting it to true is what makes the
        // next call write one.
        DebtPlanner.backupDB(app);
        assertFalse(backup.exists());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("AutoBackup", true).commit();
        DebtPlanner.backupDB(app);
        assertTrue(backup.exists());
    }
}
