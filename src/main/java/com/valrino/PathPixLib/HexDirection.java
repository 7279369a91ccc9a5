/*
 * Names the six sides of a hex cell plus dirSelf and dirNowhere. opposite pairs each side with the
 * one across the hexagon. mask and index come from the declaration order, so dirLeft is bit 1,
 * dirDownLeft is bit 32 and dirNowhere is bit 128, and reordering the constants changes every mask
 * and index.
 */
package com.valrino.PathPixLib;

/**
 * Six sides of a hexagonal cell plus two non-moving values; isValid accepts only the six sides.
 * Rows are offset: odd rows sit half a cell to the right of even rows (see HexCell.neighbourVia).
 * As in Direction2, mask is the direction's wall bit.
 */
enum HexDirection implements Orientation<HexDirection>
{
	dirLeft,
	dirUpLeft,
	dirUpRight,
	dirRight,
	dirDownRight,
	dirDownLeft,
	dirSelf,
	dirNowhere;

	@Override
	public boolean isValid()
	{
		return this != dirSelf && this != dirNowhere;
	}

	@Override
	public Orientation opposite()
	{
		// dirSelf and dirNowhere are their own opposites.
		switch (this)
		{
			case dirLeft:
				return dirRight;
			case dirUpLeft:
				return dirDownRight;
			case dirUpRight:
				return dirDownLeft;
			case dirRight:
				return dirLeft;
			case dirDownRight:
				return dirUpLeft;
			case dirDownLeft:
				return dirUpRight;
			default:
				return this;
		}
	}

	@Override
	public int mask()
	{
		return (1 << ordinal());
	}

	@Override
	public int index()
	{
		return ordinal();
	}
}
