/*
 * Holds one decoded pen sample: its rdy and sw values, its pressure, and its x and y coordinates.
 * The constructor sets them once and the getters read them back unchanged.
 */
package com.ValneVel.STU.Protocol;

public final class PenData {
	private final int rdy;
	private final int sw;
	private final int pressure;
	private final int x;
	private final int y;

	public PenData(int rdy, int sw, int pressure, int x, int y) {
		this.rdy = rdy;
		this.sw = sw;
		this.pressure = pressure;
		this.x = x;
		this.y = y;
	}

	public final int getRdy() {
		return rdy;
	}

	public final int getSw() {
		return sw;
	}

	public final int getPressure() {
		return pressure;
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}
}
