package com.teldenix.ui.settings;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;

final class FirstSettingActivity$11
implements View.OnClickListener {
    final FirstSettingActivity activity;

    FirstSettingActivity$11(FirstSettingActivity firstSettingActivity) {
        this.activity = firstSettingActivity;
    }

    @Override
    public final void onClick(View view) {
        // flag2 is set right after launching Keyboards, so on return the layout step counts as
        // done whatever was chosen there.
        this.activity.tracker.send(new HitBuilders.EventBuilder().setCategory("FirstTimeSettings").setAction("ChooseTheKeyboardLayout").setLabel("Choose the keyboard layout").build());
        Intent intent = new Intent(this.activity, Keyboards.class);
        this.activity.startActivity(intent);
        this.activity.setFlag2(true);
    }
}
