// Stand-in for WorldEdit 7's WorldEdit singleton: sessions, edit-session builders and the input parsers.
package com.sk89q.worldedit;

import com.sk89q.worldedit.extension.factory.BlockFactory;
import com.sk89q.worldedit.extension.factory.MaskFactory;
import com.sk89q.worldedit.extension.factory.PatternFactory;
import com.sk89q.worldedit.session.SessionManager;
import com.sk89q.worldedit.util.eventbus.EventBus;

public final class WorldEdit {

    private static final WorldEdit INSTANCE = new WorldEdit();

    private final EventBus eventBus = new EventBus();
    private final SessionManager sessions = new SessionManager();
    private final BlockFactory blockFactory = new BlockFactory();
    private final PatternFactory patternFactory = new PatternFactory();
    private final MaskFactory maskFactory = new MaskFactory();

    private WorldEdit() {
    }

    public static WorldEdit getInstance() {
        return INSTANCE;
    }

    /** Matches the version in plugin.yml. */
    public static String getVersion() {
        // A fixed string in this stub, whereas WorldEdit's own getVersion reports the version of
        // the build that is loaded.
        return "7.3.0-standin";
    }

    public SessionManager getSessionManager() {
        return sessions;
    }

    public EditSessionBuilder newEditSessionBuilder() {
        return new EditSessionBuilder(eventBus);
    }

    public BlockFactory getBlockFactory() {
        return blockFactory;
    }

    public PatternFactory getPatternFactory() {
        return patternFactory;
    }

    public MaskFactory getMaskFactory() {
        return maskFactory;
    }
}
