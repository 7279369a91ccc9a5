package com.valrino.PathPixLib;

import com.valrino.util.log.Log;

/**
 * Encapsulates the geometry (connektivity) scheme for a puzzle or grid.
 */
public enum Geometry
{
	RECT, HEX, COOKIE, NONE;

	/**
	 * All state is static and shared, and stays at the NONE defaults until setGeometry is given a
	 * real geometry.
	 */
	private static Geometry current = Geometry.NONE;
	private static Orientation noDirection = Direction3.dirNoWhere;
	private static Orientation[] directions = Direction3.values();
	private static int sideCount = 0;

	/**
	 * Returns the current geometry's linking direction at an index.
	 *
	 * @param idx index into the cached current geometry
	 * @return a linking direction (Orientation) at that index in the current geometry.  Returns
	 * the current geometry's "nowhere" direction for an index out of range.
	 */
	public static Orientation directionAt(int idx)
	{
		// Logs only; it still answers from the NONE defaults.
		if (current == Geometry.NONE)
			Log.error("illegal geometry: " + current);
		if (idx >= 0 && idx < directions.length)
			return directions[idx];
		else
			return noDirection;
	}

	/**
	 * Returns the current geometry.
	 *
	 * @return a geometry code (enum Geometry).
	 * Defaults to Geometry.NONE for an unknown or uninitialized geometry.
	 */
	public static Geometry getGeometry()
	{
		if (current == Geometry.NONE)
			Log.error("illegal geometry: " + current);
		return current;
	}

	/**
	 * Sets the current geometry.  Simply does nothing if the current geometry has already been set
	 * or if the given geometry is null.
	 * @param gn   the geometry to be set
	 */
	public static void setGeometry(Geometry gn)
	{
		// Only the first non-null, non-NONE call takes effect; the geometry cannot be changed
		// afterwards.
		if (current == Geometry.NONE && gn != null)
		{
			current = gn;
			switch (current)
			{
				// Rectangular and cookie grids share the four-sided Direction2 set.
				case RECT:
				case COOKIE:
					noDirection = Direction2.dirNowhere;
					directions = Direction2.values();
					sideCount = 4;
					break;
				case HEX:
					noDirection = HexDirection.dirNowhere;
					directions = HexDirection.values();
					sideCount = 6;
					break;
				// current stays NONE here, so a later call can still set a real geometry.
				case NONE:
					noDirection = Direction3.dirNoWhere;
					directions = Direction3.values();
					sideCount = 0;
					Log.error("illegal geometry: " + gn);
			}
		}
	}

	public static Orientation getNoDirection()
	{
		if (current == Geometry.NONE)
			Log.error("illegal geometry: " + current);
		return noDirection;
	}

	public static int getSideCount()
	{
		if (current == Geometry.NONE)
			Log.error("illegal geometry: " + current);
		return sideCount;
	}

	public static int getDirectionCount()
	{
		if (current == Geometry.NONE)
			Log.error("illegal geometry: " + current);
		// This can exceed getSideCount: Direction2 also holds dirSelf and dirNowhere, so RECT has
		// 4 sides but at least 6 directions.
		return directions.length;
	}

}
