/*
 * Read-only key geometry: position as floats, size and bottom edge as ints.
 */
package com.teldenix.keyboards;

/** Geometry of a key on screen. */
public interface KeyInfo {
	int getCode();

	float getX();

	float getY();

	int getWidth();

	int getHeight();

	int getBottom();
}
