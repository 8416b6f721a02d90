package com.ValneVel.STU;

/** One item read off an interface queue: a report, or the error that ended the reading. */
public final class Report
{
	private final byte[] report;
	private final STUException exception;

	public Report(byte[] report) { this.report = report; this.exception = null; }
	public Report(STUException exception) { this.report = null; this.exception = exception; }

	public byte[] getReport() throws STUException
	{
		if (exception != null) throw exception;
		return report;
	}
}
