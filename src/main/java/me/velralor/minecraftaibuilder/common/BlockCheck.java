package me.velralor.minecraftaibuilder.common;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Checks the blocks a batch names against the server's catalog before anything is built.
 * Patterns and masks are read the way the bridges read them; only plain block names are judged,
 * so weights, negations, {@code #tags} and expressions pass through.
 */
public final class BlockCheck {

    private BlockCheck() {}

    /**
     * Throws an {@link EditException} naming every unknown block and bad property in {@code ops};
     * otherwise returns the warnings (properties a lenient catalog will approximate).
     */
    public static List<String> check(BlockCatalog catalog, List<Op> ops) {
        // Insertion order is kept, so each distinct block is checked once and errors come out in
        // the order the batch first names them.
        Set<String> blocks = new LinkedHashSet<>();
        for (Op op : ops) {
            for (String pattern : op.patterns()) {
                for (BlockSyntax.Token token : BlockSyntax.tokens(pattern)) {
                    if (token.plainBlock()) blocks.add(token.body());
                }
            }
            for (String mask : op.masks()) {
                for (String component : BlockSyntax.maskComponents(mask)) {
                    int start = 0;
                    while (start < component.length() && "!<>".indexOf(component.charAt(start)) >= 0) start++;
                    String rest = component.substring(start);
                    // Components starting with #, %, =, $ or / are not block atoms.
                    if (rest.isEmpty() || "#%=$/".indexOf(rest.charAt(0)) >= 0) continue;
                    for (BlockSyntax.Token token : BlockSyntax.tokens(rest)) {
                        if (token.plainBlock()) blocks.add(token.body());
                    }
                }
            }
        }
        Set<String> errors = new LinkedHashSet<>();
        Set<String> warnings = new LinkedHashSet<>();
        for (String block : blocks) {
            checkBlock(catalog, block, errors, warnings);
        }
        // Every problem is gathered before anything is thrown, so one failed check reports all bad
        // names at once.
        if (!errors.isEmpty()) {
            throw new EditException(String.join("; ", errors)
                    + ". Check names and properties with block_info; nothing was built");
        }
        return new ArrayList<>(warnings);
    }

    /**
     * Checks one state: an unknown block or malformed state goes to {@code errors}; an unknown
     * property or value goes there too when the catalog is strict, else to {@code warnings}.
     * Properties the catalog lists as fixed are accepted without a word. Air always passes.
     */
    public static void checkBlock(BlockCatalog catalog, String state, Set<String> errors, Set<String> warnings) {
        BlockState parsed;
        try {
            parsed = BlockState.parse(state);
        } catch (EditException e) {
            errors.add(e.getMessage());
            return;
        }
        // Air is accepted before the catalog lookup, so no air variant has to be listed there.
        if (RegionCodec.isAir(parsed.type())) {
            return;
        }
        Optional<BlockInfo> found = catalog.info(parsed.type());
        if (found.isEmpty()) {
            errors.add("unknown block '" + parsed.type() + "'. Closest: "
                    + String.join(", ", catalog.suggest(parsed.type(), 4)));
            return;
        }
        BlockInfo info = found.get();
        // A strict catalog turns property problems into errors; a lenient one only warns, since it
        // approximates them.
        Set<String> out = catalog.strictProperties() ? errors : warnings;
        for (Map.Entry<String, String> p : parsed.props().entrySet()) {
            List<String> values = info.properties().get(p.getKey());
            if (values == null) {
                // A fixed property has no value list, but it is still accepted without a warning.
                if (!info.fixed().contains(p.getKey())) {
                    out.add(info.type() + " has no property '" + p.getKey() + "'"
                            + (info.properties().isEmpty() ? "" : "; it has " + String.join(", ", info.properties().keySet())));
                }
            } else if (!values.contains(p.getValue())) {
                out.add(info.type() + " property " + p.getKey() + " cannot be '" + p.getValue()
                        + "'; use " + String.join(", ", values));
            }
        }
    }
}
