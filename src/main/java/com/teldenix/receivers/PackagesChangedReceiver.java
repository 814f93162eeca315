/*
 * Listens for package installs, updates and removals and then rebuilds the keyboard views through
 * the AnySoftKeyboard it was given. It must be registered with the filter from createFilter to
 * receive anything.
 */
package com.teldenix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.teldenix.AnySoftKeyboard;

/** Rebuilds the keyboards when a package is added, replaced or removed, since it may hold add-ons. */
public class PackagesChangedReceiver extends BroadcastReceiver {
    private final AnySoftKeyboard keyboard;

    public PackagesChangedReceiver(AnySoftKeyboard keyboard) {
        this.keyboard = keyboard;
    }

    public static IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, and a filter with no data scheme would
        // match none of them.
        filter.addDataScheme("package");
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every matching broadcast triggers a rebuild; the intent's package is not checked.
        keyboard.resetKeyboardView(false);
    }
}
