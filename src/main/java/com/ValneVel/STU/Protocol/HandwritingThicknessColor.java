/*
 * Pen color and thickness as two ints fixed at construction; the class checks neither value
 * against any range.
 */
package com.ValneVel.STU.Protocol;

public final class HandwritingThicknessColor {
	private final int penColor;
	private final int penThickness;

	public HandwritingThicknessColor(int penColor, int penThickness) {
		this.penColor = penColor;
		this.penThickness = penThickness;
	}

	public final int getPenColor() {
		return penColor;
	}

	public final int getPenThickness() {
		return penThickness;
	}
}
