// Stand-in for WorldEdit 6's cuboid region selector: the two corners a player set in one world.
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.world.World;

public class RegionSelector {
    private final World world;
    private Vector first, second;

    public RegionSelector(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    /**
     * Returns nothing, where WorldEdit's selector returns whether the corner changed.
     */
    public void selectPrimary(Vector position) {
        first = position;
    }

    public void selectSecondary(Vector position) {
        second = position;
    }

    public Region getRegion() throws IncompleteRegionException {
        if (first == null || second == null) throw new IncompleteRegionException();
        return new CuboidRegion(world, first, second);
    }

    public String getTypeName() {
        return "cuboid";
    }
}
