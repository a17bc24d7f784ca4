// Stand-in for a server world: one block-state string per position (flat ground until written), tile data and entities.
package standin.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

final class StandInWorld implements World {
    private final String name;
    /** Before 1.13 the store holds {@code id:data} strings instead of namespaced states. */
    private final boolean legacy;
    private final int minY, maxY;
    private final String air, bedrock, dirt, grass;
    // 16x16x16 sections of interned strings; null means the generated ground.
    private final Map<Long, String[]> sections = new ConcurrentHashMap<>();
    /** Sign lines (String[4]) or a container's Contents, by position. */
    private final Map<Long, Object> tiles = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    StandInWorld(String name, boolean legacy, int minY, int maxY) {
        this.name = name;
        this.legacy = legacy;
        this.minY = minY;
        this.maxY = maxY;
        air = legacy ? "0:0" : "minecraft:air";
        bedrock = legacy ? "7:0" : "minecraft:bedrock";
        dirt = legacy ? "3:0" : "minecraft:dirt";
        grass = legacy ? "2:0" : "minecraft:grass_block[snowy=false]";
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getMaxHeight() {
        return maxY;
    }

    @Override
    public int getMinHeight() {
        return minY;
    }

    @Override
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        // Every chunk counts as loaded in this stub, unlike Bukkit, where this is true only for
        // chunks currently in memory.
        return true;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new At(this, x, y, z);
    }

    private static long pos(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }

    String read(int x, int y, int z) {
        if (y < minY || y >= maxY) return air;
        String[] section = sections.get(pos(x >> 4, y >> 4, z >> 4));
        String s = section == null ? null : section[index(x, y, z)];
        if (s != null) return s;
        int depth = y - minY;
        return depth == 0 ? bedrock : depth < 3 ? dirt : depth == 3 ? grass : air;
    }

    void write(int x, int y, int z, String state) {
        if (y < minY || y >= maxY) return;
        sections.computeIfAbsent(pos(x >> 4, y >> 4, z >> 4), k -> new String[4096])[index(x, y, z)] = state.intern();
        if (!tiles.isEmpty()) tiles.remove(pos(x, y, z));
    }

    /** The type part of a stored state: {@code oak_stairs}, or the numeric id on legacy worlds. */
    String type(String state) {
        int colon = state.indexOf(':');
        if (legacy) return colon < 0 ? state : state.substring(0, colon);
        int bracket = state.indexOf('[');
        return state.substring(colon + 1, bracket < 0 ? state.length() : bracket);
    }

    Material material(String state) {
        String type = type(state);
        Material m = legacy ? Material.getMaterial(Integer.parseInt(type)) : Material.getMaterial(type.toUpperCase(Locale.ROOT));
        return m == null ? Material.OTHER_BLOCK : m;
    }

    private boolean isSign(String type) {
        return legacy ? type.equals("63") || type.equals("68") : type.endsWith("sign");
    }

    /** Slot count of a container type, 0 for anything else. */
    private int containerSize(String type) {
        if (legacy) {
            int id = Integer.parseInt(type);
            return id == 54 || id == 146 || id >= 219 && id <= 234 ? 27 : id == 61 || id == 62 ? 3
                    : id == 154 ? 5 : id == 23 || id == 158 ? 9 : 0;
        }
        return switch (type) {
            case "chest", "trapped_chest", "barrel" -> 27;
            case "furnace" -> 3;
            case "hopper" -> 5;
            case "dispenser", "dropper" -> 9;
            default -> type.endsWith("shulker_box") ? 27 : 0;
        };
    }

    @Override
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    @Override
    public <T extends Entity> T spawn(Location at, Class<T> type) {
        Entity e;
        // Only item frames and armor stands can be spawned in this stub; any other class throws,
        // whereas Bukkit spawns any spawnable entity class.
        if (type == ItemFrame.class) e = new Frame(this, at, hangingFace(at));
        else if (type == ArmorStand.class) e = new Stand(this, at);
        else throw new IllegalArgumentException("Cannot spawn an entity of " + type.getName());
        entities.add(e);
        return type.cast(e);
    }

    /** A frame faces away from a solid neighbour; with none it cannot hang. */
    private BlockFace hangingFace(Location at) {
        Block block = getBlockAt(at.getBlockX(), at.getBlockY(), at.getBlockZ());
        for (BlockFace face : BlockFace.values()) {
            Block behind = block.getRelative(face.getOppositeFace());
            if (!behind.isEmpty() && !behind.isLiquid()) return face;
        }
        throw new IllegalArgumentException("Cannot spawn hanging entity for ItemFrame at " + at + " (no face to hang on)");
    }

    record Data(String value, Material material) implements BlockData {
        @Override
        public String getAsString() {
            return value;
        }

        @Override
        public Material getMaterial() {
            return material;
        }
    }

    private record At(StandInWorld world, int x, int y, int z) implements Block {
        @Override
        public StandInWorld getWorld() {
            return world;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public Location getLocation() {
            return new Location(world, x, y, z, 0f, 0f);
        }

        @Override
        public Material getType() {
            return world.material(world.read(x, y, z));
        }

        @Override
        public boolean isEmpty() {
            return getType().isAir();
        }

        @Override
        public boolean isLiquid() {
            Material m = getType();
            return m == Material.WATER || m == Material.LAVA;
        }

        @Override
        public Block getRelative(BlockFace face) {
            return new At(world, x + face.getModX(), y + face.getModY(), z + face.getModZ());
        }

        @Override
        public BlockState getState() {
            String type = world.type(world.read(x, y, z));
            if (world.isSign(type)) {
                String[] lines = world.tiles.get(pos(x, y, z)) instanceof String[] l ? l.clone() : new String[] {"", "", "", ""};
                return new SignState(this, lines);
            }
            int size = world.containerSize(type);
            return size > 0 ? new ContainerState(this, size) : new PlainState(this);
        }

        @Override
        public BlockData getBlockData() {
            String state = world.read(x, y, z);
            return new Data(state, world.material(state));
        }

        @Override
        public void setBlockData(BlockData data) {
            world.write(x, y, z, data.getAsString());
        }

        @Override
        public int getTypeId() {
            return world.legacy ? Integer.parseInt(world.type(world.read(x, y, z))) : getType().getId();
        }

        @Override
        public byte getData() {
            if (!world.legacy) return 0;
            String state = world.read(x, y, z);
            return Byte.parseByte(state.substring(state.indexOf(':') + 1));
        }

        @Override
        public boolean setTypeIdAndData(int id, byte data, boolean applyPhysics) {
            // The applyPhysics flag is ignored here: no neighbour updates follow the write, and
            // the call always reports success.
            world.write(x, y, z, id + ":" + data);
            return true;
        }
    }

    private static class PlainState implements BlockState {
        final At block;
        final Material type;

        PlainState(At block) {
            this.block = block;
            this.type = block.getType();
        }

        @Override
        public Block getBlock() {
            return block;
        }

        @Override
        public Material getType() {
            return type;
        }

        @Override
        public Location getLocation() {
            return block.getLocation();
        }

        @Override
        public boolean update() {
            // Writes nothing and always returns true in this stub; in Bukkit, update() applies the
            // snapshot to the world and returns false if the block's type has changed since the
            // snapshot was taken.
            return true;
        }
    }

    private static final class SignState extends PlainState implements Sign {
        private final String[] lines;

        SignState(At block, String[] lines) {
            super(block);
            this.lines = lines;
        }

        @Override
        public String getLine(int index) {
            return lines[index];
        }

        @Override
        public String[] getLines() {
            return lines.clone();
        }

        @Override
        public void setLine(int index, String line) {
            lines[index] = line;
        }

        /** False when the block is no longer a sign. */
        @Override
        public boolean update() {
            StandInWorld w = block.world;
            if (!w.isSign(w.type(w.read(block.x, block.y, block.z)))) return false;
            w.tiles.put(pos(block.x, block.y, block.z), lines.clone());
            return true;
        }
    }

    private static final class ContainerState extends PlainState implements InventoryHolder {
        private final int size;

        ContainerState(At block, int size) {
            super(block);
            this.size = size;
        }

        /** Live: writes land in the world without update(). */
        @Override
        public Inventory getInventory() {
            return (Inventory) block.world.tiles.computeIfAbsent(pos(block.x, block.y, block.z), k -> new Contents(size));
        }
    }

    private static final class Contents implements Inventory {
        private final ItemStack[] slots;

        Contents(int size) {
            slots = new ItemStack[size];
        }

        @Override
        public int getSize() {
            return slots.length;
        }

        @Override
        public ItemStack getItem(int slot) {
            return slots[slot];
        }

        @Override
        public void setItem(int slot, ItemStack item) {
            slots[slot] = item;
        }

        @Override
        public void clear() {
            Arrays.fill(slots, null);
        }
    }

    private abstract static class Thing implements Entity {
        final StandInWorld world;
        final Location location;

        Thing(StandInWorld world, Location location) {
            this.world = world;
            this.location = location;
        }

        @Override
        public World getWorld() {
            return world;
        }

        @Override
        public Location getLocation() {
            // Returns the stored Location itself, so a caller that mutates it moves this entity;
            // Bukkit hands out a new copy on each call.
            return location;
        }

        @Override
        public void remove() {
            world.entities.remove(this);
        }
    }

    private static final class Frame extends Thing implements ItemFrame {
        private BlockFace facing;
        private ItemStack item;

        Frame(StandInWorld world, Location at, BlockFace facing) {
            super(world, at);
            this.facing = facing;
        }

        @Override
        public BlockFace getFacing() {
            return facing;
        }

        @Override
        public boolean setFacingDirection(BlockFace face, boolean force) {
            // The force flag is ignored and any face is accepted, unlike Bukkit, which returns
            // false when force is false and the frame cannot hang that way.
            facing = face;
            return true;
        }

        @Override
        public ItemStack getItem() {
            return item;
        }

        @Override
        public void setItem(ItemStack item) {
            this.item = item;
        }
    }

    private static final class Stand extends Thing implements ArmorStand, EntityEquipment {
        private boolean arms, small, basePlate = true;
        private ItemStack helmet, chestplate, leggings, boots, hand;

        Stand(StandInWorld world, Location at) {
            super(world, at);
        }

        @Override
        public EntityEquipment getEquipment() {
            return this;
        }

        @Override
        public boolean hasArms() {
            return arms;
        }

        @Override
        public void setArms(boolean arms) {
            this.arms = arms;
        }

        @Override
        public boolean isSmall() {
            return small;
        }

        @Override
        public void setSmall(boolean small) {
            this.small = small;
        }

        @Override
        public boolean hasBasePlate() {
            return basePlate;
        }

        @Override
        public void setBasePlate(boolean basePlate) {
            this.basePlate = basePlate;
        }

        @Override
        public ItemStack getHelmet() {
            return helmet;
        }

        @Override
        public void setHelmet(ItemStack item) {
            helmet = item;
        }

        @Override
        public ItemStack getChestplate() {
            return chestplate;
        }

        @Override
        public void setChestplate(ItemStack item) {
            chestplate = item;
        }

        @Override
        public ItemStack getLeggings() {
            return leggings;
        }

        @Override
        public void setLeggings(ItemStack item) {
            leggings = item;
        }

        @Override
        public ItemStack getBoots() {
            return boots;
        }

        @Override
        public void setBoots(ItemStack item) {
            boots = item;
        }

        @Override
        public ItemStack getItemInHand() {
            return hand;
        }

        @Override
        public void setItemInHand(ItemStack item) {
            hand = item;
        }
    }
}
