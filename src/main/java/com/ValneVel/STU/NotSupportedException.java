package com.ValneVel.STU;

/** The connected tablet does not have the report or feature asked for. */
public class NotSupportedException extends STUException
{
	public NotSupportedException(String message) { super(message); }
}
