// Stand-in for WorldEdit 7's cuboid RegionSelector: two corners picked in one world.
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;

public class RegionSelector {

    private final World world;
    private BlockVector3 pos1;
    private BlockVector3 pos2;

    public RegionSelector(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    public void selectPrimary(BlockVector3 position) {
        pos1 = position;
    }

    public void selectSecondary(BlockVector3 position) {
        pos2 = position;
    }

    public Region getRegion() throws IncompleteRegionException {
        if (pos1 == null || pos2 == null) {
            throw new IncompleteRegionException();
        }
        return new CuboidRegion(world, pos1, pos2);
    }

    /**
     * Always cuboid here, whereas WorldEdit's RegionSelector is an interface whose implementations
     * report their own shape names.
     */
    public String getTypeName() {
        return "cuboid";
    }
}
