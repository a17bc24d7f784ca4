/*
 * Places decorations in a world: it checks every item first, then removes item frames and armor
 * stands from a box, spawns new frames and stands, and writes sign text and container contents.
 * apply checks edit rights outside the server call, then does everything else inside service.sync:
 * it validates all items, removes, spawns, then sets signs and containers. A failure while
 * spawning or setting removes the entities spawned so far and reports the item index. Item names
 * go through material, which calls Material.matchMaterial through a Method found once when the
 * class loads.
 */
package me.velralor.minecraftaibuilder.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.velralor.minecraftaibuilder.common.Box;
import me.velralor.minecraftaibuilder.common.EditException;
import me.velralor.minecraftaibuilder.common.Vec3;
import me.velralor.minecraftaibuilder.plugin.tools.DecorSpec;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Applies decorations: removes the item frames and armor stands in a box,
 * spawns new frames and stands, and sets sign text and container contents.
 *
 * <p>Item/equipment names resolve through {@code Material.matchMaterial},
 * which is looked up reflectively once and invoked by name.
 */
public final class Decorator {
    private static final Method MATCH_MATERIAL;

    static {
        try {
            // The lookup runs once, when the class initialises; if the method is absent, the class
            // fails to load.
            MATCH_MATERIAL = Material.class.getMethod("matchMaterial", String.class);
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * set counts signs and containers written, spawned counts frames plus stands, and removed
     * counts entities deleted from the remove box.
     */
    public record Result(int set, int spawned, int removed) {
    }

    private Decorator() {
    }

    /** Removes every frame/stand inside {@code remove}, then applies {@code items}. */
    public static Result apply(BuildService service, BuildService.Caller caller,
            List<DecorSpec.Item> items, Box remove) {
        // Edit rights are checked before any world access. Each item is checked as a one-block
        // box, labelled by its list index for the error message.
        if (remove != null) service.checkEditable(caller, remove, "remove");
        for (int i = 0; i < items.size(); i++) {
            Vec3 at = items.get(i).at();
            service.checkEditable(caller, Box.of(at, at), "items[" + i + "]");
        }
        return service.sync(() -> {
            World world = Bukkit.getWorld(caller.world());
            if (world == null)
                throw new EditException("unknown world '" + caller.world() + "'");
            // Every item is validated before anything is removed or spawned, so a bad item fails
            // with the world untouched. The message gets an index prefix, e.g. "items[2]: unknown
            // item 'x'...".
            for (int i = 0; i < items.size(); i++) {
                try {
                    check(world, items.get(i));
                } catch (EditException e) {
                    throw new EditException("items[" + i + "]: " + e.getMessage(), e);
                }
            }
            // Removal runs before spawning, so frames and stands spawned inside the remove box are
            // kept.
            int removed = remove == null ? 0 : remove(world, remove);
            int set = 0;
            List<Entity> spawned = new ArrayList<>();
            // i is declared outside both loops so the catch can name the failing item. The second
            // loop resets it, so it is always a position in items.
            int i = 0;
            try {
                for (; i < items.size(); i++) {
                    DecorSpec.Item item = items.get(i);
                    if (item instanceof DecorSpec.Frame f)
                        spawned.add(frame(world, f));
                    else if (item instanceof DecorSpec.Stand s)
                        spawned.add(stand(world, s));
                }
                for (i = 0; i < items.size(); i++) {
                    DecorSpec.Item item = items.get(i);
                    if (item instanceof DecorSpec.SignText t)
                        sign(world, t);
                    else if (item instanceof DecorSpec.Contents c)
                        fill(world, c);
                    else continue;
                    // Only SignText and Contents reach here; frames and stands were handled in the
                    // first pass and hit the continue.
                    set++;
                }
            } catch (RuntimeException e) {
                // Only the spawns done so far are undone before the error is rethrown with the
                // item index.
                spawned.forEach(Entity::remove);
                throw new EditException("items[" + i + "]: " + e.getMessage(), e);
            }
            return new Result(set, spawned.size(), removed);
        });
    }

    /** Removes the frames and stands located inside {@code box}. */
    public static int remove(World world, Box box) {
        int removed = 0;
        for (Entity e : world.getEntities()) {
            if (!(e instanceof ItemFrame) && !(e instanceof ArmorStand)) continue;
            Location l = e.getLocation();
            // getBlockX and the others floor, so an entity at x = -0.5 counts as block -1.
            Vec3 p = new Vec3(l.getBlockX(), l.getBlockY(), l.getBlockZ());
            if (box.contains(Box.of(p, p))) {
                e.remove();
                removed++;
            }
        }
        return removed;
    }

    /**
     * Validates one item against the current world without changing it and throws EditException
     * with a readable reason.
     */
    private static void check(World world, DecorSpec.Item item) {
        Block block = block(world, item.at());
        if (item instanceof DecorSpec.SignText) {
            if (!(block.getState() instanceof Sign))
                throw new EditException("text needs a sign at " + item.at() + "; place one first");
        } else if (item instanceof DecorSpec.Contents c) {
            if (!(block.getState() instanceof InventoryHolder holder))
                throw new EditException("contents needs a container (chest, barrel, ...) at "
                        + item.at() + "; place one first");
            // Slots needed counts stacks, not units.
            int slots = 0;
            for (Map.Entry<String, Integer> e : c.items().entrySet()) {
                // A max stack size under 1 is treated as 1, so the divisor is never zero.
                int max = Math.max(1, material(e.getKey()).getMaxStackSize());
                // This is a ceiling division per entry. For 100 bread with a stack size of 64,
                // (100 + 63) / 64 = 2 slots. Entries never share a slot, which matches how fill
                // lays them out.
                slots += (e.getValue() + max - 1) / max;
            }
            int size = holder.getInventory().getSize();
            if (slots > size)
                throw new EditException("contents need " + slots + " slots but the"
                        + " container at " + item.at() + " has " + size);
        } else if (item instanceof DecorSpec.Frame f) {
            if (!block.isEmpty())
                throw new EditException("a frame needs air at " + item.at());
            // The supporting block is behind the facing.
            Block behind = block.getRelative(face(f.facing()).getOppositeFace());
            if (behind.isEmpty() || behind.isLiquid())
                throw new EditException(noSupport(f));
            // The material is resolved only to validate the name; an empty item string means an
            // empty frame.
            if (!f.item().isEmpty()) material(f.item());
        } else if (item instanceof DecorSpec.Stand s) {
            // Null equipment names are skipped and leave that slot empty.
            for (String name : new String[] {s.head(), s.chest(), s.legs(), s.feet(), s.hand()})
                if (name != null) material(name);
        }
    }

    private static Entity frame(World world, DecorSpec.Frame f) {
        ItemFrame frame;
        try {
            // If the world refuses the spawn with IllegalArgumentException, this reports the same
            // missing-support message that check uses.
            frame = world.spawn(block(world, f.at()).getLocation(), ItemFrame.class);
        } catch (IllegalArgumentException e) {
            // A refused spawn is reported as missing support.
            throw new EditException(noSupport(f), e);
        }
        // The true argument forces the facing even where the spawn chose another direction.
        frame.setFacingDirection(face(f.facing()), true);
        if (!f.item().isEmpty())
            frame.setItem(new ItemStack(material(f.item()), 1));
        return frame;
    }

    private static Entity stand(World world, DecorSpec.Stand s) {
        // The +0.5 offsets centre the stand on the block; yaw comes from the spec and pitch is 0.
        Location at = new Location(world, s.at().x() + 0.5, s.at().y(),
                s.at().z() + 0.5, s.yaw(), 0.0f);
        ArmorStand stand = world.spawn(at, ArmorStand.class);
        EntityEquipment equipment = stand.getEquipment();
        if (s.head() != null) equipment.setHelmet(stack(s.head()));
        if (s.chest() != null) equipment.setChestplate(stack(s.chest()));
        if (s.legs() != null) equipment.setLeggings(stack(s.legs()));
        if (s.feet() != null) equipment.setBoots(stack(s.feet()));
        if (s.hand() != null) equipment.setItemInHand(stack(s.hand()));
        stand.setArms(s.arms());
        stand.setSmall(s.small());
        stand.setBasePlate(s.base());
        return stand;
    }

    private static void sign(World world, DecorSpec.SignText t) {
        Sign sign = (Sign) block(world, t.at()).getState();
        // Exactly four lines are written, so lines() needs at least four entries. update() pushes
        // the changed state back to the block.
        for (int n = 0; n < 4; n++) sign.setLine(n, t.lines().get(n));
        sign.update();
    }

    private static void fill(World world, DecorSpec.Contents c) {
        Inventory inventory = ((InventoryHolder) block(world, c.at()).getState()).getInventory();
        // Clearing first means the contents replace anything already there. Slots then fill from 0
        // in map order, and each material starts a fresh slot. For example, 100 bread puts 64 in
        // slot 0 and 36 in slot 1. check has already confirmed the slot count fits.
        inventory.clear();
        int slot = 0;
        for (Map.Entry<String, Integer> e : c.items().entrySet()) {
            Material m = material(e.getKey());
            int max = Math.max(1, m.getMaxStackSize());
            for (int left = e.getValue(); left > 0; left -= max)
                inventory.setItem(slot++, new ItemStack(m, Math.min(max, left)));
        }
    }

    private static Block block(World world, Vec3 at) {
        return world.getBlockAt(at.x(), at.y(), at.z());
    }

    private static BlockFace face(String facing) {
        // The name is matched case-insensitively, so "north" becomes NORTH. Unknown names make
        // valueOf throw IllegalArgumentException.
        return BlockFace.valueOf(facing.toUpperCase(Locale.ROOT));
    }

    private static String noSupport(DecorSpec.Frame f) {
        return "an item frame facing " + f.facing() + " at " + f.at()
                + " needs a solid block behind it (on its "
                + face(f.facing()).getOppositeFace().name().toLowerCase(Locale.ROOT) + " side)";
    }

    private static ItemStack stack(String name) {
        return new ItemStack(material(name), 1);
    }

    /** Any item whose name {@code Material.matchMaterial} recognises. */
    static Material material(String name) {
        Material m;
        try {
            // A null receiver is used because matchMaterial is static. A reflection failure is
            // treated the same as an unmatched name.
            m = (Material) MATCH_MATERIAL.invoke(null, name);
        } catch (IllegalAccessException | InvocationTargetException e) {
            m = null;
        }
        if (m == null)
            throw new EditException("unknown item '" + name
                    + "'; use this server's item names, e.g. bread, iron_helmet");
        return m;
    }
}
