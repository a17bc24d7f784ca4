// Stand-in for an online player: a name, a stable offline-mode UUID, a position with view, and a chat inbox.
package standin.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * isOnline is fixed at true, and teleport only swaps the location and returns true, firing no
 * event as Bukkit would; getTargetBlock samples the view ray every 0.05 blocks.
 */
public final class StandInPlayer extends StandInSender implements Player {
    private static final double EYE_HEIGHT = 1.62;

    private final UUID id;
    private volatile Location location;

    StandInPlayer(String name, Location location) {
        super(name, "[" + name + "] ");
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public boolean teleport(Location to) {
        location = to;
        return true;
    }

    @Override
    public Block getTargetBlock(Set<Material> transparent, int maxDistance) {
        Location l = location;
        double yaw = Math.toRadians(l.getYaw()), pitch = Math.toRadians(l.getPitch());
        // Yaw 0 looks south (+z), 90 west (-x); positive pitch looks down.
        double dx = -Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
        Block block = null;
        for (double d = 0; d <= maxDistance; d += 0.05) {
            block = l.getWorld().getBlockAt((int) Math.floor(l.getX() + dx * d),
                    (int) Math.floor(l.getY() + EYE_HEIGHT + dy * d), (int) Math.floor(l.getZ() + dz * d));
            Material type = block.getType();
            if (transparent == null ? !type.isAir() : !transparent.contains(type)) return block;
        }
        return block;
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + getName() + "}";
    }
}
