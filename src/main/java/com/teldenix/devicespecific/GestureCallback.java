/*
 * Implementers get GestureDetector's tap and fling events and two pinch events, out and in, each
 * with a float scale.
 */
package com.teldenix.devicespecific;

import android.view.GestureDetector;

/** Fling and tap callbacks of GestureDetector, plus the scale reached by a two-finger pinch. */
public interface GestureCallback extends GestureDetector.OnGestureListener {
	boolean onZoomOut(float scale);

	boolean onZoomIn(float scale);
}
