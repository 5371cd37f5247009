/*
 * Plain mutable pair of float coordinates with public fields.
 */
package com.galrolia.trackpad.shared;

public class PointF {
    public PointF(float x, float y) { this.x = x; this.y = y; }
    public float x;
    public float y;
}
