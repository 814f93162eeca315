package com.teldenix.ui.settings;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;

final class FirstSettingActivity$2
implements View.OnClickListener {
    final FirstSettingActivity activity;

    FirstSettingActivity$2(FirstSettingActivity firstSettingActivity) {
        this.activity = firstSettingActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.tracker.send(new HitBuilders.EventBuilder().setCategory("FirstTimeSettings").setAction("SetShowOnOtherProgram").setLabel("Set show on other program").build());
        // The "package:" URI opens the overlay permission screen for this app alone.
        // canDrawOverlays is checked again on return.
        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + this.activity.getPackageName()));
        this.activity.startActivity(intent);
    }
}
