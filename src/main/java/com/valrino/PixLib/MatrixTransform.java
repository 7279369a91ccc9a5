/*
 * Extends android.graphics.Matrix with helpers for a uniform scale plus a translation: reading the
 * scale and the offset, replacing the matrix by a pure scale, fitting one rect into another, and
 * mapping points and rects forward or back. Each reader fetches the nine values again, so the
 * results follow any change made through the Matrix API.
 */
package com.valrino.PixLib;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

/** Matrix limited in use to a uniform scale plus a translation. */
public class MatrixTransform extends Matrix {
    public MatrixTransform() {
        super();
    }

    /** Pure uniform scale; 0 stands for "no scale saved". */
    public MatrixTransform(float scale) {
        super();
        setScale(scale);
    }

    public MatrixTransform(Matrix src) {
        super(src);
    }

    /** The matrix that maps src centred into dst with a uniform scale. */
    public static MatrixTransform fitRect(RectF src, RectF dst) {
        MatrixTransform result = new MatrixTransform();
        // CENTER keeps the aspect ratio: a 100x50 src at the origin into a 200x200 dst scales by 2
        // and shifts y by 50.
        result.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        return result;
    }

    public float getScale() {
        float[] v = new float[9];
        getValues(v);
        // Returns MSCALE_X, which equals the uniform scale only while no rotation or skew is set.
        return v[Matrix.MSCALE_X];
    }

    /** Replaces the whole matrix by a pure uniform scale. */
    public void setScale(float scale) {
        // Matrix.setScale replaces the whole matrix, so any translation is cleared too.
        setScale(scale, scale);
    }

    /** Returns the scale and puts the translation in outTranslation. */
    public float scaleAndOffset(PointF outTranslation) {
        getTranslation(outTranslation);
        return getScale();
    }

    public PointF getTranslation(PointF out) {
        float[] v = new float[9];
        getValues(v);
        out.set(v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]);
        return out;
    }

    /** Maps src forward through this matrix into dst. */
    public PointF mapPoint(PointF dst, PointF src) {
        float[] pt = {src.x, src.y};
        mapPoints(pt);
        dst.set(pt[0], pt[1]);
        return dst;
    }

    /** Maps src through the inverse of this matrix into dst. */
    public PointF inverseMapPoint(PointF dst, PointF src) {
        Matrix inverse = new Matrix();
        // When the matrix cannot be inverted, as at scale 0, the new identity matrix stays and src
        // is copied through unchanged.
        invert(inverse);
        float[] pt = {src.x, src.y};
        inverse.mapPoints(pt);
        dst.set(pt[0], pt[1]);
        return dst;
    }

    /** Maps src forward into dst, rounded outwards. */
    public Rect transformRect(Rect dst, Rect src) {
        RectF r = new RectF(src);
        mapRect(r);
        // roundOut floors left and top and ceils right and bottom, so dst always covers the mapped
        // area.
        r.roundOut(dst);
        return dst;
    }
}
