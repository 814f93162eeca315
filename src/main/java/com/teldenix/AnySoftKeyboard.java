package com.teldenix;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.AbstractInputMethodService;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.MetaKeyKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.drarevan.ime.CandidateManager;
import com.drarevan.ime.CandidatePopup;
import com.drarevan.ime.ComposingView;
import com.drarevan.ime.HandwritingPopup;
import com.drarevan.ime.KeyEntry;
import com.drarevan.ime.KeyFeedback;
import com.drarevan.ime.SpellingPanel;
import com.teldenix.expiry.ExpiryManager;
import com.teldenix.keyboards.AnyKeyboard;
import com.teldenix.keyboards.EmojiTable;
import com.teldenix.keyboards.KeyboardAddOn;
import com.teldenix.keyboards.KeyboardLayout;
import com.teldenix.keyboards.KeyboardManager;
import com.teldenix.keyboards.LanguageKeyboard;
import com.teldenix.keyboards.modifier.MetaKeyState;
import com.teldenix.keyboards.modifier.ModifierMasks;
import com.teldenix.keyboards.views.AnyKeyboardBaseView;
import com.teldenix.keyboards.views.AnyKeyboardView;
import com.teldenix.keyboards.views.CandidateView;
import com.teldenix.keyboards.views.EmojiPopupWindow;
import com.teldenix.keyboards.views.KeyboardActionListener;
import com.teldenix.keyboards.views.KeyboardInputHelper;
import com.teldenix.quicktext.QuickTextKey;
import com.teldenix.quicktext.QuickTextKeyFactory;
import com.teldenix.receivers.PackagesChangedReceiver;
import com.teldenix.receivers.SoundPreferencesChangedReceiver;
import com.teldenix.theme.KeyboardTheme;
import com.teldenix.theme.KeyboardThemeFactory;
import com.teldenix.ui.settings.KeyboardSetting;
import com.teldenix.ui.settings.KeyboardSizePopup;
import com.teldenix.ui.settings.MainSettings;
import com.teldenix.util.DeviceInfo;
import com.teldenix.util.StateLatch;
import com.teldenix.voice.VoiceHelper;
import com.linpusime_tc.android.teldenix.AnyApplication;
import com.linpusime_tc.android.teldenix.R;
import com.linpusime_tc.android.teldenix.StyleableResources;
import com.welrolix.dictionaries.Dictionary;
import com.welrolix.dictionaries.WordLearner;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class AnySoftKeyboard extends InputMethodService implements SharedPreferences.OnSharedPreferenceChangeListener,
        SettingsHost, KeyboardActionListener, SoundPreferencesChangedReceiver.Listener {
    /**
     * Ten greeting slots, filled from the greeting preferences file by loadGreetings and shown in
     * the dialog opened by key code -27. saveGreeting stores slot N under the key GreetingInput
     * followed by N.
     */
    static String greetingText1;
    static String greetingText2;
    static String greetingText3;
    static String greetingText4;
    static String greetingText5;
    static String greetingText6;
    static String greetingText7;
    static String greetingText8;
    static String greetingText9;
    static String greetingText10;
    /**
     * Text waiting to be stored. When the greeting dialog next opens, it is copied into every slot
     * whose greetingDirty flag is set. Slot buttons seed it with the slot's current text and
     * setPendingGreeting replaces it, so the last value set before the dialog reopens wins.
     */
    private static String pendingGreeting;
    /**
     * Set in onCreate and cleared in onDestroy. getStatusBarHeight and onCreateInputView read it,
     * so they need a live service; after onDestroy they would dereference null.
     */
    private static AnySoftKeyboard instance;
    /**
     * Created in onCreate and shared through the public field and the static helpers getKeyboard,
     * getKeyboardManager, recreateKeyboards and selectT9Keyboard. Almost every method here calls
     * getCurrentKeyboard on it, so nothing that touches keys may run before onCreate.
     */
    public static KeyboardManager keyboardManager;
    /**
     * True only while the -2 branch of onKey switches from the symbols keyboard back to the
     * alphabet. isSymbolsMode exposes it so code running inside that switch can tell it apart from
     * other switches.
     */
    private static boolean symbolsMode = false;
    /**
     * Set by onSwipeUp and cleared by onSwipeDown. While it is set, onDestroy and
     * showKeyboardPicker call onSwipeDown, so the swipe-down action runs before the service goes
     * away or after the picker appears.
     */
    public static boolean swipedUp = false;
    /**
     * Set by the background thread started in onCreate once the phonetic database exists or its
     * migration has finished, including when migration throws IOException. onCreateInputView
     * sleeps in one-second steps until it is true.
     */
    public static boolean dataLoaded = false;

    /**
     * Opened by RateTask on its worker thread. The rating dialog's buttons write RateSuccess,
     * RemindMeLater or DontRate through prefEditor, so showRateDialog relies on RateTask having
     * run first; RateTask is the only caller here, so that order holds.
     */
    private SharedPreferences rateSharedPrefs;
    private SharedPreferences.Editor prefEditor;
    /**
     * Compat meta state carried from one key event to the next. onKeyDown wraps each event with it
     * in IMEKeyEvent and stores the updated state, and onKeyUp clears the bits of the released
     * key.
     */
    private int metaState;
    private PhoneticDbHelper phoneticDb;
    private IntentFilter bluetoothFilter;
    private AnyKeyboardView keyboardView;
    private CandidateView candidateView;
    private ViewGroup candidateContainer;
    private LinearLayout composingLayout;
    private PopupWindow emojiPopupWindow;
    private ComposingView composingView;
    /**
     * Created on the first -2 (symbols) key. While the symbols keyboard is current, it holds the
     * InputHandler that was active before the switch, so symbol keys, text and picked suggestions
     * still reach that handler.
     */
    private KeySender symbolsSender;
    /**
     * One slot shared by the greeting, keyboard picker, options and voice dialogs; opening one
     * replaces the reference. hideWindow and an orientation change dismiss it and null it, and the
     * -3 close key does nothing while it is showing.
     */
    AlertDialog mainDialog;
    private AlertDialog smileyDialog;
    private AlertDialog rateDialog;
    private AlertDialog trialDialog;
    /**
     * Cleared by the swipe callbacks when the current keyboard or field should not react to
     * swipes. Only onCreate and the next onStartInput or onStartInputView set it back to true, so
     * one blocked swipe turns swipes off for the rest of that field.
     */
    private boolean swipeEnabled;
    private LinearLayout t9Layout;
    private SpellingPanel spellingPanel;
    private AnyKeyboardBaseView t9View;
    private Toast toast;
    private KeymapManager keymapManager;
    private Resources keyboardResources;
    private int penSize;
    private int reactionTime;
    private KeyboardSizePopup settingsPopup;
    boolean greetingDirty1;
    boolean greetingDirty2;
    boolean greetingDirty3;
    boolean greetingDirty4;
    boolean greetingDirty5;
    boolean greetingDirty6;
    boolean greetingDirty7;
    boolean greetingDirty8;
    boolean greetingDirty9;
    /**
     * Holds meta-key state bits rather than a time. MetaKeyKeyListener and ModifierMasks read and
     * update it on each physical key. It is reset to 0 when input starts fresh, when Back is
     * consumed and when the physical keyboard is switched.
     */
    private long lastShiftTime;
    private Dictionary dictionary;
    private String penColor;
    private boolean suggestionsEnabled;
    private boolean completionMode;
    private boolean predictOn;
    /**
     * Caps-lock state. The physical Caps Lock key sets it, toggleShift sets it when the on-screen
     * shift locks, and switchKeyboard takes it from the new keyboard's lock. In onKeyDown it
     * inverts the case of each typed letter, and while it is on updateShiftKeyState keeps the
     * shift key shown.
     */
    private boolean shiftOn;
    private boolean spaceSubmission;
    private boolean uncommonCharsOn;
    private boolean emoticonLongPressPopup;
    private boolean autoCaps;
    private boolean quickFix;
    private AudioManager audioManager;
    private boolean silentMode;
    private boolean soundOn;
    private int soundVolume;
    Vibrator vibrator;
    int vibrateDuration;
    private EmojiPopupWindow emojiKeyboardPopup;
    private InputMethodManager inputMethodManager;
    private VoiceHelper voiceHelper;
    private CandidatePopup moreMenuPopup;
    private SharedPreferences preferences;
    public HandlerFactory suggestionDispatcher;
    public HandwritingPopup t9Popup;
    public ExpiryManager statusManager;
    public ImageButton moreButton;
    public ImageButton widthButton;
    public ImageButton dndButton;
    private final boolean insetsCancelled = false;
    /**
     * Session count that RateTask reads from the Time entry and writes back after adding one.
     */
    private int rateCount = 0;
    /**
     * Suggestions attached to the last key pressed while trace input is active; the -5 branch sets
     * it. loadPreferences drops it when trace input is turned off.
     */
    public List<CharSequence> candidateList = null;
    /**
     * Follow the on-screen shift and control keys. onPress marks a press of the key itself and
     * reports any other key to both latches, and onRelease forces the modifier off when its latch
     * reports active. updateShiftKeyState keeps shift shown while shiftLatch is active.
     */
    private StateLatch shiftLatch = new StateLatch();
    private StateLatch controlLatch = new StateLatch();
    private boolean destroyed = false;
    private boolean handwritingInput = true;
    /**
     * Raw touch point and window offset captured on ACTION_DOWN of the drag handle. Each
     * ACTION_MOVE places the window at the start offset plus the finger's travel.
     */
    int touchStartRawX = 0;
    int touchStartRawY = 0;
    int windowStartX = 0;
    int windowStartY = 0;
    /**
     * Positions the composing popup. showComposing posts it and dismissComposingPopup cancels it.
     */
    private PopupPositioner popupPositioner = new PopupPositioner();
    /**
     * Characters that swapPunctuationAndSpace moves in front of a space. They are taken from the
     * current keyboard in onCreate, on an orientation change, and in nextKeyboard unless the new
     * keyboard is a LanguageKeyboard.
     */
    private HashSet<Character> sentenceSeparators = new HashSet<>();
    /**
     * Dead-key composition from the physical keyboard, shown as composing text. It is cleared at
     * each input start, on a space commit, on delete and whenever a following key resolves it.
     * getComposingText reports null while it is empty.
     */
    private StringBuilder composingText = new StringBuilder();
    /**
     * Kept in step with composingText for deleteLastCharacters, which pops one entry per removed
     * character or clears it together with the buffer.
     */
    private WordStack wordStack = new WordStack();
    /**
     * Orientation seen last, so onConfigurationChanged runs its heavy teardown only when the
     * orientation actually changes.
     */
    private int lastOrientation = Configuration.ORIENTATION_PORTRAIT;
    KeyboardInputHelper inputHelper = new KeyboardInputHelper(this);
    private String emoticonDefaultText = null;
    private boolean candidatesOn = false;
    /**
     * Split state of the current keyboard. The split keys (-110, -111) set splitChanged so the
     * next updateSplitState stores the value. loadPreferences sets splitLoad so the next
     * updateSplitState reads the value back for the current orientation.
     */
    private boolean splitMode = false;
    private boolean splitChanged = false;
    private boolean splitLoad = false;
    private boolean swipeHandled = false;
    private boolean unicodeMode = false;
    private boolean popupOpened = false;
    /**
     * One-shot request consumed by message 1001, which then also passes the display width and
     * keyboard height to updateSize.
     */
    private boolean needExternalSize = false;
    /**
     * True when either trace preference was on at the last loadPreferences. onStartInputView
     * recomputes the trace flags only while it is set.
     */
    private boolean traceEnabled = false;
    boolean reservedState = false;
    boolean reservedMode = false;
    boolean reservedFlag = false;
    boolean greetingDirty10 = false;
    int screenWidthPixels = 0;
    int screenHeightPixels = 0;
    int statusBarHeight = 0;
    int navigationBarHeight = 0;
    /**
     * Main-thread handler. Message 1001 shows t9Popup again at the full display width and the
     * keyboard's height, centered on the keyboard view; t9Popup must already exist because its
     * size is set without a check. Messages 0 and 17 are ignored, and RateTask posts its dialog
     * runnable here.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                case 17:
                    break;
                case 1001: {
                    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    if (t9Popup != null && t9Popup.isShowing()) {
                        t9Popup.dismiss();
                    }
                    t9Popup.setWidth(display.getWidth());
                    t9Popup.setHeight(keyboardView.getHeight());
                    if (needExternalSize) {
                        int[] externalSize = {0, 0};
                        externalSize[0] = display.getWidth();
                        externalSize[1] = keyboardView.getHeight();
                        t9Popup.updateSize(externalSize);
                        needExternalSize = false;
                    }
                    t9Popup.showAt(keyboardView, Gravity.CENTER, keyboardView.getHeight());
                    break;
                }
                default:
                    super.handleMessage(message);
                    break;
            }
        }
    };
    private boolean shiftOnFlick = false;
    /**
     * Window token captured in attachToken and passed to showStatusIcon and hideStatusIcon.
     */
    protected IBinder windowToken = null;
    private final boolean statusIconEnabled = true;
    public String systemLanguage = "";
    private final SoundPreferencesChangedReceiver soundReceiver = new SoundPreferencesChangedReceiver(this);
    private final PackagesChangedReceiver packagesReceiver = new PackagesChangedReceiver(this);
    /**
     * Connection that received beginBatchEdit in onMultiTapStarted. onMultiTapEnded ends the batch
     * on this same connection even if the current connection has changed in between.
     */
    private InputConnection batchConnection = null;
    /**
     * Cleared when the -2 key is pressed on the handwriting keyboard.
     */
    public String handwritingBuffer = "";
    private final KeyboardSettings config = AnyApplication.getSettings();
    /**
     * Physical key state handed to the current keyboard's HardKeyboardTranslator in onKeyDown.
     * After translate, isOverridden tells whether the keyboard replaced the key.
     */
    private final MetaKeyState physicalKeyState = new MetaKeyState();
    private int[] windowOffset = {0, 0};

    /**
     * Compares the default locale's language name, as shown in the default locale, with "English".
     * For example, an en_US default gives "English" and true, and a zh_TW default gives another
     * name and false. The log lines have no effect on the result.
     */
    static boolean isEnglishSystemLanguage() {
        boolean english;
        if (Locale.getDefault().getDisplayLanguage().equals("English")) {
            Log.d("emoji", "English Keyboard Choosed: " + Locale.getDefault().getDisplayLanguage());
            english = true;
        } else {
            Log.d("emoji", "Other Keyboard Choosed: " + Locale.getDefault().getDisplayLanguage());
            english = false;
        }
        return english;
    }

    static String appendSpace(String text) {
        return text + " ";
    }

    static String surroundWithSpaces(String text) {
        return " " + text + " ";
    }

    /**
     * Hides the keyboard first, then opens MainSettings with the extra key=1.
     * FLAG_ACTIVITY_NEW_TASK is required because a service is not an Activity context.
     */
    private void openSettings() {
        hideKeyboard();
        Intent intent = new Intent();
        intent.setClass(this, MainSettings.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putInt("key", 1);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns its pixel size, or 0
     * when the platform has no such resource. It reads the static instance, so it may only run
     * while the service is alive; PopupPositioner uses it to place the composing popup.
     */
    public static int getStatusBarHeight() {
        int resourceId = instance.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? instance.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Wraps the platform implementation only to capture the window token. Showing and hiding
     * the status icon need this token, and it stays null until attachToken runs.
     */
    @Override
    public AbstractInputMethodService.AbstractInputMethodImpl onCreateInputMethodInterface() {
        return new InputMethodService.InputMethodImpl() {
            @Override
            public void attachToken(IBinder token) {
                super.attachToken(token);
                windowToken = token;
            }
        };
    }

    /**
     * Order matters here. instance is set before anything that may read it. audioManager is
     * fetched before updateSoundState and loadPreferences, which calls loadSoundEffects on it.
     * keyboardManager is created after preferences are loaded but before getCurrentKeyboard is
     * used for separators and the keymap. The receivers and the preference listener registered
     * here are unregistered in onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        keymapManager = new KeymapManager(this);
        bluetoothFilter = new IntentFilter();
        bluetoothFilter.addAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenHeightPixels = metrics.heightPixels;
        screenWidthPixels = metrics.widthPixels;
        int statusbarId = getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        int navigationbarId = getApplicationContext().getResources()
                .getIdentifier("navigation_bar_height", "dimen", "android");
        if (statusbarId > 0) {
            statusBarHeight = getApplicationContext().getResources().getDimensionPixelSize(statusbarId);
        }
        if (navigationbarId > 0) {
            navigationBarHeight = getApplicationContext().getResources().getDimensionPixelSize(navigationbarId);
        }
        // Install the prebuilt phonetic database in the background if it is missing.
        new Thread() {
            @Override
            public void run() {
                if (!isPhoneticDatabaseInstalled()) {
                    Context context = getApplicationContext();
                    phoneticDb = new PhoneticDbHelper(context);
                    try {
                        phoneticDb.migrateDatabase();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Set even when migration failed, so onCreateInputView does not wait forever after
                // an IOException.
                dataLoaded = true;
            }
        }.start();
        swipeEnabled = true;
        // Replaces the default handler for every thread in the process, not just this service's
        // threads.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplication().getBaseContext()));
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        updateSoundState();
        registerReceiver(soundReceiver, SoundPreferencesChangedReceiver.createFilter());
        registerReceiver(packagesReceiver, PackagesChangedReceiver.createFilter());
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        loadPreferences();
        keyboardManager = new KeyboardManager(this);
        lastOrientation = getResources().getConfiguration().orientation;
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        sentenceSeparators = keyboardManager.getCurrentKeyboard().getSentenceSeparators();
        keymapManager.setKeymap(keyboardManager.getCurrentKeyboard().getKeyboardNameResId());
        if (destroyed == true) {
            destroyed = false;
        }
        if (suggestionDispatcher == null) {
            suggestionDispatcher = new HandlerFactory(this);
        }
        // May be null; onStartInput, onStartInputView and the -4 key check for that.
        voiceHelper = AnyApplication.getDeviceSpecific().createVoiceHelper(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        statusManager = ExpiryManager.getInstance(getApplicationContext());
        statusManager.refreshExpiry();
        // onKeyDown ignores every key while trialState is 2. The width button and the full
        // keyboard list in switchToNextKeyboard need 0 or 1.
        AnyApplication.trialState = 1;
        String enKeyboardId = getResources().getString(R.string.enkbd_id);
        // Forces the English keyboard's enable flag to true when it was stored as false. With no
        // stored value the default true leaves it untouched, so the English keyboard stays enabled
        // either way.
        if (!preferences.getBoolean(enKeyboardId, true)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(enKeyboardId, true);
            editor.commit();
        }
    }

    @Override
    public void onUnbindInput() {
        super.onUnbindInput();
    }

    public static boolean isSymbolsMode() {
        return symbolsMode;
    }

    /**
     * Undoes onCreate: the preference listener and both receivers are unregistered, the status
     * icon is hidden and the suggestion handler is reset. If the last swipe was upward, the
     * swipe-down action runs once more before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        Log.v("ASKCONFIGURE", "AnySoftKeyboard has been destroyed! Cleaning resources..");
        destroyed = true;
        instance = null;
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        unregisterReceiver(soundReceiver);
        unregisterReceiver(packagesReceiver);
        // windowToken is still null if attachToken never ran.
        inputMethodManager.hideStatusIcon(windowToken);
        suggestionDispatcher.resetHandler();
        if (swipedUp) {
            onSwipeDown();
        }
        super.onDestroy();
    }

    /**
     * Tells the active InputHandler that the candidates view has closed; nothing happens when no
     * handler is active.
     */
    @Override
    public void onFinishCandidatesView(boolean finishingInput) {
        super.onFinishCandidatesView(finishingInput);
        InputHandler handler = suggestionDispatcher.getHandler();
        if (handler != null) {
            handler.onInputClosed();
        }
    }

    /**
     * Dismisses everything that hangs off the input view when it goes away: the composing popup,
     * the candidate strip, positioner callbacks, the rating dialog and the handler's own windows.
     * rateDialog is nulled so the next rating prompt builds a fresh dialog.
     */
    @Override
    public void onFinishInputView(boolean finishingInput) {
        super.onFinishInputView(finishingInput);
        if (emojiPopupWindow != null && emojiPopupWindow.isShowing()) {
            emojiPopupWindow.dismiss();
        }
        if (candidateContainer != null && candidateContainer.isShown()) {
            setCandidatesViewShown(false);
        }
        dismissComposingPopup();
        if (rateDialog != null) {
            rateDialog.dismiss();
            rateDialog = null;
        }
        InputHandler handler = suggestionDispatcher.getHandler();
        if (handler != null) {
            handler.hideWindows();
        }
        inputMethodManager.hideStatusIcon(windowToken);
    }

    /**
     * Inflates the main keyboard and the T9 layout, registers this service as the action listener
     * of both views and hands the main view to keyboardManager. It uses the static instance as the
     * inflating context, so onCreate must have run. The showComposing call does nothing until
     * onCreateCandidatesView has created the composing popup and view.
     */
    @Override
    public View onCreateInputView() {
        // Wait until the dictionary database is ready.
        while (!dataLoaded) {
            SystemClock.sleep(1000L);
        }
        Context context = AnySoftKeyboard.instance;
        keyboardView = (AnyKeyboardView) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.main_keyboard_layout, null);
        Log.e("aaa", "test any" + context.getClass().getName());
        keyboardView.setSettingsHost(this);
        Log.d("emoji", "Press on KeyButton");
        keyboardView.setOnKeyboardActionListener(this);
        mainDialog = null;
        smileyDialog = null;
        showComposing("", "");
        t9Layout = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.keyboard_t9, null);
        t9View = (AnyKeyboardBaseView) t9Layout.findViewById(R.id.keyboard_t9view);
        t9View.setOnKeyboardActionListener(this);
        keyboardManager.setInputView(keyboardView);
        keyboardManager.setInputView(keyboardView);
        keyboardView.setTag(Boolean.valueOf(true));
        // Applies the stored full or two-thirds width to the window as soon as the view exists.
        applyWindowWidth();
        return keyboardView;
    }

    /**
     * Reads width_type. not_full gives two thirds of the display width, for example 1080 px
     * becomes 720 px, and keeps the dragged x and y. Any other value uses the full width and moves
     * the window back to 0, 0.
     */
    private void applyWindowWidth() {
        WindowManager.LayoutParams attributes = getWindow().getWindow().getAttributes();
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("width_type", "full").equals("not_full")) {
            attributes.width = getResources().getDisplayMetrics().widthPixels * 2 / 3;
        } else {
            attributes.width = getResources().getDisplayMetrics().widthPixels;
            attributes.x = 0;
            attributes.y = 0;
        }
        getWindow().getWindow().setAttributes(attributes);
    }

    /**
     * Builds the candidate strip: rebuilds keyboards, inflates the composing layout and the strip,
     * styles the more and width buttons for the current theme, wires their listeners and creates
     * the composing popup once. The strip starts hidden; onStartInputView shows it.
     */
    @Override
    public View onCreateCandidatesView() {
        keyboardManager.makeKeyboards(false);
        composingLayout = (LinearLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.composingview, null);
        // composingView and the popup's content view are each set only on the first call, so both
        // keep referring to the first inflated composing layout.
        if (composingView == null) {
            composingView = (ComposingView) composingLayout.getChildAt(0);
        }
        candidateContainer = (ViewGroup) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.candidates, null);
        candidateView = (CandidateView) candidateContainer.findViewById(R.id.candidates);
        candidateView.setKeyboard(this);
        setCandidatesViewShown(false);
        KeyboardTheme theme = KeyboardThemeFactory.getCurrentTheme(getApplicationContext());
        TypedArray array = theme.getPackageContext()
                .obtainStyledAttributes(null, StyleableResources.CandidateStyleable.candidateAttrs, 0, theme.getThemeResId());
        int color = getResources().getColor(R.color.candidate_other);
        float textSize = getResources().getDimensionPixelSize(R.dimen.candidate_font_height);
        try {
            array.getColor(30, color);
            array.getDimension(31, textSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        array.recycle();
        // onWindowShown also resets keyboardResources. The name comparisons in the swipe handlers,
        // isHandwritingKeyboard and the -5 branch read it, and onSwipeDown tolerates it still
        // being null.
        keyboardResources = getResources();
        moreButton = (ImageButton) candidateContainer.findViewById(R.id.more_btn);
        widthButton = (ImageButton) candidateContainer.findViewById(R.id.modify_width_btn);
        // The width and drag buttons exist only on large or extra-large screens while trialState
        // is 0 or 1. Otherwise widthButton is hidden and nulled, which makes toggleWidthMode,
        // setDragButtonsVisibility and hideDragButtons do nothing and leaves dndButton null.
        boolean isXlargeScreen = (getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        boolean isLargeScreen = (getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
        boolean acceptModify = (isXlargeScreen || isLargeScreen)
                && (AnyApplication.trialState == 0 || AnyApplication.trialState == 1);
        if (!acceptModify) {
            widthButton.setVisibility(View.GONE);
            widthButton = null;
        }
        String keyboardTheme = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("settings_key_keyboard_theme_key",
                        getApplicationContext().getResources().getString(R.string.settings_default_keyboard_theme_key));
        boolean isThemeKey2 = keyboardTheme.equals(getApplicationContext().getResources()
                .getString(R.string.settings_select_keyboard_theme_key_2));
        boolean isThemeKey4 = keyboardTheme.equals(getApplicationContext().getResources()
                .getString(R.string.settings_select_keyboard_theme_key_4));
        boolean isThemeKey = keyboardTheme.equals(getApplicationContext().getResources()
                .getString(R.string.settings_select_keyboard_theme_key));
        boolean isThemeKey3 = keyboardTheme.equals(keyboardResources.getString(R.string.settings_select_keyboard_theme_key_3));
        boolean isThemeKey6 = keyboardTheme.equals(keyboardResources.getString(R.string.settings_select_keyboard_theme_key_6));
        boolean isThemeKey7 = keyboardTheme.equals(getApplicationContext().getResources()
                .getString(R.string.settings_select_keyboard_theme_key_7));
        boolean isThemeKey8 = keyboardTheme.equals(getApplicationContext().getResources()
                .getString(R.string.settings_select_keyboard_theme_key_8));
        // Theme keys 2 and 3 share the wood styling. Key 4, the plain theme key, 6, 7 and 8 each
        // get their own background and icons, and any other theme falls back to the last branch's
        // colors.
        if (!isThemeKey2 && !isThemeKey3) {
            if (isThemeKey4) {
                moreButton.setBackgroundColor(0xFF5E463F);
                if (widthButton != null) {
                    widthButton.setBackgroundColor(0xFF5E463F);
                    widthButton.setImageResource(R.drawable.dnd_icon_normal);
                }
            } else if (isThemeKey) {
                moreButton.setBackgroundColor(0xFF000000);
                if (widthButton != null) {
                    widthButton.setBackgroundColor(0xFF000000);
                    widthButton.setImageResource(R.drawable.dnd_icon_normal);
                }
            } else if (isThemeKey6) {
                moreButton.setImageResource(R.drawable.candidate_btnmore_purple);
                moreButton.setBackgroundColor(Color.argb(250, 251, 255, 223));
                if (widthButton != null) {
                    widthButton.setBackgroundColor(Color.argb(250, 251, 255, 223));
                    widthButton.setImageResource(R.drawable.dnd_icon_pink);
                }
            } else if (isThemeKey7) {
                moreButton.setImageResource(R.drawable.candidate_btnmore_78);
                moreButton.setBackgroundColor(Color.rgb(241, 164, 166));
                if (widthButton != null) {
                    widthButton.setBackgroundColor(Color.rgb(241, 164, 166));
                    widthButton.setImageResource(R.drawable.dnd_icon_new);
                }
            } else if (isThemeKey8) {
                moreButton.setImageResource(R.drawable.candidate_btnmore_78);
                moreButton.setBackgroundColor(Color.rgb(152, 195, 199));
                if (widthButton != null) {
                    widthButton.setBackgroundColor(Color.rgb(152, 195, 199));
                    widthButton.setImageResource(R.drawable.dnd_icon_new);
                }
            } else {
                moreButton.setBackgroundColor(0xFF535353);
                if (widthButton != null) {
                    widthButton.setBackgroundColor(0xFF535353);
                    widthButton.setImageResource(R.drawable.dnd_icon_normal);
                }
            }
        } else {
            moreButton.setBackgroundColor(0xFF3C0F00);
            moreButton.setImageResource(R.drawable.candidate_btnmore_wood);
            if (widthButton != null) {
                widthButton.setBackgroundColor(0xFF3C0F00);
                widthButton.setImageResource(R.drawable.dnd_icon_wood);
            }
        }
        // The more button is hidden while a hardware keyboard is attached; updateMoreButton
        // applies the same rule after keyboard switches.
        if (!isHardKeyboardShown()) {
            moreButton.setVisibility(View.VISIBLE);
        } else {
            moreButton.setVisibility(View.GONE);
        }
        if (moreMenuPopup == null) {
            moreMenuPopup = new CandidatePopup(this);
        }
        // With candidates showing, the more button opens a popup that covers the strip and the
        // keyboard and lists the suggestions with duplicates removed in first-seen order; for
        // example [a, b, a, c] becomes [a, b, c]. With no candidates it fires the configured pinch
        // action instead.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<CharSequence> suggestions = candidateView.getSuggestions();
                if (suggestions != null && candidateView.isShowingCandidates()) {
                    ArrayList<CharSequence> uniqueSuggestions = new ArrayList<>(new LinkedHashSet<>(suggestions));
                    moreMenuPopup.setWidth(candidateContainer.getWidth());
                    moreMenuPopup.setHeight(candidateContainer.getHeight()
                            + keyboardManager.getInputView().getHeight());
                    moreMenuPopup.setClippingEnabled(false);
                    moreMenuPopup.showAt(keyboardManager.getInputView());
                    moreMenuPopup.setCandidates(uniqueSuggestions);
                    KeyFeedback.getInstance(candidateContainer.getContext()).playFeedback(100);
                } else {
                    onPinch();
                }
            }
        });
        // The width and drag listeners are attached only when the width button survived the
        // screen-size check above.
        if (widthButton != null && (AnyApplication.trialState == 0 || AnyApplication.trialState == 1)) {
            widthButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleWidthMode();
                }
            });
            dndButton = (ImageButton) candidateContainer.findViewById(R.id.dnd_button);
            dndButton.setMinimumWidth(60);
            // Dragging the handle moves the narrowed keyboard window inside the screen bounds.
            dndButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // In full width the handle swallows touches without moving anything. In
                    // not_full width ACTION_DOWN records the start and ACTION_MOVE places the
                    // window at the start offset plus the finger's travel, with y growing as the
                    // finger moves up. The listener returns true only in full width, so in
                    // not_full width the events stay available to the button's other handling.
                    boolean consumed = false;
                    if (PreferenceManager.getDefaultSharedPreferences(AnySoftKeyboard.this)
                            .getString("width_type", "full").equals("full")) {
                        consumed = true;
                    } else {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN: {
                                WindowManager.LayoutParams attributes = getWindow().getWindow().getAttributes();
                                Log.e("ASKCONFIGURE", "down x=" + (int) event.getRawX() + ";y=" + (int) event.getRawY()
                                        + ";localLayoutParams1.x=" + attributes.x + ";localLayoutParams1.y="
                                        + attributes.y);
                                windowStartX = attributes.x;
                                windowStartY = attributes.y;
                                touchStartRawX = (int) event.getRawX();
                                touchStartRawY = (int) event.getRawY();
                                break;
                            }
                            case MotionEvent.ACTION_MOVE: {
                                int deltaX = (int) event.getRawX() - touchStartRawX;
                                int deltaY = touchStartRawY - (int) event.getRawY();
                                WindowManager.LayoutParams attributes = getWindow().getWindow().getAttributes();
                                Log.e("ASKCONFIGURE", "move x=" + (int) event.getRawX() + ";y=" + (int) event.getRawY()
                                        + ";localLayoutParams.x=" + attributes.x + ";localLayoutParams.y="
                                        + attributes.y);
                                attributes.x = deltaX + windowStartX;
                                attributes.y = windowStartY + deltaY;
                                // Clamps the window: x to plus or minus one sixth of the display
                                // width, and y between 0 and the display height minus the strip
                                // and keyboard heights. For a 1080 x 1920 display with a 100 px
                                // strip and a 600 px keyboard, x stays within -180..180 and y
                                // within 0..1220.
                                if (attributes.x > getResources().getDisplayMetrics().widthPixels / 6) {
                                    attributes.x = getResources().getDisplayMetrics().widthPixels / 6;
                                }
                                if (attributes.x < -getResources().getDisplayMetrics().widthPixels / 6) {
                                    attributes.x = -getResources().getDisplayMetrics().widthPixels / 6;
                                }
                                if (attributes.y < 0) {
                                    attributes.y = 0;
                                }
                                if (attributes.y > getResources().getDisplayMetrics().heightPixels
                                        - candidateContainer.getHeight() - keyboardView.getHeight()) {
                                    attributes.y = getResources().getDisplayMetrics().heightPixels
                                            - candidateContainer.getHeight() - keyboardView.getHeight();
                                }
                                getWindow().getWindow().setAttributes(attributes);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    return consumed;
                }
            });
        }
        if (isHardKeyboardShown()) {
            updateStatusIcon();
        }
        // An earlier composing popup is dismissed and its pending positioning cancelled before the
        // strip is replaced.
        if (emojiPopupWindow != null && emojiPopupWindow.isShowing()) {
            popupPositioner.cancel();
            emojiPopupWindow.dismiss();
        }
        // Created once with zero size; showComposing gives it the floating height and the strip
        // width the first time it has text to show. It never takes input focus. From API 28 it
        // uses the overlay window type, and PopupPositioner then shows it only with overlay
        // permission.
        if (emojiPopupWindow == null) {
            emojiPopupWindow = new PopupWindow(this);
            emojiPopupWindow.setClippingEnabled(false);
            emojiPopupWindow.setBackgroundDrawable(null);
            emojiPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            emojiPopupWindow.setContentView(composingLayout);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                emojiPopupWindow.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }
            emojiPopupWindow.setHeight(0);
            emojiPopupWindow.setWidth(0);
        }
        return candidateContainer;
    }

    /**
     * Works only when the width button exists. It flips width_type between full and not_full and
     * resizes the window to the full or two-thirds width; full also moves it back to 0, 0. It then
     * adjusts the candidate view's defaults, rebuilds keyboards and clears suggestions. Any other
     * stored value leaves the preference and the size as they are.
     */
    public final void toggleWidthMode() {
        if (widthButton != null) {
            WindowManager.LayoutParams attributes = getWindow().getWindow().getAttributes();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            String widthType = prefs.getString("width_type", "full");
            if (widthType.equals("full")) {
                attributes.width = getResources().getDisplayMetrics().widthPixels * 2 / 3;
                editor.putString("width_type", "not_full");
                editor.commit();
                candidateView.shrinkDefaults();
            } else if (widthType.equals("not_full")) {
                attributes.width = getResources().getDisplayMetrics().widthPixels;
                attributes.x = 0;
                attributes.y = 0;
                editor.putString("width_type", "full");
                editor.commit();
                candidateView.expandDefaults();
            }
            getWindow().getWindow().setAttributes(attributes);
            recreateKeyboards();
            resetComposing();
        }
    }

    /**
     * Resets per-field state and picks the keyboard mode from the editor's input type. Class text
     * chooses by variation (URI 4, email 5, short message 6, others 1); number and datetime give
     * 2, phone 3, and anything else 1. Password variations turn suggestions off, URI and email
     * turn suggestions and prediction off, and prediction otherwise needs both the prediction and
     * auto-complete settings. onStartInputView repeats the same selection once the view exists.
     */
    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        if (voiceHelper != null) {
            voiceHelper.onStartInput();
        }
        suggestionDispatcher.resetHandler();
        keyboardManager.makeKeyboards(false);
        WordLearner.start(this);
        if (!restarting) {
            lastShiftTime = 0L;
        }
        suggestionsEnabled = false;
        completionMode = false;
        shiftOn = false;
        // For example, an email field has inputType TYPE_CLASS_TEXT |
        // TYPE_TEXT_VARIATION_EMAIL_ADDRESS (0x21): class text and variation email, so suggestions
        // and prediction end up off and mode 5 is chosen. TYPE_NULL falls to the default case:
        // mode 1, suggestions off, prediction on.
        switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_TEXT: {
                int variation = attribute.inputType & InputType.TYPE_MASK_VARIATION;
                switch (variation) {
                    case InputType.TYPE_TEXT_VARIATION_PASSWORD:
                    case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
                    case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
                        suggestionsEnabled = false;
                        break;
                    default:
                        suggestionsEnabled = true;
                        break;
                }
                if (config.isPredictionSettingOn()) {
                    switch (variation) {
                        case InputType.TYPE_TEXT_VARIATION_URI:
                        case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                        case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
                            predictOn = false;
                            break;
                        default:
                            if (config.isAutoCompleteOn()) {
                                predictOn = true;
                                break;
                            }
                            predictOn = false;
                            break;
                    }
                } else {
                    predictOn = false;
                }
                switch (variation) {
                    case InputType.TYPE_TEXT_VARIATION_URI:
                        keyboardManager.setMode(4, attribute);
                        suggestionsEnabled = false;
                        break;
                    case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                    case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
                        keyboardManager.setMode(5, attribute);
                        suggestionsEnabled = false;
                        break;
                    case InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE:
                        keyboardManager.setMode(6, attribute);
                        break;
                    default:
                        keyboardManager.setMode(1, attribute);
                        break;
                }
                break;
            }
            case InputType.TYPE_CLASS_NUMBER:
            case InputType.TYPE_CLASS_DATETIME:
                keyboardManager.setMode(2, attribute);
                break;
            case InputType.TYPE_CLASS_PHONE:
                keyboardManager.setMode(3, attribute);
                break;
            default:
                keyboardManager.setMode(1, attribute);
                suggestionsEnabled = false;
                predictOn = true;
                break;
        }
        // Drops any dead-key composition left from the previous field.
        composingText.setLength(0);
        updateShiftKeyState(attribute);
        // candidatesOn comes from the candidates_on preference; with it off, no field gets
        // suggestions.
        suggestionsEnabled = suggestionsEnabled && candidatesOn;
        if (candidateView != null) {
            candidateView.setSuggestions(null, false, false, false);
        }
        if (!swipeEnabled) {
            swipeEnabled = true;
        }
    }

    /**
     * Runs the same mode selection as onStartInput, but only once keyboardView exists, and then
     * does the view-level work. It shows the candidate strip, sets the trace flags and tells the
     * handler about the new field. It also starts the rating counter, checks trial expiry, updates
     * the status icon and, while allowed, picks a keyboard for the system locale.
     */
    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);
        if (voiceHelper != null) {
            voiceHelper.onStartInput();
        }
        if (keyboardView != null) {
            keyboardView.setKeyboardActionType(attribute.imeOptions);
            suggestionDispatcher.resetHandler();
            keyboardManager.makeKeyboards(false);
            WordLearner.start(this);
            if (!restarting) {
                lastShiftTime = 0L;
            }
            suggestionsEnabled = false;
            completionMode = false;
            shiftOn = false;
            switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
                case InputType.TYPE_CLASS_TEXT: {
                    int variation = attribute.inputType & InputType.TYPE_MASK_VARIATION;
                    switch (variation) {
                        case InputType.TYPE_TEXT_VARIATION_PASSWORD:
                        case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
                        case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
                            suggestionsEnabled = false;
                            break;
                        default:
                            suggestionsEnabled = true;
                            break;
                    }
                    if (config.isPredictionSettingOn()) {
                        switch (variation) {
                            case InputType.TYPE_TEXT_VARIATION_URI:
                            case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                            case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
                                predictOn = false;
                                break;
                            default:
                                if (config.isAutoCompleteOn()) {
                                    predictOn = true;
                                    break;
                                }
                                predictOn = false;
                                break;
                        }
                    } else {
                        predictOn = false;
                    }
                    switch (variation) {
                        case InputType.TYPE_TEXT_VARIATION_URI:
                            keyboardManager.setMode(4, attribute);
                            suggestionsEnabled = false;
                            break;
                        case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                        case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
                            keyboardManager.setMode(5, attribute);
                            suggestionsEnabled = false;
                            break;
                        case InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE:
                            keyboardManager.setMode(6, attribute);
                            break;
                        default:
                            keyboardManager.setMode(1, attribute);
                            break;
                    }
                    break;
                }
                case InputType.TYPE_CLASS_NUMBER:
                case InputType.TYPE_CLASS_DATETIME:
                    keyboardManager.setMode(2, attribute);
                    break;
                case InputType.TYPE_CLASS_PHONE:
                    keyboardManager.setMode(3, attribute);
                    break;
                default:
                    keyboardManager.setMode(1, attribute);
                    suggestionsEnabled = false;
                    predictOn = true;
                    break;
            }
            composingText.setLength(0);
            setCandidatesViewShown(true);
            // The platform hid the strip's area before the strip existed; outside fullscreen this applies the strip's visibility to it.
            setExtractViewShown(false);
            updateShiftKeyState(attribute);
            suggestionsEnabled = suggestionsEnabled && candidatesOn;
            // The trace flags are recomputed only when a trace preference was on. The English
            // keyboard follows suggestionsEnabled. The Zhuyin keyboard traces only while
            // suggestions are on and statusManager reports no expiry, and both flags turn off for
            // fields without suggestions.
            if (traceEnabled) {
                if (suggestionsEnabled) {
                    if (isEnglishKeyboard()) {
                        AnyApplication.traceInput = true;
                    } else if (isZhuyinKeyboard()) {
                        AnyApplication.zhuyinTraceInput = !statusManager.isExpired();
                    }
                } else if (isEnglishKeyboard()) {
                    AnyApplication.traceInput = false;
                } else if (isZhuyinKeyboard()) {
                    AnyApplication.zhuyinTraceInput = false;
                }
            }
            if (candidateView != null) {
                candidateView.setSuggestions(null, false, false, false);
            }
            if (!swipeEnabled) {
                swipeEnabled = true;
            }
            InputHandler handler = suggestionDispatcher.getHandler();
            if (handler != null) {
                handler.onStartInput(attribute);
            }
            // Counts sessions on a worker thread; see RateTask.
            if (!AnyApplication.rateDisabled) {
                new Thread(new RateTask()).start();
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // An expired trial moves trialState from 0 to 2. After that, onKeyDown ignores keys,
            // and syncThemePrefs resets themes that are not allowed at the end of this method.
            if (AnyApplication.trialState == 0 && statusManager.isExpired()) {
                AnyApplication.trialState = 2;
                statusManager.setExpiryType(2);
            }
            updateStatusIcon();
            // Until the user picks a keyboard by hand (disableSystemLanguageCheck clears
            // shouldCheckSystemLang), the keyboard follows the system locale. zh_CN, zh,
            // zh_HANS_CN, zh_TW and zh_HANT_TW choose zhuyin, and zh_HK and zh_HANS_HK choose
            // cangjie. Everything else, for example fr_FR or an unlisted zh locale, falls back to
            // the English keyboard. If that is not found either, nothing changes.
            if (prefs.getBoolean("shouldCheckSystemLang", true) && keyboardManager != null) {
                String currentLocale = Locale.getDefault().toString();
                AnyKeyboard keyboard;
                if (currentLocale.contains("zh")) {
                    if (currentLocale.equals("zh_CN") || currentLocale.equals("zh") || currentLocale.equals("zh_HANS_CN")
                            || currentLocale.equals("zh_TW") || currentLocale.equals("zh_HANT_TW")) {
                        keyboard = keyboardManager.findKeyboard(R.string.zhuyin);
                    } else if (currentLocale.equals("zh_HK") || currentLocale.equals("zh_HANS_HK")) {
                        keyboard = keyboardManager.findKeyboard(R.string.cangjie);
                    } else {
                        keyboard = null;
                    }
                } else {
                    keyboard = null;
                }
                if (keyboard == null) {
                    keyboard = keyboardManager.findKeyboard(R.string.eng_keyboard);
                }
                if (keyboard != null) {
                    EditorInfo currentInfo = getCurrentInputEditorInfo();
                    int nextType = KeyboardManager.NextKeyboardType.ALPHABET;
                    // switchKeyboard applies the found keyboard's keymap, shift state and status
                    // icon.
                    switchKeyboard(currentInfo, keyboard);
                }
            }
            if (AnyApplication.trialState == 2) {
                syncThemePrefs();
            }
        }
    }

    /**
     * Closes the keyboard view, dismisses the more and emoji popups, hides the status icon and
     * closes the dictionary when one was opened.
     */
    @Override
    public void onFinishInput() {
        super.onFinishInput();
        if (keyboardView != null) {
            keyboardView.closing();
        }
        if (moreMenuPopup != null && moreMenuPopup.isShowing()) {
            moreMenuPopup.dismiss();
        }
        if (emojiKeyboardPopup != null && emojiKeyboardPopup.isShowing()) {
            emojiKeyboardPopup.dismiss();
        }
        inputMethodManager.hideStatusIcon(windowToken);
        if (dictionary != null) {
            dictionary.close();
        }
        System.gc();
    }

    /**
     * Forwards the selection change to the active handler; oldSelEnd is not passed on.
     */
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
            int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
        InputHandler handler = suggestionDispatcher.getHandler();
        if (handler != null) {
            handler.onUpdateSelection(oldSelStart, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
        }
    }

    /**
     * Dismisses the dialogs and popups tied to the window and nulls the dialog references so they
     * are rebuilt next time. The status icon is hidden only when both the manager and the token
     * exist. Stops WordLearner, which onStartInput starts.
     */
    @Override
    public void hideWindow() {
        super.hideWindow();
        if (mainDialog != null && mainDialog.isShowing()) {
            mainDialog.dismiss();
            mainDialog = null;
        }
        if (smileyDialog != null && smileyDialog.isShowing()) {
            smileyDialog.dismiss();
            smileyDialog = null;
        }
        if (inputMethodManager != null && windowToken != null) {
            inputMethodManager.hideStatusIcon(windowToken);
        }
        if (moreMenuPopup != null && moreMenuPopup.isShowing()) {
            moreMenuPopup.dismiss();
        }
        if (emojiKeyboardPopup != null && emojiKeyboardPopup.isShowing()) {
            emojiKeyboardPopup.dismiss();
        }
        WordLearner.stop();
    }

    /**
     * Clears the view's pending-candidates flag and empties the suggestion list.
     */
    public final void resetComposing() {
        if (keyboardView != null) {
            keyboardView.candidatesPending = false;
        }
        setSuggestions(null, false, false, false);
    }

    /**
     * Applies the editor's completions when completion mode is already on, or in fullscreen with a
     * non-null array; onStartInput and onStartInputView reset completionMode to false. Null
     * entries are skipped, so [A, null, B] shows A and B, and a null array while completion mode
     * is on empties the list.
     */
    @Override
    public void onDisplayCompletions(CompletionInfo[] completions) {
        if (completionMode || isFullscreenMode() && completions != null) {
            completionMode = true;
            if (completions == null) {
                candidateView.setSuggestions(null, false, false, false);
            } else {
                List<CharSequence> stringList = new ArrayList<>();
                for (int i = 0; i < (completions != null ? completions.length : 0); i++) {
                    CompletionInfo info = completions[i];
                    if (info != null) {
                        stringList.add(info.getText());
                    }
                }
                setSuggestions(stringList, true, true, true);
                setCandidatesViewShown(true);
            }
        }
    }

    /**
     * Does nothing before onCreateCandidatesView has created the candidate view.
     */
    public final void setSuggestions(List<CharSequence> suggestions, boolean completions, boolean typedWordValid,
            boolean haveMinimalSuggestion) {
        if (candidateView != null) {
            candidateView.setSuggestions(suggestions, completions, typedWordValid, haveMinimalSuggestion);
        }
    }

    /**
     * In not_full width both top insets are the display height, so the application is not resized
     * or panned for the floating keyboard, and touches are taken across the whole frame. In full
     * width the platform values are used, and outside fullscreen the content inset is raised to
     * the visible inset so the app fits above the whole keyboard area.
     */
    @Override
    public void onComputeInsets(InputMethodService.Insets insets) {
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("width_type", "full").equals("not_full")) {
            insets.visibleTopInsets = getResources().getDisplayMetrics().heightPixels;
            insets.contentTopInsets = getResources().getDisplayMetrics().heightPixels;
            insets.touchableInsets = InputMethodService.Insets.TOUCHABLE_INSETS_FRAME;
        } else {
            super.onComputeInsets(insets);
            if (!isFullscreenMode()) {
                insets.contentTopInsets = insets.visibleTopInsets;
            }
        }
    }

    /**
     * Fullscreen extract mode is turned off, so the keyboard shares the screen with the editor.
     */
    @Override
    public boolean onEvaluateFullscreenMode() {
        return false;
    }

    /**
     * True only when the configuration reports the hardware keyboard as not hidden; an undefined
     * state counts as no hardware keyboard.
     */
    public final boolean isHardKeyboardShown() {
        Configuration config = getResources().getConfiguration();
        return config.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES
                && config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }

    /**
     * Reads the unshifted character unless Shift meta is held. With Shift not held, the shifted
     * character is still used when caps lock (shiftOn) is on and the key is one of the listed
     * codes on the de layout or the listed code on the es layout. Example: de layout, shiftOn
     * true, base character 0x27 gives getUnicodeChar(1); the same key with shiftOn false gives
     * getUnicodeChar(0).
     */
    private int getUnicodeChar(KeyEvent keyEvent) {
        int language = keyboardManager.getCurrentKeyboard().getKeyboardNameResId();
        return (keyEvent.getMetaState() & KeyEvent.META_SHIFT_ON) == 0 && ((language != R.string.de
                || keyEvent.getUnicodeChar(0) != 0x27 && keyEvent.getUnicodeChar(0) != 0x3b
                && keyEvent.getUnicodeChar(0) != 0x5b)
                && (language != R.string.es || keyEvent.getUnicodeChar(0) != 0x5c) || !shiftOn)
                ? keyEvent.getUnicodeChar(0) : keyEvent.getUnicodeChar(1);
    }

    /**
     * Handles physical keys in stages. Keys with a dedicated meaning are settled in the switch:
     * Back, arrows, volume, camera, modifiers, space, enter, delete, page, caps lock and language
     * switch. Ctrl+C/X/V go to the editor, repeats may be dropped and Shift+digit picks a
     * suggestion. Printing keys then go through dead-key composition and the current keyboard's
     * translation inside one batch edit, and anything left goes to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Combines this event with the meta state left by earlier events and stores the updated
        // state for the next one.
        IMEKeyEvent event = new IMEKeyEvent(keyEvent, metaState);
        metaState = event.getCompatMetaState();
        boolean inputViewShown = isInputViewShown();
        InputConnection ic = getCurrentInputConnection();
        // With trialState 2, every key is left to the application.
        if (AnyApplication.trialState == 2) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is consumed only on its first event and only when the keyboard view reports
                // that it handled it; modifier states are then cleared.
                if (keyEvent.getRepeatCount() == 0 && keyboardView != null && keyboardView.handleBack()) {
                    if (ic != null) {
                        ic.clearMetaKeyStates(Integer.MAX_VALUE);
                    }
                    lastShiftTime = 0L;
                    return true;
                }
                return super.onKeyDown(keyCode, keyEvent);
            // Up and Down page the candidate list when a handler is active and candidates are
            // visible. Otherwise they fall through to the generic handling below, while Left and
            // Right go straight to super.
            case KeyEvent.KEYCODE_DPAD_UP:
                if (candidateView != null && suggestionDispatcher.getHandler() != null
                        && candidateView.isShowingCandidates()) {
                    candidateView.pageBackward();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (candidateView != null && suggestionDispatcher.getHandler() != null
                        && candidateView.isShowingCandidates()) {
                    candidateView.pageForward();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (candidateView != null && suggestionDispatcher.getHandler() != null
                        && candidateView.isShowingCandidates()) {
                    candidateView.selectPrevious();
                    return true;
                }
                return super.onKeyDown(keyCode, keyEvent);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (candidateView != null && suggestionDispatcher.getHandler() != null
                        && candidateView.isShowingCandidates()) {
                    candidateView.selectNext();
                    return true;
                }
                return super.onKeyDown(keyCode, keyEvent);
            // With the setting on and the keyboard visible, Volume Up and Down move the cursor
            // left and right instead of changing the volume.
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (inputViewShown && config.useVolumeKeysForCursor()) {
                    sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
                    return true;
                }
                return super.onKeyDown(keyCode, keyEvent);
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (inputViewShown && config.useVolumeKeysForCursor()) {
                    sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_RIGHT);
                    return true;
                }
                return super.onKeyDown(keyCode, keyEvent);
            case KeyEvent.KEYCODE_CAMERA:
                if (inputViewShown && config.useCameraKeysForBackspace()) {
                    getCurrentInputConnection();
                    handleDeleteWord();
                    return true;
                }
                return super.onKeyDown(keyCode, keyEvent);
            // Records the modifier press so later keys see it as held.
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
            case KeyEvent.KEYCODE_SYM:
                lastShiftTime = ModifierMasks.press(lastShiftTime, keyCode);
                return super.onKeyDown(keyCode, keyEvent);
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                // Alt+Shift switches physical keyboards only when DeviceInfo enables that
                // combination.
                if (keyEvent.isAltPressed() && DeviceInfo.isAltShiftSwitchEnabled()) {
                    switchToNextPhysicalKeyboard(ic);
                    return true;
                }
                lastShiftTime = ModifierMasks.press(lastShiftTime, keyCode);
                return super.onKeyDown(keyCode, keyEvent);
            case KeyEvent.KEYCODE_SPACE: {
                // Shift+Space switches the physical keyboard. A plain space commits the selected
                // candidate when candidates are showing; otherwise it runs through onKey like an
                // on-screen space.
                if (keyEvent.isShiftPressed()) {
                    switchToNextPhysicalKeyboard(ic);
                    return true;
                }
                int c = getUnicodeChar(keyEvent);
                if (candidateView != null && suggestionDispatcher.getHandler() != null
                        && candidateView.isShowingCandidates()) {
                    candidateView.commitSelection();
                    composingText.setLength(0);
                    return true;
                }
                onKey(c, null, -1, new int[]{c}, true);
                return true;
            }
            // Enter goes to the active handler as code 10 once the candidate strip exists.
            case KeyEvent.KEYCODE_ENTER:
                if (candidateView != null) {
                    InputHandler handler = suggestionDispatcher.getHandler();
                    if (handler != null) {
                        handler.onKey(10, null, new int[]{0});
                        return true;
                    }
                }
                return super.onKeyDown(keyCode, keyEvent);
            case KeyEvent.KEYCODE_DEL:
                // With a dead-key composition pending, the composition is finished, suggestions
                // cleared and the buffer emptied, and the Delete key still goes to super so the
                // editor removes a character. Otherwise, with a connection, the handler finishes
                // its composition or one character is deleted, and the key is consumed.
                if (composingText.length() > 0) {
                    if (ic != null) {
                        ic.finishComposingText();
                    }
                    resetComposing();
                    composingText.setLength(0);
                    return super.onKeyDown(keyCode, keyEvent);
                }
                if (ic != null) {
                    InputHandler handler = suggestionDispatcher.getHandler();
                    if (handler != null && candidateView != null) {
                        handler.finishComposing();
                    } else {
                        deleteOneChar();
                    }
                    return true;
                }
                return super.onKeyDown(keyCode, keyEvent);
            // The focus key deletes one character when the camera-keys setting is on and the
            // keyboard is visible.
            case KeyEvent.KEYCODE_FOCUS:
                if (inputViewShown && config.useCameraKeysForBackspace()) {
                    deleteOneChar();
                    return true;
                }
                return super.onKeyDown(keyCode, keyEvent);
            case KeyEvent.KEYCODE_PAGE_UP:
                if (candidateView == null) {
                    return super.onKeyDown(keyCode, keyEvent);
                }
                if (suggestionDispatcher.getHandler() != null && candidateView.isShowingCandidates()) {
                    candidateView.pageBackward();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                if (candidateView == null) {
                    return super.onKeyDown(keyCode, keyEvent);
                }
                if (suggestionDispatcher.getHandler() != null && candidateView.isShowingCandidates()) {
                    candidateView.pageForward();
                    return true;
                }
                break;
            // Caps Lock flips shiftOn and the view's shift but still reaches super.
            case KeyEvent.KEYCODE_CAPS_LOCK:
                shiftOn = !shiftOn;
                if (keyboardView != null) {
                    keyboardView.setShifted(shiftOn);
                }
                return super.onKeyDown(keyCode, keyEvent);
            case KeyEvent.KEYCODE_LANGUAGE_SWITCH:
                switchToNextPhysicalKeyboard(ic);
                return true;
            default:
                break;
        }
        // Let the editor handle Ctrl+C, Ctrl+X and Ctrl+V.
        if (DeviceInfo.getApiLevel() >= Build.VERSION_CODES.HONEYCOMB && keyEvent.isCtrlPressed()
                && (keyCode == KeyEvent.KEYCODE_C || keyCode == KeyEvent.KEYCODE_X || keyCode == KeyEvent.KEYCODE_V)) {
            return false;
        }
        // Returning true swallows key repeats when the setting forbids them.
        if (!config.isKeyRepeatAllowed() && keyEvent.getRepeatCount() > 0) {
            return true;
        }
        boolean consumed;
        // Shift with a digit 1..9 picks the suggestion at index keyCode - KEYCODE_1. For example,
        // Shift+3 (KEYCODE_3 is 10) picks index 2, because KEYCODE_1 is 8.
        if (candidateView != null && suggestionDispatcher.getHandler() != null) {
            boolean showingCandidates = candidateView.isShowingCandidates();
            boolean numberKey = keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_9;
            boolean shiftKey = (keyEvent.getMetaState() & KeyEvent.META_SHIFT_ON) != 0;
            if (numberKey && showingCandidates && shiftKey) {
                candidateView.pickSuggestion(keyCode - KeyEvent.KEYCODE_1);
                consumed = true;
            } else {
                consumed = false;
            }
        } else {
            consumed = false;
        }
        if (consumed) {
            return true;
        }
        // The finally block closes this batch on every exit from the try, including the early
        // returns, so the editor sees each key's edits as one change.
        if (ic != null) {
            ic.beginBatchEdit();
        }
        try {
            if (config.isShiftBackspaceDeletesWord() && keyCode == KeyEvent.KEYCODE_DEL && keyEvent.isShiftPressed()) {
                handleDeleteWord();
                return true;
            }
            // Scan code 86 is the extra key next to left shift on ISO keyboards.
            if (keyEvent.isPrintingKey() || keyEvent.getScanCode() == 86) {
                if (suggestionsEnabled) {
                    setCandidatesViewShown(true);
                }
                // The meta state is advanced before and after reading the character, so one-shot
                // modifiers apply to this key and are then released.
                lastShiftTime = MetaKeyKeyListener.handleKeyDown(lastShiftTime, keyCode, event);
                int c = getUnicodeChar(event);
                Log.v("ASKCONFIGURE", "getUnicodeByKeyEvent");
                lastShiftTime = MetaKeyKeyListener.adjustMetaAfterKeypress(lastShiftTime);
                InputConnection connection = getCurrentInputConnection();
                boolean handled = false;
                if ((c != 0 || event.getScanCode() == 86) && connection != null) {
                    // With caps lock on, the case of the typed letter is inverted: 'a' becomes
                    // 'A', and 'A' typed with Shift becomes 'a'. Characters without case, such as
                    // digits, are unchanged.
                    if (shiftOn) {
                        if (Character.isLowerCase(c)) {
                            c = Character.toUpperCase(c);
                        } else {
                            c = Character.toLowerCase(c);
                        }
                    }
                    int[] keyCodes = null;
                    boolean composed = false;
                    // A pending dead key: when keymapManager accepts the buffered code, c is
                    // mapped relative to it. A non-zero first code means the two combined, so the
                    // dead key is dropped from the buffer. Zero means no combination, so the
                    // composing text is committed as it is and c is mapped alone. Either way the
                    // buffer is emptied.
                    if (composingText.length() > 0) {
                        int[] lastCode = {composingText.codePointAt(composingText.length() - 1)};
                        if (keymapManager.consumeKeys(lastCode)) {
                            keyCodes = keymapManager.mapKeyWithLevel(c, event.getCompatMetaState(), lastCode[0]);
                            if (keyCodes[0] != 0) {
                                composingText.setLength(composingText.length() - 1);
                            } else {
                                if (connection != null) {
                                    connection.finishComposingText();
                                }
                                keyCodes = keymapManager.mapKey(c, event.getCompatMetaState());
                            }
                            composingText.setLength(0);
                            composed = true;
                        }
                    }
                    // With no pending composition, c is mapped on its own. If keymapManager
                    // accepts the result, the handler's connection is ended first, then the codes
                    // are buffered and shown as composing text and as the only suggestion, and the
                    // key is consumed.
                    if (!composed) {
                        keyCodes = keymapManager.mapKey(c, event.getCompatMetaState());
                        // A dead key starts a composition shown as composing text.
                        if (keymapManager.consumeKeys(keyCodes)) {
                            InputHandler handler = suggestionDispatcher.getHandler();
                            if (handler != null) {
                                handler.onEndConnection(getCurrentInputConnection());
                            }
                            for (int x = 0; x < keyCodes.length; x++) {
                                composingText.append(String.valueOf((char) keyCodes[x]));
                            }
                            List<CharSequence> stringList = new ArrayList<>();
                            stringList.add(composingText);
                            if (connection != null) {
                                connection.setComposingText(composingText, composingText.length());
                            }
                            setCandidatesViewShown(true);
                            if (candidateView != null) {
                                candidateView.setSuggestions(stringList, false, false, true);
                            }
                            return true;
                        }
                    }
                    // Scan code 86 gets its character here. Outside de, italy, es and fr2 it is
                    // '|' with Shift and a backslash without. On de, Alt gives '|'. Otherwise on
                    // those four layouts Shift gives '>' and no modifier gives '<'.
                    if (event.getScanCode() == 86) {
                        keyCodes = new int[]{0};
                        int language = keyboardManager.getCurrentKeyboard().getKeyboardNameResId();
                        if (language != R.string.de && language != R.string.italy && language != R.string.es
                                && language != R.string.fr2) {
                            if ((event.getMetaState() & KeyEvent.META_SHIFT_ON) != 0) {
                                keyCodes[0] = '|';
                            } else {
                                keyCodes[0] = '\\';
                            }
                        } else if ((event.getMetaState() & KeyEvent.META_ALT_ON) != 0 && language == R.string.de) {
                            keyCodes[0] = '|';
                        } else if ((event.getMetaState() & KeyEvent.META_SHIFT_ON) != 0) {
                            keyCodes[0] = '>';
                        } else {
                            keyCodes[0] = '<';
                        }
                    }
                    // Each resulting code is sent through onKey as if typed on screen, together
                    // with the first key of the current layout whose codes contain it (null when
                    // none does), so key-specific behaviour still applies.
                    if (keyCodes[0] != 0) {
                        AnyKeyboard current = keyboardManager.getCurrentKeyboard();
                        for (int x = 0; x < keyCodes.length; x++) {
                            KeyboardLayout.Key key = null;
                            for (KeyboardLayout.Key k : current.getKeys()) {
                                for (int code : k.codes) {
                                    if (code == keyCodes[x]) {
                                        key = k;
                                        break;
                                    }
                                }
                                if (key != null) {
                                    break;
                                }
                            }
                            onKey(keyCodes[x], key, -1, new int[]{keyCodes[x]}, true);
                        }
                        handled = true;
                    }
                }
                if (handled) {
                    return true;
                }
                // Keys not handled above are offered to the current keyboard, which must implement
                // HardKeyboardTranslator. If it overrides the key, the translated code is sent
                // through onKey and the modifier state is normalized.
                physicalKeyState.update(keyEvent, lastShiftTime);
                ((AnyKeyboard.HardKeyboardTranslator) keyboardManager.getCurrentKeyboard()).translate(physicalKeyState);
                if (physicalKeyState.isOverridden()) {
                    int translated = physicalKeyState.getKeyCode();
                    onKey(translated, null, -1, new int[]{translated}, true);
                    lastShiftTime = ModifierMasks.normalize(lastShiftTime);
                    return true;
                }
            }
        } finally {
            if (ic != null) {
                ic.endBatchEdit();
            }
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Used by Shift+Space, Alt+Shift and the language-switch key. It stops locale-based selection,
     * clears modifier states, deactivates the current handler and moves to the next keyboard of
     * the physical kind.
     */
    private void switchToNextPhysicalKeyboard(InputConnection ic) {
        disableSystemLanguageCheck();
        if (ic != null) {
            ic.clearMetaKeyStates(Integer.MAX_VALUE);
        }
        lastShiftTime = 0L;
        InputHandler handler = suggestionDispatcher.getHandler();
        if (handler != null) {
            handler.onDeactivate();
        }
        Log.d("emoji", "Switch To Next Physical Keyboard");
        nextKeyboard(getCurrentInputEditorInfo(), KeyboardManager.NextKeyboardType.PHYSICAL);
    }

    /**
     * Shows the current keyboard's icon only when a hardware keyboard is attached, the current
     * keyboard is not the emoji keyboard and the manager is in alphabet mode. Without a hardware
     * keyboard, or on the emoji keyboard, the icon is hidden. With a hardware keyboard in a
     * non-alphabet mode the icon is left as it was.
     */
    private void updateStatusIcon() {
        try {
            if (keyboardManager != null) {
                if (isHardKeyboardShown() && !keyboardManager.getCurrentKeyboard().getKeyboardName()
                        .equals(getResources().getString(R.string.emojikbd))) {
                    if (keyboardManager.isAlphabetMode()) {
                        inputMethodManager.showStatusIcon(windowToken,
                                keyboardManager.getCurrentKeyboard().getKeyboardContext().getPackageName(),
                                keyboardManager.getCurrentKeyboard().getKeyboardIconResId());
                    }
                } else {
                    inputMethodManager.hideStatusIcon(windowToken);
                }
            }
        } catch (Exception e) {
        }
    }

    public static AnyKeyboard getKeyboard() {
        return keyboardManager.getCurrentKeyboard();
    }

    public static KeyboardManager getKeyboardManager() {
        return keyboardManager;
    }

    /**
     * Handles releases of modifiers and the cursor shortcuts. Volume keys in cursor mode are
     * consumed; otherwise they fall through to the arrow case. When the on-screen keyboard is
     * visible and shifted, an arrow release is sent again with Shift held so the editor extends
     * the selection. Every path that reaches the end calls super and then refreshes the shift key.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        int clearStates = 2;
        lastShiftTime = MetaKeyKeyListener.handleKeyUp(lastShiftTime, keyCode, keyEvent);
        metaState = IMEKeyEvent.clearCompatMetaState(keyCode, metaState);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (!isInputViewShown()) {
                    return super.onKeyUp(keyCode, keyEvent);
                }
                if (config.useVolumeKeysForCursor()) {
                    updateShiftKeyState(getCurrentInputEditorInfo());
                    return true;
                }
                // falls through
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (keyboardView != null && keyboardView.isShown() && keyboardView.isShifted()) {
                    // Re-send the arrow with shift held so the editor extends the selection.
                    KeyEvent shiftedEvent = new KeyEvent(keyEvent.getDownTime(), keyEvent.getEventTime(),
                            keyEvent.getAction(), keyEvent.getKeyCode(), keyEvent.getRepeatCount(),
                            keyEvent.getDeviceId(), keyEvent.getScanCode(),
                            KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON);
                    InputConnection ic = getCurrentInputConnection();
                    if (ic != null) {
                        ic.sendKeyEvent(shiftedEvent);
                    }
                    updateShiftKeyState(getCurrentInputEditorInfo());
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
            case KeyEvent.KEYCODE_SYM: {
                // After a modifier release, the meta states to clear are built bit by bit: 2
                // unless ModifierMasks still reports value 2 active, 1 when it reports 1 inactive,
                // and 4 when it reports 4 inactive. All released gives 2 + 1 + 4 = 7; with 2 still
                // active it gives 0 + 1 + 4 = 5.
                lastShiftTime = ModifierMasks.release(lastShiftTime, keyCode);
                InputConnection ic = getCurrentInputConnection();
                if (ic != null) {
                    if (ModifierMasks.getModifierState(lastShiftTime, 2) != 0) {
                        clearStates = 0;
                    }
                    if (ModifierMasks.getModifierState(lastShiftTime, 1) == 0) {
                        clearStates++;
                    }
                    ic.clearMetaKeyStates(ModifierMasks.getModifierState(lastShiftTime, 4) == 0
                            ? clearStates + 4 : clearStates);
                }
                break;
            }
            default:
                break;
        }
        boolean consumed = super.onKeyUp(keyCode, keyEvent);
        updateShiftKeyState(getCurrentInputEditorInfo());
        return consumed;
    }

    /**
     * Lets the active handler finish its composition on ic; does nothing without a handler.
     */
    private void commitTyped(InputConnection ic) {
        InputHandler handler = suggestionDispatcher.getHandler();
        if (handler != null) {
            handler.onEndConnection(ic);
        }
    }

    /**
     * Sets the on-screen shift only in alphabet mode with a connection, editor info and view.
     * Shift is shown while shiftLatch is active or caps lock is on; otherwise it follows
     * auto-caps, which asks the editor for its cursor caps mode. For example, with auto_caps on
     * and the cursor after ". " in a field with sentence capitalisation, the mode is non-zero and
     * shift turns on; elsewhere it turns off.
     */
    public final void updateShiftKeyState(EditorInfo attr) {
        boolean caps = false;
        InputConnection ic = getCurrentInputConnection();
        if (ic != null && attr != null && keyboardManager.isAlphabetMode() && keyboardView != null) {
            AnyKeyboardView keyboard = keyboardView;
            if (!shiftLatch.isActive() && !shiftOn) {
                EditorInfo current = getCurrentInputEditorInfo();
                if ((autoCaps && current != null && current.inputType != InputType.TYPE_NULL
                        ? ic.getCursorCapsMode(attr.inputType) : 0) != 0) {
                    caps = true;
                }
            } else {
                caps = true;
            }
            keyboard.setShifted(caps);
        }
    }

    /**
     * Turns " ." before the cursor into ". " when the character is one of the keyboard's sentence
     * separators; for example "hi ." becomes "hi. ". Anything else, or fewer than two characters,
     * is left alone.
     */
    public final void swapPunctuationAndSpace() {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            CharSequence lastTwo = ic.getTextBeforeCursor(2, 0);
            if (lastTwo != null && lastTwo.length() == 2 && lastTwo.charAt(0) == ' '
                    && sentenceSeparators.contains(lastTwo.charAt(1))) {
                ic.deleteSurroundingText(2, 0);
                ic.commitText(lastTwo.charAt(1) + " ", 1);
                updateShiftKeyState(getCurrentInputEditorInfo());
                Log.d("ASKCONFIGURE", "swapPunctuationAndSpace: YES");
            }
        }
    }

    /** Collapses ". ." into ".. ". */
    public final void collapseDoubleDot() {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            CharSequence last3 = ic.getTextBeforeCursor(3, 0);
            if (last3 != null && last3.length() == 3 && last3.charAt(0) == '.'
                    && last3.charAt(1) == ' ' && last3.charAt(2) == '.') {
                // Batched so the editor sees the delete and the insert as one change; for example
                // "end. ." becomes "end.. ".
                ic.beginBatchEdit();
                ic.deleteSurroundingText(3, 0);
                ic.commitText(".. ", 1);
                ic.endBatchEdit();
                updateShiftKeyState(getCurrentInputEditorInfo());
            }
        }
    }

    /**
     * Deletes one character and sets shift to shiftOnFlick, which nothing in this class changes
     * from false.
     */
    @Override
    public final void onFlick() {
        deleteOneChar();
        if (keyboardView != null) {
            keyboardView.setShifted(shiftOnFlick);
        }
    }

    /**
     * Central dispatcher for key codes from the view, from swipes and from onKeyDown. Negative
     * codes and a few positive ones run commands here. Any other code goes to the symbols sender
     * on the symbols keyboard or to the emoji table on the emoji keyboard. Otherwise it goes to
     * the active InputHandler, and with no handler it is sent as a character.
     */
    @Override
    public final void onKey(int primaryCode, KeyboardLayout.Key currentKey, int multiTapIndex, int[] alternativeKeys,
            boolean fromUI) {
        InputConnection ic = getCurrentInputConnection();
        switch (primaryCode) {
            // -1017 cuts through the input helper.
            case -1017:
                if (ic != null) {
                    inputHelper.performEditAction(ic, android.R.id.cut);
                }
                break;
            case -1015:
                // Forward delete.
                if (ic != null) {
                    // Finishes composing first so the delete removes committed text, and deletes
                    // only when a character follows the cursor. It then clears the composing popup
                    // and suggestions, which needs the candidate view to exist.
                    ic.finishComposingText();
                    CharSequence textAfter = ic.getTextAfterCursor(1, 0);
                    if (textAfter != null && textAfter.length() != 0 && textAfter.length() > 0) {
                        ic.deleteSurroundingText(0, 1);
                        showComposing("", "");
                        candidateView.setSuggestions(null, false, false, false);
                        setCandidatesViewShown(true);
                    }
                }
                break;
            case -120:
                // popupOpened is reset first, so the utility keyboard opens whenever no popup is
                // showing. If a popup is showing, a -3 key is sent, which hides the keyboard
                // unless a dialog is open.
                popupOpened = false;
                if (!popupOpened && keyboardView != null && !keyboardView.isPopupShowing()) {
                    keyboardView.showUtilityKeyboard();
                    popupOpened = true;
                    break;
                }
                if (keyboardView.isPopupShowing()) {
                    onKey(-3, null, -1, new int[]{config.getSwipeRightKeyCode()}, false);
                    popupOpened = false;
                }
                break;
            case -111:
            case -110:
                if (keyboardManager.getCurrentKeyboard() != null && keyboardView != null) {
                    // -110 turns split on and -111 turns it off. splitChanged makes
                    // updateSplitState store the new value under the current orientation, and the
                    // keyboard is set on the view again.
                    splitChanged = true;
                    splitMode = -110 == primaryCode;
                    AnyKeyboard keyboard = keyboardManager.getCurrentKeyboard();
                    applySplitMode(keyboard);
                    keyboardView.setKeyboard(keyboard);
                    updateSplitState(getResources().getConfiguration());
                    swipeHandled = false;
                }
                break;
            case -102: {
                // For the quick text key with this id, and with the long-press popup setting off,
                // the key types emoticonDefaultText, or the key's own output when that text is
                // empty. Other quick text keys open their popup keyboard or their list dialog.
                QuickTextKey quickTextKey = QuickTextKeyFactory.getCurrentQuickTextKey(this);
                if (quickTextKey.getId().equals("0077b34d-770f-4083-83e4-081957e06c27") && !emoticonLongPressPopup) {
                    if (TextUtils.isEmpty(emoticonDefaultText)) {
                        onText(quickTextKey.getKeyOutputText());
                        break;
                    }
                    onText(emoticonDefaultText);
                    break;
                }
                if (quickTextKey.isPopupKeyboardUsed()) {
                    showQuickTextKeyPopup(quickTextKey);
                    break;
                }
                showQuickTextKeyDialog(quickTextKey);
                break;
            }
            case -100:
                showOptionsMenu();
                break;
            case -99: {
                // The language key shows the picker when several keyboards are enabled. With one,
                // it remembers the current non-English keyboard and deactivates the current
                // handler (or the symbols sender's) before moving to the next alphabet keyboard.
                // It then asks the dispatcher again, so the handler current after the switch is
                // the one activated, and stops locale-based selection.
                moreButton.setVisibility(View.VISIBLE);
                if (keyboardManager.hasManyKeyboards()) {
                    showKeyboardPicker();
                    break;
                }
                storeSystemLanguage(keyboardManager.getCurrentKeyboard().getKeyboardId());
                InputHandler handler = suggestionDispatcher.getHandler();
                if (handler != null) {
                    handler.onDeactivate();
                } else if (symbolsSender != null) {
                    InputHandler symbolsHandler = symbolsSender.getHandler();
                    if (symbolsHandler != null) {
                        symbolsHandler.onDeactivate();
                    }
                }
                nextKeyboard(getCurrentInputEditorInfo(), KeyboardManager.NextKeyboardType.ALPHABET);
                InputHandler newHandler = suggestionDispatcher.getHandler();
                if (newHandler != null) {
                    newHandler.onActivated();
                }
                updateMoreButton();
                disableSystemLanguageCheck();
                break;
            }
            case -98:
                showKeyboardPicker();
                break;
            case -97:
                nextKeyboard(getCurrentInputEditorInfo(), KeyboardManager.NextKeyboardType.CYCLE_FORWARD);
                break;
            case -96:
                nextKeyboard(getCurrentInputEditorInfo(), KeyboardManager.NextKeyboardType.CYCLE_BACKWARD);
                break;
            case -95:
                nextKeyboard(getCurrentInputEditorInfo(), KeyboardManager.NextKeyboardType.CYCLE_INSIDE_MODE);
                break;
            case -94:
                nextKeyboard(getCurrentInputEditorInfo(), KeyboardManager.NextKeyboardType.OTHER_MODE);
                break;
            case -93:
            case -92:
            case -91:
            case -90:
            case -89:
            case -88:
            case -87:
            case -86: {
                // Emoji category keys. currentKey must be present and its customData must be a
                // numeric string, which is parsed as the category passed to keyboardManager.
                Log.d("emoji", "Emoji Keyboard is called");
                EditorInfo attribute = getCurrentInputEditorInfo();
                int customCode = Integer.parseInt((String) currentKey.customData);
                Log.d("emoji", "Next Emoji Keyboard is called");
                keyboardManager.setEmojiCategory(attribute, customCode);
                break;
            }
            case -33: {
                hideKeyboard();
                Intent intent = new Intent();
                intent.putExtra("Fromtopicbutton", 1);
                intent.setClass(this, KeyboardSetting.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            }
            case -30: {
                // With Wi-Fi off and not turning on, the market app is opened directly. Otherwise
                // show_info cycles: values 1, 2 and 3 open the market app and store the next
                // value. Values 4 and 5 store 1 and open a market link, falling back to a web link
                // when no app handles it. Values outside 1 to 5 do nothing.
                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                Intent intent = new Intent();
                if (!wifiManager.isWifiEnabled() && wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLING) {
                    intent.addCategory("android.intent.category.APP_MARKET");
                    intent.setAction("android.intent.action.MAIN");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // A local editor: the field stays on the rating file that RateTask opened.
                SharedPreferences.Editor prefEditor = prefs.edit();
                int showInfo = prefs.getInt("show_info", 1);
                switch (showInfo) {
                    case 1: {
                        showInfo++;
                        prefEditor.putInt("show_info", showInfo);
                        prefEditor.commit();
                        intent.addCategory("android.intent.category.APP_MARKET");
                        intent.setAction("android.intent.action.MAIN");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;
                    }
                    case 2: {
                        showInfo++;
                        prefEditor.putInt("show_info", showInfo);
                        prefEditor.commit();
                        intent.addCategory("android.intent.category.APP_MARKET");
                        intent.setAction("android.intent.action.MAIN");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;
                    }
                    case 3: {
                        showInfo++;
                        prefEditor.putInt("show_info", showInfo);
                        prefEditor.commit();
                        intent.addCategory("android.intent.category.APP_MARKET");
                        intent.setAction("android.intent.action.MAIN");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;
                    }
                    case 4: {
                        prefEditor.putInt("show_info", 1);
                        prefEditor.commit();
                        try {
                            intent.setAction("android.intent.action.VIEW");
                            intent.setData(Uri.parse("market://details?id=com.drarevan.launcher"));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            break;
                        } catch (ActivityNotFoundException e) {
                            intent.setAction("android.intent.action.VIEW");
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.drarevan.launcher"));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            break;
                        }
                    }
                    case 5: {
                        prefEditor.putInt("show_info", 1);
                        prefEditor.commit();
                        try {
                            startActivity(new Intent("android.intent.action.VIEW",
                                    Uri.parse("market://search?q=pub:Sample Publisher")));
                            break;
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent("android.intent.action.VIEW",
                                    Uri.parse("https://play.google.com/store/apps/q=pub:Sample Publisher")));
                            break;
                        }
                    }
                    default:
                        break;
                }
                break;
            }
            case -27: {
                Log.d("Candidate", "Greeting Pressed");
                // Builds the greeting dialog. Pending edits are stored first, then every slot's
                // button and text are wired and the dialog is attached to the keyboard's window.
                // Because saveGreeting runs before loadGreetings, the texts shown already include
                // the edit just stored.
                View textEntryView = getLayoutInflater().inflate(R.layout.candidate_greeting, null);
                if (((ScrollView) textEntryView.findViewById(R.id.scroll_view)).isScrollbarFadingEnabled()) {
                    Log.d("Candidate", "Scrolling");
                } else {
                    Log.d("Candidate", "Not Scrolling");
                }
                final TextView gree1 = (TextView) textEntryView.findViewById(R.id.edit_view1);
                gree1.setTextColor(Color.BLUE);
                ImageButton gree_b1 = (ImageButton) textEntryView.findViewById(R.id.imageButton1);
                final TextView gree2 = (TextView) textEntryView.findViewById(R.id.edit_view2);
                gree2.setTextColor(Color.BLUE);
                ImageButton gree_b2 = (ImageButton) textEntryView.findViewById(R.id.imageButton2);
                final TextView gree3 = (TextView) textEntryView.findViewById(R.id.edit_view3);
                gree3.setTextColor(Color.BLUE);
                ImageButton gree_b3 = (ImageButton) textEntryView.findViewById(R.id.imageButton3);
                final TextView gree4 = (TextView) textEntryView.findViewById(R.id.edit_view4);
                gree4.setTextColor(Color.BLUE);
                ImageButton gree_b4 = (ImageButton) textEntryView.findViewById(R.id.imageButton4);
                final TextView gree5 = (TextView) textEntryView.findViewById(R.id.edit_view5);
                gree5.setTextColor(Color.BLUE);
                ImageButton gree_b5 = (ImageButton) textEntryView.findViewById(R.id.imageButton5);
                final TextView gree6 = (TextView) textEntryView.findViewById(R.id.edit_view6);
                gree6.setTextColor(Color.BLUE);
                ImageButton gree_b6 = (ImageButton) textEntryView.findViewById(R.id.imageButton6);
                final TextView gree7 = (TextView) textEntryView.findViewById(R.id.edit_view7);
                gree7.setTextColor(Color.BLUE);
                ImageButton gree_b7 = (ImageButton) textEntryView.findViewById(R.id.imageButton7);
                final TextView gree8 = (TextView) textEntryView.findViewById(R.id.edit_view8);
                gree8.setTextColor(Color.BLUE);
                ImageButton gree_b8 = (ImageButton) textEntryView.findViewById(R.id.imageButton8);
                final TextView gree9 = (TextView) textEntryView.findViewById(R.id.edit_view9);
                gree9.setTextColor(Color.BLUE);
                ImageButton gree_b9 = (ImageButton) textEntryView.findViewById(R.id.imageButton9);
                final TextView gree10 = (TextView) textEntryView.findViewById(R.id.edit_view10);
                gree10.setTextColor(Color.BLUE);
                ImageButton gree_b10 = (ImageButton) textEntryView.findViewById(R.id.imageButton10);
                // Store a pending greeting into every slot that was marked for editing.
                if (greetingDirty1) {
                    greetingText1 = pendingGreeting;
                    saveGreeting(1, greetingText1);
                    greetingDirty1 = false;
                }
                if (greetingDirty2) {
                    greetingText2 = pendingGreeting;
                    saveGreeting(2, greetingText2);
                    greetingDirty2 = false;
                }
                if (greetingDirty3) {
                    greetingText3 = pendingGreeting;
                    saveGreeting(3, greetingText3);
                    greetingDirty3 = false;
                }
                if (greetingDirty4) {
                    greetingText4 = pendingGreeting;
                    saveGreeting(4, greetingText4);
                    greetingDirty4 = false;
                }
                if (greetingDirty5) {
                    greetingText5 = pendingGreeting;
                    saveGreeting(5, greetingText5);
                    greetingDirty5 = false;
                }
                if (greetingDirty6) {
                    greetingText6 = pendingGreeting;
                    saveGreeting(6, greetingText6);
                    greetingDirty6 = false;
                }
                if (greetingDirty7) {
                    greetingText7 = pendingGreeting;
                    saveGreeting(7, greetingText7);
                    greetingDirty7 = false;
                }
                if (greetingDirty8) {
                    greetingText8 = pendingGreeting;
                    saveGreeting(8, greetingText8);
                    greetingDirty8 = false;
                }
                if (greetingDirty9) {
                    greetingText9 = pendingGreeting;
                    saveGreeting(9, greetingText9);
                    greetingDirty9 = false;
                }
                if (greetingDirty10) {
                    greetingText10 = pendingGreeting;
                    saveGreeting(10, greetingText10);
                    greetingDirty10 = false;
                }
                gree_b1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A slot button marks its slot and opens the editor on the slot's text. The
                        // edited text is stored the next time this dialog opens.
                        greetingDirty1 = true;
                        pendingGreeting = greetingText1;
                        new CandidateWord1ClickListener(AnySoftKeyboard.this).onClick(v);
                    }
                });
                gree_b2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        greetingDirty2 = true;
                        pendingGreeting = greetingText2;
                        new CandidateWord2ClickListener(AnySoftKeyboard.this).onClick(v);
                    }
                });
                gree_b3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        greetingDirty3 = true;
                        pendingGreeting = greetingText3;
                        new CandidateWord3ClickListener(AnySoftKeyboard.this).onClick(v);
                    }
                });
                gree_b4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        greetingDirty4 = true;
                        pendingGreeting = greetingText4;
                        new CandidateWord4ClickListener(AnySoftKeyboard.this).onClick(v);
                    }
                });
                gree_b5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        greetingDirty5 = true;
                        pendingGreeting = greetingText5;
                        new CandidateWord5ClickListener(AnySoftKeyboard.this).onClick(v);
                    }
                });
                gree_b6.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        greetingDirty6 = true;
                        pendingGreeting = greetingText6;
                        new CandidateWord6ClickListener(AnySoftKeyboard.this).onClick(v);
                    }
                });
                gree_b7.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        greetingDirty7 = true;
                        pendingGreeting = greetingText7;
                        new CandidateWord7ClickListener(AnySoftKeyboard.this).onClick(v);
                    }
                });
                gree_b8.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        greetingDirty8 = true;
                        pendingGreeting = greetingText8;
                        new CandidateWord8ClickListener(AnySoftKeyboard.this).onClick(v);
                    }
                });
                gree_b9.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        greetingDirty9 = true;
                        pendingGreeting = greetingText9;
                        new CandidateWord9ClickListener(AnySoftKeyboard.this).onClick(v);
                    }
                });
                gree_b10.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        greetingDirty10 = true;
                        pendingGreeting = greetingText10;
                        new CandidateWord10ClickListener(AnySoftKeyboard.this).onClick(v);
                    }
                });
                // Reloads all ten slots from preferences, with empty strings for slots never
                // saved, before filling the text views.
                loadGreetings();
                gree1.setText(greetingText1);
                gree2.setText(greetingText2);
                gree3.setText(greetingText3);
                gree4.setText(greetingText4);
                gree5.setText(greetingText5);
                gree6.setText(greetingText6);
                gree7.setText(greetingText7);
                gree8.setText(greetingText8);
                gree9.setText(greetingText9);
                gree10.setText(greetingText10);
                // Only slots with text insert on touch: ACTION_UP types the slot's text and closes
                // the dialog. Every touch event on such a slot is consumed.
                if (gree1.getText() != null && !gree1.getText().equals("")) {
                    Log.d("transfer", "Text is not null");
                    Log.d("transfer", "Text is " + gree1.getText().toString());
                    gree1.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                                onText(gree1.getText());
                                mainDialog.dismiss();
                            }
                            return true;
                        }
                    });
                }
                if (gree2.getText() != null && !gree2.getText().equals("")) {
                    Log.d("transfer", "Text is not null");
                    Log.d("transfer", "Text is " + gree2.getText().toString());
                    gree2.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                                onText(gree2.getText());
                                mainDialog.dismiss();
                            }
                            return true;
                        }
                    });
                }
                if (gree3.getText() != null && !gree3.getText().equals("")) {
                    Log.d("transfer", "Text is not null");
                    Log.d("transfer", "Text is " + gree1.getText().toString());
                    gree3.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                                onText(gree3.getText());
                                mainDialog.dismiss();
                            }
                            return true;
                        }
                    });
                }
                if (gree4.getText() != null && !gree4.getText().equals("")) {
                    Log.d("transfer", "Text is not null");
                    Log.d("transfer", "Text is " + gree4.getText().toString());
                    gree4.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                                onText(gree4.getText());
                                mainDialog.dismiss();
                            }
                            return true;
                        }
                    });
                }
                if (gree5.getText() != null && !gree5.getText().equals("")) {
                    Log.d("transfer", "Text is not null");
                    Log.d("transfer", "Text is " + gree1.getText().toString());
                    gree5.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                                onText(gree5.getText());
                                mainDialog.dismiss();
                            }
                            return true;
                        }
                    });
                }
                if (gree6.getText() != null && !gree6.getText().equals("")) {
                    gree6.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                                onText(gree6.getText());
                                mainDialog.dismiss();
                            }
                            return true;
                        }
                    });
                }
                if (gree7.getText() != null && !gree7.getText().equals("")) {
                    Log.d("transfer", "Text is not null");
                    Log.d("transfer", "Text is " + gree1.getText().toString());
                    gree7.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                                onText(gree7.getText());
                                mainDialog.dismiss();
                            }
                            return true;
                        }
                    });
                }
                if (gree8.getText() != null && !gree8.getText().equals("")) {
                    Log.d("transfer", "Text is not null");
                    Log.d("transfer", "Text is " + gree2.getText().toString());
                    gree8.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                                onText(gree8.getText());
                                mainDialog.dismiss();
                            }
                            return true;
                        }
                    });
                }
                if (gree9.getText() != null && !gree9.getText().equals("")) {
                    Log.d("transfer", "Text is not null");
                    Log.d("transfer", "Text is " + gree1.getText().toString());
                    gree9.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                                onText(gree9.getText());
                                mainDialog.dismiss();
                            }
                            return true;
                        }
                    });
                }
                if (gree10.getText() != null && !gree10.getText().equals("")) {
                    Log.d("transfer", "Text is not null");
                    Log.d("transfer", "Text is " + gree10.getText().toString());
                    gree10.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                                onText(gree10.getText());
                                mainDialog.dismiss();
                            }
                            return true;
                        }
                    });
                }
                // The dialog is cancelable and has only a cancel button; a greeting is chosen by
                // touching its text.
                AlertDialog.Builder greetingBuilder = new AlertDialog.Builder(this);
                greetingBuilder.setCancelable(true);
                textEntryView.setLayoutParams(new LinearLayout.LayoutParams(35, 35));
                greetingBuilder.setView(textEntryView);
                greetingBuilder.setIcon(R.drawable.ic_launcher_settings);
                greetingBuilder.setNegativeButton(android.R.string.cancel, null);
                greetingBuilder.setTitle(getResources().getString(R.string.candidates_greeting));
                mainDialog = greetingBuilder.create();
                Window window = mainDialog.getWindow();
                WindowManager.LayoutParams windowParams = window.getAttributes();
                // A service has no activity window, so the dialog borrows the keyboard view's
                // window token.
                windowParams.token = keyboardManager.getInputView().getWindowToken();
                // Without overlay permission on API 23 and later, the system screen for granting
                // it is opened; the dialog is still shown afterwards.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getApplicationContext())) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(intent);
                }
                // API 26 and later use the overlay type. Older versions use the attached-dialog
                // type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
                }
                window.setAttributes(windowParams);
                window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                mainDialog.show();
                // The size is applied after show: getMaxWidth wide and four fifths of that high,
                // for example 1000 by 800.
                mainDialog.getWindow().setLayout(getMaxWidth(), getMaxWidth() * 4 / 5);
                break;
            }
            case -26: {
                // On one device model below API 17, or on any device below API 11, the emoji
                // keyboard is toggled in place except in phone fields, and handwriting is shown
                // only while the emoji keyboard is off. Elsewhere a one-time notice appears and an
                // emoji popup opens over the strip and keyboard.
                if ("GT-I9300".equals(Build.MODEL) && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                        || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    EditorInfo attribute = getCurrentInputEditorInfo();
                    if ((attribute.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE) {
                        Toast.makeText(this, getResources().getString(R.string.not_switch), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    onSwipeDown();
                    keyboardManager.toggleEmojiKeyboard(attribute);
                    InputHandler handler = suggestionDispatcher.getHandler();
                    if (handler != null) {
                        handler.setHandWritingShown(!keyboardManager.isEmojiActive());
                    }
                    break;
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                if (!prefs.getBoolean("show_emoji_support_msg", false)) {
                    Toast.makeText(getApplicationContext(), R.string.emoji_support_msg, Toast.LENGTH_LONG).show();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("show_emoji_support_msg", true);
                    editor.commit();
                }
                // The popup is 10 px wider than the strip and shown at x = -5, so it overhangs 5
                // px on each side; its height is keyboard plus strip plus 7. With a 1080 px strip,
                // a 600 px keyboard and a 100 px strip height it is 1090 by 707.
                int popupHeight = keyboardManager.getInputView().getHeight() + candidateContainer.getHeight() + 7;
                if (emojiKeyboardPopup != null && emojiKeyboardPopup.isShowing()) {
                    emojiKeyboardPopup.dismiss();
                }
                emojiKeyboardPopup = new EmojiPopupWindow(this);
                emojiKeyboardPopup.setWidth(candidateContainer.getWidth() + 10);
                emojiKeyboardPopup.setHeight(popupHeight);
                emojiKeyboardPopup.resizeForScreen(candidateContainer.getWidth() + 10, popupHeight);
                emojiKeyboardPopup.setClippingEnabled(false);
                emojiKeyboardPopup.showAtLocation(keyboardView, Gravity.TOP | Gravity.LEFT, -5, 0);
                break;
            }
            case -25:
                // Move the cursor to the end of the current line.
                if (DeviceInfo.getApiLevel() >= Build.VERSION_CODES.HONEYCOMB) {
                    sendDownUpKeyEvents(KeyEvent.KEYCODE_MOVE_END);
                    break;
                }
                if (ic != null) {
                    // The fallback scans up to 1024 characters after the cursor, from index 1, for
                    // a line break and moves forward by that many. For "ab" + newline + "cd" after
                    // the cursor, the break is at 2, so the cursor moves two characters; with no
                    // break it moves to the end of the text read.
                    CharSequence textAfter = ic.getTextAfterCursor(1024, 0);
                    if (!TextUtils.isEmpty(textAfter)) {
                        int position;
                        for (position = 1; position < textAfter.length(); position++) {
                            char c = textAfter.charAt(position);
                            if (c == '\n' || c == '\r') {
                                break;
                            }
                        }
                        if (position > textAfter.length()) {
                            position = textAfter.length();
                        }
                        CharSequence textBefore = ic.getTextBeforeCursor(Integer.MAX_VALUE, 0);
                        ic.setSelection(textBefore.length() + position, position + textBefore.length());
                    }
                }
                break;
            case -24:
                // Move the cursor to the start of the current line.
                if (DeviceInfo.getApiLevel() >= Build.VERSION_CODES.HONEYCOMB) {
                    sendDownUpKeyEvents(KeyEvent.KEYCODE_MOVE_HOME);
                    break;
                }
                if (ic != null) {
                    // The fallback walks back through up to 1024 characters before the cursor
                    // until the character before the position is a line break. For "ab" + newline
                    // + "cd" (length 5), position 4 sees 'c' and position 3 sees the newline, so
                    // the cursor goes to offset 3; with no break it stops at 0.
                    CharSequence textBefore = ic.getTextBeforeCursor(1024, 0);
                    if (!TextUtils.isEmpty(textBefore)) {
                        int position;
                        for (position = textBefore.length() - 1; position > 0; position--) {
                            char c = textBefore.charAt(position - 1);
                            if (c == '\n' || c == '\r') {
                                break;
                            }
                        }
                        if (position < 0) {
                            position = 0;
                        }
                        ic.setSelection(position, position);
                    }
                }
                break;
            case -23:
                // While the selection toggle (1022) is armed, the arrows extend the selection
                // through the helper; otherwise they send DPAD key events.
                if (AnyApplication.copyPending) {
                    inputHelper.sendShiftedKey(KeyEvent.KEYCODE_DPAD_DOWN);
                    break;
                }
                sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_DOWN);
                break;
            case -22:
                if (AnyApplication.copyPending) {
                    inputHelper.sendShiftedKey(KeyEvent.KEYCODE_DPAD_UP);
                    break;
                }
                sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_UP);
                break;
            case -21:
                if (AnyApplication.copyPending) {
                    inputHelper.sendShiftedKey(KeyEvent.KEYCODE_DPAD_RIGHT);
                    break;
                }
                sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_RIGHT);
                break;
            case -20:
                if (AnyApplication.copyPending) {
                    inputHelper.sendShiftedKey(KeyEvent.KEYCODE_DPAD_LEFT);
                    break;
                }
                sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
                break;
            case -17: {
                // Toggles the alternate keyboard, except in phone fields, where a notice is shown
                // instead. The swipe-down action runs first, and the handler's handwriting is
                // shown only while the alternate keyboard is off.
                EditorInfo attribute = getCurrentInputEditorInfo();
                if ((attribute.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE) {
                    Toast.makeText(this, getResources().getString(R.string.not_switch), Toast.LENGTH_SHORT).show();
                    break;
                }
                onSwipeDown();
                keyboardManager.toggleAlternateKeyboard(attribute);
                InputHandler handler = suggestionDispatcher.getHandler();
                if (handler != null) {
                    handler.setHandWritingShown(!keyboardManager.alternateActive);
                }
                break;
            }
            case -15: {
                // Outside phone fields, the handler switches between English and the remembered
                // system keyboard and returns the keyboard to remember next, and the alternate
                // keyboard is left. The current keyboard is then applied again, an analytics
                // screen view is sent for its icon and suggestions are cleared.
                EditorInfo attribute = getCurrentInputEditorInfo();
                InputHandler handler = suggestionDispatcher.getHandler();
                if ((attribute.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE) {
                    Toast.makeText(this, getResources().getString(R.string.not_switch), Toast.LENGTH_SHORT).show();
                    break;
                }
                if (handler != null) {
                    systemLanguage = handler.switchToEnglishKeyboard(systemLanguage);
                    keyboardManager.alternateActive = false;
                }
                int nextType = KeyboardManager.NextKeyboardType.ALPHABET;
                switchKeyboard(attribute, keyboardManager.getCurrentKeyboard());
                updateMoreButton();
                disableSystemLanguageCheck();
                com.google.android.gms.analytics.Tracker tracker = ((AnyApplication) getApplication()).getTracker();
                switch (keyboardManager.getCurrentKeyboard().getKeyboardIconResId()) {
                    case R.drawable.tray_cangjie:
                        tracker.setScreenName("com.linpusime_tc.android.teldenix.CnagjieKeyboard");
                        break;
                    case R.drawable.tray_en:
                        tracker.setScreenName("com.linpusime_tc.android.teldenix.EnglishKeyboard");
                        break;
                    case R.drawable.tray_handwriting:
                        tracker.setScreenName("com.linpusime_tc.android.teldenix.HandWritingKeyboard");
                        break;
                    case R.drawable.tray_sucheng:
                        tracker.setScreenName("com.linpusime_tc.android.teldenix.SuchengKeyboard");
                        break;
                    case R.drawable.tray_zhuyin:
                        tracker.setScreenName("com.linpusime_tc.android.teldenix.ZhuyinKeyboard");
                        break;
                    default:
                        break;
                }
                tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
                candidateView.setSuggestions(null, false, false, false);
                break;
            }
            case -13:
                // Clears the whole field: the handler's composition is finished, then everything
                // before and after the cursor is deleted in one batch.
                if (ic != null) {
                    ic.beginBatchEdit();
                    commitTyped(ic);
                    ic.deleteSurroundingText(Integer.MAX_VALUE, Integer.MAX_VALUE);
                    ic.endBatchEdit();
                }
                break;
            case -12: {
                // Pastes the device clipboard's text through onText when it is not empty.
                CharSequence clipboardText = AnyApplication.getDeviceSpecific()
                        .createClipboard(getApplicationContext()).getText();
                if (!TextUtils.isEmpty(clipboardText)) {
                    onText(clipboardText);
                }
                break;
            }
            case -11:
                // onPress already toggles an on-screen control press while the key is down, so
                // that press is ignored here to avoid toggling twice.
                if (keyboardView.isKeyPressed() && fromUI) {
                    break;
                }
                toggleControl(false);
                break;
            case -10: {
                // The opposite of the -102 check. With the long-press popup setting on, the key
                // types emoticonDefaultText, or the key's output when that is empty; with it off,
                // the popup keyboard or list dialog opens.
                QuickTextKey quickTextKey = QuickTextKeyFactory.getCurrentQuickTextKey(this);
                if (emoticonLongPressPopup) {
                    if (TextUtils.isEmpty(emoticonDefaultText)) {
                        onText(quickTextKey.getKeyOutputText());
                        break;
                    }
                    onText(emoticonDefaultText);
                    break;
                }
                if (quickTextKey.isPopupKeyboardUsed()) {
                    showQuickTextKeyPopup(quickTextKey);
                    break;
                }
                showQuickTextKeyDialog(quickTextKey);
                break;
            }
            case -9:
                // Types the custom text from settings.
                onText(config.getCustomKeyText());
                break;
            case -8: {
                InputHandler handler = suggestionDispatcher.getHandler();
                if (handler != null) {
                    handler.setHandWritingShown(true);
                }
                break;
            }
            case -7: {
                // Flips DictionaryOnOff (default true) and ends the handler's composition. The
                // write reaches onSharedPreferenceChanged through the registered listener, which
                // reloads preferences.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                boolean isDict = prefs.getBoolean("DictionaryOnOff", true);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("DictionaryOnOff", !isDict);
                editor.commit();
                InputHandler handler = suggestionDispatcher.getHandler();
                if (handler != null) {
                    handler.onEndConnection(getCurrentInputConnection());
                }
                break;
            }
            case -6: {
                EditorInfo attribute = getCurrentInputEditorInfo();
                // Moves to the next keyboard mode for the current field.
                keyboardManager.switchToNextMode(attribute);
                break;
            }
            case -5:
                // Backspace outside active tracing. With the keyboard shifted but not locked, and
                // either shift held or shift-backspace deleting words, only the handler's
                // onStartConnection is called, as in handleDeleteWord. Otherwise the active
                // handler finishes its composition, else the symbols sender's handler does, else
                // one character is deleted. Nothing happens without a connection.
                if (!AnyApplication.traceInput && !AnyApplication.zhuyinTraceInput || keyboardView == null
                        || !keyboardView.traceActive) {
                    if (ic != null) {
                        if (keyboardView != null && keyboardView.isShifted()
                                && !keyboardView.currentKeyboard.isShiftLocked()
                                && (keyboardView.isKeyPressed() && shiftLatch.isActive()
                                || config.isShiftBackspaceDeletesWord())) {
                            InputHandler handler = suggestionDispatcher.getHandler();
                            if (handler != null) {
                                handler.onStartConnection(getCurrentInputConnection());
                            }
                            break;
                        }
                        InputHandler handler = suggestionDispatcher.getHandler();
                        if (handler != null) {
                            handler.finishComposing();
                            break;
                        }
                        if (symbolsSender != null) {
                            InputHandler symbolsHandler = symbolsSender.getHandler();
                            if (symbolsHandler != null) {
                                symbolsHandler.finishComposing();
                                break;
                            }
                            deleteOneChar();
                            break;
                        }
                        deleteOneChar();
                    }
                    break;
                }
                // While tracing, show the key's suggestions instead of deleting.
                if (!keyboardManager.getCurrentKeyboard().getKeyboardName()
                        .equals(keyboardResources.getString(R.string.zhuyin))) {
                    // Zhuyin is left out. The key's main suggestion and then its other suggestions
                    // become the candidate list, and candidateList keeps the key's list.
                    List<CharSequence> stringList = new ArrayList<>();
                    if (currentKey != null && currentKey.mainSuggestion != null) {
                        stringList.add(currentKey.mainSuggestion);
                    }
                    if (currentKey != null && currentKey.suggestions != null) {
                        candidateList = currentKey.suggestions;
                        for (CharSequence suggestion : currentKey.suggestions) {
                            stringList.add(suggestion);
                        }
                    }
                    if (stringList.size() > 0) {
                        candidateView.setSuggestions(stringList, false, false, false);
                    }
                }
                break;
            case -4:
                // When a voice helper exists but reports nothing installed for the keyboard's
                // locale, a dialog offers an install link; if no app can open it, a toast says so.
                // Otherwise this branch does nothing more.
                if (voiceHelper != null && !voiceHelper.isInstalled(keyboardManager.getCurrentKeyboard().getLocale())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(true);
                    builder.setTitle(R.string.voice_input_not_installed_title);
                    builder.setMessage(R.string.voice_input_not_installed_text);
                    builder.setIcon(R.drawable.ic_launcher_settings);
                    builder.setNegativeButton(R.string.voice_input_not_installed_action_do_not_install, null);
                    builder.setPositiveButton(R.string.voice_input_not_installed_action_install,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent intent = new Intent();
                                    intent.setData(Uri.parse("market://search?q=pname:com.google.android.voicesearch"));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    try {
                                        getApplicationContext().startActivity(intent);
                                    } catch (Exception e) {
                                        Toast.makeText(getApplicationContext(),
                                                getApplicationContext().getText(R.string.voice_input_not_voice_pack_in_market),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                    mainDialog = builder.create();
                    Window window = mainDialog.getWindow();
                    WindowManager.LayoutParams windowParams = window.getAttributes();
                    windowParams.token = keyboardView.getWindowToken();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getApplicationContext())) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(intent);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    } else {
                        windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
                    }
                    window.setAttributes(windowParams);
                    window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    mainDialog.show();
                }
                break;
            case -3:
                // Hides the keyboard unless a main dialog is showing.
                if (mainDialog != null && mainDialog.isShowing()) {
                    break;
                }
                hideKeyboard();
                popupOpened = false;
                break;
            case -2: {
                // Symbols toggle; unicodeMode follows the keyboard's encoding. When leaving the
                // symbols keyboard, symbolsMode is true only during the switch back, and then the
                // sender is reset and forgets its handler. When entering it, the sender keeps the
                // current handler, the switch happens and reset asks that handler to finish its
                // input.
                if (isHandwritingKeyboard()) {
                    this.handwritingBuffer = "";
                }
                AnyKeyboard keyboard = keyboardManager.getCurrentKeyboard();
                if (keyboard.getEncoding().equals("Unicode")) {
                    unicodeMode = true;
                } else {
                    unicodeMode = false;
                }
                if (symbolsSender == null) {
                    symbolsSender = new KeySender();
                }
                if (keyboard.getKeyboardNameResId() == R.string.symbols_keyboard) {
                    symbolsMode = true;
                    nextKeyboard(getCurrentInputEditorInfo(), KeyboardManager.NextKeyboardType.ALPHABET);
                    symbolsMode = false;
                    symbolsSender.reset();
                    symbolsSender.setHandler(null);
                    break;
                }
                InputHandler handler = suggestionDispatcher.getHandler();
                symbolsSender.setHandler(handler);
                nextKeyboard(getCurrentInputEditorInfo(), KeyboardManager.NextKeyboardType.SYMBOLS);
                symbolsSender.reset();
                break;
            }
            case -1:
                // As with control, onPress already toggles an on-screen shift press, so a press
                // from the view while the key is down is ignored here.
                if (keyboardView.isKeyPressed() && fromUI) {
                    break;
                }
                toggleShift(false);
                break;
            case 9:
                sendTab();
                break;
            case 15: {
                // Flips the tctosc preference, which is false by default.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                boolean tctosc = prefs.getBoolean("tctosc", false);
                SharedPreferences.Editor editor = prefs.edit();
                if (tctosc) {
                    editor.putBoolean("tctosc", false);
                } else {
                    editor.putBoolean("tctosc", true);
                }
                editor.commit();
                break;
            }
            case 27: {
                // Escape: the literal ESC character for the packages listed in isConnectBot, and a
                // key event pair for other editors.
                InputConnection connection = getCurrentInputConnection();
                if (connection != null) {
                    if (isConnectBot()) {
                        sendKeyChar('\u001b');
                        break;
                    }
                    connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
                    connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE));
                }
                break;
            }
            case 1016:
                // 1016, 1018 and 1019 run select all, paste and copy through the input helper.
                if (ic != null) {
                    inputHelper.performEditAction(ic, android.R.id.selectAll);
                }
                break;
            case 1018:
                if (ic != null) {
                    inputHelper.performEditAction(ic, android.R.id.paste);
                }
                break;
            case 1019:
                if (ic != null) {
                    inputHelper.performEditAction(ic, android.R.id.copy);
                }
                break;
            case 1022:
                if (ic != null) {
                    inputHelper.handleCopyToggle(ic);
                }
                break;
            case 1025: {
                // Opens the size popup at y = keyboard height minus display height, with top
                // gravity relative to the keyboard view; for a 600 px keyboard on a 1920 px
                // display that is -1320.
                int height = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
                settingsPopup = new KeyboardSizePopup(this);
                settingsPopup.refreshLayout();
                settingsPopup.showAtLocation(keyboardView, Gravity.TOP, 0, keyboardView.getHeight() - height);
                break;
            }
            case 1123: {
                // Hides the handler's candidates, leaves the alternate keyboard and applies the
                // current keyboard again. It then stops locale-based selection and activates the
                // handler now current.
                EditorInfo attribute = getCurrentInputEditorInfo();
                InputHandler handler = suggestionDispatcher.getHandler();
                if (handler != null) {
                    handler.onHideCandidates();
                    keyboardManager.alternateActive = false;
                }
                int nextType = KeyboardManager.NextKeyboardType.ALPHABET;
                switchKeyboard(attribute, keyboardManager.getCurrentKeyboard());
                updateMoreButton();
                disableSystemLanguageCheck();
                InputHandler newHandler = suggestionDispatcher.getHandler();
                if (newHandler != null) {
                    newHandler.onActivated();
                }
                break;
            }
            default: {
                // On the symbols keyboard the code goes to the sender, or straight out as a
                // character before the sender exists. On the emoji keyboard it is looked up in
                // EmojiTable, which is loaded on first use, and committed in one batch.
                if (keyboardManager.getCurrentKeyboard().getKeyboardNameResId() == R.string.symbols_keyboard) {
                    if (symbolsSender != null) {
                        symbolsSender.sendKey(primaryCode);
                        break;
                    }
                    sendKeyChar((char) primaryCode);
                    break;
                }
                if (keyboardManager.getCurrentKeyboard().getKeyboardName()
                        .equals(getResources().getString(R.string.emojikbd))) {
                    InputConnection connection = getCurrentInputConnection();
                    if (connection != null) {
                        connection.beginBatchEdit();
                        if (EmojiTable.table == null) {
                            EmojiTable.load();
                        }
                        connection.commitText(EmojiTable.get(primaryCode), 1);
                        connection.endBatchEdit();
                    }
                    break;
                }
                // On all other keyboards the active handler receives the code with its key and
                // alternatives; without one, the code is sent as a single char.
                InputHandler handler = suggestionDispatcher.getHandler();
                if (handler != null) {
                    handler.onKey(primaryCode, currentKey, alternativeKeys);
                    break;
                }
                Log.v("default", "sendKeyChar");
                sendKeyChar((char) primaryCode);
                break;
            }
        }
    }

    /**
     * Writes slot num's text to the greeting preferences file under GreetingInput followed by num,
     * with a synchronous commit. Numbers outside 1 to 10 write nothing.
     */
    private void saveGreeting(int num, String greet) {
        SharedPreferences.Editor editor = getSharedPreferences(getResources()
                .getString(R.string.greeting_user_input), Context.MODE_PRIVATE).edit();
        switch (num) {
            case 1:
                editor.putString("GreetingInput1", greet);
                editor.commit();
                break;
            case 2:
                editor.putString("GreetingInput2", greet);
                editor.commit();
                break;
            case 3:
                editor.putString("GreetingInput3", greet);
                editor.commit();
                break;
            case 4:
                editor.putString("GreetingInput4", greet);
                editor.commit();
                break;
            case 5:
                editor.putString("GreetingInput5", greet);
                editor.commit();
                break;
            case 6:
                editor.putString("GreetingInput6", greet);
                editor.commit();
                break;
            case 7:
                editor.putString("GreetingInput7", greet);
                editor.commit();
                break;
            case 8:
                editor.putString("GreetingInput8", greet);
                editor.commit();
                break;
            case 9:
                editor.putString("GreetingInput9", greet);
                editor.commit();
                break;
            case 10:
                editor.putString("GreetingInput10", greet);
                editor.commit();
                break;
            default:
                break;
        }
    }

    /**
     * Loads all ten slots from the greeting preferences file; a slot never saved becomes the empty
     * string.
     */
    private void loadGreetings() {
        SharedPreferences greet = getSharedPreferences(getResources().getString(R.string.greeting_user_input), Context.MODE_PRIVATE);
        for (int i = 1; i <= 10; i++) {
            String greetText = greet.getString("GreetingInput" + Integer.toString(i), "");
            switch (i) {
                case 1:
                    greetingText1 = greetText;
                    break;
                case 2:
                    greetingText2 = greetText;
                    break;
                case 3:
                    greetingText3 = greetText;
                    break;
                case 4:
                    greetingText4 = greetText;
                    break;
                case 5:
                    greetingText5 = greetText;
                    break;
                case 6:
                    greetingText6 = greetText;
                    break;
                case 7:
                    greetingText7 = greetText;
                    break;
                case 8:
                    greetingText8 = greetText;
                    break;
                case 9:
                    greetingText9 = greetText;
                    break;
                case 10:
                    greetingText10 = greetText;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Lets the slot editor hand back edited text, which is stored the next time the greeting
     * dialog opens.
     */
    public static void setPendingGreeting(String pendingGreet) {
        AnySoftKeyboard.pendingGreeting = pendingGreet;
    }

    /**
     * True only for the three listed packages, and only when the field's input type is TYPE_NULL.
     */
    private boolean isConnectBot() {
        EditorInfo editorInfo = getCurrentInputEditorInfo();
        String packageName = editorInfo.packageName;
        return (packageName.equalsIgnoreCase("org.connectbot")
                || packageName.equalsIgnoreCase("org.woltage.irssiconnectbot")
                || packageName.equalsIgnoreCase("com.pslib.connectbot")) && editorInfo.inputType == InputType.TYPE_NULL;
    }

    public final void sendTab() {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            if (isConnectBot()) {
                // ConnectBot takes DPAD_CENTER + I as Ctrl+I, i.e. a tab.
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_I));
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_I));
            } else {
                // Other editors get a plain Tab key down and up.
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TAB));
            }
        }
    }

    /**
     * Only updates the keyboard object; callers set it on the view afterwards.
     */
    public final void applySplitMode(AnyKeyboard keyboard) {
        keyboard.setSplit(splitMode);
    }

    /**
     * Lists the enabled keyboards by name and keeps their ids in a parallel array. A choice
     * deactivates the current handler (or the symbols sender's handler, which is then dropped),
     * selects the keyboard by id and applies it. It then stops locale-based selection and
     * activates the handler now current. The current non-English keyboard is remembered first, and
     * after the dialog shows the swipe-down action runs if the last swipe was upward.
     */
    public final void showKeyboardPicker() {
        storeSystemLanguage(keyboardManager.getCurrentKeyboard().getKeyboardId());
        KeyboardAddOn[] keyboards = keyboardManager.getEnabledKeyboards();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setIcon(R.drawable.ic_launcher_settings);
        builder.setTitle(getResources().getString(R.string.select_keyboard_popup_title));
        builder.setNegativeButton(android.R.string.cancel, null);
        ArrayList<CharSequence> ids = new ArrayList<>();
        List<CharSequence> names = new ArrayList<>();
        for (KeyboardAddOn keyboard : keyboards) {
            ids.add(keyboard.getId());
            names.add(keyboard.getName());
        }
        final CharSequence[] ids_ = new CharSequence[ids.size()];
        final CharSequence[] names_ = new CharSequence[names.size()];
        ids.toArray(ids_);
        names.toArray(names_);
        builder.setItems(names_, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // Ignores an index outside the list.
                if (whichButton >= 0 && whichButton < names_.length) {
                    CharSequence id = ids_[whichButton];
                    EditorInfo attribute = getCurrentInputEditorInfo();
                    InputHandler handler = suggestionDispatcher.getHandler();
                    if (handler != null) {
                        handler.onDeactivate();
                    } else if (symbolsSender != null) {
                        InputHandler symbolsHandler = symbolsSender.getHandler();
                        if (symbolsHandler != null) {
                            symbolsHandler.onDeactivate();
                        }
                        symbolsSender.setHandler(null);
                    }
                    AnyKeyboard keyboard = AnySoftKeyboard.keyboardManager.selectKeyboard(attribute, id.toString());
                    int nextType = KeyboardManager.NextKeyboardType.ALPHABET;
                    switchKeyboard(attribute, keyboard);
                    updateMoreButton();
                    disableSystemLanguageCheck();
                    InputHandler newHandler = suggestionDispatcher.getHandler();
                    if (newHandler != null) {
                        newHandler.onActivated();
                    }
                }
            }
        });
        mainDialog = builder.create();
        Window window = mainDialog.getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.token = keyboardManager.getInputView().getWindowToken();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getApplicationContext())) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        }
        window.setAttributes(windowParams);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        mainDialog.show();
        if (swipedUp) {
            onSwipeDown();
        }
    }

    /**
     * Routes whole strings. On the symbols keyboard the text goes through the sender when it
     * exists; elsewhere it goes through the handler's batch commit. With neither, the text is
     * committed directly, and nothing happens without a connection.
     */
    @Override
    public final void onText(CharSequence text) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            if (keyboardManager.getCurrentKeyboard().getKeyboardNameResId() == R.string.symbols_keyboard) {
                if (symbolsSender != null) {
                    symbolsSender.sendText(text);
                } else {
                    ic.commitText(text, 1);
                }
            } else {
                InputHandler handler = suggestionDispatcher.getHandler();
                if (handler != null) {
                    handler.commitTextBatch(text);
                } else {
                    ic.commitText(text, 1);
                }
            }
        }
    }

    /**
     * Passes the current connection to the active handler's onStartConnection; nothing happens
     * without a handler.
     */
    private void handleDeleteWord() {
        InputHandler handler = suggestionDispatcher.getHandler();
        if (handler != null) {
            handler.onStartConnection(getCurrentInputConnection());
        }
    }

    /**
     * The handwriting keyboard sends a Delete key event. Other keyboards delete the character
     * before the cursor directly when there is one, and otherwise send a Delete key event so the
     * editor decides, for example in an empty field. A current connection is needed.
     */
    public final void deleteOneChar() {
        if (keyboardManager.getCurrentKeyboard().getKeyboardName().equals(getString(R.string.handwriting))) {
            sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
        } else {
            InputConnection ic = getCurrentInputConnection();
            CharSequence charBefore = ic.getTextBeforeCursor(1, 0);
            if ((TextUtils.isEmpty(charBefore) ? 0 : charBefore.length()) > 0) {
                ic.deleteSurroundingText(1, 0);
            } else {
                sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
            }
        }
    }

    /**
     * forceOff turns control off; otherwise control flips.
     */
    private void toggleControl(boolean forceOff) {
        if (forceOff) {
            keyboardView.setControl(false);
        } else if (!keyboardView.isControl()) {
            keyboardView.setControl(true);
        } else {
            keyboardView.setControl(false);
        }
    }

    /**
     * Three-step cycle, in alphabet mode only: off to shifted, shifted and unlocked to shifted and
     * locked, locked to off. forceOff goes straight to off. shiftOn mirrors the lock, and keys are
     * redrawn only when setShiftLocked reports a change. Example: three presses from off give
     * shifted, locked and off, with shiftOn false, true and false.
     */
    private void toggleShift(boolean forceOff) {
        boolean locked = false;
        if (keyboardManager.isAlphabetMode()) {
            if (forceOff) {
                keyboardView.setShifted(false);
            } else if (!keyboardView.isShifted()) {
                keyboardView.setShifted(true);
            } else {
                AnyKeyboard keyboard = keyboardView.currentKeyboard;
                if (keyboard != null ? keyboard.isShiftLocked() : false) {
                    keyboardView.setShifted(false);
                } else {
                    keyboardView.setShifted(true);
                    locked = true;
                }
            }
            this.shiftOn = locked;
            AnyKeyboardView view = keyboardView;
            boolean shiftLocked = this.shiftOn;
            AnyKeyboard keyboard = view.currentKeyboard;
            if (keyboard != null && keyboard.setShiftLocked(shiftLocked)) {
                view.invalidateAllKeys();
            }
        }
    }

    /**
     * Acts only when the view agrees to close or there is no view. The handler's composition is
     * then finished, the window hidden and WordLearner stopped.
     */
    private void hideKeyboard() {
        if (keyboardView != null ? keyboardView.closing() : true) {
            commitTyped(getCurrentInputConnection());
            requestHideSelf(0);
            WordLearner.stop();
        }
    }

    public final boolean isSuggestionsEnabled() {
        return suggestionsEnabled;
    }

    /**
     * Routes a picked suggestion the way onText routes text: the symbols sender or the active
     * handler gets the index and text, and with neither the text is committed directly.
     */
    public final void pickSuggestion(int index, CharSequence text) {
        if (keyboardManager.getCurrentKeyboard().getKeyboardNameResId() == R.string.symbols_keyboard) {
            if (symbolsSender != null) {
                symbolsSender.pickSuggestion(index, text);
            } else {
                getCurrentInputConnection().commitText(text, 0);
            }
        } else {
            InputHandler handler = suggestionDispatcher.getHandler();
            if (handler != null) {
                handler.onKeyText(index, text);
            } else {
                getCurrentInputConnection().commitText(text, 0);
            }
        }
    }

    /**
     * A code is a word character when it is not a separator. While the handler's handwriting is
     * enabled the current keyboard's separators are used; otherwise the default separators are
     * used.
     */
    public final boolean isWordCharacter(int code) {
        InputHandler handler = suggestionDispatcher.getHandler();
        boolean separator;
        if (handler != null && handler.isHandWritingEnabled()) {
            separator = keyboardManager.getCurrentKeyboard().isSeparator((char) code);
        } else {
            separator = AnyKeyboard.isDefaultSeparator((char) code);
        }
        return !separator;
    }

    /**
     * Sends a space and refreshes shift, so auto-caps can apply after it.
     */
    public final void sendSpace() {
        sendKeyChar(' ');
        updateShiftKeyState(getCurrentInputEditorInfo());
    }

    /**
     * Every keyboard change through here runs the swipe-down action first. The manager picks the
     * next keyboard of the given type; separators follow it unless it is a LanguageKeyboard, and
     * then it is applied. When the input view is hidden, as with a hardware keyboard, a reused
     * toast names the new keyboard.
     */
    private void nextKeyboard(EditorInfo attribute, int type) {
        onSwipeDown();
        Log.d("emoji", "next Keyboard Any SoftKeyboard Pressed");
        AnyKeyboard keyboard = keyboardManager.nextKeyboard(attribute, type);
        if (!(keyboard instanceof LanguageKeyboard)) {
            sentenceSeparators = keyboard.getSentenceSeparators();
        }
        switchKeyboard(attribute, keyboard);
        if (!isInputViewShown()) {
            String status = getResources().getString(R.string.switch_to_ime) + keyboard.getKeyboardName();
            if (toast == null) {
                toast = Toast.makeText(this, status, Toast.LENGTH_SHORT);
            } else {
                toast.setText(status);
            }
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.show();
        }
    }

    /**
     * The keymap for physical keys follows every keyboard except the symbols one, so on the
     * symbols keyboard physical keys keep the last language's mapping. Shift is refreshed, shiftOn
     * is taken from the keyboard's lock state and the status icon is updated.
     */
    private void switchKeyboard(EditorInfo attribute, AnyKeyboard keyboard) {
        if (keyboard.getKeyboardNameResId() != R.string.symbols_keyboard) {
            keymapManager.setKeymap(keyboard.getKeyboardNameResId());
        }
        updateShiftKeyState(attribute);
        shiftOn = keyboard.isShiftLocked();
        updateStatusIcon();
    }

    /**
     * Blocked on the handwriting and emotion keyboards and in phone fields; once blocked, swipes
     * stay off until the next input start. Otherwise the configured swipe-right code runs through
     * onKey, with 0 meaning no action.
     */
    @Override
    public final void onSwipeRight() {
        boolean isPhone = (getCurrentInputEditorInfo().inputType & InputType.TYPE_MASK_CLASS)
                == InputType.TYPE_CLASS_PHONE;
        if (keyboardManager.getCurrentKeyboard().getKeyboardName().equals(keyboardResources.getString(R.string.handwriting))
                || keyboardManager.getCurrentKeyboard().getKeyboardName()
                .equals(keyboardResources.getString(R.string.emotion)) || isPhone) {
            swipeEnabled = false;
        }
        if (swipeEnabled) {
            int keyCode = config.getSwipeRightKeyCode();
            if (keyCode != 0) {
                onKey(keyCode, null, -1, new int[]{keyCode}, false);
            }
        }
    }

    /**
     * Blocked on the handwriting and emoji keyboards; otherwise the configured swipe-left code
     * runs, with 0 meaning none.
     */
    @Override
    public final void onSwipeLeft() {
        if (keyboardManager.getCurrentKeyboard().getKeyboardName().equals(keyboardResources.getString(R.string.handwriting))
                || keyboardManager.getCurrentKeyboard().getKeyboardName()
                .equals(keyboardResources.getString(R.string.emojikbd))) {
            swipeEnabled = false;
        }
        if (swipeEnabled) {
            int keyCode = config.getSwipeLeftKeyCode();
            if (keyCode != 0) {
                onKey(keyCode, null, -1, new int[]{keyCode}, false);
            }
        }
    }

    /**
     * Runs the configured pinch code, with 0 meaning none; the more button also calls it when no
     * candidates are showing.
     */
    @Override
    public final void onPinch() {
        int keyCode = config.getPinchKeyCode();
        if (keyCode != 0) {
            onKey(keyCode, null, -1, new int[]{keyCode}, false);
        }
    }

    /**
     * A swipe starting on the handwriting, emotion or t9py keyboard turns swipes off until the
     * next input start.
     */
    @Override
    public final void onSwipeStarted() {
        if (keyboardManager.getCurrentKeyboard().getKeyboardName().equals(keyboardResources.getString(R.string.handwriting))
                || keyboardManager.getCurrentKeyboard().getKeyboardName()
                .equals(keyboardResources.getString(R.string.emotion))
                || keyboardManager.getCurrentKeyboard().getKeyboardName()
                .equals(keyboardResources.getString(R.string.t9py))) {
            swipeEnabled = false;
        }
    }

    /**
     * Runs when swipes are enabled and the keyboard is not handwriting, or when keyboardResources
     * is still null so the name cannot be checked. nextKeyboard, the -17 and -26 keys,
     * onConfigurationChanged, and (after a swipe up) showKeyboardPicker and onDestroy call it too,
     * so the configured swipe-down code runs on each of those. It clears swipedUp.
     */
    @Override
    public final void onSwipeDown() {
        if ((keyboardResources == null || !keyboardManager.getCurrentKeyboard().getKeyboardName()
                .equals(keyboardResources.getString(R.string.handwriting))) && swipeEnabled) {
            swipeHandled = true;
            int keyCode = config.getSwipeDownKeyCode();
            if (keyCode != 0) {
                onKey(keyCode, null, -1, new int[]{keyCode}, false);
            }
            swipedUp = false;
        }
    }

    /**
     * Sets swipedUp and runs the configured swipe-up code, except on the handwriting keyboard or
     * while swipes are off. Unlike onSwipeDown, it needs keyboardResources to be set.
     */
    @Override
    public final void onSwipeUp() {
        swipeHandled = true;
        if (!keyboardManager.getCurrentKeyboard().getKeyboardName()
                .equals(keyboardResources.getString(R.string.handwriting)) && swipeEnabled) {
            swipedUp = true;
            int keyCode = config.getSwipeUpKeyCode();
            if (keyCode != 0) {
                onKey(keyCode, null, -1, new int[]{keyCode}, false);
            }
        }
    }

    /**
     * Gives feedback and drives the modifier latches for each key press. Non-zero codes vibrate
     * when a duration is set. A shift press toggles shift and starts shiftLatch; a control press
     * toggles control, starts controlLatch and sends Ctrl down. Any other key is reported to both
     * latches. Sounds play only with sound on and the ringer in normal mode.
     */
    @Override
    public final void onPress(int primaryCode) {
        int sound = 0;
        InputConnection ic = getCurrentInputConnection();
        if (vibrateDuration > 0 && primaryCode != 0) {
            vibrator.vibrate(vibrateDuration);
        }
        boolean keyPressed = keyboardView.isKeyPressed();
        if (keyPressed && primaryCode == -1) {
            shiftLatch.onPress();
            toggleShift(false);
        } else {
            shiftLatch.onOtherKeyPressed();
        }
        if (keyPressed && primaryCode == -11) {
            controlLatch.onPress();
            toggleControl(false);
            if (ic != null) {
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT));
            }
        } else {
            controlLatch.onOtherKeyPressed();
        }
        if (soundOn && !silentMode && primaryCode != 0) {
            // Delete, return (10 or 13) and space have their own sound effects; every other key
            // keeps 0, the standard key click.
            switch (primaryCode) {
                case -5:
                    sound = AudioManager.FX_KEYPRESS_DELETE;
                    break;
                case 10:
                case 13:
                    sound = AudioManager.FX_KEYPRESS_RETURN;
                    break;
                case 32:
                    sound = AudioManager.FX_KEYPRESS_SPACEBAR;
                    break;
                default:
                    break;
            }
            float volume;
            // soundVolume is the stored custom volume plus 1, or -1 when custom volume is off.
            // From API 5 it is a percentage, so stored 49 gives 50 and a volume of 0.5; older
            // levels scale by 8/100, giving 4.0. -1 makes playSoundEffect use its default volume.
            if (this.soundVolume > 0) {
                int customVolume = this.soundVolume;
                volume = DeviceInfo.getApiLevel() >= Build.VERSION_CODES.ECLAIR ? customVolume / 100.0F : customVolume * 8.0F / 100.0F;
            } else {
                volume = -1.0F;
            }
            audioManager.playSoundEffect(sound, volume);
        }
    }

    /**
     * Ends a held modifier. If its latch reports active on release, shift or control is forced
     * off, and for control a Ctrl up event is sent. Releases of any key other than shift refresh
     * the shift key, which lets auto-caps react to what was just typed.
     */
    @Override
    public final void onRelease(int primaryCode) {
        InputConnection ic = getCurrentInputConnection();
        boolean keyPressed = keyboardView.isKeyPressed();
        if (keyPressed && primaryCode == -1) {
            if (shiftLatch.isActive()) {
                toggleShift(true);
            }
            shiftLatch.onRelease();
        }
        if (keyPressed && primaryCode == -11) {
            if (controlLatch.isActive()) {
                toggleControl(true);
            }
            if (ic != null) {
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_LEFT));
            }
            controlLatch.onRelease();
        }
        if (primaryCode != -1) {
            updateShiftKeyState(getCurrentInputEditorInfo());
        }
    }

    /**
     * Any ringer mode other than normal, such as silent or vibrate, counts as silent; onPress then
     * plays no sound and KeyFeedback is muted.
     */
    @Override
    public final void updateSoundState() {
        silentMode = audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
        KeyFeedback.getInstance(getApplicationContext()).setSoundMuted(silentMode);
    }

    public final boolean isHandwritingInputEnabled() {
        return handwritingInput;
    }

    /**
     * Reads every setting into fields and AnyApplication statics; it runs from onCreate and after
     * each preference change. Defaults from ime_defaults are applied without overwriting stored
     * values, and audioManager must already exist. String preferences parsed with Integer.parseInt
     * throw on non-numeric values. It ends by setting splitLoad so updateSplitState reads the
     * split state for the current orientation, and passes sound and vibration to KeyFeedback.
     */
    private void loadPreferences() {
        PreferenceManager.setDefaultValues(this, R.xml.ime_defaults, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs != null && config != null) {
            ((ImeSettings) config).load(prefs);
            // traceInput is assigned inside the condition; turning it off also drops
            // candidateList.
            if (!(AnyApplication.traceInput = prefs.getBoolean("trace_input", false))) {
                candidateList = null;
            }
            AnyApplication.zhuyinTraceInput = prefs.getBoolean("zhuyin_trace_input", false);
            traceEnabled = AnyApplication.traceInput || AnyApplication.zhuyinTraceInput;
            AnyApplication.autoLearn = prefs.getBoolean("autolearn", true);
            AnyApplication.englishCorrection = prefs.getBoolean("en_correction", false);
            AnyApplication.saveTrace = prefs.getBoolean("save_trace", false);
            AnyApplication.traceColor = Integer.parseInt(prefs.getString("trace_color", "1"));
            AnyApplication.traceWidth = Integer.parseInt(prefs.getString("trace_width", "1"));
            vibrateDuration = Integer.parseInt(prefs.getString(getString(R.string.settings_key_vibrate_on_key_press_duration),
                    getString(R.string.settings_default_vibrate_on_key_press_duration)));
            penColor = prefs.getString("hw_pen_color", getString(R.string.settings_default_pen_color));
            penSize = prefs.getInt("pensize", 4);
            reactionTime = prefs.getInt("reactiontime", 3);
            soundOn = prefs.getBoolean(getString(R.string.settings_key_sound_on),
                    getResources().getBoolean(R.bool.settings_default_sound_on));
            AnyApplication.longPress = prefs.getBoolean("long_press", true);
            AnyApplication.slideUp = prefs.getBoolean("slide_up", false);
            if (soundOn) {
                audioManager.loadSoundEffects();
            }
            soundVolume = prefs.getBoolean("use_custom_sound_volume", false)
                    ? prefs.getInt("custom_sound_volume", 0) + 1 : -1;
            prefs.getString(getString(R.string.settings_key_physical_keyboard_change_notification_type),
                    getString(R.string.settings_default_physical_keyboard_change_notification_type));
            autoCaps = prefs.getBoolean("auto_caps", true);
            spaceSubmission = prefs.getBoolean("en_space_submission", false);
            candidatesOn = prefs.getBoolean("candidates_on", true);
            // showUncommonCharacters is written as true just before it is read, so uncommonCharsOn
            // is true after every load.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("showUncommonCharacters", true);
            editor.commit();
            uncommonCharsOn = prefs.getBoolean("showUncommonCharacters", false);
            quickFix = prefs.getBoolean("quick_fix", true);
            handwritingInput = prefs.getBoolean("handwriting_input", true);
            emoticonLongPressPopup = prefs.getBoolean(getString(R.string.settings_key_emoticon_long_press_opens_popup),
                    getResources().getBoolean(R.bool.settings_default_emoticon_long_press_opens_popup));
            emoticonDefaultText = prefs.getString(getString(R.string.settings_key_emoticon_default_text), null);
            prefs.getInt(getString(R.string.settings_key_min_length_for_word_correction__), 2);
            splitLoad = true;
            updateSplitState(getResources().getConfiguration());
            KeyFeedback.getInstance(getApplicationContext()).setSoundEffect(soundOn, soundVolume);
            KeyFeedback.getInstance(getApplicationContext()).setVibrateDuration(vibrateDuration);
        }
    }

    /**
     * Offers settings, the keyboard layout setting and the system input method picker. On the
     * handwriting keyboard the window is hidden before the choice runs. Like the other dialogs, it
     * uses mainDialog and the keyboard view's window token.
     */
    public final void showOptionsMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setIcon(R.drawable.ic_launcher_settings);
        builder.setNegativeButton(android.R.string.cancel, null);
        String settings = getString(R.string.ime_settings);
        String changeIme = getString(R.string.change_ime);
        builder.setItems(new CharSequence[]{settings, getString(R.string.keyboard_layout_setting), changeIme},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (AnySoftKeyboard.getKeyboard().getKeyboardName().equals(getString(R.string.handwriting))) {
                            hideWindow();
                        }
                        switch (which) {
                            case 0:
                                openSettings();
                                break;
                            case 1: {
                                Intent intent = new Intent(getApplicationContext(), KeyboardSetting.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getApplicationContext().startActivity(intent);
                                break;
                            }
                            case 2:
                                ((InputMethodManager) getApplicationContext()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE)).showInputMethodPicker();
                                break;
                            default:
                                break;
                        }
                    }
                });
        builder.setTitle(getResources().getString(R.string.ime_name));
        mainDialog = builder.create();
        Window window = mainDialog.getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.token = keyboardManager.getInputView().getWindowToken();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getApplicationContext())) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        }
        window.setAttributes(windowParams);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        mainDialog.show();
    }

    /**
     * On an orientation change, dialogs and popups are dismissed and the split state is saved for
     * the old orientation and loaded for the new one. The handler's composition is finished and
     * keyboards are rebuilt. Separators, the status icon and the handler's window are refreshed,
     * and the swipe-down action runs. Keyboards are rebuilt and the width applied on every
     * configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation != lastOrientation) {
            if (mainDialog != null && mainDialog.isShowing()) {
                mainDialog.dismiss();
                mainDialog = null;
            }
            if (smileyDialog != null && smileyDialog.isShowing()) {
                smileyDialog.dismiss();
                smileyDialog = null;
            }
            if (rateDialog != null && rateDialog.isShowing()) {
                rateDialog.dismiss();
                rateDialog = null;
            }
            updateSplitState(newConfig);
            commitTyped(getCurrentInputConnection());
            lastOrientation = newConfig.orientation;
            keyboardManager.makeKeyboards(true);
            sentenceSeparators = keyboardManager.getCurrentKeyboard().getSentenceSeparators();
            updateStatusIcon();
            InputHandler handler = suggestionDispatcher.getHandler();
            if (handler != null) {
                handler.refreshWindow();
            }
            if (settingsPopup != null && settingsPopup.isShowing()) {
                settingsPopup.dismiss();
            }
            if (composingView != null && composingView.isShown()) {
                showComposing("", "");
            }
            if (moreMenuPopup != null && moreMenuPopup.isShowing()) {
                moreMenuPopup.dismiss();
            }
            if (emojiKeyboardPopup != null && emojiKeyboardPopup.isShowing()) {
                emojiKeyboardPopup.dismiss();
            }
            onSwipeDown();
        }
        recreateKeyboards();
        applyWindowWidth();
        super.onConfigurationChanged(newConfig);
    }

    public final boolean isSpaceSubmission() {
        return spaceSubmission;
    }

    /** Loads or stores the split state remembered for each orientation. */
    private void updateSplitState(Configuration configuration) {
        SharedPreferences prefs = getSharedPreferences("linpusime", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // There are three cases. After loadPreferences, the value for the current orientation is
        // read. After a split key, the value is stored under the current orientation. Otherwise,
        // on rotation, the value is stored under the orientation being left and the new one's
        // value is read. Example: with split on in portrait, rotating to landscape stores
        // portrait=true and reads landscape.
        if (true == splitLoad) {
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                splitMode = prefs.getBoolean("landscape", false);
            } else {
                splitMode = prefs.getBoolean("portrait", false);
            }
            splitLoad = false;
        } else if (true == splitChanged) {
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                editor.putBoolean("landscape", splitMode);
            } else {
                editor.putBoolean("portrait", splitMode);
            }
            editor.commit();
            splitChanged = false;
        } else {
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                editor.putBoolean("portrait", splitMode);
            } else {
                editor.putBoolean("landscape", splitMode);
            }
            editor.commit();
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                splitMode = prefs.getBoolean("landscape", false);
            } else {
                splitMode = prefs.getBoolean("portrait", false);
            }
        }
    }

    /**
     * Each change reloads all preferences. Keyboard, dictionary and quick-text keys rebuild
     * keyboards. Keys that change the look rebuild them again through resetKeyboardView, and a
     * theme change also recreates both views. The keymap is applied again and the dispatcher
     * notified, and with trialState 2 themes that are not allowed are reset.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        AnyApplication.onPreferencesChanged();
        boolean isKeyboardKey = key.startsWith("keyboard_");
        boolean isDictionaryKey = key.startsWith("dictionary_");
        boolean isQuickTextKey = key.equals(getString(R.string.settings_key_active_quick_text_key));
        if (isKeyboardKey || isDictionaryKey || isQuickTextKey) {
            keyboardManager.makeKeyboards(true);
        }
        loadPreferences();
        if (!isDictionaryKey
                && !key.equals(getString(R.string.settings_key_use_contacts_dictionary))
                && !key.equals(getString(R.string.settings_key_use_auto_dictionary))) {
            if (key.equals(getString(R.string.settings_key_ext_kbd_bottom_row_key))
                    || key.equals(getString(R.string.settings_key_ext_kbd_top_row_key))
                    || key.equals(getString(R.string.settings_key_ext_kbd_ext_ketboard_key))
                    || key.equals(getString(R.string.settings_key_ext_kbd_hidden_bottom_row_key))
                    || key.equals(getString(R.string.settings_key_keyboard_theme_key))
                    || key.equals("zoom_factor_keys_in_portrait") || key.equals("zoom_factor_keys_in_landscape")
                    || key.equals(getString(R.string.settings_key_smiley_icon_on_smileys_key))
                    || key.equals(getString(R.string.settings_key_long_press_timeout))
                    || key.equals(getString(R.string.settings_key_multitap_timeout))
                    || key.equals(getString(R.string.settings_key_default_split_state))) {
                resetKeyboardView(key.equals(getString(R.string.settings_key_keyboard_theme_key)));
            }
        } else {
            Log.d("test", "set current dictionary");
        }
        AnyKeyboard keyboard = keyboardManager.getCurrentKeyboard();
        if (keyboard.getKeyboardNameResId() != R.string.symbols_keyboard) {
            keymapManager.setKeymap(keyboard.getKeyboardNameResId());
        }
        suggestionDispatcher.onPreferenceChanged(sharedPreferences, key);
        if (AnyApplication.trialState == 2) {
            syncThemePrefs();
        }
    }

    /** Falls back to the default theme when the selected one is not available in this state. */
    private void syncThemePrefs() {
        SharedPreferences.Editor editor = preferences.edit();
        String keyboardTheme = preferences.getString("settings_key_keyboard_theme_key",
                getResources().getString(R.string.settings_default_keyboard_theme_key));
        boolean isDefault = keyboardTheme.equals(getResources().getString(R.string.settings_default_keyboard_theme_key));
        boolean isThemeKey2 = keyboardTheme.equals(getResources().getString(R.string.settings_select_keyboard_theme_key_2));
        boolean isThemeKey4 = keyboardTheme.equals(getResources().getString(R.string.settings_select_keyboard_theme_key_4));
        boolean isBlackberry = keyboardTheme.equals(getResources()
                .getString(R.string.settings_select_keyboard_theme_key_blackberry));
        boolean isThemeKey7 = keyboardTheme.equals(getResources().getString(R.string.settings_select_keyboard_theme_key_7));
        boolean isThemeKey8 = keyboardTheme.equals(getResources().getString(R.string.settings_select_keyboard_theme_key_8));
        // The allowed themes are default, 2, 4, blackberry, 7 and 8. Any other is replaced by the
        // default, and Zhuyin tracing is turned off. The write calls onSharedPreferenceChanged
        // again, which runs this check once more on the default theme, so it stops there.
        if (!isDefault && !isThemeKey2 && !isThemeKey4 && !isBlackberry && !isThemeKey7 && !isThemeKey8) {
            editor.putString("settings_key_keyboard_theme_key",
                    getResources().getString(R.string.settings_default_keyboard_theme_key));
            editor.commit();
            if (AnyApplication.zhuyinTraceInput) {
                editor.putBoolean("zhuyin_trace_input", false);
                editor.commit();
                AnyApplication.zhuyinTraceInput = false;
            }
        }
    }

    /**
     * Removes count characters, from the dead-key buffer when it has any. Example: buffer "abc"
     * with count 2 leaves "a" and pops the word stack twice; count 5 empties both. In completion
     * mode with a changed buffer the composing text is replaced; otherwise count characters before
     * the cursor are deleted. count 0 does nothing.
     */
    @Override
    public final void deleteLastCharacters(int count) {
        if (count != 0) {
            int length = composingText.length();
            boolean lengthChanged;
            if (length > 0) {
                if (length > count) {
                    composingText.delete(length - count, length);
                    for (int i = count; i > 0; i--) {
                        wordStack.pop();
                    }
                    lengthChanged = true;
                } else {
                    composingText.setLength(0);
                    wordStack.clear();
                    lengthChanged = true;
                }
            } else {
                lengthChanged = false;
            }
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
                if (completionMode && lengthChanged) {
                    ic.setComposingText(composingText, 1);
                } else {
                    ic.deleteSurroundingText(count, 0);
                }
            }
            updateShiftKeyState(getCurrentInputEditorInfo());
        }
    }

    @Override
    public final SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Lets the keyboard manager release memory before the platform handling runs.
     */
    @Override
    public void onLowMemory() {
        keyboardManager.onLowMemory();
        super.onLowMemory();
    }

    /**
     * Opens a batch on the current connection so the edits of a multi-tap sequence reach the
     * editor as one change; onMultiTapEnded closes it on the same connection.
     */
    @Override
    public final void onMultiTapStarted() {
        batchConnection = getCurrentInputConnection();
        if (batchConnection != null) {
            batchConnection.beginBatchEdit();
        }
    }

    /**
     * Ends the batch on the connection saved at the start; errors are only printed, and the
     * reference is kept afterwards.
     */
    @Override
    public final void onMultiTapEnded() {
        if (batchConnection != null) {
            try {
                batchConnection.endBatchEdit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Quick text keys from this package show the view's current key popup. Keys from another
     * package pass their own context so the view can load their resources.
     */
    private void showQuickTextKeyPopup(QuickTextKey quickTextKey) {
        if (keyboardView != null) {
            if (quickTextKey.getPackageContext() == getApplicationContext()) {
                keyboardView.showCurrentKey();
            } else {
                keyboardView.applyKeyText(quickTextKey.getPackageContext(), quickTextKey);
            }
        }
    }

    /**
     * Built once and kept in smileyDialog until hideWindow or a rotation drops it, so the list
     * shows the quick text key used when it was built. Each row maps name and text, plus an icon
     * when the key has icons; the icon array must then be as long as the names. The binder loads
     * icons from the key's own package, other views keep default binding, and a choice types the
     * row's text.
     */
    private void showQuickTextKeyDialog(final QuickTextKey quickTextKey) {
        if (smileyDialog == null) {
            String[] names = quickTextKey.getPopupListNames();
            String[] texts = quickTextKey.getPopupListValues();
            int[] icons = quickTextKey.getPopupListIconResIds();
            int count = names.length;
            List<HashMap<String, Object>> items = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("name", names[i]);
                map.put("text", texts[i]);
                if (icons != null) {
                    map.put("icons", icons[i]);
                }
                items.add(map);
            }
            int menuLayoutId;
            String[] dataKeys;
            int[] viewKeys;
            if (icons == null) {
                menuLayoutId = R.layout.quick_text_key_menu_item_without_icon;
                dataKeys = new String[]{"name", "text"};
                viewKeys = new int[]{R.id.quick_text_name, R.id.quick_text_output};
            } else {
                menuLayoutId = R.layout.quick_text_key_menu_item_with_icon;
                dataKeys = new String[]{"name", "text", "icons"};
                viewKeys = new int[]{R.id.quick_text_name, R.id.quick_text_output, R.id.quick_text_icon};
            }
            final SimpleAdapter adapter = new SimpleAdapter(this, items, menuLayoutId, dataKeys, viewKeys);
            adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    boolean bound;
                    if (view instanceof ImageView) {
                        Drawable drawable = quickTextKey.getPackageContext().getResources()
                                .getDrawable(((Integer) data).intValue());
                        ((ImageView) view).setImageDrawable(drawable);
                        bound = true;
                    } else {
                        bound = false;
                    }
                    return bound;
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.menu_insert_smiley));
            builder.setCancelable(true);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    HashMap<?, ?> item = (HashMap<?, ?>) adapter.getItem(which);
                    onText((CharSequence) item.get("text"));
                    dialog.dismiss();
                }
            });
            smileyDialog = builder.create();
            Window window = smileyDialog.getWindow();
            WindowManager.LayoutParams windowParams = window.getAttributes();
            windowParams.token = keyboardManager.getInputView().getWindowToken();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getApplicationContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            }
            window.setAttributes(windowParams);
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        smileyDialog.show();
    }

    @Override
    public void onCancel() {
    }

    /**
     * Hides the keyboard, rebuilds keyboards and, when asked, recreates both views through the
     * same factory methods the platform calls.
     */
    public final void resetKeyboardView(boolean recreateViews) {
        hideKeyboard();
        if (keyboardManager != null) {
            keyboardManager.makeKeyboards(true);
        }
        if (recreateViews) {
            setInputView(onCreateInputView());
            setCandidatesView(onCreateCandidatesView());
        }
    }

    private static void recreateKeyboards() {
        if (keyboardManager != null) {
            keyboardManager.makeKeyboards(true);
        }
    }

    /**
     * Gives the composing popup the floating height and the strip's width on first use, sets the
     * text and posts the positioner, so placement runs in a later message once the strip is laid
     * out. Does nothing before the popup and view exist.
     */
    public final void showComposing(String text, String reading) {
        if (emojiPopupWindow != null && composingView != null) {
            if (emojiPopupWindow.getHeight() == 0 || emojiPopupWindow.getWidth() == 0) {
                int popupHeight = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.floating_height);
                emojiPopupWindow.setHeight(popupHeight);
                emojiPopupWindow.setWidth(candidateContainer.getWidth());
            }
            composingView.setComposingText(text, reading);
            PopupPositioner positioner = popupPositioner;
            positioner.post(positioner);
        }
    }

    public final KeyboardSettings getConfig() {
        return config;
    }

    public final CandidateView getCandidateView() {
        return candidateView;
    }

    public final AnyKeyboardView getInputView() {
        return keyboardView;
    }

    public final ComposingView getComposingView() {
        return composingView;
    }

    public final boolean isCandidatesOn() {
        return candidatesOn;
    }

    public final boolean isQuickFix() {
        return quickFix;
    }

    public final boolean isPredictOn() {
        return predictOn;
    }

    public final boolean isShiftOn() {
        return shiftOn;
    }

    /**
     * These candidate getters return null or false before the candidate view exists.
     */
    public final List<CharSequence> getSuggestions() {
        return candidateView != null ? candidateView.getSuggestions() : null;
    }

    public final boolean hasSuggestions() {
        return candidateView != null ? candidateView.isShowingCandidates() : false;
    }

    public final CharSequence getSelectedSuggestion() {
        return candidateView != null ? candidateView.getSelectedSuggestion() : null;
    }

    public final void setMoreButtonVisibility(int visibility) {
        if (moreButton != null) {
            moreButton.setVisibility(visibility);
        }
    }

    /**
     * Same rule as in onCreateCandidatesView; it needs moreButton, so the candidate view must
     * exist.
     */
    private void updateMoreButton() {
        if (!isHardKeyboardShown()) {
            moreButton.setVisibility(View.VISIBLE);
        } else {
            moreButton.setVisibility(View.GONE);
        }
    }

    /**
     * Applies only when both drag buttons exist. On the handwriting keyboards they are hidden
     * whatever visibility is asked for.
     */
    public final void setDragButtonsVisibility(int visibility) {
        if (dndButton != null && widthButton != null) {
            int keyboardNameResId = keyboardManager.getCurrentKeyboard().getKeyboardNameResId();
            if (keyboardNameResId != R.string.handwriting && keyboardNameResId != R.string.handwriting_fullscreen) {
                dndButton.setVisibility(visibility);
                widthButton.setVisibility(visibility);
            } else {
                dndButton.setVisibility(View.GONE);
                widthButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns a narrowed window to full width before hiding the drag buttons.
     */
    public final void hideDragButtons() {
        if (dndButton != null && widthButton != null) {
            if (PreferenceManager.getDefaultSharedPreferences(this).getString("width_type", "full").equals("not_full")) {
                toggleWidthMode();
            }
            setDragButtonsVisibility(View.GONE);
        }
    }

    public static void selectT9Keyboard() {
        if (keyboardManager != null) {
            keyboardManager.findKeyboard(R.string.t9py);
        }
    }

    /**
     * trialState 0 or 1 cycles through all enabled keyboards; any other state goes through
     * switchToNextFreeKeyboard. Suggestions are cleared after the switch.
     */
    public final void switchToNextKeyboard() {
        if (keyboardManager != null && (AnyApplication.trialState == 0 || AnyApplication.trialState == 1)) {
            keyboardManager.nextEnabledKeyboard();
            candidateView.setSuggestions(null, false, false, false);
        } else {
            switchToNextFreeKeyboard();
        }
    }

    public final void switchToNextFreeKeyboard() {
        if (keyboardManager != null) {
            keyboardManager.nextFreeKeyboard();
            candidateView.setSuggestions(null, false, false, false);
        }
    }

    /**
     * Only above API 10. The three items store RateSuccess, RemindMeLater or DontRate through
     * prefEditor, which RateTask opened. RateTask stops asking after the first or third item, and
     * the second restarts its count.
     */
    public final void showRateDialog() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(new CharSequence[]{getResources().getText(R.string.rate_now),
                    getResources().getText(R.string.rate_later),
                    getResources().getText(R.string.rate_never)},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            switch (whichButton) {
                                case 0: {
                                    Uri uri = Uri.parse(getResources().getString(R.string.rate_uri));
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    prefEditor.putBoolean("RateSuccess", true);
                                    prefEditor.commit();
                                    break;
                                }
                                case 1:
                                    prefEditor.putBoolean("RemindMeLater", true);
                                    prefEditor.commit();
                                    break;
                                case 2:
                                    prefEditor.putBoolean("DontRate", true);
                                    prefEditor.commit();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
            builder.setTitle(getResources().getText(R.string.title));
            rateDialog = builder.create();
            Window window = rateDialog.getWindow();
            WindowManager.LayoutParams windowParams = window.getAttributes();
            windowParams.token = keyboardManager.getInputView().getWindowToken();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getApplicationContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            }
            window.setAttributes(windowParams);
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            rateDialog.show();
        }
    }

    public final String getPenColor() {
        return penColor;
    }

    /**
     * Stored pen size plus 5; the default 4 gives 9.
     */
    public final int getPenSize() {
        return penSize + 5;
    }

    /**
     * Stored reaction time plus 1; the default 3 gives 4.
     */
    public final int getReactionTime() {
        return reactionTime + 1;
    }

    public final boolean isUnicodeMode() {
        return unicodeMode;
    }

    @Override
    public void onInitializeInterface() {
        super.onInitializeInterface();
    }

    /**
     * Once this is written, onStartInputView stops choosing keyboards from the system locale.
     */
    private void disableSystemLanguageCheck() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("shouldCheckSystemLang", false);
        editor.commit();
    }

    /**
     * Needs keyboardResources, which onCreateCandidatesView and onWindowShown set.
     */
    public final boolean isHandwritingKeyboard() {
        AnyKeyboard keyboard = keyboardManager.getCurrentKeyboard();
        String handwriting = keyboardResources.getString(R.string.handwriting);
        return keyboard.getKeyboardName().equals(handwriting);
    }

    /**
     * For any word other than a backtick or an apostrophe, queries CandidateManager and joins the
     * values of all entries in order; for example entries x and y give "xy". With no entries the
     * word comes back unchanged.
     */
    public final String getCandidateText(String word, int length) {
        if (!word.equals("`") && !word.equals("'")) {
            String text = "";
            CandidateManager candidateManager = new CandidateManager(getApplicationContext());
            LinkedList<KeyEntry> entries = new LinkedList<>();
            entries.addAll(candidateManager.queryCandidates(word, length));
            if (entries.size() > 0) {
                for (int i = 0; i < entries.size(); i++) {
                    text = text + entries.get(i).getValue().toString();
                }
            }
            if (text != "") {
                word = text;
            }
        }
        return word;
    }

    public final boolean isEnglishKeyboard() {
        return keyboardManager.getCurrentKeyboard().getKeyboardName()
                .equals(getResources().getString(R.string.eng_keyboard));
    }

    private boolean isZhuyinKeyboard() {
        return keyboardManager.getCurrentKeyboard().getKeyboardName().equals(getResources().getString(R.string.zhuyin));
    }

    public final SpellingPanel getSpellingPanel() {
        return spellingPanel != null ? spellingPanel : null;
    }

    /**
     * Remembers the current keyboard's id once, while nothing is stored and the current keyboard
     * is not English; the -15 key uses it to switch back.
     */
    private void storeSystemLanguage(String language) {
        if ((systemLanguage == null || systemLanguage.equals("")) && !isEnglishKeyboard()) {
            systemLanguage = language.toString();
        }
    }

    /**
     * On the handwriting keyboard, a tap in the editor closes the emoji and more popups. From API
     * 14 the platform handling runs and the handler is told that input was left.
     */
    @Override
    public void onViewClicked(boolean focusChanged) {
        if (keyboardManager.getCurrentKeyboard().getKeyboardName().equals(getString(R.string.handwriting))) {
            if (emojiKeyboardPopup != null && emojiKeyboardPopup.isShowing()) {
                emojiKeyboardPopup.dismiss();
            }
            if (moreMenuPopup != null && moreMenuPopup.isShowing()) {
                moreMenuPopup.dismiss();
            }
        }
        if (DeviceInfo.getApiLevel() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            super.onViewClicked(focusChanged);
            InputHandler handler = suggestionDispatcher.getHandler();
            if (handler != null) {
                handler.onLeaveInput();
            }
        }
    }

    /**
     * Each time the window shows: without purchased themes, a trial theme whose trial is over gets
     * a dialog that resets it to the default. Then an analytics screen view is sent and one
     * keyboard preference key is removed.
     */
    @Override
    public void onWindowShown() {
        super.onWindowShown();
        Context themeContext = getApplicationContext();
        keyboardResources = themeContext.getResources();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String keyboardTheme = prefs.getString("settings_key_keyboard_theme_key",
                keyboardResources.getString(R.string.settings_default_keyboard_theme_key));
        SharedPreferences themePrefs = themeContext.getSharedPreferences(
                "com.linpusime_tc.android.teldenix_preferences", 0);
        // Without purchased themes, a trial theme falls back to the default once its trial time is over.
        if (!themePrefs.getBoolean("tck_themes", false)) {
            // The current time is its yyyyMMddhhmm digits read as one number. The stored start for
            // the chosen theme is subtracted from it, and a difference of 30000 or more, or a
            // negative one, shows the dialog. A missing start reads as 0, so the difference is the
            // current value and the dialog shows.
            String dateNow = new SimpleDateFormat("yyyyMMddhhmm").format(new Date());
            Log.d("AdColonyTag", "keyboard show time:" + dateNow);
            long currentTime = Long.parseLong(dateNow);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(keyboardResources.getString(R.string.trial_timeup_dialog_title));
            builder.setMessage(keyboardResources.getString(R.string.trial_timeup_dialog_message));
            // The dialog cannot be cancelled; its only button stores the default theme.
            builder.setCancelable(false);
            builder.setPositiveButton(keyboardResources.getString(R.string.trial_timeup_dialog_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putString("settings_key_keyboard_theme_key",
                                    keyboardResources.getString(R.string.settings_default_keyboard_theme_key))
                                    .commit();
                        }
                    });
            trialDialog = builder.create();
            Window window = trialDialog.getWindow();
            WindowManager.LayoutParams windowParams = window.getAttributes();
            // The dialog can only show when the keyboard view has a window token.
            if (keyboardManager != null && keyboardManager.getInputView() != null
                    && keyboardManager.getInputView().getWindowToken() != null) {
                windowParams.token = keyboardManager.getInputView().getWindowToken();
                if (Build.VERSION.SDK_INT >= 26) {
                    windowParams.type = 2038;
                } else {
                    windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
                }
                window.setAttributes(windowParams);
                window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                boolean isThemeKey = keyboardTheme.equals(keyboardResources.getString(R.string.settings_select_keyboard_theme_key));
                boolean isThemeKey3 = keyboardTheme.equals(keyboardResources
                        .getString(R.string.settings_select_keyboard_theme_key_3));
                boolean isThemeKey6 = keyboardTheme.equals(keyboardResources
                        .getString(R.string.settings_select_keyboard_theme_key_6));
                boolean isBlackberry = keyboardTheme.equals(keyboardResources
                        .getString(R.string.settings_select_keyboard_theme_key_blackberry));
                boolean isThemeKey7 = keyboardTheme.equals(keyboardResources
                        .getString(R.string.settings_select_keyboard_theme_key_7));
                boolean isThemeKey8 = keyboardTheme.equals(keyboardResources
                        .getString(R.string.settings_select_keyboard_theme_key_8));
                if (isThemeKey) {
                    long trialStartTime = themePrefs.getLong(keyboardResources.getString(R.string.keyboard_black_time), 0L);
                    Log.d("AdColonyTag", "currentTime:" + currentTime);
                    Log.d("AdColonyTag", "trialStartTime:" + trialStartTime);
                    if (currentTime - trialStartTime >= 30000L) {
                        Log.d("AdColonyTag", "dialog show");
                        trialDialog.show();
                    } else if (currentTime - trialStartTime < 0L) {
                        trialDialog.show();
                    }
                } else if (isThemeKey3) {
                    long trialStartTime = themePrefs.getLong(keyboardResources.getString(R.string.keyboard_leather_time), 0L);
                    Log.d("AdColonyTag", "currentTime:" + currentTime);
                    Log.d("AdColonyTag", "trialStartTime:" + trialStartTime);
                    if (currentTime - trialStartTime >= 30000L) {
                        Log.d("AdColonyTag", "dialog show");
                        trialDialog.show();
                    } else if (currentTime - trialStartTime < 0L) {
                        trialDialog.show();
                    }
                } else if (isThemeKey6) {
                    long trialStartTime = themePrefs.getLong(keyboardResources.getString(R.string.keyboard_purple_time), 0L);
                    Log.d("AdColonyTag", "currentTime:" + currentTime);
                    Log.d("AdColonyTag", "trialStartTime:" + trialStartTime);
                    if (currentTime - trialStartTime >= 30000L) {
                        Log.d("AdColonyTag", "dialog show");
                        trialDialog.show();
                    } else if (currentTime - trialStartTime < 0L) {
                        trialDialog.show();
                    }
                } else if (isBlackberry) {
                    long trialStartTime = themePrefs.getLong(keyboardResources
                            .getString(R.string.keyboard_blackberry_time), 0L);
                    Log.d("AdColonyTag", "currentTime:" + currentTime);
                    Log.d("AdColonyTag", "trialStartTime:" + trialStartTime);
                    if (currentTime - trialStartTime >= 30000L) {
                        Log.d("AdColonyTag", "dialog show");
                        trialDialog.show();
                    } else if (currentTime - trialStartTime < 0L) {
                        trialDialog.show();
                    }
                } else if (isThemeKey7) {
                    long trialStartTime = themePrefs.getLong(keyboardResources.getString(R.string.keyboard_7_time), 0L);
                    Log.d("AdColonyTag", "currentTime:" + currentTime);
                    Log.d("AdColonyTag", "trialStartTime:" + trialStartTime);
                    if (currentTime - trialStartTime >= 30000L) {
                        Log.d("AdColonyTag", "dialog show");
                        trialDialog.show();
                    } else if (currentTime - trialStartTime < 0L) {
                        trialDialog.show();
                    }
                } else if (isThemeKey8) {
                    long trialStartTime = themePrefs.getLong(keyboardResources.getString(R.string.keyboard_8_time), 0L);
                    Log.d("AdColonyTag", "currentTime:" + currentTime);
                    Log.d("AdColonyTag", "trialStartTime:" + trialStartTime);
                    if (currentTime - trialStartTime >= 30000L) {
                        Log.d("AdColonyTag", "dialog show");
                        trialDialog.show();
                    } else if (currentTime - trialStartTime < 0L) {
                        trialDialog.show();
                    }
                }
            }
        }
        com.google.android.gms.analytics.Tracker tracker = ((AnyApplication) getApplication()).getTracker();
        tracker.setScreenName("com.linpusime_tc.android.teldenix.ActiveUser");
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("keyboard_4c11e320-ed9b-11e1-aff1-0800200c9a66");
        editor.commit();
    }

    /**
     * When the composing popup is showing, dismisses it and drops any positioning still queued.
     */
    public final void dismissComposingPopup() {
        if (emojiPopupWindow != null && emojiPopupWindow.isShowing()) {
            popupPositioner.cancel();
        }
    }

    /**
     * Looks for the database next to the files directory: for files at /data/user/0/pkg/files it
     * checks /data/user/0/pkg/databases/ followed by AnyApplication.databaseName.
     */
    private boolean isPhoneticDatabaseInstalled() {
        StringBuilder builder = new StringBuilder();
        String filePath = getApplicationContext().getFilesDir().getPath();
        builder.append(filePath.substring(0, filePath.lastIndexOf("/"))).append("/databases/")
                .append(AnyApplication.databaseName);
        String databasePath = builder.toString();
        return new File(databasePath).exists();
    }

    /** Routes symbol keyboard input to the handler that was active before switching to symbols. */
    private final class KeySender {
        /**
         * Handler captured by the -2 key when entering symbols. It is null after the symbols
         * keyboard is left or the picker switches away.
         */
        private InputHandler handler;

        public final void setHandler(InputHandler inputHandler) {
            handler = inputHandler;
        }

        public final InputHandler getHandler() {
            return handler;
        }

        /**
         * Asks the handler to finish its input; the -2 branch calls this after each switch.
         */
        public final void reset() {
            if (handler != null) {
                handler.onFinishInput();
            }
        }

        /**
         * With no handler, the code goes out as a single char.
         */
        public final void sendKey(int code) {
            if (handler != null) {
                handler.onKey(code, null, new int[]{0});
            } else {
                AnySoftKeyboard.this.sendKeyChar((char) code);
            }
        }

        /**
         * Text and picked suggestions go only to the handler; without one they are not committed.
         */
        public final void sendText(CharSequence text) {
            if (handler != null) {
                handler.commitTextBatch(text);
            }
        }

        public final void pickSuggestion(int index, CharSequence text) {
            if (handler != null) {
                handler.onKeyText(index, text);
            }
        }
    }

    /** Places the composing popup just above the candidates bar. */
    private final class PopupPositioner extends Handler implements Runnable {
        private int[] windowLocation = new int[2];
        private int[] screenLocation = new int[2];

        /**
         * Dismisses a showing popup and removes queued runs of this positioner.
         */
        final void cancel() {
            if (emojiPopupWindow != null && emojiPopupWindow.isShowing()) {
                emojiPopupWindow.dismiss();
            }
            removeCallbacks(this);
        }

        /**
         * Runs only while the strip is attached. From API 28 the popup is placed in screen
         * coordinates, one pixel above the strip minus the status bar height, and only with
         * overlay permission: strip at screen y 1200, a popup 80 high and a status bar of 60 give
         * y 1059. Earlier versions use window coordinates, so a strip at window y 500 gives y 421.
         */
        @Override
        public final void run() {
            if (candidateContainer.getWindowToken() != null) {
                candidateContainer.getLocationInWindow(windowLocation);
                candidateContainer.getLocationOnScreen(screenLocation);
                int y = screenLocation[1] - emojiPopupWindow.getHeight() - 1 - AnySoftKeyboard.getStatusBarHeight();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (Settings.canDrawOverlays(getApplicationContext())) {
                        if (!emojiPopupWindow.isShowing()) {
                            emojiPopupWindow.showAtLocation(candidateContainer, Gravity.TOP | Gravity.LEFT, 0, y);
                        } else {
                            emojiPopupWindow.update(0, y, emojiPopupWindow.getWidth(), emojiPopupWindow.getHeight());
                        }
                    }
                } else if (!emojiPopupWindow.isShowing()) {
                    emojiPopupWindow.showAtLocation(candidateContainer, Gravity.TOP | Gravity.LEFT, windowLocation[0],
                            windowLocation[1] - emojiPopupWindow.getHeight() + 1);
                } else {
                    emojiPopupWindow.update(windowLocation[0], windowLocation[1] - emojiPopupWindow.getHeight() + 1,
                            emojiPopupWindow.getWidth(), emojiPopupWindow.getHeight());
                }
            }
        }
    }

    /** Counts keyboard sessions and asks for a rating every 15th time. */
    public final class RateTask implements Runnable {
        /**
         * Stops once the user has rated or declined. Otherwise it waits until the keyboard view is
         * shown, restarts the count after "remind me later", and adds one to Time, which starts at
         * -1, so the first session stores 0. A non-zero multiple of 15, for example 14 becoming
         * 15, posts the rating dialog to the main thread; on API 23 and later it only appears with
         * overlay permission.
         */
        @Override
        public final void run() {
            rateSharedPrefs = getSharedPreferences("RateAppInfos", Context.MODE_PRIVATE);
            prefEditor = rateSharedPrefs.edit();
            if (!rateSharedPrefs.getBoolean("RateSuccess", false) && !rateSharedPrefs.getBoolean("DontRate", false)) {
                while (!keyboardView.isShown()) {
                }
                if (rateSharedPrefs.getBoolean("RemindMeLater", false)) {
                    prefEditor.putInt("Time", 0);
                    prefEditor.putBoolean("RemindMeLater", false);
                    prefEditor.commit();
                }
                rateCount = rateSharedPrefs.getInt("Time", -1);
                rateCount++;
                prefEditor.putInt("Time", rateCount);
                prefEditor.commit();
                if (rateSharedPrefs.getInt("Time", 0) != 0 && rateSharedPrefs.getInt("Time", 0) % 15 == 0) {
                    messageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(getApplicationContext())) {
                                showRateDialog();
                            }
                        }
                    });
                }
            }
        }
    }

    // ---- chinese ----
    /** The dead-key text shown as composing text, or null when there is none. */
    public final CharSequence getComposingText() {
        return composingText.length() > 0 ? composingText.toString() : null;
    }
    // ---- end chinese ----
}
