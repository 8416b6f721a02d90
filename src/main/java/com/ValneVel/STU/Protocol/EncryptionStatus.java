/*
 * Immutable status values fixed in the constructor: three type codes, three status codes, a last
 * result code and three boolean flags. The type codes are raw bytes, so compare them with
 * getValue() of SymmetricKeyType, AsymmetricPaddingType and AsymmetricKeyType, not with the enum
 * constants. The constructor takes seven bytes, then three booleans, all positional, so the
 * argument order must follow the field order.
 */
package com.ValneVel.STU.Protocol;

public final class EncryptionStatus {
	private final byte symmetricKeyType;
	private final byte asymmetricPaddingType;
	private final byte asymmetricKeyType;
	private final byte statusCodeRSAe;
	private final byte statusCodeRSAn;
	private final byte statusCodeRSAc;
	private final byte lastResultCode;
	private final boolean rng;
	private final boolean sha1;
	private final boolean aes;

	public EncryptionStatus(byte symmetricKeyType, byte asymmetricPaddingType, byte asymmetricKeyType, byte statusCodeRSAe, byte statusCodeRSAn, byte statusCodeRSAc, byte lastResultCode, boolean rng, boolean sha1, boolean aes) {
		this.symmetricKeyType = symmetricKeyType;
		this.asymmetricPaddingType = asymmetricPaddingType;
		this.asymmetricKeyType = asymmetricKeyType;
		this.statusCodeRSAe = statusCodeRSAe;
		this.statusCodeRSAn = statusCodeRSAn;
		this.statusCodeRSAc = statusCodeRSAc;
		this.lastResultCode = lastResultCode;
		this.rng = rng;
		this.sha1 = sha1;
		this.aes = aes;
	}

	public final byte getSymmetricKeyType() {
		return symmetricKeyType;
	}

	public final byte getAsymmetricPaddingType() {
		return asymmetricPaddingType;
	}

	public final byte getAsymmetricKeyType() {
		return asymmetricKeyType;
	}

	public final byte getStatusCodeRSAe() {
		return statusCodeRSAe;
	}

	public final byte getStatusCodeRSAn() {
		return statusCodeRSAn;
	}

	public final byte getStatusCodeRSAc() {
		return statusCodeRSAc;
	}

	public final byte getLastResultCode() {
		return lastResultCode;
	}

	public final boolean getRng() {
		return rng;
	}

	public final boolean getSha1() {
		return sha1;
	}

	public final boolean getAes() {
		return aes;
	}
}
