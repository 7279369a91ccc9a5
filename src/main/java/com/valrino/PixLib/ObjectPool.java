/*
 * Static pools of up to 32 each of Rect, RectF, PointF, MatrixTransform, Paint and Canvas, so
 * drawing code can borrow scratch objects without allocating. obtain returns a pooled object, or a
 * new one when the pool is empty; recycle resets the object and puts it back. A caller must stop
 * using an object once it is recycled, since the next obtain may hand it to another thread.
 */
package com.valrino.PixLib;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import android.support.v4.util.Pools;

/** Thread-safe pools of small graphics objects; recycled objects come back reset. */
public final class ObjectPool {
    /**
     * Per-pool cap; a release into a full pool keeps nothing, and the object is left to the
     * garbage collector.
     */
    private static final int SIZE = 32;
    private static final Pools.SynchronizedPool<Rect> rects = new Pools.SynchronizedPool<>(SIZE);
    private static final Pools.SynchronizedPool<RectF> rectFs = new Pools.SynchronizedPool<>(SIZE);
    private static final Pools.SynchronizedPool<PointF> points = new Pools.SynchronizedPool<>(SIZE);
    private static final Pools.SynchronizedPool<MatrixTransform> matrices = new Pools.SynchronizedPool<>(SIZE);
    private static final Pools.SynchronizedPool<Paint> paints = new Pools.SynchronizedPool<>(SIZE);
    private static final Pools.SynchronizedPool<Canvas> canvases = new Pools.SynchronizedPool<>(SIZE);

    private ObjectPool() {
    }

    public static Rect obtainRect() {
        Rect r = rects.acquire();
        return r != null ? r : new Rect();
    }

    public static RectF obtainRectF() {
        RectF r = rectFs.acquire();
        return r != null ? r : new RectF();
    }

    public static PointF obtainPoint() {
        PointF p = points.acquire();
        return p != null ? p : new PointF();
    }

    public static MatrixTransform obtainMatrix() {
        MatrixTransform m = matrices.acquire();
        return m != null ? m : new MatrixTransform();
    }

    public static Paint obtainPaint() {
        Paint p = paints.acquire();
        return p != null ? p : new Paint();
    }

    public static Canvas obtainCanvas() {
        Canvas c = canvases.acquire();
        return c != null ? c : new Canvas();
    }

    public static void recycle(Rect r) {
        // Every Rect obtained from the pool therefore starts as 0,0,0,0; recycling an object that
        // is already pooled makes release throw IllegalStateException.
        r.setEmpty();
        rects.release(r);
    }

    public static void recycle(RectF r) {
        r.setEmpty();
        rectFs.release(r);
    }

    public static void recycle(PointF p) {
        p.set(0, 0);
        points.release(p);
    }

    public static void recycle(MatrixTransform m) {
        // reset gives the identity matrix, not the scale-0 state that MatrixTransform(0) gives.
        m.reset();
        matrices.release(m);
    }

    public static void recycle(Paint p) {
        p.reset();
        paints.release(p);
    }

    public static void recycle(Canvas c) {
        // Dropping the bitmap keeps a pooled Canvas from holding on to it.
        c.setBitmap(null);
        canvases.release(c);
    }
}
