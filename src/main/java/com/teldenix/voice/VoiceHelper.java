/*
 * Caches whether any activity can handle the speech-recognition intent, queried once on
 * construction and again at each input start.
 */
package com.teldenix.voice;

import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;

/** Tells whether a speech recogniser (voice pack) is installed; refreshed at each input start. */
public class VoiceHelper {
    private final Context context;
    private boolean installed;

    public VoiceHelper(Context context) {
        this.context = context;
        onStartInput();
    }

    public void onStartInput() {
        installed = !context.getPackageManager()
                .queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
    }

    public boolean isInstalled(String locale) {
        // The locale argument does not affect the result; one flag serves every locale.
        return installed;
    }
}
