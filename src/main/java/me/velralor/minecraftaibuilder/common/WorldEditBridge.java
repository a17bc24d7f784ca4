package me.velralor.minecraftaibuilder.common;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

/** Edge of the plugin toward an editing backend. */
public interface WorldEditBridge {

    String name();

    /** Whether this backend performs its edits asynchronously. */
    boolean async();

    /** This backend's block vocabulary. */
    BlockCatalog catalog();

    /** The state used for a bare block type; the type itself by default. */
    default String defaultState(String type) { return type; }

    /** The actor's current selection, or empty when there is none. */
    Optional<SelectionInfo> selection(UUID actor);

    /** Show a draft overlay to the actor; backends without draft support reject it. */
    default PreviewHandle preview(UUID actor, String world, Function<Vec3, String> overlay, long maxBlocks) {
        throw new EditException("drafts are not supported with " + name());
    }

    /** Open an edit session for the actor. */
    EditHandle begin(UUID actor, String world);

    /** Undo up to {@code times} of the actor's edits and return the count undone. */
    int undo(UUID actor, int times);

    /** Full-region state-string array (length volume(region)) of the loaded world. */
    String[] read(String world, Box region);

    /** Parse a schematic file. */
    Schematic readSchematic(Path file, long limit);
}
