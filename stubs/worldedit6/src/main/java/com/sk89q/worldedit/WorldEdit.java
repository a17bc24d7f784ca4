// Stand-in for WorldEdit 6's WorldEdit singleton: the sessions, the edit session factory and the input parsers.
package com.sk89q.worldedit;

import com.sk89q.worldedit.blocks.BaseBlock;
import com.sk89q.worldedit.extension.factory.InputFactory;
import com.sk89q.worldedit.extension.factory.Parsers;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.session.SessionManager;

public final class WorldEdit {
    private static final WorldEdit INSTANCE = new WorldEdit();

    private final SessionManager sessions = new SessionManager();
    private final EditSessionFactory editSessions = new EditSessionFactory();

    private WorldEdit() {}

    public static WorldEdit getInstance() {
        return INSTANCE;
    }

    public SessionManager getSessionManager() {
        return sessions;
    }

    public EditSessionFactory getEditSessionFactory() {
        return editSessions;
    }

    public InputFactory<Pattern> getPatternFactory() {
        return Parsers::pattern;
    }

    public InputFactory<Mask> getMaskFactory() {
        return Parsers::mask;
    }

    public InputFactory<BaseBlock> getBlockFactory() {
        return Parsers::block;
    }
}
