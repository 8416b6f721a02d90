package com.ValneVel.STU;

/** The tablet did not answer, or reach the awaited state, in time. */
public class TimeoutException extends STUException
{
	public TimeoutException(String message) { super(message); }
	public TimeoutException(String message, Throwable cause) { super(message, cause); }
}
