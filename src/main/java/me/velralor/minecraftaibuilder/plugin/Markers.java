package me.velralor.minecraftaibuilder.plugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Pattern;

import me.velralor.minecraftaibuilder.common.EditException;
import me.velralor.minecraftaibuilder.common.Vec3;
import me.velralor.minecraftaibuilder.libs.gson.JsonArray;
import me.velralor.minecraftaibuilder.libs.gson.JsonElement;
import me.velralor.minecraftaibuilder.libs.gson.JsonObject;
import me.velralor.minecraftaibuilder.libs.gson.JsonParser;

/**
 * Named markers per world: coordinate triples under a name.
 *
 * Stored in markers.json, rewritten in full on every change.
 *
 * Besides the coordinates there are short per-player notes, kept only in
 * memory; whoever takes them reads them back once and they are forgotten.
 */
public final class Markers {

    public static final int MAX_PER_WORLD = 50;

    /** Per player. */
    public static final int MAX_NOTES = 10;
    public static final int MAX_NOTE_LENGTH = 300;

    private static final Pattern NAME = Pattern.compile("[a-z0-9_-]{1,24}");

    /** Null when nothing is persisted. */
    private final Path file;
    private final Map<String, Map<String, Vec3>> markers = new TreeMap<>();
    private final Map<String, Deque<String>> notes = new LinkedHashMap<>();

    public Markers(Path dir) {
        this.file = dir == null ? null : dir.resolve("markers.json");
        load();
    }

    /** Canonical name (lowercase, matching the pattern) or an EditException. */
    public static String name(String raw) {
        // Null becomes the empty string, which fails the 1-24 length rule; the rule is checked
        // after lowercasing, so "Home" is accepted as "home".
        String name = raw == null ? "" : raw.toLowerCase(Locale.ROOT);
        if (!NAME.matcher(name).matches()) {
            throw new EditException("marker names are 1-24 of a-z, 0-9, _ and -");
        }
        return name;
    }

    /** Sets or moves a marker. True when it moved (overwritten), false when new. */
    public synchronized boolean set(String world, String rawName, Vec3 pos) {
        String name = name(rawName);
        Map<String, Vec3> inWorld = markers.computeIfAbsent(world, w -> new TreeMap<>());
        // Moving an existing marker is allowed even at the cap; only a new name at 50 markers is
        // refused.
        if (!inWorld.containsKey(name) && inWorld.size() >= MAX_PER_WORLD) {
            throw new EditException("world '" + world + "' already has " + MAX_PER_WORLD
                    + " markers; remove one with /aibuilder unmark <name>");
        }
        // The change is made in memory before save(), so when save fails the new position still
        // holds until restart and the caller gets an EditException.
        boolean moved = inWorld.put(name, pos) != null;
        save();
        return moved;
    }

    public synchronized boolean remove(String world, String rawName) {
        Map<String, Vec3> inWorld = markers.get(world);
        if (inWorld != null && inWorld.remove(name(rawName)) != null) {
            // Worlds without markers are dropped, so worlds() lists only non-empty ones and save()
            // writes no empty objects.
            if (inWorld.isEmpty()) {
                markers.remove(world);
            }
            save();
            return true;
        }
        return false;
    }

    public synchronized Optional<Vec3> get(String world, String name) {
        Map<String, Vec3> inWorld = markers.get(world);
        return inWorld == null ? Optional.empty()
                : Optional.ofNullable(inWorld.get(name.toLowerCase(Locale.ROOT)));
    }

    /** Snapshot of a world's markers, sorted by name. */
    public synchronized Map<String, Vec3> list(String world) {
        Map<String, Vec3> inWorld = markers.get(world);
        return inWorld == null ? Map.of() : new TreeMap<>(inWorld);
    }

    /** Worlds with at least one marker. */
    public synchronized List<String> worlds() {
        return new ArrayList<>(markers.keySet());
    }

    // ---- Chat notes -------------------------------------------------------

    /**
     * Stores a note of a player and returns it as stored; when the player's
     * buffer is full, the oldest note makes room.
     */
    public synchronized String addNote(String player, String text) {
        // One line, capped.
        String note = text.replaceAll("\\p{Cntrl}", " ").trim();
        if (note.isEmpty()) {
            throw new EditException("the note is empty");
        }
        if (note.length() > MAX_NOTE_LENGTH) {
            // Cuts at 300 UTF-16 chars, which can split a surrogate pair.
            note = note.substring(0, MAX_NOTE_LENGTH);
        }
        Deque<String> queue = notes.computeIfAbsent(player, p -> new ArrayDeque<>());
        // When a player already has 10 notes, the oldest is dropped to keep the buffer at 10.
        if (queue.size() >= MAX_NOTES) {
            queue.removeFirst();
        }
        queue.addLast(note);
        return note;
    }

    /** Reads back and forgets the notes of a player. */
    public synchronized List<String> takeNotes(String player) {
        Deque<String> queue = notes.remove(player);
        return queue == null ? List.of() : new ArrayList<>(queue);
    }

    /** All remaining notes at once — the buffer is not part of the save. */
    public synchronized Map<String, List<String>> takeAllNotes() {
        Map<String, List<String>> out = new LinkedHashMap<>();
        notes.forEach((player, queue) -> out.put(player, new ArrayList<>(queue)));
        notes.clear();
        return out;
    }

    private void load() {
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> world : root.entrySet()) {
                if (!world.getValue().isJsonObject()) {
                    continue;
                }
                Map<String, Vec3> inWorld = new TreeMap<>();
                for (Map.Entry<String, JsonElement> m : world.getValue().getAsJsonObject().entrySet()) {
                    // A file edited by hand is held to the same rules: invalid names are skipped,
                    // and after 50 kept markers the rest of a world is ignored.
                    if (!NAME.matcher(m.getKey()).matches() || inWorld.size() >= MAX_PER_WORLD) {
                        continue;
                    }
                    JsonElement v = m.getValue();
                    // Values that are not three-element arrays of numbers are skipped quietly.
                    if (v.isJsonArray() && v.getAsJsonArray().size() == 3) {
                        JsonArray a = v.getAsJsonArray();
                        try {
                            inWorld.put(m.getKey(), new Vec3(a.get(0).getAsInt(),
                                    a.get(1).getAsInt(), a.get(2).getAsInt()));
                        } catch (RuntimeException e) {
                            // A coordinate that is not a number skips this marker alone.
                        }
                    }
                }
                if (!inWorld.isEmpty()) {
                    markers.put(world.getKey(), inWorld);
                }
            }
        } catch (IOException | RuntimeException e) {
            // A broken file loses the markers, not the plugin. It is moved aside as
            // markers.json.broken, so the next save does not overwrite what could not be read.
            markers.clear();
            try {
                Files.move(file, file.resolveSibling("markers.json.broken"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
                // Left in place; there is nothing else to keep it by.
            }
        }
    }

    private void save() {
        if (file == null) {
            return;
        }
        JsonObject root = new JsonObject();
        markers.forEach((world, inWorld) -> {
            JsonObject o = new JsonObject();
            inWorld.forEach((name, v) -> {
                JsonArray a = new JsonArray();
                a.add(v.x());
                a.add(v.y());
                a.add(v.z());
                o.add(name, a);
            });
            root.add(world, o);
        });
        try {
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling("markers.json.tmp");
            // The text goes through a temp file and a move, so a failed write leaves the old
            // markers.json in place. Without ATOMIC_MOVE the replace need not be atomic.
            Files.writeString(tmp, root.toString());
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // The in-memory map is the truth until the next restart; otherwise
            // the change would have been lost without a trace.
            throw new EditException("markers changed until the next restart; "
                    + "markers.json could not be written: " + e.getClass().getSimpleName());
        }
    }

}
