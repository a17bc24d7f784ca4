// Stand-in for WorldEdit 6's Polygonal2DRegion: a polygon of columns between two heights.
package com.sk89q.worldedit.regions;

import java.util.List;

import com.sk89q.worldedit.BlockVector2D;
import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.world.World;

public class Polygonal2DRegion implements Region {
    private final List<BlockVector2D> points;
    private final int minY, maxY;

    public Polygonal2DRegion(World world, List<BlockVector2D> points, int minY, int maxY) {
        this.points = List.copyOf(points);
        this.minY = minY;
        this.maxY = maxY;
    }

    public List<BlockVector2D> getPoints() {
        return points;
    }

    @Override
    public Vector getMinimumPoint() {
        return new Vector(points.stream().mapToInt(BlockVector2D::getBlockX).min().orElse(0), minY,
                points.stream().mapToInt(BlockVector2D::getBlockZ).min().orElse(0));
    }

    @Override
    public Vector getMaximumPoint() {
        return new Vector(points.stream().mapToInt(BlockVector2D::getBlockX).max().orElse(0), maxY,
                points.stream().mapToInt(BlockVector2D::getBlockZ).max().orElse(0));
    }

    /** Columns on or inside the polygon (Pick's theorem: area + boundary / 2 + 1) times the height. */
    @Override
    public int getArea() {
        // WorldEdit's region returns the plain shoelace area times the height instead: for the
        // square (0,0),(2,0),(2,2),(0,2) one block high that is 4, where this counts 9.
        long twiceArea = 0;
        int boundary = 0;
        for (int i = 0; i < points.size(); i++) {
            BlockVector2D a = points.get(i);
            BlockVector2D b = points.get((i + 1) % points.size());
            twiceArea += (long) a.getBlockX() * b.getBlockZ() - (long) b.getBlockX() * a.getBlockZ();
            boundary += gcd(Math.abs(b.getBlockX() - a.getBlockX()), Math.abs(b.getBlockZ() - a.getBlockZ()));
        }
        return (int) ((Math.abs(twiceArea) + boundary) / 2 + 1) * (maxY - minY + 1);
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }
}
