package me.velralor.minecraftaibuilder.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An open (or closed) draft: the entries staged against one world, folded into a net change per
 * position.
 */
public final class Draft {

    public enum Status { OPEN, APPROVED, REJECTED }

    /** One staged edit. */
    public record Entry(String tool, String source, String caller, long time, BlockDiff diff, String label) {}

    private final String id;
    private final String world;
    private final long created;
    private Status status = Status.OPEN;
    private String closedBy;
    private long closed;
    private String job;
    private final List<Entry> entries = new ArrayList<>();
    /** Net change per position: {@code [before, after]}, where {@code before} is the original. */
    private final Map<Vec3, String[]> changes = new HashMap<>();

    public Draft(String id, String world, long created) {
        this.id = id;
        this.world = world;
        this.created = created;
    }

    public String id() {
        return id;
    }

    public String world() {
        return world;
    }

    public long created() {
        return created;
    }

    public Status status() {
        return status;
    }

    public String closedBy() {
        return closedBy;
    }

    public long closedAt() {
        return closed;
    }

    public String job() {
        return job;
    }

    public List<Entry> entries() {
        return List.copyOf(entries);
    }

    /** Blocks the draft would change, net of rollbacks. */
    public int size() {
        return changes.size();
    }

    public boolean open() {
        return status == Status.OPEN;
    }

    /** Fold {@code entry} in. Throws when the draft is closed. */
    public void add(Entry entry) {
        requireOpen();
        for (BlockDiff.Change c : entry.diff().changes()) {
            String[] cur = changes.get(c.pos());
            // The original state is kept from the first entry that touched the position, so the
            // net change always runs from the pre-draft block.
            String before = cur != null ? cur[0] : c.before();
            put(c.pos(), before, c.after());
        }
        entries.add(entry);
    }

    /**
     * Roll back the most recent entry and return it, or {@code null} when there is none. Throws
     * when the draft is closed.
     */
    public Entry undoLast() {
        requireOpen();
        if (entries.isEmpty()) {
            return null;
        }
        // Entries undo strictly newest first; undoing an older entry without the newer ones would
        // compute the wrong net state.
        Entry last = entries.remove(entries.size() - 1);
        for (BlockDiff.Change c : last.diff().changes()) {
            String[] cur = changes.get(c.pos());
            // No net change recorded: the position currently holds the entry's "after".
            String before = cur != null ? cur[0] : c.after();
            put(c.pos(), before, c.before());
        }
        return last;
    }

    private void put(Vec3 pos, String before, String after) {
        // A position returned to its original state carries no net change, so size() counts only
        // real changes.
        if (BlockDiff.same(before, after)) {
            changes.remove(pos);
        } else {
            changes.put(pos, new String[] {before, after});
        }
    }

    /** What {@code pos} would look like once the draft applies, or {@code null} if untouched. */
    public String after(Vec3 pos) {
        String[] c = changes.get(pos);
        return c == null ? null : c[1];
    }

    /**
     * Overlay the draft's after-states onto a region snapshot. Scans whichever is smaller, the
     * region or the change map.
     */
    public void overlay(Box box, String[] states) {
        if (changes.isEmpty()) {
            return;
        }
        // Iterating the box costs its volume and the map costs its size; e.g. a 2x2x2 box (8
        // cells) against 100 changes scans the box.
        if (box.volume() < changes.size()) {
            for (int y = box.min().y(); y <= box.max().y(); y++) {
                for (int z = box.min().z(); z <= box.max().z(); z++) {
                    for (int x = box.min().x(); x <= box.max().x(); x++) {
                        String[] c = changes.get(new Vec3(x, y, z));
                        if (c != null) {
                            states[RegionCodec.index(box, x, y, z)] = c[1];
                        }
                    }
                }
            }
            return;
        }
        for (Map.Entry<Vec3, String[]> e : changes.entrySet()) {
            Vec3 p = e.getKey();
            // A single-cell box tests containment of one point.
            if (box.contains(Box.of(p, p))) {
                states[RegionCodec.index(box, p.x(), p.y(), p.z())] = e.getValue()[1];
            }
        }
    }

    /** The net diff as one apply unit: original to draft. */
    public BlockDiff diff() {
        BlockDiff.Builder b = new BlockDiff.Builder();
        changes.forEach((pos, c) -> b.change(pos, c[0], c[1]));
        return b.build();
    }

    /** Close the draft for good. {@link Status#OPEN} is invalid here. */
    public void close(Status status, String by, long at, String job) {
        // Closing twice throws, so status, closer and time are set exactly once.
        requireOpen();
        if (status == Status.OPEN) {
            throw new IllegalArgumentException("close with APPROVED or REJECTED");
        }
        this.status = status;
        this.closedBy = by;
        this.closed = at;
        this.job = job;
    }

    private void requireOpen() {
        if (status != Status.OPEN) {
            throw new EditException("draft " + id + " is " + status.name().toLowerCase(Locale.ROOT));
        }
    }
}
