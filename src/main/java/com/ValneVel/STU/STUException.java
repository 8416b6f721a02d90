package com.ValneVel.STU;

/** Base of the checked errors of the tablet classes. */
public class STUException extends Exception
{
	public STUException() { super(); }
	public STUException(String message) { super(message); }
	public STUException(String message, Throwable cause) { super(message, cause); }
}
