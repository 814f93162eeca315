/*
 * Holds per-device touch limits computed once from the view configuration and the display density:
 * both fling limits equal the system maximum fling velocity, and the popup bottom offset is 8 dp,
 * or 24 pixels at density 3.
 */
package com.teldenix.keyboards.views;

import android.content.Context;
import android.view.ViewConfiguration;

/** Fling speed limits of the keyboard (pixels per second) and the popup anchor's bottom offset. */
public final class TouchMetrics {
	private final int verticalLimit;
	private final int horizontalLimit;
	private final int bottomOffset;

	public TouchMetrics(Context context) {
		int maxFling = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
		verticalLimit = maxFling;
		horizontalLimit = maxFling;
		bottomOffset = (int) (8 * context.getResources().getDisplayMetrics().density);
	}

	public int getVerticalLimit() {
		return verticalLimit;
	}

	public int getHorizontalLimit() {
		return horizontalLimit;
	}

	public int getBottomOffset() {
		return bottomOffset;
	}
}
