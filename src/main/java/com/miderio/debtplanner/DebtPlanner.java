package com.miderio.debtplanner;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.facebook.FacebookSdk;
import com.miderio.debtplanner.database.MySQLiteHelper;
import com.miderio.debtplanner.utilities.CurrencyHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * The application: app-wide settings (plan type, upgrade state, snowball, sort order), currency
 * formatting and the database backup file on external storage.
 */
public class DebtPlanner extends Application {

    /**
     * Payoff strategy of the planner: "askeyedin", "lowbal", "highint" or "highbal".
     */
    public static String PlanType = "askeyedin";

    private static final String PREFS = "PREFERENCE";
    private static final String DB_NAME = "debt.db";
    private static final String BACKUP_DIR = "debt_planner/backup/";
    private static final List<String> EU_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ",
            "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL",
            "PT", "RO", "SK", "SI", "ES", "SE");

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    public static String getCurrencyFormat(Context context, double value) {
        String code = PreferenceManager.getDefaultSharedPreferences(context).getString("currency_type_v2", "");
        NumberFormat format;
        if (code.equals("XXX")) {
            format = NumberFormat.getNumberInstance(CurrencyHelper.getLocaleFromCurrencyCodeUsingPrefs(context));
            format.setMinimumFractionDigits(2);
            format.setMaximumFractionDigits(2);
        } else {
            format = NumberFormat.getCurrencyInstance(CurrencyHelper.getLocaleFromCurrencyCodeUsingPrefs(context));
            if (code.length() == 3) {
                format.setCurrency(Currency.getInstance(code));
            }
        }
        return format.format(value);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * True while the app is not upgraded: ads show and the free-tier limits apply.
     */
    public static boolean getShowAdPreference(Context context) {
        return prefs(context).getBoolean("show_ad", true);
    }

    public static void setShowAdPreference(Context context, boolean showAd) {
        prefs(context).edit().putBoolean("show_ad", showAd).apply();
    }

    public static void setShowAdPreferenceSubs(Context context, boolean showAd) {
        prefs(context).edit().putBoolean("show_ad_subs", showAd).apply();
    }

    public static String getInAppPurchaseCache(Context context) {
        return prefs(context).getString("in_app_purchase_cache", "");
    }

    public static void setInAppPurchaseCache(Context context, String purchase) {
        prefs(context).edit().putString("in_app_purchase_cache", purchase).apply();
    }

    public static boolean getSnowballState(Context context) {
        return prefs(context).getBoolean("snowball", false);
    }

    public static void setSnowballState(Context context, boolean snowball) {
        prefs(context).edit().putBoolean("snowball", snowball).apply();
    }

    public static int getSortDebtDefault(Context context) {
        return prefs(context).getInt("sort_debt", 0);
    }

    public static void setSortDebtDefault(Context context, int position) {
        prefs(context).edit().putInt("sort_debt", position).apply();
    }

    public static boolean getInEU(Context context) {
        return EU_COUNTRIES.contains(context.getResources().getConfiguration().locale.getCountry());
    }

    public static long getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    private static File backupFile() {
        return new File(Environment.getExternalStorageDirectory(), BACKUP_DIR + DB_NAME);
    }

    /**
     * Copies the database to external storage; tell shows the outcome to the user.
     */
    public static void writeToSD(Context context, boolean tell) throws IOException {
        if (!Environment.getExternalStorageDirectory().canWrite()) {
            if (tell) {
                Toast.makeText(context, "Unable to write to external storage", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        File backup = backupFile();
        backup.getParentFile().mkdirs();
        copy(context.getDatabasePath(DB_NAME), backup);
        if (tell) {
            Toast.makeText(context, "Backup saved to " + backup.getPath(), Toast.LENGTH_SHORT).show();
        }
    }

    public static void restoreFromSD(Context context, boolean tell) throws IOException {
        restore(context, tell);
    }

    public static void restoreFromServer(Application application, boolean tell) throws IOException {
        restore(application, tell);
    }

    private static void restore(Context context, boolean tell) throws IOException {
        // the open connection is closed so the next data source reads the restored file
        MySQLiteHelper.getInstance(context).close();
        copy(backupFile(), context.getDatabasePath(DB_NAME));
        if (tell) {
            Toast.makeText(context, "Backup restored", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes a silent backup when the AutoBackup setting is on.
     */
    public static void backupDB(Context context) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("AutoBackup", false)) {
            try {
                writeToSD(context, false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
