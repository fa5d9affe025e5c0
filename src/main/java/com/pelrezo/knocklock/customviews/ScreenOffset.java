/*
 * Immutable pair of float coordinates, set once in the constructor and read through two getters.
 */
package com.pelrezo.knocklock.customviews;

public class ScreenOffset {
    private float x;
    private float y;

    public ScreenOffset(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
