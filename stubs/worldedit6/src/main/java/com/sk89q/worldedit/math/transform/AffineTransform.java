// Stand-in for WorldEdit 6's AffineTransform: only turns about the y axis, so it keeps the x/z terms.
package com.sk89q.worldedit.math.transform;

import com.sk89q.worldedit.Vector;

public class AffineTransform {
    private final double xx, xz, zx, zz;

    public AffineTransform() {
        this(1, 0, 0, 1);
    }

    private AffineTransform(double xx, double xz, double zx, double zz) {
        this.xx = xx;
        this.xz = xz;
        this.zx = zx;
        this.zz = zz;
    }

    /** This transform followed by a turn: x' = x cos + z sin, z' = -x sin + z cos. */
    public AffineTransform rotateY(double degrees) {
        double cos = exact(Math.cos(Math.toRadians(degrees)));
        double sin = exact(Math.sin(Math.toRadians(degrees)));
        return new AffineTransform(cos * xx + sin * zx, cos * xz + sin * zz,
                -sin * xx + cos * zx, -sin * xz + cos * zz);
    }

    // Quarter turns must land on whole blocks, not on 6e-17.
    private static double exact(double v) {
        return Math.abs(v - Math.rint(v)) < 1e-9 ? Math.rint(v) : v;
    }

    public Vector apply(Vector v) {
        return new Vector(xx * v.getX() + xz * v.getZ(), v.getY(), zx * v.getX() + zz * v.getZ());
    }
}
