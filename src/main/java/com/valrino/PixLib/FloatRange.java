/*
 * A min and max set by callers, with span, clamping and an inclusive containment test; nothing
 * enforces min <= max.
 */
package com.valrino.PixLib;

/** Mutable closed range of floats. */
public class FloatRange {
    public float min;
    public float max;

    public void set(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public float span() {
        return max - min;
    }

    public float clamp(float value) {
        // NaN fails both comparisons and is returned unchanged.
        return value < min ? min : (value > max ? max : value);
    }

    public boolean contains(float value) {
        return value >= min && value <= max;
    }
}
