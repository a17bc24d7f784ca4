// Stand-in block table for the WorldEdit 7 stand-in: the blocks the plugin names, with their properties.
package com.sk89q.worldedit.world.block;

import com.sk89q.worldedit.registry.state.Property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Property specs read {@code name=v1,v2*,v3} ({@code *} marks the default) or {@code name=0*..15} for a range. */
final class BlockDefinitions {

    private static final String FACING = "facing=north*,south,west,east";
    private static final String WATERLOGGED = "waterlogged=true,false*";

    private BlockDefinitions() {
    }

    /**
     * Only the ids listed here exist in this stub. BlockTypes.get gives null for any other id,
     * while WorldEdit takes its block types from the running platform.
     */
    static void register() {
        define("air cave_air void_air");
        define("stone granite diorite andesite cobblestone mossy_cobblestone stone_bricks mossy_stone_bricks bricks"
                + " dirt coarse_dirt sand red_sand gravel clay sandstone moss_block oak_planks spruce_planks birch_planks"
                + " dark_oak_planks glass white_wool smooth_stone bedrock obsidian glowstone sea_lantern torch tinted_glass"
                + " short_grass poppy dandelion fern");
        define("deepslate oak_log spruce_log birch_log jungle_log acacia_log dark_oak_log cherry_log", "axis=x,y*,z");
        define("grass_block", "snowy=false*,true");
        define("water lava", "level=0*..15");
        define("oak_leaves spruce_leaves birch_leaves jungle_leaves acacia_leaves dark_oak_leaves cherry_leaves",
                "distance=1..7*", "persistent=true,false*", WATERLOGGED);
        define("oak_stairs spruce_stairs dark_oak_stairs stone_brick_stairs cobblestone_stairs brick_stairs", FACING,
                "half=top,bottom*", "shape=straight*,inner_left,inner_right,outer_left,outer_right", WATERLOGGED);
        define("oak_slab spruce_slab dark_oak_slab stone_brick_slab cobblestone_slab brick_slab smooth_stone_slab",
                "type=top,bottom*,double", WATERLOGGED);
        define("oak_door spruce_door", FACING, "half=upper,lower*", "hinge=left*,right", "open=true,false*",
                "powered=true,false*");
        define("red_bed white_bed", FACING, "occupied=true,false*", "part=head,foot*");
        define("sunflower lilac rose_bush peony tall_grass large_fern pitcher_plant", "half=upper,lower*");
        define("wall_torch", FACING);
        define("lantern soul_lantern", "hanging=true,false*", WATERLOGGED);
        define("end_rod", "facing=north,east,south,west,up*,down");
        define("light", "level=0..15*", WATERLOGGED);
        define("redstone_lamp", "lit=true,false*");
        define("redstone_torch", "lit=true*,false");
        define("ladder oak_wall_sign", FACING, WATERLOGGED);
        define("chest", FACING, "type=single*,left,right", WATERLOGGED);
        define("furnace", FACING, "lit=true,false*");
        define("oak_trapdoor", FACING, "half=top,bottom*", "open=true,false*", "powered=true,false*", WATERLOGGED);
        define("oak_fence glass_pane iron_bars", "east=true,false*", "north=true,false*", "south=true,false*",
                "west=true,false*", WATERLOGGED);
        define("oak_sign", "rotation=0*..15", WATERLOGGED);
        define("rail", "shape=north_south*,east_west,ascending_east,ascending_west,ascending_north,ascending_south,"
                + "south_east,south_west,north_west,north_east");
        define("campfire", FACING, "lit=true*,false", "signal_fire=true,false*", WATERLOGGED);
        define("snow", "layers=1*..8");
    }

    private static void define(String names, String... specs) {
        for (String name : names.split(" ")) {
            List<Property<?>> properties = new ArrayList<>();
            Map<Property<?>, Object> defaults = new HashMap<>();
            for (String spec : specs) {
                String[] kv = spec.split("=");
                List<Object> values = new ArrayList<>();
                Object def = null;
                if (kv[1].contains("..")) {
                    String[] range = kv[1].split("\\.\\.");
                    int lo = Integer.parseInt(range[0].replace("*", ""));
                    int hi = Integer.parseInt(range[1].replace("*", ""));
                    for (int i = lo; i <= hi; i++) {
                        values.add(i);
                    }
                    def = range[1].endsWith("*") ? hi : lo;
                } else {
                    for (String v : kv[1].split(",")) {
                        String plain = v.replace("*", "");
                        Object value = plain.equals("true") || plain.equals("false") ? (Object) Boolean.valueOf(plain) : plain;
                        values.add(value);
                        if (v.endsWith("*")) {
                            def = value;
                        }
                    }
                }
                Property<Object> property = new Property<>(kv[0], values);
                properties.add(property);
                defaults.put(property, def == null ? values.get(0) : def);
            }
            // Air is the only material trait set here. It is true just for air and the ids ending
            // in _air.
            new BlockType("minecraft:" + name, properties, defaults, name.equals("air") || name.endsWith("_air"));
        }
    }
}
