package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

/** Stand-in for Google Mobile Ads' rewarded video (see MobileAds): loads nothing, never shows. */
public class RewardedVideoAd {
	/**
	 * Empty here; the real call requests an ad.
	 */
	public void loadAd(String adUnitId, AdRequest request) {
	}
}
