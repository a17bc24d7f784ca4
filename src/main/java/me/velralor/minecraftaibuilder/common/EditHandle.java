package me.velralor.minecraftaibuilder.common;

/**
 * A platform-specific commit surface.
 */
public interface EditHandle extends AutoCloseable {

    /**
     * Called with the op about to be passed to {@link #apply}; the default does nothing.
     */
    default void prepare(Op op) {
    }

    /** Applies an op. */
    int apply(Op op);

    /** Pastes a blueprint at {@code origin} with the given {@code rotation}. */
    int paste(Blueprint blueprint, Vec3 origin, int rotation);

    /**
     * Forces anything buffered onto the world.
     */
    void flush();

    /**
     * Redeclared without a throws clause so callers need not handle a checked exception.
     */
    @Override
    void close();
}
