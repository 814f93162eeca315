/*
 * Process-wide singleton that gives key-press feedback through vibration and system sound effects.
 * Settings come in through the setters and are read on each playFeedback call, which picks a sound
 * from the event code. The first context passed to getInstance supplies the vibrator and audio
 * services; later contexts are ignored.
 */
package com.drarevan.ime;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

public final class KeyFeedback {
    
    private static KeyFeedback instance = null;
    
    private boolean soundEnabled;
    
    private int soundVolume;
    
    private int vibrateDuration;
    
    private Context context;
    
    private Vibrator vibrator;

    private AudioManager audioManager;
    
    private boolean soundMuted;

    private KeyFeedback() {
    }

    private KeyFeedback(Context context) {
        this.context = context;
        this.vibrator = (Vibrator)this.context.getSystemService(Context.VIBRATOR_SERVICE);
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setSoundEffect(boolean soundEnabled,int volume) {
        this.soundEnabled = soundEnabled;
        this.soundVolume = volume;
    }
    
    public void setVibrateDuration(int duration) {
        this.vibrateDuration = duration;
    }
    
    public void setSoundMuted(boolean muted){
        this.soundMuted = muted;
    }

    public static synchronized KeyFeedback getInstance(Context context) {
        if (instance == null) {
            instance = new KeyFeedback(context);
        }
        return instance;
    }

    public void playFeedback(int eventCode) {

        if (vibrateDuration > 0) {
          // An event code of 0 gets neither vibration nor sound.
          if(eventCode != 0)
            vibrator.vibrate(vibrateDuration);
        }

        if (soundEnabled && !soundMuted  && eventCode != 0) {
            int effect = 0;
            // 10 and 13 are the line feed and carriage return character codes and 32 the space
            // code; -5 gets the delete sound and any other nonzero code a plain click.
            switch(eventCode) {
                case 10:
                case 13:
                    effect = AudioManager.FX_KEYPRESS_RETURN;
                    break;
                case -5:
                    effect = AudioManager.FX_KEYPRESS_DELETE;
                    break;
                case 32:
                    effect = AudioManager.FX_KEYPRESS_SPACEBAR;
                    break;
                default:
                    effect = AudioManager.FX_KEY_CLICK;
                    break;
            }
            // -1 asks AudioManager for its default volume; a setting of 50 becomes 0.5.
            float volume = -1;
            if (soundVolume > 0) {//if 0 ,use system default
                volume = ((float) soundVolume)/ 100;
            }
            audioManager.playSoundEffect(effect,volume);
        }
    }
}
