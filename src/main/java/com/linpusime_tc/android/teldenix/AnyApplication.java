/*
 * Keeps the running Application in a static field and acts as a process-wide store. It holds a
 * block of public static flags, a lazily created settings object and tracker, and fixed paths to
 * the database file. getSettings builds ImeSettings from that stored instance, so it and
 * onPreferencesChanged must be called after onCreate has set it. All path getters resolve the same
 * file under the app's database directory.
 */
package com.linpusime_tc.android.teldenix;

import android.app.Application;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.Tracker;
import com.teldenix.ImeSettings;
import com.teldenix.KeyboardSettings;
import com.teldenix.devicespecific.DeviceSpecific;

/**
 * The application: process-wide state shared by the keyboard service and the settings screens.
 * The phonetic database file is installed by com.teldenix.PhoneticDbHelper under databases/ and
 * read under every name below.
 */
public class AnyApplication extends Application {

    /** Must keep the form prefix_N.ext: the installer parses N as the database version. */
    public static final String DATABASE_NAME = "drarevan_3.db";
    public static final String databaseName = DATABASE_NAME;
    public static final String databaseFileName = DATABASE_NAME;

    /** 0 trial, 1 full, 2 expired. */
    public static int trialState;
    public static int themeStatus;
    public static int currentInputMethod;
    public static int purchaseType;
    public static int settingsOpened;
    public static int screenMode;
    public static int predictionMode;
    public static int traceColor;
    public static int traceWidth;
    public static boolean traceInput;
    public static boolean zhuyinTraceInput;
    public static boolean autoLearn;
    public static boolean englishCorrection;
    public static boolean saveTrace;
    public static boolean longPress;
    public static boolean slideUp;
    public static boolean rateDisabled;
    public static boolean arrowKeysViaHelper;
    public static boolean copyPending;
    public static boolean composeKeysEnabled;
    public static boolean directMode;
    public static boolean prefixSearchEnabled;
    public static boolean suppressSuggest;
    public static boolean useKeyText;

    /**
     * Set in onCreate and null before the application object has been created.
     */
    private static AnyApplication instance;
    private static ImeSettings settings;
    /**
     * Created once when the class loads and shared by every caller of getDeviceSpecific.
     */
    private static final DeviceSpecific deviceSpecific = new DeviceSpecific();
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AnyApplication getInstance() {
        return instance;
    }

    /** The databases/ folder of this app, ending in "/". */
    public String getDatabaseDirPath() {
        // getDatabasePath gives the file's location whether or not the file exists yet, so this
        // works before the database is installed.
        return getDatabasePath(DATABASE_NAME).getParent() + "/";
    }

    public String getDatabaseFilePath() {
        return getDatabasePath(DATABASE_NAME).getPath();
    }

    public String getDictionaryPath() {
        return getDatabaseFilePath();
    }

    public String getLocalDbPath() {
        return getDatabaseFilePath();
    }

    /**
     * Synchronized so that concurrent first calls still share a single tracker.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }

    /** The keyboard settings, read from the default preferences on first use. */
    public static synchronized KeyboardSettings getSettings() {
        // Built on the first call from the stored application instance, and kept for the life of
        // the process.
        if (settings == null) {
            settings = new ImeSettings(instance);
        }
        return settings;
    }

    /**
     * Returns the same object as getSettings.
     */
    public static KeyboardSettings getConfig() {
        return getSettings();
    }

    public static DeviceSpecific getDeviceSpecific() {
        return deviceSpecific;
    }

    /** Rereads the settings after a preference changed. */
    public static void onPreferencesChanged() {
        // Before the first getSettings call there is nothing to reload, and that later call reads
        // the current preferences anyway.
        if (settings != null) {
            settings.load(PreferenceManager.getDefaultSharedPreferences(instance));
        }
    }
}
