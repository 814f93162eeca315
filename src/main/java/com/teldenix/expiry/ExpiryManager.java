/*
 * Coordinates the trial check across two record stores: shared preferences and a serialized file
 * on external storage. getInstance creates the single manager and repairs missing records on every
 * call. It starts a fresh trial when mounted storage has no file, and copies the file's record
 * into preferences when only preferences lack one. isExpired and refreshExpiry read preferences
 * first, fall back to the external record, and start a trial when neither has one. The manager
 * holds no expiry state itself; it only decides the order in which the stores are read and
 * written.
 */
package com.teldenix.expiry;

import android.content.Context;

/**
 * The expiry system limits a user to a trial period of 30 days. The expiry record is kept in
 * two places:
 * - Timestamp of install, expiry type and device MAC address saved in a file on external storage
 * - A copy of the timestamp and the expiry type saved in SharedPreferences
 */
public final class ExpiryManager {
    /**
     * Held only by getInstance, around both creating the instance and repairing the records.
     */
    private static final Object lock = new Object();
    public static ExpiryManager instance;
    private Context context;
    private PreferencesExpiryStore preferencesStore;
    private ExternalExpiryStore externalStore;
    /**
     * Used here only by startTrial, which calls its invalidate.
     */
    private NullExpiryStore disabledStore;

    private ExpiryManager(Context context) {
        this.context = context;
        this.preferencesStore = new PreferencesExpiryStore(context);
        this.externalStore = new ExternalExpiryStore(context);
        this.disabledStore = new NullExpiryStore(context);
    }

    /***
     * Gets the singleton instance of the manager of the app's expiry system. The instance makes
     * sure an installation record exists, starting a new trial where none can be recovered.
     *
     * @param context context of the application
     * @return the instance of the manager
     */
    public static ExpiryManager getInstance(final Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new ExpiryManager(context);
            }
            // These checks run on every call, not just the first. For example, if preferences hold
            // a timestamp from 20 days ago but the external file is gone, startTrial rewrites both
            // stores with the current time.
            if (instance.externalStore.isStorageMounted() && !instance.externalStore.isRecordPresent()) {
                instance.startTrial();
            }
            // When startTrial ran just above, preferences already have a record, so this block is
            // skipped.
            if (!instance.preferencesStore.isRecordPresent()) {
                if (instance.externalStore.isStorageMounted() && instance.externalStore.isRecordPresent()) {
                    final Long timestamp = instance.externalStore.getTimestamp();
                    final int expiryType = instance.externalStore.getExpiryType();
                    instance.preferencesStore.saveRecord(timestamp, expiryType);
                } else {
                    // Reached when preferences lack a record and storage is unmounted or has no
                    // file.
                    instance.startTrial();
                }
            }
        }
        return instance;
    }

    /***
     * Initialize the timestamp for this app's installation. A timestamp value of the current time
     * will be set both in the shared preferences and the store on disk. This installation will be
     * tagged with expiry type 0.
     */
    private void startTrial() {
        // Both stores get the same instant and type 0, so any earlier type, such as 1 for paid, is
        // replaced.
        final Long now = System.currentTimeMillis();
        disabledStore.invalidate();
        externalStore.recordInstallation(now);
        preferencesStore.saveRecord(now, 0);
    }

    /***
     * Attempts to set the type of this app's installation record in both the shared preferences
     * and the store on disk.
     *
     * @param expiryType the type of expiry to set
     * @return whether the expiry type was set correctly on disk
     */
    public final boolean setExpiryType(final int expiryType) {
        boolean setStore = false;
        // Preferences are written regardless of storage state. The return value reflects only the
        // external write, so it is false on unmounted storage even though preferences changed.
        preferencesStore.prefs.edit().putInt("expiry_type", expiryType).commit();
        if (externalStore.isStorageMounted()) {
            setStore = externalStore.setExpiryType(expiryType);
        }
        return setStore;
    }

    /***
     * Checks whether the install record for this app has expired. The expiration is determined
     * by a set time span defined in application and millisecond difference from the computed
     * remaining time of the current installation record.
     *
     * @return whether the install record has expired
     */
    public final boolean isExpired() {
        boolean expire = false;
        Long remainingTime = 1L;
        int expiryType = 0;
        // Preferences win when both stores hold a record, even if the two disagree.
        if (preferencesStore.isRecordPresent()) {
            expiryType = preferencesStore.getExpiryType();
            remainingTime = preferencesStore.getRemainingTime();
        } else if (externalStore.isStorageMounted() && externalStore.isRecordPresent()) {
            long timestamp = externalStore.getTimestamp();
            // Copying into preferences makes the next call take the first branch.
            preferencesStore.saveRecord(timestamp, externalStore.getExpiryType());
            expiryType = externalStore.getExpiryType();
            remainingTime = externalStore.getRemainingTime();
        } else {
            startTrial();
            // A trial that has just started has the full 30 days left.
            remainingTime = 30 * 24 * 60 * 60 * 1000L;
        }
        // expiry type 2 always counts as expired
        remainingTime = (expiryType == 2) ? (0L) : remainingTime;
        // Example: a timestamp from 31 days ago gives 2,592,000,000 - 2,678,400,000 = -86,400,000,
        // which counts as expired. Exactly 30 days gives 0, also expired. A timestamp in the
        // future also yields 0 from getRemainingTime, so it counts as expired too.
        if (remainingTime <= 0) {
            expire = true;
        }
        return expire;
    }

    /***
     * Checks whether the record exist in either shared preferences or disk. Recovery of missing
     * record will be tried in a specific order:
     *
     * 1) preferencesStore
     * 2) external folder, copied into preferencesStore
     * 3) a new trial is started if no data store has a record
     *
     * @return always true
     */
    public final boolean refreshExpiry() {
        if (preferencesStore.isRecordPresent()) {
            preferencesStore.isPaid();
        } else if (externalStore.isStorageMounted() && externalStore.isRecordPresent()) {
            long timestamp = externalStore.getTimestamp();
            preferencesStore.saveRecord(timestamp, externalStore.getExpiryType());
            externalStore.isPaid();
        } else {
            startTrial();
        }
        return true;
    }
}
