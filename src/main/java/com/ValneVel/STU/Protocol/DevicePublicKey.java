/*
 * Built entirely by PublicKey's own (data, offset) constructor, adding no fields.
 */
package com.ValneVel.STU.Protocol;

public final class DevicePublicKey extends PublicKey {
	public DevicePublicKey(byte[] data, int offset) {
		super(data, offset);
	}
}
