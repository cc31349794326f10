/*
 * Formats money values as plain numbers with exactly two decimals, using the locale tied to the
 * user's preferred currency. It has no grouping separators and no currency symbol. A BigDecimal
 * method and a double method share the same steps.
 */
package com.miderio.debtplanner.utilities;

import android.content.Context;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class NumbersHelper {

    public static String getBigDecimalAsNumberFormattedString(Context context, BigDecimal value) {
        Locale currentLocale = CurrencyHelper.getLocaleFromCurrencyCodeUsingPrefs(context);

        String valueOut;
        try {
            // On failure, the catch falls back to the value's own toString.
            DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(currentLocale);

            decimalFormat.setGroupingUsed(false);  //do not want any grouping or currency symbol
            // Fixes output at two decimals, e.g. 1234.5 becomes "1234.50" for en-US and "1234,50"
            // for pl-PL.
            decimalFormat.setMinimumFractionDigits(2);
            decimalFormat.setMaximumFractionDigits(2);

            // DecimalFormat rounds HALF_EVEN by default, so BigDecimal 2.345 gives "2.34" and
            // 2.355 gives "2.36".
            valueOut = decimalFormat.format(value);
        }
        catch (Exception e) {
            e.printStackTrace();
            valueOut = value.toString();  //falls back to the plain string if anything breaks
        }

        return valueOut;
    }

    public static String getDoubleAsNumberFormattedString(Context context, double value) {
        Locale currentLocale = CurrencyHelper.getLocaleFromCurrencyCodeUsingPrefs(context);
        String valueOut;
        try {
            DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(currentLocale);

            decimalFormat.setGroupingUsed(false);  //do not want any grouping or currency symbol
            decimalFormat.setMinimumFractionDigits(2);
            decimalFormat.setMaximumFractionDigits(2);

            valueOut = decimalFormat.format(value);
        }
        catch (Exception e) {
            e.printStackTrace();
            // A double that is not exactly representable may round unexpectedly at the second
            // decimal, since formatting works on its binary value.
            valueOut = String.valueOf(value);
        }

        return valueOut;
    }
}
