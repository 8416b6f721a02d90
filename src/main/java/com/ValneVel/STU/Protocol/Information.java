/*
 * Tablet identity values fixed at construction. displaySize is copied both when stored and when
 * returned, so neither the caller's array nor a returned array can change this object; the other
 * fields are a String and primitives.
 */
package com.ValneVel.STU.Protocol;

public final class Information {
	private final String name;
	private final int firmwareVersion;
	private final int unitCode;
	private final byte modelCode;
	private final int[] displaySize;

	public Information(String name, int firmwareVersion, int unitCode, byte modelCode, int[] displaySize) {
		this.name = name;
		this.firmwareVersion = firmwareVersion;
		this.unitCode = unitCode;
		this.modelCode = modelCode;
		this.displaySize = displaySize.clone();
	}

	public final String getName() {
		return name;
	}

	public final int getFirmwareVersion() {
		return firmwareVersion;
	}

	public final int getUnitCode() {
		return unitCode;
	}

	public final byte getModelCode() {
		return modelCode;
	}

	public final int[] getDisplaySize() {
		return displaySize.clone();
	}
}
