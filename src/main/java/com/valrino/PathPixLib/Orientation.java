/*
 * Declares a grid link direction that can give its opposite, report whether it is valid, and
 * expose a bit mask and an index.
 */
package com.valrino.PathPixLib;

public interface Orientation<DIR extends Enum<DIR>>
{
	Orientation opposite();

	boolean isValid();

	int mask();

	int index();
}
