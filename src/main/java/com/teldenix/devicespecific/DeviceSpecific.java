/*
 * Creates the voice and clipboard helpers, each call returning a new object bound to the given
 * context. Clipboard looks up the system ClipboardManager once, when it is made. It then reads the
 * primary clip on every getText call, so it always reflects what is currently copied.
 */
package com.teldenix.devicespecific;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.teldenix.voice.VoiceHelper;

/** Makes the helpers whose implementation depends on the platform. */
public class DeviceSpecific {

    public VoiceHelper createVoiceHelper(Context service) {
        return new VoiceHelper(service);
    }

    public Clipboard createClipboard(Context context) {
        return new Clipboard(context);
    }

    /** The system clipboard. */
    public static class Clipboard {
        private final ClipboardManager manager;
        private final Context context;

        Clipboard(Context context) {
            this.context = context;
            this.manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        }

        /** The first item of the primary clip as text, or null when the clipboard is empty. */
        public CharSequence getText() {
            ClipData clip = manager.getPrimaryClip();
            // coerceToText also turns URI and intent items into text. A clip with zero items is
            // treated like no clip.
            return clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).coerceToText(context);
        }
    }
}
