/*
 * Has one abstract method, so a lambda or method reference can implement it.
 */
package com.ValneVel.STU;

public interface IInterfaceHandler
{
	void onReport(Report report);
}
