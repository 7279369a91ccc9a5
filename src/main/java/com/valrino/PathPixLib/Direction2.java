/*
 * Four cardinal directions plus dirSelf and dirNowhere, which are not valid directions. Only the
 * cardinals have opposites, and the other two return themselves.
 */
package com.valrino.PathPixLib;

import java.util.EnumSet;

enum Direction2 implements Orientation<Direction2>
{
    /**
     * Declaration order fixes the ordinal, and with it index and the wall bit from mask, so
     * reordering changes how stored wall bytes are read.
     */
    dirLeft
    , dirUp
    , dirRight
    , dirDown
    , dirSelf
    , dirNowhere;

    public static final EnumSet<Direction2>
        cardinals = EnumSet.of(dirLeft,dirUp,dirRight,dirDown);

    @Override
    public boolean isValid()
    {
        boolean result;
        switch (this)
        {
            case dirLeft:
            case dirUp:
            case dirRight:
            case dirDown:
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public Orientation opposite()
    {
        Orientation result = this;
        switch (this)
        {
            case dirLeft:
                result = dirRight;
                break;
            case dirUp:
                result = dirDown;
                break;
            case dirRight:
                result = dirLeft;
                break;
            case dirDown:
                result = dirUp;
                break;
        }
        return result;
    }

    // Bit flag for this direction
    @Override
    public int mask()
    {
        // For example, dirLeft gives 1, dirUp 2, dirRight 4 and dirDown 8. Cell.hasWall tests
        // these bits against wallBits.
        return (1<<this.ordinal());
    }

    /**
     * Equal to the ordinal, so dirLeft is 0 and dirNowhere is 5.
     */
    @Override
    public int index()
    {
        return ordinal();
    }

};
