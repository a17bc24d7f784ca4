// Stand-in for WorldEdit 6's BlockTransformExtent: turns a single block's data with a transform.
package com.sk89q.worldedit.extent.transform;

import com.sk89q.worldedit.blocks.BaseBlock;
import com.sk89q.worldedit.math.transform.AffineTransform;
import com.sk89q.worldedit.world.registry.BlockRegistry;

public final class BlockTransformExtent {
    private BlockTransformExtent() {}

    public static BaseBlock transform(BaseBlock block, AffineTransform transform, BlockRegistry registry) {
        return registry.transform(block, transform);
    }
}
