package com.teldenix.ui.settings;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.analytics.HitBuilders;

final class FirstSettingActivity$12
implements View.OnClickListener {
    final FirstSettingActivity activity;

    FirstSettingActivity$12(FirstSettingActivity firstSettingActivity) {
        this.activity = firstSettingActivity;
    }

    @Override
    public final void onClick(View view) {
        // The system picker is a dialog over this activity. The choice is picked up by the refresh
        // in onWindowFocusChanged, which runs when focus comes back.
        this.activity.tracker.send(new HitBuilders.EventBuilder().setCategory("FirstTimeSettings").setAction("SetAsDefaultKeyboard").setLabel("Set as default keyboard").build());
        InputMethodManager inputMethodManager = (InputMethodManager)this.activity.getSystemService("input_method");
        inputMethodManager.showInputMethodPicker();
    }
}
