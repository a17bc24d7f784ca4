package me.velralor.minecraftaibuilder.common;

import java.util.List;
import java.util.Optional;

/** The block names and properties a backend accepts. */
public interface BlockCatalog {

    /** The server's game version, named where an unknown block is reported. */
    String describe();

    /** Whether the server uses the 1.8-1.12 block vocabulary. */
    boolean legacy();

    /** Whether unknown properties and values are rejected rather than approximated. */
    boolean strictProperties();

    /** The block under a bare name (no namespace, no properties), empty when there is none. */
    Optional<BlockInfo> info(String type);

    /** Up to {@code max} known names nearest to an unknown one, best first. */
    List<String> suggest(String type, int max);

    /** Up to {@code max} known names matching every word of {@code query}. */
    List<String> search(String query, int max);
}
