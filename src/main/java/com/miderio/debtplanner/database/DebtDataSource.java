package com.miderio.debtplanner.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.miderio.debtplanner.DebtPlanner;
import com.miderio.debtplanner.model.CustomAdjustment;
import com.miderio.debtplanner.model.Debt;
import com.miderio.debtplanner.model.Ledger;
import com.miderio.debtplanner.model.LedgerAccount;
import com.miderio.debtplanner.model.PlannerMonth;
import com.miderio.debtplanner.model.PlannerMonthDebt;
import com.miderio.debtplanner.utilities.CurrencyHelper;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Each instance keeps one database handle plus the state left by its last payoffDebt and getLedger
 * calls, so those results must be read back through the same instance.
 */
public class DebtDataSource {
	// Database fields
	private final MySQLiteHelper dbHelper;
	/**
	 * Reassigned by open(); the isOpen() checks at the top of the methods reopen it after
	 * close(Context).
	 */
	private SQLiteDatabase database;

	/**
	 * Maps a debt name to the "MMM yyyy" label of the first simulated month that found its balance
	 * already at zero. payoffDebt fills it and this class never clears it, so a name keeps the
	 * month from the first run that recorded it. Entries are in month order, then plan order.
	 */
	public LinkedHashMap<String, String> payOffDates = new LinkedHashMap<>();	

	/**
	 * One BigDecimal per simulated month holding that month's total interest. Each payoffDebt call
	 * replaces the list and getLifetimeFees sums it; the list is null until payoffDebt has run.
	 */
	private ArrayList<BigDecimal> feeList; // for Lifetime Fee sum

	// do these actually make a difference?
	public double ledgerPlusTotal = 0, ledgerMinusTotal = 0;

	/**
	 * cursorToDebt reads these columns by position (0 is _id, 16 is debt_profile), so a column
	 * added here must be read at the same index there.
	 */
	private String[] allColumns = { "_id", "debt_name", "debt_total", "apr", "payment", "min_payment", 
			"s_rate", "s_time", "first_apr_fee", "pay_date", "credit_limit", "is_fixed", "is_reallocate", "biweekly", "my_order", "debt_type", "debt_profile" };

	/**
	 * Order matches the positional reads in cursorToCustomPayments; the id column holds the debt
	 * id and _id holds the row id.
	 */
	private String[] allCustomPaymentColumns = { "_id", "id", "month", "payment", "persistent", "replace_in_full", "timestamp", "is_expense" };

	/**
	 * Order matches the positional reads in cursorToLedger; account_id links a row to
	 * ledger_accounts._id.
	 */
	private String[] allLedgerColumns = { "_id", "payee_name", "status", "amount", "check_num", 
			"memo", "category", "type", "account_id", "transaction_date", "create_date" };

	/**
	 * Order matches the positional reads in cursorToLedgerAccounts.
	 */
	private static String[] allLedgerAccountColumns = { "_id", "balance", "create_date", "name", "profile", "type" };

	private static final String TAG = DebtDataSource.class.getName();

	/**
	 * Opens the database during construction, so the handle is set before any other method runs.
	 */
	public DebtDataSource(Context context) {
		dbHelper = MySQLiteHelper.getInstance(context);
		open();
	}

	/**
	 * Fetches the helper's writable database. Methods also call this whenever isOpen() is false,
	 * so it doubles as the reopen path, and an SQLException from it reaches the caller.
	 */
	void open() throws SQLException {
		database = dbHelper.getWritableDatabase();

		Log.wtf(TAG, "DB_IS_CALLED");
		Log.d(TAG, "DB_IS_CALLED:" + database.getPath());
	}

	/**
	 * Closes the handle that all methods of this instance share; later calls reopen it through
	 * their isOpen() checks.
	 */
	public void close(Context context) {
		database.close();
	}


	// ======================================================
	//	DEBT
	// ======================================================



	// CREATE NEW DEBT
	public void createDebt(Debt debt) {
		// Writes a new debt row with a creation timestamp. SQLite assigns _id; the Debt's own id
		// is not written.
		if(!database.isOpen())
			open();

		// Seconds since the epoch, kept in the row's timestamp column.
		long currentTimeStamp = System.currentTimeMillis() / 1000;

		ContentValues values = new ContentValues();
		values.put("debt_name", debt.getName());
		values.put("debt_total", debt.getBalance());
		values.put("apr", debt.getApr());
		values.put("payment", debt.getPayment());
		values.put("min_payment", debt.getMinPayment());
		values.put("s_rate", debt.getPromoRate());
		values.put("s_time", debt.getPromoTime());
		values.put("first_apr_fee", debt.getFirstFee());
		values.put("pay_date", debt.getDay());
		values.put("credit_limit", debt.getCreditLimit());
		values.put("my_order", debt.getOrder());
		values.put("timestamp", currentTimeStamp);
		values.put("is_reallocate", debt.getReAllocate());
		values.put("is_fixed", debt.getFixed());
		values.put("biweekly", debt.getBiWeekly());


		// SQLiteDatabase.insert returns the new _id, or -1 if the insert failed.
		long insertId = database.insert("debt", null,
				values);
		Cursor cursor = database.query("debt",
				allColumns, "_id = " + insertId, null,
				null, null, null);
		cursor.moveToFirst();
		cursorToDebt(cursor);
		cursor.close();

	}

	/**
	 * Also deletes every custom_payments row whose id column equals this debt's id, so no
	 * overrides or expenses are left for a removed debt.
	 */
	public void deleteDebt(Debt debt) {

		if(database == null || !database.isOpen())
			open();

		long id = debt.getId();
		database.delete("debt", "_id = " + id, null);
		deleteCustomPaymentByDebt(id); 
	}

	/**
	 * Rewrites the editable columns of the row matching debt.getId(); the timestamp set at
	 * creation is left alone.
	 */
	public void updateDebt(Debt debt) {
		if(!database.isOpen())
			open();

		ContentValues values = new ContentValues();
		values.put("debt_name", debt.getName());
		values.put("debt_total", debt.getBalance());
		values.put("apr", debt.getApr());
		values.put("payment", debt.getPayment());
		values.put("min_payment", debt.getMinPayment());
		values.put("s_rate", debt.getPromoRate());
		values.put("s_time", debt.getPromoTime());
		values.put("first_apr_fee", debt.getFirstFee());
		values.put("pay_date", debt.getDay());
		values.put("is_fixed", debt.getFixed());
		values.put("is_reallocate", debt.getReAllocate());
		values.put("biweekly", debt.getBiWeekly());
		values.put("credit_limit", debt.getCreditLimit());
		values.put("my_order", debt.getOrder());

		database.update("debt", values, "_id=" + debt.getId(), null);
	}

	// GETS ALL DEBT
	public List<Debt> getAllDebt() {
		// Loads every debt, including ones flagged as not included and ones with a zero balance.
		if(database == null || !database.isOpen())
			open();

		List<Debt> debts = new ArrayList<>();
		Cursor cursor = null;

		try {
			// SQLite sorts numbers before text, so mapping my_order 0 to '' puts debts with an
			// explicit order first, in ascending order, and all unordered debts after them. A
			// SQLException is printed and the list built so far is returned.
			cursor = database.query("debt", allColumns, null, null, null, null, "CASE WHEN my_order <> 0 THEN my_order ELSE '' END");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Debt debt = cursorToDebt(cursor);
				debts.add(debt);
				cursor.moveToNext();
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}finally {
			if (cursor != null)
				cursor.close();
		}

		return debts;
	}

	/**
	 * order is passed unchanged as the ORDER BY clause; null leaves SQLite's default row order.
	 */
	public List<Debt> getAllDebt(String order) {
		if(!database.isOpen())
			open();

		List<Debt> debts = new ArrayList<>();
		Cursor cursor = database.query("debt", allColumns, null, null, null, null, order);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Debt debt = cursorToDebt(cursor);
			debts.add(debt);
			cursor.moveToNext();
		}

		cursor.close();
		return debts;
	}

	/**
	 * Reads by position, so the cursor must project columns in allColumns order. cleanUpPayments
	 * passes a SELECT * cursor and so relies on the table's first columns being in that same
	 * order.
	 */
	private static Debt cursorToDebt(Cursor cursor) {
		Debt debt = new Debt();
		debt.setId(cursor.getInt(0));
		debt.setName(cursor.getString(1));
		debt.setBalance(cursor.getString(2));
		debt.setApr(cursor.getString(3));
		debt.setPayment(cursor.getString(4));
		debt.setMinPayment(cursor.getString(5));
		debt.setPromoRate(cursor.getString(6));
		debt.setPromoTime(cursor.getString(7));
		debt.setFirstFee(cursor.getString(8));
		debt.setDay(cursor.getString(9));
		debt.setCreditLimit(cursor.getString(10));
		debt.setFixed(cursor.getInt(11));
		debt.setReAllocate(cursor.getInt(12));
		debt.setBiWeekly(cursor.getInt(13));
		debt.setOrder(cursor.getInt(14));
		debt.setType(cursor.getString(15));
		debt.setProfile(cursor.getString(16));
		return debt;
	}

	// sum of a single debt column
	public String sumDebt(String column, boolean is_consolidation, Context mContext) {

		// Sums one debt column, named by the caller, whose name is placed directly into the SQL.
		// An aggregate query always returns a row, and SUM over no rows is NULL, so an empty table
		// gives null rather than "0".
		if(database == null || !database.isOpen())
			open();

		// Comma-joined ids of the debts flagged in preferences, used only when is_consolidation
		// asks for them to be left out.
		String sID = TextUtils.join(",", getDebtsNotIncluded(mContext));

		// excluding debts not counted by user and consolidation
		String sqlStatement = "SELECT SUM(" + column + ") FROM debt";
		if (is_consolidation)
			sqlStatement += " WHERE _id NOT IN (" + sID + ") ";

		Cursor cursor =  database.rawQuery(sqlStatement ,null);

		if (cursor.moveToFirst()) {
			String sum = cursor.getString(0);
			cursor.close();
			return sum;
		} else {
			cursor.close();
			return "0"; // just returning 0 won't work since it should be a String
		}
	}


	// =========================================
	//	GET TOTAL INTEREST THIS MONTH
	// =========================================

	public double getCombinedAprThisMonth(Context mContext, boolean is_consolidation) {

		// Estimates one month of interest across the debts as balance times rate / 100 / 12.
		// s_rate replaces apr whenever it is non-null and non-empty, and the promo months left are
		// not checked. Example: 1,200 at 18% adds 18. apr and debt_total must parse as doubles.
		if(!database.isOpen())
			open();

		String sID = TextUtils.join(",", getDebtsNotIncluded(mContext));

		String whereClause ="";
		// Excluded debts are filtered only when consolidation is on and at least one debt is
		// flagged; otherwise every debt counts.
		if(is_consolidation && sID.length() > 0){
			whereClause = "_id NOT IN (" + sID + ")";
		} else {
			whereClause = null;
		}


		Cursor cursor =  database.query("debt", null, whereClause, null, null, null, null, null);

		int debtCount = cursor.getCount();
		double[] debtArray = new double[debtCount];

		double totalInterest = 0;
		int debt_i = 0;

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String debt_total = cursor.getString(cursor.getColumnIndex("debt_total"));
			String apr = cursor.getString(cursor.getColumnIndex("apr"));
			String promo_rate = cursor.getString(cursor.getColumnIndex("s_rate"));

			if(promo_rate == null)
				promo_rate = apr;

			double dbl_apr = Double.parseDouble(apr);
			double dbl_debt_total = Double.parseDouble(debt_total);

			double interest;
			if (promo_rate.equals(""))
				interest = ((dbl_apr / 100) / 12) * dbl_debt_total;
			else
				interest  = ((Double.parseDouble(promo_rate) / 100) / 12) * dbl_debt_total;

			debtArray[debt_i] = interest;

			debt_i++;      
			cursor.moveToNext();
		}

		for(int i = 0; i < debtCount; i++){
			totalInterest += debtArray[i];
		}

		cursor.close();

		return totalInterest;
	}

	/**
	 * Runs the month-by-month payoff plan. totalBalance only has to be positive for the loop to
	 * start: from the first month on it is rebuilt from the simulated balances, and a value of
	 * zero or less returns an empty list. Returns one PlannerMonth per month and fills feeList and
	 * payOffDates.
	 */
	public ArrayList<PlannerMonth> payoffDebt(BigDecimal totalBalance, Context mContext) {

		if(!database.isOpen())
			open();

		ArrayList<PlannerMonth> monthArray = new ArrayList<>();
		// Replaced on every call so getLifetimeFees sums only this run's months.
		feeList = new ArrayList<>();

		String debtList = TextUtils.join(",", getDebtsNotIncluded(mContext));
		// CAST(debt_total as integer) truncates the stored text, so a balance below 1, such as
		// "0.50", casts to 0 and that debt is left out of the plan, as are the debts flagged not
		// to include.
		String sqlStatement = "SELECT * FROM debt WHERE CAST(debt_total as integer) > 0 "
				+ "AND _id NOT IN (" + debtList + ")";

		// PlanType sets the order of the helper's arrays and so decides which non-fixed debt is
		// first in line for the surplus each month. highint truncates APRs, so 18.9 and 18.1 tie;
		// any other value keeps SQLite's default order.
		switch (DebtPlanner.PlanType) {
			case "lowbal":
				sqlStatement = sqlStatement + "ORDER BY CAST(debt_total as integer) ASC";
				break;
			case "highbal":
				sqlStatement = sqlStatement + "ORDER BY CAST(debt_total as integer) DESC";
				break;
			case "highint":
				sqlStatement = sqlStatement + "ORDER BY CAST(apr as integer) DESC";
				break;
			case "askeyedin":
				// Debts with my_order 0 go after all ordered ones, then by my_order, with the row
				// id breaking ties.
				sqlStatement = sqlStatement + "ORDER BY CASE WHEN my_order = 0 then 1 else 0 END, my_order ASC, CAST(_id as integer) ASC ";
				break;
			default:
				break;
		}

		Cursor debtCursor = database.rawQuery(sqlStatement, null);

		// From here on the loop works only on the helper's parallel arrays indexed by j (indName,
		// indBal, indPay and the rest), and the cursor is closed right after getStartMonth.
		DebtPayoffHelper debtPayoffHelper = new DebtPayoffHelper(mContext, debtCursor, false);

		// get starting month
		int startingMonth = debtPayoffHelper.getStartMonth(); // original

		debtCursor.close();
		debtCursor = null;

		// START BUILDING THE LIST OF MONTHS AND DEBTS


		SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy", CurrencyHelper.getLocaleFromCurrencyCodeUsingPrefs(mContext));

		// [ VARIABLES TO BE USED BELOW ]
		boolean isCustomPayment, isPayedOff, getsPayment;
		String monthName, debtPaymentString, interestString, principalString;

		BigDecimal totalPaymentsForMonth, totalInterestForMonth, totalPrincipalForMonth, 
		rawInterest, rawBalance, tempPaymentAmount, tempPrincipalAmount;


		// START THE FUN!
		while (totalBalance.compareTo(BigDecimal.ZERO) > 0) {
			// new month!
			PlannerMonth newMonth = new PlannerMonth(); // all tallies reset
			// A fresh Calendar each pass, moved startingMonth months from today: startingMonth 0
			// labels the current month, 1 the next, and so on.
			Calendar cal = Calendar.getInstance();
			// Incremented before use, so the first simulated month is one past the helper's start
			// month.
			startingMonth = startingMonth + 1;
			cal.add(Calendar.MONTH, startingMonth);
			// Labels use the locale derived from the currency preference, while custom payment
			// months are looked up with an English format in getCustomPayment.
			monthName = sdf.format(cal.getTime());
			newMonth.date = monthName;

			// set up for this month's payoff
			debtPayoffHelper.setUpPayoff(startingMonth);

			// sanity check counter
			totalBalance = BigDecimal.ZERO;

			// GET PAYMENT TOTAL AND LIST OF DEBTS FOR THAT MONTH
			totalPaymentsForMonth = new BigDecimal("0");
			totalInterestForMonth = new BigDecimal("0");
			totalPrincipalForMonth = new BigDecimal("0");
			rawInterest = new BigDecimal("0");

			// includes already-paid debts
			// for every debt that a user has entered
			boolean firstInLine = true; // cleared once the first non-fixed debt gets the surplus
			// Walks the debts in plan order, so each month's list has one entry per debt whether
			// or not it still has a balance.
			for (int j = 0; j < debtPayoffHelper.indName.length; j++) {

				// setup current debt
				StringBuilder strLog = new StringBuilder();
				strLog.append("[").append(debtPayoffHelper.indName[j]).append(" ").append(monthName).append("] ");

				// new bucket
				PlannerMonthDebt debtEntry = new PlannerMonthDebt();

				//------------------------------------------------------------------------------------------------
				// use the custom override as payment if one exists

				CustomAdjustment temp_cp = getCustomPayment(debtPayoffHelper.indDebtId[j], (startingMonth - 1), new BigDecimal(debtPayoffHelper.indPay[j].doubleValue()));

				// The lookup uses startingMonth - 1 because getCustomPayment adds the 1-based
				// current month to a 0-based Calendar field; the offsets cancel, so it reads the
				// same calendar month this loop labels. A non-expense adjustment becomes this
				// month's payment, already combined with indPay unless it replaces it in full.
				if (temp_cp != null && temp_cp.is_expense == 0){
					isCustomPayment = true;
					debtEntry.isCustomPayment = isCustomPayment;
					debtEntry.addedExpense = "";
					tempPaymentAmount = new BigDecimal(temp_cp.amount);

					// A persistent adjustment also becomes the base payment indPay[j] for all
					// later months, whereas a non-persistent one lasts only this month.
					if(isCustomPaymentPersistent(debtPayoffHelper.indDebtId[j], (startingMonth - 1)))
						debtPayoffHelper.indPay[j] = tempPaymentAmount;

				}else{
					// An expense adds raw_amount to the balance before payment and interest are
					// worked out, and the payment stays the planned indPay[j]. Example: balance
					// 1,000 with a 200 expense charges this month's interest on 1,200.
					if (temp_cp != null && temp_cp.is_expense == 1) {

						// an expense is added to the balance for this month
						debtPayoffHelper.indBal[j] = new BigDecimal(temp_cp.raw_amount).add(debtPayoffHelper.indBal[j]);
						isCustomPayment = true;
						debtEntry.isCustomPayment = isCustomPayment;
						debtEntry.addedExpense = DebtPlanner.getCurrencyFormat(mContext, temp_cp.raw_amount);
					} else {

						isCustomPayment = false;
						debtEntry.isCustomPayment = isCustomPayment;
						debtEntry.addedExpense = "";
					}

					tempPaymentAmount = debtPayoffHelper.indPay[j];
				}

				//------------------------------------------------------------------------------------------------
				// CHECK TO SEE IF IT GETS A PAYMENT (is over $0)
				// set indicator of whether to pay
				isPayedOff = false;

				// Only in the pass labelled with the current month (startingMonth 0). If the
				// ledger has a Cleared, Pending or Reconciled Payment since the first of the month
				// to a payee named exactly like this debt, the debt gets no payment and no
				// interest, its balance is unchanged and its entry reads PAID.
				if( startingMonth == 0 && getLedgerPaymentCountThisMonth(debtPayoffHelper.indName[j]) > 0)
				{
					// already paid through the ledger this month
					getsPayment = false;
					tempPaymentAmount = BigDecimal.ZERO;
					debtEntry.payment = "PAID";
				}else{

					// normal payment calculations
					if (debtPayoffHelper.indBal[j].compareTo(BigDecimal.ZERO) > 0) {

						// first non-fixed debt receives the surplus
						if (debtPayoffHelper.indBal[j].compareTo(BigDecimal.ZERO) > 0 && firstInLine) {

							// Only a non-fixed debt takes the surplus and clears firstInLine. A
							// fixed debt ahead of it keeps its own payment and still passes
							// through the payoff check below.
							if (debtPayoffHelper.indFixed[j] == 0) {

								if (!isCustomPayment) {

									// When the planned payment already exceeds the balance, the
									// base is capped at the balance before the surplus is added.
									// Example: balance 100, payment 150 and surplus 40 give 140,
									// which pays 100 and carries 40 forward.
									if (tempPaymentAmount .compareTo(debtPayoffHelper.indBal[j]) > 0) {
										tempPaymentAmount  = debtPayoffHelper.indBal[j].add(debtPayoffHelper.surplus);
									} else {
										// Example: balance 500, payment 100 and surplus 450 give
										// 550; the check below pays 500 and carries 50 to the next
										// debt.
										tempPaymentAmount  = tempPaymentAmount.add(debtPayoffHelper.surplus);
									}
								}

								firstInLine = false;
							}



							// Any excess over the balance becomes the surplus for the debts after
							// this one. A payment that falls short on a non-fixed debt uses up the
							// surplus, while a fixed debt leaves it untouched.
							if (tempPaymentAmount .compareTo(debtPayoffHelper.indBal[j]) >= 0) {
								// if this payment will pay it off
								debtPayoffHelper.surplus = tempPaymentAmount.subtract(debtPayoffHelper.indBal[j]);
								tempPaymentAmount = debtPayoffHelper.indBal[j];

								isPayedOff = true;
							}else {
								// a payment will not pay it off
								if (debtPayoffHelper.indFixed[j] == 0)
									debtPayoffHelper.surplus = BigDecimal.ZERO;
								isPayedOff = false;
							}
							getsPayment = true;

							debtEntry.payment = DebtPlanner.getCurrencyFormat(mContext, tempPaymentAmount.doubleValue());

							//now pay the rest
						}else if (debtPayoffHelper.indBal[j].compareTo(BigDecimal.ZERO) > 0  && !firstInLine)
						{
							// In a snowball plan, a non-fixed debt without a custom payment that
							// is behind the first one gets the surplus plus indPayRatio[j] times
							// its balance. A result of zero or less stays 0; anything else is
							// raised to at least the minimum. Example: surplus 0, ratio 0.02,
							// balance 2,000 and minimum 50 give 40, raised to 50.
							if(debtPayoffHelper.hasSnowball && debtPayoffHelper.indFixed[j] == 0 && !isCustomPayment)
							{
								tempPaymentAmount  = debtPayoffHelper.surplus.add(debtPayoffHelper.indPayRatio[j].multiply(debtPayoffHelper.indBal[j], debtPayoffHelper.mc));

								if(tempPaymentAmount .compareTo(BigDecimal.ZERO) <= 0)
									tempPaymentAmount  = BigDecimal.ZERO;
								else if(tempPaymentAmount .compareTo(debtPayoffHelper.indMinPay[j]) < 0)
									tempPaymentAmount  = debtPayoffHelper.indMinPay[j];

							}else{

								// Without a snowball the surplus is stacked on the planned
								// payment; fixed debts and custom payments keep their amounts.
								if(debtPayoffHelper.indFixed[j] == 0 && !isCustomPayment){
									tempPaymentAmount  = tempPaymentAmount.add(debtPayoffHelper.surplus);
								}

							}

							isPayedOff = false;

							// Surplus is recalculated only if some was present, so a debt paid off
							// by its own payment alone carries nothing forward here, unlike the
							// first-in-line branch.
							if (tempPaymentAmount .compareTo(debtPayoffHelper.indBal[j]) >= 0) {
								// if this payment will pay it off
								if(debtPayoffHelper.surplus.compareTo(BigDecimal.ZERO) > 0){
									debtPayoffHelper.surplus = tempPaymentAmount.subtract(debtPayoffHelper.indBal[j]);
								}

								tempPaymentAmount = debtPayoffHelper.indBal[j];
								isPayedOff = true;
							}else{
								debtPayoffHelper.surplus = BigDecimal.ZERO; // a payment will not pay it off, so no surplus
							}

							getsPayment = true;

							debtEntry.payment = DebtPlanner.getCurrencyFormat(mContext, tempPaymentAmount.doubleValue());

						}else{
							//DONE!
							getsPayment = false;
						}
					} else {

						// record the month the debt was paid off
						if (!payOffDates.containsKey(debtPayoffHelper.indName[j])) {
							// Reached in the first month whose pass finds the balance already at
							// zero, so the label is the month after the final payment. A debt that
							// reaches zero in the last simulated month gets no entry, because the
							// loop stops before another pass.
							payOffDates.put(debtPayoffHelper.indName[j], monthName);
						}

						getsPayment = false;
						tempPaymentAmount = BigDecimal.ZERO;
						debtPayoffHelper.indBal[j] = BigDecimal.ZERO;
						debtEntry.payment = DebtPlanner.getCurrencyFormat(mContext, tempPaymentAmount.doubleValue());
					}
				}

				// Adds the payment after capping at the balance, so the month total is the amount
				// actually applied.
				totalPaymentsForMonth = totalPaymentsForMonth.add(tempPaymentAmount);

				//------------------------------------------------------------------------------------------------
				// CALCULATE INTEREST

				if (getsPayment) {

					// calculate monthly interest, using the promo rate while it lasts
					if ((debtPayoffHelper.indSTime[j] > 0) && (startingMonth <= debtPayoffHelper.indSTime[j])) {

						// The promo rate applies while startingMonth is no more than indSTime, so
						// with indSTime 6 the passes with startingMonth 1 to 6 use indSRate.
						// Interest is monthly, on the balance before this payment: 18% on 1,000
						// gives 0.18 / 12 × 1,000 = 15.
						rawInterest = (debtPayoffHelper.indSRate[j].divide(BigDecimal.valueOf(100), debtPayoffHelper.mc))
								.divide(BigDecimal.valueOf(12), debtPayoffHelper.mc)
								.multiply(debtPayoffHelper.indBal[j], debtPayoffHelper.mc);

					} else {
						rawInterest = (debtPayoffHelper.indApr[j].divide(BigDecimal.valueOf(100), debtPayoffHelper.mc))
								.divide(BigDecimal.valueOf(12), debtPayoffHelper.mc)
								.multiply(debtPayoffHelper.indBal[j], debtPayoffHelper.mc);
					}

					// always assume interest will be paid first. even when simulating negative amortization cases,
					// we assume that the Surplus refers to additional extra funds that need to go towards principle

					// check to make sure interest is positive, not negative
					if (rawInterest.compareTo(BigDecimal.ZERO) <= 0)
					{
						// Negative rates give zero interest. Just below, a debt this payment pays
						// off also gets zero interest, because its payment was capped at the
						// balance and subtracting payment minus interest would leave the interest
						// behind as a new balance.
						rawInterest = BigDecimal.ZERO;
					}

					// if debt is finished, but we are adding a surplus amount
					// of money to it, it will balloon from the interest
					if(isPayedOff)
						rawInterest = BigDecimal.ZERO;

				} else {
					rawInterest = BigDecimal.ZERO;
				}

				//------------------------------------------------------------------------------------------------
				// SUBTRACT PAYMENT FROM BALANCE

				// take payment out of indBal
				rawBalance = debtPayoffHelper.indBal[j].subtract(tempPaymentAmount.subtract(rawInterest));
				debtPayoffHelper.indBal[j] = rawBalance; 

				//------------------------------------------------------------------------------------------------
				// LAST CATCH!
				if (debtPayoffHelper.indBal[j].compareTo(BigDecimal.ZERO) <= 0)
				{
					// An overpayment leaves zero or less; clamping it to zero is what lets the
					// next month treat the debt as paid off.
					debtPayoffHelper.indBal[j] = BigDecimal.ZERO;
					rawInterest = BigDecimal.ZERO;
				}

				// A zero payment reports no interest or principal, even though any interest was
				// already added to the balance above.
				if (tempPaymentAmount.compareTo(BigDecimal.ZERO) <= 0)
					rawInterest = BigDecimal.ZERO;

				// running tallies
				totalInterestForMonth = totalInterestForMonth.add(rawInterest);
				interestString = DebtPlanner.getCurrencyFormat(mContext, rawInterest.doubleValue());

				// Principal is the part of the payment left after interest: 100 - 15 = 85, floored
				// at zero.
				tempPrincipalAmount = tempPaymentAmount.subtract(rawInterest);

				// double check to make sure negative interest doesn't make best laid plans go awry
				if(tempPrincipalAmount.compareTo(BigDecimal.ZERO) <= 0)
					tempPrincipalAmount = BigDecimal.ZERO;

				totalPrincipalForMonth = totalPrincipalForMonth.add(tempPrincipalAmount);
				principalString = DebtPlanner.getCurrencyFormat(mContext, tempPrincipalAmount.doubleValue());


				debtEntry.balance = DebtPlanner.getCurrencyFormat(mContext, debtPayoffHelper.indBal[j].doubleValue()); // with no extras
				debtEntry.fees = interestString;
				debtEntry.principal = principalString;
				debtEntry.name = debtPayoffHelper.indName[j];
				debtEntry.debt_id = debtPayoffHelper.indDebtId[j];

				// Rebuilt from the per-debt balances so the while loop ends once all of them reach
				// zero.
				totalBalance = totalBalance.add(debtPayoffHelper.indBal[j]);

				// ADD DEBT TO MONTH TALLY
				newMonth.debtList.add(debtEntry);

			}
			//------------------------------------------------------------------------------------------------
			//DONE WITH ALL DEBTS FOR THIS MONTH
			//------------------------------------------------------------------------------------------------


			// TOTAL UP THIS MONTH
			interestString = DebtPlanner.getCurrencyFormat(mContext, totalInterestForMonth.doubleValue());
			debtPaymentString = DebtPlanner.getCurrencyFormat(mContext, totalPaymentsForMonth.doubleValue());
			principalString = DebtPlanner.getCurrencyFormat(mContext, totalPrincipalForMonth.doubleValue());
			newMonth.intTotal = interestString;
			// Records this month's interest total for getLifetimeFees.
			feeList.add(totalInterestForMonth);

			// final debt total for this month, no bells and whistles
			String balanceString = DebtPlanner.getCurrencyFormat(mContext, totalBalance.doubleValue());

			// ADD TOTAL ROW TO MONTH - ONLY FOR MULTIPLE DEBTS !
			if(getDebtCount() > 1 && !debtPayoffHelper.hasSnowball){
				// getDebtCount counts every debt row, including excluded and zero-balance ones, so
				// this summary row can appear when only one debt is in the plan. Snowball plans
				// never get it.
				PlannerMonthDebt debtEntry = new PlannerMonthDebt();
				debtEntry.payment = debtPaymentString;
				debtEntry.fees = interestString;
				debtEntry.principal = principalString;
				debtEntry.balance = balanceString;
				debtEntry.isSummary = true;
				newMonth.debtList.add(debtEntry);
			}

			totalInterestForMonth = BigDecimal.ZERO;
			totalPaymentsForMonth = BigDecimal.ZERO;
			totalPrincipalForMonth = BigDecimal.ZERO;

			newMonth.debtTotal = balanceString;

			// ADD MONTH TO LIST OF MONTHS
			newMonth.monthTotal = startingMonth;
			// monthTotal holds the startingMonth offset behind this label. The loop also stops at
			// 1000 months, so a plan whose balances never reach zero returns 1000 entries.
			monthArray.add(newMonth);

			// emergency safety valve
			if(monthArray.size() == 1000)
			{
				// shutdown!
				break;
			}

		}
		
		return monthArray;

	}

	// given a month number, give a date
	public String getDate(Context mContext, int month) {

		// month is an offset from today, 0 being the current month. The full month name ("MMMM")
		// is used with the same currency-derived locale as payoffDebt, whose labels use the short
		// "MMM", so the two strings do not compare equal.
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy", CurrencyHelper.getLocaleFromCurrencyCodeUsingPrefs(mContext));
		cal.add(Calendar.MONTH, month);

		return sdf.format(cal.getTime());

	}

	public double getLifetimeFees() {

		if(!database.isOpen())
			open();

		// Sums the monthly interest totals of the latest payoffDebt run; feeList is null until
		// payoffDebt has run.
		BigDecimal feeTotal = new BigDecimal(0);

		for(BigDecimal l : feeList){
			feeTotal = feeTotal.add(l);
		}

		// Goes through the plain decimal string to a double, so any precision beyond a double is
		// lost.
		return Double.valueOf(feeTotal.toPlainString());
	}

	public long getDebtCount() {
		if(!database.isOpen())
			open();

		// Counts every row in debt, with no exclusion or balance filter.
		long count = DatabaseUtils.queryNumEntries(database, "debt");
		return count;
	}


	// =========================================
	//	UPDATE DEBT BASED ON PAYMENT
	// =========================================


	public void makePayment(long pass_id, String new_debt_total) {
		// Overwrites the stored balance with the caller's new total; no arithmetic happens here.
		if(database == null || !database.isOpen())
			open();

		ContentValues args = new ContentValues();
		args.put("debt_total", new_debt_total);

		database.update("debt", args, "_id = " + pass_id, null);
	}

	// SET PROMO RATE REMAINING MONTHS
	public void decrementPromoTime(String new_s_time, long pass_id) {
		if(database == null || !database.isOpen())
			open();

		// Stores the given promo month count as it is; nothing is subtracted in this method.
		ContentValues values = new ContentValues();
		values.put("s_time", new_s_time);
		database.update("debt", values, "_id=" + pass_id, null);
	}


	// =========================================
	//	UPDATE NOTIFICATION DAY IF SPECIFIED
	// =========================================
	public void updateNotificationDay(long passId, String _pay_date) {
		if(!database.isOpen())
			open();

		ContentValues args = new ContentValues();
		// String.valueOf gives the same text, except that a null argument is stored as the text
		// "null".
		args.put("pay_date", String.valueOf(_pay_date));
		database.update("debt", args, "_id = " + passId, null);
	}

	// =========================================
	//	RETRIEVE DEBT NAME FROM ID
	// =========================================
	public String getDebtName(long _id) {
		// Ids of 0 or below return "No Name Found" without a query; a positive id with no matching
		// row returns "DELETED DEBT".
		if (_id > 0L) {

			if(!database.isOpen())
				open();

			String debt_name;
			String[] columns = { "debt_name" };
			String selection = "_id=" + _id;
			Cursor cursor = database.query("debt", columns, selection, null, null, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				debt_name = cursor.getString(cursor.getColumnIndex("debt_name"));

				cursor.close();
				cursor = null; // gc please

				return debt_name;
			} else {
				cursor.close();
				return "DELETED DEBT";
			}
		} else {
			return "No Name Found";
		}
	}


	//  get list of debts that will NOT be included in payoff calculations
	 
	public List<String> getDebtsNotIncluded(Context mContext){

		// Returns, as strings, the ids of debts whose do_not_include_<id> preference is true.
		// Callers comma-join the list into NOT IN clauses. It loads all debts through getAllDebt.
		if(!database.isOpen())
			open();


		List<String> debtList = new ArrayList<>();

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

		List<Debt> debts = getAllDebt();
		for(Debt debt : debts){
			String key = String.valueOf(debt.getId());

			if(sharedPrefs.getBoolean("do_not_include_" + key, false))
			{
				// not included
				debtList.add(key);
			}
		}

		return debtList;

	}

	/**
	 * Splits legacy "payment|min:minimum" values into the payment and min_payment columns
	 */
	static void cleanUpPayments(SQLiteDatabase database) {

		// Uses the database passed in rather than this instance's handle, and reads every row
		// before writing, so the cursor is closed before any update. Example: "150|min:75" becomes
		// payment "150" and min_payment "75"; values without the marker are left alone.
		List<Debt> debts = new ArrayList<>(); 
		Cursor cursor = database.query("debt", null, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Debt debt = cursorToDebt(cursor);
			debts.add(debt);
			cursor.moveToNext();
		}

		cursor.close();

		for (Debt debt : debts) {
			String payment = debt.getPayment();
			// split takes a regex, so the pipe is escaped to match a literal "|min:".
			String[] paymentArr = payment.split("\\|min:");
			if (paymentArr.length > 1) {
				String paymentStr = paymentArr[0];
				String minPaymentStr = paymentArr[1];

				ContentValues args = new ContentValues();
				args.put("min_payment", minPaymentStr);
				args.put("payment", paymentStr); 

				int result = database.update("debt", args, "_id=" + debt.getId(), null);
				Log.i(TAG, "Cleaning up debt (debt_name) with Minimum Payment: " + minPaymentStr + ", and Payment: " + paymentStr + ". Result is " + result);
			}
		}
	}

	// ======================================================
	//	CUSTOM PAYMENTS
	// ======================================================

	private static CustomAdjustment cursorToCustomPayments(Cursor cursor) {
		// Reads by position in allCustomPaymentColumns order; debt_id comes from the id column.
		CustomAdjustment cp = new CustomAdjustment();
		cp.id = cursor.getLong(0);
		cp.debt_id = cursor.getInt(1);
		cp.month = cursor.getString(2);
		cp.amount = cursor.getDouble(3);
		cp.persistent = cursor.getInt(4);
		cp.replace_in_full = cursor.getInt(5);
		cp.timestamp = cursor.getLong(6);
		cp.is_expense = cursor.getInt(7);
		return cp;
	}

	/**
	 * Checks whether the custom payment for a debt in the given payoff month is persistent
	 *
	 * @param passID debt ID, passed from dblist
	 * @param payoffMonth numeric amount of months, used to compare below
	 * @return true if a persistent custom payment exists for that month
	 */
	@SuppressLint("SimpleDateFormat")
	boolean isCustomPaymentPersistent(long passID, int payoffMonth) {

		// A row stored under the plain month counts only if its persistent column is 1. A row
		// stored under the month with " | p" appended counts whatever its persistent value.
		boolean isPersistent = false;

		// The 1-based month number is added to a 0-based Calendar field, so payoffMonth 0 lands on
		// next month: in March, MONTH becomes 3, which is April. Calendar is lenient, so in
		// December the value 12 rolls over to January of the next year.
		int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;

		// month to look up, e.g. Jul 2014
		Calendar now = Calendar.getInstance(); 
		// English locale, so stored month strings must be in this English "MMM yyyy" form to
		// match, whatever the device locale.
		DateFormat dateFormat = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH);
		now.set(Calendar.MONTH, currentMonth + payoffMonth);
		// Setting the day to 1 stops a date such as the 31st from spilling into the following
		// month when the target month is shorter.
		now.set(Calendar.DATE, 1);
		String monthToCheck = dateFormat.format(now.getTime());

		if(!database.isOpen())
			open();

		String query = "SELECT payment, persistent FROM custom_payments"
				+ " WHERE id = ? and month = ? LIMIT 1 "; // don't need timestamp because it should be limited by month/id hopefully

		Cursor cursor = database.rawQuery(query, new String[] {String.valueOf(passID), monthToCheck});
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			int _persist = cursor.getInt(cursor.getColumnIndex("persistent"));
			if (_persist == 1) {
				cursor.close();
				return true;
			}
		} 
		cursor.close();

		query = "SELECT payment, persistent FROM custom_payments"
				+ " WHERE id = ? and month = ? LIMIT 1 "; // don't need timestamp because it should be limited by month/id hopefully

		Cursor cursor2 = database.rawQuery(query, new String[] {String.valueOf(passID), monthToCheck+" | p"});
		
		if (cursor2.getCount() > 0) {
			isPersistent = true;
		}
		cursor2.close();
		
		return isPersistent;
	}

	/** 
	 * Reset (delete) custom payments for debt
	 * @param passID debt ID
	 */
	private void deleteCustomPaymentByDebt(long passID) {

		// The id column holds the debt id, so this removes all adjustments for that debt.
		if(!database.isOpen())
			open();

		database.delete("custom_payments", "id=" + passID, null);
	}

	/** 
	 * check to see if record already exists, add if it doesn't
	 * @param newCP custom payment to add
	 * @return new row ID, or 0 if one already exists
	 */
	public long createCustomPayment(CustomAdjustment newCP) {

		// Returns 0 when a row with the same debt and exact month string exists, otherwise the new
		// row id (or -1 if the insert fails). The timestamp is set only here; updates do not
		// change it.
		if(!database.isOpen())
			open();

		if( checkForExistingCustomPayment(newCP) )
			return 0;

		long currentTimeStamp = System.currentTimeMillis() / 1000;

		ContentValues values = new ContentValues();
		values.put("id", newCP.debt_id);
		values.put("month", newCP.month);
		values.put("persistent", newCP.persistent);
		values.put("payment", newCP.amount);
		values.put("replace_in_full", newCP.replace_in_full);
		values.put("timestamp", currentTimeStamp);
		values.put("is_expense", newCP.is_expense);

		Log.d(TAG, "Is expense? " + newCP.is_expense);
		Log.d(TAG, "Is expense? test ");

		return database.insert("custom_payments", null,
				values);
	}

	/** 
	 * Prevent duplicate independent overrides from being created for same month for same debt id
	 */
	private boolean checkForExistingCustomPayment(CustomAdjustment newCP){
		// Exact string match, so "Jul 2014" and the same month with " | p" appended count as
		// different months here.
		if(!database.isOpen())
			open();

		String query = "SELECT * FROM custom_payments WHERE id = ? and month = ?";

		Cursor c = database.rawQuery(query, new String[] { String.valueOf(newCP.debt_id), String.valueOf(newCP.getMonth()) });

		boolean exists = c.getCount() > 0;
		c.close();

		return exists;

	}

	/**
	 * update existing custom payment
	 * @param cp custom payment to update
	 * @param checkForExisting skip the update if one already exists for that debt and month
	 */
	public int updateCustomPayment(CustomAdjustment cp, boolean checkForExisting) {
		// With checkForExisting, returns 0 without writing if any row with the same debt and month
		// exists, this row included, so an update that keeps the month is skipped. Otherwise
		// returns the number of rows updated by _id.
		if(!database.isOpen())
			open();

		if(checkForExisting && checkForExistingCustomPayment(cp))
			return 0;

		ContentValues values = new ContentValues();
		values.put("id", cp.debt_id);
		values.put("payment", cp.amount);
		values.put("replace_in_full", cp.replace_in_full);
		values.put("persistent", cp.persistent);
		values.put("month", cp.month);
		values.put("is_expense", cp.is_expense);

		return database.update("custom_payments", values, "_id=" + cp.id, null);
	}

	/**
	 * delete a custom payment by its id
	 * @param passRowId record id
	 */
	public void deleteCustomPayment(long passRowId){
		// Deletes by row _id, not by debt id.
		if(!database.isOpen())
			open();

		database.delete("custom_payments", "_id=" + passRowId, null);
	}

	/**
	 * cleans out custom payments for months before last month
	 */
	@SuppressLint("SimpleDateFormat")
	public void deleteOldCustomPayments(){

		// The cut-off is the first day of last month: formatting to "MMM yyyy" and parsing it back
		// drops the day. Example: any day in March gives 1 Feb, so January and older rows go and
		// February stays.
		int currentMonth = Calendar.getInstance().get(Calendar.MONTH);


		final Calendar now = Calendar.getInstance(); 
		DateFormat dateFormat = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH);
		now.set(Calendar.MONTH, currentMonth);
		now.add(Calendar.MONTH, -1); // set cut-off at last month, so user has chance to undo a custom payment
		String cutoff_month = dateFormat.format(now.getTime());

		Date cutoff_date = null;

		try {
			cutoff_date = dateFormat.parse(cutoff_month);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// run through list
		if(!database.isOpen())
			open();

		Cursor cursor = database.query("custom_payments", allCustomPaymentColumns, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			CustomAdjustment cp = cursorToCustomPayments(cursor);
			// remove overrides older than the cut-off month
			try {
				// DateFormat.parse reads from the start and ignores trailing text, so months
				// stored with a suffix are judged by their date part. A row whose month fails to
				// parse is kept and the error is printed.
				Date checkme = dateFormat.parse(cp.getMonth());
				if (checkme.before(cutoff_date)) {
					database.delete("custom_payments", "_id=" + cp.id, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			cursor.moveToNext();
		}

		cursor.close();
	}

	/**
	 * Lists all custom overrides
	 *
	 * @return			custom payments ordered by debt id and month
	 */
	public List<CustomAdjustment> getCustomPayments(){

		if(!database.isOpen())
			open();

		List<CustomAdjustment> CPList = new ArrayList<>();

		// Sorted by debt id, then by month as text, which is alphabetical rather than by date:
		// "Apr 2015" sorts before "Jan 2014".
		Cursor cursor = database.query("custom_payments", allCustomPaymentColumns, null, null, null, null, "id, month");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			CustomAdjustment cp = cursorToCustomPayments(cursor);
			CPList.add(cp);
			cursor.moveToNext();
		}

		cursor.close();
		return CPList;
	}

	// ------------------------------------------
	// [ CHECK FOR SET CUSTOM PAYMENT]
	// ------------------------------------------

	/**
	 * Returns the custom payment for a debt and month, its amount added to the given payment
	 * unless it replaces it in full; null if there is none
	 *
	 * @param passID debt ID, passed from dblist
	 * @param payoffMonth numeric amount of months, used to compare below
	 * 
	 */
	@SuppressLint("SimpleDateFormat")
	public CustomAdjustment getCustomPayment(long passID, int payoffMonth, BigDecimal debtMin) {

		// Finds one row for the debt in the target month, stored either plain or with " | p"
		// appended. Example: raw 50, replace_in_full 0, debtMin 200 gives amount 250; with
		// replace_in_full 1 it gives 50. raw_amount keeps 50 either way, and payoffDebt adds it to
		// the balance for expenses.
		CustomAdjustment overrides_exist = null;

		int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;

		// month to look up, e.g. Jul 2014
		final Calendar now = Calendar.getInstance(); 
		DateFormat dateFormat = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH);
		now.set(Calendar.MONTH, currentMonth + payoffMonth);
		now.set(Calendar.DATE, 1);
		String monthToCheck = dateFormat.format(now.getTime());

		if(!database.isOpen())
			open();

		String query = "SELECT * FROM custom_payments"
				+ " WHERE id = ? and (month = ? OR month = ?) LIMIT 1 "; // don't need timestamp because it should be limited by month/id hopefully
		// LIMIT 1 keeps the count at 0 or 1; if both a plain and a suffixed row exist, whichever
		// SQLite returns first is used.
		Cursor cursor = database.rawQuery(query, new String[] {String.valueOf(passID), monthToCheck, monthToCheck + " | p"});

		if(cursor.getCount() == 0){
			cursor.close();
			overrides_exist = null;

		}else if(cursor.getCount() == 1){
			cursor.moveToFirst();//should only return one

			// Only persistent, amount, raw_amount and is_expense are set on the returned object;
			// the row id, debt id and month are not.
			overrides_exist = new CustomAdjustment();

			overrides_exist.persistent = cursor.getInt(cursor.getColumnIndex("persistent"));

			int replace_in_full = cursor.getInt(cursor.getColumnIndex("replace_in_full"));

			double amount = cursor.getDouble(cursor.getColumnIndex("payment"));
			BigDecimal raw_amount = new BigDecimal(amount);
			BigDecimal actual_amount;
			if(replace_in_full == 1){
				actual_amount = raw_amount;
			}else{
				actual_amount = raw_amount.add(debtMin);

			}

			overrides_exist.amount = actual_amount.doubleValue();
			overrides_exist.raw_amount = amount;

			overrides_exist.is_expense = cursor.getInt(cursor.getColumnIndex("is_expense"));

			Log.wtf(TAG, "amount: " + amount);

			Log.wtf(TAG, "dbRawAmount: " + raw_amount);
			Log.wtf(TAG, "dbActualAmount: " + actual_amount);
			cursor.close();

		}


		return overrides_exist;
	}


	// ======================================================
	//	LEDGER ACCOUNTS
	// ======================================================
	private static LedgerAccount cursorToLedgerAccounts(Cursor cursor) {
		// Reads by position in allLedgerAccountColumns order.
		long id = cursor.getLong(0);

		double balance = cursor.getDouble(1);
		String create_date = cursor.getString(2);
		String name = cursor.getString(3);
		String profile = cursor.getString(4);
		String type = cursor.getString(5);

		return new LedgerAccount(id, balance, create_date, name, profile, type);
	}

	// ======================================================
	//	LEDGER
	// ======================================================
	private Ledger cursorToLedger(Cursor cursor, double account_balance) {
		// account_balance is the running balance the caller worked out for this row; it is not
		// read from the cursor.
		long id = cursor.getLong(0);

		String payee = cursor.getString(1);
		String status = cursor.getString(2);
		double amount = cursor.getDouble(3);
		long check_num = cursor.getLong(4);
		String memo = cursor.getString(5);
		String category = cursor.getString(6);
		String type = cursor.getString(7);
		int account_id_int = cursor.getInt(8);
		String transaction_date = cursor.getString(9);
		String create_date = cursor.getString(10);


		return new Ledger(id, payee, status, amount, check_num, memo, 
				category, type, account_id_int, transaction_date, create_date, account_balance);
	}

	// ======================================================
	//	SOME METHODS
	// ======================================================
	public double updateLedger(long rowId, String payee, String status, String amount, int check_num, 
			String memo, String category, String type, String transaction_date, long account_id, boolean mathTime, double mathDifference){
		// Writes every field of the row. Only when mathTime is true does it move the account
		// balance by the new amount minus mathDifference. Deposit: 1,000 + 150 - 100 = 1,050;
		// Payment: 1,000 - (150 - 100) = 950; any other type sets 0. When mathTime is false, the
		// stored balance is returned unchanged.
		if(!database.isOpen())
			open();

		ContentValues values = new ContentValues();
		values.put("payee_name", payee);
		values.put("status", status);
		values.put("amount", amount);
		values.put("check_num", check_num);
		values.put("memo", memo);
		values.put("category", category);
		values.put("type", type);
		values.put("account_id", account_id);
		values.put("transaction_date", transaction_date);

		database.update("ledger", values, "_id=" + rowId, null);

		// ------------- LEDGER BALANCE MATH
		//update balance of ledger account
		double accountBalance = getAccountBalance(account_id);

		if(mathTime){
			// apply the change between new amount and previous amount
			if(type.equals("Deposit")){
				accountBalance = accountBalance + Double.parseDouble(amount) - mathDifference;

			}else if(type.equals("Payment")){
				accountBalance = accountBalance - (Double.parseDouble(amount) - mathDifference);

			}else{
				// other types reset the balance
				accountBalance = 0;
			}
			//UPDATE
			updateLedgerAccountBalance(String.valueOf(accountBalance), account_id); 

		}

		return accountBalance; 
	}

	// add a new ledger account
	public void addNewLedgerAccount(String name_string, String type, 
			double start_amt){

		// do insert
		if(!database.isOpen())
			open();

		// start_amt is the opening balance; profile is always 'default' and create_date is in
		// seconds.
		String stmt = "INSERT INTO ledger_accounts (name, type, balance, profile, create_date) values (?, ?, ?, 'default', ?)";

		database.execSQL(stmt, new Object[] { name_string, type, start_amt, System.currentTimeMillis() / 1000 });

	}

	// add a new ledger ROW
	public double addNewLedgerRow(long account_id_long, String payee_name, String amount, 
			long transaction_date, String memo, String check_num_string, String type, 
			String status, String category){

		// do insert
		if(!database.isOpen())
			open();

		// Inserts the row, then applies its amount to the account balance: Deposit adds and
		// Payment subtracts, so 200 plus a "50" deposit gives 250. Any other type sets the balance
		// to 0. amount is parsed only after the insert, so a non-numeric amount throws with the
		// row already stored.
		String stmt = "INSERT INTO ledger (account_id, create_date, payee_name, amount, check_num, memo, category, type, status, transaction_date) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		database.execSQL(stmt, new Object[] { account_id_long, System.currentTimeMillis() / 1000, payee_name, amount,
				check_num_string, memo, category, type, status, transaction_date });
		double accountBalance = getAccountBalance(account_id_long);

		if(type.equals("Deposit")){
			accountBalance = accountBalance + Double.parseDouble(amount);

		}else if(type.equals("Payment")){
			accountBalance = accountBalance - Double.parseDouble(amount);

		}else{
			// other types reset the balance
			accountBalance = 0;
		}

		ContentValues args = new ContentValues();
		args.put("balance", accountBalance);

		database.update("ledger_accounts", args, "_id = " + account_id_long, null);

		return accountBalance; 

	}

	// delete a ledger account
	public void deleteLedgerAccount(long rowID){
		// Removes the account and then every ledger row that points to it.
		if(!database.isOpen())
			open();

		database.delete("ledger_accounts", "_id=" + rowID, null);
		database.delete("ledger", "account_id=" + rowID, null);

	}

	/**
	 * This takes an account ID and returns balance
	 * @param pass_id
	 * @return account balance
	 */
	public double getAccountBalance(long pass_id){

		// Returns 0 for an id of 0 or below, or when no account has that id.
		if (pass_id > 0L) {

			if(!database.isOpen())
				open();

			double balance;
			String[] columns = {"balance"};
			String selection = "_id=" + pass_id;
			Cursor cursor = database.query(true, "ledger_accounts", columns, selection, null, null, null, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				balance = cursor.getDouble(cursor.getColumnIndex("balance"));
				cursor.close();
				return balance;
			} else {
				cursor.close();
				return 0;
			}
		} else {
			return 0;
		}

	}

	// delete an item added to a ledger
	public double deleteLedger(long rowID, String type, double amount, long account_id){
		// Reverses the row's effect using the type and amount the caller passes, not values read
		// from the deleted row. Deleting a Payment of 40 from 500 gives 540, a Deposit gives 460,
		// and any other type sets 0.
		if(!database.isOpen())
			open();

		double accountBalance;

		database.delete("ledger", "_id = " + rowID, null);
		accountBalance = getAccountBalance(account_id);
		// then update this...
		if(type.equals("Payment")){
			// deleting a payment, add it back into balance
			accountBalance = accountBalance + amount;

		}else if(type.equals("Deposit")){
			// deleting a deposit, take it out of balance
			accountBalance = accountBalance - amount;

		}else{
			accountBalance = 0;
		}

		updateLedgerAccountBalance(String.valueOf(accountBalance), account_id);

		return accountBalance;

	}

	public void updateLedgerAccountBalance(String balance, long rowId){
		if(!database.isOpen())
			open();

		ContentValues values = new ContentValues();
		// The balance is stored as the string given; callers pass String.valueOf of a double.
		values.put("balance", balance);

		database.update("ledger_accounts", values, "_id = " + rowId, null);
	}

	public void updateLedgerName(long rowId, String new_name) {

		if(!database.isOpen())
			open();

		ContentValues values = new ContentValues();
		values.put("name", new_name);

		database.update("ledger_accounts", values, "_id = " + rowId, null);
	}

	/**
	 * This function returns all ledger accounts
	 */
	public List<LedgerAccount> getLedgerAccounts() {

		if(!database.isOpen())
			open();

		List<LedgerAccount> LAList = new ArrayList<>();

		// Oldest account first, by _id.
		Cursor cursor = database.query("ledger_accounts", allLedgerAccountColumns, null, null, null, null, "_id ASC");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			LedgerAccount LA = cursorToLedgerAccounts(cursor);
			LAList.add(LA);
			cursor.moveToNext();
		}

		cursor.close();
		return LAList;
	}

	/**
	 * This checks for whether ledger accounts exist yet
	 * @return number of ledger accounts
	 */
	public long getLedgerAccountCount() {

		if(!database.isOpen())
			open();

		long count = DatabaseUtils.queryNumEntries(database, "ledger_accounts");
		return count;
	}

	// ledger rows for an account, with the running balance and totals
	public List<Ledger> getLedger(long account_id, int limit, String filter) {
		// A limit of 0 asks for at most 100 rows; any other value sends an empty limit, so every
		// matching row comes back.
		if(!database.isOpen())
			open();

		List<Ledger> ledgerList = new ArrayList<>();

		String filterString = "";
		String args[];
		String limitString = "";

		if(limit == 0)
			limitString = "100";

		if(filter.length() > 0){
			String wildcard_filter = "%" + filter + "%";
			// filter must be non-null. Non-empty text matches anywhere in payee, memo or category,
			// and any % or _ in it acts as a LIKE wildcard.
			filterString = " AND (payee_name LIKE ? OR memo LIKE ? OR category LIKE ? )";
			args = new String[] {String.valueOf(account_id), wildcard_filter, wildcard_filter, wildcard_filter};
		}else{
			args = new String[] { String.valueOf(account_id) };
		}

		// Newest first by the local calendar day of transaction_date, which is read as Unix
		// seconds. Within a day, type DESC puts Payment before Deposit, then the higher _id comes
		// first.
		Cursor cursor = database.query("ledger", allLedgerColumns, "account_id= ? " + filterString, args, null, null, "date(transaction_date, 'unixepoch', 'localtime') DESC, type DESC, _id DESC", limitString);

		cursor.moveToFirst();

		// start from the current account balance and walk backwards
		double ledger_balance = getAccountBalance(account_id);
		// The totals stay in the public fields for the caller and cover only the rows returned, so
		// with the 100-row limit older rows are not counted.
		ledgerMinusTotal = 0;
		ledgerPlusTotal = 0;
		double _amount;
		String ledger_tx_type;

		while (!cursor.isAfterLast()) {

			// update new Ledger with balance
			Ledger ledger = cursorToLedger(cursor, ledger_balance);

			// continue on to update total
			_amount = cursor.getDouble(cursor.getColumnIndex("amount"));
			ledger_tx_type = cursor.getString(cursor.getColumnIndex("type"));

			if(ledger_tx_type.equals("Payment")){
				ledger_balance = ledger_balance + _amount;

				ledgerMinusTotal = ledgerMinusTotal + _amount;
			}else if(ledger_tx_type.equals("Deposit")){
				ledger_balance = ledger_balance - _amount;

				ledgerPlusTotal = ledgerPlusTotal + _amount;
			}

			ledgerList.add(ledger);
			cursor.moveToNext();
		}

		cursor.close();
		return ledgerList;
	}

	// distinct non-empty payee names
	public List<String> getAllPayeeNames() {
		if(!database.isOpen())
			open();

		// DISTINCT removes repeats; empty names are then skipped in the loop.
		String sqlStatement = "SELECT DISTINCT payee_name FROM ledger ORDER BY payee_name ASC ";

		Cursor cursor = database.rawQuery(sqlStatement, null);

		List<String> ledgerList = new ArrayList<>();

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String payee_name = cursor.getString(cursor.getColumnIndex("payee_name"));
			if( !payee_name.equals("") )
				ledgerList.add(payee_name);

			cursor.moveToNext();
		}

		cursor.close();
		return ledgerList;
	}

	// category, amount and memo of the latest ledger row with a matching payee
	public List<String> getMatchingLedgerItems(String payee) {
		// Returns category, amount and memo of the newest row (highest _id) whose payee contains
		// the text. When nothing matches it returns a single empty string, so callers must check
		// the size before reading index 1 or 2.
		List<String> returnList = new ArrayList<>();

		if(!database.isOpen())
			open();

		String sqlStatement = "SELECT category, amount, memo FROM ledger "
				+ "WHERE payee_name LIKE ?  ORDER BY _id DESC LIMIT 1";

		Cursor cursor = database.rawQuery(sqlStatement, new String[] { "%" + payee + "%" });
		if (cursor.getCount() == 0) {
			cursor.close();

			returnList.add("");

		} else {
			cursor.moveToFirst();
			String category = cursor.getString(cursor.getColumnIndex("category"));
			String amount = cursor.getString(cursor.getColumnIndex("amount"));
			String memo = cursor.getString(cursor.getColumnIndex("memo"));

			returnList.add(category);
			returnList.add(amount);
			returnList.add(memo);

			cursor.close();

		}

		return returnList;
	}

	// distinct non-empty ledger amounts
	public List<String> getAllSameAmounts() {
		if(!database.isOpen())
			open();

		// The leading true makes this a DISTINCT query, ordered by the amount column.
		Cursor cursor = database.query(true, "ledger", new String[] { "amount" }, null, null, null, null, "amount", null);

		List<String> returnList = new ArrayList<>();

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String amount = cursor.getString(cursor.getColumnIndex("amount"));
			if( !amount.equals("") )
				returnList.add(amount);
			cursor.moveToNext();
		}

		cursor.close();
		return returnList;
	}

	// distinct non-empty ledger memos
	public List<String> getAllSameMemos() {
		if(!database.isOpen())
			open();

		Cursor cursor = database.query(true, "ledger", new String[] { "memo" }, null, null, null, null, "memo", null);

		List<String> returnList = new ArrayList<>();

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String memo = cursor.getString(cursor.getColumnIndex("memo"));
			if( !memo.equals("") )
				returnList.add(memo);
			cursor.moveToNext();
		}

		cursor.close();
		return returnList;
	}

	public List<String> getLedgerAccountNames() {
		if(!database.isOpen())
			open();

		// Only accounts of type 'Checking', distinct and sorted by name.
		Cursor cursor = database.query(true, "ledger_accounts", new String[] { "name" }, "type = 'Checking'", null, null, null, "name", null);

		List<String> returnList = new ArrayList<>();

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String name = cursor.getString(cursor.getColumnIndex("name"));
			if( !name.equals("") )
				returnList.add(name);
			cursor.moveToNext();
		}

		cursor.close();
		return returnList;
	}

	public int getAccountIdFromName(String account_name) {

		if(!database.isOpen())
			open();

		// First Checking account with exactly this name; returns 0 when none matches.
		Cursor cursor = database.query("ledger_accounts", new String[] { "_id" }, "name= ? AND type = 'Checking'", new String[] { account_name }, null, null, null, "1");
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			int account_id = cursor.getInt(cursor.getColumnIndex("_id"));
			cursor.close();
			return account_id;
		} else {
			cursor.close();
			return 0;
		}

	}

	public void updateLedgerStatus(String status, long rowId){
		if(!database.isOpen())
			open();

		ContentValues values = new ContentValues();
		values.put("status", String.valueOf(status));

		database.update("ledger", values, "_id = " + rowId, null);

	}

	// UPDATES LEDGER TRANSACTION DATE
	public void updateLedgerDate(String new_date, long rowId){
		if(!database.isOpen())
			open();

		ContentValues values = new ContentValues();
		// Stored as given. getLedger orders rows with date(transaction_date, 'unixepoch', ...), so
		// the value should be Unix seconds.
		values.put("transaction_date", new_date);

		database.update("ledger", values, "_id = " + rowId, null);

	}

	// transfer as a payment from one account and a deposit into the other
	public void doTransfer(long account_id_from, String ledger_credit, long account_id_to, String ledger_debit, String amount){

		// Writes two Cleared rows with payee "Transfer" and the same timestamp: a Payment on the
		// source account (category ledger_debit) and a Deposit on the target (category
		// ledger_credit). Each adjusts its own balance through addNewLedgerRow, so moving "100"
		// from 500 to 50 leaves 400 and 150.
		long currentTimestamp = Calendar.getInstance().getTimeInMillis() / 1000;

		addNewLedgerRow(account_id_from, "Transfer", amount, currentTimestamp, 
				"", "", "Payment", "Cleared", ledger_debit);
		addNewLedgerRow(account_id_to, "Transfer", amount, currentTimestamp, 
				"", "", "Deposit", "Cleared", ledger_credit);

	}

	public List<String> getUsedCategories(){

		List<String> returnMe = new ArrayList<String>();

		if(!database.isOpen())
			open();

		// Every distinct category, with no filter for empty values.
		String sqlStatement = "SELECT DISTINCT category FROM ledger ";

		Cursor cursor = database.rawQuery(sqlStatement, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String category = cursor.getString(cursor.getColumnIndex("category"));
			returnMe.add(category);
			cursor.moveToNext();
		}
		cursor.close();

		return returnMe;

	}

	// number of ledger payments to this payee since the start of this month
	private int getLedgerPaymentCountThisMonth(String debt_name) {

		// Counts this month's Payment rows whose payee equals the debt name exactly (no LIKE) and
		// whose status is Cleared, Pending or Reconciled. payoffDebt treats any count above 0 as
		// the month's payment already made.
		String sqlStatement;
		// Check Ledger to see if item is logged
		Calendar now = Calendar.getInstance();
		now.set(Calendar.DATE, 1);
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.clear(Calendar.MINUTE);
		now.clear(Calendar.SECOND);
		// Midnight on the first of the current month, in seconds; milliseconds drop out in the
		// division by 1000.
		long beginning_timestamp = (now.getTimeInMillis() / 1000);

		sqlStatement = "SELECT * FROM ledger WHERE payee_name = ? " + " AND transaction_date > '" + beginning_timestamp + "' "
				+ " AND type = 'Payment' "
				+ " AND status IN ('" + "Cleared" + "', '" + "Pending" + "', '" + "Reconciled" + "')";

		if(!database.isOpen())
			open();

		Cursor cursor = database.rawQuery(sqlStatement, new String[] {debt_name});

		int count = cursor.getCount();

		cursor.close();
		return count;
	}

	// returns single value sums SAVINGS or CHECKING
	public String sumBanking(String column) {

		if(!database.isOpen())
			open();

		// column is placed directly into the SQL. SUM over no accounts is NULL, so with no
		// accounts the result is null rather than "0".
		String sqlStatement = "SELECT SUM(" + column + ") FROM ledger_accounts";

		Cursor cursor =  database.rawQuery(sqlStatement ,null);

		if (cursor.moveToFirst()) {
			String sum = cursor.getString(0);
			cursor.close();
			return sum;
		} else {
			cursor.close();
			return "0"; // just returning 0 won't work since it should be a String
		}
	}

}
