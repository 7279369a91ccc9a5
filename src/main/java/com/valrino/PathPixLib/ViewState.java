/*
 * Holds the board's view mode, the play zoom matrix and the last touch point, and moves them
 * between three places: the save file block (fromData and writeTo), the activity's instance-state
 * Bundle (fromBundle and saveTo) and another ViewState (restoreFrom). The matrix is a
 * MatrixTransform whose scale 0 marks that no play zoom exists, which isViewLocked reports. The
 * getters copy into objects the caller passes in, and the setters copy what they are given, so
 * callers never share the stored point or matrix.
 */
package com.valrino.PathPixLib;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;

import com.valrino.PathPixLib.PuzzleView2.Mode;
import com.valrino.PixLib.MatrixTransform;

/**
 * The view mode, the saved play matrix and the saved touch point (grid coordinates) of a
 * PuzzleView2. A matrix of scale 0 means no play zoom was saved.
 *
 * In the save file the block follows the cell links: the mode name as ASCII letters ending in a
 * 0 byte (so the first byte is an upper-case letter), a touch flag byte (0 or 1), the touch point
 * x and y, and the nine matrix values, all floats big-endian.
 */
class ViewState {
    /**
     * Bundle keys shared by saveTo and fromBundle; both sides must use the same names.
     */
    private static final String KEY_MODE = "viewMode";
    private static final String KEY_MATRIX = "viewMatrix";
    private static final String KEY_TOUCH = "viewTouch";
    /**
     * Stops the name loop after 16 characters, so a block that lacks its 0 byte cannot grow the
     * name without limit.
     */
    private static final int MAX_NAME = 16;

    private Mode mode;
    /**
     * Starts at scale 0, the marker for no saved zoom.
     */
    private final MatrixTransform matrix = new MatrixTransform(0.0f);
    private PointF touchPoint;

    ViewState() {
        reset();
    }

    /**
     * A null or unreadable block gives the reset state.
     */
    static ViewState fromData(PuzzleData data) {
        ViewState result = new ViewState();
        if (data == null)
            return result;
        StringBuilder name = new StringBuilder();
        // Each byte becomes one char, which is enough for ASCII mode names; the loop ends at the 0
        // byte, on a read error or at MAX_NAME characters.
        byte b = data.readByte();
        while (b != 0 && !data.isError() && name.length() < MAX_NAME) {
            name.append((char) b);
            b = data.readByte();
        }
        // The null default means an unknown name yields null, which sends the whole block to the
        // reset state below.
        Mode readMode = Mode.fromName(name.toString(), null);
        // Every field is read even when the mode is unknown, and a single isError check afterwards
        // covers all of these reads.
        boolean hasTouch = data.readByte() != 0;
        float x = Float.intBitsToFloat(data.readInt());
        float y = Float.intBitsToFloat(data.readInt());
        float[] values = new float[9];
        for (int i = 0; i < values.length; i++)
            values[i] = Float.intBitsToFloat(data.readInt());
        // Nothing is copied into result unless the whole block was read cleanly, so a truncated
        // block never gives a half-filled state.
        if (readMode == null || data.isError())
            return result;
        result.mode = readMode;
        result.matrix.setValues(values);
        result.touchPoint = hasTouch ? new PointF(x, y) : null;
        return result;
    }

    /**
     * The mode is null when the bundle holds none.
     */
    static ViewState fromBundle(Bundle bundle) {
        ViewState result = new ViewState();
        // Unlike the constructor, which sets VIEW, a missing key leaves the mode null here.
        result.mode = Mode.fromName(bundle.getString(KEY_MODE), null);
        float[] values = bundle.getFloatArray(KEY_MATRIX);
        // Without a saved matrix the reset scale 0 stays, so isViewLocked returns true.
        if (values != null)
            result.matrix.setValues(values);
        float[] touch = bundle.getFloatArray(KEY_TOUCH);
        if (touch != null)
            result.touchPoint = new PointF(touch[0], touch[1]);
        return result;
    }

    void restoreFrom(ViewState other) {
        this.mode = other.mode;
        // Copies the values, so the two states never share one matrix object.
        this.matrix.set(other.matrix);
        this.touchPoint = (other.touchPoint == null) ? null : new PointF(other.touchPoint.x, other.touchPoint.y);
    }

    Mode getMode() {
        return mode;
    }

    void setMode(Mode newMode) {
        this.mode = newMode;
    }

    /**
     * Back to VIEW with no saved zoom and no touch point.
     */
    void reset() {
        this.mode = Mode.VIEW;
        this.matrix.setScale(0.0f);
        this.touchPoint = null;
    }

    /**
     * Without a saved zoom, play cannot be restored, so the view stays in VIEW.
     */
    boolean isViewLocked() {
        // Only the x scale is tested; setScale writes the same value to x and y.
        return matrix.getScale() == 0.0f;
    }

    /**
     * Fills out with the saved touch point, or returns null when none was saved.
     */
    PointF getTouchPoint(PointF out) {
        if (touchPoint == null)
            return null;
        out.set(touchPoint);
        return out;
    }

    MatrixTransform getMatrix(MatrixTransform out) {
        out.set(matrix);
        return out;
    }

    void setMatrix(Matrix newMatrix) {
        this.matrix.set(newMatrix);
    }

    void setTouchPoint(PointF point) {
        this.touchPoint = new PointF(point.x, point.y);
    }

    void saveTo(Bundle outState) {
        // A null mode writes no key, and fromBundle reads that back as null.
        if (mode != null)
            outState.putString(KEY_MODE, mode.name());
        float[] values = new float[9];
        matrix.getValues(values);
        outState.putFloatArray(KEY_MATRIX, values);
        if (touchPoint != null)
            outState.putFloatArray(KEY_TOUCH, new float[]{touchPoint.x, touchPoint.y});
    }

    /**
     * Writes the block described above. A null mode is written as VIEW.
     */
    boolean writeTo(PuzzleActivity parent, ChunkWriter w) {
        Mode saved = (mode == null) ? Mode.VIEW : mode;
        // The 0 byte after the name is the terminator that fromData's read loop stops at.
        boolean okay = w.writeString(saved.name()) && w.writeByte(0);
        // With no touch point the flag is 0 and x and y are written as 0, so the block keeps a
        // fixed layout after the name; fromData ignores them when the flag is 0.
        okay = okay && w.writeByte(touchPoint == null ? 0 : 1);
        okay = okay && w.writeFloat(touchPoint == null ? 0.0f : touchPoint.x);
        okay = okay && w.writeFloat(touchPoint == null ? 0.0f : touchPoint.y);
        float[] values = new float[9];
        matrix.getValues(values);
        // Because of &&, writing stops at the first failure: the remaining values are skipped and
        // false is returned.
        for (float v : values)
            okay = okay && w.writeFloat(v);
        return okay;
    }
}
