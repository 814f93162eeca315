/*
 * Declares empty Robolectric shadows for TabHost and its TabSpec, so no shadow method replaces the
 * real ones and the framework's own TabHost code runs.
 */
package com.teldenix;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tabs in a list of its own and finds the TabWidget only
 * when the host's context is an Activity; the emoji popup's TabHost lives in the input method
 * service, so tests that open it run the real TabHost instead.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
