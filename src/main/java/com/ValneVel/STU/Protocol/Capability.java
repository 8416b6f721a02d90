/*
 * Immutable set of a tablet's capability values, all fixed in the constructor. TabletExample reads
 * the screen width and height to size its image, and passes colorSupport, with the product id, to
 * ProtocolHelper.simulateEncodingFlag. colorSupport stays a raw byte rather than an enum, so its
 * meaning is left to that helper. The other seven constructor arguments are positional ints, so
 * their order must match the fields.
 */
package com.ValneVel.STU.Protocol;

public final class Capability {
	private final int screenWidth;
	private final int screenHeight;
	private final int maxReportRate;
	private final int resolution;
	private final int maxContacts;
	private final int inputReportLength;
	private final int outputReportLength;
	private final byte colorSupport;

	public Capability(int screenWidth, int screenHeight, int maxReportRate, int resolution, int maxContacts, int inputReportLength, int outputReportLength, byte colorSupport) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.maxReportRate = maxReportRate;
		this.resolution = resolution;
		this.maxContacts = maxContacts;
		this.inputReportLength = inputReportLength;
		this.outputReportLength = outputReportLength;
		this.colorSupport = colorSupport;
	}

	public final int getScreenWidth() {
		return screenWidth;
	}

	public final int getScreenHeight() {
		return screenHeight;
	}

	public final int getMaxReportRate() {
		return maxReportRate;
	}

	public final int getResolution() {
		return resolution;
	}

	public final int getMaxContacts() {
		return maxContacts;
	}

	public final int getInputReportLength() {
		return inputReportLength;
	}

	public final int getOutputReportLength() {
		return outputReportLength;
	}

	public final byte getColorSupport() {
		return colorSupport;
	}
}
