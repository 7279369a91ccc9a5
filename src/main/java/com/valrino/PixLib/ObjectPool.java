package com.valrino.PixLib;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import android.support.v4.c.d;

/** Thread-safe pools of small graphics objects; recycled objects come back reset. */
public final class ObjectPool {
    private static final int SIZE = 32;
    private static final d.b<Rect> rects = new d.b<>(SIZE);
    private static final d.b<RectF> rectFs = new d.b<>(SIZE);
    private static final d.b<PointF> points = new d.b<>(SIZE);
    private static final d.b<MatrixTransform> matrices = new d.b<>(SIZE);
    private static final d.b<Paint> paints = new d.b<>(SIZE);
    private static final d.b<Canvas> canvases = new d.b<>(SIZE);

    private ObjectPool() {
    }

    public static Rect obtainRect() {
        Rect r = rects.a();
        return r != null ? r : new Rect();
    }

    public static RectF obtainRectF() {
        RectF r = rectFs.a();
        return r != null ? r : new RectF();
    }

    public static PointF obtainPoint() {
        PointF p = points.a();
        return p != null ? p : new PointF();
    }

    public static MatrixTransform obtainMatrix() {
        MatrixTransform m = matrices.a();
        return m != null ? m : new MatrixTransform();
    }

    public static Paint obtainPaint() {
        Paint p = paints.a();
        return p != null ? p : new Paint();
    }

    public static Canvas obtainCanvas() {
        Canvas c = canvases.a();
        return c != null ? c : new Canvas();
    }

    public static void recycle(Rect r) {
        r.setEmpty();
        rects.a(r);
    }

    public static void recycle(RectF r) {
        r.setEmpty();
        rectFs.a(r);
    }

    public static void recycle(PointF p) {
        p.set(0, 0);
        points.a(p);
    }

    public static void recycle(MatrixTransform m) {
        m.reset();
        matrices.a(m);
    }

    public static void recycle(Paint p) {
        p.reset();
        paints.a(p);
    }

    public static void recycle(Canvas c) {
        c.setBitmap(null);
        canvases.a(c);
    }
}
