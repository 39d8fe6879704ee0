package org.dorleza.figura.math.vector;

/** A mutable 3D vector; the operations change it and return it. */
public class FiguraVec3 {
    public double x, y, z;

    public static FiguraVec3 of(double x, double y, double z) {
        FiguraVec3 v = new FiguraVec3();
        v.x = x;
        v.y = y;
        v.z = z;
        return v;
    }

    /** Multiplies each axis by the other's. */
    public FiguraVec3 multiply(FiguraVec3 other) {
        x *= other.x;
        y *= other.y;
        z *= other.z;
        return this;
    }
}
