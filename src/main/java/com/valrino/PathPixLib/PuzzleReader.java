package com.valrino.PathPixLib;

import com.valrino.util.log.Log;

import java.util.Arrays;

/**
 * Puzzle data reader that parses the puzzle file header and cells.
 */
class PuzzleReader 
{
    private final PuzzleData reader; 
    private final int expectedWidth;   
    private final int expectedHeight;
    private int colorCount; 
    private int[] colors;
    private byte[] params;
    private char geometry;
    
    PuzzleReader(PuzzleData r, int width, int height) {
        reader = r;
        expectedWidth = width;
        expectedHeight = height;
    }
    
    /**
     * Only valid after readHeader has returned true. Indexes outside 0–15 give -1.
     */
    byte readByteAt(int index) {
        return (index >= 0) && (index < params.length) ? params[index] : (byte) -1;
    }
    
    void skipPuzzle() {
        reader.skipToEnd();
    }
    
    void readCellBytes(byte[] h) {
        reader.readBytes(h, 0, 3);
    }
    
    /**
     * Requires a successful readHeader for colorCount. Any colour equal to one of the inactive
     * values is stored as -1.
     */
    void loadColors(int[] inactives) {
        colors = new int[colorCount];
        for (int i = 0; i < colorCount; i++) {
            int id = reader.readInt();
            for (int j : inactives) id = (id == j) ? -1 : id;
            colors[i] = id;
        }
    }

    /**
     * Header layout: width (short), height (short), unsigned colour count (byte), 15 skipped bytes,
     * geometry char, 4 skipped bytes, 16 parameter bytes. On a size or geometry mismatch the rest
     * is passed to skipPuzzle and false is returned.
     */
    boolean readHeader() {
        boolean result = false;
        short width = reader.readShort();
        short height = reader.readShort();
        if ((expectedWidth != width) || (expectedHeight != height)) {
            Log.error("size mismatch: expected " + width + "x" + height + " received " + expectedWidth + "x" + expectedHeight);
            skipPuzzle();
        }
        else {
//         skip metadata
            colorCount = reader.readByte() & 0xFF;
            reader.skip(15);
            
            geometry = (char) reader.readByte();
            // Any other geometry leaves '?', so only a file marked '?' would match.
            char expected = '?';
            switch(Geometry.getGeometry()) {
                case COOKIE: expected = 'C'; break;
                case RECT: expected = 'R'; break;
                case HEX: expected = 'H'; break;
                default: break;
            }
            if (geometry != expected) {
                Log.error("wrong geometry: found '" + geometry + "', expected '" + expected + "'");
                skipPuzzle();
            }
            else {
                reader.skip(4);
//         read parameters
                params = new byte[16];
                for (int i = 0; i < params.length; i++) {
                    params[i] = reader.readByte();
                }
                result = true;
            }
        }
        
        return result;
    }
    
    int[] getColors() {
        // Returns a copy so that callers cannot change the stored colours.
        return Arrays.copyOf(colors, colors.length);
    }
    
}
