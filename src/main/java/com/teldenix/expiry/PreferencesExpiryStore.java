/*
 * Keeps the record as two keys in a private shared-preferences file: sp_expiry_installation for
 * the timestamp and expiry_type for the type. The getters report a record only after
 * isRecordPresent or saveRecord has set hasRecord on this instance.
 */
package com.teldenix.expiry;

import android.content.Context;
import android.content.SharedPreferences;

/***
 * PreferencesExpiryStore accesses the {@link SharedPreferences} values that hold the
 * installation timestamp and the expiry type of the installation.
 */
public final class PreferencesExpiryStore extends ExpiryStore {
    /**
     * Package-private so that ExpiryManager.setExpiryType can write expiry_type directly.
     */
    SharedPreferences prefs;

    public PreferencesExpiryStore(final Context context) {
        super(context);
        this.available = true;
        this.available = this.available;
        this.prefs = context.getSharedPreferences("com.linpusime_tc.android.teldenix_preferences",
                Context.MODE_PRIVATE);
    }

    public final boolean isRecordPresent() {
        // A record counts only when both keys exist. For example, a timestamp key without a type
        // key reads as absent.
        this.hasRecord = this.prefs.contains("sp_expiry_installation") && this.prefs.contains("expiry_type");
        return this.hasRecord;
    }

    /***
     * Saves the timestamp and expiry type into {@link SharedPreferences}.
     *
     * @param timestamp      a timestamp of the installation
     * @param expiryType the type of the installation
     */
    public final void saveRecord(final long timestamp, final int expiryType) {
        if (!this.available) {
            this.hasRecord = false;
            return;
        }
        // The two values are committed separately, with the timestamp written first.
        this.prefs.edit().putLong("sp_expiry_installation", timestamp).commit();
        this.prefs.edit().putInt("expiry_type", expiryType).commit();
        this.hasRecord = true;
    }

    @Override
    public final long getTimestamp() {
        // A new instance returns 0 here and -1 from getExpiryType until isRecordPresent or
        // saveRecord sets hasRecord.
        return this.hasRecord ? this.prefs.getLong("sp_expiry_installation", 0) : 0;
    }

    @Override
    public final int getExpiryType() {
        return this.hasRecord ? this.prefs.getInt("expiry_type", -1) : -1;
    }
}
