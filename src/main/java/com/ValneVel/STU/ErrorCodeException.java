package com.ValneVel.STU;

/** The tablet's status holds a nonzero last result code after a request. */
public class ErrorCodeException extends STUException
{
	public ErrorCodeException() { super("tablet reported an error code"); }
}
