/*
 * Keeps one app-wide registry of ConversionManager objects keyed by URL, plus a flag that enables
 * conversion. A count of finished conversions is read against the total to report progress. All
 * state is static and shared by every caller.
 */
package com.ixterel.airtameapp.conversion;

import java.util.HashMap;

public class ConversionTracker {
    /**
     * Adding a URL that is already present replaces its manager, so nbTotal counts distinct URLs.
     */
    private static final HashMap<String, ConversionManager> conversionList = new HashMap<>();
    private static boolean conversionAllowed;

    private ConversionTracker() {
    }

    public static void add(String url, ConversionManager manager) {
        conversionList.put(url, manager);
    }

    /**
     * Only ever sets the flag to true; no shown method resets it.
     */
    public static void allowConversion() {
        conversionAllowed = true;
    }

    public static void clear() {
        conversionList.clear();
    }

    public static ConversionManager get(String url) {
        return conversionList.get(url);
    }

    public static boolean isConversionAllowed() {
        return conversionAllowed;
    }

    /**
     * Counts entries whose isFinished() is true, e.g. three managers with two finished gives 2.
     */
    public static int nbConverted() {
        int nb = 0;
        for (ConversionManager c : conversionList.values()) {
            nb += c.isFinished() ? 1 : 0;
        }
        return nb;
    }

    public static int nbTotal() {
        return conversionList.size();
    }

    public static ConversionManager remove(String url) {
        return conversionList.remove(url);
    }
}
