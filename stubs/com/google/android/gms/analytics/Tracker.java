package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker, which no registry serves: nothing is sent or kept.
 */
public class Tracker {
    public void setScreenName(String name) {
    }

    public void send(Map<String, String> hit) {
    }
}
