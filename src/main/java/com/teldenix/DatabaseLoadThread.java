/*
 * Loads the phonetic dictionary on a background thread, which PhoneticInputHandler.onStartInput
 * starts, and stores it in the handler's shared engine and dictionaryLoader fields. Loading
 * happens only when some enabled keyboard has the Zhuyin name resource and no dictionaryLoader
 * exists yet, so later starts do nothing.
 */
package com.teldenix;

import com.drarevan.ime.CandidateManager;
import com.drarevan.ime.PhoneticDatabase;
import com.teldenix.keyboards.KeyboardAddOn;
import com.linpusime_tc.android.teldenix.R;

final class DatabaseLoadThread extends Thread {

    final PhoneticInputHandler owner;

    DatabaseLoadThread(PhoneticInputHandler handler) {
        owner = handler;
    }

    @Override
    public final void run() {

        boolean phoneticInUse = false;
        AnySoftKeyboard keyboard = owner.mKeyboardSwitcher;
        KeyboardAddOn[] enabledKeyboards = AnySoftKeyboard.getKeyboardManager().getEnabledKeyboards();
        for (int i = 0, j = enabledKeyboards.length; i < j; i++) {
            KeyboardAddOn keyboardAddOn = enabledKeyboards[i];
            if (keyboardAddOn.getNameResId() == R.string.zhuyin) {
                phoneticInUse = true;
                break;
            }
        }
        // the phonetic dictionary is only loaded when a Zhuyin keyboard exists
        if (phoneticInUse && owner.dictionaryLoader == null) {

            owner.dictionaryLoader = new PhoneticDatabase(owner.mKeyboardSwitcher.getApplicationContext());
            PhoneticDatabase dicLoader = owner.dictionaryLoader;
            dicLoader.initialize();
            // An engine that onStartInput already created on the input thread is kept, and the
            // loaded database is attached to it.
            if (owner.engine == null)
            	owner.engine = new CandidateManager(owner.mKeyboardSwitcher.getApplicationContext());
            owner.engine.initDatabase(owner.dictionaryLoader.getDatabase());         
        }
    }
}
