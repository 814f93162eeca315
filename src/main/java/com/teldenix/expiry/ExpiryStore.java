/*
 * Base for the expiry stores. Subclasses supply the timestamp and expiry type, and the base
 * derives paid status and remaining trial time from them. It also reads the WLAN MAC address by
 * running cat on the sysfs file and taking the first line of its output. The constructor clears
 * hasRecord; available is set by each subclass.
 */
package com.teldenix.expiry;

import android.content.Context;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

/***
 * ExpiryStore is an abstract class to handle the app expiration information
 */
public abstract class ExpiryStore {

    /***
     * Whether the storage has a record.
     */
    protected boolean hasRecord;

    protected boolean active;

    /***
     * Whether storage is available to record the expiration.
     */
    protected boolean available;

    /***
     * Context of the application.
     */
    protected Context context;

    /***
     * Initializes the expiration information
     *
     * @param context context of the application
     */
    public ExpiryStore(final Context context) {
        this.context = context;
        this.hasRecord = false;
        this.active = true;
    }

    /***
     * Gets the timestamp of the installation record for a given device.
     *
     * @return a timestamp
     */
    public abstract long getTimestamp();

    /***
     * Gets the expiration type of the installation record for a given device.
     *
     * @return the expiration type; 1 for a paid app
     */
    public abstract int getExpiryType();

    /***
     * Gets whether the app is paid by a given device.
     *
     * @return is paid
     */
    public final boolean isPaid() {
        // The preferences and external stores return -1 when they have no record, so a missing
        // record never counts as paid.
        return getExpiryType() == 1;
    }

    /***
     * Gets the MAC address of the device's WLAN from the first line of its sysfs address file.
     *
     * @return the MAC address, or null if it could not be read
     */
    public static String readMacAddress() {
        String result = null;
        String macAddress = "";
        try {
            Runtime localRuntime = Runtime.getRuntime();
            // The command's standard output is read through the process input stream. An exec or
            // read IOException returns null.
            Process process = localRuntime.exec("cat /sys/class/net/wlan0/address");
            InputStreamReader localInputStreamReader = new InputStreamReader(process.getInputStream());
            LineNumberReader localLineNumberReader = new LineNumberReader(localInputStreamReader);
            // The loop never goes past one readLine: a line is trimmed and returned, and null,
            // meaning empty output, ends the loop with null.
            do {
                if (macAddress == null) {
                    return result;
                }
                macAddress = localLineNumberReader.readLine();
                if (macAddress != null) {
                    result = macAddress.trim();
                    break;
                }
            } while (macAddress != null);
            return result;
        } catch (IOException localIOException) {
            return result;
        }
    }

    /***
     * Gets the remaining time left on the trial of the app. This is the trial length (30 days)
     * minus the time elapsed since the timestamp of the current installation record; it turns
     * negative once the trial is over. If the timestamp lies in the future, this returns 0.
     *
     * @return the remaining time in milliseconds
     */
    public final long getRemainingTime() {
        // 30 days in milliseconds
        long remainingTime = 2592000000L;
        long currentTime = System.currentTimeMillis();
        Long timestamp = getTimestamp();
        // Example: a timestamp 10 days old gives diff 864,000,000, so remaining is 2,592,000,000 -
        // 864,000,000 = 1,728,000,000, which is 20 days.
        final long diff = currentTime - timestamp;
        if (diff >= 0) {
            remainingTime = 2592000000L - diff;
        } else {
            remainingTime = 0;
        }
        return remainingTime;
    }
}
