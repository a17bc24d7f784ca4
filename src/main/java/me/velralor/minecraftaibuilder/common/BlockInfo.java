package me.velralor.minecraftaibuilder.common;

import java.util.List;
import java.util.Map;

/**
 * A known block: its name as the server spells it, each property with its allowed values, the
 * properties accepted but without effect on this server, and a note on block entity data (or
 * {@code null}).
 */
public record BlockInfo(String type, Map<String, List<String>> properties, List<String> fixed,
        String blockEntity) {}
