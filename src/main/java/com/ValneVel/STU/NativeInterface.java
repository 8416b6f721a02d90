/*
 * Loads the native library once, when the class is initialised, and backs every Interface method
 * with a native method. The constructor calls the abstract create(), and finalize() calls free(),
 * so subclasses pair native setup and teardown through those two hooks. create runs before the
 * subclass's own field initialisers.
 */
package com.ValneVel.STU;

/** The transports' shared base: every call is served by the tablet's native driver library. */
public abstract class NativeInterface implements Interface
{
	static { System.loadLibrary("tabletdriver"); }

	protected NativeInterface() { create(); }

	protected abstract void create();
	protected abstract void free();

	@Override protected void finalize() throws Throwable { try { free(); } finally { super.finalize(); } }

	@Override public native boolean isConnected();
	@Override public native void disconnect();
	@Override public native byte[] get(byte[] buffer) throws STUException;
	@Override public native void set(byte[] buffer) throws STUException;
	@Override public native boolean supportsWrite();
	@Override public native void write(byte[] buffer) throws STUException;
	@Override public native InterfaceQueue interfaceQueue();
	@Override public native void queueNotifyAll();
	@Override public native int[] getReportCountLengths() throws STUException;
	@Override public native short getProductId() throws STUException;
}
