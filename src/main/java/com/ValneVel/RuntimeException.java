package com.ValneVel;

/** The unchecked error that the tablet classes throw when they are called in a way they cannot serve. */
public class RuntimeException extends java.lang.RuntimeException
{
	public RuntimeException(String message) { super(message); }
}
