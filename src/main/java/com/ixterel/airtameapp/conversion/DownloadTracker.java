/*
 * Counts downloads in progress through one shared static counter; isEmpty is true when no download
 * is running.
 */
package com.ixterel.airtameapp.conversion;

public class DownloadTracker {
    private static int downloadCounter = 0;

    private DownloadTracker() {
    }

    public static void add() {
        downloadCounter++;
    }

    public static boolean isEmpty() {
        return downloadCounter == 0;
    }

    /**
     * Guards at zero, so an unmatched remove cannot drive the count negative.
     */
    public static void remove() {
        if (downloadCounter > 0)
            downloadCounter--;
    }
}
