package me.velralor.minecraftaibuilder.bridge.we6;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.blocks.BaseBlock;
import com.sk89q.worldedit.world.World;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import me.velralor.minecraftaibuilder.common.DryRunStore;

/**
 * A copy-on-write {@link World}: reads see the preview's recorded writes first and the live world
 * only underneath; writes land in the preview and never reach the world.
 *
 * <p>Single-block reads and writes go through the store. {@code generateTree} with an
 * {@link EditSession} is forwarded, since it writes through that session. Other members whose
 * names start with a mutating stem are dropped (boolean-returning members answer {@code false});
 * everything else forwards unchanged.
 */
final class DryWorld implements InvocationHandler {

    /**
     * Name stems of the {@code World} interface's mutating methods. A method starting with one of
     * these is dropped rather than forwarded to the live world.
     */
    private static final List<String> MUTATORS = List.of(
            "set", "clear", "drop", "simulate", "regenerate", "generate", "fix", "notify",
            "apply", "play", "queue", "use", "create", "remove", "kill", "commit", "save", "unload");

    private final World real;
    private final DryRunStore<BaseBlock> store;

    private DryWorld(World real, DryRunStore<BaseBlock> store) {
        this.real = real;
        this.store = store;
    }

    /** Wrap {@code real} so its writes are recorded in {@code store} instead of applied. */
    static World wrap(World real, DryRunStore<BaseBlock> store) {
        // The proxy implements only World, so casts to any other WorldEdit type fail on the
        // wrapped world.
        return (World) Proxy.newProxyInstance(World.class.getClassLoader(),
                new Class<?>[] {World.class}, new DryWorld(real, store));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        // A no-argument call arrives with args null, not an empty array.
        int n = args == null ? 0 : args.length;

        // Identity and diagnostics must never touch the live world.
        switch (name) {
            case "equals":
                // The proxy equals itself and anything the live world equals, so it can stand in
                // for the wrapped world in comparisons.
                return n == 1 && (args[0] == proxy || real.equals(args[0]));
            case "hashCode":
                return real.hashCode();
            case "toString":
                return "dry run of " + real;
            default:
                break;
        }

        // Members addressing a single block by position read and write the store.
        Vector pos = n > 0 && args[0] instanceof Vector v ? v : null;
        if (pos != null) {
            switch (name) {
                case "getBlock", "getLazyBlock" -> {
                    BaseBlock b = recorded(pos);
                    // A fresh block is returned so callers cannot alter the store's recorded copy.
                    return b != null ? new BaseBlock(b.getId(), b.getData()) : forward(method, args);
                }
                case "getBlockType" -> {
                    BaseBlock b = recorded(pos);
                    return b != null ? b.getId() : forward(method, args);
                }
                case "getBlockData" -> {
                    BaseBlock b = recorded(pos);
                    return b != null ? b.getData() : forward(method, args);
                }
                case "setBlock" -> {
                    // A setBlock whose second argument is not a BaseBlock leaves this switch. It
                    // then matches the "set" stem and is dropped.
                    if (n >= 2 && args[1] instanceof BaseBlock b) return write(pos, b.getId(), b.getData());
                }
                case "setBlockType" -> {
                    // A type-only write resets data to 0 instead of keeping the current data.
                    return write(pos, (int) args[1], 0);
                }
                case "setBlockData" -> {
                    // Keeps the current type, recorded or live, and replaces only the data.
                    write(pos, current(pos).getId(), (int) args[1]);
                    return null;
                }
                case "setTypeIdAndData" -> {
                    return write(pos, (int) args[1], (int) args[2]);
                }
                default -> {}
            }
        }

        // A tree generator given an EditSession writes through that session, so it is forwarded.
        // Without one it falls to the mutator check below and is dropped.
        if (name.equals("generateTree") && hasEditSession(args)) {
            return forward(method, args);
        }

        // Order matters: prefix matching is checked only after the block members and generateTree,
        // so those are never dropped by it.
        for (String prefix : MUTATORS) {
            if (name.startsWith(prefix)) return nothing(method.getReturnType());
        }
        return forward(method, args);
    }

    /**
     * The preview's view of {@code p} as a {@code BaseBlock}, or null when nothing has been
     * recorded there. The returned block is the store's own — callers must copy.
     */
    private BaseBlock recorded(Vector p) {
        // The fallback supplier returns null, so an untouched position reads as null rather than
        // as the live block.
        return store.read(p.getBlockX(), p.getBlockY(), p.getBlockZ(), () -> null);
    }

    /** {@link #recorded}, with a block the dry run has not touched answered by the live world. */
    private BaseBlock current(Vector p) {
        BaseBlock b = recorded(p);
        return b != null ? b : real.getBlock(p);
    }

    private boolean write(Vector p, int typeId, int data) {
        // The supplier gives the store the live block that was there before this write, read only
        // when the store asks for it.
        store.write(p.getBlockX(), p.getBlockY(), p.getBlockZ(),
                new BaseBlock(typeId, data), () -> real.getBlock(p));
        return true; // ignored by the void setters, the answer for the boolean ones
    }

    private Object forward(Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(real, args);
        } catch (InvocationTargetException e) {
            // Unwrapping rethrows the live world's own exception rather than the reflection
            // wrapper.
            throw e.getCause();
        }
    }

    /** Whether a call carries its own {@link EditSession}. */
    private static boolean hasEditSession(Object[] args) {
        if (args == null) return false;
        for (Object a : args) {
            if (a instanceof EditSession) return true;
        }
        return false;
    }

    /** The inert value for dropped members, with collections as the empty {@code List}/{@code Set}. */
    private static Object nothing(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == double.class) return 0d;
        if (type == float.class) return 0f;
        // Set is checked before Collection because a Set return type is also a Collection and
        // needs a Set value.
        if (Set.class.isAssignableFrom(type)) return Set.of();
        if (Collection.class.isAssignableFrom(type)) return List.of();
        // Object-returning members and any other primitive get null.
        return null;
    }
}
