package com.teldenix.ui.settings;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;

final class FirstSettingActivity$10
implements View.OnClickListener {
    final FirstSettingActivity activity;

    FirstSettingActivity$10(FirstSettingActivity firstSettingActivity) {
        this.activity = firstSettingActivity;
    }

    @Override
    public final void onClick(View view) {
        // Opens the system input method settings. Whether the keyboard got enabled is read by the
        // refresh when the user comes back.
        this.activity.tracker.send(new HitBuilders.EventBuilder().setCategory("FirstTimeSettings").setAction("EnableTraditionalChineseKeyboard").setLabel("Enable Traditional Chinese Keyboard").build());
        Intent intent = new Intent();
        intent.setAction("android.settings.INPUT_METHOD_SETTINGS");
        this.activity.startActivity(intent);
    }
}
