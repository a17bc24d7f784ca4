package me.velralor.minecraftaibuilder.bridge.we7;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockStateHolder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import me.velralor.minecraftaibuilder.common.DryRunStore;

/**
 * The dry-run sandbox: a proxy around the real {@link World} whose block writes
 * are captured in a {@link DryRunStore} instead of reaching the world:
 *
 * <ul>
 *   <li>the read family ({@code getBlock}, {@code getFullBlock},
 *       {@code getLazyBlock}) answers a written position from the captured
 *       {@code BlockState}; an unwritten position falls through to the real world;</li>
 *   <li>{@code setBlock} captures instead of placing;</li>
 *   <li>{@code generateTree} with an {@code EditSession} argument forwards;</li>
 *   <li>every method whose name starts with a mutator prefix ({@code set},
 *       {@code clear}, {@code drop}, {@code simulate}, {@code regenerate},
 *       {@code generate}, {@code fix}, {@code notify}, {@code apply}, {@code play},
 *       {@code queue}, {@code use}, {@code create}, {@code remove}, {@code kill},
 *       {@code commit}, {@code save}, {@code unload}) answers "nothing".</li>
 * </ul>
 *
 * Anything else forwards unchanged to the real world.
 */
final class DryWorld implements InvocationHandler {

    private static final List<String> MUTATORS = List.of(
            "set", "clear", "drop", "simulate", "regenerate", "generate", "fix", "notify",
            "apply", "play", "queue", "use", "create", "remove", "kill", "commit", "save", "unload");

    private final World real;
    private final DryRunStore<BlockState> store;

    private DryWorld(World real, DryRunStore<BlockState> store) {
        this.real = real;
        this.store = store;
    }

    static World wrap(World real, DryRunStore<BlockState> store) {
        return (World) Proxy.newProxyInstance(
                World.class.getClassLoader(), new Class[]{World.class}, new DryWorld(real, store));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        int n = args == null ? 0 : args.length;
        return switch (name) {
            // Equality is judged against the wrapped world, so a proxy equals its real world but
            // the real world does not equal the proxy; a call with no argument yields false
            // instead of failing on args.
            case "equals" -> n == 1 && (args[0] == proxy || real.equals(args[0]));
            case "hashCode" -> real.hashCode();
            case "toString" -> "dry run of " + real;
            default -> {
                // Null args (a no-argument call) skip position parsing entirely, so only calls
                // that name a position reach the read and setBlock branches below.
                BlockVector3 pos = n > 0 ? position(args) : null;
                if (pos != null && (name.equals("getBlock") || name.equals("getFullBlock")
                        || name.equals("getLazyBlock"))) {
                    // The fallback supplier returns null, so a null here means the position was
                    // never captured in this dry run.
                    BlockState recorded = store.read(pos.getBlockX(), pos.getBlockY(), pos.getBlockZ(), () -> null);
                    if (recorded == null) {
                        yield forward(method, args); // never written: the real world answers
                    }
                    // getFullBlock must hand back a full block, so the captured state is
                    // converted; getBlock and getLazyBlock return the state as captured.
                    yield name.equals("getFullBlock") ? recorded.toBaseBlock() : recorded;
                }
                if (pos != null && name.equals("setBlock")) {
                    BlockStateHolder<?> block = block(args);
                    if (block != null) {
                        // An immutable copy is stored so later changes to the caller's holder do
                        // not alter the capture; the supplier reads the real block, presumably the
                        // original before this write.
                        store.write(pos.getBlockX(), pos.getBlockY(), pos.getBlockZ(),
                                block.toImmutableState(), () -> real.getBlock(pos));
                        // Reports success without touching the real world; a setBlock with no
                        // block argument falls through and is swallowed by the "set" prefix.
                        yield true;
                    }
                }
                // generateTree taking an EditSession is forwarded rather than swallowed
                // by the "generate" mutator prefix below.
                if (name.equals("generateTree") && hasEditSession(args)) {
                    yield forward(method, args);
                }
                // Prefix match, so any method beginning with one of these words is treated as a
                // write, whatever follows the prefix.
                for (String prefix : MUTATORS) {
                    if (name.startsWith(prefix)) {
                        yield nothing(method.getReturnType());
                    }
                }
                // Reads and queries that match no prefix reach the real world unchanged.
                yield forward(method, args);
            }
        };
    }

    private Object forward(Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(real, args);
        } catch (InvocationTargetException e) {
            // Rethrows what the real method threw, so callers see the world's own exception and
            // not the reflection wrapper.
            throw e.getCause();
        }
    }

    /** The position a block-faced call names, or null: WorldEdit spells it both ways
     * ({@code getBlock(BlockVector3)} and {@code getBlock(int, int, int)}). */
    private static BlockVector3 position(Object[] args) {
        if (args[0] instanceof BlockVector3 v) {
            return v;
        }
        // Three leading Integer arguments are read as x, y, z; fewer than three, or other types,
        // give no position.
        if (args.length >= 3 && args[0] instanceof Integer x && args[1] instanceof Integer y
                && args[2] instanceof Integer z) {
            return BlockVector3.at(x, y, z);
        }
        return null;
    }

    private static BlockStateHolder<?> block(Object[] args) {
        for (Object a : args) {
            if (a instanceof BlockStateHolder<?> b) {
                return b;
            }
        }
        return null;
    }

    private static boolean hasEditSession(Object[] args) {
        if (args == null) {
            return false;
        }
        for (Object a : args) {
            if (a instanceof EditSession) {
                return true;
            }
        }
        return false;
    }

    /**
     * boolean, int, long, double and float return types cannot take null, so each gets its zero
     * value; sets and other collections come back empty and immutable, everything else null.
     */
    private static Object nothing(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == double.class) {
            return 0d;
        }
        if (type == float.class) {
            return 0f;
        }
        // Set is tested before Collection so a method declared to return a Set gets a Set and not
        // a List.
        if (Set.class.isAssignableFrom(type)) {
            return Set.of();
        }
        if (Collection.class.isAssignableFrom(type)) {
            return List.of();
        }
        return null;
    }
}
