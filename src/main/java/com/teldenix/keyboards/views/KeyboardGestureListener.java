/*
 * Turns gesture callbacks into keyboard actions on the view's action listener. Flings in each of
 * four directions become swipe calls, a pinch below 0.9 scale becomes onPinch, and a spread above
 * 1.3 becomes onSwipeStarted. The remaining callbacks return false or do nothing.
 */
package com.teldenix.keyboards.views;

import android.view.MotionEvent;

import com.teldenix.devicespecific.GestureCallback;

final class KeyboardGestureListener implements GestureCallback {
	private final AnyKeyboardBaseView view;
	private final TouchMetrics metrics;

	public KeyboardGestureListener(AnyKeyboardBaseView view, TouchMetrics metrics) {
		this.view = view;
		this.metrics = metrics;
	}

	@Override
	public boolean onDown(MotionEvent me) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent me1, MotionEvent me2, float distX, float distY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent me) {
	}

	@Override
	public boolean onFling(MotionEvent start, MotionEvent end, float vx, float vy) {
		float absX = Math.abs(vx);
		float absY = Math.abs(vy);
		float deltaX = end.getX() - start.getX();
		float deltaY = end.getY() - start.getY();
		metrics.getBottomOffset();
		float horizontalLimit = metrics.getHorizontalLimit();
		float verticalLimit = metrics.getVerticalLimit();

		final boolean isSpace = view.isSpaceKeyPressed();
		// Each limit caps the fling speed in both directions of its axis.
		// The distance is the space-key distance when the touch began on the space key.
		int swipeDistance = (isSpace ? view.spaceSwipeDistance : view.swipeDistance);
		// A fling counts for a direction only when its speed beats swipeMinVelocity, it moves
		// mostly along that axis, and it travels past the required distance. Once a branch
		// matches, a disabled swipe or too fast a fling returns false without trying the other
		// branches: with a limit of 400, vx 2000 gives 500 and is rejected.
		if (vx > view.swipeMinVelocity && absY < absX && deltaX > swipeDistance) {
			if (view.swipeEnabled && (horizontalLimit >= vx / 4.0F)) {
				view.isSpaceKeyPressed();
				view.actionListener.onSwipeRight();
				return true;
			}
		} else if (vx < -view.swipeMinVelocity && absY < absX && deltaX < -swipeDistance) {
			if (view.swipeEnabled && (-horizontalLimit <= vx / 4.0F)) {
				view.isSpaceKeyPressed();
				view.actionListener.onSwipeLeft();
				return true;
			}
		} else if (vy < -view.swipeMinVelocity && absX < absY && deltaY < -view.verticalSwipeDistance) {
			if (view.swipeEnabled && (-verticalLimit <= vy / 4.0F)) {
				view.isSpaceKeyPressed();
				view.actionListener.onSwipeUp();
				return true;
			}
		} else if (vy > view.swipeMinVelocity && absX < absY / 2 && deltaY > view.verticalSwipeDistance
				&& view.swipeEnabled && (verticalLimit >= vy / 4.0F)) {
			view.isSpaceKeyPressed();
			view.actionListener.onSwipeDown();
			return true;
		}
		return false;
	}

	@Override
	public boolean onZoomOut(float scale) {
		boolean handled = false;
		// A pinch to below 0.9 scale is the pinch action. In onZoomIn, a scale above 1.3 reports a
		// started swipe.
		if (scale < 0.9) {
			view.actionListener.onPinch();
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean onZoomIn(float scale) {
		boolean handled = false;
		if (scale > 1.3) {
			view.actionListener.onSwipeStarted();
			handled = true;
		}
		return handled;
	}

	@Override
	public void onShowPress(MotionEvent me) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent me) {
		return false;
	}

}
