package me.velralor.minecraftaibuilder.common;

/** An edit handle that also exposes the block changes it makes. */
public interface PreviewHandle extends EditHandle {
    /**
     * Block changes this edit makes, for preview.
     */
    BlockDiff changes();
}
