/*
 * Forwards each ringer-mode change broadcast to a listener, which updates its sound state;
 * register it with the filter from createFilter.
 */
package com.teldenix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/** Tells its listener when the ringer mode changes, so key sounds follow silent/vibrate mode. */
public class SoundPreferencesChangedReceiver extends BroadcastReceiver {

    public interface Listener {
        void updateSoundState();
    }

    private final Listener listener;

    public SoundPreferencesChangedReceiver(Listener listener) {
        this.listener = listener;
    }

    public static IntentFilter createFilter() {
        return new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The new ringer mode is not read from the intent; the listener must query it itself.
        listener.updateSoundState();
    }
}
