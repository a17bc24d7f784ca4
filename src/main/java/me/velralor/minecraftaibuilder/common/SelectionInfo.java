package me.velralor.minecraftaibuilder.common;

import java.util.List;

/** Snapshot of an actor's WorldEdit selection. {@code points} holds the
 *  selection's points as {x, y, z} arrays; {@code bounds} and {@code volume}
 *  describe the selected region. */
public record SelectionInfo(String world, String type, Box bounds, long volume, List<int[]> points) {}
