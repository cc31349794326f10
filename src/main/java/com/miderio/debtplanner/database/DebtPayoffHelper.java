/*
 * Builds per-debt working state from a debt query cursor and reallocates each month's payments
 * under a snowball scheme. The constructor sizes parallel arrays to the cursor's row count and
 * fills them in cursor order, so index i names the same debt in every array. Each setUpPayoff call
 * walks the debts in that order. It swaps in custom payments, trims snowball-eligible payments
 * through adjustPayment, and moves money a debt does not need into the shared surplus, which
 * carries over from one call to the next. getStartMonth only reads a preference and uses none of
 * that state.
 */
package com.miderio.debtplanner.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.miderio.debtplanner.DebtPlanner;
import com.miderio.debtplanner.model.CustomAdjustment;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class DebtPayoffHelper {

    public final String TAG = DebtPayoffHelper.class.getName();
    private final DebtDataSource dataSource;

    /**
     * Parallel arrays with one slot per cursor row, filled in cursor order; index i refers to the
     * same debt in each of them.
     */
    String[] indName;
    long[] indDebtId;
    BigDecimal[] indBal;
    BigDecimal[] indPay;
    BigDecimal[] indMinPay;
    BigDecimal[] indApr;
    BigDecimal[] indPayRatio;
    BigDecimal[] indSRate;
    int[] indSTime;
    int[] indFixed;
    /**
     * Running total of freed-up payment money; it starts at zero and is changed only by
     * setUpPayoff and adjustPayment, never reset between months.
     */
    BigDecimal surplus;
    Context context;
    MathContext mc;
    boolean hasSnowball;
    private int[] indAllocate;
    private int[] indBiWeekly;
    private boolean debug;

    private Cursor cursor;

    DebtPayoffHelper(Context context, Cursor cursor, boolean debug) {

        dataSource = new DebtDataSource(context);
        // The arrays are sized from this count before any row is read, so the cursor must already
        // hold every debt; an empty cursor gives zero-length arrays, and setUpPayoff then does
        // nothing.
        int n = cursor.getCount();

        this.debug = debug;
        this.context = context;
        this.cursor = cursor;

        // 32 significant digits, half-even rounding
        this.mc = new MathContext(32, RoundingMode.HALF_EVEN);

        this.indName = new String[n];
        this.indDebtId = new long[n];
        this.indSTime = new int[n];
        this.indFixed = new int[n];
        this.indAllocate = new int[n];
        this.indBiWeekly = new int[n];
        this.indBal = new BigDecimal[n];
        this.indPay = new BigDecimal[n];
        this.indMinPay = new BigDecimal[n];
        this.indApr = new BigDecimal[n];
        this.indPayRatio = new BigDecimal[n];
        this.indSRate = new BigDecimal[n];

        // Read once here; a later change to the setting does not affect this instance.
        this.hasSnowball = DebtPlanner.getSnowballState(this.context);

        this.surplus = new BigDecimal("0");

        // Must run after the arrays are allocated, because it writes into them by index.
        loadDebts();
    }

    private void loadDebts() {

        // Moves the caller's cursor, so any earlier position is lost; on an empty cursor
        // isAfterLast is already true and the loop body never runs.
        cursor.moveToFirst();
        int counter = 0;

        while (!cursor.isAfterLast()) {
            this.indDebtId[counter] = cursor.getLong(cursor.getColumnIndex(MySQLiteHelper.COLUMN_DEBT_ID));
            this.indName[counter] = cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_DEBT_NAME));
            this.indPay[counter] = new BigDecimal(cursor.getDouble(cursor.getColumnIndex(MySQLiteHelper.COLUMN_DEBT_PAYMENT)));
            this.indMinPay[counter] = new BigDecimal(cursor.getDouble(cursor.getColumnIndex(MySQLiteHelper.COLUMN_DEBT_MIN_PAYMENT)));
            this.indBal[counter] = new BigDecimal(cursor.getDouble(cursor.getColumnIndex(MySQLiteHelper.COLUMN_DEBT_TOTAL)));
            this.indApr[counter] = new BigDecimal(cursor.getDouble(cursor.getColumnIndex(MySQLiteHelper.COLUMN_DEBT_APR)));
            this.indSRate[counter] = new BigDecimal(cursor.getDouble((cursor.getColumnIndex(MySQLiteHelper.COLUMN_DEBT_SPECIAL_RATE))));
            BigDecimal payment = new BigDecimal(cursor.getDouble(cursor.getColumnIndex(MySQLiteHelper.COLUMN_DEBT_PAYMENT)));
            BigDecimal balance = new BigDecimal(cursor.getDouble(cursor.getColumnIndex(MySQLiteHelper.COLUMN_DEBT_TOTAL)));
            // A zero payment or zero balance gives ratio zero, which also keeps the division below
            // from dividing by zero.
            if (payment.equals(BigDecimal.ZERO) || balance.equals(BigDecimal.ZERO)) {
                this.indPayRatio[counter] = BigDecimal.ZERO;
            } else {
                // Divides under mc because an exact quotient such as 100 / 600 does not terminate,
                // and BigDecimal.divide would then throw; here it becomes 0.1666… cut to 32
                // digits.
                this.indPayRatio[counter] = payment.divide(balance, mc);
            }

            this.indSTime[counter] = cursor.getInt(cursor.getColumnIndex(MySQLiteHelper.COLUMN_DEBT_SPECIAL_TIME));
            this.indFixed[counter] = cursor.getInt(cursor.getColumnIndex(MySQLiteHelper.COLUMN_DEBT_IS_FIXED));
            this.indAllocate[counter] = cursor.getInt(cursor.getColumnIndex(MySQLiteHelper.COLUMN_DEBT_IS_REALLOCATE));
            this.indBiWeekly[counter] = cursor.getInt(cursor.getColumnIndex(MySQLiteHelper.COLUMN_DEBT_IS_BIWEEKLY));
            cursor.moveToNext();
            counter++;
        }
    }

    /**
     * Only debts whose reallocate flag is nonzero take part. pastFirstInLine starts false and
     * turns true at the first such debt whose payment falls short of its balance. Debts before
     * that point keep their payment, with any excess over the balance going to surplus; from then
     * on, eligible debts may be trimmed.
     */
    void setUpPayoff(int month) {

        boolean pastFirstInLine = false;

        for (int i = 0; i < indName.length; i++) {

            if (indAllocate[i] != 0) {

                if (debug) {
                    Log.d(TAG, "this.surplus " + this.surplus.toString());
                    Log.d(TAG, "this.indPay[counter] " + this.indPay[i].toString());
                    Log.d(TAG, "this.indMinPay[counter] " + this.indMinPay[i]);
                }
                // The custom payment lookup uses month - 1; a null result means the debt has no
                // custom payment for that month.
                CustomAdjustment temp = dataSource.getCustomPayment(this.indDebtId[i], month - 1, new BigDecimal(this.indPay[i].doubleValue()));
                boolean isCustomEnabled = (temp != null);
                BigDecimal adjustedPayment = this.indPay[i];

                // Trimming needs all four: snowball on, past the first short debt, no custom
                // payment, and a debt not marked fixed.
                if (hasSnowball(pastFirstInLine) && !isCustomEnabled && this.indFixed[i] == 0) {
                    adjustedPayment = adjustPayment(i, pastFirstInLine);
                }

                // A custom row flagged as an expense is not used as the payment. A persistent
                // custom row also replaces indPay, so later months start from that amount.
                if (isCustomEnabled && temp.is_expense == 0) {
                    if (dataSource.isCustomPaymentPersistent(this.indDebtId[i], month - 1)) {
                        this.indPay[i] = new BigDecimal(temp.amount);
                    }
                    adjustedPayment = new BigDecimal(temp.amount);
                }

                // overpayment beyond the balance goes to the surplus pool
                if (adjustedPayment.compareTo(this.indBal[i]) > 0) {
                    this.surplus = this.surplus.add(adjustedPayment.subtract(this.indBal[i]));
                } else if (adjustedPayment.compareTo(this.indBal[i]) < 0) {
                    if (debug) Log.d(TAG, indName[i] + " pastFirstInLine");
                    pastFirstInLine = true;
                }

                if (debug) Log.d(TAG, this.indName[i] + " | Surplus is at: " + this.surplus);
            }
        }
    }

    /**
     * Example: ratio 0.05 on a current balance of 600 gives 30. With a 35 minimum, the debt pays
     * 35 and surplus gains payment minus minimum, 100 - 35 = 65. Above the minimum, the debt pays
     * the ratio amount and surplus gains the rest of the payment.
     */
    private BigDecimal adjustPayment(int i, boolean pastFirstInLine) {
        // Unrounded product, used only for the comparison with the minimum.
        BigDecimal temp = this.indPayRatio[i].multiply(this.indBal[i]);
        if (temp.compareTo(this.indMinPay[i]) <= 0) {
            this.surplus = this.surplus.add(this.indPay[i].subtract(this.indMinPay[i]));
            if (debug) Log.d(TAG, "HAS REACHED MINIMUM " + this.surplus.toString());
            return this.indMinPay[i];
        } else {
            if (pastFirstInLine) {
                // Recomputed under mc so the returned payment and the surplus share are rounded to
                // 32 digits.
                BigDecimal ratioPayment = this.indPayRatio[i].multiply(this.indBal[i], mc);
                this.surplus = this.surplus.add(this.indPay[i].subtract(ratioPayment));
                return ratioPayment;
            }
            return this.indPay[i];
        }
    }

    /**
     * True only when this debt comes after the first short debt and the snowball setting was on at
     * construction.
     */
    private boolean hasSnowball(boolean pastFirstInLine) {
        return pastFirstInLine && hasSnowball;
    }

    int getStartMonth() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String startMonth = prefs.getString("start_month", "1");
        // "0" gives 0; any other stored value, including the default "1", gives -1.
        return startMonth.equals("0") ? 0 : -1;
    }

}
