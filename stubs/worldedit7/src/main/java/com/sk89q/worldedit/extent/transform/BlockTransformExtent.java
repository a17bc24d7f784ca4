// Stand-in for WorldEdit 7's BlockTransformExtent: turns a block's direction-bearing properties with a rotation.
package com.sk89q.worldedit.extent.transform;

import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.math.transform.AffineTransform;
import com.sk89q.worldedit.registry.state.Property;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockState;

import java.util.List;
import java.util.Map;

public final class BlockTransformExtent {

    /** Clockwise seen from above. */
    private static final List<String> SIDES = List.of("north", "east", "south", "west");

    private BlockTransformExtent() {
    }

    /**
     * Rotates facing, axis, sign rotation, side connections and rail shapes by the quarter turns
     * that {@code transform} gives north; everything else (stair shape, hinge, half, part) stays.
     */
    public static BaseBlock transform(BaseBlock block, AffineTransform transform) {
        // Only the yaw, rounded to quarter turns, reaches the properties; a mirror leaves them as
        // they are, unlike WorldEdit.
        Vector3 o = transform.apply(Vector3.at(0, 0, 0));
        Vector3 n = transform.apply(Vector3.at(0, 0, -1));
        int turns = Math.floorMod((int) Math.round(Math.atan2(n.x() - o.x(), o.z() - n.z()) / (Math.PI / 2)), 4);
        if (turns == 0) {
            return block;
        }
        BlockState from = block.toImmutableState();
        BlockState to = from;
        for (Map.Entry<Property<?>, Object> e : from.getStates().entrySet()) {
            Property<?> p = e.getKey();
            String v = e.getValue().toString();
            String name = p.getName();
            Object turned = null;
            if ((name.equals("facing") && SIDES.contains(v)) || name.equals("shape")) {
                turned = p.valueOf(turnWords(v, turns));
            } else if (name.equals("axis") && turns % 2 == 1 && !v.equals("y")) {
                turned = p.valueOf(v.equals("x") ? "z" : "x");
            } else if (name.equals("rotation")) {
                turned = p.valueOf(String.valueOf((Integer.parseInt(v) + 4 * turns) % 16));
            } else if (SIDES.contains(name)) {
                // The connection now on this side is the one that was a quarter-turn count behind it.
                Property<?> source = from.getBlockType().getProperty(SIDES.get(Math.floorMod(SIDES.indexOf(name) - turns, 4)));
                turned = from.getState(source);
            }
            if (turned != null) {
                to = to.with(p, turned);
            }
        }
        return to.toBaseBlock();
    }

    /** Turns each side word; a pair is put back in the game's spelling (north_south, east_west, south_east...). */
    private static String turnWords(String value, int turns) {
        String[] words = value.split("_");
        for (int i = 0; i < words.length; i++) {
            int side = SIDES.indexOf(words[i]);
            if (side >= 0) {
                words[i] = SIDES.get((side + turns) % 4);
            }
        }
        if (words.length == 2 && SIDES.contains(words[0]) && SIDES.contains(words[1])) {
            int a = SIDES.indexOf(words[0]);
            int b = SIDES.indexOf(words[1]);
            if (a % 2 == b % 2) {
                return a % 2 == 0 ? "north_south" : "east_west";
            }
            return a % 2 == 0 ? words[0] + "_" + words[1] : words[1] + "_" + words[0];
        }
        return String.join("_", words);
    }
}
