// Stand-in for WorldEdit 7's AffineTransform: a 3x4 matrix; only the rotations paste needs.
package com.sk89q.worldedit.math.transform;

import com.sk89q.worldedit.math.Vector3;

public final class AffineTransform {

    /** Row-major: x' = m[0]x + m[1]y + m[2]z + m[3], and so on for y' and z'. */
    private final double[] m;

    public AffineTransform() {
        this(new double[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0});
    }

    private AffineTransform(double[] m) {
        this.m = m;
    }

    /** x' = x·cos + z·sin, z' = −x·sin + z·cos, so rotateY(-90) turns north (−z) to east (+x). */
    public AffineTransform rotateY(double degrees) {
        double r = Math.toRadians(degrees);
        double cos = snap(Math.cos(r));
        double sin = snap(Math.sin(r));
        return concatenate(new double[]{cos, 0, sin, 0, 0, 1, 0, 0, -sin, 0, cos, 0});
    }

    /** This transform applied after {@code o}. */
    private AffineTransform concatenate(double[] o) {
        double[] r = new double[12];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                double v = col == 3 ? m[row * 4 + 3] : 0;
                for (int k = 0; k < 3; k++) {
                    v += m[row * 4 + k] * o[k * 4 + col];
                }
                r[row * 4 + col] = v;
            }
        }
        return new AffineTransform(r);
    }

    public Vector3 apply(Vector3 v) {
        return Vector3.at(
                m[0] * v.x() + m[1] * v.y() + m[2] * v.z() + m[3],
                m[4] * v.x() + m[5] * v.y() + m[6] * v.z() + m[7],
                m[8] * v.x() + m[9] * v.y() + m[10] * v.z() + m[11]);
    }

    // Quarter turns then give exact cells instead of 1e-16 residue.
    private static double snap(double v) {
        return Math.abs(v - Math.rint(v)) < 1e-9 ? Math.rint(v) : v;
    }
}
