package me.velralor.minecraftaibuilder.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Completes two-block shapes with their other half: doors, beds and tall plants.
 *
 * <ul>
 *   <li>doors and tall plants get the partner in the half above or below ({@code half});
 *   <li>beds get the partner one block along the bed's own facing ({@code part}).
 * </ul>
 */
public final class Halves {

    private static final Set<String> TALL_PLANTS = Set.of(
            "sunflower", "lilac", "rose_bush", "peony", "tall_grass", "large_fern", "pitcher_plant");

    private Halves() {
    }

    /**
     * Adds the missing other half right after every half-block whose partner position is not
     * already in the batch. Returns the input list itself when nothing is added.
     */
    public static List<Op.BlockAt> complete(List<Op.BlockAt> blocks) {
        Set<Vec3> taken = null;
        List<Op.BlockAt> out = null;
        for (int i = 0; i < blocks.size(); i++) {
            // taken is built lazily from the whole batch so a partner never lands on a position
            // already in the batch, nor is added twice.
            Op.BlockAt partner = partner(blocks.get(i));
            if (partner != null) {
                // A batch with no half-blocks never allocates the set or a new list.
                if (taken == null) {
                    taken = new HashSet<>();
                    for (Op.BlockAt b : blocks) {
                        taken.add(b.pos());
                    }
                }
                // add returns false for a position already present, so a batch that already holds
                // both halves gets nothing added.
                if (taken.add(partner.pos())) {
                    if (out == null) {
                        // The copy is made only at the first added partner; earlier items are
                        // copied as-is to keep order.
                        out = new ArrayList<>(blocks.subList(0, i));
                    }
                    out.add(blocks.get(i));
                    out.add(partner);
                    continue;
                }
            }
            if (out != null) {
                out.add(blocks.get(i));
            }
        }
        return out == null ? blocks : out;
    }

    /** The other half for door/bed/tall-plant cells, else {@code null}. */
    static Op.BlockAt partner(Op.BlockAt block) {
        String state = block.state();
        String type = RegionCodec.stripProperties(state);
        boolean door = type.endsWith("_door");
        boolean bed = type.endsWith("_bed");
        if (!door && !bed && !TALL_PLANTS.contains(type)) {
            return null;
        }
        BlockState b;
        try {
            // A state that fails to parse is left without a partner instead of failing the whole
            // batch.
            b = BlockState.parse(state);
        } catch (EditException e) {
            return null;
        }
        Map<String, String> props = new LinkedHashMap<>(b.props());
        if (bed) {
            // Any bed that is not explicitly the head is treated as the foot, so the head goes one
            // step along facing.
            boolean foot = !"head".equals(props.get("part"));
            Vec3 f = BlockTraits.facing(state);
            props.put("part", foot ? "head" : "foot");
            Vec3 pos = foot ? block.pos().add(f.x(), 0, f.z()) : block.pos().add(-f.x(), 0, -f.z());
            return new Op.BlockAt(pos, new BlockState(b.type(), props).toString());
        }
        // A missing half is treated as lower, so the partner is placed one block above.
        boolean lower = !"upper".equals(props.get("half"));
        props.put("half", lower ? "upper" : "lower");
        return new Op.BlockAt(block.pos().add(0, lower ? 1 : -1, 0), new BlockState(b.type(), props).toString());
    }
}
