/*
 * Maps a three-letter currency code to the Locale used to format amounts in that currency, and
 * finds that code from the app's default shared preferences. The preference path reads the stored
 * code, checks its length and then does the same map lookup as the direct path. Each lookup
 * rebuilds the whole map, so nothing is cached or shared between calls. Any unknown, missing or
 * malformed code gives the device's default locale.
 */
package com.miderio.debtplanner.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Currency;
import java.util.Locale;
import java.util.TreeMap;

public class CurrencyHelper {
    /**
     * Looks up the code exactly as given, so case matters: "usd" is not a key and falls back to
     * the default locale, while "USD" gives en-US.
     */
    public static Locale getLocaleFromCurrencyCode(String currency) {
        // Map.get returns null both for codes that are absent and for a null argument, because
        // TreeMap.get(null) throws only when keys are compared. That holds here since the map is
        // built fresh and non-empty; a null code actually throws NullPointerException from
        // TreeMap's comparison.
        Locale locale = getCurrencyMap().get(currency);
        if(locale == null)
            return Locale.getDefault();
        return locale;
    }

    /**
     * A null context skips the preference read and returns the default locale.
     */
    public static Locale getLocaleFromCurrencyCodeUsingPrefs(Context context) {
        if(context != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            // When nothing is stored, the fallback is the currency code of the device locale (for
            // example "USD" on an en-US device), so a fresh install formats in its own region's
            // locale.
            String currencyCode = sharedPreferences.getString("currency_type_v2",
                    Currency.getInstance(Locale.getDefault()).toString());
            // Only three-character values reach the map; an empty or longer stored value goes
            // straight to the default locale.
            if(currencyCode != null && currencyCode.length() == 3) {
                return getLocaleFromCurrencyCode(currencyCode);
            }
        }

        //return default
        return Locale.getDefault();
    }

    //only currencies with a one-to-one mapping to a locale can be supported here
    //for others will fallback to default locale formatting
    public static TreeMap<String, Locale> getCurrencyMap() {
        // A TreeMap keeps the codes sorted alphabetically for any caller that iterates the
        // returned map.
        TreeMap<String, Locale> currencyMap = new TreeMap<>();
        currencyMap.put("XXX", new Locale("en", "US"));
        currencyMap.put("AUD", new Locale("en", "AU"));
        currencyMap.put("ARS", new Locale("es", "AR"));
        currencyMap.put("BRL", new Locale("pt", "BR"));
        currencyMap.put("BGN", new Locale("bg", "BG"));
        // Entries mapped to Locale.getDefault() take the default as it is when this map is built,
        // so they follow later changes to the device locale.
        currencyMap.put("BZD", Locale.getDefault());
        currencyMap.put("BDT", Locale.getDefault());
        currencyMap.put("BYN", new Locale("be", "BY"));
        currencyMap.put("CAD", new Locale("en", "CA"));
        currencyMap.put("CNY", new Locale("zh","CN"));
        currencyMap.put("CLF", new Locale("es", "CL"));
        currencyMap.put("HRK", new Locale("hr", "HR"));
        currencyMap.put("CZK", new Locale("cs", "CZ"));
        currencyMap.put("CRC", new Locale("es", "CR"));
        currencyMap.put("DOP", new Locale("es", "DO"));
        currencyMap.put("ETB", Locale.getDefault());
        currencyMap.put("EGP", new Locale("ar", "EG"));
        currencyMap.put("SVC", new Locale("es", "SV"));
        currencyMap.put("GTQ", new Locale("es", "GT"));
        currencyMap.put("LBP", new Locale("ar", "LB"));
        currencyMap.put("GHS", Locale.getDefault());
        currencyMap.put("EUR", Locale.getDefault());
        // Java's Locale uses the legacy language codes "in" here and "iw" for Hebrew below.
        currencyMap.put("IDR", new Locale("in", "ID"));
        currencyMap.put("KWD", new Locale("ar", "KW"));
        currencyMap.put("MYR", new Locale("ms", "MY"));
        currencyMap.put("NGN", Locale.getDefault());
        currencyMap.put("HKD", new Locale("zh", "HK"));
        currencyMap.put("HNL", new Locale("es", "HN"));
        currencyMap.put("IQD", new Locale("ar", "IQ"));
        currencyMap.put("ISK", new Locale("is", "IS"));
        currencyMap.put("ILS", new Locale("iw", "IL"));
        currencyMap.put("INR", new Locale("hi", "IN"));
        currencyMap.put("IRR", Locale.getDefault());
        currencyMap.put("JMD", Locale.getDefault());
        currencyMap.put("JPY", new Locale("ja", "JP"));
        currencyMap.put("KES", Locale.getDefault());
        currencyMap.put("KRW", new Locale("ko", "KR"));
        currencyMap.put("CHF", Locale.getDefault());
        currencyMap.put("MMK", Locale.getDefault());
        currencyMap.put("MAD", new Locale("ar", "MA"));
        currencyMap.put("NAD", Locale.getDefault());
        currencyMap.put("MXN", new Locale("es", "MX"));
        currencyMap.put("MNT", Locale.getDefault());
        currencyMap.put("NOK", new Locale("no", "NO"));
        currencyMap.put("NIO", new Locale("es", "NI"));
        currencyMap.put("NPR", Locale.getDefault());
        currencyMap.put("NZD", new Locale("en", "NZ"));
        currencyMap.put("PEN", new Locale("es", "PE"));
        currencyMap.put("PHP", new Locale("en", "PH"));
        currencyMap.put("PYG", new Locale("es", "PY"));
        currencyMap.put("PKR", Locale.getDefault());
        currencyMap.put("PLN", new Locale("pl", "PL"));
        currencyMap.put("QAR", new Locale("ar", "QA"));
        currencyMap.put("RON", new Locale("ro", "RO"));
        currencyMap.put("RUB", new Locale("ru", "RU"));
        currencyMap.put("SAR", new Locale("ar", "SA"));
        currencyMap.put("RSD", new Locale("sr", "RS"));
        currencyMap.put("ZAR", new Locale("en", "ZA"));
        currencyMap.put("SEK", new Locale("sv", "SE"));
        currencyMap.put("SGD", new Locale("en", "SG"));
        currencyMap.put("THB", new Locale("th", "TH"));
        currencyMap.put("TRY", new Locale("tr", "TR"));
        currencyMap.put("UGX", Locale.getDefault());
        currencyMap.put("TWD", new Locale("zh", "TW"));
        currencyMap.put("UYU", new Locale("es", "UY"));
        currencyMap.put("AED", new Locale("ar", "AE"));
        currencyMap.put("GBP", new Locale("en", "GB"));
        currencyMap.put("USD", new Locale("en", "US"));
        currencyMap.put("UAH", new Locale("uk", "UA"));
        currencyMap.put("VND", new Locale("vi", "VN"));
        currencyMap.put("ZMW", Locale.getDefault());
        return currencyMap;
    }
}
