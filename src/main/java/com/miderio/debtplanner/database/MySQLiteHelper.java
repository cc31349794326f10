/*
 * Defines the SQLite schema for the debt planner and keeps one shared open helper over the debt.db
 * file. Android's SQLiteOpenHelper compares the stored schema version with DATABASE_VERSION. It
 * calls onCreate to build all four tables on a new database, or onUpgrade to migrate an older one.
 * onUpgrade picks a branch by the stored version and runs the remaining addVer steps against the
 * existing tables, adding the tables and columns that later versions introduced. DebtPayoffHelper
 * reads debt rows through the column-name constants declared here.
 */
package com.miderio.debtplanner.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Instances come only from getInstance, since the constructor is private.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

    /**
     * Debt table columns; the name, total and payment constants are public, and the rest are
     * visible only within this package.
     */
    public static final String COLUMN_DEBT_NAME = "debt_name";
    public static final String COLUMN_DEBT_TOTAL = "debt_total";
    static final String COLUMN_DEBT_APR = "apr";
    public static final String COLUMN_DEBT_PAYMENT = "payment";
    static final String COLUMN_DEBT_MIN_PAYMENT = "min_payment";
    static final String COLUMN_DEBT_SPECIAL_RATE = "s_rate";
    static final String COLUMN_DEBT_SPECIAL_TIME = "s_time";
    static final String COLUMN_DEBT_FIRST_FEE = "first_apr_fee";
    static final String COLUMN_DEBT_CREDIT_LIMIT = "credit_limit";
    static final String COLUMN_DEBT_ORDER = "my_order";
    static final String COLUMN_DEBT_IS_FIXED = "is_fixed";
    static final String COLUMN_DEBT_IS_BIWEEKLY = "biweekly";
    static final String COLUMN_DEBT_IS_REALLOCATE = "is_reallocate";
    static final String COLUMN_DEBT_TYPE = "debt_type";
    static final String COLUMN_DEBT_PROFILE = "debt_profile";
    static final String COLUMN_DEBT_PAY_DATE = "pay_date";
    static final String COLUMN_DEBT_DATE_ENTERED = "timestamp";
    /**
     * _id is the key column name that Android's CursorAdapter requires on any cursor it binds.
     */
    static final String COLUMN_DEBT_ID = "_id";
    static final String TABLE_DEBT = "debt";

    //custom payments
    static final String COLUMN_CUSTOM_PAYMENTS_ID = "_id";
    /**
     * The custom payments table has two separate key columns: _id is the row's own autoincrement
     * key, and "id" is a separate not-null integer.
     */
    static final String COLUMN_CUSTOM_PAYMENT_DEBT_ID = "id";
    /**
     * Named "payment", as in the debt table; the two constants differ only in which table they are
     * used with.
     */
    static final String COLUMN_CUSTOM_PAYMENT_AMOUNT = "payment";
    static final String COLUMN_CUSTOM_PAYMENT_PERSISTENT = "persistent";
    static final String COLUMN_CUSTOM_PAYMENT_REPLACE_IN_FULL = "replace_in_full";
    static final String COLUMN_CUSTOM_PAYMENT_TIMESTAMP = "timestamp";
    static final String COLUMN_CUSTOM_PAYMENT_MONTH = "month";
    static final String COLUMN_CUSTOM_PAYMENT_IS_EXPENSE = "is_expense";
    static final String TABLE_CUSTOM_PAYMENTS = "custom_payments";

    //ledger accounts
    static final String COLUMN_LEDGER_ACCOUNT_ID = "_id";
    /**
     * Ledger account columns; all of them are not null in the create statement below.
     */
    static final String COLUMN_LEDGER_ACCOUNT_BALANCE = "balance";
    static final String COLUMN_LEDGER_ACCOUNT_PROFILE = "profile";
    static final String COLUMN_LEDGER_ACCOUNT_NAME = "name";
    static final String COLUMN_LEDGER_ACCOUNT_TYPE = "type";
    static final String COLUMN_LEDGER_ACCOUNT_CREATE_DATE = "create_date";
    static final String TABLE_LEDGER_ACCOUNTS = "ledger_accounts";

    //ledger transactions
    static final String COLUMN_LEDGER_ID = "_id";
    /**
     * Ledger transaction columns; "_id" and "type" repeat names used in other tables, which is
     * allowed because each belongs to its own table.
     */
    static final String COLUMN_LEDGER_PAYEE = "payee_name";
    static final String COLUMN_LEDGER_STATUS = "status";
    static final String COLUMN_LEDGER_AMOUNT = "amount";
    static final String COLUMN_LEDGER_PARENT_ACCOUNT_ID = "account_id";
    static final String COLUMN_LEDGER_MEMO = "memo";
    static final String COLUMN_LEDGER_CHECK_NUM = "check_num";
    static final String COLUMN_LEDGER_CATEGORY = "category";
    static final String COLUMN_LEDGER_TYPE = "type";
    static final String COLUMN_LEDGER_TRANSACTION_DATE = "transaction_date";
    static final String COLUMN_LEDGER_CREATE_DATE = "create_date";
    static final String TABLE_LEDGER = "ledger";

    //db stuff
    private static final int DATABASE_VERSION = 9;
    /**
     * Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade with the stored version on
     * the next open, so a matching branch must exist there or only the log in the else branch
     * runs.
     */
    private static final String DATABASE_NAME = "debt.db";
    /**
     * Money and rate values are stored in text columns, and DebtPayoffHelper reads them with
     * getDouble, which SQLite converts from text. is_reallocate defaults to 1, so a new debt takes
     * part in surplus reallocation unless it is switched off.
     */
    private static final String TABLE_DEBT_CREATE = "create table "
            + TABLE_DEBT + "( "
            + COLUMN_DEBT_ID + " integer primary key autoincrement, "
            + COLUMN_DEBT_NAME + " text not null, "
            + COLUMN_DEBT_TOTAL + " text not null, "
            + COLUMN_DEBT_APR + " text not null, "
            + COLUMN_DEBT_PAYMENT + " text not null, "
            + COLUMN_DEBT_MIN_PAYMENT + " text not null, "
            + COLUMN_DEBT_SPECIAL_RATE + " text, "
            + COLUMN_DEBT_SPECIAL_TIME + " text, "
            + COLUMN_DEBT_FIRST_FEE + " text, "
            + COLUMN_DEBT_PAY_DATE + " text, "
            + COLUMN_DEBT_CREDIT_LIMIT + " integer not null default 0, "
            + COLUMN_DEBT_ORDER + " integer not null default 0, "
            + COLUMN_DEBT_IS_FIXED + " integer not null default 0, "
            + COLUMN_DEBT_IS_REALLOCATE + " integer not null default 1, "
            + COLUMN_DEBT_IS_BIWEEKLY + " integer not null default 0, "
            + COLUMN_DEBT_TYPE + " text, "
            + COLUMN_DEBT_PROFILE + " text, "
            + COLUMN_DEBT_DATE_ENTERED + " timestamp not null default 0"
            + ")";

    /**
     * The month column defaults to CURRENT_TIMESTAMP, so a row inserted without a month gets its
     * insert time.
     */
    private static final String TABLE_CUSTOM_PAYMENTS_CREATE = "create table "
            + TABLE_CUSTOM_PAYMENTS + "( "
            + COLUMN_CUSTOM_PAYMENTS_ID + " integer primary key autoincrement, "
            + COLUMN_CUSTOM_PAYMENT_DEBT_ID + " integer not null, "
            + COLUMN_CUSTOM_PAYMENT_TIMESTAMP + " text not null, "
            + COLUMN_CUSTOM_PAYMENT_AMOUNT + " integer not null, "
            + COLUMN_CUSTOM_PAYMENT_PERSISTENT + " integer not null default 0, "
            + COLUMN_CUSTOM_PAYMENT_REPLACE_IN_FULL + " integer not null default 1, "
            + COLUMN_CUSTOM_PAYMENT_MONTH + " timestamp not null default CURRENT_TIMESTAMP, "
            + COLUMN_CUSTOM_PAYMENT_IS_EXPENSE + " integer not null default 0"
            + ")";

    /**
     * custom_payments as version 3 made it; the version 6 and 9 steps add its other columns.
     */
    private static final String TABLE_CUSTOM_PAYMENTS_CREATE_V3 = "create table "
            + TABLE_CUSTOM_PAYMENTS + "( "
            + COLUMN_CUSTOM_PAYMENTS_ID + " integer primary key autoincrement, "
            + COLUMN_CUSTOM_PAYMENT_DEBT_ID + " integer not null, "
            + COLUMN_CUSTOM_PAYMENT_TIMESTAMP + " text not null, "
            + COLUMN_CUSTOM_PAYMENT_AMOUNT + " integer not null, "
            + COLUMN_CUSTOM_PAYMENT_MONTH + " timestamp not null default CURRENT_TIMESTAMP"
            + ")";

    /**
     * Built both by onCreate on a new install and by addVerFiveFields on upgrade, so the two paths
     * share one definition.
     */
    private static final String TABLE_LEDGER_ACCOUNTS_CREATE = "create table "
            + TABLE_LEDGER_ACCOUNTS + "( "
            + COLUMN_LEDGER_ACCOUNT_ID + " integer primary key autoincrement, "
            + COLUMN_LEDGER_ACCOUNT_BALANCE + " text not null, "
            + COLUMN_LEDGER_ACCOUNT_PROFILE + " text not null, "
            + COLUMN_LEDGER_ACCOUNT_NAME + " text not null, "
            + COLUMN_LEDGER_ACCOUNT_TYPE + " text not null, "
            + COLUMN_LEDGER_ACCOUNT_CREATE_DATE + " timestamp not null default CURRENT_TIMESTAMP"
            + ")";

    /**
     * Every column except check_num is not null, and transaction_date has no default, so each
     * insert must supply it.
     */
    private static final String TABLE_LEDGER_CREATE = "create table "
            + TABLE_LEDGER + "( "
            + COLUMN_LEDGER_ID + " integer primary key autoincrement, "
            + COLUMN_LEDGER_PAYEE + " text not null, "
            + COLUMN_LEDGER_STATUS + " text not null, "
            + COLUMN_LEDGER_AMOUNT + " text not null, "
            + COLUMN_LEDGER_PARENT_ACCOUNT_ID + " integer not null, "
            + COLUMN_LEDGER_CHECK_NUM + " integer, "
            + COLUMN_LEDGER_MEMO + " text not null, "
            + COLUMN_LEDGER_CATEGORY + " text not null, "
            + COLUMN_LEDGER_TYPE + " text not null, "
            + COLUMN_LEDGER_TRANSACTION_DATE + " timestamp not null, "
            + COLUMN_LEDGER_CREATE_DATE + " timestamp not null default CURRENT_TIMESTAMP"
            + ")";

    /**
     * Single process-wide instance, created lazily by getInstance.
     */
    private static MySQLiteHelper mInstance = null;
    private Context mContext;

    private MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only for a new database file and builds the full schema at once, so none of the
        // addVer steps run here. SQLiteOpenHelper wraps this in a transaction, so a failing
        // statement leaves no partial schema.
        db.execSQL(TABLE_DEBT_CREATE);
        db.execSQL(TABLE_CUSTOM_PAYMENTS_CREATE);
        db.execSQL(TABLE_LEDGER_ACCOUNTS_CREATE);
        db.execSQL(TABLE_LEDGER_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // newVersion is only logged; every branch targets the current schema whatever its value.
        Log.w(MySQLiteHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion);

        // each branch brings the schema from oldVersion up to the current version
        if (oldVersion == 1) {

            // From version 1, the credit_limit, my_order and timestamp debt columns are added
            // first, before custom_payments exists.
            addVerTwoFields(db);
            // Version 2 has no custom_payments table, so it is created as version 3 made it, and
            // the later steps add the rest.
            db.execSQL(TABLE_CUSTOM_PAYMENTS_CREATE_V3);
            addVerFourFields(db);
            addVerFiveFields(db);
            addVerSixFields(db);
            addVerEightFields(db);
            addVerNineField(db);
            // In every branch that reaches it, step seven runs after steps eight and nine, so its
            // cleanUpPayments call sees custom_payments with is_expense already added. Example:
            // from version 6 the order is 8, 9, then 7.
            addVerSevenFields(db);

        } else if (oldVersion == 2) {

            db.execSQL(TABLE_CUSTOM_PAYMENTS_CREATE_V3);
            addVerFourFields(db);
            addVerFiveFields(db);
            addVerSixFields(db);
            addVerEightFields(db);
            addVerNineField(db);
            addVerSevenFields(db);

        } else if (oldVersion == 3) {

            addVerFourFields(db);
            addVerFiveFields(db);
            addVerSixFields(db);
            addVerEightFields(db);
            addVerNineField(db);
            addVerSevenFields(db);

        } else if (oldVersion == 4) {

            addVerFiveFields(db);
            addVerSixFields(db);
            addVerEightFields(db);
            addVerNineField(db);
            addVerSevenFields(db);

        } else if (oldVersion == 5) {

            addVerSixFields(db);
            addVerEightFields(db);
            addVerNineField(db);
            addVerSevenFields(db);

        } else if (oldVersion == 6) {

            addVerEightFields(db);
            addVerNineField(db);
            addVerSevenFields(db);

        } else if (oldVersion == 7) {

            // A version 7 database already has min_payment, so step seven is left out here.
            addVerEightFields(db);
            addVerNineField(db);

        } else if (oldVersion == 8) {

            addVerNineField(db);

        } else {
            // Any other stored version leaves the schema unchanged and only logs.
            Log.w(MySQLiteHelper.class.getName(), "Unknown versions! nothing is happening...");
        }
    }

    //add additional fields for version 2 of db
    private void addVerTwoFields(SQLiteDatabase db) {
        // In SQLite, ALTER TABLE ADD COLUMN with NOT NULL needs a non-null default, and existing
        // rows take it; here every existing debt gets credit_limit 0, my_order 0 and timestamp 0.
        db.execSQL("ALTER TABLE " + TABLE_DEBT + " ADD COLUMN " + COLUMN_DEBT_CREDIT_LIMIT + " INT NOT NULL DEFAULT 0 ");
        db.execSQL("ALTER TABLE " + TABLE_DEBT + " ADD COLUMN " + COLUMN_DEBT_ORDER + " INT NOT NULL DEFAULT 0 ");
        db.execSQL("ALTER TABLE " + TABLE_DEBT + " ADD COLUMN " + COLUMN_DEBT_DATE_ENTERED + " TIMESTAMP NOT NULL DEFAULT 0 ");

    }

    private void addVerFourFields(SQLiteDatabase db) {
        // Existing debts get is_reallocate 1 and is_fixed 0, so after upgrade they join
        // reallocation and can be trimmed by the snowball in DebtPayoffHelper.
        db.execSQL("ALTER TABLE " + TABLE_DEBT + " ADD COLUMN " + COLUMN_DEBT_IS_REALLOCATE + " INT NOT NULL DEFAULT 1 ");
        db.execSQL("ALTER TABLE " + TABLE_DEBT + " ADD COLUMN " + COLUMN_DEBT_IS_FIXED + " INT NOT NULL DEFAULT 0 ");
        db.execSQL("ALTER TABLE " + TABLE_DEBT + " ADD COLUMN " + COLUMN_DEBT_IS_BIWEEKLY + " TIMESTAMP NOT NULL DEFAULT 0 ");
    }

    private void addVerFiveFields(SQLiteDatabase db) {
        // Creates both ledger tables, which are empty after the upgrade.
        db.execSQL(TABLE_LEDGER_ACCOUNTS_CREATE);
        db.execSQL(TABLE_LEDGER_CREATE);
    }

    private void addVerSixFields(SQLiteDatabase db) {
        // Existing custom payments get replace_in_full 1 and persistent 0.
        db.execSQL("ALTER TABLE " + TABLE_CUSTOM_PAYMENTS + " ADD COLUMN " + COLUMN_CUSTOM_PAYMENT_REPLACE_IN_FULL + " INT NOT NULL DEFAULT 1 ");
        db.execSQL("ALTER TABLE " + TABLE_CUSTOM_PAYMENTS + " ADD COLUMN " + COLUMN_CUSTOM_PAYMENT_PERSISTENT + " INT NOT NULL DEFAULT 0 ");
    }

    private void addVerSevenFields(SQLiteDatabase db) {
        // Existing debts get an empty-string minimum payment. cleanUpPayments then runs on the
        // same database handle within the upgrade, after the column exists.
        db.execSQL("ALTER TABLE " + TABLE_DEBT + " ADD COLUMN " + COLUMN_DEBT_MIN_PAYMENT + " text NOT NULL DEFAULT '' ");
        DebtDataSource.cleanUpPayments(db);
    }

    private void addVerEightFields(SQLiteDatabase db) {
        // Added as nullable text, so no default is needed and existing rows hold null.
        db.execSQL("ALTER TABLE " + TABLE_DEBT + " ADD COLUMN " + COLUMN_DEBT_TYPE + " text");
        db.execSQL("ALTER TABLE " + TABLE_DEBT + " ADD COLUMN " + COLUMN_DEBT_PROFILE + " text");
    }

    private void addVerNineField(SQLiteDatabase db) {
        // Existing custom payments get is_expense 0, so DebtPayoffHelper treats them as payments
        // rather than expenses.
        db.execSQL("ALTER TABLE " + TABLE_CUSTOM_PAYMENTS + " ADD COLUMN " + COLUMN_CUSTOM_PAYMENT_IS_EXPENSE + " INT NOT NULL DEFAULT 0");
    }

    /**
     * Keeps the application context so the shared instance does not hold an Activity; after the
     * first call, later calls return that instance and ignore their context argument.
     */
    public static MySQLiteHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MySQLiteHelper(context.getApplicationContext());
        }
        return mInstance;
    }

}
