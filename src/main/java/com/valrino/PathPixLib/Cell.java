/*
 * Base for one grid cell of a path puzzle, plus the palette and display settings that all cells
 * share. loadPalette derives base, edge, highlight and translucent colours from the reader's
 * colours, and it must run before argbColor, baseColor, edgeColor or highlightColor, because their
 * arrays stay null until then. For each cell, readFrom unpacks the piece type, stored link codes
 * and wall flags from three bytes, and linkChain walks those stored links to measure each chain.
 * The group a cell belongs to drives its display and locked state, and each change to links, group
 * or marker calls notifyChange, which stamps a new update id and queues a redraw.
 */
package com.valrino.PathPixLib;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.valrino.PathPixLib.tiles.TileManager;
import com.valrino.PixLib.ColorUtil;
import com.valrino.PixLib.ObjectPool;

import java.util.Arrays;

public abstract class Cell
{
    /**
     * getDisplayState picks one of these from the marker and the group, while callers of drawState
     * can force one instead.
     */
    enum CellState
    {
        EMPTY,
        SINGLETON,
        THIN,
        HIGHLIGHTED,
        COMPLETE,
        FLASH,
        MOSAIC,
        PICTURE,
        THUMB
    }

    static final Orientation emptyOrientation
        = Geometry.getNoDirection()
        ;
    /**
     * Link codes above this count decode to no direction.
     */
    static final int orientationCount = Geometry.getSideCount();

    /**
     * setMarkerIndex clamps its value against this array's length.
     */
    static final int[] markerColors = new int[]
        {
            Color.TRANSPARENT
            , Color.MAGENTA
            , Color.GREEN
        };

    static int getMarkerCount()
    {
        return markerColors.length;
    }

    /**
     * Indexed by palette colour and filled only by loadPalette, each with the reader's colour
     * count.
     */
    private static int[] baseColors,edgeColors,highlightColors,argbColors;

    /**
     * Copied from the activity's views by applySettings.
     */
    static int borderColor
        , completeBorderColor
        , mosaicOutlineColor
        , highlightedCellColor
        , completeCellColor;

    /**
     * Returns the translucent copy of a palette colour, alpha 204 of 255, as built by loadPalette.
     */
    static int argbColor(int color)
    {
        // Colours out of range fall back to borderColor.
        int result = borderColor;
        if ( (color >= 0) && (color < argbColors.length) ) {
            result = argbColors[color];
        }
        return result;
    }

    private static boolean showHints = false;

    static void setShowHints(boolean showHints)
    {
		Cell.showHints = showHints;
    }

    private static PuzzleStore.ColorTheme colorScheme = PuzzleStore.ColorTheme.FADED;

    static void setColorScheme(PuzzleStore.ColorTheme colorScheme)
    {
        Cell.colorScheme = colorScheme;
	}

    static boolean getShowHints()
    {
        return showHints;
    }

    public static PuzzleStore.ColorTheme getColorScheme()
    {
        return colorScheme;
    }

    /**
     * chainLength 0 means no chain has been linked, and chainColor stays -1 until linkChain sets
     * it.
     */
    short chainLength = 0;
    short chainColor = -1;
    /**
     * Two link codes from the file, right in the high nibble and left in the low nibble, read by
     * decodeRightLink and decodeLeftLink.
     */
    private byte linkBits = 0;
    protected byte pieceType = 0;
    /**
     * One bit per direction, matched against the orientation's mask in hasWall.
     */
    protected byte wallBits = 0;
    /**
     * Set through setLeftLink and setRightLink and cleared by reset; these are separate from the
     * file's linkBits.
     */
    private Orientation leftLink = Cell.emptyOrientation;
    private Orientation rightLink = Cell.emptyOrientation;

    public final int row,column;

    private PathSegment group;

    static int cellColor = 0;
    /**
     * Read by paletteColor; the last entry, grey, is the fallback for any index out of range.
     */
    private static final int[] defaultPalette =
    {
        // Green
        ColorUtil.fromFloats(0.00f,1.00f,0.00f,1.0f),

        // Dark Red
        ColorUtil.fromFloats(0.80f,0.00f,0.00f,1.0f),

        // Medium Dark Green
        ColorUtil.fromFloats(0.00f,0.70f,0.00f,1.0f),

        // Orange
        ColorUtil.fromFloats(1.00f,0.40f,0.00f,1.0f),

        // Yellow
        ColorUtil.fromFloats(1.00f,1.00f,0.20f,1.0f),

        // Cyan
        ColorUtil.fromFloats(0.20f,1.00f,1.00f,1.0f),

        // Blue
        ColorUtil.fromFloats(0.30f,0.30f,1.00f,1.0f),

        // Light Green
        ColorUtil.fromFloats(0.50f,1.00f,0.50f,1.0f),

        // Pink
        ColorUtil.fromFloats(1.00f,0.56078434f,0.69019608f,1.0f),

        // Purple
        ColorUtil.fromFloats(0.52156866f,0.0f,0.73333333f,1.0f),

        // Light Purple
        ColorUtil.fromFloats(0.80f,0.40f,1.00f,1.0f),

        // Teal
        ColorUtil.fromFloats(0.00f,0.50f,0.50f,1.0f),

        // Dark Yellow
        ColorUtil.fromFloats(0.50f,0.50f,0.00f,1.0f),

        // Maroon
        ColorUtil.fromFloats(0.45f,0.00f,0.00f,1.0f),

        // Black
        ColorUtil.fromFloats(0.00f,0.00f,0.00f,1.0f),

        // White
        ColorUtil.fromFloats(1.00f,1.00f,1.00f,1.0f),

        // Green
        ColorUtil.fromFloats(0.00f,1.00f,0.00f,1.0f),

        // Grey (catch-all default color for excess colors)
        ColorUtil.fromFloats(0.50f,0.50f,0.50f,1.0f)

    };//defaultPalette

    /**
     * Each colour gets a white or black edge and a scaled highlight, chosen by brightness. A
     * channel sum under 110 counts as very dark, a weighted luminance under 140 as dark, and
     * anything else as light.
     */
    static void loadPalette(PuzzleReader reader)
    {
        int[] baseColors = reader.getColors();
        int count = baseColors.length;
        if ( count >= defaultPalette.length )
        {
        }
        float mid = 140f;
        float sum = 110f;
        Cell.baseColors = Arrays.copyOf(baseColors, baseColors.length);
        Cell.edgeColors = new int[baseColors.length];
        Cell.highlightColors = new int[baseColors.length];
        argbColors = new int[baseColors.length];
        for ( int pi = 0 ; pi < baseColors.length ; ++pi )
        {
			int n = baseColors[pi];
            float fra = Color.red(n);
            float frb = Color.green(n);
            float frc = Color.blue(n);
            // Luminance with 30/59/11 percent weights for red, green and blue on the 0–255 scale;
            // pure red gives 76.5, which is under 140.
            boolean small = ((30.0*fra+59.0*frb+11.0*frc)/100.0 < mid);
            float fraDark = fra / 255f;
            float frbDark = frb / 255f;
            float frcDark = frc / 255f;
            float fraHi,frbHi,frcHi;
            boolean sum1 = ( (fra + frb + frc) < sum );
            // Very dark colours are doubled, then lifted so the channels sum to 0.4, and black,
            // whose sum is zero, becomes grey 0.15. Example: (10,0,0) doubles to a red of 0.078,
            // and 0.4/0.078 lifts it to 0.4.
            if ( sum1 )
            {
                edgeColors[pi] = Color.WHITE;
                fraHi = fraDark * 2.0f;
                frbHi = frbDark * 2.0f;
                frcHi = frcDark * 2.0f;
                fraHi = Math.min(fraHi,1.00f);
                frbHi = Math.min(frbHi,1.00f);
                frcHi = Math.min(frcHi,1.00f);
                float fraSum = fraHi + frbHi + frcHi;
                if ( (fraSum < 0.400f) && (fraSum > 0.0f) )
                {
                    float massage = 0.400f/fraSum;
                    fraHi = fraHi * massage;
                    frbHi = frbHi * massage;
                    frcHi = frcHi * massage;
                }
                else if ( fraSum == 0.0f )
                {
                    fraHi = frbHi = frcHi = 0.15f;
                }
            }
            else if ( small )
            {
                // Dark colours get a highlight at 1.6 times, capped at 1. Example: pure red has a
                // channel sum of 255, so it lands here and keeps (1,0,0) with a white edge.
                edgeColors[pi] = Color.WHITE;
                fraHi = fraDark * 1.6f;
                frbHi = frbDark * 1.6f;
                frcHi = frcDark * 1.6f;
                fraHi = Math.min(fraHi,1.00f);
                frbHi = Math.min(frbHi,1.00f);
                frcHi = Math.min(frcHi,1.00f);
            }
            else
            {
                // Light colours get a black edge and a highlight at 0.8 times.
                edgeColors[pi] = Color.BLACK;
                fraHi = fraDark * 0.8f;
                frbHi = frbDark * 0.8f;
                frcHi = frcDark * 0.8f;
            }
            // Near-white highlights are raised a further 10 percent, capped at 1; white goes from
            // 0.8 to 0.88.
            boolean near = ((fraHi > 0.77f) && (frbHi > 0.77f) && (frcHi > 0.77f));
            if ( near )
            {
                fraHi = Math.min(fraHi*1.10f,1.00f);
                frbHi = Math.min(frbHi*1.10f,1.00f);
                frcHi = Math.min(frcHi*1.10f,1.00f);
            }
            highlightColors[pi] = ColorUtil.fromFloats(fraHi,frbHi,frcHi,1.0f);
            argbColors[pi] = ColorUtil.argb(204, Color.red(n), Color.green(n), Color.blue(n));
        }//for
    }//loadPalette

    int getChainColor() {return chainColor;}

    int getChainLength() {return chainLength;}

    /**
     * linkChain sets chainLength only on the two end cells it finds, so this is true only at chain
     * ends.
     */
    boolean hasChain() { return (chainLength > 0); }

    boolean isLongChain() { return (chainLength > 1); }

    int getGroupColor()
    {
        return ((group == null) ? 0 : group.getStartColor());
    }

    Orientation getLeftLink()
    {
        return leftLink;
    }

    void setLeftLink(Orientation leftLink)
    {
        this.leftLink = leftLink;
        notifyChange();
    }

    Orientation getRightLink()
    {
        return rightLink;
    }

    void setRightLink(Orientation rightLink)
    {
        this.rightLink = rightLink;
        notifyChange();
    }

    void reset()
    {
        leftLink = emptyOrientation;
        rightLink = emptyOrientation;
        notifyChange();
    }

    PathSegment getGroup()
    {
        return group;
    }

    /**
     * Clearing the group also clears both links through reset, which sends its own change notice
     * before the one below.
     */
    void setGroup(PathSegment group)
    {
        this.group = group;
        if ( group == null ) {
            reset();
        }
        notifyChange();
    }

    /**
     * True for a cell that is not a chain end, whose group spans more than one cell and ends at
     * this cell.
     */
    private boolean isSolo() {
        return hasChain() == false &&
            getGroupSize() > 1 && isSatisfied();
    }

    boolean isGroupDone()
    {
        return (group != null) && group.isComplete();
    }

    int getGroupSize() {
        return (group == null) ? 0 : group.getLength();
    }

    boolean isSatisfied()
    {
        return (group != null) && group.endsAt(this);
    }

    Cell(int row, int column)
    {
        this.row = row;
        this.column = column;
        this.group = null;
    }

    abstract Orientation linkedOrientation(Cell other);

    /**
     * Draws a number centred horizontally at (x, y).
     */
    void drawNumber(float x, float y, int number, float size, int color, Canvas canvas)
    {
        Paint paint = ObjectPool.obtainPaint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(0f);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(color);
        paint.setTextSize(size);
        canvas.drawText(String.valueOf(number),x,y,paint);
        ObjectPool.recycle(paint);
    }

    /**
     * The old stamp is read before the new one is stored, because queueDraw receives the cell
     * together with its previous stamp.
     */
    void notifyChange()
    {
        final long oldUpdate = lastUpdate;
        setLastUpdate(BaseGameActivity.nextId());
        TileManager.getInstance().queueDraw(this, oldUpdate);
    }

    public void draw(Canvas c,Rect signRect)
    {
        drawState(c,signRect, null);
    }

    protected byte getPieceType()
    {
        return pieceType;
    }

    abstract void drawState(Canvas c,Rect signRect,CellState forceState);

    abstract void drawOverlay(Canvas canvas,Rect rectGadget,CellState state);

    /**
     * Locked when solo, or when this chain end's group aims at more than one cell and either holds
     * only this cell or is complete.
     */
    boolean isLocked()
    {
        return isSolo()
            || (
                hasChain()
                && group != null
                && (group.getTargetLength() > 1)
                && ( (getGroupSize() == 1) || group.isComplete() )
            );
    }

    boolean isFree()
    {
        return !isLocked();
    }

    int markerIndex = 0;

    /**
     * Example: 5 is past the three marker colours and becomes 1, while -2 becomes 0. The redraw is
     * queued before the new value is stored.
     */
    void setMarkerIndex(int value)
    {
        notifyChange();
        markerIndex = value;
        if ( markerIndex < 0 ) markerIndex = 0;
        else if ( markerIndex >= markerColors.length ) markerIndex = 1;
    }

    /**
     * A set marker shows FLASH over any group state, and a cell with no group is EMPTY.
     */
    CellState getDisplayState()
    {
        CellState displayState =
            (markerIndex > 0)
                ? CellState.FLASH
                : ((group == null)
                    ? Cell.CellState.EMPTY
                    : group.getState())
        ;
        return displayState;
    }

    /**
     * Works from the file's link codes, not from leftLink and rightLink. A cell with both codes is
     * mid-chain and is skipped, an end with one code walks from it, and a cell with no code but a
     * nonzero piece type becomes a chain of length 1. Setting chainLength on both ends makes the
     * later call on the far end return at once.
     */
    void linkChain()
    {
        if (hasChain() == false)
        {
            Orientation left = decodeLeftLink();
            Orientation right = decodeRightLink();
            if ( left != emptyOrientation )
            {
                if ( right != emptyOrientation ) {
                    return;
                }
                right = left;
            }
            if ( getPieceType() == 0 )
            {
                return;
            }
            // Walk the linked neighbours to the other end of the chain
            Orientation neighbourOrientation = right;
            Cell other = this;
            short length = 1;
            // Each step enters a neighbour from the opposite of the direction travelled, so that
            // neighbour's other code leads on, and the walk stops at a code of no direction.
            // Example: A links right, B links left and down, C links up only, giving length 3.
            while (neighbourOrientation != emptyOrientation) {
                ++length;
                other = other.neighbourVia(neighbourOrientation);
                Orientation neighbourOpposite = neighbourOrientation.opposite();
                Orientation otherLeftLink = other.decodeLeftLink();
                neighbourOrientation = (otherLeftLink == neighbourOpposite) ? other.decodeRightLink() : otherLeftLink;
            }//while
            // Each end records its own piece type as its chain colour.
            this.chainColor = getPieceType();
            other.chainColor = other.getPieceType();
            this.chainLength = length;
            other.chainLength = length;
        }
    }

    void readFrom(PuzzleReader file,byte[] bytes)
    {
        // bytes must hold at least three entries, which readCellBytes fills before they are
        // unpacked.
        file.readCellBytes(bytes);
        final int sign = 0xFF;
        // Bits 3–7 of byte 0 give the piece type (0–31). The low 3 bits of byte 0 become the
        // right-link code and the low 3 bits of byte 1 the left-link code. For example, 0x1A, 0x03
        // gives piece 3 and linkBits 0x23. Byte 2 holds one flag bit per direction, tested by
        // hasWall.
        int x = (bytes[0] & sign);
        int y = (bytes[1] & sign);
        pieceType = (byte)((x >> 3) & (sign>>3));
        linkBits = (byte)(((x & 7) << 4) | (y & 7));
        wallBits = bytes[2];
    }

    /**
     * Example: linkBits 0x23 gives left code 3, the direction at index 2. Code 0, or any code
     * above orientationCount, means no direction.
     */
    Orientation decodeLeftLink()
    {
        int value = linkBits&0x0000000F;
        Orientation result = emptyOrientation;
        if ( (value >= 1) && (value <= orientationCount) )
        {
            value -= 1;
            result = Geometry.directionAt(value);
        }
        return result;
    }

    /**
     * Example: linkBits 0x23 gives right code 2, the direction at index 1.
     */
    Orientation decodeRightLink()
    {
        int value = (linkBits>>4) & 0x0000000F;
        Orientation result = emptyOrientation;
        if ( (value >= 1) && (value <= orientationCount) )
        {
            value -= 1;
            result = Geometry.directionAt(value);
        }
        return result;
    }

    /**
     * Neighbour in the indicated direction.
     * */
    abstract Cell neighbourVia(Orientation direction);

    Cell getLeftNeighbour()
    {
        return neighbourVia(getLeftLink());
    }

    Cell getRightNeighbour()
    {
        return neighbourVia(getRightLink());
    }

    /**
     * Null and invalid orientations never report a wall.
     */
    boolean hasWall(Orientation orientation)
    {
        return (orientation != null)
            && orientation.isValid()
            && ((wallBits&orientation.mask()) != 0)
            ;
    }

    private long lastUpdate = 0L;

    private void setLastUpdate(long lastUpdate)
    {
        this.lastUpdate = lastUpdate;
    }

    static void applySettings(PuzzleActivity activity)
    {
        // Only the first call copies the settings. If the copied cellColor is itself 0, the
        // next call copies again.
        if (cellColor == 0)
        {
            cellColor = activity.views.cellColor;
            highlightedCellColor = activity.views.highlightedCellColor;
            completeCellColor = activity.views.completeCellColor;
            borderColor = activity.views.borderColor;
            completeBorderColor = activity.views.completeBorderColor;
            mosaicOutlineColor = activity.views.mosaicOutlineColor;
            setShowHints(false);
            setColorScheme(PuzzleStore.getColorScheme());
        }
    }

    /**
     * Gives -1 outside the palette range, like baseColor, whereas edgeColor falls back to black.
     */
    static int highlightColor(int color)
    {
        int result = -1;
        if ( (color >= 0) && (color < highlightColors.length) ) {
            result = highlightColors[color];
        }
        return result;
    }

    @SuppressWarnings("WeakerAccess")
    public static int baseColor(int color)
    {
        int result = -1;
        if ( (color >= 0) && (color < baseColors.length) ) {
            result = baseColors[color];
        }
        return result;
    }

    static int edgeColor(int color)
    {
        int result = Color.BLACK;
        if ( (color >= 0) && (color < edgeColors.length) ) {
            result = edgeColors[color];
        }
        return result;
    }

    /**
     * The palette has 18 entries, so indices 0 to 16 map directly, while 17, negatives and
     * anything larger give the final grey.
     */
    static int paletteColor(int color)
    {
        int result = defaultPalette[defaultPalette.length-1];
        if ( (color >= 0) && (color < defaultPalette.length-1) ) {
            result = defaultPalette[color];
        }
        return result;
    }

    @Override
    public String toString()
    {
        return "("+row+","+column+")";
    }
}//Cell
