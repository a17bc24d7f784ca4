package me.velralor.minecraftaibuilder.common;

/** A block position. Immutable, so it serves as a map key and as JSON {@code {x, y, z}}. */
public record Vec3(int x, int y, int z) {

    /**
     * Component-wise, so (0, 5, 2) and (3, 1, 4) give (0, 1, 2). Paired with max, it yields the
     * box around two boxes.
     */
    public static Vec3 min(Vec3 a, Vec3 b) {
        return new Vec3(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z));
    }

    public static Vec3 max(Vec3 a, Vec3 b) {
        return new Vec3(Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
    }

    public Vec3 add(int dx, int dy, int dz) {
        return new Vec3(x + dx, y + dy, z + dz);
    }

    /** Reads well inside messages such as "edit (0, 64, 0)..(9, 70, 9) is outside the build zone". */
    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
