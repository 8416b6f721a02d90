/*
 * Holds a rectangle in pixels as the x and y of its upper left corner and the x and y of its lower
 * right corner. The constructor does not check that the upper left corner lies above and to the
 * left of the lower right one; the four ints are stored as given.
 */
package com.ValneVel.STU.Protocol;

public final class Rectangle {
	private final int upperLeftXpixel;
	private final int upperLeftYpixel;
	private final int lowerRightXpixel;
	private final int lowerRightYpixel;

	public Rectangle(int upperLeftXpixel, int upperLeftYpixel, int lowerRightXpixel, int lowerRightYpixel) {
		this.upperLeftXpixel = upperLeftXpixel;
		this.upperLeftYpixel = upperLeftYpixel;
		this.lowerRightXpixel = lowerRightXpixel;
		this.lowerRightYpixel = lowerRightYpixel;
	}

	public final int getUpperLeftXpixel() {
		return upperLeftXpixel;
	}

	public final int getUpperLeftYpixel() {
		return upperLeftYpixel;
	}

	public final int getLowerRightXpixel() {
		return lowerRightXpixel;
	}

	public final int getLowerRightYpixel() {
		return lowerRightYpixel;
	}
}
