// Stand-in for WorldEdit 7's Vector3: an immutable point in double precision.
package com.sk89q.worldedit.math;

public record Vector3(double x, double y, double z) {

    public static Vector3 at(double x, double y, double z) {
        return new Vector3(x, y, z);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
